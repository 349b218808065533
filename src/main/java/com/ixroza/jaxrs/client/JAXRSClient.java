package com.ixroza.jaxrs.client;

import com.digev.fw.exception.GException;

import java.util.Map;

import javax.activation.DataHandler;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Per-thread settings of a JAX-RS client: what goes with the next calls (headers, attachments,
 * properties), and what came back with the last one (headers, attachments, status).
 */
public interface JAXRSClient {
    /** Replaces the request headers. */
    void setRequestHeaders(MultivaluedMap<String, String> headers) throws GException;

    void setRequestHeader(String name, String value) throws GException;

    void clearRequestHeaders();

    /**
     * The headers of the calling thread's last response.
     */
    MultivaluedMap<String, String> getResponseHeaders();

    void setRequestAttachments(Map<String, DataHandler> attachments);

    void addRequestAttachment(String name, DataHandler attachment);

    void clearRequestAttachments();

    Map<String, DataHandler> getResponseAttachments();

    void setRequestProperties(Map<String, String> props);

    /**
     * Takes any Object, unlike setRequestProperties, which takes only String values.
     */
    void setRequestProperty(String name, Object value);

    /** The HTTP status of the last call. */
    int getResponseStatus();
}
