/*
 * Wraps the documentation element of a binding operation, creating it through the factory when the
 * operation has none. Each setter writes one named child through DocumentationFactory.set,
 * replacing any earlier value, while addResponse appends a new response element on every call so
 * responses accumulate.
 */
package com.ixroza.wsdl.documentation;

import javax.wsdl.BindingOperation;

import org.w3c.dom.Element;

/**
 * Documents a WSDL binding operation in its wsdl:documentation element; each response is a
 * response element.
 */
public class BindingOperationDocumentation {

    private final Element documentation;

    public BindingOperationDocumentation(BindingOperation operation, DocumentationFactory factory) {
        // Created only when missing, so a second wrapper on the same operation writes into the
        // same element.
        if (operation.getDocumentationElement() == null)
            operation.setDocumentationElement(factory.createDocumentation());

        // Read back from the operation rather than kept from the factory call, so the field is
        // whatever element the operation holds.
        documentation = operation.getDocumentationElement();
    }

    public void setDisplayName(String name) {
        DocumentationFactory.set(documentation, "displayName", name);
    }

    public void setDescription(String description) {
        DocumentationFactory.set(documentation, "description", description);
    }

    public void setSummary(String summary) {
        DocumentationFactory.set(documentation, "summary", summary);
    }

    public void addResponse(String code, String description, String message, String contentType) {
        // Null or empty arguments leave that child out: addResponse("404", "", null, "text/plain")
        // gives a response with only code and contentType.
        Element response = DocumentationFactory.add(documentation, "response");
        DocumentationFactory.set(response, "code", code);
        DocumentationFactory.set(response, "description", description);
        DocumentationFactory.set(response, "message", message);
        DocumentationFactory.set(response, "contentType", contentType);
    }
}
