/*
 * Rebuilds per-table Hyperbase metadata from pre-4.3 index definitions. It reads secondary,
 * transaction and fulltext index znodes under the base znode, plus local index values stored on
 * column families, and converts the old IndexBuilder messages into secondary index objects. The
 * constructor resolves the three old roots once and shares one ZKWatcher across all reads.
 * upgradeAll walks every table Admin lists and saves through HyperbaseAdmin. upgrade walks only
 * the table znodes under the secondary index root, saves through HyperbaseMetadataZookeeper and
 * then stamps the root with UPGRADE, which needUpgrade checks. commit deletes the old entries and
 * is meant to run after an upgrade; main picks the step from its first argument.
 */
package org.apache.hadoop.hyperbase.upgrade;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.ZooKeeperConnectionException;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hbase.zookeeper.ZNodePaths;
import org.apache.hadoop.hyperbase.client.HyperbaseAdmin;
import org.apache.hadoop.hyperbase.datatype.TypeException;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.zookeeper.HyperbaseMetadataZookeeper;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.hyperbase.util.HColumnDescriptorUtil;
import org.apache.zookeeper.KeeperException;

/**
 * assist upgrading to >=4.3<br>
 * <p>
 * Reads the old index metadata from zk and writes it back as hyperbase metadata.
 */
public class UpgradeTo43 {
        
    /**
     * Used to open the HBase connections in getAllTable and upgradeAll, and the separate metadata
     * watcher in upgrade.
     */
    private final Configuration conf;
    /**
     * Single watcher created in the constructor and used by every ZooKeeper read here, by the
     * marker write in upgrade and by the deletes in commit.
     */
    private final ZKWatcher zkw;
    /**
     * Each root is the base znode joined with a configured name; for example, with base znode
     * "/hbase" and the key unset, this becomes "/hbase/secondaryindex".
     */
    private final String secondaryIndexRoot;
    private final String themisIndexRoot;
    private final String fulltextIndexRoot;
        
    private static final Log LOG = LogFactory.getLog(UpgradeTo43.class);
        
    public UpgradeTo43(Configuration conf) throws IOException, KeeperException {
        this.conf = conf;
        // Passes a null abortable, so the watcher has nothing to call on a fatal ZooKeeper error.
        zkw = new ZKWatcher(conf, "UpgradeTo43", null);
        secondaryIndexRoot = ZNodePaths.joinZNode(zkw.getZNodePaths().baseZNode, conf.get("zookeeper.znode.org.apache.hadoop.hbase.secondaryindex", "secondaryindex"));
        themisIndexRoot = ZNodePaths.joinZNode(zkw.getZNodePaths().baseZNode, conf.get("zookeeper.znode.org.apache.hadoop.hbase.transactionsecondaryindex", "transactionsecondaryindex"));
        fulltextIndexRoot = ZNodePaths.joinZNode(zkw.getZNodePaths().baseZNode, conf.get("zookeeper.znode.org.apache.hadoop.hbase.fulltextindex", "fulltextindex"));
    }
        
    /**
     * Opens its own connection and closes it before returning. A name that tableExists rejects
     * after listing, such as a table dropped in between, is left out.
     */
    private List<TableName> getAllTable() throws KeeperException, IOException {     
        
        Connection connection = ConnectionFactory.createConnection(conf);
        Admin hBaseAdmin = connection.getAdmin();
        List<TableName> tables = new ArrayList<TableName>();
    try {
         for (TableName name: hBaseAdmin.listTableNames()) {
            	 if (hBaseAdmin.tableExists(name)) tables.add(name);
         }
    } finally {
       hBaseAdmin.close();
       connection.close();
    }
    
    return tables;
  }
  
