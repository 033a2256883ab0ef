/*
 * Checks range partitioning of a table's full-text index across several Elasticsearch indices. A
 * Mapping splits the index on the integer column f:time at 100, 200 and 300, and then the table,
 * its typed schema and the index are created. splitFulltextIndexPartition is called three times.
 * After each call the test reloads the stored mapping and checks how many index names it lists,
 * which index getIndexName picks for sample time values, which partition is the max, and that each
 * listed index exists in the cluster. At the end the full-text index is dropped, and every one of
 * those indices must be gone.
 */
package org.apache.hadoop.hyperbase.fulltextindex.partition;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.fulltextindex.TestFulltextIndexBase;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.client.IndicesAdminClient;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestFulltextIndexAddPartition extends TestFulltextIndexBase {

  @Test
  public void testAddPartitionIndex() throws Exception {
    Mapping mapping = new Mapping(tableName.getNameAsString(), true);
    mapping.addField(new Mapping.Field("f", "title").setOptField("type", "string")
        .setOptField("index", "not_analyzed").setOptField("store", "true"));
    mapping.addField(new Mapping.Field("f1", "body").setOptField("index", "analyzed")
        .setOptField("store", "false"));
    // f:time is the column the split keys below apply to, and its integer type matches the
    // IntegerDataType-encoded values passed to getIndexName.
    mapping.addField(new Mapping.Field("f", "time").setOptField("type", "integer"));
    List<String> keys = new ArrayList<String>();
    keys.add("100");
    keys.add("200");
    keys.add("300");
    // Three boundary keys give four ranges: below 100, 100 to 200, 200 to 300, and 300 and up.
    mapping.setSplit("f", "time", keys);

    HTableDescriptor htd = new HTableDescriptor(tableName);
    htd.addFamily(new HColumnDescriptor("f"));
    htd.addFamily(new HColumnDescriptor("f1"));
    // The row key type and the column types must match the encoders used by the puts below.
    HyperbaseTableSchema schema = new HyperbaseTableSchema(new StringHDataType());
    schema.addColumn(Bytes.toBytes("f"), Bytes.toBytes("title"), new StringHDataType());
    schema.addColumn(Bytes.toBytes("f"), Bytes.toBytes("time"), new IntegerDataType());
    schema.addColumn(Bytes.toBytes("f1"), Bytes.toBytes("body"), new StringHDataType());
    admin.createTable(htd, schema);
    admin.setClientInsert(tableName, false);
    admin.addFulltextIndex(tableName, mapping);

    Thread.sleep(3 * 1000);
    // not split
    admin.splitFulltextIndexPartition(tableName, true);
    Mapping metadata = admin.getTableMetadata(tableName).getFulltextMetadata();
    Assert.assertTrue(metadata.equals(mapping));
    Assert.assertTrue(metadata.getAllElasticIndexName().size() == 5);

    IntegerDataType integerDataType = new IntegerDataType();
    StringHDataType stringHDataType = new StringHDataType();
    HTable table = new HTable(TEST_UTIL.getConfiguration(), tableName);
    table.setAutoFlush(false);
    // Rows 0 to 999 carry time values from 0 to 999, so they fall into all four ranges.
    for (int i = 0; i < 1000; i++) {
      Put p = new Put(stringHDataType.encode("row" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("title"), stringHDataType.encode("title" + i));
      p.add(Bytes.toBytes("f1"), Bytes.toBytes("body"), stringHDataType.encode("body" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("time"), integerDataType.encode(Integer.valueOf(i)));
      table.put(p);
    }
    // Rows 1000 to 1099 carry no f:time at all.
    for (int i = 1000; i < 1100; i++) {
      Put p = new Put(stringHDataType.encode("row" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("title"), stringHDataType.encode("title" + i));
      p.add(Bytes.toBytes("f1"), Bytes.toBytes("body"), stringHDataType.encode("body" + i));
      table.put(p);
    }
    table.flushCommits();
    table.close();

    Thread.sleep(3 * 1000);
    metadata = admin.getTableMetadata(tableName).getFulltextMetadata();
    Assert.assertTrue(metadata.equals(mapping));
    Assert.assertTrue(metadata.getAllElasticIndexName().size() == 5);
    
    // 80 lies below the first key 100, so it maps to _0. In the same way 180 maps to _1, 280 to
    // _2, and 380, being at or above 300, maps to _3, the top range.
    String indexName = metadata.getIndexName(integerDataType.encode(80));
    Assert.assertTrue(indexName.equals(metadata.getElasticIndexName() + "_0"));

    indexName = metadata.getIndexName(integerDataType.encode(180));
    Assert.assertTrue(indexName.equals(metadata.getElasticIndexName() + "_1"));

    indexName = metadata.getIndexName(integerDataType.encode(280));
    Assert.assertTrue(indexName.equals(metadata.getElasticIndexName() + "_2"));

    indexName = metadata.getIndexName(integerDataType.encode(380));
    Assert.assertTrue(indexName.equals(metadata.getElasticIndexName() + "_3"));

    Assert.assertTrue(metadata.getMaxPartitionName().equals(metadata.getElasticIndexName() + "_3"));

    indexName = metadata.getElasticIndexName();
    // A null partition value resolves to the base index name, which has no suffix.
    Assert.assertTrue(indexName.equals(metadata.getIndexName(null)));

    for (String name : metadata.getAllElasticIndexName()) {
      // Each listed name, including the base name, must exist as a real index in the cluster.
      IndicesAdminClient client = node.client().admin().indices();
      IndicesExistsResponse response = client.prepareExists(name).execute().actionGet();
      Assert.assertTrue(response.isExists());
    }

    // split max
    admin.splitFulltextIndexPartition(tableName, true);
    metadata = admin.getTableMetadata(tableName).getFulltextMetadata();
    Assert.assertTrue(metadata.equals(mapping));
    // The stored mapping still equals the local one, even though partitions have been added.
    Assert.assertTrue(metadata.getAllElasticIndexName().size() == 6);

    indexName = metadata.getIndexName(integerDataType.encode(80));
    Assert.assertTrue(indexName.equals(metadata.getElasticIndexName() + "_0"));

    indexName = metadata.getIndexName(integerDataType.encode(180));
    Assert.assertTrue(indexName.equals(metadata.getElasticIndexName() + "_1"));

    indexName = metadata.getIndexName(integerDataType.encode(280));
    Assert.assertTrue(indexName.equals(metadata.getElasticIndexName() + "_2"));

    indexName = metadata.getIndexName(integerDataType.encode(380));
    Assert.assertTrue(indexName.equals(metadata.getElasticIndexName() + "_3"));

    indexName = metadata.getIndexName(integerDataType.encode(1100));
    Assert.assertTrue(indexName.equals(metadata.getElasticIndexName() + "_4"));

    Assert.assertTrue(metadata.getMaxPartitionName().equals(metadata.getElasticIndexName() + "_4"));

    indexName = metadata.getElasticIndexName();
    Assert.assertTrue(indexName.equals(metadata.getIndexName(null)));

    for (String name : metadata.getAllElasticIndexName()) {
      IndicesAdminClient client = node.client().admin().indices();
      IndicesExistsResponse response = client.prepareExists(name).execute().actionGet();
      Assert.assertTrue(response.isExists());
    }

    // split min
    admin.splitFulltextIndexPartition(tableName, false);
    metadata = admin.getTableMetadata(tableName).getFulltextMetadata();
    Assert.assertTrue(metadata.equals(mapping));
    Assert.assertTrue(metadata.getAllElasticIndexName().size() == 7);

    indexName = metadata.getIndexName(integerDataType.encode(-10));
    Assert.assertTrue(indexName.equals(metadata.getElasticIndexName() + "_5"));

    indexName = metadata.getIndexName(integerDataType.encode(80));
    Assert.assertTrue(indexName.equals(metadata.getElasticIndexName() + "_0"));

    indexName = metadata.getIndexName(integerDataType.encode(180));
    Assert.assertTrue(indexName.equals(metadata.getElasticIndexName() + "_1"));

    indexName = metadata.getIndexName(integerDataType.encode(280));
    Assert.assertTrue(indexName.equals(metadata.getElasticIndexName() + "_2"));

    indexName = metadata.getIndexName(integerDataType.encode(380));
    Assert.assertTrue(indexName.equals(metadata.getElasticIndexName() + "_3"));

    indexName = metadata.getIndexName(integerDataType.encode(1100));
    Assert.assertTrue(indexName.equals(metadata.getElasticIndexName() + "_4"));

    // Splitting at the low end leaves the max partition at _4.
    Assert.assertTrue(metadata.getMaxPartitionName().equals(metadata.getElasticIndexName() + "_4"));

    indexName = metadata.getElasticIndexName();
    Assert.assertTrue(indexName.equals(metadata.getIndexName(null)));

    for (String name : metadata.getAllElasticIndexName()) {
      IndicesAdminClient client = node.client().admin().indices();
      IndicesExistsResponse response = client.prepareExists(name).execute().actionGet();
      Assert.assertTrue(response.isExists());
    }

    admin.deleteFulltextIndex(tableName);
    Thread.sleep(3 * 1000);
    // metadata was read before deleteFulltextIndex, so this loop still holds all seven names and
    // checks that each one has been removed after the three-second wait.
    for (String name : metadata.getAllElasticIndexName()) {
      IndicesAdminClient client = node.client().admin().indices();
      IndicesExistsResponse response = client.prepareExists(name).execute().actionGet();
      Assert.assertFalse(response.isExists());
    }
    // The table is dropped only after the index check, so a failed assertion leaves the table in
    // place.
    admin.deleteTable(tableName);
  }

}
