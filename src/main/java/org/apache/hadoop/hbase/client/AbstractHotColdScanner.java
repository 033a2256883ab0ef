/*
 * Test fixture for hot/cold scanner tests. It builds a table descriptor whose four column families
 * take cold boundaries derived from one string, and writes rows that touch every family.
 * Subclasses assign the static table1..table3 handles; tearDown truncates only the non-null ones
 * after each test, and tearDownAfterClass shuts the shared testUtil mini cluster down once per
 * class.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.AbstractTestHotCold;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.After;
import org.junit.AfterClass;

public class AbstractHotColdScanner extends AbstractTestHotCold {

  protected static final TableName TABLE_NAME1 = TableName.valueOf("hotColdTable1");
  protected static final TableName TABLE_NAME2 = TableName.valueOf("hotColdTable2");
  protected static final TableName TABLE_NAME3 = TableName.valueOf("AsyncHotColdTable3");
  protected static final byte[] COLUMN_FAMILY1 = Bytes.toBytes("cf1");
  protected static final byte[] COLUMN_FAMILY2 = Bytes.toBytes("cf2");
  protected static final byte[] COLUMN_FAMILY_MOB3 = Bytes.toBytes("mobcf3");

  protected static final byte[] COLUMN_FAMILY4 = Bytes.toBytes("cf4");

  /**
   * Left null until a subclass creates the table; tearDown uses null to skip truncating a table
   * the test class never made.
   */
  protected static Table table1 = null;
  protected static Table table2 = null;
  protected static Table table3 = null;

  protected static byte[][] splitKeys;

  protected static Configuration conf;

  @AfterClass
  public static void tearDownAfterClass() throws Exception {
    // Runs before the cluster shutdown and even when testUtil is null, so this step happens
    // regardless of whether setup got far enough to start a cluster.
    restoreHBaseSiteXML();

    if (testUtil != null) {
      testUtil.shutdownMiniCluster();
    }
  }

  /**
   * Uses TABLE_NAME1 with boundary "100", so cf1=100, cf2=200, mobcf3=300 and cf4 has an empty
   * boundary.
   */
  public static TableDescriptorBuilder testCreateTable() {
    return testCreateTable(TABLE_NAME1, "100");
  }

  /**
   * The boundary must be empty, null or a parseable long, or Long.parseLong throws
   * NumberFormatException; an empty or null value is passed unchanged to cf1, cf2 and mobcf3.
   */
  public static TableDescriptorBuilder testCreateTable(final TableName tableName,
    String coldBoundary) {
    TableDescriptorBuilder htd = TableDescriptorBuilder.newBuilder(tableName);

    prepareColumnFamily(COLUMN_FAMILY1, coldBoundary, htd);

    // cf2 doubles the boundary, e.g. "100" becomes "200", so its cutoff differs from cf1's.
    prepareColumnFamily(COLUMN_FAMILY2,
      (StringUtils.isNotEmpty(coldBoundary)
          ? String.valueOf(Long.parseLong(coldBoundary) * 2)
          : coldBoundary),
      htd);

    // for MOB
    prepareMobColFamily(
      StringUtils.isNotEmpty(coldBoundary) ? String.valueOf(Long.parseLong(coldBoundary) * 3)
          : coldBoundary,
      htd);

    // cf4 always gets an empty boundary whatever the argument, giving tests a family without a
    // configured cutoff.
    prepareColumnFamily(COLUMN_FAMILY4, "", htd);

    return htd;
  }

  private static void prepareMobColFamily(String coldBoundary, TableDescriptorBuilder htd) {
    ColumnFamilyDescriptorBuilder hcd =
        ColumnFamilyDescriptorBuilder.newBuilder(COLUMN_FAMILY_MOB3);
    hcd.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
    hcd.setCompressionType(Compression.Algorithm.SNAPPY);
    hcd.setMobEnabled(true);
    // The 50-byte MOB threshold is well below the length of the values putData writes to this
    // family, so those values exceed it.
    hcd.setMobThreshold(50);
    hcd.setColdBoundary(coldBoundary);
    htd.setColumnFamily(hcd.build());
  }

  private static void prepareColumnFamily(byte[] columnFamily, String coldBoundary,
    TableDescriptorBuilder htd) {
    ColumnFamilyDescriptorBuilder hcd = ColumnFamilyDescriptorBuilder.newBuilder(columnFamily);
    hcd.setDataBlockEncoding(DataBlockEncoding.FAST_DIFF);
    hcd.setCompressionType(Compression.Algorithm.SNAPPY);
    hcd.setColdBoundary(coldBoundary);
    htd.setColumnFamily(hcd.build());
  }

  @After
  public void tearDown() throws Exception {
    // Truncating keeps the schema but empties the table, so each test starts without the previous
    // test's rows.
    if (table1 != null) {
      testUtil.truncateTable(TABLE_NAME1);
    }
    if (table2 != null) {
      testUtil.truncateTable(TABLE_NAME2);
    }
    if (table3 != null) {
      testUtil.truncateTable(TABLE_NAME3);
    }
  }

  protected void putData(String[] inputRowKeys, int rowCount) throws IOException {
    // Writes to table1 with multiplier 1, so cf1 holds i for row i.
    putData(inputRowKeys, rowCount, table1, 1);
  }

  /**
   * inputRowKeys needs at least rowCount entries or indexing throws
   * ArrayIndexOutOfBoundsException; each row gets one Put, e.g. i=3 with multiplier 2 stores 6 in
   * both cf1 columns, 30 in cf2 and 300 in cf4.
   */
  protected void putData(String[] inputRowKeys, int rowCount, Table table, int multiplier)
    throws IOException {
    for (int i = 0; i < rowCount; i++) {
      Put put = new Put(Bytes.toBytes(inputRowKeys[i]));
      put.addColumn(COLUMN_FAMILY1, null, Bytes.toBytes(i * multiplier));
      put.addColumn(COLUMN_FAMILY1, Bytes.toBytes("a"), Bytes.toBytes(i * multiplier));
      put.addColumn(COLUMN_FAMILY2, null, Bytes.toBytes(i * 10));
      // The row index appears at both ends, so each MOB value is distinct per row and longer than
      // the 50-byte threshold.
      String mobVal =
          i + " Data for MobField which is required to be" + " very big to cross the" +
              " configured MOB Threshold. " + i;
      put.addColumn(COLUMN_FAMILY_MOB3, Bytes.toBytes("c_mob"), Bytes.toBytes(mobVal));
      put.addColumn(COLUMN_FAMILY4, null, Bytes.toBytes(i * 100));
      table.put(put);
    }
  }
}
