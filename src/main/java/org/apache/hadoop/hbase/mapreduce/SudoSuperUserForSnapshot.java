package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.viewfs.ViewFileSystem;
import org.apache.hadoop.hdfs.DistributedFileSystem;
import org.apache.hadoop.security.UserGroupInformation;

/**
 * Snapshot needs hdfs superuser privilege in yarn, so we relogin as the hdfs super user.
 * TODO: the super user should be configurable.
 */
public class SudoSuperUserForSnapshot {
    final static Log LOG = LogFactory.getLog(SudoSuperUserForSnapshot.class);

    private static String hadoop_client_ugi = "";

    /**
     * Preserve UGI and using super user to do snapshot in distributedFileSystem
     * we need to relogin to yarn, and after that , close the login of yarn，and recovry all.
     *
     * @param conf
     * @return
     */
    public static Configuration reserveAndReconf(Configuration conf) throws IOException {
        Configuration config = conf;

        hadoop_client_ugi = config.get("hadoop.client.ugi");
        config.setBoolean("hadoop.snapshot.reloggedin",true);
        config.setBoolean("hadoop.client.ugi.fixed",false);

        // we using super user to finish snapshot in hdfs (TODO, need config super user).
        String superUserUGI = "hdfs,PASSWORD_PLACEHOLDER";
        config.set("hadoop.client.ugi",superUserUGI);

        return config;
    }

    public static void reLogin(Configuration conf) throws IOException {
        UserGroupInformation.setConfiguration(conf);
        UserGroupInformation.loginUserFromSubject(null);
    }

    /**
     * After the snapshot, we recover the UGI to the original, while initilize the conf as well.
     *
     * @param conf
     * @throws IOException
     */
    public static void recovryAndReconf(Configuration conf) throws IOException {

        if (hadoop_client_ugi != null
                && hadoop_client_ugi.length() > 0)
            conf.set("hadoop.client.ugi", hadoop_client_ugi);
        else
            conf.unset("hadoop.client.ugi");

        reLogin(conf);

        conf.setBoolean("hadoop.client.ugi.fixed",true);
        conf.setBoolean("hadoop.snapshot.reloggedin",false);
    }

    /**
     * To avoid the viewFileSystem to judge the fs is distributed fs
     * we get those ways
     * return the FileSytem instance.
     *
     * @param conf
     * @param path
     * @return
     * @throws IOException
     */
    public static FileSystem getDistributedFileSystem(Configuration conf,Path path) throws IOException{
        FileSystem fs =  FileSystem.get(conf);
        if(fs instanceof ViewFileSystem){
            ViewFileSystem vfs = (ViewFileSystem)fs;
            FileSystem[] fss = vfs.getChildFileSystems();
            for(FileSystem fSys:fss){
                if(fSys.exists(path)){
                    return  fSys;
                }
            }
        }
        return fs;
    }
    /**
     * using to snapshot with super privilege.
     * @param conf
     * @param basePath
     * @param snapshotName
     * @throws IOException
     * @throws InterruptedException
     */
    public static Path snapShotWithSuperPrivilege(Configuration conf,Path basePath,final String snapshotName) throws  IOException,InterruptedException {

        Configuration originConf = conf;
        conf = SudoSuperUserForSnapshot.reserveAndReconf(originConf);
        try{
            SudoSuperUserForSnapshot.reLogin(conf);
            final FileSystem fs  = getDistributedFileSystem(conf,basePath);
            if(!(fs instanceof  DistributedFileSystem))
                return null;
            final DistributedFileSystem dfs = (DistributedFileSystem)fs;
            UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
            return ugi.doAs(new PrivilegedExceptionAction<Path>() {
                @Override
                public Path run() throws IOException {
                    dfs.allowSnapshot(basePath);
                    // 1. create a snapshot
                    // return the snapshot path , as the path="/basePath/.snapshot/snapshotName"
                    Path snapshotPath =  dfs.createSnapshot(basePath, snapshotName);
                    SudoSuperUserForSnapshot.LOG.info("snapshot path uri:" + snapshotPath.toUri().toString());
                    return  snapshotPath;
                }
            });
        }catch (Exception ioe){
            throw new IOException("snaptshot fail, "+ ioe);
        }finally{
            SudoSuperUserForSnapshot.recovryAndReconf(originConf);
        }
    }

    public static void deleteSnapShotWithSuperPrivilege(Configuration conf,Path basePath, final String snapshotName) throws IOException, InterruptedException{
        Configuration originConf = conf;
        conf = SudoSuperUserForSnapshot.reserveAndReconf(originConf);
        try {
            SudoSuperUserForSnapshot.reLogin(conf);
            final FileSystem fs = getDistributedFileSystem(conf,basePath);
            if (!(fs instanceof DistributedFileSystem))
                return ;
            final DistributedFileSystem dfs = (DistributedFileSystem)fs;
            UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
            ugi.doAs(new PrivilegedExceptionAction<Void>() {
                @Override
                public Void run() throws IOException {
                    dfs.deleteSnapshot(basePath, snapshotName);
                    SudoSuperUserForSnapshot.LOG.info("delete snapshot " + snapshotName);
                    return null;
                }
            });
        }catch (Exception ioe){
            throw new IOException("delete snaptshot fail, "+ ioe);
        }finally{
            SudoSuperUserForSnapshot.recovryAndReconf(originConf);
        }
    }
}
