/*
 * Serializes typed values into byte streams and reads them back. Numbers are written so that
 * unsigned byte comparison follows numeric order. Each enum constant routes encode, by the value's
 * runtime class (Java wrapper, its Hadoop Writable, or null), to one of the nested codecs, and
 * routes decode by a DeserializeType. decode returns a Pair of the value and the bytes consumed,
 * so a caller can step an offset through concatenated fields. skip and getSize give that width
 * without building a value: fixed types use their constructor width, and variable types read a
 * length or delimiter from the buffer.
 */
package org.apache.hadoop.hbase.datatype;

import java.io.ByteArrayOutputStream;
import java.nio.charset.CharacterCodingException;
import java.util.Arrays;

import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.ByteWritable;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.ShortWritable;
import org.apache.hadoop.io.Text;

/**
 * DataTypes used to encode/decode key-value pair. Users can use this enum to explicitly
 * specify the data type of the data.
 */
public enum DataType {
  /**
   * Fixed width of one byte. This constant and the other fixed-width ones share one dispatch: a
   * wrapper goes to the codec's encode, a Writable to encodeWritable, and null to encode(null),
   * which writes the codec's null marker. Any other class raises TypeMIssMatchException. The
   * returned int is the number of bytes appended to b.
   */
  BOOLEAN(1) {
    @Override
    public int encode(Object e, ByteArrayOutputStream b, int fixedSize)
        throws TypeMIssMatchException {
      if (e instanceof Boolean) return booleanCodec.encode((Boolean) e, b, fixedSize);
      else if (e instanceof BooleanWritable)
        return booleanCodec.encodeWritable(((BooleanWritable) e), b, fixedSize);
      else if (e == null) return booleanCodec.encode(null, b, fixedSize);
      throw new TypeMIssMatchException("Wrong data type to encode," +
          " expect Boolean or BooleanWritable");
    }

    @Override
    public Pair<?, Integer> decode(byte[] b, int o, int fixedSize, DeserializeType type)
        throws TypeMIssMatchException {
      // Only checks that o lies inside b, returning null otherwise; the codec then reads its whole
      // width starting at o.
      if (b.length <= o) return null;
      // PRIMITIVE yields a Boolean and WRITABLE a BooleanWritable, each paired with the consumed
      // byte count.
      switch (type) {
        case PRIMITIVE:
          return booleanCodec.decode(b, o, fixedSize);
        case WRITABLE:
          return booleanCodec.decodeWritable(b, o, fixedSize);
        default:
          throw new TypeMIssMatchException("Wrong deserialize type to decode," +
              " expect PRIMITIVE or WRITABLE");
      }
    }
  },

  /**
   * Two bytes, big-endian, with the sign bit of the high byte flipped by ShortDataCodec.
   */
  SHORT(2) {
    @Override
    public int encode(Object e, ByteArrayOutputStream b, int fixedSize)
        throws TypeMIssMatchException {
      if (e instanceof Short) return shortCodec.encode((Short) e, b, fixedSize);
      else if (e instanceof ShortWritable)
        return shortCodec.encodeWritable(((ShortWritable) e), b, fixedSize);
      else if (e == null) return shortCodec.encode(null, b, fixedSize);
      throw new TypeMIssMatchException("Wrong data type to encode," +
          " expect Short or ShortWritable");
    }

    @Override
    public Pair<?, Integer> decode(byte[] b, int o, int fixedSize, DeserializeType type)
        throws TypeMIssMatchException {
      if (b.length <= o) return null;
      switch (type) {
        case PRIMITIVE:
          return shortCodec.decode(b, o, fixedSize);
        case WRITABLE:
          return shortCodec.decodeWritable(b, o, fixedSize);
        default:
          throw new TypeMIssMatchException("Wrong deserialize type to decode," +
              " expect PRIMITIVE or WRITABLE");
      }
    }
  },

  /**
   * Four bytes, laid out like SHORT but wider.
   */
  INTEGER(4) {
    @Override
    public int encode(Object e, ByteArrayOutputStream b, int fixedSize)
        throws TypeMIssMatchException {
      if (e instanceof Integer) return intCodec.encode((Integer) e, b, fixedSize);
      else if (e instanceof IntWritable)
        return intCodec.encodeWritable(((IntWritable) e), b, fixedSize);
      else if (e == null) return intCodec.encode(null, b, fixedSize);
      throw new TypeMIssMatchException("Wrong data type to encode," +
          " expect Integer or IntWritable");
    }

    @Override
    public Pair<?, Integer> decode(byte[] b, int o, int fixedSize, DeserializeType type)
        throws TypeMIssMatchException {
      if (b.length <= o) return null;
      switch (type) {
        case PRIMITIVE:
          return intCodec.decode(b, o, fixedSize);
        case WRITABLE:
          return intCodec.decodeWritable(b, o, fixedSize);
        default:
          throw new TypeMIssMatchException("Wrong deserialize type to decode," +
              " expect PRIMITIVE or WRITABLE");
      }
    }
  },

  /**
   * Eight bytes, laid out like INTEGER but wider.
   */
  LONG(8) {
    @Override
    public int encode(Object e, ByteArrayOutputStream b, int fixedSize)
        throws TypeMIssMatchException {
      if (e instanceof Long) return longCodec.encode((Long) e, b, fixedSize);
      else if (e instanceof LongWritable)
        return longCodec.encodeWritable(((LongWritable) e), b, fixedSize);
      else if (e == null) return longCodec.encode(null, b, fixedSize);
      throw new TypeMIssMatchException("Wrong data type to encode," +
          " expect Long or LongWritable");
    }

    @Override
    public Pair<?, Integer> decode(byte[] b, int o, int fixedSize, DeserializeType type)
        throws TypeMIssMatchException {
      if (b.length <= o) return null;
      switch (type) {
        case PRIMITIVE:
          return longCodec.decode(b, o, fixedSize);
        case WRITABLE:
          return longCodec.decodeWritable(b, o, fixedSize);
        default:
          throw new TypeMIssMatchException("Wrong deserialize type to decode," +
              " expect PRIMITIVE or WRITABLE");
      }
    }
  },

