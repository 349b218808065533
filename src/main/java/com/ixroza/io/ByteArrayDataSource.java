/*
 * Serves the bytes from offset up to offset + length of the given array as a read-only DataSource.
 * The array is kept as given, not copied, so later changes to it show in later reads. Each
 * getInputStream() call returns a fresh stream over the same slice, so the content can be read any
 * number of times, while getOutputStream() always throws.
 */
package com.ixroza.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only DataSource over a slice of a byte array.
 */
public class ByteArrayDataSource implements DataSource {
    private final byte[] data;
    private final String contentType;
    private final String name;
    private final int offset;
    private final int length;

    public ByteArrayDataSource(byte[] data, String contentType, String name, int offset, int length) {
        this.data = data;
        this.contentType = contentType;
        this.name = name;
        this.offset = offset;
        this.length = length;
    }

    public InputStream getInputStream() {
        // ByteArrayInputStream caps the end at data.length, so a length that runs past the array
        // yields fewer bytes instead of failing here.
        return new ByteArrayInputStream(data, offset, length);
    }

    public OutputStream getOutputStream() throws IOException {
        throw new IOException("Data source " + name + " is read-only");
    }

    public String getContentType() {
        return contentType;
    }

    public String getName() {
        return name;
    }
}
