/*
 * Writes five blocks of random bytes through MutiFileIOEngine at offsets spread over its four
 * backing files, reads each block back through a bucket entry, and then opens one backing file
 * directly to see where the bytes landed. The fixed seed makes the data identical on every run.
 */
package org.apache.hadoop.hbase.io.hfile.bucket;

import static org.apache.hadoop.hbase.io.hfile.bucket.TestByteBufferIOEngine.createBucketEntry;
import static org.apache.hadoop.hbase.io.hfile.bucket.TestByteBufferIOEngine.getByteBuff;
import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.Random;

import org.apache.hadoop.hbase.nio.ByteBuff;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The multi-file bucket cache engine (no place in Apache's BucketCache loads it).
 */
public class TestMutiFileIOEngine {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void testBlocksSpreadOverItsFilesReadBack() throws Exception {
    File dir1 = folder.newFolder();
    File dir2 = folder.newFolder();
    // 2 files in each of 2 directories: 4 files of 1024 bytes, the directories taking turns
    MutiFileIOEngine engine = new MutiFileIOEngine(4096, 2,
        new String[] { dir1.getPath(), dir2.getPath() }, 1);
    // Blocks are 100, 150, 200, 250 and 300 bytes long. Only the block at 1000 crosses a file
    // boundary, running from 1000 to 1150 over the edge at 1024. The others sit inside one file
    // each, for example 1500 to 1700 inside the second file's range of 1024 to 2048.
    long[] offsets = { 0, 1000, 1500, 2600, 3500 };
    byte[][] blocks = new byte[offsets.length][];
    Random random = new Random(42);
    for (int i = 0; i < offsets.length; i++) {
      blocks[i] = new byte[100 + 50 * i];
      random.nextBytes(blocks[i]);
      // Even-numbered blocks go through the ByteBuffer overload and odd-numbered ones through the
      // ByteBuff overload, so both write paths are covered.
      if (i % 2 == 0) {
        engine.write(ByteBuffer.wrap(blocks[i]), offsets[i]);
      } else {
        engine.write(ByteBuff.wrap(ByteBuffer.wrap(blocks[i])), offsets[i]);
      }
    }
    // Syncing before the reads means the data has been flushed to the files, not just accepted by
    // the engine.
    engine.sync();
    for (int i = 0; i < offsets.length; i++) {
      BucketEntry be = createBucketEntry(offsets[i], blocks[i].length);
      engine.read(be);
      byte[] read = new byte[blocks[i].length];
      getByteBuff(be).get(read);
      assertArrayEquals("block at " + offsets[i], blocks[i], read);
    }
    engine.shutdown();
    // the second 1024 bytes live in the second directory's first file
    try (RandomAccessFile file = new RandomAccessFile(new File(dir2, "L2CacheFile0"), "r")) {
      byte[] read = new byte[blocks[2].length];
      // Block 2 starts at 1500, which is 1500 - 1024 = 476 bytes into the second file.
      file.seek(1500 - 1024);
      file.readFully(read);
      assertArrayEquals(blocks[2], read);
    }
  }
}
