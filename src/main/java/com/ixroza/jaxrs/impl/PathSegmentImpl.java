/*
 * Wraps one raw path segment string as a JAX-RS PathSegment with no matrix-parameter parsing, and
 * joins a list of segments back into a path.
 */
package com.ixroza.jaxrs.impl;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;

import org.apache.wink.common.internal.MultivaluedMapImpl;

class PathSegmentImpl implements PathSegment {

	private String segment;

	public PathSegmentImpl(String segment) {
        this.segment = segment;
	}

	/**
	 * Always returns a new empty map; any ";name=value" text stays inside getPath.
	 */
	public MultivaluedMap<String, String> getMatrixParameters() 
	{
        return new MultivaluedMapImpl<String, String>();
	}

	public String getPath() {
		return segment;
	}

	@Override
	public String toString() {
		return getPath();
	}

	/**
	 * Segments are joined with '/' and no leading or trailing slash: [a, b] gives "a/b", and an
	 * empty list gives "".
	 */
	public static String toString(List<PathSegment> segments) {
		StringBuilder builder = new StringBuilder();
		String delim = "";
		for (PathSegment segment : segments) {
			builder.append(delim);
			builder.append(segment.getPath());
			delim = "/";
		}
		return builder.toString();
	}

}
