/*
 * Builds a false-colour thumbnail from three property analyses, one per colour channel. parseImage
 * refreshes the category classes from the analyses and renders three property images, each with a
 * single-channel colour index. It then copies the green and red channels of two of those images
 * into the blue image's buffer and returns that image. equalTo matches only quantification
 * descriptors with the same analyse, first factor and smoothing kernel.
 */
package se.telsatia.breeze.frontend.common.swing.table.thumbnail;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.function.RgbDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.PropertyFactorParameter;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.frontend.common.view.preview.ThumbnailComboBox;
import se.telsatia.map.common.error.ErrorHandler;

public class ThumbnailRgb extends Thumbnail {
    protected final Measurement measurement;
    protected final Sample sample;
    protected final int smoothKernel;
    protected VisualisationNode.ColorScale currentColorScale;
    private final AbstractBreezeFunction function;
    private final PropertyFactorParameter.NodePropertyAnalyse[] propertyAnalyses;
    /**
     * Indexed in the same order as propertyAnalyses and used only for the missing-property
     * message.
     */
    private final String[] colors = new String[] { "red", "green", "blue" };
    private final CategoryFactor factor;
    private final boolean useSampleBounds;
    private final boolean showBackground;

    /**
     * Single-channel colour indexes are built once when the class loads and shared by every
     * instance.
     */
    protected static int[][] cachedColorRed = new VisualisationNode.ColorScale("red").create().createColorIndex(true);
    protected static int[][] cachedColorGreen = new VisualisationNode.ColorScale("green").create()
            .createColorIndex(true);
    protected static int[][] cachedColorBlue = new VisualisationNode.ColorScale("blue").create().createColorIndex(true);
    protected static VisualisationNode.ColorScale cachedColorScale;

    public ThumbnailRgb(final Measurement item, final Sample sample, final AbstractBreezeFunction function,
            final int smoothKernel, final boolean useSampleBounds, final boolean showBackground) {
        super(item.getIndexWithinGroup());
        this.measurement = item;
        this.sample = sample;
        this.function = function;
        this.smoothKernel = smoothKernel;
        this.useSampleBounds = useSampleBounds;
        this.showBackground = showBackground;
        // The function is cast to RgbDescriptor here, so any other function type fails at
        // construction.
        this.propertyAnalyses = ((RgbDescriptor) function).getPropertyAnalyses();

        // Its classes are rebuilt from the analyses on every parseImage.
        this.factor = new CategoryFactor("Property", "id");
    }

    @Override
    public CategoryFactor getFactor() {
        return factor;
    }

    @Override
    public boolean equalTo(final ThumbnailComboBox.ThumbnailWithDescriptor w) {
        final DescriptorTreeNode testNode = w.getNode();
        if (testNode.getFunction() instanceof final ThumbnailDescriptor.ThumbnailQuantificationDescriptor q) {
            return testNode.equalAnalyseAndFactor(function.getAnalyseUid(), function.getFactorUid(0),
                    w.getAdditionalFactor()) && q.getSmooth() == smoothKernel;
        }
        return false;
    }

    @Override
    protected BufferedImage parseImage(final LimitConfiguration limitConfiguration) {
        // Clearing first keeps repeated parses from piling up duplicate classes.
        factor.getClasses().clear();
        for (int i = 0; i < propertyAnalyses.length; ++i) {
            // Any slot without an analysis or factor stops the render with a message naming that
            // slot's colour, before any image is created.
            if (propertyAnalyses[i] == null || propertyAnalyses[i].factor() == null) {
                throw new ErrorHandler.InformationMessageException("Missing property for " + colors[i]);
            }
            factor.addClass(propertyAnalyses[i].toString());
        }
        try (final ThumbnailProperty.ThumbnailPropertyImage imageRed = new ThumbnailProperty.ThumbnailPropertyImage(
                measurement, sample, propertyAnalyses[0].analyse(), propertyAnalyses[0].factor(), cachedColorRed,
                smoothKernel, useSampleBounds, showBackground);
                final ThumbnailProperty.ThumbnailPropertyImage imageGreen = new ThumbnailProperty.ThumbnailPropertyImage(
                        measurement, sample, propertyAnalyses[1].analyse(), propertyAnalyses[1].factor(),
                        cachedColorGreen, smoothKernel, useSampleBounds, showBackground);
                final ThumbnailProperty.ThumbnailPropertyImage imageBlue = new ThumbnailProperty.ThumbnailPropertyImage(
                        measurement, sample, propertyAnalyses[2].analyse(), propertyAnalyses[2].factor(),
                        cachedColorBlue, smoothKernel, useSampleBounds, showBackground);) {
            final BufferedImage red = imageRed.render(limitConfiguration);
            final BufferedImage g = imageGreen.render(limitConfiguration);
            final BufferedImage b = imageBlue.render(limitConfiguration);

            // The blue image doubles as the output, and the type of its buffer decides how the
            // channels are merged.
            final DataBuffer bufferB = b.getRaster().getDataBuffer();
            if (bufferB instanceof final DataBufferByte byteBuffer) {
                final byte[] byteFull = byteBuffer.getData();
                final byte[] byteG = ((DataBufferByte) g.getRaster().getDataBuffer()).getData();
                final byte[] byteR = ((DataBufferByte) red.getRaster().getDataBuffer()).getData();
                // Steps three bytes per pixel. Offset 0 keeps the blue image's own byte, while
                // offsets 1 and 2 are taken from the green and red images at the same position.
                for (int i = 0; i < byteR.length; i += 3) {
                    byteFull[i + 1] = byteG[i + 1];
                    byteFull[i + 2] = byteR[i + 2];
                }
            } else if (bufferB instanceof final DataBufferInt intBuffer) {
                final int[] intFull = intBuffer.getData();
                final int[] intG = ((DataBufferInt) g.getRaster().getDataBuffer()).getData();
                final int[] intR = ((DataBufferInt) red.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < intR.length; ++i) {
                    // Alpha and blue come from the blue image, bits 8-15 from green and bits 16-23
                    // from red. For example, 0xFF0000A0, 0xFF00B000 and 0xFFC00000 combine to
                    // 0xFFC0B0A0.
                    final int alpha = (intFull[i] >> 24) & 0xFF;
                    final int bl = intFull[i] & 0xFF;
                    final int gr = (intG[i] >> 8) & 0xFF;
                    final int re = (intR[i] >> 16) & 0xFF;
                    intFull[i] = alpha << 24 | re << 16 | gr << 8 | bl;
                }
            }
            // Both loops index all three buffers with the same offsets, so the three renders must
            // share size and buffer type.
            return b;
        }
    }
}
