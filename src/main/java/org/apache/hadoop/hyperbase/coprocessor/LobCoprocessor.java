/*
 * Keeps a table's LOB index builders in step with its metadata and rewrites gets, scans and batch
 * writes that touch LOB-indexed data. onMetadataChange rebuilds the builder map under a write
 * lock. The get, scan and batch hooks hold the read lock and act only while LOB indexes exist;
 * otherwise they defer to the default hooks. A get on an indexed original family first reads the
 * LOB family in its place. It then reads the original family back, limited to the time range of
 * the LOB cells it found. Before a batch is applied, each builder's index cells are merged into
 * every pending mutation.
 */
package org.apache.hadoop.hyperbase.coprocessor;

import io.zennenex.license.HyperbaseFeature;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.HConstants.OperationStatusCode;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.coprocessor.ObserverContext;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.MiniBatchOperationInProgress;
import org.apache.hadoop.hbase.regionserver.Region;
import org.apache.hadoop.hbase.regionserver.RegionScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.secondaryindex.IndexedColumn;
import org.apache.hadoop.hyperbase.secondaryindex.LOBIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.indexbuilder.ServerSideIndexBuilder;
import org.apache.zookeeper.KeeperException;

/**
 * Client queries LOB type on online write process
 */
public class LobCoprocessor extends HyperbaseCoprocessor {
  public static final Log LOG = LogFactory.getLog(LobCoprocessor.class);
  /**
   * Set by the first stop call so that later calls return at once.
   */
  private boolean stopped;

  /**
   * Captured in start; serves both internal scans and the builders built in onMetadataChange.
   */
  private HRegion region = null;
  private RegionCoprocessorEnvironment env;

  /**
   * State read by the hooks: lock guards both fields. update takes no lock itself, so its caller
   * must hold the write lock. disabled stays true until metadata with at least one LOBIndex
   * arrives.
   */
  private class IndexMeta {
    // No index build.
    private boolean disabled = true;
    /**
     * Keyed by LOB family name; null while disabled.
     */
    private Map<byte[], ServerSideIndexBuilder> indexBuilders = null;
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public void update(boolean disabled,
        Map<byte[], ServerSideIndexBuilder> indexBuilders) {
      this.disabled = disabled;
      this.indexBuilders = indexBuilders;
      LOG.info("Update IndexMeta, disabled: " + this.disabled + ", local indexBuilders: " + indexBuilders);
      if (null != this.indexBuilders) {
        for (byte[] family : indexBuilders.keySet()) {
          LOG.info("family: " + Bytes.toString(family));
        }
      }
    }
  }

  private IndexMeta indexMeta = new IndexMeta();

  @Override
  public void start(CoprocessorEnvironment e) throws IOException {
    env = (RegionCoprocessorEnvironment)e;
    region = (HRegion)env.getRegion();
    try {
      // Any registration failure becomes an IOException, so the coprocessor fails to start.
      listenOnHyperbaseMetadata(env.getRegion().getTableDescriptor().getTableName(), e);
    } catch (TypeException e1) {
      throw new IOException(e1);
    } catch (KeeperException e1) {
      throw new IOException(e1);
    } catch (Exception e1) {
      throw new IOException(e1);
    }
  }

  @Override
  protected void onMetadataChange(HyperbaseMetadata metadata) {
    try {
      // The write lock stops a hook from seeing disabled and indexBuilders from two different
      // updates.
      indexMeta.lock.writeLock().lock();
      // Metadata removed or absent: LOB handling is switched off.
      if (null == metadata) {
        indexMeta.update(true, null);
      } else {
        Map<byte[], ServerSideIndexBuilder> localMeta
            = new TreeMap<>(Bytes.BYTES_COMPARATOR);
        for (Map.Entry<byte[], SecondaryIndex> entry : metadata.getLobs()
            .entrySet()) {
          // Only LOBIndex entries from getLobs become builders; other index types are ignored.
          if (entry.getValue() instanceof LOBIndex) {
            localMeta.put(entry.getKey(),
                new ServerSideIndexBuilder(entry.getValue(),
                    region, entry.getKey()));
          }
        }
        // With no LOB index left, every hook falls back to the default behaviour.
        boolean disabled = localMeta.isEmpty();
        indexMeta.update(disabled, localMeta);
      }
    } finally {
      indexMeta.lock.writeLock().unlock();
    }
  }

  @Override
  public void stop(CoprocessorEnvironment e) throws IOException {
    // The finally below marks the coprocessor stopped even if deregistration throws, so a repeated
    // stop never retries.
    if (stopped) {
      return;
    }
    try {
      removeMetaDataListener(e);
    } catch (KeeperException e1) {
      throw new IOException(e1);
    } finally {
      stopped = true;
    }
  }

