package org.apache.hadoop.hbase.regionserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.RegionTransition;
import org.apache.hadoop.hbase.Server;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.testclassification.SmallTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.wal.WALFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.mockito.Mockito;

/**
 * Test the {@link MultiSplitTransactionImpl} class against an HRegion (as
 * opposed to running cluster).
 */
@Category(SmallTests.class)
public class TestMultiSplitTransactionImpl {

  /** The Constant LOG. */
  private static final Log LOG =
      LogFactory.getLog(TestMultiSplitTransactionImpl.class);

  /** The test util. */
  private final HBaseTestingUtility TEST_UTIL = new HBaseTestingUtility();

  /** The testdir. */
  private final Path testdir = TEST_UTIL.getDataTestDir(this.getClass()
      .getName());

  /** The parent. */
  private HRegion parent;

  /** The wals. */
  private WALFactory wals;

  /** The fs. */
  private FileSystem fs;

  /** The Constant STARTROW. */
  private static final byte[] STARTROW = Bytes.toBytes("a");

  /** The Constant ENDROW. */
  private static final byte[] ENDROW = Bytes.toBytes("b");

  /** The Constant SPLIT_KEYS. */
  private static final byte[][] SPLIT_KEYS = { Bytes.toBytes("a2"),
      Bytes.toBytes("a4"), Bytes.toBytes("a6"), Bytes.toBytes("a8") };

  /** The Constant CF. */
  private static final byte[] CF = HConstants.CATALOG_FAMILY;

  /**
   * Setup.
   *
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  @Before
  public void setup() throws IOException {
    fs = FileSystem.get(TEST_UTIL.getConfiguration());
    // Must be set before the region and its RegionCoprocessorHost are built, because the host
    // loads CustomObserver from this configuration.
    TEST_UTIL.getConfiguration().set("hbase.coprocessor.region.classes",
        TestSplitTransaction.CustomObserver.class.getName());
    // Removes leftovers from an earlier run before the parent region is created under testdir.
    this.fs.delete(this.testdir, true);
    // A copy is used so that pointing the root dir at testdir affects only the WAL factory and
    // leaves the shared configuration unchanged.
    Configuration walConf = new Configuration(TEST_UTIL.getConfiguration());
    FSUtils.setRootDir(walConf, this.testdir);
    this.wals = new WALFactory(walConf, null, this.getClass().getName());
    this.parent = createRegion(this.testdir, this.wals);
    RegionCoprocessorHost host =
        new RegionCoprocessorHost(this.parent, null, TEST_UTIL
            .getConfiguration());
    this.parent.setCoprocessorHost(host);
    // Set after the region is created, so only code that reads the configuration later sees it.
    TEST_UTIL.getConfiguration().setBoolean("hbase.testing.nocluster", true);
  }

  /**
   * Teardown.
   *
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  @After
  public void teardown() throws IOException {
    // A successful split has already closed the parent, so close is called only if it is still
    // open.
    if (this.parent != null && !this.parent.isClosed())
      this.parent.close();
    Path regionDir = this.parent.getRegionFileSystem().getRegionDir();
    // A directory that exists but cannot be deleted fails the test rather than leaking into the
    // next one.
    if (this.fs.exists(regionDir) && !this.fs.delete(regionDir, true)) {
      throw new IOException("Failed delete of " + regionDir);
    }
    if (this.wals != null)
      this.wals.close();
    this.fs.delete(this.testdir, true);
  }

  /**
   * Test prepare.
   *
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  @Test
  public void testPrepare() throws IOException {
    prepareTransaction();
  }

  /**
   * Test split for unempty region.
   *
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  @Test
  public void testSplitForUnemptyRegion() throws IOException {
    // The region is loaded after prepare. The test passes only if execute then throws IOException
    // on a region that holds data.
    SplitTransaction st = prepareTransaction();
    // insert data to HRegion
    int rowcount = loadRegion();

    int parentRowCount = countRows(this.parent);
    assertEquals(rowcount, parentRowCount);

    try {
      // Run the execute.
      Server mockServer = Mockito.mock(Server.class);
      when(mockServer.getConfiguration()).thenReturn(
          TEST_UTIL.getConfiguration());
      st.execute(mockServer, null, null);
      fail("Should not run here.");
    } catch (IOException e1) {
      LOG.info("Got an expected exception.", e1);
    }
  }

  /**
   * Load region.
   *
   * @return the int
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  private int loadRegion() throws IOException {
    // insert data to HRegion
    byte[] k = new byte[3];
    int rowCount = 0;
    // 26 × 26 = 676 rows "aaa".."azz", all within ["a","b"). Their second byte is 'a'..'z', which
    // sorts above '8', so every row lands in the last daughter, ["a8","b").
    for (byte b2 = 'a'; b2 <= 'z'; b2++) {
      for (byte b3 = 'a'; b3 <= 'z'; b3++) {
        k[0] = 'a';
        k[1] = b2;
        k[2] = b3;
        Put put = new Put(k);
        put.addColumn(CF, null, k);
        // SKIP_WAL keeps these edits out of the WAL; the rows live only in the region's memstore.
        put.setDurability(Durability.SKIP_WAL);

        parent.put(put);
        rowCount++;
      }
    }
    return rowCount;
  }

  /**
   * Placeholder test for puts during a split; currently does nothing.
   */
  @Test
  public void testPutDuringSplit() {
  }

