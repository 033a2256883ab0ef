/*
 * Old-API input split naming a row range, the path of the region it belongs to and up to three
 * preferred hosts. As a `Writable` it writes the region path, then the location count and each
 * location, then the start and stop rows. `readFields` reads them back in that same order. The
 * no-arg constructor exists so the framework can build an empty split and then fill it with
 * `readFields`.
 */
package org.apache.hadoop.hbase.mapreduce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.InputSplit;

public class HyperbaseTableSplit implements InputSplit, Writable {

  private String[] locations;
  /**
   * Both rows default to the empty row, which HBase treats as an open start or end.
   */
  private byte[] startRow = HConstants.EMPTY_START_ROW;
  private byte[] stopRow = HConstants.EMPTY_END_ROW;
  private String regionPath = null;

  private static Log LOG = LogFactory.getLog(HyperbaseTableSplit.class);

  public HyperbaseTableSplit() {
  }

  public HyperbaseTableSplit(String regionPath, List<String> locationList, byte[] startRow,
          byte[] stopRow) {
    this.regionPath = regionPath;

    // Only the first three hosts are kept. `subList` returns a view, and the `toArray` below
    // copies it into the split's own array.
    if (locationList.size() > 3) {
      locationList = locationList.subList(0, 3);
    }

    LOG.info("split startRow : " + Bytes.toString(startRow) + ", stopRow : "
            + Bytes.toString(stopRow));
    for (String host : locationList) {
      LOG.info("use host : " + host);
    }

    this.locations = locationList.toArray(new String[locationList.size()]);
    this.startRow = startRow;
    this.stopRow = stopRow;
  }

  /** @return starting row key */
  public byte[] getStartRow() {
    return startRow;
  }

  public void setStartRow(byte[] startRow) {
    this.startRow = startRow;
  }

  /** @return end row key */
  public byte[] getEndRow() {
    return stopRow;
  }

  public void setEndRow(byte[] stopRow) {
    this.stopRow = stopRow;
  }

  public void setLocations(String[] locations) {
    this.locations = locations;
  }

  /**
   * The reported length is the number of locations, not a byte size.
   */
  public long getLength() throws IOException {
    return this.locations.length;
  }

  @Override
  public String[] getLocations() throws IOException {
    return this.locations;
  }

  public String getRegionPath() {
    return this.regionPath;
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    // Fields must be read in exactly the order `write` emits them. A changed order on either side
    // breaks deserialization.
    regionPath = Text.readString(in);
    int locLength = in.readInt();
    locations = new String[locLength];
    for (int i = 0; i < locLength; i++) {
      locations[i] = Text.readString(in);
    }

    startRow = Bytes.readByteArray(in);
    stopRow = Bytes.readByteArray(in);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    Text.writeString(out, regionPath);
    out.writeInt(locations.length);
    for (String l : locations) {
      Text.writeString(out, l);
    }
    Bytes.writeByteArray(out, startRow);
    Bytes.writeByteArray(out, stopRow);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("Locations:").append(Arrays.asList(locations).toString());
    sb.append("\nStartRow:" + Bytes.toString(startRow))
            .append(",StopRow:" + Bytes.toString(stopRow)).append(", regionPath:")
            .append(regionPath);
    return sb.toString();
  }
}
