/*
 * Rasterizes a shape into a byte mask covering a given rectangle and can attach one descriptor
 * value to each mask pixel. The constructor fills the shape in white on a grayscale image
 * translated so the rectangle's corner maps to pixel (0,0), and keeps the raw pixel bytes. Pixels
 * are addressed by a flat row-major index, row * width + column. addSampleValues must run before
 * sampleValue, since the value array is only allocated there.
 */
package se.telsatia.breeze.common.realtime.segmentation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;

import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.entry.sample.MergedSample;
import se.telsatia.breeze.entry.sample.Sample;

public class SampleImageMask {
    private final BufferedImage maskImage;
    private final Rectangle bounds;
    private final byte[] maskData;
    private float[] descriptorValues;

    public SampleImageMask(BasicSample sample, Rectangle bounds) {
        this(sample.getOrCreateGeneralPath(), bounds);
    }

    public SampleImageMask(Shape shape, Rectangle bounds) {
        this.bounds = bounds;
        // One byte per pixel, so the mask bytes line up one to one with the flat index; for
        // example width 5, row 2, column 3 is index 13.
        maskImage = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g2d = (Graphics2D)maskImage.getGraphics();
        // Shape coordinates are absolute; translating by the negated origin puts a point at
        // (bounds.x + 3, bounds.y + 2) into pixel (3, 2), and parts outside the rectangle are
        // clipped.
        g2d.translate(-bounds.x, -bounds.y);
        g2d.setColor(Color.white);
        g2d.fill(shape);
        g2d.dispose();
        maskData = ((DataBufferByte)maskImage.getRaster().getDataBuffer()).getData();
    }

    public int getWidth() {
        return maskImage.getWidth();
    }

    public int getHeight() {
        return maskImage.getHeight();
    }

    public boolean hasData(int index) {
        return maskData[index] != 0;
    }

    public void addSampleValues(Sample sample, DescriptorTreeNode descriptorNode) {
        descriptorValues = new float[maskData.length];
        // For a merged sample each component is rasterized on its own and writes its value into
        // its pixels; later components overwrite earlier ones where they overlap, and pixels
        // covered by none stay 0.
        if (sample instanceof MergedSample mergedSample) {
            for (Sample mergedComponent : mergedSample.getSamples()) {
                Shape shape = mergedComponent.getSamplePath().getOrCreateGeneralPath();
                float value = mergedComponent.getDescriptorHolder().getDescriptorValue(descriptorNode);
                BufferedImage singleMaskImage = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_BYTE_GRAY);
                Graphics2D g2d = (Graphics2D)singleMaskImage.getGraphics();
                g2d.translate(-bounds.x, -bounds.y);
                g2d.setColor(Color.white);
                g2d.fill(shape);
                g2d.dispose();
                byte[] data = ((DataBufferByte)singleMaskImage.getRaster().getDataBuffer()).getData();
                for (int i = 0; i < data.length; i++) {
                    if (data[i] != 0) {
                        descriptorValues[i] = value;
                    }
                }
            }
        } else {
            float descriptorValue = sample.getDescriptorHolder().getDescriptorValue(descriptorNode);
            // A single sample gives every pixel the same value, including pixels outside the
            // shape.
            Arrays.fill(descriptorValues, descriptorValue);
        }
    }

    public float sampleValue(int index) {
        return descriptorValues[index];
    }

    public Rectangle getBounds() {
        return bounds;
    }
}
