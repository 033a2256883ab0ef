/*
 * Hyperbase STRING type using the KEY_STRING codec; Mapping also decodes row keys with it.
 */
package org.apache.hadoop.hyperbase.datatype;

public class StringHDataType extends HDataType {
  public StringHDataType() {
    super(org.apache.hadoop.hbase.datatype.DataType.KEY_STRING);
  }

  @Override
  public DataType getDataType() {
    return DataType.STRING;
  }
}
