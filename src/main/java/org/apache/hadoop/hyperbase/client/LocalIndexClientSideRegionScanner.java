/*
 * Opens one region straight from the filesystem inside the client process and reads it through a
 * secondary-index scanner built from the scan's local index query. The constructor rejects scans
 * whose query cannot be obtained. initialize then opens the region, wraps it in the index scanner,
 * and starts a region operation that close ends. next pulls raw cell batches and, when the scanner
 * needs it, resolves index rows to main-table rows. close releases the scanner and then the
 * region, and catches each failure separately so that one does not stop the other.
 */
package org.apache.hadoop.hyperbase.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.HRegionInfo;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.client.AbstractClientScanner;
import org.apache.hadoop.hbase.client.IsolationLevel;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.metrics.ScanMetrics;
import org.apache.hadoop.hbase.protobuf.generated.HyperbaseProtos;
import org.apache.hadoop.hbase.regionserver.HRegion;
import org.mortbay.log.Log;

/**
 * A client scanner for a region opened for read-only on the client side. Assumes region data
 * is not changing.
 */
@InterfaceAudience.Private
public class LocalIndexClientSideRegionScanner extends AbstractClientScanner {

	private HRegion region;
	private Scan scan;
	SecondaryIndexRegionScanner scanner;
	/**
	 * A reused buffer for each raw batch: next clears it before every fill.
	 */
	List<Cell> values;

	public LocalIndexClientSideRegionScanner(Configuration conf, FileSystem fs,
			Path rootDir, HTableDescriptor htd, HRegionInfo hri, Scan scan,
			ScanMetrics scanMetrics) throws IOException {
		this(conf, fs, rootDir, htd, hri, scan, scanMetrics, false);
	}

	/**
	 * Throws IOException before anything is opened when genScanQuery yields null for this scan;
	 * preRegion only selects how the region is opened.
	 */
	public LocalIndexClientSideRegionScanner(Configuration conf, FileSystem fs,
			Path rootDir, HTableDescriptor htd, HRegionInfo hri, Scan scan,
			ScanMetrics scanMetrics, boolean preRegion) throws IOException {
		HyperbaseProtos.SecondaryIndexScanQuery scanQuery = SecondaryIndexRegionScanner.genScanQuery(scan);
		if(null == scanQuery){
			throw new IOException("Can not use LocalIndexClientSideRegionScanner because not set attribute hyperbase.local.index.query!");
		}
		initialize(conf, fs, rootDir, htd, hri, scan, scanMetrics, preRegion,
				scanQuery);
	}

	private void initialize(Configuration conf, FileSystem fs, Path rootDir,
			HTableDescriptor htd, HRegionInfo hri, Scan scan,
			ScanMetrics scanMetrics, boolean preRegion,
			HyperbaseProtos.SecondaryIndexScanQuery scanQuery) throws IOException {
		// This changes the caller's Scan object itself, not a copy.
		scan.setIsolationLevel(IsolationLevel.READ_UNCOMMITTED);
		this.scan = scan;
		// With preRegion, the region is built with a null WAL and initialized directly; otherwise
		// openHRegion opens it.
		if (preRegion) {
			region = new HRegion(rootDir, null, fs, conf, hri, htd, null);
			region.initialize();
		} else {
			region = HRegion.openHRegion(conf, fs, rootDir, hri, htd, null,
					null, null);
		}
		try {
			scanner = SecondaryIndexRegionScanner
					.instantiateRegionScanner(scan, scanQuery, region);
		} catch (IOException | RuntimeException e) {
			// If the scanner cannot be built, the region is closed and cleared before rethrowing,
			// so a failed constructor leaves no region open.
			try {
				region.close(true);
			} catch (IOException ex) {
				Log.warn("Exception while closing region", ex);
			}
			region = null;
			throw e;
		}
		values = new ArrayList<Cell>();

		if (scanMetrics == null) {
			initScanMetrics(scan);
		} else {
			this.scanMetrics = scanMetrics;
		}
		// This is the last step, after every call that can throw; close pairs it with
		// closeRegionOperation.
		region.startRegionOperation();
	}

	@Override
	public Result next() throws IOException {
		Result result;
		// Loops until a batch yields a non-empty result. A batch whose index rows map to no main
		// row is skipped, and an empty raw batch ends the scan with null.
		do {
			values.clear();
			scanner.nextRaw(values);
			if (values == null || values.isEmpty()) {
				// we are done
				return null;
			}
			result = Result.create(values);
			if (scanner.isAccessMain()) {
				result = scanner.parseMainResult(result, region);
			}
		} while (null == result || result.isEmpty());
		assert null != result && !result.isEmpty();

		// Bytes are summed from the raw cells of the last batch. When main rows are resolved, this
		// is the size of the index cells, not of the returned row.
		if (this.scanMetrics != null) {
			long resultSize = 0;
			for (Cell kv : values) {
				resultSize += KeyValueUtil.ensureKeyValue(kv).getLength();
			}
			this.scanMetrics.countOfBytesInResults.addAndGet(resultSize);
		}
		return result;
	}

	@Override
	public boolean renewLease() {
		// The region is opened here, on the client side: there is no server lease to renew.
		return false;
	}

	@Override
	public void close() {
		// The scanner is closed before the region, and each field is nulled only on success.
		if (this.scanner != null) {
			try {
				this.scanner.close();
				this.scanner = null;
			} catch (IOException ex) {
				Log.warn("Exception while closing scanner", ex);
			}
		}
		if (this.region != null) {
			try {
				this.region.closeRegionOperation();
				this.region.close(true);
				this.region = null;
			} catch (IOException ex) {
				Log.warn("Exception while closing region", ex);
			}
		}
	}

}
