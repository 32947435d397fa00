/*
 * Abstract plot layer that holds a map of settings boxes keyed by byte id and a list of ZoneLeaf
 * entries for the records it draws. A layer is built either from a PlotInit or from a saved
 * stream. Both paths end in InitLayer, which adds the color and comment boxes and then calls
 * InitLayerChild so subclasses can add their own boxes. createRootLeaf rebuilds the leaf list from
 * the index range shared by the axis boxes 0, 1 and 2, dropping records whose axis values are
 * missing. Sublayers are tree children of a main layer and defer to it for the primary index
 * array, and in some cases for the root list. Settings changes are copied down to child layers,
 * and for synched box types across to sibling main layers.
 */
package se.telsatia.map.plot.axisplot;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.StringFun;
import se.telsatia.map.common.color.ContinuousColorInterface;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrixInterface;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.datasetcontainer.matrix.ReferenceMatrix;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixListener;
import se.telsatia.map.main.layer.AbstractLayer;
import se.telsatia.map.main.layer.AbstractLayerPanel;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.plot2D.scatter.ScatterLayer;
import se.telsatia.map.plot.axisplot.plot3D.FloatWindowPlot3D;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.ZoneSurface;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.Color.ScalePanel;
import se.telsatia.map.plot.axisplot.settings.ComboBoxAxis;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;
import se.telsatia.map.plot.axisplot.settings.ComboBoxComment;
import se.telsatia.map.plot.axisplot.settings.ComboBoxRange;
import se.telsatia.map.plot.axisplot.settings.ComboBoxStatistics;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxInterface;
import se.telsatia.map.plot.axisplot.settings.Statistics.AbstractStatisticsInfo;
import se.telsatia.map.plot.axisplot.windows.LegendHolderInterface;
import se.telsatia.map.plot.axisplot.windows.LegendInterface;

public abstract class AbstractAxisLayer extends AbstractLayer implements SettingsBoxInterface, LegendHolderInterface, DataMatrixListener
{
	/**
	 * Modes accepted by getInsets; both yield the same 2-pixel insets on every side, and any other
	 * mode yields null.
	 */
	protected static final int	BY_INSETS	= 0;
	protected static final int	C_INSETS	= 1;
	/**
	 * Shared by every layer instance; while true, SettingsBoxChangeEvent skips its sibling
	 * broadcast, so a change copied to siblings cannot start a second broadcast.
	 */
	private static boolean		isSynchingMainLayer = false;
	// Class variables
	protected Map<Byte, AbstractPlotSettingsBox>	settingsBoxMap	= new HashMap<Byte, AbstractPlotSettingsBox>();
	/**
	 * Leaves drawn by this layer; null until createRootLeaf or loadZoneList fills it, and a
	 * sublayer may hold its parent's list object after setCreated.
	 */
	protected LeafList							zoneList		= null;

	protected ComboBoxColor			boxColor;
	protected ComboBoxComment		boxComment;
	protected ComboBoxStatistics	boxStatistics;
	/**
	 * True when the layer was built with a selection list or loaded with the "isub" property set;
	 * it decides whether leaf data is saved, loaded and cleared here.
	 */
	private final boolean			issublayer;

	// layer variables
	protected AbstractAxisPlot		axisPlot;
	/**
	 * Two data infos filled once by init: entry 0 for the plot level and entry 1 for the other
	 * level.
	 */
	protected AbstractDataInfo[]	dataInfo		= new AbstractDataInfo[2];
	/**
	 * Written and read by SaveData and LoadData on main layers only; sublayers return their
	 * parent's array instead.
	 */
	private int[]					primaryIndexArray	= null;

	/**
	 * Lazily filled caches of boxes 0 to 2 and of box 9, read from settingsBoxMap on first use.
	 */
	private AbstractPlotSettingsBox[]	axisBoxes = null;
	private AbstractPlotSettingsBox[]	rangeBoxes = null;

	private PlotInit localPlotInit;

	/**
	 * Id of the last axis event handled by createRootLeaf; a repeat of the same non-negative id
	 * returns the existing list without a rebuild.
	 */
	private int		latestAxisEventId	= -1;
	private boolean markNoneWhiteAreas;
	private boolean interaction=true;
	private boolean showLayerDescription=true;

	/**
	 * Subclass hook, called at the end of InitLayer after the color and comment boxes are in the
	 * map.
	 */
	protected abstract void InitLayerChild();

	public AbstractAxisLayer(PlotInit _plotData, AbstractAxisPlot _plot, LeafList _list, LeafList _selectionList, int _type)
	{
		super(_type);
		this.localPlotInit = _plotData;
		this.zoneList = _list;
		axisPlot = _plot;

		// Plotdata
		AbstractDataMatrix m = _plotData.getDataTreeInterface() instanceof AbstractDataMatrix ? (AbstractDataMatrix) _plotData.getDataTreeInterface() : null;

		if (m != null)
		{
			// Look up fold matrix and update plotData if necessary
			if (!(m instanceof FoldMatrix) && _plotData.isFoldable() && _plotData.doFold())
			{
				// Wraps the matrix in a FoldMatrix when the plot is foldable and asks to fold;
				// plotType is saved and restored around setDataTreeInterface so that call cannot
				// change the plot type.
				m = new FoldMatrix(m, _plotData.rotateFold());
				int tmp=_plotData.plotType;
				_plotData.setDataTreeInterface(m);
				_plotData.plotType=tmp;
			}
			if (m instanceof FoldMatrix)
			{
				// A fold matrix becomes a tree child of this layer, so it lives in the layer's
				// tree.
				addTreeNode(m);
			}
			// Registers this layer as a listener so nodeReplaced can point localPlotInit at a
			// replacement matrix.
			m.addDataTreeChangeListener(this);
		}
		// init reads axisPlot.getPlotInit, so axisPlot must already be assigned above.
		init();

		issublayer = _selectionList != null;
		// Runs before InitLayer, so no boxes have been added to settingsBoxMap yet and
		// updateCalculations finds nothing to update.
		if (issublayer)
			includePoints(_selectionList, null);
		InitLayer();
	}

	public AbstractAxisLayer(RandomInputStream _ris, MapProperty _selectionProperty) throws IOException
	{
		super(_ris, _selectionProperty);

		// Version 90 streams hold no PlotInit block, so localPlotInit stays null and getPlotInit
		// falls back to the plot's.
		if (_ris.getSaveVersion() != 90)
		{
			localPlotInit = new PlotInit(_ris, _selectionProperty);
		}

		issublayer = _selectionProperty.getPropertyBoolean("isub", false);
		// axisPlot must be resolved before InitLayer, which reads the PlotInit and creates the
		// boxes.
		axisPlot = (AbstractAxisPlot) _selectionProperty.resolveNodeFromName(_ris, "axisPlot");
		InitLayer();

		// Box properties are read only after InitLayer created the boxes; each box uses its type
		// as the property prefix, matching SaveProperty.
		for (AbstractPlotSettingsBox b : settingsBoxMap.values())
		{
			_selectionProperty.setPrefix(String.valueOf(b.getType()));
			b.LoadProperty(_ris, _selectionProperty);
		}
		// The prefix is reset so later property reads on the same object are not prefixed.
		_selectionProperty.setPrefix("");

	}

	public AbstractAxisLayer addSubLayer(String _name, LeafList _selectedrecords)
	{
		// Same as moveIntoNewLayer with GUI update bracketing turned on.
		return moveIntoNewLayer(_selectedrecords, _name, true);
	}

	@Override
	public void beginCalculations()
	{
		// Starts calculations on the matrices behind boxes 0, 1 and 9, whichever exist;
		// endCalculations handles the same three ids.
		AbstractPlotSettingsBox b = settingsBoxMap.get((byte) 0);
		if (b != null)
		{
			b.getMatrix().beginCalculations();
		}
		b = settingsBoxMap.get((byte) 1);
		if (b != null)
			b.getMatrix().beginCalculations();
		b = settingsBoxMap.get((byte) 9);
		if (b != null)
			b.getMatrix().beginCalculations();
	}

	public AbstractDensityField calcDensity()
	{
		// The base layer computes no density field and always returns null.
		return null;
	}