  /**
   * Four bytes from the float bit pattern, reordered so that byte order follows numeric order.
   */
  FLOAT(4) {
    @Override
    public int encode(Object e, ByteArrayOutputStream b, int fixedSize)
        throws TypeMIssMatchException {
      if (e instanceof Float) return floatCodec.encode((Float) e, b, fixedSize);
      else if (e instanceof FloatWritable)
        return floatCodec.encodeWritable(((FloatWritable) e), b, fixedSize);
      else if (e == null) return floatCodec.encode(null, b, fixedSize);
      throw new TypeMIssMatchException("Wrong data type to encode," +
          " expect Float or FloatWritable");
    }

    @Override
    public Pair<?, Integer> decode(byte[] b, int o, int fixedSize, DeserializeType type)
        throws TypeMIssMatchException {
      if (b.length <= o) return null;
      switch (type) {
        case PRIMITIVE:
          return floatCodec.decode(b, o, fixedSize);
        case WRITABLE:
          return floatCodec.decodeWritable(b, o, fixedSize);
        default:
          throw new TypeMIssMatchException("Wrong deserialize type to decode," +
              " expect PRIMITIVE or WRITABLE");
      }
    }
  },

  /**
   * Eight bytes, with the same reordering as FLOAT applied to the double bit pattern.
   */
  DOUBLE(8) {
    @Override
    public int encode(Object e, ByteArrayOutputStream b, int fixedSize)
        throws TypeMIssMatchException {
      if (e instanceof Double) return doubleCodec.encode((Double) e, b, fixedSize);
      else if (e instanceof DoubleWritable)
        return doubleCodec.encodeWritable(((DoubleWritable) e), b, fixedSize);
      else if (e == null) return doubleCodec.encode(null, b, fixedSize);
      throw new TypeMIssMatchException("Wrong data type to encode," +
          " expect Double or DoubleWritable");
    }

    @Override
    public Pair<?, Integer> decode(byte[] b, int o, int fixedSize, DeserializeType type)
        throws TypeMIssMatchException {
      if (b.length <= o) return null;
      switch (type) {
        case PRIMITIVE:
          return doubleCodec.decode(b, o, fixedSize);
        case WRITABLE:
          return doubleCodec.decodeWritable(b, o, fixedSize);
        default:
          throw new TypeMIssMatchException("Wrong deserialize type to decode," +
              " expect PRIMITIVE or WRITABLE");
      }
    }
  },

  /**
   * Delimited string: UTF-8 bytes ended by 00 FF. Its width is found by scanning, so skip is
   * overridden because defaultSize is 0 here.
   */
  KEY_STRING {
    @Override
    public int encode(Object e, ByteArrayOutputStream b, int fixedSize)
        throws TypeMIssMatchException {
      if (e instanceof String) return stringCodec.encode((String) e, b, fixedSize);
      else if (e instanceof Text)
        return stringCodec.encodeWritable(((Text) e), b, fixedSize);
      else if (e == null) return stringCodec.encode(null, b, fixedSize);
      throw new TypeMIssMatchException("Wrong data type to encode," +
          " expect String or Text");
    }

    @Override
    public Pair<?, Integer> decode(byte[] b, int o, int fixedSize, DeserializeType type)
        throws TypeMIssMatchException {
      if (b.length <= o) return null;
      switch (type) {
        case PRIMITIVE:
          return stringCodec.decode(b, o, fixedSize);
        case WRITABLE:
          return stringCodec.decodeWritable(b, o, fixedSize);
        default:
          throw new TypeMIssMatchException("Wrong deserialize type to decode," +
              " expect PRIMITIVE or WRITABLE");
      }
    }

    // Returns the content length plus the two delimiter bytes.
    @Override
    public int skip(byte[] b, int o, int fixedSize) throws DataMayCorruptException {
      return stringCodec.skip(b, o, fixedSize);
    }
  },

  /**
   * Stored in the blob layout, a 4-byte length prefix followed by raw bytes, rather than the
   * delimited one, so the content may hold any byte, including 00 FF.
   */
  VALUE_STRING {
    @Override
    public int encode(Object e, ByteArrayOutputStream b, int fixedSize)
        throws TypeMIssMatchException {
      if (e instanceof String) {
        // Bytes.toBytes encodes the String as UTF-8 before it is length-prefixed.
        byte[] buf = Bytes.toBytes((String) e);
        return blobCodec.encode(buf, b, fixedSize);
      }
      else if (e instanceof Text) {
        Text text = (Text) e;
        // Text.getBytes returns the backing array, which can be longer than the valid data, so
        // getLength bounds what is written.
        return blobCodec.encode(text.getBytes(), 0, text.getLength(), b, fixedSize);
      }
      else if (e == null) return blobCodec.encode(null, b, fixedSize);
      throw new TypeMIssMatchException("Wrong data type to encode," +
          " expect String or Text");
    }

    @Override
    public Pair<?, Integer> decode(byte[] b, int o, int fixedSize, DeserializeType type)
        throws TypeMIssMatchException {
      if (b.length <= o) return null;
      Pair<byte[], Integer> p = null;
      switch (type) {
        case PRIMITIVE:
          // The blob codec yields raw bytes; they are turned into a String here while the consumed
          // count is kept unchanged.
          p = (Pair<byte[], Integer>) blobCodec.decode(b, o, fixedSize);
          // A stored null (length -1) comes back as the blob pair itself, whose first element is
          // null, with 4 bytes consumed.
          if (p.getFirst() == null) return p;
          return new Pair<String, Integer>(Bytes.toString(p.getFirst()), p.getSecond());
        case WRITABLE:
          p = (Pair<byte[], Integer>) blobCodec.decode(b, o, fixedSize);
          if (p.getFirst() == null) return p;
          // Same conversion as PRIMITIVE, but the bytes are wrapped in a Text.
          return new Pair<Text, Integer>(new Text(p.getFirst()), p.getSecond());
        default:
          throw new TypeMIssMatchException("Wrong deserialize type to decode," +
              " expect PRIMITIVE or WRITABLE");
      }
    }

    @Override
    public int skip(byte[] b, int o, int fixedSize) throws DataMayCorruptException {
      return blobCodec.skip(b, o, fixedSize);
    }
  },

