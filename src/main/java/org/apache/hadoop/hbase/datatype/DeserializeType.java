package org.apache.hadoop.hbase.datatype;

/**
 * For the SortedStr、String and Varchar, it's decoded result may be raw bytes or a
 * ImmutableBytesWritable instance. This enumeration for telling us it's right type.
 */
public enum DeserializeType {
  /**
   * DataTypeUtil decodes with PRIMITIVE and casts the result to String.
   */
  PRIMITIVE,
  WRITABLE
}
