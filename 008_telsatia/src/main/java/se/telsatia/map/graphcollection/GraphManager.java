/*
 * Draws the project's data tree as a JGraphX diagram and lets the user change which parts are
 * shown. Every redraw clears the graph, adds vertices and edges for the current showType, then
 * runs the inherited layout, all inside one model update. showType picks one of two builders: a
 * recursive walk over data sets, imports and models, or a model view that links models to the
 * models they replace and, in the output view, to their class or DmodX outputs. The toolbar, the
 * saved project properties and the static export method all set showType and then rebuild through
 * the same builders.
 */
package se.telsatia.map.graphcollection;

import com.mxgraph.model.mxCell;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.view.mxGraph;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.ModelManager;
import se.telsatia.map.model.output.OutputClass;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;

public class GraphManager extends AbstractGraphManager {

	/**
	 * Renders the given models in the output view and writes the picture to file without showing
	 * any window. The format is taken from the file's extension. The preview constructor adds no
	 * mouse listeners, and the graph is built before saving because nothing else fills it here.
	 */
	public static void saveGraph(File file, List<AbstractModel> models, Properties printOut) throws IOException {
		GraphManager graphManager = new GraphManager(true);
		graphManager.showType = SHOW_MODELS_WITH_CONNECTION_AND_OUTPUT;

		mxGraphComponent graphComponent = graphManager.graphComponent;
		mxGraph graph = graphManager.graph;

		Object parent = graph.getDefaultParent();

		graph.getModel().beginUpdate();
		graphManager.createModelConnection(models, parent);
		graphManager.createLayout().execute(graph.getDefaultParent());
		graph.getModel().endUpdate();

		GraphHelper.saveGraph(graphComponent, file, jopensaveDialog.getFileExtension(file), false, true);
	}

	/**
	 * The four values equal the item indexes of the toolbar's "Show:" combo box, whose selected
	 * index is passed straight to setType.
	 */
	public static final int SHOW_ALL = 0;
	public static final int SHOW_DATASET = 1;
	public static final int SHOW_MODEL = 2;
	public static final int SHOW_MODELS_WITH_CONNECTION_AND_OUTPUT = 3;

	private Project_GUI projectGUI;
	private int showType = SHOW_ALL;
	private final GraphToolbar graphToolbar = new GraphToolbar(this);

	public GraphManager(boolean preview) {
		super(preview);
		if (!preview) {
			graphComponent.getGraphControl().addMouseListener(new MouseAdapter() {

				// Displays the popup menu
				public void mouseReleased(MouseEvent e) {
					// The popup trigger is checked on release, and the event is consumed even over
					// empty space, where no menu opens.
					if (e.isPopupTrigger()) {
						mxCell cell = (mxCell) graphComponent.getCellAt(e.getX(), e.getY());
						if (cell != null && cell.getValue() instanceof DataTreeInterface) {
							DataTreeInterface dataTree = (DataTreeInterface) cell.getValue();
							// The menu is placed in graphComponent coordinates, so the point is
							// converted from the graph control that fired the event.
							Point point = SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), graphComponent);

							createPopupMenu(point, dataTree);
						}
						e.consume();
					}
				}

			});
			
