/*
 * Turns a table's row range for one column family into splits sized by data volume instead of by
 * region. For each region in the range, a task on the given pool reads the family's files in a
 * snapshot directory. It sums their uncompressed sizes and collects root index row keys, clipped
 * to region and request, as candidate boundaries. The keys are then grouped so each split aims at
 * splitSize bytes. One getSplits creates and later deletes a lightweight snapshot and binds splits
 * to the region's hostname; the other reads an existing snapshot named in the configuration and
 * binds splits to the region path and the hosts holding most of its blocks.
 */
package org.apache.hadoop.hyperbase.split;

import com.google.protobuf.ServiceException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HDFSBlocksDistribution;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.io.hfile.FixedFileTrailer;
import org.apache.hadoop.hbase.io.hfile.HFile;
import org.apache.hadoop.hbase.io.hfile.HFileBlockIndex;
import org.apache.hadoop.hbase.regionserver.HRegionFileSystem;
import org.apache.hadoop.hbase.regionserver.StoreFile;
import org.apache.hadoop.hbase.regionserver.StoreFileInfo;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.FSUtils;
import org.apache.hadoop.hbase.util.Pair;

public class TableSplitUtils {
	private static Log LOG = LogFactory.getLog(TableSplitUtils.class);

	/**
	 * Creates a snapshot with a random UUID name, finds the regions overlapping startKey..stopKey
	 * and submits one task per region. A zero subSplitSize throws ArithmeticException inside a
	 * task, which reaches the caller wrapped in IOException.
	 */
	public static List<HyperbaseTableSplit> getSplits(final HTable table,
			byte[] family, final Configuration conf, byte[] startKey, byte[] stopKey,
			long splitSize, long subSplitSize, ExecutorService pool)
			throws IOException {
		LOG.debug("TableSplitUtils split.");
		final TableName tn = table.getName();
		final HBaseAdmin admin = new HBaseAdmin(conf);
		String snapshot = UUID.randomUUID().toString();
		try {
			LOG.debug("new snapshot : " + snapshot);
			admin.ligthWeigthSnapshot(snapshot, tn);
		} catch (ServiceException e) {
			throw new IOException(e);
		}
		List<HyperbaseTableSplit> tableSplits = new ArrayList<HyperbaseTableSplit>();
		List<Future<List<HyperbaseTableSplit>>> futures;
		try {
			final HTableDescriptor tableDescriptor = table.getTableDescriptor();
			final HColumnDescriptor columnDescriptor = getAndCheckColumnDescriptor(
					tableDescriptor, family);
			Path rootDir = new Path(conf.get(HConstants.HBASE_DIR));
			Path tableDir = FSUtils.getTableDir(rootDir, table.getName());
			// Snapshot files sit under the table directory in .snapshot/<name>; getAllIndexKeys
			// treats this path as the table directory.
			final Path tableSnapshotDir = new Path(tableDir, ".snapshot/" + snapshot.trim());
			final List<HRegionLocation> regionList = table.getRegionsInRange(startKey,
					stopKey, true);
			table.close();
			futures = new ArrayList<Future<List<HyperbaseTableSplit>>>();
			final FileSystem fs = tableDir.getFileSystem(conf);
			for (final HRegionLocation location : regionList) {
				final String hostName = location.getServerName().getHostname();
				final HRegionInfo regionInfo = location.getRegionInfo();
				Callable<List<HyperbaseTableSplit>> callable = new Callable<List<HyperbaseTableSplit>>() {
					public List<HyperbaseTableSplit> call() throws IOException {
						TreeSet<byte[]> keys = new TreeSet<byte[]>(
								Bytes.BYTES_COMPARATOR);
						long totalSize = TableSplitUtils.getAllIndexKeys(fs, conf,
								tableSnapshotDir, columnDescriptor, regionInfo, startKey,
								stopKey, keys);
						LOG.debug("spliting region : "
								+ regionInfo.getEncodedName());
						// The range handed on is the overlap of region and request; a request b..m
						// over region a..f gives b..f.
						return TableSplitUtils.generateRegionSplits(table
								.getName().toString(), hostName,
								TableSplitUtils.largerStartKey(startKey,
										regionInfo.getStartKey()),
								TableSplitUtils.smallerEndKey(stopKey,
										regionInfo.getEndKey()),
								keys, totalSize, splitSize, subSplitSize);
					}
				};
				futures.add(pool.submit(callable));
			}
			// Futures are read in submission order, so splits come out in region order; the first
			// failed task ends the loop and its cause is rethrown inside an IOException.
			for (Future<List<HyperbaseTableSplit>> f : futures) {
				tableSplits.addAll(f.get());
			}
			if (LOG.isDebugEnabled()) {
				for (HyperbaseTableSplit s : tableSplits) {
					LOG.debug("Split info : " + s);
				}
			}
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			throw new IOException(e1);
		} catch (ExecutionException e1) {
			e1.printStackTrace();
			throw new IOException(e1);
		} finally {
			// Runs whether or not splitting succeeded so the temporary snapshot is removed; a
			// failed delete is logged rather than thrown.
			try {
				admin.ligthWeightDeleteSnapshot(snapshot, tn);
				LOG.debug("delete snapshot " + snapshot + " after split.");
			} catch (ServiceException e) {
				LOG.warn("delete snapshot " + snapshot + " failed.", e);
			}
			admin.close();
		}
		return tableSplits;
	}

