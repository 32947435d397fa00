/*
 * A floating text box with left and right arrow zones that step a switchable target. A left-click
 * inside an arrow calls switchLeft or switchRight on the SwitchInterface chosen by the box's type
 * string, and hovering over either arrow shows a hand cursor. Both constructors end with init, so
 * the arrow zones exist before any mouse event reaches them. The type is saved and restored under
 * the "type" key.
 */
package se.telsatia.map.plot.layout;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.io.IOException;

import javax.swing.SwingUtilities;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.plot.axisplot.windows.FloatTextWindow;
import se.telsatia.map.plot.axisplot.windows.PlotZone;

public class SwitchTextBox extends FloatTextWindow {

    private final static Color bgcolor = new Color(0xff, 0xff, 0xe1);
    private PlotZone switchLeft;
    private PlotZone switchRight;
    /**
     * Selects the switch target; only "plotarea" resolves to a target.
     */
    private final String type;

    public SwitchTextBox (final RandomInputStream in, final MapProperty node)
			throws IOException {
        super(in, node);
        type = node.getPropertyStringUTF("type");
        init();
    }

    public SwitchTextBox (String type) {
        super(new Font("SansSerif", Font.BOLD, 16), 0);
        this.type = type;
        setFloatText("[NONE]");
        setBackground(bgcolor);
        setBorderColor(Color.black);
        setWindowLocation(0.0, 0.0);
        setProtected(false);
        setFloatText("Switch");
        init();
    }

    @Override
    public byte getTreeType() {
        return 16;
    }

    @Override
    public void mouseClicked (MouseEvent e) {
        super.mouseClicked(e);
        if (SwingUtilities.isLeftMouseButton(e)) {
            Point where = e.getPoint();
            SwitchInterface s = getSwitchInterface();
            // With no target, the click is ignored.
            if (s == null)
                return;

            // The left arrow is tested first, so a point inside both zones switches left.
            if (switchLeft.isInside(where.x, where.y))
                s.switchLeft();
            else if (switchRight.isInside(where.x, where.y))
                s.switchRight();
        }

    }

    @Override
    public void mouseMoved(MouseEvent e) {
        super.mouseMoved(e);
        Point p = e.getPoint();
        // The cursor changes for both arrows even when no switch target exists.
        if (switchLeft.isInside(p.x, p.y) || switchRight.isInside(p.x, p.y))
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        else
            setCursor(Cursor.getDefaultCursor());
    }

    @Override
    public void SaveProperty (final RandomOutputStream out) throws IOException {
        super.SaveProperty(out);
        out.writePropertyStringUTF("type", type);
    }

    /**
     * A type matching "plotarea", ignoring case, returns the parent layout's Plot_GUI; any other
     * type returns null.
     */
    private SwitchInterface getSwitchInterface() {
        AbstractPlotLayout p = getParentBaseWindow();

        SwitchInterface switches = null;
        if (type.equalsIgnoreCase("plotarea")) {
            switches = p.getPlot_GUI();
        }

        return switches;
    }

    /**
     * Each arrow takes 0.2 of the width and the full height, in slots 2 and 3, and is also added
     * as a tree node.
     */
    private void init() {
        switchLeft = new PlotZoneSwitch (null, 0, 0.2, 1.0, false,
                PlotZoneSwitch.LEFT);
        addPlotZone (switchLeft, 2);
        addTreeNode (switchLeft);


        switchRight = new PlotZoneSwitch (null, 0, 0.2, 1.0, false,
                PlotZoneSwitch.RIGHT);
        addPlotZone (switchRight, 3);
        addTreeNode (switchRight);
    }

}
