package com.ixroza.wsdl;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;
import javax.wsdl.xml.WSDLWriter;

/**
 * Host service that creates empty WSDL definitions and the writer that prints them.
 */
public interface WSDLFactory {
    /**
     * Both methods throw WSDLException when the host cannot supply the object.
     */
    Definition newDefinition() throws WSDLException;

    WSDLWriter newWSDLWriter() throws WSDLException;
}
