/*
 * Turns a batch of data mutations into mutations for a secondary index. Mutations are first merged
 * so that each row has one, with same-type Puts or Deletes joined. Each merged Put has its
 * duplicate columns removed. For each mutation the SecondaryIndex does not ignore, the old row is
 * read through the subclass's getOldResult, and the SecondaryIndex builds an index Delete and Put
 * from it. The subclass then reworks that Delete against the Put. Generated mutations take the
 * source mutation's durability, and the caller's mutations are passed to transformOriginalMutation
 * only after generation.
 */
package org.apache.hadoop.hbase.secondaryindex.indexbuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public abstract class SecondaryIndexBuilder {
    public static final Log LOG = LogFactory.getLog(SecondaryIndexBuilder.class);

    /**
     * Every index Get, Delete and Put is derived through this object, which is never null-checked,
     * so it must be set before generateIndexMutations runs.
     */
    SecondaryIndex builder = null;

    public SecondaryIndexBuilder(SecondaryIndex builder) {
        this.builder = builder;
    }

    /**
     * Generation runs before the originals are transformed, because a row with a single mutation
     * keeps that same object in the combined collection.
     */
    public final Collection<Mutation> generateIndexMutations(
            Collection<Mutation> mutations) throws IOException {

        Collection<Mutation> combinedMutations = combineMutations(mutations);

        Collection<Mutation> generatedMutations = new ArrayList<Mutation>();

        for (Mutation mutation : combinedMutations) {
            if(mutation instanceof Put) {
                // 避免重复的列构建索引.
                Put mu = (Put)mutation;
                // Only Puts go through duplicate-column removal; Deletes reach the index builder
                // as merged.
                mutation = this.builder.copyAndRemoveDuplicateColumn(mu);
            }
            if(!this.builder.ignoreMutation(mutation)) {
                generateSingleIndexMutations(mutation.getRow(), mutation, generatedMutations);
            }
        }

        // This loop walks the caller's collection, not the combined one, so each mutation is
        // transformed even when several shared a row.
        for (Mutation mutation : mutations) {
            this.builder.transformOriginalMutation(mutation);
        }
        return generatedMutations;
    }

    /**
     * The result must not be null, as the assert in generateSingleIndexMutations requires.
     */
    public abstract Result getOldResult(Get get) throws IOException ;

    protected abstract byte[] getIndexFamilyName() ;

    /**
     * Receives the index Put, which may be null, and returns the Delete to issue, or null to issue
     * none.
     */
    public abstract Delete rebuildIndexDeleteByIndexPut(Put indexPut, Delete indexDelete) throws IOException;

    private void generateSingleIndexMutations(byte[] row, Mutation mutation,
                                              Collection<Mutation> indexMutations) throws IOException {
        Get get = builder.genIndexGet(row, mutation);
        Result oldResult = getOldResult(get);

        assert oldResult != null;

        Delete indexDelete = builder.genIndexDelete(oldResult, mutation, this.getIndexFamilyName());
        Put    indexPut = builder.genIndexPut(oldResult, mutation, this.getIndexFamilyName());

        // The Delete is added before the Put, so callers applying the collection in order see the
        // index cleared before it is rewritten.
        if (indexDelete != null) {
            Delete actualDelete = rebuildIndexDeleteByIndexPut(indexPut, indexDelete);
            if (actualDelete != null) {
                actualDelete.setDurability(mutation.getDurability());
                indexMutations.add(actualDelete);
            }
        }
        if (indexPut != null) {

            CellScanner scanner = indexPut.cellScanner();
            while (scanner.advance()) {
                Cell cell = scanner.current();
                LOG.info("indexPut, f : " + Bytes.toString(cell.getFamily()) + ", q : "
                        + Bytes.toString(cell.getQualifier()) + ", ts : " + cell.getTimestamp());
            }

            indexPut.setDurability(mutation.getDurability());
            indexMutations.add(indexPut);
        }

    }

    private Collection<Mutation> combineMutations(Collection<Mutation> mutations) {
        // Rows are byte arrays, so the content comparator is needed; a hash map would compare
        // arrays by identity and never merge rows. The values come back in row order.
        Map<byte[], Mutation> combineMutations = new TreeMap<byte[], Mutation>(Bytes.BYTES_COMPARATOR);
        try {
            for(Mutation m : mutations){
                // Example: Put(row a, col c1) then Put(row a, col c2); the first is stored as is,
                // and the second is combined with it as base, giving one Put with c1's cells
                // followed by c2's.
                combineMutations.put(m.getRow(), combineMutation(m, combineMutations.get(m.getRow())));
            }
        } catch (IOException e) {
            assert false;
        }
        return combineMutations.values();
    }

    /**
     * childMutation is the mutation stored earlier for the row, and baseMutation is the newer one;
     * with no earlier mutation the newer is kept as is.
     */
    private Mutation combineMutation(Mutation baseMutation, Mutation childMutation) throws IOException {
        if(null == childMutation){
            return baseMutation;
        }
        if(baseMutation instanceof Put && childMutation instanceof Put){
            Put copyPut = new Put(baseMutation.getRow());
            Put mainPut = (Put)baseMutation;
            Put subPut = (Put)childMutation;
            // Durability is taken from the newer Put.
            copyPut.setDurability(mainPut.getDurability());

            for ( Map.Entry<byte[], List<Cell>> entry : subPut.getFamilyCellMap().entrySet()){
                for ( Cell kv : entry.getValue()){
                    copyPut.add(kv);
                }
            }
            for ( Map.Entry<byte[], List<Cell>> entry : mainPut.getFamilyCellMap().entrySet()){
                for ( Cell kv : entry.getValue()){
                    copyPut.add(kv);
                }
            }
            baseMutation = copyPut;
        } else if(baseMutation instanceof Delete && childMutation instanceof Delete) {
            Delete copyDelete = new Delete(baseMutation.getRow());
            Delete mainDelete = (Delete)baseMutation;
            Delete subDelete = (Delete)childMutation;
            for(List<Cell> kvs : subDelete.getFamilyCellMap().values()) {
                for(Cell kv : kvs) {
                    try {
                        copyDelete.addDeleteMarker(kv);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            for(List<Cell> kvs : mainDelete.getFamilyCellMap().values()) {
                for(Cell kv : kvs) {
                    try {
                        copyDelete.addDeleteMarker(kv);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            baseMutation = copyDelete;
        } else {
            LOG.error("Can not combine Put and Delete! " + baseMutation + ". " + childMutation);
        }
        return baseMutation;
    }

    public SecondaryIndex getSecondaryIndex() {
        return builder;
    }
}
