/*
 * Region observer that keeps local secondary indexes in step with writes and answers index queries
 * on scans. start subscribes to the table's metadata. onMetadataChange rebuilds a family-keyed map
 * of index builders under a write lock, and every request hook reads that state under the read
 * lock. On writes, prePut and preDelete validate cells, and preBatchMutate folds generated index
 * cells into each pending mutation. A scan carrying a local index query gets a secondary-index
 * scanner in place of the default one, and postScannerNext replaces index rows with main-table
 * rows.
 */
package org.apache.hadoop.hyperbase.coprocessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellScanner;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HConstants.OperationStatusCode;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Durability;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.InternalScanner;
import org.apache.hadoop.hbase.regionserver.MiniBatchOperationInProgress;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.wal.WALEdit;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.client.SecondaryIndexRegionScanner;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.secondaryindex.LOBIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.indexbuilder.ServerSideIndexBuilder;
import org.apache.zookeeper.KeeperException;

public class LocalIndexerCoprocessor extends HyperbaseCoprocessor {

	public static final Log LOG = LogFactory
			.getLog(LocalIndexerCoprocessor.class);

	private boolean stopped;
	private HRegion region = null;
	private RegionCoprocessorEnvironment env;

	/**
	 * State shared between the metadata callback and the request hooks. disabled starts true, so
	 * hooks pass writes and scans through until metadata with at least one non-LOB local index
	 * arrives.
	 */
	private IndexMeta indexMeta = new IndexMeta();

	private class IndexMeta {
		private boolean disabled = true;
		/**
		 * Null whenever disabled is true; hooks check disabled before touching it.
		 */
		private Map<byte[], ServerSideIndexBuilder> indexBuilders = null;
		private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

		/**
		 * Callers must hold the write lock, as onMetadataChange does.
		 */
		public void update(boolean disabled,
				Map<byte[], ServerSideIndexBuilder> indexBuilders) {
			this.disabled = disabled;
			this.indexBuilders = indexBuilders;
			LOG.info("Update IndexMeta, disabled: " + this.disabled
					+ ", local indexBuilders: " + indexBuilders);
		}
	}

	@Override
	public void start(CoprocessorEnvironment e) throws IOException {
		this.env = (RegionCoprocessorEnvironment) e;
		// The region is kept so that index builders and index scanners run against this same
		// region.
		this.region = (HRegion) env.getRegion();
		try {
			super.listenOnHyperbaseMetadata(env.getRegion().getTableDescriptor()
					.getTableName(), e);
		} catch (TypeException ex) {
			throw new IOException(ex);
		} catch (KeeperException ex) {
			throw new IOException(ex);
		} catch (Exception ex) {
			throw new IOException(ex);
		}
	}

	@Override
	protected void onMetadataChange(HyperbaseMetadata metadata) {
		try {
			indexMeta.lock.writeLock().lock();
			if (null == metadata) {
				indexMeta.update(true, null);
			} else {
				// A TreeMap with BYTES_COMPARATOR is needed because byte[] keys compare by
				// identity. A hash map would never match the cloned family arrays that
				// checkCellIllegal looks up.
				Map<byte[], ServerSideIndexBuilder> localMeta = new TreeMap<byte[], ServerSideIndexBuilder>(
						Bytes.BYTES_COMPARATOR);
				for (Map.Entry<byte[], SecondaryIndex> entry : metadata
						.getLocalIndexes().entrySet()) {
					// LOB indexes get no builder here, so they never cause index cells to be
					// generated on writes.
					if (!(entry.getValue() instanceof LOBIndex)) {
						localMeta.put(entry.getKey(),
								new ServerSideIndexBuilder(entry.getValue(),
										this.region, entry.getKey()));
					}
				}
				// For example, a table whose only local indexes are LOB indexes ends up disabled,
				// with an empty map.
				boolean disabled = localMeta.isEmpty();
				indexMeta.update(disabled, localMeta);
			}
		} finally {
			indexMeta.lock.writeLock().unlock();
		}
	}

	@Override
	public void stop(CoprocessorEnvironment e) throws IOException {
		// stopped is set in finally even if removing the listener fails, so a second stop returns
		// at once.
		if (this.stopped) {
			return;
		}
		try {
			super.removeMetaDataListener(e);
		} catch (KeeperException ex) {
			throw new IOException(ex);
		} finally {
			this.stopped = true;
		}
	}