  /**
   * Test execute with all default behavior.
   *
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  @Test
  public void testNormalExecute() throws IOException {
    int parentRowCount = countRows(this.parent);
    assertEquals(0, parentRowCount);
    final SplitTransaction st = prepareTransaction();
    Server mockServer = Mockito.mock(Server.class);
    when(mockServer.getConfiguration())
        .thenReturn(TEST_UTIL.getConfiguration());

    // With four keys, five daughters must chain with no gaps: [a,a2), [a2,a4), [a4,a6), [a6,a8),
    // [a8,b).
    HRegion[] daughters = (HRegion[]) st.execute(mockServer, null, null);
    assertTrue(this.parent.isClosed());

    // execute must release the parent's write lock even though the parent stays closed.
    assertTrue(!this.parent.lock.writeLock().isHeldByCurrentThread());
    assertEquals(SPLIT_KEYS.length + 1, daughters.length);

    for (int i = 0; i < daughters.length; i++) {
      HRegionInfo region = daughters[i].getRegionInfo();
      assertArrayEquals(i == 0 ? STARTROW : SPLIT_KEYS[i - 1],
          region.getStartKey());
      assertArrayEquals(i == SPLIT_KEYS.length ? ENDROW : SPLIT_KEYS[i],
          region.getEndKey());
    }
  }

  @Test
  /**
   * Test rollback after close parent.
   *
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  public void testRollbackAfterCloseParent() throws IOException {
    int parentRowCount = countRows(this.parent);
    assertEquals(0, parentRowCount);

    final MultiSplitTransactionImpl est =
        (MultiSplitTransactionImpl) prepareTransaction();
    MultiSplitTransactionImpl spiedEST = spy(est);
    // Failing at closeParent stops the split before the point of no return, with six journal
    // entries, so rollback must succeed and reopen the parent.
    doThrow(new MockedFailedSplittingException()).when(spiedEST)
        .closeParent(false);

    Server mockServer = Mockito.mock(Server.class);
    when(mockServer.getConfiguration())
        .thenReturn(TEST_UTIL.getConfiguration());

    try {
      spiedEST.execute(mockServer, null, null);
      fail("We should not get here.");
    } catch (MockedFailedSplittingException e) {
    }
    assertEquals(6, spiedEST.journal.size());
    assertTrue(spiedEST.rollback(null, null, null));
    assertFalse(this.parent.isClosed());

    // After rollback, the parent reference would be removed, so the count
    // should be 0;
    int parentRowCount2 = countRows(this.parent);
    assertEquals(0, parentRowCount2);

  }

  /**
   * Test rollback after the point of no return.
   *
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  @Test
  public void testRollbackAfterPONR() throws IOException {
    int parentRowCount = countRows(this.parent);
    assertEquals(0, parentRowCount);

    final MultiSplitTransactionImpl est =
        (MultiSplitTransactionImpl) prepareTransaction();
    MultiSplitTransactionImpl spiedEST = spy(est);
    // The doThrow form stubs the spy without invoking the real method during stubbing.
    doThrow(new MockedFailedSplittingException()).when(spiedEST)
        .callAfterPONRonlyForTest();

    Server mockServer = Mockito.mock(Server.class);
    when(mockServer.getConfiguration())
        .thenReturn(TEST_UTIL.getConfiguration());

    try {
      spiedEST.execute(mockServer, null, null);
      fail("Should not run here.");
    } catch (MockedFailedSplittingException e) {
    }
    // Failing after the point of no return leaves eight journal entries. Rollback then returns
    // false, and the parent stays closed.
    assertEquals(8, spiedEST.journal.size());
    assertFalse(spiedEST.rollback(null, null, null));
    assertTrue(this.parent.isClosed());

  }

  /**
   * Tests that parsing split info from a corrupted znode yields null instead
   * of throwing.
   *
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  @Test
  public void testHSplitInfoParsingForCorruptedZnode() throws IOException {
    String corruptZnodeStr =
        "PBUF\\x08\\x0A\\x12[test1,0000000000000000000000000000000328939,1512006735481.b8597320948eb76bef92f6e15125c26b.\\x18\\xB4\\xE7\\xBB\\xD7\\x80,\"$\\x0A\\x17rs-203-0-113-10.example\\x10\\xB6\\xA6\\x01\\x18\\xF7\\xE7\\xB9\\xAF\\x80,*\\xEA\\x01PBUFp\\x08\\xFA\\xE0\\x84\\xD5\\x80,\\x12\\x10\\x0A\\x07default\\x12\\x05test1\\x1A%0000000000000000000000000000000328939\"(0000000000000000000000000000000329382074(\\x000\\x008\\x00PBUFp\\x08\\xFA\\xE0\\x84\\xD5\\x80,\\x12\\x10\\x0A\\x07default\\x12\\x05test1\\x1A(0000000000000000000000000000000329382074\"%0000000000000000000000000000000329819(\\x000\\x008\\x00";
    // Bytes.toBytesBinary turns the \xNN escapes into raw bytes. An exception from either parse
    // fails the test; only a null split info passes.
    byte[] data = Bytes.toBytesBinary(corruptZnodeStr);
    try {
      RegionTransition rt = RegionTransition.parseFrom(data);
      HSplitInfo si = HSplitInfo.parseFromOrNull(rt.getPayload());
      if (si != null) {
        fail("Split info should be null");
      }
    } catch (Exception e) {
      fail("Split info parsing shouldn't throw exception.");
    }
  }

  /**
   * The Class MockedFailedSplittingException.
   */
  private static class MockedFailedSplittingException extends IOException {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 6657216302116689343L;

  }

