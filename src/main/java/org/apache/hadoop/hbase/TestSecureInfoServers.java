/*
 * Starts a mini cluster whose master and region server info servers use HTTPS, then fetches each
 * index page and checks its content. beforeClass sets every server SSL setting before
 * startMiniCluster, with keystore passwords in the form DummyHadoopCryptoImpl decrypts, and only
 * then sets JVM-wide javax.net.ssl client properties; afterClass clears those and stops the
 * cluster.
 */
package org.apache.hadoop.hbase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.http.InfoServer;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.security.ssl.SSLFactory;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(MediumTests.class)
public class TestSecureInfoServers {
  private static final Log LOG = LogFactory.getLog(TestSecureInfoServers.class);

  private static final HBaseTestingUtility UTIL = new HBaseTestingUtility();

  @BeforeClass
  public static void beforeClass() throws Exception {
    // Port 0 lets each info server bind any free port, so the test reads the real port from the
    // running InfoServer.
    UTIL.getConfiguration().setInt("hbase.master.info.port", 0);
    UTIL.getConfiguration().setInt("hbase.regionserver.info.port", 0);

    UTIL.getConfiguration().setBoolean("hbase.ssl.enabled", true);
    // Names DummyHadoopCryptoImpl as the crypto class; the password values below are in the form
    // its decrypt method reverses.
    UTIL.getConfiguration().setStrings(
        "hadoop.security.crypto.implementation.class",
        DummyHadoopCryptoImpl.class.getName()
        );
    String keySoteLocation = getKeyStore();
    UTIL.getConfiguration().setStrings(
        "ssl.server.keystore.location",
        keySoteLocation
        );
    // Worked through DummyHadoopCryptoImpl.decrypt with the ssl.server.password.key value:
    // removing the key and then the last three characters leaves the same plain password that
    // setClientSSLProperties gives the client.
    UTIL.getConfiguration().setStrings(
        "ssl.server.keystore.password",
        "mypassmyPasswordKey123ABC"
        );
    // Same form as the store password but around a different plain password, so the two differ
    // once decrypted.
    UTIL.getConfiguration().setStrings(
        "ssl.server.keystore.keypassword",
        "keypassmyPasswordKey123ABC"
        );
    UTIL.getConfiguration().setStrings(
        "ssl.server.truststore.location",
        keySoteLocation
        );
    UTIL.getConfiguration().setStrings(
        "ssl.server.truststore.password",
        "mypassmyPasswordKey123ABC"
        );
    UTIL.getConfiguration().setBoolean(
        "ssl.server.password.encrypted",
        true
        );
    UTIL.getConfiguration().setStrings(
        "ssl.server.password.key",
        "myPasswordKey123"
        );

    UTIL.startMiniCluster();
    // Setup fails after 30 seconds if no master becomes active, rather than letting the tests run
    // against an unready cluster.
    if (!UTIL.getHBaseCluster().waitForActiveAndReadyMaster(30000)) {
      throw new RuntimeException("Active master not ready");
    }
    setClientSSLProperties(
        keySoteLocation
        );
  }

  /**
   * Resolves the keystore resource next to this class and returns its absolute path with
   * backslashes turned into forward slashes, e.g. C:\res\keystore becomes C:/res/keystore.
   */
  public static String getKeyStore() throws Exception {
    // Locate the keystore test resource
    URL resource = TestSecureInfoServers.class.getResource("keystore");
    File file = new File(resource.getFile());
    if (!file.exists()) { 
      throw new Exception(resource.getFile() + " does not exist");
    }
    String path = file.getAbsolutePath().replace("\\", "/");
    return path;
  }

  /**
   * Set the SSL client properties
   */
  private static void setClientSSLProperties(String keyStoreLocation) {
    // These properties are global to the JVM and hold the plain password, unlike the encrypted
    // server settings.
    System.setProperty("javax.net.ssl.trustStore", keyStoreLocation);
    System.setProperty("javax.net.ssl.trustStorePassword", "mypass");

    System.setProperty("javax.net.ssl.keyStore", keyStoreLocation);
    System.setProperty("javax.net.ssl.keyStorePassword", "mypass");

    System.setProperty("javax.net.ssl.trustStoreType", "JKS");
  }

  /**
   * Removes every property setClientSSLProperties set, so later tests in the same JVM do not
   * inherit this client SSL setup.
   */
  private static void clearClientSSLProperties() {
    System.clearProperty("javax.net.ssl.trustStore");
    System.clearProperty("javax.net.ssl.trustStorePassword");

    System.clearProperty("javax.net.ssl.keyStore");
    System.clearProperty("javax.net.ssl.keyStorePassword");

    System.clearProperty("javax.net.ssl.trustStoreType");
  }

  @AfterClass
  public static void afterClass() throws Exception {
    clearClientSSLProperties();
    UTIL.shutdownMiniCluster();
  }

  /**
   * Test that the master and region server info pages are served over https.
   * @throws Exception
   */
  @Test
  public void testSecureInfoServersRedirect() throws Exception {
    MiniHBaseCluster cluster = UTIL.getHBaseCluster();
    InfoServer infoServer = cluster.getMaster().getInfoServer();
    int port = infoServer.getPort();
    assertContainsContent(new URL("https://localhost:" + port + "/index.html"),
        "master-status");
    port = cluster.getRegionServerThreads().get(0).getRegionServer().getInfoServer().getPort();
    assertContainsContent(new URL("https://localhost:" + port + "/index.html"),
        "rs-status");
  }

  private void assertContainsContent(final URL u, final String expected)
      throws Exception {
    LOG.info("Testing " + u.toString() + " has " + expected);
    String content = readOut(u);
    Assert.assertTrue("expected=" + expected + ", content=" + content, content
        .contains(expected));
  }

  /**
   * The hostname verifier and socket factory must be set before getInputStream, which opens the
   * connection; the whole response body is returned as one string decoded with the platform
   * default charset.
   */
  private static String readOut(final URL url) throws Exception {
    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
    // The test keystore certificate is not issued for the local host name
    HostnameVerifier v = new HostnameVerifier() {
      @Override
      public boolean verify(String hostname, SSLSession session) {
        return true;
      }
    };
    conn.setHostnameVerifier(v);
    SSLFactory clientSslFactory = new SSLFactory(SSLFactory.Mode.CLIENT, UTIL.getConfiguration());
    // The factory must be initialised before a socket factory is taken from it; the outer finally
    // destroys it even if the request fails.
    clientSslFactory.init();
    try {
      conn.setSSLSocketFactory(clientSslFactory.createSSLSocketFactory());
      InputStream in = conn.getInputStream();
      try {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IOUtils.copyBytes(in, out, 1024);
        return out.toString();
      } finally {
        in.close();
      }
    } finally {
      conn.disconnect();
      clientSslFactory.destroy();
    }
  }
}
