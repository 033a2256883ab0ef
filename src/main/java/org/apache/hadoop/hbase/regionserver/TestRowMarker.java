/*
 * Checks how table creation and alteration validate a column family's row marker diff offset under
 * INDEX_FAST_DIFF encoding, once with the table-level sanity check flag on and once with it off.
 * When the flag is on, offsets 0 and 1025 must be rejected with a DoNotRetryIOException that names
 * the row marker diff offset. Offsets 1 and 1024 must be accepted whatever the flag. Both runs
 * share one mini cluster and reuse the table name "tn", so every step must leave the table in the
 * state the next step expects.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptor;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * The Parameterized runner runs every test once for each row that parameters() returns.
 */
@RunWith(Parameterized.class)
@Category(MediumTests.class)
public class TestRowMarker {
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestRowMarker.class);

  /**
   * Static, so the single mini cluster started in beforeClass serves both parameter runs.
   */
  private static final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();

  private static Admin admin;

  /**
   * Written into each descriptor as "hbase.table.sanity.checks". When false, the test asserts
   * nothing about an exception; it only drops a table whose creation succeeded.
   */
  @Parameterized.Parameter(0)
  public boolean sanityChecks;

  @Parameterized.Parameters(name = "{index}: sanity={0}")
  public static Collection<Object[]> parameters() {
    // Two rows give two runs: index 0 with checks on, index 1 with checks off.
    return Arrays.asList(new Object[][] { { true }, { false } } );
  }

  @BeforeClass
  public static void beforeClass() throws Exception {
    TEST_UTIL.startMiniCluster();
    admin = TEST_UTIL.getAdmin();
  }

  @AfterClass
  public static void afterClass() throws IOException {
    TEST_UTIL.shutdownMiniCluster();
  }

  @Test
  public void testRowMarkerBoundaryCase() throws IOException {
    // The same name is used for every step, so a create made while an earlier table still existed
    // would fail for a reason other than the offset.
    TableName tn = TableName.valueOf("tn");
    // An offset of 0 is one below the smallest offset the later steps accept.
    ColumnFamilyDescriptor crf = ColumnFamilyDescriptorBuilder.newBuilder(Bytes.toBytes("cf"))
            .setDataBlockEncoding(DataBlockEncoding.INDEX_FAST_DIFF).setRowMarkerDiffOffset(0).build();
    TableDescriptor tableDescriptor = TableDescriptorBuilder.newBuilder(tn)
            .setColumnFamily(crf).setValue("hbase.table.sanity.checks", String.valueOf(sanityChecks))
            .build();
    try {
      admin.createTable(tableDescriptor);
      // With checks off, the invalid offset was accepted, so the table is dropped before "tn" is
      // created again.
      if (!sanityChecks) {
        admin.disableTable(tn);
        admin.deleteTable(tn);
      } else {
        Assert.fail("table create should fail");
      }
    } catch (IOException e) {
      if (sanityChecks) {
        Assert.assertTrue(e instanceof DoNotRetryIOException);
        Assert.assertTrue(e.getMessage().contains("Row marker diff offset for column family"));
      }
    }
    // 1025 is one above 1024, the largest offset accepted later.
    crf = ColumnFamilyDescriptorBuilder.newBuilder(Bytes.toBytes("cf"))
            .setDataBlockEncoding(DataBlockEncoding.INDEX_FAST_DIFF).setRowMarkerDiffOffset(1025).
            build();
    tableDescriptor = TableDescriptorBuilder.newBuilder(tn)
            .setColumnFamily(crf)
            .setValue("hbase.table.sanity.checks", String.valueOf(sanityChecks))
            .build();
    try {
      admin.createTable(tableDescriptor);
      if (!sanityChecks) {
        admin.disableTable(tn);
        admin.deleteTable(tn);
      } else {
        Assert.fail("table create should fail");
      }
    } catch (IOException e) {
      if (sanityChecks) {
        Assert.assertTrue(e instanceof DoNotRetryIOException);
        Assert.assertTrue(e.getMessage().contains("Row marker diff offset for column family"));
      }
    }
    // An offset of 1 is expected to pass in both runs, so any IOException fails the test.
    crf = ColumnFamilyDescriptorBuilder.newBuilder(Bytes.toBytes("cf"))
            .setDataBlockEncoding(DataBlockEncoding.INDEX_FAST_DIFF).setRowMarkerDiffOffset(1).build();
    tableDescriptor = TableDescriptorBuilder.newBuilder(tn)
            .setColumnFamily(crf).setValue("hbase.table.sanity.checks", String.valueOf(sanityChecks))
            .build();
    try {
      admin.createTable(tableDescriptor);
      // Dropped so that the 1024 step can create "tn" afresh.
      admin.disableTable(tn);
      admin.deleteTable(tn);
    } catch (IOException e) {
      Assert.fail("table create should not fail");
    }
    // The table created with offset 1024 is kept, because the modifyTable steps below need an
    // existing table to alter.
    crf = ColumnFamilyDescriptorBuilder.newBuilder(Bytes.toBytes("cf"))
            .setDataBlockEncoding(DataBlockEncoding.INDEX_FAST_DIFF).setRowMarkerDiffOffset(1024).
            build();
    tableDescriptor = TableDescriptorBuilder.newBuilder(tn)
            .setColumnFamily(crf).setValue("hbase.table.sanity.checks", String.valueOf(sanityChecks))
            .build();
    try {
      admin.createTable(tableDescriptor);
    } catch (IOException e) {
      Assert.fail("table create should not fail");
    }
    crf = ColumnFamilyDescriptorBuilder.newBuilder(Bytes.toBytes("cf"))
            .setDataBlockEncoding(DataBlockEncoding.INDEX_FAST_DIFF).setRowMarkerDiffOffset(0).build();
    tableDescriptor = TableDescriptorBuilder.newBuilder(tn)
            .setColumnFamily(crf).setValue("hbase.table.sanity.checks",
             String.valueOf(sanityChecks)).
            build();
    try {
      // Alteration goes through the same offset check as creation: with checks on, 0 must be
      // rejected and the table keeps its offset of 1024.
      admin.modifyTable(tableDescriptor);
      if (sanityChecks) {
        Assert.fail("table alter should fail");
      }
    } catch (IOException e) {
      if (sanityChecks) {
        Assert.assertTrue(e instanceof DoNotRetryIOException);
        Assert.assertTrue(e.getMessage().contains("Row marker diff offset for column family"));
      }
    }
    crf = ColumnFamilyDescriptorBuilder.newBuilder(Bytes.toBytes("cf"))
            .setDataBlockEncoding(DataBlockEncoding.INDEX_FAST_DIFF).setRowMarkerDiffOffset(1025).
            build();
    tableDescriptor = TableDescriptorBuilder.newBuilder(tn)
            .setColumnFamily(crf)
            .setValue("hbase.table.sanity.checks", String.valueOf(sanityChecks))
            .build();
    try {
      // The upper bound is tested again through alteration, with 1025 as the offset.
      admin.modifyTable(tableDescriptor);
      if (sanityChecks) {
        Assert.fail("table alter should fail");
      }
    } catch (IOException e) {
      if (sanityChecks) {
        Assert.assertTrue(e instanceof DoNotRetryIOException);
        Assert.assertTrue(e.getMessage().contains("Row marker diff offset for column family"));
      }
    }
    // Drops the table left by the 1024 step, which may have been altered when checks are off, so
    // that the next parameter run can create "tn" again.
    admin.disableTable(tn);
    admin.deleteTable(tn);
  }
}