	/**
	 * Needs an existing snapshot whose name is set in hyperbase.snapshot.uuid, and neither creates
	 * nor deletes it. Each split records the snapshot region directory and the top hosts by HDFS
	 * block placement of the family's store directory.
	 */
	public static List<HFileTableSplit> getSplits(final HTable table,
			byte[] family, final Configuration conf, byte[] startKey, byte[] stopKey,
			long splitSize, ExecutorService pool) throws IOException {
		String snapshot = conf.get("hyperbase.snapshot.uuid");
		if (snapshot == null) {
			throw new IOException("Must specift snapshot name.");
		}
		Path rootDir = new Path(conf.get(HConstants.HBASE_DIR));
		Path tableDir = FSUtils.getTableDir(rootDir, table.getName());
		final Path tableSnapshotDir = new Path(tableDir, ".snapshot/" + snapshot.trim());
		final FileSystem fs = rootDir.getFileSystem(conf);
		final HTableDescriptor tableDescriptor = table.getTableDescriptor();
		final HColumnDescriptor columnDescriptor = getAndCheckColumnDescriptor(
				tableDescriptor, family);
		final List<HRegionLocation> regionList = table.getRegionsInRange(startKey,
				stopKey, true);
		table.close();
		List<Future<List<HFileTableSplit>>> futures = new ArrayList<Future<List<HFileTableSplit>>>();
		try {

			for (final HRegionLocation location : regionList) {
				Callable<List<HFileTableSplit>> callable = new Callable<List<HFileTableSplit>>() {
					public List<HFileTableSplit> call() throws IOException {
						HRegionInfo regionInfo = location.getRegionInfo();
						Path regionPath = new Path(tableSnapshotDir,
								regionInfo.getEncodedName());
						Path storePath = new Path(regionPath, Bytes.toString(family));
						// Throws IOException when the snapshot region has no directory for this
						// family, which fails the whole call.
						List<String> hosts = TableSplitUtils.computeHDFSBlocksDistribution(
								fs, storePath).getTopHosts();
						TreeSet<byte[]> keys = new TreeSet<byte[]>(
								Bytes.BYTES_COMPARATOR);
						long totalSize = TableSplitUtils.getAllIndexKeys(fs, conf,
								tableSnapshotDir, columnDescriptor, regionInfo, startKey,
								stopKey, keys);
						LOG.debug("spliting region : "
								+ regionInfo.getEncodedName());
						return TableSplitUtils.generateRegionSplits(table
								.getName().toString(), regionPath, hosts,
								TableSplitUtils.largerStartKey(startKey,
										regionInfo.getStartKey()),
								TableSplitUtils.smallerEndKey(stopKey,
										regionInfo.getEndKey()),
								keys, totalSize, splitSize);
					}
				};
				futures.add(pool.submit(callable));
			}
			List<HFileTableSplit> tableSplits = new ArrayList<HFileTableSplit>();
			for (Future<List<HFileTableSplit>> f : futures) {
				tableSplits.addAll(f.get());
			}
			if (LOG.isDebugEnabled()) {
				for (HFileTableSplit s : tableSplits) {
					LOG.debug("Split info : " + s);
				}
			}
			return tableSplits;
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			throw new IOException(e1);
		} catch (ExecutionException e1) {
			e1.printStackTrace();
			throw new IOException(e1);
		}
	}

