/*
 * Base class for tree-shaped graph panels built on AbstractGraphManager: it defines the named cell
 * shapes and styles, and, when the panel is not a solo window, adds right-click menus and hover
 * cursor feedback to the graph control. The constructor adds the listeners and then calls
 * updateGraph, which is a hook like cleanUpChild and createPopupMenu that subclasses override.
 * Shape renderers and selection colours in createStyles are set in static JGraphX registries, so
 * they apply to every graph in the JVM, while cell and edge styles go only into this graph's
 * stylesheet.
 */
package se.telsatia.breeze.frontend.common.graphcollection;

import com.mxgraph.canvas.mxGraphics2DCanvas;
import com.mxgraph.model.mxCell;
import com.mxgraph.swing.util.mxSwingConstants;
import com.mxgraph.util.mxConstants;
import com.mxgraph.view.mxEdgeStyle;
import com.mxgraph.view.mxStylesheet;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.graph.ShapeType;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.graphcollection.AbstractGraphManager;
import se.telsatia.map.graphcollection.shape.mxClassShape;
import se.telsatia.map.graphcollection.shape.mxModelShape;

public abstract class DefaultTreePanel extends AbstractGraphManager implements ShapeType {

    public DefaultTreePanel(boolean isSoloWindow) {
        super(isSoloWindow);

        // Solo windows get no popup or cursor handling; only embedded panels react to the mouse.
        if (!isSoloWindow) {
            graphComponent.getGraphControl().addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                    // Platforms report the popup trigger on either press or release, so both
                    // events go through the same check.
                    mouseReleased(e);
                }

                public void mouseReleased(MouseEvent e) {
                    if (e.isPopupTrigger() && SwingUtilities.isRightMouseButton(e)) {
                        mxCell node = (mxCell) graphComponent.getCellAt(e.getX(), e.getY());
                        // Only cells that hold data-tree or function-tree values get a menu; a
                        // right-click on any other cell or on empty space still consumes the event
                        // below.
                        if (node != null && (node.getValue() instanceof DataTreeInterface
                                || node.getValue() instanceof FunctionTreeNode)) {
                            Object value = node.getValue();
                            // Event coordinates are relative to the graph control, so they are
                            // converted to graphComponent space before they reach createPopupMenu.
                            Point p = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), graphComponent);
                            // The returned menu is ignored here, so an override must show it
                            // itself at the given point.
                            createPopupMenu(p, value);
                        }
                        e.consume();
                    }
                }
            });

            graphComponent.getGraphControl().addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseMoved(MouseEvent mouseEvent) {
                    // Any cell under the pointer, including edges and cells with no tree value,
                    // shows the hand cursor.
                    mxCell node = (mxCell) graphComponent.getCellAt(mouseEvent.getX(), mouseEvent.getY());
                    if (node != null) {
                        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                    } else {
                        setCursor(Cursor.getDefaultCursor());
                    }
                }
            });
        }
        // This runs inside the constructor, so an override executes before the subclass's own
        // field initializers and constructor body.
        updateGraph();
    }

    public void updateGraph() {

    }

    protected void cleanUpChild() {

    }


    protected JPopupMenu createPopupMenu(final Point pt, final Object value) {
        return new JPopupMenu();
    }


    protected void createStyles() {
        // Shape names map to renderer instances in a global table, and several names share one
        // renderer class, for example the three descriptor variants.
        mxGraphics2DCanvas.putShape("class", new mxClassShape());
        mxGraphics2DCanvas.putShape("model", new mxModelShape());
        mxGraphics2DCanvas.putShape("catclass", new mxCatClassShape());
        mxGraphics2DCanvas.putShape("decision", new mxDecisionShape());
        mxGraphics2DCanvas.putShape("evaluate", new mxEvaluateShape());
        mxGraphics2DCanvas.putShape("segmentate", new mxSegmentationShape());
        mxGraphics2DCanvas.putShape("segmentate_bg", new mxSegmentationShape());
        mxGraphics2DCanvas.putShape("segmentate_port", new mxDescriptorShape());
        mxGraphics2DCanvas.putShape("descriptor", new mxDescriptorShape());
        mxGraphics2DCanvas.putShape("descriptor_spatial", new mxDescriptorShape());
        mxGraphics2DCanvas.putShape("descriptor_additional", new mxDescriptorShape());
        mxGraphics2DCanvas.putShape("action", new mxActionShape());
        mxGraphics2DCanvas.putShape("transformation", new mxTransformationShape());
        mxGraphics2DCanvas.putShape("swimlane", new mxFunctionTreeShape());
        mxGraphics2DCanvas.putShape("root", new mxEvaluateShape());
        mxGraphics2DCanvas.putShape("add", new mxAddShape());


        BreezeTheme theme = BreezeTheme.getInstance();
        mxStylesheet stylesheet = graph.getStylesheet();

        // Each row holds the shape name, the fill colour and the stylesheet key that cells use to
        // look up the style. Most keys are the shape name in upper case, but rows 0 to 2 and the
        // last row use their own keys.
        String[][] Styles =
                {
                        {"triangle", "#ed2024", "IMPORT"},
                        {"rectangle", "#ffff00", "DATASET"},
                        {"rectangle", "#3ad23a", "MODELS"},
                        {"model", "#3ad23a", "model".toUpperCase()},
                        {"class", "#ffea75", "class".toUpperCase()},
                        {"catclass", "#FFEABD", "catclass".toUpperCase()},
                        {"decision", "#ed2024", "decision".toUpperCase()},
                        {"evaluate", "#ffff00", "evaluate".toUpperCase()},
                        {"segmentate", "#66ABD2", "segmentate".toUpperCase()},
                        {"segmentate_bg", "#FF6666", "segmentate_bg".toUpperCase()},
                        {"segmentate_port", "#FFEABD", "segmentate_port".toUpperCase()},
                        {"descriptor", AbstractBreezeFunction.ResultType.ModelStatistics.getColorString(), "descriptor".toUpperCase()},
                        {"descriptor_spatial", AbstractBreezeFunction.ResultType.Spatial.getColorString(), "descriptor_spatial".toUpperCase()},
                        {"descriptor_additional", "#99ccff", "descriptor_additional".toUpperCase()},
                        {"action", "#ffea75", "action".toUpperCase()},
                        {"transformation", "#99ffcc", "transformation".toUpperCase()},
                        {"swimlane", RtPerfectSpread.getColorToString(theme.getPanelBackground()), "swimlane".toUpperCase()},
                        {"root", "#A9C2CE", "root".toUpperCase()},
                        {"add", "#E3E2DF", "add".toUpperCase()},
                        {"rectangle", "#eaff75", "ADDEDDATA"}
                };

        for (int i = 0; i < Styles.length; i++) {
            // add standard
            Hashtable<String, Object> style = new Hashtable<String, Object>();
            style.put(mxConstants.STYLE_SHAPE, Styles[i][0]);
            style.put(mxConstants.STYLE_FILLCOLOR, Styles[i][1]);
            style.put(mxConstants.STYLE_STROKECOLOR, "#000000");
            style.put(mxConstants.STYLE_FONTCOLOR, "#000000");
            style.put(mxConstants.STYLE_WHITE_SPACE, "wrap");

            // Rows 0 to 2 get extra attributes by position, so reordering the table moves left
            // alignment, rounded corners or the thicker border onto other styles.
            if (i == 0) {
                style.put(mxConstants.STYLE_ALIGN, mxConstants.ALIGN_LEFT);
            } else if (i == 1) {
                style.put(mxConstants.STYLE_ROUNDED, "1");
            } else if (i == 2) {
                style.put(mxConstants.STYLE_STROKEWIDTH, "2");
            }

            // Swimlanes get a 40-pixel header, resize to fit their children and cannot be folded.
            // Their border takes the panel background colour so that it blends in.
            if (Styles[i][0].equals("swimlane")) {
                style.put(mxConstants.STYLE_STARTSIZE, "40");
                style.put(mxConstants.STYLE_AUTOSIZE, "1");
                style.put(mxConstants.STYLE_SWIMLANE_LINE, "0");
                style.put(mxConstants.STYLE_STROKECOLOR, RtPerfectSpread.getColorToString(theme.getPanelBackground()));
                style.put(mxConstants.STYLE_FOLDABLE, "0");
            }
            // Each key is stored once; a row that repeated a key would replace the earlier style.
            stylesheet.putCellStyle(Styles[i][2], style);
        }
        // Sets the default style for Edges
        Map<String, Object> edge = graph.getStylesheet().getDefaultEdgeStyle();
        // With no end arrow and a block start arrow, the arrowhead is drawn at the source end of
        // each edge.
        edge.put(mxConstants.STYLE_ENDARROW, mxConstants.NONE);
        edge.put(mxConstants.STYLE_EDGE, mxEdgeStyle.ElbowConnector);
        edge.put(mxConstants.STYLE_STARTARROW, mxConstants.ARROW_BLOCK);
        edge.put(mxConstants.STYLE_LABEL_BACKGROUNDCOLOR, "#ffffff");

        String fontColor = RtPerfectSpread.getColorToString(theme.getLabelForeground());
        // Edges and their labels use the theme's label foreground, so they follow the current
        // theme colour.
        edge.put(mxConstants.STYLE_STROKECOLOR, fontColor);
        edge.put(mxConstants.STYLE_FONTCOLOR, fontColor);

        // change mxgraph colors
        Color selectionColor = theme.getLabelForegroundDifuse();
        // These are static fields, so changing them recolours selection and handles in all graph
        // components, not just this one.
        mxSwingConstants.VERTEX_SELECTION_COLOR = selectionColor;
        mxSwingConstants.EDGE_SELECTION_COLOR = selectionColor;
        mxSwingConstants.HANDLE_BORDERCOLOR = selectionColor;
        mxSwingConstants.HANDLE_FILLCOLOR = selectionColor;
    }
}
