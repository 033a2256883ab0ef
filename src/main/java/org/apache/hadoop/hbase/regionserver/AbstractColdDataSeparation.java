/*
 * Shared base for cold-data separation tests that run against a mini cluster, which subclasses
 * start into the static testUtil and conf. Before each test it opens a connection and admin and
 * derives tableName and clonedTableName from the test method name; after each test it drops
 * tableName if present and closes both. Tests build tables with cold boundaries through the
 * createTable variants, count rows with scan, and use the wait helpers and store getters to
 * inspect region stores, which expect the table to have one or two regions.
 */
package org.apache.hadoop.hbase.regionserver;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.AbstractTestHotCold;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.MobCompactPartitionPolicy;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.snapshot.SnapshotTestingUtils;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;

public class AbstractColdDataSeparation extends AbstractTestHotCold {

    /**
     * Static and set by each subclass's class setup; setUp reads its configuration, so it must be
     * set before any test runs.
     */
    protected static HBaseTestingUtility testUtil;
    protected static Configuration conf;
    protected static final byte[] FAMILY = Bytes.toBytes("f1");
    protected static final byte[] FAMILY2 = Bytes.toBytes("f2");
    protected static final byte[] QUALIFIER = Bytes.toBytes("col1");
    protected static final byte[] VALUE = Bytes.toBytes("v1");
    protected Connection conn;
    protected Admin admin;
    @Rule
    public TestName testName = new TestName();
    protected TableName tableName;
    protected TableName clonedTableName;


    @Before
    public void setUp() throws Exception {
        conn = ConnectionFactory.createConnection(testUtil.getConfiguration());
        admin = conn.getAdmin();
        String methodName = testName.getMethodName();
        // Drops the last three characters of the method name, so a method testFooBar yields table
        // testFoo and clone testFooclone; names shorter than three characters make substring
        // throw.
        String tableNameStr = methodName.substring(0, methodName.length() - 3);
        this.tableName = TableName.valueOf(tableNameStr);
        this.clonedTableName = TableName.valueOf(tableNameStr + "clone");
    }

    @After
    public void tearDown() throws Exception {
        try {
            // Nothing to drop when the test never created the table; the finally block still
            // closes the admin and connection.
            if (!admin.tableExists(tableName)) {
                return;
            }
            // HBase deletes only disabled tables, so an enabled table is disabled first.
            if (!admin.isTableDisabled(tableName)) {
                admin.disableTable(tableName);
            }
            admin.deleteTable(tableName);
        } finally {
            // The nested finally closes the connection even if closing the admin throws.
            try {
                admin.close();
            } finally {
                conn.close();
            }
        }
    }

    protected void waitForCompactionAndShipping() throws InterruptedException {
        SnapshotTestingUtils.waitForCompactionToFinish(testUtil, tableName);
        // The fixed 2 s pause precedes the first read of the shipping flag; after that the loop
        // polls once a second with no time limit.
        Thread.sleep(2000);
        HStore hStore = getStore();
        while (hStore.isColdDataShippingInProgress()) {
            Thread.sleep(1000);
        }
    }

    protected void waitForCompactionAndShippingForSplitStores() throws InterruptedException {
        SnapshotTestingUtils.waitForCompactionToFinish(testUtil, tableName);
        Thread.sleep(2000);
        Pair<HStore, HStore> hStorePair = getSplitStores();
        // Waits until neither half of a split has shipping in progress, with the same fixed pause
        // and unbounded polling as the single-store wait.
        while (hStorePair.getFirst().isColdDataShippingInProgress() || hStorePair.getSecond().isColdDataShippingInProgress()) {
            Thread.sleep(1000);
        }
    }

    protected HStore getStore() {
        List<HRegion> regions = testUtil.getHBaseCluster().getRegions(tableName);
        Assert.assertEquals(1, regions.size());
        // Asserts one region and returns its first store, which for the single-family tables built
        // here is FAMILY.
        return (HStore) regions.get(0).getStores().get(0);
    }

