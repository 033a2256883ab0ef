/*
 * Test helpers that drain HBase scanners into lists of Results so tests can count and inspect what
 * a table holds. There are four kinds of read: a local-index-only scan, a plain or raw full-table
 * scan, a scan that keeps only the first cell of each row for row counting, and one assertion that
 * a local index holds exactly one expected entry. Every helper closes the scanner it opens.
 */
package org.apache.hadoop.hyperbase.secondaryindex.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.FirstKeyOnlyFilter;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Assert;

public class TestIndexBuilderUtils {
  /**
   * Builds an inner scan limited to the family indexColumn and attaches it as the index scan for
   * the local index. With main-table access turned off, the Results come from the index side. All
   * Results are collected; the list is empty if nothing matches.
   */
  public static List<Result> forceScanLocalIndex(HTableInterface htable, byte[] indexColumn)
      throws IOException {
    Scan scan = new Scan();
    Scan indexScan = new Scan();
    indexScan.addFamily(indexColumn);
    scan.setIndexScan(indexScan, indexColumn);
    scan.setUseLocalIndex(true);
    scan.setAccessMain(false);
    List<Result> results = new ArrayList<Result>();
    ResultScanner rs = htable.getScanner(scan);
    Iterator<Result> iter = rs.iterator();
    while (iter.hasNext()) {
      Result re = iter.next();
      results.add(re);
    }
    rs.close();
    return results;
  }

  public static List<Result> getAllResults(HTableInterface htable, boolean includeRaw)
      throws IOException {
    Scan scan = new Scan();
    // A raw scan also returns delete markers and cells that are deleted but still stored, which
    // lets tests see what a delete left behind.
    scan.setRaw(includeRaw);
    return getAllResults(htable, scan);
  }

  public static List<Result> getAllResults(HTableInterface htable, Scan scan) throws IOException {

    List<Result> results = new ArrayList<Result>();
    ResultScanner rs = htable.getScanner(scan);
    Iterator<Result> iter = rs.iterator();
    while (iter.hasNext()) {
      Result re = iter.next();
      results.add(re);
    }
    rs.close();
    return results;
  }

  /**
   * FirstKeyOnlyFilter keeps only the first cell of each row. The list's size is therefore the
   * table's row count, and each Result holds one cell.
   */
  public static List<Result> getCount(HTableInterface htable) throws IOException {
    Scan scan = new Scan();
    scan.setFilter(new FirstKeyOnlyFilter());
    List<Result> results = new ArrayList<Result>();
    ResultScanner rs = htable.getScanner(scan);
    Iterator<Result> iter = rs.iterator();
    while (iter.hasNext()) {
      Result re = iter.next();
      results.add(re);
    }
    rs.close();
    return results;
  }

  public static List<Result> getAllResults(TableName tableName, Configuration conf)
      throws IOException {
    return getAllResults(tableName, conf, false);
  }

  /**
   * The table is opened here and closed in the finally block, so it is released even when the scan
   * throws.
   */
  public static List<Result> getAllResults(TableName tableName, Configuration conf,
      boolean includeRaw) throws IOException {
    HTable ht = new HTable(conf, tableName);
    try {
      return getAllResults(ht, includeRaw);
    } finally {
      ht.close();
    }
  }

  /**
   * Passes only if a local-index scan of indexFamilyName returns exactly one Result holding
   * exactly one cell. That cell's qualifier must equal indexQualifier and its row must equal
   * indexRow. Both are compared byte for byte over each array's offset and length.
   */
  public static void asserLocalIndexLegal(HTableInterface htable, byte[] indexFamilyName,
      byte[] indexQualifier, byte[] indexRow) throws IOException {
    List<Result> localIndexResults = forceScanLocalIndex(htable, indexFamilyName);
    Assert.assertEquals(1, localIndexResults.size());
    Result localIndexResult = localIndexResults.get(0);
    Assert.assertTrue(localIndexResult.size() == 1);
    Assert.assertTrue(localIndexResult.advance());
    Cell indexKV = localIndexResult.current();
    Assert.assertTrue(Bytes.equals(indexKV.getQualifierArray(), indexKV.getQualifierOffset(),
      indexKV.getQualifierLength(), indexQualifier, 0, indexQualifier.length));
    Assert.assertTrue(Bytes.equals(indexKV.getRowArray(), indexKV.getRowOffset(),
      indexKV.getRowLength(), indexRow, 0, indexRow.length));
  }
}
