/*
 * An empty test class on TestFulltextIndexBase in the standalone category, with no test methods of
 * its own.
 */
package org.apache.hadoop.hyperbase.fulltextindex.client;

import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hyperbase.fulltextindex.TestFulltextIndexBase;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestFulltextIndexScanHBaseStoreAsSource extends TestFulltextIndexBase {
}
