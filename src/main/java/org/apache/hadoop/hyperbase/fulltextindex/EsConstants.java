/*
 * Builds an Elasticsearch transport client from the Hadoop configuration. The comma-separated
 * transport addresses are required, and the cluster name defaults to "elasticsearch".
 * HyperbaseAdmin gets a new client from buildTransportClient for each admin request and closes it
 * afterwards.
 */
package org.apache.hadoop.hyperbase.fulltextindex;

import java.net.InetSocketAddress;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hyperbase.fulltextindex.exception.ConfMissingException;
import org.apache.hadoop.net.NetUtils;
import org.elasticsearch.client.Client;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;

/**
 * Settings of the Elasticsearch cluster that holds the full-text indexes.
 */
public class EsConstants {
  /** host:port transport addresses of the cluster, comma separated. */
  public static final String TRANSPORT_ADDRESSES = "io.zennenex.elasticsearch.transport.addresses";
  public static final String CLUSTER_NAME = "io.zennenex.elasticsearch.cluster.name";

  /**
   * A transport client to the cluster the configuration names.
   */
  public static Client buildTransportClient(Configuration conf) throws ConfMissingException {
    // getTrimmedStrings splits on commas and trims each entry, so " h1:9300 , h2:9300" gives two
    // addresses; an unset key gives an empty array.
    String[] addresses = conf.getTrimmedStrings(TRANSPORT_ADDRESSES);
    if (addresses.length == 0) {
      throw new ConfMissingException(TRANSPORT_ADDRESSES + " is not set");
    }
    TransportClient client = TransportClient.builder().settings(Settings.builder()
        .put("cluster.name", conf.get(CLUSTER_NAME, "elasticsearch"))).build();
    try {
      for (String address : addresses) {
        // A malformed host:port entry throws a runtime exception here, which the catch below
        // handles.
        InetSocketAddress socketAddress = NetUtils.createSocketAddr(address);
        client.addTransportAddress(new InetSocketTransportAddress(socketAddress));
      }
    } catch (RuntimeException e) {
      // The caller never receives the client when an address fails, so it is closed here before
      // rethrowing to release its resources.
      client.close();
      throw e;
    }
    return client;
  }
}
