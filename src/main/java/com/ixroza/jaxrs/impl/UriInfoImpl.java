/*
 * Implements JAX-RS UriInfo for a request carried in a JBI MessageExchange. It reads the "in"
 * message's properties for the requested URL, context path and raw query, and the Wink
 * MessageContext's SearchResult for matched resources, URIs and path variables. The base URI is
 * the requested URL with its path replaced by the context path, or by base when no context path is
 * set. The request path is the URL path after that base prefix, with the surrounding slashes
 * stripped. Most values are computed on first use and cached per instance, while getPath,
 * getRequestUri and getHeader are computed again on every call.
 */
package com.ixroza.jaxrs.impl;

import com.ixroza.message.header.Header;
import com.ixroza.message.header.Headers;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jbi.messaging.MessageExchange;
import javax.jbi.messaging.NormalizedMessage;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.wink.common.internal.MultivaluedMapImpl;
import org.apache.wink.common.internal.uri.UriEncoder;
import org.apache.wink.server.handlers.MessageContext;
import org.apache.wink.server.internal.handlers.SearchResult;
import org.apache.wink.server.internal.registry.ResourceInstance;

public class UriInfoImpl implements UriInfo 
{
		private URI absolutePath;
		private URI baseUri;
		private List<PathSegment> segments;
		private List<PathSegment> decodedSegments;
		private List<String> matchedURIsStrings;
		private List<String> decodedMatchedURIsStrings;
		private MultivaluedMap<String, String> queries;
		private MultivaluedMap<String, String> decodedQueries;
		private MultivaluedMap<String, String> pathParameters;
		private MultivaluedMap<String, String> decodedPathParameters;
		private MessageExchange exchange;
		private MessageContext context;
		/**
		 * Fallback base path, used only when the message has no non-blank http.context.path
		 * property.
		 */
		private String base;

        public UriInfoImpl(MessageExchange exchange, MessageContext context, String base) {
			this.exchange = exchange;
			this.context = context;
			this.base = base;
		}
	
		public URI getAbsolutePath() 
		{
			if (absolutePath == null) 
			{
				String requestPath = getPath(false);
				absolutePath = UriBuilder.fromUri(getBaseUri()).path(requestPath).build();
			}
			return absolutePath;
		}

		public UriBuilder getAbsolutePathBuilder() 
		{
			return UriBuilder.fromUri(getAbsolutePath());
		}

		public URI getBaseUri() 
		{
			if (baseUri == null) 
			{
				NormalizedMessage request = getRequestMessage();
				if (request != null) 
				{
					String uri = (String) request.getProperty("http.requested.url");
					if (uri != null) 
					{
						StringBuilder path = new StringBuilder();
						String contextPath = StringUtils.trimToNull(
							(String) request.getProperty("http.context.path"));
						if (contextPath != null) 
						{
							path.append(contextPath);
						} 
						else if (base != null) 
						{
							path.append(base);
						}
						baseUri = UriBuilder.fromUri(uri).replacePath(path.toString()).build();
					}
				}
			}
			return baseUri;
		}

		/**
		 * Reads the transport Headers property of the in-message and returns the named header's
		 * value, or null when the property or the header is missing.
		 */
		protected String getHeader(String name) 
		{
			NormalizedMessage request = getRequestMessage();
			Headers headers = 
				(Headers) request.getProperty("com.ixroza.message.TRANSPORT_HEADERS");
			if (headers != null) 
			{
				Header header = headers.getHeader(name);
				if (header != null) {
					return header.getValue();
				}
			}
			return null;
		}

		public UriBuilder getBaseUriBuilder() 
		{
			return UriBuilder.fromUri(getBaseUri());
		}

		/**
		 * Returns null when the context holds no SearchResult. Otherwise each matched resource
		 * instance is obtained through the context, and the list is wrapped unmodifiable.
		 */
		public List<Object> getMatchedResources() 
		{
			SearchResult result = context.getAttribute(
					SearchResult.class);
			if (result != null) 
			{
				List<ResourceInstance> matchedResources = 
					result.getData().getMatchedResources();
				List<Object> resourceList = 
					new ArrayList<Object>(matchedResources.size());
				for (ResourceInstance resourceInstance : matchedResources) 
				{
					resourceList.add(resourceInstance.getInstance(context));
				}
				return Collections.unmodifiableList(resourceList);
			} 
			return null;
		}

