/*
 * Adapts a JBI message exchange into a Wink server message context. The constructor registers the
 * configuration, registries, providers, URI info, request, link builders, HTTP headers,
 * attachments and servlet request/response as attributes keyed by class, for lookup during request
 * handling. getInputStream builds the request body lazily from the "in" message, using a part's
 * stream, the content's own stream, or a transformer-serialized copy, and caches any non-empty
 * result as an attribute. The response entity, media type and status are plain fields that the
 * handler chain sets and reads, while the HTTP method lives in the exchange's properties.
 * Non-stream content can only be read once setTransformer has supplied a transformer; until then
 * getInputStream yields an empty stream.
 */
package com.ixroza.jbi.jaxrs.deploy;

import com.digev.fw.exception.GException;
import com.ixroza.fw.xml.TransformerSource;
import com.ixroza.io.OpenByteArrayOutputStream;
import com.ixroza.io.ReaderStream;
import com.ixroza.jaxrs.impl.HttpHeadersImpl;
import com.ixroza.jaxrs.impl.UriInfoImpl;
import com.ixroza.message.MessageAttachments;
import com.ixroza.message.MessagePart;
import com.ixroza.message.SimpleMessageAttachments;
import com.ixroza.message.header.Headers;
import com.ixroza.transport.servlet.DummyHttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.jbi.messaging.ExchangeMessage;
import javax.jbi.messaging.MessageExchange;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Providers;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.wink.common.internal.WinkConfiguration;
import org.apache.wink.common.internal.contexts.ProvidersImpl;
import org.apache.wink.common.internal.registry.ProvidersRegistry;
import org.apache.wink.common.internal.runtime.AbstractRuntimeContext;
import org.apache.wink.server.handlers.MessageContext;
import org.apache.wink.server.internal.DeploymentConfiguration;
import org.apache.wink.server.internal.contexts.RequestImpl;
import org.apache.wink.server.internal.registry.ResourceRegistry;
import org.apache.wink.server.internal.utils.LinkBuildersImpl;
import org.apache.wink.server.utils.LinkBuilders;

public class WinkMessageContext extends AbstractRuntimeContext implements MessageContext {
    /**
     * The exchange this context wraps; the request message, HTTP method and properties are all
     * read from it.
     */
    private MessageExchange exchange;
    private Object entity;
    private MediaType type;
    private int status;

    /**
     * Holds the serialized bytes of non-stream content; once filled, later reads wrap it again
     * without a new transform.
     */
    private OpenByteArrayOutputStream buffer;
    /**
     * Serializes Source content that offers no stream of its own; it is null until setTransformer
     * is called.
     */
    private TransformerSource transformer;

    
    public WinkMessageContext(MessageExchange exchange,
                                DeploymentConfiguration configuration,
                                String basePath) {
        setAttribute(WinkConfiguration.class, configuration);
        setAttribute(ResourceRegistry.class, configuration.getResourceRegistry());
        setAttribute(ProvidersRegistry.class, configuration.getProvidersRegistry());
        setAttribute(Providers.class, new ProvidersImpl(configuration.getProvidersRegistry(), this));
        // The exchange is passed in directly here because the field is not yet assigned at this
        // point.
        setAttribute(UriInfo.class, new UriInfoImpl(exchange, this, basePath));
        setAttribute(Request.class, new RequestImpl(this));
        setAttribute(LinkBuilders.class, new LinkBuildersImpl(this));
        // Must come before getRequestMessage on the next line, which reads this field; moved
        // later, that call would throw NullPointerException.
        this.exchange = exchange;
        ExchangeMessage request = getRequestMessage();
        // The header set is passed to HttpHeadersImpl as found, even when the message carries no
        // such property.
        Headers headers = (Headers)request.getProperty("com.ixroza.message.TRANSPORT_HEADERS");
        setAttribute(HttpHeaders.class, new HttpHeadersImpl(headers));
        setAttribute(MessageExchange.class, exchange);
        MessageAttachments attachments = getAttachments(request);
        if (attachments != null) {
            setAttribute(MessageAttachments.class, attachments);
        }
        HttpServletRequest servletRequest = (HttpServletRequest)exchange.getProperty("http.servlet.request");
        if (servletRequest != null) {
            setAttribute(HttpServletRequest.class, servletRequest);
        } else {
            // Without a servlet request on the exchange, a DummyHttpServletRequest whose
            // getParameterMap returns an empty map is registered, so a lookup of
            // HttpServletRequest still finds an object.
            setAttribute(HttpServletRequest.class, new DummyHttpServletRequest() {
                public Map getParameterMap() {
                    return Collections.emptyMap();
                }
            });
        }
        HttpServletResponse servletResponse = (HttpServletResponse)exchange.getProperty("http.servlet.response");
        // Unlike the request, there is no fallback here: with no response property, the
        // HttpServletResponse attribute is simply left unset.
        if (servletResponse != null) {
            setAttribute(HttpServletResponse.class, servletResponse);
        }
    }

    public void setTransformer(TransformerSource transformer) {
        this.transformer = transformer;
    }
    
    /**
     * Protected so subclasses can choose a different message; getInputStream and the constructor
     * both read the request through it.
     */
    protected ExchangeMessage getRequestMessage() {
        return exchange.getNamedMessage("in");
    }
    
