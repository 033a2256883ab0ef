package org.apache.hadoop.hyperbase.secondaryindex.coprocessor.write;

import com.google.common.collect.Multimap;

import java.io.IOException;

import org.apache.hadoop.hbase.Stoppable;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hyperbase.secondaryindex.coprocessor.table.HTableInterfaceReference;

/**
 * Handle failures to write to the index tables.
 */
public interface IndexFailurePolicy extends Stoppable {

    /**
     * Set up the policy with its parent and the region's coprocessor environment.
     */
    public void setup(Stoppable parent, RegionCoprocessorEnvironment env);

    /**
     * The {@link #handleFailure(Multimap, Exception)} method will be passed all the key-value pairs that failed to
     * write to their respective tables along with the original exception that caused the failure.
     */
    public void handleFailure(Multimap<HTableInterfaceReference, Mutation> attempted,
                              Exception cause) throws IOException;
}