	/**
	 * Collect legend boxes from settings and adds it to the supplied combo box
	 * 
	 * @param _boxList
	 *            combo box that will hold the legend boxes
	 */
	public void collectLegendBoxes(JComboBox _boxList)
	{
		for (AbstractPlotSettingsBox b : settingsBoxMap.values())
			if (b instanceof LegendInterface)
			{
				_boxList.addItem(b);
			}
	}

	/**
	 * Adds one menu item only when box 3 exists; its label uses the layer's 1-based position under
	 * its tree parent, so the third child reads "Layer 3 (...)", and a layer without a parent
	 * reads "Layer 1".
	 */
	public void collectLegendInterface(JPopupMenu _boxList)
	{
		AbstractPlotSettingsBox b = settingsBoxMap.get((byte) 3);
		if (b != null)
		{
			int n = 1;
			DefaultMutableTreeNode p = (DefaultMutableTreeNode) layerNode.getParent();
			if (p != null)
			{
				n = p.getIndex(layerNode) + 1;
			}

			CMenuItem m = new CMenuItem("Layer " + n+ " ("+this+")", false);
			m.setObject(b);
			_boxList.add(m, false);
		}
	}

	public void collectLegendLayers(JComboBox _boxList)
	{
		// The layer itself is added once if any of its boxes is a LegendInterface; the break
		// prevents duplicate entries.
		for (AbstractPlotSettingsBox b : settingsBoxMap.values())
			if (b instanceof LegendInterface)
			{
				_boxList.addItem(this);
				break;
			}
	}

	@Override
	public void copySettingsFrom(AbstractLayer l)
	{
		// Non-axis layers are ignored; each local box copies the same-type box of the other layer,
		// and an axis box with no counterpart falls back to setSelectedChild.
		if (l instanceof AbstractAxisLayer)
		{
			AbstractAxisLayer layer = (AbstractAxisLayer) l;
			for (AbstractPlotSettingsBox b : settingsBoxMap.values())
			{
				AbstractPlotSettingsBox b2 = layer.settingsBoxMap.get(b.getType());
				if (b2 != null)
				{
					b.copySettingsFrom(b2);
				}
				else
				{
					if (b instanceof ComboBoxAxis)
					{
						((ComboBoxAxis) b).setSelectedChild();
					}
				}
			}
		}
	}

	/**
	 * Finds the smallest index range covered by every present axis box and keeps the old leaves
	 * whose values are still valid. It marks leaves with missing values as null, then walks the
	 * range inserting new leaves for indices that lack one. Remaining nulls are removed and the
	 * result is stored as zoneList.
	 */
	public final List<ZoneLeaf> createRootLeaf(int _axisdevision)
	{
		// A negative id always forces a rebuild; for example id 5 passed twice in a row returns
		// the stored root list the second time.
		if (_axisdevision >= 0 && _axisdevision == latestAxisEventId)
			return getRootList();
		latestAxisEventId=_axisdevision;
		if (axisBoxes == null)
		{
			axisBoxes = new AbstractPlotSettingsBox[3];
			axisBoxes[0] = settingsBoxMap.get((byte) 0);
			axisBoxes[1] = settingsBoxMap.get((byte) 1);
			axisBoxes[2] = settingsBoxMap.get((byte) 2);
		}
		// the first available axis creates the leaves
		ComboBoxAxis axis0 = null;
		// Each flag is true only when that slot holds an axis box; the first true one (x, then y,
		// then z) is axis0, which creates every new leaf.
		boolean x = axisBoxes[0] instanceof ComboBoxAxis, y = axisBoxes[1] instanceof ComboBoxAxis, z = axisBoxes[2] instanceof ComboBoxAxis;
		if (x)
		{
			axis0 = (ComboBoxAxis) axisBoxes[0];
		}
		else if (y)
		{
			axis0 = (ComboBoxAxis) axisBoxes[1];
		}
		else if (z)
		{
			axis0 = (ComboBoxAxis) axisBoxes[2];
		}
		else
		{
			return new LinkedList<ZoneLeaf>();
		}

		ComboBoxAxis axis1 = null;
		ComboBoxAxis axis2 = null;
		// The range is the intersection over present axes: x covering 0..99 and y covering 10..120
		// give min 10 and max 99.
		int min = axis0.getMinIndex();
		int max = axis0.getMaxIndex();

		if (axisBoxes[1] instanceof ComboBoxAxis)
		{
			axis1 = (ComboBoxAxis) axisBoxes[1];
			if (axis1.getMinIndex() > min)
				min = axis1.getMinIndex();
			if (axis1.getMaxIndex() < max)
				max = axis1.getMaxIndex();
		}
		   
		if (axisBoxes[2] instanceof ComboBoxAxis)
		{
			axis2 = (ComboBoxAxis) axisBoxes[2];
			if (axis2.getMinIndex() > min)
				min = axis2.getMinIndex();
			if (axis2.getMaxIndex() < max)
				max = axis2.getMaxIndex();
		}

		// When y or z is true, axis1 or axis2 was assigned above. An empty range or an axis not
		// yet created leaves zoneList null, so size getters report 0.
		if (min > max || (x && !axis0.isCreated()) || (y && !axis1.isCreated()) || (z && !axis2.isCreated()))
		{
			zoneList=null;
			return new LinkedList<ZoneLeaf>();
		}

		// An absent axis inherits the previous axis's matrix, so dm is the matrix of the last
		// present axis and dm0 is null without an x axis.
		AbstractDataMatrix dm0 = x ? axis0.getMatrix() : null;
		AbstractDataMatrix dm1 = y ? axis1.getMatrix() : dm0;
		AbstractDataMatrix dm = z ? axis2.getMatrix() : dm1;

		// Without an x axis tag0 counts as true; absent y and z inherit the tag before them, the
		// same way as the matrices.
		boolean tag0 = !x || axis0.getObservationTag();
		boolean tag1 = y ? axis1.getObservationTag() : tag0;
		boolean tag = z ? axis2.getObservationTag() : tag1;

		// tag ends true only when all three matrices and all three tags match, which lets the
		// missing check translate indices through one matrix, dm.
		if (dm0 == dm1 && dm1 == dm && tag0 == tag1 && tag1 == tag)
		{
			tag=true;
		}
		else
		{
			tag=false;
		}

		// This method takes over the old list; zoneList stays null until setZoneList stores the
		// result.
		LeafList _leafs = zoneList;
		zoneList = null;

		// Any matrix with missing values discards the old leaves and starts from an empty list
		// sized for the full range, max - min + 1.
		if (_leafs == null || hasMissing(dm0) || hasMissing(dm1) || hasMissing(dm))
			_leafs = new LeafList(max - min + 1);

		boolean _rebuild = false;

		if (tag)
		{
			// count how many objects are removed
			int count = 0;
			for (int i = 0; i < _leafs.size(); i++)
			{
				ZoneLeaf z1 = _leafs.get(i);
				int idx=z1.getPrimaryIndex();
				// Translates the leaf's primary index to an original index through dm: rows via
				// getNrefOrig when tag0 is true, columns via getKrefOrig otherwise.
				idx = tag0 ? dm.getNrefOrig(idx) : dm.getKrefOrig(idx);
				// isMissing also records each axis's missing-or-filtered flag on the leaf, so
				// every present axis is checked until one reports missing.
				if ((x && isMissing(axis0, idx,  z1)) 
						|| (y && isMissing(axis1, idx, z1))
						|| (z && isMissing(axis2, idx, z1)))
				{
					_leafs.set(i, null);
					_rebuild = true;
					count++;
					// After more than 500 removals the whole list is cleared, and the merge loop
					// below recreates every leaf; no null slots remain, so no compaction is
					// needed.
					if (count > 500)
					{
						_leafs.clear();
						_rebuild = false; // rebuild not needed
						break;
					}
				}
			}

		}
		else
		{
			// Without a shared matrix, each axis maps the leaf's primary index through its own
			// getOrigIndexPrimary.
			int count = 0;
			for (int i = 0; i < _leafs.size(); i++)
			{
				ZoneLeaf z1 = _leafs.get(i);
				if ((x && isMissing(axis0, z1)) || (y && isMissing(axis1, z1))
						|| (z && isMissing(axis2, z1)))
				{
					_leafs.set(i, null);
					count++;
					_rebuild = true;
					if (count > 500)
					{
						_leafs.clear();
						_rebuild = false; // rebuild not needed
						break;
					}
				}
			}
		}
		// i walks the existing leaves and j walks the range; nextNullPosition marks the start of a
		// run of null slots, where new leaves are placed instead of being inserted.
		int nextNullPosition=-1;
		for (int i = 0, j = min; j <= max; j++)
		{
			if(nextNullPosition<0)
			{
				if (i<_leafs.size() && _leafs.get(i) == null)
				{
					nextNullPosition=i++;
					while (i<_leafs.size() && _leafs.get(i) == null)
						i++;
				}
			}
			// Range indices that are missing on any present axis, or that have no original index,
			// get no leaf.
			if ((x && isMissing(axis0, j)) || (y && isMissing(axis1, j)) || (z && isMissing(axis2, j)))
				continue;

			if (i < _leafs.size())
			{
				ZoneLeaf leaf = _leafs.get(i);
				i++;
				// A leaf with a larger primary index than j means j lacks a leaf. For leaves [2,5]
				// and range 2..5, j=3 inserts a new leaf before 5 giving [2,3,5], j=4 gives
				// [2,3,4,5], and j=5 matches.
				if (leaf != null && j != leaf.getPrimaryIndex())
				{
					if (j < leaf.getPrimaryIndex())
					{
						leaf = axis0.newLeaf(j);
						initLeaf(leaf);
						if(nextNullPosition<0)
						{
							// Inserting at i-1 shifts the compared leaf to position i, so the next
							// j is compared against it again.
							_leafs.add(i-1, leaf);								
						}else {
							_leafs.set(nextNullPosition, leaf);
							nextNullPosition++;
							if(nextNullPosition>=_leafs.size() || _leafs.get(nextNullPosition)!=null)
								nextNullPosition=-1;
						}
					}else
						nextNullPosition=-1;
				}else
					nextNullPosition=-1;
			}
			else
			{
				// Past the end of the existing leaves, new leaves are appended unless a null run
				// is still open.
				ZoneLeaf leaf = axis0.newLeaf(j);
				initLeaf(leaf);
				if(nextNullPosition<0)
				{
					_leafs.add(leaf);
					i++;
					}else {
						_leafs.set(nextNullPosition, leaf);
						nextNullPosition++;
						if(nextNullPosition>=_leafs.size() || _leafs.get(nextNullPosition)!=null)
							nextNullPosition=-1;
					}
				
			}
		}
		if (_rebuild)
		{
			// Runs backwards so removing a null does not shift the entries still to be checked.
			for (int i = _leafs.size() - 1; i >= 0; i--)
			{
				ZoneLeaf leaf = _leafs.get(i);
				if(leaf == null)
					_leafs.remove(i);
			}
		}

		setZoneList(_leafs);
		// Marks axis boxes 0 to 2 as created once the list is stored.
		setAxisRange();
		if(zoneList!=null) return zoneList;
		return null;
	}

