package com.ixroza.jbi.marshaling.wsdl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * The parts of a WSDL message in order, each optionally named by a QName.
 */
public class WSDLMessage {
    /**
     * Insertion order is the part order. Names may repeat or be null.
     */
    private final List<NamedPart> parts = new ArrayList<NamedPart>();

    /**
     * An unnamed part; WSDLMessageMarshallerImpl writes it as "return".
     */
    public void addPart(Object part) {
        addPart(null, part);
    }

    public void addPart(QName name, Object part) {
        parts.add(new NamedPart(name, part));
    }

    /** The part values in order. */
    public List<Object> getParts() {
        // A new list on each call, so changing it leaves the parts as they are.
        List<Object> values = new ArrayList<Object>(parts.size());
        for (NamedPart part : parts) {
            values.add(part.getPart());
        }
        return values;
    }

    /**
     * The live list: changes to it change this message.
     */
    public List<NamedPart> getNamedParts() {
        return parts;
    }

    /**
     * One part and its name; the name is null for an unnamed part.
     */
    public static class NamedPart {
        private final QName partName;
        private final Object part;

        public NamedPart(QName partName, Object part) {
            this.partName = partName;
            this.part = part;
        }

        public QName getPartName() {
            return partName;
        }

        public Object getPart() {
            return part;
        }
    }
}
