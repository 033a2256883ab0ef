/*
 * Drives a map-only MapReduce job that rebuilds an Elasticsearch full-text index from an HBase
 * table. A constructor either builds a transport client from the configuration or takes the admin
 * client of a given node. load checks that the target index exists and stores the scan, table name
 * and Base64 protobuf Mapping in the configuration. It then runs the job over the live table or
 * over a freshly taken snapshot, ships the library jars, waits for completion, and finally deletes
 * the snapshot and closes the HBase connection. FulltextIndexRebuildMapper reads the Mapping back
 * with convertStringToMetadata. close releases the transport client once, and a closed rebuilder's
 * load only logs a warning.
 */
package org.apache.hadoop.hyperbase.mapreduce;

import com.carrotsearch.hppc.BitSetIterator;
import com.ning.compress.BufferRecycler;
import com.spatial4j.core.context.SpatialContext;
import com.tdunning.math.stats.TreeDigest;
import com.twitter.jsr166e.ThreadLocalRandom;
import com.yammer.metrics.core.MetricsRegistry;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.TreeSet;

import org.HdrHistogram.AtomicHistogram;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.LigthWeightTableSnapshotInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.util.Base64;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hyperbase.fulltextindex.EsConstants;
import org.apache.hadoop.hyperbase.fulltextindex.exception.ConfMissingException;
import org.apache.hadoop.hyperbase.fulltextindex.exception.IndicesNotExistsException;
import org.apache.hadoop.hyperbase.fulltextindex.metadata.Mapping;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.lucene.analysis.hunspell.Dictionary;
import org.apache.lucene.codecs.BlockTermState;
import org.apache.lucene.codecs.blocktree.BlockTreeTermsReader;
import org.apache.lucene.document.LazyDocument;
import org.apache.lucene.index.memory.MemoryIndex;
import org.apache.lucene.queries.TermsQuery;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.sandbox.queries.FuzzyLikeThisQuery;
import org.apache.lucene.search.grouping.function.FunctionAllGroupHeadsCollector;
import org.apache.lucene.search.highlight.DefaultEncoder;
import org.apache.lucene.search.join.BitDocIdSetCachingWrapperFilter;
import org.apache.lucene.search.spell.CombineSuggestion;
import org.apache.lucene.spatial.SpatialStrategy;
import org.apache.lucene.util.Version;
import org.cliffc.high_scale_lib.Counter;
import org.elasticsearch.action.admin.indices.exists.indices.IndicesExistsResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.IndicesAdminClient;
import org.elasticsearch.node.Node;
import org.joda.convert.StringConvert;
import org.joda.time.DateTime;

public class FulltextIndexRebuilder implements Closeable{

  /**
   * Configuration key under which load stores the encoded Mapping and the mapper reads it back.
   */
  public static final String METADATA_DESCRIPTOR = "zennenex.fulltext.metadata";

  private static final Log LOG = LogFactory.getLog(FulltextIndexRebuilder.class);

  private Configuration conf;
  private byte[] tableName;
  private Mapping metadata;
  private IndicesAdminClient client = null;
  private Client transportClient = null;
  /**
   * Starts true and is cleared by each constructor, so load runs only between construction and
   * close.
   */
  private boolean closed = true;
  private final byte[] startKey;
  private final byte[] endKey;

  /**
   * Defaults cover every timestamp; the node constructor leaves them as they are.
   */
  private long startTime = 0;
  private long endTime = Long.MAX_VALUE;
  private boolean indexDisable = true;

  public FulltextIndexRebuilder(Configuration conf, byte[] tableName, Mapping metadata, byte[] startKey, byte[] endKey)
      throws IOException{
    // Delegates with the full time range 0 to Long.MAX_VALUE.
    this(conf, tableName, metadata, startKey, endKey, 0, Long.MAX_VALUE, true);
  }

