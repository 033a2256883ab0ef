/*
 * Hyperbase TINYINT type using the BYTE codec; HDataType.valueOf's default branch builds it.
 */
package org.apache.hadoop.hyperbase.datatype;

public class TinyintDataType extends HDataType {
  public TinyintDataType() {
    super(org.apache.hadoop.hbase.datatype.DataType.BYTE);
  }

  @Override
  public DataType getDataType() {
    return DataType.TINYINT;
  }
}
