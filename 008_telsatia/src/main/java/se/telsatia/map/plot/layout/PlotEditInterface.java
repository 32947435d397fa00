/*
 * Editing contract for floating plot windows on top of PlotWindowInterface: text and auto-text,
 * fill and font colours, shape type, border colour and width, text alignment, and the
 * connector-line flag.
 */
package se.telsatia.map.plot.layout;

import java.awt.Color;

public interface PlotEditInterface extends PlotWindowInterface {
    public abstract String getFloatText();
    public abstract void setBackground(Color b);
    public abstract Color getBackground();
    public abstract void setFontColor(Color c);
    public abstract Color getFontColor();
    public abstract byte getShapeType();
    public abstract void setShapeType(byte shape);

    /**
     * DescriptionTextBox checks this flag when painting and taking screenshots to decide whether
     * to draw connector lines.
     */
    public abstract void setDrawLine(boolean drawLine);

    public abstract boolean isDrawLine();

    public abstract void setBorderColor(Color borderColor);

    public abstract Color getBorderColor();

    public abstract void setBorderWidth(float parseFloat);
    public abstract float getBorderWidth();

    public abstract void setFloatText(String string, boolean autoShorten);
    public abstract boolean hasAutoText();

    public abstract boolean isTransparent();

    public abstract void setAutoText(boolean t);

    public abstract void setTextAlignment(byte align);

    public abstract byte getTextAlignment();
}