  /**
   * Fixed-width slot: fixedSize content bytes padded with zeros, then a 2-byte length. Reading
   * needs the same positive fixedSize that was used for writing.
   */
  VARCHAR {
    @Override
    public int encode(Object e, ByteArrayOutputStream b, int fixedSize)
        throws TypeMIssMatchException {
      if (e instanceof String) return varcharCodec.encode((String) e, b, fixedSize);
      else if (e instanceof Text)
        return varcharCodec.encodeWritable(((Text) e), b, fixedSize);
      else if (e == null) return varcharCodec.encode(null, b, fixedSize);
      throw new TypeMIssMatchException("Wrong data type to encode," +
          " expect String or Text");
    }

    @Override
    public Pair<?, Integer> decode(byte[] b, int o, int fixedSize, DeserializeType type)
        throws TypeMIssMatchException, DataMayCorruptException {
      if (b.length <= o) return null;
      switch (type) {
        case PRIMITIVE:
          return varcharCodec.decode(b, o, fixedSize);
        case WRITABLE:
          return varcharCodec.decodeWritable(b, o, fixedSize);
        default:
          throw new TypeMIssMatchException("Wrong deserialize type to decode," +
              " expect PRIMITIVE or WRITABLE");
      }
    }

    @Override
    public int skip(byte[] b, int o, int fixedSize) throws DataMayCorruptException {
      return varcharCodec.skip(b, o, fixedSize);
    }

    @Override
    public int getSize(int fixedLen) {
      // Example: fixedLen 10 gives 12, the slot plus the length short. A non-positive length gives
      // 0, matching the codec, which writes nothing for such sizes.
      return fixedLen <= 0 ? 0 : fixedLen + 2;
    }
  },

  /**
   * One byte with the sign bit flipped. Null is stored as zero and reads back as the byte 0, not
   * as null.
   */
  BYTE(1) {
    @Override
    public int encode(Object e, ByteArrayOutputStream b, int fixedSize)
        throws TypeMIssMatchException {
      if (e instanceof Byte) return byteCodec.encode((Byte) e, b, fixedSize);
      else if (e instanceof ByteWritable)
        return byteCodec.encodeWritable(((ByteWritable) e), b, fixedSize);
      else if (e == null) return byteCodec.encode(null, b, fixedSize);
      throw new TypeMIssMatchException("Wrong data type to encode," +
          " expect Byte or ByteWritable");
    }

    @Override
    public Pair<?, Integer> decode(byte[] b, int o, int fixedSize, DeserializeType type)
        throws TypeMIssMatchException {
      if (b.length <= o) return null;
      switch (type) {
        case PRIMITIVE:
          return byteCodec.decode(b, o, fixedSize);
        case WRITABLE:
          return byteCodec.decodeWritable(b, o, fixedSize);
        default:
          throw new TypeMIssMatchException("Wrong deserialize type to decode," +
              " expect PRIMITIVE or WRITABLE");
      }
    }
  },

  /**
   * Accepts only raw byte arrays, using the length-prefixed blob layout.
   */
  BLOB {
    @Override
    public int encode(Object e, ByteArrayOutputStream b, int fixedSize)
        throws TypeMIssMatchException {
      if (e instanceof byte[]) return blobCodec.encode(((byte[]) e), b, fixedSize);
      else if (e == null) return blobCodec.encode(null, b, fixedSize);
      throw new TypeMIssMatchException("Wrong data type to encode," +
          " expect byte[]");
    }

    @Override
    public Pair<?, Integer> decode(byte[] b, int o, int fixedSize, DeserializeType type)
        throws TypeMIssMatchException, DataMayCorruptException {
      if (b.length <= o) return null;
      // There is no Writable form, so any DeserializeType other than PRIMITIVE falls to the
      // default branch and throws.
      switch (type) {
        case PRIMITIVE:
          return blobCodec.decode(b, o, fixedSize);
        default:
          throw new TypeMIssMatchException("Wrong deserialize type to decode," +
              " expect PRIMITIVE or WRITABLE");
      }
    }

    @Override
    public int skip(byte[] b, int o, int fixedSize) throws DataMayCorruptException {
      return blobCodec.skip(b, o, fixedSize);
    }
  };

  /**
   * These are instance fields, so each enum constant builds its own set of all ten codecs while
   * calling only one or two. None of the codecs has instance fields of its own.
   */
  public final BooleanDataCodec booleanCodec = new BooleanDataCodec();
  public final ShortDataCodec shortCodec = new ShortDataCodec();
  public final IntDataCodec intCodec = new IntDataCodec();
  public final LongDataCodec longCodec = new LongDataCodec();
  public final FloatDataCodec floatCodec = new FloatDataCodec();
  public final DoubleDataCodec doubleCodec = new DoubleDataCodec();
  public final StringDataCodec stringCodec = new StringDataCodec();
  public final VarcharDataCodec varcharCodec = new VarcharDataCodec();
  public final ByteDataCodec byteCodec = new ByteDataCodec();
  public final BlobDataCodec blobCodec = new BlobDataCodec();

  /**
   * Byte width for fixed-size types, set by the int constructor. It stays 0 for KEY_STRING,
   * VALUE_STRING, VARCHAR and BLOB, which use the no-argument constructor.
   */
  private int defaultSize = 0;

  // delimiter is two bytes, if the first byte is 0, then following is 0xff
  private static final byte[] delimiter = new byte[]{0, (byte) 0xff};
  // a single 0 byte represents the empty String
  private static final byte[] placeholder = new byte[]{0};

  /**
   * Used by the variable-width constants, whose defaultSize stays 0.
   */
  DataType() {}

