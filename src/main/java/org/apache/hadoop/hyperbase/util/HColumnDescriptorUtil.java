package org.apache.hadoop.hyperbase.util;

import org.apache.hadoop.hbase.HColumnDescriptor;

/**
 * Reads the Hyperbase roles of a column family from the family's own values.
 */
public class HColumnDescriptorUtil {
  /**
   * Family value "false" marks a family that ordinary reads and writes leave alone, such as a
   * local index family; a family without the value is an ordinary one.
   */
  public static final String FILL_FAMILY_READ_WRITE = "FILL_FAMILY_READ_WRITE";
  /** Family value "true" marks a family split off to hold a local index before 4.3. */
  public static final String SPLIT_FAMILY = "SPLIT_FAMILY";

  public static boolean isFillFamilyReadWrite(HColumnDescriptor family) {
    return !"false".equalsIgnoreCase(family.getValue(FILL_FAMILY_READ_WRITE));
  }

  public static boolean isSplitFamily(HColumnDescriptor family) {
    return Boolean.parseBoolean(family.getValue(SPLIT_FAMILY));
  }
}
