/*
 * Answers every HttpServletRequest query with a fixed empty value: null for strings and objects,
 * -1 for numbers, false for flags, and empty enumerations, maps and streams. The attributes map
 * and the character encoding are its only state, changed only through their setters.
 */
package com.ixroza.transport.servlet;

import java.io.BufferedReader;
import java.io.StringReader;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * A servlet request that carries no data, for requests that did not come through a servlet: no
 * headers, parameters, body, session or user; only attributes and the character encoding set on it
 * are kept.
 */
public class DummyHttpServletRequest implements HttpServletRequest {
    /**
     * A HashMap, so names enumerate in no set order; a null value is stored as an entry, so its
     * name still appears in getAttributeNames.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();
    private String characterEncoding;

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        // The enumeration iterates the live key set, so changing attributes while enumerating
        // fails with ConcurrentModificationException.
        return Collections.enumeration(attributes.keySet());
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public String getCharacterEncoding() {
        // Null until setCharacterEncoding is called; the name given is not checked.
        return characterEncoding;
    }

    public void setCharacterEncoding(String encoding) {
        this.characterEncoding = encoding;
    }

    public int getContentLength() {
        // -1 is the servlet API's value for an unknown length.
        return -1;
    }

    public String getContentType() {
        return null;
    }

    public ServletInputStream getInputStream() {
        // read reports end of stream on its first call, so any read loop ends at once.
        return new ServletInputStream() {
            public int read() {
                return -1;
            }
        };
    }

    public BufferedReader getReader() {
        // readLine on this reader returns null straight away.
        return new BufferedReader(new StringReader(""));
    }

    public String getParameter(String name) {
        return null;
    }

    public Enumeration getParameterNames() {
        return Collections.emptyEnumeration();
    }

    public String[] getParameterValues(String name) {
        // Null here means the parameter is absent, matching getParameter.
        return null;
    }

    public Map getParameterMap() {
        // Collections.emptyMap is immutable, so a caller that puts into it gets
        // UnsupportedOperationException.
        return Collections.emptyMap();
    }

    public String getProtocol() {
        return null;
    }

    public String getScheme() {
        return null;
    }

    public String getServerName() {
        return null;
    }

    public int getServerPort() {
        return -1;
    }

    public String getRemoteAddr() {
        return null;
    }

    public String getRemoteHost() {
        return null;
    }

    public int getRemotePort() {
        return -1;
    }

    public String getLocalName() {
        return null;
    }

    public String getLocalAddr() {
        return null;
    }

    public int getLocalPort() {
        return -1;
    }

    /** The server's default locale, as for a request without Accept-Language. */
    public Locale getLocale() {
        // Read on each call, so a change to the JVM default locale shows up here.
        return Locale.getDefault();
    }

    public Enumeration getLocales() {
        // A single-element enumeration holding the same default locale as getLocale.
        return Collections.enumeration(Collections.singletonList(Locale.getDefault()));
    }

    public boolean isSecure() {
        return false;
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        return null;
    }

    public String getRealPath(String path) {
        return null;
    }

    public String getAuthType() {
        return null;
    }

    public Cookie[] getCookies() {
        // Null rather than an empty array, as the servlet API returns when a request has no
        // cookies, so callers must check for null.
        return null;
    }

    public long getDateHeader(String name) {
        // -1 is the servlet API's value for an absent date or integer header, used here and in
        // getIntHeader.
        return -1;
    }

    public String getHeader(String name) {
        return null;
    }

    public Enumeration getHeaders(String name) {
        return Collections.emptyEnumeration();
    }

    public Enumeration getHeaderNames() {
        return Collections.emptyEnumeration();
    }

    public int getIntHeader(String name) {
        return -1;
    }

    public String getMethod() {
        return null;
    }

    public String getPathInfo() {
        return null;
    }

    public String getPathTranslated() {
        return null;
    }

    public String getContextPath() {
        return null;
    }

    public String getQueryString() {
        return null;
    }

    public String getRemoteUser() {
        return null;
    }

    public boolean isUserInRole(String role) {
        return false;
    }

    public Principal getUserPrincipal() {
        return null;
    }

    public String getRequestedSessionId() {
        return null;
    }

    public String getRequestURI() {
        return null;
    }

    public StringBuffer getRequestURL() {
        return null;
    }

    public String getServletPath() {
        return null;
    }

    public HttpSession getSession(boolean create) {
        // Null even when create is true, so no session can be obtained from this request.
        return null;
    }

    public HttpSession getSession() {
        return null;
    }

    public boolean isRequestedSessionIdValid() {
        return false;
    }

    public boolean isRequestedSessionIdFromCookie() {
        return false;
    }

    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }
}
