package com.ixroza.wsdl.documentation;

import com.ibm.wsdl.Constants;
import com.ixroza.fw.xml.DocumentBuilderSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creates wsdl:documentation elements and fills their children, one element per documented value.
 */
public class DocumentationFactory {

    private final DocumentBuilderSource builder;

    public DocumentationFactory(DocumentBuilderSource builder) {
        this.builder = builder;
    }

    /**
     * Returns a new, empty wsdl:documentation element.
     */
    public Element createDocumentation() {
        // Each call builds a new owner document. Children added later are created in the element's
        // own owner document.
        return createDocumentation(builder.getDocumentBuilder().newDocument());
    }

    static Element createDocumentation(Document document) {
        // Created but not attached; the caller places it.
        return document.createElementNS(Constants.NS_URI_WSDL, "wsdl:documentation");
    }

    /**
     * Replaces the named child of the element by one holding the value; an empty or null value
     * only removes it.
     */
    static void set(Element parent, String name, String value) {
        // Stops after the first match. A removed node's getNextSibling() returns null, so the loop
        // could not go on. Because set keeps at most one child of a name, do not use it on names
        // filled by add, such as "response" or "option".
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if (name.equals(child.getNodeName())) {
                parent.removeChild(child);
                break;
            }

        // An empty value counts as absent, so set(parent, name, "") removes the child.
        if (value != null && !value.isEmpty())
            add(parent, name).setTextContent(value);
    }

    /**
     * Appends a new child of the given name.
     */
    static Element add(Element parent, String name) {
        // The child is in no namespace, so its node name is the plain name that set compares
        // against.
        return (Element)parent.appendChild(parent.getOwnerDocument().createElementNS(null, name));
    }
}
