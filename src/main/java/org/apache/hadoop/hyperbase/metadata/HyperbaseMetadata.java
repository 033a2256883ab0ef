/*
 * Holds one table's schema, three byte-keyed maps of index definitions, a full-text mapping, two
 * flags and a set of encoded families, and turns them into one protobuf message and back. The
 * byte-array constructor parses that message and rebuilds each index by reflection through
 * SecondaryIndexUtil, while toByteArray writes every field back out. Indexes added through
 * addGlobalIndex or addLocalIndex take their column types from whatever schema is set at that
 * moment, so the schema should be set before they are added. Getters hand out the live
 * collections, and callers may change them in place.
 */
package org.apache.hadoop.hyperbase.metadata;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;

/**
 * A table's Hyperbase metadata: its schema, its global and local indexes and LOBs (keyed by index
 * name or index family), its full-text mapping and its flags. Kept as one record per table in
 * ZooKeeper.
 */
public class HyperbaseMetadata {
  private HyperbaseTableSchema schema;
  /**
   * Keys are byte arrays, so the maps compare them by content through BYTES_COMPARATOR. A hash map
   * would compare array identity and miss lookups made with an equal copy. Entries are also
   * serialized in key order.
   */
  private final Map<byte[], SecondaryIndex> globalIndexes = new TreeMap<>(Bytes.BYTES_COMPARATOR);
  private final Map<byte[], SecondaryIndex> localIndexes = new TreeMap<>(Bytes.BYTES_COMPARATOR);
  private final Map<byte[], SecondaryIndex> lobs = new TreeMap<>(Bytes.BYTES_COMPARATOR);
  private Mapping fulltextMetadata;
  private boolean isTransactionTable = false;
  private boolean isClientInsert = false;
  private final Set<byte[]> encodedFamilies = new TreeSet<>(Bytes.BYTES_COMPARATOR);

  public HyperbaseMetadata() {
  }

  /**
   * A malformed message throws IOException. An index whose class cannot be built throws a
   * RuntimeException from SecondaryIndexUtil instead.
   */
  public HyperbaseMetadata(byte[] bytes) throws IOException {
    HyperbaseProtos.HyperbaseMetadata pb = HyperbaseProtos.HyperbaseMetadata.parseFrom(bytes);
    if (pb.hasSchema()) {
      schema = new HyperbaseTableSchema(pb.getSchema());
    }
    // Indexes read here bypass typed(), so their column types are the ones stored in the message,
    // not ones looked up in the schema parsed above.
    readIndexes(pb.getGlobalIndexesList(), globalIndexes);
    readIndexes(pb.getLocalIndexesList(), localIndexes);
    readIndexes(pb.getLobsList(), lobs);
    if (pb.hasFulltext()) {
      fulltextMetadata = new Mapping(pb.getFulltext());
    }
    isTransactionTable = pb.getTransactionTable();
    isClientInsert = pb.getClientInsert();
    for (ByteString family : pb.getEncodedFamiliesList()) {
      encodedFamilies.add(family.toByteArray());
    }
  }

  /**
   * If two entries share a name, the later one in the list replaces the earlier one in the map.
   */
  private static void readIndexes(Iterable<HyperbaseProtos.NamedIndex> pbs,
      Map<byte[], SecondaryIndex> indexes) {
    for (HyperbaseProtos.NamedIndex index : pbs) {
      indexes.put(index.getName().toByteArray(),
          SecondaryIndexUtil.constructSecondaryIndexFromPb(index.getIndex()));
    }
  }

