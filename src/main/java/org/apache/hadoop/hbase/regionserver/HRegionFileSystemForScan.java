/*
 * Wraps HRegionFileSystem so that the region directory can be replaced after construction; the
 * region-info check, temp-directory cleanup, and split and merge cleanup methods are empty here.
 */
package org.apache.hadoop.hbase.regionserver;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HRegionInfo;

public class HRegionFileSystemForScan extends HRegionFileSystem {
	/**
	 * Shadows the parent's directory; getRegionDir returns this copy, so setRegionDir changes the
	 * path callers see.
	 */
	private Path regionDir = null;
	public HRegionFileSystemForScan(Configuration conf, FileSystem fs,
			Path regionDir, HRegionInfo regionInfo) {
		super(conf, fs, regionDir, regionInfo);
		this.regionDir = regionDir;
	}
	@Override
	public Path getRegionDir() {
		return this.regionDir;
	}
	@Override
	void checkRegionInfoOnFilesystem() throws IOException {
	}
	@Override
	void cleanupTempDir() throws IOException {
	}
	void cleanupAnySplitDetritus() {
		// Do nothing here.
	}
	void cleanupMergesDir() {
		// Do nothing here.
	}
	public void setRegionDir(Path regionDir)
	{
		this.regionDir = regionDir;
	}
}
