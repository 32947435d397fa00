/*
 * Loads a stored picture for a sample and turns it into a thumbnail. The picture is either cropped
 * to the sample path's bounds or drawn whole on black. Every pixel that the segmentation mask
 * marks as 0 is then cleared. equalTo always returns false, so these thumbnails never match a
 * descriptor.
 */
package se.telsatia.breeze.frontend.common.swing.table.thumbnail;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.util.List;

import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.view.preview.ThumbnailComboBox;

public class ThumbnailSample extends Thumbnail {
    private final File file;
    private final Sample sample;
    private final boolean useSampleBounds;
    private final Measurement measurement;

    /**
     * Floor for the crop size, so empty path bounds still produce a 1x1 image.
     */
    private static final int MIN_DIM = 1;

    public ThumbnailSample(final File file, final Measurement measurement, final Sample sample) {
        this(file, measurement, sample, true);
    }

    public ThumbnailSample(final File file, final Measurement measurement, final Sample sample,
            final boolean useSampleBounds) {
        super(getIndexWithinGroup(sample));
        this.file = file;
        this.measurement = measurement;
        this.sample = sample;
        this.useSampleBounds = useSampleBounds;

    }

    /**
     * Falls back to 0 when there is no sample or the sample has no measurement.
     */
    private static int getIndexWithinGroup(final Sample sample) {
        if (sample != null) {
            Measurement meas = sample.measurement();
            if (meas != null) {
                return meas.getIndexWithinGroup();
            }
        }
        return 0;
    }

    @Override
    public boolean equalTo(final ThumbnailComboBox.ThumbnailWithDescriptor w) {
        return false;
    }

    @Override
    protected BufferedImage parseImage(final LimitConfiguration limitConfiguration) {
        // A missing picture raises NoMeasurementDataException rather than returning null.
        final BufferedImage image = ThumbnailManager.getInstance(0).getImage(file);
        if (image == null) {
            throw new NoMeasurementDataException();
        }

        BufferedImage img;
        List<Sample> partialSamples;
        int width, height;
        Rectangle bounds = new Rectangle(0, 0, image.getWidth(), image.getHeight());
        if (useSampleBounds) {
            // Without a usable path, the loaded picture is returned as is, uncropped and unmasked.
            if (sample == null || sample.getPath() == null
                    || sample.getPath().getOrCreateGeneralPath() == null) {
                return image;
            }
            bounds = sample.getPath().getOrCreateGeneralPath().getBounds();
            width = Math.max(MIN_DIM, bounds.width);
            height = Math.max(MIN_DIM, bounds.height);

            img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            final Graphics2D graphics = (Graphics2D) img.getGraphics();
            // Shifts the bounds origin to 0,0, with an extra centring term for dimensions raised
            // to MIN_DIM. For a zero width, (0 - 1) / 2 is 0 in integer division, so the offset
            // stays at bounds.x.
            graphics.translate(-bounds.x - (bounds.width - width) / 2,
                    -bounds.y - (bounds.height - height) / 2);
            graphics.drawImage(image, 0, 0, null);
            graphics.dispose();

            partialSamples = List.of(sample);
        } else {
            // An opaque RGB image filled black first, so transparent parts of the source end up
            // black.
            img = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_RGB);
            final Graphics2D graphics = (Graphics2D) img.getGraphics();
            graphics.setColor(Color.black);
            graphics.fillRect(0, 0, bounds.width, bounds.height);
            graphics.drawImage(image, 0, 0, null);
            graphics.dispose();

            // Without sample bounds, the mask covers every sample at the measurement's current
            // level.
            partialSamples = measurement.getSamplesForCurrentLevel();
        }

        // The mask covers the bounds, and segmentations are looked up with the first sample, or
        // null when the list is empty.
        final BufferedImage mask = ThumbnailImage.createImageMask(measurement, partialSamples, bounds,
                measurement.getSegmentationsForCurrentLevel(
                        partialSamples.size() > 0 ? partialSamples.getFirst() : null));
        if (mask == null) {
            return img;
        }

        // The mask is read as one byte per pixel and the image as packed ints, and both are
        // indexed with the same counter.
        final byte[] maskData = ((DataBufferByte) mask.getRaster().getDataBuffer()).getData();
        final int[] imageData = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();

        int maskCount = 0;
        for (int y = 0; y < bounds.height; ++y) {
            for (int x = 0; x < bounds.width; ++x) {
                if (maskData[maskCount] == 0) {
                    // Zeroing the pixel makes it transparent in the ARGB crop and black in the RGB
                    // image.
                    imageData[maskCount] &= 0;
                }
                maskCount += 1;
            }
        }
        return img;
    }

    /**
     * Thrown by parseImage when no picture can be loaded for the file.
     */
    public static class NoMeasurementDataException extends RuntimeException {
        public NoMeasurementDataException() {
            super();
        }
    }
}
