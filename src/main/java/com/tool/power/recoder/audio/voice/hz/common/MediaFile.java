package com.tool.power.recoder.audio.voice.hz.common;

import java.io.File;
import java.io.Serializable;

/**
 * One recording of the list. name holds its formatted duration once that is known.
 */
public class MediaFile implements Serializable {
    private File file;
    private boolean saved;
    private String name;

    public MediaFile(File file, boolean saved, String name, boolean selected) {
        this.file = file;
        this.saved = saved;
        this.name = name;
    }

    public File getFile() {
        return file;
    }

    public boolean isSaved() {
        return saved;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
