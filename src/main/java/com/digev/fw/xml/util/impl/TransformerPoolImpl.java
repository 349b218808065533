package com.digev.fw.xml.util.impl;

import com.digev.fw.xml.util.TransformerPool;

/**
 * Transformer pool holding its limits: the most transformers in use at once and the fewest kept idle.
 */
public class TransformerPoolImpl implements TransformerPool {
    /**
     * Both limits are zero until their setters are called.
     */
    private int maxActive;
    private int minIdle;

    public void setMaxActive(int maxActive) {
        this.maxActive = maxActive;
    }

    public void setMinIdle(int minIdle) {
        this.minIdle = minIdle;
    }
}
