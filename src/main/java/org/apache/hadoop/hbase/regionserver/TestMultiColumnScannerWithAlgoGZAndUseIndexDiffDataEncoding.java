/*
 * Reuses the inherited TestMultiColumnScanner tests as a parameterized run with GZ compression.
 * Every bloom type is paired with each of the two encodings listed. JUnit calls parameters() once
 * and runs the inherited tests for each row it returns.
 */
package org.apache.hadoop.hbase.regionserver;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.hadoop.hbase.HBaseClassTestRule;
import org.apache.hadoop.hbase.io.compress.Compression;
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding;
import org.apache.hadoop.hbase.testclassification.LargeTests;
import org.apache.hadoop.hbase.testclassification.RegionServerTests;
import org.junit.ClassRule;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

/**
 * Runs the {@link TestMultiColumnScanner} tests with GZ compression, every
 * bloom type and the FAST_DIFF and INDEX_FAST_DIFF data encodings.
 */
@RunWith(Parameterized.class)
@Category({RegionServerTests.class, LargeTests.class})
public class TestMultiColumnScannerWithAlgoGZAndUseIndexDiffDataEncoding
    extends TestMultiColumnScanner {

  @ClassRule
  public static final HBaseClassTestRule CLASS_RULE =
      HBaseClassTestRule.forClass(TestMultiColumnScannerWithAlgoGZAndUseIndexDiffDataEncoding.class);

  // The name pattern shows each row's three entries in the order generateParams builds them.
  @Parameterized.Parameters(name = "{index}: compression={0}, bloom={1}, encoder={2}")
  public static Collection<Object[]> parameters() {
    return generateParams(Compression.Algorithm.GZ,
        ImmutableList.of(DataBlockEncoding.FAST_DIFF,
            DataBlockEncoding.INDEX_FAST_DIFF));
  }

  // Builds the cross product in nested order: for each bloom type, one row per encoding in list
  // order. For example, the first bloom type yields a FAST_DIFF row then an INDEX_FAST_DIFF row
  // before the next bloom type starts. An empty encoding list yields no rows.
  public static Collection<Object[]> generateParams(Compression.Algorithm algo,
      List<DataBlockEncoding> encodingList) {
    List<Object[]> parameters = new ArrayList<>();
    for (BloomType bloomType : BloomType.values()) {
      for (DataBlockEncoding dataBlockEncoding : encodingList) {
        parameters.add(new Object[] { algo,
                bloomType, dataBlockEncoding });
      }
    }
    return parameters;
  }
}