	/**
	 * Returns the summed uncompressed size of the family's files in the region and adds to keys
	 * the row of each root index entry lying inside both the region and the request. keys is a
	 * sorted set shared across files, so a row found in several files is kept once. No store file
	 * list gives 0 and no keys.
	 */
	private static long getAllIndexKeys(FileSystem fs, Configuration conf,
			Path tableDir, HColumnDescriptor columnDescriptor, HRegionInfo regionInfo,
			byte[] startKey, byte[] stopKey, TreeSet<byte[]> keys) throws IOException {
		HRegionFileSystem regionFs = new HRegionFileSystem(conf, fs, tableDir,
				regionInfo);
		Collection<StoreFileInfo> storeFiles = regionFs.getStoreFiles(columnDescriptor
				.getNameAsString());
		if (storeFiles == null) {
			return 0;
		}
		long totalSize = 0;
		for (StoreFileInfo info : storeFiles) {
			CacheConfig cacheConf = new CacheConfig(conf, columnDescriptor);
			StoreFile.Reader reader = info.open(fs, cacheConf, false);
			HFile.Reader hreader = reader.getHFileReader();
			FixedFileTrailer trailer = hreader.getTrailer();
			// a reference file covers only half of the referenced hfile
			if (info.isReference()) {
				totalSize += trailer.getTotalUncompressedBytes() / 2;
			} else {
				totalSize += trailer.getTotalUncompressedBytes();
			}
			HFileBlockIndex.BlockIndexReader indexReader = hreader
					.getDataBlockIndexReader();
			// Only multi-level indexes are sampled; a single-level file adds size but no
			// boundaries, so a region of only such files becomes one split between its clipped
			// bounds.
			int level = indexReader.getSearchTreeLevel();
			LOG.debug("hfile : " + info.getFileStatus().getPath() + ", level : " + level);
			if (level > 1) {
				int rootCount = indexReader.getRootBlockCount();
				for (int i = 0; i < rootCount; i++) {
					// Root index entries hold full KeyValue keys, so the row is extracted to
					// compare with the row-based bounds.
					byte[] key = KeyValue
							.createKeyValueFromKey(indexReader.getRootBlockKey(i))
							.getRow();
					if ((!keyInRange(key, regionInfo.getStartKey(), regionInfo.getEndKey()))
							|| (!keyInRange(key, startKey, stopKey))) {
						continue;
					}
					keys.add(key);
				}
			}
			reader.close(false);
		}
		return totalSize;
	}

	private static HDFSBlocksDistribution computeHDFSBlocksDistribution(FileSystem fs,
			Path path) throws IOException {
		if ((!fs.exists(path)) || (!fs.isDirectory(path)))
			throw new IOException(
					"path must be existing directory fo compute hdfs blocks distribution,now path="
							+ path);
		HDFSBlocksDistribution hdfsBlocksDistribution = new HDFSBlocksDistribution();
		FileStatus[] hfilesStatus = null;
		hfilesStatus = fs.listStatus(path);
		for (FileStatus hfileStatus : hfilesStatus) {
			HDFSBlocksDistribution storeFileBlocksDistribution = FSUtils
					.computeHDFSBlocksDistribution(fs, hfileStatus, 0L,
							hfileStatus.getLen());
			hdfsBlocksDistribution.add(storeFileBlocksDistribution);
		}
		return hdfsBlocksDistribution;
	}

