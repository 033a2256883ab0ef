/*
 * Checks that a table's full-text index follows writes to the table: rows are written through an
 * HTable, and then the matching Elasticsearch documents are fetched by row key.
 * testIndexWithUpdate creates the table with createTable(true), writes and rewrites two sets of
 * rows in batches, then deletes them all, and after each flush it sleeps five seconds before
 * reading the index. testIndexWithoutUpdate creates the table with createTable(false) and expects
 * each put and each column delete to throw. Both tests use the table name, admin and Elasticsearch
 * client fields from TestFulltextIndexBase, and each drops its table at the end.
 */
package org.apache.hadoop.hyperbase.fulltextindex.coprocessor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.fulltextindex.TestFulltextIndexBase;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.elasticsearch.action.get.GetResponse;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.index.query.QueryBuilders;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestFulltextIndexRegionCp extends TestFulltextIndexBase {
  static final Log LOG = LogFactory.getLog(TestFulltextIndexRegionCp.class);
  
  @Test
  public void testIndexWithUpdate() throws Exception {
    createTable(true);
    Mapping mapping = admin.getTableMetadata(tableName).getFulltextMetadata();
    Assert.assertTrue(mapping != null);
    String indexName = mapping.getElasticIndexName();
    HTable table = new HTable(TEST_UTIL.getConfiguration(), tableName);
    // With auto-flush off, puts are buffered on the client and only reach the server at
    // flushCommits, so each batch below is sent in one go.
    table.setAutoFlush(false);
    
    // full update
    IntegerDataType integerDataType = new IntegerDataType();
    StringHDataType stringHDataType = new StringHDataType();
    // Writes rows key0 to key999, each with q1 set to the integer i and q3 set to the string
    // "value" + i.
    for (int i = 0; i < 1000; i++) {
      Put p = new Put(stringHDataType.encode("key" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), integerDataType.encode(Integer.valueOf(i)));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q3"), stringHDataType.encode("value" + i));
      table.put(p);
    }
    table.flushCommits();
    Thread.sleep(5 * 1000);

    // Only the first ten documents are read back. The document id is the decoded row key and
    // fields are named family:qualifier, so row key3 gives id "key3", f:q1 3 and f:q3 "value3".
    for (int i = 0; i < 10; i++) {
      GetResponse response = clientNode.client()
          .prepareGet(indexName, "default", "key" + i).execute().actionGet();
      Assert.assertTrue(response.getId().equals("key" + i));
      Assert.assertEquals(Integer.parseInt(response.getSource().get("f:q1").toString()), i);
      Assert.assertTrue(response.getSource().get("f:q3").toString().equals("value" + i));
    }
    
    // partial update
    for (int i = 0; i < 1000; i++) {
      // These rows carry only q3, so their documents must have no f:q1 field, as checked below.
      Put p = new Put(stringHDataType.encode("partialkey" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q3"), stringHDataType.encode("value" + i));
      table.put(p);
    }
    table.flushCommits();
    Thread.sleep(5 * 1000);
    
    for (int i = 0; i < 10; i++) {
      GetResponse response = clientNode.client()
          .prepareGet(indexName, "default", "partialkey" + i).execute().actionGet();
      Assert.assertTrue(response.getId().equals("partialkey" + i));
      Assert.assertTrue(response.getSource().get("f:q1") == null);
      Assert.assertTrue(response.getSource().get("f:q3").toString().equals("value" + i));
    }
    
    // full update
    for (int i = 0; i < 1000; i++) {
      Put p = new Put(stringHDataType.encode("key" + i));
      // Rewrites the same key rows with negated values, so key3 becomes q1 -3 and q3 "body3". The
      // checks below then show that the documents were replaced rather than left with the first
      // values.
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), integerDataType.encode(Integer.valueOf(0 - i)));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q3"), stringHDataType.encode("body" + i));
      table.put(p);
    }
    table.flushCommits();
    Thread.sleep(5 * 1000);

    for (int i = 0; i < 10; i++) {
      GetResponse response = clientNode.client()
          .prepareGet(indexName, "default", "key" + i).execute().actionGet();
      Assert.assertTrue(response.getId().equals("key" + i));
      Assert.assertEquals(Integer.parseInt(response.getSource().get("f:q1").toString()), 0 - i);
      Assert.assertTrue(response.getSource().get("f:q3").toString().equals("body" + i));
    }
    
    // partial update
    for (int i = 0; i < 1000; i++) {
      Put p = new Put(stringHDataType.encode("partialkey" + i));
      // This put adds only q1 to rows that already hold q3. The check below still expects f:q3 to
      // be "value" + i, so the document must reflect the whole row and not just the cells in this
      // put.
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), integerDataType.encode(Integer.valueOf(i)));
      table.put(p);
    }
    table.flushCommits();
    Thread.sleep(5 * 1000);
    
    for (int i = 0; i < 10; i++) {
      GetResponse response = clientNode.client()
          .prepareGet(indexName, "default", "partialkey" + i).execute().actionGet();
      Assert.assertTrue(response.getId().equals("partialkey" + i));
      Assert.assertEquals(Integer.parseInt(response.getSource().get("f:q1").toString()), i);
      Assert.assertTrue(response.getSource().get("f:q3").toString().equals("value" + i));
    }
    
    // full delete
    for (int i = 0; i < 1000; i++) {
      // key rows are deleted one call at a time, while partialkey rows go as one list below, so
      // both delete paths are exercised.
      Delete d = new Delete(stringHDataType.encode("key" + i));
      table.delete(d);
    }
    
    // partial delete
    List<Delete> deletes = new ArrayList<Delete>();
    for (int i = 0; i < 1000; i++) {
      Delete d = new Delete(stringHDataType.encode("partialkey" + i));
      deletes.add(d);
    }
    table.delete(deletes);
    table.flushCommits();
    table.close();
    Thread.sleep(5 * 1000);

    // getTotalHits counts every match regardless of setSize, so zero means no document from either
    // row set is left in the index.
    SearchResponse response = clientNode.client().prepareSearch(indexName)
        .setTypes("default").setQuery(QueryBuilders.matchAllQuery()).setSize(1000)
        .execute().actionGet();
    Assert.assertTrue(response.getHits().getTotalHits() == 0);
    admin.deleteTable(tableName);
  }
  
  @Test
  public void testIndexWithoutUpdate() throws Exception {
    // Here the table is created with createTable(false), and every write below, apart from the
    // final row delete, is expected to fail.
    createTable(false);
    HTable table = new HTable(TEST_UTIL.getConfiguration(), tableName);
    IntegerDataType integerDataType = new IntegerDataType();
    StringHDataType stringHDataType = new StringHDataType();

    // full insert
    table.setAutoFlush(true);
    // Auto-flush is on, so each put reaches the server inside its try and any server-side error is
    // raised there. If no exception is thrown, Assert.assertTrue(false) raises an AssertionError,
    // which is an Error and so is not caught by catch (Exception).
    Put p = new Put(stringHDataType.encode("key"));
    p.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), integerDataType.encode(Integer.valueOf(0)));
    p.add(Bytes.toBytes("f"), Bytes.toBytes("q3"), stringHDataType.encode("value"));
    try {
      table.put(p);
      Assert.assertTrue(false);
    } catch (Exception e) {
      Assert.assertFalse(false);
    }
    
    // not full column insert
    Put p1 = new Put(stringHDataType.encode("partialkey"));
    // The row carries q1 alone, without q3.
    p1.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), integerDataType.encode(Integer.valueOf(10)));
    try {
      table.put(p1);
      Assert.assertTrue(false);
    } catch (Exception e) {
      LOG.info("parital insert will fail.");
      Assert.assertFalse(false);
    }
    
    // update
    Put p2 = new Put(stringHDataType.encode("key"));
    // The same row key as the first insert, again with both columns.
    p2.add(Bytes.toBytes("f"), Bytes.toBytes("q1"), integerDataType.encode(Integer.valueOf(10)));
    p2.add(Bytes.toBytes("f"), Bytes.toBytes("q3"), stringHDataType.encode("body"));
    try {
      table.put(p2);
      Assert.assertTrue(false);
    } catch (Exception e) {
      Assert.assertFalse(false);
    }

    // delete last column
    Delete d = new Delete(stringHDataType.encode("key"));
    // deleteColumn removes only the latest version of each of the two cells.
    d.deleteColumn(Bytes.toBytes("f"), Bytes.toBytes("q1"));
    d.deleteColumn(Bytes.toBytes("f"), Bytes.toBytes("q3"));
    try {
      table.delete(d);
      Assert.assertTrue(false);
    } catch (Exception e) {
      LOG.info("parital delete will fail.");
      Assert.assertFalse(false);
    }
    
    // delete part of column
    Delete d1 = new Delete(stringHDataType.encode("key"));
    // deleteColumns removes every version of q1 but leaves q3.
    d1.deleteColumns(Bytes.toBytes("f"), Bytes.toBytes("q1"));
    try {
      table.delete(d1);
      Assert.assertTrue(false);
    } catch (Exception e) {
      LOG.info("parital delete will fail.");
      Assert.assertFalse(false);
    }
    
    // The whole-row delete is not wrapped in a try, so an exception from it fails the test before
    // the table is dropped.
    Delete d2 = new Delete(stringHDataType.encode("key"));
    table.delete(d2);
    table.close();
    admin.deleteTable(tableName);
  }
}
