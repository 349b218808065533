/*
 * Control methods that the client proxy built by WinkClientFactoryBean implements alongside its
 * target resource interface, so callers can cast the proxy to this type. Calls to them reach the
 * same invocation handler as the resource methods.
 */
package com.ixroza.jaxrs.wink;

import com.digev.fw.exception.GException;
import com.ixroza.jaxrs.client.JAXRSClient;
import com.ixroza.message.header.Headers;

import java.util.Map;

import javax.xml.namespace.QName;

public interface WinkClient extends JAXRSClient{


    void startRequest();
    
    void endRequest();

    void setLocation(String value);

    void setEndpoint(String value);

    void setService(QName svc);

    void clearLocation();

    void setInHeaders(Headers headers);

    void setInHeader(String name, String value) throws GException;

    void clearInHeaders();

    Headers getOutHeaders();
    
    void setInAttachments(Map attachments);
    
    void setInProperties(Map props);
    
    void setInProperty(String name,Object value);
    
    Map getOutAttachments();
    
    void clearInAttachments();
    
    void setSecuritySubjects(Map subjects);
    
    void clearSecuritySubjects();
    
    void clear();

}