	/**
	 * An empty key is an open start, so the other wins; otherwise the greater is taken, e.g. ("",
	 * "c") gives "c", ("d", "c") gives "d".
	 */
	private static byte[] largerStartKey(byte[] b1, byte[] b2) {
		return (b1.length == 0) ? (b2) : ((b2.length == 0) ? (b1) : (Bytes.compareTo(b1,
				b2) > 0 ? b1 : b2));
	}

	/**
	 * An empty key is an open end, so the other wins; otherwise the lesser, tighter bound is
	 * taken.
	 */
	private static byte[] smallerEndKey(byte[] b1, byte[] b2) {
		return (b1.length == 0) ? (b2) : ((b2.length == 0) ? (b1) : (Bytes.compareTo(b1,
				b2) < 0 ? b1 : b2));
	}

	/**
	 * Start is inclusive, stop exclusive, empty bounds are open, and an empty key never passes;
	 * with b..f, "b" passes and "f" does not.
	 */
	private static boolean keyInRange(byte[] key, byte[] start, byte[] stop) {
		return (key.length != 0)
				&& ((start.length == 0) || (Bytes.compareTo(start, key) <= 0))
				&& ((stop.length == 0) || (Bytes.compareTo(stop, key) > 0));
	}

	/**
	 * Sub-split width in keys is keys.size() over totalSize/subSplitSize + 1, and a split spans
	 * splitSize/subSplitSize sub-splits. Total 1000, subSplitSize 100, splitSize 400 and 44 keys
	 * give width 4 and split width 16.
	 */
	private static List<HyperbaseTableSplit> generateRegionSplits(String tableName,
			String hostName, byte[] startRow, byte[] endRow, TreeSet<byte[]> keys,
			long totalSize, long splitSize, long subSplitSize) {
		List<HyperbaseTableSplit> regionSplits = new ArrayList<HyperbaseTableSplit>();
		// Adding the bounds to the set makes them boundaries even with no index key near them, and
		// a bound equal to an index key is stored once.
		if (!Bytes.equals(startRow, HConstants.EMPTY_START_ROW)) {
			keys.add(startRow);
		}
		// An empty end row stays out of the set because the byte comparator would sort it first;
		// it is appended last instead.
		if (!Bytes.equals(endRow, HConstants.EMPTY_END_ROW)) {
			keys.add(endRow);
		}
		List<byte[]> keyList = new ArrayList<byte[]>(keys.size());
		if (Bytes.equals(startRow, HConstants.EMPTY_START_ROW)) {
			keyList.add(startRow);
		}
		for (byte[] b : keys) {
			keyList.add(b);
		}
		if (Bytes.equals(endRow, HConstants.EMPTY_END_ROW)) {
			keyList.add(endRow);
		}
		int subSplitNum = (int) (totalSize / subSplitSize + 1);
		int subSplitLag = Math.max(keys.size() / subSplitNum, 1);
		int subSplitPerSplit = Math.max((int) (splitSize / subSplitSize), 1);
		int splitLag = subSplitLag * subSplitPerSplit;
		// Adjacent splits share a boundary key; 46 keys at width 16 give indices 0-16, 16-32 and
		// 32-45, each then cut again at subSplitLag.
		List<Pair<Integer, Integer>> splits = split(keyList, 0, keyList.size() - 1, splitLag);
		for (Pair<Integer, Integer> s : splits) {
			HyperbaseTableSplit newSplit = new HyperbaseTableSplit(
					(byte[]) keyList.get(((Integer) s.getFirst()).intValue()),
					(byte[]) keyList.get(((Integer) s.getSecond()).intValue()), hostName);
			List<Pair<Integer, Integer>> subSplits = split(keyList,
					((Integer) s.getFirst()).intValue(),
					((Integer) s.getSecond()).intValue(), subSplitLag);
			// A split spanning no more than subSplitLag keys yields a single sub-range, which is
			// left null.
			if (subSplits.size() > 1) {
				List<Pair<byte[], byte[]>> ss = new ArrayList<Pair<byte[], byte[]>>(
						subSplits.size());
				for (Pair<Integer, Integer> p : subSplits) {
					ss.add(new Pair(keyList.get(((Integer) p.getFirst()).intValue()),
							keyList.get(((Integer) p.getSecond()).intValue())));
				}
				newSplit.setSubSplits(ss);
			}
			regionSplits.add(newSplit);
		}
		for (HyperbaseTableSplit r : regionSplits) {
			LOG.debug("tableSplits: " + r);
		}
		return regionSplits;
	}

