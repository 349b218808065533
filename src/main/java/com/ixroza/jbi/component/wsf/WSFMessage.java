/*
 * Carries one side of a call through WSFrameworkInBC: invoke reads a request's content,
 * properties, attachments and subjects, and fills a reply's status, properties and content.
 * Properties start as an empty map and status starts as OK, while attachments and subjects start
 * null. Null subjects let invoke fall back to its security context's subjects; null attachments
 * send none.
 */
package com.ixroza.jbi.component.wsf;

import com.ixroza.jbi.marshaling.wsdl.WSDLMessage;

import java.util.HashMap;
import java.util.Map;

import javax.activation.DataHandler;
import javax.security.auth.Subject;

/**
 * A request to, or a reply from, a service called through WSFrameworkInBC: the WSDL message, the
 * message properties, attachments by name, security subjects and the reply's status.
 */
public class WSFMessage {
    public enum Status { OK, FAULT }

    /**
     * Null until set; invoke marshals the request's content, so a request needs one.
     */
    private WSDLMessage content;
    private Map<String, Object> properties = new HashMap<String, Object>();
    private Map<String, DataHandler> attachments;
    private Map<String, Subject> subjects;
    /**
     * invoke switches this to FAULT only when the exchange comes back with a fault message.
     */
    private Status status = Status.OK;

    public WSDLMessage getContent() {
        return content;
    }

    public void setContent(WSDLMessage content) {
        this.content = content;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Replaces the map as a whole; invoke gives each reply a copy of the reply message's
     * properties.
     */
    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }

    public Map<String, DataHandler> getAttachments() {
        return attachments;
    }

    public void setAttachments(Map<String, DataHandler> attachments) {
        this.attachments = attachments;
    }

    public Map<String, Subject> getSubjects() {
        return subjects;
    }

    public void setSubjects(Map<String, Subject> subjects) {
        this.subjects = subjects;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }
}
