/*
 * Builds HBase info servers whose configuration installs AuthFilterInitializer. With CAS enabled,
 * anonymous requests for a web application page and for /jmx must be redirected to the CAS login
 * page, with the requested URL as the service. Enabling OAuth2 together with CAS, or enabling CAS
 * without its prefix, must make the server constructor throw. AuthUtil must build the logout URL
 * from the same keys. No CAS server runs, because redirects are only read and never followed.
 */
package org.apache.hadoop.hbase.security.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.http.InfoServer;
import org.junit.Test;

/**
 * Web single sign-on on an HBase info server, joined through the project's
 * {@link AuthFilterInitializer}.
 */
public class TestWebSingleSignOn {
  private static final String CAS_PREFIX = "https://localhost:8443/cas";
  private static final String CAS_LOGIN = CAS_PREFIX + "/login";

  /**
   * Takes alternating keys and values, so an odd number of arguments throws
   * ArrayIndexOutOfBoundsException. The filter initializer is always installed, even when no other
   * key is set.
   */
  private static Configuration conf(String... keyValues) {
    Configuration conf = HBaseConfiguration.create();
    conf.set("hbase.http.filter.initializers", AuthFilterInitializer.class.getName());
    for (int i = 0; i < keyValues.length; i += 2) {
      conf.set(keyValues[i], keyValues[i + 1]);
    }
    return conf;
  }

  @Test
  public void testCasRedirectsAnonymousPagesToLogin() throws Exception {
    // Port 0 with findPort set lets the server take any free port, which getPort then reports.
    InfoServer server = new InfoServer("master", "127.0.0.1", 0, true,
        conf("hbase.security.authentication.web.cas.enabled", "true",
            "hbase.security.authentication.cas.server.loginUrl", CAS_LOGIN,
            "hbase.security.authentication.cas.server.prefix", CAS_PREFIX));
    server.start();
    try {
      String base = "http://127.0.0.1:" + server.getPort();
      // a page of the web application, and a servlet the server adds after the filters
      for (String page : new String[] { "/index.html", "/jmx" }) {
        HttpURLConnection http = (HttpURLConnection) new URL(base + page).openConnection();
        // Following redirects is turned off, so the 302 response and its Location header are seen
        // instead of the login page.
        http.setInstanceFollowRedirects(false);
        assertEquals(page, HttpURLConnection.HTTP_MOVED_TEMP, http.getResponseCode());
        String location = http.getHeaderField("Location");
        assertTrue(location, location.startsWith(CAS_LOGIN + "?service="));
        // URLEncoder turns ':' into %3A and '/' into %2F; with port 16010 and "/jmx", for example,
        // the tail is "%3A16010%2Fjmx". Checking only the tail keeps the assertion independent of
        // how the host is written.
        String service = URLEncoder.encode(":" + server.getPort() + page, "UTF-8");
        assertTrue(location, location.endsWith(service));
        http.disconnect();
      }
    } finally {
      server.stop();
    }
  }

  @Test
  public void testBadSettingsStopTheServer() throws Exception {
    assertFails(conf("hbase.security.authentication.web.oauth2.enabled", "true",
        "hbase.security.authentication.web.cas.enabled", "true"), "OAuth2 is not available");
    assertFails(conf("hbase.security.authentication.web.cas.enabled", "true",
        "hbase.security.authentication.cas.server.loginUrl", CAS_LOGIN),
        "Properties for CAS configuration cannot be null or blank");
  }

  /**
   * The settings must make the InfoServer constructor throw a RuntimeException whose message
   * contains the given text. If the constructor succeeds, the server is stopped and fail is
   * called.
   */
  private static void assertFails(Configuration conf, String message) throws Exception {
    try {
      new InfoServer("master", "127.0.0.1", 0, true, conf).stop();
      fail("info server built");
    } catch (RuntimeException e) {
      assertTrue(e.toString(), e.getMessage().contains(message));
    }
  }

  @Test
  public void testLogoutUrl() {
    // With no single sign-on enabled, there is no logout URL.
    assertNull(AuthUtil.generateLogoutUrl(conf()));
    // The OAuth2 and CAS combination that stops the server still gets a logout URL from AuthUtil.
    assertEquals("/logout", AuthUtil.generateLogoutUrl(
        conf("hbase.security.authentication.web.oauth2.enabled", "true",
            "hbase.security.authentication.web.cas.enabled", "true")));
    // A prefix with or without a trailing slash yields the same logout URL, with no double slash.
    for (String prefix : new String[] { CAS_PREFIX, CAS_PREFIX + "/" }) {
      assertEquals(CAS_PREFIX + "/logout", AuthUtil.generateLogoutUrl(
          conf("hbase.security.authentication.web.cas.enabled", "true",
              "hbase.security.authentication.cas.server.prefix", prefix)));
    }
  }
}
