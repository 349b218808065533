/*
 * Defers writing an entity through a MessageBodyWriter until its bytes are first asked for, then
 * caches them. The Wink runtime context of the constructing thread is captured, then swapped in
 * around the write, so a writer that looks up the context finds the creator's even when the source
 * is read from elsewhere. Later getInputStream() calls return new streams over the cached bytes.
 * The content type comes from the media type and the name from the entity class.
 */
package com.ixroza.jaxrs.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.activation.DataSource;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;

import org.apache.wink.common.RuntimeContext;
import org.apache.wink.common.internal.runtime.RuntimeContextTLS;

/**
 * A read-only DataSource of an entity written by a JAX-RS MessageBodyWriter. The entity is written
 * when first read, in the runtime context it was created in, and the bytes are kept for later reads.
 */
public class WriterDataSource implements DataSource {
    private final MessageBodyWriter<Object> writer;
    private final Object entity;
    private final Class<?> type;
    private final Type genericType;
    private final Annotation[] annotations;
    private final MediaType mediaType;
    private final MultivaluedMap<String, Object> headers;
    /**
     * Captured when the source is constructed, so it is the context of the thread that creates it.
     */
    private final RuntimeContext context = RuntimeContextTLS.getRuntimeContext();
    private byte[] bytes;

    @SuppressWarnings("unchecked")
    public WriterDataSource(MessageBodyWriter<Object> writer, Object entity, Class<?> type, Type genericType,
                            Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, ?> headers) {
        this.writer = writer;
        this.entity = entity;
        this.type = type;
        this.genericType = genericType;
        // Null annotations become an empty array, so the writer always receives an array.
        this.annotations = annotations != null ? annotations : new Annotation[0];
        this.mediaType = mediaType;
        // The map is passed to the writer as it is, so headers the writer adds land in the
        // caller's map.
        this.headers = (MultivaluedMap<String, Object>) headers;
    }

    public InputStream getInputStream() throws IOException {
        if (bytes == null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            RuntimeContext current = RuntimeContextTLS.getRuntimeContext();
            // The thread's own context is saved first and restored in the finally block, so it
            // comes back even when writeTo throws.
            RuntimeContextTLS.setRuntimeContext(context);
            try {
                writer.writeTo(entity, type, genericType, annotations, mediaType, headers, out);
            } finally {
                RuntimeContextTLS.setRuntimeContext(current);
            }
            // Set only after a write that returns normally, so a failed write leaves bytes null
            // and the next read writes again.
            bytes = out.toByteArray();
        }
        return new ByteArrayInputStream(bytes);
    }

    public OutputStream getOutputStream() throws IOException {
        throw new IOException("Data source of " + type.getName() + " is read-only");
    }

    public String getContentType() {
        return mediaType.toString();
    }

    public String getName() {
        return type.getName();
    }
}
