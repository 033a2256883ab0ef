/*
 * Acts as a MapReduce record reader that scans a fixed array of already opened regions one after
 * another. restart opens a scanner on the current region from a given row. nextKeyValue fills a
 * queue with up to the scan's caching count of rows and hands them out one at a time, moving to
 * the next region when the current one returns no more rows. After an IOException it restarts from
 * the last returned row, and a second failure in the same batch ends the scan. setRegions, setScan
 * and setConf must be called before init, and close closes the scanner and regions and then shuts
 * down the block cache built from the conf.
 */
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.io.hfile.BlockCache;
import org.apache.hadoop.hbase.io.hfile.CacheConfig;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.InternalScanner;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.StringUtils;

public class TableHdfsSnapShotRecordReaderImpl extends TableRecordReaderImpl {


    final static Log LOG = LogFactory.getLog(TableHdfsSnapShotRecordReaderImpl.class);

    private Configuration conf = null;

    private InternalScanner scanner = null;

    private Scan scan = null;

    /**
     * Row of the last record handed out; it is null until the first record, and it is used to
     * resume after an error and as the start row of the next region.
     */
    private byte[] lastRow = null;

    private ImmutableBytesWritable key = null;

    private Result value = null;

    private LinkedList<Result> results = null;

    /**
     * Index into regions of the region being scanned; it only ever increases.
     */
    private int currentRegion = 0;

    private HRegion[] regions = null;

    @Override
    public void restart(byte[] firstRow) throws IOException {
        // Copies the scan so that changing the start row does not alter the shared Scan that later
        // restarts copy again.
        Scan newScan = new Scan(scan);
        newScan.setStartRow(firstRow);
        if(scanner!=null)
            scanner.close();

        // Always scans regions[currentRegion], so a caller that advances currentRegion gets the
        // next region.
        scanner = regions[currentRegion].getScanner(newScan);

        // Discards any rows still queued from the previous scanner.
        results = new LinkedList<Result>();
    }

    public void setRegions(HRegion[] regions) {
        this.regions = regions;
    }

    @Override
    public void setScan(Scan scan) {
        this.scan = scan;
    }

    /**
     * Starts at the scan's own start row, on whichever region currentRegion points to (region 0 on
     * a fresh reader).
     */
    public void init() throws IOException {
        restart(scan.getStartRow());
    }

    @Override
    public void close() {
        try {
            try {
                scanner.close();
            } catch (IOException e) {
                LOG.warn("close failed", e);
            }
            for (HRegion region : regions) {
                if (region != null) {
                    try {
                        region.close();
                    } catch (IOException e) {
                        LOG.warn("region close failed", e);
                    }
                    // the region is opened from a read-only HDFS snapshot, which TableHdfsSnapshotRecordReader.close() deletes
                    Path regionPath = region.getRegionFileSystem().getRegionDir();
                    LOG.info("region close " + regionPath);
                }
            }
        } finally {
            // Runs in finally so that the block cache built from conf is shut down even if closing
            // the scanner or regions throws an unchecked exception.
            BlockCache bc = new CacheConfig(conf).getBlockCache().orElse(null);
            if (bc != null)
                bc.shutdown();
        }
    }

    @Override
    public ImmutableBytesWritable getCurrentKey() throws IOException, InterruptedException {
        return key;
    }

    @Override
    public Result getCurrentValue() throws IOException, InterruptedException {
        return value;
    }


    @Override
    public boolean nextKeyValue() throws IOException {
        if (key == null) key = new ImmutableBytesWritable();
        // Rows are fetched only once the queue is empty; otherwise the next queued row is returned
        // straight away.
        if (results.size() == 0) {
            boolean hasError = false;
            // A negative caching count is treated as one row per batch.
            int num = scan.getCaching();
            if (num < 0)
                num = 1;

            for (int i = 0; i < num; i++) {
                try {
                    List<Cell> kvs = new LinkedList<Cell>();
                    // Each call fills kvs with the cells of one row and reports whether the
                    // scanner has more rows after it.
                    boolean hasNext = scanner.next(kvs);
                    if (kvs.size() > 0)
                        results.add(Result.create(kvs));
                    // if this is the last batch, then we open the next region to scan
                    if (!hasNext && results.size() == 0) {
                        // Moving to the next region restarts its scanner from lastRow and refills
                        // through a recursive call; the last region returns false.
                        if (currentRegion !=regions.length - 1) {
                            currentRegion ++;
                            restart(this.lastRow);
                            return nextKeyValue();
                        }
                        return false;
                    }

                } catch (IOException e) {
                    // try to handle all IOExceptions by restarting
                    // the scanner, a second failure ends the scan
                    if (hasError)
                        return false;

                    LOG.debug("recovered from " + StringUtils.stringifyException(e));
                    // rowReturned records whether any row was already handed out, because after a
                    // restart from lastRow the scanner may return that same row again.
                    boolean rowReturned = lastRow != null;
                    if (lastRow == null) {
                        LOG.warn("We are restarting the first next() invocation,"
                                + " if your mapper's restarted a few other times like this"
                                + " then you should consider killing this job and investigate"
                                + " why it's taking so long.");
                        lastRow = scan.getStartRow();
                    }
                    restart(lastRow);
                    if (rowReturned) {
                        // skip the row that was already returned
                        List<Cell> first = new LinkedList<Cell>();
                        scanner.next(first);
                        // The first row after the restart is queued only if it differs from
                        // lastRow, so a row already returned is not emitted twice.
                        if (first.size() > 0 && !Bytes.equals(Result.create(first).getRow(), lastRow))
                            results.add(Result.create(first));
                    }

                    hasError = true;
                    // i is stepped back so the failed attempt does not count toward the batch, and
                    // hasError makes the next failure end the scan.
                    i--;
                    continue;
                }

            }
        }

        this.value = results.poll();
        key.set(value.getRow());
        // lastRow shares key's backing bytes, which come from the row of the Result just returned.
        lastRow = key.get();
        return true;
    }

    @Override
    public float getProgress() {
        return 0; //TODO, using the block info to calculate the process rate
    }

    /**
     * The conf is read only in close, to build the CacheConfig whose block cache is shut down.
     */
    public void setConf(Configuration conf) {
        this.conf = conf;
    }
}
