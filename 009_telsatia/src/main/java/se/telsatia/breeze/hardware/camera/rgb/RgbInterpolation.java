/*
 * Converts RGB images into multi-band byte frames by precomputing a curve of band values for every
 * possible 8-bit red, green and blue combination. The constructor fills a 256x256x256 lookup table
 * once, split into ranges of red values. interpolateImage then reads each pixel's three samples
 * and stores a reference to the matching table entry, producing one frame per image row.
 */
package se.telsatia.breeze.hardware.camera.rgb;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunctionLagrangeForm;

import se.telsatia.breeze.common.frame.ByteFrame;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.map.common.Threader;

public class RgbInterpolation
{
    private final BandCount bandCount;
    /**
     * Indexed [red][green][blue][band] and holds 256^3 arrays of bandCount bytes each, so memory
     * grows linearly with the band count: 16 bands take 16 x 16,777,216 bytes plus per-array
     * overhead.
     */
    private final byte[][][][] matrix;

    public RgbInterpolation(BreezeProgress breezeProgress, BandCount bandCount)
    {
        this.bandCount = bandCount;
        // The whole table is built before the constructor returns, so construction is the
        // expensive step and interpolateImage only does lookups.
        this.matrix = createRGBInterpolationMatrix(bandCount);
    }

    public final List<Frame> interpolateImage(BufferedImage image)
    {
        WritableRaster raster = image.getRaster();
        SampleModel sm = raster.getSampleModel();
        DataBuffer db = raster.getDataBuffer();
        int rows = image.getHeight();
        int cols = image.getWidth();

        List<Frame> frames = new ArrayList<>(rows);

        // Equals the constructor's band count, because every table entry is allocated with
        // bandCount.value bytes.
        BandCount bc = new BandCount(matrix[0][0][0].length);
        PixelWidth pixelWidth = new PixelWidth(cols);

        for (int r = 0; r < rows; r++)
        {
            ByteFrameArray frame = new ByteFrameArray(bc,  pixelWidth, BandNames.fromIndex(bc.value));
            for (int c = 0; c < cols; c++)
            {
                // Samples of bands 0, 1 and 2 are used directly as table indices, so the image
                // needs at least three bands and each sample must lie in 0..255.
                int red = sm.getSample(c, r, 0, db);
                int green = sm.getSample(c, r, 1, db);
                int blue = sm.getSample(c, r, 2, db);

                // The frame keeps the table's own array rather than a copy, so all pixels of the
                // same colour share one array and writing into it would change the table.
                frame.setArray(c, matrix[red][green][blue]);
            }
            frames.add(frame);
        }

        return frames;
    }

    public BandCount getBandCount()
    {
        return this.bandCount;
    }

    /**
     * One row of pixels in which each pixel points at a band array; origframe is indexed
     * [pixel][band].
     */
    public static class ByteFrameArray extends Frame implements Cloneable
    {
        private final byte[][] origframe;

        public ByteFrameArray(BandCount b, PixelWidth w, BandNames bandNames)
        {
            super(b, w, bandNames);
            this.origframe = new byte[w.value][];
        }

        @Override
        public ByteFrame copy()
        {
            throw new RuntimeException("Not implemented");
        }


        public final byte getFrameValueNative(int x, int y)
        {
            return origframe[y][x];
        }

        @Override
        public final float getFrameValue(int x, int y)
        {
            // y selects the pixel set through setArray and x the band; masking with 0xFF turns
            // stored bytes back into 0..255, so (byte) 200 reads as 200 rather than -56.
            return (float) ((origframe[y][x] & 0xFF));
        }

        @Override
        public final void setFrameValue(int x, int y, float value)
        {
            throw new RuntimeException("Not implemented");
        }

        public final void setArray(int x, byte[] array)
        {
            origframe[x] = array;
        }

        @Override
        public DataSize getType()
        {
            return DataSize.BYTE_1;
        }
    }

    private final byte[][][][] createRGBInterpolationMatrix(final BandCount bandCount)
    {
        final byte[][][][] matrix = new byte[256][256][256][bandCount.value];

        final BandCount _bClone = bandCount;

        // Spreads the bands evenly over x = 0..2; with 5 bands the factor is 0.5, giving x = 0,
        // 0.5, 1, 1.5 and 2.
        final double factor = 1.0 / (_bClone.value - 1.0) * 2;

        // execute is given 256, the number of red values, and doOp fills only the red slices from
        // br up to eb.
        new Threader()
        {
            @Override
            protected void doOp(boolean first, int br, int eb)
            {
                for (br = br; br < eb; br++)
                {
                    for (int bg = 0; bg < 256; bg++)
                    {
                        for (int bb = 0; bb < 256; bb++)
                        {
                            // A quadratic through (0, red), (1, green) and (2, blue), so band 0
                            // equals red and the last band equals blue; with an odd band count the
                            // middle band equals green.
                            final PolynomialFunctionLagrangeForm lagrangeForm = new PolynomialFunctionLagrangeForm(
                                    new double[]{0, 1, 2},
                                    new double[]{br, bg, bb});
                            // Replaces the inner array that the 4D allocation already created, so
                            // each entry ends up as a fresh array of bandCount bytes.
                            matrix[br][bg][bb] = new byte[_bClone.value];
                            for (int i = 0; i < _bClone.value; i++)
                            {
                                final double d = lagrangeForm.value(i * factor);
                                // Between sample points the quadratic can overshoot. Red 0, green
                                // 200, blue 255 peaks near 256 at x of about 1.88, and red 255,
                                // green 55, blue 0 dips to about -1, so both ends are clamped.
                                if (d < 0)
                                {
                                    matrix[br][bg][bb][i] = 0;
                                }
                                else if (d > 255)
                                {
                                    matrix[br][bg][bb][i] = (byte) 255;
                                }
                                else
                                {
                                    // The cast truncates the fraction, and values from 128 to 255
                                    // are stored as negative bytes, which getFrameValue undoes
                                    // with its mask.
                                    matrix[br][bg][bb][i] = (byte) d;
                                }
                            }
                        }
                    }
                }

            }

            ;
        }.execute(256);
        return matrix;
    }
}