   /**
    * Each table gets a fresh metadata object filled from sources in order: the transaction flag,
    * the secondary index root, the transaction index root, the local index families and the
    * fulltext node. The result is then saved. This path covers every listed table, including
    * tables with no old index, and it does not write the UPGRADE marker.
    */
   public void upgradeAll() throws KeeperException, IOException {
        
         Connection connection = ConnectionFactory.createConnection(conf);
         Admin hBaseAdmin = connection.getAdmin();
         HyperbaseAdmin admin = new HyperbaseAdmin(conf);
         try {
         // getAllTable opens a second connection alongside the one held here.
         List<TableName> children = getAllTable();
         for (TableName tableName : children) {
             LOG.info("========upgrade table : " + tableName.getNameAsString() + "========");
             HyperbaseMetadata metadata = new HyperbaseMetadata();
             HTableDescriptor tableDescriptor = hBaseAdmin.getTableDescriptor(tableName);
             // The transaction flag comes from the live table descriptor, not from ZooKeeper.
             if (HyperbaseAdmin.isThemisEnable(tableDescriptor)){
                 LOG.info("is transaction table : true");
                 metadata.setIsTransactionTable(true);
             }else{
                 LOG.info("is transaction table : false");
                 metadata.setIsTransactionTable(false);
             }
                
             String tableZNode = ZNodePaths.joinZNode(secondaryIndexRoot, tableName.getNameAsString());
             // ZKUtil returns null for a missing node, so a table with no old secondary index root
             // entry is skipped here.
             List<String> gidZNodes = ZKUtil.listChildrenNoWatch(zkw, tableZNode);
             if(gidZNodes != null){
                 for(String znode:gidZNodes){
                     // Each child name becomes the index name, and its data is an old IndexBuilder
                     // message. A child that vanished after listing reads as null and is skipped.
                     // Malformed data makes parseFrom throw, which ends the whole run.
                     byte[] bytes = ZKUtil.getDataNoWatch(zkw, ZNodePaths.joinZNode(tableZNode, znode), null);
                     if(bytes != null){
                         LOG.info("find global index, index name : "+znode);
                         metadata.addGlobalIndex(Bytes.toBytes(znode), SecondaryIndexUtil.constructSecondaryIndexFromPb(
                             SecondaryIndexUtil.buildSecondaryIndexPbFromOldFashion(HyperbaseProtos.IndexBuilder.parseFrom(bytes))));
                     }
                 }
             }
             // Same walk as above over the transaction index root; its entries go into the same
             // global index set through the same addGlobalIndex call.
             tableZNode = ZNodePaths.joinZNode(themisIndexRoot, tableName.getNameAsString());
             gidZNodes = ZKUtil.listChildrenNoWatch(zkw, tableZNode);
             if(gidZNodes != null){
                 for(String znode:gidZNodes){
                     byte[] bytes = ZKUtil.getDataNoWatch(zkw, ZNodePaths.joinZNode(tableZNode, znode), null);
                     if(bytes != null){
                         LOG.info("find global index, index name : "+znode);
                         metadata.addGlobalIndex(Bytes.toBytes(znode), SecondaryIndexUtil.constructSecondaryIndexFromPb(
                             SecondaryIndexUtil.buildSecondaryIndexPbFromOldFashion(HyperbaseProtos.IndexBuilder.parseFrom(bytes))));
                     }
                 }
             }
                
             // Only families that pass isLocalIndexFamilyInBefore43 are looked at, and only those
             // carrying a LOCAL_INDEX value are converted, keyed by family name.
             for (HColumnDescriptor columnDescriptor : tableDescriptor.getColumnFamilies()) {
                 if (isLocalIndexFamilyInBefore43(columnDescriptor)) {
                     LOG.info("find global index, index name : "+Bytes.toString(columnDescriptor.getName()));
                     byte[] bytes = columnDescriptor.getValue(LOCAL_INDEX);
                     if (null != bytes) {
                         // Logs the raw value as hex at error level before converting; the
                         // conversion below still runs for this family.
                         LOG.error("can not upgrade to this code, tablename is " + tableName + ", family is "+ columnDescriptor+", bytes to hex is "+Bytes.toHex(bytes));
                         metadata.addLocalIndex(columnDescriptor.getName(),
                                SecondaryIndexUtil.constructSecondaryIndexFromPb(SecondaryIndexUtil.buildSecondaryIndexPbFromOldFashion(HyperbaseProtos.IndexBuilder
                                .parseFrom(bytes))));
                         }else {
                             LOG.info("right. tablename is " + tableName + ", family is "+ columnDescriptor);
                         }
                 }
             }
                
             String indexPath = ZNodePaths.joinZNode(fulltextIndexRoot, tableName.getNameAsString());
             // Fulltext metadata is one node per table, read directly rather than through its
             // children, and parsed as FulltextIndexMetadata.
             byte[] bytes = ZKUtil.getDataNoWatch(zkw, indexPath, null);
             if(bytes != null){
                 LOG.info("find fulltext index");
                 metadata.setFulltextMetadata(new Mapping(HyperbaseProtos.FulltextIndexMetadata.parseFrom(bytes)));
             }
                
             // Saved even when no index was found, giving metadata that carries only the
             // transaction flag.
             admin.setHyperbaseMetadata(tableName, metadata);                
         }
         } finally {
         admin.close();
         hBaseAdmin.close();
         connection.close();
         }
    }
        
