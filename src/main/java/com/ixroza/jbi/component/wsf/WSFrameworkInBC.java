/*
 * Is configured through init and the setters (component context, marshaller, unmarshaller,
 * optional security context, normalization flag) and then used through invoke. invoke marshals the
 * request content into a Message, copies the caller's properties and headers, adds the target URL
 * and attachments, and wraps it all in an exchange made from the context's delivery channel. It
 * attaches the security subjects, sends the exchange synchronously and blocks until it returns.
 * Then an error status becomes an exception, and the fault or out message becomes the reply
 * WSFMessage.
 */
package com.ixroza.jbi.component.wsf;

import com.digev.fw.exception.GException;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessage;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessageMarshaller;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessageUnmarshaller;
import com.ixroza.message.Message;
import com.ixroza.message.SimpleMessageAttachments;
import com.ixroza.message.header.Header;
import com.ixroza.message.header.Headers;
import com.ixroza.message.header.impl.BasicHeaders;
import com.ixroza.security.session.SecuritySessionContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.jbi.component.Component;
import javax.jbi.component.ComponentContext;
import javax.jbi.component.ComponentLifeCycle;
import javax.jbi.messaging.ExchangeMessage;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.security.auth.Subject;
import javax.wsdl.Definition;
import javax.xml.namespace.QName;

/**
 * Client-side bus component: sends a WSFMessage as the normalized in message of an exchange to a
 * service and turns the reply back into a WSFMessage.
 */
public class WSFrameworkInBC implements Component, ComponentLifeCycle {
    /**
     * The exchange property under which invoke puts the subjects map, keyed by name.
     */
    public static final String SUBJECTS = "com.ixroza.security.subjects";

    private static final String HEADERS = "com.ixroza.message.TRANSPORT_HEADERS";
    private static final String ATTACHMENTS = "com.ixroza.jbi.messaging.MESSAGE_ATTACHMENTS";
    private static final String TARGET_URL = "http.binding.target.url";

    private ComponentContext context;
    private SecuritySessionContext security;
    private Definition wsdl;
    private WSDLMessageMarshaller marshaller;
    private WSDLMessageUnmarshaller unmarshaller;
    private final Set<Object> providers = new HashSet<Object>();
    private boolean normalizationRequired;

    public ComponentLifeCycle getLifeCycle() {
        return this;
    }

    /**
     * Must run before invoke, which reaches the delivery channel and the endpoints through this
     * context.
     */
    public void init(ComponentContext context) {
        this.context = context;
    }

    public void setSecurityContext(SecuritySessionContext security) {
        this.security = security;
    }

    public Definition getWSDL4JServiceDescription() {
        return wsdl;
    }

    public void setWSDL4JServiceDescription(Definition wsdl) {
        this.wsdl = wsdl;
    }

    public void setWSDLMarshaller(WSDLMessageMarshaller marshaller) {
        this.marshaller = marshaller;
    }

    public void setWSDLUnmarshaller(WSDLMessageUnmarshaller unmarshaller) {
        this.unmarshaller = unmarshaller;
    }

    public void addProviders(Set<Object> providers) {
        // Adds to what earlier calls added; equal objects are kept once.
        this.providers.addAll(providers);
    }

    /** When set, a reply that holds a raw body is split into parts before it is unmarshalled. */
    public void setNormalizationRequired(boolean required) {
        normalizationRequired = required;
    }

    /**
     * Sends the request to the operation of the service (and endpoint, when named; location, when
     * given, is the URL to call) and waits for the reply. An exchange that ends in error throws
     * its error.
     */
    public WSFMessage invoke(QName service, QName interfaceName, QName operation, String endpoint, String location,
            WSFMessage request) throws GException, MessagingException {
        Message message = marshaller.marshal(request.getContent());
        // Request properties are put after marshalling, so they override any of the same name the
        // marshaller set, including HEADERS.
        message.getProperties().putAll(request.getProperties());
        // The caller's headers are copied, so what the service adds does not reach the next call.
        Headers headers = new BasicHeaders();
        // Whichever Headers object is there after the merge is the one copied; null just means the
        // call starts with no headers.
        Headers given = (Headers)message.getProperty(HEADERS);
        if (given != null) {
            for (Header header : given.getHeaders()) {
                headers.addHeader(header);
            }
        }
        message.setProperty(HEADERS, headers);
        // WSDLMessageDenormalizer prefers this property to the port address when it builds the
        // URL.
        if (location != null) {
            message.setProperty(TARGET_URL, location);
        }
        if (request.getAttachments() != null) {
            SimpleMessageAttachments attachments = new SimpleMessageAttachments();
            for (Map.Entry<String, DataHandler> attachment : request.getAttachments().entrySet()) {
                Headers partHeaders = new BasicHeaders();
                // Each attachment's map key becomes its Content-ID part header, and the map's
                // iteration order decides the order of attachments.
                partHeaders.setHeader("Content-ID", attachment.getKey());
                attachments.addAttachment(attachment.getValue(), partHeaders);
            }
            message.setProperty(ATTACHMENTS, attachments);
        }

        MessageExchange exchange = context.getDeliveryChannel().createExchangeFactory().createExchange(service, operation);
        exchange.setInterfaceName(interfaceName);
        // Only a named endpoint is looked up and fixed on the exchange; otherwise only the service
        // and operation are set.
        if (endpoint != null) {
            exchange.setEndpoint(context.getEndpoint(service, endpoint));
        }
        Map<String, Subject> subjects = request.getSubjects();
        // Subjects from the request win; the security context is asked only when the request has
        // none, and with neither no SUBJECTS property is set.
        if (subjects == null && security != null) {
            subjects = security.getSubjects();
        }
        if (subjects != null) {
            exchange.setProperty(SUBJECTS, subjects);
        }
        exchange.setMessage(exchange.createNormalizedMessage(message), "in");
        // sendSync blocks until the exchange comes back, so the status and messages read below are
        // the final ones.
        context.getDeliveryChannel().sendSync(exchange);

        if (exchange.getStatus() == ExchangeStatus.ERROR) {
            Exception error = exchange.getError();
            // GException and MessagingException are thrown as they are, and any other error is
            // wrapped in a MessagingException.
            if (error instanceof GException) {
                throw (GException)error;
            }
            if (error instanceof MessagingException) {
                throw (MessagingException)error;
            }
            throw new MessagingException(error);
        }
        WSFMessage response = new WSFMessage();
        // The fault is checked first, so an exchange holding both fault and out is reported as a
        // FAULT with the fault's content.
        ExchangeMessage reply = exchange.getNamedMessage("fault");
        if (reply != null) {
            response.setStatus(WSFMessage.Status.FAULT);
        } else {
            reply = exchange.getNamedMessage("out");
        }
        if (reply == null) {
            // With no reply message the response is OK with an empty WSDLMessage and the default
            // empty properties.
            response.setContent(new WSDLMessage());
            return response;
        }
        // Raw replies are normalized only when the flag is set, and never twice.
        if (normalizationRequired && !reply.isNormalized()) {
            reply.normalize();
        }
        // A copy, so later changes to the response's properties do not reach the reply message.
        response.setProperties(new HashMap<String, Object>(reply.getMessageContent().getProperties()));
        response.setContent(unmarshaller.unmarshal(reply.getMessageContent()));
        return response;
    }
}
