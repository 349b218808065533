package com.ixroza.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.activation.DataHandler;
import javax.xml.transform.stream.StreamSource;

/**
 * Message content held by a DataHandler. It is a stream source whose stream is the handler's, so
 * readers of stream sources read it; each getInputStream() asks the handler again.
 */
public class DataHandlerSource extends StreamSource {
    private final DataHandler handler;

    public DataHandlerSource(DataHandler handler) {
        this.handler = handler;
    }

    /**
     * This replaces StreamSource's stored stream. The handler's IOException is rethrown unchecked
     * because this signature declares none.
     */
    public InputStream getInputStream() {
        try {
            return handler.getInputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