    /**
     * Marker stored as the data of the secondary index root once upgrade finishes; needUpgrade
     * compares against it.
     */
    public static byte[] UPGRADE = Bytes.toBytes("upgrade43");

    /**
     * Family value that holds the old index definition (an IndexBuilder message) of a local index
     * family before 4.3.
     */
    public static final byte[] LOCAL_INDEX = Bytes.toBytes("LOCAL_INDEX");
    
    /**
     * Returns false if the secondary index root is absent or its data equals UPGRADE. Any other
     * state, including a root with no data, returns true. UpgradeUtils.checkUpgrade turns true
     * into a startup failure.
     */
    public boolean needUpgrade()throws KeeperException{
        LOG.info("check upgrade " + secondaryIndexRoot);
    
        List<String> allIndexNodes = ZKUtil.listChildrenNoWatch(zkw, secondaryIndexRoot);
        if (null == allIndexNodes) {
            LOG.info("iniitalized before!");
            return false;
        }
    
        byte[] value = ZKUtil.getDataNoWatch(zkw, secondaryIndexRoot, null);
        if (Bytes.equals(value, UPGRADE)) {
           LOG.info("iniitalized before! " + Bytes.toString(value));
           return false;
        }
    
        return true;
    }
        
    /**
     * Driven by child znodes of the secondary index root rather than by listed tables. The
     * transaction flag is always false, and neither the transaction root nor local index families
     * are read. The marker is not checked first, so a rerun rewrites the metadata.
     */
    public void upgrade() throws KeeperException, IOException {
        LOG.info("initialize hbase admin");
        
        List<String> allIndexNodes = ZKUtil.listChildrenNoWatch(zkw, secondaryIndexRoot);
        
        if (null == allIndexNodes) {
            LOG.info("initialized before this");
            return;
        }
        
        // Opens a second watcher just for the metadata store.
        HyperbaseMetadataZookeeper zookeeper = getHyperbaseMetaData(conf);
       
        for (String tableNameStr : allIndexNodes) {
           // Child names are used as table names; TableName.valueOf throws
           // IllegalArgumentException on a name it rejects.
           TableName tableName = TableName.valueOf(tableNameStr);       
           LOG.info("========upgrade table : " + tableName.getNameAsString() + "========");
             HyperbaseMetadata metadata = new HyperbaseMetadata();
                
               LOG.info("is transaction table : false");
               metadata.setIsTransactionTable(false);
                
             String tableZNode = ZNodePaths.joinZNode(secondaryIndexRoot, tableName.getNameAsString());
             List<String> gidZNodes = ZKUtil.listChildrenNoWatch(zkw, tableZNode);
             if(gidZNodes != null){
                 for(String znode:gidZNodes){
                     byte[] bytes = ZKUtil.getDataNoWatch(zkw, ZNodePaths.joinZNode(tableZNode, znode), null);
                     if(bytes != null){
                         LOG.info("find global index, index name : "+znode);
                         metadata.addGlobalIndex(Bytes.toBytes(znode), SecondaryIndexUtil.constructSecondaryIndexFromPb(
                             SecondaryIndexUtil.buildSecondaryIndexPbFromOldFashion(HyperbaseProtos.IndexBuilder.parseFrom(bytes))));
                     }
                 }
             }
                
             String indexPath = ZNodePaths.joinZNode(fulltextIndexRoot, tableName.getNameAsString());
             byte[] bytes = ZKUtil.getDataNoWatch(zkw, indexPath, null);
             if(bytes != null){
                 LOG.info("find fulltext index");
                 metadata.setFulltextMetadata(new Mapping(HyperbaseProtos.FulltextIndexMetadata.parseFrom(bytes)));
             }
             
      // An existing entry is overwritten and a missing one is added. The three checked exceptions
      // are wrapped as IOException, so one failing table stops the loop before the marker is
      // written, and needUpgrade keeps returning true.
      try {
          if (zookeeper.getMetadata(tableName) != null) {
             LOG.warn("metadata already exists in zk, change is enforced, tableName : " + tableName);
             zookeeper.updateMetadata(tableName,metadata);
          } else {
              LOG.info("metadata not exists in zk, tableName : " + tableName);
              zookeeper.addMetadata(tableName, metadata);
          }
        } catch (InvalidProtocolBufferException e) {
            throw new IOException(e);
        } catch (TypeException e) {
            throw new IOException(e);
        } catch (KeeperException e) {
            throw new IOException(e);
         }  
        }    
              
        // Written only after every table succeeded; from then on needUpgrade returns false.
        ZKUtil.setData(zkw, secondaryIndexRoot, UPGRADE);
    }
    
