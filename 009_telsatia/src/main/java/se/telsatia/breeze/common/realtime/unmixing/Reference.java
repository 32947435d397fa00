/*
 * Holds one end-member spectrum: an array of wavelengths and a one-column matrix of values at
 * those wavelengths, together with a name and a display colour. The static readers choose a parser
 * from the file extension (SLI raster, ASD, MICA, SPECPR or delimited text) and attach the source
 * file to every reference they return. read then rescales wavelengths between the two supported
 * units so they match the workflow's factor. Loaded spectra can be resampled to new wavelengths or
 * passed through processing modules in place.
 */
package se.telsatia.breeze.common.realtime.unmixing;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.common.realtime.descriptor.usgs.SpecprFile;
import se.telsatia.breeze.common.realtime.descriptor.usgs.UsgsMicaFile;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.swing.table.BreezeIntervalClass;
import se.telsatia.map.common.error.Logg;

public class Reference extends BreezeIntervalClass {

    private final String name;
    private final CatClass catClass = new CatClass("", null);
    private boolean customColor;
    private final InformationPanel.InformationList informationList = new InformationPanel.InformationList();
    /**
     * Parallel to matrix: entry k of matrix is the value at wavelength[k].
     */
    protected float[] wavelength;
    protected FloatMatrix matrix;
    private File file;

    public Reference(String name) {
        this.name = name;
        catClass.setColor(Color.black);
    }

