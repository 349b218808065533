/*
 * Walks the parts of an already buffered multipart body and turns each into a Part according to
 * its Content-Disposition header. A quoted filename makes a file part whose name and filename are
 * parsed from the header; otherwise a quoted name makes a form field part. A part matching neither
 * comes back from next() as null rather than being skipped. File parts expose only their stream,
 * while field parts read their whole body into a string.
 */
package com.ixroza.jaxrs.wink;

import com.digev.fw.exception.GException;
import com.digev.fw.exception.RuntimeGException;
import com.ixroza.io.StreamDataSource;
import com.ixroza.message.header.HeaderPart;
import com.ixroza.message.header.impl.BasicHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.wink.common.model.multipart.BufferedInMultiPart;
import org.apache.wink.common.model.multipart.InPart;

public class BufferedMultiPartIterator implements Iterator<Part> {
    /**
     * Only used to test whether a quoted filename is present; the captured group is never read.
     */
    private Pattern FILENAME_PATTERN = Pattern.compile("filename=\"(.*)\"");
    private Pattern NAME_PATTERN = Pattern.compile("name=\"([^\"]*)\"");

    private ListIterator<InPart> partIter;


    /**
     * Iterates a ListIterator over the multipart's part list, in list order.
     */
    public BufferedMultiPartIterator(BufferedInMultiPart multipart,boolean skipCSRFToken) {
        this.partIter = multipart.getParts().listIterator();
    }

    public BufferedMultiPartIterator(BufferedInMultiPart multipart) {
        this(multipart,false);
    }


    public boolean hasNext() {
        return partIter.hasNext();
    }


    public Part next() {
        InPart part = partIter.next();
        MultivaluedMap<String, String> headers = part.getHeaders();
        Matcher matcher;
        String disposition = headers.getFirst("Content-Disposition");
        if (disposition != null) {
            matcher = FILENAME_PATTERN.matcher(disposition);
            // The filename test must run first, because NAME_PATTERN would also match the
            // name="..." tail inside filename="...". For form-data; name="doc"; filename="a.txt"
            // this gives a FilePart; for form-data; name="title" the next test gives a FieldPart
            // named title.
            if (matcher.find()) {
                return new FilePart(part, disposition);
            }
            matcher = NAME_PATTERN.matcher(disposition);
            if (matcher.find()) {
                return new FieldPart(part, matcher.group(1));
            }
        }
        return null;
    }

    public void remove() {
    }

    private class FilePart implements Part {
        private InPart part;
        private String name;
        private String filename;

        /**
         * Takes the first non-null filename and the first non-null name across the header's parsed
         * parts, so either can stay null. A parse failure is rethrown unchecked because next()
         * cannot throw a checked exception.
         */
        public FilePart(InPart part, String dispositionHeader) {
            this.part = part;
            try {
                BasicHeader header = new BasicHeader("Content-Disposition", dispositionHeader);
                HeaderPart[] headerParts = header.getParts();
                if (headerParts != null) {
                    for (HeaderPart hp : headerParts) {
                        if (filename == null) {
                            filename = hp.getParameter("filename");
                        }
                        if (name == null) {
                            name = hp.getParameter("name");
                        }
                    }
                }
            } catch (GException ex) {
                throw new RuntimeGException(ex);
            }
        }


        public String getName() {
            return name;
        }


        public String getFileName() {
            return filename;
        }


        public String getValue() {
            throw new UnsupportedOperationException("Use getStream() to read file streams");
        }


        public boolean isFormField() {
            return false;
        }


        public InputStream getStream() {
            return part.getInputStream();
        }
    }

    private class FieldPart implements Part {
        private InPart part;

        private String name;


        public FieldPart(InPart part, String name) {
            this.part = part;
            this.name = name;
        }


        public String getName() {
            return name;
        }


        public String getFileName() {
            throw new UnsupportedOperationException("FileName is avalable only for file parts, not field parts");
        }


        /**
         * Copies the full part body through a DataHandler into memory and decodes it with the
         * platform default charset; the part's stream is closed afterwards, even when copying
         * fails.
         */
        public String getValue() throws IOException {
            InputStream iStream = null;
            try {
                iStream = part.getInputStream();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                DataHandler handler = new DataHandler(new StreamDataSource(iStream));
                handler.writeTo(buffer);

                return buffer.toString();
            } finally {
                if (iStream != null) {
                    iStream.close();
                }
            }
        }


        public boolean isFormField() {
            return true;
        }


        public InputStream getStream() {
            return part.getInputStream();
        }
    }
}
