/*
 * Uniform view of one multipart part, either a form field or an uploaded file.
 */
package com.ixroza.jaxrs.wink;

import java.io.IOException;
import java.io.InputStream;

public interface Part {

	public String getName();

	public String getFileName();

	public String getValue() throws IOException;

	public boolean isFormField();

	public InputStream getStream();
}
