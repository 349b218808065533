/*
 * Checks that decoding a form string keeps names in first-seen order, merges a repeated name's
 * values, decodes percent escapes and +, and skips an empty segment.
 */
package com.ixroza.jbi.component.http.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Iterator;

import org.junit.Test;

public class FormStringTest {

    @Test
    public void decodesNamesInOrderCollectingRepeatedValues() {
        Iterator<NameValues> it = FormString.fromEncodedString("a=1&b%5B%5D=x+y%26z&a=&flag&&c=%C3%A9").iterator();
        NameValues a = it.next();
        assertEquals("a", a.getName());
        assertArrayEquals(new String[] {"1", ""}, a.getValues());
        NameValues b = it.next();
        assertEquals("b[]", b.getName());
        assertArrayEquals(new String[] {"x y&z"}, b.getValues());
        NameValues flag = it.next();
        assertEquals("flag", flag.getName());
        // A bare name has null values, unlike a=, which adds an empty string.
        assertNull(flag.getValues());
        assertArrayEquals(new String[] {"\u00e9"}, it.next().getValues());
        assertFalse(it.hasNext());
    }
}