  DataType(int defaultSize) {
    this.defaultSize = defaultSize;
  }

  // do encode for data
  public int encode(Object e, ByteArrayOutputStream b, int fixedSize)
      throws TypeMIssMatchException {
    // Every constant overrides encode and decode, so these base bodies throw only if a constant
    // lacks an override.
    throw new TypeMIssMatchException("Impossible call to base function.");
  }

  // do decode for data
  public Pair<?, Integer> decode(byte[] b, int o, int fixedSize, DeserializeType type)
      throws TypeMIssMatchException, DataMayCorruptException {
    throw new TypeMIssMatchException("Impossible call to base function.");
  }

  // get the encoded size by the length.
  // if the data does not contain the length information, then return defaultSize
  public int getSize(int fixedLen){
    // Only VARCHAR overrides this, so KEY_STRING, VALUE_STRING and BLOB report 0, since their
    // width depends on the stored data.
    return defaultSize;
  }

  /**
   * Fixed-width types skip defaultSize bytes without reading b. KEY_STRING, VALUE_STRING, VARCHAR
   * and BLOB override this to read their length or delimiter from b at o.
   */
  public int skip(byte[] b, int o, int fixedSize) throws DataMayCorruptException {
    return defaultSize;
  }

  // codec interface
  public interface DataCodec<T, W> {
    /**
     * encode appends to b and returns the bytes written. decode reads from b at o and returns the
     * value with the bytes consumed. Only VarcharDataCodec uses fixedSize; the others ignore it,
     * and their Writable forms pass -1.
     */
    int encode(T e, ByteArrayOutputStream b, int fixedSize);
    Pair<T, Integer> decode(byte[] b, int o, int fixedSize) throws DataMayCorruptException;

    int encodeWritable(W w, ByteArrayOutputStream b, int fixedSize);
    Pair<W, Integer> decodeWritable(byte[] b, int o, int fixedSize) throws DataMayCorruptException;
  }

  /**************DataType codec implement**************/
  public static class BooleanDataCodec implements DataCodec<Boolean, BooleanWritable> {

    /**
     * Marker bytes: 17 for true, 1 for false and 0 for null. Example: true is written as 0x11.
     */
    private static final byte[] trueValue = new byte[]{17};
    private static final byte[] falseValue = new byte[]{1};
    private static final byte[] nullValue = new byte[]{0};

    @Override
    public int encode(Boolean e, ByteArrayOutputStream b, int fixedSize) {
      if (e == null) b.write(nullValue[0]);
      else b.write(e ? trueValue[0] : falseValue[0]);
      return 1;
    }

    @Override
    public Pair<Boolean, Integer> decode(byte[] b, int o, int fixedSize) {
      Boolean v = null;
      // Any byte other than 17 or 1, including the null marker 0, decodes as null.
      if (b[o] == trueValue[0]) v = true;
      else if (b[o] == falseValue[0]) v = false;
      return new Pair<Boolean, Integer>(v, Bytes.SIZEOF_BOOLEAN);
    }

    @Override
    public int encodeWritable(BooleanWritable w, ByteArrayOutputStream b, int fixedSize) {
      // Unwraps the Writable and delegates, so both forms share the same marker bytes.
      return encode(w == null ? null : w.get(), b, -1);
    }

    @Override
    public Pair<BooleanWritable, Integer> decodeWritable(byte[] b, int o, int fixedSize) {
      Pair<Boolean, Integer> p = decode(b, o, -1);
      return new Pair<BooleanWritable, Integer>(
          p.getFirst() == null ? null : new BooleanWritable(p.getFirst()), p.getSecond());
    }
  }

  public static class ShortDataCodec implements DataCodec<Short, ShortWritable> {
    /**
     * Short.MIN_VALUE marks null, so that value itself decodes as null. Encoded, it becomes 00 00,
     * the lowest pattern.
     */
    private static final short nullValue = Short.MIN_VALUE;

    @Override
    public int encode(Short e, ByteArrayOutputStream b, int fixedSize) {
      short s = e == null ? nullValue : e;
      // Flipping the top bit makes signed order match unsigned byte order. Example: -1 (0xFFFF)
      // becomes 7F FF and 1 becomes 80 01, so -1 sorts first.
      b.write((byte) ((s >> 8) ^ 0x80));
      b.write((byte) s);
      return Bytes.SIZEOF_SHORT;
    }

    @Override
    public Pair<Short, Integer> decode(byte[] b, int o, int fixedSize) {
      // b[o] is sign-extended to int before the XOR, and the cast to short below drops the extra
      // high bits. Example: 80 01 gives v = -256, then -256*256+1 = -65535, whose low 16 bits are
      // 1.
      int v = b[o] ^ 0x80;
      for (int i = 1; i < Bytes.SIZEOF_SHORT; i++)
        v = (v << 8) + (b[o + i] & 0xff);
      // if equals to min value, then it is null
      Short s = null;
      if ((short) v  !=  nullValue) s = (short) v;
      return new Pair<Short, Integer>(s, Bytes.SIZEOF_SHORT);
    }

    @Override
    public int encodeWritable(ShortWritable w, ByteArrayOutputStream b, int fixedSize) {
      // A null Writable takes the same null path as a null Short.
      return encode(w == null ? null : w.get(), b, -1);
    }

    @Override
    public Pair<ShortWritable, Integer> decodeWritable(byte[] b, int o, int fixedSize) {
      Pair<Short, Integer> p = decode(b, o, -1);
      return new Pair<ShortWritable, Integer>(
          p.getFirst() == null ? null : new ShortWritable(p.getFirst()), p.getSecond());
    }
  }

  public static class IntDataCodec implements DataCodec<Integer, IntWritable> {
    /**
     * Integer.MIN_VALUE marks null; encoded, it is 00 00 00 00.
     */
    private static final int nullValue = Integer.MIN_VALUE;

