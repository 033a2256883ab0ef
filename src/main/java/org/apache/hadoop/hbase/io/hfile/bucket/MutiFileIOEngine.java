/*
 * Spreads one bucket-cache offset range over fileNum files in each of several directories, with
 * every file sized capacity / fileNum / directory count. The constructor creates or resizes each
 * file and keeps one RandomAccessFile, FileChannel and absolute path per slot. If any open fails,
 * it closes the accessors opened so far and rethrows the first exception, with any close failures
 * added as suppressed. read and both write methods find the slot by integer division of a global
 * offset by the file length, and the position inside that file by the remainder, so a block is
 * assumed to fit inside one file. sync forces every channel, and shutdown closes each one and logs
 * failures by path.
 */
package org.apache.hadoop.hbase.io.hfile.bucket;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.io.hfile.Cacheable;
import org.apache.hadoop.hbase.nio.ByteBuff;

/**
 * 多文件IO存储块缓存,当开启L2cache的使用，可以经过多文件、多目录混用，分摊IO压力
 */
public class MutiFileIOEngine implements IOEngine {


    private static final Log LOG = LogFactory.getLog(MutiFileIOEngine.class);
    protected final static String BADPATHES_FILE_PATH = "/etc/hbase/conf/badpathes";


    private long fileLength = 0;
    private int  fileNum    = 0;

    /**
     * Parallel arrays indexed by slot, all of length directories × fileNum; read, write, sync and
     * shutdown reach the files only through fileChannels.
     */
    private RandomAccessFile[] accessors   = null;
    private FileChannel[] fileChannels     = null;
    private String[] files                 = null;

    /**
     * 初始化
     * @param capacity  缓存总的容量，平均分配到所有文件
     * @param fileNum   每个目录下的文件个数
     * @param filePathesArr 多个ssd数据目录的混用
     * @param accessorPerFile 单个文件下不同的线程accessor个数（目前仅用于日志输出）
     * @throws IOException
     */
    public MutiFileIOEngine(long capacity, int fileNum, String[] filePathesArr,int accessorPerFile) throws IOException {

        // Integer division drops the remainder, so a few trailing bytes of capacity are never
        // backed by a file; for example, capacity 1000, fileNum 3 and 2 directories gives 1000 / 3
        // = 333, then 333 / 2 = 166, so six files cover 996 bytes. A fileNum of zero or an empty
        // directory array throws ArithmeticException here.
        this.fileLength   = capacity / fileNum / filePathesArr.length;
        this.fileNum      = fileNum;
        int totalFileNum  = filePathesArr.length * fileNum;

        this.accessors   = new RandomAccessFile[totalFileNum];
        this.fileChannels = new FileChannel[totalFileNum];
        this.files        = new String[totalFileNum];

        try {
            this.initFile(accessorPerFile,filePathesArr);
        } catch (IOException e) {
            for (RandomAccessFile accessor : this.accessors) {
                if (accessor != null) {
                    try {
                        accessor.close();
                    } catch (IOException ex) {
                        e.addSuppressed(ex);
                    }
                }
            }
            throw e;
        }

    }

    private void initFile(int accessorPerFile,String[] filePathesArr) throws IOException {
        int nowFileInd = 0;
        for (String filePath : filePathesArr) {
            for(int i = 0 ; i < fileNum; i ++) {
                // Within each directory the files are named L2CacheFile0 up to
                // L2CacheFile(fileNum-1), so two directories hold files with the same names.
                File cacheFile = new File(filePath.concat(File.separator).concat("L2CacheFile").concat(Integer.toString(i)));

                // 不同目录的文件交错排列，相邻的偏移段落在不同的目录上
                int nowInd = nowFileInd + i*filePathesArr.length ;

                // With 2 directories and fileNum 3, directory 0 fills slots 0, 2 and 4, and
                // directory 1 fills slots 1, 3 and 5. Mode "rw" creates a missing file and opens
                // an existing one without clearing it.
                this.accessors[nowInd]    = new RandomAccessFile(cacheFile,"rw");
                // setLength grows or truncates an existing file to exactly fileLength, which the
                // slot arithmetic in read and write relies on.
                this.accessors[nowInd].setLength(fileLength);
                this.fileChannels[nowInd] = accessors[nowInd].getChannel();
                this.files[nowInd]        = cacheFile.getAbsolutePath();
                LOG.info("Init filechannel "  + nowInd + " , path:" + cacheFile.getAbsolutePath() + " (" + i + "," + fileNum + "," + Arrays.toString(filePathesArr) + "," + nowFileInd + ")");
            }
            nowFileInd++;
            LOG.info("Init file finish: " + fileLength + " " + fileNum + " " + filePath + " " + accessorPerFile);
        }

    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    @Override
    public Cacheable read(BucketEntry be) throws IOException {
        long offset = be.offset();
        // Example with fileLength 166: offset 400 gives slot 2, which is L2CacheFile1 in the first
        // directory, at position 68 in that file.
        int fileIndex = (int) (offset / this.fileLength) ;
        long offsetInFile = offset % this.fileLength ;
        ByteBuff dstBuffer = be.allocator.allocate(be.getLength());
        dstBuffer.read(fileChannels[fileIndex], offsetInFile);
        // The positional read leaves the buffer position at the end of the data, so it is rewound
        // before the entry wraps it.
        dstBuffer.rewind();
        return be.wrapAsCacheable(dstBuffer);
    }

    @Override
    public void write(ByteBuffer srcBuffer, long offset) throws IOException {
        int fileIndex = (int) (offset / this.fileLength) ;
        long offsetInFile = offset % this.fileLength ;
        // Positional FileChannel writes do not move the channel's own position, so concurrent
        // writes to different offsets of one file do not disturb each other's positions.
        this.fileChannels[fileIndex].write(srcBuffer, offsetInFile);
    }

    @Override
    public void write(ByteBuff srcBuffer, long offset) throws IOException {
        int fileIndex = (int) (offset / this.fileLength) ;
        long offsetInFile = offset % this.fileLength ;
        srcBuffer.write(this.fileChannels[fileIndex], offsetInFile);
    }

    @Override
    public void sync() throws IOException {
        for(FileChannel fileChannel : fileChannels){
            // force(true) flushes file metadata as well as content; the loop stops at the first
            // channel that throws.
            fileChannel.force(true);
        }
    }

    @Override
    public void shutdown() {
        // i tracks the slot so that a failed close logs the matching file path, and the loop still
        // tries every remaining channel.
        int i = 0;
        for(FileChannel fileChannel : fileChannels){
            try {
                fileChannel.close();
            } catch (IOException ex) {
                LOG.error("Can't shutdown cleanly:" + this.files[i],ex);
            }
            i++;
        }
    }
}
