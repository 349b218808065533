package com.digev.fw.xml.util;

/**
 * Pool of XSLT transformers, shared by the services of a deployment.
 */
public interface TransformerPool {
}
