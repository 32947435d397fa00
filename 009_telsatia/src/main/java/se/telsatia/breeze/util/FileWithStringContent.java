package se.telsatia.breeze.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Text to be written to a file in UTF-8.
 */
public class FileWithStringContent {

	private final String content;

	public FileWithStringContent(String content) {
		this.content = content;
	}

	/**
	 * Writes the text to the file, replacing what it held, and returns the file. Missing parent
	 * folders are created.
	 */
	public File writtenTo(File file) {
		try {
			// If the write fails, the file may be left partly written.
			FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
			return file;
		} catch (IOException ex) {
			// The IOException is wrapped as an unchecked exception with the original as its cause,
			// so writtenTo can be used inside an expression.
			throw new RuntimeException(ex);
		}
	}
}
