/*
 * Decodes the numeric data type code of a raw image header into one of the TYPE_ constants, the
 * size of one sample in bytes and whether samples are read as unsigned; the constructor fixes all
 * three and the getters only read them back.
 */
package se.telsatia.breeze.common.util.raw;

public class RtHdrDataType
{
	public static final int
		TYPE_BYTE = 0,
		TYPE_SHORT = 1,
		TYPE_INT = 2,
		TYPE_LONG = 3,
		TYPE_FLOAT = 4,
		TYPE_DOUBLE = 5;
	
	/**
	 * fileDataType holds a TYPE_ constant, not the header code, and sampleSize is in bytes, so
	 * code 15 gives TYPE_LONG with a size of 8.
	 */
	private int
		fileDataType, 
		sampleSize;
	private boolean
		fileUnsigned;
	
	public RtHdrDataType(int dataType)
	{
		switch(dataType)
		{
		case 1:
			// byte
			fileDataType = TYPE_BYTE;
			sampleSize = 1;
			fileUnsigned = true;
			break;
		case 2:
			// short
			fileDataType = TYPE_SHORT;
			sampleSize = 2;
			fileUnsigned = false;
			break;
		case 3:
			// int
			fileDataType = TYPE_INT;
			sampleSize = 4;
			fileUnsigned = false;
			break;
		case 4:
			// float
			fileDataType = TYPE_FLOAT;
			sampleSize = 4;
			fileUnsigned = true;
			break;
		case 5:
			// double
			fileDataType = TYPE_DOUBLE;
			sampleSize = 8;
			fileUnsigned = true;
			break;
		case 12:
			// unsigned short
			fileDataType = TYPE_SHORT;
			sampleSize = 2;
			fileUnsigned = true;
			break;
		case 13:
			// unsigned int
			fileDataType = TYPE_INT;
			sampleSize = 4;
			fileUnsigned = true;
			break;
		case 14:
			// long
			fileDataType = TYPE_LONG;
			sampleSize = 8;
			fileUnsigned = false;
			break;
		case 15:
			// unsigned long
			fileDataType = TYPE_LONG;
			sampleSize = 8;
			fileUnsigned = true;
			break;
		// Any code outside 1 to 5 and 12 to 15 fails here, so no object is ever built with its
		// fields left unset.
		default:
			throw new RuntimeException("Unknown image data type");
		}
	}
	
	public int getFileDataType()
	{
		return fileDataType;
	}

	public int getSampleSize()
	{
		return sampleSize;
	}

	public boolean isFileUnsigned()
	{
		return fileUnsigned;
	}
}
