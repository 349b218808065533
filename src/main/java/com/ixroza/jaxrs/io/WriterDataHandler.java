package com.ixroza.jaxrs.io;

import javax.activation.DataHandler;

/**
 * A DataHandler over a WriterDataSource, so the entity is written only when the handler is read.
 */
public class WriterDataHandler extends DataHandler {

    /**
     * The handler's content type is the source's media type.
     */
    public WriterDataHandler(WriterDataSource source) {
        super(source);
    }
}
