/*
 * Base class for a floating main window that owns a plot layout and a list of description text
 * boxes that annotate points of the plot. Most hooks here are empty or return null and are left
 * for subclasses. The shared parts are persistence, forwarding the background and messages to the
 * plot, and keeping description texts up to date. Saving writes the plot under "apbw", then
 * "dbsize" and the boxes "dbw0" upward, and the load constructor reads them back in that order.
 * Boxes with auto text are refreshed from getInfoAtCords when added, when setCreated runs, or when
 * updateDescriptionTextBox is called.
 */
package se.telsatia.map.plot.axisplot.windows;

import java.awt.Color;
import java.awt.Point;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.ZoneArray;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.layout.AbstractPlotLayout;
import se.telsatia.map.plot.layout.DescriptionTextBox;
import se.telsatia.map.plot.layout.PlotWindowInterface;

public abstract class FloatMainWindow extends FloatWindow {
    /**
     * Receives background changes and posted global messages. It may be null, and both forwarding
     * methods check for that.
     */
    protected AbstractPlotLayout plot;
    /**
     * Created in both constructors. Its element order is the "dbw" index order used when saving.
     */
    private final Vector<DescriptionTextBox> descrBoxVector;

    public boolean supportHandSelectionFeature;

    public boolean supportLayerInteraction;

    /**
     * Creates a new instance of FloatMainWindwo
     */
    public FloatMainWindow(boolean autoContentResize, AbstractPlotLayout plot, double origoX, double origoY, double width, double height, boolean supportHandSelectionFeature) {
        super(autoContentResize, origoX, origoY, width, height, supportHandSelectionFeature);
        this.descrBoxVector = new Vector<>();
        // The field is always set to true; the constructor argument of the same name only reaches
        // the superclass constructor.
        this.supportHandSelectionFeature = true;
        this.supportLayerInteraction = true;
        // plot is assigned before setBackground, so the overridden setBackground forwards the null
        // background to it.
        this.plot = plot;

        setBackground(null);
    }

    /**
     * Creates a new instance of FloatMainWindwo
     */
    public FloatMainWindow(RandomInputStream ris, MapProperty mp) throws IOException {
        super(ris, mp);
        this.descrBoxVector = new Vector<>();
        this.supportHandSelectionFeature = true;
        this.supportLayerInteraction = true;

        // Unlike the description boxes, the plot node is resolved without first checking
        // hasProperty.
        plot = (AbstractPlotLayout)mp.resolveNodeFromName(ris, "apbw");

        if (mp.hasProperty("dbsize")) {
            // The stored count drives the loop, and entries that resolve to null are skipped. With
            // dbsize 3 and an unresolvable "dbw1" the list holds two boxes, which the next save
            // writes as "dbw0" and "dbw1" with dbsize 2.
            int noDesc = mp.getLVInt();

            for (int i = 0; i < noDesc; i++) {
                DescriptionTextBox dtb = (DescriptionTextBox)mp.resolveNodeFromName(ris, "dbw" + i);

                if (dtb != null) {
                    descrBoxVector.addElement(dtb);
                }
            }
        }

        // Re-applies the loaded background so that the overridden setter forwards it to the plot
        // just resolved.
        setBackground(getBackground());
    }

    public void addDescriptionTextBox(DescriptionTextBox dtb) {
        descrBoxVector.addElement(dtb);
        // A new box gets its auto text with useText true, while refreshes of existing boxes pass
        // false.
        updateDescriptionTextBox(dtb, true);

        // The project is marked as changed only when a data tree manager can be reached.
        DataTreeManager dtm = getDataTreeManager();

        if (dtm != null) {
            dtm.setProjectChanged();
        }
    }

    /**
     * Null represents no realization.
     */
    public DataTreeInterface addLayer(AbstractDataMatrix adm) {
        return null;
    }

    /**
     * Null represents no realization.
     */
    public LegendWindow addLegend(Object[] dti) {
        return null;
    }

    /**
     * Null represents no realization.
     */
    public List<LegendWindow> getLegendList() {
        return null;
    }

    /**
     * empty for default realization.
     */
    public void collectLegendInterface(JPopupMenu menu) {
    }

    public abstract CleanUpPanel getSettingsPanel();

    /**
     * Null represents no realization.
     */
    public DescriptionTextBox createDescriptionTextBox(Point destPoint, Point startPoint) {
        // Converts the screen start point to window-local coordinates by subtracting the window
        // origin: start (120,80) with origin (100,50) probes (20,30). With this class's getLeafAt,
        // which returns null, the method returns null.
        ZoneLeaf zl = getLeafAt(new Point((int)(startPoint.x - getTryOrigoX()), (int)(startPoint.y - getTryOrigoY())));

        // The ZoneArray test must come first, because an array is also a non-null leaf. For an
        // array the box takes the first tagged element's layer and primary index, and the array's
        // secondary index for both of the last two arguments. A plain leaf passes primary,
        // secondary, primary.
        if (zl instanceof ZoneArray) {
            ZoneArray za = (ZoneArray)zl;
            int tagPos = za.getFirstTagged();
            int tagIndex = za.getPrimaryIndex(tagPos);
            return new DescriptionTextBox(za.getLayer(tagPos), destPoint.x, destPoint.y, plot.getPlotInit().getDataTreeInterface(), tagIndex, za.getSecondaryIndex(), za.getSecondaryIndex());
        } else if (zl != null) {
            return new DescriptionTextBox(zl.getLayer(), destPoint.x, destPoint.y, plot.getPlotInit().getDataTreeInterface(), zl.getPrimaryIndex(), zl.getSecondaryIndex(),
                zl.getPrimaryIndex());
        }

        return null;
    }

