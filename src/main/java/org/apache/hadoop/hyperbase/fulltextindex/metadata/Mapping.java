/*
 * Holds a table's full-text index definition and turns HBase writes and rows into Elasticsearch
 * requests. Fields are kept in a family, qualifier, field-set map filled by addField, either
 * directly or by the constructor that reads the stored protobuf metadata, which toPb writes back.
 * getSettings and getTypeMapping supply what index creation needs, and getElasticIndexName derives
 * the index from the table name. The two buildIndexRequest methods collect the mapped columns of a
 * put or a row's latest cells, then pick either that decoded document or the stored _source bytes
 * depending on hbaseStoreAsSource; buildDeleteRequest targets the same document id.
 */
package org.apache.hadoop.hyperbase.fulltextindex.metadata;

import com.google.protobuf.ByteString;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.BigintDataType;
import org.apache.hadoop.hyperbase.datatype.HDataType;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.datatype.TinyintDataType;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.elasticsearch.action.WriteConsistencyLevel;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.index.IndexRequest;

/**
 * A table's full-text index: the Elasticsearch index of the table and the fields its columns map
 * to. A row becomes the document whose id is the row key and whose field "family:qualifier"
 * holds the column's value, decoded by the field's type option ("integer", "long", "byte", or a
 * string otherwise) as the table's {@link HDataType}s encode it; the row key is a string.
 */
public class Mapping {
  /** Qualifier of the cell that holds a row's whole document when HBase stores the source. */
  public static final byte[] storeQualifier = Bytes.toBytes("_source");
  /** The document type of every row. */
  public static final String TYPE = "default";

  /**
   * NORMAL is the only value. toPb writes its name and the protobuf constructor reads it back with
   * valueOf, so a stored name other than NORMAL throws IllegalArgumentException.
   */
  public enum State {
    NORMAL
  }

  /**
   * One Elasticsearch field of a column, with its mapping options such as type, index, store.
   */
  public static class Field implements Comparable<Field> {
    private final String family;
    private final String qualifier;
    /**
     * Sorted by option name, so toPb writes the options in a stable order; setOptField with an
     * existing name replaces its value.
     */
    private final Map<String, String> options = new TreeMap<>();

    public Field(String family, String qualifier) {
      this.family = family;
      this.qualifier = qualifier;
    }

    /**
     * Returns this so that several options can be chained on one field.
     */
    public Field setOptField(String name, String value) {
      options.put(name, value);
      return this;
    }

    /**
     * For example, family "cf" and qualifier "age" give "cf:age", which is both the document key
     * and the Elasticsearch field name.
     */
    public String getName() {
      return getFieldName(family, qualifier);
    }

    public Map<String, String> getOptFields() {
      return options;
    }

    /**
     * Only the "type" option chooses the decoder; a missing type or any other value, such as
     * "text", decodes as a string. Each call makes a new instance.
     */
    HDataType getType() {
      String type = options.get("type");
      if ("integer".equals(type)) {
        return new IntegerDataType();
      } else if ("long".equals(type)) {
        return new BigintDataType();
      } else if ("byte".equals(type)) {
        return new TinyintDataType();
      }
      return new StringHDataType();
    }

    /**
     * Fields compare by name alone. Every field in one of addField's sets shares the same family
     * and qualifier and so the same name, so each set holds at most one field: a second field for
     * the column is not added, and the first one stays.
     */
    @Override
    public int compareTo(Field o) {
      return getName().compareTo(o.getName());
    }

    @Override
    public String toString() {
      return getName() + options;
    }
  }

  private final String tableName;
  private final boolean allowUpdate;
  /** family -> qualifier -> fields */
  private final Map<String, Map<String, TreeSet<Field>>> familyMap = new TreeMap<>();
  private final Map<String, String> settings = new TreeMap<>();
  /**
   * When true, index requests carry the stored _source bytes instead of the decoded columns.
   */
  private boolean hbaseStoreAsSource = false;
  /**
   * Family of the _source cell; null means no source is ever read.
   */
  private byte[] storeFamily;
  private State state = State.NORMAL;
  /**
   * toPb keeps this as its lower-case name, and the protobuf constructor restores it with
   * WriteConsistencyLevel.fromString.
   */
  private WriteConsistencyLevel writeConsistencyLevel = WriteConsistencyLevel.DEFAULT;

  public Mapping(String tableName, boolean allowUpdate) {
    this.tableName = tableName;
    this.allowUpdate = allowUpdate;
  }

