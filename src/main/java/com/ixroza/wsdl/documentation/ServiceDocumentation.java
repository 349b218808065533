/*
 * Wraps the documentation element of a WSDL service, creating an empty one through the factory
 * when the service has none. Each setter replaces one named child through
 * DocumentationFactory.set, so the last value given wins and null or empty removes it.
 */
package com.ixroza.wsdl.documentation;

import javax.wsdl.Service;

import org.w3c.dom.Element;

/**
 * Documents a WSDL service in its wsdl:documentation element.
 */
public class ServiceDocumentation {

    private final Element documentation;

    public ServiceDocumentation(Service service, DocumentationFactory factory) {
        // Created only when missing, so documentation the service already holds is kept and added
        // to.
        if (service.getDocumentationElement() == null)
            service.setDocumentationElement(factory.createDocumentation());

        // Read back from the service so the field is the element the service actually holds.
        documentation = service.getDocumentationElement();
    }

    public void setDescription(String description) {
        // setDescription(null) or an empty string clears an earlier description; the same holds
        // for each setter below.
        DocumentationFactory.set(documentation, "description", description);
    }

    public void setContact(String contact) {
        DocumentationFactory.set(documentation, "contact", contact);
    }

    public void setLicense(String license) {
        DocumentationFactory.set(documentation, "license", license);
    }

    public void setLicenseURL(String url) {
        // Stored as plain text; the value is not checked as a URL.
        DocumentationFactory.set(documentation, "licenseURL", url);
    }

    public void setTermsOfService(String url) {
        DocumentationFactory.set(documentation, "termsOfService", url);
    }

    public void setTitle(String title) {
        DocumentationFactory.set(documentation, "title", title);
    }

    public void setVersion(String version) {
        DocumentationFactory.set(documentation, "version", version);
    }

    public void setVendor(String vendor) {
        DocumentationFactory.set(documentation, "vendor", vendor);
    }
}