    @Override
    public int encode(Integer e, ByteArrayOutputStream b, int fixedSize) {
      int i = e == null ? nullValue : e;
      // Same scheme as the short codec over four bytes. Example: 1 is written as 80 00 00 01.
      b.write((byte)((i >> 24) ^ 0x80));
      b.write((byte) (i >> 16));
      b.write((byte) (i >> 8));
      b.write((byte) i);
      return Bytes.SIZEOF_INT;
    }

    @Override
    public Pair<Integer, Integer> decode(byte[] b, int o, int fixedSize) {
      // For 80 00 00 01, v starts at -256 (0xFFFFFF00). Three 8-bit shifts push the sign-extension
      // bits out of the int, leaving 1.
      int v = b[o] ^ 0x80;  // Flip sign bit back
      for (int i = 1; i < Bytes.SIZEOF_INT; i++) {
        v = (v << 8) + (b[o + i] & 0xff);
      }
      // Integer.MIN_VALUE decodes as null, matching what encode writes for a null input.
      Integer i = v == nullValue ? null : v;
      return new Pair<Integer, Integer>(i, Bytes.SIZEOF_INT);
    }

    @Override
    public int encodeWritable(IntWritable w, ByteArrayOutputStream b, int fixedSize) {
      return encode(w == null ? null : w.get(), b, -1);
    }

    @Override
    public Pair<IntWritable, Integer> decodeWritable(byte[] b, int o, int fixedSize) {
      Pair<Integer, Integer> p = decode(b, o, -1);
      return new Pair<IntWritable, Integer>(
          p.getFirst() == null ? null : new IntWritable(p.getFirst()), p.getSecond());
    }
  }

  public static class LongDataCodec implements DataCodec<Long, LongWritable> {
    /**
     * Long.MIN_VALUE marks null and cannot be stored as a value.
     */
    private static final long nullValue = Long.MIN_VALUE;

    @Override
    public int encode(Long e, ByteArrayOutputStream b, int fixedSize) {
      long v = e == null ? nullValue : e;
      // Eight big-endian bytes, with only the top byte's sign bit flipped.
      b.write((byte)((v >> 56) ^ 0x80));
      b.write((byte) (v >> 48));
      b.write((byte) (v >> 40));
      b.write((byte) (v >> 32));
      b.write((byte) (v >> 24));
      b.write((byte) (v >> 16));
      b.write((byte) (v >> 8));
      b.write((byte) v);
      return Bytes.SIZEOF_LONG;
    }

    @Override
    public Pair<Long, Integer> decode(byte[] b, int o, int fixedSize) {
      // The XOR result widens to long with its sign extension. Seven 8-bit shifts then move those
      // bits past bit 63, as in the int codec.
      long v = b[o] ^ 0x80;
      for (int i = 1; i < Bytes.SIZEOF_LONG; i++) {
        v = (v << 8) + (b[o + i] & 0xff);
      }
      Long l = v == nullValue ? null : v;
      return new Pair<Long, Integer>(l, Bytes.SIZEOF_LONG);
    }

    @Override
    public int encodeWritable(LongWritable w, ByteArrayOutputStream b, int fixedSize) {
      return encode(w == null ? null : w.get(), b, -1);
    }

    @Override
    public Pair<LongWritable, Integer> decodeWritable(byte[] b, int o, int fixedSize) {
      Pair<Long, Integer> p = decode(b, o, -1);
      return new Pair<LongWritable, Integer>(
          p.getFirst() == null ? null : new LongWritable(p.getFirst()), p.getSecond());
    }
  }

  // positive: flip the sign bit; negative: invert all bits; then add 1
  public static class FloatDataCodec implements DataCodec<Float, FloatWritable> {
    /**
     * Null uses the bit pattern of Float.MIN_VALUE, the smallest positive float, so that value
     * decodes as null. Its encoded form is 0x80000002.
     */
    private static final int nullValue = Float.floatToIntBits(Float.MIN_VALUE);

    @Override
    public int encode(Float e, ByteArrayOutputStream b, int fixedSize) {
      int i = e == null ? nullValue : Float.floatToIntBits(e);
      // i >> 31 is 0 for a positive pattern and -1 for a negative one, so after the OR the mask is
      // 0x80000000 or 0xFFFFFFFF. Example: 1.0f (0x3F800000) becomes 0xBF800001 and -1.0f
      // (0xBF800000) becomes 0x40800000, so -1.0f sorts first. floatToIntBits maps every NaN to
      // one pattern, so all NaNs encode alike.
      i = (i ^ ((i >> Integer.SIZE - 1) | Integer.MIN_VALUE)) + 1;
      // Bytes.toBytes writes the int big-endian, so the most significant byte comes first.
      byte[] bytes = Bytes.toBytes(i);
      b.write(bytes, 0, bytes.length);
      return Bytes.SIZEOF_FLOAT;
    }

    @Override
    public Pair<Float, Integer> decode(byte[] b, int o, int fixedSize) {
      // Needs four bytes of b starting at o.
      int i = Bytes.toInt(b, o);
      i = i - 1;
      // Undoes the +1 first, then picks the mask from the top bit. If it is set, the value was
      // positive and only the sign bit flips back; if it is clear, all bits invert. Example:
      // 0x40800000 - 1 = 0x407FFFFF, top bit clear, inverted gives 0xBF800000, that is -1.0f.
      i = i ^ ((~i >> Integer.SIZE - 1) | Integer.MIN_VALUE);
      Float v =  i == nullValue ? null : Float.intBitsToFloat(i);
      return new Pair<Float, Integer>(v, Bytes.SIZEOF_FLOAT);
    }

    @Override
    public int encodeWritable(FloatWritable w, ByteArrayOutputStream b, int fixedSize) {
      return encode(w == null ? null : w.get(), b, -1);
    }

    @Override
    public Pair<FloatWritable, Integer> decodeWritable(byte[] b, int o, int fixedSize) {
      Pair<Float, Integer> p = decode(b, o, -1);
      return new Pair<FloatWritable, Integer>(
          p.getFirst() == null ? null : new FloatWritable(p.getFirst()), p.getSecond());
    }
  }

