package com.ixroza.jbi.jaxrs.wsdl.builder.defaults;

import javax.jws.WebMethod;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A SOAP service and its bound type in a package whose @XmlSchema sets no namespace.
 */
@WebService
public class Counter {
    @XmlRootElement
    public static class Tally {
        public int count;
    }

    /**
     * Tally is both argument and result, so a type from this package reaches the schema.
     */
    @WebMethod
    public Tally add(Tally tally) {
        return tally;
    }
}
