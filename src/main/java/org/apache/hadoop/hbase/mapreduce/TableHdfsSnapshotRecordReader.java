/*
 * Reads a table's regions from HDFS snapshots for both MapReduce APIs, opening them locally
 * instead of scanning through region servers. The caller sets the region infos, JobConf, table and
 * scan options through setters. init builds the Scan from those options, then checkRegion
 * snapshots each region directory with super-user rights, opens an HRegion on each snapshot path,
 * and replaces the default reader with a TableHdfsSnapShotRecordReaderImpl over those regions. If
 * any step throws, the reader that was already set stays in use, and the table and scan are set on
 * it. Reading delegates to recordReaderImpl, and close closes it and then deletes every snapshot
 * recorded in the three parallel lists.
 */
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.filter.Filter;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.apache.hadoop.hbase.regionserver.HRegionFileSystemForScan;
import org.apache.hadoop.hbase.regionserver.MemStoreLAB;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.CommonFSUtils;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.StringUtils;

public class TableHdfsSnapshotRecordReader extends RecordReader<ImmutableBytesWritable, Result>
        implements org.apache.hadoop.mapred.RecordReader<ImmutableBytesWritable, Result> {

    final static Log LOG = LogFactory.getLog(TableHdfsSnapshotRecordReader.class);

    private HRegionInfo[] regionInfos = null;
    private JobConf conf = null;
    /**
     * Used as is only when checkRegion fails; otherwise checkRegion replaces it with the
     * snapshot-backed reader.
     */
    private TableRecordReaderImpl recordReaderImpl = new TableRecordReaderImpl();

    private HTable htable = null;
    private String[] inputColumns = null;
    private byte startRow[] = null;
    private byte endRow[] = null;
    private Filter rowFilter = null;
    /**
     * -1 means unset; init applies maxVersions and caching only when they are greater than zero.
     */
    private int maxVersions = -1;
    private int caching = -1;
    private Long timeRangeStart = null;
    private Long timeRangeEnd = null;

    private Scan scan = null;
    /**
     * Parallel lists where entry i of each describes the same region's snapshot. checkRegion fills
     * them, clean clears them, and close uses them to delete the snapshots.
     */
    private List<Path> snapshotPaths = new ArrayList<Path>();
    private List<Path> region_paths = new ArrayList<Path>();
    private List<String> snapshotNames = new ArrayList<String>();


    public void init() throws IOException {
        clean();
        // An existing Scan set through setScan is changed in place rather than copied.
        if (scan == null) scan = new Scan();

        if (startRow != null) scan.setStartRow(startRow);
        if (endRow != null) scan.setStopRow(endRow);
        if (rowFilter != null) {
            scan.setFilter(rowFilter);
        }
        if (inputColumns != null) {
            for (String column : inputColumns) {
                // Column specs are parsed as follows: "cf" and "cf:" add the whole family, because
                // split with limit -1 keeps the trailing empty qualifier, and "cf:q" adds one
                // column. For "cf:a:b" only "a" is used as the qualifier.
                int ind = column.indexOf(':');
                if (ind >= 0) {
                    String[] fmlAndClm = column.split(":", -1);
                    if (fmlAndClm[1].isEmpty()) {
                        scan.addFamily(Bytes.toBytes(fmlAndClm[0]));
                    } else {
                        scan.addColumn(Bytes.toBytes(fmlAndClm[0]), Bytes.toBytes(fmlAndClm[1]));
                    }
                } else {
                    scan.addFamily(Bytes.toBytes(column));
                }
            }
        }
        if (maxVersions > 0) scan.setMaxVersions(maxVersions);
        if (caching > 0) scan.setCaching(caching);
        // A time range is applied only when both ends are set; setting just one is ignored.
        if (timeRangeStart != null
                && timeRangeEnd != null) {
            scan.setTimeRange(timeRangeStart, timeRangeEnd);
        }


        if (checkRegion()) {
            LOG.info("in mapred:snapshot success");
        } else {
            // On failure, the region start keys are logged to show which regions the job would
            // have covered.
            LOG.warn("in mapred:snapshot failed" + htable.getName() + " regions start key:");
            for (HRegionInfo region : regionInfos) {
                LOG.warn(Bytes.toStringBinary(region.getStartKey()));
            }
        }
        // Opens the first scanner on whichever reader checkRegion left in place, starting at the
        // scan's start row.
        recordReaderImpl.restart(scan.getStartRow());
    }


    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
        // The split and context are not used; everything this reader needs comes from its setters.
        init();
    }

    void clean() {
        snapshotPaths.clear();
        region_paths.clear();
        snapshotNames.clear();
    }

    private boolean checkRegion() {
        boolean ok = true;
        List<HRegion> regions = null;
        try {
            regions = new ArrayList<HRegion>(regionInfos.length);
            // a task's JVM has no region server, so no chunk pool for MSLAB (as Apache's TableSnapshotScanner)
            conf.setBoolean(MemStoreLAB.USEMSLAB_KEY, false);
            for (HRegionInfo regionInfo : regionInfos) {
                // The live region directory is root dir / table dir / encoded region name; the
                // snapshot is taken on this directory.
                String tableDir = CommonFSUtils.getPath(CommonFSUtils.getTableDir(CommonFSUtils.getRootDir(conf), regionInfo.getTable()));
                Path region_path = new Path(tableDir, regionInfo.getEncodedName());
                // Every region in one task gets the same snapshot name, taken from the task id or
                // else the current time in milliseconds. Because each snapshot lives under a
                // different region directory, the names do not clash.
                String snapshotName = conf.get("mapred.task.id", String.valueOf(System.currentTimeMillis()));
                Path snapshotPath = SudoSuperUserForSnapshot.snapShotWithSuperPrivilege(conf, region_path, snapshotName);
                region_paths.add(region_path);
                snapshotNames.add(snapshotName);
                // The region path, name and snapshot path are recorded as soon as the snapshot
                // exists, so close can delete it even if opening the region below fails.
                snapshotPaths.add(snapshotPath);
                // The region's files are read from the snapshot path, with no WAL and no region
                // server services.
                HRegion region = new HRegion(new HRegionFileSystemForScan(conf, FileSystem.get(conf), snapshotPath, regionInfo), null, conf, htable.getTableDescriptor(), null);
                region.initialize();
                regions.add(region);
            }
            TableHdfsSnapShotRecordReaderImpl impl = new TableHdfsSnapShotRecordReaderImpl();
            impl.setRegions(regions.toArray(new HRegion[regions.size()]));
            impl.setConf(conf);
            recordReaderImpl = impl;
            LOG.debug("in mapred:create snapshot ok ? " + ok);
        } catch (Exception e) {
            LOG.error(StringUtils.stringifyException(e));
            ok = false;
            if (regions != null) {
                // Regions opened so far are closed, but their snapshots stay in the lists for
                // close to delete.
                for (HRegion opened : regions) {
                    try {
                        opened.close();
                    } catch (Exception ce) {
                        LOG.warn(StringUtils.stringifyException(ce));
                    }
                }
            }
        }
        // The table and scan are set on whichever reader is now current, because its restart in
        // init reads the scan.
        recordReaderImpl.setHTable(htable);
        recordReaderImpl.setScan(scan);
        return ok;
    }

    @Override
    public boolean next(ImmutableBytesWritable key, Result value) throws IOException {
        try {
            boolean res = recordReaderImpl.nextKeyValue();
            // For the old mapred API the current key bytes and result are copied into the caller's
            // reusable objects.
            key.set(getCurrentKey().get());
            value.copyFrom(getCurrentValue());
            return res;
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    @Override
    public ImmutableBytesWritable createKey() {
        return new ImmutableBytesWritable();
    }

    @Override
    public Result createValue() {
        return new Result();
    }

    @Override
    public long getPos() throws IOException {
        return 0;
    }


    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
        return recordReaderImpl.nextKeyValue();
    }

    @Override
    public ImmutableBytesWritable getCurrentKey() throws IOException, InterruptedException {
        return recordReaderImpl.getCurrentKey();
    }

    @Override
    public Result getCurrentValue() throws IOException, InterruptedException {
        return recordReaderImpl.getCurrentValue();
    }

    @Override
    public float getProgress() {
        return 0;
    }

    @Override
    public void close() throws IOException {
        // The regions are closed before their snapshots are deleted, because they read files under
        // the snapshot paths.
        recordReaderImpl.close();
        if (snapshotPaths == null
                || region_paths == null
                || snapshotNames == null)
            return;

        for (int i = 0; i < snapshotPaths.size(); i++) {
            try {
                // A failed delete is printed and the loop goes on to the remaining snapshots.
                SudoSuperUserForSnapshot.deleteSnapShotWithSuperPrivilege(conf, region_paths.get(i), snapshotNames.get(i));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public int getMaxVersions() {
        return maxVersions;
    }

    public void setMaxVersions(int maxVersions) {
        this.maxVersions = maxVersions;
    }

    public int getCaching() {
        return caching;
    }

    public void setCaching(int caching) {
        this.caching = caching;
    }

    public Long getTimeRangeStart() {
        return timeRangeStart;
    }

    public void setTimeRangeStart(Long timeRangeStart) {
        this.timeRangeStart = timeRangeStart;
    }

    public Long getTimeRangeEnd() {
        return timeRangeEnd;
    }

    public void setTimeRangeEnd(Long timeRangeEnd) {
        this.timeRangeEnd = timeRangeEnd;
    }

    public void setHTable(HTable htable) {
        this.htable = htable;
    }

    public void setInputColumns(String[] inputColumns) {
        this.inputColumns = inputColumns;
    }

    public void setStartRow(byte[] startRow) {
        this.startRow = startRow;
    }

    public void setEndRow(byte[] endRow) {
        this.endRow = endRow;
    }

    public void setRowFilter(Filter rowFilter) {
        this.rowFilter = rowFilter;
    }

    public String[] getInputColumns() {
        return inputColumns;
    }

    public byte[] getStartRow() {
        return startRow;
    }

    public byte[] getEndRow() {
        return endRow;
    }

    public Filter getRowFilter() {
        return rowFilter;
    }

    public HRegionInfo[] getRegionInfos() {
        return regionInfos;
    }

    public void setRegionInfos(HRegionInfo[] regionInfos) {
        this.regionInfos = regionInfos;
    }

    public JobConf getConf() {
        return conf;
    }

    public void setConf(JobConf conf) {
        this.conf = conf;
    }

    public HTable getHTable() {
        return htable;
    }

    /**
     * Same field as getHTable and setHTable, under a second spelling.
     */
    public HTable getHtable() {
        return htable;
    }

    public void setHtable(HTable htable) {
        this.htable = htable;
    }

    public Scan getScan() {
        return scan;
    }

    public void setScan(Scan scan) {
        this.scan = scan;
    }
}
