package com.ixroza.jaxrs.ext;

/**
 * The JAX-RS runtime delegate installed by the deployers: Wink's own.
 */
public class RuntimeDelegateImpl extends org.apache.wink.common.internal.runtime.RuntimeDelegateImpl {
}
