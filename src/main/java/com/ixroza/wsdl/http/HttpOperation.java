/*
 * Wraps a BindingOperation and reads or writes its extensibility elements through WSDLInspector,
 * each kind picked out by a QName from HttpBindingConstants. The getters rescan those elements on
 * every call, so they see what the Manipulator has added. The Manipulator is an inner class
 * sharing the same operation and inspector. getParameterParts joins the port type operation's
 * input message with the parameter elements by name.
 */
package com.ixroza.wsdl.http;

import com.ixroza.jbi.component.http.HttpBindingConstants;

import java.util.ArrayList;
import java.util.List;

import javax.wsdl.BindingOperation;
import javax.wsdl.Input;
import javax.wsdl.Part;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * REST view of a binding operation: its HTTP method, locations, serializations and parameters.
 * The manipulator adds them.
 */
public class HttpOperation {

    private final WSDLInspector inspector;
    private final BindingOperation operation;

    HttpOperation(WSDLInspector inspector, BindingOperation operation) {
        this.inspector = inspector;
        this.operation = operation;
    }

    public BindingOperation getBindingOperation() {
        return operation;
    }

    /**
     * Returns the HTTP method, or null.
     */
    public String getHttpMethod() {
        // DOM getAttribute returns an empty string for a missing attribute, so an operation
        // element without one yields "" rather than null.
        UnknownExtensibilityElement element = WSDLInspector.getElement(operation, HttpBindingConstants.OPERATION_QNAME);
        return element == null ? null : element.getElement().getAttribute("method");
    }

    /**
     * Returns the location templates, relative to the port address.
     */
    public List<String> getLocations() {
        List<String> result = new ArrayList<String>();
        // Each location element's text content is taken whole.
        for (UnknownExtensibilityElement element : WSDLInspector.getElements(operation, HttpBindingConstants.LOCATION_QNAME))
            result.add(element.getElement().getTextContent());

        return result;
    }

    /**
     * Returns the media types the operation consumes.
     */
    public List<String> getInputSerializations() {
        List<String> result = new ArrayList<String>();
        for (UnknownExtensibilityElement element : WSDLInspector.getElements(operation, HttpBindingConstants.INPUT_QNAME))
            result.add(element.getElement().getAttribute("serialization"));

        return result;
    }

    public List<HttpParameter> getParameters() {
        List<HttpParameter> result = new ArrayList<HttpParameter>();
        for (UnknownExtensibilityElement element : WSDLInspector.getElements(operation, HttpBindingConstants.PARAMETER_QNAME))
            result.add(new HttpParameter(element));

        return result;
    }

    /**
     * Returns the named parameter, or null. Names are compared ignoring case, as header names are.
     */
    public HttpParameter getParameter(String name) {
        // getParameters is rebuilt on each call, and the first name match wins when several
        // parameters share a name.
        for (HttpParameter parameter : getParameters())
            if (parameter.getName().equalsIgnoreCase(name))
                return parameter;

        return null;
    }

    /**
     * Returns the port type operation's input.
     */
    public Input getInput() {
        // Needs the binding operation bound to a port type operation that has an input;
        // addOperation binds one only when the binding has a port type.
        return operation.getOperation().getInput();
    }

    /**
     * Returns the parts of the input message that are parameters, in their order.
     */
    public List<Part> getParameterParts() {
        List<Part> result = new ArrayList<Part>();
        // getOrderedParts(null) yields the message's parts in order, and a part is kept when a
        // parameter of that name exists ignoring case: parts [id, body] with a parameter "ID" give
        // [id].
        for (Object part : getInput().getMessage().getOrderedParts(null))
            if (getParameter(((Part)part).getName()) != null)
                result.add((Part)part);

        return result;
    }

    public Manipulator manipulator() {
        // A new Manipulator on each call; it holds no state of its own.
        return new Manipulator();
    }

    /**
     * Adds the operation's shttp elements.
     */
    public class Manipulator {

        public void setMethod(String method) {
            UnknownExtensibilityElement element = WSDLInspector.getElement(operation, HttpBindingConstants.OPERATION_QNAME);
            // The existing operation element is reused, so there is one method attribute and a
            // second call overwrites it.
            if (element == null)
                element = inspector.addElement(operation, HttpBindingConstants.OPERATION_QNAME);

            element.getElement().setAttribute("method", method);
        }

        public void addLocation(String location) {
            // Each call adds another location element, so repeated calls give several locations,
            // returned together by getLocations.
            add(HttpBindingConstants.LOCATION_QNAME).setTextContent(location);
        }

        public void addInputSerialization(String mediaType) {
            add(HttpBindingConstants.INPUT_QNAME).setAttribute("serialization", mediaType);
        }

        public void addOutputSerialization(String mediaType) {
            add(HttpBindingConstants.OUTPUT_QNAME).setAttribute("serialization", mediaType);
        }

        public HttpParameter addParameter(String type, String name) {
            // A new element is added on every call, even for a name already present, and
            // getParameter then returns the first of them.
            UnknownExtensibilityElement element = inspector.addElement(operation, HttpBindingConstants.PARAMETER_QNAME);
            element.getElement().setAttribute("type", type);
            element.getElement().setAttribute("name", name);
            return new HttpParameter(element);
        }

        /**
         * Adds a response parameter that carries the given part of the output message.
         */
        public void addResponseParameter(String type, String name, String part) {
            // The part attribute names a part of the output message; it is not checked against
            // that message here.
            Element element = add(HttpBindingConstants.RESPONSE_PARAMETER_QNAME);
            element.setAttribute("type", type);
            element.setAttribute("name", name);
            element.setAttribute("part", part);
        }

        /**
         * Each added element is attached to the operation by the inspector, and its DOM element is
         * returned for the caller to fill in.
         */
        private Element add(QName type) {
            return inspector.addElement(operation, type).getElement();
        }
    }
}
