/* Stands in for the service bus (host): its router and the components' delivery channel. */
package com.ixroza.bus.stub;

import com.ixroza.jbi.component.wsf.WSFrameworkService;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.jbi.component.Component;
import javax.jbi.component.ComponentContext;
import javax.jbi.messaging.DeliveryChannel;
import javax.jbi.messaging.ExchangeStatus;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessageExchangeFactory;
import javax.jbi.messaging.MessagingException;
import javax.jbi.servicedesc.ServiceEndpoint;
import javax.xml.namespace.QName;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks the services and components registered in OSGi, inits each component with itself as the
 * component context, and dispatches an exchange to the service whose WSDL holds the addressed
 * service (and whose endpoint name matches, when one is set).
 */
public class BusRouter implements ComponentContext, DeliveryChannel, MessageExchangeFactory {
    private final ServiceTracker services;
    private final ServiceTracker components;

    public BusRouter(BundleContext context) {
        services = new ServiceTracker(context, WSFrameworkService.class.getName(), null);
        components = new ServiceTracker(context, Component.class.getName(), null) {
            @Override
            public Object addingService(ServiceReference reference) {
                Component component = (Component)super.addingService(reference);
                component.getLifeCycle().init(BusRouter.this);
                return component;
            }
        };
    }

    public void open() {
        services.open();
        components.open();
    }

    public WSFrameworkService[] getServices() {
        Object[] tracked = services.getServices();
        WSFrameworkService[] result = new WSFrameworkService[tracked == null ? 0 : tracked.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = (WSFrameworkService)tracked[i];
        }
        return result;
    }

    public DeliveryChannel getDeliveryChannel() {
        return this;
    }

    public ServiceEndpoint getEndpoint(QName service, String name) {
        return new BusEndpoint(name);
    }

    public MessageExchangeFactory createExchangeFactory() {
        return this;
    }

    public MessageExchange createExchange(QName service, QName operation) {
        return new BusExchange(service, operation);
    }

    /**
     * Runs the exchange on its service; with no such service it ends in ERROR.
     */
    public boolean sendSync(MessageExchange exchange) throws MessagingException {
        ServiceEndpoint endpoint = exchange.getEndpoint();
        for (WSFrameworkService service : getServices()) {
            if (service.getServiceDefinition().getService(exchange.getService()) != null
                    && (endpoint == null || endpoint.getEndpointName().equals(service.getEndpointName()))) {
                // As on the bus, the service runs on a thread of its own, not on the caller's.
                try {
                    CompletableFuture.runAsync(() -> service.process(exchange), task -> new Thread(task).start()).join();
                } catch (CompletionException e) {
                    throw new MessagingException(e.getCause());
                }
                if (exchange.getStatus() == ExchangeStatus.ACTIVE) {
                    exchange.setStatus(ExchangeStatus.DONE);
                }
                return true;
            }
        }
        exchange.setStatus(ExchangeStatus.ERROR);
        exchange.setError(new MessagingException("No service for " + exchange.getService()
                + (endpoint == null ? "" : " endpoint " + endpoint.getEndpointName())));
        return true;
    }
}
