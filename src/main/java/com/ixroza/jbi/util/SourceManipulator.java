package com.ixroza.jbi.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

/**
 * Turns a Source into text. A stream source's reader or stream is read as it is (bytes as UTF-8),
 * so text that is not XML reads too; any other source is written out by an identity transformer.
 */
public class SourceManipulator {
    /**
     * One factory per instance. A Transformer is created on each call, since a Transformer is not
     * for concurrent use.
     */
    private final TransformerFactory factory = TransformerFactory.newInstance();

    public String toString(Source source) throws TransformerException {
        StringWriter writer = new StringWriter();
        Reader reader = null;
        if (source instanceof StreamSource) {
            StreamSource stream = (StreamSource) source;
            // When both a reader and a stream are set, the reader is used and the stream is not
            // read.
            reader = stream.getReader();
            InputStream in = reader == null ? stream.getInputStream() : null;
            if (in != null) {
                // Bytes are always decoded as UTF-8; any encoding declared in the XML is ignored.
                reader = new InputStreamReader(in, StandardCharsets.UTF_8);
            }
        }
        if (reader == null) {
            // A stream source with only a system ID, and any DOM, SAX or other source, goes
            // through the identity transformer, which may add an XML declaration.
            factory.newTransformer().transform(source, new StreamResult(writer));
            return writer.toString();
        }
        try {
            // Reads to the end without closing the reader; the source is consumed and cannot be
            // read again.
            reader.transferTo(writer);
        } catch (IOException e) {
            throw new TransformerException(e);
        }
        return writer.toString();
    }
}
