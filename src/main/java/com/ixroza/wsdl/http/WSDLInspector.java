package com.ixroza.wsdl.http;

import com.ixroza.fw.xml.DocumentBuilderSource;
import com.ixroza.jbi.component.http.HttpBindingConstants;
import com.ixroza.wsdl.impl.WSDLExtensibleInfo;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.Definition;
import javax.wsdl.Service;
import javax.wsdl.extensions.ElementExtensible;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.xml.namespace.QName;

import org.w3c.dom.Document;

/**
 * View of a WSDL definition as REST services in the shttp vocabulary (see HttpBindingConstants).
 * Built with a DocumentBuilderSource it also adds services and their vocabulary; without one it
 * only reads.
 */
public class WSDLInspector {

    private final Definition wsdl;
    private final DocumentBuilderSource builder;
    /**
     * Created on the first addElement and shared by every element this inspector adds.
     */
    private Document document;

    public WSDLInspector(Definition wsdl) {
        this.wsdl = wsdl;
        // Without a builder, addElement cannot create its document, so this inspector must only
        // read.
        this.builder = null;
    }

    public WSDLInspector(Definition wsdl, DocumentBuilderSource builder) {
        this.wsdl = wsdl;
        this.builder = builder;
        // Declares the shttp prefix on the definition so that added elements, which all use that
        // prefix, serialize under it.
        wsdl.addNamespace(HttpBindingConstants.PREFIX, HttpBindingConstants.NAMESPACE);
    }

    public HttpService[] getServices() {
        List<HttpService> result = new ArrayList<HttpService>();
        // Services come in the order of the definition's services map, with no sorting.
        for (Object service : wsdl.getServices().values())
            result.add(new HttpService(this, (Service)service));

        return result.toArray(new HttpService[result.size()]);
    }

    /**
     * Returns the named service, or null.
     */
    public HttpService getService(QName name) {
        Service service = wsdl.getService(name);
        return service == null ? null : new HttpService(this, service);
    }

    public HttpService addService(QName name) {
        Service service = wsdl.createService();
        service.setQName(name);
        wsdl.addService(service);
        return new HttpService(this, service);
    }

    Definition getDefinition() {
        return wsdl;
    }

    /**
     * Adds a new element of the vocabulary to the given WSDL element.
     */
    UnknownExtensibilityElement addElement(ElementExtensible parent, QName type) {
        // Precondition: this inspector was built with a DocumentBuilderSource.
        if (document == null)
            document = builder.getDocumentBuilder().newDocument();

        UnknownExtensibilityElement result = new UnknownExtensibilityElement();
        result.setElementType(type);
        // The qualified name always takes the shttp prefix, whatever the type's namespace. It
        // matches the declared prefix only for types in the shttp namespace.
        result.setElement(document.createElementNS(type.getNamespaceURI(), HttpBindingConstants.PREFIX + ":" + type.getLocalPart()));
        parent.addExtensibilityElement(result);
        return result;
    }

    /**
     * Returns the elements of the given type on a WSDL element, in their order.
     */
    static List<UnknownExtensibilityElement> getElements(ElementExtensible parent, QName type) {
        // Every match is cast. A matching element held as another extension class throws
        // ClassCastException.
        List<UnknownExtensibilityElement> result = new ArrayList<UnknownExtensibilityElement>();
        for (Object extension : parent.getExtensibilityElements())
            if (type.equals(((ExtensibilityElement)extension).getElementType()))
                result.add((UnknownExtensibilityElement)extension);

        return result;
    }

    /**
     * Returns the first element of the given type on a WSDL element, or null.
     */
    static UnknownExtensibilityElement getElement(ElementExtensible parent, QName type) {
        // Same cast as getElements, applied to the first match only.
        return (UnknownExtensibilityElement)new WSDLExtensibleInfo(parent).getElement(type);
    }
}