  /**
   * Optional protobuf fields that are absent keep their defaults: NORMAL state, DEFAULT
   * consistency and a null store family.
   */
  public Mapping(HyperbaseProtos.FulltextIndexMetadata pb) {
    this(pb.getTableName(), pb.getAllowUpdate());
    for (HyperbaseProtos.MappingField field : pb.getFieldsList()) {
      Field f = new Field(field.getFamily(), field.getQualifier());
      for (HyperbaseProtos.Setting option : field.getOptionsList()) {
        f.setOptField(option.getName(), option.getValue());
      }
      addField(f);
    }
    for (HyperbaseProtos.Setting setting : pb.getSettingsList()) {
      addSetting(setting.getName(), setting.getValue());
    }
    hbaseStoreAsSource = pb.getHbaseStoreAsSource();
    storeFamily = pb.hasStoreFamily() ? pb.getStoreFamily().toByteArray() : null;
    if (pb.hasState()) {
      state = State.valueOf(pb.getState());
    }
    if (pb.hasWriteConsistencyLevel()) {
      writeConsistencyLevel = WriteConsistencyLevel.fromString(pb.getWriteConsistencyLevel());
    }
  }

  /**
   * The inverse of the protobuf constructor; fields are written family by family and qualifier by
   * qualifier in sorted order, so the same mapping always gives the same message.
   */
  public HyperbaseProtos.FulltextIndexMetadata toPb() {
    HyperbaseProtos.FulltextIndexMetadata.Builder builder = HyperbaseProtos.FulltextIndexMetadata
        .newBuilder().setTableName(tableName).setAllowUpdate(allowUpdate)
        .setHbaseStoreAsSource(hbaseStoreAsSource).setState(state.name())
        .setWriteConsistencyLevel(writeConsistencyLevel.name().toLowerCase());
    for (Map<String, TreeSet<Field>> columns : familyMap.values()) {
      for (TreeSet<Field> fields : columns.values()) {
        for (Field field : fields) {
          HyperbaseProtos.MappingField.Builder f = HyperbaseProtos.MappingField.newBuilder()
              .setFamily(field.family).setQualifier(field.qualifier);
          for (Map.Entry<String, String> option : field.options.entrySet()) {
            f.addOptions(setting(option));
          }
          builder.addFields(f);
        }
      }
    }
    for (Map.Entry<String, String> setting : settings.entrySet()) {
      builder.addSettings(setting(setting));
    }
    if (storeFamily != null) {
      builder.setStoreFamily(ByteString.copyFrom(storeFamily));
    }
    return builder.build();
  }

  private static HyperbaseProtos.Setting setting(Map.Entry<String, String> e) {
    return HyperbaseProtos.Setting.newBuilder().setName(e.getKey()).setValue(e.getValue()).build();
  }

  /**
   * Creates the family map and the qualifier set on first use of each, then adds the field to the
   * column's set.
   */
  public Mapping addField(Field field) {
    Map<String, TreeSet<Field>> columns = familyMap.get(field.family);
    if (columns == null) {
      columns = new TreeMap<>();
      familyMap.put(field.family, columns);
    }
    TreeSet<Field> fields = columns.get(field.qualifier);
    if (fields == null) {
      fields = new TreeSet<>();
      columns.put(field.qualifier, fields);
    }
    fields.add(field);
    return this;
  }

  /** An index setting, such as number_of_shards, used when the index is created. */
  public void addSetting(String name, String value) {
    settings.put(name, value);
  }

  public Map<String, String> getSettings() {
    return settings;
  }

  /**
   * The Elasticsearch mapping of the document type: each field with its options.
   */
  public Map<String, Object> getTypeMapping() {
    // Keys are "family:qualifier" names and each value is the field's own option map, for example
    // {"properties": {"cf:age": {"type": "integer"}}}.
    Map<String, Object> properties = new HashMap<>();
    for (Map<String, TreeSet<Field>> columns : familyMap.values()) {
      for (TreeSet<Field> fields : columns.values()) {
        for (Field field : fields) {
          properties.put(field.getName(), field.options);
        }
      }
    }
    Map<String, Object> mapping = new HashMap<>();
    mapping.put("properties", properties);
    return mapping;
  }

  public String getElasticIndexName() {
    return getElasticIndexName(tableName);
  }

  public static String getElasticIndexName(String tableName) {
    // Lower-cased because Elasticsearch index names must be lower case, so table "Orders" gives
    // "elasticsearch_orders".
    return "elasticsearch_" + tableName.toLowerCase();
  }

  public boolean isHbaseStoreAsSource() {
    return hbaseStoreAsSource;
  }

  public void setHbaseStoreAsSource(boolean hbaseStoreAsSource) {
    this.hbaseStoreAsSource = hbaseStoreAsSource;
  }

