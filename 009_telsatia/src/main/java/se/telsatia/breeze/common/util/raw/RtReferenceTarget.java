package se.telsatia.breeze.common.util.raw;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.util.RtDataFormat;

/**
 * The calibrated reflectance of the white reference target, one value per band, as written in the
 * "reference target" entry of a header file.
 */
public class RtReferenceTarget {
    private final float[] values;
    private final float[] valuesInv;

    public RtReferenceTarget(float[] values) {
        // The array is kept as given; the inverses are computed once, here.
        this.values = values;
        this.valuesInv = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            // For example 0.5 gives a factor of 2; a band of 0 gives Infinity, as float division
            // does not throw.
            valuesInv[i] = 1f / values[i];
        }
    }

    /**
     * The target of a header entry, null when the header has none.
     */
    public static RtReferenceTarget fromHdr(float[] values) {
        return values != null ? new RtReferenceTarget(values) : null;
    }

    public float[] getValues() {
        return values;
    }

    /**
     * One divided by each band's reflectance: the factor that scales the white reference to a
     * full reflector.
     */
    public float[] getValuesInv() {
        return valuesInv;
    }

    /**
     * The mean reflectance over the bands, null when there are no values.
     */
    public String getAverage() {
        if (values.length == 0) {
            return null;
        }
        // Summed in double to keep rounding small over many bands.
        double sum = 0;
        for (float value : values) {
            sum += value;
        }
        return RtDataFormat.toString(sum / values.length);
    }

    public String toEnviHdrString() {
        List<String> list = new ArrayList<>();
        for (float value : values) {
            list.add(String.valueOf(value));
        }
        // Inside braces, values are separated by a comma and a CRLF, one per line: "reference
        // target = {", then the values, then "}".
        return String.format("reference target = {\r\n%s\r\n}", String.join(",\r\n", list));
    }
}