	private boolean hasMissing(AbstractDataMatrix d)
    {
	    // Null-safe, because dm0 is null when there is no x axis.
	    return d!=null && d.hasMissing();
    }

	/**
	 * Called by moveIntoNewLayer with a cloned PlotInit; the subclass builds the concrete
	 * sublayer.
	 */
	public abstract AbstractAxisLayer createSubLayer(LeafList _selectedRecords, int number, PlotInit _plotInit);

	public void drawStatistics(Graphics2D _g, double _xpt, double _ypt)
	{
		drawStatistics(_g, _xpt, _ypt, false);
	}

	public void drawStatistics(Graphics2D _g, double _xpt, double _ypt, boolean grey)
	{
		// Draws nothing without a statistics box; grey is passed through to the box.
		if (boxStatistics != null)
		{
			boxStatistics.draw(_g, _xpt, _ypt, grey);
		}
	}

	@Override
	public void endCalculations()
	{
		// An exception from any box stops the remaining calls and is only printed, so callers
		// never see it.
		try
		{
			AbstractPlotSettingsBox b = settingsBoxMap.get((byte) 0);
			if (b != null)
				b.getMatrix().endCalculations();

			b = settingsBoxMap.get((byte) 1);
			if (b != null)
				b.getMatrix().endCalculations();
			b = settingsBoxMap.get((byte) 9);
			if (b != null)
				b.getMatrix().endCalculations();
		}
		catch (Exception _excp)
		{
			System.out.println(_excp.getMessage());
		}
	}

	@Override
	public void eventFinished(DataTreeEvent _ec)
	{
	}

    public Object get(String name)
    {
		// Script lookup: "matrix" or "data", in any case, returns matrix 0 of the PlotInit; any
		// other name throws.
		if(name.equalsIgnoreCase("matrix") || name.equalsIgnoreCase("data"))
			return getPlotInit().getMatrix(0);
		else
			throw new RuntimeException("No such name "+name);
    }

	public AbstractAxisLayer getAxisParent()
	{
		// The tree parent counts only when it is itself an axis layer; otherwise null marks a main
		// layer.
		DataTreeInterface parent = getTreeParent();
		if (parent instanceof AbstractAxisLayer)
			return (AbstractAxisLayer) parent;
		return null;
	}

	public AbstractAxisPlot getAxisPlot()
    {
    	return axisPlot;
    }

	public double getAxisValue(byte axis, int pno, int sno)
	{
		// Returns 0 without a box; getAxisBox casts, so a non-axis box at that id throws
		// ClassCastException.
		ComboBoxAxis b = getAxisBox(axis);

		if (b != null)
			return b.getAxisValue(pno, sno);

		return 0;
	}

	public ScalePanel getColorScalePanel()
	{
		// boxColor is created in InitLayer, so this method, getFixedColor and getLayerColor need
		// InitLayer to have run.
		return boxColor.getScalePanel();
	}

	public AbstractPlotSettingsBox getComboBox(byte _id)
	{
		return settingsBoxMap.get(_id);
	}

	@Override
	public LegendInterface getComboBoxLegend(byte _id)
	{
		// Returns null for an absent id; a box that is not a LegendInterface throws
		// ClassCastException.
		return (LegendInterface) getComboBox(_id);
	}

	/**
	 * Get comment, if any, else return null
	 */
	public String getComment(ZoneLeaf zl)
	{
		return getComment(zl, null);
	}

	public String getComment(ZoneLeaf zl, String wrapLength)
	{
		// A null wrapLength returns the comment unwrapped; a layer without a comment box has no
		// comments.
		if (boxComment == null)
			return null;
		String comment = boxComment.getComment(zl);
		if (wrapLength != null && comment != null)
			return StringFun.cutIntoRows(comment, wrapLength);
		return comment;
	}

	public Double getCount()
	{
		// Layer size as a Double, for script callers; 0 when no leaf list exists.
		return (double)getLayerSize();
	}

	/**
	 * @param showLayerDescription the showLayerDescription to set
	 */
	public void setShowLayerDescription(boolean showLayerDescription)
	{
		this.showLayerDescription = showLayerDescription;
	}

	/**
	 * Returns "" when descriptions are switched off or the box has no selection. Otherwise it
	 * gives the selected item's text, and for a ModelMatrix named "T" or "P" under an
	 * AbstractModel it appends that component's description, as "item (description)".
	 */
	public String getDataDescription(byte _id, boolean _showReferenceNumber)
	{
		if (!showLayerDescription)
			return "";
		AbstractPlotSettingsBox v = settingsBoxMap.get(_id);
		if (v != null && v.getSelectedIndex() >= 0)
		{
			StringBuilder sb = new StringBuilder();
			Object item = v.getItemAt(v.getSelectedIndex());
			if (item != null)
			{
				sb.append(item);
				AbstractDataMatrix dm = v.getMatrix();
				if (_showReferenceNumber && dm instanceof ModelMatrix)
				{
					if (dm.getTreeParent() instanceof AbstractModel)
					{
						String type = dm.toString();
						if (type.equals("T") || type.equals("P"))
						{
							String descr = ((AbstractModel) dm.getTreeParent()).getComponentDescription(v.getAxisIndex());
							if (descr != null)
							{
								sb.append(" (");
								sb.append(descr);
								sb.append(")");
							}
						}
					}
				}
			}
			return sb.toString();
		}
		return "";
	}

