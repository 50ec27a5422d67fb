/*
 * getFreeSpace asks StatFs for the available bytes on each call and, once setFileSizeLimit has
 * named a file, caps that by how much the file may still grow. hasFreeSpace compares the result
 * with one second of audio at the bit rate given to setEncoding. reset drops the file limit but
 * keeps the rate.
 */
package com.android.misoundrecorder;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Free space left for the recording: the free bytes on the external storage volume, or what the
 * size limit of the recording file leaves when that is less.
 */
public class StorageMonitor {
    private File limitedFile;
    private long fileSizeLimit;
    private long bytesPerSecond;

    /**
     * Free bytes, or -100000L when the volume can't be read.
     */
    public long getFreeSpace() {
        long free;
        try {
            free = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath()).getAvailableBytes();
        } catch (Exception e) {
            // This sentinel tells hasFreeSpace that the space is unknown, which it treats as
            // enough.
            return -100000L;
        }
        if (limitedFile != null)
            free = Math.min(free, fileSizeLimit - limitedFile.length());
        // A file already past its limit would give a negative value; it is reported as 0.
        return Math.max(free, 0);
    }

    /**
     * True when there is room for at least one second at the current bit rate, or the free space is
     * unknown.
     */
    public boolean hasFreeSpace() {
        long free = getFreeSpace();
        // At 128 kbit/s, more than 16000 free bytes are needed; while bytesPerSecond is still 0,
        // any free byte is enough.
        return free == -100000L || free > bytesPerSecond;
    }

    public void reset() {
        limitedFile = null;
        fileSizeLimit = 0;
    }

    public void setEncoding(int bitRate, int samplingRate) {
        // Computed as a long: 128 * 1000 / 8 = 16000.
        bytesPerSecond = bitRate * 1000L / 8;
    }

    public void setFileSizeLimit(File file, long sizeLimit) {
        limitedFile = file;
        fileSizeLimit = sizeLimit;
    }
}
