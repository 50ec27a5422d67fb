/*
 * Pairs the recordings with the chosen index so that both travel together as one serializable
 * value.
 */
package com.tool.power.recoder.audio.voice.hz.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The recordings list and the chosen index, handed to FilePlayActivity in a Bundle.
 */
public class MediaFileList implements Serializable {
    private ArrayList<MediaFile> files;
    private int position;

    public MediaFileList(List<MediaFile> files, int position) {
        // The list is copied into an ArrayList, which is serializable whatever List the caller
        // passed.
        this.files = new ArrayList<>(files);
        this.position = position;
    }

    public List<MediaFile> getFiles() {
        return files;
    }

    public int getPosition() {
        return position;
    }
}