	public AbstractDataInfo getDataInfoFromAxis(AbstractDataMatrix m, int axis)
	{
		PlotInit _data = axisPlot.getPlotInit();
		if (_data == null || m == null)
			return getDataInfoFromAxis(axis);
		// Fold and model matrices always use level 0; others use the plot index, and axis 0 gets
		// that level while any other axis gets 1 - level. Plot index 1 gives getDataInfo(1) for
		// axis 0 and getDataInfo(0) for axis 1.
		int level = m instanceof FoldMatrix || (m.isModelMatrix()) ? 0 : _data.getPlotIndex();

		if (axis == 0)
			return m.getDataInfo(level);
		return m.getDataInfo(1 - level);
	}

	public AbstractDataInfo getDataInfoFromAxis(int _axis)
	{
		// Falls back to the cached infos; an axis outside 0..1 throws
		// ArrayIndexOutOfBoundsException.
		if (dataInfo == null)
			return null;
		return dataInfo[_axis];
	}

	public String getDescription(int _level, byte _matrixid, int _index)
	{
		PlotInit _plotdata = getPlotInit();
		if (_plotdata != null)
		{
			AbstractDataMatrix dm = _plotdata.getMatrix(_matrixid);
			if (dm != null)
			{
				// The tag is inverted when the plot type and the matrix tag share no bits. Row
				// descriptions are used when the tag equals (_matrixid == 0), and column
				// descriptions otherwise.
				boolean observationTag = isObservation_Tag(dm, _plotdata.plotType);
				// dm level is "reversed" but plot is not, reverse dm
				// level again
				if ((_plotdata.plotType & dm.getMatrixTag()) == 0)
				{
					observationTag = !observationTag;
				}

				if (observationTag == (_matrixid == 0))
				{
					int krefIndex = dm.getNrefOrig(_index);
					// An index with no original position (-1) reads "Unknown"; without a PlotInit
					// or matrix, the level number itself is returned as text.
					if (krefIndex == -1)
						return "Unknown";
					return dm.getRowDescription(krefIndex, _level);
				}

				int krefIndex = dm.getKrefOrig(_index);
				if (krefIndex == -1)
					return "Unknown";
				return dm.getColumnDescription(krefIndex, _level);

			}
		}
		return String.valueOf(_level);
	}

	public String getDescription(int _level, ZoneLeaf _leaf)
	{
		return getDescription(_level, (byte) 0, _leaf.getPrimaryIndex());
	}

	public int  getDescriptionCount()
	{
		// Uses the same row-or-column decision as getDescription, applied to matrix 0.
		PlotInit _plotdata = getPlotInit();
		if (_plotdata != null)
		{
			AbstractDataMatrix dm = _plotdata.getMatrix(0);
			if (dm != null)
			{
				boolean observationTag = isObservation_Tag(dm, _plotdata.plotType);
				// dm level is "reversed" but plot is not, reverse dm
				// level again
				if ((_plotdata.plotType & dm.getMatrixTag()) == 0)
				{
					observationTag = !observationTag;
				}
				if (observationTag)
					return dm.getRowDescriptionCount();
				
				return dm.getColumnDescriptionCount();
			}
		}
		return 0;
	}

	public abstract Font getDescriptionFont();

	public String getDescriptionTitle(int axisIndex)
    {
		// Same row-or-column choice as getDescriptionCount; returns the axis index as text when
		// there is no data.
		PlotInit _plotdata = getPlotInit();
		if (_plotdata != null)
		{
			AbstractDataMatrix dm = _plotdata.getMatrix(0);
			if (dm != null)
			{
				boolean observationTag = isObservation_Tag(dm, _plotdata.plotType);
				// dm level is "reversed" but plot is not, reverse dm
				// level again
				if ((_plotdata.plotType & dm.getMatrixTag()) == 0)
				{
					observationTag = !observationTag;
				}
				if (observationTag)
					return dm.getRowDescriptionTitle(axisIndex);
				
				return dm.getColumnDescriptionTitle(axisIndex);
			}
		}
		return String.valueOf(axisIndex);
    }
	public Color getFixedColor()
	{
		return boxColor.getFixedColor();
	}

	public int getFoldMatrixType()
	{
		// Row type of the range box's matrix, or 1 when there is no box 9; the cast to
		// ComboBoxRange throws if box 9 is another box type.
		ComboBoxRange b = (ComboBoxRange) settingsBoxMap.get((byte) 9);
		if (b != null)
			return b.getMatrix().getRowType();
		return 1;
	}

	public int getFoldN()
	{
		// Fold count of the range box's matrix, or -1 without box 9.
		ComboBoxRange b = (ComboBoxRange) settingsBoxMap.get((byte) 9);
		if (b != null)
			return b.getMatrix().getFoldN();
		return -1;
	}

	public ContinuousColorInterface getLayerColor()
	{
		return boxColor.getContinuesColor();
	}

	public int getLayerSize()
	{
		// getLayerSize, getListSize and getNrObjects all return the leaf count, or 0 when no list
		// exists.
		if (zoneList == null)
			return 0;
		return zoneList.size();
	}

	public Iterator<ZoneLeaf> getLeafIterator()
	{
		// Iterates through LeafList's own iterator given this layer; without a list an empty
		// iterator is returned.
		if (zoneList == null)
			return new LinkedList<ZoneLeaf>().iterator();
		return zoneList.iterator(this);
	}

	public int getListSize()
	{
		if (zoneList != null)
		{
			return zoneList.size();
		}
		return 0;
	}

	public AbstractAxisLayer getMainLayer()
    {
	    // Climbs axis parents until none is left, so a main layer returns itself.
	    AbstractAxisLayer l = this;
	    AbstractAxisLayer p = getAxisParent();
		while (p != null)
		{
			l = p;
			p = l.getAxisParent();
		}
	    return l;
    }
	
	public abstract double[] getMinmax(int _axis);

	public int getNrObjects()
	{
		if (zoneList != null)
			return zoneList.size();

		return 0;
	}

	public int getNrVisibleObjects()
	{
		// Counts only leaves whose visible flag is set.
		int j = 0;
		if (zoneList != null)
		{
			for (ZoneLeaf z : zoneList)
			{
				if (z.isVisible())
					j++;
			}
		}
		return j;
	}

	public PlotInit getPlotInit()
	{
		// A loaded or passed local PlotInit wins; otherwise the plot's shared one is used.
		if (localPlotInit != null)
			return localPlotInit;
		if (axisPlot != null)
			return axisPlot.getPlotInit();
		return null;
	}

	public int[] getPrimaryIndexArray()
	{
		// Sublayers ask their axis parent, which repeats up to the main layer's array.
		if (issublayer)
		{
			AbstractAxisLayer l = getAxisParent();
			if (l != null)
				return l.getPrimaryIndexArray();
		}
		return primaryIndexArray;
	}

	public int getPrimaryIndexOrig(byte _matrixIndex, int _index)
	{
		ComboBoxAxis b = getAxisBox(_matrixIndex);

		// Returns -1 when there is no axis box with that id.
		if (b != null)
			return b.getOrigIndexPrimary(_index);
		return -1;
	}

	public double getRangeValue(byte _axis, int _plotIndex, int _kref, int _order)
	{
		// These range getters cache box 9 in their own one-element array, separate from the
		// axis box cache.
		if (rangeBoxes == null)
		{
			rangeBoxes = new AbstractPlotSettingsBox[1];
			rangeBoxes[0] = settingsBoxMap.get((byte) 9);
		}

		ComboBoxRange b = (ComboBoxRange) rangeBoxes[0];

		if (b != null)
			return b.getAxisValue(_axis, _plotIndex, _kref, _order);

		// Returns 0 when there is no range box.
		return 0;
	}

