/*
 * Decodes the remaining bytes of an input stream into a string using the chosen charset, UTF-8 by
 * default, and rethrows any IOException as a RuntimeException.
 */
package se.telsatia.breeze.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public class StringFromStream {

	private final InputStream stream;
	private final Charset charset;

	public StringFromStream(InputStream stream, Charset charset) {
		this.stream = stream;
		this.charset = charset;
	}

	public StringFromStream(InputStream stream) {
		this(stream, StandardCharsets.UTF_8);
	}

	private String read() {
		try {
			// IOUtils reads to the end of the stream and does not close it, so whoever opened the
			// stream must close it.
			byte[] encoded = IOUtils.toByteArray(stream);
			return new String(encoded, charset);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	public String trimmed() {
		return read().trim();
	}

	public String toString() {
		return read();
	}
}
