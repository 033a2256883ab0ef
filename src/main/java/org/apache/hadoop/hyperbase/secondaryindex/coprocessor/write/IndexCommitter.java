package org.apache.hadoop.hyperbase.secondaryindex.coprocessor.write;

import com.google.common.collect.Multimap;

import org.apache.hadoop.hbase.Stoppable;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hyperbase.secondaryindex.coprocessor.exception.IndexWriteException;
import org.apache.hadoop.hyperbase.secondaryindex.coprocessor.table.HTableInterfaceReference;

/**
 * Index updater that manages writing/updating the index tables
 */
public interface IndexCommitter extends Stoppable {

    /**
     * Setup <tt>this</tt>.
     */
    void setup(IndexWriter parent, RegionCoprocessorEnvironment env, String name);

    /**
     * Write the mutations to their respective tables.
     *
     * @param toWrite mutations to write
     * @throws IndexWriteException on failure
     */
    void write(Multimap<HTableInterfaceReference, Mutation> toWrite)
            throws IndexWriteException;
}
