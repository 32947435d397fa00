/*
 * Provides a Swing panel that wraps a JGraphX graph, leaving subclasses to fill it through
 * updateGraph. The constructor first registers custom shapes and named cell styles on the graph.
 * It then builds the graph component, whose control asks getToolTipTextForCell for tooltips, and
 * shows it alone in preview mode or beside an outline in a split pane otherwise. Subclasses pick a
 * layout by name through setLayoutType, and createLayout builds a fresh layout bound to the
 * component's graph on each call.
 */
package se.telsatia.map.graphcollection;

import com.mxgraph.canvas.mxGraphics2DCanvas;
import com.mxgraph.layout.hierarchical.mxHierarchicalLayout;
import com.mxgraph.layout.mxCircleLayout;
import com.mxgraph.layout.mxCompactTreeLayout;
import com.mxgraph.layout.mxEdgeLabelLayout;
import com.mxgraph.layout.mxIGraphLayout;
import com.mxgraph.layout.mxOrganicLayout;
import com.mxgraph.layout.mxParallelEdgeLayout;
import com.mxgraph.layout.mxPartitionLayout;
import com.mxgraph.layout.mxStackLayout;
import com.mxgraph.model.mxCell;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.mxGraphOutline;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxRectangle;
import com.mxgraph.view.mxEdgeStyle;
import com.mxgraph.view.mxGraph;
import com.mxgraph.view.mxStylesheet;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.JSplitPane;
import javax.swing.SwingConstants;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.graphcollection.shape.mxClassShape;
import se.telsatia.map.graphcollection.shape.mxModelShape;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;

@SuppressWarnings("serial")
abstract public class AbstractGraphManager extends CleanUpPanel {
	/**
	 * Shape names registered with the canvas in createStyles; their upper-case forms, CLASS and
	 * MODEL, are also used as style names.
	 */
	static public final String SHAPE_CLASS = "class";
	static public final String SHAPE_MODEL = "model";

	/**
	 * Created in the field initializer so createStyles, called from the constructor, can reach its
	 * stylesheet before graphComponent exists.
	 */
	protected mxGraph graph = new mxGraph();
	protected mxGraphComponent graphComponent;
	protected mxGraphOutline graphOutline;
	protected boolean ispreview;
	/**
	 * Default name read by createLayout(); it must equal one of the names createLayout(String)
	 * checks, or no layout is made.
	 */
	protected String layoutType = "horizontaltree";

	public AbstractGraphManager(boolean _ispreview) {
		ispreview = _ispreview;	
		setLayout(new BorderLayout());
		// Runs before graphComponent is assigned, so createStyles may touch only graph and the
		// static canvas shape registry, never graphComponent.
		createStyles();
		graphComponent = new mxGraphComponent(graph) {
			protected mxGraphControl createGraphControl() {
				return new mxGraphControl() {
					@Override
					public String getToolTipText(MouseEvent e) {
						// getCellAt returns null over empty space, which getToolTipTextForCell
						// handles; the cast assumes every cell is an mxCell.
						return getToolTipTextForCell(e, (mxCell)graphComponent.getCellAt(e.getX(), e.getY()));

					}

				};
			}
		};

		graphComponent.setToolTips(true);

		// Preview mode shows only the graph; otherwise an outline 200 pixels wide sits left of the
		// graph in a split pane that one click can collapse.
		if (ispreview){
			add(graphComponent, BorderLayout.CENTER);
		}else{
			graphOutline = new mxGraphOutline(graphComponent);
			JSplitPane splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, graphOutline, graphComponent);
			splitpane.setOneTouchExpandable(true);
			splitpane.setDividerLocation(200);
			splitpane.setDividerSize(6);
			splitpane.setBorder(null);
			add(splitpane, BorderLayout.CENTER);
		}
		
