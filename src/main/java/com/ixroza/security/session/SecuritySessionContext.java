package com.ixroza.security.session;

import java.util.Map;

import javax.security.auth.Subject;

/**
 * Host service holding the security session of the current caller.
 */
public interface SecuritySessionContext {
    /** The session's subjects by name. */
    Map<String, Subject> getSubjects();
}
