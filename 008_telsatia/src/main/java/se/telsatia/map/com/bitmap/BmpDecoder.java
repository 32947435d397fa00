package se.telsatia.map.com.bitmap;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an uncompressed Windows bitmap (BMP) with 1, 4, 8, 24 or 32 bits a pixel.
 */
public class BmpDecoder {

	public static Image read(InputStream input) throws IOException {
		DataInputStream in = new DataInputStream(input);
		byte[] fileHeader = new byte[14];
		in.readFully(fileHeader);
		if (fileHeader[0] != 'B' || fileHeader[1] != 'M') {
			throw new IOException("Not a bitmap");
		}
		int dataOffset = littleInt(fileHeader, 10);
		// The info header begins with its own size, which tells its kind. Those 4 bytes are
		// already read, so headerSize - 4 bytes remain.
		int headerSize = Integer.reverseBytes(in.readInt());
		byte[] infoHeader = new byte[headerSize - 4];
		in.readFully(infoHeader);
		int width;
		int height;
		int bitCount;
		int compression = 0;
		int colorsUsed = 0;
		int paletteEntrySize = 4;
		if (headerSize == 12) {
			// OS/2 header: 16-bit size and 3-byte palette entries
			width = littleShort(infoHeader, 0);
			// The cast keeps the sign, so a negative OS/2 height still means rows stored top down.
			height = (short) littleShort(infoHeader, 2);
			bitCount = littleShort(infoHeader, 6);
			paletteEntrySize = 3;
		} else {
			width = littleInt(infoHeader, 0);
			height = littleInt(infoHeader, 4);
			bitCount = littleShort(infoHeader, 10);
			compression = littleInt(infoHeader, 12);
			colorsUsed = littleInt(infoHeader, 28);
		}
		// Only uncompressed data is read. Bitfields (3) also pass for 32 bits, whose pixels are
		// then read in blue, green, red byte order.
		if (compression != 0 && !(compression == 3 && bitCount == 32)) {
			throw new IOException("Compressed bitmaps are not supported");
		}
		int[] palette = new int[0];
		int read = 14 + headerSize;
		if (bitCount <= 8) {
			// A colorsUsed of 0 means a full palette, e.g. 1 << 8 = 256 entries for 8 bits.
			int colors = colorsUsed > 0 ? colorsUsed : 1 << bitCount;
			palette = new int[colors];
			byte[] entry = new byte[paletteEntrySize];
			for (int i = 0; i < colors; i++) {
				in.readFully(entry);
				// Entries are blue, green, red, plus a reserved fourth byte in 4-byte entries;
				// alpha is set opaque.
				palette[i] = 0xff000000 | (entry[2] & 0xff) << 16 | (entry[1] & 0xff) << 8 | (entry[0] & 0xff);
			}
			read += colors * paletteEntrySize;
		}
		// Skips any gap after the header and palette, so reading starts at dataOffset.
		in.skipBytes(dataOffset - read);

		// A positive height stores the rows bottom up.
		boolean bottomUp = height > 0;
		height = Math.abs(height);
		// Each row is padded to a multiple of 4 bytes, e.g. 5 pixels at 24 bits: (120 + 31) / 32 *
		// 4 = 16 bytes.
		int rowSize = ((bitCount * width + 31) / 32) * 4;
		byte[] row = new byte[rowSize];
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int r = 0; r < height; r++) {
			in.readFully(row);
			int y = bottomUp ? height - 1 - r : r;
			for (int x = 0; x < width; x++) {
				int rgb;
				switch (bitCount) {
				case 32:
					rgb = (row[x * 4 + 2] & 0xff) << 16 | (row[x * 4 + 1] & 0xff) << 8 | (row[x * 4] & 0xff);
					break;
				case 24:
					rgb = (row[x * 3 + 2] & 0xff) << 16 | (row[x * 3 + 1] & 0xff) << 8 | (row[x * 3] & 0xff);
					break;
				case 8:
					rgb = palette[row[x] & 0xff];
					break;
				case 4:
					// The high nibble holds the even (left) pixel.
					rgb = palette[(row[x / 2] >> (x % 2 == 0 ? 4 : 0)) & 0x0f];
					break;
				case 1:
					// The highest bit holds the leftmost pixel.
					rgb = palette[(row[x / 8] >> (7 - x % 8)) & 0x01];
					break;
				default:
					throw new IOException("Unsupported bit count: " + bitCount);
				}
				image.setRGB(x, y, rgb);
			}
		}
		return image;
	}

	private static int littleInt(byte[] b, int pos) {
		return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
	}

	private static int littleShort(byte[] b, int pos) {
		return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8;
	}
}
