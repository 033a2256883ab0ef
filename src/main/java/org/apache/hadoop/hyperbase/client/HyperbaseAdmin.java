package org.apache.hadoop.hyperbase.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.ZKWatcher;
import org.apache.hadoop.hyperbase.fulltextindex.EsConstants;
import org.apache.hadoop.hyperbase.fulltextindex.exception.ConfMissingException;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.hyperbase.metadata.HyperbaseMetadata;
import org.apache.hadoop.hyperbase.metadata.zookeeper.HyperbaseMetadataZookeeper;
import org.apache.hadoop.hyperbase.secondaryindex.LOBIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndex;
import org.apache.hadoop.hyperbase.secondaryindex.SecondaryIndexUtil;
import org.apache.hadoop.hyperbase.util.HColumnDescriptorUtil;
import org.apache.zookeeper.KeeperException;
import org.elasticsearch.client.Client;

/**
 * Administers a table's Hyperbase metadata, and the index tables, LOB families and Elasticsearch
 * indexes it names.
 */
public class HyperbaseAdmin implements Closeable {
  /** Family value of a transactional (Themis) column family. */
  public static final String THEMIS_ENABLE = "THEMIS_ENABLE";

  private final Configuration conf;
  private final Connection connection;
  private final Admin admin;
  private final ZKWatcher zkw;
  private final HyperbaseMetadataZookeeper zookeeper;

  public HyperbaseAdmin(Configuration conf) throws IOException {
    this.conf = conf;
    this.connection = ConnectionFactory.createConnection(conf);
    Admin admin = null;
    ZKWatcher zkw = null;
    boolean done = false;
    try {
      admin = connection.getAdmin();
      zkw = new ZKWatcher(conf, "HyperbaseAdmin", null);
      this.zookeeper = new HyperbaseMetadataZookeeper(zkw);
      done = true;
    } catch (KeeperException e) {
      throw new IOException(e);
    } finally {
      if (!done) {
        try {
          if (zkw != null) {
            zkw.close();
          }
          if (admin != null) {
            admin.close();
          }
        } finally {
          connection.close();
        }
      }
    }
    this.admin = admin;
    this.zkw = zkw;
  }

  @Override
  public void close() throws IOException {
    zkw.close();
    admin.close();
    connection.close();
  }

  /** @return the table's metadata, or null when it has none */
  public HyperbaseMetadata getTableMetadata(TableName tableName) throws IOException {
    try {
      return zookeeper.getMetadata(tableName);
    } catch (KeeperException e) {
      throw new IOException(e);
    }
  }

  /** Writes the table's metadata, creating its record if needed. */
  public void setHyperbaseMetadata(TableName tableName, HyperbaseMetadata metadata)
      throws IOException {
    try {
      if (zookeeper.getMetadata(tableName) == null) {
        zookeeper.addMetadata(tableName, metadata);
      } else {
        zookeeper.updateMetadata(tableName, metadata);
      }
    } catch (KeeperException e) {
      throw new IOException(e);
    }
  }

  private HyperbaseMetadata getOrCreateMetadata(TableName tableName) throws IOException {
    HyperbaseMetadata metadata = getTableMetadata(tableName);
    return metadata == null ? new HyperbaseMetadata() : metadata;
  }

  private static ColumnFamilyDescriptorBuilder family(byte[] name, boolean withCompression) {
    ColumnFamilyDescriptorBuilder family = ColumnFamilyDescriptorBuilder.newBuilder(name);
    return withCompression ? family.setCompressionType(Compression.Algorithm.GZ) : family;
  }

  /**
   * Creates the index table of a global index, pre-split at splitKeys when given, and adds the
   * index to the table's metadata.
   */
  public void addGlobalIndex(TableName tableName, SecondaryIndex index, byte[] indexName,
      byte[][] splitKeys, boolean withCompression) throws IOException {
    HyperbaseMetadata metadata = getOrCreateMetadata(tableName);
    TableDescriptorBuilder indexTable =
        TableDescriptorBuilder.newBuilder(SecondaryIndexUtil.getIndexTableName(tableName, indexName))
            .setColumnFamily(family(SecondaryIndexUtil.HYPERBASE_INDEX_FAMILY, withCompression).build());
    if (splitKeys == null || splitKeys.length == 0) {
      admin.createTable(indexTable.build());
    } else {
      admin.createTable(indexTable.build(), splitKeys);
    }
    metadata.addGlobalIndex(indexName, index);
    setHyperbaseMetadata(tableName, metadata);
  }

