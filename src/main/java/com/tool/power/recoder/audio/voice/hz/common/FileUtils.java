/*
 * Two static helpers: a rename inside one folder, and a seconds-to-clock formatter for recording
 * times.
 */
package com.tool.power.recoder.audio.voice.hz.common;

import java.io.File;
import java.util.Locale;

public class FileUtils {
    /**
     * Renames directory + oldName to directory + newName; both names start with "/". True when the
     * file was renamed.
     */
    public static boolean renameFile(String directory, String oldName, String newName) {
        // File.renameTo reports failure by returning false rather than by throwing, so the caller
        // must check the result.
        return new File(directory + oldName).renameTo(new File(directory + newName));
    }

    /**
     * Seconds as "mm:ss", or "hh:mm:ss" from one hour on.
     */
    public static String formatDuration(long seconds) {
        // 3725 s gives 01:02:05 and 125 s gives 02:05.
        if (seconds >= 3600)
            return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
