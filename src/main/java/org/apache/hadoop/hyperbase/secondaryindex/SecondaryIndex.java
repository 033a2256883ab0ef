package org.apache.hadoop.hyperbase.secondaryindex;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hyperbase.datatype.TypeException;

/**
 * An index definition: how a mutation of a main-table row turns into index cells, and how an
 * index cell leads back to its main row. Implementations have a public constructor taking their
 * {@link HyperbaseProtos.SecondaryIndex} message.
 */
public interface SecondaryIndex {
  /** True when the mutation touches no column of this index. */
  boolean ignoreMutation(Mutation mutation);

  /** The read of the row's current state that the index cells are computed from. */
  Get genIndexGet(byte[] row, Mutation mutation);

  /** The index cells to remove for the row's current state, or null. */
  Delete genIndexDelete(Result result, Mutation m, byte[] familyName) throws IOException;

  /** The index cells for the row's state after the mutation, or null. */
  Put genIndexPut(Result result, Mutation m, byte[] familyName) throws IOException;

  Put copyAndRemoveDuplicateColumn(Put put) throws IOException;

  boolean mayUpdateOperation(Put put);

  void transformOriginalMutation(Mutation m);

  /** The main-table row an index cell points to. */
  byte[] parseMainRow(Cell secondaryIndexKV);

  HyperbaseProtos.SecondaryIndex toPb() throws TypeException;

  List<IndexedColumn> getIndexedColumnInfos();

  List<Column> getAttachingColumnInfos();

  boolean checkUseAttachingColumns(Scan indexScan, Scan originalScan, byte[] indexFamilyName);

  List<Cell> buildMainResultFromIndexResult(Result indexResult, Scan mainScan,
      byte[] indexFamilyName);
}
