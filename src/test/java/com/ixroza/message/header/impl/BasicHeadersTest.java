package com.ixroza.message.header.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.ixroza.message.header.Header;
import com.ixroza.message.header.HeaderPart;
import com.ixroza.message.header.Headers;
import com.ixroza.transport.header.ContentTypeParser;
import com.ixroza.transport.http.header.HttpHeaderParser;
import com.ixroza.transport.http.header.SetCookieParser;

import java.util.Date;

import org.junit.Test;

public class BasicHeadersTest {

    @Test
    public void partsSplitOnCommasOutsideQuotesWithUnquotedParameters() throws Exception {
        Headers headers = new BasicHeaders();
        headers.setHeader("Accept", "text/html;Q=0.9, application/xml; x=\"a,b;\\\"c\" ,,");
        HeaderPart[] parts = headers.getHeader("accept").getParts();
        assertEquals(2, parts.length);
        assertEquals("text/html", parts[0].getValue());
        assertEquals("0.9", parts[0].getParameter("q"));
        assertEquals("text/html;Q=0.9", parts[0].toString());
        assertEquals("application/xml", parts[1].getValue());
        assertEquals("a,b;\"c", parts[1].getParameter("X"));
        assertNull(parts[1].getParameter("q"));
    }

    @Test
    public void cookieHeaderPartsAreCookies() throws Exception {
        HeaderPart[] parts = new BasicHeader("Cookie", "a=1; b=\"x;y\", c").getParts();
        assertEquals(3, parts.length);
        assertEquals("a=1", parts[0].getValue());
        assertEquals("a", parts[0].getParameter("name"));
        assertEquals("b=\"x;y\"", parts[1].getValue());
        assertEquals("b", parts[1].getParameter("name"));
        assertNull(parts[2].getParameter("name"));
    }

    @Test
    public void namedParsersKeepSetCookieAndContentTypeWhole() throws Exception {
        CompositeHeaderParser parser = new CompositeHeaderParser(new HttpHeaderParser());
        parser.addParser("Set-Cookie", new SetCookieParser());
        parser.addParser("Content-Type", new ContentTypeParser());
        Headers headers = new BasicHeaders(parser);
        headers.addHeader("set-cookie", "a=1; Expires=Wed, 09 Jun 2021 10:18:14 GMT; HttpOnly");
        headers.addHeader("Set-Cookie", "b=2");
        headers.addHeader("content-type", "multipart/mixed; boundary=\"x,y\"");

        Header[] all = headers.getHeaders();
        assertEquals(3, all.length);
        HeaderPart[] cookie = all[0].getParts();
        assertEquals(1, cookie.length);
        assertEquals("a=1", cookie[0].getValue());
        assertEquals("Wed, 09 Jun 2021 10:18:14 GMT", cookie[0].getParameter("expires"));
        assertEquals("", cookie[0].getParameter("httponly"));
        assertEquals("b=2", all[1].getValue());
        HeaderPart[] type = headers.getHeader("Content-Type").getParts();
        assertEquals(1, type.length);
        assertEquals("x,y", type[0].getParameter("boundary"));
    }

    @Test
    public void namesIgnoreCaseAndValuesJoinInOrder() throws Exception {
        Headers headers = new BasicHeaders();
        headers.addHeader("X-A", "1");
        headers.addHeader("Accept", "text/plain");
        headers.addHeader("x-a", "2");
        headers.addHeader(new BasicHeader("X-A", "3"));
        assertEquals("1, 2, 3", headers.getHeader("x-A").getValue());
        assertEquals(3, headers.getHeader("X-A").getParts().length);
        assertEquals("X-A", headers.getHeaders()[0].getName());
        assertEquals("Accept", headers.getHeaders()[1].getName());

        headers.setHeader("x-a", "9");
        assertEquals(2, headers.getHeaders().length);
        assertEquals("9", headers.getHeaders()[0].getValue());
        headers.clear();
        assertFalse(headers.containsHeader("Accept"));
    }

    @Test
    public void dateHeaderIsOneHttpDatePart() throws Exception {
        Headers headers = new BasicHeaders();
        headers.setHeader("Last-Modified", new Date(1623233894000L));
        Header header = headers.getHeader("last-modified");
        assertEquals("Wed, 09 Jun 2021 10:18:14 GMT", header.getValue());
        assertEquals(1, header.getParts().length);
        assertEquals(header.getValue(), header.getParts()[0].toString());
    }
}