		graphComponent.getViewport().setOpaque(true);
		graphComponent.getViewport().setBackground(Color.WHITE);
		// The grid is drawn only outside preview mode.
		if (!ispreview)
		graphComponent.setGridVisible(true);
		graphComponent.setAntiAlias(true);

	}

	/**
	 * A cell whose value implements DataTreeInterface shows that value's information text; any
	 * other cell, or no cell, falls back to this panel's own tooltip.
	 */
	protected String getToolTipTextForCell(MouseEvent e, mxCell cell) {
		if (cell!= null && cell.getValue() instanceof DataTreeInterface){
			DataTreeInterface value = (DataTreeInterface)cell.getValue();
			return value.getInformation();
		}
		return super.getToolTipText(e);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// The graph component is a child panel, so it must be switched explicitly to follow this
		// panel's enabled state.
		graphComponent.setEnabled(enabled);
	}

	public mxGraphComponent getGraphComponent() {
		return graphComponent;
	}

	/**
	 * Only stores the name; it takes effect when a subclass next calls createLayout().
	 */
	public void setLayoutType(String _layoutType) {
		layoutType = _layoutType;
		
	}

	abstract public void updateGraph();

	protected mxIGraphLayout createLayout() {
		return createLayout(layoutType);
	}

	/**
	 * Maps a name to a new layout over the component's graph and returns null for a null or
	 * unmatched name; names are compared case-sensitively, so "HorizontalTree" yields null.
	 */
	protected mxIGraphLayout createLayout(String name) {
		mxIGraphLayout layout = null;

		if (name != null) {
			// This can be extended to create other layouts
			mxGraph graph = graphComponent.getGraph();

			if (name.equals("verticalhierarchical")) {
				layout = new mxHierarchicalLayout(graph);
			} else if (name.equals("horizontalhierarchical")) {
				layout = new mxHierarchicalLayout(graph, SwingConstants.WEST);
			} else if (name.equals("verticaltree")) {
				layout = new mxCompactTreeLayout(graph, false);
			} else if (name.equals("horizontaltree")) {
				layout = new mxCompactTreeLayout(graph, true);
				// The horizontal compact tree places levels 65 apart and sibling nodes 25 apart.
				mxCompactTreeLayout tree = (mxCompactTreeLayout) layout;
				tree.setLevelDistance(65);
				tree.setNodeDistance(25);
				
			} else if (name.equals("paralleledges")) {
				layout = new mxParallelEdgeLayout(graph);
			} else if (name.equals("placeedgelabels")) {
				layout = new mxEdgeLabelLayout(graph);
			} else if (name.equals("organiclayout")) {
				layout = new mxOrganicLayout(graph);
			}
			
			// A second, separate chain; no name matches both chains, so at most one branch assigns
			// the layout.
			if (name.equals("verticalpartition")) {
				// Partition and stack layouts size themselves from the component's current layout
				// area through the overridden getContainerSize.
				layout = new mxPartitionLayout(graph, false) {
					/**
					 * Overrides the empty implementation to return the size of the
					 * graph control.
					 */
					public mxRectangle getContainerSize() {
						return graphComponent.getLayoutAreaSize();
					}
				};
			} else if (name.equals("horizontalpartition")) {
				layout = new mxPartitionLayout(graph, true) {
					/**
					 * Overrides the empty implementation to return the size of the
					 * graph control.
					 */
					public mxRectangle getContainerSize() {
						return graphComponent.getLayoutAreaSize();
					}
				};
			} else if (name.equals("verticalstack")) {
				layout = new mxStackLayout(graph, false) {
					/**
					 * Overrides the empty implementation to return the size of the
					 * graph control.
					 */
					public mxRectangle getContainerSize() {
						return graphComponent.getLayoutAreaSize();
					}
				};
			} else if (name.equals("horizontalstack")) {
				// A horizontal stack with spacing 10, origin 0,0 and border 10.
				layout = new mxStackLayout(graph, true, 10, 0, 0, 10) {
					/**
					 * Overrides the empty implementation to return the size of the
					 * graph control.
					 */
					public mxRectangle getContainerSize() {
						return graphComponent.getLayoutAreaSize();
					}
				};
			} else if (name.equals("circlelayout")) {
				layout = new mxCircleLayout(graph);
			}
			
		}

		return layout;
	}

	/**
	 * Registers the class and model shapes in the canvas's static registry, then stores six named
	 * cell styles and changes the default edge style.
	 */
	protected void createStyles() {
		mxGraphics2DCanvas.putShape(SHAPE_CLASS, new mxClassShape());
		mxGraphics2DCanvas.putShape(SHAPE_MODEL, new mxModelShape());

		mxStylesheet stylesheet = graph.getStylesheet();
		// Each row holds shape, fill colour and style name; a cell picks a style by that name,
		// e.g. "DATASET" yields a rounded yellow rectangle.
		final String[][] styles = new String[][] {
				{ mxConstants.SHAPE_TRIANGLE,"#ed2024", "IMPORT" },
				{ mxConstants.SHAPE_RECTANGLE,"#ffff00", "DATASET" },
				{ mxConstants.SHAPE_RECTANGLE,
				"#3ad23a", "MODELS"},
				{ SHAPE_MODEL, "#3ad23a", SHAPE_MODEL.toUpperCase()     },
				{ SHAPE_CLASS, "#ffea75", SHAPE_CLASS.toUpperCase()               } ,
				{ mxConstants.SHAPE_RECTANGLE,"#eaff75","ADDEDDATA" } };

		for (int i = 0; i < styles.length; i++) {
			Hashtable<String, Object> style = new Hashtable<String, Object>();
			style.put(mxConstants.STYLE_SHAPE, styles[i][0]);
			style.put(mxConstants.STYLE_FILLCOLOR, styles[i][1]);
			style.put(mxConstants.STYLE_STROKECOLOR, "#000000");
			style.put(mxConstants.STYLE_FONTCOLOR, "#000000");
			style.put(mxConstants.STYLE_WHITE_SPACE, "wrap");

			// Extra settings are keyed by row index: row 0 (IMPORT) left-aligns its label, row 1
			// (DATASET) is rounded and row 2 (MODELS) gets stroke width 2, so reordering rows
			// moves these settings.
			if (i == 0) {
				style.put(mxConstants.STYLE_ALIGN, mxConstants.ALIGN_LEFT);
			} else if (i == 1) {
				style.put(mxConstants.STYLE_ROUNDED, "1");
			} else if (i == 2) {
				style.put(mxConstants.STYLE_STROKEWIDTH, "2");
			}

			// The gradient runs from the fill colour to that colour blended 0.6 toward white; if
			// parsing fails the error is reported and the style is still stored, only without a
			// gradient.
			try {
				Color color = PerfectSpread.getColorFromString(styles[i][1]);
				style.put(mxConstants.STYLE_GRADIENTCOLOR, PerfectSpread.getColorToString(PerfectSpread.blendWhite(color, 0.6,0)));
			} catch (Exception e) {
				ErrorHandler.logAndReportException(e);
			}


			stylesheet.putCellStyle(styles[i][2], style);
		}

		// Edges route with elbows and draw a block arrow at the source end and none at the target;
		// labels get a white background.
		Map<String, Object> edgeStyle = graph.getStylesheet().getDefaultEdgeStyle();
		edgeStyle.put(mxConstants.STYLE_ENDARROW, mxConstants.NONE);
		edgeStyle.put(mxConstants.STYLE_EDGE, mxEdgeStyle.ElbowConnector);
		edgeStyle.put(mxConstants.STYLE_STARTARROW, mxConstants.ARROW_BLOCK);
		edgeStyle.put(mxConstants.STYLE_LABEL_BACKGROUNDCOLOR, "#ffffff");
		edgeStyle.put(mxConstants.STYLE_STROKECOLOR, "#000000");
		edgeStyle.put(mxConstants.STYLE_FONTCOLOR, "#000000");
	}

}