  public static class DoubleDataCodec implements DataCodec<Double, DoubleWritable> {
    /**
     * Null uses the bits of Double.MIN_VALUE, which therefore decodes as null. Its encoded form is
     * 0x8000000000000002.
     */
    private static final long nullValue = Double.doubleToLongBits(Double.MIN_VALUE);

    @Override
    public int encode(Double e, ByteArrayOutputStream b, int fixedSize) {
      long l = e == null ? nullValue : Double.doubleToLongBits(e);
      // Same transform as the float codec with 64-bit masks. Example: 1.0 becomes
      // 0xBFF0000000000001 and -1.0 becomes 0x4010000000000000.
      l = (l ^ ((l >> Long.SIZE - 1) | Long.MIN_VALUE)) + 1;
      byte[] lb = Bytes.toBytes(l);
      b.write(lb, 0, lb.length);
      return Bytes.SIZEOF_DOUBLE;
    }

    @Override
    public Pair<Double, Integer> decode(byte[] b, int o, int fixedSize) {
      long l = Bytes.toLong(b, o);
      l = l - 1;
      // Mirrors the float decode: subtract 1, then flip the sign bit or invert all bits depending
      // on the top bit.
      l = l ^ ((~l >> Long.SIZE - 1) | Long.MIN_VALUE);
      Double d = l == nullValue ? null : Double.longBitsToDouble(l);
      return new Pair<Double, Integer>(d, Bytes.SIZEOF_DOUBLE);
    }

    @Override
    public int encodeWritable(DoubleWritable w, ByteArrayOutputStream b, int fixedSize) {
      return encode(w == null ? null : w.get(), b, -1);
    }

    @Override
    public Pair<DoubleWritable, Integer> decodeWritable(byte[] b, int o, int fixedSize) {
      Pair<Double, Integer> p = decode(b, o, -1);
      return new Pair<DoubleWritable, Integer>(
          p.getFirst() == null ? null : new DoubleWritable(p.getFirst()), p.getSecond());
    }
  }

  /**
   * Delimited strings: content bytes followed by 00 FF. Text stores UTF-8, which never contains
   * the byte 0xFF, so the delimiter cannot occur inside content written from a String.
   */
  public static class StringDataCodec implements DataCodec<String, Text> {
    // if nullValue, regard as null
    private static final byte[] nullValue = new byte[]{17};

    public int encode(String e, ByteArrayOutputStream b, int fixedSize) {
      // Null writes the byte 17 and then the delimiter: 11 00 FF, 3 bytes.
      if (e == null) return internelEncode(nullValue, nullValue.length, b);
      // Text(e) converts to UTF-8, and its getLength, not the backing array size, bounds what is
      // written.
      Text text = new Text(e);
      return internelEncode(text.getBytes(), text.getLength(), b);
    }

    public Pair<String, Integer> decode(byte[] b, int o, int fixedSize) {
      // Precondition: a 00 FF pair must follow o within b, because the scan stops only on it. The
      // consumed count is the content length plus 2.
      int i = o;
      while (!compareByteArr(b, i, delimiter, 0, delimiter.length)) i++;
      try {
        // Content of exactly the byte 17 is read as null, and exactly the byte 0 as the empty
        // string. Example: 00 00 FF scans to i = o+1, content [00], giving "" with 3 bytes
        // consumed.
        if (i - o == nullValue.length && compareByteArr(b, o, nullValue, 0, nullValue.length))
          return new Pair<String, Integer>(null, i - o + delimiter.length);
        else if (i - o == placeholder.length && compareByteArr(b, o, placeholder, 0, placeholder.length))
          return new Pair<String, Integer>("", i - o + delimiter.length);
        return new Pair<String, Integer>(Text.decode(b, o, i - o), i - o + delimiter.length);
      } catch (CharacterCodingException e) {
        // On invalid UTF-8, the whole result is null rather than a Pair.
        e.printStackTrace();
        return null;
      }
    }

    @Override
    public int encodeWritable(Text w, ByteArrayOutputStream b, int fixedSize) {
      // A null Text writes the same 11 00 FF marker as a null String.
      if (w == null) return internelEncode(nullValue, nullValue.length, b);
      return internelEncode(w.getBytes(), w.getLength(), b);
    }

    @Override
    public Pair<Text, Integer> decodeWritable(byte[] b, int o, int fixedSize) {
      int i = o;
      while (!compareByteArr(b, i, delimiter, 0, delimiter.length)) i++;
      if (i - o == nullValue.length && compareByteArr(b, o, nullValue, 0, nullValue.length))
        return new Pair<Text, Integer>(null, i - o + delimiter.length);
      else if (i - o == placeholder.length && compareByteArr(b, o, placeholder, 0, placeholder.length))
        return new Pair<Text, Integer>(new Text(""), i - o + delimiter.length);
      Text text = new Text();
      // Text.set copies the content bytes, so the returned Text does not share b.
      text.set(b, o, i - o);
      return new Pair<Text, Integer>(text, i - o + delimiter.length);
    }

    /**
     * Same scan as decode without building a value. Example: 61 62 00 FF returns 4.
     */
    public int skip(byte[] b, int o, int fixedSize) {
      int i = o;
      while(!compareByteArr(b, i, delimiter, 0, delimiter.length)) i++;
      return i - o + delimiter.length;
    }

    /**
     * Compares len bytes of a from offa against b from offb; a must hold len bytes past offa.
     */
    private boolean compareByteArr(byte[] a, int offa, byte[] b, int offb, int len) {
      for (int i = 0; i < len; i++) {
        if (a[offa + i] != b[offb + i]) return false;
      }
      return true;
    }