	public double getRangeValueFromDataIndex(byte _axis, int _dataPoint, int _plotIndex, int _order)
	{
		// Uses the same lazily filled box-9 cache as getRangeValue.
		if (rangeBoxes == null)
		{
			rangeBoxes = new AbstractPlotSettingsBox[1];
			rangeBoxes[0] = settingsBoxMap.get((byte) 9);
		}

		ComboBoxRange b = (ComboBoxRange) rangeBoxes[0];

		if (b != null)
			return b.getAxisValueFromDataIndex(_axis, _dataPoint, _plotIndex, _order);

		return 0;
	}

	public double getRangeValueFromIndex(byte _axis, int _rangeAxisNumber, int _plotIndex, int _order)
	{
		// Uses the same box-9 cache; delegates to the same getAxisValue overload as getRangeValue,
		// with the range axis number in the second position.
		if (rangeBoxes == null)
		{
			rangeBoxes = new AbstractPlotSettingsBox[1];
			rangeBoxes[0] = settingsBoxMap.get((byte) 9);
		}

		ComboBoxRange b = (ComboBoxRange) rangeBoxes[0];

		if (b != null)
			return b.getAxisValue(_axis, _rangeAxisNumber, _plotIndex, _order);

		return 0;
	}

	public String formatTooltipOrNull(double toolTip)
	{
		// Tooltip formatting is left to box 3 as a ComboBoxColor; null without that box.
		ComboBoxColor b = (ComboBoxColor) settingsBoxMap.get((byte) 3);
		if (b != null)
			return b.formatTooltipOrNull(toolTip);
		return null;
	}

	public List<ZoneLeaf> getRootList()
	{
		// A sublayer with a range box and an axis parent uses the main layer's list. An absent
		// list yields a new empty list that is not stored.
		if (settingsBoxMap.containsKey((byte) 9) && this.isSubLayer() && this.getAxisParent() != null)
			return getMainLayer().getRootList();
		if (zoneList == null)
		{
			return new LinkedList<ZoneLeaf>();
		}
		return zoneList;
	}

	/**
	 * Each box contributes one script fragment prefixed by "prefixName."; boxes returning null are
	 * skipped, and the order follows HashMap iteration.
	 */
	public String getScript(String prefixName, boolean full)
    {
		StringBuilder sb = new StringBuilder();
		for (AbstractPlotSettingsBox box : settingsBoxMap.values())
		{
			String s = box.getScript(full);
			if (s != null)
				sb.append(prefixName + "." + s);
		}
	    return sb.toString();
    }

	public int getSecondaryIndexOrig(byte _index, int _kref)
	{
		ComboBoxAxis b = getAxisBox(_index);
		if (b != null)
			return b.getOrigIndexSecondary(_kref);

		return -1;
	}

	public LeafList getSelection(String _type)
	{
		if (_type.equalsIgnoreCase("last"))
		{
			LeafList list = new LeafList(1);
			if (zoneList != null)
			{
				list.add(zoneList.get(zoneList.size() - 1));
				return list;
			}
		}
		else if (_type.equalsIgnoreCase("all"))
		{
			return new LeafList(zoneList);
		}
		else if (_type.equalsIgnoreCase("selected"))
		{
			return new LeafList(axisPlot.selectionList);
		}
		return null;
	}

	public Map<Byte, AbstractPlotSettingsBox> getSettingsBoxMap()
	{
		return settingsBoxMap;
	}

	public AbstractPlotSettingsBox getSettingsBox(Byte _id)
	{
		return settingsBoxMap.get(_id);
	}

	/**
	 * Size is the last reference entry plus one: references {0, 3, 7} give 8. The row or column
	 * references are chosen by matching _type to matrix 0's row or column type, and fold matrices
	 * supply row references through getPref.
	 */
	public int getSize(int _type)
	{
		PlotInit _plotdata = this.getPlotInit();
		if (_plotdata == null)
			return 0;
		AbstractDataMatrix dm = _plotdata.getMatrix(0);
		if (dm == null)
			return 0;
		int v = Integer.MIN_VALUE;
		int[] ref = null;
		if (dm.getRowType() == _type)
		{
			if (dm instanceof FoldMatrixInterface)
			{
				ref = ((FoldMatrixInterface) dm).getPref();
			}
			else
			{
				ref = dm.getNref();
			}
		}
		else if (dm.getColumnType() == _type)
		{
			ref = dm.getKref();
		}else
		  return 0;
		// Empty or null references fall back to getOrigSize, so Integer.MIN_VALUE is never
		// returned.
		if (ref != null && ref.length>0)
			v = ref[ref.length - 1];
		else
			return dm.getOrigSize(_type);
		return v + 1;
	}

	public AbstractStatisticsInfo getStatisticsAt(final double _x, final double _y, AbstractAxisPlot _plot)
	{
		if (boxStatistics != null)
		{
			// Returns the selected statistics object only when its hit test at (_x, _y) gives a
			// non-negative result.
			Object o = boxStatistics.getSelectedComboItem().getObject();
			if (o instanceof AbstractStatisticsInfo)
			{
				AbstractStatisticsInfo s = (AbstractStatisticsInfo) o;
				if (s.hasStatisticAtGlobal(_x, _y, _plot) >= 0)
					return s;
			}
		}
		return null;
	}

	public LeafList getSubList(int _start, int _end)
	{
		// _end is inclusive: 2..4 copies three leaves; zoneList must exist.
		LeafList sub = new LeafList(_end - _start + 1);
		sub.addAll(zoneList.subList(_start, _end + 1));
		return sub;
	}

	public LeafList getZoneList()
	{
		return zoneList;
	}

	public boolean hasAxisData()
	{
		return zoneList != null && !zoneList.isEmpty();
	}

	public boolean hasObject(Object _o)
	{
		// A cleaned layer owns nothing.
		if (isCleaned())
			return false;
		if (settingsBoxMap != null)
		{
			if (_o instanceof AbstractDataMatrix || _o instanceof AbstractModel)
			{
				for (AbstractPlotSettingsBox b : settingsBoxMap.values())
				{
					AbstractDataMatrix m = b.getMatrix();
					// Fold matrices are compared by the matrix they reference, and model matrices
					// also match their model.
					if (m instanceof FoldMatrix)
					{
						m = ((ReferenceMatrix) m).getReferencedMatrix();
					}
					if (m == _o)
						return true;
					if (m != null && m.isModelMatrix() && _o instanceof AbstractModel && m.getModel() == _o)
						return true;
				}
			}
		}
		return false;
	}

	public boolean hasStatistics()
	{
		if (boxStatistics != null)
		{
			Object o = boxStatistics.getSelectedComboItem().getObject();
			if (o instanceof AbstractStatisticsInfo)
				return true;
		}
		return false;
	}

	public void includePoints(List<ZoneLeaf> _selectedRecords, AbstractAxisLayer _layer)
	{
		// Reassigns records to this layer; with _layer given, only records currently owned by that
		// layer move.
		for (int i = 0; i < _selectedRecords.size(); i++)
		{
			ZoneLeaf z = _selectedRecords.get(i);
			if (_layer == null || z.getLayer() == _layer)
				z.setLayer(this);
		}

		// Recomputes every non-axis box, then repaints only once the layer is created.
		updateCalculations(null, true);

		if (isCreated)
			axisPlot.contentPaint((byte) 7);
	}

	public void initLeaf(ZoneLeaf leaf)
    {
		// Each box initializes a newly created leaf, as createRootLeaf does for every leaf it
		// adds.
		for(AbstractPlotSettingsBox b :settingsBoxMap.values())
		{
			b.initLeaf(leaf);
		}
    }

	public boolean is3d()
	{
		return axisPlot instanceof FloatWindowPlot3D;
	}

	public boolean isFoldMatrix()
	{
		ComboBoxRange b = (ComboBoxRange) settingsBoxMap.get((byte) 9);
		if (b != null)
		{
			return b.getMatrix() instanceof FoldMatrixInterface;
		}
		return false;
	}

	@Override
	public boolean isLayerReady()
	{
		// Ready when the base layer is ready and every present box among 0 to 2 and 9 is finished.
		if (!super.isLayerReady())
			return false;

		for (byte i = 0; i < 3; i++)
		{
			AbstractPlotSettingsBox b = settingsBoxMap.get(i);
			if (b != null && !b.isFinished())
				return false;
		}
		AbstractPlotSettingsBox b = settingsBoxMap.get((byte) 9);
		return b == null ? true : b.isFinished();
	}