		public List<String> getMatchedURIs() {
			return getMatchedURIs(true);
		}

		public List<String> getMatchedURIs(boolean decode) 
		{
			SearchResult result = 
				context.getAttribute(SearchResult.class);
			if (result != null) 
			{
				List<List<PathSegment>> matchedURIs = 
					result.getData().getMatchedURIs();
				// The cache is rebuilt, together with its decoded copy, whenever the number of
				// matched URIs has changed since it was built; only the count is compared.
				if (matchedURIsStrings != null && 
					matchedURIsStrings.size() != 
						matchedURIs.size()) 
				{
					matchedURIsStrings = null;
					decodedMatchedURIsStrings = null;
				}
				// Lazy creation, to save object creation when it is not used
				if (matchedURIsStrings == null) 
				{
					matchedURIsStrings = 
							new ArrayList<String>(matchedURIs.size());
					for (List<PathSegment> matchedURI : matchedURIs) 
					{
						// Each matched URI's segments are joined with '/', for example [a, b]
						// becomes "a/b".
						matchedURIsStrings.add(PathSegmentImpl.toString(matchedURI));
					}
				}
				List<String> list = matchedURIsStrings;
				if (decode) 
				{
					// Lazy creation, to save object creation when it is not used
					if (decodedMatchedURIsStrings == null) 
					{
						decodedMatchedURIsStrings = 
							new ArrayList<String>(matchedURIsStrings.size());
						for (String uri : matchedURIsStrings) 
						{
							// The decoded list is derived from the encoded strings, not from the
							// segments.
							String decodedUri = UriEncoder.decodeString(uri);
							decodedMatchedURIsStrings.add(decodedUri);
						}
					}
					list = decodedMatchedURIsStrings;
				}
				return Collections.unmodifiableList(list);
			} 
			return null;
		}

		public String getPath() {
			return getPath(true);
		}

		public String getPath(boolean decode) 
		{
			NormalizedMessage request = getRequestMessage();
			if (request != null && 
				request.getProperty("http.requested.url") != null) 
			{
				URI uri = URI.create(
						(String) request.getProperty(
								"http.requested.url"));
				URI base = getBaseUri();
				if (decode) 
				{
					String path = uri.getPath().substring(base.getPath().length());
					return StringUtils.strip(path, "/");
				} 
				else 
				{
					String path = uri.getRawPath().
						substring(base.getRawPath().length());
					return StringUtils.strip(path, "/");
				}
			} 
			return null;
		}

		public MultivaluedMap<String, String> getPathParameters() {
			return getPathParameters(true);
		}

		public MultivaluedMap<String, String> getPathParameters(boolean decode) 
		{
			// The search result is required until a call finds it; after that the cached map is
			// returned even outside a request.
			if (pathParameters == null) 
			{
				SearchResult searchResult = context.getAttribute(
							SearchResult.class);
				if (searchResult == null) 
				{
					throw new IllegalStateException(
							"Method all outside scope of request context");
				}
				pathParameters = new MultivaluedMapImpl<String, String>();
				MultivaluedMapImpl.copy(
						searchResult.getData().getMatchedVariables(), pathParameters);
			}
			MultivaluedMap<String, String> map = pathParameters;
			if (decode) 
			{
				if (decodedPathParameters == null) 
				{
					// The decoded map is derived once from the encoded one and cached alongside
					// it, so both stay fixed after the first call.
					decodedPathParameters = 
						UriEncoder.decodeMultivaluedMapValues(pathParameters);
				}
				map = decodedPathParameters;
			}
			return map;
		}

		public List<PathSegment> getPathSegments() {
			return getPathSegments(true);
		}