  /**
   * TypeException can only come from an index's toPb, since the schema and mapping conversions
   * declare none here.
   */
  public byte[] toByteArray() throws TypeException {
    HyperbaseProtos.HyperbaseMetadata.Builder builder = HyperbaseProtos.HyperbaseMetadata.newBuilder();
    if (schema != null) {
      builder.setSchema(schema.toPb());
    }
    for (Map.Entry<byte[], SecondaryIndex> e : globalIndexes.entrySet()) {
      builder.addGlobalIndexes(toPb(e));
    }
    for (Map.Entry<byte[], SecondaryIndex> e : localIndexes.entrySet()) {
      builder.addLocalIndexes(toPb(e));
    }
    for (Map.Entry<byte[], SecondaryIndex> e : lobs.entrySet()) {
      builder.addLobs(toPb(e));
    }
    if (fulltextMetadata != null) {
      builder.setFulltext(fulltextMetadata.toPb());
    }
    // Both flags are written even when false, so a parsed copy always matches these values.
    builder.setTransactionTable(isTransactionTable).setClientInsert(isClientInsert);
    for (byte[] family : encodedFamilies) {
      builder.addEncodedFamilies(ByteString.copyFrom(family));
    }
    return builder.build().toByteArray();
  }

  private static HyperbaseProtos.NamedIndex toPb(Map.Entry<byte[], SecondaryIndex> index)
      throws TypeException {
    return HyperbaseProtos.NamedIndex.newBuilder().setName(ByteString.copyFrom(index.getKey()))
        .setIndex(index.getValue().toPb()).build();
  }

  public HyperbaseTableSchema getSchema() {
    return schema;
  }

  public void setSchema(HyperbaseTableSchema schema) {
    this.schema = schema;
  }

  public Map<byte[], SecondaryIndex> getGlobalIndexes() {
    return globalIndexes;
  }

  /**
   * The index's columns take their types from the schema, if one is set.
   */
  public void addGlobalIndex(byte[] indexName, SecondaryIndex index) {
    // An index with the same name replaces the earlier one.
    globalIndexes.put(indexName, typed(index));
  }

  public Map<byte[], SecondaryIndex> getLocalIndexes() {
    return localIndexes;
  }

  public void addLocalIndex(byte[] indexFamily, SecondaryIndex index) {
    localIndexes.put(indexFamily, typed(index));
  }

  /**
   * Mutates the given index's columns in place and returns the same object. With no schema,
   * existing types are left alone. Otherwise a column whose family and qualifier are both "rowKey"
   * takes the row-key type, and every other column takes getColumnType. That overwrites any
   * earlier type with null when the schema does not name the column; for example, cf:x absent from
   * the schema ends up with a null type.
   */
  private SecondaryIndex typed(SecondaryIndex index) {
    if (schema != null) {
      for (IndexedColumn column : index.getIndexedColumnInfos()) {
        column.setType(column.isRowKeyColumn() ? schema.getRowKey()
            : schema.getColumnType(column.getFamily(), column.getQualifier()));
      }
    }
    return index;
  }

  /** LOB indexes by LOB family. */
  public Map<byte[], SecondaryIndex> getLobs() {
    // Entries put into this map skip typed() and are written by toByteArray as they are.
    return lobs;
  }

  public Mapping getFulltextMetadata() {
    return fulltextMetadata;
  }

  /**
   * @return the mapping this replaces, or null
   */
  public Mapping setFulltextMetadata(Mapping mapping) {
    // Returning the old mapping lets the caller tear it down or restore it.
    Mapping previous = this.fulltextMetadata;
    this.fulltextMetadata = mapping;
    return previous;
  }

  public boolean isTransactionTable() {
    return isTransactionTable;
  }

  public void setIsTransactionTable(boolean isTransactionTable) {
    this.isTransactionTable = isTransactionTable;
  }

  /** True when clients write the full-text index themselves, so the server does not. */
  public boolean isClientInsert() {
    return isClientInsert;
  }

  /** Families whose records are stored in encoded form, indexed before they are written. */
  public Set<byte[]> getEncodedFamilies() {
    // The set compares by content, so adding an equal family twice keeps one entry; changes here
    // are written by the next toByteArray.
    return encodedFamilies;
  }
}
