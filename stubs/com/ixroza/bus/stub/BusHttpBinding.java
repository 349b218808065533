/* Stands in for the service bus (host): its HTTP binding. */
package com.ixroza.bus.stub;

import com.ixroza.jbi.component.http.HttpBindingConstants;
import com.ixroza.jbi.component.wsf.WSFrameworkService;
import com.ixroza.message.SimpleMessage;
import com.ixroza.message.header.Header;
import com.ixroza.message.header.Headers;
import com.ixroza.message.header.impl.BasicHeaders;
import com.ixroza.transport.http.HttpException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.jbi.messaging.ExchangeMessage;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.wsdl.BindingOperation;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * An HTTP server on 127.0.0.1 (port from the system property bus.http.port, default 8192, 0 for
 * any free port) that turns a request into an exchange for the service whose port address path
 * starts the request path (the longest one), and the reply back into HTTP. A POST to a SOAP port
 * is read as a SOAP envelope and answered with one.
 */
public class BusHttpBinding implements HttpHandler {
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private final BusRouter router;
    private final HttpServer server;

    public BusHttpBinding(BusRouter router) throws IOException {
        this.router = router;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("bus.http.port", 8192)), 0);
        server.createContext("/", this);
    }

    public void start() {
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void handle(HttpExchange http) throws IOException {
        boolean soap = false;
        try {
            byte[] body = http.getRequestBody().readAllBytes();
            String path = http.getRequestURI().getRawPath();
            Target target = find(path);
            if (target == null) {
                reply(http, 404, "text/plain", ("No service for " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Service service = target.service;
            Port port = target.port;
            soap = target.soap && "POST".equals(http.getRequestMethod());
            Element payload = soap ? payload(body) : null;
            MessageExchange exchange = router.createExchange(service.getQName(), soap
                    ? new QName(payload.getNamespaceURI(), payload.getLocalName()) : firstOperation(port));
            exchange.setInterfaceName(port.getBinding().getPortType().getQName());
            if (!target.soap) {
                exchange.setEndpoint(router.getEndpoint(service.getQName(), port.getName()));
            }
            exchange.setProperty("http.method", http.getRequestMethod());
            exchange.setMessage(exchange.createNormalizedMessage(request(http, target.path,
                    soap ? new DOMSource(payload) : new StreamSource(new ByteArrayInputStream(body)))), "in");
            router.sendSync(exchange);
            if (soap) {
                replySOAP(http, exchange);
            } else {
                replyHTTP(http, exchange);
            }
        } catch (Exception e) {
            reply(http, 500, soap ? "text/xml" : "text/plain", soap ? fault(e.toString()) : e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A port whose address path starts a request path. */
    private static class Target {
        final Service service;
        final Port port;
        final String path;
        final boolean soap;

        Target(Service service, Port port, String path, boolean soap) {
            this.service = service;
            this.port = port;
            this.path = path;
            this.soap = soap;
        }
    }

    /** The http port whose address path is the longest that starts the request path, or null. */
    private Target find(String path) {
        Target result = null;
        for (WSFrameworkService service : router.getServices()) {
            for (Object s : service.getServiceDefinition().getServices().values()) {
                for (Object p : ((Service)s).getPorts().values()) {
                    for (Object e : ((Port)p).getExtensibilityElements()) {
                        String location = null;
                        if (e instanceof SOAPAddress) {
                            location = ((SOAPAddress)e).getLocationURI();
                        } else if (e instanceof UnknownExtensibilityElement
                                && HttpBindingConstants.PORT_ADDRESS_QNAME.equals(((UnknownExtensibilityElement)e).getElementType())) {
                            location = ((UnknownExtensibilityElement)e).getElement()
                                    .getAttributeNS(HttpBindingConstants.PORT_ADDRESS_QNAME.getNamespaceURI(), "location");
                        }
                        if (location != null && location.startsWith("http:")) {
                            String prefix = URI.create(location).getRawPath().replaceAll("/+$", "");
                            if ((path.equals(prefix) || path.startsWith(prefix + "/"))
                                    && (result == null || prefix.length() > result.path.length())) {
                                result = new Target((Service)s, (Port)p, prefix, e instanceof SOAPAddress);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /** A raw request goes to the first operation of the port's binding: Wink then matches by path. */
    private static QName firstOperation(Port port) {
        List operations = port.getBinding().getBindingOperations();
        return operations.isEmpty() ? null : new QName(port.getBinding().getPortType().getQName().getNamespaceURI(),
                ((BindingOperation)operations.get(0)).getName());
    }

    private SimpleMessage request(HttpExchange http, String contextPath, Source content) throws Exception {
        SimpleMessage in = new SimpleMessage();
        Headers headers = new BasicHeaders();
        for (Map.Entry<String, List<String>> header : http.getRequestHeaders().entrySet()) {
            for (String value : header.getValue()) {
                headers.addHeader(header.getKey(), value);
            }
        }
        in.setProperty("com.ixroza.message.TRANSPORT_HEADERS", headers);
        in.setProperty("com.ixroza.message.TRANSPORT_QUERY", http.getRequestURI().getRawQuery());
        String type = http.getRequestHeaders().getFirst("Content-Type");
        if (type != null) {
            in.setContentType(type.split(";")[0].trim());
        }
        in.setProperty("http.requested.url", "http://127.0.0.1:" + getPort() + http.getRequestURI().getRawPath());
        in.setProperty("http.context.path", contextPath);
        in.setContent(content);
        return in;
    }

    private static Element payload(byte[] body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Element envelope = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getDocumentElement();
        return firstElement(envelope.getElementsByTagNameNS(SOAP_NS, "Body").item(0));
    }

    private static Element firstElement(Node node) {
        Node child = node.getFirstChild();
        while (!(child instanceof Element)) {
            child = child.getNextSibling();
        }
        return (Element)child;
    }

    /** The out (or fault) message of an exchange, or null. */
    private static ExchangeMessage replyMessage(MessageExchange exchange) {
        ExchangeMessage out = exchange.getNamedMessage("out");
        return out != null ? out : exchange.getNamedMessage("fault");
    }

    private void replyHTTP(HttpExchange http, MessageExchange exchange) throws Exception {
        if (exchange.getStatus() == ExchangeStatus.ERROR) {
            Exception error = exchange.getError();
            int status = error instanceof HttpException ? ((HttpException)error).getResultCode().getResultCode() : 500;
            reply(http, status, "text/plain", String.valueOf(error.getMessage()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        ExchangeMessage out = replyMessage(exchange);
        if (out == null) {
            reply(http, 202, null, new byte[0]);
            return;
        }
        Headers headers = (Headers)out.getProperty("com.ixroza.message.TRANSPORT_HEADERS");
        if (headers != null) {
            for (Header header : headers.getHeaders()) {
                http.getResponseHeaders().add(header.getName(), header.getValue());
            }
        }
        String status = (String)out.getProperty("http.status.code.property");
        reply(http, status == null ? 200 : Integer.parseInt(status), (String)out.getProperty(SimpleMessage.CONTENT_TYPE),
                write(out.getMessageContent().getContent()));
    }

    private void replySOAP(HttpExchange http, MessageExchange exchange) throws Exception {
        if (exchange.getStatus() == ExchangeStatus.ERROR) {
            reply(http, 500, "text/xml", fault(String.valueOf(exchange.getError().getMessage())));
            return;
        }
        ExchangeMessage out = replyMessage(exchange);
        if (out == null) {
            reply(http, 202, null, new byte[0]);
            return;
        }
        Document envelope = envelope();
        Node body = envelope.getDocumentElement().getFirstChild();
        for (Object part : out.getMessageContent().getParts().values()) {
            body.appendChild(envelope.importNode(((DOMSource)part).getNode(), true));
        }
        reply(http, 200, "text/xml", write(new DOMSource(envelope)));
    }

    private static byte[] fault(String message) {
        try {
            Document envelope = envelope();
            Element fault = envelope.createElementNS(SOAP_NS, "soap:Fault");
            fault.appendChild(envelope.createElement("faultcode")).setTextContent("soap:Server");
            fault.appendChild(envelope.createElement("faultstring")).setTextContent(message);
            envelope.getDocumentElement().getFirstChild().appendChild(fault);
            return write(new DOMSource(envelope));
        } catch (Exception e) {
            return message.getBytes(StandardCharsets.UTF_8);
        }
    }

    private static Document envelope() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().newDocument();
        Element envelope = document.createElementNS(SOAP_NS, "soap:Envelope");
        envelope.appendChild(document.createElementNS(SOAP_NS, "soap:Body"));
        document.appendChild(envelope);
        return document;
    }

    /** The bytes of a body: a stream (a DataHandlerSource among them) copied, any other source transformed. */
    private static byte[] write(Source content) throws Exception {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        if (content instanceof StreamSource) {
            ((StreamSource)content).getInputStream().transferTo(buffer);
        } else if (content != null) {
            TransformerFactory.newInstance().newTransformer().transform(content, new StreamResult(buffer));
        }
        return buffer.toByteArray();
    }

    private static void reply(HttpExchange http, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            http.getResponseHeaders().set("Content-Type", contentType);
        }
        http.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(body);
        }
    }
}