    public Reference(File file) {
        this(FileHelper.getFileName(file));
        try {
            List<String> lines = Files.readAllLines(file.toPath());
            parseFiles(lines);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public Reference(String name, List<String> lines) {
        this(name);
        parseFiles(lines);
    }

    public void parseFiles(List<String> lines) {
        int index = getFirstRow(lines);

        String firstString = lines.get(index);
        String d = getDelimiter(firstString);
        List<String> fields;
        List<String> values;

        if (isVerticle(lines)) {
            fields = new ArrayList<>();
            values = new ArrayList<>();

            for (int i = index; i < lines.size(); ++i) {
                String[] fv = lines.get(i).split(d, 2);
                if (fv.length == 2) {
                    fields.add(fv[0]);
                    values.add(fv[1]);
                }
            }
        } else {
            fields = Arrays.asList(firstString.split(d));
            values = Arrays.asList(lines.get(index + 1).split(d));
        }

        wavelength = new float[fields.size() - 1];
        matrix = new FloatMatrix(wavelength.length, 1);

        for (int a = 1; a < fields.size(); ++a) {
            String f = fields.get(a).trim();
            String v = values.get(a).trim();

            wavelength[a - 1] = RtDataFormat.toNumberFloat(f);
            matrix.put(a - 1, RtDataFormat.toNumberFloat(v));
        }
    }

    private static int getFirstRow(List<String> lines) {
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).toLowerCase().startsWith("wavelength")) {
                return i;
            }
        }
        return 0;
    }

    /**
     * A semicolon wins over a tab, and a tab over the comma default.
     */
    public static String getDelimiter(String line) {
        if (line.contains(";")) {
            return ";";
        } else if (line.contains("\t")) {
            return "\t";
        } else {
            return ",";
        }
    }

    private boolean isVerticle(List<String> lines) {
        return lines.size() > 5;
    }

    /**
     * The result has one entry per new wavelength, and this reference is left unchanged.
     */
    public FloatMatrix interpolateTo(float[] newWavelengths, IResampler resampler) {
        return new FloatMatrix(interpolateToArray(newWavelengths, resampler));
    }

    public float[] interpolateToArray(float[] newWavelengths, IResampler resampler) {
        return resampler.tryResample(matrix.data, wavelength, newWavelengths);
    }

    /**
     * Replaces both arrays, so later calls use the new wavelength grid.
     */
    public void interpolate(float[] newWavelengths, IResampler resampler) {
        matrix = interpolateTo(newWavelengths, resampler);
        wavelength = newWavelengths;
    }

    public void transform(List<RtModule> modules) {
        transform(modules, matrix);
    }

    /**
     * Modules run in list order and each one modifies the matrix in place. A null or empty list
     * leaves it as it is.
     */
    public static void transform(List<RtModule> modules, FloatMatrix matrix) {
        if (modules != null && modules.size() > 0) {
            for (int i = 0; i < modules.size(); i++) {
                modules.get(i).apply(matrix, 0);
            }
        }
    }

    public String getName() {
        return name;
    }

    public InformationPanel.InformationList getInformation() {
        return informationList;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Min and Max return the first and last wavelength, which are the extremes only for ascending
     * data.
     */
    public float Min() {
        return wavelength[0];
    }

    public float Max() {
        return wavelength[wavelength.length - 1];
    }

    public CatClass getCatClass() {
        return catClass;
    }

    public Color getColor() {
        return catClass.getColor();
    }

    public void setColor(Color color, boolean custom) {
        this.customColor = custom;
        catClass.setColor(color);
    }

    public boolean isCustomColor() {
        return customColor;
    }

    public void setWavelength(float[] wavelength) {
        this.wavelength = wavelength;
    }

    public float[] getWavelength() {
        return wavelength;
    }

    public void setMatrix(FloatMatrix matrix) {
        this.matrix = matrix;
    }

    public FloatMatrix getMatrix() {
        return matrix;
    }

    public int getLength() {
        return matrix.rows;
    }

    /**
     * Builds paths only, adding ".txt" to each name; the files are not checked for existence.
     */
    public static List<File> readFiles(File refdir, String[] fileNames) {
        List<File> files = new ArrayList<>();
        for (String e : fileNames) {
            files.add(new File(refdir, e + ".txt"));
        }
        return files;
    }

    public static List<Reference> read(List<File> files, Workflow data) {
        List<Reference> all = new ArrayList<>();
        for (File f : files) {
            all.addAll(read(f, data));
        }
        return all;
    }

    public static List<Reference> read(File file, Workflow data) {
        List<Reference> references = readReferences(file, data);

        checkScaling(data, references);

        return references;
    }

    /**
     * Wavelength arrays are changed in place. A maximum of exactly 10, or a factor other than 1 or
     * 1000, leaves them as they are.
     */
    private static void checkScaling(Workflow data, List<Reference> references) {
        double factor = UsgsMicaFile.calculateWavelengthFactor(data);

        for (Reference reference : references) {
            float[] wavelengths = reference.getWavelength();
            if (wavelengths.length == 0) {
                continue;
            }

            double maxValue = findMaxValue(wavelengths);

            if (maxValue < 10 && factor == 1000 || maxValue > 10 && factor == 1) {
                // For example, with a factor of 1000 and a maximum of 2.5, values are multiplied
                // by 1000; with a factor of 1 and a maximum of 2500 they are multiplied by 1/1000.
                double newFactor = maxValue > 10 ? 1.0 / 1000 : factor;
                for (int i = 0; i < wavelengths.length; i++) {
                    wavelengths[i] = (float) (wavelengths[i] * newFactor);
                }
            }
        }
    }

    private static double findMaxValue(float[] values) {
        double value = Double.NEGATIVE_INFINITY;
        for (float f : values) {
            if (f > value) {
                value = f;
            }
        }
        return value;
    }

    /**
     * Extensions are compared case-insensitively, and a file with no extension is read as SPECPR.
     * Any other extension is treated as text: the column_N layout is tried first, then the ENVI
     * ASCII plot layout, and otherwise one reference is built from the whole file. A failure while
     * reading text is rethrown with the file path.
     */
    public static List<Reference> readReferences(File file, Workflow data) {
        String ext = FileHelper.getFileExtension(file);
        ArrayList<Reference> references = new ArrayList<>();

        if (ext.equalsIgnoreCase("sli")) {
            references.addAll(readSli(file));
        } else if (ext.equalsIgnoreCase("asd")) {
            ASDFileParser p = new ASDFileParser(file);
            references.add(p.getReference());
        } else if (ext.equalsIgnoreCase("mcf")) {
            UsgsMicaFile usgsMicaFile = new UsgsMicaFile(file, data);
            references.addAll(usgsMicaFile.getReferences());
        } else if (ext.equalsIgnoreCase("") || ext.equalsIgnoreCase("specpr")) {
            SpecprFile specprFile = new SpecprFile(file, data);
            references.addAll(specprFile.getReferences());
        } else {
            try {

                List<String> lines = Files.readAllLines(file.toPath());
                if (lines.size() > 0) {
                    if (Reference.isMultipleColumns(lines)) {
                        readMultipleColumns(lines, references);
                    } else if (Reference.isMultiple(lines.get(0))) {
                        Reference.readMultiple(lines, references);
                    } else {
                        Reference reference = new Reference(FileHelper.getFileName(file), lines);
                        references.add(reference);
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException("Not a valid end member file:\n\n" + file.getAbsolutePath(), e);
            }
        }

        for (Reference reference : references) {
            reference.setFile(file);
        }

        return references;
    }

    private void setFile(File f) {
        this.file = f;
    }

    public File getFile() {
        return file;
    }

    /**
     * Each frame of the raster file is one spectrum: its values are row 0 across the frame's
     * columns, and its name is the spectrum name at the same index. Every reference gets the same
     * wavelength array instance, which is not copied.
     */
    private static List<Reference> readSli(File file) {
        ArrayList<Reference> list = new ArrayList<>();

        RawFileImpl b = new RawFileImpl(file);
        RawHeader header = b.header();

        BandNames bandNames = header.spectraNames();
        List<?> frames = b.readFrames();

        float[] wavelength = header.bandNames().toFloatArray();

        for (int a = 0; a < frames.size(); ++a) {
            Reference i = new Reference(bandNames.get(a));
            i.setColor(RtPerfectSpread.generateColor(a), false);

            RawFrame frame = (RawFrame) frames.get(a);
            FloatMatrix matrix = new FloatMatrix(frame.getColumns().value);

            for (int k = 0; k < matrix.rows; ++k) {
                matrix.put(k, frame.getFrameValue(0, k));
            }

            i.setMatrix(matrix);
            i.setWavelength(wavelength);

            list.add(i);
        }

        return list;
    }

    /**
     * An empty file gives a null first line, and the resulting exception is caught, logged, and
     * reported as false.
     */
    public static boolean isMultiple(File file) throws IOException {
        if (file.isFile() && file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line = reader.readLine();
                return isMultiple(line);
            } catch (Exception e) {
                Logg.error("Error checking multiple file", e);
                return false;
            }
        }
        return false;
    }

    public static boolean isMultiple(String line) {
        return line.startsWith("ENVI ASCII Plot File");
    }

    /**
     * True only when every comma-separated header cell reads column_1, column_2 and so on in
     * order, ignoring case and surrounding spaces.
     */
    public static boolean isMultipleColumns(List<String> lines) {
        if (lines.size() > 0) {
            String[] columns = lines.get(0).split(",");
            for (int i = 0; i < columns.length; ++i) {
                if (!columns[i].trim().equalsIgnoreCase("column_" + (i + 1))) {
                    return false;
                }
            }
            return columns.length > 0;
        }
        return false;
    }

    public static void readMultiple(List<String> lines, ArrayList<Reference> references) {
        int index;
        for (index = 2; index < lines.size(); ++index) {
            String line = lines.get(index);
            if (!line.startsWith("Column")) {
                break;
            }
            String[] columns = line.split(":", 2);

            if (columns.length > 1) {
                String column = columns[1].trim();
                Reference reference = new Reference(column);
                // Colour indices start after the number of references already in the list, plus
                // one.
                reference.setColor(RtPerfectSpread.generateColor(references.size() + 1), false);
                references.add(reference);
            }
        }

        if (references.size() > 0) {
            ArrayList<float[]> data = new ArrayList<>();
            String delimiter = getDelimiterMultiple(lines.get(index), references.size());

            for (; index < lines.size(); ++index) {
                String line = lines.get(index);

                String[] strArr = line.trim().split(delimiter);

                if (strArr.length >= references.size()) {
                    float[] values = new float[strArr.length];
                    for (int i = 0; i < strArr.length; ++i) {
                        String s = strArr[i].trim();
                        values[i] = RtDataFormat.toNumberFloat(s);
                    }
                    data.add(values);
                }
            }

            for (int j = 0; j < references.size(); ++j) {
                Reference reference = references.get(j);
                reference.wavelength = new float[data.size()];
                reference.matrix = new FloatMatrix(data.size(), 1);

                for (int k = 0; k < data.size(); ++k) {
                    float[] values = data.get(k);
                    reference.wavelength[k] = values[0];
                    reference.matrix.put(k, 0, values[j + 1]);
                }
            }
        }
    }

    public static void readMultipleColumns(List<String> lines, ArrayList<Reference> references) {
        if (lines != null && lines.size() > 2) {
            String[] columns = lines.get(1).split(",");
            for (int i = 0; i < columns.length; ++i) {
                if (columns[i].trim().toLowerCase().startsWith("wavelength") && i + 1 < columns.length) {
                    String columnName = columns[i + 1].trim();
                    Reference reference = new Reference(columnName);
                    reference.setColor(RtPerfectSpread.generateColor(references.size() + 1), false);
                    references.add(reference);

                    // Initialize lists to store the x and y values
                    ArrayList<Float> xList = new ArrayList<>();
                    ArrayList<Float> yList = new ArrayList<>();

                    // Collect values from the lines
                    for (int a = 2; a < lines.size(); ++a) {  // Start from the third line
                        String line = lines.get(a);
                        String[] s = line.trim().split(",");
                        if (s.length <= i + 1) {
                            break;
                        }

                        String xString = s[i].trim();
                        String yString = s[i + 1].trim();
                        if (xString.isEmpty() || yString.isEmpty()) {
                            break;
                        }

                        try {
                            float x = RtDataFormat.toNumberFloat(xString);
                            float y = RtDataFormat.toNumberFloat(yString);
                            // Rows with a negative value are skipped rather than ending the
                            // column.
                            if (y < 0) {
                                continue;
                            }
                            xList.add(x);
                            yList.add(y);
                        } catch (NumberFormatException e) {
                            // Handle number format exception
                            System.err.println("Invalid number format at line " + a + ": " + line);
                            break;
                        }
                    }

                    // Convert Lists to Arrays
                    float[] data1 = new float[xList.size()];
                    reference.matrix = new FloatMatrix(yList.size(), 1);
                    for (int j = 0; j < xList.size(); ++j) {
                        data1[j] = xList.get(j);
                        reference.matrix.put(j, 0, yList.get(j));
                    }

                    reference.wavelength = data1;
                }
            }
        }
    }

    /**
     * Semicolons are used when there are at least count − 1 of them, for example two for three
     * references. Otherwise the regex splits on runs of spaces.
     */
    private static String getDelimiterMultiple(String s, int count) {
        int nrSemicolons = StringHelper.countCharInLine(s, ';');
        if (nrSemicolons > 0 && nrSemicolons >= count - 1) {
            return ";";
        } else {
            return "\\ +";
        }
    }
}
