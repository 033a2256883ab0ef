/*
 * Hyperbase BIGINT type, encoded and decoded with the hbase LONG codec.
 */
package org.apache.hadoop.hyperbase.datatype;

public class BigintDataType extends HDataType {
  public BigintDataType() {
    super(org.apache.hadoop.hbase.datatype.DataType.LONG);
  }

  @Override
  public DataType getDataType() {
    return DataType.BIGINT;
  }
}
