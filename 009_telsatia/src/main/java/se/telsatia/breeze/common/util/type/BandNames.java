/*
 * Holds an ordered list of band labels, where numeric labels are read as wavelengths, and maps
 * between positions and values. Instances come from the constructors or the static factories (band
 * files, layer names, model frames, semicolon lists, index or linear ranges), which build their
 * own list, though getList hands back the live one. Numeric work parses labels through
 * RtDataFormat. Lookups such as closestIndexOf and getStartStop expect ascending values.
 * Out-of-range positions fall back to a one-based "Band n" label.
 */
package se.telsatia.breeze.common.util.type;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.realtime.frame.RtModelFrame;
import se.telsatia.breeze.common.util.RtDataFormat;

public class BandNames implements Iterable<String>
{
    private final List<String> bandNames;

    public BandNames(List<String> bandNames)
    {
        // Copies the list so later changes to the caller's list don't leak in, and so add works
        // even when the source is the fixed-size list from Arrays.asList, as with the varargs
        // constructor.
        this.bandNames = new ArrayList<>(bandNames);
    }

    public BandNames(String ... bandNames)
    {
        this(Arrays.asList(bandNames));
    }

    public BandNames(BandCount bandCount, double firstWavelength, double lastWavelength)
    {
        List<String> bandNames = new ArrayList<>();

        // Spreads the values evenly from first to last inclusive; e.g. 3 bands from 400 to 500
        // give a step of 50 and labels 400, 450 and 500.
        double wavelength_step = (lastWavelength - firstWavelength) / (bandCount.value-1);

        for (int i = 0; i < bandCount.value; i++)
        {
            bandNames.add(RtDataFormat.toString(firstWavelength + i * wavelength_step));
        }

        this.bandNames = bandNames;
    }

    /**
     * Past the end, extrapolates from the spacing of the last two labels. With labels 490, 500 and
     * 510, index 4 gives wi2 = 2 and idiff = 2, so 510 + 10 * 2 = 530. With fewer than two labels,
     * or when either parses to NaN, it returns the one-based "Band n".
     */
    public String getOrInterpolate(int index)
    {
        if (index < bandNames.size())
            return bandNames.get(index);

        if (bandNames.size() >= 2)
        {
            int wi1 = bandNames.size() - 2;
            int wi2 = bandNames.size() - 1;
            double w1 = RtDataFormat.toNumber(bandNames.get(wi1));
            double w2 = RtDataFormat.toNumber(bandNames.get(wi2));

            if (!Double.isNaN(w1) && !Double.isNaN(w2))
            {
                double wdiff = w2 - w1;
                int idiff = index - wi2;

                return RtDataFormat.toString(w2 + wdiff * idiff);
            }
        }

        return ("Band " + (index + 1));
    }

    public void add(String value)
    {
        bandNames.add(value);
    }

    /**
     * Out-of-range indexes, negative ones included, never throw but return "Band n" with n = index
     * + 1, e.g. index 5 gives "Band 6".
     */
    public String get(int index)
    {
        if (index < 0 || index >= bandNames.size())
            return ("Band " + (index + 1));

        return bandNames.get(index);
    }

    /**
     * Non-numeric labels, including the "Band n" fallback for a missing index, read as 0.
     */
    public float getValue(int index)
    {
        String value = get(index);
        if (RtDataFormat.isNumber(value))
            return RtDataFormat.toNumberFloat(value);
        return 0.0f;
    }

    /**
     * Re-formats numeric labels through RtDataFormat so equal values print the same way; other
     * labels pass through unchanged.
     */
    public String getFormated(int index)
    {
        if (index < 0 || index >= bandNames.size())
            return ("Band " + (index + 1));

        String band = bandNames.get(index);
        if (RtDataFormat.isNumber(band))
        {
            return RtDataFormat.toString(RtDataFormat.toNumber(band));
        }
        return band;
    }

    /**
     * Same as getFormated, but appends " nm" when the value lies strictly between 100 and 10000,
     * the same test isNm applies to the first label.
     */
    public String getFormatedRange(int index)
    {
        if (index < 0 || index >= bandNames.size())
            return ("Band " + (index + 1));

        String band = bandNames.get(index);
        if (RtDataFormat.isNumber(band))
        {
            double number = RtDataFormat.toNumber(band);
            if (number > 100 && number < 10000) // for units like nm
            {
                return RtDataFormat.toString(number) + " nm";
            }
            return RtDataFormat.toString(number);
        }
        return band;
    }

