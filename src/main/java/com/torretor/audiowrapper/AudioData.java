package com.torretor.audiowrapper;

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

    public byte[] getRealData() {
        return data;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
