package org.apache.hadoop.hyperbase.upgrade;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

/**
 * Checks whether the old index metadata still has to be upgraded.
 */
public class UpgradeUtils {

	private static final Log LOG = LogFactory.getLog(UpgradeUtils.class.getName());
	// when true, checkUpgrade fails while the old metadata is not upgraded
	public static String MASTER_ABORT_NOTUPGRADE = "hyperbase.master.abort.notupgrade";
	public static boolean DEFAULT_MASTER_ABORT_NOTUPGRADE = true;

	/**
	 * Does nothing when the flag is false. Otherwise it fails while the old index metadata still
	 * needs upgrading.
	 */
	public static void checkUpgrade(Configuration conf) throws IOException {
		boolean abort = conf.getBoolean(MASTER_ABORT_NOTUPGRADE,
				DEFAULT_MASTER_ABORT_NOTUPGRADE);
		if (abort) {
			try {
				UpgradeTo43 uptp = new UpgradeTo43(conf);
				boolean needUpgrade = uptp.needUpgrade();
				if (needUpgrade) {
					throw new IOException(
							"please run \"/usr/lib/hbase/bin/hbase org.apache.hadoop.hyperbase.upgrade.UpgradeTo43 upgrade\" to upgrade to 4.3 or later");
				}
			} catch (Exception e) {
				// The IOException thrown above lands here too, so callers receive it wrapped as
				// the cause. ZooKeeper errors are wrapped the same way.
				LOG.error(e);
				throw new IOException(e);
			}
		}
	}

}
