/*
 * Fills each HttpRequestCallback with the request URL, parameters, headers and cookies taken from
 * JAX-RS and Wink request objects that are supplied through the constructor or the setters. handle
 * first collects query parameters from uriInfo and then post parameters. It uses the explicit
 * postParameters map when one is set. Otherwise it extracts them from the Wink MessageContext,
 * either from the in-message body of a JBI MessageExchange or from a servlet request. Headers are
 * copied from jaxrsHeaders, and cookies are parsed from its Cookie header values by getCookies.
 * Any source left null is skipped, so the callback receives empty maps for it.
 */
package com.ixroza.jaxrs.auth;

import com.digev.fw.exception.GException;
import com.digev.fw.log.Log;
import com.ixroza.auth.callback.HttpRequestCallback;
import com.ixroza.jbi.component.http.util.FormString;
import com.ixroza.jbi.component.http.util.NameValues;
import com.ixroza.jbi.component.http.util.NameValuesCollection;
import com.ixroza.jbi.messaging.JBIExchange;
import com.ixroza.jbi.util.SourceManipulator;
import com.ixroza.message.Exchange;
import com.ixroza.message.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jbi.messaging.MessageExchange;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.apache.wink.common.internal.MultivaluedMapImpl;
import org.apache.wink.server.handlers.MessageContext;

public class HttpRequestCallbackHandler implements CallbackHandler {

	private static final Log log = Log.getLog(HttpRequestCallbackHandler.class);
	private UriInfo uriInfo;
	private HttpHeaders jaxrsHeaders;
	private MessageContext winkContext;
	/**
	 * Explicit form parameters. When this is non-null, winkContext is never consulted for post
	 * parameters.
	 */
	private MultivaluedMap<String, String> postParameters;

	/**
	 * Used with the setters; every field left unset stays null and is skipped by handle.
	 */
	public HttpRequestCallbackHandler() {
		
	}
	
	public HttpRequestCallbackHandler(UriInfo uriInfo, HttpHeaders jaxrsHeaders, 
			MessageContext winkContext, MultivaluedMap<String, String> postParameters) {
		super();
		this.uriInfo = uriInfo;
		this.jaxrsHeaders = jaxrsHeaders;
		this.winkContext = winkContext;
		this.postParameters = postParameters;	
	}

