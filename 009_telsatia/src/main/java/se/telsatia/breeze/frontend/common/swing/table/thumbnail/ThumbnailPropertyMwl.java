/*
 * Renders a multi-wavelength property thumbnail in which each pixel's colour comes from a two-axis
 * blend table. One axis is where the pixel's band value sits inside a wavelength window, and the
 * other is its normalised property value. parseImage builds an inner image per call and closes it
 * after render. The inner image adds the band-factor layer to the layers the parent loads and
 * derives the wavelength window in its constructor. render then walks the bounds row by row,
 * writing byte or packed-int pixels. Band values outside the window become opaque black, and
 * masked or missing pixels are not written.
 */
package se.telsatia.breeze.frontend.common.swing.table.thumbnail;

import java.awt.image.BufferedImage;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.tuple.Pair;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.realtime.descriptor.MwlDescriptor;
import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.image.RtMatrixFloat;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.entry.workflow.PropertyLimit;
import se.telsatia.breeze.frontend.main.play.realtime.LegendPanel;

public class ThumbnailPropertyMwl extends ThumbnailProperty {
    public ThumbnailPropertyMwl(final Measurement item, final Sample sample, final BasicAnalyse analyse,
            final MwlDescriptor.PropertyFactorMwl factor, final int smoothKernel,
            final boolean useSampleBounds, final boolean showBackground) {
        super(item, sample, analyse, null, factor, smoothKernel, useSampleBounds, showBackground);
    }

    @Override
    protected BufferedImage parseImage(final LimitConfiguration limitConfiguration) {
        // The helper is closed as soon as render returns, so only the BufferedImage it produced is
        // handed back to the caller.
        try (final ThumbnailPropertyMwlImage image = new ThumbnailPropertyMwlImage(measurement, sample, analyse,
                (MwlDescriptor.PropertyFactorMwl) factor, cachedColorIndex, smoothKernel, useSampleBounds,
                showBackground)) {
            return image.render(limitConfiguration);
        }
    }

    private class ThumbnailPropertyMwlImage extends ThumbnailPropertyImage {
        private int bandFactorLayer;
        private final double startWavelength, oneDivAbsWavelength, endWavelength;
        private final LegendPanel.MwlColors mwlColors;

        public ThumbnailPropertyMwlImage(final Measurement item, final Sample sample, final BasicAnalyse analyse,
                final MwlDescriptor.PropertyFactorMwl factor, final int[][] colorIndex,
                final int smoothKernel, final boolean useSampleBounds, final boolean showBackground) {
            super(item, sample, analyse, factor, colorIndex, smoothKernel, useSampleBounds, showBackground);
            // Only the first range entry of the factor is used, and its two ends are turned into
            // start and stop wavelengths through the measurement's band names.
            final float[] range = factor.getRange().get(0);
            final Pair<Float, Float> pair = item.getBandNames().getStartStopWavelength(range[0], range[1]);
            startWavelength = pair.getLeft();
            endWavelength = pair.getRight();
            // Reciprocal of the window width, so each pixel maps into 0..1 with a multiply. For
            // example, a window of 500..700 gives 0.005, so a band value of 600 maps to
            // (600-500)*0.005 = 0.5.
            oneDivAbsWavelength = 1D / (endWavelength - startWavelength);

            // The blend table is built from the outer thumbnail's current colour scale and
            // supplies both getBlendCount and the per-pixel rgb arrays used in render.
            this.mwlColors = new LegendPanel.MwlColors(ThumbnailPropertyMwl.this.currentColorScale.create());
        }

        @Override
        protected int[] computeAllLayers() {
            // The band layer is appended to the parent's layer list so its data is loaded together
            // with the property layer.
            final int[] layers = super.computeAllLayers();
            final PropertyFactor bandFactor = ((MwlDescriptor.PropertyFactorMwl) factor).getBandFactor();
            // bandFactorLayer is only assigned here, and render reads it to select the band
            // frames.
            this.bandFactorLayer = getBandLayer(header.bandNames(), analyse, bandFactor);
            // A negative layer means the band was not found. The message names the analyse and
            // factor uid, using "-1" when there is no band factor.
            if (bandFactorLayer < 0) {
                throw new RuntimeException("No such mwl band layer with analyse=" + analyse.getUid() + " and factor="
                        + (bandFactor != null ? bandFactor.getUid() : "-1"));
            }
            return ArrayUtils.add(layers, bandFactorLayer);
        }

