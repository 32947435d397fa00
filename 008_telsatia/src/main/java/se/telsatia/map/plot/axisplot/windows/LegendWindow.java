/*
 * Keeps a legend as a floating window with one centered zone. On each paint, the zone clears the
 * held items and scale, asks the legend interface to refill them through addItem,
 * setContinuesColor, setTitle and setDescr, and then draws either the marker list or a color bar.
 * The interface is either set directly or, after loading from a stream, taken from the stored
 * layer the first time getLegendInterface is called. Title and description each have an auto flag:
 * while it is true the interface's setters overwrite the text, and once a user or script sets it
 * the text survives collection and is written on save.
 */
package se.telsatia.map.plot.axisplot.windows;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.color.ContinuousColorInterface;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.PlotImages;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

/**
 * Legend of a plot. Its values come from a LegendInterface (the color box of a layer), which is
 * asked each time the legend paints: either a list of items (a marker and a text each) or a
 * continuous color scale between a min and a max. The priority tells what the legend shows
 * first: 0 color, 1 shape, 2 layers.
 */
public class LegendWindow extends FloatWindow {

    /**
     * Top and height of the continuous color scale, as parts of the legend's height.
     */
    public double syPercent = 0.15;
    public double shPercent = 0.75;

    /**
     * While this is null and no usable loaded layer exists, collect leaves the lists empty and
     * only the current title is drawn.
     */
    private LegendInterface legendInterface;

    /**
     * Layer of a loaded legend, whose color box becomes the legend interface when first needed.
     */
    private AbstractAxisLayer loadedLayer;

    private byte priority = 0;

    private boolean sort = false;

    private String title = "";

    /**
     * Stays true until setTitleNoAutoText or loading sets the title; it decides whether setTitle
     * may overwrite the title and whether SaveProperty writes it.
     */
    private boolean autoTitle = true;

    private String description = "";

    private boolean autoDescription = true;

    private InnerColumnClass classColumn;

    /**
     * This list runs parallel to itemTexts: the marker at index i belongs to the text at index i.
     * addItem keeps both sizes equal, and collect clears both before each paint.
     */
    private final List<ZoneLeaf> itemLeaves = new ArrayList<>();

    private final List<String> itemTexts = new ArrayList<>();

    /**
     * When non-null at paint time, the color scale is drawn instead of the items; collect resets
     * it to null so that only the interface decides.
     */
    private ContinuousColorInterface continuesColor;

    private double min;

    private double max;

    private final LegendZone legendZone = new LegendZone();

    public LegendWindow(AbstractPlotLayout plot) {
        super(true, 0.85, 0.1, 0.15, 0.8, false);
        init(plot);
    }

    /**
     * A legend drawn at the point, free floating.
     */
    public LegendWindow(AbstractPlotLayout plot, Point point) {
        this(plot);
        // Converts the pixel point to fractions of the plot size: point (200, 50) in an 800 by 500
        // plot gives 0.25 and 0.1. With no plot or a zero size, the position is left unchanged.
        setWindowLayout(ZoneRelativeLayout.FREE);
        if (plot != null && plot.getWidth() > 0 && plot.getHeight() > 0) {
            setRelativePosition((double) point.x / plot.getWidth(), (double) point.y / plot.getHeight());
        }
    }

    /**
     * Reads the same property names that SaveProperty writes, and missing keys fall back to the
     * defaults. A title or description found here clears its auto flag, so collection will not
     * overwrite it.
     */
    public LegendWindow(RandomInputStream ris, MapProperty mp) throws IOException {
        super(ris, mp);
        priority = mp.getPropertyByte("lprio", (byte) 0);
        sort = mp.getPropertyBoolean("lsort", false);
        syPercent = mp.getPropertyDouble("lsy", syPercent);
        shPercent = mp.getPropertyDouble("lsh", shPercent);
        if (mp.hasProperty("ltitle")) {
            title = mp.getLVStringUTF();
            autoTitle = false;
        }
        if (mp.hasProperty("ldescr")) {
            description = mp.getLVStringUTF();
            autoDescription = false;
        }
        // The stored layer is kept but not yet asked for its color box, since getLegendInterface
        // does that on first use; a node that is not an axis layer is ignored.
        DataTreeInterface layer = mp.resolveNodeFromName(ris, "llayer");
        if (layer instanceof AbstractAxisLayer) {
            loadedLayer = (AbstractAxisLayer) layer;
        }
        // init gets no plot here, so background and foreground are not copied from one.
        init(null);
    }

    /**
     * Adds an item: the leaf gives color and shape of the marker.
     */
    public void addItem(ZoneLeaf leaf, String text) {
        itemLeaves.add(leaf);
        itemTexts.add(text);
    }

