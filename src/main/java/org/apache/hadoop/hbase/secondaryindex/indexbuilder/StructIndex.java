/*
 * Builds secondary-index rows for one element of a struct-typed column: it pulls the element at a
 * set position out of the cell value, puts it in front of the main row key, and writes or deletes
 * a value-less index cell under the index family. Three constructors configure it: explicit
 * arguments, a protobuf message, or a spec string matched against INDEX_PATTERN. Each one takes
 * dataType from the chosen element's declared type and builds info, and toPb writes that setup
 * back out. parseMainRow undoes the row layout by skipping past the encoded element.
 */
package org.apache.hadoop.hbase.secondaryindex.indexbuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.datatype.DataMayCorruptException;
import org.apache.hadoop.hbase.datatype.DataType;
import org.apache.hadoop.hbase.datatype.DataTypeUtil;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

/**
 * StructIndex build index on element in struct type.
 */
public class StructIndex extends BaseSecondaryIndex {
  public static final Log LOG = LogFactory.getLog(StructIndex.class);
  public static final String IndexName = "STRUCT_INDEX";
  /**
   * Capture groups used by the string constructor: 1 family, 2 qualifier, 4 the colon-separated
   * type list, 10 LOCATION, 12 DCOP and 14 UPDATE. The type list needs at least two types, because
   * the part after the first type is repeated with "+". An example that matches:
   * "INDEXED=f:q,TYPE=INTEGER:VARCHAR(10),LOCATION=1,DCOP=false".
   */
  public static final Pattern INDEX_PATTERN = Pattern
      .compile("^INDEXED=([^=:,]+):([^=:,]+)(,TYPE=((BLOB|BOOLEAN|BYTE|DOUBLE|FLOAT|INTEGER|KEY_STRING|LONG|SHORT|VALUE_STRING|VARCHAR\\(([0-9]+)\\))(:(BLOB|BOOLEAN|BYTE|DOUBLE|FLOAT|INTEGER|KEY_STRING|LONG|SHORT|VALUE_STRING|VARCHAR\\(([0-9]+)\\)))+),LOCATION=([0-9]+))?(,DCOP=(true|false))?(,UPDATE=(true|false))?");

  /**
   * Type of the indexed element, which both getIndexRowByKVOfIndexCoulmn and parseMainRow consult.
   */
  private DataType dataType = null;
  /**
   * Holds the family, qualifier, the full list of struct element types and the position of the
   * indexed element.
   */
  private IndexedColumnInfo info = null;

  public StructIndex() {
    super();
  }

  /**
   * Construct a StructIndex by given data types.
   * @param family The index family
   * @param qualifier The index qualifier
   * @param dataTypes The data types array
   * @param location The index location in the array
   */
  public StructIndex(final byte[] family, final byte[] qualifier,
      final List<Pair<DataType, Integer>> dataTypes, final int location) {
    // Family and qualifier are checked here, before the indexed element's type is looked up.
    this();
    if (null == family || null == qualifier) {
      throw new IllegalArgumentException("Index "
          + ((null == family) ? "family" : "qualifier") + " shouldn't be null");
    }
    this.dataType = dataTypes.get(location).getFirst();
    checkIndexDataType(dataType);
    this.info = new IndexedColumnInfo(dataTypes, location, family, qualifier);
  }

  /**
   * Construct a StructIndex by pb.
   * @param indexBuilder
   */
  public StructIndex(HyperbaseProtos.IndexBuilder indexBuilder) {
    // toPb always writes exactly one column entry, so any other count cannot describe this index.
    if (indexBuilder.getColumnsCount() != 1) {
      throw new IllegalArgumentException(
          "invalid pb, indexed column info num must be one.");
    }

    this.info = new IndexedColumnInfo(indexBuilder.getColumns(0));
    this.dataType = info.getStructDataTypes().get(info.getIndex()).getFirst();
    this.dcop = indexBuilder.getDcop();
    this.update = indexBuilder.getUpdate();
  }