    protected Pair<HStore, HStore> getSplitStores() {
        List<HRegion> regions = testUtil.getHBaseCluster().getRegions(tableName);
        Assert.assertEquals(2, regions.size());
        HRegion hRegion1 = regions.get(0);
        HRegion hRegion2 = regions.get(1);

        // The region with a non-empty end key comes first
        if (hRegion1.getRegionInfo().getEndKey().length > 0) {
            return new Pair<>((HStore) hRegion1.getStores().get(0), (HStore) hRegion2.getStores().get(0));
        } else {
            return new Pair<>((HStore) hRegion2.getStores().get(0), (HStore) hRegion1.getStores().get(0));
        }
    }

    protected HStore getClonedStore() {
        List<HRegion> regions = testUtil.getHBaseCluster().getRegions(clonedTableName);
        Assert.assertEquals(1, regions.size());
        return (HStore) regions.get(0).getStores().get(0);
    }

    protected Table createTable(TableName tableName, String coldBoundary) throws IOException {
        // An empty coprocessor name is blank, so no coprocessor is set.
        return createTable(tableName, coldBoundary, "");
    }

    protected Table createTable(TableName tableName, String coldBoundary, String cpClassName) throws IOException {
        TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(tableName);
        ColumnFamilyDescriptorBuilder cfDescBuilder = ColumnFamilyDescriptorBuilder.newBuilder(FAMILY);
        // A null boundary leaves the family without a cold boundary.
        if (coldBoundary != null) {
            cfDescBuilder.setColdBoundary(coldBoundary);
        }
        if (!StringUtils.isBlank(cpClassName)) {
            builder.setCoprocessor(cpClassName);
        }
        builder.setColumnFamily(cfDescBuilder.build());
        return testUtil.createTable(builder.build(), null);
    }

    protected Table createTableWithMultipleColumnFamilies(TableName tableName,
                                                          String coldBoundary1, String coldBoundary2) throws IOException {
        TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(tableName);
        ColumnFamilyDescriptorBuilder cfDescBuilder1 = ColumnFamilyDescriptorBuilder.newBuilder(FAMILY);
        if (coldBoundary1 != null) {
            cfDescBuilder1.setColdBoundary(coldBoundary1);
        }
        ColumnFamilyDescriptorBuilder cfDescBuilder2 = ColumnFamilyDescriptorBuilder.newBuilder(FAMILY2);
        if (coldBoundary2 != null) {
            cfDescBuilder2.setColdBoundary(coldBoundary2);
        }
        // Each family gets its own boundary; null for either leaves that family without one.
        builder.setColumnFamilies(ImmutableList.of(cfDescBuilder1.build(), cfDescBuilder2.build()));
        return testUtil.createTable(builder.build(), null);
    }

    protected Table createMobTable(TableName tableName, String coldBoundary) throws IOException {
        TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(tableName);
        ColumnFamilyDescriptorBuilder cfDescBuilder = ColumnFamilyDescriptorBuilder.newBuilder(FAMILY);
        cfDescBuilder.setMobEnabled(true);
        // Mob is enabled with a threshold of 5, and unlike createTable the cold boundary is set
        // without a null check.
        cfDescBuilder.setMobThreshold(5);
        cfDescBuilder.setMobCompactPartitionPolicy(MobCompactPartitionPolicy.WEEKLY);
        cfDescBuilder.setColdBoundary(coldBoundary);
        builder.setColumnFamily(cfDescBuilder.build());
        return testUtil.createTable(builder.build(), null);
    }

    protected int scan(Table table, boolean isHotOnly) throws IOException {
        Scan scan = new Scan();
        int rowCount = 0;
        if (isHotOnly) {
            // The HOT_ONLY attribute carries a boolean true; with isHotOnly false no attribute is
            // set.
            scan.setAttribute("HOT_ONLY", Bytes.toBytes(true));
        }
        // Each Result is one row, so the count is rows returned, not cells.
        for (Result ignored : table.getScanner(scan)) {
            rowCount++;
        }
        return rowCount;
    }

    protected Table createTable(TableName tableName, String coldBoundary, byte[][] splitRows) throws IOException {
        TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(tableName);
        ColumnFamilyDescriptorBuilder cfDescBuilder = ColumnFamilyDescriptorBuilder.newBuilder(FAMILY);
        cfDescBuilder.setColdBoundary(coldBoundary);
        builder.setColumnFamily(cfDescBuilder.build());
        // n split rows produce n + 1 regions; the boundary is again set without a null check.
        return testUtil.createTable(builder.build(), splitRows);
    }
}
