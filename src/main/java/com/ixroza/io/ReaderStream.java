/*
 * Adapts a Reader to an InputStream by reading up to 4095 chars at a time, encoding them to UTF-8
 * into a byte buffer and handing out bytes from that buffer until it is used up. Both read methods
 * share the buffer and position, and fill() replaces the buffer only when it is exhausted. close()
 * closes the reader.
 */
package com.ixroza.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * An InputStream of the characters of a Reader, encoded as UTF-8.
 */
public class ReaderStream extends InputStream {
    private final Reader reader;
    private final char[] chars = new char[4096];
    /**
     * Starts empty with position 0, so the first read of either kind calls fill().
     */
    private byte[] bytes = new byte[0];
    private int position;

    public ReaderStream(Reader reader) {
        this.reader = reader;
    }

    public int read() throws IOException {
        if (position == bytes.length && !fill()) {
            return -1;
        }
        // Masking with 0xff turns bytes above 127 into 128 to 255 instead of negative values,
        // which keeps -1 meaning end of stream.
        return bytes[position++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (position == bytes.length && !fill()) {
            return -1;
        }
        // Hands out at most what is left of the current buffer, so a call can return fewer than
        // len bytes, as InputStream allows.
        int n = Math.min(len, bytes.length - position);
        System.arraycopy(bytes, position, b, off, n);
        position += n;
        return n;
    }

    public void close() throws IOException {
        reader.close();
    }

    private boolean fill() throws IOException {
        // One slot is held back so that a high surrogate in the last read slot still has room for
        // its low surrogate: 4095 chars ending in a high surrogate put the next char at index
        // 4095.
        int n = reader.read(chars, 0, chars.length - 1);
        if (n < 0) {
            return false;
        }
        // A surrogate pair must be encoded whole, so a trailing high surrogate takes one more char.
        if (n > 0 && Character.isHighSurrogate(chars[n - 1])) {
            int next = reader.read();
            if (next >= 0) {
                chars[n++] = (char) next;
            }
        }
        bytes = new String(chars, 0, n).getBytes(StandardCharsets.UTF_8);
        position = 0;
        return true;
    }
}
