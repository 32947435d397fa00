/*
 * Shows the layers of an axis plot in a three-column tree table (visibility, name, color) and
 * turns table actions, popup menus, key presses and drag-and-drop into changes on the plot. Layers
 * live as tree nodes under the shared axisPlot: main layers are its direct AbstractAxisLayer
 * children, found by getMainLayer, while getLayerAtIndex also reaches sub-layers. Each add first
 * puts the layer into the plot's tree and then registers it in the table through addLayerIntern.
 * Most edits end by asking the plot to recalculate, repaint or refresh legends. cleanUpChild sets
 * axisPlot to null, after which getMainLayer returns null and isProtected returns false.
 */
package se.telsatia.map.plot.axisplot;

import java.awt.Color;
import java.awt.Component;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import javax.help.CSH;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.treetable.TreeTableModel;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.TransferNode;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.layer.AbstractLayer;
import se.telsatia.map.main.layer.AbstractLayerPanel;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.contour2D.FloatWindowContour2D;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.FloatWindowContour3D;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.Color.PlotContinuousColor;
import se.telsatia.map.plot.axisplot.settings.Color.ScalePanel;
import se.telsatia.map.plot.axisplot.windows.LegendWindow;

public class PlotAxisLayerPanel extends AbstractLayerPanel implements DropTargetListener, MouseListener
{

	/**
	 * Plot that owns the layer tree; set by every constructor before jbInit runs, because jbInit
	 * calls isProtected.
	 */
	private AbstractAxisPlot axisPlot;

	/**
	 * Background for unselected color cells; jbInit sets it to white.
	 */
	private Color bkcolor;

	/**
	 * Renders the Color column as a ScalePanel that previews the layer's continuous color; jbInit
	 * registers one shared instance and getCTypes maps the third column to this class.
	 */
	class ColorCellRenderer extends ScalePanel implements TableCellRenderer
	{

