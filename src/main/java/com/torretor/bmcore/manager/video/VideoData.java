package com.torretor.bmcore.manager.video;

/**
 * Encoded video frame: a byte array and its valid size.
 */
public class VideoData {

    private byte[] data;
    private int size;

    public VideoData(byte[] data, int size) {
        this.data = data;
        this.size = size;
    }

    public byte[] getRealData() {
        return data;
    }

    public int getSize() {
        return size;
    }
}