  @Override
  public void preGetOp(ObserverContext<RegionCoprocessorEnvironment> e,
      Get get, List<Cell> results) throws IOException {
    indexMeta.lock.readLock().lock();
    try {
      if (!indexMeta.disabled) {
        // A get naming none of the indexed original families takes the normal path. This includes
        // a get with an empty family map, which asks for all families.
        if (!containsFamily(get.getFamilyMap())) {
          LOG.info("lob meta disabled " + get);
          return;
        }

        // A failed license check throws before bypass, so the default get never runs either.
        checkLicense(env.getConfiguration(), HyperbaseFeature.HYPERBASE_BLOB);

        LOG.info("lob meta enabled " + get);
        // Skips the default get; results is filled here instead.
        e.bypass();

        final Scan scan = new Scan(get);

        // generate original family maps.
        Map<byte[], NavigableSet<byte[]>> familyMaps = genOriginalFamilyMaps(scan);

        // scan index meta get
        RegionScanner scanner = null;
        try {
          // The scanner and the region operation are closed on every path, including when
          // getScanner or next throws.
          region.startRegionOperation(Region.Operation.SCAN);
          scanner = region.getScanner(scan);
          scanner.next(results);
        } finally {
          if (null != scanner) {
            scanner.close();
          }
          region.closeRegionOperation();
        }

        // read original data according to the map
        boolean hasMatch = false;
        final Scan originalScan = new Scan(get);
        long minTime = Long.MAX_VALUE;
        long maxTime = Long.MIN_VALUE;
        originalScan.getFamilyMap().clear();
        originalScan.setFamilyMap(familyMaps);
        List<Cell> originalCell = new ArrayList<>();
        // LOB-family cells only widen the time window and are left out of the answer. Every other
        // cell is kept. For example, LOB cells at timestamps 100 and 250 give minTime 100 and
        // maxTime 250.
        for (Cell cell : results) {
          if (indexMeta.indexBuilders.containsKey(CellUtil.cloneFamily(cell))) {
            minTime = Math.min(minTime, cell.getTimestamp());
            maxTime = Math.max(maxTime, cell.getTimestamp());
            hasMatch = true;
          } else {
            originalCell.add(cell);
          }
        }
        // if no lob type index column has been got, do not modify results.
        if (hasMatch) {
          // The upper bound of the time range is exclusive, so the +1 keeps maxTime in range: 100
          // and 250 become [100, 251).
          originalScan.setTimeRange(minTime, maxTime + 1);
          RegionScanner scanner1 = null;
          List<Cell> indexCell = new ArrayList<>();
          try {
            region.startRegionOperation();
            scanner1 = region.getScanner(originalScan);
            scanner1.next(indexCell);
          } finally {
            if (null != scanner1) {
              scanner1.close();
            }
            region.closeRegionOperation();
          }
          // Original-family cells are appended after the non-LOB cells from the first read, and
          // the list is sorted again: a Result finds its cells by binary search.
          originalCell.addAll(indexCell);
          originalCell.sort(CellComparator.getInstance());
          // return necessary cells with all index columns.
          results.clear();
          results.addAll(originalCell);
        }
      } else {
        super.preGetOp(e, get, results);
      }
    } finally {
      indexMeta.lock.readLock().unlock();
    }
  }

  /**
   * A scan touching a LOB-indexed family is served by a region scanner opened here, after the LOB
   * families themselves are dropped from the scan; the default scanner is closed.
   */
  @Override
  public RegionScanner postScannerOpen(
      ObserverContext<RegionCoprocessorEnvironment> e, Scan scan,
      RegionScanner s) throws IOException {
    indexMeta.lock.readLock().lock();
    try {
      if (!indexMeta.disabled) {
        // A scan naming no indexed original family keeps the scanner the region already opened.
        if (!containsFamily(scan.getFamilyMap())) {
          return super.postScannerOpen(e, scan, s);
        }

        checkLicense(env.getConfiguration(), HyperbaseFeature.HYPERBASE_BLOB);

        // The default scanner is closed before a replacement is opened from the altered scan.
        s.close();
        for (Map.Entry<byte[], ServerSideIndexBuilder> entry : indexMeta.indexBuilders
            .entrySet()) {
          // This changes the caller's Scan object in place. For example, a scan for families f and
          // L, with L a LOB family, is left asking only for f.
          if (scan.getFamilyMap().containsKey(entry.getKey())) {
            scan.getFamilyMap().remove(entry.getKey());
          }
        }
        // The new scanner replaces s as the hook's result.
        return region.getScanner(scan);
      } else {
        return super.postScannerOpen(e, scan, s);
      }
    } finally {
      indexMeta.lock.readLock().unlock();
    }
  }