	@Override
	public RegionScanner postScannerOpen(
			ObserverContext<RegionCoprocessorEnvironment> e, Scan scan,
			RegionScanner scanner) throws IOException {
		try {
			indexMeta.lock.readLock().lock();
			if (!indexMeta.disabled) {
				HyperbaseProtos.SecondaryIndexScanQuery query = genScanQuery(scan);
				if (null != query) {
					// An absent useLocalIndex field counts as true, so any parsed query switches
					// to the index scanner.
					boolean useLocalIndex = query.hasUseLocalIndex() ? query
							.getUseLocalIndex() : true;
					LOG.debug("query is " + query + ", use local index is "
							+ useLocalIndex);
					if (useLocalIndex) {
						// The index scanner replaces the default region scanner, which is closed.
						scanner.close();
						return SecondaryIndexRegionScanner
								.instantiateRegionScanner(scan, query,
										this.region);
					}
				}
			}
		} catch (Exception ex) {
			throw new IOException(ex);
		} finally {
			indexMeta.lock.readLock().unlock();
		}
		return super.postScannerOpen(e, scan, scanner);
	}

	/**
	 * Returns null both for a missing attribute and for one that fails to parse. A malformed
	 * attribute is only logged, and the scan falls back to the default scanner.
	 */
	private static HyperbaseProtos.SecondaryIndexScanQuery genScanQuery(Scan scan) {
		byte[] queryBytes = scan.getAttribute("hyperbase.local.index.query");
		if (null != queryBytes) {
			try {
				HyperbaseProtos.SecondaryIndexScanQuery query = HyperbaseProtos.SecondaryIndexScanQuery
						.parseFrom(queryBytes);
				return query;
			} catch (Exception e) {
				LOG.warn("Parse SecondaryIndexScanQuery error! " + e);
				return null;
			}
		}
		return null;
	}

	@Override
	public boolean postScannerNext(
			ObserverContext<RegionCoprocessorEnvironment> e,
			InternalScanner scanner, List<Result> results, int limit,
			boolean hasMore) throws IOException {
		try {
			indexMeta.lock.readLock().lock();
			if (!indexMeta.disabled && scanner instanceof SecondaryIndexRegionScanner) {
				int indexSize = results.size();
				SecondaryIndexRegionScanner regionScanner = (SecondaryIndexRegionScanner) scanner;
				// Judged before results are replaced. With limit 100 and 37 index rows, the region
				// is exhausted, so EMPTY_RESULT is appended after the main rows.
				boolean hasMoreRows = limit == results.size();
				if (regionScanner.isAccessMain()) {
					List<Result> mainResults;
					// In get mode, each index row is resolved on its own and rows mapping to
					// nothing are dropped; otherwise the whole batch is resolved in one call.
					if (regionScanner.useGet()) {
						LOG.debug("use get!");
						mainResults = new ArrayList<Result>();
						for (Result indexResult : results) {
							Result mainResult = regionScanner
									.parseMainResult(indexResult, region);
							if (null != mainResult && !mainResult.isEmpty()) {
								mainResults.add(mainResult);
							}
						}
					} else {
						LOG.debug("use scanner!");
						mainResults = regionScanner.parseMainResults(results,
								region);
					}
					// results is rewritten in place, so later observers and the caller see main
					// rows instead of index rows.
					results.clear();
					if (null != mainResults) {
						results.addAll(mainResults);
					}
					int resultSize = results.size();
					if (LOG.isTraceEnabled()) {
						LOG.trace("index size is " + indexSize
								+ " final size " + resultSize);
					}
					if (!hasMoreRows) {
						results.add(Result.EMPTY_RESULT);
					}
				}
			}
		} catch (Exception ex) {
			throw new IOException(ex);
		} finally {
			indexMeta.lock.readLock().unlock();
		}

		return super.preScannerNext(e, scanner, results, limit, hasMore);
	}

	@Override
	public void prePut(ObserverContext<RegionCoprocessorEnvironment> e, Put put,
			WALEdit edit, Durability durability) throws IOException {
		try {
			indexMeta.lock.readLock().lock();
			if (!indexMeta.disabled) {
				checkCellIllegal(put);
			}
		} finally {
			indexMeta.lock.readLock().unlock();
		}
	}

