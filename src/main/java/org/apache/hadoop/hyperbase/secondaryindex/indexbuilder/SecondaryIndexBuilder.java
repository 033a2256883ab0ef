package org.apache.hadoop.hyperbase.secondaryindex.indexbuilder;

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
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;

/**
 * Responsible for the <i>generation</i> of the index updates. That is,
 * this class holds the logic for <b>how</b> to take a given mutation from a Primary Table and turn
 * it into an index update
 * .
 * <p>
 * This abstract case makes no assumptions about how the index mutataions are applied, but rather
 * just gives a common mechanism for generating {@link Mutation}s.
 */
public abstract class SecondaryIndexBuilder {

    public final static Log LOG = LogFactory.getLog(SecondaryIndexBuilder.class);

    SecondaryIndex builder = null;

    public SecondaryIndexBuilder(SecondaryIndex builder) {
        this.builder = builder;
    }

    /**
     * Get the current state of the given row
     *
     * @param get Get for the row
     * @return Result of the row
     * @throws IOException if there is a problem reading the row
     */
    public abstract Result getOldResult(Get get) throws IOException;

    /**
     * @param indexPut
     * @param indexDelete
     * @return the delete to apply, or null if nothing is left to delete
     * @throws java.io.IOException
     */
    public abstract Delete rebuildIndexDeleteByIndexPut(Put indexPut, Delete indexDelete) throws IOException;

    protected abstract byte[] getIndexFamilyName();

    /**
     * Given the currentState of the keyvalues in the mutation, construct a list of {@link Mutation}s
     * that should be applied to the index.
     *
     * @param mutations the just seen mutations. This is a one shot deal! Once you pass these mutations,
     *                  they're marked as 'seen', even though they might not actually get applied during the batch.
     */
    public final Collection<Mutation> generateIndexMutations(Collection<Mutation> mutations)
            throws IOException {
        // combine the mutations of the same row into one
        Collection<Mutation> combinedMutations = combineMutations(mutations);

        Collection<Mutation> indexMutations = new ArrayList<>();
        for (Mutation mutation : combinedMutations) {
            // Only the local variable is replaced. The combined Put in the map is not touched.
            if (mutation instanceof Put)
                mutation = builder.copyAndRemoveDuplicateColumn((Put) mutation);
            if (!builder.ignoreMutation(mutation))
                generateSingleIndexMutations(mutation.getRow(), mutation, indexMutations);
        }
        // This runs after every index mutation is built, so no transformation leaks into index
        // generation.
        for (Mutation mutation : mutations) {
            builder.transformOriginalMutation(mutation);
        }
        return indexMutations;
    }

    private void generateSingleIndexMutations(byte[] row, Mutation mutation,
                                              Collection<Mutation> indexMutations) throws IOException {
        // read the current state of the row
        Get get = builder.genIndexGet(row, mutation);

        Result oldResult = getOldResult(get);
        assert (oldResult != null);
        // The delete and the put are both computed from the same old row state, before either is
        // applied.
        Delete indexDelete = builder.genIndexDelete(oldResult, mutation, getIndexFamilyName());
        Put indexPut = builder.genIndexPut(oldResult, mutation, getIndexFamilyName());
        if (indexDelete != null) {
            // Drops delete cells that the put rewrites at the same coordinates and timestamp. A
            // null result means nothing is left to delete.
            indexDelete = rebuildIndexDeleteByIndexPut(indexPut, indexDelete);
            if (null != indexDelete) {
                indexDelete.setDurability(mutation.getDurability());
                // The delete is added before the put, so callers applying in list order remove old
                // entries first.
                indexMutations.add(indexDelete);
            }
        }
        if (indexPut != null) {
            CellScanner cellScanner = indexPut.cellScanner();
            while (cellScanner.advance()) {
                Cell cell = cellScanner.current();
                if (LOG.isTraceEnabled()) {
                    LOG.trace("indexPut, f : " + Bytes.toString(CellUtil.cloneFamily(cell)) + ", q : " + Bytes.toString(CellUtil.cloneQualifier(cell)) + ", ts : "
                            + cell.getTimestamp());
                }
            }
            // Index mutations inherit the source mutation's durability, so a skip-WAL write stays
            // skip-WAL in the index.
            indexPut.setDurability(mutation.getDurability());
            indexMutations.add(indexPut);
        }
    }

    private Collection<Mutation> combineMutations(Collection<Mutation> mutations) {
        // byte[] has identity equality, so the comparator is what lets mutations with equal row
        // keys share one entry. values() comes back in row-key byte order, not input order.
        Map<byte[], Mutation> combineMutations = new TreeMap<>(Bytes.BYTES_COMPARATOR);
        try {
            for (Mutation m : mutations) {
                // The new mutation is the base and the one already stored for the row is the
                // child. With three Puts A, B, C on one row, cells end up ordered A, B, C.
                combineMutations.put(m.getRow(),
                        combineMutation(m, combineMutations.get(m.getRow())));
            }
        } catch (IOException e) {
            assert (false);
        }
        return combineMutations.values();
    }

    private Mutation combineMutation(Mutation baseMutation, Mutation childMutation)
            throws IOException {
        // This is the first mutation seen for the row and is kept as it is.
        if (null == childMutation)
            return baseMutation;

        if (baseMutation instanceof Put && childMutation instanceof Put) {
            Put copyPut = new Put(baseMutation.getRow());
            Put put2 = (Put) baseMutation;
            Put put1 = (Put) childMutation;
            copyPut.setDurability(put2.getDurability());
            // put1 is child, put2 take high privilege
            List<Cell> kvList;
            // Child cells go in first and base cells after them, so the later mutation's cells
            // come last.
            for (Map.Entry<byte[], List<Cell>> family : put1.getFamilyCellMap()
                    .entrySet()) {
                kvList = family.getValue();
                for (Cell kv : kvList) {
                    copyPut.add(kv);
                }
            }
            for (Map.Entry<byte[], List<Cell>> family : put2.getFamilyCellMap()
                    .entrySet()) {
                kvList = family.getValue();
                for (Cell kv : kvList) {
                    copyPut.add(kv);
                }
            }

            baseMutation = copyPut;
        } else if (baseMutation instanceof Delete && childMutation instanceof Delete) {
            Delete copyDelete = new Delete(baseMutation.getRow());
            Delete delete1 = (Delete) baseMutation;
            Delete delete2 = (Delete) childMutation;
            // delete1 child, delete2 take high privilege
            for (List<Cell> kvs : delete2.getFamilyCellMap().values()) {
                for (Cell delKV : kvs) {
                    try {
                        copyDelete.addDeleteMarker(delKV);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            for (List<Cell> kvs : delete1.getFamilyCellMap().values()) {
                for (Cell delKV : kvs) {
                    try {
                        copyDelete.addDeleteMarker(delKV);
                    } catch (IOException ex) {
                        ex.printStackTrace();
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
        return this.builder;
    }
}
