/*
 * Record reader that reads a table through a scanner from its fulltext index, not the plain table
 * scanner. That scanner is built from the configured scan plus a query and sort builders, which
 * must be set before `restart` runs. Index table handles live in a static map keyed by table name,
 * shared by every reader in the JVM and guarded by a static lock. On the first `nextKeyValue`, a
 * scanner that reports a total hit count has that count written once into the job configuration.
 */
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.fulltextindex.client.FulltextIndexHTable;
import org.apache.hadoop.hyperbase.fulltextindex.client.TotalHit;
import org.apache.hadoop.mapred.JobConf;
import org.apache.zookeeper.KeeperException;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.search.sort.SortBuilder;

/**
 * Record reader that scans a table through its fulltext index.
 */
public class FulltextIndexTableRecordReaderImpl extends TableRecordReaderImpl {

  final static Log LOG = LogFactory.getLog(IndexTableRecordReaderImpl.class);
  private static Integer lock = new Integer(0);
  private static Map<String, FulltextIndexHTable> map = new HashMap<String, FulltextIndexHTable>();

  private QueryBuilder qb = null;
  private List<SortBuilder> sortBuilders = null;

  private org.apache.hadoop.mapred.JobConf jobConf = null;
  private boolean hitSetted = false;

  /**
   * Build the scanner. Not done in constructor to allow for extension.
   */
  @Override
  public void restart(byte[] firstRow) throws IOException {
    // A new `Scan` is built from the configured one on every restart, so moving the start row to
    // `firstRow` does not change the base scan.
    currentScan = new Scan(scan);
    currentScan.setStartRow(firstRow);
    currentScan.setAttribute("scan.attributes.metrics.enable", Bytes.toBytes(Boolean.TRUE));
    // The old scanner is closed before it is replaced, so repeated restarts do not leave scanners
    // open.
    if (this.scanner != null) {
      if (logScannerActivity) {
        LOG.info("Closing the previously opened scanner object.");
      }
      this.scanner.close();
    }
    FulltextIndexHTable table = null;
    try {
      // `htable` is cast to `HTable` to reach its connection. `restart` may only throw
      // `IOException`, so an interruption is wrapped in one.
      table = getIndexHTable(((HTable) htable).getConnection(), htable.getName());
    } catch (InterruptedException e) {
      LOG.error(e);
      throw new IOException(e);
    }
    // `qb` and `sortBuilders` are passed as they are, including null when their setters were never
    // called.
    this.scanner = table.getScanner(currentScan, qb, sortBuilders);
    if (logScannerActivity) {
      LOG.info("Current scan=" + currentScan.toString());
      timestamp = System.currentTimeMillis();
      rowcount = 0;
    }
  }

  @Override
  public boolean nextKeyValue() throws IOException, InterruptedException {
    boolean res = super.nextKeyValue();
    // The count is recorded only if `setJobConf` was called first and the scanner implements
    // `TotalHit`. `hitSetted` limits it to the first call for this reader.
    if (this.scanner instanceof TotalHit && this.jobConf != null && !hitSetted) {
      this.jobConf.setLong("hyperbase.search.hints", ((TotalHit) this.scanner).getTotalHitSize());
      this.hitSetted = true;
    }
    return res;
  }

  public void setJobConf(org.apache.hadoop.mapred.JobConf jobConf) {
    this.jobConf = jobConf;
  }

  public boolean containColumn(String family, String qualifier) throws IOException,
          InterruptedException {
    FulltextIndexHTable table = getIndexHTable(((HTable) htable).getConnection(), htable.getName());
    return table.containField(family, qualifier);
  }

  /**
   * The first caller's connection creates the cached handle. Later calls for the same table name
   * return that handle whatever connection they pass. A ZooKeeper error during creation is wrapped
   * in `IOException` and nothing is cached.
   */
  private static FulltextIndexHTable getIndexHTable(HConnection connection, TableName tableName)
          throws IOException, InterruptedException {
    FulltextIndexHTable table = null;
    synchronized (lock) {
      String name = tableName.getNameAsString();
      table = map.get(name);
      if (table == null) {
        try {
          table = new FulltextIndexHTable(connection, tableName);
        } catch (KeeperException e) {
          LOG.error(e);
          throw new IOException(e);
        }
        map.put(name, table);
      }
    }
    return table;
  }

  public void setQueryBuilder(QueryBuilder qb) {
    this.qb = qb;
  }

  public void setSortBuilders(List<SortBuilder> sortBuilders) {
    this.sortBuilders = sortBuilders;
  }

  public boolean hasSortBuilders() {
    // True only when the list is non-null and holds at least one builder.
    return sortBuilders != null && !sortBuilders.isEmpty();
  }
}