  public FulltextIndexRebuilder(Configuration conf, byte[] tableName, Mapping
      metadata, byte[] startKey, byte[] endKey, long startTime2, long endTime2, boolean indexDisable)
      throws IOException {
    this.conf = conf;
    this.tableName = tableName;
    this.metadata = metadata;
    try{
      this.transportClient = EsConstants.buildTransportClient(conf);
      this.client = this.transportClient.admin().indices();
    } catch (ConfMissingException e) {
      // A missing client setting surfaces to callers as an IOException.
      throw new IOException(e);
    }
    this.closed = false;
    // A null key becomes the empty row, which leaves that end of the scan open, so two nulls scan
    // the whole table.
    this.startKey = null == startKey ? HConstants.EMPTY_START_ROW : startKey;
    this.endKey = null == endKey ? HConstants.EMPTY_END_ROW : endKey;
    this.startTime = startTime2;
    this.endTime = endTime2;
    this.indexDisable = indexDisable;
  }

  /**
   * No transport client is stored here, so close does not close the node's client.
   */
  public FulltextIndexRebuilder(Configuration conf, byte[] tableName, Mapping metadata, Node
      node, byte[] startKey, byte[] endKey){
    this.conf = conf;
    this.tableName = tableName;
    this.metadata = metadata;
    this.client = node.client().admin().indices();
    this.closed = false;
    this.startKey = null == startKey ? HConstants.EMPTY_START_ROW : startKey;
    this.endKey = null == endKey ? HConstants.EMPTY_END_ROW : endKey;
  }

  public void load() throws Exception {
    if (this.closed) {
      LOG.warn("FulltextIndexRebuilder is closed.");
      return;
    }
    // Fails before any job is configured when the target index is absent.
    checkIndicesExists(metadata.getElasticIndexName());

    // These must be set before the Job is created, because the Job copies the configuration and
    // later changes to conf would not reach the tasks.
    conf.set(TableInputFormat.SCAN, TableMapReduceUtil.convertScanToString(buildScan(metadata)));
    conf.set(TableInputFormat.INPUT_TABLE, Bytes.toString(tableName));
    conf.set(METADATA_DESCRIPTOR, FulltextIndexRebuilder.convertMetadataToString(metadata));

    Job job = new Job(conf, "Fulltext index rebuilder :" + Bytes.toString(tableName));
    TableMapReduceUtil.initCredentials(job);
    job.setJarByClass(FulltextIndexRebuildMapper.class);
    // The mapper sends requests straight to Elasticsearch, so a speculative duplicate attempt
    // would send the same rows again.
    job.setSpeculativeExecution(false);

    String snapshotName = null;
    Connection connection = ConnectionFactory.createConnection(this.conf);
    Admin admin = null;
    try {
    admin = connection.getAdmin();
    if(this.conf.getBoolean("zennenex.secondaryindex.usesnapshot", false)) {
      // Flushing is on by default and is followed by a fixed ten-second pause before the snapshot
      // is taken.
      if(this.conf.getBoolean("zennenex.secondaryindex.flushbeforerebuild", true)) {
        admin.flush(TableName.valueOf(tableName));
        Thread.sleep(10000L);
      }

      TableName tn = TableName.valueOf(tableName);
      // Example: namespace default and table t give a name such as default.t followed by the
      // current milliseconds.
      snapshotName = tn.getNamespaceAsString() + "." + tn.getQualifierAsString() + "." +
          System.currentTimeMillis();
      admin.snapshot(snapshotName, tn);
      job.setInputFormatClass(LigthWeightTableSnapshotInputFormat.class);
      TableMapReduceUtil.addDependencyJars(job.getConfiguration(), Counter.class, MetricsRegistry.class);
      LigthWeightTableSnapshotInputFormat.setInput(job, Bytes.toString(this.tableName),
          snapshotName);
      job.getConfiguration().setBoolean("hyperbase.reader", true);
    } else {
      job.setInputFormatClass(TableInputFormat.class);
    }

    job.setMapperClass(FulltextIndexRebuildMapper.class);
    job.setMapOutputKeyClass(ImmutableBytesWritable.class);
    job.setMapOutputValueClass(Put.class);

    // With no reducers and a null output format, nothing is written back to HBase; the only effect
    // is the mapper's Elasticsearch requests.
    job.setOutputFormatClass(NullOutputFormat.class);
    job.setNumReduceTasks(0);
    TableMapReduceUtil.addDependencyJars(job); 
    // Ships the jars holding these classes so tasks can load the Elasticsearch, Lucene and related
    // libraries on the cluster.
    TableMapReduceUtil.addDependencyJars(job.getConfiguration(), 
        Node.class, 
        Version.class, 
        Dictionary.class, 
        BitDocIdSetCachingWrapperFilter.class,
        TermsQuery.class,
        ParseException.class,
        FuzzyLikeThisQuery.class,
        BlockTermState.class,
        BlockTreeTermsReader.class,
        FunctionAllGroupHeadsCollector.class,
        DefaultEncoder.class,
        MemoryIndex.class,
        LazyDocument.class,
        SpatialStrategy.class,
        CombineSuggestion.class,
        DateTime.class,
        StringConvert.class,
        ThreadLocalRandom.class,
        SpatialContext.class,
        TreeDigest.class,
        BitSetIterator.class,
        AtomicHistogram.class,
        BufferRecycler.class,
        MetricsRegistry.class);
    LOG.info("job jar : " + job.getJar());
    LOG.info("job conf : " + job.getConfiguration());
    LOG.info("cache files : " + job.getConfiguration().getStrings("mapreduce.job.cache.files"));
    LOG.info("tmpfiles : " + job.getConfiguration().getStringCollection("tmpfiles"));
    LOG.info("tmpjars : " + job.getConfiguration().getStringCollection("tmpjars"));
    LOG.info("tmparchives : " + job.getConfiguration().getStringCollection("tmparchives"));

    if (job.waitForCompletion(true)) {
      LOG.info("rebuild fulltext for table " + Bytes.toString(tableName) + " finished!");
    } else {
      // A failed job throws, and the finally block below still removes the snapshot and closes the
      // connection.
      throw new IOException("fulltext index rebuild job failed");
    }
    } finally {
      try {
        // snapshotName is non-null only if a snapshot was requested, so a failure before that step
        // deletes nothing.
        if(snapshotName != null && this.conf.getBoolean("zennenex.secondaryindex.usesnapshot", false)) {
          admin.deleteSnapshot(snapshotName);
        }
      } finally {
        if (admin != null) {
          admin.close();
        }
        connection.close();
      }
    }
  }