			// Any cell under the pointer, vertex or edge, shows a hand cursor.
			graphComponent.getGraphControl().addMouseMotionListener(new MouseMotionAdapter() {
		        public void mouseMoved(MouseEvent e) {
		        	mxCell cell = (mxCell) graphComponent.getCellAt(e.getX(), e.getY());
		        	if (cell != null){
		            	setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		        	}
		        	else {
		        		setCursor(Cursor.getDefaultCursor());
		        	}
		        }
		    });
		}

		// In both constructors projectGUI is still null at this point, so this call draws nothing.
		// The first drawing comes from a later updateGraph, setType or LoadProperties.
		updateGraph();

	}

	public GraphManager(Project_GUI projectGUI, boolean preview) {
		this(preview);
		this.projectGUI = projectGUI;
	}

	public JToolBar getToolbar() {
		return graphToolbar;
	}

	public boolean isVisibleGUI() {
		if (projectGUI != null) {
			return projectGUI.getGraph_GUI().isVisibleGUI();
		}
		return false;
	}

	/**
	 * The keys match those written by SaveProperties, and the current values serve as defaults for
	 * missing keys. The stream argument is not read.
	 */
	public void LoadProperties(RandomInputStream in, MapProperty property) {
		if (property != null) {
			showType = property.getPropertyInt("showtype", showType);
			layoutType = property.getPropertyStringUTF("layoutType", layoutType);
			updateGraph();
		}
	}

	public void PurgeSignal() {
	}

	public void saveGraph() {
		GraphHelper.showSaveDialog(graphComponent);
	}

	public void SaveProperties(RandomOutputStream out) throws IOException {
		out.writePropertyInt("showtype", showType);
		out.writePropertyStringUTF("layoutType", layoutType);
	}

	public void setCreated() {
		graphToolbar.setCreated();
	}

	@Override
	public void setLayoutType(String layoutType) {
		this.layoutType = layoutType;
		updateGraph();
		projectGUI.setProjectChanged();
	}

	public void setLineStyle(String string) {
		updateGraph();
		projectGUI.setProjectChanged();

	}

	public void setType(int index) {
		this.showType = index;
		updateGraph();
		if (projectGUI != null) {
			projectGUI.setProjectChanged();
		}
	}

	/**
	 * Rebuilds from the project's root node, and only once a Project_GUI is attached.
	 */
	@Override
	public void updateGraph() {
		if (projectGUI != null) {
			updateGraph(projectGUI.getRootNode());
		}
	}

	public void updateGraph(DataTreeInterface dataTree) {
		if (graph == null) {
			return;
		}

		// -- Clear the graph before rebuilding it
		Object parent = graph.getDefaultParent();
		// Old cells are removed before the update block starts, so the rebuild always starts from
		// an empty default parent.
		graph.selectAll();
		graph.removeCells();

		graph.getModel().beginUpdate();

		try {
			// Both model cases share one builder, which tests showType itself, and both tree cases
			// share the other. A loaded showType outside 0 to 3 matches no case and leaves the
			// graph empty, but the layout still runs.
			switch (showType) {
			case SHOW_MODEL:
			case SHOW_MODELS_WITH_CONNECTION_AND_OUTPUT:
				createModelConnection(dataTree, parent);
				break;
			case SHOW_DATASET:
				createTreeConnection(dataTree, parent, null);
				break;
			case SHOW_ALL:
				createTreeConnection(dataTree, parent, null);
			}
			createLayout().execute(graph.getDefaultParent());

			if (ispreview) {
				graphComponent.zoomTo(0.5, true);
			}

		}

		finally {
			// The update is closed in finally, so an exception from a builder still ends the
			// update. The outline buffer is then dropped so it repaints from the new graph.
			graph.getModel().endUpdate();
			if (graphOutline != null) {
				graphOutline.destroyTripleBuffer();
			}
		}
	}

	@Override
	protected void cleanUpChild() {
		projectGUI = null;
		graph = null;
		graphComponent = null;
	}

	/**
	 * Returns true when some model in the list replaces otherModel for className; a null className
	 * matches any replacement. For example, if model B has replaceModel A and replaceClassName
	 * "Good", then (list, A, "Good") and (list, A, null) are true and (list, A, "Bad") is false.
	 */
	private boolean connectedToClass(List<AbstractModel> models, AbstractModel otherModel, String className) {
		for (AbstractModel abstractModel : models) {
			if (otherModel.equals(abstractModel.getReplaceModel()) && (className == null || className.equals(abstractModel.getReplaceClassName()))) {
				return true;
			}
		}
		return false;
	}

	private void createModelConnection(DataTreeInterface node, Object parent) {

		// Collects the models below node through ModelManager with flags true and false, then
		// draws them with the list builder.
		List<AbstractModel> list = new ArrayList<AbstractModel>();
		ModelManager.collectModels(node, list, true, false);
		createModelConnection(list, parent);
	}

	private void createModelConnection(List<AbstractModel> list, Object parent) {

		
		// Maps each model to its vertex, so the second pass can look up the vertices at both ends
		// of an edge. All model vertices are created first, which lets an edge point to a model
		// that appears later in the list.
		Map<AbstractModel, Object> map = new HashMap<AbstractModel, Object>();
		Object v0 = null;
		if (showType != SHOW_MODELS_WITH_CONNECTION_AND_OUTPUT) {
			// The "Models" root vertex exists only in the plain model view. In the output view,
			// models with no replacement and no model parent get no incoming edge.
			v0 = graph.insertVertex(parent, null, "Models", 20, 20, 60, 60, "MODELS");
		}
	
		for (AbstractModel abstractModel : list) {
			String styleName = getModelStyleName(abstractModel);
			Object addObject = graph.insertVertex(parent, null, abstractModel, 20, 20, 65, 65, styleName);
			map.put(abstractModel, addObject);
		}

		for (AbstractModel abstractModel : list) {

			OutputClass output = abstractModel.getOutput();
			Object vm = map.get(abstractModel);
			AbstractModel replaceModel = abstractModel.getReplaceModel();

			// The incoming edge comes from the first that applies: the replaced model, labelled
			// with the replaced class name, then a parent model in the tree, then the root vertex.
			if (replaceModel != null) {
				Object v2 = map.get(replaceModel);
				graph.insertEdge(parent, null, abstractModel.getReplaceClassName(), v2, vm);
			} else if (abstractModel.getTreeParent() instanceof AbstractModel) {
				Object v2 = map.get(abstractModel.getTreeParent());
				graph.insertEdge(parent, null, "", v2, vm);
			} else if (v0 != null) {
				graph.insertEdge(parent, null, "", v0, vm);
			}

			// -- Add models and classes in the graph
			if (showType == SHOW_MODELS_WITH_CONNECTION_AND_OUTPUT) {

				if (abstractModel.hasChildWithName("c")) {
					// Only a model whose name is exactly "PLS-DA" gets coloured class vertices.
					// Other models with a "c" matrix get plain ADDEDDATA vertices.
					boolean plsDa = abstractModel.getModelName().equals("PLS-DA");
					ModelMatrix modelmatrix = (ModelMatrix) abstractModel.getMatrixByName("c");
					if (modelmatrix != null) {

						// -- Add data
						for (int k = 0; k < modelmatrix.getK(); k++) {

							String className = modelmatrix.getColumnDescription(k, 0);
							if (plsDa) {
								// Keeps the text after the first colon, so "Class 1: Good" becomes
								// "Good". A name with no colon is used as it is.
								int index = className.indexOf(":");
								if (index >= 0) {
									className = className.substring(index + 1).trim();
								}
								// A class that another model replaces gets no output vertex here.
								// The replacing model's incoming edge already carries that class
								// name as its label.
								if (connectedToClass(list, abstractModel, className)) {
									continue;
								}
							}

							Object vm2 = map.get(abstractModel);
							if (plsDa) {
								// Class k's colour comes from the model output. A missing colour
								// is drawn white and written into the style as classcolor.
								Color color = output.getColor(k);
								if (color == null) {
									color = Color.white;
								}

								String strcolor = PerfectSpread.getColorToString(color);

								Object vMatrix = graph.insertVertex(parent, null, className, 20, 20, 140, 22, "CLASS" + ";classcolor=" + strcolor);
								graph.insertEdge(parent, null, "", vm2, vMatrix);
							} else {
								Object v_distr = graph.insertVertex(parent, null, className, 20, 20, 140, 22, "ADDEDDATA");
								graph.insertEdge(parent, null, "", vm2, v_distr);
							}
						}

						// -- Add Dmodx Crit specific classes
						if (abstractModel.isUseDcrit()) {

							Object vm3 = map.get(abstractModel);
							String strcolor = PerfectSpread.getColorToString(new Color(output.getColordmodx()));
							Object vMatrix = graph.insertVertex(parent, null, "DmodX - " + output.getNamedmodx(), 20, 20, 140, 22, "CLASS" + ";classcolor=" + strcolor);
							graph.insertEdge(parent, null, "", vm3, vMatrix);
						}

					}
				} else {
					Object vm2 = map.get(abstractModel);
					if (abstractModel.isUseDcrit()) {
						// "In Model" is the class name tested for replacement, so a model that
						// replaces this one for "In Model" hides the green in-model vertex. The
						// named DmodX class is always added.
						if (!connectedToClass(list, abstractModel, "In Model")) {
							Object vMatrix = graph.insertVertex(parent, null, "DmodX - In Model", 20, 20, 140, 22, "CLASS" + ";classcolor=green");
							graph.insertEdge(parent, null, "", vm2, vMatrix);
						}
						String strcolor = PerfectSpread.getColorToString(new Color(output.getColordmodx()));
						Object vmatrix = graph.insertVertex(parent, null, "DmodX - " + output.getNamedmodx(), 20, 20, 140, 22, "CLASS" + ";classcolor=" + strcolor);
						graph.insertEdge(parent, null, "", vm2, vmatrix);
					} else {
						// A model with neither a "c" matrix nor the DmodX criterion gets two fixed
						// output vertices, Tpred and DmodX.
						Object v_tpred = graph.insertVertex(parent, null, "Tpred", 20, 20, 140, 22, "ADDEDDATA");
						graph.insertEdge(parent, null, "", vm2, v_tpred);
	
						Object v_dmodx = graph.insertVertex(parent, null, "DmodX", 20, 20, 140, 22, "ADDEDDATA");
						graph.insertEdge(parent, null, "", vm2, v_dmodx);
					}
				}

			}

		}
	}

	private void createPopupMenu(Point p, DataTreeInterface dataTree) {
		JPopupMenu popupMenu = new JPopupMenu();

		// Menu entries for the node's own type are added first, and the common tree entries are
		// added after them.
		if (dataTree instanceof DataSet) {
			((DataSet) dataTree).addToPopupMenu(projectGUI, popupMenu);
		} else if (dataTree instanceof AbstractModel) {
			((AbstractModel) dataTree).addToPopupMenu(projectGUI, popupMenu);
		}

		dataTree.addToPopup(projectGUI, dataTree, p, popupMenu, false);

		popupMenu.show(graphComponent, p.x, p.y);

	}

	/**
	 * Walks the tree depth first. A node that is not visible in the tree is skipped together with
	 * its whole subtree. Top-level vertices get no incoming edge, because parentvertex starts as
	 * null.
	 */
	private void createTreeConnection(DataTreeInterface dataTree, Object parent, Object parentvertex) {
		if (dataTree == null) {
			return;
		}

		for (int i = 0; i < dataTree.getTreeNodeCount(); i++) {
			DataTreeInterface dtNode = dataTree.getTreeNodeAt(i);
			if (dtNode.isVisibleInTree()) {
				String styleName = null;
				if (dtNode instanceof Case) {
					styleName = "IMPORT";
				} else if (dtNode instanceof DataSet) {
					styleName = "DATASET";
				} else if (dtNode instanceof AbstractModel) {
					if (showType == SHOW_ALL) {
						AbstractModel abstractModel = (AbstractModel) dtNode;
						styleName = getModelStyleName(abstractModel);
					}
				}

				// A node that gets no style gets no vertex. This applies to models in the DataSet
				// view and to other node types. Its children then attach to the nearest drawn
				// ancestor.
				Object nextParentVertex = parentvertex;
				if (styleName != null) {
					nextParentVertex = graph.insertVertex(parent, null, dtNode, 20, 20, 60, 60, styleName);
					if (parentvertex != null) {
						graph.insertEdge(parent, null, "", parentvertex, nextParentVertex);
					}
				}

				createTreeConnection(dtNode, parent, nextParentVertex);
			}
		}
	}

	private String getModelStyleName(AbstractModel abstractModel) {
		String styleName;
		// Model containers share the "MODELS" style with the root "Models" vertex.
		if (abstractModel.isModelContainer()) {
			styleName = "MODELS";
		}
		else {
			styleName = "MODEL";
		}
		return styleName;
	}

}