  /**
   * Prepare transaction.
   *
   * @return the split transaction
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  private SplitTransaction prepareTransaction() throws IOException {

    Server mockServer = Mockito.mock(Server.class);
    when(mockServer.getConfiguration())
        .thenReturn(TEST_UTIL.getConfiguration());
    SplitTransaction st =
        new MultiSplitTransactionImpl(this.parent, SPLIT_KEYS);
    // Every test starts from a transaction whose prepare accepted SPLIT_KEYS against the range
    // ["a","b").
    assertTrue(st.prepare());
    return st;
  }

  /**
   * Count rows.
   *
   * @param r
   *          the r
   * @return the int
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  private int countRows(HRegion r) throws IOException {
    int rowcount = 0;
    InternalScanner scanner = r.getScanner(new Scan());
    try {
      List<Cell> kvs = new ArrayList<Cell>();
      boolean hasNext = true;
      // Counts one per next() call that yields cells; an empty region gives 0, because the first
      // call returns false with no cells.
      while (hasNext) {
        hasNext = scanner.next(kvs);
        if (!kvs.isEmpty()) {
          rowcount++;
        }
      }
    } finally {
      scanner.close();
    }
    return rowcount;
  }

  /**
   * Creates the region.
   *
   * @param testdir
   *          the testdir
   * @param wal
   *          the wal
   * @return the h region
   * @throws IOException
   *           Signals that an I/O exception has occurred.
   */
  HRegion createRegion(final Path testdir, final WALFactory wal)
      throws IOException {
    HTableDescriptor htd = new HTableDescriptor(TableName.valueOf("table"));
    HColumnDescriptor hcd = new HColumnDescriptor(CF);
    htd.addFamily(hcd);
    HRegionInfo hri = new HRegionInfo(htd.getTableName(), STARTROW, ENDROW);
    HRegion r =
        HRegion.createHRegion(hri, testdir, TEST_UTIL.getConfiguration(), htd);
    // The region is closed and reopened so that the returned instance writes to a WAL from this
    // test's factory, keyed by its encoded name.
    HRegion.closeHRegion(r);

    return HRegion.openHRegion(testdir, hri, htd,
        this.wals.getWAL(hri.getEncodedNameAsBytes(), hri.getTable()
            .getNamespace()), TEST_UTIL.getConfiguration());
  }

}
