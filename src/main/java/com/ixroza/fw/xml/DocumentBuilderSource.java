package com.ixroza.fw.xml;

import javax.xml.parsers.DocumentBuilder;

/**
 * Host service that hands out DOM document builders.
 */
public interface DocumentBuilderSource {
    /**
     * Main's implementation returns a new namespace-aware builder on each call.
     */
    DocumentBuilder getDocumentBuilder();
}
