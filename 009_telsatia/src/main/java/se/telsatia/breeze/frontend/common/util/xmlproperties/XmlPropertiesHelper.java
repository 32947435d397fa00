/*
 * Builds property paths and converts int and float matrices to and from the text form
 * "[rows,cols]v1,v2,..." stored in property nodes, with values in row-major order. Parsing walks
 * the characters with a cursor-based scanner instead of splitting the string.
 */
package se.telsatia.breeze.frontend.common.util.xmlproperties;

public class XmlPropertiesHelper {

    public static String merge(String path, String elem) {
        StringBuilder fullPath = new StringBuilder();
        fullPath.append(path);
        fullPath.append("/");
        fullPath.append(elem);
        return fullPath.toString();
    }

    /**
     * Turns the last segment into a name selector on a child named after its parent minus the
     * final character. E.g. "a/views/main" with "zoom" gives "a/views/view[name=main]/zoom". Needs
     * at least two segments.
     */
    public static String mergeAttr(String path, String elem) {
        String[] split = path.split("/");
        String parentElement = split[split.length - 2];
        String property = split[split.length - 1];
        StringBuilder fullPath = new StringBuilder();
        for (int i = 0; i < split.length - 1; i++) {
            fullPath.append(split[i]);
            fullPath.append("/");
        }
        fullPath.append(parentElement.substring(0, parentElement.length() - 1));
        fullPath.append("[name=");
        fullPath.append(property);
        fullPath.append("]/");
        fullPath.append(elem);
        return fullPath.toString();
    }

    /**
     * Column count comes from the first row only, and values use Float.toString, so they may
     * appear in exponent form such as 8.6035405E-4; a null or row-less matrix gives an empty
     * string.
     */
    public static String createArrayString(float[][] input) {
        StringBuilder str = new StringBuilder();

        if (input != null && input.length > 0) {
            str.append("[");
            str.append(input.length);
            str.append(",");
            str.append(input[0].length);
            str.append("]");

            boolean startWritten = false;
            for (float[] x : input) {
                for (int i = 0; i < x.length; i++) {
                    if (startWritten) {
                        str.append(",");
                    }
                    str.append(x[i]);
                    startWritten = true;
                }
            }
        }
        return str.toString();
    }

    public static String createArrayString(int[][] input) {
        StringBuilder str = new StringBuilder();

        if (input != null && input.length > 0) {
            str.append("[");
            str.append(input.length);
            str.append(",");
            str.append(input[0].length);
            str.append("]");

            boolean startWritten = false;
            for (int[] x : input) {
                for (int i = 0; i < x.length; i++) {
                    if (startWritten) {
                        str.append(",");
                    }
                    str.append(x[i]);
                    startWritten = true;
                }
            }
        }
        return str.toString();
    }

    public static float[][] parseFloatArray(String str) {
        float[][] result = null;
        // Empty text yields null. Parsing starts at index 1 to skip [, and each read consumes one
        // trailing separator, so "[2,2]1,-3,2,4" reads 2, 2, then fills row 0 with 1 and -3. Text
        // with fewer values than the header promises reads past the end and throws.
        if (str.length() > 0) {

            ValueParser valueParser = new ValueParser(str, 1);
            int rowCount = valueParser.nextInt();
            int colCount = valueParser.nextInt();

            result = new float[rowCount][colCount];
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < colCount; col++) {
                    result[row][col] = valueParser.nextFloat();
                }
            }
        }
        return result;
    }

    public static int[][] parseIntArray(String str) {
        int[][] result = null;
        if (str.length() > 0) {
            ValueParser valueParser = new ValueParser(str, 1);
            int rowCount = valueParser.nextInt();
            int colCount = valueParser.nextInt();

            result = new int[rowCount][colCount];
            for (int row = 0; row < rowCount; row++) {
                for (int col = 0; col < colCount; col++) {
                    result[row][col] = valueParser.nextInt();
                }
            }
        }
        return result;
    }

    private static class ValueParser {

        private final char[] strchars;
        private int pos;
        /**
         * Shared, lazily built table where entry i is 10^-(i-1), indexed by a fraction's digit
         * count plus one.
         */
        private static float[] decimalTable;

        public ValueParser(String string, int startpos) {
            strchars = string.toCharArray();
            pos = startpos;

            if (decimalTable == null) {
                decimalTable = new float[50];
                for (int i = 0; i < decimalTable.length; i++) {
                    decimalTable[i] = (float) (1 / Math.pow(10, i - 1));
                }
            }
        }

        /**
         * Reads a sign, the integer part, then, if the consumed separator was '.', the fraction,
         * scaled by its digit count so leading zeros survive: "1.05" reads 5 over 3 positions,
         * giving 1 + 5*10^-2. If the next separator is 'E', a signed exponent follows, so
         * "8.6035405E-4" becomes 8.6035405 times 10^-4. Fraction digits accumulate in an int.
         */
        public float nextFloat() {

            float result = 0;
            boolean negative = false;

            if (strchars[pos] == '-') {
                negative = true;
                pos++;
            }

            result = nextIntLocal();
            if (pos < strchars.length) {
                // decimals:
                if (strchars[pos - 1] == '.') {
                    int prePos = pos;
                    int decimals = nextIntLocal();

                    result += decimals * decimalTable[pos - prePos];
                }
            }
            if (pos - 1 < strchars.length) {
                if (strchars[pos - 1] == 'E') {
                    int exponent = nextInt();
                    result *= Math.pow(10, exponent);
                }
            }

            return negative ? -result : result;
        }

        public int nextInt() {
            if (strchars[pos] == '-') {
                pos++;
                return nextIntLocal() * -1;
            } else {
                return nextIntLocal();
            }
        }

        /**
         * Reads digits from pos, then always steps past one more character, the separator; no
         * digits gives 0.
         */
        private int nextIntLocal() {
            int result = 0;
            while (pos < strchars.length) {
                char tmpChar = strchars[pos];
                if (tmpChar >= '0' && tmpChar <= '9') {
                    result = result * 10 + tmpChar - '0';
                    pos++;
                } else {
                    break;
                }
            }
            pos++;
            return result;
        }
    }
}
