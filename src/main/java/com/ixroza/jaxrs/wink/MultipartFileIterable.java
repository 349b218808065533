/*
 * Streams the uploaded files of a multipart body as DataSources, one per part with a filename.
 * Each iterator keeps one part of lookahead and pulls parts from the shared multipart. As a
 * result, a part consumed by one iterator, or read elsewhere, is not seen by another.
 */
package com.ixroza.jaxrs.wink;

import com.digev.fw.log.Log;
import com.ixroza.io.StreamDataSource;

import java.util.Iterator;

import javax.activation.DataSource;
import javax.mail.internet.ContentDisposition;

import org.apache.commons.lang.StringUtils;
import org.apache.wink.common.model.multipart.InMultiPart;
import org.apache.wink.common.model.multipart.InPart;

/**
 * An {@link Iterable} of {@link DataSource}s of the files from an <tt>InMultiPart</tt>.  
 * Only parts with the <tt>Content-Disposition</tt> header containing a non-empty <tt>filename</tt>
 * parameter are included.
 */
public class MultipartFileIterable implements Iterable<DataSource> {
	
	private static final Log log = Log.getLog(MultipartFileIterable.class);
	
	private static final String CONTENT_DISPOSITION="Content-Disposition";
	private static final String FILENAME_PARAMETER="filename";
	
	private InMultiPart multipart;

	public MultipartFileIterable(InMultiPart multipart) {
		super();
		this.multipart = multipart;
	}

	@Override
	public Iterator<DataSource> iterator() {
		return new MultipartIterator();
	}
	
	protected class MultipartIterator implements Iterator<DataSource> {
		/**
		 * Lookahead slot, filled by hasNext() and emptied by next().
		 */
		private DataSource next;

		/**
		 * Looks ahead for the next file part, so it is false once only non-file parts remain.
		 */
		public boolean hasNext() {
			if (next == null) {
				next = find();
			}
			return next != null;
		}

		/**
		 * After the last file this returns null rather than throwing NoSuchElementException.
		 */
		public DataSource next() {
			hasNext();
			DataSource result = next;
			next = null;
			return result;
		}

		protected DataSource find() {
			
			while (multipart.hasNext()) {			
				InPart part = multipart.next();
				String contentDisposition = part.getHeaders().getFirst(CONTENT_DISPOSITION);
				if (contentDisposition != null) {
					try {						
						ContentDisposition header = new ContentDisposition(contentDisposition);
						// trimToNull turns a missing or blank filename such as "  " into null, and
						// such parts are skipped.
						String filename = StringUtils.trimToNull(header.getParameter(FILENAME_PARAMETER));
						if (filename == null) {
							continue;
						}
						
						String contentType = part.getHeaders().getFirst("Content-Type");						
						StreamDataSource source = new StreamDataSource(part.getInputStream(), contentType);
						source.setName(filename);
						return source;	
					} catch (Exception e) {
						log.error(e);
						throw new RuntimeException(e);
					}
				}
			}
			
			return null;
		}
		
		public void remove() {
			throw new UnsupportedOperationException("remove() not supported");
		}

	}
	
}
