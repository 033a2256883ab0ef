/*
 * Converts string fields between the key and value encodings of `DataType`, compares two such
 * encodings and cuts one field out of a packed struct byte array. Each conversion decodes with one
 * encoding and re-encodes the result with the other through an in-memory stream.
 * `extractInnerValue` walks the fields in order, using each type's `skip` as that field's byte
 * length, to find where the requested field starts.
 */
package org.apache.hadoop.hbase.datatype;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.util.Pair;

public class DataTypeUtil {
  /**
   * Compares a key-encoded string with a value-encoded string.
   */
  public static boolean isKVStringEqual(byte[] k, byte[] v) throws IOException {
    // Both sides are decoded to Java strings first, so the two byte forms are compared by content.
    // Two nulls count as equal, and exactly one null counts as unequal.
    String kstr = (String) DataType.KEY_STRING.decode(k, 0, -1, DeserializeType.PRIMITIVE)
            .getFirst();
    String vstr = (String) DataType.VALUE_STRING.decode(v, 0, -1, DeserializeType.PRIMITIVE)
            .getFirst();
    return (kstr == null && vstr == null) || (kstr != null && vstr != null && kstr.equals(vstr));
  }

  public static byte[] transformKeyStringToValueString(byte[] keyString) {
    return transformKeyStringToValueString(keyString, 0, keyString.length);
  }

  public static byte[] transformValueStringToKeyString(byte[] valueString) {
    return transformValueStringToKeyString(valueString, 0, valueString.length);
  }

  /**
   * key与value互转
   */
  public static byte[] transformValueStringToKeyString(byte[] valueString, int offset, int length) {
    // keyString's length is the same to valueString, So ignore the paramter "length".
    try {
      // The decoded value is passed straight to the other encoding. If decoding or encoding throws
      // a type mismatch or corrupt-data exception, the stack trace is printed and null is
      // returned. The caller gets null, not an exception.
      Pair<?, Integer> decodeValue = DataType.VALUE_STRING.decode(valueString, offset, -1,
              DeserializeType.PRIMITIVE);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataType.KEY_STRING.encode(decodeValue.getFirst(), b, -1);
      return b.toByteArray();
    } catch (TypeMIssMatchException e) {
      e.printStackTrace();
    } catch (DataMayCorruptException e) {
      e.printStackTrace();
    }

    return null;
  }

  public static byte[] transformKeyStringToValueString(byte[] keyString, int offset, int length) {
    // keyString's length is the same to valueString, So ignore the paramter "length".
    try {
      // Mirror of the value-to-key conversion above, with the two encodings swapped. It also
      // returns null on the same two exceptions.
      Pair<?, Integer> decodeValue = DataType.KEY_STRING.decode(keyString, offset, -1,
              DeserializeType.PRIMITIVE);
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      DataType.VALUE_STRING.encode(decodeValue.getFirst(), b, -1);
      return b.toByteArray();
    } catch (TypeMIssMatchException e) {
      e.printStackTrace();
    } catch (DataMayCorruptException e) {
      e.printStackTrace();
    }

    return null;
  }

  public static byte[] extractInnerValue(byte[] structValues, List<Pair<DataType, Integer>> structDataTypes, int location) throws DataMayCorruptException {
    // 首先计算需要取值的偏移量
    int offset = 0;
    // Worked example: the field types are [A, B, C] and location is 2. If skip reports 4 bytes for
    // A and 6 for B, the offset ends at 10. C's skip then gives the length to copy from byte 10.
    // `location` must be a valid index, or `get(location)` throws.
    for (int i = 0; i < structDataTypes.size() && i < location; i++) {
      Pair<DataType, Integer> sd = structDataTypes.get(i);
      int length = sd.getFirst().skip(structValues, offset, sd.getSecond());
      offset += length;
    }
    int length = structDataTypes.get(location).getFirst().skip(structValues, offset, structDataTypes.get(location).getSecond());
    byte[] result = new byte[length];
    System.arraycopy(structValues, offset, result, 0, length);
    return result;
  }
}
