/*
 * Writers built here place new store files in the region temp directory, in a folder named for the
 * column family, instead of the store directory.
 */
package org.apache.hadoop.hbase.regionserver;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.yetus.audience.InterfaceAudience;

@InterfaceAudience.Private
public class DefaultStoreFileWriterFactory extends AbstractStoreFileWriterFactory {

  public DefaultStoreFileWriterFactory(HStoreContext storeContext, Configuration conf) {
    super(storeContext, conf);
  }

  @Override
  protected Path getWriterPath() {
    return new Path(storeContext.getRegionFileSystem().getTempDir(),
        storeContext.getFamily().getNameAsString());
  }
}
