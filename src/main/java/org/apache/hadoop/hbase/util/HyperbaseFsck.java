/*
 * Repairs an HBase cluster by driving one shared HBaseFsck instance through a fixed series of
 * passes, on an online or an offline path. When started as a thread, run probes the master with a
 * 30-second bounded call and checks for dead region servers. A live master with no dead servers
 * selects the online path, a down or unreachable master the offline path, and dead servers stop
 * the tool with no repair. Every pass resets the shared fsck flags and error list, enables one
 * kind of fix, runs fsck and inspects the error codes it recorded. The online path runs the HDFS
 * integrity passes and then repairs meta cells and assignments. The offline path moves
 * system-table data to a timestamped backup, removes related ZooKeeper nodes, runs the integrity
 * passes with offline force set and then rebuilds meta.
 */
package org.apache.hadoop.hbase.util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.util.HBaseFsck.ErrorReporter;
import org.apache.hadoop.hbase.util.HBaseFsck.ErrorReporter.ERROR_CODE;
import org.apache.hadoop.hbase.zookeeper.ZKUtil;
import org.apache.hadoop.hbase.zookeeper.ZooKeeperWatcher;
import org.apache.zookeeper.KeeperException;

/**
 * 1.check and fix hdfs data(online or offline)
 * 2.check and fix hdfs consistants between meta and real path(if can not connnect with hyperbase , 
 *   it will fix whole meta table)
 * 
 **/
public class HyperbaseFsck extends Thread {
  private static final Log LOG = LogFactory.getLog(HyperbaseFsck.class.getName());
  /**
   * Created at construction, and fsck below is built from this instance, so replacing it later
   * through setConf does not change the configuration fsck uses.
   */
  private Configuration conf = HBaseConfiguration.create();
  /**
   * Shared by every pass; its fix flags and error list carry over between exec calls unless
   * resetFlags runs first.
   */
  private HBaseFsck fsck = new HBaseFsck(conf);

  public HyperbaseFsck() throws Exception {

  }

  /**
   * Returns false when the master does not answer, when the call throws, or when it takes longer
   * than the bounded wait.
   */
  public boolean isMasterRunning(final HBaseAdmin admin) {
    boolean result = false;
    Callable<Boolean> detectRunnable = new Callable<Boolean>() {
      @Override
      public Boolean call() {
        Boolean r = false;
        try {
          r = admin.isMasterRunning();
        } catch (Exception e) {
          LOG.warn("admin get master running status failed! means that master maybe down!");
          e.printStackTrace();
        }
        return r;
      }
    };
    ExecutorService pool = Executors.newSingleThreadExecutor();
    List<Callable<Boolean>> tasks = new ArrayList<Callable<Boolean>>();
    tasks.add(detectRunnable);
    try {
      // invokeAll waits at most 30 seconds and cancels an unfinished task, so get then throws, the
      // catch below runs and result stays false.
      List<Future<Boolean>> execResults = pool.invokeAll(tasks, 30, TimeUnit.SECONDS);
      result = execResults.get(0).get();
    } catch (Exception e) {
      LOG.warn("admin get master running status failed! interrupted it and return false");
    }
    pool.shutdown();
    return result;
  }

  /**
   * chooses the online fix when the master and all region servers are up,
   * otherwise the offline fix that rebuilds the whole meta table.
   **/
  @Override
  public void run() {
    // Stays false unless the master answers and no servers are dead, so a connection failure falls
    // through to the offline fix.
    boolean isOnlineFix = false;
    // With i starting at 1 and bound 2 the body runs one pass, so continue ends the loop and moves
    // on to choosing the fix.
    for (int i = 1; i < 2; i++) {
      try {
        HBaseAdmin admin = new HBaseAdmin(conf);
        if (!isMasterRunning(admin)) {
          isOnlineFix = false;
          LOG.info("you masters is down! we'll choose offline fix whole meta table , "
              + "it will take a while , please wait!");
          continue;
        }
        // With at least one dead region server neither path runs: the method logs and returns.
        if (admin.getClusterStatus().getDeadServers() == 0) {
          admin.close();
          isOnlineFix = true;
          LOG.info("HyperbaseFsck auto choose online fix method");
          continue;
        }
        admin.close();
        LOG.warn("if master can run , "
            + "you should ****START ALL HRegionServer up !!! **** " + " please check and do that first!");
        return;
      } catch (IOException e) {
        e.printStackTrace();
        LOG.warn("connect hyperbase failed ! retry " + i + " rounds");
      }
    }
    if (isOnlineFix) {
      hyperbaseOnlineFsck();
    } else {
      hyperbaseOfflineFsck();
    }

  }