    /**
     * Opens its own ZKWatcher, separate from the one this instance holds.
     */
    public static HyperbaseMetadataZookeeper getHyperbaseMetaData(Configuration conf)
        throws ZooKeeperConnectionException, IOException{
      // The KeeperException that HyperbaseMetadataZookeeper's constructor can throw is rethrown as
      // an IOException.
      ZKWatcher zkw = new ZKWatcher(conf, "HyperbaseAdmin", null);
         try {
            HyperbaseMetadataZookeeper zookeeper = new HyperbaseMetadataZookeeper(zkw);
            return zookeeper;
         } catch (KeeperException e) {
            throw new IOException(e);
         }        
    }
        
    /**
     * For every table znode under zkw.tableZNode, deletes its entries (with the index znodes under
     * them) under the three old roots; an absent entry is skipped. Run this after upgrade, because
     * those entries are what upgrade reads.
     */
    public void commit() throws KeeperException, IOException {
        // Table names come from HBase's own table znodes, not from the old roots. Old entries for
        // a name with no table znode there are left in place.
        List<String> children = ZKUtil.listChildrenNoWatch(zkw, zkw.getZNodePaths().tableZNode);
        for (String s : children) {
        String tableZNode = ZNodePaths.joinZNode(secondaryIndexRoot, s);
        ZKUtil.deleteNodeRecursively(zkw, tableZNode);
                
        tableZNode = ZNodePaths.joinZNode(themisIndexRoot, s);
        ZKUtil.deleteNodeRecursively(zkw, tableZNode);
                
        String indexPath = ZNodePaths.joinZNode(fulltextIndexRoot, s);
        ZKUtil.deleteNodeRecursively(zkw, indexPath);
        }
    }
        
    /**
     * Pre-4.3 local index families are recognised by the split-family check in
     * HColumnDescriptorUtil.
     */
    public static boolean isLocalIndexFamilyInBefore43(HColumnDescriptor column){
        return HColumnDescriptorUtil.isSplitFamily(column);
    }
    
    /**
     * Expects the command in args[0]. A missing argument or an unknown command lands in the catch
     * block and exits with -1; a finished command exits with 0.
     */
    public static void main(String[] args) {
        try {
            String command = args[0];
            if (command.equals("help")) {
               StringBuffer sb = new StringBuffer();
               sb.append("Usage : ").append("\n")
                 .append("upgrade : construct new metadata and write to zk.\n")
                 .append("commit : delete old metadata from zk.\n");
               System.out.println(sb.toString());
            } else if (command.equals("upgradeAll")) {
               UpgradeTo43 upgrader = new UpgradeTo43(HBaseConfiguration.create());
               upgrader.upgradeAll();
            } else if (command.equals("upgrade")) {
               UpgradeTo43 upgrader = new UpgradeTo43(HBaseConfiguration.create());
               upgrader.upgrade();
            } else if (command.equals("commit")) {
               UpgradeTo43 upgrader = new UpgradeTo43(HBaseConfiguration.create());
               upgrader.commit();
            } else {
               throw new RuntimeException("unknow command " + command);
            }
           System.exit(0);
         } catch (Exception e) {
            LOG.error(e);
            System.exit(-1);
         }
        
    }
}