    public void set(int i, String bandName)
    {
        bandNames.set(i, bandName);
    }

    /**
     * Builds a new BandCount on each call, so the RgbBands that BandCount caches is not kept from
     * one call to the next.
     */
    public BandCount count()
    {
        return new BandCount(bandNames.size());
    }

    public int size()
    {
        return bandNames.size();
    }

    @Override
    public Iterator<String> iterator()
    {
        return bandNames.iterator();
    }

    public int indexOf(String bandName)
    {
        return bandNames.indexOf(bandName);
    }

    /**
     * Builds a wavelength block with CRLF line ends, one label per line, each followed by a comma
     * except the last.
     */
    public String toEnviHdrString()
    {
        return String.format("Wavelength = {\r\n%s\r\n}", String.join(",\r\n", bandNames));
    }

    public String toWavelength()
    {
        return String.join(";", bandNames);
    }

    @Override
    public String toString()
    {
        return String.format("BandNames(%s)", String.join(", ", bandNames));
    }

    public String[] toArray()
    {
        return bandNames.toArray(new String[bandNames.size()]);
    }

    /**
     * Returns the internal list itself, so changes made through it alter this object.
     */
    public List<String> getList()
    {
        return bandNames;
    }

    /**
     * Parses every label with no isNumber check, unlike getValue; what a non-numeric label becomes
     * depends on RtDataFormat.toNumberFloat.
     */
    public float[] toFloatArray()
    {
        float[] values = new float[bandNames.size()];
        int i = 0;
        for (String name : bandNames)
            values[i++] = RtDataFormat.toNumberFloat(name);
        return values;
    }

    public int[] toBandMap()
    {
        return null; //not implemented
    }

    public int closestIndexOf(String name)
    {
        return closestIndexOf(RtDataFormat.toNumber(name));
    }

    /**
     * Walks the ascending labels until the value falls between prev and cur, then picks the nearer
     * one, with ties going to the higher index. Values at or below the first label give 0, values
     * above the last give the last index, and an empty list gives -1. E.g. with labels 400, 450,
     * 500 and value 430: distPrev is 30 and distCur is 20, so the result is 1.
     */
    private int closestIndexOf(double value)
    {
        double prev = RtDataFormat.toNumber(get(0));
        for (int i = 1; i < bandNames.size(); i++)
        {
            if (value <= prev) return i-1;
            
            double cur = RtDataFormat.toNumber(get(i));
            if (value < cur)
            {
                double distPrev = value - prev;

                double distCur = cur - value;
                return distPrev < distCur ? (i - 1) : i;
            }
            prev = cur;
        }

        return bandNames.size() - 1;
    }

    public Pair<Integer, Integer> getStartStop(float b1, float b2)
    {
        return getStartStop(b1,  b2, toFloatArray());
    }

    /**
     * Start is the last index at or below b1, or 0 if b1 precedes every value; stop is the first
     * index at or above b2. E.g. with 400, 450, 500, 550, b1 420 and b2 480: at i=1, 450 > 420
     * sets start to 0; at i=2, 500 >= 480 returns (0, 2).
     */
    public Pair<Integer, Integer> getStartStop(float b1, float b2, float[] wavelength)
    {
        if (b1 >= 0 && b2 >= 0)
        {
            int start = -1;
            for (int i = 0; i < wavelength.length; i++)
            {
                if (start < 0 && wavelength[i] >= b1)
                {
                    if (i > 0 && wavelength[i] > b1) //closest below start
                    {
                        start = i - 1;
                    }
                    else //closest above start
                    {
                        start = i;
                    }
                }

                if (wavelength[i] >= b2)
                {
                    return Pair.of(start, i);
                }
            }

            // b1 was reached but b2 exceeds every value, so the range runs to the last index.
            if (start >= 0)
                return Pair.of(start, wavelength.length-1);
        }

        // Negative bounds, or both bounds above every value, select the full range.
        return Pair.of(0, wavelength.length-1);
    }

    /**
     * Both results are read from the same array the search used, so they are actual band values
     * rather than b1 and b2.
     */
    public Pair<Float,Float> getStartStopWavelength(float b1, float b2)
    {
        float[] wavelength = toFloatArray();

        Pair<Integer,Integer> startStop = getStartStop(b1, b2, wavelength);

        return Pair.of(wavelength[startStop.getLeft()], wavelength[startStop.getRight()]);
    }

