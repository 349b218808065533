package com.ixroza.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * A read-only DataSource over an input stream, which it hands out as it is (it reads once).
 */
public class StreamDataSource implements DataSource {
    private final InputStream in;
    private final String contentType;
    private String name;

    public StreamDataSource(InputStream in) {
        this(in, null);
    }

    public StreamDataSource(InputStream in, String contentType) {
        this.in = in;
        this.contentType = contentType;
    }

    /**
     * This is the same stream on every call, so once it is read, later callers get only what is
     * left.
     */
    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() throws IOException {
        // The name shows as null here until setName is called.
        throw new IOException("Data source " + name + " is read-only");
    }

    /** The content type given, or null. */
    public String getContentType() {
        return contentType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
