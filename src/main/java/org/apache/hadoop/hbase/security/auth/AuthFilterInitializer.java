package org.apache.hadoop.hbase.security.auth;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.http.FilterContainer;
import org.apache.hadoop.hbase.http.FilterInitializer;
import org.apache.hadoop.hbase.http.HttpServer;
import org.apache.hadoop.net.NetUtils;
import org.apache.hbase.thirdparty.org.eclipse.jetty.server.Handler;
import org.apache.hbase.thirdparty.org.eclipse.jetty.server.Server;
import org.apache.hbase.thirdparty.org.eclipse.jetty.server.handler.ContextHandler;
import org.apache.hbase.thirdparty.org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.apache.hbase.thirdparty.org.eclipse.jetty.util.component.LifeCycle;

/**
 * Installs the web single sign-on filters chosen by {@link AuthUtil#createAuthFilterProvider} on
 * an HBase info server. Named in {@code hbase.http.filter.initializers}.
 */
public class AuthFilterInitializer extends FilterInitializer {

  @Override
  public void initFilter(FilterContainer container, Configuration conf) {
    final HttpServer httpServer = (HttpServer) container;
    AuthFilterProvider provider;
    try {
      provider = AuthUtil.createAuthFilterProvider(httpServer, conf);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    if (provider == null) {
      return;
    }
    provider.addFilterOnDefaultPath();
    provider.addFilterOnMappingPath();
    // The filters build their service URLs from serverName, which they read from their web
    // application's context parameters when their own parameters lack it: give each context of
    // the server the address it listens on, known once its listener is open, before they start.
    final Server server = httpServer.getWebAppContext().getServer();
    server.addLifeCycleListener(new AbstractLifeCycle.AbstractLifeCycleListener() {
      @Override
      public void lifeCycleStarting(LifeCycle event) {
        String serverName = NetUtils.getHostPortString(
            NetUtils.getConnectAddress(httpServer.getConnectorAddress(0)));
        for (Handler context : server.getChildHandlersByClass(ContextHandler.class)) {
          ((ContextHandler) context).setInitParameter("serverName", serverName);
        }
      }
    });
  }
}
