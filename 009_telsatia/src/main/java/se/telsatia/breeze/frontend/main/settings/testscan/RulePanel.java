/*
 * Draws a ruler beside a camera stream view, with a short tick every 25 pixels and a thick,
 * labelled tick every 100 pixels that gives the distance in the sample mover's unit. Lengths and
 * scale come from the attached CameraStreamPanel and its camera, not from the ruler's own size.
 * The orientation decides both which side is measured and which edge the ticks grow from.
 */
package se.telsatia.breeze.frontend.main.settings.testscan;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.Resolution;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.visualization.camerastream.CameraStreamPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;

public class RulePanel extends JPanel
{
    /**
     * Null until an orientation is set, and while it is null every orientation check below takes
     * the vertical path.
     */
    private Orientation _orientation;
    public enum Orientation { Horizontal, Vertical }
    private static final int PANEL_SIZE = 50;

    private final String unit;
    private final BasicStroke normalStroke = new BasicStroke(1, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10);
    private final BasicStroke doubleStroke = new BasicStroke(2, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10);
    private      CameraStreamPanel _streamPanel;

    public RulePanel(CameraStreamPanel streamPanel){
        _streamPanel = streamPanel;
        // Read once, so a later unit change shows only in a newly built ruler.
        unit = HardwareRegistry.getInstance().getSampleMoverUnit();
        setPreferredSize(new Dimension(PANEL_SIZE, PANEL_SIZE));
        setMinimumSize(new Dimension(PANEL_SIZE, PANEL_SIZE));
    }

    public void setStreamPanel(CameraStreamPanel streamPanel){
        _streamPanel = streamPanel;
        repaint();
    }

    public boolean setDefaultOrientation(){
        boolean isVertical = BreezeProperties.getInstance().getVisualisationDirection().equalsIgnoreCase("vertical");
        setOrientation(isVertical ? Orientation.Vertical : Orientation.Horizontal);
        return isVertical;
    }

    public void setOrientation(Orientation orientation){
        _orientation = orientation;
    }

    @Override
    public void paint(Graphics graphics){
        // With no stream panel there is nothing to measure, so only default painting runs.
        if (_streamPanel == null){
            super.paint(graphics);
            return;
        }
        int panelWidth = _streamPanel.getWidth();
        int panelHeight = _streamPanel.getHeight();

        Graphics2D g2d = (Graphics2D) graphics;
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        final BreezeTheme theme = BreezeTheme.getInstance();
        g2d.setColor(theme.getPanelBackground());
        // Uses the stream panel's height, which keeps the strip aligned with the stream beside it.
        g2d.fillRect(0, 0, getWidth(), panelHeight);

        Camera camera = _streamPanel.camera();
        if (camera != null && camera.isConnected()){
            try {
                g2d.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
                g2d.setColor(theme.getLabelForeground());

                long capturedFramesCount = _streamPanel.getCapturedFramesCount();

                Resolution unitsPerPixel = camera.getResolution();
                // Frame count cancels out of these two lines, so pixelsPerUnit is the measured
                // side divided by the camera width and then by the resolution, floored at 1. For
                // example, a 500 px side, a 1000 px camera width and 0.1 units per pixel give 0.5
                // / 0.1 = 5, so the tick at 100 px reads 20.
                double sampleLength = unitsPerPixel.value * Math.max(capturedFramesCount, 1);
                double pixelsPerUnit = Math.max(1.0, ((double)(_orientation == Orientation.Horizontal ? panelHeight : panelWidth) / camera.getWidth().value) * Math.max(capturedFramesCount,1) / sampleLength);

                int start = 0;
                int end = _orientation == Orientation.Horizontal ? panelWidth : panelHeight;

                int doublePos = 100;
                int doubleDist = 100;
                int smallDist = 25;
                if (start == 0)
                {
                    drawTickAndLabel(g2d, 0, 10, "0" + unit);
                    start += smallDist;
                }

                for (int pos = start; pos <= end; pos += smallDist)
                {
                    int tickSize; String label;
                    // doublePos stays at the next multiple of 100, so every fourth step gets the
                    // thick labelled tick. Vertical labels leave out the unit.
                    if (pos>=doublePos){
                        g2d.setStroke(doubleStroke);
                        tickSize = 10;
                        label = RtDataFormat.toString(pos/pixelsPerUnit, 3, false);
                        if (_orientation == Orientation.Horizontal) {
                            label += unit;
                        }
                        doublePos+=doubleDist;
                    }else{
                        g2d.setStroke(normalStroke);
                        tickSize = 7;
                        label = "";
                    }
                    drawTickAndLabel(g2d, pos, tickSize, label);
                }
            }
            catch (Exception e){}
        }
    }
    private void drawTickAndLabel(Graphics2D g2, int pos, int tickSize, String str){
        FontMetrics fm = g2.getFontMetrics();
        int stringWidth = fm.stringWidth(str);
        int stringHeight = fm.getHeight();
        if (_orientation == Orientation.Horizontal){
            g2.drawLine(pos, PANEL_SIZE-1, pos, PANEL_SIZE-tickSize-1);
            if (str !=null) {
                // At 0 the label starts at the tick instead of centring on it, so it is not cut
                // off at the left edge.
                g2.drawString(str, pos == 0 ? pos : pos - (stringWidth / 2), 21);
            }
        }else{
            g2.drawLine(PANEL_SIZE-1, pos, PANEL_SIZE-tickSize-1, pos);
            if (str != null) {
                // At 0 the baseline sits one line height down so the text stays inside the top
                // edge. Elsewhere it is lowered a third of a line to centre on the tick.
                g2.drawString(str, PANEL_SIZE-tickSize-stringWidth-5, pos==0 ? stringHeight : pos+(stringHeight/3));
            }
        }
    }
}