	/**
	 * Callbacks that are not HttpRequestCallback are passed over without throwing
	 * UnsupportedCallbackException. A new set of maps is built for each matching callback.
	 */
	public void handle(final Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {
		for (Callback callback : callbacks) {
			if (callback instanceof HttpRequestCallback) {
				HttpRequestCallback httpCallback = (HttpRequestCallback) callback;
				
				//Parameters
				Map<String, List<String>> params = new HashMap<String, List<String>>();
				// Without uriInfo the request URL is never set on the callback and no query
				// parameters are gathered.
				if (uriInfo != null) {
					httpCallback.setRequestURL(uriInfo.getRequestUri().toString());		
					//Query parameters
					MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters();
					for (String paramName : queryParams.keySet()) {
						List<String> values = queryParams.get(paramName);
						params.put(paramName, values);
					} 
				}
				 
				//Post parameters
 
				if (postParameters != null) {
					for (String paramName : postParameters.keySet()) {
						List<String> values = postParameters.get(paramName);
						// Post entries are put after the query entries, so a form field replaces a
						// query parameter of the same name: query a=1 with form a=2 leaves a ->
						// [2].
						params.put(paramName, values);
					} 					
				}
				else if (winkContext != null) {
					// Any failure while extracting is logged, and handling continues with whatever
					// parameters were already collected.
					try {
						//Check post parameters
						MultivaluedMap<String, String> postParamsFromContext = 
							getPostParameters(winkContext);
						
						if (postParamsFromContext != null) {
							for (String paramName : postParamsFromContext.keySet()) {
								List<String> values = postParamsFromContext.get(paramName);
								params.put(paramName, values);
							} 	
						}
					}
					catch (Exception e) {
						log.error("Exception reading post parameters from wink runtime context");
						log.error(e);
					}
				}			
				
				httpCallback.setParameters(params);
				
				//Http Headers
				Map<String, List<String>>  httpCookies = new HashMap<String, List<String>>();
				Map<String, List<String>>  httpHeaders = new HashMap<String, List<String>>();
				if (jaxrsHeaders != null) {
					MultivaluedMap<String, String> headerMap =
						jaxrsHeaders.getRequestHeaders();

					for (String headerName : headerMap.keySet()) {
						List<String> headerValues = headerMap.get(headerName);
						httpHeaders.put(headerName, headerValues);
					}  			
					
					// Cookies are parsed only when jaxrsHeaders is present; otherwise the callback
					// gets the empty map created above.
					httpCookies = getCookies();
						
				}
				httpCallback.setHeaders(httpHeaders);
				httpCallback.setCookies(httpCookies);
			}
		}
	}
	
	/**
	 * Splits every Cookie header value on ';', trims each token and cuts it at the first '='.
	 * Tokens without '=' are skipped, and one surrounding double quote is removed from each end of
	 * the value. For example, a="x=y"; b gives a -> [x=y], and b is dropped. A repeated name
	 * replaces the earlier entry, so every list holds exactly one value. The method returns an
	 * empty map, never null, when there are no headers.
	 */
	public Map<String, List<String>> getCookies() {
		Map<String, List<String>> cookies = new HashMap<String, List<String>>(); 
		if (jaxrsHeaders == null || 
				jaxrsHeaders.getRequestHeaders() == null) {
			return cookies;
		}
		List<String> cookieHeaders = jaxrsHeaders.getRequestHeaders().get(HttpHeaders.COOKIE);
				
		if (cookieHeaders == null) {
			return cookies;
		}
		
		for (String cookieHeader : cookieHeaders) {
			StringTokenizer cookieTokenizer = new StringTokenizer(cookieHeader, ";");
			while (cookieTokenizer.hasMoreTokens()) {
				String cookie = cookieTokenizer.nextToken().trim();
				int sepIndex =  cookie.indexOf("=");
				if (sepIndex == -1) {
					continue;
				}
				
				String cookieName = cookie.substring(0, sepIndex);
				String cookieValue = cookie.substring(sepIndex+1);
				if (cookieValue != null && cookieValue.startsWith("\"")) {
					cookieValue = cookieValue.substring(1);
				}
				if (cookieValue != null && cookieValue.endsWith("\"")) {
					cookieValue = cookieValue.substring(0, cookieValue.length()-1);
				}
				List<String> cookieValueList = new ArrayList<String>();
				cookieValueList.add(cookieValue);
				cookies.put(cookieName, cookieValueList);
			}
		}
		
		return cookies;
	}
	/**
	 * A MessageExchange attribute takes priority; the servlet request is checked only when there
	 * is none. Returns null when neither attribute is present.
	 */
	private MultivaluedMap<String, String> getPostParameters(
			MessageContext runtimeWinkContext) throws GException {
		if (runtimeWinkContext == null) {
			return null;
		}
		
		MessageExchange msgExchange = runtimeWinkContext.getAttribute(MessageExchange.class);
		
		if (msgExchange != null) {
			return getPostParameters (msgExchange);
		}
		
		HttpServletRequest servletRequest = 
			runtimeWinkContext.getAttribute(HttpServletRequest.class);
		
		if (servletRequest != null) {
			return getPostParameters(servletRequest);
		}
		return null;
	}

	/**
	 * Only a POST whose content type starts with application/x-www-form-urlencoded is read, with
	 * both checks case-insensitive. Null value arrays and null values are skipped.
	 */
	private MultivaluedMap<String, String> getPostParameters(HttpServletRequest servletRequest) throws GException {
		if (!servletRequest.getMethod().toLowerCase().equals("post") ||
			!servletRequest.getContentType().toLowerCase().startsWith("application/x-www-form-urlencoded")) {
			return null;
		}
		
		Map<String, String[]> paramsMap = servletRequest.getParameterMap();
		if (paramsMap != null) {
			MultivaluedMap<String,String> result = new MultivaluedMapImpl<String, String>();
			for (String paramName : paramsMap.keySet()) {
				if (paramsMap.get(paramName) == null) {
					continue;
				}
				for (String paramValue : paramsMap.get(paramName)) {
					if (paramValue != null) {
						result.add(paramName, paramValue);
					}
				}
			}
			
			return result;
		}
		return null;
	}	
	
	/**
	 * Reads the exchange's in-message, which must carry a StreamSource body and a content type
	 * compatible with application/x-www-form-urlencoded; otherwise it returns null. The body is
	 * turned into a string by SourceManipulator and decoded into fields by FormString.
	 */
	private MultivaluedMap<String, String> getPostParameters(MessageExchange msgExchange) throws GException {
		Exchange exchange = new JBIExchange(msgExchange);
		
		Message message = exchange.getInMessage();
		
		String contentType = (String)message.getProperty("com.ixroza.message.CONTENT_TYPE");
		Source source = message.getContent();
		if (source == null || !(source instanceof StreamSource)) {
			return null;
		}
		
		if (contentType == null ||
				!MediaType.APPLICATION_FORM_URLENCODED_TYPE.isCompatible(MediaType.valueOf(contentType))) {
			return null;
		}		

		SourceManipulator sourceManipulator = new SourceManipulator();
		String content = null;
		try {
			content = sourceManipulator.toString(source);
		}
		catch(TransformerException tEx) {
			// A transform failure leaves content null, so the method returns null instead of
			// throwing.
			log.error("HttpRequestCallbackHandler.getPostParameters(). TransformerException readng Input stream. " + tEx);
		}

		if (content == null) {
			return null;
		}
		
		MultivaluedMap<String,String> paramsMap = new MultivaluedMapImpl<String, String>();
		
		NameValuesCollection formFields = FormString.fromEncodedString(content);
		Iterator<NameValues> nameValuesIt = formFields.iterator();
		while (nameValuesIt.hasNext()) {
			NameValues nameValue = nameValuesIt.next(); 
			String key = nameValue.getName();
			// A field whose values are null is recorded with one empty string, so its name still
			// appears in the result.
			String[] valuesArr = (nameValue.getValues() != null )? nameValue.getValues() : new String[] {""};
			List<String> values = Arrays.asList(valuesArr);	
			for (String val : values) {
				paramsMap.add(key, val);
			}
		}

		return paramsMap;
	}

	public void setUriInfo(UriInfo uriInfo) {
		this.uriInfo = uriInfo;
	}

	public void setHeaders(HttpHeaders headers) {
		this.jaxrsHeaders = headers;
	}

	public void setWinkContext(MessageContext winkContext) {
		this.winkContext = winkContext;
	}
	
	/**
	 * Setting a non-null map here makes handle ignore winkContext when it gathers post parameters.
	 */
	public void setPostParameters(MultivaluedMap<String, String> postParameters) {
		this.postParameters = postParameters;
	}	
	
}
