/*
 * Reads little-endian binary values from a file through one buffered stream that every read method
 * shares. Each call continues where the previous one stopped, so callers must read fields in file
 * order. Multi-byte reads fetch raw bytes in file order. The static arr2 helpers then assemble
 * them with the first byte as least significant and reinterpret the bits for float and double.
 * close releases the underlying file.
 */
package se.telsatia.map.dataimport.spc;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class LittleEndianFileReader
{
    private final BufferedInputStream bis;

    public static int arr2int(byte[] bb, int arrayOffset)
    {
        byte[] bytes = new byte[4];
        int temp = 0;
        for (int i = arrayOffset; i < arrayOffset + bytes.length; i++)
        {
            bytes[temp++] = bb[i];
        }
        int out = 0;
        int counter = 0;
        // Byte k is shifted left by 8k bits, so bytes 01 02 00 00 give 0x0201, which is 513. The
        // compound assignment keeps only the low 32 bits.
        for (int i = 0; i < Integer.SIZE; i = i + 8)
        {
            out |= ((long) (bytes[counter] & 0xFF)) << i;
            counter++;
        }
        return out;
    }

    private static double arr2double(byte[] bb, int arrayOffset)
    {
        byte[] bytes = new byte[8];
        int temp = 0;
        for (int i = arrayOffset; i < arrayOffset + bytes.length; i++)
        {
            bytes[temp++] = bb[i];
        }
        long out = 0;
        int counter = 0;
        for (int i = 0; i < Double.SIZE; i = i + 8)
        {
            out |= ((long) (bytes[counter] & 0xFF)) << i;
            counter++;
        }
        // The 64 assembled bits are reinterpreted as an IEEE double rather than converted
        // numerically.
        return Double.longBitsToDouble(out);
    }

    private static float arr2float(byte[] bb, int arrayOffset)
    {
        byte[] bytes = new byte[4];
        int temp = 0;
        for (int i = arrayOffset; i < arrayOffset + bytes.length; i++)
        {
            bytes[temp++] = bb[i];
        }
        int out = 0;
        int counter = 0;
        for (int i = 0; i < Float.SIZE; i = i + 8)
        {
            out |= ((long) (bytes[counter] & 0xFF)) << i;
            counter++;
        }
        return Float.intBitsToFloat(out);
    }

    private static short arr2short(byte[] bytes, int arrayOffset)
    {
        int aOffset = arrayOffset;
        // Bytes 34 12 give 0x1234; the cast keeps the result signed, so FF FF gives -1.
        return (short) ((bytes[aOffset] & 0xFF) | ((bytes[aOffset+1] & 0xFF) << 8));
    }
    
    private static byte[] readReversedBytes(BufferedInputStream bInputSteam,
            int num) throws IOException
    {
        byte[] bytes = new byte[num];
        bInputSteam.read(bytes);

        return bytes;
    }

    public LittleEndianFileReader(File file) throws FileNotFoundException
    {   
        FileInputStream fis = new FileInputStream(file);
        bis = new BufferedInputStream(fis);
    }

    public void close() throws IOException
    {
        bis.close();
    }

    public byte readByte() throws IOException
    {
        // Only the low 8 bits of the stream's int result are kept.
        return (byte) bis.read();
    }

    public byte[] readBytes(int num) throws IOException
    {
        byte[] bytes = new byte[num];
        bis.read(bytes);
        return bytes;
    }

    public char[] readChar(int num) throws IOException
    {
        char[] bytes = new char[num];
        for (int i = 0; i < num; i++)
        {
            // Each char takes exactly one byte, so readChar(130) advances the stream by 130 bytes.
            bytes[i] = (char) bis.read();
        }
        return bytes;
    }

    public double readDouble() throws IOException
    {
        return arr2double(readReversedBytes(bis, 8), 0);
    }

    public float readFloat() throws IOException
    {
        return arr2float(readReversedBytes(bis, 4), 0);
    }

    public int readInt() throws IOException
    {
        return arr2int(readReversedBytes(bis, 4), 0);
    }

    public long readLong() throws IOException
    {
        throw new RuntimeException("Not implemented");
    }

    public short readShort() throws IOException
    {
        return arr2short(readReversedBytes(bis, 2), 0);
    }
    
    
    public long remaining() throws IOException
    {
        // Returns the bytes obtainable without blocking. The SPC readers compare this with the
        // size of the point data before filling arrays.
        return bis.available();
    }
}