	public boolean isMissing(byte _axis, int _pno, int _sno)
	{
		ComboBoxAxis b = getAxisBox(_axis);

		if (b != null)
		{
			// Checks the primary number only; returns false without an axis box.
			return b.isMissingPrimary(_pno);
		}

		return false;
	}

	public boolean isRangeMissing(byte _axis, int _plotIndex, int _kref, int _order)
	{
		if (rangeBoxes == null)
		{
			rangeBoxes = new AbstractPlotSettingsBox[1];
			rangeBoxes[0] = settingsBoxMap.get((byte) 9);
		}

		ComboBoxRange b = (ComboBoxRange) rangeBoxes[0];

		// Reports not missing when there is no range box.
		if (b != null)
			return b.isMissing(_axis, _plotIndex, _kref, _order);

		return false;
	}

	public boolean isRotated()
	{
		ComboBoxRange b = (ComboBoxRange) settingsBoxMap.get((byte) 9);
		if (b != null)
		{
			AbstractDataMatrix m = b.getMatrix();
			// Rotated only when box 9 holds a FoldMatrix with rotation on.
			if (m instanceof FoldMatrix && ((FoldMatrix) m).isRotate())
				return true;
		}
		return false;
	}

	public boolean isSubLayer()
	{
		return issublayer;
	}

	@Override
	public void LoadData(RandomInputStream ris) throws IOException
	{
		// Data infos are filled before any leaves are read; sublayers store no leaf data.
		init();
		if (!isSubLayer())
		{
			ris.beginDataBlock("Loading plot into memory", false);
			long v = ris.getFilePointer();
			// Reads in SaveData's order: leaf type byte, primary index array, then the leaves.
			byte s = ris.ReadBlockByte();
			primaryIndexArray = ris.ReadBlockIntArray();
			// Saves older than version 89 hold a second array, which is used only when the first
			// is null.
			if (ris.getSaveVersion() < 89)
			{
				int[] array = ris.ReadBlockIntArray();
				if (primaryIndexArray == null)
					primaryIndexArray = array;
			}
			loadZoneList(ris, s);

			ris.endDataBlock();
			// Seeks back to the position recorded after beginDataBlock once the block is read.
			ris.seek(v);
		}
	}

	@Override
	public void matrixChanged(DataMatrixEvent _event)
	{
	}

	public AbstractAxisLayer moveIntoNewLayer(LeafList _selectedRecords, String name, boolean setupGui)
	{
		// The new layer's number comes from the settings panel's sub count for this layer.
		return moveIntoNewLayer(_selectedRecords, name, axisPlot.getSettingsPanel().getSubNumber(this), setupGui);
	}

	public AbstractAxisLayer moveIntoNewLayer(LeafList _selectedRecords, String name, int number, boolean setupGui)
	{
		// create a new sub layer that is a child to this layer
		AbstractAxisLayer sub = createSubLayer(_selectedRecords, number, (PlotInit) this.getPlotInit().cloneCurrent());
		sub.setLayerName(name);

		if(setupGui)
			getAxisPlot().beginUpdate();
		// add the selected elements as child and remove them from
		// this layer
		PlotAxisLayerPanel layerPanel = axisPlot.getSettingsPanel();
		layerPanel.addSubLayer(this, sub, true,false);

		layerPanel.selectLayer(sub);

		// Settings are copied only after the sublayer is in the panel, so its boxes start matching
		// this layer's.
		sub.copySettingsFrom(this);

		if(setupGui)
			axisPlot.endUpdate((byte) 7);

		return sub;
	}

	@Override
	public void nodeReplaced(DataTreeEvent _ec)
	{
		// Only a layer with its own PlotInit follows a replaced data node.
		if (this.localPlotInit != null)
			localPlotInit.setDataTreeInterface(_ec.getReplaceDataTreeInterface());
	}

	@Override
	public void propertyChanged(DataTreeEvent _ec)
	{
	}

	@Override
	public boolean PurgeSignal()
	{
		// Stops at the first box that reports a purge.
		for (AbstractPlotSettingsBox box : this.settingsBoxMap.values())
		{
			if (box.PurgeSignal())
				return true;
		}

		return false;
	}

	@Override
	public void SaveData(RandomOutputStream _ros) throws IOException
	{
		if (!isSubLayer())
		{
			_ros.beginDataBlock();
			// The first leaf's type tells loadZoneList which leaf class to build; 0 is written
			// when there are no leaves.
			_ros.WriteBlockByte(zoneList != null && !zoneList.isEmpty() ? zoneList.get(0).getType() : 0);
			_ros.WriteBlockIntArray(primaryIndexArray);
			saveZoneList(_ros);
			_ros.endDataBlock();
		}
	}

	@Override
	public void SaveProperty(RandomOutputStream _ros) throws IOException
	{
		if (this.settingsBoxMap != null)
		{
			for (AbstractPlotSettingsBox b : settingsBoxMap.values())
			{
				// Each box writes under its type as prefix, which the stream constructor reads
				// back.
				_ros.setPrefix(String.valueOf(b.getType()));
				b.SaveProperty(_ros);
			}
			_ros.setPrefix("");
		}

		// Writes the layer's effective PlotInit, the plot's when no local one was loaded.
		getPlotInit().SaveProperty(_ros);

		// "isub" restores issublayer on load; "axisPlot" is resolved back to the node.
		_ros.writePropertyBoolean("isub", issublayer);
		_ros.writePropertyNode("axisPlot", axisPlot);
		_ros.writePropertyBoolean("array", true);
	}

	public LeafList selectByClass(InnerColumnClass c, int _class, boolean _xAxis)
	{
		List<ZoneLeaf> rootList = getRootList();
		LeafList result = new LeafList();
		for (int i = 0; i < rootList.size(); i++)
		{
			ZoneLeaf l = rootList.get(i);
			// Single leaves are matched on their primary or secondary index; a negative index gets
			// class -1 and so matches only class -1.
			if (l.getType() == 0)
			{
				int index = _xAxis ? l.getPrimaryIndex() : l.getSecondaryIndex();
				short obsClass = -1;
				if (index >= 0)
					obsClass = c.getValueShort(index);
				if (obsClass == _class)
				{
					result.add(l);
				}
			}
			else
			{
				// On the x axis each array child is tagged by its own class and the array is added
				// once, at the first match. Otherwise the array's secondary index decides, and the
				// whole array is tagged.
				ZoneArray a = (ZoneArray) l;
				if (_xAxis)
				{
					boolean singleObject = false;
					int c1 = a.getNoChildren();
					for (int i1 = 0; i1 < c1; i1++)
					{
						int v = a.getPrimaryIndex(i1);
						short obsClass = c.getValueShort(v);
						a.setTagged(i1, obsClass == _class);
						if (!singleObject && obsClass == _class)
						{
							result.add(a);
							singleObject = true;
						}
					}
				}
				else
				{
					int index = a.getSecondaryIndex();
					short obsClass = -1;
					if (index >= 0)
						obsClass = c.getValueShort(index);
					if (obsClass == _class)
					{
						result.add(a);
						a.setTagged(true);
					}
				}
			}
		}
		return result;
	}

	public void selectLayer(List<ZoneLeaf> selection)
	{
		if (!this.isSubLayer())
		{
			// A main layer selects every unselected leaf in its list, adding each newly selected
			// one to selection.
			if (zoneList != null)
			{
				for (ZoneLeaf z : zoneList)
				{
					if (!z.isSelected())
					{
						z.setSelected(true);
						selection.add(z);
					}
				}
			}
		}
		else
		{
			if (zoneList != null)
			{
				for (ZoneLeaf z : zoneList)
				{
					if (z.getType() == 0)
					{
						// Single leaves are taken only when owned by this sublayer. Arrays select
						// this layer's part and are added once when at least one child is tagged.
						if (!z.isSelected() && z.getLayer() == this)
						{
							z.setSelected(true);
							selection.add(z);
						}
					}
					else
					{
						z.setSelected(this, true);
						((ZoneArray) z).tagSelected();
						if (!selection.contains(z) && ((ZoneArray) z).getFirstTagged() >= 0)
							selection.add(z);

					}

				}
			}
			// Sublayers recurse into their child axis layers; a main layer does not.
			for (int i = 0; i < getTreeNodeCount(); i++)
			{
				if (getTreeNodeAt(i) instanceof AbstractAxisLayer)
				{
					AbstractAxisLayer sublayer = (AbstractAxisLayer) getTreeNodeAt(i);
					sublayer.selectLayer(selection);
				}
			}
		}
	}