  public byte[] getStoreFamily() {
    return storeFamily;
  }

  public void setStoreFamily(byte[] storeFamily) {
    this.storeFamily = storeFamily;
  }

  public Map<String, Map<String, TreeSet<Field>>> getFamilyMap() {
    return familyMap;
  }

  public static String getFieldName(String family, String qualifier) {
    return family + ":" + qualifier;
  }

  /**
   * @return the document of the put's mapped columns, or null when it has none
   */
  public IndexRequest buildIndexRequestFromPut(Put put) throws TypeException {
    // Only the put's first cell for each mapped column is indexed.
    Map<String, Object> document = new HashMap<>();
    for (Map.Entry<String, Map<String, TreeSet<Field>>> family : familyMap.entrySet()) {
      for (Map.Entry<String, TreeSet<Field>> column : family.getValue().entrySet()) {
        byte[] f = Bytes.toBytes(family.getKey());
        byte[] q = Bytes.toBytes(column.getKey());
        if (put.has(f, q)) {
          addFields(document, column.getValue(), put.get(f, q).get(0));
        }
      }
    }
    // Source is read only when a store family is set and the put carries its _source cell;
    // otherwise it stays null, and in source mode no request is built.
    byte[] source = storeFamily == null || !put.has(storeFamily, storeQualifier) ? null
        : CellUtil.cloneValue(put.get(storeFamily, storeQualifier).get(0));
    return buildIndexRequest(put.getRow(), document, source);
  }

  /**
   * @return the document of the row's mapped columns, or null when it has none
   */
  public IndexRequest buildIndexRequestFromResult(Result result) throws TypeException {
    Map<String, Object> document = new HashMap<>();
    for (Map.Entry<String, Map<String, TreeSet<Field>>> family : familyMap.entrySet()) {
      for (Map.Entry<String, TreeSet<Field>> column : family.getValue().entrySet()) {
        // getColumnLatestCell picks the newest version, so older versions in the Result do not
        // reach the document.
        Cell cell = result.getColumnLatestCell(Bytes.toBytes(family.getKey()),
            Bytes.toBytes(column.getKey()));
        if (cell != null) {
          addFields(document, column.getValue(), cell);
        }
      }
    }
    // Result.getValue gives null when the cell is absent, which buildIndexRequest treats as having
    // no source.
    byte[] source = storeFamily == null ? null : result.getValue(storeFamily, storeQualifier);
    return buildIndexRequest(result.getRow(), document, source);
  }

  private static void addFields(Map<String, Object> document, TreeSet<Field> fields, Cell cell)
      throws TypeException {
    for (Field field : fields) {
      // Each field decodes its own copy of the value by its type option, so an "integer" field
      // yields an Integer; bytes the codec cannot decode raise TypeException.
      document.put(field.getName(), field.getType().decode(CellUtil.cloneValue(cell)));
    }
  }

  /**
   * @param source the document stored in HBase, used when HBase stores the source
   */
  private IndexRequest buildIndexRequest(byte[] row, Map<String, Object> document, byte[] source)
      throws TypeException {
    // Checked before the row is decoded: an empty Result has no row.
    if (hbaseStoreAsSource ? source == null : document.isEmpty()) {
      // Null tells the caller that this row has nothing to index.
      return null;
    }
    // The document id is the row key decoded as a KEY_STRING value, so row keys must have been
    // written with that encoding.
    IndexRequest request = new IndexRequest(getElasticIndexName(), TYPE, documentId(row));
    return hbaseStoreAsSource ? request.source(source) : request.source(document);
  }

  public DeleteRequest buildDeleteRequest(byte[] row) throws TypeException {
    // Uses the same index, type and id as the index requests, so it removes the document they
    // wrote for this row.
    return new DeleteRequest(getElasticIndexName(), TYPE, documentId(row));
  }

  private static String documentId(byte[] row) throws TypeException {
    return (String) new StringHDataType().decode(row);
  }

  public State getState() {
    return state;
  }

  /** False when a write must cover all mapped columns of a row or none of them. */
  public boolean getAllowUpdate() {
    return allowUpdate;
  }

  public WriteConsistencyLevel getWriteConsistencyLevel() {
    return writeConsistencyLevel;
  }

  @Override
  public String toString() {
    return "Mapping[index=" + getElasticIndexName() + ", allowUpdate=" + allowUpdate + ", fields="
        + familyMap + ", settings=" + settings + ", hbaseStoreAsSource=" + hbaseStoreAsSource
        + ", state=" + state + "]";
  }
}
