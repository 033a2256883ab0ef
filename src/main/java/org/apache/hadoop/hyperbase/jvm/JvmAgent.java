/*
 * Exposes a public static entry that forwards to a native garbage-collection method.
 */
package org.apache.hadoop.hyperbase.jvm;

public class JvmAgent {

  public static void forceGc() {
    forceGarbageCollection();
  }

  private static native void forceGarbageCollection();
}
