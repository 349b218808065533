package com.ixroza.wsdl.http;

import com.ixroza.jbi.component.http.HttpBindingConstants;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.xml.namespace.QName;

/**
 * REST view of a WSDL port: its shttp:address and its binding.
 */
public class HttpPort {

    private final WSDLInspector inspector;
    private final Port port;

    HttpPort(WSDLInspector inspector, Port port) {
        this.inspector = inspector;
        this.port = port;
    }

    public String getName() {
        return port.getName();
    }

    /**
     * Returns the location of the port's shttp:address, or null.
     */
    public String getAddress() {
        UnknownExtensibilityElement address = WSDLInspector.getElement(port, HttpBindingConstants.PORT_ADDRESS_QNAME);
        // The location is read as an attribute in the shttp namespace. A location attribute with
        // no namespace is not found.
        return address == null ? null : address.getElement().getAttributeNS(HttpBindingConstants.NAMESPACE, "location");
    }

    public void setAddress(String address) {
        UnknownExtensibilityElement element = WSDLInspector.getElement(port, HttpBindingConstants.PORT_ADDRESS_QNAME);
        // Reuses the first existing address, so this method never adds a second one to a port.
        // Adding an address needs an inspector built with a DocumentBuilderSource.
        if (element == null)
            element = inspector.addElement(port, HttpBindingConstants.PORT_ADDRESS_QNAME);

        // Written with the shttp prefix and namespace so that getAddress, which reads by
        // namespace, finds it.
        element.getElement().setAttributeNS(HttpBindingConstants.NAMESPACE, HttpBindingConstants.PREFIX + ":location", address);
    }

    /**
     * Returns the port's binding, or null.
     */
    public HttpBinding getBinding() {
        // Builds a fresh view on each call. The view holds only the inspector and the binding.
        return port.getBinding() == null ? null : new HttpBinding(inspector, port.getBinding());
    }

    /**
     * Binds the port to the named binding, which is created with its shttp:binding when the
     * definition does not hold it yet.
     */
    public HttpBinding addBinding(QName name) {
        Definition wsdl = inspector.getDefinition();
        Binding binding = wsdl.getBinding(name);
        if (binding == null) {
            binding = wsdl.createBinding();
            binding.setQName(name);
            binding.setUndefined(false);
            // A new binding gets its shttp:binding before it joins the definition. An existing
            // binding is left as it is.
            inspector.addElement(binding, HttpBindingConstants.HTTP_BINDING_QNAME);
            wsdl.addBinding(binding);
        }

        port.setBinding(binding);
        return new HttpBinding(inspector, binding);
    }

    /**
     * The given binding is only attached to the port. It is not added to the definition here.
     */
    public HttpBinding addBinding(HttpBinding binding) {
        port.setBinding(binding.getBinding());
        return binding;
    }
}
