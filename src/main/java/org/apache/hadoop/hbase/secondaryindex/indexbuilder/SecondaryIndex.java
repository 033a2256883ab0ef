/*
 * Keeps an older index API usable by wrapping an instance of the newer hyperbase SecondaryIndex
 * and forwarding each call to it unchanged, toString included. The wrapper holds no other state,
 * so its results and exceptions are those of the wrapped index. getNewVersionIndex hands that
 * index out for code that takes the newer type, as the deprecated SecondaryIndexFilter constructor
 * does.
 */
package org.apache.hadoop.hbase.secondaryindex.indexbuilder;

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
import org.apache.hadoop.hyperbase.secondaryindex.Column;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;

public class SecondaryIndex {
    /**
     * Set once in the constructor and never replaced, since there is no setter; if it is null,
     * every forwarding method throws NullPointerException.
     */
    private org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex newVersionIndex = null;

    public SecondaryIndex(org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex newVersionIndex) {
        this.newVersionIndex = newVersionIndex;
    }

    public org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex getNewVersionIndex() {
        return newVersionIndex;
    }

    public boolean ignoreMutation(Mutation mutation) {
        return newVersionIndex.ignoreMutation(mutation);
    }

    public Get genIndexGet(byte[] row, Mutation mutation) {
        return newVersionIndex.genIndexGet(row, mutation);
    }

    public Delete genIndexDelete(Result result, Mutation m, byte[] familyName) throws IOException {
        return newVersionIndex.genIndexDelete(result, m, familyName);
    }

    public Put genIndexPut(Result result, Mutation m, byte[] familyName) throws IOException {
        return newVersionIndex.genIndexPut(result, m, familyName);
    }

    public Put copyAndRemoveDuplicateColumn(Put put) throws IOException {
        return newVersionIndex.copyAndRemoveDuplicateColumn(put);
    }

    public boolean mayUpdateOperation(Put put) {
        return newVersionIndex.mayUpdateOperation(put);
    }

    public void transformOriginalMutation(Mutation m) {
        newVersionIndex.transformOriginalMutation(m);
    }

    /**
     * Returns the main-table row key that the index cell refers to, exactly as the wrapped index
     * computes it.
     */
    public byte[] parseMainRow(Cell secondaryIndexKV) {
        return newVersionIndex.parseMainRow(secondaryIndexKV);
    }

    public HyperbaseProtos.SecondaryIndex toPb() throws TypeException {
        return newVersionIndex.toPb();
    }

    public List<IndexedColumn> getIndexedColumnInfos() {
        return newVersionIndex.getIndexedColumnInfos();
    }

    public List<Column> getAttachingColumnInfos() {
        return newVersionIndex.getAttachingColumnInfos();
    }

    public boolean checkUseAttachingColumns(Scan indexScan, Scan originalScan, byte[] indexFamilyName) {
        return newVersionIndex.checkUseAttachingColumns(indexScan, originalScan, indexFamilyName);
    }

    /**
     * Forwarded like the rest; SecondaryIndexRegionScanner calls the newer index's version of this
     * directly when index rows carry attached values.
     */
    public List<Cell> buildMainResultFromIndexResult(Result indexResult, Scan mainScan, byte[] indexFamilyName) {
        return newVersionIndex.buildMainResultFromIndexResult(indexResult, mainScan, indexFamilyName);
    }

    @Override
    public String toString() {
        return newVersionIndex.toString();
    }
}
