/*
 * A floating window that shows editable text through one text plot zone, forwarding font,
 * rotation, alignment and colour to that zone. It can be created empty, with a font and alignment,
 * from two drag corner points, or from a saved stream. SaveProperty writes "atext", "ftext",
 * "frot", "ffsize" and "align" for the load constructor to read back. An autotext flag marks text
 * that is filled in automatically. Setting text through set turns the flag off, and switching it
 * on asks the parent layout's main window to refresh its description boxes. Text changes skip
 * unchanged strings and run inside beginUpdate/endUpdate.
 */
package se.telsatia.map.plot.axisplot.windows;

import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class FloatTextWindow extends FloatWindow {
    protected PlotZoneText plotZoneText;
    /**
     * Field initialisers run after super(...) returns, so the load constructor sees true unless
     * "atext" is stored.
     */
    private boolean autotext = true;

    /**
     * Creates a new instance of FloatTextWindow
     */
    public FloatTextWindow() {
        // The no-argument and font-only constructors both delegate to the font-and-alignment
        // constructor, with no font and alignment 0.
        this(null);
    }

    /**
     * Creates a new instance of FloatTextWindow
     */
    public FloatTextWindow(Font floatFont) {
        this(floatFont, 0);
    }

    /**
     * Creates a new instance of FloatTextWindow
     */
    public FloatTextWindow(Font floatFont, int alignment) {
        super(true, 0, 0, 0, 0, false);
        setTransparent(true);
        plotZoneText = new PlotZoneText(null, alignment, 0, 0, false);

        // A null font leaves the zone with its own default font.
        if (floatFont != null) {
            plotZoneText.setFont(floatFont, false);
        }

        addPlotZone(plotZoneText, 4);
    }

    /**
     * Creates a new instance of FloatTextWindow.
     */
    public FloatTextWindow(Point startPos, Point endPos, byte shapeType) {
        this(null);

        // Save position, etc
        int origoX = startPos.x < endPos.x ? startPos.x : endPos.x;
        int origoY = startPos.y < endPos.y ? startPos.y : endPos.y;
        int maxX = endPos.x < startPos.x ? startPos.x : endPos.x;
        int maxY = endPos.y < startPos.y ? startPos.y : endPos.y;

        setBackground(new Color(255, 255, 0xe1));
        setBorderColor(Color.black);
        tempOrigoX = origoX;
        tempOrigoY = origoY;
        tempWidth = maxX - origoX;
        tempHeight = maxY - origoY;

        // Shape 3 becomes 4 when one coordinate rises while the other falls, as in the drag above.
        if (shapeType == 3
            && ((startPos.y > endPos.y && startPos.x < endPos.x) || (startPos.y < endPos.y && startPos.x > endPos.x))) {
            shapeType = 4;
        }

        setShapeType(shapeType);
        setProtected(false);
        setTransparent(false);
        // A box drawn by dragging starts with automatic text turned off.
        autotext = false;
    }

    /**
     * Creates a new instance of FloatTextWindow
     */
    public FloatTextWindow(RandomInputStream ris, MapProperty mp) throws IOException {
        super(ris, mp);

        if (mp.hasProperty("atext")) {
            autotext = mp.getLVBoolean();
        }

        // If "ftext" is missing, the zone is given an empty string.
        String text = "";

        if (mp.hasProperty("ftext")) {
            text = mp.getLVStringUTF();
        }

        plotZoneText = new PlotZoneText(null, 0, 0, false);

        if (mp.hasProperty("frot")) {
            plotZoneText.setRotate(mp.getLVBoolean(), false);
        }

        if (mp.hasProperty("ffsize")) {
            // Only the size is stored, so a reloaded font is always bold SansSerif: text saved in
            // a 14-point plain Serif font comes back as 14-point bold SansSerif.
            plotZoneText.setFont(new Font("SansSerif", Font.BOLD, mp.getLVInt()), false);
        }

        if (mp.hasProperty("align")) {
            plotZoneText.setHorizontalAlignment(mp.getLVInt());
        }

        addPlotZone(plotZoneText, 4);
        // The text is applied after the zone is attached, using the no-resize setter.
        plotZoneText.setTextNoResize(text);
    }

    public Font getFloatFont() {
        if (plotZoneText != null) {
            return plotZoneText.getTextFont();
        } else {
            return null;
        }
    }

    @Override
    public String getFloatText() {
        if (plotZoneText != null) {
            return plotZoneText.toString();
        } else {
            return "";
        }
    }

    @Override
    public Color getFontColor() {
        return plotZoneText.getFontColor();
    }

    @Override
    public String getInformation() {
        StringBuilder sb = new StringBuilder(330);
        sb.append("<HTML><BODY><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
        sb.append("<TR><TD>Text:</TD><TD>").append(getFloatText()).append("</TD></TR>");
        sb.append("<TR><TD>X:</TD><TD>").append(getTryOrigoX()).append("</TD></TR>");
        sb.append("<TR><TD>Y</TD><TD>").append(getTryOrigoY()).append("</TD></TR>");
        sb.append("<TR><TD>Width:</TD><TD>").append(getTryWidth()).append("</TD></TR>");
        sb.append("<TR><TD>Heigth</TD><TD>").append(getTryHeight()).append("</TD></TR>");
        sb.append("</TABLE></BODY></HTML>");

        return sb.toString();
    }

    @Override
    public byte getTextAlignment() {
        // The zone's int alignment is narrowed to a byte.
        return (byte)plotZoneText.getHorizontalAlignment();
    }

    @Override
    public byte getTreeType() {
        return 0;
    }

    @Override
    public boolean hasAutoText() {
        return autotext;
    }

    /**
     * Save property to DataTree.
     */
    @Override
    public void SaveProperty(RandomOutputStream ros) throws IOException {
        // Write position, etc
        super.SaveProperty(ros);
        ros.writePropertyBoolean("atext", autotext);
        ros.writePropertyStringUTF("ftext", plotZoneText.toString());
        // Update text, font, etc.
        ros.writePropertyBoolean("frot", plotZoneText.isRotate());
        ros.writePropertyInt("ffsize", plotZoneText.getFontSize());
        ros.writePropertyInt("align", plotZoneText.getHorizontalAlignment());
    }

    @Override
    public byte SendGlobalMessage(byte msgType, byte param) {
        switch (msgType) {
        case 5:
            contentPaint((byte) 7);
            return 1;
        }

        return super.SendGlobalMessage(msgType, param);
    }

    public void set(String key, String value) {
        if (key.equalsIgnoreCase("text")) {
            // Explicit text turns autotext off, so hasAutoText reports false afterwards.
            autotext = false;
            setFloatText(value);
        } else {
            // Any key other than "text" (compared ignoring case) raises a RuntimeException that
            // names the key.
            throw new RuntimeException("No such option: " + key);
        }
    }

    @Override
    public void setAutoText(boolean bool) {
        autotext = bool;

        // Turning autotext on asks the main window of a parent AbstractPlotLayout to refresh all
        // its description boxes. With any other parent, or when turning it off, only the flag
        // changes.
        if (autotext) {
            AbstractPlotLayout pl = null;

            if (getTreeParent() instanceof AbstractPlotLayout) {
                pl = (AbstractPlotLayout)getTreeParent();
            } else {
                return;
            }

            pl.getMainWindow().updateDescriptionTextBox();
        }
    }

    @Override
    public void setCreated(AbstractWindow_GUI awg, boolean enableGUICreation) {
        super.setCreated(awg, enableGUICreation);

        if (!enableGUICreation && (plotZoneText.toString().length() > 0)) {
            plotZoneText.setRelativeSize();
        }
    }

    public void setFloatFont(Font f) {
        plotZoneText.setFont(f, true);
    }

    public void setFloatRotate(boolean rotate) {
        plotZoneText.setRotate(rotate, true);
    }

    public void setFloatText(String text) {
        setFloatText(text, true);
    }

    @Override
    public void setFloatText(String text, boolean relative) {
        if (plotZoneText != null) {
            // With null text the update is skipped only if the zone's string is also null;
            // otherwise equals decides, so setting "abc" over "abc" does nothing.
            boolean identical = (text == null) == (plotZoneText.toString() == null);

            if (text != null) {
                identical = text.equals(plotZoneText.toString());
            }

            if (!identical) {
                // The change is bracketed by beginUpdate and endUpdate with code 7. The relative
                // flag chooses setText over setTextNoResize.
                beginUpdate();

                if (relative) {
                    plotZoneText.setText(text);
                } else {
                    plotZoneText.setTextNoResize(text);
                }

                endUpdate((byte) 7);
            }
        }
    }

    @Override
    public void setFont(String fontName, Double fontType, Double size) {
        // Style and size are truncated to int, so a size of 11.7 becomes 11.
        Font f = new Font(fontName, fontType.intValue(), size.intValue());
        setFloatFont(f);
    }

    public void setFont(String name, String fontType, Double size) {
        int realFontType = Font.PLAIN;

        // "bold" and "italic" match ignoring case; any other value, including a combined "bold
        // italic", gives plain.
        if (fontType.equalsIgnoreCase("bold")) {
            realFontType = Font.BOLD;
        }

        if (fontType.equalsIgnoreCase("italic")) {
            realFontType = Font.ITALIC;
        }

        Font f = new Font(name, realFontType, size.intValue());
        // Applies the font with the same true flag that setFloatFont uses.
        plotZoneText.setFont(f, true);
    }

    @Override
    public void setFontColor(Color color) {
        plotZoneText.setFontColor(color);
    }

    public void setHorizontalAlignment(int align) {
        plotZoneText.setHorizontalAlignment(align);
    }

    public void setRelativeSize() {
        plotZoneText.setRelativeSize();
    }

    @Override
    public void setTextAlignment(byte align) {
        plotZoneText.setHorizontalAlignment(align);
    }

    public void superComponentResized(double origoX, double origoY, boolean sameWidth, boolean sameHeigth) {
        // Calls FloatWindow's componentResized directly, skipping any override in this class or
        // its subclasses.
        super.componentResized(origoX, origoY, sameWidth, sameHeigth);
    }

    @Override
    public String toString() {
        return "Text (" + getFloatText() + ")";
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        // After this, getFloatText and getFloatFont return "" and null.
        plotZoneText = null;
    }

}
