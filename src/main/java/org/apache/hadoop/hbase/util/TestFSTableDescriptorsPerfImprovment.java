/*
 * Measures which NameNode RPCs FSTableDescriptors.getAll issues. It creates ten tables, then
 * blanks the private openAPI field by reflection and calls getAll once. It records NameNode RPC
 * counters from the JMX servlet, restores the field, calls getAll again and expects exactly one
 * more GlobLocatedStatus call with unchanged listing and block-location counts. Metrics flow from
 * an HTTP GET of /jmx, through parsing its beans into a map keyed by bean name, to a lookup of
 * each counter in whichever bean carries it, and finally into an NNRpcMetrics holder.
 */
package org.apache.hadoop.hbase.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.regionserver.compactions.CompactionConfiguration;
import org.apache.hadoop.hbase.testclassification.MediumTests;
import org.apache.hadoop.hbase.testclassification.MiscTests;
import org.apache.hadoop.hdfs.MiniDFSCluster;
import org.apache.hbase.thirdparty.javax.ws.rs.core.Response;
import org.apache.hbase.thirdparty.org.apache.commons.collections4.map.HashedMap;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category({ MiscTests.class, MediumTests.class })
public class TestFSTableDescriptorsPerfImprovment {
  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
    HBaseClassTestRule.forClass(TestFSTableDescriptorsPerfImprovment.class);

  private static HBaseTestingUtility UTIL;

  @BeforeClass
  public static void setup() throws Exception {
    // Start mini cluster
    Configuration conf = HBaseConfiguration.create();
    conf.setInt(CompactionConfiguration.HBASE_HFILE_COMPACTION_DISCHARGER_THREAD_COUNT, 2);

    UTIL = new HBaseTestingUtility(conf);
    // One cluster serves the whole class and is shut down in teardown.
    UTIL.startMiniCluster();
  }

  @AfterClass
  public static void teardown() throws Exception {
    UTIL.shutdownMiniCluster();
  }

  /**
   * Test whether NameNode RPC that is called level of table count falls by using
   * FileSystem#globStatus API.
   */
  @Test(timeout = 300000)
  public void testNameNodeRPCCalledAreReducedWhenGlobLocatedStatusAPIUsed() throws Throwable {

    Configuration conf = UTIL.getConfiguration();
    FSTableDescriptors descriptors = new FSTableDescriptors(CommonFSUtils.getCurrentFileSystem(conf),
      CommonFSUtils.getRootDir(conf), false, false);
    // Descriptors that already exist are counted first, so the expected totals are this number
    // plus the created tables. For example, 2 existing descriptors plus 10 tables gives 12.
    int systemTableCount = descriptors.getAll().size();
    int numberOfTables = 10;
    for (int i = 0; i < numberOfTables; i++) {
      TableDescriptor tableDesc = TableDescriptorBuilder
        .newBuilder(TableName.valueOf("table" + i))
        .setColumnFamily(ColumnFamilyDescriptorBuilder.of("f1")).build();
      UTIL.getAdmin().createTable(tableDesc);
    }

    // disable openAPI for FSTableDescriptor and makes FSTableDescriptor#getAll()
    // call listStatuses(NameNode#getListings) to get all table directories, Otherwise
    // globStatus api(NameNode#getFileInfo) is called.
    Field field = FSTableDescriptors.class.getDeclaredField("openAPI");
    field.setAccessible(true);
    // The current value is kept so it can be put back before the measured call.
    Object method = field.get(descriptors);
    field.set(descriptors, null);
    // This getAll runs with the field nulled, before the baseline is read, so its RPCs fall into
    // the baseline and not into the measured difference.
    Map<String, TableDescriptor> allTables = descriptors.getAll();
    Assert.assertEquals(numberOfTables + systemTableCount, allTables.size());

    Thread.sleep(30000);

    // The baseline is read after the pause, so any RPCs made before it are counted in the
    // baseline.
    NNRpcMetrics before = getNNRpcCallMetrics();

    // The field is restored before the second getAll, so only that call uses the saved value.
    field.set(descriptors, method);
    field.setAccessible(false);

    allTables = descriptors.getAll();
    Assert.assertEquals(numberOfTables + systemTableCount, allTables.size());
    // Polls for up to 130 seconds so the NameNode counter can reflect the second getAll before it
    // is compared.
    waitForGlobLocatedStatusNumIncrease(before.globLocatedStatusNumOps, 130000);

    NNRpcMetrics after = getNNRpcCallMetrics();
    // Only one globLocatedStatus RPC is expected; listing and block location calls stay unchanged
    Assert.assertEquals(before.getListingNumOps, after.getListingNumOps);
    Assert.assertEquals(before.getBlockLocationsNumOps, after.getBlockLocationsNumOps);
    // Exactly one more glob call is required. For example, a baseline of 5 must become 6, while
    // the other two counters stay equal.
    Assert.assertEquals(before.globLocatedStatusNumOps + 1, after.globLocatedStatusNumOps);
    Assert.assertNotNull(after);
  }

