/*
 * Keeps one row per lightweight snapshot in the hbase:snapshot table, keyed "table|snapshot", with
 * info columns for TTL, creation time, table and name, and pairs each row with an HDFS snapshot of
 * the table directory. The constructor reads the feature switch and builds the cleaner. start()
 * must then run: it opens a connection, submits table creation when needed, schedules the cleaner
 * and sets enabled, because every meta-table write checks enabled first. Create, delete and update
 * each take an in-process lock on the row key, so the same snapshot is not touched by two of them,
 * or by the cleaner, at once. These three operations log failures and return -1 or return nothing
 * instead of throwing.
 */
package org.apache.hadoop.hbase.master.snapshot;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.MetaTableAccessor;
import org.apache.hadoop.hbase.NamespaceDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.master.MasterFileSystem;
import org.apache.hadoop.hbase.master.MasterServices;
import org.apache.hadoop.hbase.master.TableNamespaceManager;
import org.apache.hadoop.hbase.master.cleaner.LightWeightSnapshotCleaner;
import org.apache.hadoop.hbase.master.procedure.ProcedurePrepareLatch;
import org.apache.hadoop.hbase.protobuf.generated.HBaseProtos;
import org.apache.hadoop.hbase.regionserver.BloomType;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.hbase.util.EnvironmentEdgeManager;
import org.apache.hadoop.hbase.util.NonceKey;
import org.apache.hadoop.hdfs.DistributedFileSystem;

/**
 * LightWeightSnapshotManager is responsible for manipulating meta data of
 * lightWeight. It include create, update and delete snapshot.
 *
 */
public class LightWeightSnapshotManager {
  private static final Log LOG = LogFactory.getLog(LightWeightSnapshotManager.class);

  public static final byte[] SNAPSHOT_META_NAMESPACE = Bytes.toBytes("hbase");
  public static final byte[] SNAPSHOT_META_TABLE     = Bytes.toBytes("snapshot");
  public static final TableName SNAPSHOT_META_TABLE_NAME = TableName.valueOf(SNAPSHOT_META_NAMESPACE, SNAPSHOT_META_TABLE);
  /**
   * Every meta row uses the single family info with the four qualifiers below.
   */
  public static final byte[] SNAPSHOP_FAMILY_INFO     =  Bytes.toBytes("info");
  public static final byte[] SNAPSHOP_QUALIFY_TTL     =  Bytes.toBytes("ttl");
  public static final byte[] SNAPSHOP_QUALIFY_TABLE  =  Bytes.toBytes("table");
  public static final byte[] SNAPSHOP_QUALIFY_NAME  =  Bytes.toBytes("name");
  public static final byte[] SNAPSHOP_QUALIFY_CREATETIME     =  Bytes.toBytes("createTime");
  //used to generate the rowkey in snapshot meta table.
  public static final String TABLE_SNAPSHOT_DELIMITER = "|";

  //used to clear expired snapshot
  public LightWeightSnapshotCleaner snapshotCleaner;

  private final MasterServices masterServices;
  private final TableNamespaceManager namespaceManager;
  /**
   * Set at the end of start(), after the connection field is filled. The private meta-table
   * writers check it, and doPut and doDelete then use that field directly.
   */
  private boolean enabled = false;


  //this manager needs a connection to access hbase;
  private Connection connection;

  private final MasterFileSystem fileSystemManager;
  /**
   * Milliseconds spent polling for a row lock, read from
   * hbase.lightweight.snapshotmanager.rowlock.timeout, default 10000.
   */
  private final long maxTimeout;
  //the snapshot ttl feature switch.
  private final boolean lightWeightSnapshotManagerEnable;
  //ttl snapshot rowlocks
  private HashSet<String> rowlocks = new HashSet<String>();

  public LightWeightSnapshotManager(MasterServices masterServices,
      TableNamespaceManager namespaceManager,MasterFileSystem fileSystemManager) throws IOException {
    this.masterServices  = masterServices;
    this.namespaceManager = namespaceManager;
    this.fileSystemManager = fileSystemManager;
    this.lightWeightSnapshotManagerEnable = isLightWeightSnapshotManagerEnabled(masterServices.getConfiguration());
    if(lightWeightSnapshotManagerEnable){
      // Built only when the switch is on, so snapshotCleaner stays null otherwise, which stop()
      // checks.
      this.snapshotCleaner = new LightWeightSnapshotCleaner("lightWeight manager snapshotCleaner",
          getConfiguration().getInt(LightWeightSnapshotCleaner.INTERVAL,
              1800000), this.masterServices, this.fileSystemManager, this);
    }
    maxTimeout = getConfiguration().getLong("hbase.lightweight.snapshotmanager.rowlock.timeout", 10000);
  }

