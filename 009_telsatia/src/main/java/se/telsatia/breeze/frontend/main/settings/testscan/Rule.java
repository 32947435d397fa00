/*
 * Draws a fixed-thickness ruler strip beside the live camera view of the test-scan panel, running
 * along its width or height depending on the orientation. On each paint it reads the stream's
 * pixel size, the camera and the recorded raw frames from the owning panel, derives a scale
 * factor, and draws a tick every 25 pixels, labelling some ticks with the pixel position divided
 * by that factor. Until setOrientation is called, painting shows only the background, because the
 * null orientation throws inside the guarded block.
 */
package se.telsatia.breeze.frontend.main.settings.testscan;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.util.List;

import javax.swing.JPanel;

import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.Resolution;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.hardware.Camera;

public class Rule extends JPanel {
    public enum Orientation { Horizontal, Vertical }
    
    private Orientation orientation;
    /**
     * Strip thickness in pixels; ticks grow inward from the edge at size-1.
     */
    private final int size;
    private final TestScanRealTimePanel scanPanel;
    
    public Rule(TestScanRealTimePanel scanPanel) {
        this.scanPanel = scanPanel;
        size = 50;
        setPreferredSize(new Dimension(size, size));
        setMinimumSize(new Dimension(size, size));
    }

    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    @Override
    public void paint(Graphics g) {
        int streamWidth = scanPanel.getCameraStream().getWidth();
        int streamHeight = scanPanel.getCameraStream().getHeight();
        
        g.setColor(BreezeTheme.getInstance().getPanelBackground());
        g.fillRect(0, 0, getWidth(), streamHeight);
        
        try {
            // draw OK to crash if there are no frames
            g.setFont(new Font("SansSerif", Font.PLAIN, 10));
            g.setColor(BreezeTheme.getInstance().getLabelForeground());
            int end = 0;
            int start = 0;
            int tickLength = 0;
            String text = null;
            Camera camera = scanPanel.getCameraStream().camera();
            List<RawFrame> frames = scanPanel.getRawFrames().getFrames();
            Resolution resolution = new Resolution(camera.getFieldOfView(), camera.getWidth());
            // The frame count appears in both lengths, so it cancels: factor equals the stream
            // extent divided by the camera width and by the resolution value.
            double length = resolution.value * frames.size();
            double scannedLength = (double)(orientation.equals(Orientation.Horizontal) ? streamHeight : streamWidth)/ camera.getWidth().value * frames.size();
            double factor = scannedLength/length;
            // Clamped to at least 1. With factor 2.4, ticks whose position is divisible by 2 get
            // labels, so position 50 reads 50/2.4.
            double units = Math.max(1.0, factor);
            int increment = 25;
            if (orientation.equals(Orientation.Horizontal)) {
                start = 0;
                // Rounds up past the stream edge: a width of 610 gives 625, so the loop draws
                // ticks at 25 through 600.
                end = (streamWidth/increment + 1) * increment;
            } else {
                start = 0;
                end = (streamHeight/increment + 1) * increment;
            }
                        
            if (start == 0) {
                // starting point of scale
                text = "0 mm";
                tickLength = 10;
                if (orientation.equals(Orientation.Horizontal)) {
                    g.drawLine(0, size-1, 0, size-tickLength-1);
                    g.drawString(text,  2, size-29);
                } else {
                    g.drawLine(size-1, streamHeight, size-tickLength-1, streamHeight);
                    g.drawString(text,  9, size-41);
                }
                text = null;
                // Moves past zero so the loop does not draw the origin tick a second time.
                start += increment;
            }
            
            for (int i = start; i < end; i+=increment) {
                // With no frames the factor is NaN, which casts to 0, so the modulo throws and the
                // catch leaves only the zero mark drawn.
                if (i % (int)units == 0) {
                    tickLength = 10;
                    text = RtDataFormat.toString(i / units, 3, false);
                } else {
                    tickLength = 7;
                    text = null;
                }
                if (tickLength != 0) {
                    if (orientation.equals(Orientation.Horizontal)) {
                        g.drawLine(i, size-1, i, size-tickLength-1);
                        if (text != null) {
                            g.drawString(text, i-3, size-29);
                        }
                    } else {
                        int y = i;
                        g.drawLine(size-1, y, size-tickLength-1, y);
                        if (text != null) {
                            g.drawString(text, 9, y + 3);
                        }
                    }
                }
            }
            
        } catch (Exception ex) {
        }
    }

}
