/*
 * Dispatches JBI exchanges to invokers keyed by operation name. invoke first answers "wsdl" and
 * "wadl" queries by setting the configured document as the "out" message. Otherwise it runs the
 * Invoker registered under the operation's local part and unwraps InvocationTargetException into
 * GException. done takes the message context stored on the exchange, releases the resource
 * instances it matched, and clears the thread-local runtime context. Invokers come from
 * addInvokers, and the documents come from the two source setters.
 */
package com.ixroza.jbi.jaxrs.deploy;

import com.digev.fw.exception.GException;
import com.digev.fw.log.Log;
import com.ixroza.io.DataHandlerSource;
import com.ixroza.jbi.JBIErrorCode;
import com.ixroza.jbi.component.wsf.impl.AbstractWSFService;
import com.ixroza.message.SimpleMessage;
import com.ixroza.message.header.Headers;
import com.ixroza.message.header.impl.BasicHeaders;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.jbi.messaging.ExchangeMessage;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jbi.messaging.NormalizedMessage;
import javax.xml.namespace.QName;

import org.apache.wink.common.RuntimeContext;
import org.apache.wink.common.internal.runtime.RuntimeContextTLS;
import org.apache.wink.server.handlers.MessageContext;
import org.apache.wink.server.internal.handlers.SearchResult;
import org.apache.wink.server.internal.registry.ResourceInstance;

public class WinkService extends AbstractWSFService {
    static final Log log = Log.getLog(WinkService.class);

    /**
     * done finds the message context under this key; an exchange without it gets no resource
     * release and no thread-local clearing.
     */
    protected static final String MESSAGE_CONTEXT_PROP = "com.ixroza.jaxrs.wink.message.context";

    private DataSource wsdl;
    private DataSource wadl;
    /**
     * Keyed by operation local part; addInvokers replaces any entry already held under the same
     * name.
     */
    private Map<String, Invoker> invokers = new HashMap<String, Invoker>();
    
    public interface Invoker {
        void invoke(MessageExchange exchange) throws GException, MessagingException, InvocationTargetException;
    }
    
    public void setWSDLSource(DataSource source) {
        wsdl = source;
    }

    public void setWADLSource(DataSource source) {
        wadl = source;
    }

    public void addInvokers(Map<String, Invoker> invokers) {
        this.invokers.putAll(invokers);
    }
    
    @Override
    protected void invoke(MessageExchange exchange) throws GException, MessagingException {
        // The WSDL check runs before the WADL check. Either match sets the "out" message and ends
        // handling before any invoker is looked up.
        if (processWSDLRequest(exchange)) {
            return;
        }
        if (processWADLRequest(exchange)) {
            return;
        }
        QName operation = exchange.getOperation();
        // An exchange with no operation returns with no reply set; one with no registered invoker
        // fails.
        if (operation != null) {
            Invoker invoker = invokers.get(operation.getLocalPart());
            if (invoker != null) {
                try {
                    invoker.invoke(exchange);
                } catch (InvocationTargetException e) {
                    // A GException thrown by the invoker is rethrown unchanged; any other cause is
                    // wrapped as INTERNAL_SYSTEM_ERROR with the InvocationTargetException
                    // attached.
                    if (e.getCause() instanceof GException) {
                        throw (GException)e.getCause();
                    } else {
                        throw new GException(JBIErrorCode.INTERNAL_SYSTEM_ERROR, e);
                    }
                }
            } else {
                // The error carries the operation's local part, the same key that was looked up.
                throw new GException(JBIErrorCode.NO_METHOD_FOUND, new Object[]{operation.getLocalPart()});
            }
        }
    }

    @Override
    protected void done(MessageExchange exchange) {
        MessageContext context = (MessageContext)exchange.getProperty(MESSAGE_CONTEXT_PROP);
        if (context != null) {
            try {
                releaseResources(context);
            } finally {
                // Runs in finally, so the thread-local context is cleared even if releaseResources
                // throws.
                RuntimeContextTLS.setRuntimeContext(null);
            }
        }
    }
    
    private void releaseResources(RuntimeContext msgContext) {
        log.trace("Attempting to release resource instance");
        SearchResult searchResult = msgContext.getAttribute(SearchResult.class);
        // Without a SearchResult attribute, for example when no resource was matched, nothing is
        // released.
        if (searchResult != null) {
            List<ResourceInstance> resourceInstances = searchResult.getData().getMatchedResources();
            for (ResourceInstance res : resourceInstances) {
                log.trace("Releasing resource instance [" + res + "]");
                // Each release has its own try, so one failing instance is logged and the
                // remaining instances are still released.
                try {
                    res.releaseInstance(msgContext);
                } catch (Throwable t) {
                    log.error(t);
                }
            }
        }
    }
    
    protected ExchangeMessage createResponse(MessageExchange exchange, DataSource source) throws MessagingException, GException {
        SimpleMessage msg = new SimpleMessage();
        Headers headers = new BasicHeaders();
        // The source's content type is copied to both the transport header and the message, so
        // both agree with the document sent.
        headers.setHeader("Content-Type", source.getContentType());
        msg.setProperty("com.ixroza.message.TRANSPORT_HEADERS", headers);
        msg.setContentType(source.getContentType());
        msg.setContent(new DataHandlerSource(new DataHandler(source)));
        return exchange.createNormalizedMessage(msg);
    }

    protected boolean processWSDLRequest(MessageExchange exchange) throws MessagingException, GException {
        NormalizedMessage request = exchange.getMessage("in");
        if (request != null) {
            String query = (String)request.getProperty("com.ixroza.message.TRANSPORT_QUERY");
            // The query is trimmed and compared ignoring case, so " WSDL " matches, but nothing is
            // served while no WSDL source has been set.
            if ((query != null) && (query.trim().equalsIgnoreCase("wsdl")) && (wsdl != null)) {
                ExchangeMessage response = createResponse(exchange, wsdl);
                exchange.setMessage(response, "out");
                return true;
            }
        }
        return false;
    }
    
    protected boolean processWADLRequest(MessageExchange exchange) throws MessagingException, GException {
        NormalizedMessage request = exchange.getMessage("in");
        if (request != null) {
            String query = (String)request.getProperty("com.ixroza.message.TRANSPORT_QUERY");
            // Same matching as the WSDL check, for "wadl" and the WADL source.
            if ((query != null) && (query.trim().equalsIgnoreCase("wadl")) && (wadl != null)) {
                ExchangeMessage response = createResponse(exchange, wadl);
                exchange.setMessage(response, "out");
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean isNormalizationRequired() {
        return false;
    }
}
