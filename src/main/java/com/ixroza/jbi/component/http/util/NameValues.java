package com.ixroza.jbi.component.http.util;

import java.util.ArrayList;
import java.util.List;

/**
 * One form field: its name and its values, none when the field was given without '='.
 */
public class NameValues {
    private final String name;
    /**
     * Stays null until the first value arrives; this is how "no values" is told apart from an
     * empty value.
     */
    private List<String> values;

    public NameValues(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The values in order, or null when there are none. */
    public String[] getValues() {
        // Each call returns a new array, so changes to it do not reach the field.
        return values == null ? null : values.toArray(new String[values.size()]);
    }

    public void addValue(String value) {
        if (values == null) {
            values = new ArrayList<String>();
        }
        values.add(value);
    }
}