  /**
   * Stops if the integrity passes return nonzero or throw; otherwise runs the online consistency
   * passes and reports if any of five error codes remains.
   */
  public void hyperbaseOnlineFsck()
  {
    int retcode = 0;
    LOG.info("HyperbaseFsck connect success, use online fix method");

    //offline fsck fix first
    try {
      retcode = offlineHdfsIntegrity();
      if(retcode != 0)
      {
        LOG.warn("Hyperbase HDFS Integrity check failed ! all fix action will not go on");
        return ;
      }
    } catch (Exception e) {
      LOG.error("offlineHDFS Integrity fix not catch exception ! ");
      e.printStackTrace();
      return ;
    }

    //online fsck second
    try {
      // An exception here is logged but does not return, so the check below still runs against
      // whatever the last fsck pass recorded.
      retcode = onlineHdfsConsistants();
    } catch (Exception e) {
      LOG.error("onlineHdfs Consistants fix not catch exception ! ");
      e.printStackTrace();
    }
    // The error list holds only the last pass's codes, because each pass starts with resetFlags
    // clearing it.
    if(isErrorExists(fsck, ERROR_CODE.NOT_DEPLOYED) || isErrorExists(fsck, ERROR_CODE.NOT_IN_META) 
        || isErrorExists(fsck, ERROR_CODE.NOT_IN_META_OR_DEPLOYED) 
        || isErrorExists(fsck, ERROR_CODE.EMPTY_META_CELL) 
        || isErrorExists(fsck, ERROR_CODE.LINGERING_SPLIT_PARENT))
    {
      LOG.warn("Hyperbase online Consistants check failed ! please check this log!");
      return ;
    }
  }

  /**
   * Each step returns on failure, so later steps run only when earlier ones succeeded, except the
   * integrity step, whose leftover errors are only logged.
   */
  public void hyperbaseOfflineFsck()
  {
    LOG.info("HyperbaseFsck failed to connect, than choose offline fix method");
    FileSystem fs = null;
    try {
      // An own instance, so closing it below leaves the cached one for the repair steps.
      fs = FileSystem.newInstance(conf);
    } catch (IOException e) {
      LOG.error("can not operation hdfs ! please check hdfs cluster is normal!");
      e.printStackTrace();
      return ;
    }
    // The suffix is fourteen digits running from year to second, so each run gets its own backup
    // directory unless two runs start in the same second.
    SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
    String backupDir = "/tmp/backupmeta_" + fmt.format(new Date()) ;
    if (fs == null) {
      LOG.error("can not operation hdfs ! please check hdfs cluster is normal!");
      return ;
    }
    try{
      // Created with read, write and execute for owner, group and others.
      fs.mkdirs(new Path(backupDir) , new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL));
    }catch(Exception e)
    {
      LOG.error("can not create backup dir=" + backupDir);
      e.printStackTrace();
      return ;
    }
    ZooKeeperWatcher zkclient = null;
    try {
      zkclient = new ZooKeeperWatcher(conf,
          "hyperbase fsck offline fix zookeeper client", null);
    } catch (Exception e) {
      LOG.error("connect to zookeeper cluster failed! please check it first!");
      e.printStackTrace();
      return ;
    }
    if (zkclient == null) {
      LOG.error("connect to zookeeper cluster failed! please check it first!");
      return ;
    }


    // first to move hdfs meta && namespace table and all it's data to backup path
    try {
      LOG.info("rename " + zkclient.baseZNode + "/data/hbase  "
          + " to " + backupDir + "/hbase");
      // FileSystem.rename can report failure by returning false instead of throwing, so that
      // result becomes an exception that stops the method before ZooKeeper is touched.
      if (!fs.rename(new Path(zkclient.baseZNode + "/data/hbase"),
          new Path(backupDir + "/hbase"))) {
        throw new IOException("rename " + zkclient.baseZNode + "/data/hbase failed");
      }
      LOG.info("rename " + zkclient.baseZNode + "/data/hbase "
          + " to " + backupDir + "/hbase " + " finished!");
      fs.close();
    } catch (Exception e) {
      LOG.error("can not move meta/namespace to " + backupDir);
      e.printStackTrace();
      return ;
    }