  // Polls the counters every 200 ms and returns as soon as the glob count is above the given
  // value. It also returns without error once the timeout has passed or the sleep is interrupted,
  // so the caller's assertions decide the outcome.
  private void waitForGlobLocatedStatusNumIncrease(long currentGlobLocatedStatusNumOps, long timeout)
    throws IOException, InterruptedException {
    long start = System.currentTimeMillis();

    while (true) {
      NNRpcMetrics nnRpcCallMetrics = getNNRpcCallMetrics();
      if (nnRpcCallMetrics.globLocatedStatusNumOps > currentGlobLocatedStatusNumOps) {
        return;
      }

      if (System.currentTimeMillis() > (start + timeout)) {
        return;
      }

      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  private NNRpcMetrics getNNRpcCallMetrics() throws IOException, MalformedURLException {
    MiniDFSCluster dfsCluster = UTIL.getDFSCluster();
    // The URI of NameNode 0 plus /jmx gives the servlet that dumps every metrics bean as JSON.
    String httpUri = dfsCluster.getHttpUri(0);
    String urlString = httpUri + "/jmx";
    Map<String, JsonObject> nnMetrics = getNNMetrics(new URL(urlString));
    JsonElement getListingNumOps = getMetrics(nnMetrics, "GetListingNumOps");
    // Each counter must exist in some bean before the holder is built, because its constructor
    // converts all three to long.
    Assert.assertNotNull(getListingNumOps);
    JsonElement globLocatedStatusNumOps = getMetrics(nnMetrics, "GlobLocatedStatusNumOps");
    Assert.assertNotNull(globLocatedStatusNumOps);
    JsonElement getBlockLocationsNumOps = getMetrics(nnMetrics, "GetBlockLocationsNumOps");
    Assert.assertNotNull(getBlockLocationsNumOps);
    NNRpcMetrics calls =
      new NNRpcMetrics(getListingNumOps, globLocatedStatusNumOps, getBlockLocationsNumOps);
    return calls;
  }

  // Checks each bean in the map's iteration order and returns the first value stored under the
  // key. It returns null when no bean has the key.
  private JsonElement getMetrics(Map<String, JsonObject> nnMetrics, String metrics) {
    Collection<JsonObject> values = nnMetrics.values();
    for (JsonObject jsonObject : values) {
      JsonElement jsonElement = jsonObject.get(metrics);
      if (jsonElement != null) {
        return jsonElement;
      }
    }

    return null;
  }

  // Holds the three NameNode RPC counters as plain longs read at one moment, so two readings can
  // be compared field by field.
  static class NNRpcMetrics {
    public long getListingNumOps;
    public long globLocatedStatusNumOps;
    public long getBlockLocationsNumOps;

    public NNRpcMetrics(JsonElement getListingNumOps, JsonElement globLocatedStatusNumOps,
      JsonElement getBlockLocationsNumOps) {
      this.getListingNumOps = getListingNumOps.getAsLong();
      this.globLocatedStatusNumOps = globLocatedStatusNumOps.getAsLong();
      this.getBlockLocationsNumOps = getBlockLocationsNumOps.getAsLong();
    }
  }

  // Sends a GET and fails with an IOException on any status other than 200. Otherwise it reads the
  // body and parses the top-level beans array into a map from each bean's name to the bean. If two
  // beans share a name, the later one replaces the earlier.
  private Map<String, JsonObject> getNNMetrics(URL url) throws IOException {
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    try {
      conn.setRequestMethod("GET");
    } catch (ProtocolException e) {
      // The checked ProtocolException is wrapped so callers only deal with IOException.
      throw new IOException(e.getMessage(), e);
    }

    int respCode = conn.getResponseCode();
    if (respCode != Response.Status.OK.getStatusCode()) {
      String msq = "Failed to get info from " + url.getAuthority()
        + ". HTTP response code does not match. Expected " + Response.Status.OK.getStatusCode()
        + " but was " + respCode;
      throw new IOException(msq);
    }
    String result = readResponse(conn);
    // The connection is closed only after the body has been fully read.
    conn.disconnect();

    JsonParser parser = new JsonParser();
    JsonElement root = parser.parse(result);
    JsonElement beans = root.getAsJsonObject().get("beans");
    JsonArray asJsonArray = beans.getAsJsonArray();
    HashedMap map = new HashedMap<String, JsonObject>();
    for (JsonElement jsonElement : asJsonArray) {
      JsonObject asJsonObject = jsonElement.getAsJsonObject();
      map.put(asJsonObject.get("name").getAsString(), asJsonObject);
    }
    return (Map<String, JsonObject>) map;
  }

  // Joins the response lines with the platform line separator and adds none after the last line.
  // Lines "a" and "b" become "a", separator, "b", and an empty body gives an empty string.
  private String readResponse(HttpURLConnection conn) throws IOException {
    InputStream inputStream = conn.getInputStream();
    BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
    StringBuilder result = new StringBuilder();
    String line = null;
    boolean first = true;
    while ((line = br.readLine()) != null) {
      if (!first) {
        result.append(System.getProperty("line.separator"));
      }
      result.append(line);
      first = false;
    }
    br.close();
    return result.toString();
  }
}
