/*
 * Copies the result of a Wink invocation into the JBI exchange as a response-chain handler. It
 * unwraps a Response and a GenericEntity, records the status code, turns Response metadata into
 * transport headers and sets the content type. The content is then a Source as is, a data source
 * built around the matching MessageBodyWriter, or a JAF DataHandler when no writer matches.
 * Nothing is touched without a MessageExchange attribute or when the status is negative, as
 * PopulateExchangeStatusHandler sets for a bare exception.
 */
package com.ixroza.jbi.jaxrs.deploy;

import com.digev.fw.exception.GException;
import com.digev.fw.log.Log;
import com.ixroza.io.DataHandlerSource;
import com.ixroza.jaxrs.io.WriterDataHandler;
import com.ixroza.jaxrs.io.WriterDataSource;
import com.ixroza.message.header.HeaderParser;
import com.ixroza.message.header.Headers;
import com.ixroza.message.header.impl.BasicHeaders;
import com.ixroza.message.header.impl.CompositeHeaderParser;
import com.ixroza.transport.header.ContentTypeParser;
import com.ixroza.transport.http.header.HttpHeaderParser;
import com.ixroza.transport.http.header.SetCookieParser;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Providers;
import javax.xml.transform.Source;

import org.apache.wink.server.handlers.AbstractHandler;
import org.apache.wink.server.handlers.MessageContext;
import org.apache.wink.server.internal.handlers.SearchResult;

/**
 * Populates JBI exchange with data of HTTP response.
 *
 */
public class PopulateExchangeResponseHandler extends AbstractHandler {

    private static final Log log = Log.getLog(PopulateExchangeResponseHandler.class);
    /**
     * Composite parser with HTTP parsing as default and dedicated parsers for Set-Cookie and
     * Content-Type; used only when this handler creates a new header set.
     */
    private HeaderParser parser;

    public PopulateExchangeResponseHandler() {
        CompositeHeaderParser parser = new CompositeHeaderParser(new HttpHeaderParser());
        parser.addParser("Set-Cookie", new SetCookieParser());
        parser.addParser("Content-Type", new ContentTypeParser());

        this.parser = parser;
    }

    @Override
    protected void handleResponse(MessageContext context) throws Throwable {
        // IO and runtime failures are logged and rethrown unchanged; MessagingException and
        // GException propagate without being logged here.
        try {
            handle(context);
        } catch (IOException e) {
            log.error(e);
            throw e;
        } catch (RuntimeException e) {
            log.error(e);
            throw e;
        }
    }