    //second to clean zk lock & meta/namesapce info
    try {
      // By this point the system-table data has already been moved, so a failure here leaves HDFS
      // changed and ZooKeeper partly cleaned. Removes table locks, the meta and namespace table
      // znodes, the hbase namespace znode and all assignment entries.
      ZKUtil.deleteChildrenRecursively(zkclient, zkclient.tableLockZNode);
      ZKUtil.deleteNodeRecursively(
          zkclient,
          ZKUtil.joinZNode(zkclient.tableZNode,
              TableName.META_TABLE_NAME.getNameAsString()));
      ZKUtil.deleteNodeRecursively(
          zkclient,
          ZKUtil.joinZNode(zkclient.tableZNode,
              TableName.NAMESPACE_TABLE_NAME.getNameAsString()));
      ZKUtil.deleteNodeRecursively(
          zkclient,
          ZKUtil.joinZNode(ZooKeeperWatcher.namespaceZNode, "hbase"));
      ZKUtil.deleteChildrenRecursively(zkclient,
          zkclient.assignmentZNode);
    } catch (KeeperException e) {
      LOG.error("clean zk info error ! please check it first!");
      e.printStackTrace();
      return ;
    }

    //third to fix the whole hyperbase
    try {
      // offlineForce is set only around this pass and cleared afterwards. The pass's return code
      // is not used, and leftover errors are logged while meta is still rebuilt.
      resetFlags();
      fsck.setOfflineForce(true);
      offlineHdfsIntegrity();
      if (isErrorExists(fsck, ERROR_CODE.LINGERING_REFERENCE_HFILE)
          || isErrorExists(fsck, ERROR_CODE.ORPHAN_HDFS_REGION)
          || isErrorExists(fsck, ERROR_CODE.NO_TABLEINFO_FILE)
          || isErrorExists(fsck, ERROR_CODE.OVERLAP_IN_REGION_CHAIN)
          || isErrorExists(fsck, ERROR_CODE.HOLE_IN_REGION_CHAIN)
          || isErrorExists(fsck, ERROR_CODE.NO_VERSION_FILE)) {
        LOG.error("before fix whole meta table , "
            + "offline hdfs integrities fix failed !!!\n "
            + "please check this hyperbase fsck log, "
            + "find out the reason !");
      }
      fsck.setOfflineForce(false);
    } catch (Exception e1) {
      LOG.error("before fix whole meta table , "
          + "offline hdfs integrities fix failed !!!\n "
          + "please check this hyperbase fsck log, "
          + "find out the reason !");
      e1.printStackTrace();
      return ;
    }

    //fourth to fix META
    try {
      // Reached only after the backup, the ZooKeeper cleanup and the integrity pass have all
      // completed without throwing.
      fsck.forceRebuildMeta();
    } catch (Exception e) {
      LOG.error("rebuild a clear META table failed! please check it's log!");
      e.printStackTrace();
      return ;
    }