    public void deleteSelectedFields() {
    }

    public String getInfoAtCords(AbstractAxisLayer aal, int primIndex, int secIndex) {
        // Because the default text is empty, auto-text boxes show an empty string rather than
        // "[NONE]" until a subclass supplies text.
        return "";
    }

    /**
     * Null represents no realization.
     */
    public AbstractAxisLayer getLayer(Double doubIndex) {
        return null;
    }

    public AbstractPlotLayout getPlotLayout() {
        return plot;
    }

    /**
     * Null represents no realization.
     */
    public Point getPointAtCoordsAt(double latitude, double longitude) {
        return null;
    }

    public Point getPointAtCordsAt(AbstractAxisLayer aal, Point tempPoint, int primaryIndex, int secondaryIndex) {
        // By default the given point is returned unchanged.
        return tempPoint;
    }

    public String getScript() {
        return getScript(false);
    }

    /**
     * Null represents no realization.
     */
    public String getScript(boolean preview) {
        return null;
    }

    public abstract void getToolbars(Vector<JToolBar> toolBars);

    public boolean handleDirectPrintout() {
        return true;
    }

    /**
     * Null represents no realization.
     */
    public void nodeReplaced(DataTreeEvent dte) {
    }

    public void PostGlobalMessage(byte msgType, byte param) {
        // Posted messages go to the plot layout. SendGlobalMessage below instead answers 0 for
        // every message and does not consult FloatWindow.
        if (plot != null) {
            plot.PostGlobalMessage(msgType, param);
        }
    }

    /**
     * Null represents no realization.
     */
    public void removeArea(FloatWindow fw) {
    }

    public void removeDescriptionTextBox(PlotWindowInterface dtb) {
        descrBoxVector.removeElement(dtb);
    }

    /**
     * Save property to DataTree.
     */
    @Override
    public void SaveProperty(RandomOutputStream ros) throws IOException {
        // The superclass properties are written first; the count is written
        // before the boxes so the loader knows how many "dbw" entries to read.
        super.SaveProperty(ros);
        ros.writePropertyNode("apbw", plot);
        ros.writePropertyInt("dbsize", descrBoxVector.size());

        // Indices run from 0 without gaps, which the loader's "dbw" + i loop relies on.
        for (int i = 0; i < descrBoxVector.size(); i++) {
            ros.writePropertyNode("dbw" + i, descrBoxVector.elementAt(i));
        }
    }

    @Override
    public byte SendGlobalMessage(byte msgType, byte param) {
        return 0;
    }

    @Override
    public void setBackground(Color background) {
        super.setBackground(background);

        // The plot layout's background is kept in step whenever this one is set, including to
        // null.
        if (plot != null) {
            plot.setBackground(background);
        }
    }

    /**
     * Null represents no realization.
     */
    public void setContentReady(boolean doDelete) {
    }

    /**
     * Null represents no realization.
     */
    public void setLayerOrder(AbstractAxisLayer layer, Double[] orgOrder) {
    }

    /**
     * Null represents no realization.
     */
    public void setSelectionColor(String color, Properties colorIndexes) {
    }

    /**
     * Null represents no realization.
     */
    public void setSelectionTool(String commandstring) {
    }

    /**
     * Null represents no realization.
     */
    public void setZooming(byte zoomValue) {
    }

    /**
     * Null represents no realization.
     */
    public void zoomAll() {
    }

    /**
     * Null represents no realization.
     */
    public void setPanview(boolean active) {
    }

    /**
     * Null represents no realization.
     */
    public void setSettingBoxOption(byte index, Object[] values) {
    }

    /**
     * Null represents no realization.
     */
    public Object getSettingBoxSelectedItem(byte index) {
        return null;
    }

    /**
     * Null represents no realization.
     */
    public void setXaxisDateFormat(SimpleDateFormat sdf) {
    }

    /**
     * Updates the auto text of all description text boxes.
     */
    public void updateDescriptionTextBox() {
        // Refreshes every box with useText false; boxes without auto text are left unchanged.
        for (int i = 0; i < descrBoxVector.size(); i++) {
            updateDescriptionTextBox(descrBoxVector.elementAt(i), false);
        }
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();

        if (descrBoxVector != null) {
            // Empties the list after the superclass cleanup; the boxes themselves are only removed
            // from the list.
            descrBoxVector.clear();
        }
    }

    /**
     * Null represents no realization.
     */
    protected ZoneLeaf getLeafAt(Point labelPoint) {
        return null;
    }

    /**
     * Update all description texts.
     */
    @Override
    protected void setCreated(AbstractWindow_GUI awg, boolean isSameValue) {
        // Description texts are refreshed before the superclass setCreated runs.
        updateDescriptionTextBox();
        super.setCreated(awg, isSameValue);
    }

    private void updateDescriptionTextBox(DescriptionTextBox dtb, boolean useText) {
        if (dtb.hasAutoText()) {
            String defauldString = "[NONE]";
            String tempText = getInfoAtCords(dtb.getLayer(), dtb.getPrimaryIndex(), dtb.getSecondayIndex());

            if (tempText != null) {
                // The result of getInfoAtCords replaces the placeholder unless it is null, so
                // "[NONE]" appears only for a null result.
                defauldString = tempText;
            }

            dtb.setFloatText(defauldString, useText);
        }
    }

}