  /**
   * Construct a StructIndex by string.
   * @param indexStr
   */
  public StructIndex(String indexStr) {
    // Any whitespace is rejected before the pattern is tried, so "INDEXED=f:q, TYPE=..." fails
    // with its own message.
    Pattern pattern = Pattern.compile("\\s");
    Matcher matcher = pattern.matcher(indexStr);
    if (matcher.find()) {
      throw new IllegalArgumentException("Find space(s) in argument:" + indexStr);
    }

    String family, qual;
    List<Pair<DataType, Integer>> dataTypes;
    int location;
    matcher = INDEX_PATTERN.matcher(indexStr);
    if (!matcher.matches()) {
      throw new IllegalArgumentException("Argument: " + indexStr
          + " is not suited for index ");
    }
    // Sets dcop and update to true, so a spec without DCOP or UPDATE keeps both enabled.
    reset();

    family = matcher.group(1);
    qual = matcher.group(2);
    dataTypes = new ArrayList<Pair<DataType, Integer>>();
    // Group 4 is null when the TYPE/LOCATION section is left out; the regex allows this, but this
    // constructor does not.
    String t = matcher.group(4);
    if (null == t) {
      throw new IllegalArgumentException("Argument: " + indexStr
          + " is not suited for index ");
    }
    // For example, "INTEGER:VARCHAR(10)" splits into "INTEGER" and "VARCHAR(10)".
    String[] typesStrs = t.split(":");
    for (String type : typesStrs) {
      Pattern varcharPattern = Pattern.compile("VARCHAR\\(([0-9]+)\\)");
      Matcher varMatcher = varcharPattern.matcher(type);
      Pair<DataType, Integer> dt = new Pair<DataType, Integer>();
      // Plain types get -1 as their length. "VARCHAR(10)" becomes the pair (VARCHAR, 10).
      if (!varMatcher.matches()) {
        dt.setFirst(DataType.valueOf(type));
        dt.setSecond(-1);
      } else {
        dt.setFirst(DataType.VARCHAR);
        dt.setSecond(Integer.parseInt(varMatcher.group(1)));
      }
      dataTypes.add(dt);
    }
    // Group 10 is present whenever group 4 is, because both sit in the same optional section.
    location = Integer.parseInt(matcher.group(10));
    // With two types only locations 0 and 1 pass, so "LOCATION=2" is rejected here.
    if (location >= dataTypes.size() || location < 0) {
      throw new IllegalArgumentException(
          "Struct index location is out of bound of struct array: " + indexStr);
    }
    this.dataType = dataTypes.get(location).getFirst();
    checkIndexDataType(dataType);
    this.info = new IndexedColumnInfo(dataTypes, location, Bytes.toBytes(family),
        Bytes.toBytes(qual));
    if (null != matcher.group(12) && !matcher.group(12).isEmpty()) {
      this.dcop = Boolean.parseBoolean(matcher.group(12));
    }
    if (null != matcher.group(14) && !matcher.group(14).isEmpty()) {
      this.update = Boolean.parseBoolean(matcher.group(14));
    }
  }

  @Override
  public HyperbaseProtos.IndexBuilder toPb() {
    HyperbaseProtos.IndexBuilder.Builder builder = HyperbaseProtos.IndexBuilder
        .newBuilder();
    builder.setClassName(this.getClass().getName());
    builder.setUpdate(this.update);
    builder.setDcop(this.dcop);
    builder.addColumns(info.toPb());
    return builder.build();
  }

  @Override
  public Get genIndexGet(byte[] row) {
    Get g = new Get(row);
    g.addColumn(info.getFamily(), info.getQualifier());
    return g;
  }

  @Override
  public Delete genIndexDelete(Result result, Mutation m, byte[] familyName)
      throws IOException {
    Cell cell = result.getColumnLatestCell(info.getFamily(), info.getQualifier());
    if (null != cell) {
      byte[] indexRow = Bytes.add(getIndexRowByKVOfIndexCoulmn(cell), cell.getRow());
      Delete delete = new Delete(indexRow, cell.getTimestamp());
      delete.deleteColumn(familyName, HConstants.HYPERBASE_INDEX_QUALIFIER,
          cell.getTimestamp());
      return delete;
    }
    return null;
  }