    LOG.info("SUCCESS !!! "
        + "all offline fix are finished ! now you can restart hyperbase cluster by using web manager!");
  }



  /**
   * offline fix hdfs integrity check && offline fix
   * @param tableName tables to include in the check
   * @throws Exception
   */
  public int offlineHdfsIntegrity(String... tableName) throws Exception {
    // Table names are trimmed before use, so " t1 " includes t1; with no arguments no table is
    // added here.
    if (tableName.length > 0) {
      for (String table : tableName) {
        fsck.includeTable(TableName.valueOf(table.trim()));
      }
    }

    LOG.info("*********** hyperbase  offline hdfs integrity start checking  ***********");
    // Passes run in order: reference files, region info, table info, holes, overlaps, holes again,
    // version file. A failing check returns fsck's current return code, except the hole checks,
    // which only warn.
    int retcode = 0;

    /**
     * 1.first fix all reference/hdfstablefile
     */
    LOG.info("step NO.1 start , make sure all lingering reference store files is offline");
    // configuration
    resetFlags();
    fsck.setFixReferenceFiles(true);
    // Sideline target for this step is /tmp/.
    fsck.setSidelineDir("/tmp/");

    String param = "-checkCorruptHFiles -sidelineCorruptHFiles";
    String commonParam = "";
    if (isErrorExists(fsck, ERROR_CODE.LINGERING_REFERENCE_HFILE)) {
      LOG.warn("step NO.1 fix ReferenceFiles files failed!");
      return fsck.getRetCode();
    }
    LOG.info("step NO.1 finish , all reference/corrupthfile has be sideline");

    /**
     * 2.fix .regioninfo file
     */
    LOG.info("step NO.2 start , make sure all .regioninfo files is fixed");
    resetFlags();
    fsck.setFixHdfsOrphans(true);
    // exec gets no command-line arguments, so the flags set just above select which repair this
    // pass attempts.
    retcode = fsck.exec(fsck.executor, new String[] {}).getRetCode();
    if (isErrorExists(fsck, ERROR_CODE.ORPHAN_HDFS_REGION)) {
      LOG.warn("step NO.2 fix .regioninfo files failed!");
      return fsck.getRetCode();
    }
    LOG.info("step NO.2 finish ,all .regioninfo files is fixed");

    /**
     * 3.fix .tableinfo file
     */
    LOG.info("step NO.3 start , make sure all .tableinfo files is fixed");
    resetFlags();
    fsck.setFixTableOrphans(true);
    retcode = fsck.exec(fsck.executor, new String[] {}).getRetCode();
    if (isErrorExists(fsck, ERROR_CODE.NO_TABLEINFO_FILE)) {
      LOG.warn("step NO.3 fix .tableinfo files failed!");
      return fsck.getRetCode();
    }
    LOG.info("step NO.3 finish ,all .tableinfo files is fixed");

    /**
     * 3.5fix holes
     */
    LOG.info("step NO.3.5 start , make sure all holes is fixed");
    resetFlags();
    // First hole pass, before overlaps are handled; a remaining hole is only logged.
    fsck.setFixHdfsHoles(true);
    retcode = fsck.exec(fsck.executor, new String[] {}).getRetCode();
    if (isErrorExists(fsck, ERROR_CODE.HOLE_IN_REGION_CHAIN)) {
      LOG.warn("step NO.3.5 fix holes failed! but it may be ok already!");
    }
    LOG.info("step NO.3.5 finish ,all holes is fixed");

    /**
     * 4.fix overlaps
     */
    LOG.info("step NO.4 start , make sure all overlaps is fixed");
    resetFlags();
    fsck.setFixHdfsOverlaps(true);
    // Raises the merge limit from the reset value 5 to 100 and the sideline limit from the reset
    // value 0 to 10 for this pass only.
    fsck.setMaxMerge(100);
    fsck.setMaxOverlapsToSideline(10);
    retcode = fsck.exec(fsck.executor, new String[] {}).getRetCode();
    if (isErrorExists(fsck, ERROR_CODE.OVERLAP_IN_REGION_CHAIN)) {
      LOG.warn("step NO.4 fix overlaps failed!");
      return fsck.getRetCode();
    }
    LOG.info("step NO.4 finish , all overlaps region is fixed");

    /**
     * 4.5fix holes
     */
    LOG.info("step NO.5 start , make sure all holes is fixed");
    resetFlags();
    // A second hole pass after overlap repair, so gaps still present at that point are handled
    // too.
    fsck.setFixHdfsHoles(true);
    retcode = fsck.exec(fsck.executor, new String[] {}).getRetCode();
    if (isErrorExists(fsck, ERROR_CODE.HOLE_IN_REGION_CHAIN)) {
      LOG.warn("step NO.5 fix holes failed! but it may be ok already!");
    }
    LOG.info("step NO.5 finish ,all holes is fixed");

    /**
     * 5.fix version file
     */
    LOG.info("step NO.6 start , make sure version file is fixed");
    resetFlags();
    fsck.setFixVersionFile(true);
    retcode = fsck.exec(fsck.executor, new String[] {}).getRetCode();
    if (isErrorExists(fsck, ERROR_CODE.NO_VERSION_FILE)) {
      LOG.warn("step NO.6 fix version file failed!");
      return fsck.getRetCode();
    }
    LOG.info("step NO.6 finish ,version file is fixed");

    LOG.info("*********** SUCCESS !!! fix offline hdfs integrity has completed ! ***********");
    // Zero only after every step's check has passed or only warned.
    return 0;
  }



  /**
   * Puts fsck back into a neutral state before each pass. It clears recorded errors, sets the
   * return code to 0, turns off every fix flag this class uses, restores max merge 5 and
   * overlaps-to-sideline 0, and skips the permission pre-check. Without it, one step's flags and
   * errors would leak into the next step's check.
   */
  public void resetFlags() {
    getConf().getInt("hbase.hbck.integrityrepair.iterations.max", 10);
    fsck.getErrors().clear();
    fsck.setFixReferenceFiles(false);
    fsck.setIgnorePreCheckPermission(true);
    fsck.setRetCode(0);
    fsck.setFixHdfsOverlaps(false);
    fsck.setMaxMerge(5);
    fsck.setMaxOverlapsToSideline(0);
    fsck.setFixHdfsHoles(false);
    fsck.setFixVersionFile(false);

    fsck.setFixHdfsOrphans(false);
    fsck.setFixTableOrphans(false);

    fsck.setFixEmptyMetaCells(false);
    fsck.setFixSplitParents(false);

    fsck.setFixAssignments(false);
    fsck.setFixMeta(false);
  }

  /**
   * Runs two online passes: first it repairs empty meta cells and lingering split parents, then
   * meta and assignments. The balancer is turned on only if the second pass leaves no
   * NOT_IN_META_OR_DEPLOYED error.
   */
  public int onlineHdfsConsistants() throws Exception {
    // configuration
    resetFlags();
    fsck.setFixEmptyMetaCells(true);
    fsck.setFixSplitParents(true);
    int retcode = fsck.exec(fsck.executor, new String[] {}).getRetCode();
    LOG.warn("step fix empty meta/split parent cells start !");
    if (isErrorExists(fsck, ERROR_CODE.EMPTY_META_CELL)
        || isErrorExists(fsck, ERROR_CODE.LINGERING_SPLIT_PARENT)) {
      LOG.warn("step fix empty meta/split parent cells failed ! retcode != 0 ");
      return fsck.getRetCode();
    }
    LOG.warn("step fix empty meta/split parent cells finished !");
    resetFlags();
    fsck.setFixMeta(true);
    fsck.setFixAssignments(true);
    LOG.warn("step last fix meta & deploy start !");
    retcode = fsck.exec(fsck.executor, new String[] {}).getRetCode();
    // Only this code stops the method here; the caller checks NOT_DEPLOYED and NOT_IN_META
    // afterwards.
    if (isErrorExists(fsck, ERROR_CODE.NOT_IN_META_OR_DEPLOYED)) {
      LOG.warn("step last fix meta & deploy failed ! retcode != 0 ");
      return fsck.getRetCode();
    }
    LOG.warn("step last fix meta & deploy finished !");
    // The second argument true asks for a synchronous change, and the admin uses the current conf,
    // which setConf may have replaced.
    HBaseAdmin admin = new HBaseAdmin(getConf());
    admin.setBalancerRunning(true, true);// 恢复负载均衡
    admin.close();
    LOG.warn("enable balance true !");
    return retcode;
  }

  public Configuration getConf() {
    return conf;
  }

  /**
   * Affects later admin, ZooKeeper and file system connections, not the fsck already built from
   * the earlier configuration.
   */
  public void setConf(Configuration conf) {
    this.conf = conf;
  }

  public HBaseFsck getFsck() {
    return fsck;
  }

  /**
   * Replaces the instance every pass configures; set it before start, since run reads this field
   * throughout.
   */
  public void setFsck(HBaseFsck fsck) {
    this.fsck = fsck;
  }

  /**
   * Scans the error list of the fsck passed in, which need not be the field, and matches by
   * ordinal, which within one enum means equal codes. An empty list yields false.
   */
  public boolean isErrorExists(HBaseFsck fsck, ERROR_CODE errorType) {
    ErrorReporter error = fsck.getErrors();
    List<ERROR_CODE> errorCodes = error.getErrorList();
    for (ERROR_CODE e : errorCodes) {
      if (e.ordinal() == errorType.ordinal())
        return true;
    }
    return false;
  }

  public static void main(String[] args) throws Exception {
    // start executes run on a new thread, so main returns while the repair continues.
    new HyperbaseFsck().start();
  }

}