    private void handle(MessageContext context) throws MessagingException, GException, IOException {
        int statusCode = context.getResponseStatusCode();
        // A negative status means none was set; exactly zero passes this check but is not written
        // as a property below.
        if (statusCode < 0) {
            log.warn("Status code was not set. Nothing to do.");
            return;
        }

        MessageExchange exchange = context.getAttribute(MessageExchange.class);
        if (exchange == null) {
            log.warn("No exchange found in message context");
            return;
        }

        Object entity = context.getResponseEntity();

        boolean isOriginalEntityResponseObj = false;
        MultivaluedMap<String, Object> headers = null;

        // For a Response, the entity and headers come from it, and the flag later makes the
        // generic type the entity's class instead of the method's return type, which would be
        // Response.
        if (entity instanceof Response) {
            Response response = (Response) entity;
            entity = response.getEntity();
            headers = response.getMetadata();
            isOriginalEntityResponseObj = true;
        }

        // An existing out message is filled, else an existing fault, and only when neither exists
        // is a new out message created and attached.
        NormalizedMessage out = exchange.getMessage("out");

        if (out == null) {
            out = exchange.getMessage("fault");

            if (out == null) {
                out = exchange.createMessage();
                exchange.setMessage(out, "out");
            }
        }

        if (statusCode > 0) {
            log.trace("Response status code set to [" + statusCode + "]");
            out.setProperty("http.status.code.property", String.valueOf(statusCode));
        }

        // Headers are written before the entity check, so a Response without an entity still
        // carries its headers.
        writeHeaders(headers, out);

        if (entity == null) {
            log.trace("No entity found");
            return;
        }

        Type genericType = null;
        Annotation[] annotations = null;

        SearchResult searchResult = context.getAttribute(SearchResult.class);
        // The matched resource method supplies the generic return type and annotations; without a
        // match the annotations are empty and the generic type starts as null.
        if (searchResult != null && searchResult.isFound()) {
            Method reflectionMethod = searchResult.getMethod().getMetadata().getReflectionMethod();

            genericType = reflectionMethod.getGenericReturnType();
            annotations = reflectionMethod.getDeclaredAnnotations();
        } else {
            annotations = new Annotation[0];
        }


        Class<?> rawType = null;

        // A GenericEntity overrides both types with its own, and its inner object becomes the
        // entity that gets written.
        if (entity instanceof GenericEntity) {
            @SuppressWarnings("unchecked")
            GenericEntity<?> genericEntity = (GenericEntity) entity;
            entity = genericEntity.getEntity();

            rawType = genericEntity.getRawType();
            genericType = genericEntity.getType();
        } else {
            rawType = entity.getClass();

            // Example: a method declared to return List<String> that returns an ArrayList gives
            // raw type ArrayList and generic type List<String>; if the same ArrayList came inside
            // a Response, both would be ArrayList.
            if (isOriginalEntityResponseObj) {
                genericType = rawType;
            } else {
                genericType = genericType != null ? genericType : rawType;
            }
        }

        MediaType mediaType = context.getResponseMediaType();

        // A DataSource's own content type, when present, replaces the negotiated media type.
        if (entity instanceof DataSource) {
            if (((DataSource) entity).getContentType() != null) {
                mediaType = MediaType.valueOf(((DataSource) entity).getContentType());
            }
        }

        // Only type and subtype are stored, so "text/plain; charset=UTF-8" is recorded as
        // "text/plain".
        out.setProperty("com.ixroza.message.CONTENT_TYPE", mediaType.getType() + "/" + mediaType.getSubtype());

        // A Source is handed to the message directly, with no writer lookup.
        if (entity instanceof Source) {
            out.setContent((Source) entity);
            return;
        }

        Providers providers = context.getProviders();

        MessageBodyWriter<Object> writer =
            providers.getMessageBodyWriter(
                (Class<Object>) rawType,
                genericType,
                annotations,
                mediaType);

        if (writer != null) {
            if (log.isTraceEnabled()) {
                log.trace("Serializing [" + rawType.getSimpleName() + "] response using [" + writer.getClass().getName() + "]");
            }

            // Serialization is delegated to this data source, which carries the writer, entity,
            // both types, annotations, media type and the Response headers.
            WriterDataSource source = new WriterDataSource(writer, entity, rawType, genericType, annotations, mediaType, headers);
            out.setContent(new DataHandlerSource(new WriterDataHandler(source)));

        } else {

            log.trace("Could not find a writer for [" + entity.getClass().getName() + "] and [" + mediaType + "]. Trying to use JAF handler");
            // With no writer, JAF is given the entity and the bare "type/subtype" MIME string.
            out.setContent(new DataHandlerSource(new DataHandler(entity, mediaType.getType() + "/" + mediaType.getSubtype())));
        }
    }

    /**
     * Reuses the TRANSPORT_HEADERS property of the message or creates and stores a new header set.
     * A list value adds one header per element; Date values use the Date overload of setHeader,
     * and all other values use addHeader with their toString. Example: Set-Cookie mapped to
     * ["a=1", "b=2"] makes two addHeader calls.
     */
    protected void writeHeaders(MultivaluedMap<String, Object> headers, NormalizedMessage response) throws GException {
        if (headers == null || headers.isEmpty()) {
            // nothing to do
            return;
        }

        Headers hdrs = (Headers) response.getProperty("com.ixroza.message.TRANSPORT_HEADERS");
        if (hdrs == null) {
            hdrs = new BasicHeaders(parser);
            response.setProperty("com.ixroza.message.TRANSPORT_HEADERS", hdrs);
        }

        for (String key : headers.keySet()) {
            Object value = headers.get(key);
            if (value instanceof List) {
                for (Object val : (List) value) {
                    if (val instanceof Date) {
                        hdrs.setHeader(key, (Date) val);
                    } else {
                        hdrs.addHeader(key, val.toString());
                    }
                }
            } else {
                if (value instanceof Date) {
                    hdrs.setHeader(key, (Date) value);
                } else {
                    hdrs.addHeader(key, value.toString());
                }
            }
        }
    }
}
