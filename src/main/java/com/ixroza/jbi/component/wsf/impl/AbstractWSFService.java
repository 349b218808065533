package com.ixroza.jbi.component.wsf.impl;

import com.digev.fw.exception.GException;
import com.digev.fw.log.Log;
import com.ixroza.jbi.component.wsf.WSFrameworkService;

import java.util.HashSet;
import java.util.Set;

import javax.jbi.messaging.ExchangeMessage;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.wsdl.Definition;

import org.osgi.framework.BundleContext;

/**
 * Base of the services deployed on the bus: holds the endpoint name, service definition, bundle
 * context and providers, and runs each exchange through invoke and done.
 */
public abstract class AbstractWSFService implements WSFrameworkService {
    /**
     * Used only to log a failure to set the ERROR status.
     */
    private static final Log log = Log.getLog(AbstractWSFService.class);

    private String endpointName;
    private Definition serviceDefinition;
    private BundleContext bundleContext;
    private boolean managementRequired;
    /**
     * Accumulates across addProviders calls; equal providers are held once.
     */
    private final Set<Object> providers = new HashSet<Object>();

    protected abstract void invoke(MessageExchange exchange) throws GException, MessagingException;

    /** Called once the exchange has been served, whether it failed or not. */
    protected abstract void done(MessageExchange exchange);

    /** True when the in message must hold parts before invoke. */
    protected abstract boolean isNormalizationRequired();

    /**
     * The in message is normalized first when required, so invoke sees parts. A GException or
     * MessagingException from normalizing or invoking puts its cause on the exchange and sets the
     * ERROR status. Any other exception propagates. done runs in every case.
     */
    public void process(MessageExchange exchange) {
        try {
            ExchangeMessage in = exchange.getNamedMessage("in");
            if (isNormalizationRequired() && !in.isNormalized()) {
                in.normalize();
            }
            invoke(exchange);
        } catch (GException | MessagingException e) {
            exchange.setError(e);
            try {
                exchange.setStatus(ExchangeStatus.ERROR);
            } catch (MessagingException failure) {
                log.error(failure);
            }
        } finally {
            done(exchange);
        }
    }

    public String getEndpointName() {
        return endpointName;
    }

    public void setEndpointName(String name) {
        endpointName = name;
    }

    public Definition getServiceDefinition() {
        return serviceDefinition;
    }

    public void setServiceDefinition(Definition wsdl) {
        serviceDefinition = wsdl;
    }

    public void setBundleContext(BundleContext ctx) {
        bundleContext = ctx;
    }

    public void setManagementRequired(boolean required) {
        managementRequired = required;
    }

    /**
     * Copies the elements of the given set, so later changes to the argument do not reach this
     * one.
     */
    public void addProviders(Set<Object> providers) {
        this.providers.addAll(providers);
    }
}