  /**
   * For each indexed column whose original family the scan requests, the qualifier set is moved in
   * the scan from the original family to the LOB family, and the same set is recorded under the
   * original family. For example, a scan of {f:[q1]}, with L indexing f, becomes {L:[q1]}, and the
   * method returns {f:[q1]}. Because the entry is removed on the first match, an original family
   * indexed by several LOB families goes only to the first of them in byte order.
   */
  Map<byte[], NavigableSet<byte[]>> genOriginalFamilyMaps(Scan scan) throws IOException {

    Map<byte[], NavigableSet<byte[]>> familyMaps = new TreeMap<>(Bytes.BYTES_COMPARATOR);

    for (Map.Entry<byte[], ServerSideIndexBuilder> entry : indexMeta.indexBuilders
        .entrySet()) {
      List<IndexedColumn> indexedColumnInfos = entry.getValue()
          .getSecondaryIndex().getIndexedColumnInfos();
      for (IndexedColumn columnInfo : indexedColumnInfos) {
        byte[] originalFamily = columnInfo.getFamily();
        byte[] lobFamily = entry.getKey();
        if (scan.getFamilyMap().containsKey(originalFamily)) {
          NavigableSet<byte[]> qualifies = scan.getFamilyMap().remove(
              originalFamily);
          scan.getFamilyMap().put(lobFamily, qualifies);
          familyMaps.put(originalFamily, qualifies);
        }
      }
    }
    return familyMaps;
  }

  /**
   * Called only under the read lock while enabled, so indexBuilders is non-null. Returns true as
   * soon as any indexed column's family appears in maps.
   */
  boolean containsFamily(Map<byte[], NavigableSet<byte[]>> maps) {
    assert null != maps;
    for (Map.Entry<byte[], ServerSideIndexBuilder> entry : indexMeta.indexBuilders
        .entrySet()) {
      List<IndexedColumn> indexedColumnInfos = entry.getValue()
          .getSecondaryIndex().getIndexedColumnInfos();
      for (IndexedColumn columnInfo : indexedColumnInfos) {
        byte[] originalFamily = columnInfo.getFamily();
        if (maps.containsKey(originalFamily)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Index cells from every LOB builder are merged into the family map of each mutation still to
   * be applied, so they reach the WAL and the memstore together with the data cells. The batch's
   * cells are already stamped, and the index cells take the timestamps of the data cells.
   */
  @Override
  public void preBatchMutate(
      ObserverContext<RegionCoprocessorEnvironment> c, MiniBatchOperationInProgress<Mutation> miniBatchOp)
      throws IOException {
    indexMeta.lock.readLock().lock();
    try {
      if (!indexMeta.disabled) {
        for (int i = 0; i < miniBatchOp.size(); i++) {
          // Only mutations still NOT_RUN get index cells; those already failed or done in this
          // batch are skipped.
          if (miniBatchOp.getOperationStatus(i).getOperationStatusCode() != OperationStatusCode.NOT_RUN) {
            continue;
          }
          Mutation mutation = miniBatchOp.getOperation(i);
          // Each mutation goes through alone so that its generated index cells can be merged back
          // into that same mutation.
          Collection<Mutation> indexMutations = genIndexMutations(Arrays
              .asList(mutation));
          if (null != indexMutations) {
            for (Mutation m : indexMutations) {
              // Only the family-cell maps of the generated mutations are used; the mutation
              // objects themselves are then dropped.
              mergeFamilyMap(m.getFamilyCellMap(), mutation.getFamilyCellMap());
            }
          }
        }
      } else {
        super.preBatchMutate(c, miniBatchOp);
      }
    } finally {
      indexMeta.lock.readLock().unlock();
    }
  }

  /**
   * For a family already in dst, the cells are appended to its list. Otherwise the source list
   * object itself is inserted, so both maps then hold that same list.
   */
  private void mergeFamilyMap(Map<byte[], List<Cell>> src,
      Map<byte[], List<Cell>> dst) {
    for (Map.Entry<byte[], List<Cell>> entry : src.entrySet()) {
      List<Cell> list = dst.get(entry.getKey());
      if (list != null) {
        list.addAll(entry.getValue());
      } else {
        dst.put(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Returns null only for an empty input. Otherwise it concatenates every builder's mutations,
   * following the LOB families' byte order.
   */
  private Collection<Mutation> genIndexMutations(Collection<Mutation> mutations)
      throws IOException {
    if (mutations.isEmpty()) {
      return null;
    } else {
      Collection<Mutation> indexUpdates = new ArrayList<>();
      for (Map.Entry<byte[], ServerSideIndexBuilder> entry : indexMeta.indexBuilders
          .entrySet()) {
        indexUpdates.addAll(entry.getValue().generateIndexMutations(mutations));
      }
      return indexUpdates;
    }
  }
}