		/**
		 * Both lists are built on the first call, whatever decode is, and empty parts are dropped,
		 * so "a//b" gives [a, b]. The decoded list is split after decoding, so the raw path a%2Fb
		 * gives one raw segment but two decoded ones, a and b.
		 */
		public List<PathSegment> getPathSegments(boolean decode) 
		{
			// create segments
			if (segments == null) 
			{
				segments = new ArrayList<PathSegment>();
				String path = getPath(false);
				if (path != null) 
				{
					for (String part : path.split("/")) {
						if (part.trim().length() > 0) 
						{
							segments.add(new PathSegmentImpl(part));
						}
					}
				}
			}
			// create decoded segments
			if (decodedSegments == null) 
			{
				decodedSegments = new ArrayList<PathSegment>();
				String path = getPath(true);
				if (path != null) 
				{
					for (String part : path.split("/")) 
					{
						if (part.trim().length() > 0) 
						{
							decodedSegments.add(new PathSegmentImpl(part));
						}
					}
				}
			}
			return decode ? decodedSegments : segments;
		}

		public MultivaluedMap<String, String> getQueryParameters() 
		{
			return getQueryParameters(true);
		}

		/**
		 * Both maps are filled on the first call from the raw TRANSPORT_QUERY property, and a
		 * missing request or query leaves them empty for good. For "a=x%20y&b", the raw map holds
		 * a -> [x%20y], the decoded map holds a -> [x y], and b is dropped.
		 */
		public MultivaluedMap<String, String> getQueryParameters(boolean decode) 
		{
			if (queries == null) 
			{
				queries = new MultivaluedMapImpl<String, String>();
				NormalizedMessage request = getRequestMessage();
				if (request != null) 
				{
					String query = (String) request.getProperty(
							"com.ixroza.message.TRANSPORT_QUERY");
					if (query != null) 
					{
						parseQuery(query, false, queries);
					}
				}
			}
			if (decodedQueries == null) 
			{
				decodedQueries = new MultivaluedMapImpl<String, String>();
				NormalizedMessage request = getRequestMessage();
				if (request != null) 
				{
					String query = (String) request.getProperty(
							"com.ixroza.message.TRANSPORT_QUERY");
					if (query != null) 
					{
						parseQuery(query, true, decodedQueries);
					}
				}
			}
			return decode ? decodedQueries : queries;
		}

		/**
		 * Rebuilt on every call from the requested URL, with its query replaced by the transport
		 * query when one exists.
		 */
		public URI getRequestUri() 
		{
			NormalizedMessage request = getRequestMessage();
			if (request != null) 
			{
				String uri = (String) request.getProperty(
					"http.requested.url");
				if (uri != null) 
				{
					UriBuilder builder = UriBuilder.fromUri(uri);
					String query = (String) request.getProperty(
							"com.ixroza.message.TRANSPORT_QUERY");
					if (query != null) 
					{
						builder.replaceQuery(query);
					}
					return builder.build();
				}
			}
			return null;
		}

		public UriBuilder getRequestUriBuilder() 
		{
			return UriBuilder.fromUri(getRequestUri());
		}

		/**
		 * Splits on '&'. Pairs without '=' are skipped, and URLDecoder also turns '+' into a
		 * space. Keys are always decoded, while values are decoded only when decode is true.
		 */
		protected void parseQuery(String query, boolean decode, 
				MultivaluedMap<String, String> map) 
		{
			for (String part : query.split("&")) 
			{
				// Only the first '=' separates the key, so "a=b=c" gives key a and value "b=c".
				int index = part.indexOf('=');
				if (index != -1) 
				{
					String key = part.substring(0, index);
					String value = part.substring(index + 1);
					try 
					{
						// "UTF-8" is a supported charset, so this exception should not occur. Any
						// pair that did raise it would be dropped silently.
						key = URLDecoder.decode(key, "UTF-8");
						if (decode) 
						{
							value = URLDecoder.decode(value, "UTF-8");
						}
						map.add(key, value);
					} 
					catch (UnsupportedEncodingException e) 
					{
					}
				}
			}
		}
		
		/**
		 * Every request-derived value in this class is read from the exchange's "in" message.
		 */
		protected NormalizedMessage getRequestMessage() {
			return exchange.getMessage("in");
		}

}
