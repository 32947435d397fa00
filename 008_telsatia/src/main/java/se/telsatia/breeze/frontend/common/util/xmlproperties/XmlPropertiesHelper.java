/*
 * Converts between slash-separated property paths, two-dimensional numeric arrays and the text
 * stored for them. merge and mergeAttr build path strings. createArrayString writes an array as a
 * "[rows,cols]" header followed by its flattened values, and parseFloatArray and parseIntArray
 * read that form back through the nested ValueParser, which walks the characters with a single
 * advancing cursor.
 */
package se.telsatia.breeze.frontend.common.util.xmlproperties;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

public class XmlPropertiesHelper {


    /**
     * Strips one trailing slash from root and one leading slash from key so they join with exactly
     * one, e.g. "a/" and "/b" give "a/b".
     */
    public static String merge(String root, String key) {
        StringBuilder sb = new StringBuilder();
        sb.append(Strings.CI.removeEnd(root, "/"));
        sb.append("/");
        sb.append(Strings.CI.removeStart(key, "/"));
        return sb.toString();
    }

    /**
     * Rewrites the last segment as an attribute selector on a singular element: "a/items/x" with
     * key "k" gives "a/items/item[name=x]/k", dropping the parent's last character. The path needs
     * at least two segments and a non-empty parent.
     */
    public static String mergeAttr(String path, String key) {
        String[] pathParts = path.split("/");
        String parent = pathParts[pathParts.length - 2];
        String lastPart = pathParts[pathParts.length - 1];
        StringBuilder sb = new StringBuilder();

        for(int i = 0; i < pathParts.length - 1; i++) {
            sb.append(pathParts[i]);
            sb.append("/");
        }
        sb.append(parent, 0, parent.length() - 1);
        sb.append("[name=");
        sb.append(lastPart);
        sb.append("]/");
        sb.append(key);
        return sb.toString();
    }

    // Format: "[rows,cols]" followed by the comma-separated values in row order

    public static String createArrayString(float[][] value) {
        StringBuilder sb = new StringBuilder();
        // A null or empty array gives an empty string, and the column count is taken from the
        // first row only.
        if(value != null && value.length > 0) {
            sb.append("[");
            sb.append(value.length);
            sb.append(",");
            sb.append(value[0].length);
            sb.append("]");

            // Here first means a value has already been written, so a comma goes before every
            // value except the first.
            boolean first = false;
            for(float[] fa: value) {
                for(float f: fa) {
                    if(first) {
                        sb.append(",");
                    }
                    sb.append(f);
                    first = true;
                }
            }
        }
        return sb.toString();
    }

    public static String createArrayString(int[][] value) {
        StringBuilder sb = new StringBuilder();
        if(value != null && value.length > 0) {
            sb.append("[");
            sb.append(value.length);
            sb.append(",");
            sb.append(value[0].length);
            sb.append("]");

            boolean first = false;
            for(int[] fa: value) {
                for(int f: fa) {
                    if(first) {
                        sb.append(",");
                    }
                    sb.append(f);
                    first = true;
                }
            }
        }
        return sb.toString();
    }

    // Example float[2][2] = "[2,2]1.0,2.0,3.0,4.0"
    public static float[][] parseFloatArray(String value) {
        float[][] data = null;
        // Null or empty input returns null. Offset 1 skips the opening bracket, and each nextInt
        // also consumes the comma or closing bracket after its number.
        if(StringUtils.isNoneEmpty(value)) {
            ValueParser parser = new ValueParser(value, 1);

            int outerDim = parser.nextInt();
            int innerDim = parser.nextInt();

            data = new float[outerDim][innerDim];

            for(int i = 0; i < outerDim; i++) {
                for(int k = 0; k < innerDim; k++) {
                    data[i][k] = parser.nextFloat();
                }
            }
        }
        return data;
    }

    public static int[][] parseIntArray(String value) {
        int[][] data = null;
        if(StringUtils.isNoneEmpty(value)) {
            ValueParser parser = new ValueParser(value, 1);

            int outerDim = parser.nextInt();
            int innerDim = parser.nextInt();

            data = new int[outerDim][innerDim];

            for(int i = 0; i < outerDim; i++) {
                for(int k = 0; k < innerDim; k++) {
                    data[i][k] = parser.nextInt();
                }
            }
        }
        return data;
    }

    private static class ValueParser {
        private final char[] strchars;
        private int pos;
        /**
         * Filled on first construction and shared by all parsers. Entry i is 10 to the power 1 -
         * i, so index 2 is 0.1 and index 3 is 0.01.
         */
        private static float[] decimalTable;

        public ValueParser(String data, int offset) {
            strchars = data.toCharArray();
            pos = offset;
            if(decimalTable == null) {
                decimalTable = new float[50];
                for(int i = 0; i < decimalTable.length; i++) {
                    decimalTable[i] = (float)(1.0 / Math.pow(10, i - 1));
                }
            }
        }

        public float nextFloat() {
            boolean negative = false;

            if(strchars[pos] == '-') {
                negative = true;
                pos++;
            }

            float val = nextIntLocal();
            // nextIntLocal has already skipped the separator, so a '.' just before pos marks a
            // fraction. For "1.05," the fraction reads as 5, consumes three characters and is
            // scaled by 0.01.
            if(pos < strchars.length && strchars[pos - 1] == '.') {
                // Scale the fraction by the number of characters consumed (digits plus separator)
                int start = pos;
                val = val + nextIntLocal() * decimalTable[pos - start];
            }

            // An 'E' just consumed introduces a signed exponent, as in "1.0E-5".
            if(pos - 1 < strchars.length && strchars[pos - 1] == 'E') {
                val = (float)(val * Math.pow(10, nextInt()));
            }
            return negative ? -val : val;
        }



        public int nextInt() {
            if(strchars[pos] == '-') {
                pos++;
                return nextIntLocal() * - 1;
            } else {
                return nextIntLocal();
            }
        }

        /**
         * Reads digits from pos, then advances one extra character past the terminator. If there
         * are no digits it yields 0.
         */
        private int nextIntLocal() {
            int value = 0;
            while(pos < strchars.length && (strchars[pos] >= '0' && strchars[pos]<= '9')) {
                value = value * 10 + (strchars[pos] - '0');
                pos++;
            }
            pos++;
            return value;
        }
    }
}