        @Override
        protected BufferedImage render(final LimitConfiguration limitConfiguration) {
            // Without a limit configuration the wrapper stays null, and the unsmoothed path falls
            // back to the factor's own min/max for normalisation.
            PropertyLimit wrapper = null;
            if (limitConfiguration != null) {
                wrapper = limitConfiguration.getWrapper(factor);
            }
            float bandValue, normalized;
            final int maskVal = 0;
            // Top index for the wavelength axis, taken from the shared colour index length.
            final int colLen = ThumbnailProperty.cachedColorIndex.length - 1;
            final int mwlLength = mwlColors.getBlendCount();
            // Opaque black (alpha 0xff) used for pixels whose band value lies outside the window.
            final int[] bgColor = { 0, 0, 0, 0xff };
            // A positive kernel takes values and missing flags from a smoothed matrix built with
            // the wrapper. Otherwise each raw prediction is checked against the mask and
            // normalised here.
            if (ThumbnailPropertyMwl.this.smoothKernel > 0) {
                int count = 0;
                // The matrix is addressed relative to the bounds (x, y), while the band frames use
                // absolute coordinates offset by minx and miny.
                final RtMatrixFloat matrix = createSmoothMatrix(wrapper, ThumbnailPropertyMwl.this.smoothKernel);
                for (int y = 0; y < bounds.height; ++y) {
                    final float[] band = predictionData.selectBand(bandFactorLayer).getFrame(y + miny);
                    for (int x = 0; x < bounds.width; ++x) {
                        bandValue = band[x + minx];
                        if (!matrix.isMissing(x, y)) {
                            if (bandValue >= startWavelength && bandValue <= endWavelength) {
                                // The first index comes from the wavelength position and the
                                // second from the smoothed value, so a band of 600 in a 500..700
                                // window selects the middle of the wavelength axis.
                                final int[] rgb = mwlColors.getArray(
                                        BreezeColor.toIndex((bandValue - startWavelength) * oneDivAbsWavelength,
                                                colLen),
                                        BreezeColor.toIndex(matrix.getValue(x, y), mwlLength));
                                // A non-null byteArray means an interleaved byte raster with
                                // channel offsets b1..b3 inside each pixel; otherwise pixels are
                                // packed ints.
                                if (byteArray != null) {
                                    byteArray[count + b1] = (byte) rgb[0];
                                    byteArray[count + b2] = (byte) rgb[1];
                                    byteArray[count + b3] = (byte) rgb[2];
                                } else {
                                    // Packs ARGB, with alpha taken from the fourth entry of the
                                    // blend colour.
                                    intArray[count] = rgb[0] << 16 | rgb[1] << 8 | rgb[2] | rgb[3] << 24;
                                }
                            } else if (byteArray != null) {
                                byteArray[count + b1] = (byte) bgColor[0];
                                byteArray[count + b2] = (byte) bgColor[1];
                                byteArray[count + b3] = (byte) bgColor[2];
                            } else {
                                intArray[count] = bgColor[0] << 16 | bgColor[1] << 8 | bgColor[2] | bgColor[3] << 24;
                            }
                        }
                        // count advances for every pixel, including skipped ones, so the write
                        // position stays aligned with the raster.
                        count += indexStepSize;
                    }
                }
            } else {
                int maskCount = 0, count = 0;
                final MinMax minMax = factor.getMinMax();
                for (int y = 0; y < bounds.height; ++y) {
                    final float[] band = predictionData.selectBand(bandFactorLayer).getFrame(y + miny);
                    final float[] prediction = predictionData.selectBand(factorLayer).getFrame(y + miny);
                    for (int x = 0; x < bounds.width; ++x) {
                        bandValue = band[x + minx];
                        // The mask holds one entry per bounds pixel in row order, and a value of 0
                        // excludes the pixel.
                        if (maskData[maskCount] != maskVal) {
                            if (bandValue >= startWavelength && bandValue <= endWavelength) {
                                if (wrapper != null) {
                                    normalized = wrapper.normalize(prediction[x + minx], 1F);
                                } else {
                                    normalized = minMax.normalise(prediction[x + minx]);
                                }
                                final int[] rgb = mwlColors.getArray(
                                        BreezeColor.toIndex((bandValue - startWavelength) * oneDivAbsWavelength,
                                                colLen),
                                        BreezeColor.toIndex(normalized, mwlLength));
                                if (byteArray != null) {
                                    byteArray[count + b1] = (byte) rgb[0];
                                    byteArray[count + b2] = (byte) rgb[1];
                                    byteArray[count + b3] = (byte) rgb[2];
                                } else {
                                    intArray[count] = rgb[0] << 16 | rgb[1] << 8 | rgb[2] | rgb[3] << 24;
                                }
                            } else if (byteArray != null) {
                                byteArray[count + b1] = (byte) bgColor[0];
                                byteArray[count + b2] = (byte) bgColor[1];
                                byteArray[count + b3] = (byte) bgColor[2];
                            } else {
                                intArray[count] = bgColor[0] << 16 | bgColor[1] << 8 | bgColor[2] | bgColor[3] << 24;
                            }
                        }
                        // Both counters advance even for masked pixels, keeping the mask index and
                        // the raster position in step.
                        count += indexStepSize;
                        maskCount += 1;
                    }
                }
            }

            // The parent's image, whose buffer was filled above through byteArray or intArray.
            return image;
        }
    }
}