		public ColorCellRenderer()
		{
			// Fixed red is only the starting scale; each rendered cell replaces it with the
			// layer's own color.
			super(new PlotContinuousColor("Fixed", Color.red));
			setInsets(2);
		}

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column)
		{

			// The cell value is cast to AbstractAxisLayer. Before the panel is created, or for a
			// null value, the component is returned as last configured, because one instance
			// serves every cell.
			if (PlotAxisLayerPanel.this.isCreated() && value != null)
			{
				AbstractAxisLayer layer = (AbstractAxisLayer) value;
				// A cleaned layer is not read; the panel keeps whatever color and background the
				// previous cell left.
				if (layer.isCleaned())
				{
					return this;
				}

				setContinuesColor(layer.getLayerColor());

				// Background is set on both branches so a selected row's color does not carry over
				// to the next cell painted.
				if (isSelected)
				{
					this.setBackground(table.getSelectionBackground());
				}
				else
				{
					setBackground(bkcolor);
				}
			}

			return this;
		}

	}

	/**
	 * Default true; the stream constructor overrides it from the "autoscale" property and
	 * SaveProperty writes it back under the same key.
	 */
	private boolean autorescale = true;

	/**
	 * Normal border
	 */
	private final Border normalBorder = BorderFactory.createEtchedBorder();

	/**
	 * Shown on the scroll pane while a drag hovers over an unprotected plot; dragExit and drop
	 * restore normalBorder.
	 */
	private final Border dragBorder = BorderFactory.createLineBorder(Color.green, 2);

	/**
	 * Constructor.
	 *
	 * @param axispl
	 *            The plot that is hosting this plot layer.
	 */
	public PlotAxisLayerPanel(AbstractAxisPlot axispl, boolean editable, RandomInputStream stream, MapProperty prop)
			throws IOException
	{
		// Column headers; their order must match getCTypes and the column widths set in jbInit.
		super(axispl.getParentBaseWindow(), new String[] { "V", "Layer Name", "Color" }, editable, stream, prop);
		axisPlot = axispl;
		jbInit();

		// getLVBoolean reads the property just found by hasProperty; when the key is absent the
		// default true stays.
		if (prop.hasProperty("autoscale"))
		{
			autorescale = prop.getLVBoolean();
		}
	}

	public PlotAxisLayerPanel(AbstractAxisPlot axispl, RandomInputStream stream, MapProperty prop) throws IOException
	{
		this(axispl, true, stream, prop);
	}

	public PlotAxisLayerPanel(AbstractWindow gui, AbstractAxisPlot axis, boolean editable)
	{
		super(gui, new String[] { "V", "Layer Name", "Color" }, editable);
		this.axisPlot = axis;
		jbInit();
	}

	/**
	 * Runs the new-layer wizard on the plot's PlotInit and returns the created layer only when
	 * executeWizard returns 1, otherwise null.
	 */
	@Override
	public AbstractLayer addLayer(boolean selectlayer)
	{
		PlotInit pinit = axisPlot.getPlotInit();

		NewLayerWizard wizard = new NewLayerWizard(axisPlot, pinit, selectlayer);
		if (wizard.executeWizard() == 1)
		{
			return wizard.getCreatedLayer();
		}
		return null;
	}

	public AbstractAxisLayer addLayer(boolean selectlayer, PlotInit pinit, String layerName)
	{
		return addLayer(selectlayer, pinit, layerName, true);
	}

	/**
	 * Creates the layer from pinit with the next layer_nr, puts it into the plot's tree
	 * (insertTreeNode when xyzAxis, addTreeNode otherwise), registers it in the table, then
	 * applies the classing requested by pinit.createclassby.
	 */
	public AbstractAxisLayer addLayer(boolean selectlayer, PlotInit pinit, String layerName, boolean xyzAxis)
	{
		if (axisPlot == null)
		{
			return null;
		}

		// layer_nr is passed as the new layer's number; a null plot returns null before anything
		// is created.
		AbstractAxisLayer layer = axisPlot.createLayer(pinit, layer_nr);

		if (isCreated())
		{
			layer.setCreated(gui, false);
		}

		if (xyzAxis)
		{
			axisPlot.insertTreeNode(layer);
		}
		else
		{
			axisPlot.addTreeNode(layer);
		}

		addLayerIntern(layer, layerName, selectlayer, xyzAxis);
		// createclassby 1 and 4 split the layer into sub-layers by classColumn, differing only in
		// the flag passed to layerByClass, and select the first row; 2 and 3 instead set settings
		// box 3 or 5, using option 19 for a prediction class column and 7 otherwise.
		if (pinit.createclassby == 1)
		{
			axisPlot.layerByClass(layer, pinit.classColumn, true);
			layerTreeTable.setRowSelectionInterval(0, 0);
		}
		else if (pinit.createclassby == 4)
		{
			axisPlot.layerByClass(layer, pinit.classColumn, false);
			layerTreeTable.setRowSelectionInterval(0, 0);
		}
		else if (pinit.createclassby == 2)
		{
			if (pinit.isClassColumnPrediction())
			{
				layer.SettingsBoxSetChange((byte) 3, 19, pinit.classColumnIndex);
			}
			else
			{
				layer.SettingsBoxSetChange((byte) 3, 7, pinit.classColumnIndex);
			}
		}
		else if (pinit.createclassby == 3)
		{
			if (pinit.isClassColumnPrediction())
			{
				layer.SettingsBoxSetChange((byte) 5, 19, pinit.classColumnIndex);
			}
			else
			{
				layer.SettingsBoxSetChange((byte) 5, 7, pinit.classColumnIndex);
			}
		}

		// The flag is reset because the same PlotInit object can be passed again, and a stale
		// value would classify the next layer too.
		pinit.createclassby = 0;

		return layer;
	}

	public AbstractAxisLayer addMatrixAsLayer(AbstractDataMatrix dmatrix)
	{
		PlotInit pinit = axisPlot.getPlotInit();
		// A clone is used so that setting the matrix as data source does not change the plot's own
		// PlotInit; plotType is copied from the original explicitly.
		PlotInit npinit = (PlotInit) (pinit.cloneCurrent());
		npinit.setDataTreeInterface(dmatrix);
		npinit.plotType = pinit.plotType;
		AbstractAxisLayer layer = addLayer(true, npinit, dmatrix.toString());
		// Axes are recalculated after the add so the new matrix's range is included.
		axisPlot.calculateAndRepaintSetAxis(true, true);
		return layer;
	}

	public AbstractAxisLayer addSubLayer(AbstractAxisLayer parent, AbstractAxisLayer subLayer, boolean selectlayer,
			boolean solveproblem)
	{
		return addSubLayer(parent, subLayer, selectlayer, solveproblem, false);
	}

	public AbstractAxisLayer addSubLayer(AbstractAxisLayer parent, AbstractAxisLayer subLayer, boolean selectlayer,
			boolean solveproblem, boolean forceselect)
	{

		// With a null parent nothing is added and null is returned; solveproblem is passed to both
		// of the last two parameters of addSubLayerIntern.
		if (parent != null)
		{
			if (isCreated())
			{
				subLayer.setCreated(gui, false);
			}
			addSubLayerIntern(parent, subLayer, selectlayer, forceselect, solveproblem, solveproblem);
			// The plot repaints here only when the sub-layer is both selected and solveproblem is
			// set.
			if (selectlayer && solveproblem)
			{
				repaintLayers();
			}
			return subLayer;
		}
		return null;
	}

	/**
	 * Add component to the popup menu
	 *
	 * @param pomenu
	 * @param multiselect
	 * @param applysettings
	 */
	public void addToPopup(JComponent pomenu, boolean multiselect, boolean applysettings)
	{
		// Does nothing unless multiselect is true; showPopupMenu passes true on both calls.
		if (!multiselect)
		{
			return;
		}

		// With no selected row the first layer is selected so getSelectedLayer has a layer to work
		// on.
		if (layerTreeTable.getSelectedRow() < 0)
		{
			selectLayer(0);
		}

		AbstractAxisLayer layer = (AbstractAxisLayer) getSelectedLayer();

		// Builds one submenu per plot window in the window container, each listing that plot's
		// layers; picking an item copies that layer's settings into the selected layer. The
		// current plot is marked with "* ", and the selected layer itself is disabled as a source.
		if (applysettings)
		{
			if (layer != null)
			{
				CMenu menu = new CMenu("Apply Settings from Layer", true);
				menu.setEnabled(!isProtected());
				pomenu.add(menu);
				DataContainer rt = axisPlot.getPlotGui().getWindowContainer();
				int cc = rt.getTreeNodeCount();
				for (int i = 0; i < cc; i++)
				{
					DataTreeInterface dti = rt.getTreeNodeAt(i);
					if (dti instanceof AbstractPlotBaseWindow)
					{

						AbstractAxisPlot axs = ((AbstractPlotBaseWindow) dti).getAxisPlot();
						JMenu submenu = new JMenu((axs == axisPlot ? "* " : "") + axs.toString());
						menu.add(submenu);
						int cclay = axs.getLayerCount();
						for (int j = 0; j < cclay; j++)
						{
							final AbstractAxisLayer clay = axs.getLayer(j);
							if (clay != null)
							{
								CMenuItem mit = new CMenuItem(clay.toString(), false)
								{

									@Override
									public void actionPerformed(ActionEvent e)
									{
										// getObject holds the target (the selected layer) and
										// getObject2 the source layer set below.
										AbstractAxisLayer lay = (AbstractAxisLayer) getObject();
										AbstractAxisLayer copyfrom = (AbstractAxisLayer) getObject2();
										lay.copySettingsFrom(copyfrom);

									}
								};
								mit.setObject(layer);
								mit.setObject2(clay);
								submenu.add(mit);
								if (layer == clay)
								{
									mit.setEnabled(false);
								}
							}
						}
					}
				}
			}
		}
		else
		{
			// For a top-level layer, offers one item per category column (type 4) of the
			// transformation group (type 10) of axis 0's data info; choosing one splits the layer
			// into sub-layers by that column, passing true when the data info is observation data.
			if (layer != null && !layer.isSubLayer())
			{
				AbstractDataInfo dif = layer.getDataInfoFromAxis(0);
				if (dif != null)
				{
					Transformations tr = (Transformations) dif.getGroupColumnByType(10);
					int sz = tr.getColumns(4);
					CMenu menu = new CMenu("Create Sub-layers from category", true);
					for (int ii = 0; ii < sz; ii++)
					{
						AbstractInnerColumn col = tr.getInnerColumn(ii, 4);
						if (col != null)
						{
							CMenuItem mit = new CMenuItem(col.toString())
							{
								@Override
								public void actionPerformed(ActionEvent e)
								{
									InnerColumnClass icc = (InnerColumnClass) getObject();
									AbstractAxisLayer lay = (AbstractAxisLayer) getObject2();
									axisPlot.layerByClass(lay, icc, dif instanceof ObservationInfo);
									PlotAxisLayerPanel.this.selectLayer(lay);
								}
							};
							mit.setObject(col);
							mit.setObject2(layer);
							menu.add(mit);
						}
					}
					pomenu.add(menu);
					// Disabled when the plot is protected or no category column exists, so an
					// empty menu is still shown but cannot be opened.
					menu.setEnabled(!isProtected() && sz > 0);
				}
			}
		}
	}

	/**
	 * Applies the change to boxes 0, 1 and 2 of every main layer; only the last call passes true,
	 * so content is updated once instead of three times.
	 */
	public void changeAllItems(boolean change)
	{
		changeItem(change, 0, false);
		changeItem(change, 1, false);
		changeItem(change, 2, true);
	}

	public void changeItem(boolean change, int settingboxnumber)
	{
		changeItem(change, settingboxnumber, true);
	}

	public void changeItem(boolean change, int settingboxnumber, boolean filter)
	{

		for (int i = 0; i < getMainLayerCount(); i++)
		{
			AbstractAxisLayer layer = getMainLayer(i);

			Map map = layer.getSettingsBoxMap();

			// The key is boxed as a Byte; an Integer key would not equal a Byte key in the map.
			AbstractPlotSettingsBox vlab = (AbstractPlotSettingsBox) map.get((byte) settingboxnumber);
			// Only box 0 has a fallback: a layer without box 0 uses box 9 instead, and layers with
			// neither are skipped.
			if (vlab == null && settingboxnumber == 0)
			{
				vlab = (AbstractPlotSettingsBox) map.get((byte) 9);
			}
			if (vlab != null)
			{
				vlab.changeItem(change, false);
			}
		}
		if (filter)
		{
			updateContent();
		}
	}

	public void collectLegendInterface(JPopupMenu popmenu)
	{
		int cc = getMainLayerCount();
		for (int i = 0; i < cc; i++)
		{
			AbstractAxisLayer layer = getMainLayer(i);
			layer.collectLegendInterface(popmenu);
		}
	}

	public void collectLegendLayers(JComboBox legendtypes)
	{
		int cc = getMainLayerCount();
		for (int i = 0; i < cc; i++)
		{
			AbstractAxisLayer layer = getMainLayer(i);
			layer.collectLegendLayers(legendtypes);
		}
	}

	/**
	 * Drag border on enter
	 *
	 * @param dtde
	 */
	@Override
	public void dragEnter(DropTargetDragEvent dtde)
	{
		// The green border appears only when the plot accepts drops; the protection check for the
		// drop itself is in drop.
		if (!isProtected())
		{
			jScrollPane1.setBorder(dragBorder);
		}
	}

	/**
	 * Normal border. Exit from drag
	 *
	 * @param dte
	 */
	@Override
	public void dragExit(DropTargetEvent dte)
	{
		jScrollPane1.setBorder(normalBorder);
	}

	@Override
	public void dragOver(DropTargetDragEvent dtdre)
	{
		// Every drag is accepted while hovering, even on a protected plot; drop decides what
		// actually happens.
		dtdre.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	}

	/**
	 * Drop
	 *
	 * @param dtde
	 */
	@Override
	public void drop(DropTargetDropEvent dtde)
	{

		try
		{
			jScrollPane1.setBorder(normalBorder);
			Transferable tr = dtde.getTransferable();
			// Only tree nodes of TransferNode.INFO_FLAVOR are taken, and only on an unprotected
			// plot; the node ID is resolved through the project's data tree manager.
			if (tr.isDataFlavorSupported(TransferNode.INFO_FLAVOR) && (!isProtected()))
			{
				TransferNode node = (TransferNode) (tr.getTransferData(TransferNode.INFO_FLAVOR));
				DataTreeInterface dti = axisPlot.getPlotGui().getProject_GUI().dataTreeManager.getDataTreeInterface(node
						.getNodeID());
				// The drop is accepted and completed before the matrix check, so a non-matrix node
				// or a rejected matrix type ends as an accepted drop that adds nothing.
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				dtde.getDropTargetContext().dropComplete(true);
				if (dti instanceof AbstractDataMatrix)
				{
					AbstractDataMatrix dm = (AbstractDataMatrix) dti;
					int tp = axisPlot.getPlotInit().plotType;
					int tp2 = dm.getMatrixTag();

					// On contour plots the matrix tag's bit 1 and bit 2 trade places before
					// matching: tag 1 becomes 2, tag 2 becomes 1, tag 5 becomes 6.
					if (((axisPlot instanceof FloatWindowContour2D)) || (axisPlot instanceof FloatWindowContour3D))
					{
						if ((tp2 & 1) == 1)
						{
							tp2++;
						}
						else if ((tp2 & 2) == 2)
						{
							tp2--;
						}
					}
					// A matrix is added when its tag has bit 4 or holds every bit of the plot
					// type. Example: plot type 2 with tag 3 gives 2 & 3 = 2, accepted; tag 1 gives
					// 0, rejected with a dialog.
					if (((tp2 & 4) == 4) || ((tp & tp2) == tp))
					{
						addMatrixAsLayer(dm);
					}
					else
					{
						JOptionPane.showConfirmDialog(axisPlot, "Cannot add matrix of different type",
								"Cannot drop", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
								null);
					}
				}

			}
			else
			{
				if (isProtected())
				{
					JOptionPane.showConfirmDialog(axisPlot, "Cannot add new layer to this plot",
							"Cannot drop", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
							null);
				}
				dtde.rejectDrop();
			}
		}
		catch (IOException | UnsupportedFlavorException e)
		{
			// Failing to read the transfer data is reported and the drop rejected.
			ErrorHandler.logAndReportException(e);
			dtde.rejectDrop();
		}
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde)
	{

	}

	/**
	 * Both fold queries take their answer from the first main layer; with no layers they return 1
	 * and -1.
	 */
	public int getFoldMatrixType()
	{
		if (getMainLayerCount() > 0)
		{
			return getMainLayer(0).getFoldMatrixType();
		}
		return 1;
	}

	public int getFoldN()
	{
		if (getMainLayerCount() > 0 && getMainLayer(0) != null)
		{
			return getMainLayer(0).getFoldN();
		}
		return -1;
	}

	/**
	 * Counts across main layers and sub-layers; globalindex is reset to 0 before every lookup so
	 * it does not start from a previous call's value.
	 */
	public AbstractAxisLayer getLayerAtIndex(int i)
	{
		globalindex = 0;
		return (AbstractAxisLayer) getLayerAtIndexRecursive(axisPlot, i);
	}

	/**
	 * Returns the i-th direct child of the plot that is an AbstractAxisLayer, skipping other node
	 * types. Example: children [axis node, A, B] with i = 1 returns B; an index past the last
	 * layer returns null.
	 */
	public AbstractAxisLayer getMainLayer(int i)
	{
		if (axisPlot == null)
		{
			return null;
		}
		int cc = axisPlot.getTreeNodeCount();
		for (int j = 0; j < cc; j++)
		{
			DataTreeInterface dti = axisPlot.getTreeNodeAt(j);
			if (dti instanceof AbstractAxisLayer)
			{
				AbstractAxisLayer layer = (AbstractAxisLayer) dti;
				if (i == 0)
				{
					return layer;
				}
				i--;
			}
		}
		return null;
	}

	/**
	 * Builds a script by walking main layers from last to first. The last layer is written against
	 * "plot"; each later one whose data source sits under an AbstractDataNode first loads its data
	 * and calls plot.addLayer, after which "plotLayer" stays the target. Example with two layers:
	 * layer 1 uses "plot", layer 0 gets data and plotLayer lines, then its script uses
	 * "plotLayer".
	 */
	public String getScript(boolean preformatted)
	{
		StringBuilder sb = new StringBuilder();
		String plotname = "plot";

		int lcc = getMainLayerCount();
		for (int i = lcc - 1; i >= 0; i--)
		{
			AbstractAxisLayer layer = getMainLayer(i);
			if (i != lcc - 1)
			{
				PlotInit pinit = layer.getPlotInit();
				DataTreeInterface dti = pinit.getDataTreeInterface();
				if (dti != null && dti.getTreeParent() instanceof AbstractDataNode)
				{
					AbstractDataNode dp = DataTreeManager.getScriptParent(dti);
					String s = dti.toString();
					// The original matrix is always fetched from "dataset" by fixed name rather
					// than from its script parent.
					if (dti instanceof AbstractDataMatrix && ((AbstractDataMatrix) dti).isOrigMatrix())
					{
						sb.append("data = dataset.get(\"originalmatrix\");");
					}
					else
					{
						sb.append("data = " + dp.getUniqueName() + ".get(\"" + s + "\");");
					}
					sb.append("plotLayer = " + "plot.addLayer(data);");
					plotname = "plotLayer";
				}
			}
			String laysc = layer.getScript(plotname, preformatted);
			if (laysc != null)
			{
				sb.append(laysc);
			}

			// Every legend window bound to this layer adds an addLegend call; the layer variable
			// is passed only when it is not "plot".
			Iterator it = axisPlot.getLegends().iterator();
			while (it.hasNext())
			{
				LegendWindow window = (LegendWindow) it.next();
				if (layer.equals(window.getLegendInterface().getLayer()))
				{
					sb.append("plot" + ".");
					sb.append("addLegend" + "(");
					if (!plotname.equals("plot"))
					{
						sb.append(plotname);
						sb.append(", ");
					}
					sb.append("\"color\"" + ");");
				}
			}

		}

		return sb.toString();
	}

	/**
	 * Next free number for a sub-layer of nodeParent: the highest layer number among its direct
	 * sub-layers plus one, or 1 when there are none.
	 */
	public int getSubNumber(AbstractAxisLayer nodeParent)
	{
		int max = 0;
		for (int i = 0; i < nodeParent.getTreeNodeCount(); i++)
		{
			if (nodeParent.getTreeNodeAt(i) instanceof AbstractAxisLayer)
			{
				AbstractAxisLayer cl = (AbstractAxisLayer) nodeParent.getTreeNodeAt(i);
				if (cl.getLayerNr() > max)
				{
					max = cl.getLayerNr();
				}
			}
		}
		return max + 1;
	}

	public boolean hasSubLayers(AbstractAxisLayer parentnode)
	{
		for (int i = parentnode.getTreeNodeCount() - 1; i >= 0; i--)
		{
			if (parentnode.getTreeNodeAt(i) instanceof AbstractAxisLayer)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses getLayerAtIndex, so a visible sub-layer counts even when its main layer is hidden.
	 */
	public final boolean hasVisibleLayer()
	{
		int count = getLayerCount();
		for (int i = 0; i < count; i++)
		{
			AbstractLayer layer = getLayerAtIndex(i);
			if (layer != null)
			{
				if (layer.isLayerVisible())
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean isAutoRescale()
	{
		return autorescale;
	}

	public boolean isFoldMatrix()
	{
		if (getMainLayerCount() > 0)
		{
			AbstractAxisLayer layer = getMainLayer(0);
			if (layer != null)
			{
				return layer.isFoldMatrix();
			}
		}
		return false;
	}

	@Override
	public void layerSelected(AbstractLayer newlayer)
	{
	}

	/**
	 * Toggling visibility changes the data range, so axes are recalculated before repainting.
	 */
	@Override
	public void layerVisibleChanged(AbstractLayer layer)
	{
		axisPlot.calculateAndRepaintSetAxis(true, true);
	}

	@Override
	public void mouseClicked(MouseEvent mouseEvent)
	{

	}

	@Override
	public void mouseEntered(MouseEvent mouseEvent)
	{

	}

	@Override
	public void mouseExited(MouseEvent mouseEvent)
	{

	}

	/**
	 * Pressed and released both try the popup because platforms differ in which event is the popup
	 * trigger; showPopupMenu checks isPopupTrigger.
	 */
	@Override
	public void mousePressed(MouseEvent e)
	{
		showPopupMenu(e);

	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		showPopupMenu(e);

	}

	/**
	 * When a new plot is created the first layer is set automatically.
	 *
	 * @param pinit
	 */
	public void newPlot(PlotInit pinit)
	{
		// Runs only when autoCreateLayer is set; String.valueOf makes the name "null" when there
		// is no data source.
		if (!pinit.autoCreateLayer)
		{
			return;
		}
		String name = String.valueOf(pinit.getDataTreeInterface());
		addLayer(true, pinit, name);
	}

	/**
	 * Only layers whose isTopLayer is true are recalculated; sub-layers are skipped.
	 */
	public void recalculateAllLayers()
	{
		int cc = getLayerCount();
		for (int i = 0; i < cc; i++)
		{

			AbstractAxisLayer layer = getLayerAtIndex(i);
			if (layer.isTopLayer())
			{
				layer.recalculate();
			}
		}
	}

	/**
	 * Each registration gets a new action key from the input map's current size, e.g. "Input_0"
	 * for the first, so earlier bindings are not overwritten.
	 */
	public void registerKeyAction(KeyStroke ks, Action ksaction)
	{
		InputMap inputMap = getInputMap(JComponent.WHEN_FOCUSED);
		String key = "Input_" + inputMap.size();
		inputMap.put(ks, key);
		getActionMap().put(key, ksaction);
	}

	@Override
	public void removeLayer()
	{
		// Works on the selected row only and asks for confirmation. calculate is read before
		// removal, because removeRecursize cleans the layer up; a sub-layer's points are handed
		// back to its top layer.
		int rowIndex = layerTreeTable.getSelectedRow();
		if (rowIndex < 0)
		{
			return;
		}
		AbstractLayer layer = getLayerAtRow(rowIndex);
		int n = JOptionPane.showConfirmDialog(this, "Are you really sure you want to delete this layer (and sublayers)?",
				"Delete Confirmation", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null);
		if (n != JOptionPane.YES_OPTION)
		{
			return;
		}

		boolean calculate = layer.isLayerReady() && layer.isLayerVisible();
		AbstractAxisLayer playerLayer = null;
		if (!layer.isTopLayer())
		{
			playerLayer = (AbstractAxisLayer) layer.getTopLayer();
		}
		removeRecursize(layer.getLayerNode(), playerLayer);
		updateTable();
		axisPlot.calculateAndRepaintSetAxis(calculate, true);

		// Keeps the selection at the same row, or moves it up. Example: three rows, last row 2
		// removed with no children, leaves two rows; 2 is not below 2, so min(1, 1) = 1 is
		// selected.
		if (rowIndex < layerTreeTable.getRowCount())
		{
			layerTreeTable.setRowSelectionInterval(rowIndex, rowIndex);
		}
		else if (rowIndex > 0)
		{
			int ii = Math.min(layerTreeTable.getRowCount() - 1, rowIndex - 1);
			layerTreeTable.setRowSelectionInterval(ii, ii);
		}
	}

	public void removeSubLayers(AbstractAxisLayer layer)
	{
		// Walks children from the end so removing one does not shift the indices still to visit;
		// their points go back into layer itself.
		for (int i = layer.getTreeNodeCount() - 1; i >= 0; i--)
		{
			if (layer.getTreeNodeAt(i) instanceof AbstractAxisLayer)
			{
				AbstractAxisLayer cl = (AbstractAxisLayer) layer.getTreeNodeAt(i);
				removeRecursize(cl.getLayerNode(), layer);
			}
		}
		updateTable();
	}

	@Override
	public void SaveProperty(RandomOutputStream stream) throws IOException
	{
		super.SaveProperty(stream);
		stream.writePropertyBoolean("autoscale", autorescale);
	}

	/**
	 * Send message to layer
	 */
	@Override
	public byte SendGlobalMessage(byte message, byte data)
	{
		// Message 6 refreshes statistics here before the base class handles it as usual.
		if (message == 6)
		{
			updateStatistics();
		}
		return super.SendGlobalMessage(message, data);
	}

	@Override
	public void setAllEnabled(boolean all)
	{
		newLayer.setEnabled(all);
		removeLayer.setEnabled(all);
		renameLayer.setEnabled(all);
		layerTreeTable.setEnabled(all);
	}

	public void setAutoRescale(boolean autorescale)
	{
		this.autorescale = autorescale;
	}

	public void setContentReady(boolean ready)
	{
		int cc = getLayerCount();
		for (int i = 0; i < cc; i++)
		{
			AbstractAxisLayer layer = getLayerAtIndex(i);
			if (layer != null)
			{
				layer.setContentReady(ready);
			}
		}
	}

	@Override
	public void setCreated(AbstractWindow_GUI gui, boolean isCreated)
	{
		super.setCreated(gui, isCreated);
		int cc = getLayerCount();
		for (int i = 0; i < cc; i++)
		{
			AbstractAxisLayer layer = getLayerAtIndex(i);
			if (layer != null)
			{
				layer.setCreated(gui, isCreated);
			}
		}
	}

	/**
	 * selrows[0] is a 1-based target position, e.g. 3.0 becomes index 2. The layer's Swing tree
	 * node is reinserted at that index and the plot's tree nodes at the old and new index are
	 * swapped, keeping both trees in the same order.
	 */
	public void setLayerOrder(AbstractAxisLayer layer, Double[] selrows)
	{
		DataTreeInterface nodeparent = layer.getTreeParent();
		int index = selrows[0].intValue() - 1;
		if (nodeparent != null)
		{
			for (int i = 0; i < nodeparent.getTreeNodeCount(); i++)
			{
				if (nodeparent.getTreeNodeAt(i).equals(layer))
				{
					DefaultMutableTreeNode dmtnode = layer.getLayerNode();
					TreeNode tnode = dmtnode.getParent();
					// If the Swing node's parent is not a DefaultMutableTreeNode nothing moves and
					// no repaint happens.
					if (tnode instanceof DefaultMutableTreeNode)
					{
						((DefaultMutableTreeNode) tnode).insert(dmtnode, index);
						nodeparent.swapNodes(i, index);
						updateTable();
					}
					else
					{
						return;
					}
					repaintLayers();
					return;
				}
			}
		}
	}

	public void setSettingBoxOption(byte option, Object[] settingObject)
	{
		for (int index = 0; index < getMainLayerCount(); index++)
		{
			AbstractAxisLayer layer = getMainLayer(index);
			if (layer != null)
			{
				layer.setSettingsBoxOption(option, settingObject);
			}
		}
	}

	/**
	 * Answers from the first non-null main layer only; other layers are not consulted.
	 */
	public Object getSettingBoxSelectedItem(byte option)
	{
		for (int index = 0; index < getMainLayerCount(); index++)
		{
			AbstractAxisLayer layer = getMainLayer(index);
			if (layer != null)
			{
				return layer.getSettingBoxSelectedItem(option);
			}
		}
		return null;
	}

	/**
	 * Counts visible layers including sub-layers; visibleMainLayers below counts only main layers.
	 */
	public int visibleLayers()
	{
		int res = 0;
		int cc = getLayerCount();
		for (int i = 0; i < cc; i++)
		{
			AbstractAxisLayer layer = getLayerAtIndex(i);
			if (layer != null && layer.isLayerVisible())
			{
				res++;
			}
		}
		return res;
	}

	public int visibleMainLayers()
	{
		int res = 0;
		int cc = getMainLayerCount();
		for (int i = 0; i < cc; i++)
		{
			AbstractAxisLayer layer = getMainLayer(i);
			if (layer != null && layer.isLayerVisible())
			{
				res++;
			}
		}
		return res;
	}

	/**
	 * Clean up
	 */
	@Override
	protected void cleanUpChild()
	{
		// After this, methods that read axisPlot directly cannot be used; isProtected returns
		// false.
		super.cleanUpChild();
		axisPlot = null;
	}

	@Override
	protected Class[] getCTypes()
	{
		// One class per table column, in header order: visibility, tree name, color.
		return new Class[] { AbstractLayerPanel.VisibleTableCellRenderer.class, TreeTableModel.class,
				ColorCellRenderer.class };
	}

	/**
	 * If plot is protected
	 *
	 * @return
	 */
	@Override
	protected boolean isProtected()
	{
		if (axisPlot != null)
		{
			return axisPlot.isProtected();
		}
		return false;
	}

	@Override
	protected String moveLayerDownTooltip()
	{
		return "Move Layer Down (changes drawing order)";

	}

	@Override
	protected String moveLayerUpTooltip()
	{
		return "Move Layer Up (changes drawing order)";
	}

	@Override
	protected void repaintLayers()
	{
		// Repaints with the existing content; updateContent below repaints content and refreshes
		// legends as well.
		axisPlot.repaintPlot((byte) 7);

	}

	@Override
	protected void updateContent()
	{
		axisPlot.contentPaint((byte) 7);
		axisPlot.updateLegends();
	}

	/**
	 * Removes the node and its children; their points go back to the given layer if it is not null.
	 */
	void removeRecursize(DefaultMutableTreeNode dmtnode, AbstractAxisLayer visLayer)
	{
		// Children are removed first, from the last index down, so each node is detached before
		// its parent; dmtnode must have a parent. With a non-null visLayer the removed layer's
		// points are included into it before the layer is cleaned up.
		for (int i = dmtnode.getChildCount() - 1; i >= 0; i--)
		{
			removeRecursize((DefaultMutableTreeNode) dmtnode.getChildAt(i), visLayer);
		}
		((DefaultMutableTreeNode) dmtnode.getParent()).remove(dmtnode);
		AbstractAxisLayer layer = (AbstractAxisLayer) dmtnode.getUserObject();
		if (visLayer != null)
		{
			layer.tagLeaves();
			visLayer.includePoints(layer.getRootList(), layer);
		}
		layer.cleanUp();
	}

	/**
	 * Init the GUI
	 */
	private void jbInit()
	{
		// The new and rename buttons follow protection at construction; the remove button is not
		// changed here.
		newLayer.setEnabled(!isProtected());
		renameLayer.setEnabled(!isProtected());

		CSH.setHelpIDString(this, "evincePlotsettings");
		CSH.setHelpIDString(jScrollPane1, "evincePlotlayers");
		bkcolor = Color.white;
		// One renderer instance is shared by every color cell.
		layerTreeTable.setDefaultRenderer(ColorCellRenderer.class, new ColorCellRenderer());
		layerTreeTable.getColumnModel().getColumn(0).setPreferredWidth(25);
		layerTreeTable.getColumnModel().getColumn(0).setMaxWidth(25);
		layerTreeTable.getColumnModel().getColumn(1).setPreferredWidth(80);
		layerTreeTable.getColumnModel().getColumn(2).setPreferredWidth(45);
		layerTreeTable.getColumnModel().getColumn(2).setMaxWidth(80);
		layerTreeTable.setShowsRootHandles(true);

		// Drag drop...
		new DropTarget(jScrollPane1, this);
		// Both the scroll pane and the table are drop targets, so drops on the rows and on the
		// empty area below them reach drop.
		new DropTarget(layerTreeTable, this);
		layerTreeTable.addMouseListener(this);

		jScrollPane1.setBorder(normalBorder);

		// Delete keystroke
		registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), new AbstractAction()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				removeLayer();
			}
		});
	}

	private void showPopupMenu(MouseEvent e)
	{

		// Builds a new popup on each trigger: select-all for the selected layer, move-selection
		// items only when the plot has selected items, Delete and Rename, then the apply-settings
		// and category menus from addToPopup.
		if (e.isPopupTrigger())
		{
			JPopupMenu pomenu = new JPopupMenu();

			final AbstractAxisLayer layer = (AbstractAxisLayer) getSelectedLayer();
			CMenuItem mnewLa = new CMenuItem("Select All Points from " + layer, true)
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Holding Shift passes true as the second argument to selectLayer.
					axisPlot.selectLayer((AbstractAxisLayer) getObject(), (e.getModifiers() & ActionEvent.SHIFT_MASK) == ActionEvent.SHIFT_MASK);
				}
			};
			mnewLa.setObject(layer);
			pomenu.add(mnewLa);

			if (axisPlot.hasSelectedItems())
			{
				CMenuItem mnewLaSelection = new CMenuItem("Move Selection into " + layer, true)
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						axisPlot.moveSelectionIntoLayer((AbstractAxisLayer) getObject());
					}
				};
				mnewLaSelection.setEnabled(!isProtected());

				mnewLaSelection.setObject(layer);
				CMenuItem mnewLaSelection2 = new CMenuItem("Move Selection into New Layer", true)
				{
					@Override
					public void actionPerformed(ActionEvent e)
					{
						axisPlot.moveSelectionIntoNewLayer((AbstractAxisLayer) getObject());
					}
				};
				mnewLaSelection2.setEnabled(!isProtected());

				mnewLaSelection2.setObject(layer);
				pomenu.add(mnewLaSelection);
				pomenu.add(mnewLaSelection2);
			}
			pomenu.addSeparator();
			CMenuItem mItem = new CMenuItem("Delete", true)
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					PlotAxisLayerPanel.this.removeLayer();
				}
			};

			mItem.setMnemonic(KeyEvent.VK_DELETE);
			mItem.setEnabled(!isProtected());
			mItem.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/delete.png")));
			pomenu.add(mItem);
			mItem = new CMenuItem("Rename", true)
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					renameLayer.doClick();
				}
			};
			mItem.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/rename.png")));
			pomenu.add(mItem);

			pomenu.addSeparator();

			addToPopup(pomenu, true, true);
			addToPopup(pomenu, true, false);

			pomenu.show(e.getComponent(), e.getX(), e.getY());
			e.consume();
		}
	}

	/**
	 * Each main layer that has settings box 13 triggers its own content repaint with code 4, so
	 * two such layers repaint twice.
	 */
	private void updateStatistics()
	{
		for (int i = 0; i < getMainLayerCount(); i++)
		{
			AbstractAxisLayer layer = getMainLayer(i);
			Map settingsboxmap = layer.getSettingsBoxMap();
			AbstractPlotSettingsBox boxTag = (AbstractPlotSettingsBox) settingsboxmap.get((byte) 13);
			if (boxTag != null)
			{
				axisPlot.contentPaint((byte) 4);
			}
		}
	}

}
