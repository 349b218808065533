/*
 * Looks up the binding operation named by the exchange's operation local part, then maps each
 * in-message part to the parameter of the same name. Path values fill the operation's first
 * location, query pairs become the query property, header and cookie values and the entity's
 * content type go into the transport headers. The URL is the target URL property, or else the port
 * address, joined with the filled location, and a non-empty form replaces the message content with
 * a form body. The HEADERS property must already hold a Headers object whenever a header, cookie,
 * entity or form part occurs, because values are added to it.
 */
package com.ixroza.jbi.component.http.marshal.multipart;

import com.digev.fw.exception.GException;
import com.ixroza.jbi.JBIErrorCode;
import com.ixroza.jbi.component.http.HttpEndpoint;
import com.ixroza.message.Message;
import com.ixroza.message.SimpleMessage;
import com.ixroza.message.header.Headers;
import com.ixroza.wsdl.http.HttpOperation;
import com.ixroza.wsdl.http.HttpParameter;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataSource;
import javax.jbi.messaging.ExchangeMessage;
import javax.jbi.messaging.MessageExchange;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.lang.StringUtils;

/**
 * Turns the in message of an exchange, normalized as one part per parameter, back into the HTTP
 * request the endpoint's REST binding describes for the exchange's operation: its URL, query,
 * headers, cookies, form body or entity content type, and method.
 */
public class WSDLMessageDenormalizer {
    /**
     * HEADERS and TARGET_URL are the same property keys that WSFrameworkInBC fills before the
     * message reaches this class.
     */
    private static final String HEADERS = "com.ixroza.message.TRANSPORT_HEADERS";
    private static final String QUERY = "com.ixroza.message.TRANSPORT_QUERY";
    private static final String TARGET_URL = "http.binding.target.url";
    private static final String FORM = "application/x-www-form-urlencoded";
    /** A location template's {name} or {name: regex}. */
    private static final Pattern TEMPLATE = Pattern.compile("\\{\\s*([^}:\\s]+)\\s*(:[^}]*)?\\}");

    private final HttpEndpoint endpoint;
    private final boolean encoded;

    /**
     * @param encoded true when the part values are already URL-encoded, so they go into the URL
     *     and form body as they are
     */
    public WSDLMessageDenormalizer(HttpEndpoint endpoint, boolean encoded) {
        this.endpoint = endpoint;
        this.encoded = encoded;
    }

    public void denormalize(MessageExchange exchange) throws GException {
        String name = exchange.getOperation().getLocalPart();
        // Throws NoSuchMethod-style GException below when the binding has no operation of that
        // name.
        HttpOperation operation = endpoint.getPort().getBinding().getOperation(name);
        if (operation == null) {
            throw new GException(JBIErrorCode.NO_METHOD_FOUND, new Object[] {name});
        }
        ExchangeMessage request = exchange.getNamedMessage("in");
        Message message = request.getMessageContent();
        Headers headers = (Headers)message.getProperty(HEADERS);
        Map<String, String> path = new HashMap<String, String>();
        StringBuilder query = new StringBuilder();
        StringBuilder form = new StringBuilder();
        StringBuilder cookies = new StringBuilder();
        for (Map.Entry<String, Object> part : message.getParts().entrySet()) {
            HttpParameter parameter = operation.getParameter(part.getKey());
            // Parts that the binding has no parameter for, and parts with a null value, are
            // skipped without notice.
            if (parameter == null || part.getValue() == null) {
                continue;
            }
            String value = String.valueOf(part.getValue());
            switch (parameter.getType()) {
            case "path":
                // URLEncoder writes a space as '+', which a path would keep as a literal plus, so
                // it becomes %20: "a b" gives "a+b", then "a%20b".
                path.put(parameter.getName(), encode(value).replace("+", "%20"));
                break;
            case "query":
                // The name and value are encoded separately, so q = "a&b" becomes "q=a%26b"; a
                // second pair follows after '&'.
                append(query, "&", encode(parameter.getName()) + "=" + encode(value));
                break;
            case "form":
                append(form, "&", encode(parameter.getName()) + "=" + encode(value));
                break;
            case "header":
                // Header and cookie values go in without URL encoding.
                headers.addHeader(parameter.getName(), value);
                break;
            case "cookie":
                // All cookies are gathered into one Cookie header added after the loop, for
                // example "a=1; b=2".
                append(cookies, "; ", parameter.getName() + "=" + value);
                break;
            case "entity":
                // Only a DataSource entity sets the Content-Type; the entity part itself stays in
                // the message as it is.
                if (part.getValue() instanceof DataSource) {
                    String contentType = ((DataSource)part.getValue()).getContentType();
                    headers.setHeader("Content-Type", contentType);
                    message.setProperty(SimpleMessage.CONTENT_TYPE, contentType);
                }
                break;
            }
        }
        if (cookies.length() > 0) {
            headers.addHeader("Cookie", cookies.toString());
        }
        if (query.length() > 0) {
            message.setProperty(QUERY, query.toString());
        }
        // A target URL already set, for example from WSFrameworkInBC's location argument, takes
        // the place of the port's address.
        String base = (String)message.getProperty(TARGET_URL);
        if (base == null) {
            base = endpoint.getPort().getAddress();
        }
        String url = StringUtils.removeEnd(base, "/") + "/"
            + StringUtils.removeStart(fill(operation.getLocations().get(0), path), "/");
        message.setProperty("http.requested.url", url);
        message.setProperty(TARGET_URL, url);
        exchange.setProperty("http.method", operation.getHttpMethod());
        if (form.length() > 0) {
            // The form goes as the raw body of a message that keeps the request's properties.
            SimpleMessage body = new SimpleMessage();
            // The new body replaces the in message's content, so it takes over all properties set
            // so far, including URL, query and headers; the original parts are not carried over.
            body.getProperties().putAll(message.getProperties());
            body.setContent(new StreamSource(new ByteArrayInputStream(form.toString().getBytes(StandardCharsets.UTF_8))));
            body.setContentType(FORM);
            headers.setHeader("Content-Type", FORM);
            request.setMessageContent(body);
        }
    }

    private String encode(String value) {
        // With UTF-8, "x y&z" becomes "x+y%26z"; when encoded is true the value passes through
        // unchanged.
        return encoded ? value : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static void append(StringBuilder list, String separator, String item) {
        if (list.length() > 0) {
            list.append(separator);
        }
        list.append(item);
    }

    /** Puts the values into the template's variables; a variable without a value stays. */
    private static String fill(String location, Map<String, String> values) {
        // For example "/orders/{id: \\d+}/items/{item}" with id=7 gives "/orders/7/items/{item}",
        // since item has no value.
        Matcher matcher = TEMPLATE.matcher(location);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = values.get(matcher.group(1));
            // quoteReplacement makes '$' and '\' in a value copy literally instead of being read
            // as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(result).toString();
    }
}
