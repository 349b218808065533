/*
 * Adapts a streaming multipart body, which is itself an iterator of parts, into an iterator of
 * Part objects, reading each part's Content-Disposition header as it is reached. Parts with a
 * quoted filename become file parts, other parts with a quoted name become field parts, and any
 * other part comes back from next() as null. Because the source is the multipart itself, advancing
 * this iterator advances it too.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.wink.common.model.multipart.InMultiPart;
import org.apache.wink.common.model.multipart.InPart;

public class MultiPartIterator implements Iterator<Part> {
    private Pattern FILENAME_PATTERN = Pattern.compile("filename=\"(.*)\"");
    private Pattern NAME_PATTERN = Pattern.compile("name=\"([^\"]*)\"");

    private Iterator<InPart> partIter;


    public MultiPartIterator(InMultiPart multipart) {
        // Shares the multipart's own cursor, so other code reading the multipart also moves this
        // iterator.
        this.partIter = multipart;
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
            // Checked before the name pattern, since that pattern also matches inside
            // filename="...". For example, form-data; name="f"; filename="x.csv" yields a
            // FilePart, and form-data; name="q" yields a FieldPart named q.
            if (matcher.find()) {
                return new FilePart(part, disposition);
            }
            matcher = NAME_PATTERN.matcher(disposition);
            if (matcher.find()) {
                return new FieldPart(part, matcher.group(1));
            }
        }
        // Reached when there is no Content-Disposition header or neither quoted parameter is
        // found.
        return null;
    }

    public void remove() {
    }

    private class FilePart implements Part {
        private InPart part;
        private String name;
        private String filename;

        /**
         * Parses the raw header again with BasicHeader; the first parsed part supplying filename,
         * and the first supplying name, win. GException is wrapped as RuntimeGException so next()
         * stays unchecked.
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
         * Reads the whole body into a byte buffer via DataHandler.writeTo and returns it decoded
         * with the default charset. The finally block closes the part's stream whether or not the
         * read succeeds.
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
