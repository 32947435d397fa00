/*
 * Averages, band by band, the raw-file pixels inside a shape. It reads one frame per image row,
 * starting at the shape's top row and going down through its bounding box, and tests each column
 * against a mask built for those bounds. The result can be widened to doubles and drawn in a
 * spectral plot labelled with the header's band names, as main does.
 */
package se.telsatia.breeze.common.util.raw;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import no.uib.cipr.matrix.DenseVector;

import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.segmentation.SampleImageMask;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.map.plot.spectral.DataWrapper;
import se.telsatia.map.plot.spectral.SpectralPlot;

public class FileAverageSpectrum {

    public static float[] perform(RawFile file, Shape shape) {
        return perform(file.file(), file.header(), shape);
    }

    /**
     * Sums are kept in doubles and divided once at the end, so float rounding does not pile up
     * over many pixels.
     */
    public static float[] perform(File file, RawHeader header, Shape shape) {
        double[] sumSpectrum = new double[header.bandCount().value];

        Rectangle bounds = shape.getBounds();
        // The mask is queried by an index that advances row by row across the whole bounding box,
        // so it must cover exactly width times height cells.
        SampleImageMask imageMask = new SampleImageMask(shape, bounds);

        long number = 0;
        try (FrameReader.FrameIterator iterator = new FrameReader(file, header).iterator()) {
            int maskIndex = 0;
            // Frames above the top edge are skipped, so the first frame read is row bounds.y.
            // Try-with-resources closes the iterator even if reading fails.
            iterator.skip(bounds.y);
            for (int i = 0; i < bounds.height; i++) {
                RawFrame frame = iterator.next();
                // maskIndex also advances on pixels outside the mask, which keeps it row-major;
                // for example, in a 10-wide box, row 2 column 3 is index 23.
                for (int x = 0; x < bounds.width; x++, maskIndex++) {
                    if (!imageMask.hasData(maskIndex)) {
                        continue;
                    }
                    // Mask positions are relative to the box while frame columns are absolute,
                    // hence the offset.
                    int column = bounds.x + x;
                    for (int w = 0; w < sumSpectrum.length; w++) {
                        sumSpectrum[w] += frame.getFrameValue(w, column);
                    }
                    ++number;
                }
            }
        }

        // Calculate mean
        float[] spectrum = new float[sumSpectrum.length];
        // If no pixel lies inside the mask, the result stays all zeros rather than NaN.
        if (number > 0) {
            for (int w = 0; w < sumSpectrum.length; w++) {
                spectrum[w] = (float) (sumSpectrum[w] / number);
            }
        }

        return spectrum;
    }

    public static double[] toDouble(float[] spectrum) {
        double[] result = new double[spectrum.length];
        for (int w = 0; w < spectrum.length; w++) {
            result[w] = spectrum[w];
        }
        return result;
    }

    public static void main(String[] args) {
        JFrame frame = new JFrame();

        frame.setTitle("Spectrum preview");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        RawFileImpl rawFile = new RawFileImpl(new File("C:\\Users\\user\\Breeze\\Record\\Nuts_Classification\\Train\\Almonds\\measurement.raw"));

        SpectrumPlot spectrumPlot = new SpectrumPlot(rawFile);
        
        List<DataWrapper> wrappers = new ArrayList<>();
        // A 10 by 10 square at (10,10) reads frames 10 to 19 and columns 10 to 19.
        float[] spectrum = perform(rawFile, new Rectangle(10, 10, 10, 10));
        DataWrapper wrapper = new DataWrapper(new DenseVector(toDouble(spectrum)), "A");
        wrapper.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10));
        wrappers.add(wrapper);
        spectrumPlot.setData(wrappers);

        frame.getContentPane().add(spectrumPlot, BorderLayout.CENTER);
        frame.setSize(1000, 500);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    private static class SpectrumPlot extends SpectralPlot {

        public SpectrumPlot(RawFile rawFile) {
            super();

            setXdesc("Wavelength");
            // Each band name becomes an x-axis label, in band order.
            BandNames bandNames = rawFile.header().bandNames();
            String[] values = new String[bandNames.size()];
            for (int i = 0; i < bandNames.size(); i++) {
                values[i] = bandNames.get(i);
            }
            setValues(values);
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            double[] real = new double[2];
            Screen2Real(real, event.getX(), event.getY());
            // The plot x is rounded to the nearest band index, so 3.6 selects band 4. Positions at
            // or left of zero fall back to the default tooltip.
            if (real[0] > 0) {
                int index = (int) (real[0] + 0.5);
                // The custom tooltip appears only when a curve is found near the pointer, and it
                // shows that band's label.
                DataWrapper wrapper = getWrapperClosestTo(index, real[1]);
                if (wrapper != null) {
                    StringBuilder tooltip = new StringBuilder();
                    tooltip.append("<html><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
                    tooltip.append("<tr><td>").append("Wavelength:").append("</td>");
                    tooltip.append("<td>").append(getValue(index)).append("</td></tr>");
                    tooltip.append("</table></html>");
                    return tooltip.toString();
                }
            }
            return super.getToolTipText(event);

        }

    }

}
