package com.ixroza.example;

import com.ixroza.jaxrs.annotations.ServiceName;

import javax.jws.WebMethod;
import javax.jws.WebService;

/**
 * Sample SOAP service: one operation on a simple value, one on a JAXB-bound value.
 */
@WebService
@ServiceName("Catalog")
public class Catalog {
    @WebMethod
    public String greet(String name) {
        // A null name gives "Hello, null" by string concatenation.
        return "Hello, " + name;
    }

    @WebMethod
    public Item relabel(Item item, String name) {
        // Changes and returns the very item passed in; no copy is made.
        item.name = name;
        return item;
    }
}
