/*
 * Shows a tree of function nodes as a JGraphX graph laid out left to right. updateGraph empties
 * the graph and opens a model update. It asks the subclass, through updateGraphLocal, to add its
 * cells under the default parent (groot), then lays them out. vertexHashMap pairs domain objects
 * with vertices; getVertexFromObject reads it and clear empties it. The three style strings are
 * built once in the constructor for callers to apply to cells. getSelectedNodes turns the current
 * graph selection back into FunctionTreeNode values.
 */
package se.telsatia.breeze.frontend.common.graphcollection;

import com.mxgraph.layout.hierarchical.mxHierarchicalLayout;
import com.mxgraph.layout.mxIGraphLayout;
import com.mxgraph.model.mxCell;
import com.mxgraph.util.mxConstants;

import java.awt.Component;
import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;

public abstract class TreePanel extends DefaultTreePanel implements EntrySettingsPanel.SettingsComponent {

	protected final HashMap<Object, Object> vertexHashMap = new HashMap<Object, Object>();
	protected final boolean useNoSelectionStyle;
	protected final String warningStyle;
	protected final String noSelectionStyle;
	protected final String disabledStyle;

	protected Object groot;
	private Object sroot;
	private Object gnode;

	public TreePanel(boolean preview, boolean useNoSelectionStyle) {
		super(preview);
		this.useNoSelectionStyle = useNoSelectionStyle;
		this.layoutType = "horizontaltree";
		this.layoutType = "verticalhierarchical";
		graph.setLabelsVisible(false);

		warningStyle = mxConstants.STYLE_STROKEWIDTH + "=5;" + mxConstants.STYLE_STROKECOLOR + "=red";
		// A 1-pixel stroke in the panel background colour, so an unselected cell's border blends
		// into the background.
		noSelectionStyle = mxConstants.STYLE_STROKEWIDTH + "=1;" + mxConstants.STYLE_STROKECOLOR + "=" + RtPerfectSpread.getColorToString(BreezeTheme.getInstance().getPanelBackground());
		disabledStyle = mxConstants.STYLE_FILLCOLOR + "=gray";
	}

	protected void setAnalyseGraph() {
		// Changes the stylesheet's shared default edge style in place, so it affects every edge
		// painted afterwards: no arrow at the source, a block arrow at the target.
		Map<String, Object> edge = graph.getStylesheet().getDefaultEdgeStyle();
		edge.put(mxConstants.STYLE_STARTARROW, mxConstants.NONE);
		edge.put(mxConstants.STYLE_ENDARROW, mxConstants.ARROW_BLOCK);
	}

	public void clear() {
		vertexHashMap.clear();
	}

	public Object getSroot() {
		return sroot;
	}

	public void setSroot(Object sroot) {
		this.sroot = sroot;
	}

	@Override
	public void updateGraph() {
		try {
			// The old cells are removed before beginUpdate, so the removal is a separate model
			// change from the rebuild.
			graph.selectAll();
			graph.removeCells();
			graph.getModel().beginUpdate();
			groot = graph.getDefaultParent();
			if (vertexHashMap != null) {
				// The subclass fills the graph here; the cell it returns is kept in gnode for the
				// no-argument executeLayout.
				gnode = updateGraphLocal(groot);
				executeLayout(gnode);
			}
			if (ispreview)
				graphComponent.zoomTo(1.0, true);
		}
		finally {
			// In finally so beginUpdate is always matched, even if the subclass or the layout
			// throws.
			graph.getModel().endUpdate();
			if (graphOutline != null)
				graphOutline.destroyTripleBuffer();
		}
	}

	public List<FunctionTreeNode> getSelectedNodes() {
		// Selected cells that are not mxCell, or whose value is not a FunctionTreeNode, are
		// skipped; an empty selection gives an empty list.
		List<FunctionTreeNode> nodes = new ArrayList<>();
		for (Object o : graph.getSelectionCells()) {
			if (o instanceof mxCell) {
				Object value = ((mxCell) o).getValue();
				if (value instanceof FunctionTreeNode) {
					nodes.add((FunctionTreeNode) value);
				}
			}
		}
		return nodes;
	}

	/**
	 * Must add the vertices under the given parent and return the node to keep as gnode.
	 */
	protected abstract Object updateGraphLocal(Object groot);

	protected void executeLayout() {
		executeLayout(gnode);
	}

	protected void executeLayout(Object apply) {
		try {
			// Lays out from groot. A WEST orientation makes ranks run from left to right, 40 px
			// apart.
			mxHierarchicalLayout hierarchicalLayout = new mxHierarchicalLayout(graph, SwingConstants.WEST);
			hierarchicalLayout.setInterRankCellSpacing(40);
			hierarchicalLayout.setIntraCellSpacing(10);
			hierarchicalLayout.setParentBorder(50);
			hierarchicalLayout.setFineTuning(true);
			hierarchicalLayout.setInterHierarchySpacing(0);
			hierarchicalLayout.execute(groot);
			// A second layout, the horizontal stack, runs on the same root after the hierarchical
			// one, so it has the last say on positions.
			mxIGraphLayout layout = createLayout("horizontalstack");
			layout.execute(groot);
		}
		catch (Exception e) {
			// Layout errors are printed and swallowed, so cells keep the positions they had before
			// the failure.
			e.printStackTrace();
		}
	}

	@Override
	protected void cleanUpChild() {
	}

	@Override
	protected JPopupMenu createPopupMenu(final Point point, final Object cell) {
		// Adds one item to the base menu and shows the menu at the click point before returning
		// it.
		final JPopupMenu menu = super.createPopupMenu(point, cell);

		JMenuItem item = new JMenuItem("minku");
		menu.add(item);
		menu.show(graphComponent, point.x, point.y);

		return menu;
	}

	/**
	 * Returns the vertex for the specified object from the vertexHashMap.
	 */
	public Object getVertexFromObject(Object o)
	{
		// Compares keys with equals in a linear scan instead of calling get, and returns the first
		// matching value or null.
		for (Map.Entry<Object, Object> entry : vertexHashMap.entrySet()) {
			if (entry.getKey().equals(o)) {
				return entry.getValue();
			}
		}
		return null;
	}

	@Override
	public Component getPanel() {
		return this;
	}

	@Override
	public void showEntry(Object item, Object component, boolean updateModel) {
	}

	@Override
	public void toggled(boolean collapsed) {

	}
}
