package org.apache.hadoop.hyperbase.fulltextindex.coprocessor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.apache.hadoop.hbase.client.Append;
import org.apache.hadoop.hbase.client.CheckAndMutate;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Put;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import io.zennenex.license.CommProfessionLicenseMonitor;

/**
 * The full-text index with a licence monitor that grants FULLTEXT: the mapped table's writes become documents.
 */
public class TestEsRegionCoprocessor extends EsRegionCoprocessorTestBase {

  @BeforeClass
  public static void setUpClass() throws Exception {
    setUp(CommProfessionLicenseMonitor.class.getName());
  }

  @AfterClass
  public static void tearDownClass() throws Exception {
    tearDown();
  }

  @Test
  public void testWritesFollowTheMapping() throws Exception {
    // All mapped columns: the document is built from the put; the unmapped q2 stays out.
    table.put(new Put(row("r1")).addColumn(F, Q1, INTEGER.encode(7))
        .addColumn(F, Q3, STRING.encode("seven")).addColumn(F, Q2, STRING.encode("unmapped")));
    // Part of them: the document is built from the row, read with the value just written.
    table.put(new Put(row("r1")).addColumn(F, Q1, INTEGER.encode(8)));
    Map<String, Object> r1 = document("r1");
    assertEquals(8, r1.get("f:q1"));
    assertEquals("seven", r1.get("f:q3"));
    assertFalse(r1.containsKey("f:q2"));

    table.delete(new Delete(row("r1")));
    assertNull(document("r1"));
    // Deleting the row's last mapped column removes its document as well.
    table.put(new Put(row("r2")).addColumn(F, Q3, STRING.encode("two")));
    table.delete(new Delete(row("r2")).addColumns(F, Q3));
    assertNull(document("r2"));
  }

  @Test
  public void testConditionalAndCounterWritesAreRefused() throws Exception {
    byte[] row = row("r3");
    Put put = new Put(row).addColumn(F, Q3, STRING.encode("three"));
    String reason = "Not supported operation";
    assertTrue(refused(() -> table.checkAndMutate(
        CheckAndMutate.newBuilder(row).ifNotExists(F, Q3).build(put)), reason));
    assertTrue(refused(() -> table.increment(new Increment(row).addColumn(F, Q2, 1)), reason));
    assertTrue(refused(() -> table.append(new Append(row).addColumn(F, Q3, STRING.encode("x"))),
        reason));
    assertNull(document("r3"));
  }

  @Test
  public void testIndexingGoesOnAfterTheRegionReopens() throws Exception {
    // Closing the table's only region releases the last hold on the shared Elasticsearch client.
    UTIL.getAdmin().disableTable(TABLE);
    UTIL.getAdmin().enableTable(TABLE);
    table.put(new Put(row("r4")).addColumn(F, Q1, INTEGER.encode(4))
        .addColumn(F, Q3, STRING.encode("four")));
    assertEquals(4, document("r4").get("f:q1"));
  }
}