	public void setAxisRange()
	{
		byte axis = 0;
		while (axis <= 2)
		{
			// Marks boxes 0 to 2 as created.
			AbstractPlotSettingsBox b = settingsBoxMap.get(axis);
			if (b != null)
				b.setAllCreated();
			axis++;
		}
	}

	public void setColor(Object... params)
	{
		setSettingsBoxOption((byte) 3, params);
	}
	public void setComment(Object... params) throws Exception
	{
		setSettingsBoxOption((byte) 10, params);
	}
	
	/**
	 * Sets area off processing such as rendering as ready
	 * 
	 * @param ready if ready or not
	 */
	public void setContentReady(boolean ready)
    {
		// Visits ids 14 down to 0, skipping 3, and stops once n ids have been counted. Box 3
		// always counts one and is handled last. For boxes {0,1,3,9}: 9, then 1, then 0, then 3.
		int n=this.settingsBoxMap.size();
		byte box=14;
		int i=0;
		while(i<n && box>=0)
		{
			if(box==3){
				i++;//already set;
				box--;
				continue;
			}

			AbstractPlotSettingsBox b=this.settingsBoxMap.get(box);
			if(b!=null)
			{
				i++;
				b.setContentReady(ready);
			}
			box--;
		}
		AbstractPlotSettingsBox b=this.settingsBoxMap.get((byte) 3);
		if(b!=null)
			b.setContentReady(ready);
	    
    }
	
	
	@Override
	public void setCreated(AbstractWindow_GUI _gui, boolean _force_ui)
	{
		if(zoneList ==null)
		{
			// A sublayer with no list of its own takes its parent's list object.
			AbstractAxisLayer axisParent = this.getAxisParent();
			if(axisParent!=null)
				zoneList = axisParent.zoneList;			
		}		
		init();
		int n=this.settingsBoxMap.size();
		byte box=14;
		int i=0;
		// Same order as setContentReady: ids 14 down to 0 without 3, then box 3 last.
		while(i<n && box>=0)
		{
			if(box==3){
				i++;//already set;
				box--;
				continue;
			}

			AbstractPlotSettingsBox b=this.settingsBoxMap.get(box);
			if(b!=null)
			{
				i++;
				b.setCreated(_gui, _force_ui);
			}
			box--;
		}
		AbstractPlotSettingsBox b=this.settingsBoxMap.get((byte) 3);
		if(b!=null)
			b.setCreated(_gui, _force_ui);
		
		// Axis boxes are marked created before the base layer finishes.
		setAxisRange();
		super.setCreated(_gui, _force_ui);
	}

	public String setDataRange(Object... params)
    {
		if(params.length==0)
			throw new RuntimeException("Invalid number of arguments");
		// The first argument picks the box: X 0, Y 1, Z 2, RANGE 9, in any case; the rest is
		// passed to that box, and "null" is returned when the box is absent.
		String s = params[0].toString();

		byte axis;
		if(s.equalsIgnoreCase("X"))
			axis=0;
		else if(s.equalsIgnoreCase("Y"))
			axis=1;
		else if(s.equalsIgnoreCase("Z"))
			axis=2;
		else if(s.equalsIgnoreCase("RANGE"))
			axis=9;	
		else
			throw new RuntimeException("Invalid axis arguments: "+s+", should be X, Y, Z or Range");
		Object[] newparams=new Object[params.length-1];
		System.arraycopy(params, 1, newparams, 0, newparams.length);
		return String.valueOf(setSettingsBoxOption(axis, newparams));
    }

	public void setFromInit()
	{
		if (boxColor != null)
			boxColor.setFromInit();
	}
	
	public void setLabel(Object... params) throws Exception
	{
		setSettingsBoxOption((byte) 6, params);
	}

	public void setLayerVisible(Double _visible)
    {
		// Any non-zero value means visible; the panel is notified only when the base setter
		// reports a change.
		if (this.setLayerVisible(_visible.intValue() != 0))
		{
			if (axisPlot != null && axisPlot.getSettingsPanel() instanceof AbstractLayerPanel)
			{
				((AbstractLayerPanel) axisPlot.getSettingsPanel()).layerVisibleChanged(this);
			}		
		}		
    }

	public void setLine(Object... params)
	{
		setSettingsBoxOption((byte) 7, params);
	}
	
	
	public void setPrimaryIndexArray(int[] _index)
	{
		primaryIndexArray = _index;
	}

	public Object setSettingsBoxOption(byte boxId, Object[] params)
	{
		AbstractPlotSettingsBox box = settingsBoxMap.get(boxId);
		// ScriptHelper splits params into an option array and Properties; the box's selected item
		// after the change is returned, or null without a box.
		Object[] sp = ScriptHelper.splitPropertiesFromParam(params);
		if (box != null)
		{
			box.setOption((Object[]) sp[0], (Properties) sp[1]);
			return box.getSelectedItem();
		}
		return null;
    }
	public Object getSettingBoxSelectedItem(byte boxId)
	{
		AbstractPlotSettingsBox box = settingsBoxMap.get(boxId);
		if (box!=null)
		{
			return box.getSelectedItem();
		}
		return null;
    }
	

	public void setShape(Object... params)
	{
		setSettingsBoxOption((byte) 5, params);
	}

	public abstract void setShowLines(boolean _showLines);

	public void setSize(Object... params)
	{
		setSettingsBoxOption((byte) 4, params);
	}

    public void setStatistics(Object... value)
    {
    	setSettingsBoxOption((byte) 13, value);
    }
    
    
	public void SettingsBoxChangeEvent(AbstractPlotSettingsBox b, boolean full)
	{
		// Changes always go down to child axis layers.
		for (int i = 0; i < getTreeNodeCount(); i++)
		{
			if (getTreeNodeAt(i) instanceof AbstractAxisLayer)
			{
				((AbstractAxisLayer) getTreeNodeAt(i)).SettingsBoxSetChange(b, full);
			}
		}
		List<Integer> list = axisPlot.getMainLayerSynchMap();
		// Only created main layers whose box type is in the plot's synch list push to sibling axis
		// layers. While the static flag is set, a nested call skips this broadcast.
		if (isCreated && !isSynchingMainLayer && !this.isSubLayer() && list != null && list.contains((int) b.getType()))
		{
			isSynchingMainLayer=true;
			DataTreeInterface parent = getTreeParent();
			for (int i = 0; i < parent.getTreeNodeCount(); i++)
			{
				DataTreeInterface dti = parent.getTreeNodeAt(i);
				if (dti instanceof AbstractAxisLayer && !dti.equals(this))
				{
					((AbstractAxisLayer) dti).SettingsBoxSetChange(b, full);
				}
			}
			isSynchingMainLayer=false;
		}
	}

	public void SettingsBoxSetChange(AbstractPlotSettingsBox b, boolean full)
	{
		// Copies into the local box of the same type, if any.
		AbstractPlotSettingsBox localBox = settingsBoxMap.get(b.getType());
		if (localBox != null)
		{
			localBox.copySettingsFrom(b);
		}
	}

	public void SettingsBoxSetChange(byte _boxType, int _index, int _orderIndex)
	{
		AbstractPlotSettingsBox b = settingsBoxMap.get(_boxType);
		if (b != null)
		{
			// Passes false as the last argument to setSelected.
			b.setSelected(_index, _orderIndex, false);
		}
	}

	public LeafList setZoneList(LeafList _leaflist)
	{
		zoneList = _leaflist;
		return zoneList;
	}

	public void tagLeaves()
	{
		List<ZoneLeaf> rootList = getRootList();
		for (int i = 0; i < rootList.size(); i++)
		{
			ZoneLeaf l = rootList.get(i);
			// Each root leaf is tagged against this layer.
			l.tagByLayer(this);
		}
	}

