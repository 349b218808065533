package com.ixroza.message;

import com.digev.fw.exception.GException;

import java.util.Map;

import javax.xml.transform.Source;

/**
 * A message of the framework: a body held either raw, as one content source, or normalized, as
 * named parts in insertion order; plus properties.
 */
public interface Message {
    Object getProperty(String name);

    void setProperty(String name, Object value);

    Map<String, Object> getProperties();

    Source getContent() throws GException;

    /** True when the body is held as parts. */
    boolean isNormalized();

    /**
     * In SimpleMessage this is the opposite of isNormalized: no parts means the body is raw.
     */
    boolean arePartsEmpty();

    Map<String, Object> getParts();
}
