/*
 * Adapts the message framework's Headers to the JAX-RS HttpHeaders view. The accepted languages
 * and media types, cookies, content language and media type are parsed on their first non-null
 * result and cached in fields, so later changes to the underlying headers are not seen by those
 * getters. getRequestHeader and getRequestHeaders rebuild their results on every call. Accept and
 * Accept-Language parsing is delegated to Wink.
 */
package com.ixroza.jaxrs.impl;

import com.digev.fw.exception.GException;
import com.digev.fw.log.Log;
import com.ixroza.message.header.Header;
import com.ixroza.message.header.HeaderPart;
import com.ixroza.message.header.Headers;
import com.ixroza.message.header.impl.BasicHeaders;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.wink.common.internal.CaseInsensitiveMultivaluedMap;
import org.apache.wink.common.internal.http.Accept;
import org.apache.wink.common.internal.http.AcceptLanguage;
import org.apache.wink.common.internal.utils.HeaderUtils;

public class HttpHeadersImpl implements HttpHeaders {

	private static final Log log = Log.getLog(HttpHeadersImpl.class);
	
	private Headers headers;
	
	private MediaType mediaType;
	private Locale language;
	private List<MediaType> acceptableTypes;
	private List<Locale> acceptableLanguages;
	private Map<String, Cookie> cookies;


        /**
         * A null argument is replaced with an empty BasicHeaders, so no getter has to deal with
         * null headers.
         */
        public HttpHeadersImpl(Headers headers) {
            this.headers = headers;
            if (headers == null) {
                this.headers = new BasicHeaders();
            }
        }
        
	/**
	 * A missing Accept-Language header is cached as an empty list, so the header is not looked up
	 * again.
	 */
	public List<Locale> getAcceptableLanguages() {
		if (acceptableLanguages == null) {
			// parse Accept-Language header
			Header header = headers.getHeader("Accept-Language");
			if (header == null) {
				acceptableLanguages = new LinkedList<Locale>();
			} else {
				log.trace("Accept-Language combined header is [" + header + "]");

				AcceptLanguage acceptLanguage =
					AcceptLanguage.valueOf(header.getValue());
				this.acceptableLanguages = acceptLanguage.getAcceptableLanguages();
			}
		}
		return this.acceptableLanguages;
	}

	/**
	 * Without an Accept header the result is a single wildcard type, which matches any media type.
	 * That list is immutable.
	 */
	public List<MediaType> getAcceptableMediaTypes() {
		if (acceptableTypes == null) {
			// parse Accept header and return it
			Header header = headers.getHeader("Accept");
			if (header != null) {
				Accept accept = Accept.valueOf(header.getValue());
				acceptableTypes = accept.getSortedMediaTypes();
			} else {
				acceptableTypes = Collections.singletonList(MediaType.WILDCARD_TYPE);
			}
		}
		return acceptableTypes;
	}
	
        
	/**
	 * Each header part that has a "name" parameter becomes a cookie keyed by that name; parts
	 * without one are skipped. On a GException the map keeps the cookies added so far, and because
	 * the map is already cached, parsing is not retried.
	 */
	public Map<String, Cookie> getCookies() {
		if (cookies == null) {
			cookies = new HashMap<String, Cookie>();
            Header header = headers.getHeader("Cookie");
            if (header != null) {
            	try {
            		HeaderPart[] parts = header.getParts();
            		for (HeaderPart part : parts) {
            			String name = part.getParameter("name");
            			if (name != null) {
            				cookies.put(name, Cookie.valueOf(part.getValue()));
            			}
            		}
            	}
            	catch (GException e) {
            		log.error(e);
            	}
            }
		}
		return cookies;
	}

	/**
	 * Only the first part of Content-Language is used. Failures are logged and leave the field
	 * null, so the next call looks the header up and parses it again.
	 */
	public Locale getLanguage() {
		if (language == null) {
			Header header = headers.getHeader("Content-Language");
			if (header != null) {
				try {
					HeaderPart part = header.getParts()[0];
					language = HeaderUtils.languageToLocale(part.getValue());
				}
				catch (Exception e) {
					log.error(e);
				}
			}
		}
		return language;
	}

	/**
	 * An absent Content-Type gives null. That result is not cached, so every call repeats the
	 * lookup.
	 */
	public MediaType getMediaType() {
		if (mediaType == null) {
			Header header = headers.getHeader("Content-Type");
			if (header != null) {
				mediaType = MediaType.valueOf(header.getValue());
			}
		}
		return mediaType;
	}

	/**
	 * Returns one string per header part. A missing header or a parsing failure yields the shared
	 * immutable empty list.
	 */
	public List<String> getRequestHeader(String name) {
		Header header = headers.getHeader(name);
		if (header != null) {
			try {
				HeaderPart[] parts = header.getParts();
				if (parts != null) {
					List<String> result = new ArrayList<String>(parts.length);
					for (HeaderPart part : parts) {
						result.add(part.toString());
					}
					return result;
				}
			}
			catch (Exception e) {
				log.error(e);
			}
		}
		return Collections.EMPTY_LIST;
	}

	/**
	 * The map is case-insensitive, so a lookup of HttpHeaders.COOKIE finds a header stored as
	 * cookie. A header whose parts fail to parse is logged and left out, while the others are
	 * kept.
	 */
	public MultivaluedMap<String, String> getRequestHeaders() 
	{
		MultivaluedMap<String, String> map =
			new CaseInsensitiveMultivaluedMap<String>();
		for (Header header : headers.getHeaders()) 
		{
			try {
				HeaderPart[] parts = header.getParts();
				for (HeaderPart part : parts) {
					map.add(header.getName(), part.toString());
				}
			}
			catch (Exception e) {
				log.error(e);
			}
		}
		return map;
	}

}
