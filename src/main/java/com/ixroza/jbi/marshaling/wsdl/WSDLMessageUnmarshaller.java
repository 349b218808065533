package com.ixroza.jbi.marshaling.wsdl;

import com.digev.fw.exception.GException;
import com.ixroza.message.Message;

/**
 * Turns a bus message into a WSDL message.
 */
public interface WSDLMessageUnmarshaller {
    /**
     * Throws GException when a part cannot be read into a value.
     */
    WSDLMessage unmarshal(Message in) throws GException;
}