    /**
     * Copies the inclusive index range, so when b1 or b2 falls between two values the bands just
     * outside them are included.
     */
    public BandNames getWithin(float b1, float b2)
    {
        Pair<Integer,Integer> startStop = getStartStop(b1, b2);

        BandNames bandNames = new BandNames();
        for (Integer i = startStop.getLeft(); i <= startStop.getRight(); i++)
        {
            bandNames.add(get(i));
        }

        return bandNames;
    }

    /**
     * The unit suffix is decided by the first label alone, through isNm.
     */
    public String getFormatedRange()
    {
        String first = getFormated(0);
        String last = getFormated(size() - 1);

        String unit = isNm() ? " nm" : "";

        return first + " - " + last + unit;
    }

    /**
     * A numeric first label strictly between 100 and 10000 counts as nanometres: 400 qualifies,
     * 0.4 and 100 don't, and an empty list gives false.
     */
    public boolean isNm()
    {
        if (bandNames.size() > 0)
        {
            String band = bandNames.get(0);
            if (RtDataFormat.isNumber(band))
            {
                double number = RtDataFormat.toNumber(band);
                return number > 100 && number < 10000;
            }
        }

        return false;
    }

    /**
     * Maps both ends to their nearest indexes and copies the inclusive run; if start lies above
     * end, s exceeds e and the result is empty.
     */
    public BandNames getClosestRange(String start, String end)
    {
        int s = closestIndexOf(start);
        int e = closestIndexOf(end);

        List<String> list = new ArrayList<String>();
        for (int i = s; i <= e; i++)
            list.add(get(i));

        return new BandNames(list);
    }

    /**
     * Collects the indexes whose value in nm lies in any of the inclusive ranges, each index at
     * most once thanks to the break. Values below 10 are scaled by 1000, so 1.4 becomes 1400 and
     * falls in 1320 to 1500.
     */
    public List<Integer> getWaterAbsoptionIndexes() {
        List<Integer> indexes = new ArrayList<>();
        int[][] ranges = new int[][] { {960,990}, {1320,1500}, {1780,2050}, {2450, 2500}};

        float[] floatArray = this.toFloatArray();
        for (int i = 0; i < floatArray.length; i++) {
            float value = floatArray[i];

            //## Convert from um to nm to make it easier to understand the ranges to check for
            if (value < 10)
                value *= 1000;

            for (int[] range: ranges) {
                if (value >= range[0] && value <= range[1]) {
                    indexes.add(i);
                    break;
                }
            }
        }
        return indexes;
    }

    public static BandNames fromEvinceLayerNames(String[] layerNames) {
        if (layerNames == null) return null;
        return new BandNames(Arrays.asList(layerNames));
    }

    /**
     * A line with one token is taken whole, otherwise the second whitespace-separated token is
     * used, so "1 450.5" yields "450.5" and a blank line adds an empty label. I/O errors are
     * rethrown unchecked.
     */
    public static BandNames fromBandFile(File bandFile) {
        List<String> bandNames = new ArrayList<>();
        String row;
        try (BufferedReader br = new BufferedReader(new FileReader(bandFile))) {
            while ((row = br.readLine()) != null) {
                String[] splitArr = row.split("\\s+");
                if(splitArr.length ==1) bandNames.add(splitArr[0]);
                else bandNames.add(splitArr[1]);
            }
            return new BandNames(bandNames);

        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Concatenates the band names of each model frame in the first frame stack, in frame order.
     */
    public static BandNames fromModelFrames(RtFrameStackList frameStackList)
    {
        List<String> bandNames = new ArrayList<>();
        for ( RtModelFrame modelFrame : frameStackList.getFrameStack(0).getModelFrames()){
            bandNames.addAll(modelFrame.getBandNames().bandNames );
        }
        return new BandNames(bandNames);
    }

    /**
     * Splits on semicolons and trims each part, reversing toWavelength apart from whitespace.
     */
    public static BandNames fromSemiColonSeparatedWavelengthList(String list) {
        return new BandNames(Arrays.asList(list.split(";")).stream().map(x->x.trim()).collect(Collectors.toList()));
    }

    public static BandNames fromIndex(int length) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < length; i++)
        {
            names.add("" + i);
        }
        return new BandNames(names);
    }

    /**
     * Like the BandCount constructor but in float arithmetic; e.g. 0 to 10 over 3 gives 0, 5 and
     * 10.
     */
    public static BandNames fromRange(float start, float end, int length) {
        List<String> names = new ArrayList<>();
        float step = (end - start) / (length - 1);
        for (int i = 0; i < length; i++)
        {
            names.add(RtDataFormat.toString(start + step * i));
        }
        return new BandNames(names);
    }
}