  /** Removes a global index from the table's metadata and drops its index table. */
  public void deleteGlobalIndex(TableName tableName, byte[] indexName) throws IOException {
    HyperbaseMetadata metadata = getOrCreateMetadata(tableName);
    metadata.getGlobalIndexes().remove(indexName);
    setHyperbaseMetadata(tableName, metadata);
    TableName indexTable = SecondaryIndexUtil.getIndexTableName(tableName, indexName);
    if (admin.tableExists(indexTable)) {
      if (admin.isTableEnabled(indexTable)) {
        admin.disableTable(indexTable);
      }
      admin.deleteTable(indexTable);
    }
  }

  /**
   * Adds the LOB family to the table and registers the LOB index on it. The family must be new,
   * and the indexed family may have one LOB only.
   *
   * @throws IllegalArgumentException if the family exists or the indexed family has a LOB
   */
  public void addLob(TableName tableName, LOBIndex index, byte[] lobFamily,
      boolean withCompression, int maxVersions) throws IOException {
    HyperbaseMetadata metadata = getOrCreateMetadata(tableName);
    if (admin.getDescriptor(tableName).hasColumnFamily(lobFamily)) {
      throw new IllegalArgumentException("Family " + Bytes.toString(lobFamily) + " exists");
    }
    byte[] indexedFamily = index.getIndexedColumnInfos().get(0).getFamily();
    for (SecondaryIndex lob : metadata.getLobs().values()) {
      if (Bytes.equals(indexedFamily, lob.getIndexedColumnInfos().get(0).getFamily())) {
        throw new IllegalArgumentException("Family " + Bytes.toString(indexedFamily)
            + " has a LOB already");
      }
    }
    admin.addColumnFamily(tableName, family(lobFamily, withCompression).setMaxVersions(maxVersions)
        .setValue(HColumnDescriptorUtil.FILL_FAMILY_READ_WRITE, "false").build());
    metadata.getLobs().put(lobFamily, index);
    setHyperbaseMetadata(tableName, metadata);
  }

  private Client elasticsearch() throws IOException {
    try {
      return EsConstants.buildTransportClient(conf);
    } catch (ConfMissingException e) {
      throw new IOException(e);
    }
  }

  /**
   * Creates the table's Elasticsearch index with the mapping's settings and fields, and stores the
   * mapping in the table's metadata.
   */
  public void addFulltextIndex(TableName tableName, Mapping mapping) throws IOException {
    HyperbaseMetadata metadata = getOrCreateMetadata(tableName);
    try (Client client = elasticsearch()) {
      client.admin().indices().prepareCreate(mapping.getElasticIndexName())
          .setSettings(mapping.getSettings()).addMapping(Mapping.TYPE, mapping.getTypeMapping())
          .get();
    }
    metadata.setFulltextMetadata(mapping);
    setHyperbaseMetadata(tableName, metadata);
  }

  /** Removes the mapping from the table's metadata and drops its Elasticsearch index. */
  public void deleteFulltextIndex(TableName tableName) throws IOException {
    HyperbaseMetadata metadata = getOrCreateMetadata(tableName);
    Mapping mapping = metadata.setFulltextMetadata(null);
    setHyperbaseMetadata(tableName, metadata);
    if (mapping != null) {
      try (Client client = elasticsearch()) {
        if (client.admin().indices().prepareExists(mapping.getElasticIndexName()).get().isExists()) {
          client.admin().indices().prepareDelete(mapping.getElasticIndexName()).get();
        }
      }
    }
  }

  /** The settings of the table's Elasticsearch index. */
  public Map<String, String> getEsSettings(String tableName) throws IOException {
    String index = Mapping.getElasticIndexName(tableName);
    try (Client client = elasticsearch()) {
      return client.admin().indices().prepareGetSettings(index).get().getIndexToSettings()
          .get(index).getAsMap();
    }
  }

  /** True when a column family of the table is transactional. */
  public static boolean isThemisEnable(HTableDescriptor tableDescriptor) {
    for (HColumnDescriptor family : tableDescriptor.getColumnFamilies()) {
      if (Boolean.parseBoolean(family.getValue(THEMIS_ENABLE))) {
        return true;
      }
    }
    return false;
  }
}
