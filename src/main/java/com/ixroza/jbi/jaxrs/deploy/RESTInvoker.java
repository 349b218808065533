/*
 * Runs one JBI exchange through the Wink deployment's request chain and then its response chain,
 * and runs the error chain if either throws. A WinkMessageContext is built for each exchange,
 * stored as an exchange property and installed as the thread's runtime context for the call. The
 * previous runtime context is put back afterwards. A GException from the error chain passes
 * through, and any other failure there becomes a GException with ERR_UNEXPECTED.
 */
package com.ixroza.jbi.jaxrs.deploy;

import com.digev.fw.exception.ErrorCode;
import com.digev.fw.exception.GException;
import com.digev.fw.log.Log;
import com.ixroza.fw.xml.TransformerSource;

import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;

import org.apache.wink.common.RuntimeContext;
import org.apache.wink.common.internal.runtime.RuntimeContextTLS;
import org.apache.wink.server.handlers.MessageContext;
import org.apache.wink.server.internal.DeploymentConfiguration;

/**
 * Invoker that handle requests and send responses via registered chains.
 *
 */
public class RESTInvoker implements WinkService.Invoker {

    private static final Log log = Log.getLog(RESTInvoker.class);
    private DeploymentConfiguration configuration;
    private String basePath;
    private TransformerSource transformer;

    public RESTInvoker(DeploymentConfiguration config) {
        // The base path defaults to an empty string.
        this(config, "");
    }

    public RESTInvoker(DeploymentConfiguration config, String basePath) {
        this.configuration = config;
        this.basePath = basePath;
    }

    public void setTransformer(TransformerSource transformer) {
        this.transformer = transformer;
    }

    protected MessageContext getMessageContext(MessageExchange exchange) {

        WinkMessageContext result = new WinkMessageContext(exchange, configuration, basePath);
        result.setTransformer(transformer);

        // Stored on the exchange so code that holds only the exchange can reach the same context.
        exchange.setProperty("com.ixroza.jaxrs.wink.message.context", result);

        return result;
    }

    /**
     * Invokes request and response handlers.
     */
    public void invoke(MessageExchange exchange) throws GException, MessagingException {
        MessageContext context = getMessageContext(exchange);
        // The current thread context is saved first so the finally block can put it back, even
        // when the call is nested in another invocation on this thread.
        RuntimeContext original = RuntimeContextTLS.getRuntimeContext();

        log.startTraceBlock("JAXRSService invoke [" + exchange.getExchangeId() + "][" + exchange.getOperation() + "]");

        try {

            RuntimeContextTLS.setRuntimeContext(context);

            log.trace("Starting request handlers chain");

            configuration.getRequestHandlersChain().run(context);

            log.trace("Finished request handlers chain and starting response handlers chain");

            configuration.getResponseHandlersChain().run(context);
        } catch (Throwable t) {
            try {
                log.trace("Exception occured, starting error handlers chain");
                // The original throwable is logged as an error only when tracing is enabled.
                if (log.isTraceEnabled()) {
                    log.error(t);
                }
                context.setResponseEntity(t);
                configuration.getErrorHandlersChain().run(context);
            } catch (GException e) {
                throw e;
            } catch (Throwable e) {
                log.error(e);
                throw new GException(ErrorCode.ERR_UNEXPECTED, new Object[]{e.getMessage()}, e);
            }
        } finally {
            // The trace block is closed and the thread's runtime context restored on every
            // path, including failures.
            RuntimeContextTLS.setRuntimeContext(original);
            log.endTraceBlock();
        }
    }
}
