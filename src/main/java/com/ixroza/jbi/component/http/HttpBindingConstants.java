package com.ixroza.jbi.component.http;

import javax.xml.namespace.QName;

/**
 * Names of the WSDL vocabulary that describes REST services. The port carries an address, the
 * binding a binding element, and each binding operation its method, locations, serializations and
 * parameters:
 * <pre>
 * &lt;shttp:address shttp:location="http://host/path"/&gt;
 * &lt;shttp:binding/&gt;
 * &lt;shttp:operation method="GET"/&gt;
 * &lt;shttp:location&gt;/orders/{id}&lt;/shttp:location&gt;
 * &lt;shttp:input serialization="application/xml"/&gt;
 * &lt;shttp:output serialization="application/json"/&gt;
 * &lt;shttp:parameter type="path" name="id"/&gt;
 * &lt;shttp:response-parameter type="entity" name="getResponse" part="getResponse"/&gt;
 * </pre>
 * A parameter's type is query, header, form, path, cookie or entity.
 */
public interface HttpBindingConstants {
    /**
     * QName equality ignores the prefix, so elements match by namespace and local name alone.
     */
    String NAMESPACE = "http://ixroza.com/wsdl/http";
    String PREFIX = "shttp";

    QName PORT_ADDRESS_QNAME = new QName(NAMESPACE, "address", PREFIX);
    QName HTTP_BINDING_QNAME = new QName(NAMESPACE, "binding", PREFIX);
    QName OPERATION_QNAME = new QName(NAMESPACE, "operation", PREFIX);
    /**
     * An operation may list several locations; WSDLMessageDenormalizer uses only the first.
     */
    QName LOCATION_QNAME = new QName(NAMESPACE, "location", PREFIX);
    QName INPUT_QNAME = new QName(NAMESPACE, "input", PREFIX);
    QName OUTPUT_QNAME = new QName(NAMESPACE, "output", PREFIX);
    QName PARAMETER_QNAME = new QName(NAMESPACE, "parameter", PREFIX);
    QName RESPONSE_PARAMETER_QNAME = new QName(NAMESPACE, "response-parameter", PREFIX);
}