    public InnerColumnClass getClassColumn() {
        return classColumn;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String getFloatText() {
        return title;
    }

    public LegendInterface getLegendInterface() {
        // Once this succeeds, the loaded layer is no longer consulted. A cleaned layer yields
        // null, and the lookup is tried again on the next call.
        if (legendInterface == null && loadedLayer != null && !loadedLayer.isCleaned()) {
            legendInterface = loadedLayer.getComboBoxLegend((byte) 3);
        }
        return legendInterface;
    }

    public byte getPriority() {
        return priority;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public byte getTreeType() {
        return DataTreeManager.LEGENDWINDOW;
    }

    public boolean isSort() {
        return sort;
    }

    @Override
    public void SaveProperty(RandomOutputStream ros) throws IOException {
        super.SaveProperty(ros);
        ros.writePropertyByte("lprio", priority);
        ros.writePropertyBoolean("lsort", sort);
        ros.writePropertyDouble("lsy", syPercent);
        ros.writePropertyDouble("lsh", shPercent);
        // Only user-set texts are saved, because auto texts are refilled by the interface on the
        // next paint.
        if (!autoTitle) {
            ros.writePropertyStringUTF("ltitle", title);
        }
        if (!autoDescription) {
            ros.writePropertyStringUTF("ldescr", description);
        }
        // This may resolve the loaded layer first; a legend with no resolvable interface saves no
        // llayer node.
        LegendInterface li = getLegendInterface();
        if (li != null) {
            ros.writePropertyNode("llayer", li.getLayer());
        }
    }

    public void setClassColumn(InnerColumnClass classColumn) {
        this.classColumn = classColumn;
    }

    /**
     * Shows a continuous color scale from min to max.
     */
    public void setContinuesColor(ContinuousColorInterface continuesColor, double min, double max) {
        this.continuesColor = continuesColor;
        this.min = min;
        this.max = max;
    }

    /**
     * Text under the title of a continuous scale, e.g. "Value"; kept unless set by the user.
     */
    public void setDescr(String descr) {
        if (autoDescription) {
            description = descr;
        }
    }

    /**
     * Sets the text under the title; the legend interface no longer changes it.
     */
    public void setDescription(String description) {
        this.description = description;
        autoDescription = false;
        contentPaint((byte) 7);
    }

    public void setLegendInterface(LegendInterface legendInterface) {
        this.legendInterface = legendInterface;
        // Dropping the loaded layer stops getLegendInterface from replacing this interface later,
        // so passing null leaves the legend with no source.
        loadedLayer = null;
        contentPaint((byte) 7);
    }

    public void setPriority(byte priority) {
        this.priority = priority;
    }

    /**
     * Script properties: sort, title, description.
     */
    public void setProperties(Properties properties) {
        if (ScriptHelper.hasKey(properties, "sort")) {
            sort = ScriptHelper.getPropertyBool(properties, "sort");
        }
        if (ScriptHelper.hasKey(properties, "title")) {
            // Goes through the setters that clear the auto flags, so script values stick and cause
            // a repaint; a changed sort value alone does not repaint.
            setTitleNoAutoText(ScriptHelper.getProperty(properties, "title"));
        }
        if (ScriptHelper.hasKey(properties, "description")) {
            setDescription(ScriptHelper.getProperty(properties, "description"));
        }
    }

    public void setSort(boolean sort) {
        this.sort = sort;
    }

    /**
     * Title from the legend interface; kept when set by the user.
     */
    public void setTitle(String title) {
        if (autoTitle) {
            this.title = title;
        }
    }

    /**
     * Sets the title; the legend interface no longer changes it.
     */
    public void setTitleNoAutoText(String title) {
        this.title = title;
        autoTitle = false;
        contentPaint((byte) 7);
    }

    @Override
    public String toString() {
        return "Legend";
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        // Releases the references to interface, layer, leaves, class column and color model held
        // by the cleaned window.
        legendInterface = null;
        loadedLayer = null;
        itemLeaves.clear();
        itemTexts.clear();
        classColumn = null;
        continuesColor = null;
    }

    private void init(AbstractPlotLayout plot) {
        setTransparent(true);
        setProtected(false);
        if (plot != null) {
            setBackground(plot.getBackground());
            setForeground(plot.getForeground());
        }
        // This zone fills the window and does all the legend's painting.
        addPlotZone(legendZone, ZoneRelativeLayout.CENTER);
    }

    /**
     * Asks the legend interface for the values to show.
     */
    private void collect() {
        // Clearing first makes each paint show only what the interface adds now, never values left
        // from an earlier paint.
        itemLeaves.clear();
        itemTexts.clear();
        continuesColor = null;
        LegendInterface li = getLegendInterface();
        if (li != null) {
            li.collectLegendValues(this);
        }
    }

    /**
     * Zone that paints the title and the items or the color scale.
     */
    private class LegendZone extends PlotZone {

        LegendZone() {
            super(1.0, 1.0, (byte) 7);
        }

        @Override
        protected void paint(Graphics2D g, byte contentHandle, double screenResolution) {
            collect();
            // collect runs before this check, so the held values are refreshed even when the zone
            // has no area.
            if (width <= 0 || height <= 0) {
                return;
            }
            Color fg = LegendWindow.this.getForeground() != null ? LegendWindow.this.getForeground() : Color.black;
            Font font = LegendWindow.this.getFont() != null ? LegendWindow.this.getFont() : new Font("SansSerif", Font.PLAIN, 11);
            Font titleFont = font.deriveFont(Font.BOLD);
            g.setColor(fg);
            g.setFont(titleFont);
            FontMetrics tm = g.getFontMetrics();
            // y is the title baseline. After a title it moves down by the descent plus a gap;
            // without a title, the first row starts at that baseline.
            int y = origoY + tm.getAscent() + 2;
            if (title != null && title.length() > 0) {
                g.drawString(title, origoX + 4, y);
                y += tm.getDescent() + 2;
            }
            g.setFont(font);
            FontMetrics fm = g.getFontMetrics();
            if (continuesColor != null) {
                paintScale(g, fm, fg, y);
            } else {
                // Rows are at least 12 pixels high so markers stay apart with small fonts.
                int lineHeight = Math.max(fm.getHeight(), 12);
                for (int i = 0; i < itemLeaves.size(); i++) {
                    ZoneLeaf leaf = itemLeaves.get(i);
                    int cy = y + lineHeight / 2 + 2;
                    // Divides 10 by the leaf size, with sizes below 1 treated as 1: size 20 gives
                    // 0.5, and size 0 gives 10.
                    double scale = 10.0 / Math.max(1, leaf.getSize());
                    PlotImages.draw(null, g, leaf, origoX + 10, cy, scale, true);
                    g.setColor(fg);
                    // String.valueOf turns a null text into the word null instead of throwing.
                    g.drawString(String.valueOf(itemTexts.get(i)), origoX + 20, cy + fm.getAscent() / 2 - 1);
                    y += lineHeight;
                    // Stops after a row whose advance passes the zone's lower edge, so long lists
                    // are cut off.
                    if (y > origoY + height) {
                        break;
                    }
                }
            }
        }

        private void paintScale(Graphics2D g, FontMetrics fm, Color fg, int top) {
            if (description != null && description.length() > 0) {
                g.drawString(description, origoX + 4, top + fm.getAscent());
                top += fm.getHeight();
            }
            // The bar starts at the syPercent fraction of the height but never above the text.
            // With height 200 and origoY 0 the top is 30, but if the description ends at 40 the
            // bar starts at 42.
            int barTop = Math.max(top + 2, origoY + (int) (height * syPercent));
            // Any push-down is taken off the height, so the bottom stays at (syPercent +
            // shPercent) of the zone. In the example above, 150 minus 12 gives 138, ending at 180.
            int barHeight = (int) (height * shPercent) - (barTop - origoY - (int) (height * syPercent));
            if (barHeight <= 0) {
                return;
            }
            // The bar is a quarter of the zone width, kept between 6 and 20 pixels.
            int barWidth = Math.max(6, Math.min(20, width / 4));
            int nrColors = Math.max(1, continuesColor.getNoVisibleColors());
            // The highest value is drawn at the top.
            for (int i = 0; i < barHeight; i++) {
                // Maps row i to a color index counted from the bottom. With barHeight 100 and 10
                // colors, row 0 gives 9 and row 99 gives 0; the min call below keeps the index
                // under nrColors.
                int colorIndex = (int) ((double) (barHeight - 1 - i) / barHeight * nrColors);
                g.setColor(continuesColor.getColor(Math.min(nrColors - 1, colorIndex)));
                g.drawLine(origoX + 4, barTop + i, origoX + 4 + barWidth, barTop + i);
            }
            g.setColor(fg);
            g.drawRect(origoX + 4, barTop, barWidth, barHeight);
            int textX = origoX + 8 + barWidth;
            // max is labelled at the bar top and min on the bar's bottom edge, matching the color
            // order.
            g.drawString(NiceDataFormat.toString(max), textX, barTop + fm.getAscent());
            g.drawString(NiceDataFormat.toString(min), textX, barTop + barHeight);
        }
    }
}
