/*
 * Before Wink looks up a resource, turns the normalized "in" message of the JBI exchange back into
 * its HTTP form, then copies the binding's target URL onto the client URL property. The
 * constructor builds the denormalizer once, for the first port of the first service in the WSDL.
 * Each request reads only the exchange that is stored as an attribute of the Wink message context.
 */
package com.ixroza.jbi.jaxrs.deploy;

import com.digev.fw.log.Log;
import com.ixroza.jbi.component.http.HttpEndpoint;
import com.ixroza.jbi.component.http.marshal.multipart.WSDLMessageDenormalizer;
import com.ixroza.wsdl.http.HttpPort;
import com.ixroza.wsdl.http.HttpService;
import com.ixroza.wsdl.http.WSDLInspector;

import javax.jbi.messaging.ExchangeMessage;
import javax.jbi.messaging.MessageExchange;
import javax.wsdl.Definition;

import org.apache.wink.server.handlers.AbstractHandler;
import org.apache.wink.server.handlers.MessageContext;

public class DenormalizeMessageHandler extends AbstractHandler {

	private static final Log log = Log.getLog(DenormalizeMessageHandler.class);
	
	/**
	 * Set only when the WSDL has at least one service and that service has at least one port.
	 */
	private WSDLMessageDenormalizer denormalizer;
	
	public DenormalizeMessageHandler(Definition wsdl) {
		
		WSDLInspector inspector = new WSDLInspector(wsdl);
		HttpService[] services = inspector.getServices();

		if ((services!=null) && (services.length>0)) {
			
			HttpPort[] ports = services[0].getPorts();
			if ((ports!=null) && (ports.length>0)) {
				
				HttpEndpoint ep = new HttpEndpoint(services[0].getName(), 
						ports[0].getName(), 
						wsdl);
				
				denormalizer = new WSDLMessageDenormalizer(ep, false);
			}
		}
	}

	@Override
	protected void handleRequest(MessageContext context) throws Throwable {
		
		MessageExchange exchange = context.getAttribute(MessageExchange.class);
		if (exchange==null) {
			log.warn("No exchange found in message context");
			return;
		}
			
		// Denormalizing runs only when the "in" message exists, has content, is normalized and has
		// at least one non-empty part. In every other case the request passes through unchanged.
		ExchangeMessage request = exchange.getNamedMessage("in");
		
		if (request!=null && request.getMessageContent() != null 
				&& request.getMessageContent().isNormalized()
				&& ! request.getMessageContent().arePartsEmpty() ) {
			
			denormalizer.denormalize(exchange);
		
			// Read after denormalize, so the client URL reflects whatever target URL the exchange
			// carries at that point.
			String url = (String)request.getProperty("http.binding.target.url");
			if (url!=null) {
				request.setProperty("http.client.url", url);
			}
		}
	}
}
