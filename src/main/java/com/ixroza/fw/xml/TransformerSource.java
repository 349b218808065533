package com.ixroza.fw.xml;

import javax.xml.transform.Transformer;

/**
 * Host service that hands out XML transformers.
 */
public interface TransformerSource {
    /**
     * Transformer instances are not thread-safe, so use the one returned on one thread at a time.
     */
    Transformer getTransformer();
}
