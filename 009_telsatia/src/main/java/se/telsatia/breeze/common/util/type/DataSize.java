/*
 * Enumerates sample widths in bytes with their type names, and converts between a byte size, a
 * name matched case-insensitively and the numeric code toHdrDataType assigns. Unsupported inputs
 * throw RuntimeException.
 */
package se.telsatia.breeze.common.util.type;

public enum DataSize {
    BYTE_1(1, "byte"),
    SHORT_2(2, "short"),
    FLOAT_4(4, "float"),
    DOUBLE_8(8, "double");

    public int size;
    private final String name;

    DataSize(final int size, final String name) {
        this.size = size;
        this.name = name;
    }

    /**
     * Convert size in bytes to DataSize
     * @param dataTypeSize Size (e.g. 1 for byte or 4 for int)
     * @return the DataSize matching the value
     */
    public static DataSize fromEvinceDataSize(int dataTypeSize) {
        if (dataTypeSize ==1) return BYTE_1;
        if (dataTypeSize ==2) return SHORT_2;
        if (dataTypeSize ==4) return FLOAT_4;
        if (dataTypeSize ==8) return DOUBLE_8;
        throw new RuntimeException(String.format("Unsupported data size: %d", dataTypeSize));
    }

    /**
     * The code follows the byte width, e.g. SHORT_2 yields 12 while FLOAT_4 yields 4. The throw
     * can only be reached if the public, non-final size field is reassigned.
     */
    public int toHdrDataType() {
        if (size ==1) return 1;
        if (size ==2) return 12;
        if (size ==4) return 4;
        if (size ==8) return 5;
        throw new RuntimeException(String.format("Unsupported data size: %d", size));
    }

    public String getName() {
        return name;
    }

    /**
     * Compares against the names "byte", "short", "float" and "double", ignoring case.
     */
    public static DataSize fromBreezeRuntime(String cameraProperty) {
        for (DataSize dataSize: values()) {
            if (dataSize.name.equalsIgnoreCase(cameraProperty))
                return dataSize;
        }
        throw new RuntimeException("DataSize not supported: " + cameraProperty);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Gives the unsigned maximum for the 1- and 2-byte widths (255 and 65535); float and double
     * fall back to Integer.MAX_VALUE.
     */
    public int maxSize()
    {
        switch (this)
        {
            case BYTE_1: return 0xff;
            case SHORT_2: return 0xffff;
            default:
                return Integer.MAX_VALUE;
        }
    }

}
