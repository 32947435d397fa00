package se.telsatia.image.dataimport.hips;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import se.telsatia.map.dataimport.breeze.Interleave;
import se.telsatia.map.dataimport.image.AbstractHeaderDataSource;

/**
 * Datasource for HIPS image files.<br>
 * The header and the image data are read from the same file.
 *
 *
 */
public class HIPSDataSource extends AbstractHeaderDataSource {

    /**
     * The hips header file
     */
    private final File headerFile;

    /**
     * Every layer may have their own wavelength
     */
    private double[] wavelength;

    /**
     * Constructor
     * 
     * @param files
     *            The files for the datasource
     * @param mergeType
     *            The merge type
     * @throws IOException
     *             Io exception reading header
     */
    public HIPSDataSource (File[] files, byte mergeType) throws IOException {
        // The first file serves as both header and image data, so any further files in the array
        // are not read here.
        super(files[0], mergeType);

        String filename = files[0].getAbsolutePath();

        headerFile = new File(filename);

        // Checked before readHeader so a missing file fails with a clear message rather than
        // inside the reader.
        if (!headerFile.exists()) throw new IOException("Cannot locate header file");

        readHeader();

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLayerName(int item) {
        // Wavelength is never assigned in this class, so names fall back to one-based "Layer n"
        // unless a subclass fills it.
        if (wavelength != null) return String.valueOf(wavelength[item]);

        return "Layer " + (item + 1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return "HIPS";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte getTreeType() {
        return 7;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void readHeader() throws IOException {

        BufferedReader br = new BufferedReader(new FileReader(headerFile));
        // The amount of pixels is the number of interest
        // Steer on size of file to be able to distingush
        // between integer and double files
        String line = null;
        int[] aTag = { 0, 0, 0 };
        int tag = 0;
        int nLine = 0;
        int nMaxLines = 100;
        // The first three integer lines are layers, rows and columns
        while (true) {
            line = br.readLine();
            try {
                // A null line at end of file makes parseInt throw NumberFormatException, so a
                // short file ends only through the line limit below.
                aTag[tag] = Integer.parseInt(line);
                tag++;
                if (tag == 3) break;
            } catch (NumberFormatException err) {
                // Not a number, try the next line
            }
            nLine++;
            // Gives up after about 100 non-numeric lines so a file of the wrong type cannot be
            // scanned to the end.
            if (nLine > nMaxLines) throw new IOException("Incorrect file format");
        }
        br.close();

        this.imageStart = 0;
        // Data is read as band sequential starting at byte 0 until the real start is derived
        // below.
        this.interleave = Interleave.BSQ;

        imageWidth = (short) aTag[2];
        imageHeight = (short) aTag[1];
        columns = imageWidth;
        rows = imageHeight;
        // TODO Check if layer or rows should be swapped here
        layerCount = (short) aTag[0];

        // Check compleate file size to get resolution
        long fLen = headerFile.length();
        // Bytes per sample follow from file size over pixel count; for example 10x10x2 over 1700
        // bytes gives 8, so doubles.
        int nPrecision = (int) (fLen / (rows * columns * layerCount));
        if (nPrecision >= 8) {
            fileDataType = 5;
            sampleSize = 8;
        } else if (nPrecision >= 4) {
            fileDataType = 4;
            sampleSize = 4;
        } else if (nPrecision >= 2) {
            fileDataType = 1;
            sampleSize = 2;
        } else {
            fileDataType = 0;
            sampleSize = 1;
        }
        dataType = fileDataType;
        // The header is assumed to fill the front of the file, so data starts at the end minus the
        // sample bytes; 1700 - 1600 gives 100.
        imageStart = fLen - (rows * columns * layerCount * sampleSize);
    }
}
