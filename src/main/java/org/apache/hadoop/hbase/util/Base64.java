package org.apache.hadoop.hbase.util;

import java.nio.charset.StandardCharsets;

/**
 * Base64 text of bytes, as the rebuild jobs pass serialised index definitions and mappings to
 * their tasks through the job configuration (Apache HBase 1.x had this class; 2.x dropped it).
 */
public class Base64 {
  public static String encodeBytes(byte[] source) {
    return java.util.Base64.getEncoder().encodeToString(source);
  }

  public static byte[] decode(String s) {
    return java.util.Base64.getDecoder().decode(s.getBytes(StandardCharsets.US_ASCII));
  }
}
