package com.ixroza.jbi.component.http.util;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Reads application/x-www-form-urlencoded text (UTF-8).
 */
public class FormString {

    /**
     * Names come in the order first seen, a repeated name collects its values, and a name given
     * without '=' has no values.
     */
    public static NameValuesCollection fromEncodedString(String encoded) {
        NameValuesCollection result = new NameValuesCollection();
        // split drops trailing empty strings, and empty pairs from "&&" are skipped: "a=1&&b"
        // gives a=[1] and b with no values.
        for (String pair : encoded.split("&")) {
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                result.add(URLDecoder.decode(pair, StandardCharsets.UTF_8), null);
            } else {
                // Splits at the first '=' only, so "a=b=c" gives name a and value "b=c".
                // URLDecoder turns '+' into a space.
                result.add(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                           URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }
}