    /**
     * Writes limit bytes of bs and then the delimiter, returning the total. A zero limit writes
     * the placeholder byte instead. Example: "ab" gives 61 62 00 FF and returns 4; empty gives 00
     * 00 FF and returns 3.
     */
    private int internelEncode(byte[] bs, int limit, ByteArrayOutputStream b) {
      // limit can be below bs.length because Text's backing array may exceed its valid length.
      assert limit <= bs.length : "buf length " + bs.length + " less that limit " + limit;
      int len = limit;
      if (limit != 0) {
        b.write(bs, 0, len);
      } else {
        b.write(placeholder, 0, placeholder.length);
        len = placeholder.length;
      }
      b.write(delimiter, 0, delimiter.length);
      len += delimiter.length;
      return len;
    }
  }

  /**
   * Every value takes fixedSize + 2 bytes, whatever its length.
   */
  public static class VarcharDataCodec implements DataCodec<String, Text> {
    /**
     * -1 as a short (FF FF) in the length slot marks null.
     */
    private static byte[] nullValue = Bytes.toBytes((short)-1);

    @Override
    public int encode(String e, ByteArrayOutputStream b, int fixedSize) {
      // A non-positive fixedSize returns -1. So does the overflow caught below, which is thrown
      // before anything is written, so a -1 from either case leaves b untouched.
      if (fixedSize <= 0) return -1;
      if (e == null) return encodeNull(fixedSize, b);
      else {
        try {
          Text text = new Text(e);
          return internelEncode(text, fixedSize, b);
        } catch (VarcharSizeOverflowException e1) {
          e1.printStackTrace();
          return -1;
        }
      }
    }

    @Override
    public Pair<String, Integer> decode(byte[] b, int o, int fixedSize)
        throws DataMayCorruptException {
      // A non-positive fixedSize returns null without reading b. Bytes.toShort(delimiter) below is
      // 0x00FF = 255, so the full-width branch applies only when fixedSize is under 255. Without
      // it, such a trailer would read as length 255, exceed fixedSize and raise
      // DataMayCorruptException.
      if (fixedSize <= 0) return null;
      // When fixedSize is below the delimiter's value as a length, a trailing pair equal to the
      // delimiter (00 FF) is taken as full width, and all fixedSize content bytes are returned.
      if (Bytes.toShort(delimiter) > fixedSize && Bytes.compareTo(
          b, o + fixedSize, Bytes.SIZEOF_SHORT, delimiter, 0, delimiter.length) == 0){
        try {
          return new Pair<String, Integer>(Text.decode(b, o, fixedSize), fixedSize + Bytes.SIZEOF_SHORT);
        } catch (CharacterCodingException e) {
          e.printStackTrace();
          return null;
        }
      }
      // The length sits right after the content slot. Example: fixedSize 5 and bytes 61 62 00 00
      // 00 00 02 give length 2, the string "ab", and 7 bytes consumed.
      short len = Bytes.toShort(b, o + fixedSize, 2);
      if (len > fixedSize) throw new DataMayCorruptException(
          "Data len:" + len + " large that fixedSize:" + fixedSize + ", store may corrupt.");
      // A negative length, as written by encodeNull, means null; the whole slot is still consumed.
      if (len < 0) return new Pair<String, Integer>(null, fixedSize + Bytes.SIZEOF_SHORT);
      else {
        try {
          // Only len bytes are decoded, so the zero padding is dropped.
          return new Pair<String, Integer>(Text.decode(b, o, len), fixedSize + Bytes.SIZEOF_SHORT);
        } catch (CharacterCodingException e) {
          e.printStackTrace();
          return null;
        }
      }
    }

    @Override
    public int encodeWritable(Text w, ByteArrayOutputStream b, int fixedSize) {
      if (fixedSize <= 0 ) return -1;
      try {
        if (w == null) return encodeNull(fixedSize, b);
        else return internelEncode(w, fixedSize, b);
      } catch (VarcharSizeOverflowException e) {
        e.printStackTrace();
        return -1;
      }
    }

    @Override
    public Pair<Text, Integer> decodeWritable(byte[] b, int o, int fixedSize)
        throws DataMayCorruptException {
      if (fixedSize <= 0) return null;
      if (Bytes.toShort(delimiter) > fixedSize && Bytes.compareTo(b, o + fixedSize,
          Bytes.SIZEOF_SHORT, delimiter, 0, delimiter.length) == 0) {
        // Same full-width case as decode; Text.set copies the whole slot.
        Text text = new Text();
        text.set(b, o, fixedSize);
        return new Pair<Text, Integer>(text, fixedSize + Bytes.SIZEOF_SHORT);
      }
      short len = Bytes.toShort(b, o + fixedSize, 2);
      if (len > fixedSize) throw new DataMayCorruptException(
          "Data len:" + len + " large that fixedSize:" + fixedSize + ", store may corrupt."
      );
      // A negative length means null, as in decode.
      if (len < 0) return new Pair<Text, Integer>(null, fixedSize + Bytes.SIZEOF_SHORT);
      Text text = new Text();
      text.set(b, o, len);
      return new Pair<Text, Integer>(text, fixedSize + Bytes.SIZEOF_SHORT);
    }

    /**
     * Returns fixedSize + 2 whatever the stored length; a fixedSize of 0 or less returns 0,
     * matching getSize.
     */
    public int skip(byte[] b, int o, int fixedSize) throws DataMayCorruptException {
      if (fixedSize <= 0) return 0;
      short len = Bytes.toShort(b, o + fixedSize, 2);
      if (len > fixedSize) throw new DataMayCorruptException("Data len:" + len
          + " large that fixedSize:" + fixedSize + ", store may corrupt.");
      return fixedSize + Bytes.SIZEOF_SHORT;
    }

    private int encodeNull(int fixedSize, ByteArrayOutputStream b) {
      // null is written as zero padding followed by a length of -1
      assert nullValue.length == Bytes.SIZEOF_SHORT :
          "nullValue.length not equal to Bytes.SIZEOF_SHORT, value:" + nullValue.length;
      // Pads the whole slot, so a null occupies fixedSize + 2 bytes like any other value.
      byte[] pb = new byte[fixedSize];
      Arrays.fill(pb, (byte) 0);
      b.write(pb, 0, pb.length);
      b.write(nullValue, 0, nullValue.length);
      return fixedSize + nullValue.length;
    }

