/*
 * Lets region coprocessors follow changes to a table's metadata held in ZooKeeper, and gates
 * features behind a license check. A subclass calls listenOnHyperbaseMetadata, usually from start.
 * That method finds or creates two objects in the environment's shared data: one ZKWatcher under
 * COPROCESSOR_SHARED_ZKW, and one listener per table under a prefixed key. It then registers a
 * callback that forwards each change to onMetadataChange. The returned callback id stays in a
 * field so that removeMetaDataListener can deregister the same callback when the coprocessor
 * stops.
 */
package org.apache.hadoop.hyperbase.coprocessor;

import io.zennenex.license.HyperbaseFeature;
import io.zennenex.license.HyperbaseLicense;
import io.zennenex.license.LicenseMonitor;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CoprocessorEnvironment;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessor;
import org.apache.hadoop.hbase.coprocessor.RegionCoprocessorEnvironment;
import org.apache.hadoop.hbase.coprocessor.RegionObserver;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.MetadataChangeCallback;
import org.apache.hadoop.hyperbase.metadata.zookeeper.HyperbaseMetadataZKListener;
import org.apache.zookeeper.KeeperException;

public abstract class HyperbaseCoprocessor implements RegionCoprocessor, RegionObserver {
  private static final String PREFIX = "HyperbaseMetaData_";
  //shared-data key of the ZKWatcher shared by the coprocessor instances
  public static final String COPROCESSOR_SHARED_ZKW = "CoprocessorSharedZookeeperWatcher";

  //identify a registered metadata change callback
  protected int id = -1;
  /**
   * Set after the first successful check so later calls skip the license lookup, and cleared again
   * whenever a lookup or check fails.
   */
  protected boolean canUseLicense = false;

  /**
   * Any failure from the license lookup or the feature check is rethrown wrapped in an
   * IOException. Once a check succeeds, every later call returns at once, whatever feature it
   * names.
   */
  public void checkLicense(Configuration configurable, HyperbaseFeature feature) throws IOException {
    if (!canUseLicense) {
      try {
        HyperbaseLicense license = LicenseMonitor.getInstance(configurable).getLicense();
        HyperbaseLicense.checkFeature(license, feature);
        canUseLicense = true;
      } catch (Exception e) {
        canUseLicense = false;
        throw new IOException(e);
      }
    }
  }

  @Override
  public Optional<RegionObserver> getRegionObserver() {
    return Optional.of(this);
  }

  /**
   * listen to a hyperbase metadata.
   */
  protected void listenOnHyperbaseMetadata(TableName tableName, CoprocessorEnvironment e)
      throws IOException, KeeperException,
      InterruptedException {
    RegionCoprocessorEnvironment env = (RegionCoprocessorEnvironment) e;
    ZKWatcher zkw;
    HyperbaseMetadataZKListener zkListener;

    ConcurrentMap<String, Object> shardData = env.getSharedData();
    String key = getKey(tableName);

    // Locking the shared map makes the look-up-then-create steps atomic among instances that
    // synchronize on the same map. Without the lock, two instances could each build a ZKWatcher or
    // listener, and putIfAbsent would keep only one of them.
    synchronized (shardData) {
      Object zkwObj = shardData.get(COPROCESSOR_SHARED_ZKW);
      if (zkwObj == null) {
        zkw = new ZKWatcher(env.getConfiguration(), "HyperbaseMetadata for " + this.getClass().getName(), null);
        shardData.putIfAbsent(COPROCESSOR_SHARED_ZKW, zkw);
      } else {
        zkw = (ZKWatcher) zkwObj;
      }

      Object obj = shardData.get(key);

      if (obj == null) {
        zkListener = new HyperbaseMetadataZKListener(env.getConfiguration(), tableName, zkw);
        shardData.putIfAbsent(key, zkListener);
      } else {
        zkListener = (HyperbaseMetadataZKListener) obj;
      }
    }

    //register callback function.
    id = zkListener.addMetadataChangeCallback(new MetadataChangeCallback() {
      @Override
      public void afterMetadataChange(TableName tableName, HyperbaseMetadata metadata) {
        onMetadataChange(metadata);
      }
    });
  }

  /**
   * Finds the listener by the region's table name and returns whatever
   * deleteMetadataChangeCallback gives for the stored id. Returns null when no listener is stored
   * for the table. The shared watcher and listener stay in the shared data.
   */
  public MetadataChangeCallback removeMetaDataListener(CoprocessorEnvironment e)
      throws IOException, KeeperException {
    RegionCoprocessorEnvironment env = (RegionCoprocessorEnvironment) e;
    TableName tableName = env.getRegion().getTableDescriptor().getTableName();

    ConcurrentMap<String, Object> shardData = env.getSharedData();

    String key = getKey(tableName);

    synchronized (shardData) {
      Object obj = shardData.get(key);
      if (obj != null) {
        HyperbaseMetadataZKListener zkListener = (HyperbaseMetadataZKListener) obj;

        //deregister callback.
        return zkListener.deleteMetadataChangeCallback(id);
      }
    }

    return null;
  }

  /**
   * For example, table "t1" maps to the key "HyperbaseMetaData_t1".
   */
  private String getKey(TableName tableName) {
    return PREFIX + tableName.getNameAsString();
  }

  protected abstract void onMetadataChange(HyperbaseMetadata metadata);
}
