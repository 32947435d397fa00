/*
 * Reads a whole file into a string, UTF-8 unless another charset is given, by opening the file and
 * passing the stream to StringFromStream; try-with-resources closes the stream after each read.
 */
package se.telsatia.breeze.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class StringFromFile {

	private final File file;
	private final Charset charset;

	public StringFromFile(File file) {
		this(file, StandardCharsets.UTF_8);
	}

	public StringFromFile(File file, Charset charset) {
		this.file = file;
		this.charset = charset;
	}

	public String read() {
		// Each call opens a fresh stream, so trimmed and toString each reread the file from the
		// start.
		try (final FileInputStream stream = new FileInputStream(file);) {
			return new StringFromStream(stream, charset).toString();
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