    public InputStream getInputStream() throws IOException {
        // A stream cached by an earlier call is returned as the same object, so a second reader
        // continues where the first stopped.
        InputStream result = getAttribute(InputStream.class);
        if (result == null) {
            ExchangeMessage request = getRequestMessage();
            if ((request == null) || (request.getMessageContent() == null)) {
                // No request or no message content returns null, not the empty stream built
                // further down.
                return result;
            }
            try {
                Source content = request.getMessageContent().getContent();
                // With no single content source, the message parts are scanned in map order. The
                // first StreamSource stops the scan, while a DataSource only sets the result and a
                // later part may replace it, closing the stream of the earlier one.
                if ((content == null) && (!request.getMessageContent().arePartsEmpty())) {
                    Map<String, Object> parts = request.getMessageContent().getParts();
                    Iterator iter = parts.values().iterator();
                    while (iter.hasNext()) {
                        Object part = iter.next();
                        if (part instanceof StreamSource) {
                            result = ((StreamSource)part).getInputStream();
                            if (result == null) {
                                // A StreamSource holding only a character reader is wrapped in a
                                // ReaderStream so callers still get bytes.
                                result = new ReaderStream(((StreamSource)part).getReader());
                            }
                            break;
                        } else if (part instanceof DataSource) {
                            if (result != null) {
                                result.close();
                            }
                            result = ((DataSource)part).getInputStream();
                        }
                    }
                } else if (content instanceof StreamSource) {
                    result = ((StreamSource)content).getInputStream();
                    // A StreamSource with neither a stream nor a reader leaves result null, so it
                    // falls through to the transform step below.
                    if ((result == null) && (((StreamSource)content).getReader() != null)) {
                        result = new ReaderStream(((StreamSource)content).getReader());
                    }
                }
                // Reached for content of another Source type, or a StreamSource with nothing to
                // read. For example, a DOM source with a transformer set is serialized once into
                // buffer, then wrapped in a ByteArrayInputStream.
                if ((content != null) && (result == null)) {
                    if ((buffer == null) && (transformer != null)) {
                        buffer = new OpenByteArrayOutputStream();
                        try {
                            transformer.getTransformer().transform(content,
                                              new StreamResult(buffer));
                        } catch (Exception e) {
                            // Transformer and framework failures are rethrown as IOException with
                            // the original as the cause, to fit this method's signature; the
                            // partial buffer is dropped, so a later call serializes again.
                            buffer = null;
                            IOException exception = new IOException();
                            exception.initCause(e);
                            throw exception;
                        }                        
                    }
                    if (buffer != null) {
                        // Only the first getCount() bytes of the array from getBuffer() are
                        // exposed, so unused space in that array is never read.
                        result = new ByteArrayInputStream(buffer.getBuffer(), 0, buffer.getCount());
                    }
                }
            } catch (GException e) {
                // GException from getContent or getParts is wrapped as IOException with the
                // original as its cause, to fit this method's signature.
                IOException exception = new IOException();
                exception.initCause(e);
                throw exception;
            }
            if (result != null) {
                // Only a real stream is cached. The empty fallback is not, so a later call tries
                // again, for instance after setTransformer.
                setAttribute(InputStream.class, result);
            } else {
                // Used when content existed but gave no stream, or when no part was a StreamSource
                // or DataSource: read returns -1 at once and available returns 0.
                result = new InputStream() {
                    @Override
                    public int read() throws IOException {
                        return -1;
                    }
                    @Override
                    public int available() throws IOException {
                        return 0;
                    }
                };
            }
        }
        return result;
    }

    public OutputStream getOutputStream() throws IOException {
        throw new UnsupportedOperationException("MessageContext:getOutputStream");
    }

    public String getHttpMethod() {
        return (String)exchange.getProperty("http.method");
    }

    public LinkBuilders getLinkBuilders() {
        // Each call builds a new LinkBuildersImpl, separate from the one registered as an
        // attribute in the constructor.
        return new LinkBuildersImpl(this);
    }

    public Properties getProperties() {
        // Copies every exchange property name and value into a new Properties, so changes to the
        // copy do not reach the exchange.
        Properties result = new Properties();
        Iterator iter = exchange.getPropertyNames().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            result.put(key, exchange.getProperty(key));
        }
        return result;
    }

    public Object getResponseEntity() {
        return entity;
    }

    public MediaType getResponseMediaType() {
        return type;
    }

    public int getResponseStatusCode() {
        // Stays 0 until setResponseStatusCode is called.
        return status;
    }

    public void setHttpMethod(String method) {
        // Writes the same "http.method" exchange property that getHttpMethod reads, so the change
        // is visible through the exchange itself.
        exchange.setProperty("http.method", method);
    }

    public void setResponseEntity(Object entity) {
        this.entity = entity;
    }

    public void setResponseMediaType(MediaType type) {
        this.type = type;
    }

    public void setResponseStatusCode(int code) {
        this.status = code;
    }
    
    /**
     * Wraps the attachments so resource code can read them but cannot add to the request message.
     * A request without attachments gets an empty set: a resource's @Context proxy fails on none.
     */
    protected MessageAttachments getAttachments(ExchangeMessage request) {
        MessageAttachments attachments = (MessageAttachments)request.getProperty("com.ixroza.jbi.messaging.MESSAGE_ATTACHMENTS");
        if (attachments != null) {
            return new NoAddAttachments(attachments);
        }
        return new NoAddAttachments(new SimpleMessageAttachments());
    }

    private class NoAddAttachments implements MessageAttachments {
        /**
         * Iteration is passed straight through, so iterate yields the wrapped set's own parts.
         */
        private MessageAttachments attachments;
        
        public NoAddAttachments(MessageAttachments attachments) {
            this.attachments = attachments;
        }

        public MessagePart addAttachment(DataHandler content, Headers headers) {
            throw new UnsupportedOperationException("addAttachment");
        }

        public Iterable<MessagePart> iterate() {
            return attachments.iterate();
        }
    }
}
