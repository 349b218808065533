package com.ixroza.example;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Lets JAXB build a context from this package's name, as the deployer does for SOAP services.
 */
@XmlRegistry
public class ObjectFactory {
    /**
     * JAXB finds Item through this method when given the package name.
     */
    public Item createItem() {
        return new Item();
    }
}
