package se.telsatia.map.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utility methods to calculate MD5 Digests.
 *
 */
public class Digest {

	/**
	 * Calculates the MD5 digest and returns the value as a 16 element
	 * <code>byte[]</code>, or an empty array if reading fails.
	 *
	 * @param file
	 *            Data to digest
	 * @return MD5 digest
	 */
	public static byte[] calculate(File file) {
		try {
			FileInputStream fis = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			MessageDigest complete = MessageDigest.getInstance("MD5");
			int numRead;

			// Keeps reading until -1; reads of 0 bytes are skipped and do not end the loop.
			do {
				numRead = fis.read(buffer);
				if (numRead > 0) {
					complete.update(buffer, 0, numRead);
				}
			} while (numRead != -1);

			fis.close();
			return complete.digest();
		} catch (IOException | NoSuchAlgorithmException ex) {
		}

		return new byte[0];
	}

	private Digest() {
		super();
	}
}
