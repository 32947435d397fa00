/*
 * Loads a reference stray light matrix from a text file and, with the longer constructor, rescales
 * it into an RtFrame matched to the detector width and integration time. apply and applyWhite
 * subtract that rescaled frame from measured matrices; both need the longer constructor, since the
 * one-argument one leaves actualStrayLight and maxSignal null. addStraylightToElement writes only
 * the reference data into an XML element.
 */
package se.telsatia.breeze.common.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.jblas.FloatMatrix;
import org.w3c.dom.Element;

import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertiesHelper;

/**
 * The stray light manager, which loads a reference stray light function and scales it to the actual integration time.
 */
public class StrayLightManager
{

    // the reference (expected) stray light function..
    private final float[][] refStrayLight;
    private RtFrame actualStrayLight; // .. the actual (adjusted) stray light function to use for predictions.
    /**
     * Integration time the reference matrix belongs to, read from the file's first line.
     */
    private IntegrationTime refItegrationTime;
    private IntegrationTime actualIntegrationTime;
    /**
     * Set only by the longer constructor; apply reads its max pixel value.
     */
    private MaxSignal maxSignal;

    public StrayLightManager(String refFilepath)
    {
        try
        {
            // One value per line: reference integration time, column count, row count, then
            // rows*cols values row by row; too few lines throw IndexOutOfBoundsException.
            List<String> lines = Files.readAllLines((new File(refFilepath)).toPath());
            int l = 0;

            // toNumberInt truncates a decimal line and turns unparseable text into 0.
            this.refItegrationTime = new IntegrationTime(RtDataFormat.toNumberInt(lines.get(l++)));

            int nCols = RtDataFormat.toNumberInt(lines.get(l++));
            int nRows = RtDataFormat.toNumberInt(lines.get(l++));

            this.refStrayLight = new float[nRows][nCols];
            for (int row = 0; row < nRows; row++)
                for (int col = 0; col < nCols; col++)
                {
                    this.refStrayLight[row][col] = RtDataFormat.toNumberFloat(lines.get(l++));
                }
        }
        catch (IOException e)
        {
            // Read failures are rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    public StrayLightManager(String refFilepath, PixelWidth width, BandCount spatialDimension, IntegrationTime actualIntegrationTime, MaxSignal maxSignal, int nDivTimes)
    {
        this(refFilepath);
        this.maxSignal = maxSignal;

        this.actualStrayLight = new RtFrame(spatialDimension, width, spatialDimension.indexBands(), nDivTimes);

        //
        // Calculate the actual stray light profile matrix from the reference
        // stray light profile matrix (loaded from file), that scales it
        // accordingly with the actual integration time.

        if (actualIntegrationTime.value == 0.0f)
            actualIntegrationTime = new IntegrationTime(refItegrationTime.value);

        // A zero actual time was replaced just above by the reference time, making the quota below
        // 1.
        this.actualIntegrationTime = actualIntegrationTime;

        // Example: reference 10 and actual 20 give a quota of 2, doubling every stray light value.
        float integrationTimeQuota = actualIntegrationTime.value / refItegrationTime.value;
        // Maps target columns onto reference columns: 400 reference columns and width 200 give
        // factor 2, so column 3 reads reference column 6; a wider target repeats reference
        // columns.
        float refFrameCompressionFactor = (float) refStrayLight[0].length / width.value;

        // Rows are taken from the reference as they are; only columns are resampled.
        for (int row = 0; row < refStrayLight.length; row++)
        {
            for (int col = 0; col < width.value; col++)
            {
                int refCol = (int) (col * refFrameCompressionFactor);
                float refValue = refStrayLight[row][refCol];
                actualStrayLight.setFrameValue(row, col, (refValue * integrationTimeQuota));
            }
        }
    }

    // Getters:

    public float[][] getMatrix()
    {
        // Returns the stored array itself, so changes made by callers reach this manager.
        return refStrayLight;
    }

    public IntegrationTime getRefIntegrationTime()
    {
        return refItegrationTime;
    }

    public IntegrationTime getActualIntegrationTime()
    {
        return actualIntegrationTime;
    }

    public RtFrame getStrayLight()
    {
        return this.actualStrayLight;
    }

    public void apply(FloatMatrix m, int indexStrayLight)
    {
        float[] frameMatrix = actualStrayLight.getMatrix(indexStrayLight).data;

        // Pixels at or above this value are left as they are, so saturated readings keep their
        // value.
        float max = maxSignal.maxPixelValue();

        float[] matrixData = m.data;
        for (int i = 0; i < matrixData.length; ++i)
        {
            float value = matrixData[i];
            if (value < max)
            {
                // Subtraction goes by flat index, so m must match the chosen frame in size and
                // element order; results are clamped at 0.
                matrixData[i] = Math.max(0, value - frameMatrix[i]);
            }
        }
    }

    public void applyWhite(FloatMatrix matrix)
    {
        for (int row = 0; row < actualStrayLight.rows.value; ++row)
        {
            for (int col = 0; col < actualStrayLight.columns.value; ++col)
            {
                // Unlike apply there is no clamping and no saturation check; every cell in the
                // frame's rows and columns is reduced.
                matrix.put(row, col, matrix.get(row, col) - actualStrayLight.getFrameValue(row, col));
            }
        }
    }

    public static void addStraylightToElement(String strayLightPath, Element modelElement)
    {
        StrayLightManager strayLightManager = new StrayLightManager(strayLightPath);
        // Only the one-argument constructor runs, so the written values carry no integration-time
        // scaling.
        Element strayElement = XmlParserHelper.addElement(modelElement, "strayLightValues", XmlPropertiesHelper.createArrayString(strayLightManager.getMatrix()));

        XmlParserHelper.setAttribute(strayElement, "refIntegrationTime", strayLightManager.getRefIntegrationTime().value);
    }
}
