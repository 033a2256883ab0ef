/*
 * Reruns the default memstore test suite against CCSMapMemStore backed by a CCSMapChunkPool.
 * buildMemStore is the single construction path: it writes a fresh configuration selecting the
 * CCSMap memstore with no compacting memstore, creates a pool sized from the global memstore size,
 * registers it globally and keeps it in pool so testPutSameCell can read the first chunk's write
 * position. The class teardown clears the registration, and main reuses the same construction for
 * a rough timing of inserts and scans.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.lang.management.MemoryType;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CellComparatorImpl;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.ccsmap.core.AllocatorHandlerRegister;
import org.apache.hadoop.hbase.ccsmap.core.CCSMapChunkPool;
import org.apache.hadoop.hbase.io.util.MemorySizeUtil;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.testclassification.RegionServerTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({ RegionServerTests.class, MediumTests.class })
public class TestCCSMapMemStore2 extends TestDefaultMemStore {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestCCSMapMemStore2.class);

  // Holds the pool made by the latest buildMemStore call; testPutSameCell reads its chunk map.
  private CCSMapChunkPool pool;

  private String getName() {
    return name.getMethodName();
  }

  @Override
  @Before
  public void setUp() throws Exception {
    // The parent's setup runs first, then the memstore field is set from buildMemStore.
    internalSetUp();
    this.memstore = buildMemStore();
  }

  @Override
  protected AbstractMemStore buildMemStore() {
    Configuration conf = HBaseConfiguration.create();
    boolean offHeap = false;
    // Chunks are 2 * 1024 * 1024 = 2097152 bytes.
    conf.setInt(MemStoreLAB.CHUNK_SIZE_KEY, 2 * 1024 * 1024);
    conf.setInt("hbase.hregion.memstore.ccsmap.use.old.chunk.threshold", -1);
    conf.setLong("hbase.regionserver.offheap.global.memstore.size", 0);
    conf.set(HStore.MEMSTORE_CLASS_NAME, CCSMapMemStore.class.getName());
    conf.set("hbase.systemtables.compacting.memstore.type", "NONE");
    conf.set("hbase.hregion.compacting.memstore.type", "NONE");
    Pair<Long, MemoryType> pair = MemorySizeUtil.getGlobalMemStoreSize(conf);
    long globalMemStoreSize = pair.getFirst();
    float initialCountPercentage =
      conf.getFloat(MemStoreLAB.CHUNK_POOL_INITIALSIZE_KEY, 0);
    CCSMapChunkPool allocatorHandler =
      new CCSMapChunkPool(globalMemStoreSize, initialCountPercentage, offHeap, conf);
    this.pool = allocatorHandler;
    // Each call registers its new pool through the static register, which the class teardown
    // resets with null.
    AllocatorHandlerRegister.register(allocatorHandler);
    // The configuration built here is the one passed to the memstore, so the one handed to the
    // two-argument overload is never used.
    return new CCSMapMemStore(
      conf, CellComparatorImpl.COMPARATOR, null
    );
  }

  @AfterClass
  public static void tearDownClass() throws Exception {
    AllocatorHandlerRegister.register(null);
  }

  @Override
  @Test
  public void testPutSameCell() {
    byte[] bytes = Bytes.toBytes(getName());
    KeyValue kv = new KeyValue(bytes, bytes, bytes, bytes);
    MemStoreSizing sizeChangeForFirstCell = new NonThreadSafeMemStoreSizing();
    // Both adds of the identical KeyValue are counted; each sizing must report one cell's size,
    // not a running total.
    this.memstore.add(kv, sizeChangeForFirstCell);
    MemStoreSizing sizeChangeForSecondCell = new NonThreadSafeMemStoreSizing();
    this.memstore.add(kv, sizeChangeForSecondCell);
    // make sure memstore size increase won't double-count MSLAB chunk size
    // each cell carries a 16 + 8 byte header on top of its length
    Assert.assertEquals(Segment.getCellLength(kv) + 16 + 8,
      sizeChangeForFirstCell.getMemStoreSize().getDataSize());
    // getDataSizeByCell must agree with the size the add reported.
    Assert.assertEquals(this.memstore.getActive().getDataSizeByCell(kv),
      sizeChangeForFirstCell.getMemStoreSize().getDataSize());
    Assert.assertEquals(Segment.getCellLength(kv) + 16 + 8,
      sizeChangeForSecondCell.getMemStoreSize().getDataSize());
    // the first chunk holds both cells plus an 8 byte header
    Assert.assertTrue(
      2L * this.memstore.getActive().getDataSizeByCell(kv) + 8L <=
        pool.getChunkMap()[0].getPosition()
    );
  }

  @Override
  protected void configUpdate(Configuration conf) {
    conf.set(HStore.MEMSTORE_CLASS_NAME, CCSMapMemStore.class.getName());
    conf.set("hbase.systemtables.compacting.memstore.type", "NONE");
    conf.set("hbase.hregion.compacting.memstore.type", "NONE");
  }

  @Override
  protected AbstractMemStore buildMemStore(Configuration conf, CellComparatorImpl comparator) {
    // Ignores both arguments and builds from the fixed configuration above, creating and
    // registering another pool.
    return buildMemStore();
  }

  public static void main(String[] args) throws IOException {
    // Standalone timing run: builds a memstore the same way the tests do, inserts 25000 rows and
    // prints elapsed microseconds (nanoseconds / 1000), then runs 50 scans.
    MemStore ms = new TestCCSMapMemStore2().buildMemStore();

    long n1 = System.nanoTime();
    int count = 25000;
    addRows(count, ms);
    System.out.println("Took for insert: " + (System.nanoTime() - n1) / 1000);

    for (int i = 0; i < 50; i++) {
      doScan(ms, i);
    }
  }
}
