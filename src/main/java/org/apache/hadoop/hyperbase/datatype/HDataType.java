package org.apache.hadoop.hyperbase.datatype;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.hadoop.hbase.datatype.DeserializeType;
import org.apache.hadoop.hbase.util.Pair;

/**
 * A column or row key type of a Hyperbase table schema. Values are encoded with the codecs of
 * {@link org.apache.hadoop.hbase.datatype.DataType}, whose byte order follows the value order, so
 * encoded keys sort as their values do; null has its own encoding.
 */
public abstract class HDataType {
  public enum DataType {
    STRING, INTEGER, BIGINT, TINYINT
  }

  private final org.apache.hadoop.hbase.datatype.DataType codec;

  protected HDataType(org.apache.hadoop.hbase.datatype.DataType codec) {
    this.codec = codec;
  }

  public abstract DataType getDataType();

  /**
   * @throws IllegalArgumentException if the value is not of this type
   */
  public byte[] encode(Object value) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      codec.encode(value, out, -1);
    } catch (IOException e) {
      throw new IllegalArgumentException(getDataType() + " can not encode " + value, e);
    }
    return out.toByteArray();
  }

  public Object decode(byte[] bytes) throws TypeException {
    try {
      Pair<?, Integer> decoded = codec.decode(bytes, 0, -1, DeserializeType.PRIMITIVE);
      return decoded == null ? null : decoded.getFirst();
    } catch (IOException e) {
      throw new TypeException(e);
    }
  }

  /**
   * The type of the given name, as {@link #getDataType()} gives it.
   */
  public static HDataType valueOf(String name) throws TypeException {
    try {
      switch (DataType.valueOf(name)) {
        case STRING:
          return new StringHDataType();
        case INTEGER:
          return new IntegerDataType();
        case BIGINT:
          return new BigintDataType();
        default:
          return new TinyintDataType();
      }
    } catch (IllegalArgumentException e) {
      throw new TypeException("Unknown data type " + name);
    }
  }

  @Override
  public String toString() {
    return getDataType().name();
  }
}
