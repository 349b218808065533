/*
 * Settles the HTTP status and the JBI exchange status after a Wink invocation, as a response-chain
 * handler. It unwraps a Response and a GenericEntity, marks the exchange ERROR with the exception
 * when the entity is one, and otherwise defaults the status to NO_CONTENT without an entity or OK
 * with one. It then stores the status in the context and makes sure an out or fault message exists
 * carrying it as a property, unless an error status without an entity only sets an HttpException
 * on the exchange. getRequestPath reads the path of the URL stored on the in message.
 */
package com.ixroza.jbi.jaxrs.deploy;

import com.digev.fw.log.Log;
import com.ixroza.transport.http.HttpException;
import com.ixroza.transport.http.HttpResultCode;

import java.net.URI;
import java.net.URISyntaxException;

import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.NormalizedMessage;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.Response;

import org.apache.wink.server.handlers.AbstractHandler;
import org.apache.wink.server.handlers.MessageContext;

/**
 * Handler that sets exchange status based on response generated.
 *
 */
public class PopulateExchangeStatusHandler extends AbstractHandler {

    private static final Log log = Log.getLog(PopulateExchangeStatusHandler.class);

    /**
     * Checks if an exception occured and sets exchange status in error if so
     */
    @Override
    public void handleResponse(MessageContext context) throws Throwable {
        // Without an exchange in the context the handler does nothing.
        MessageExchange exchange = context.getAttribute(MessageExchange.class);
        if (exchange != null) {
            Object entity = context.getResponseEntity();
            // -1 marks that no Response supplied an explicit status.
            int status = -1;

            if (entity instanceof Response) {
                Response response = (Response) entity;
                status = response.getStatus();
                entity = response.getEntity();
            }

            if (entity instanceof GenericEntity) {
                GenericEntity<?> genericEntity = (GenericEntity) entity;
                entity = genericEntity.getEntity();
            }

            // An exception wrapped in a Response with a status keeps going, so a message is still
            // made: for example a Response with status 500 around an IOException sets ERROR with
            // that IOException and then, having an entity, creates a fault message with status
            // property "500".
            if (entity instanceof Exception) {
                exchange.setStatus(ExchangeStatus.ERROR);
                exchange.setError((Exception) entity);
                if (status == -1) {
                    // A bare throwable has no status: the exchange carries the error, and no
                    // message is made; -1 tells the later handlers that no status was set.
                    context.setResponseStatusCode(status);
                    return;
                }
            } else if (status == -1) {
                if (entity == null) {
                    context.setResponseStatusCode(HttpResultCode.NO_CONTENT.getResultCode());
                    status = HttpResultCode.NO_CONTENT.getResultCode();
                } else {
                    context.setResponseStatusCode(HttpResultCode.OK.getResultCode());
                    status = HttpResultCode.OK.getResultCode();
                }
            }

            context.setResponseStatusCode(status);

            // An existing out or fault message is used as is; otherwise a status at or above
            // BAD_REQUEST creates a fault when there is an entity, or only sets an HttpException
            // error when there is none, and a lower status creates an out message.
            NormalizedMessage response = exchange.getMessage("out");

            if (response == null) {
                response = exchange.getMessage("fault");

                if (response == null) {
                    if (status >= HttpResultCode.BAD_REQUEST.getResultCode()) {
                        if (entity == null) {
                            exchange.setStatus(ExchangeStatus.ERROR);

                            // A code that fromCode does not know gets the reason "Unknown".
                            HttpResultCode code = HttpResultCode.fromCode(status);
                            if (code == null) {
                                code = new HttpResultCode(status, "Unknown");
                            }

                            HttpException exception = new HttpException(code);

                            if (entity instanceof String) {
                                exception.setUserMessage((String) entity);
                            }

                            exchange.setError(exception);
                        } else {
                            response = exchange.createFault();
                            exchange.setMessage(response, "fault");
                        }
                    } else {
                        response = exchange.createMessage();
                        exchange.setMessage(response, "out");
                    }
                }
            }

            // A status property already on the message, such as one written by the response
            // handler, is kept, not overwritten.
            if (response != null && response.getProperty("http.status.code.property") == null) {
                response.setProperty("http.status.code.property", String.valueOf(status));
            }
        }
    }

    protected String getRequestPath(MessageExchange exchange) {
        NormalizedMessage request = exchange.getMessage("in");

        if (request != null) {
            String url = (String) request.getProperty("http.requested.url");

            if (url != null) {
                try {
                    URI uri = new URI(url);
                    return uri.getPath();
                } catch (URISyntaxException e) {
                    log.error(e);
                }
            }
        }

        return null;
    }
}