	public void updateCalculations(AbstractPlotSettingsBox _boxChanged, boolean _allBoxes)
	{

		for (AbstractPlotSettingsBox b : settingsBoxMap.values())
		{
			// don't compute x, y or z
			if (b.getType() <= 2)
				continue;

			// With no changed box, every other box updates even if not created; otherwise only
			// created boxes other than the changed one update.
			if (_boxChanged == null || !_boxChanged.equals(b) && b.isCreated())
			{
				b.updateCalculation(_allBoxes);
			}
		}
	}

	@Override
	protected void cleanUpChild()
	{

		super.cleanUpChild();

		if (settingsBoxMap != null)
		{
			for (AbstractPlotSettingsBox b : settingsBoxMap.values())
			{
				b.cleanUp();
			}
			settingsBoxMap.clear();
		}

		if (dataInfo != null)
		{
			Arrays.fill(dataInfo, null);
		}

		// Sublayers may share the parent's list object, so only main layers clear it.
		if (zoneList != null && !isSubLayer())
		{
			zoneList.clear();
		}
		
		if (localPlotInit != null)
		{
			// Removes the listener added in the PlotInit constructor.
			DataTreeInterface treeNode = localPlotInit.getDataTreeInterface();
			if (treeNode instanceof AbstractDataMatrix)
			{
				((AbstractDataMatrix) treeNode).removeDataTreeChangeListener(this);
			}
		}
	}

	protected Insets getInsets(int _mode)
	{
		Insets insets = null;
		switch (_mode)
		{
		case BY_INSETS:
			insets = new Insets(2, 2, 2, 2);
			break;
		case C_INSETS:
			insets = new Insets(2, 2, 2, 2);
			break;
		}
		return insets;
	}

	protected void init()
	{
		// Fills the infos once, when both are null. Model matrices use level 0 and others use the
		// plot index, as in getDataInfoFromAxis. axisPlot must be set.
		if (dataInfo[0] == null && dataInfo[1] == null)
		{
			PlotInit _plotInit = axisPlot.getPlotInit();

			int level = _plotInit.getDataTreeInterface() instanceof AbstractDataMatrix
					&& ((AbstractDataMatrix) _plotInit.getDataTreeInterface()).isModelMatrix() ? 0 : _plotInit.getPlotIndex();
			dataInfo[0] = _plotInit.getDataInfo(level);
			dataInfo[1] = _plotInit.getDataInfo(1 - level);
		}
	}

	protected void InitLayer()
	{
		AbstractDataMatrix m = getPlotInit().getMatrix(0);
		// add color combo box
		boxColor = new ComboBoxColor(m, this);
		// Each ComboItem pairs a label with an integer code that the box interprets; "%SEPARATOR#"
		// items are separators.
		boxColor.addItem(new ComboItem(FIXEDSTRING, 1));
		boxColor.addItem(new ComboItem(INDEXSTRING, 4));
		boxColor.addItem(new ComboItem(VALUESTRING, 0));
		boxColor.addItem(new ComboItem(CATEGORYSTRING, 7));
		boxColor.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
		boxColor.addItem(new ComboItem(DENSITYSTRING, 8));
		if (this instanceof ScatterLayer)
		{
			boxColor.addItem(new ComboItem(COMPONENTSSTRING, 26));
		}
		boxColor.addItem(new ComboItem("%SEPARATOR#", 3));
		settingsBoxMap.put(boxColor.getType(), boxColor);

		// add comment box
		boxComment = new ComboBoxComment(m, this);
                                boxComment.addItem(new ComboItem(NONESTRING, 2));
                                boxComment.addItem(new ComboItem(CUSTOMSTRING, 1));
                                boxComment.addItem(new ComboItem(CATEGORYSTRING, 7));
                                boxComment.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
                                boxComment.addItem(new ComboItem("%SEPARATOR#", 3));
		settingsBoxMap.put(boxComment.getType(), boxComment);
		InitLayerChild();
	}

	protected void loadZoneList(RandomInputStream ris, byte type) throws IOException
	{
		// The type byte written by SaveData picks the leaf class: 0 ZoneLeaf, 1 ZoneArray,
		// anything else ZoneSurface.
		int count = ris.ReadBlockInt();
		zoneList = new LeafList(count);
		ZoneLeaf z;
		for (int i = 0; i < count; i++)
		{
			z = null;
			if (type == 0)
				z = new ZoneLeaf(this, ris);
			else if (type == 1)
				z = new ZoneArray(this, ris);
			else
				z = new ZoneSurface(this, ris);

			// Saves before version 97 force leaves visible when the layer itself is hidden.
			if(ris.getSaveVersion()<97 && !this.isLayerVisible())
				z.setVisible(true);
			
			// Leaves saved as selected rejoin the plot's selection list.
			if (z.isSelected())
			{
				axisPlot.selectionList.add(z);
			}

			zoneList.add(z);
		}
	}

	protected void saveZoneList(RandomOutputStream _ros) throws IOException
	{
		// A missing list is written as count 0, which reads back as an empty list.
		if (zoneList == null)
		{
			_ros.WriteBlockInt(0);
		}
		else
		{
			_ros.WriteBlockInt(zoneList.size());
			for (ZoneLeaf z : zoneList)
			{
				z.Save(_ros);
			}
		}
	}

	void recalculate()
	{
		for (AbstractPlotSettingsBox b : settingsBoxMap.values())
		{
			// Calculates every box, axis boxes included, unlike updateCalculations.
			b.Calculate();
		}
	}

	private ComboBoxAxis getAxisBox(byte _matrixId)
	{
		if (axisBoxes == null)
		{
			axisBoxes = new AbstractPlotSettingsBox[3];
		}
		// Fills a slot on demand; ids above 2 throw ArrayIndexOutOfBoundsException.
		if (axisBoxes[_matrixId] == null)
		{
			axisBoxes[_matrixId] = settingsBoxMap.get(_matrixId);
		}
		return (ComboBoxAxis) axisBoxes[_matrixId];
	}


	private boolean isMissing(ComboBoxAxis axis, int index)
	{
		// Maps a range index to its original index; a negative result counts as missing.
		int idx=axis.getOrigIndexPrimary(index);
		if (idx<0)
			return true;
		return axis.isMissingPrimary(idx);
	}

	private boolean isMissing(ComboBoxAxis b, int _pno, ZoneLeaf z)
	{
		boolean b1 = true;
		boolean b2 = false;
		// A negative index counts as missing. The leaf's flag for this axis is set when the value
		// is missing or filtered, but only the missing result is returned, so filtered leaves stay
		// in the list.
		if (_pno >= 0)
		{
			b1 = b.isMissingPrimary(_pno);
			b2 = b.isFilterPrimary(_pno);
		}
		z.setMissing(b.getAxis(), b1 || b2);

		return b1;
	}

	private boolean isMissing(ComboBoxAxis b, ZoneLeaf z)
	{
       // Maps the leaf's primary index through the axis box, then applies the check above.
       return isMissing(b, b.getOrigIndexPrimary(z.getPrimaryIndex()), z);		
	}

	private final boolean isObservation_Tag(AbstractDataMatrix m, int _plotType)
	{
		// True for plot type 4 or a MatrixContainer, held directly or at the end of a reference
		// chain. False for models or plot type 2, and true otherwise.
		if (_plotType == 4 || ((m instanceof MatrixContainer) || (m instanceof ReferenceMatrix) && ((ReferenceMatrix) m).getDeepestReference() instanceof MatrixContainer))
			return true;
		else if (m.isModel() || _plotType == 2)
		{
			return false;
		}
		return true;
	}

	/**
	 * @param markNoneWhiteAreas the markNoneWhiteAreas to set
	 */
	public void setMarkNoneWhiteAreas(boolean markNoneWhiteAreas)
	{
		this.markNoneWhiteAreas = markNoneWhiteAreas;
	}

	/**
	 * @return the markNoneWhiteAreas
	 */
	public boolean isMarkNoneWhiteAreas()
	{
		return markNoneWhiteAreas;
	}

	/**
	 * @param interaction the interaction to set
	 */
	public void setInteraction(boolean interaction)
	{
		this.interaction = interaction;
	}

	/**
	 * @return the interaction
	 */
	public boolean isInteraction()
	{
		return interaction;
	}
}
