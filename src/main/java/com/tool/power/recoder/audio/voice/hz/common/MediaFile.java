/*
 * A serializable value object for one list entry, carried with its list to the player screen. Only
 * the duration can change after construction.
 */
package com.tool.power.recoder.audio.voice.hz.common;

import java.io.File;
import java.io.Serializable;

/**
 * One recording of the list, with its formatted duration once that is known.
 */
public class MediaFile implements Serializable {
    private File file;
    private boolean saved;
    private String duration;

    public MediaFile(File file, boolean saved, String duration, boolean selected) {
        this.file = file;
        this.saved = saved;
        this.duration = duration;
    }

    public File getFile() {
        return file;
    }

    public boolean isSaved() {
        return saved;
    }

    public String getDuration() {
        return duration;
    }

    /**
     * This is the only setter, so an entry's file and saved flag stay as they were first built.
     */
    public void setDuration(String duration) {
        this.duration = duration;
    }
}
