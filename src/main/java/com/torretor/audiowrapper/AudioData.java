package com.torretor.audiowrapper;

import java.util.Arrays;

/**
 * PCM or iLBC buffer whose backing array may be larger than its valid size.
 */
public class AudioData {

    private byte[] data;
    private int size;

    public AudioData(byte[] data, int size) {
        this.data = data;
        this.size = size;
    }

    /**
     * An empty buffer of the given capacity; its size is the capacity.
     */
    public AudioData(int capacity) {
        this(new byte[capacity], capacity);
    }

    /**
     * The valid bytes: the backing array itself when all of it is valid, else a copy of the first
     * size bytes, so a caller that takes the whole array gets no stale tail.
     */
    public byte[] getRealData() {
        return size < data.length ? Arrays.copyOf(data, size) : data;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
