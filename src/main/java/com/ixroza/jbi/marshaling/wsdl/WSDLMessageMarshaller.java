package com.ixroza.jbi.marshaling.wsdl;

import com.digev.fw.exception.GException;
import com.ixroza.message.Message;

/**
 * Turns a WSDL message into a bus message.
 */
public interface WSDLMessageMarshaller {
    /**
     * Throws GException when a part cannot be written.
     */
    Message marshal(WSDLMessage message) throws GException;
}
