/*
 * Calls a method on a target object, picked by the JBI exchange's operation name, and sends any
 * return value back as the exchange's "out" message. invoke normalizes the "in" message and
 * unmarshals it into WSDL parts, which become the call's arguments. A non-null result is wrapped
 * by constructResponse and marshalled. getMethod builds a map from operation names to methods
 * once, from @WebMethod annotations. The unmarshaller must be set before invoke runs, and the
 * marshaller whenever a call returns a value.
 */
package com.ixroza.jbi.jaxrs.deploy;

import com.digev.fw.exception.GException;
import com.ixroza.jbi.JBIErrorCode;
import com.ixroza.jbi.jaxrs.wsdl.impl.AnnotationInspector;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessage;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessageMarshaller;
import com.ixroza.jbi.marshaling.wsdl.WSDLMessageUnmarshaller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jbi.messaging.ExchangeMessage;
import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.MessagingException;
import javax.jws.WebMethod;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.wsdl.Part;
import javax.wsdl.PortType;
import javax.xml.namespace.QName;

public class SOAPInvoker implements WinkService.Invoker {
	private Object target;
	private WSDLMessageMarshaller marshaller;
	private WSDLMessageUnmarshaller unmarshaller;
	private Definition wsdl;
	private volatile Map<String, Method> methods;
	
	public SOAPInvoker(Object target){
		this.target = target;
	}

	@Override
	public void invoke(MessageExchange exchange) throws GException, MessagingException,
			InvocationTargetException {
		WinkService.log.trace("SOAPInvoker.invoke([" + exchange.getOperation() + "]) on [" + target.getClass().getName() + "]");
		
		if(exchange.getOperation() == null)
			throw new GException(JBIErrorCode.NO_METHOD_FOUND, new Object[]{"undefined"});
		
		ExchangeMessage normMsg = exchange.getNamedMessage("in");
		if (!normMsg.isNormalized())
			normMsg.normalize();
		
		WSDLMessage wsdlMsg = unmarshaller.unmarshal(normMsg.getMessageContent());
		
		try {
			Object[] parts = wsdlMsg.getParts().toArray();
			// The unmarshalled parts are passed in their message order as the argument array, so
			// their count and types must match the chosen method's parameters.
			Method method = getMethod(exchange.getOperation(), parts);
			if(method == null)
				throw new GException(JBIErrorCode.NO_METHOD_FOUND, 
					new Object[]{exchange.getOperation().getLocalPart()});
			
			// An empty parts array is replaced by null, which reflection accepts as "no arguments"
			// for a no-arg method.
			if(parts.length == 0)
				parts = null;
			
			// Exceptions thrown by the target method reach the caller wrapped in
			// InvocationTargetException.
			Object returnObj = method.invoke(target, parts);
			
			WSDLMessage response = constructResponse(returnObj, exchange);
			if(response != null){
				ExchangeMessage returnMsg = exchange.createNormalizedMessage();
				returnMsg.setMessageContent(marshaller.marshal(response));
				exchange.setMessage(returnMsg, "out");
			}
		} catch (NoSuchMethodException e) {
			throw new GException(JBIErrorCode.NO_METHOD_FOUND, e);
		} catch (IllegalAccessException e) {
			throw new GException(JBIErrorCode.SERVICE_ACCESS_ERROR, e);
		}

	}

	/**
	 * Returns null for a null result, so invoke then sets no "out" message.
	 */
	protected WSDLMessage constructResponse(Object result, MessageExchange exchange){
		if(result != null){
			WSDLMessage response = new WSDLMessage();
			if(wsdl != null){
				PortType pType = wsdl.getPortType(exchange.getInterfaceName());
				if(pType != null){
					Operation op = pType.getOperation(exchange.getOperation().getLocalPart(), null, null);
					if(op != null){
						Output output = op.getOutput();
						Message msg = output.getMessage();
						List parts = msg.getOrderedParts(null);
						if(parts.size() > 0){
							// The part is named with the output message's namespace and the first
							// ordered part's name; for output parts "return" and "extra", the
							// result goes under "return".
							QName partName = new QName(msg.getQName().getNamespaceURI(), ((Part)parts.get(0)).getName());
							response.addPart(partName, result);
						}
					}
				}
			}
			
			// we do not have a wsdl to lookup the partName, just use the result
			if(response.getParts().size() == 0)
				response.addPart(result);			
			
			return response;
		}
		return null;
	}
	
	private Method getMethod(QName operation, Object[] parts) throws NoSuchMethodException{
		// Double-checked locking on the volatile field lets only one thread build the map.
		if(methods == null) {
			synchronized (this) {
				if(methods == null){
					AnnotationInspector inspector = new AnnotationInspector();
					Map<String, Method> map = new HashMap<String, Method>();
					for(Method m : target.getClass().getMethods()){
						WebMethod annotation = (WebMethod)inspector.getAnnotation(m, WebMethod.class);
						if(annotation != null){

							// The key is the annotation's operationName if it is non-empty, else
							// the Java method name. When two methods share a key, the one reached
							// later in getMethods() wins.
							map.put(annotation.operationName() != null && !annotation.operationName().isEmpty() ? annotation.operationName() : m.getName(), m);
						}
					}
					// The map is filled locally and assigned only when complete, so readers never
					// see a partial map.
					methods = map;
				}
			}
		}
		
		// Only the operation's local part is matched; its namespace is ignored.
		return methods.get(operation.getLocalPart());
	}

	

	public void setTarget(Object target) {
		this.target = target;
	}

	public void setMarshaller(WSDLMessageMarshaller marshaller) {
		this.marshaller = marshaller;
	}

	public void setUnmarshaller(WSDLMessageUnmarshaller unmarshaller) {
		this.unmarshaller = unmarshaller;
	}

	/**
	 * Optional: without a definition, responses carry the result in an unnamed part.
	 */
	public void setDefinition(Definition wsdl) {
		this.wsdl = wsdl;
	}
	
}