  @Override
  public Put genIndexPut(Result result, Mutation m, byte[] familyName)
      throws IOException {
    if (m instanceof Put) {
      Put put = (Put) m;
      List<Cell> cells = put.get(info.getFamily(), info.getQualifier());
      assert cells.size() == 1;
      Cell cell = cells.get(0);
      byte[] indexRow = getIndexRowByKVOfIndexCoulmn(cell);
      indexRow = Bytes.add(indexRow, cell.getRow());
      Put p = new Put(indexRow, cell.getTimestamp());
      // the index cell carries no value
      p.add(familyName, HConstants.HYPERBASE_INDEX_QUALIFIER, null);
      return p;
    }
    return null;
  }

  /**
   * Pulls the element at info's position out of the struct value using the full list of element
   * types.
   */
  private byte[] getIndexRowByKVOfIndexCoulmn(Cell kvOfIndexColumn)
      throws DataMayCorruptException {
    byte[] encoded = DataTypeUtil.extractInnerValue(kvOfIndexColumn.getValue(),
        info.getStructDataTypes(), info.getIndex());
    // dataType is taken from the indexed element's declared type in every constructor.
    if (null != dataType && dataType.equals(DataType.VALUE_STRING)) {
      encoded = DataTypeUtil.transformValueStringToKeyString(encoded);
    }
    return encoded;
  }

  @Override
  public boolean ignoreMutation(Mutation mutation) {
    if (mutation instanceof Put && this.isPutCoverColumn((Put) mutation, info)) {
      return false;
    }
    if (mutation instanceof Delete
        && this.isDeleteCoverColumn((Delete) mutation, info)) {
      return false;
    }
    return true;
  }

  /**
   * Clears all state before throwing, so a rejected index keeps no partial setup.
   */
  public void checkIndexDataType(DataType dataType) {
    if (dataType.equals(DataType.BLOB)) {
      reset();
      throw new IllegalArgumentException(
          "Can not build index for BLOB! Please check it! ");
    }
  }

  private void reset() {
    info = null;
    dataType = null;
    dcop = true;
    update = true;
  }

  @Override
  public List<IndexedColumnInfo> getIndexedColumnInfos() {
    List<IndexedColumnInfo> results = new ArrayList<IndexedColumnInfo>();
    results.add(info);
    return results;
  }

  @Override
  public List<ColumnInfo> getAttachingColumnInfos() {
    return new ArrayList<ColumnInfo>();
  }

  @Override
  public byte[] parseMainRow(Cell secondaryIndexKV) {
    // The main row key follows the encoded element, which a VALUE_STRING element holds in
    // key-string form.
    byte[] indexRow = secondaryIndexKV.getRow();
    try {
      // The result of skip, starting at offset 0, is used as the element's byte length; the second
      // argument is the VARCHAR length or -1. For example, a 10-byte row whose element takes 4
      // bytes yields its last 6 bytes as the main row.
      int elementLength = (DataType.VALUE_STRING.equals(dataType) ? DataType.KEY_STRING : dataType)
          .skip(indexRow, 0, info.getStructDataTypes().get(info.getIndex()).getSecond());
      return Bytes.tail(indexRow, indexRow.length - elementLength);
    } catch (DataMayCorruptException e) {
      throw new IllegalArgumentException(e);
    }
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(this.getClass().getName()).append("\n")
        .append("update : ").append(this.update).append("\n")
        .append("dcop : ").append(this.dcop).append("\n")
        .append("info : ").append(info);
    return sb.toString();
  }

  @Override
  public boolean checkUseAttachingColumns(Scan indexScan, Scan originalScan,
      byte[] indexFamilyName) {
    return false;
  }

  @Override
  public List<Cell> buildMainResultFromIndexResult(Result indexResult,
      Scan mainScan, byte[] indexFamilyName) {
    return null;
  }
}
