/*
 * Checks that scans driven by Elasticsearch queries through FulltextIndexHTable follow HBase
 * writes, overwrites and deletes. The test writes 1000 typed rows and confirms each row key
 * appears as an index document. It then runs match-all, term and prefix queries through getScanner
 * and decodes the returned HBase cells. It overwrites one column and checks that old values no
 * longer match while new ones do, then deletes every row and checks that queries come back empty.
 * Each batch is flushed and followed by a fixed sleep, because every check after it reads the
 * index. The private helpers build a scan over eight typed columns and compare cells as raw bytes
 * or as decimal text.
 */
package org.apache.hadoop.hyperbase.fulltextindex.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.datatype.TinyintDataType;
import org.apache.hadoop.hyperbase.fulltextindex.TestFulltextIndexBase;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestFulltextIndexScan extends TestFulltextIndexBase {

  @Test
  public void testSimpleCase() throws Exception {
    createTable(true);

    Mapping mapping = admin.getTableMetadata(tableName).getFulltextMetadata();
    // The index name on the next line comes from this mapping, so a table created without
    // full-text metadata fails here first.
    Assert.assertTrue(mapping != null);
    String indexName = mapping.getElasticIndexName();
    FulltextIndexHTable htable = new FulltextIndexHTable(node, HConnectionManager.createConnection(TEST_UTIL.getConfiguration()), tableName);
    // With auto-flush off, the puts below are buffered and only sent at flushCommits().
    htable.setAutoFlush(false);

    // The data types used to put data into hbase
    IntegerDataType integerDataType = new IntegerDataType();
    StringHDataType stringHDataType = new StringHDataType();
    TinyintDataType tinyintHDataType = new TinyintDataType();

    // Row i gets key "key"+i, q1 = i as an integer, q3 = "value"+i as a string and q4 = i cast to
    // a byte.
    for (int i = 0; i < 1000; ++i) {
      Put p = new Put(stringHDataType.encode("key" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), integerDataType.encode(i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q3"), stringHDataType.encode("value" + i));
      // The byte cast wraps every 256 values: i = 256 gives 0 and i = 300 gives 44, so q4 values
      // repeat across rows.
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q4"), tinyintHDataType.encode((byte)i));
      htable.put(p);
    }

    htable.flushCommits();
    // The sleep gives the index time to reflect the flushed puts, and the document lookups and
    // queries below depend on that.
    Thread.sleep(5000);

    for (int i = 0; i < 1000; ++i) {
      // The index document id is the row key string under type "default", so each row should be
      // retrievable by "key"+i.
      GetResponse response = clientNode.client().prepareGet(indexName, "default", "key" + i)
          .execute().actionGet();
      Assert.assertTrue(response.getId().equals("key" + i));
    }

    {
      // Match all query
      Scan scan = new Scan();
      QueryBuilder queryBuilder = QueryBuilders.matchAllQuery();
      ResultScanner scanner = htable.getScanner(scan, queryBuilder);
      // A query passed to getScanner is expected to yield this scanner type rather than a plain
      // HBase scanner.
      Assert.assertTrue(scanner instanceof FulltextIndexTotalHitScrollScanner);
      // One call asks for up to 1000 rows, and all 1000 rows written above must match.
      Result[] results = scanner.next(1000);
      Assert.assertTrue(results.length == 1000);
      scanner.close();
    }

    {
      // Match q3: value0
      Scan scan = new Scan();
      // Mapping.getFieldName turns family "f" and qualifier "q3" into the index field name the
      // query targets.
      QueryBuilder queryBuilder = QueryBuilders.termQuery(
          Mapping.getFieldName("f", "q3"), "value0");
      ResultScanner scanner = htable.getScanner(scan, queryBuilder);
      Assert.assertTrue(scanner instanceof FulltextIndexTotalHitScrollScanner);
      Result r = scanner.next();
      Assert.assertTrue(r != null);
      Assert.assertTrue(
          (int)integerDataType.decode(r.getColumnLatest(Bytes.toBytes("f"), Bytes.toBytes("q1")).getValue()) == 0);
      Assert.assertTrue(
          ((String)stringHDataType.decode(r.getColumnLatest(Bytes.toBytes("f"), Bytes.toBytes("q3")).getValue())).equals("value0"));
      tinyintHDataType.decode(r.getColumnLatest(Bytes.toBytes("f"), Bytes.toBytes("q4")).getValue());
      Assert.assertTrue(
          (byte)tinyintHDataType.decode(r.getColumnLatest(Bytes.toBytes("f"), Bytes.toBytes("q4")).getValue()) == 0);
      // A term query matches exactly, so "value10" and "value100" do not match and key0 is the
      // only hit.
      Assert.assertTrue(scanner.next() == null);
      scanner.close();
    }

    {
      // Match q4: 0
      Scan scan = new Scan();
      // Because of the byte wrap, q4 = 0 holds for i = 0, 256, 512 and 768, which gives four
      // matching rows.
      QueryBuilder queryBuilder = QueryBuilders.termQuery(Mapping.getFieldName("f", "q4"), 0);
      ResultScanner scanner = htable.getScanner(scan, queryBuilder);
      Assert.assertTrue(scanner instanceof FulltextIndexTotalHitScrollScanner);
      Result r = scanner.next();
      Assert.assertTrue(r != null);
      int i = (int)integerDataType.decode(r.getColumnLatest(Bytes.toBytes("f"), Bytes.toBytes("q1")).getValue());
      // Any of the four hits may come first, so the test only requires i to be a multiple of 256
      // and checks q3 against that same i.
      Assert.assertTrue(i % 256 == 0);
      Assert.assertTrue(
          ((String)stringHDataType.decode(r.getColumnLatest(Bytes.toBytes("f"), Bytes.toBytes("q3")).getValue())).equals("value" + i));
      Assert.assertTrue(
          (byte)tinyintHDataType.decode(r.getColumnLatest(Bytes.toBytes("f"), Bytes.toBytes("q4")).getValue()) == 0);
      // With four matches, a second result must exist; this differs from the single-hit checks
      // that expect null.
      Assert.assertTrue(scanner.next() != null);
      scanner.close();
    }

    {
      // Match q3: prefix(value)
      Scan scan = new Scan();
      // Every q3 value starts with "value", so the prefix query covers all 1000 rows.
      QueryBuilder queryBuilder = QueryBuilders.prefixQuery(
          Mapping.getFieldName("f", "q3"), "value");
      ResultScanner scanner = htable.getScanner(scan, queryBuilder);
      Assert.assertTrue(scanner instanceof FulltextIndexTotalHitScrollScanner);
      Result[] results = scanner.next(1000);
      Assert.assertTrue(results.length == 1000);
      scanner.close();
    }

    // Modify records in HBase
    for (int i = 0; i < 1000; ++i) {
      // Only q3 is rewritten here, so q1 and q4 keep their first values in HBase.
      Put p = new Put(stringHDataType.encode("key" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q3"), stringHDataType.encode("body" + i));
      htable.put(p);
    }

    htable.flushCommits();
    Thread.sleep(5000);

    {
      // Match q3: value0
      Scan scan = new Scan();
      QueryBuilder queryBuilder = QueryBuilders.termQuery(Mapping.getFieldName("f", "q3"), "value0");
      ResultScanner scanner = htable.getScanner(scan, queryBuilder);
      Assert.assertTrue(scanner instanceof FulltextIndexTotalHitScrollScanner);
      // Searching the index directly confirms that no document still holds "value0", apart from
      // what the scanner returns.
      SearchResponse response = clientNode.client().prepareSearch(indexName)
          .setTypes("default").setQuery(queryBuilder).setSize(1000).execute().actionGet();
      Assert.assertTrue(response.getHits().getTotalHits() == 0);
      Result r = scanner.next();
      Assert.assertTrue(r == null);
      scanner.close();
    }

    {
      // Match q3: prefix(value)
      Scan scan = new Scan();
      QueryBuilder queryBuilder = QueryBuilders.prefixQuery(Mapping.getFieldName("f", "q3"), "value");
      ResultScanner scanner = htable.getScanner(scan, queryBuilder);
      Assert.assertTrue(scanner instanceof FulltextIndexTotalHitScrollScanner);
      Result[] results = scanner.next(1000);
      Assert.assertTrue(results.length == 0);
      scanner.close();
    }

    {
      // Match q3: body0
      Scan scan = new Scan();
      QueryBuilder queryBuilder = QueryBuilders.termQuery(Mapping.getFieldName("f", "q3"), "body0");
      ResultScanner scanner = htable.getScanner(scan, queryBuilder);
      Assert.assertTrue(scanner instanceof FulltextIndexTotalHitScrollScanner);
      Result r = scanner.next();
      Assert.assertTrue(r != null);
      // q1 is still 0 for key0 because the second round of puts left it untouched.
      Assert.assertTrue(
          (int)integerDataType.decode(r.getColumnLatest(Bytes.toBytes("f"), Bytes.toBytes("q1")).getValue()) == 0);
      Assert.assertTrue(
          ((String)stringHDataType.decode(r.getColumnLatest(Bytes.toBytes("f"), Bytes.toBytes("q3")).getValue())).equals("body0"));
      Assert.assertTrue(scanner.next() == null);
      scanner.close();
    }

    {
      // Match q3: prefix(body)
      Scan scan = new Scan();
      QueryBuilder queryBuilder = QueryBuilders.prefixQuery(Mapping.getFieldName("f", "q3"), "body");
      ResultScanner scanner = htable.getScanner(scan, queryBuilder);
      Assert.assertTrue(scanner instanceof FulltextIndexTotalHitScrollScanner);
      Result[] results = scanner.next(1000);
      // All 1000 rewritten q3 values now start with "body".
      Assert.assertTrue(results.length == 1000);
      scanner.close();
    }

    // Delete records in HBase
    for (int i = 0; i < 1000; ++i) {
      // A Delete built from only the row key removes the whole row, so every field of the row
      // should leave the index.
      Delete d = new Delete(stringHDataType.encode("key" + i));
      htable.delete(d);
    }

    htable.flushCommits();
    Thread.sleep(5000);

    {
      // Match q1: 0
      Scan scan = new Scan();
      // Before the deletes, q1 = 0 matched key0; now nothing should match.
      QueryBuilder queryBuilder = QueryBuilders.termQuery(Mapping.getFieldName("f", "q1"), 0);
      ResultScanner scanner = htable.getScanner(scan, queryBuilder);
      Assert.assertTrue(scanner instanceof FulltextIndexTotalHitScrollScanner);
      Result r = scanner.next();
      Assert.assertTrue(r == null);
      scanner.close();
    }

    {
      // Match q3: prefix(body)
      Scan scan = new Scan();
      QueryBuilder queryBuilder = QueryBuilders.prefixQuery(Mapping.getFieldName("f", "q3"), "body");
      ResultScanner scanner = htable.getScanner(scan, queryBuilder);
      Assert.assertTrue(scanner instanceof FulltextIndexTotalHitScrollScanner);
      Result[] results = scanner.next(1000);
      Assert.assertTrue(results.length == 0);
      scanner.close();
    }

    // The table is closed before it is dropped so that its connection is not left open against a
    // deleted table.
    htable.close();
    admin.deleteTable(tableName);
  }

  /**
   * Restricts the scan to eight columns of family "f", one per value type that the check helpers
   * compare.
   */
  private Scan buildScanWithAllType() {
    Scan scan = new Scan();

    scan.addColumn(Bytes.toBytes("f"), Bytes.toBytes("string"));
    scan.addColumn(Bytes.toBytes("f"), Bytes.toBytes("float"));
    scan.addColumn(Bytes.toBytes("f"), Bytes.toBytes("double"));
    scan.addColumn(Bytes.toBytes("f"), Bytes.toBytes("short"));
    scan.addColumn(Bytes.toBytes("f"), Bytes.toBytes("integer"));
    scan.addColumn(Bytes.toBytes("f"), Bytes.toBytes("long"));
    scan.addColumn(Bytes.toBytes("f"), Bytes.toBytes("boolean"));
    scan.addColumn(Bytes.toBytes("f"), Bytes.toBytes("binary"));

    // The attribute key is used as it stands, with the boolean true encoded by Bytes.toBytes as
    // its value.
    scan.setAttribute("_useesasstorage_", Bytes.toBytes(true));
    return scan;
  }

  /**
   * Each expected value is the fixed-width binary form from Bytes.toBytes: 4 bytes for float and
   * int, 8 for double and long, 2 for short and 1 for boolean.
   */
  private void checkResultWithAllType(Result result) {
    Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(Bytes.toBytes("f"),
        Bytes.toBytes("string")).getValue(), Bytes.toBytes("string")));
    Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(Bytes.toBytes("f"),
        Bytes.toBytes("float")).getValue(), Bytes.toBytes(1.01f)));
    Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(Bytes.toBytes("f"),
        Bytes.toBytes("double")).getValue(), Bytes.toBytes(1.001)));
    Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(Bytes.toBytes("f"),
        Bytes.toBytes("short")).getValue(), Bytes.toBytes((short)2)));
    Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(Bytes.toBytes("f"),
        Bytes.toBytes("integer")).getValue(), Bytes.toBytes(3)));
    // 2147483657 is Integer.MAX_VALUE plus 10, so it only fits the 8-byte long encoding.
    Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(Bytes.toBytes("f"),
        Bytes.toBytes("long")).getValue(), Bytes.toBytes(2147483657L)));
    Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(Bytes.toBytes("f"),
        Bytes.toBytes("boolean")).getValue(), Bytes.toBytes(true)));
    // The "binary" column is expected to hold the 8-byte long encoding of 2147483747.
    Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(Bytes.toBytes("f"),
        Bytes.toBytes("binary")).getValue(), Bytes.toBytes(2147483747L)));
  }

  /**
   * Uses the same values as checkResultWithAllType, but each is compared as the UTF-8 bytes of its
   * decimal or text form, such as "1.01" or "true".
   */
  private void checkResultWithAllTypeEncodeAsString(Result result) {
    Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(Bytes.toBytes("f"),
        Bytes.toBytes("string")).getValue(), Bytes.toBytes("string")));
    Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(Bytes.toBytes("f"),
        Bytes.toBytes("float")).getValue(), Bytes.toBytes("1.01")));
    Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(Bytes.toBytes("f"),
        Bytes.toBytes("double")).getValue(), Bytes.toBytes("1.001")));
    Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(Bytes.toBytes("f"),
        Bytes.toBytes("short")).getValue(), Bytes.toBytes("2")));
    Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(Bytes.toBytes("f"),
        Bytes.toBytes("integer")).getValue(), Bytes.toBytes("3")));
    Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(Bytes.toBytes("f"),
        Bytes.toBytes("long")).getValue(), Bytes.toBytes("2147483657")));
    Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(Bytes.toBytes("f"),
        Bytes.toBytes("boolean")).getValue(), Bytes.toBytes("true")));
    Assert.assertTrue(Bytes.equals(result.getColumnLatestCell(Bytes.toBytes("f"),
        Bytes.toBytes("binary")).getValue(), Bytes.toBytes("2147483747")));
  }

  /**
   * Calls next() until it returns null, so every matching row is held in memory at once.
   */
  private List<Result> fetchAllResult(ResultScanner scanner) throws IOException {
    List<Result> results = new ArrayList<>();
    Result result = null;
    while ((result = scanner.next()) != null) {
      results.add(result);
    }
    return results;
  }
}
