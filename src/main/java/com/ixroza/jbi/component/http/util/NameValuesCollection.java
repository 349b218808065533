package com.ixroza.jbi.component.http.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Form fields by name, in the order their names were first seen.
 */
public class NameValuesCollection implements Iterable<NameValues> {
    private final Map<String, NameValues> fields = new LinkedHashMap<String, NameValues>();

    /** Adds a value to the named field; a null value only makes sure the field exists. */
    public void add(String name, String value) {
        NameValues field = fields.get(name);
        if (field == null) {
            field = new NameValues(name);
            // A name keeps its first-seen place, because later values for it do not move the
            // entry.
            fields.put(name, field);
        }
        if (value != null) {
            field.addValue(value);
        }
    }

    public Iterator<NameValues> iterator() {
        return fields.values().iterator();
    }
}