  /**
   * Limits rows to the start and end keys and cells to the time range. With HBase storing the
   * source, it reads only the stored source column; otherwise it reads every family and qualifier
   * named in the mapping.
   */
  private Scan buildScan(Mapping metadata){
    Scan scan = new Scan(this.startKey, this.endKey);
    try {
      scan.setTimeRange(this.startTime, this.endTime);
    } catch (IOException e) {
      // The scan proceeds without a time bound when the range is rejected.
      LOG.warn("rebuild fulltextindex set timeRange error, ignore timerange param.");
      e.printStackTrace();
    }
    if (metadata.isHbaseStoreAsSource()){
      scan.addColumn(metadata.getStoreFamily(), Mapping.storeQualifier);
    } else {
      Map<String, Map<String, TreeSet<Mapping.Field>>> map = metadata.getFamilyMap();
      for (Map.Entry<String, Map<String, TreeSet<Mapping.Field>>> entry :
          map.entrySet()){
        byte[] family = Bytes.toBytes(entry.getKey());
        for (Map.Entry<String, TreeSet<Mapping.Field>> column :
            entry.getValue().entrySet()){
          scan.addColumn(family, Bytes.toBytes(column.getKey()));
        }
      }
    }
    return scan;
  }

  private void checkIndicesExists(String indexName) throws IndicesNotExistsException {
    // Blocking existence check against the cluster.
    IndicesExistsResponse response = client
        .prepareExists(indexName).execute().actionGet();
    if (!response.isExists()) {
      throw new IndicesNotExistsException("Indices " + indexName + " not exists on elasticsearch"
          + " cluster.");
    }
  }

  public static String convertMetadataToString(Mapping metadata) throws IOException{
    // Inverse of convertStringToMetadata below; the pair carries the Mapping through the job
    // configuration as text.
    return Base64.encodeBytes(metadata.toPb().toByteArray());
  }

  public static Mapping convertStringToMetadata(String base64) throws IOException{
    return new Mapping(HyperbaseProtos.FulltextIndexMetadata.parseFrom(Base64.decode(base64)));
  }

  @Override
  public void close() throws IOException {
    // Repeated calls return at once, so the client is closed only once.
    if (this.closed){
      return;
    }
    if (this.transportClient != null) {
      this.transportClient.close();
    }
    this.closed = true;
  }
}
