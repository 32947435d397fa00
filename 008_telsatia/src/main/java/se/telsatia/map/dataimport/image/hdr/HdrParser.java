package se.telsatia.map.dataimport.image.hdr;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;

import se.telsatia.map.common.NiceDataFormat;

/**
 * The Class HdrParser.
 */
public class HdrParser {

	/** The header. */
	final HashMap<String, String> header = new HashMap<String, String>();

	/**
	 * Instantiates a new hdr parser.
	 *
	 * @param im the im
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public HdrParser(File im) throws IOException {
		parseHeader(new BytePos(Files.readAllBytes(im.toPath())));
	}

	/**
	 * Instantiates a new hdr parser.
	 *
	 * @param is the is
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public HdrParser(InputStream is) throws IOException {
		// The stream is closed without being read, so a parser built this way always has an empty
		// header.
		BufferedInputStream in = new BufferedInputStream(is);
		in.close();
		is.close();
	}

	/**
	 * Instantiates a new hdr parser.
	 *
	 * @param header the header
	 */
	public HdrParser(String header) {
		parseHeader(new BytePos(header.getBytes()));
	}

	/**
	 * Parses the header.
	 *
	 * @param head the header
	 */
	private void parseHeader(BytePos head) {
		// Each pass consumes one line; a line without '=' is stored under its own text with an
		// empty value.
		while (head.hasNext()) {
			parseVariable(head);
		}
	}

	/**
	 * Parses the variable.
	 *
	 * @param head the header
	 */
	private void parseVariable(BytePos head) {
		StringBuffer sb = new StringBuffer();
		while (head.next()) {
			switch (head.getByte()) {
			case '=':
				addValue(sb.toString(), parseValue(head));
				return;
			case '\n':
				addValue(sb.toString(), "");
				return;
			default:
				head.append(sb);
				break;
			}
		}
	}

	/**
	 * Adds the value.
	 *
	 * @param key   the key
	 * @param value the value
	 */
	private void addValue(String key, String value) {
		// Keys are trimmed and lower-cased, so lookups must use lower-case names; a blank key is
		// dropped, and a repeated key keeps its last value.
		key = key.trim().toLowerCase();
		if (!key.isEmpty()) {
			header.put(key, value);
		}
	}

	/**
	 * Parses the value.
	 *
	 * @param head the header
	 * @return the string
	 */
	private String parseValue(BytePos head) {
		StringBuffer sb = new StringBuffer();
		while (head.next()) {
			switch (head.getByte()) {
			// Carriage returns are skipped so CRLF files give the same values as LF files.
			case'\r':
				break;
			case '\n':
				return sb.toString().trim();
			// A braced value may span several lines; its newlines are kept and its braces are
			// dropped.
			case '{':
				sb.append(parseSection(head));
				break;
			case '"':
				sb.append(parseQuote(head));
				break;
			default:
				head.append(sb);
				break;
			}
		}
		// End of input without a newline returns the value untrimmed.
		return sb.toString();
	}

	/**
	 * Parses the quote.
	 *
	 * @param head the head
	 * @return the string
	 */
	private String parseQuote(BytePos head) {
		StringBuffer sb = new StringBuffer();
		while (head.next()) {
			switch (head.getByte()) {
			case '"':
				return sb.toString();
			default:
				head.append(sb);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Parses the section.
	 *
	 * @param head the head
	 * @return the string
	 */
	private String parseSection(BytePos head) {
		// Nested braces are not tracked: the first '}' ends the section.
		StringBuffer sb = new StringBuffer();
		while (head.next()) {
			switch (head.getByte()) {
			case '}':
				return sb.toString();
			default:
				head.append(sb);
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Gets the description.
	 *
	 * @return the description
	 */
	public Object getDescription() {
		return header.get("description");
	}

	/**
	 * The Class BytePos.
	 */
	private static class BytePos {

		/** The bytes. */
		private final byte[] bytes;

		/** The pos. */
		private int pos = -1;

		/**
		 * Instantiates a new byte pos.
		 *
		 * @param bytes the bytes
		 */
		public BytePos(byte[] bytes) {
			this.bytes = bytes;
		}

		/**
		 * Gets the byte.
		 *
		 * @return the byte
		 */
		public final int getByte() {
			// Bytes are signed, so values above 127 come back negative and become chars in the
			// high Unicode range; non-ASCII text is not decoded.
			return bytes[pos];
		}

		/**
		 * Append.
		 *
		 * @param sb the sb
		 */
		public final void append(StringBuffer sb) {
			sb.append((char) getByte());
		}

		/**
		 * Next.
		 *
		 * @return true, if successful
		 */
		public final boolean next() {
			// The position starts at -1, so the first call moves to byte 0.
			pos++;
			return pos < bytes.length;
		}

		/**
		 * Checks for next.
		 *
		 * @return true, if successful
		 */
		public boolean hasNext() {
			return pos < bytes.length;
		}
	}

	/**
	 * Contains.
	 *
	 * @param key the key
	 * @return true, if successful
	 */
	public boolean contains(String key) {
		return header.containsKey(key);
	}

	/**
	 * Gets the.
	 *
	 * @param key the key
	 * @return the string
	 */
	public String get(String key) {
		return header.get(key);
	}

	/**
	 * Gets the array.
	 *
	 * @param key the key
	 * @return the array
	 */
	public String[] getArray(String key) {
		String v = header.get(key);
		if (v != null) {
			// Splits on every comma, so "1, 2,3" gives {"1","2","3"}; an empty value gives one
			// empty element.
			String[] a = v.split(",");
			for (int i = 0; i < a.length; i++) {
				a[i] = a[i].trim();
			}
			return a;
		}
		return null;
	}

	/**
	 * Gets the number.
	 *
	 * @param key the key
	 * @return the number
	 */
	public double getNumber(String key) {
		return NiceDataFormat.toNumber(get(key));
	}

	/**
	 * Gets the number or null.
	 *
	 * @param key the key
	 * @return the number or null
	 */
	public Double getNumberOrNull(String key) {
		// Returns null only when the key is absent; a present but unparsable value is handed to
		// toNumber as is.
		return contains(key) ? NiceDataFormat.toNumber(get(key)) : null;
	}

	/**
	 * Gets the int.
	 *
	 * @param key the key
	 * @return the int
	 */
	public int getInt(String key) {
		// Throws NumberFormatException when the key is missing or the value is not an integer.
		return Integer.parseInt(get(key));
	}

	/**
	 * Gets the int array.
	 *
	 * @param key the key
	 * @return the int array
	 */
	public int[] getIntArray(String key) {
		String[] a = getArray(key);
		if (a != null) {
			int[] r = new int[a.length];
			for (int i = 0; i < a.length; i++) {
				r[i] = Integer.parseInt(a[i]);
			}
			return r;
		}
		return null;
	}

	/**
	 * Gets the float array.
	 *
	 * @param key the key
	 * @return the float array
	 */
	public float[] getFloatArray(String key) {
		String[] a = getArray(key);
		if (a != null) {
			float[] r = new float[a.length];
			for (int i = 0; i < a.length; i++) {
				r[i] = Float.parseFloat(a[i]);
			}
			return r;
		}
		return null;
	}

}
