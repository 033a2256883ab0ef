package org.apache.hadoop.hbase;

/**
 * JUnit category marker for tests that start their own cluster and run alone.
 */
public interface StandaloneTests {
}
