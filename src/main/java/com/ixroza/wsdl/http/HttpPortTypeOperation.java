/*
 * Wraps a WSDL port type operation and gives it input and output messages, each created as a new
 * message in the inspector's definition. The same inspector is passed on to every HttpWSDLMessage
 * it returns, so parts are later created by that same definition.
 */
package com.ixroza.wsdl.http;

import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Output;
import javax.xml.namespace.QName;

/**
 * View of a port type operation and its input and output messages.
 */
public class HttpPortTypeOperation {

    private final WSDLInspector inspector;
    private final Operation operation;

    HttpPortTypeOperation(WSDLInspector inspector, Operation operation) {
        this.inspector = inspector;
        this.operation = operation;
    }

    public String getName() {
        return operation.getName();
    }

    public Operation getOperation() {
        return operation;
    }

    /**
     * Returns the output message, or null.
     */
    public HttpWSDLMessage getOutputMessage() {
        Output output = operation.getOutput();
        return output == null ? null : new HttpWSDLMessage(inspector, output.getMessage());
    }

    /**
     * Each call creates a fresh message and replaces the operation's input; the earlier input
     * message is not removed from the definition.
     */
    public HttpWSDLMessage addInputMessage(String name) {
        Input input = inspector.getDefinition().createInput();
        input.setMessage(addMessage(name));
        operation.setInput(input);
        return new HttpWSDLMessage(inspector, input.getMessage());
    }

    public HttpWSDLMessage addOutputMessage(String name) {
        Output output = inspector.getDefinition().createOutput();
        output.setMessage(addMessage(name));
        operation.setOutput(output);
        return new HttpWSDLMessage(inspector, output.getMessage());
    }

    /**
     * The name is qualified with the definition's target namespace, so name addRequest under
     * target namespace urn:x gives {urn:x}addRequest. setUndefined(false) marks the message as
     * defined in this definition rather than only referenced.
     */
    private Message addMessage(String name) {
        Definition wsdl = inspector.getDefinition();
        Message message = wsdl.createMessage();
        message.setQName(new QName(wsdl.getTargetNamespace(), name));
        message.setUndefined(false);
        wsdl.addMessage(message);
        return message;
    }
}
