/*
 * Records a row-key type and a family-to-qualifier-to-type tree, and converts both to and from the
 * TableSchema message, where each type is stored by its enum name. The message constructor sends
 * every column through addColumn, so parsed and hand-built schemas share the same structure.
 */
package org.apache.hadoop.hyperbase.metadata.schema;

import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.HDataType;
import org.apache.hadoop.hyperbase.datatype.TypeException;

/**
 * The types of a table's row key and of its typed columns.
 */
public class HyperbaseTableSchema {
  private HDataType rowKey;
  /** family -> qualifier -> type */
  private final Map<byte[], Map<byte[], HDataType>> schema = new TreeMap<>(Bytes.BYTES_COMPARATOR);

  public HyperbaseTableSchema() {
  }

  public HyperbaseTableSchema(HDataType rowKeyType) {
    this.rowKey = rowKeyType;
  }

  /**
   * TypeException comes from HDataType.valueOf on a stored type name. A message without a row-key
   * type leaves rowKey null.
   */
  public HyperbaseTableSchema(HyperbaseProtos.TableSchema pb) throws TypeException {
    if (pb.hasRowKeyType()) {
      rowKey = HDataType.valueOf(pb.getRowKeyType());
    }
    for (HyperbaseProtos.ColumnType column : pb.getColumnsList()) {
      addColumn(column.getFamily().toByteArray(), column.getQualifier().toByteArray(),
          HDataType.valueOf(column.getType()));
    }
  }

  /**
   * Creates the inner qualifier map the first time a family is seen. Adding the same family and
   * qualifier again overwrites the type.
   */
  public void addColumn(byte[] family, byte[] qualifier, HDataType type) {
    Map<byte[], HDataType> columns = schema.get(family);
    if (columns == null) {
      columns = new TreeMap<>(Bytes.BYTES_COMPARATOR);
      schema.put(family, columns);
    }
    columns.put(qualifier, type);
  }

  /** @return the column's type, or null when the schema does not name the column */
  public HDataType getColumnType(byte[] family, byte[] qualifier) {
    // A missing family and a missing qualifier both yield null.
    Map<byte[], HDataType> columns = schema.get(family);
    return columns == null ? null : columns.get(qualifier);
  }

  public HDataType getRowKey() {
    return rowKey;
  }

  /** @return the typed columns by family, then qualifier */
  public Map<byte[], Map<byte[], HDataType>> getSchema() {
    return schema;
  }

  public HyperbaseProtos.TableSchema toPb() {
    HyperbaseProtos.TableSchema.Builder builder = HyperbaseProtos.TableSchema.newBuilder();
    if (rowKey != null) {
      // Writes the name that the message constructor later passes to HDataType.valueOf.
      builder.setRowKeyType(rowKey.getDataType().name());
    }
    // Flattens the tree into one ColumnType per column, in byte order of family and then
    // qualifier.
    for (Map.Entry<byte[], Map<byte[], HDataType>> family : schema.entrySet()) {
      for (Map.Entry<byte[], HDataType> column : family.getValue().entrySet()) {
        builder.addColumns(HyperbaseProtos.ColumnType.newBuilder()
            .setFamily(com.google.protobuf.ByteString.copyFrom(family.getKey()))
            .setQualifier(com.google.protobuf.ByteString.copyFrom(column.getKey()))
            .setType(column.getValue().getDataType().name()));
      }
    }
    return builder.build();
  }
}
