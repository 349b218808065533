/*
 * Finds or creates a wsdl:documentation element inside a parameter element and writes each
 * documented value as a child of it. Setters replace the child of their name through
 * DocumentationFactory.set, while addOption appends a new option element on every call.
 */
package com.ixroza.wsdl.documentation;

import com.ibm.wsdl.Constants;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Documents an HTTP parameter in a wsdl:documentation element under the parameter's own element;
 * each option is an option element.
 */
public class ParameterDocumentation {

    private final Element documentation;

    public ParameterDocumentation(Element parameter) {
        // getElementsByTagNameNS searches all descendants in document order, not only direct
        // children, and the first match is used.
        NodeList found = parameter.getElementsByTagNameNS(Constants.NS_URI_WSDL, "documentation");
        if (found.getLength() > 0)
            documentation = (Element)found.item(0);
        else
            documentation = (Element)parameter.appendChild(DocumentationFactory.createDocumentation(parameter.getOwnerDocument()));
    }

    public void setDescription(String description) {
        DocumentationFactory.set(documentation, "description", description);
    }

    public void setDefaultValue(String value) {
        DocumentationFactory.set(documentation, "defaultValue", value);
    }

    public void setRequired(boolean required) {
        // String.valueOf gives "true" or "false", never empty, so this child is always rewritten
        // and never removed.
        DocumentationFactory.set(documentation, "required", String.valueOf(required));
    }

    public void setMultiple(boolean multiple) {
        DocumentationFactory.set(documentation, "multiple", String.valueOf(multiple));
    }

    public void setMaximumValue(String maximum) {
        DocumentationFactory.set(documentation, "maximumValue", maximum);
    }

    public void setMinimumValue(String minimum) {
        DocumentationFactory.set(documentation, "minimumValue", minimum);
    }

    public void addOption(String option) {
        // Unlike set, nothing is replaced or skipped: each call adds another option, including
        // duplicates and empty text.
        DocumentationFactory.add(documentation, "option").setTextContent(option);
    }
}
