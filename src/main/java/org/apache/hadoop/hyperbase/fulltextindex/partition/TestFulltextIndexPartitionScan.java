/*
 * Checks full-text index scans on a table whose index is split into partitions by the integer
 * f:time column, asserting which scanner class getScanner returns, which partition indexes sit
 * behind it and how many rows it yields. The single test creates the table and mapping through
 * admin and writes 1000 rows with time 0 to 999. It then issues queries under different Scan
 * attributes and sort lists. Finally it rewrites every title and body, checks that old terms stop
 * matching while new ones match, and drops the table. The steps run in order, and each query
 * depends on the rows written before it.
 */
package org.apache.hadoop.hyperbase.fulltextindex.partition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hbase.client.AbstractClientScanner;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.datatype.IntegerDataType;
import org.apache.hadoop.hyperbase.datatype.StringHDataType;
import org.apache.hadoop.hyperbase.fulltextindex.TestFulltextIndexBase;
import org.apache.hadoop.hyperbase.fulltextindex.client.CompoundedScanner;
import org.apache.hadoop.hyperbase.fulltextindex.client.FulltextIndexHTable;
import org.apache.hadoop.hyperbase.fulltextindex.client.FulltextIndexScrollScanner;
import org.apache.hadoop.hyperbase.fulltextindex.client.FulltextIndexSortedScanner;
import org.apache.hadoop.hyperbase.fulltextindex.client.FulltextIndexTotalHitScrollScanner;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.schema.HyperbaseTableSchema;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;
import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestFulltextIndexPartitionScan extends TestFulltextIndexBase {
    @Test
    public void testSimpleCase() throws Exception {
        Mapping mapping = new Mapping(tableName.getNameAsString(), true);
        // Title is not_analyzed, so term, match and prefix queries below compare against the whole
        // string, such as "title0", rather than tokens.
        mapping.addField(new Mapping.Field("f", "title")
            .setOptField("type", "string")
            .setOptField("index", "not_analyzed")
            .setOptField("store", "true"));
        // Body is analyzed and not stored in the index, yet the single-row check further down
        // still expects the body column in the returned Result.
        mapping.addField(new Mapping.Field("f1", "body")
            .setOptField("index", "analyzed")
            .setOptField("store", "false"));
        // Time is an integer field, so the range queries and the split below order values
        // numerically: 90 sorts before 100.
        mapping.addField(new Mapping.Field("f", "time")
            .setOptField("type", "integer"));
        List<String> keys = new ArrayList<String>();
        keys.add("100");
        keys.add("200");
        keys.add("300");
        // Three split keys on f:time give four partitions, which the later assertions see as four
        // index names ending in _0 to _3. A range from 10 to 90 stays below the first key and
        // touches one partition, while 10 to 900 crosses all three keys and touches four.
        mapping.setSplit("f", "time", keys);

        HTableDescriptor htd = new HTableDescriptor(tableName);
        htd.addFamily(new HColumnDescriptor("f"));
        htd.addFamily(new HColumnDescriptor("f1"));
        HyperbaseTableSchema schema = new HyperbaseTableSchema(new StringHDataType());
        // Column types here must match the encoders used for the puts: strings for row keys, title
        // and body, and integers for time.
        schema.addColumn(Bytes.toBytes("f"), Bytes.toBytes("title"), new StringHDataType());
        schema.addColumn(Bytes.toBytes("f"), Bytes.toBytes("time"), new IntegerDataType());
        schema.addColumn(Bytes.toBytes("f1"), Bytes.toBytes("body"), new StringHDataType());
        admin.createTable(htd, schema);

        admin.setClientInsert(tableName, false);
        admin.addFulltextIndex(tableName, mapping);

        // The mapping is re-read from table metadata, and the sorted-scan checks later build
        // expected index names from its getElasticIndexName.
        mapping = admin.getTableMetadata(tableName).getFulltextMetadata();
        Assert.assertTrue(mapping != null);

        FulltextIndexHTable htable = new FulltextIndexHTable(node, HConnectionManager
            .createConnection(TEST_UTIL.getConfiguration()), tableName);

        IntegerDataType integerDataType = new IntegerDataType();
        StringHDataType stringHDataType = new StringHDataType();

        // With auto flush off, puts are buffered on the client and reach the table only at
        // flushCommits.
        htable.setAutoFlush(false);
        for (int i = 0; i < 1000; ++i) {
            // Row keys are "insert" plus i, and the update loop later reuses them to overwrite the
            // same rows.
            Put p = new Put(stringHDataType.encode("insert" + i));
            p.add(Bytes.toBytes("f"), Bytes.toBytes("title"), stringHDataType
                .encode("title" + i));
            p.add(Bytes.toBytes("f1"), Bytes.toBytes("body"), stringHDataType
                .encode("body" + i));
            p.add(Bytes.toBytes("f"), Bytes.toBytes("time"), integerDataType
                .encode(i));
            htable.put(p);
        }
        htable.flushCommits();

        // The queries below assert exact counts, so they assume the flushed rows are searchable
        // within this pause.
        Thread.sleep(5000);

        //return all;
        Scan scan = new Scan();
        // With no scan attributes set, a match-all query is served by the total-hit scroll
        // scanner, and a single next(1000) returns all 1000 rows.
        QueryBuilder queryBuilder = QueryBuilders.matchAllQuery();
        ResultScanner scanner = htable.getScanner(scan, queryBuilder);
        Assert.assertTrue(scanner
            instanceof FulltextIndexTotalHitScrollScanner);
        Result[] results = scanner.next(1000);
        Assert.assertTrue(results.length == 1000);
        scanner.close();

        //return one;
        Scan scan1 = new Scan();
        // Only row insert0 has the exact title "title0", so one Result comes back and the second
        // next() must return null.
        QueryBuilder queryBuilder1 = QueryBuilders.termQuery(
            Mapping.getFieldName("f", "title"), "title0");
        ResultScanner scanner1 = htable.getScanner(scan1, queryBuilder1);
        Assert.assertTrue(scanner1 instanceof
            FulltextIndexTotalHitScrollScanner);
        Result r = scanner1.next();
        Assert.assertTrue(r != null);
        Assert.assertTrue(
            stringHDataType.decode(r.getColumnLatest(Bytes.toBytes("f"),
                Bytes.toBytes("title")).getValue()).equals("title0"));
        Assert.assertTrue(
            stringHDataType.decode(r.getColumnLatest(Bytes.toBytes("f1"),
                Bytes.toBytes("body")).getValue()).equals("body0"));
        Assert.assertTrue(scanner1.next() == null);
        scanner1.close();

        //prefix;
        Scan scan2 = new Scan();
        // Every title starts with "title", so the prefix query matches all 1000 rows.
        QueryBuilder queryBuilder2 = QueryBuilders.prefixQuery(
            Mapping.getFieldName("f", "title"), "title");
        ResultScanner scanner2 = htable.getScanner(scan2, queryBuilder2);
        Assert.assertTrue(scanner2 instanceof FulltextIndexTotalHitScrollScanner);
        Result[] results1 = scanner2.next(1000);
        Assert.assertTrue(results1.length == 1000);
        scanner2.close();

        //range and prefix within one index;
        //seqmode;
        Scan scan3 = new Scan();
        // Sequential mode on, scroll on and total hits off make getScanner return a
        // CompoundedScanner that holds one scroll scanner per partition the query touches.
        scan3.setAttribute("_esseqmode_", Bytes.toBytes(true));
        scan3.setAttribute("_usescroll_", Bytes.toBytes(true));
        scan3.setAttribute("_needtotalhits_", Bytes.toBytes(false));
        // Both bounds are inclusive here: times 10 through 90 give 90 - 10 + 1 = 81 rows, all
        // below split key 100, so one sub-scanner and 81 results are expected.
        QueryBuilder qb1 = QueryBuilders.rangeQuery(Mapping.getFieldName("f", "time")).from(10).to(90);
        QueryBuilder qb2 = QueryBuilders.prefixQuery(Mapping.getFieldName("f", "title"), "title");
        BoolQueryBuilder qb = QueryBuilders.boolQuery();
        qb.must(qb1);
        qb.must(qb2);
        ResultScanner scanner3 = htable.getScanner(scan3, qb);
        Assert.assertTrue(scanner3 instanceof CompoundedScanner);
        CompoundedScanner compoundedScanner = (CompoundedScanner) scanner3;
        List<AbstractClientScanner> scanners = compoundedScanner.getScanners();
        Assert.assertTrue(scanners.size() == 1);
        for (AbstractClientScanner scanner11 : scanners) {
            // The cast to Object lets this instanceof compile whatever the static relationship is
            // between AbstractClientScanner and the scroll scanner class.
            Assert.assertTrue((Object) scanner11 instanceof FulltextIndexScrollScanner);
        }
        Result[] results2 = scanner3.next(1000);
        Assert.assertTrue(results2.length == 81);
        scanner3.close();

        //range and prefix
        //seqmode;
        Scan scan7 = new Scan();
        scan7.setAttribute("_esseqmode_", Bytes.toBytes(true));
        scan7.setAttribute("_usescroll_", Bytes.toBytes(true));
        scan7.setAttribute("_needtotalhits_", Bytes.toBytes(false));
        QueryBuilder qb11 = QueryBuilders.rangeQuery(Mapping.getFieldName("f", "time")).from(10).to(90);
        QueryBuilder qb21 = QueryBuilders.prefixQuery(Mapping.getFieldName("f", "title"), "title");
        BoolQueryBuilder qb3 = QueryBuilders.boolQuery();
        qb3.must(qb11);
        qb3.must(qb21);
        // Nesting the range-and-prefix query inside another bool with match_all does not widen
        // partition selection, so the expectations stay at one sub-scanner and 81 rows.
        QueryBuilder qb4 = QueryBuilders.matchAllQuery();
        BoolQueryBuilder qb5 = QueryBuilders.boolQuery();
        qb5.must(qb3);
        qb5.must(qb4);
        ResultScanner scanner4 = htable.getScanner(scan7, qb5);
        Assert.assertTrue(scanner4 instanceof CompoundedScanner);
        CompoundedScanner compoundedScanner1 = (CompoundedScanner) scanner4;
        List<AbstractClientScanner> scanners1 = compoundedScanner1.getScanners();
        Assert.assertTrue(scanners1.size() == 1);
        for (AbstractClientScanner scanner11 : scanners1) {
            Assert.assertTrue((Object) scanner11 instanceof FulltextIndexScrollScanner);
        }
        Result[] results3 = scanner4.next(1000);
        Assert.assertTrue(results3.length == 81);
        scanner4.close();


        //range and prefix with 4 indices;
        //seqmode;
        Scan scan11 = new Scan();
        scan11.setAttribute("_esseqmode_", Bytes.toBytes(true));
        scan11.setAttribute("_usescroll_", Bytes.toBytes(true));
        scan11.setAttribute("_needtotalhits_", Bytes.toBytes(false));
        // Times 10 through 900 give 891 rows and cross all three split keys, so four sub-scanners
        // are expected.
        QueryBuilder qb12 = QueryBuilders.rangeQuery(Mapping.getFieldName("f", "time")).from(10).to(900);
        QueryBuilder qb22 = QueryBuilders.prefixQuery(Mapping.getFieldName("f", "title"), "title");
        BoolQueryBuilder qb31 = QueryBuilders.boolQuery();
        qb31.must(qb12);
        qb31.must(qb22);
        QueryBuilder qb41 = QueryBuilders.matchAllQuery();
        BoolQueryBuilder qb51 = QueryBuilders.boolQuery();
        qb51.must(qb31);
        qb51.must(qb41);
        ResultScanner scanner5 = htable.getScanner(scan11, qb51);
        Assert.assertTrue(scanner5 instanceof CompoundedScanner);
        CompoundedScanner compoundedScanner2 = (CompoundedScanner) scanner5;
        List<AbstractClientScanner> scanners2 = compoundedScanner2.getScanners();
        Assert.assertTrue(scanners2.size() == 4);
        for (AbstractClientScanner scanner11 : scanners2) {
            Assert.assertTrue((Object) scanner11 instanceof FulltextIndexScrollScanner);
        }
        Result[] results4 = scanner5.next(1000);
        Assert.assertTrue(results4.length == 891);
        scanner5.close();


        //range and prefix with 4 indices;
        //collect total count;
        Scan scan15 = new Scan();
        scan15.setAttribute("_esseqmode_", Bytes.toBytes(true));
        scan15.setAttribute("_usescroll_", Bytes.toBytes(true));
        // Asking for total hits switches from a compounded scanner to a single total-hit scroll
        // scanner whose index names cover all four partitions. It returns the same 891 rows.
        scan15.setAttribute("_needtotalhits_", Bytes.toBytes(true));
        QueryBuilder qb13 = QueryBuilders.rangeQuery(Mapping.getFieldName("f", "time")).from(10).to(900);
        QueryBuilder qb23 = QueryBuilders.prefixQuery(Mapping.getFieldName("f", "title"), "title");
        BoolQueryBuilder qb32 = QueryBuilders.boolQuery();
        qb32.must(qb13);
        qb32.must(qb23);
        QueryBuilder qb42 = QueryBuilders.matchAllQuery();
        BoolQueryBuilder qb52 = QueryBuilders.boolQuery();
        qb52.must(qb32);
        qb52.must(qb42);
        ResultScanner scanner6 = htable.getScanner(scan15, qb52);
        Assert.assertTrue(scanner6 instanceof FulltextIndexTotalHitScrollScanner);
        FulltextIndexTotalHitScrollScanner totalHitScrollScanner = (FulltextIndexTotalHitScrollScanner) scanner6;
        String[] indexNames = totalHitScrollScanner.getIndexNames();
        Assert.assertTrue(indexNames.length == 4);
        Result[] results5 = scanner6.next(1000);
        Assert.assertTrue(results5.length == 891);
        scanner6.close();


        //range and prefix with 4 indices;
        //collect with scroll id;
        Scan scan19 = new Scan();
        // With sequential mode off, one scroll scanner queries all four partition indexes together
        // instead of one sub-scanner per partition.
        scan19.setAttribute("_esseqmode_", Bytes.toBytes(false));
        scan19.setAttribute("_usescroll_", Bytes.toBytes(true));
        scan19.setAttribute("_needtotalhits_", Bytes.toBytes(false));
        QueryBuilder qb14 = QueryBuilders.rangeQuery(Mapping.getFieldName("f", "time")).from(10).to(900);
        QueryBuilder qb24 = QueryBuilders.prefixQuery(Mapping.getFieldName("f", "title"), "title");
        BoolQueryBuilder qb33 = QueryBuilders.boolQuery();
        qb33.must(qb14);
        qb33.must(qb24);
        QueryBuilder qb43 = QueryBuilders.matchAllQuery();
        BoolQueryBuilder qb53 = QueryBuilders.boolQuery();
        qb53.must(qb33);
        qb53.must(qb43);
        ResultScanner scanner7 = htable.getScanner(scan19, qb53);
        Assert.assertTrue(scanner7 instanceof FulltextIndexScrollScanner);
        FulltextIndexScrollScanner fulltextIndexScrollScanner = (FulltextIndexScrollScanner) scanner7;
        String[] indexNames1 = fulltextIndexScrollScanner.getIndexNames();
        Assert.assertTrue(indexNames1.length == 4);
        Result[] results6 = scanner7.next(1000);
        Assert.assertTrue(results6.length == 891);
        scanner7.close();

        //range and prefix with 4 indices;
        //collect sorted with scroll id;
        Scan scan23 = new Scan();
        scan23.setAttribute("_esseqmode_", Bytes.toBytes(true));
        scan23.setAttribute("_usescroll_", Bytes.toBytes(true));
        scan23.setAttribute("_needtotalhits_", Bytes.toBytes(false));
        QueryBuilder qb15 = QueryBuilders.rangeQuery(Mapping.getFieldName("f", "time")).from(10).to(900);
        QueryBuilder qb25 = QueryBuilders.prefixQuery(Mapping.getFieldName("f", "title"), "title");
        BoolQueryBuilder qb6 = QueryBuilders.boolQuery();
        qb6.must(qb15);
        qb6.must(qb25);
        // Sorting on the split field itself gives a CompoundedScanner of sorted scanners, one per
        // partition. Reading the partitions in key order then yields globally sorted rows.
        ResultScanner scanner8 = htable.getScanner(scan23, qb6,
            Collections.singletonList(SortBuilders.fieldSort(Mapping.getFieldName("f", "time")).order(SortOrder.ASC)));
        Assert.assertTrue(scanner8 instanceof CompoundedScanner);
        CompoundedScanner compoundedScanner3 = (CompoundedScanner) scanner8;
        List<AbstractClientScanner> scanners3 = compoundedScanner3.getScanners();
        Assert.assertTrue(scanners3.size() == 4);
        // id tracks the expected partition suffix: the sub-scanners must come in index order _0,
        // _1, _2, _3 for an ascending sort.
        int id = 0;
        for (AbstractClientScanner scanner11 : scanners3) {
            Assert.assertTrue((Object) scanner11 instanceof FulltextIndexSortedScanner);
            FulltextIndexSortedScanner fulltextIndexSortedScanner = (FulltextIndexSortedScanner) (Object) scanner11;
            String[] indexNames2 = fulltextIndexSortedScanner.getIndexNames();
            Assert.assertTrue(indexNames2.length == 1);
            // For example, the third sub-scanner (id 2) must read exactly the index named
            // getElasticIndexName() + "_2".
            Assert.assertTrue(indexNames2[0].equals(mapping.getElasticIndexName() + "_" + id));
            ++id;
        }
        Result[] results7 = scanner8.next(1000);
        Assert.assertTrue(results7.length == 891);
        scanner8.close();

        //range and prefix with 4 indices;
        //collect sorted with scroll id;
        Scan scan27 = new Scan();
        scan27.setAttribute("_esseqmode_", Bytes.toBytes(true));
        scan27.setAttribute("_usescroll_", Bytes.toBytes(true));
        scan27.setAttribute("_needtotalhits_", Bytes.toBytes(false));
        QueryBuilder qb16 = QueryBuilders.rangeQuery(Mapping.getFieldName("f", "time")).from(10).to(900);
        QueryBuilder qb26 = QueryBuilders.prefixQuery(Mapping.getFieldName("f", "title"), "title");
        BoolQueryBuilder qb7 = QueryBuilders.boolQuery();
        qb7.must(qb16);
        qb7.must(qb26);
        ResultScanner scanner9 = htable.getScanner(scan27, qb7,
            Collections.singletonList(SortBuilders.fieldSort(Mapping.getFieldName("f", "time")).order(SortOrder.DESC)));
        Assert.assertTrue(scanner9 instanceof CompoundedScanner);
        CompoundedScanner compoundedScanner4 = (CompoundedScanner) scanner9;
        List<AbstractClientScanner> scanners4 = compoundedScanner4.getScanners();
        Assert.assertTrue(scanners4.size() == 4);
        int id1 = 0;
        for (AbstractClientScanner scanner11 : scanners4) {
            Assert.assertTrue((Object) scanner11 instanceof FulltextIndexSortedScanner);
            FulltextIndexSortedScanner fulltextIndexSortedScanner = (FulltextIndexSortedScanner) (Object) scanner11;
            String[] indexNames2 = fulltextIndexSortedScanner.getIndexNames();
            Assert.assertTrue(indexNames2.length == 1);
            // The expression 3 - id1 maps positions 0, 1, 2, 3 to suffixes 3, 2, 1, 0. For
            // example, the first sub-scanner reads _3 and the last reads _0.
            Assert.assertTrue(indexNames2[0].equals(mapping.getElasticIndexName() + "_" + (3 - (id1))));
            ++id1;
        }
        Result[] results8 = scanner9.next(1000);
        Assert.assertTrue(results8.length == 891);
        scanner9.close();

        //range and prefix with 4 indices;
        //collect sorted with scroll id;
        Scan scan31 = new Scan();
        scan31.setAttribute("_esseqmode_", Bytes.toBytes(true));
        scan31.setAttribute("_usescroll_", Bytes.toBytes(true));
        scan31.setAttribute("_needtotalhits_", Bytes.toBytes(false));
        QueryBuilder qb17 = QueryBuilders.rangeQuery(Mapping.getFieldName("f", "time")).from(10).to(900);
        QueryBuilder qb27 = QueryBuilders.prefixQuery(Mapping.getFieldName("f", "title"), "title");
        BoolQueryBuilder qb8 = QueryBuilders.boolQuery();
        qb8.must(qb17);
        qb8.must(qb27);
        ResultScanner scanner10 = htable.getScanner(scan31, qb8,
            Collections.singletonList(SortBuilders.fieldSort(Mapping.getFieldName("f", "title"))));
        Assert.assertTrue(scanner10 instanceof FulltextIndexSortedScanner);
        FulltextIndexSortedScanner fulltextIndexSortedScanner = (FulltextIndexSortedScanner) scanner10;
        String[] indexNames2 = fulltextIndexSortedScanner.getIndexNames();
        Assert.assertTrue(indexNames2.length == 4);
        Result[] results9 = scanner10.next(1000);
        Assert.assertTrue(results9.length == 891);
        scanner10.close();


        //update on title and body fields;
        for (int i = 0; i < 1000; ++i) {
            Put p = new Put(stringHDataType.encode("insert" + i));
            p.add(Bytes.toBytes("f"), Bytes.toBytes("title"), stringHDataType
                .encode("funnytitle" + i));
            p.add(Bytes.toBytes("f1"), Bytes.toBytes("body"), stringHDataType
                .encode("funnybody" + i));
            htable.put(p);
        }
        htable.flushCommits();

        // As with the first load, the assertions that follow assume the rewritten rows are
        // searchable after this pause.
        Thread.sleep(5000);

        Scan scan35 = new Scan();
        // The title "title0" is now "funnytitle0", and the field is not analyzed, so no row
        // matches and the first next() returns null.
        QueryBuilder queryBuilder3 = QueryBuilders.matchQuery(Mapping.getFieldName("f", "title"), "title0");
        ResultScanner scanner11 = htable.getScanner(scan35, queryBuilder3);
        Assert.assertTrue(scanner11 instanceof
            FulltextIndexTotalHitScrollScanner);
        Result r1 = scanner11.next();
        Assert.assertTrue(r1 == null);
        scanner11.close();

        Scan scan36 = new Scan();
        // The new titles begin with "funny", not "title", so the old prefix query now returns an
        // empty array instead of 1000 rows.
        QueryBuilder queryBuilder4 = QueryBuilders.prefixQuery(
            Mapping.getFieldName("f", "title"), "title");
        ResultScanner scanner12 = htable.getScanner(scan36, queryBuilder4);
        Assert.assertTrue(scanner12 instanceof FulltextIndexTotalHitScrollScanner);
        Result[] results10 = scanner12.next(1000);
        Assert.assertTrue(results10.length == 0);
        scanner12.close();


        Scan scan37 = new Scan();
        // The exact new title matches only row insert0, and both rewritten columns must carry the
        // new values.
        QueryBuilder queryBuilder5 = QueryBuilders.matchQuery(Mapping.getFieldName("f", "title"), "funnytitle0");
        ResultScanner scanner13 = htable.getScanner(scan37, queryBuilder5);
        Assert.assertTrue(scanner13 instanceof
            FulltextIndexTotalHitScrollScanner);
        Result r2 = scanner13.next();
        Assert.assertTrue(r2 != null);
        Assert.assertTrue(
            stringHDataType.decode(r2.getColumnLatest(Bytes.toBytes("f"),
                Bytes.toBytes("title")).getValue()).equals("funnytitle0"));
        Assert.assertTrue(
            stringHDataType.decode(r2.getColumnLatest(Bytes.toBytes("f1"),
                Bytes.toBytes("body")).getValue()).equals("funnybody0"));
        Assert.assertTrue(scanner13.next() == null);
        scanner13.close();

        Scan scan38 = new Scan();
        // Every rewritten title starts with "funnytitle", so all 1000 rows match again.
        QueryBuilder queryBuilder6 = QueryBuilders.prefixQuery(
            Mapping.getFieldName("f", "title"), "funnytitle");
        ResultScanner scanner14 = htable.getScanner(scan38, queryBuilder6);
        Assert.assertTrue(scanner14 instanceof FulltextIndexTotalHitScrollScanner);
        Result[] results11 = scanner14.next(1000);
        Assert.assertTrue(results11.length == 1000);
        scanner14.close();
        // The table handle is closed before deleteTable drops the table the test created.
        htable.close();

        admin.deleteTable(tableName);
    }
}