	@Override
	public void preDelete(ObserverContext<RegionCoprocessorEnvironment> e,
			Delete delete, WALEdit edit, Durability durability)
			throws IOException {
		try {
			indexMeta.lock.readLock().lock();
			if (!indexMeta.disabled) {
				checkCellIllegal(delete);
			}
		} finally {
			indexMeta.lock.readLock().unlock();
		}
	}

	// Cells of families without a local index builder must not be delete
	// markers and must not carry an explicit timestamp.
	private void checkCellIllegal(Mutation m) throws IOException {
		// Long.MAX_VALUE (the latest-timestamp default) and 0 are the only timestamps accepted.
		// For example, a Put with timestamp 1500 on a family without a builder is rejected with
		// DoNotRetryIOException, so the client does not retry it.
		CellScanner scanner = m.cellScanner();
		while (scanner.advance()) {
			Cell cell = scanner.current();
			byte[] family = CellUtil.cloneFamily(cell);
			if (!indexMeta.indexBuilders.containsKey(family)) {
				if (cell.getTypeByte() == KeyValue.Type.Delete.getCode()
						|| cell.getTypeByte() == KeyValue.Type.DeleteFamilyVersion
								.getCode()) {
					throw new DoNotRetryIOException(
							"Don't use delete and deleteFamilyVersion! " + cell);
				}
				if (cell.getTimestamp() != Long.MAX_VALUE
						&& cell.getTimestamp() != 0) {
					throw new DoNotRetryIOException(
							"Don't define timestamp in kv! " + cell);
				}
			}
		}
	}

	@Override
	public void preBatchMutate(
			ObserverContext<RegionCoprocessorEnvironment> c,
			MiniBatchOperationInProgress<Mutation> miniBatchOp)
			throws IOException {
		try {
			indexMeta.lock.readLock().lock();
			if (!indexMeta.disabled) {
				for (int i = 0; i < miniBatchOp.size(); i++) {
					// Only operations still NOT_RUN get index cells; those already given a status
					// are left alone.
					if (miniBatchOp.getOperationStatus(i).getOperationStatusCode() != OperationStatusCode.NOT_RUN) {
						continue;
					}
					Mutation mutation = miniBatchOp.getOperation(i);
					// Index cells are merged into this mutation's own family map, so they reach the
					// WAL and the memstore with the data cells. The batch's cells are stamped
					// already, and index cells take the timestamps of the cells they index.
					Collection<Mutation> indexMutations = genIndexMutations(Arrays
							.asList(mutation));
					// genIndexMutations returns null only for an empty input, which a one-element
					// list never is.
					if (null != indexMutations) {
						for (Mutation m : indexMutations) {
							mergeFamilyMap(m.getFamilyCellMap(),
									mutation.getFamilyCellMap());
						}
					}
				}
			} else {
				// When indexing is disabled, the batch goes to the parent's hook unchanged.
				super.preBatchMutate(c, miniBatchOp);
			}
		} catch (Exception ex) {
			// An IOException is rethrown as is, so subtypes such as DoNotRetryIOException keep
			// their meaning for the client.
			if (ex instanceof IOException) {
				throw (IOException) ex;
			} else {
				throw new IOException(ex);
			}
		} finally {
			indexMeta.lock.readLock().unlock();
		}
	}

	/**
	 * Cells for a family already in dst are appended to its list. A new family takes src's list
	 * object itself, so dst then shares that list with the index mutation.
	 */
	private void mergeFamilyMap(Map<byte[], List<Cell>> src,
			Map<byte[], List<Cell>> dst) {
		for (Map.Entry<byte[], List<Cell>> entry : src.entrySet()) {
			List<Cell> list = dst.get(entry.getKey());
			if (null != list) {
				list.addAll(entry.getValue());
			} else {
				dst.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Concatenates the output of every builder in map order. Callers must hold the read lock and
	 * have checked that indexing is enabled, because the builder map is null while disabled.
	 */
	private Collection<Mutation> genIndexMutations(Collection<Mutation> mutations)
			throws IOException {
		if (mutations.isEmpty()) {
			return null;
		}

		Collection<Mutation> indexUpdates = new ArrayList<Mutation>();
		for (Map.Entry<byte[], ServerSideIndexBuilder> entry : indexMeta.indexBuilders
				.entrySet()) {
			indexUpdates.addAll(entry.getValue()
					.generateIndexMutations(mutations));
		}
		return indexUpdates;
	}
}
