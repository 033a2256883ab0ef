/*
 * Checks that recreating a table's full-text index keeps index settings that were changed directly
 * in Elasticsearch. The test builds the indexed table through the base class and changes two
 * settings on its index with the admin client. It reads them back, recreates the index through
 * IndexRebuilderUtils, and reads them again. It deletes the table at the end so the base class's
 * after-test checks pass.
 */
package org.apache.hadoop.hyperbase.fulltextindex.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import junit.framework.Assert;

import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.StandaloneTests;
import org.apache.hadoop.hyperbase.fulltextindex.TestFulltextIndexBase;
import org.apache.hadoop.hyperbase.mapreduce.IndexRebuilder;
import org.apache.hadoop.hyperbase.mapreduce.IndexRebuilderUtils;
import org.elasticsearch.action.admin.indices.settings.get.GetSettingsResponse;
import org.elasticsearch.action.admin.indices.settings.put.UpdateSettingsResponse;
import org.elasticsearch.common.settings.Settings;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(StandaloneTests.class)
public class TestFulltextIndexRebuilder extends TestFulltextIndexBase {

	@Test
	public void testRebuildFulltextIndexWithIndexSettingsChanged() throws Exception {
		// Create table and add fulltext index
		createTable(true);
		
		// Change index settings through elasticsearch admin client
		Map<String, Object> indexSettingsToChange = getEsIndexSampleSettings();
		// The index name is "elasticsearch_" plus the lowercased table name, giving
		// "elasticsearch_testtable_fulltextindexbase", because Elasticsearch index names must be
		// lowercase.
		updateIndexSettings("elasticsearch_" + tableName.getNameAsString().toLowerCase(), indexSettingsToChange);
		
		// Read elasticsearch index settings
		checkIndexSettingsIncludeSampleSettings(getIndexSettings("elasticsearch_" + tableName.getNameAsString().toLowerCase()), indexSettingsToChange);
		
		// Rebuild table's full text index
		if (IndexRebuilder.isFullTableRebuild(HConstants.EMPTY_START_ROW, HConstants.EMPTY_END_ROW, 0L, Long.MAX_VALUE)) {
			// Recreation runs only when isFullTableRebuild accepts empty start and end rows with
			// timestamps from 0 to Long.MAX_VALUE.
			IndexRebuilderUtils.recreateFulltextIndexTable(TEST_UTIL.getConfiguration(), tableName);
		}
		
		// Read elasticsearch index settings after rebuild
		checkIndexSettingsIncludeSampleSettings(getIndexSettings("elasticsearch_" + tableName.getNameAsString().toLowerCase()), indexSettingsToChange);
		
		// Removes the table so afterCase finds no table and no metadata.
		admin.deleteTable(tableName);
	}
	
	private static Map<String, Object> getEsIndexSampleSettings() {
		Map<String, Object> settings = new HashMap<String, Object>();
		// Values mix types: a string here and an Integer below. The check compares them through
		// toString.
		settings.put("index.refresh_interval", "30s");
		settings.put("index.merge.scheduler.max_thread_count", 1);
		return settings;
	}
	
	private static void checkIndexSettingsIncludeSampleSettings(Map<String, String> indexSettings, Map<String, Object> sampleSettings) {
		for(Map.Entry<String, Object> entry : sampleSettings.entrySet()) {
			// getAsMap returns strings, so each expected value is turned into text first; the
			// Integer 1 is compared as "1".
			Assert.assertEquals(indexSettings.get(entry.getKey()), entry.getValue().toString());
		}
	}

	private void updateIndexSettings(String indexName, Map<String, Object> settings) throws IOException {
		// actionGet blocks until the cluster answers; the request must be acknowledged for the
		// test to continue.
		UpdateSettingsResponse updateResponse = indicesAdminClient.prepareUpdateSettings().setIndices(indexName).setSettings(settings).execute().actionGet();
        Assert.assertTrue(updateResponse.isAcknowledged());
	}
	
	private Map<String, String> getIndexSettings(String indexName) throws IOException {
		GetSettingsResponse getResponse = indicesAdminClient.prepareGetSettings().setIndices(indexName).execute().actionGet();
        // The response is keyed by index name, and getAsMap yields flat keys such as
        // "index.refresh_interval".
        return getResponse.getIndexToSettings().get(indexName).getAsMap();
	}
}
