package com.ixroza.example;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A sample entity, read and written as XML by JAXB.
 */
@XmlRootElement
public class Item {
    /**
     * Integer, so a missing id stays null; Items.add refuses such an item.
     */
    public Integer id;
    public String name;
}
