package org.apache.hadoop.hyperbase.secondaryindex;

import com.google.protobuf.InvalidProtocolBufferException;

import java.lang.reflect.Constructor;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Static helpers for index-table naming and for building SecondaryIndex instances from their
 * protobuf form.
 */
public class SecondaryIndexUtil {
  /** The family of a global index table, which holds the index cells. */
  public static final byte[] HYPERBASE_INDEX_FAMILY = Bytes.toBytes("f");
  /** The qualifier of an index cell. */
  public static final byte[] HYPERBASE_INDEX_QUALIFIER = Bytes.toBytes("q");

  /** The package the index classes had before 4.3. */
  private static final String OLD_INDEX_PACKAGE =
      "org.apache.hadoop.hbase.secondaryindex.indexbuilder.";

  /**
   * The index table of a global index: "t" and "idx" give "t_idx", in the primary table's
   * namespace.
   */
  public static TableName getIndexTableName(TableName primaryTableName, byte[] indexName) {
    return TableName.valueOf(primaryTableName.getNamespaceAsString(),
        primaryTableName.getQualifierAsString() + "_" + Bytes.toString(indexName));
  }

  public static SecondaryIndex createSecondaryIndexFromPb(byte[] bytes)
      throws InvalidProtocolBufferException {
    return constructSecondaryIndexFromPb(HyperbaseProtos.SecondaryIndex.parseFrom(bytes));
  }

  /**
   * The index class must have a public constructor taking the SecondaryIndex message; any failure
   * is wrapped in a RuntimeException.
   */
  public static SecondaryIndex constructSecondaryIndexFromPb(HyperbaseProtos.SecondaryIndex index) {
    try {
      Class<? extends SecondaryIndex> indexClass =
          Class.forName(index.getClassName()).asSubclass(SecondaryIndex.class);
      Constructor<? extends SecondaryIndex> c = indexClass.getConstructor(index.getClass());
      return c.newInstance(index);
    } catch (Exception e) {
      throw new RuntimeException("Construct secondary index fail for "
          + index.getClassName() + " fail.", e);
    }
  }

  /**
   * Converts an index definition stored before 4.3: its class moves to this package, and its
   * columns keep family, qualifier and segment length.
   */
  public static HyperbaseProtos.SecondaryIndex buildSecondaryIndexPbFromOldFashion(
      HyperbaseProtos.IndexBuilder oldIndex) {
    String className = oldIndex.getClassName();
    if (className.startsWith(OLD_INDEX_PACKAGE)) {
      className = SecondaryIndexUtil.class.getPackage().getName() + "."
          + className.substring(OLD_INDEX_PACKAGE.length());
    }
    HyperbaseProtos.SecondaryIndex.Builder builder = HyperbaseProtos.SecondaryIndex.newBuilder()
        .setClassName(className).setUpdate(oldIndex.getUpdate()).setDcop(oldIndex.getDcop());
    for (HyperbaseProtos.IndexedColumnInfo column : oldIndex.getColumnsList()) {
      builder.addColumns(new IndexedColumn(column).toPb());
    }
    for (HyperbaseProtos.ColumnInfo column : oldIndex.getAttachingColumnsList()) {
      builder.addAttachings(new Column(column).toColumnPb());
    }
    return builder.build();
  }
}
