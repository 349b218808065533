package com.ixroza.io;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that lends out its buffer instead of copying it; the first getCount()
 * bytes of getBuffer() are the ones written.
 */
public class OpenByteArrayOutputStream extends ByteArrayOutputStream {

    /**
     * The buffer may be longer than getCount(), and a later write may replace it with a bigger
     * array.
     */
    public byte[] getBuffer() {
        return buf;
    }

    public int getCount() {
        return count;
    }
}