  /**
   * start the snapshotCleaner and create the snasphot meta table if it not exits.
   * @throws IOException
   */
  public void start() throws IOException {
    if(!lightWeightSnapshotManagerEnable){
      LOG.info("lightweight snapshot manager support disabled");
      return;
    }
    this.connection = ConnectionFactory.createConnection(getConfiguration());
    // A null state means the table is not registered in hbase:meta.
    if(MetaTableAccessor.getTableState(this.masterServices.getConnection(), SNAPSHOT_META_TABLE_NAME) == null){
      LOG.info("lightweight snapshot manager table not found. Creating...");
      // The create procedure is only submitted, so the table may not exist yet when start returns.
      createSnapshotMetaTable();
    }

    LOG.info("Initializing lightweight snapshot manager support");
    // Scheduled even when the table was only just submitted; the cleaner's scans fail and print
    // errors until the table exists.
    this.masterServices.getChoreService().scheduleChore(snapshotCleaner);

    // Set last, so meta-table writes stay rejected if any earlier step throws.
    this.enabled = true;
  }

  public void stop() {
    if (connection != null && !connection.isClosed()){
      try {
        connection.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if(snapshotCleaner != null){
      // true lets a run already in progress be interrupted.
      snapshotCleaner.cancel(true);
    }
  }

  public Configuration getConfiguration() {
    return this.masterServices.getConfiguration();
  }

  /**
   * create snapshot meta table
   * @throws IOException
   */
  private void createSnapshotMetaTable() throws IOException {
    if(null == namespaceManager.get(Bytes.toString(SNAPSHOT_META_NAMESPACE))) {
      NamespaceDescriptor ns = NamespaceDescriptor.create(Bytes.toString(SNAPSHOT_META_NAMESPACE))
          .build();
      masterServices.getClusterSchema().createNamespace(ns, new NonceKey(0, 0),
          ProcedurePrepareLatch.createBlockingLatch());
    }

    HTableDescriptor snapshotMetaTableDesc = new HTableDescriptor(SNAPSHOT_META_TABLE_NAME);
    // Scope 0 keeps the family out of replication. The row Bloom filter fits lookups by whole row
    // key. One version means a later put to a column replaces the earlier value, such as a TTL.
    HColumnDescriptor snapshotMetaFamilyDesc = new HColumnDescriptor(SNAPSHOP_FAMILY_INFO)
        .setScope(0)
        .setBloomFilterType(BloomType.ROW)
        .setMaxVersions(1);
    snapshotMetaTableDesc.addFamily(snapshotMetaFamilyDesc);

    // Null split keys give the table a single region.
    masterServices.createTable(snapshotMetaTableDesc, null, HConstants.NO_NONCE,
        HConstants.NO_NONCE);
  }

  /**
   * create a lightweight snapshot on certain table
   * @param tableName
   * @param snapshotName
   * @param ttl
   * @return 1 if create snapshot success, -1 otherwise.
   */
  public int ligthWeightSnapshot(String tableName,String snapshotName, long ttl) {
    int res = -1;
    String tableSnapshot = concatTableAndSnapshotName(tableName,snapshotName);
    boolean locked = false;
    try {
       lock(tableSnapshot,maxTimeout);
       locked = true;
      // With the switch off, only the HDFS snapshot is taken. With it on but start() not yet run,
      // addSnapshot throws and no HDFS snapshot is taken.
      if(lightWeightSnapshotManagerEnable) {
        // The meta row is written before the HDFS snapshot, so a failed createSnapshot leaves a
        // row that the cleaner later tries to delete once its TTL passes.
        addSnapshot(getConfiguration(), tableName, snapshotName, ttl);
      }
      // The directory is root/data/namespace/qualifier from TableName.valueOf, so tableName may
      // carry a "namespace:" prefix.
      this.fileSystemManager.getFileSystem().createSnapshot(CommonFSUtils.getTableDir(
          fileSystemManager.getRootDir(), TableName.valueOf(tableName)), snapshotName);
      return 1;
    } catch (IOException e) {
      LOG.warn("LightWightSnapshotManager error when create  snapshot: tablename is " + tableName + " snapshotName is "
          + snapshotName + " ttl is " + ttl + ". Exception is " + e);
    }finally {
      if (locked) unlock(tableSnapshot);
    }
    return res;
  }

  /**
   * delete a lightweight snapshot on certain table
   * @param tableName
   * @param snapshotName
   */
  public void ligthWeightDeleteSnapshot(String tableName,String snapshotName){
    String tableSnapshot = concatTableAndSnapshotName(tableName,snapshotName);
    boolean locked = false;
    try {
      lock(tableSnapshot,maxTimeout);
      locked = true;
    // delete snapshot from hdfs            
      try {
        fileSystemManager.getFileSystem().deleteSnapshot(CommonFSUtils.getTableDir(
            fileSystemManager.getRootDir(), TableName.valueOf(tableName)), snapshotName);
        LOG.info("snapshot cleaner deleted snapshot[" + tableName + "|"+ snapshotName + "] in hdfs success !");
      } catch (IOException e) {
        // Only HDFS can be asked whether the snapshot still exists, so on any other file system
        // the delete error ends the operation.
        if (!(fileSystemManager.getFileSystem() instanceof DistributedFileSystem)) {
          throw e;
        }
        // If the snapshot is gone, the failed delete counts as done and the meta row is still
        // removed. If it still exists, or the check fails, the original error is rethrown and the
        // row kept. The rethrow for an existing snapshot also passes through the catch below, so
        // it is logged as a check error too.
        try{
          if (LightWeightSnapshotCleaner.checkIfThisSnapshotExistsInHdfs(fileSystemManager.getFileSystem(),
              tableName,snapshotName)) {
            throw e;
          } else {
            LOG.warn("snapshot [" + tableName + "\t" + snapshotName + "] not exists in hdfs!");
          }
        } catch(Exception e1) {
          LOG.warn("check snapshot exists error! " + e1);
          throw e;
        }
      }
      // delete snapshot from meta table  
      if(lightWeightSnapshotManagerEnable) {
        // Reached only after the HDFS snapshot was deleted or found absent, so a row is not
        // removed here while its snapshot remains.
        deleteSnapshot(getConfiguration(), tableName, snapshotName);
        LOG.info("snapshot cleaner deleted snapshot[" + tableName + "|"+ snapshotName + "] in metaTable success !");
      }
    } catch (IOException e) {
      // Swallowed, so neither the cleaner nor any other caller learns that the delete failed.
      LOG.warn("LightWightSnapshotManager error when delete snapshot: tablename is " + tableName + " snapshotName is "
          + snapshotName + ". Exception is " + e);
      e.printStackTrace();
    }finally{
      if (locked) unlock(tableSnapshot);
    }
  }

  /**
   * update a lightweight snapshot on certain table
   * @param table
   * @param snapshotName
   * @param ttl
   * @return -1
   */
  public int updateLigthWeightSnapshot(String table,String snapshotName,long ttl){
    // Both the success and the failure path return this -1, so the result does not report the
    // outcome.
    int res = -1;
    String tableSnapshot = concatTableAndSnapshotName(table,snapshotName);
    boolean locked = false;
    try {
       lock(tableSnapshot,maxTimeout);
       locked = true;
     if(lightWeightSnapshotManagerEnable) {
       updateSnapshotTTL(getConfiguration(), table, snapshotName, ttl);
     }
    } catch (IOException e) {
      LOG.warn("LightWightSnapshotManager error when update snapshot: tablename is " + table + " snapshotName is "
          + snapshotName + " ttl is " + ttl + ". Exception is " + e);
      return res;
    }finally{
      if (locked) unlock(tableSnapshot);
    }
    return res;
  }


  private void deleteSnapshot(Configuration conf, String tableName, String snapshotName) throws IOException {
    checkLightWeightSnapshotManagerSupport();
    Delete delete = new Delete(Bytes.toBytes(concatTableAndSnapshotName(tableName, snapshotName)));
    doDelete(delete);
  }

  private void addSnapshot(Configuration conf,String tableName,String snapshotName,long ttl) throws IOException{
    checkLightWeightSnapshotManagerSupport();
    Put put = new Put(Bytes.toBytes(concatTableAndSnapshotName(tableName,snapshotName)));
    // Bytes.toBytes(long) stores eight bytes, which constructSnapshotDesc reads back with
    // Bytes.toLong. createTime is the current time in milliseconds.
    put.addColumn(SNAPSHOP_FAMILY_INFO, SNAPSHOP_QUALIFY_TTL, Bytes.toBytes(ttl));
    put.addColumn(SNAPSHOP_FAMILY_INFO, SNAPSHOP_QUALIFY_CREATETIME, Bytes.toBytes(EnvironmentEdgeManager.currentTime()));
    put.addColumn(SNAPSHOP_FAMILY_INFO, SNAPSHOP_QUALIFY_TABLE, Bytes.toBytes(tableName));
    put.addColumn(SNAPSHOP_FAMILY_INFO, SNAPSHOP_QUALIFY_NAME, Bytes.toBytes(snapshotName));
    doPut(put);
  }

  private void updateSnapshotTTL(Configuration conf,String tableName,String snapshotName,long TTL) throws IOException{
    checkLightWeightSnapshotManagerSupport();
    // createTime is not written, so a new TTL still counts from creation. For a key with no row
    // this creates one without createTime, which reads as 0. A ttl of 3600 then means expired at
    // any time after 3,600,000 ms past the epoch.
    Put put = new Put(Bytes.toBytes(concatTableAndSnapshotName(tableName,snapshotName)));
    put.addColumn(SNAPSHOP_FAMILY_INFO, SNAPSHOP_QUALIFY_TABLE, Bytes.toBytes(tableName));
    put.addColumn(SNAPSHOP_FAMILY_INFO, SNAPSHOP_QUALIFY_NAME, Bytes.toBytes(snapshotName));
    put.addColumn(SNAPSHOP_FAMILY_INFO, SNAPSHOP_QUALIFY_TTL, Bytes.toBytes(TTL));
    doPut(put);
  }



  /**
   * scan all snapshot in SNAPSHOT_META_TABLE_NAME,
   * and return a map of snapshots.
   * @return a map of snapshots keyed by tableName|snapshotName
   */
  public Map<String,HBaseProtos.SnapshotDescription> scanAllSnapshot() throws IOException{
    Map<String,HBaseProtos.SnapshotDescription> snapshots = new HashMap<String,HBaseProtos.SnapshotDescription>();
    Table snapshotMeta = null;
    Scan scan = new Scan();
    scan.addFamily(SNAPSHOP_FAMILY_INFO);
    ResultScanner rs = null;

    try {
        snapshotMeta = checkAndGetConnection().getTable(SNAPSHOT_META_TABLE_NAME);
        rs = snapshotMeta.getScanner(scan);
        HBaseProtos.SnapshotDescription snapshotDesc  = null;
        for(Result r : rs){
            snapshotDesc = constructSnapshotDesc(r);
                  // The key is rebuilt from the table and name columns, not read from the row key.
                  // Rows missing those columns map under "null", and when rows rebuild the same
                  // key only the last one scanned is kept.
                  snapshots.put(concatTableAndSnapshotName(snapshotDesc.getTable(),snapshotDesc.getName()),snapshotDesc); 
          }
      } catch (IOException e) {
        throw e;
      } finally{
        if(rs != null){
          rs.close();
        }
        if(snapshotMeta != null){
          snapshotMeta.close();
        }
      }
    return snapshots;
  }

  /**
   * construct a snapshot description from a row of the snapshot meta table
   * @param r
   * @return the snapshot description
   */
  public HBaseProtos.SnapshotDescription constructSnapshotDesc(Result r) {
    byte[] tableValue = r.getValue(SNAPSHOP_FAMILY_INFO, SNAPSHOP_QUALIFY_TABLE);
    // Missing columns become the string "null" or 0 instead of failing, so a partial row still
    // yields a description.
    String table = tableValue == null ? "null":Bytes.toString(tableValue);
    byte[] nameValue = r.getValue(SNAPSHOP_FAMILY_INFO, SNAPSHOP_QUALIFY_NAME);
    String name = nameValue == null ? "null" : Bytes.toString(nameValue);
    byte[] ttlValue = r.getValue(SNAPSHOP_FAMILY_INFO, SNAPSHOP_QUALIFY_TTL);
    long ttl = ttlValue == null ? 0 : Bytes.toLong(ttlValue);
    byte[] timeValue = r.getValue(SNAPSHOP_FAMILY_INFO, SNAPSHOP_QUALIFY_CREATETIME);
    long createTime = timeValue == null ? 0 : Bytes.toLong(timeValue);
    
    HBaseProtos.SnapshotDescription.Builder s = HBaseProtos.SnapshotDescription.newBuilder();
      s.setName(name)
        .setTable(table)
        .setTtl(ttl)
        .setCreationTime(createTime);
    return s.build();
  }

  /**
   * parse rowkey from a snapshot description
   * @param snapshotDesc
   * @return rowkey
   */
  public static byte[] parseRowkeyFromSnapshotDesc(HBaseProtos.SnapshotDescription snapshotDesc){
    // Builds the same text as concatTableAndSnapshotName, so it gives the row key that addSnapshot
    // wrote.
    return Bytes.toBytes(snapshotDesc.getTable()+TABLE_SNAPSHOT_DELIMITER+snapshotDesc.getName());
  }

  public static String concatTableAndSnapshotName(byte[] table,byte[] snapshotName){
    return Bytes.toString(table)+TABLE_SNAPSHOT_DELIMITER+Bytes.toString(snapshotName);
  }

  /**
   * Names that contain the delimiter can share a key: table "a|b" with snapshot "c" and table "a"
   * with snapshot "b|c" both give "a|b|c".
   */
  public static String concatTableAndSnapshotName(String table,String snapshotName){
    return table+TABLE_SNAPSHOT_DELIMITER+snapshotName;
  }

  private void checkLightWeightSnapshotManagerSupport() throws IOException {
    if (!this.enabled) {
      // DoNotRetryIOException tells HBase clients not to retry the call.
      throw new DoNotRetryIOException(new UnsupportedOperationException("lightweight snapshot manager support disabled"));
    }
  }

  public Connection checkAndGetConnection() throws IOException {
    // Opens a fresh connection when none exists or the previous one was closed, as after stop().
    // The scans go through here, while doPut and doDelete read the field directly.
    if(this.connection == null || this.connection.isClosed()){
      this.connection = ConnectionFactory.createConnection(getConfiguration());
      return this.connection;
    }
    return this.connection;
  }

  private void doPut(final Put put) throws IOException {
    Table table = connection.getTable(SNAPSHOT_META_TABLE_NAME);
    try {
      table.put(put);
    } finally {
      table.close();
    }
  }

  private void doDelete(final Delete delete) throws IOException {
    Table table = connection.getTable(SNAPSHOT_META_TABLE_NAME);
    try {
      table.delete(delete);
    } finally {
      table.close();
    }
  }

  /**
   * Each retry waits 50 ms and takes 50 from the budget, so the default 10000 allows 200 retries
   * over 10 s. An interrupt is logged, the loop continues, and the interrupt flag stays cleared.
   * A spent budget throws.
   */
  private void lock(String row,long maxTimeout) throws IOException {
    long left = maxTimeout;
    // A maxTimeout of 0 or less skips the loop and throws at once. The final 50 ms sleep is not
    // followed by another attempt.
    while(left > 0){
      synchronized (rowlocks) {
        // The check and the add run under one monitor, so two threads cannot both take the same
        // row. The sleep happens outside it, so other rows can be locked meanwhile.
        if(!rowlocks.contains(row)){
          rowlocks.add(row);
          break;
        }
      }
      //row is held by another operation, sleep a while
      try {
        left = left - 50;
        TimeUnit.MILLISECONDS.sleep(50);
      } catch (InterruptedException e) {
        LOG.warn("snapshot manager get rowlock interrupted exception !");
      }
    }
    // On timeout the caller gets an IOException and neither proceeds nor unlocks the row.
    if(left <= 0){
      LOG.error("snapshot manager lock row timeout ! maxTimeout="+ maxTimeout+" left=" +left+" !");
      throw new IOException("snapshot manager lock row " + row + " timeout");
    }
  }

  private void unlock(String row){
    synchronized (rowlocks) {
      // Each caller reaches this only through its locked flag in finally, so a row is removed only
      // by the call that added it.
      rowlocks.remove(row);
    }
  }

  public static boolean isLightWeightSnapshotManagerEnabled(Configuration conf) {
    // Defaults to false and needs only a Configuration, so it can be read before a manager exists.
    return conf.getBoolean("hbase.lightweight.snapshotmanager.enable",false);
  }
}
