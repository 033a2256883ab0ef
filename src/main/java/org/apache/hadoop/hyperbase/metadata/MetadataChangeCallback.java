package org.apache.hadoop.hyperbase.metadata;

import org.apache.hadoop.hbase.TableName;

/**
 * Told of each change of a table's Hyperbase metadata.
 */
public interface MetadataChangeCallback {
  /**
   * @param metadata the table's metadata now, or null when the table has none
   */
  void afterMetadataChange(TableName tableName, HyperbaseMetadata metadata);
}