	/**
	 * Same boundary handling, but width is keys.size() over totalSize/splitSize + 1 with no
	 * sub-ranges; total 1000, splitSize 300 and 20 keys give width 5. A zero splitSize throws
	 * ArithmeticException.
	 */
	private static List<HFileTableSplit> generateRegionSplits(String tableName,
			Path regionPath, List<String> hosts, byte[] startRow, byte[] endRow,
			TreeSet<byte[]> keys, long totalSize, long splitSize) {
		List<HFileTableSplit> regionSplits = new ArrayList<HFileTableSplit>();
		if (!Bytes.equals(startRow, HConstants.EMPTY_START_ROW)) {
			keys.add(startRow);
		}
		if (!Bytes.equals(endRow, HConstants.EMPTY_END_ROW)) {
			keys.add(endRow);
		}
		List<byte[]> keyList = new ArrayList<byte[]>(keys.size());
		if (Bytes.equals(startRow, HConstants.EMPTY_START_ROW)) {
			keyList.add(startRow);
		}
		for (byte[] b : keys) {
			keyList.add(b);
		}
		if (Bytes.equals(endRow, HConstants.EMPTY_END_ROW)) {
			keyList.add(endRow);
		}
		int splitNum = (int) (totalSize / splitSize + 1);
		int splitLag = Math.max(keys.size() / splitNum, 1);
		List<Pair<Integer, Integer>> splits = split(keyList, 0, keyList.size() - 1, splitLag);
		for (Pair<Integer, Integer> s : splits) {
			regionSplits.add(new HFileTableSplit(regionPath.toString(), hosts,
					(byte[]) keyList.get(((Integer) s.getFirst()).intValue()),
					(byte[]) keyList.get(((Integer) s.getSecond()).intValue())));
		}
		for (HFileTableSplit r : regionSplits) {
			LOG.debug("tableSplits: " + r);
		}
		return regionSplits;
	}

	private static HColumnDescriptor getAndCheckColumnDescriptor(
			HTableDescriptor tableDescriptor, byte[] family) throws IOException {
		HColumnDescriptor columnDescriptor = tableDescriptor.getFamily(family);
		// Both overloads pass through here, so a missing family or one flagged as a local index
		// family is rejected before any region is read.
		if ((columnDescriptor != null) && !columnDescriptor.isLocalIndexFamily()) {
			return columnDescriptor;
		}
		throw new IOException("Invalid split family " + Bytes.toString(family)
				+ " for table " + tableDescriptor.getTableName());
	}

	/**
	 * Cuts startIndex..endIndex into pieces of lag indexes, each ending where the next starts and
	 * the last clipped to endIndex: 0..9 with lag 4 gives 0-4, 4-8, 8-9. When startIndex is not
	 * below endIndex, one pair startIndex..endIndex is returned, so the result is never empty.
	 */
	private static List<Pair<Integer, Integer>> split(List<byte[]> keys, int startIndex,
			int endIndex, int lag) {
		List<Pair<Integer, Integer>> list = new ArrayList<Pair<Integer, Integer>>();
		int i = startIndex;
		for (; i < endIndex; i += lag) {
			list.add(new Pair(Integer.valueOf(i), Integer.valueOf(Math.min(endIndex,
					i + lag))));
		}
		if (list.isEmpty()) {
			list.add(new Pair(Integer.valueOf(i), Integer.valueOf(endIndex)));
		}
		return list;
	}
}
