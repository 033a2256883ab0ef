/*
 * Hyperbase INTEGER type, encoded and decoded with the hbase INTEGER codec.
 */
package org.apache.hadoop.hyperbase.datatype;

public class IntegerDataType extends HDataType {
  public IntegerDataType() {
    super(org.apache.hadoop.hbase.datatype.DataType.INTEGER);
  }

  @Override
  public DataType getDataType() {
    return DataType.INTEGER;
  }
}
