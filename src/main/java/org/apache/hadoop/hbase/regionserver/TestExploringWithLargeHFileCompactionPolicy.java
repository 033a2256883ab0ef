/*
 * Exercises a store compaction policy, chosen by class name in the configuration, on a local
 * region with one column family, and checks how many store files remain after compacting. Each
 * test flushes once per put so that every row lands in its own file. It asserts that file count,
 * runs major compactions, and then asserts the final count. setup builds a fresh local testing
 * utility and ZooKeeper mini cluster before each test, and tearDown closes the region and its WAL,
 * stops ZooKeeper and clears the test directory, so each test starts from an empty store.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CompatibilitySingletonFactory;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.regionserver.compactions.ExploringWithLargeHFileCompactionPolicy;
import org.apache.hadoop.hbase.test.MetricsAssertHelper;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManagerTestHelper;
import org.apache.hadoop.hbase.wal.WAL;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(MediumTests.class)
public class TestExploringWithLargeHFileCompactionPolicy {
	static final Log LOG = LogFactory
			.getLog(TestExploringWithLargeHFileCompactionPolicy.class);

	/**
	 * Set by each test and closed in tearDown, which resets it to null so a later teardown does
	 * not close the same region twice.
	 */
	HRegion region = null;
	/**
	 * Static but replaced in every setup, so it always refers to the utility of the test that is
	 * running.
	 */
	private static HBaseTestingUtility TEST_UTIL;
	public static Configuration CONF;

	protected byte[] tableName;

	protected final MetricsAssertHelper metricsAssertHelper = CompatibilitySingletonFactory
			.getInstance(MetricsAssertHelper.class);

	@Before
	public void setup() throws Exception {
		// Hyperbase Lob settings
		TEST_UTIL = HBaseTestingUtility.createLocalHTU();
		TEST_UTIL.startMiniZKCluster();
		CONF = TEST_UTIL.getConfiguration();

		CONF.setInt("hfile.format.version", 2);
		CONF.set("hbase.hstore.defaultengine.compactionpolicy.class",
				ExploringWithLargeHFileCompactionPolicy.class.getName());
		// A size threshold in bytes read under this key by the configured policy; the expected
		// counts below, one file from ten flushes and four from a hundred, depend on this value.
		CONF.setLong("hyperbase.lob.compaction.size", 10580);
		// Ten is exactly the number of store files the first test produces before it compacts.
		CONF.setInt("hbase.hstore.compaction.min", 10);

		// 设置表名
		this.tableName = Bytes.toBytes("TABLE_COMPACT_POLICY");
	}

	@After
	public void tearDown() throws Exception {
		EnvironmentEdgeManagerTestHelper.reset();
		if (region != null) {
			HBaseTestingUtility.closeRegionAndWAL(region);
			region = null;
		}
		TEST_UTIL.shutdownMiniZKCluster();
		TEST_UTIL.cleanupTestDir();
	}

	/**
	 * 多个hfiles，没有超过大文件阈值，故最终是1个文件
	 */
	@Test
	public void testCompactionAffectedByScanners1() throws Exception {
		byte[] LOBPutFamily = Bytes.toBytes("LOBPutFamily");
		byte[] qualifier = Bytes.toBytes("qualifier");

		region = createLocalHRegion(tableName, null, null, this.CONF,
				Durability.SYNC_WAL, null, LOBPutFamily, qualifier);
		// flush
		for (int i = 0; i < 10; i++) {
			Put put = new Put(Bytes.toBytes("r" + i));
			put.add(LOBPutFamily, qualifier, Bytes.toBytes("v" + i));
			region.put(put);
			// 多flush几遍
			region.flushcache(true, false);
		}

		Scan scan = new Scan();
		scan.setUseLocalIndex(true);
		scan.setIndexScan(new Scan(), LOBPutFamily);

		// 获取storefile数目
		Collection<StoreFile> storeFiles = region.getStore(LOBPutFamily)
				.getStorefiles();
		// Each put is followed by its own flush, so ten puts give ten files holding one row each.
		Assert.assertTrue(storeFiles.size() == 10);
		// true requests a major compaction; the one-second pause gives it time to finish before
		// the files are counted again.
		region.compact(true);
		Thread.sleep(1000);

		// 获取storefile数目
		Collection<StoreFile> storeFiles1 = region.getStore(LOBPutFamily)
				.getStorefiles();
		Assert.assertTrue(storeFiles1.size() == 1);
	}

	/**
	 * 多个hfiles，超过大文件阈值，故最终是多个文件
	 */
	@Test
	public void testCompactionAffectedByScanners2() throws Exception {
		byte[] LOBPutFamily = Bytes.toBytes("LOBPutFamily");
		byte[] qualifier = Bytes.toBytes("qualifier");

		region = createLocalHRegion(tableName, null, null, this.CONF,
				Durability.SYNC_WAL, null, LOBPutFamily, qualifier);
		// flush
		for (int i = 0; i < 100; i++) {
			Put put = new Put(Bytes.toBytes("r" + i));
			put.add(LOBPutFamily, qualifier, Bytes.toBytes("v" + i));
			region.put(put);
			// 多flush几遍
			region.flushcache(true, false);
		}

		Scan scan = new Scan();
		scan.setUseLocalIndex(true);
		scan.setIndexScan(new Scan(), LOBPutFamily);

		// 获取storefile数目
		Collection<StoreFile> storeFiles = region.getStore(LOBPutFamily)
				.getStorefiles();
		Assert.assertTrue(storeFiles.size() == 100);
		// Compacts a hundred times with short pauses, so the policy gets many chances to select
		// files before the final count is taken.
		for (int i = 0; i < 100; i++) {
			region.compact(true);
			Thread.sleep(10);
		}

		// 获取storefile数目
		Collection<StoreFile> storeFiles1 = region.getStore(LOBPutFamily)
				.getStorefiles();
		Assert.assertTrue(storeFiles1.size() == 4);
	}

	/**
	 * Creates a local HRegion holding a single column family.
	 */
	public HRegion createLocalHRegion(byte[] tableName, byte[] startKey,
			byte[] stopKey, Configuration conf, Durability isDurable, WAL hlog,
			byte[] family, byte[] qualifier) throws IOException {

		HTableDescriptor htd = new HTableDescriptor(TableName.valueOf(tableName));

		HColumnDescriptor hcd = new HColumnDescriptor(family);

		htd.addFamily(hcd);
		htd.setDurability(isDurable);

		HRegionInfo info = new HRegionInfo(htd.getTableName(), startKey, stopKey,
				false);

		// startKey and stopKey are null in both tests, giving a region over the whole key space;
		// the region is built through the shared testing utility, so setup must have run first.
		return TEST_UTIL.createLocalHRegion(info, htd, hlog);
	}
}
