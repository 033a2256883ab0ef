/*
 * Supplies the default HTableFactory for index writers by wrapping the given coprocessor
 * environment in a CoprocessorHTableFactory, with a new factory made on each call.
 */
package org.apache.hadoop.hyperbase.secondaryindex.coprocessor.write;

import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hyperbase.secondaryindex.coprocessor.table.CoprocessorHTableFactory;
import org.apache.hadoop.hyperbase.secondaryindex.coprocessor.table.HTableFactory;

/**
 * Utility class to help manage {@link IndexWriter}s.
 */
public class IndexWriterUtils {

    public static HTableFactory getDefaultDelegateHTableFactory(CoprocessorEnvironment env) {
        return new CoprocessorHTableFactory(env);
    }
}
