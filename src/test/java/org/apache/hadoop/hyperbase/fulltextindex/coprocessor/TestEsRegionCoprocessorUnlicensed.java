package org.apache.hadoop.hyperbase.fulltextindex.coprocessor;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.hbase.client.Put;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The full-text index with the licence client stand-in, which grants no licence: writes to the mapped table are
 * refused.
 */
public class TestEsRegionCoprocessorUnlicensed extends EsRegionCoprocessorTestBase {

  @BeforeClass
  public static void setUpClass() throws Exception {
    setUp(null);
  }

  @AfterClass
  public static void tearDownClass() throws Exception {
    tearDown();
  }

  @Test
  public void testIndexingIsRefused() throws Exception {
    assertTrue(refused(() -> {
      table.put(new Put(row("r1")).addColumn(F, Q1, INTEGER.encode(1))
          .addColumn(F, Q3, STRING.encode("one")));
      return null;
    }, "License is null"));
    assertNull(document("r1"));
  }
}
