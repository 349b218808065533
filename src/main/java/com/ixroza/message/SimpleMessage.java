/*
 * Keeps a message body either as one content source or as named parts, plus named properties, all
 * in plain fields without synchronization.
 */
package com.ixroza.message;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.Source;

/**
 * Plain message: a content source or parts, and properties.
 */
public class SimpleMessage implements Message {
    public static final String CONTENT_TYPE = "com.ixroza.message.CONTENT_TYPE";

    private Source content;
    /**
     * Insertion-ordered; adding a name again replaces its value but keeps its first position.
     */
    private final Map<String, Object> parts = new LinkedHashMap<String, Object>();
    private final Map<String, Object> properties = new LinkedHashMap<String, Object>();

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /**
     * Stores the type as the CONTENT_TYPE property, so getProperty with that key reads it back.
     */
    public void setContentType(String contentType) {
        setProperty(CONTENT_TYPE, contentType);
    }

    public Source getContent() {
        return content;
    }

    public void setContent(Source content) {
        this.content = content;
    }

    public void addPart(String name, Object part) {
        parts.put(name, part);
    }

    public boolean isNormalized() {
        // Depends only on parts: a message with content but no parts is not normalized.
        return !parts.isEmpty();
    }

    public boolean arePartsEmpty() {
        return parts.isEmpty();
    }

    public Map<String, Object> getParts() {
        return parts;
    }
}
