package com.ixroza.auth.callback;

import java.util.List;
import java.util.Map;

import javax.security.auth.callback.Callback;

/**
 * Login callback that receives the HTTP request a login module checks: its URL, its query and
 * form parameters, its headers and its cookies.
 */
public class HttpRequestCallback implements Callback {
    /**
     * Fields stay null until set; maps are held as given, not copied.
     */
    private String requestURL;
    /**
     * Each name maps to all of its values.
     */
    private Map<String, List<String>> parameters;
    private Map<String, List<String>> headers;
    private Map<String, List<String>> cookies;

    public String getRequestURL() {
        return requestURL;
    }

    public void setRequestURL(String url) {
        this.requestURL = url;
    }

    public Map<String, List<String>> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, List<String>> params) {
        this.parameters = params;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public void setHeaders(Map<String, List<String>> headers) {
        this.headers = headers;
    }

    public Map<String, List<String>> getCookies() {
        return cookies;
    }

    public void setCookies(Map<String, List<String>> cookies) {
        this.cookies = cookies;
    }
}
