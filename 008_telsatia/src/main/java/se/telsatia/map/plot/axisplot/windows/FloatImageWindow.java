/*
 * A floating window that shows one image through a single image plot zone, attached by each
 * constructor. It can be built empty, from two drag corner points, or from a saved stream that
 * reads back the "fimage" node. SaveProperty writes that node after the superclass properties, in
 * the order the loader reads them. Image changes go through setFloatImage, which skips an
 * unchanged image and wraps a real change in beginUpdate/endUpdate, followed by update code 7.
 */
package se.telsatia.map.plot.axisplot.windows;

import java.awt.Color;
import java.awt.Point;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.resource.ImageResource;
import se.telsatia.map.main.window.AbstractWindow_GUI;

public class FloatImageWindow extends FloatWindow {
    /**
     * Set by each constructor before it is used, and released to null by cleanUpChild.
     */
    protected PlotZoneImage plotZoneImage;

    public FloatImageWindow() {
        // The default window starts transparent with zero origin and size.
        super(true, 0, 0, 0, 0, false);
        setTransparent(true);
        plotZoneImage = new PlotZoneImage(null, 0, 0, 0, false);

        addPlotZone(plotZoneImage, 4);
    }

    /**
     * Creates a new instance of FloatImageWindow
     */
    public FloatImageWindow(Point startPos, Point endPos, byte shapeType) {
        this();
        // Turns the two drag corners into a top-left origin and a size, whatever the drag
        // direction: start (50,10) and end (20,40) give origin (20,10), width 30 and height 30.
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

        // Shape 3 becomes 4 when one coordinate rises while the other falls. The drag above (x
        // falls, y rises) switches to 4, while a drag from (20,10) to (50,40) keeps 3.
        if (shapeType == 3
            && ((startPos.y > endPos.y && startPos.x < endPos.x) || (startPos.y < endPos.y && startPos.x > endPos.x))) {
            shapeType = 4;
        }

        setShapeType(shapeType);
        setProtected(false);
        // The window ends opaque even though this() made it transparent, so the pale yellow
        // background set above is used.
        setTransparent(false);
    }

    /**
     * Creates a new instance of FloatImageWindow
     */
    public FloatImageWindow(RandomInputStream ris, MapProperty mp) throws IOException {
        super(ris, mp);

        // Load image
        ImageResource imgRes = null;

        // Without a stored "fimage" node imgRes stays null, and the zone is given no image.
        if (mp.hasProperty("fimage")) {
            imgRes = (ImageResource)mp.resolveNodeFromName(ris, "fimage");
        }

        plotZoneImage = new PlotZoneImage(null, 0, 0, 0, false);

        addPlotZone(plotZoneImage, 4);
        // The image is applied after the zone is attached, using the no-resize setter rather than
        // the default one that setFloatImage uses.
        plotZoneImage.setImageNoResize(imgRes);
    }

    @Override
    public String getFloatText() {
        return plotZoneImage.toString();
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
    public byte getTreeType() {
        return 15;
    }

    /**
     * Save property to DataTree.
     */
    @Override
    public void SaveProperty(RandomOutputStream ros) throws IOException {
        super.SaveProperty(ros);
        // Written after the superclass properties, matching the load constructor, which reads
        // "fimage" after super(ris, mp).
        ros.writePropertyNode("fimage", plotZoneImage.getImage());
    }

    @Override
    public byte SendGlobalMessage(byte msgType, byte param) {
        switch (msgType) {
        // Message type 5 is handled here by repainting the content with code 7 and returning 1;
        // every other type is passed to FloatWindow.
        case 5:
            contentPaint((byte) 7);
            return 1;
        }

        return super.SendGlobalMessage(msgType, param);
    }

    @Override
    public void setCreated(AbstractWindow_GUI awg, boolean enableGUICreation) {
        super.setCreated(awg, enableGUICreation);

        // The zone recomputes its relative size only when GUI creation is disabled and the zone's
        // string form is not empty.
        if (!enableGUICreation && (plotZoneImage.toString().length() > 0)) {
            plotZoneImage.setRelativeSize();
        }
    }

    public void setFloatImage(ImageResource imgRes) {
        // The one-argument form always uses the resizing setter.
        setFloatImage(imgRes, true);
    }

    public void setFloatImage(ImageResource imgRes, boolean relative) {
        // With a null argument the images count as identical only if the zone also has no image;
        // otherwise equals decides. For example, null over an existing image counts as a change
        // and clears it.
        boolean identical = (imgRes == null) == (plotZoneImage.getImage() == null);

        if (imgRes != null) {
            identical = imgRes.equals(plotZoneImage.getImage());
        }

        if (!identical) {
            // The swap is bracketed by beginUpdate and endUpdate with code 7. The relative flag
            // chooses setImage or setImageNoResize.
            beginUpdate();

            if (relative) {
                plotZoneImage.setImage(imgRes);
            } else {
                plotZoneImage.setImageNoResize(imgRes);
            }

            endUpdate((byte) 7);
        }
    }

    public void setImageAlignment(byte alignment) {
        plotZoneImage.setAlignment(alignment);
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
        // Drops the zone reference after the superclass cleanup has run.
        plotZoneImage = null;
    }

}