    private int internelEncode(Text text, int fixedSize, ByteArrayOutputStream b)
        throws VarcharSizeOverflowException {
      // The length is stored in two bytes, so sizes above Short.MAX_VALUE throw before anything is
      // written.
      if (fixedSize > Short.MAX_VALUE)
        throw new VarcharSizeOverflowException("size:" + fixedSize
            + " exceed Short.MAX_VALUE " + Short.MAX_VALUE);
      short len = (short) text.getLength();
      // Content longer than the slot is cut. Starting at byte position fixedSize, the loop backs
      // up while Text.charAt returns -1, and the stopping position becomes the stored length.
      // Example: fixedSize 3 and "abcd" give charAt(3) = 'd', so len is 3 and "abc" is written.
      if (text.getLength() > fixedSize) {
        int i = fixedSize;
        while (i >= 0 && text.charAt(i) == -1) i--;
        len = (short) i;
      }
      b.write(text.getBytes(), 0, len);
      // if the len less than fixedSize, fill 0
      if (len < fixedSize) {
        // Example: fixedSize 5 and "ab" add three zero bytes.
        byte[] pb = new byte[fixedSize - len];
        Arrays.fill(pb, (byte) 0);
        b.write(pb, 0, pb.length);
      }
      // write the length as a short
      byte[] lb = Bytes.toBytes(len);
      assert lb.length == Bytes.SIZEOF_SHORT :
          "Bytes.toBytes(short) not equal to Bytes.SIZEOF_SHORT, value:" + len;
      // The length short goes after the slot, where decode and skip read it at o + fixedSize.
      b.write(lb, 0, lb.length);
      return fixedSize + lb.length;
    }

  }

  public static class ByteDataCodec implements DataCodec<Byte, ByteWritable> {

    @Override
    public int encode(Byte e, ByteArrayOutputStream b, int fixedSize) {
      // Null becomes 0, and decode never yields null.
      e = e == null ? getDefault() : e;
      // write(int) keeps the low 8 bits. The flip orders signed bytes as unsigned: -1 becomes 0x7F
      // and 0 becomes 0x80.
      b.write(e ^ 0x80);
      return 1;
    }

    @Override
    public Pair<Byte, Integer> decode(byte[] b, int o, int fixedSize) {
      // XOR with 0x80 again restores the original byte.
      return new Pair<Byte, Integer>((byte) (b[o] ^ 0x80), 1);
    }

    @Override
    public int encodeWritable(ByteWritable w, ByteArrayOutputStream b, int fixedSize) {
      return encode(w == null ? null : w.get(), b, -1);
    }

    @Override
    public Pair<ByteWritable, Integer> decodeWritable(byte[] b, int o, int fixedSize) {
      Pair<Byte, Integer> p = decode(b, o, -1);
      return new Pair<ByteWritable, Integer>(new ByteWritable(p.getFirst()), p.getSecond());
    }

    private Byte getDefault() {
      return (byte) 0;
    }
  }

  /**
   * Layout: a 4-byte big-endian length followed by that many bytes. Null is the length -1 with no
   * content.
   */
  public static class BlobDataCodec implements DataCodec<byte[], ByteWritable> {
    private static byte[] nullValue = Bytes.toBytes(-1);

    /**
     * Writes len bytes of e from off, and the prefix is len itself, not e.length. Example: 3 bytes
     * give 00 00 00 03 and then the data, returning 7.
     */
    public int encode(byte[] e, int off, int len, ByteArrayOutputStream b, int fixedSize) {
      if (e == null) return encodeNull(b);
      byte[] lb = Bytes.toBytes(len);
      assert lb.length == Bytes.SIZEOF_INT :
          "Bytes.toBytes(int) not equal to Bytes.SIZEOF_INT, value:" + len;
      b.write(lb, 0, lb.length);
      b.write(e, off, len);
      return lb.length + len;
    }

    @Override
    public int encode(byte[] e, ByteArrayOutputStream b, int fixedSize) {
      // The null check must come before e.length is read.
      if (e == null) return encodeNull(b);
      return encode(e, 0, e.length, b, fixedSize);
    }

    @Override
    public Pair<byte[], Integer> decode(byte[] b, int o, int fixedSize) {
      // A negative length means null, and only the prefix is consumed; otherwise the content is
      // copied into a new array.
      int len = Bytes.toInt(b, o, Bytes.SIZEOF_INT);
      if (len < 0) return new Pair<byte[], Integer>(null, Bytes.SIZEOF_INT);
      byte[] bytes = new byte[len];
      System.arraycopy(b, o + Bytes.SIZEOF_INT, bytes, 0, len);
      return new Pair<byte[], Integer>(bytes, Bytes.SIZEOF_INT + len);
    }

    @Override
    public int encodeWritable(ByteWritable w, ByteArrayOutputStream b, int fixedSize) {
      // Writes nothing and returns 0; the BLOB constant never calls it.
      return 0;
    }

    @Override
    public Pair<ByteWritable, Integer> decodeWritable(byte[] b, int o, int fixedSize) {
      return null;
    }

    /**
     * Reads only the prefix: 4 for a null, 4 + len otherwise, without touching the content.
     */
    public int skip(byte[] b, int o, int fixedSize) throws DataMayCorruptException {
      int len = Bytes.toInt(b, o, Bytes.SIZEOF_INT);
      if (len < 0) return Bytes.SIZEOF_INT;
      return Bytes.SIZEOF_INT + len;
    }

    /**
     * Writes FF FF FF FF and returns 4.
     */
    private int encodeNull(ByteArrayOutputStream b) {
      assert nullValue.length == Bytes.SIZEOF_INT :
          "nullValue.length not equal to Bytes.SIZEOF_INT, value:" + nullValue.length;
      b.write(nullValue, 0, nullValue.length);
      return nullValue.length;
    }
  }

  public static void main(String[] args) {
    String str = "VARCHAR10";
    DataType dt = DataType.valueOf(str);
    System.err.println(dt);
  }
}
