package se.telsatia.map.plot.axisplot;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;

import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionGroupInterface;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.flat.TextIcon;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.data.datasettable.DataSetTable;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoListener;
import se.telsatia.map.datasetcontainer.datainfo.IncExclude;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.datainfo.obsinfo.Test;
import se.telsatia.map.datasetcontainer.datainfo.obsinfo.Train;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.SelectionHelper;
import se.telsatia.map.main.SelectionInterface;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.analysis.AbstractAnalysisInfo;
import se.telsatia.map.plot.ImgSel;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.ResolutionDialog;
import se.telsatia.map.plot.axisplot.plot2D.quickspectral.FloatWindowQuickSpectral;
import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;
import se.telsatia.map.plot.axisplot.plot2D.serie.contribution.ContributionDragListener;
import se.telsatia.map.plot.axisplot.plot2D.spectral.FloatWindowSpectral;
import se.telsatia.map.plot.axisplot.plot3D.contour3D.FloatWindowContour3D;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxDialog;
import se.telsatia.map.plot.axisplot.windows.FloatTextWindow;
import se.telsatia.map.plot.axisplot.windows.FloatWindow;
import se.telsatia.map.plot.axisplot.windows.LegendInterface;
import se.telsatia.map.plot.axisplot.windows.LegendWindow;
import se.telsatia.map.plot.axisplot.windows.ZoneRelativeLayout;
import se.telsatia.map.plot.layout.AbstractPlotLayout;
import se.telsatia.map.plot.layout.LayoutException;
import se.telsatia.map.register.RegisterKeyManager;

/**
 * Abstract class for plots with axis.
 */
public abstract class AbstractAxisPlot extends FloatPlotWindow implements DataInfoListener, SelectionInterface {

	public static final byte XAXIS = 0;
	public static final byte YAXIS = 1;
	public static final byte ZAXIS = 2;
	protected double xGap;
	protected boolean rangesLocked = false;
	private final ArrayList<AxisRange> xRanges = new ArrayList<AxisRange>();
	private final ArrayList<AxisRange> yRanges = new ArrayList<AxisRange>();
	private final ArrayList<AxisRange> zRanges = new ArrayList<AxisRange>();
	/** List of selected objects (ZoneLeaf) */
	protected SelectionList selectionList = new SelectionList();
	protected PlotAxisLayerPanel plotAxisLayerPanel;
	protected BooleanArray selectionArray = null;
	public boolean isOptimize3D = false;
	protected Color plotBgColor = Color.white;
	protected Color axisColor = Color.black;
	protected Color gridColor = Color.lightGray;
	protected Color objectBorderColor = Color.black;
	protected Color zeroColor = Color.black;
	protected Color selectionColor = PerfectSpread.createTransparentColor(Color.BLACK, 100);
	protected BasicStroke axisStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_MITER, 10.0f);
	protected BasicStroke gridStroke = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
			BasicStroke.JOIN_MITER, 10.0f);
	private int eventid = -1;
	private boolean recalcLoaded = false;
	private double tickDensityX = 1.5;
	private double tickDensityY = 1.5;
	private boolean showGrid = true;
	private boolean showTicks = true;
	private boolean showZeroLines = true;
	private boolean showBorders = true;
	private final ArrayList<LegendWindow> legendList = new ArrayList<>();
	protected boolean keepAspectRatio = false;
	private boolean autoCreateLayerFromClass = false;
	/** Leaf highlighted by quick interaction. */
	protected ZoneLeaf quickLeaf = new ZoneLeaf(Color.black, (byte) 0, -1, -1, null);

	public AbstractAxisPlot(AbstractPlotBaseWindow plot_GUI, PlotInit plotInit, double x, double y, double width, double height) {
		super(plot_GUI, x, y, width, height);
		plotAxisLayerPanel = new PlotAxisLayerPanel(plot_GUI, this, showLayerPanel());
		setupModelLink();
		if (plotInit != null) {
			for (int i = 0; i < 3; i++) {
				// One range per axis is created from the plot init limits, so getRange always has
				// a range 0.
				getRanges(i).add(new AxisRange(plotInit.minmax[i]));
			}
			if (plotInit.selectionColor != null) {
				selectionColor = plotInit.selectionColor;
			}
		}
	}

	public AbstractAxisPlot(RandomInputStream ris, MapProperty mapProperty) throws IOException {
		super(ris, mapProperty);

		String prefix = mapProperty.getPrefix();
		String prefix1;
		for (int i = 0; i < 3; i++) {
			// Range keys are written as prefix + axis, and then prefix + axis + range number. For
			// example, with prefix "p", axis 1 and range 2 the key is "p12". SaveProperty must
			// build exactly the same keys.
			prefix1 = prefix + i;
			mapProperty.setPrefix(prefix1);
			if (mapProperty.hasProperty("nRan")) {
				int nRan = mapProperty.getLVInt();
				ArrayList<AxisRange> ranges = getRanges(i);
				AxisRange axisRange;
				for (int j = 0; j < nRan; j++) {
					mapProperty.setPrefix(prefix1 + j);
					axisRange = new AxisRange(ris, mapProperty);
					ranges.add(axisRange);
				}
			}
		}
		
		// The prefix must be restored before the plot-wide keys are read, or they would pick up
		// the last range prefix.
		mapProperty.setPrefix(prefix);
		if (mapProperty.hasProperty("plotBgC")) {
			setPlotBgColor(new Color(mapProperty.getLVInt()));
		}
		if (mapProperty.hasProperty("axisC")) {
			setAxisColor(new Color(mapProperty.getLVInt()));
		}
		float awidth = mapProperty.getPropertyFloat("awidth", 1.0f);
		axisStroke = new BasicStroke(awidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
		if (mapProperty.hasProperty("gridC")) {
			setGridColor(new Color(mapProperty.getLVInt()));
		}
		float gwidth = mapProperty.getPropertyFloat("gwidth", 1.0f);
		gridStroke = new BasicStroke(gwidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
		if (mapProperty.hasProperty("borderC")) {
			setObjectBorderColor(new Color(mapProperty.getLVInt()));
		}
		if (mapProperty.hasProperty("zeroC")) {
			setZeroColor(new Color(mapProperty.getLVInt()));
		}
		if (mapProperty.hasProperty("selC")) {
			setSelectionColor(new Color(mapProperty.getLVInt()));
		}
		
		showBorders = mapProperty.getPropertyBoolean("sborder", true);
		showGrid = mapProperty.getPropertyBoolean("sgrids", true);
		showTicks = mapProperty.getPropertyBoolean("sticks", true);
		showZeroLines = mapProperty.getPropertyBoolean("zlines", true);

		tickDensityX = mapProperty.getPropertyDouble("xden", tickDensityX);
		tickDensityY = mapProperty.getPropertyDouble("yden", tickDensityY);

		int legendNo = mapProperty.getPropertyInt("legendNo", 1);
		String lname;
		LegendWindow eoW;
		for (int i = 0; i < legendNo; i++) {
			// The first legend is stored as "legendW" and later ones as "legendW2", "legendW3" and
			// so on. SaveProperty uses the same naming.
			lname = "legendW" + (i == 0 ? "" : i + 1);
			eoW = (LegendWindow) mapProperty.resolveNodeFromName(ris, lname);
			if (eoW != null) {
				// A loaded legend must be re-parented to this plot's window before it is tracked.
				eoW.setParentBaseWindow(plot);
				legendList.add(eoW);
			}
		}

		// Files saved before version 90 by the spectral and 3D contour plots have plot types 1 and
		// 2 the other way round, so they are swapped here. The flag makes setCreated rebuild every
		// layer instead of reusing what was loaded.
		recalcLoaded = ((ris.getSaveVersion() < 90) && ((this instanceof FloatWindowSpectral) || (this instanceof FloatWindowContour3D)));
		if (recalcLoaded) {
			PlotInit plotInit = getPlotInit();
			if (plotInit.plotType == 1) {
				plotInit.plotType = 2;
			} else if (plotInit.plotType == 2) {
				plotInit.plotType = 1;
			}
		}
		keepAspectRatio = mapProperty.getPropertyBoolean("aspRat");
		autoCreateLayerFromClass = mapProperty.getPropertyBoolean("autoclass");
		plotAxisLayerPanel = new PlotAxisLayerPanel(this, showLayerPanel(), ris, mapProperty);
		setupModelLink();
	}

	@Override
	public DataTreeInterface addLayer(AbstractDataMatrix matrix) {
		return plotAxisLayerPanel.addMatrixAsLayer(matrix);
	}

	@Override
	public LegendWindow addLegend(Object[] params) {
		Object[] split = ScriptHelper.splitPropertiesFromParam(params);
		params = (Object[]) split[0];
		Properties legendProperties = (Properties) split[1];

		// Properties are split off first. Then one to three positional parameters remain: an
		// optional layer, a priority, and an optional layout.
		if ((params.length == 0) || params.length > 3) {
			throw new RuntimeException("Invalid number of parameters: " + params.length);
		}

		int ix = 0;
		AbstractAxisLayer layer;
		Object paramForLayer = null;
		if (params[ix] instanceof AbstractAxisLayer) {
			layer = (AbstractAxisLayer) params[0];
			// A layer on its own is not enough, because a priority must follow it.
			if (params.length == 1) {
				throw new RuntimeException("Invalid number of parameters: " + params.length);
			}
			ix++;
		} else {
			layer = plotAxisLayerPanel.getMainLayer(0);
		}

		String priority = params[ix++].toString().toLowerCase();
		byte priorityByte = 0;
		// The priorities are stored as color 0, shape 1 and layer 2. Any other word is rejected.
		if (!priority.equals("color") && !priority.equals("shape") && !priority.equals("layer")) {
			throw new RuntimeException("Illegal priority parameter: " + priority);
		}
		if (priority.equals("shape")) {
			priorityByte = 1;
		} else if (priority.equals("layer")) {
			priorityByte = 2;
		}

		// Layout 3 is the default. A trailing parameter must match a name in
		// ZoneRelativeLayout.LAYOUT, and its index is used.
		int layout = 3;
		if (params.length == ix + 1) {
			layout = -1;
			String paramLayout = params[ix].toString().toLowerCase();
			for (int i = 0; i < ZoneRelativeLayout.LAYOUT.length; i++) {
				if (ZoneRelativeLayout.LAYOUT[i].equals(paramLayout)) {
					layout = i;
					break;
				}
			}
			if (layout == -1) {
				throw new RuntimeException("Illegal layout parameter: " + paramLayout);
			}
		}

		// Legend content comes from settings box 3 of the chosen layer.
		LegendInterface legendInterface = (LegendInterface) layer.getSettingsBoxMap().get((byte) 3);
		LegendWindow lw = new LegendWindow(getParentBaseWindow());
		lw.setBackground(getPlotBgColor());
		lw.setForeground(getPlotLayout().getForeground());
		lw.setPriority(priorityByte);
		if (legendProperties != null) {
			lw.setProperties(legendProperties);
		}
		updateLegend(lw, layout);
		lw.setLegendInterface(legendInterface);
		return lw;
	}

	@Override
	public List<LegendWindow> getLegendList() {
		return legendList;
	}

	/**
	 * Add a matrix to be plotted as a layer to this axis plot.
	 * @param matrix Matrix to plot.
	 */
	public void addMatrixAsLayer(AbstractDataMatrix matrix) {
		plotAxisLayerPanel.addMatrixAsLayer(matrix);
	}

	@Override
	public boolean addToPopup(Project_GUI project_GUI, DataTreeInterface dti, Point coord, JPopupMenu popup, boolean isShow) {
		super.addToPopup(project_GUI, dti, coord, popup, isShow);
		PlotInit plotInit = getPlotInit();
		if ((plotInit != null) && (plotInit.getDataTreeInterface() != null)) {
			DataTreeInterface dataTree = plotInit.getDataTreeInterface();
			if (dataTree instanceof FoldMatrix) {
				dataTree = ((FoldMatrix) dataTree).getReferencedMatrix();
			}
			int oType = plotInit.getMatrix(0).getMatrixTag();
			final DataSet theDataSet = getDataSet();
			if ((theDataSet != null) && !theDataSet.isExternal() && ((oType & 1) == 1 || (oType & 2) == 2)) {
				boolean isRowPrimary = ((oType & 1) == 1);
				final boolean isProtected = theDataSet.isProtected();
				final AbstractDataInfo dataInfo = plotInit.getDataInfo(isRowPrimary ? 0 : 1);

				if (popup.getComponentCount() != 0) {
					popup.addSeparator();
				}

				CMenuItem cMenuItem = new CMenuItem("Include", true) {
					public void actionPerformed(ActionEvent e) {
						BooleanArray selectionArray = getIncludeExcludeArray();
						dataInfo.setIncluded(selectionArray, true, false);
						redoInteraction();
					}
				};
				cMenuItem.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/inc.png")));
				cMenuItem.setEnabled(!isProtected && !selectionList.isEmpty());
				popup.add(cMenuItem);
				cMenuItem = new CMenuItem("Include Only", true) {
					public void actionPerformed(ActionEvent e) {
						BooleanArray selectionArray = getIncludeExcludeArray();
						dataInfo.setIncluded(selectionArray, true, true);
						redoInteraction();
					}
				};
				cMenuItem.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/inc.png")));
				cMenuItem.setEnabled(!isProtected && !selectionList.isEmpty());
				popup.add(cMenuItem);
				cMenuItem = new CMenuItem("Exclude", true) {
					public void actionPerformed(ActionEvent e) {
						BooleanArray selectionArray = getIncludeExcludeArray();
						dataInfo.setIncluded(selectionArray, false, false);
						redoInteraction();
					}
				};
				cMenuItem.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/exc.png")));
				cMenuItem.setEnabled(!isProtected && !selectionList.isEmpty());
				popup.add(cMenuItem);

				if (dataInfo instanceof ObservationInfo) {

					popup.addSeparator();
					cMenuItem = new CMenuItem("Train", true) {
						public void actionPerformed(ActionEvent e) {
							setTrainTest(theDataSet, dataInfo, true);
						}
					};
					cMenuItem.setIcon(new TextIcon("Tr", Color.black));
					cMenuItem.setEnabled(!isProtected && !selectionList.isEmpty());
					popup.add(cMenuItem);
					cMenuItem = new CMenuItem("Test", true) {
						public void actionPerformed(ActionEvent e) {
							setTrainTest(theDataSet, dataInfo, false);
						}
					};
					cMenuItem.setIcon(new TextIcon("Te", Color.black));
					cMenuItem.setEnabled(!isProtected && !selectionList.isEmpty());
					popup.add(cMenuItem);
				}
				popup.addSeparator();

				cMenuItem = new CMenuItem("Apply Changes", true) {
					public void actionPerformed(ActionEvent e) {
						theDataSet.doUpdate(null);
					}
				};
				cMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0));
				cMenuItem.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/update.png")));
				cMenuItem.setEnabled(!isProtected && theDataSet.hasChanged());
				popup.add(cMenuItem);

				DataSetTable dataSetTable = project_GUI.getData_GUI().getTableForDataSet(theDataSet);
				if (dataSetTable != null) {
					popup.addSeparator();
					CMenu modMenu = new CMenu("Modifications", false);
					modMenu.setIcon(AbstractPaint.createIcon(2));
					popup.add(modMenu);
					modMenu.setEnabled(!isProtected);

					CMenu editMenu = new CMenu("Add", false);
					editMenu.setIcon(AbstractPaint.createIcon(2));
					dataSetTable.addTransformationsToPopup(editMenu);
					modMenu.add(editMenu);

					editMenu = new CMenu("Remove", false);
					editMenu.setIcon(AbstractPaint.createIcon(2));
					dataSetTable.addRemoveTransformationsToPopup(editMenu);
					modMenu.add(editMenu);
				}

				if (popup.getComponentCount() != 0) {
					popup.addSeparator();
				}
				popup.add(SelectionHelper.createMenu(project_GUI, this, dataInfo, selectionList, isRowPrimary));
			}
		}

		// Add legend if a main layer is present.
		if (plotAxisLayerPanel.getMainLayer(0) != null) {
			final CMenuItem cMenuItem = new CMenuItem("Add Legend", true);
			cMenuItem.addActionListener((ActionEvent e) -> {
				addDefaultLegend();
			});
			popup.add(cMenuItem);
		}

		CMenu advanced = new CMenu("Advanced", true);
		final AbstractAxisLayer mainLayer = getSelectionMainLayer();

		if (mainLayer != null) {
			CMenuItem cMenuItem = new CMenuItem("Change Settings for Selection", true);
			cMenuItem.addActionListener((ActionEvent e) -> {
				new SettingsBoxDialog(AbstractAxisPlot.this, selectionList).setVisible(true);
			});
			advanced.add(cMenuItem);
			cMenuItem.setEnabled(!selectionList.isEmpty());
		}

		if (plotAxisLayerPanel != null) {
			plotAxisLayerPanel.addToPopup(advanced, isShow, true);
		}

		// Select points from layer.
		advanced.addSeparator();
		CMenu selectFromLayer = new CMenu("Select Points from Layer...", true);
		CMenuItem cMenuItem;
		JMenu lMenu;
		final int layerCount = plotAxisLayerPanel.getLayerCount();
		for (int i = 0; i < layerCount; i++) {
			AbstractAxisLayer layer = plotAxisLayerPanel.getLayerAtIndex(i);
			if (!layer.isSubLayer() && layer.isLayerVisible() && layer.isLayerReady()) {
				lMenu = new JMenu(layer.toString());
				selectFromLayer.add(lMenu);

				cMenuItem = new CMenuItem(layer, "All");
				cMenuItem.addActionListener((java.awt.event.ActionEvent e) -> {
					selectLayer((AbstractAxisLayer) ((CMenuItem) e.getSource()).getObject(), (e.getModifiers() & java.awt.event.ActionEvent.SHIFT_MASK) == java.awt.event.ActionEvent.SHIFT_MASK);
				});
				lMenu.add(cMenuItem);
				Object o;
				if (layer.getTreeNodeCount() > 0) {
					lMenu.addSeparator();

					for (int j = 0; j < layer.getTreeNodeCount(); j++) {
						o = layer.getTreeNodeAt(j);
						if (o instanceof AbstractAxisLayer) {
							AbstractAxisLayer al = (AbstractAxisLayer) o;
							if (al.isLayerVisible() && al.isLayerReady()) {
								cMenuItem = new CMenuItem(al);
								cMenuItem.addActionListener((java.awt.event.ActionEvent e) -> {
									selectLayer((AbstractAxisLayer) ((CMenuItem) e.getSource()).getObject(), (e.getModifiers() & java.awt.event.ActionEvent.SHIFT_MASK) == java.awt.event.ActionEvent.SHIFT_MASK);
								});
								lMenu.add(cMenuItem);
							}
						}
					}
				}
			}
		}
		advanced.add(selectFromLayer);

		// Move selection into layer.
		if (mainLayer != null) {
			CMenu layerSelection = new CMenu("Move Selection into Layer...", true);
			cMenuItem = new CMenuItem("New", false) {
				public void actionPerformed(ActionEvent e) {
					AbstractAxisLayer selLayer = (AbstractAxisLayer) plotAxisLayerPanel.getSelectedLayer();
					AbstractAxisLayer main = selLayer;
					while (main.getAxisParent() != null) {
						main = main.getAxisParent();
					}
					if (main == mainLayer) {
						moveSelectionIntoNewLayer(selLayer);
					} else {
						moveSelectionIntoNewLayer(mainLayer);
					}
				}
			};
			layerSelection.add(cMenuItem);
			layerSelection.addSeparator();
			cMenuItem = new CMenuItem(mainLayer.toString()) {
				public void actionPerformed(ActionEvent e) {
					moveSelectionIntoLayer(mainLayer);
				}
			};
			layerSelection.add(cMenuItem);
			for (int i = 0; i < mainLayer.getTreeNodeCount(); i++) {
				if (mainLayer.getTreeNodeAt(i) instanceof AbstractAxisLayer) {
					cMenuItem = new CMenuItem((AbstractAxisLayer) mainLayer.getTreeNodeAt(i)) {
						public void actionPerformed(ActionEvent e) {
							moveSelectionIntoLayer((AbstractAxisLayer) getObject());
						}
					};
					layerSelection.add(cMenuItem);
				}
			}
			advanced.add(layerSelection);
			layerSelection.setEnabled(!isProtected() && !selectionList.isEmpty());
		}

		if (plotAxisLayerPanel != null) {
			advanced.addSeparator();
			plotAxisLayerPanel.addToPopup(advanced, isShow, false);
		}
		if (!(this instanceof FloatWindowQuickSpectral)) {
			if (popup.getComponentCount() != 0) {
				popup.addSeparator();
			}
			popup.add(advanced);
		}

		// Add analysis menu
		CMenu analysisMenu = null;
		for (AbstractInfo abstractInfo : ExtClassLoader.getAbstractInfoFromType(AbstractInfo.ANALYSIS_INFO)) {
			final AbstractAnalysisInfo analysisInfo = (AbstractAnalysisInfo) abstractInfo;
			if (analysisInfo.supportShowDialog(this)) {
				if (analysisMenu == null) {
					analysisMenu = new CMenu("Analysis", true);
					popup.add(analysisMenu);
				}
				analysisMenu.add(new CMenuItem(analysisInfo, true) {
					public void actionPerformed(ActionEvent e) {
						try {
							((AbstractAnalysisInfo) ((CMenuItem) e.getSource()).getObject()).showAnalysisDialog(project_GUI, AbstractAxisPlot.this);
						} catch (Exception ex) {
							ErrorHandler.logAndReportException(ex);
						}
					}
				});
			}
		}
		return true;
	}

	/**
	 * Redo the interaction in the project, if a project is present.
	 */
	public void redoInteraction() {
		Project_GUI project_GUI = plot.getProject_GUI();

		if (project_GUI != null) {
			project_GUI.doInteractionOnly();
		}
	}

	/**
	 * Add object to selection list.
	 * @param leaf A zone leaf from layer.
	 */
	public void addToSelectionlist(ZoneLeaf leaf) {
		selectionList.add(leaf);
	}

	/**
	 * Adjust to aspect ratio if keep aspect ratio is true.
	 */
	public void adjustToAspectRatioGlobal() {
		if (keepAspectRatio) {
			adjustToAspectRatio();
		}
	}

	/**
	 * Move the selection into the sub-layer named after the class, creating it if needed.
	 * @param cname Class name.
	 * @param issuePrompt Ask before removing existing sub-layers.
	 */
	@Override
	public void autoCreateLayerFromClass(String cname, boolean issuePrompt) {
		autoCreateLayerFromClass = true;
		AbstractAxisLayer primaryLayer = plotAxisLayerPanel.getMainLayer(0);

		if (issuePrompt && plotAxisLayerPanel.hasSubLayers(primaryLayer)) {
			// Any answer other than OK leaves the existing sub-layers and the selection untouched.
			if (JOptionPane.showConfirmDialog(this, "Creating new sub-layers for this class will remove existing sub-layers from a previous class.\nPress OK to continue.", "Confirmation", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE) != 0) {
				return;
			}
			plotAxisLayerPanel.removeSubLayers(primaryLayer);
		}

		AbstractAxisLayer al = null;
		for (int i = 0; i < primaryLayer.getTreeNodeCount(); i++) {
			// An existing sub-layer whose name equals the class name is reused.
			if (primaryLayer.getTreeNodeAt(i) instanceof AbstractAxisLayer && primaryLayer.getTreeNodeAt(i).toString().equals(cname)) {
				al = (AbstractAxisLayer) primaryLayer.getTreeNodeAt(i);
				break;
			}
		}

		if (al == null) {
			moveSelectionIntoNewLayer(primaryLayer, cname, plotAxisLayerPanel.getSubNumber(primaryLayer));
		} else {
			moveSelectionIntoLayer(al);
		}
	}

	/**
	 * Calculate (new min max etc), repaint and update set of axis.
	 * @param update Repaint the plot afterwards.
	 * @param newScale New min/max are set.
	 */
	public void calculateAndRepaintSetAxis(boolean update, boolean newScale) {
		if (isOptimize3D || isCreated()) {
			// calculate min/max for the current zoom
			boolean zoomAll = newScale && isAutoRescale();
			updateLables();
			calculateAxisTicks(XAXIS, newScale, zoomAll);
			calculateAxisTicks(YAXIS, newScale, zoomAll);
			calculateAxisTicks(ZAXIS, newScale, zoomAll);
			if (keepAspectRatio) {
				adjustToAspectRatio();
			}
			if (update) {
				repaintPlot((byte) 7);
			}
		}
	}

	/**
	 * Call calculateAndRepaintSetAxis(...) if this is the first call during eventId.
	 * @param update Repaint the plot afterwards.
	 * @param newScale New min/max are set.
	 * @param eventId Event id.
	 */
	public void calculateAndRepaintSetAxisEvent(boolean update, boolean newScale, int eventId) {
		// Several notifications with the same event id cause only one recalculation. A repeated id
		// is ignored until a different one arrives.
		if (eventId != this.eventid) {
			this.eventid = eventId;
			calculateAndRepaintSetAxis(update, newScale);
		}
	}

	/**
	 * Calculate grid for one axis.
	 * @param axis X axis, Y axis or Z axis, e.g. XAXIS.
	 */
	public void calculateAxisTicks(byte axis) {
		double gridW = getTickDensity(axis);
		ArrayList<AxisRange> ranges = getRanges(axis);
		// The density is scaled by the plot's pixel extent along that axis. For example, 1.5 on a
		// 400-pixel-wide plot gives 600. Nothing is computed when the result is 0 or less.
		gridW *= (axis == XAXIS) ? getPlotWidth() : (axis == YAXIS) ? getPlotHeight() : getPlotDepth();
		AxisRange range;
		if (gridW > 0) {
			for (int i = 0; i < ranges.size(); i++) {
				range = ranges.get(i);
				double dist = range.setAxisTicks(gridW);
				if (axis == XAXIS) {
					// When there are several X ranges, xGap keeps the tick distance of the last
					// one.
					xGap = dist;
				}
			}
		}
	}

	/**
	 * Calculate grid for one axis.
	 * @param axis X axis, Y axis or Z axis, e.g. XAXIS.
	 * @param recalculate Recalculate the ranges from the layers.
	 * @param newScale New min/max are set.
	 */
	public void calculateAxisTicks(int axis, boolean recalculate, boolean newScale) {
		// While ranges are locked, neither the ranges nor the ticks are recalculated.
		if (rangesLocked) {
			return;
		}

		if (recalculate || newScale) {
			ArrayList<AxisRange> ranges = getRanges(axis);
			AxisRange range;
			for (int i = 0; i < ranges.size(); i++) {
				range = ranges.get(i);
				if (recalculate) {
					// The layers' combined extent is pushed into each range first, so that a
					// following zoomAll works on fresh limits.
					range.calculate(getMinmax(axis, i), isAutoRescale());
				}
				if (newScale) {
					range.zoomAll();
				}
			}
			if (keepAspectRatio) {
				adjustToAspectRatio();
			}
		}
		calculateAxisTicks((byte) axis);
	}

	/**
	 * Update labels and calculate grid for one axis.
	 * @param axis X axis, Y axis or Z axis, e.g. XAXIS.
	 * @param recalculate Recalculate the ranges from the layers.
	 * @param newScale New min/max are set.
	 */
	public void calculateAxisTicksGlobal(int axis, boolean recalculate, boolean newScale) {
		updateLables();
		calculateAxisTicks(axis, recalculate, newScale);
	}

	/**
	 * Calculate (new min max etc), build sub-plot and repaint.
	 * @return True repaint is performed.
	 */
	public boolean calculateBuildAndRepaint() {
		calculateAndRepaintSetAxis(false, true);
		return repaintPlot((byte) 7);
	}

	/**
	 * Clear selection list.
	 */
	public void clearSelection() {
		if (selectionList != null) {
			selectionList.clear();
			if (plot.hasInteractivity()) {
				plot.getPlot_GUI().getProject_GUI().doInteraction(this);
			}
		}
	}

	@Override
	public void collectLegendInterface(JPopupMenu popup) {
		plotAxisLayerPanel.collectLegendInterface(popup);
	}

	/**
	 * Add existing layers to combo box.
	 * @param legendLayerSelector Combo box to update.
	 */
	public void collectLegendLayers(JComboBox legendLayerSelector) {
		plotAxisLayerPanel.collectLegendLayers(legendLayerSelector);
	}

	@Override
	public boolean dataInfoEvent(DataInfoEvent e) {
		if (isCleaned()) {
			return false;
		}
		byte cType = e.getType();
		// Only event types 11 and 12 repaint the content. The return value tells the sender
		// whether this plot is still alive.
		if (cType == 11 || cType == 12) {
			contentPaint((byte) 7);
		}
		return true;
	}

	@Override
	public void deleteSelectedFields() {
		// Legends that were removed from the plot window are dropped from the list.
		Iterator<LegendWindow> iter = legendList.iterator();
		LegendWindow lw;
		while (iter.hasNext()) {
			lw = iter.next();
			if (!plot.hasWindow(lw)) {
				iter.remove();
			}
		}
	}

	@Override
	public boolean doInteraction(InteractionInterface source) {
		if (plotAxisLayerPanel.getLayerCount() <= 0) {
			return false;
		}
		int nmain = plotAxisLayerPanel.getMainLayerCount();
		boolean isFoldMatrix = isFoldMatrix();
		boolean interactSecond = hasInteractSecond();

		int primaryTag = getPrimaryMatrixTag();
		int secondaryTag = getSecondaryMatrixTag();
		InteractionArray primaryInteractionArray = getInteractionArray(primaryTag);
		InteractionArray secondaryInteractionArray = getInteractionArray(secondaryTag);
		if (!shouldInteract(primaryInteractionArray, secondaryInteractionArray)) {
			return false;
		}

		byte interactionFlag = plot.getInteractionFlag();
		boolean active = ((interactionFlag & 1) != 0);
		boolean visib = ((interactionFlag & 2) != 0);

		AbstractAxisLayer layer;
		if (primaryInteractionArray != null) {
			boolean state;
			// In active mode the selection list is rebuilt from the interaction array, so the old
			// entries are dropped first.
			if (active) { //remove previous interaction
				selectionList.clear();
			}

			for (int i = 0; i < nmain; i++) {
				layer = plotAxisLayerPanel.getMainLayer(i);
				if (layer.isInteraction()) {
					if (isFoldMatrix) {
						doInteractionByFold(layer, primaryInteractionArray);
					} else {
						List<ZoneLeaf> zlist = layer.getRootList();
						ZoneLeaf zleaf;
						for (int j = 0; j < zlist.size(); j++) {
							zleaf = zlist.get(j);
							// Plots with zone arrays look up the interaction state by the
							// secondary index of each leaf. Other plots use the primary index.
							if (interactSecond) {
								state = primaryInteractionArray.get(zleaf.getSecondaryIndex());
							} else {
								state = primaryInteractionArray.get(zleaf.getPrimaryIndex());
							}
							// Visibility mode shows or hides leaves. Otherwise the state selects
							// them and collects the selected ones.
							if (visib) {
								zleaf.setVisible(state);
							} else {
								zleaf.setSelected(state);
								if (state) {
									selectionList.add(zleaf);
								}
							}
						}
					}
				}
			}
		}
		if (secondaryInteractionArray != null) {
			// Secondary states are copied only in active mode with secondary interaction, and only
			// at the primary indices of layer 0. This requires selectionArray to be set.
			if (active && interactSecond) {
				int[] pRows = plotAxisLayerPanel.getLayerAtIndex(0).getPrimaryIndexArray();
				if (pRows != null) {
					for (int i : pRows) {
						selectionArray.set(i, secondaryInteractionArray.get(i));
					}
				}

			}
		}
		return primaryInteractionArray != null || secondaryInteractionArray != null;
	}

	@Override
	public void doQuickInteraction(InteractionInterface source, int type, int index, int x, int y) {
		// Quick interaction is active only with this license, only in scatter plots, and only on
		// main layer 0.
		if (RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
			if (this instanceof FloatWindowScatter && plotAxisLayerPanel.getMainLayerCount() > 0) {
				AbstractAxisLayer layer = plotAxisLayerPanel.getMainLayer(0);
				quickLeaf.setIndex(index, -1);
				quickLeaf.setLayer(layer);
				repaint();
			}
		}
	}

	@Override
	public void finishInteraction() {
		// Flag 1 repaints with update 2. Other flags repaint with update 7.
		if (plot.getInteractionFlag() == 1) {
			interactiveSelectionFinished((byte) 2);
		} else {
			interactiveSelectionFinished((byte) 7);
		}
	}

	/**
	 * Get axis color.
	 * @return Axis color.
	 */
	public Color getAxisColor() {
		return axisColor;
	}

	/**
	 * Get axis width is fractions of point.
	 * @return Axis width.
	 */
	public float getAxisWidth() {
		return axisStroke.getLineWidth();
	}

	/**
	 * Data info for the primary axis.
	 * @return Data info (can be null).
	 */
	public AbstractDataInfo getDataInfo() {
		PlotInit plotInit = getPlotInit();
		boolean isRowPrimary = ((plotInit.getMatrix(0).getMatrixTag() & 1) == 1);
		return plotInit.getDataInfo(isRowPrimary ? 0 : 1);
	}

	/**
	 * Data set for primary or secondary
	 * @return Data set (can be null).
	 */
	public DataSet getDataSet() {
		PlotInit plotInit = getPlotInit();
		DataSet dataSet = null;
		if ((plotInit != null) && (plotInit.getDataTreeInterface() != null)) {
			DataTreeInterface dataTree = plotInit.getDataTreeInterface();
			if (dataTree instanceof FoldMatrix) {
				dataTree = ((FoldMatrix) dataTree).getReferencedMatrix();
			}
			if (dataTree != null) {
				DataTreeInterface dti = dataTree.getTreeParent();
				// Plots with zone arrays flip the row or column sense.
				boolean isRowPrimary = hasZoneArray() ? !isRowPrimary() : isRowPrimary();
				// The data set is found by trying, in order, a model parent, a container under a
				// model, a container under a data set, a case, and finally the data info.
				if (dti instanceof AbstractModel) {
					dataSet = ((AbstractModel) dti).getDataSet();
				} else if (dti instanceof DataContainer && dti.getTreeParent() instanceof AbstractModel) {
					dataSet = ((AbstractModel) dti.getTreeParent()).getDataSet();
				} else if (dti instanceof DataContainer && dti.getTreeParent() instanceof DataSet) {
					dataSet = (DataSet) dti.getTreeParent();
				} else if (dti instanceof Case) {
					dataSet = ((Case) dti).getOriginalDataSet();
				} else {
					AbstractDataInfo dataInfo = plotInit.getDataInfo(isRowPrimary ? 0 : 1);
					if (dataInfo != null) {
						dataSet = dataInfo.getDataSet();
					}
				}
			}
		}
		return dataSet;
	}

	/**
	 * Get font size for labels.
	 * @param axis Axis, XAXIS, YAXIS or ZAXIS.
	 * @return Font size.
	 */
	public int getFontSize(byte axis) {
		FloatTextWindow labelWindow = getLabelWindow(axis);
		return (labelWindow != null) ? (labelWindow.getFloatFont().getSize()) : 10;
	}

	/**
	 * Get grid color.
	 * @return Grid color.
	 */
	public Color getGridColor() {
		return gridColor;
	}

	/**
	 * Get grid width is fractions of point.
	 * @return Grid width.
	 */
	public float getGridWidth() {
		return gridStroke.getLineWidth();
	}

	@Override
	public String getInformation() {
		StringBuilder str = new StringBuilder(380);
		str.append("<HTML><BODY>");
		final int nrObj = getNrObjects();
		final int visibles = getNrVisibleObjects();
		final int selections = getSelectedObjectCount();
		// The percentage is rounded to one decimal through the 1000 and 0.1 factors, and is 0 when
		// there are no objects. For example, 3 selected of 8 gives 375 * 0.1 = 37.5.
		double percent = nrObj == 0 ? 0 : ((selections * 1000.0) / nrObj) * 0.1;
		PlotInit plotInit = getPlotInit();
		str.append("<B>Plot - ").append(plot.toString()).append("</B><br>");
		AbstractDataMatrix matrix = plotInit.getMatrix(0);
		if (matrix != null) {
			str.append(matrix.getCase()).append("<br>");
		}
		str.append("<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\" >");
		if (matrix != null) {
			DataTreeInterface dti = matrix.getTreeParent();
			if (dti != null) {
				str.append("<tr><td>Parent:</td><td>").append(dti).append("</td></tr>");
			}
			str.append("<tr><td>Data:</td><td>").append(matrix).append("</td></tr>");
		}
		str.append("<TR><TD>Objects:</TD><TD>").append(nrObj).append("</TD></TR>");
		str.append("<TR><TD>Visible:</TD><TD>").append(visibles).append("</TD></TR>");
		str.append("<TR><TD>Selected:</TD><TD>").append(selections).append("</TD></TR>");
		str.append("<TR><TD>Percentile:</TD><TD>").append(NiceDataFormat.toString(percent));
		str.append("%</TD></TR>");
		addCustomInformation(str);
		str.append("</TABLE></BODY></HTML>");
		return str.toString();
	}

	/**
	 * Get interaction array.
	 * @param matrix Matrix tag.
	 * @return Interaction array.
	 */
	public InteractionArray getInteractionArray(int matrix) {
		Plot_GUI plot_GUI = plot.getPlot_GUI();

		if (plot_GUI != null) {
			final Project_GUI project_GUI = plot_GUI.getProject_GUI();
			if (project_GUI != null) {
				return project_GUI.getInteractionArray(matrix, getGroupID());
			}
		}
		return null;
	}

	/**
	 * Is aspect ration kept
	 * @return True if aspect ratio is kept.
	 */
	public boolean getKeepAspectRatio() {
		return keepAspectRatio;
	}

	/**
	 * Get label for axis.
	 * @param axis Axis, XAXIS, YAXIS or ZAXIS.
	 * @return Label.
	 */
	public String getLabel(byte axis) {
		FloatTextWindow labelWindow = getLabelWindow(axis);
		return (labelWindow != null) ? labelWindow.getFloatText() : "";
	}

	/**
	 * Get label window for axis.
	 * @param axis Axis, XAXIS, YAXIS or ZAXIS.
	 * @return Label window
	 */
	public FloatTextWindow getLabelWindow(byte axis) {
		return getLabelWindow(axis, false);
	}

	/**
	 * Get label window for axis.
	 * @param axis Axis, XAXIS, YAXIS or ZAXIS.
	 * @param autoCreate Create the window if missing.
	 * @return Label window
	 */
	public FloatTextWindow getLabelWindow(byte axis, boolean autoCreate) {
		return ((AbstractPlotBaseWindow) plot).getLabelWindow(axis, autoCreate);
	}

	@Override
	public AbstractAxisLayer getLayer(Double index) {
		// Script layer numbers start at 1.
		return plotAxisLayerPanel.getMainLayer(index.intValue() - 1);
	}

	/**
	 * Get layer (including sublayer) for index (0-n).
	 * @param index Index to layer (UI index).
	 * @return AbstractAxisLayer
	 */
	public final AbstractAxisLayer getLayer(int index) {
		return plotAxisLayerPanel != null ? plotAxisLayerPanel.getLayerAtIndex(index) : null;
	}

	/**
	 * Get number of layers.
	 * @return Number of layers.
	 */
	public final int getLayerCount() {
		return plotAxisLayerPanel != null ? plotAxisLayerPanel.getLayerCount() : 0;
	}

	/**
	 * Legends of this plot.
	 * @return Legend list.
	 */
	public ArrayList<LegendWindow> getLegends() {
		return legendList;
	}

	/**
	 * Main layers synchronization binding.
	 * @return Always null.
	 */
	public List getMainLayerSynchMap() {
		return null;
	}

	/**
	 * Get min max for the specified axis and range.
	 * @param axis Axis to calculate: XAXIS, YAXIS or ZAXIS
	 * @param rangeNr Range to calculate (currently not used).
	 * @return Array of two doubles, min and max.
	 */
	public double[] getMinmax(int axis, int rangeNr) {
		double[] minmax = new double[]{0, 0};
		if (plotAxisLayerPanel == null) {
			return minmax;
		}

		boolean first = true;
		AbstractAxisLayer layer;
		final int nrLayers = plotAxisLayerPanel.getLayerCount();
		double[] mima;
		for (int i = 0; i < nrLayers; i++) {
			layer = plotAxisLayerPanel.getLayerAtIndex(i);
			if (layer != null && layer.isLayerVisible() && layer.isLayerReady() && layer.hasAxisData()) {
				mima = layer.getMinmax(axis);
				// A layer reporting min > max has no usable extent and is skipped. If no layer
				// contributes, the result stays {0, 0}.
				if (mima[0] > mima[1]) {
				} else if (first) {
					first = false;
					minmax[0] = mima[0];
					minmax[1] = mima[1];
				} else {
					if (minmax[0] > mima[0]) {
						minmax[0] = mima[0];
					}
					if (minmax[1] < mima[1]) {
						minmax[1] = mima[1];
					}
				}
			}
		}
		return minmax;
	}

	/**
	 * Number of objects in plot.
	 * @return Number of objects.
	 */
	public int getNrObjects() {
		int nrOfObjects = 0;
		if (plotAxisLayerPanel != null) {
			int nrMainLayers = plotAxisLayerPanel.getMainLayerCount();
			AbstractAxisLayer layer;
			for (int i = 0; i < nrMainLayers; i++) {
				layer = plotAxisLayerPanel.getMainLayer(i);
				if (layer != null) {
					nrOfObjects += layer.getNrObjects();
				}
			}
		}
		return nrOfObjects;
	}

	/**
	 * Objects that are visible in plot.
	 * @return Number of visible objects.
	 */
	public int getNrVisibleObjects() {
		int nrOfObjects = 0;
		if (plotAxisLayerPanel != null) {
			int nrLayers = plotAxisLayerPanel.getLayerCount();
			AbstractAxisLayer layer;
			for (int i = 0; i < nrLayers; i++) {
				layer = plotAxisLayerPanel.getLayerAtIndex(i);
				if (layer != null && layer.isTopLayer()) {
					nrOfObjects += layer.getNrVisibleObjects();
				}
			}
		}
		return nrOfObjects;
	}

	/**
	 * Get object border color.
	 * @return Object border color.
	 */
	public Color getObjectBorderColor() {
		return objectBorderColor;
	}

	/**
	 * Get background color in plot.
	 * @return Background color.
	 */
	public Color getPlotBgColor() {
		return plotBgColor;
	}

	/**
	 * Reference to the Plot_GUI of the plot, if any.
	 * @return Plot_GUI (can be null).
	 */
	public Plot_GUI getPlotGui() {
		return plot == null ? null : plot.getPlot_GUI();
	}

	/**
	 * Get plot init data for this plot.
	 * @return Plot init (can be null).
	 */
	public PlotInit getPlotInit() {
		return plot == null ? null : plot.getPlotInit();
	}

	/**
	 * Get plot index covering coordinates (x,y).
	 * @param x Plot relative coordinate (0-1).
	 * @param y Plot relative coordinate (0-1).
	 * @return Plot index, 0 by default.
	 */
	public int getPlotUnderCoords(double x, double y) {
		return 0;
	}

	public int getPrimaryMatrixTag() {
		if (isFoldMatrix()) {
			return getFoldMatrixType();
		}
		// When secondary interaction applies, the primary and secondary tags are swapped.
		return swapInteractionTag() ? getPlotInit().getSecondaryMatrixTag() : getPlotInit().getPrimaryMatrixTag();
	}

	/**
	 * Get range with specific number.
	 * @param axis Axis to get.
	 * @param rangeNumber Range.
	 * @return AxisRange.
	 */
	public final AxisRange getRange(int axis, int rangeNumber) {
		ArrayList<AxisRange> ranges = getRanges(axis);
		// Range 0 is the fallback for 0, negative or too-large numbers. The axis must therefore
		// already hold at least one range, or get(0) throws.
		if (rangeNumber > 0 && rangeNumber < ranges.size()) {
			return ranges.get(rangeNumber);
		}
		return ranges.get(0);
	}

	/**
	 * Get all ranges.
	 * @param axis Axis to get.
	 * @return AxisRange.
	 */
	public final ArrayList<AxisRange> getRanges(int axis) {
		if (axis == XAXIS) {
			return xRanges;
		} else if (axis == YAXIS) {
			return yRanges;
		} else {
			return zRanges;
		}
	}

	/**
	 * Get script for all visible layers in this plot.
	 * @param includeSelection Include selection commands.
	 * @return Generated script.
	 */
	@Override
	public String getScript(boolean includeSelection) {
		return plotAxisLayerPanel.getScript(includeSelection);
	}

	public int getSecondaryMatrixTag() {
		if (isFoldMatrix()) {
			// Fold matrices always use secondary tag 16.
			return 16;
		}
		return swapInteractionTag() ? getPlotInit().getPrimaryMatrixTag() : getPlotInit().getSecondaryMatrixTag();
	}

	/**
	 * Number of selected objects.
	 * @return Number of selected objects in plot.
	 */
	public int getSelectedObjectCount() {
		return selectionList.size();
	}

	/**
	 * Return selection array if present.
	 * @return Selection array (can be null).
	 */
	public BooleanArray getSelectionArray() {
		return selectionArray;
	}

	/**
	 * Color of selected objects.
	 * @return Selection color.
	 */
	public Color getSelectionColor() {
		// The stored selection colour carries alpha 100. Callers get it fully opaque, and the
		// setter applies alpha 100 again. Because of this, a save followed by a load keeps the
		// same colour.
		return PerfectSpread.createTransparentColor(selectionColor, 255);
	}

	/**
	 * Get main layer (root in group) if all selected objects are in the same main layer group. Else null.
	 * @return Selected layer (can be null)
	 */
	public AbstractAxisLayer getSelectionMainLayer() {
		AbstractAxisLayer layer = null;
		// Check if the selection list contains only one layer/group
		for (Iterator<ZoneLeaf> iterator = selectionList.iterator(); iterator.hasNext();) {
			ZoneLeaf zoneLeaf = iterator.next();
			AbstractAxisLayer l = zoneLeaf.getLayer();
			while (l.getAxisParent() != null) { // Go to top
				l = l.getAxisParent();
			}
			if (layer == null) {
				layer = l;
			} else if (layer != l) { // Not only one main layer, return null
				return null;
			}
		}
		return layer;
	}

	@Override
	public PlotAxisLayerPanel getSettingsPanel() {
		return plotAxisLayerPanel;
	}

	/**
	 * Get tick density (points/gap) for one axis.
	 * @param axis XAXIS or YAXIS.
	 * @return Tick density or 1 for unsupported axis.
	 */
	public double getTickDensity(byte axis) {
		switch (axis) {
			case XAXIS:
				return tickDensityX;
			case YAXIS:
				return tickDensityY;
		}
		return 1.0;
	}

	/**
	 * Title window if any.
	 * @return Title window (can be null).
	 */
	public FloatTextWindow getTitleWindow() {
		return ((AbstractPlotBaseWindow) plot).getTitleWindow();
	}

	/**
	 * Get x absolute value.
	 * @return X absolute for X range 0.
	 */
	public double getXabs() {
		return getRange(XAXIS, 0).getAbs();
	}

	/**
	 * Get x max.
	 * @return X max for X range 0.
	 */
	public double getXmax() {
		return getRange(XAXIS, 0).getMax();
	}

	/**
	 * Get x min.
	 * @return X min for X range 0.
	 */
	public double getXmin() {
		return getRange(XAXIS, 0).getMin();
	}

	/**
	 * Get y absolute value.
	 * @return Y absolute for Y range 0.
	 */
	public double getYabs() {
		return getRange(YAXIS, 0).getAbs();
	}

	/**
	 * Get y max.
	 * @return Y max for Y range 0.
	 */
	public double getYmax() {
		return getRange(YAXIS, 0).getMax();
	}

	/**
	 * Get y min.
	 * @return Y min for Y range 0.
	 */
	public double getYmin() {
		return getRange(YAXIS, 0).getMin();
	}

	/**
	 * Get zero color.
	 * @return Zero color.
	 */
	public Color getZeroColor() {
		return zeroColor;
	}

	@Override
	public boolean hasInteractSecond() {
		return !isFoldMatrix() && hasZoneArray();
	}

	/**
	 * Return true if object is part of this plot
	 * @param obj Object
	 * @return True if found.
	 */
	public boolean hasObject(Object obj) {
		if (isCleaned() || plotAxisLayerPanel == null) {
			return false;
		}
		int nrLayers = plotAxisLayerPanel.getLayerCount();
		AbstractAxisLayer layer;
		for (int i = 0; i < nrLayers; i++) {
			layer = plotAxisLayerPanel.getLayerAtIndex(i);
			if (layer != null && layer.hasObject(obj)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True if there are sub plots that are selected.
	 * @return True if something is selected.
	 */
	public boolean hasSelectedItems() {
		return (selectionList != null) && (selectionList.size() > 0);
	}

	/**
	 * True if any layer is visible.
	 * @return True if layer is visible.
	 */
	public final boolean hasVisibleLayer() {
		return plotAxisLayerPanel != null ? plotAxisLayerPanel.hasVisibleLayer() : false;
	}

	public boolean hasZoneArrayGlobal() {
		return hasZoneArray();
	}

	/**
	 * Hide all combo boxes of the specified type.
	 * @param id Type.
	 */
	public void hideComboBoxOfType(byte id) {
		AbstractAxisLayer layer;
		AbstractPlotSettingsBox settingsBox;
		Object rowObject;
		// Layer count is read once before the loop.
		int i = plotAxisLayerPanel.getLayerCount();
		for (int k = 0; k < i; k++) {
			rowObject = plotAxisLayerPanel.getLayerAtIndex(k);
			// Where the index lookup gives null, the row lookup is used.
			if (rowObject == null) {
				layer = (AbstractAxisLayer) plotAxisLayerPanel.getLayerAtRow(k);
			} else {
				layer = (AbstractAxisLayer) rowObject;
			}

			if (layer != null) {
				rowObject = layer.getSettingsBoxMap().get(id);
				if (rowObject instanceof AbstractPlotSettingsBox) {
					settingsBox = (AbstractPlotSettingsBox) rowObject;
					if (settingsBox.getParent() != null) {
						settingsBox.getParent().setVisible(false);
					}
				}
			}
		}
	}

	public void includeExclude(boolean include) {
		PlotInit plotInit = getPlotInit();
		if ((plotInit != null) && (plotInit.getDataTreeInterface() != null)) {
			DataTreeInterface dataTree = plotInit.getDataTreeInterface();
			if (dataTree instanceof FoldMatrix) {
				dataTree = ((FoldMatrix) dataTree).getReferencedMatrix();
			}
			int oType = plotInit.getMatrix(0).getMatrixTag();
			final DataSet theDataSet = getDataSet();
			if ((theDataSet != null) && !theDataSet.isExternal() && ((oType & 1) == 1 || (oType & 2) == 2)) {
				boolean isRowPrimary = ((oType & 1) == 1);
				final AbstractDataInfo dataInfo = plotInit.getDataInfo(isRowPrimary ? 0 : 1);
				dataInfo.setIncluded(getIncludeExcludeArray(), include, false);
			}
		}
	}

	@Override
	public boolean isAutoCreateLayerFromClass() {
		return autoCreateLayerFromClass;
	}

	/**
	 * Is x, y and z auto re-scaled for new input.
	 * @return Auto rescale is true.
	 */
	public boolean isAutoRescale() {
		return plotAxisLayerPanel.isAutoRescale();
	}

	@Override
	public boolean isProtected() {
		return getPlotInit().plotSettings.contains("protected");
	}

	public boolean isRowPrimary() {
		boolean isRowPrimary = getPlotInit().plotType == 1;
		if (getPlotInit().getDataTreeInterface() instanceof AbstractDataMatrix) {
			AbstractDataMatrix model = (AbstractDataMatrix) getPlotInit().getDataTreeInterface();
			// For model matrices without the column bit, the row or column sense from the plot
			// type is inverted.
			if (model.isModel() && (model.getMatrixTag() & 2) == 0) {
				isRowPrimary = !isRowPrimary;
			}
		}
		return isRowPrimary;
	}

	/**
	 * Layer by primary given class.
	 * @param layer Layer to decompose.
	 * @param classColumn Class column.
	 * @param primary Select layer by rows if true and active layer is primary, select columns for other combinations.
	 */
	public void layerByClass(AbstractAxisLayer layer, InnerColumnClass classColumn, boolean primary) {
		// The user may cancel here, and then nothing is changed.
		if (!deleteExistingSubLayers(layer)) {
			return;
		}
		// Updates are batched until endUpdate, so the plot repaints once after all sub-layers
		// exist.
		beginUpdate();
		ClassTypes classTypes = classColumn.getObject();
		int nrClasses = classTypes.size();
		boolean byRow = primary == (getPrimaryMatrixTag() == 1);
		int foldN = plotAxisLayerPanel.getFoldN();

		List<LeafList> leafs = new ArrayList<LeafList>(nrClasses);
		int i = nrClasses;
		while (i > 0) {
			leafs.add(new LeafList());
			i--;
		}
		// Recolor parent from fixed to next generated color
		ComboBoxColor cbcolor = (ComboBoxColor) layer.getSettingsBoxMap().get((byte) 3);
		// Unless the colour box has type 8, the parent and every new sub-layer get generated
		// colours, so that the classes can be told apart.
		boolean recolor = cbcolor != null ? (cbcolor.getSelectedType() != 8) : false;
		if (recolor) {
			cbcolor.setSelected(1, 0);
			cbcolor.setFixedColor(PerfectSpread.generateColor(0));
		}
			
		// Sort leafs into groups
		List<ZoneLeaf> zlist = layer.getRootList();
		ZoneLeaf zleaf;
		ZoneArray zarray;
		LeafList llist;
		int classi;

		for (int j = 0; j < zlist.size(); j++) {
			zleaf = zlist.get(j);
			// Arrays split per child when grouping by row. Single leaves, or grouping by column,
			// use one index per leaf.
			if (byRow && (zleaf.getType() != 0)) { //create one layer per vector
				zarray = (ZoneArray) zleaf;
				int nrVector = zarray.getNoChildren();
				int seci = zleaf.getSecondaryIndex();
				int pind;
				for (int k = 0; k < nrVector; k++) {
					if (isFoldMatrix()) {
						// Fold matrices keep one flat index per pair, built as primary * foldN +
						// secondary. For example, primary 3 with foldN 5 and secondary 2 gives 17.
						pind = zarray.getPrimaryIndex(k) * foldN + seci;
					} else {
						pind = zarray.getPrimaryIndex(k);
					}
					// Negative primary indices have no class value and are skipped.
					if (pind < 0) {
						continue;
					}
					classi = classColumn.getValueShort(pind);
					// Class values outside 0..nrClasses-1, including negative ones, leave the leaf
					// where it is.
					if (classi >= 0 && classi < leafs.size()) {
						llist = leafs.get(classi);
						// One vector array can hold several children of the same class. It is
						// added only once in a row, so a class list does not repeat it
						// consecutively.
						if (llist.isEmpty() || llist.get(llist.size() - 1) != zarray) {
							llist.add(zarray);
						}
					}
				}
			} else {
				int seci = byRow ? zleaf.getPrimaryIndex() : zleaf.getSecondaryIndex();
				int pind = -1;
				if (seci >= 0) {
					classi = classColumn.getValueShort(seci);
					if (classi >= 0 && classi < leafs.size()) {
						llist = leafs.get(classi);
						llist.add(zleaf);
					}
				}
			}
		}
		// Add groups to new layers
		AbstractAxisLayer addedLayer;

		// Sub-layers are created from the last class back to the first. Each is numbered class
		// index + 1, and empty classes get no layer.
		for (i = nrClasses - 1; i >= 0; i--) {
			llist = leafs.get(i);
			if (!llist.isEmpty()) {
				if (llist.get(0).getType() != 0) {
					if (byRow) {
						for (int k = 0; k < llist.size(); k++) {
							zarray = (ZoneArray) llist.get(k);
							int nrVector = zarray.getNoChildren();
							int seci = zarray.getSecondaryIndex();
							int pind;
							for (int j = 0; j < nrVector; j++) {
								if (isFoldMatrix()) {
									pind = zarray.getPrimaryIndex(j) * foldN + seci;
								} else {
									pind = zarray.getPrimaryIndex(j);
								}
								// Only children whose class equals this class are tagged, so
								// moving the array brings only those children into the sub-layer.
								zarray.setTagged(j, pind >= 0 && (i == classColumn.getValueShort(pind)));
							}
						}
					} else {
						for (int k = 0; k < llist.size(); k++) {
							zarray = (ZoneArray) llist.get(k);
							zarray.setTagged(true);
						}
					}
				}
				addedLayer = layer.moveIntoNewLayer(llist, classTypes.getTypeDescription(i), i + 1, false);
				cbcolor = (ComboBoxColor) addedLayer.getSettingsBoxMap().get((byte) 3);
				if (cbcolor != null && recolor) {
					cbcolor.setFixedColor(PerfectSpread.generateColor(i));
					cbcolor.setSelectedChild();
				}
			}
		}
		endUpdate((byte) 7);
		plotAxisLayerPanel.expandChildRowsForLayer(layer);
		plotAxisLayerPanel.updateTable();
	}

	/**
	 * List objects in script.
	 * @param objectClass Object class to list.
	 * @return List of objects
	 */
	public Object[] list(String objectClass) {
		if (objectClass.equalsIgnoreCase("layer")) {

			int size = plotAxisLayerPanel.getMainLayerCount();
			Object[] list = new Object[size];
			for (int i = 0; i < size; i++) {
				list[i] = plotAxisLayerPanel.getMainLayer(i);
			}
			return list;
		}
		return null;
	}

	/**
	 * Create a screen shot, adjusting to the aspect ratio first if it is kept.
	 * @param gc Graphics to paint on.
	 * @param showSelection Show selection.
	 * @param addComments Add comments if true.
	 */
	@Override
	public void makeScreenShot(Graphics2D gc, boolean showSelection, boolean addComments) {
		if (keepAspectRatio) {
			adjustToAspectRatio();
		}
		super.makeScreenShot(gc, showSelection, addComments);
	}

	public void modelUpdated() {
	}

	public void moveSelectionIntoLayer(AbstractAxisLayer layer) {
		layer.includePoints(new LeafList(selectionList), null);
	}

	public AbstractAxisLayer moveSelectionIntoNewLayer(AbstractAxisLayer layer) {
		int subNumber = plotAxisLayerPanel.getSubNumber(layer);
		// The default name is the layer name, a dot and the next sub number. Cancelling creates
		// nothing and returns null.
		String name = JOptionPane.showInputDialog("Select name for the new layer", layer + "." + subNumber);
		if (name != null) {
			return moveSelectionIntoNewLayer(layer, name, subNumber);
		}
		return null;
	}

	public AbstractAxisLayer moveSelectionIntoNewLayer(AbstractAxisLayer layer, String layerName, int subNumber) {
		return layer.moveIntoNewLayer(new LeafList(selectionList), layerName, subNumber, true);
	}

	/**
	 * One continuous pan is performed.
	 * @param x Pan distance along the X axis.
	 * @param y Pan distance along the Y axis.
	 * @param id Range id.
	 */
	public void PanContinues(double x, double y, int id) {
		getRange(XAXIS, id).pan(x);
		getRange(YAXIS, id).pan(y);
	}

	/**
	 * Indicate which objects to highlight, e.g. get score from scores through contributions.
	 */
	@Override
	public void prepareInteraction() {
		boolean isFoldMatrix = isFoldMatrix();
		boolean interactSecond = hasInteractSecond();
		int primaryTag = getPrimaryMatrixTag();
		int secondaryTag = getSecondaryMatrixTag();
		int groupID = getGroupID();
		int nPrimary = getSize(primaryTag);
		// Nothing is prepared while the layers report no primary size.
		if (nPrimary <= 0) {
			return;
		}
		byte selectionType = getParentBaseWindow().getSelectionType();
		InteractionArray primaryArray;
		InteractionArray secondaryArray;
		// Type 3 only makes sure both interaction arrays exist, with size 0, and marks nothing.
		if (selectionType == 3) {
			getInteractionArray(getInteractionRoot(primaryTag), primaryTag, 0, groupID);
			if (interactSecond) {
				getInteractionArray(getInteractionRoot(secondaryTag), secondaryTag, 0, groupID);
			}
			return;
		}
		primaryArray = getInteractionArray(getInteractionRoot(primaryTag), primaryTag, nPrimary, groupID);
		secondaryArray = interactSecond ? getInteractionArray(getInteractionRoot(secondaryTag), secondaryTag, getSize(secondaryTag), groupID) : null;

		// Type 0 marks exactly the current selection. The other types walk every leaf of the main
		// layers.
		if (selectionType == 0) {
			setPrimaryArray(primaryArray);
			if (interactSecond && (secondaryArray != null)) {
				for (int i = 0; i < selectionArray.size(); i++) {
					secondaryArray.set(i, selectionArray.get(i));
				}
			}
		} else {
			AbstractAxisLayer layer;
			int nmain = plotAxisLayerPanel.getMainLayerCount();
			int seci;
			ZoneLeaf zleaf;
			for (int i = 0; i < nmain; i++) {
				layer = plotAxisLayerPanel.getMainLayer(i);
				List<ZoneLeaf> zlist = layer.getRootList();
				for (int j = 0; j < zlist.size(); j++) {
					zleaf = zlist.get(j);
					// Selected leaves are marked only for type 2 on fold matrices, and then only
					// through their visible, unselected children. Type 1 marks every leaf, and the
					// other types mark the unselected leaves.
					if (selectionType != 1 && zleaf.isSelected()) {
						if (selectionType == 2 && isFoldMatrix) {
							int foldN = plotAxisLayerPanel.getFoldN();
							seci = zleaf.getSecondaryIndex();
							ZoneArray zarray = (ZoneArray) zleaf;
							for (int k = 0; k < zarray.getNoChildren(); k++) {
								if (zarray.isVisibleAndNotMissing(k) && !zarray.isSelected(k)) {
									primaryArray.set(zarray.getPrimaryIndex(k) * foldN + seci);
								}
							}
						}
					} else if (!interactSecond && !isFoldMatrix) {
						primaryArray.set(zleaf.getPrimaryIndex());
					} else {
						seci = zleaf.getSecondaryIndex();
						if (isFoldMatrix) {
							int foldN = plotAxisLayerPanel.getFoldN();
							ZoneArray zarray = (ZoneArray) zleaf;
							for (int k = 0; k < zarray.getNoChildren(); k++) {
								if (zarray.isVisibleAndNotMissing(k)) {
									primaryArray.set(zarray.getPrimaryIndex(k) * foldN + seci);
								}
							}
						} else { //regular interaction
							primaryArray.set(seci);
						}
					}
				}
			}
			// Interactive/selection data
			if (interactSecond) {
				for (int i = 0; i < selectionArray.size(); i++) {
					// Type 1 marks every secondary index. The other types mark those not in the
					// selection array.
					secondaryArray.set(i, selectionType == 1 || !selectionArray.get(i));
				}
			}
		}
		// Group interaction applies only to tag 1 with a non-zero group id.
		if (primaryTag == 1 && (groupID != 0)) {
			doInteractionGroup(primaryArray);
		}
	}

	/**
	 * Remove area; a legend is also cleaned up and removed from the legend list.
	 * @param area Area to remove.
	 */
	@Override
	public void removeArea(FloatWindow area) {
		super.removeArea(area);
		if (area instanceof LegendWindow) {
			area.cleanUp();
			legendList.remove(area);
		}
	}

	public void repaintLegends() {
		for (LegendWindow legend : legendList) {
			legend.contentPaint((byte) 7);
		}
	}

	/**
	 * Repaint the plot.
	 * @param update Flag indicating which components should be updated.
	 * @return True repaint is performed.
	 */
	public final boolean repaintPlot(byte update) {
		return repaintPlot(update, true);
	}

	/**
	 * Repaint the plot with updated data and update legends and description.
	 * @param update Flag indicating which components should be updated.
	 * @param clear Not used.
	 * @return True if repaint was made.
	 */
	public final boolean repaintPlot(byte update, boolean clear) {
		// Optimised 3D plots are always repainted, even before they are created.
		if (isOptimize3D) {
			repaint();
		}

		// Content is painted only while the plot exists and is not cleaned.
		if (isCreated() && !isCleaned()) {
			boolean done = contentPaint(update);
			updateLegends();
			updateDescriptionTextBox();
			return done;
		}
		return false;
	}

	@Override
	public void SaveProperty(RandomOutputStream ros) throws IOException {
		super.SaveProperty(ros);

		String prefix = ros.getPrefix();
		for (int i = 0; i < 3; i++) {
			ros.setPrefix(prefix + i);
			ArrayList<AxisRange> ranges = getRanges(i);
			ros.writePropertyInt("nRan", ranges.size());
			for (int j = 0; j < ranges.size(); j++) {
				ros.setPrefix(prefix + i + j);
				ranges.get(j).SaveProperty(ros);
			}
		}
		ros.setPrefix(prefix);

		ros.writePropertyInt("plotBgC", getPlotBgColor().getRGB());
		ros.writePropertyInt("axisC", getAxisColor().getRGB());
		ros.writePropertyFloat("awidth", axisStroke.getLineWidth());
		ros.writePropertyInt("gridC", getGridColor().getRGB());
		ros.writePropertyFloat("gwidth", gridStroke.getLineWidth());
		ros.writePropertyInt("borderC", getObjectBorderColor().getRGB());
		if (getZeroColor() != null) {
			ros.writePropertyInt("zeroC", getZeroColor().getRGB());
		}
		ros.writePropertyInt("selC", getSelectionColor().getRGB());

		ros.writePropertyBoolean("sborder", showBorders);
		ros.writePropertyBoolean("sgrids", showGrid);
		ros.writePropertyBoolean("sticks", showTicks);
		ros.writePropertyBoolean("zlines", showZeroLines);

		ros.writePropertyDouble("xden", tickDensityX);
		ros.writePropertyDouble("yden", tickDensityY);

		ros.writePropertyInt("legendNo", legendList.size());
		int i = 0;
		String lname;
		for (Iterator<LegendWindow> it = legendList.iterator(); it.hasNext();) {
			lname = "legendW" + (i == 0 ? "" : i + 1);
			ros.writePropertyNode(lname, it.next());
			i++;
		}

		ros.writePropertyBoolean("aspRat", keepAspectRatio);
		ros.writePropertyBoolean("autoclass", autoCreateLayerFromClass);

		plotAxisLayerPanel.SaveProperty(ros);
	}

	/**
	 * Callback for when an selection is made.
	 * @param zoneList Zones to select or deselect.
	 * @param selected Select if true, deselect and clear the list if false.
	 * @param update Run interaction afterwards.
	 */
	public void selectedItems(SelectionList zoneList, boolean selected, boolean update) {
		// When selecting, arrays select only their tagged children. When deselecting, every leaf
		// is deselected as a whole.
		for (ZoneLeaf zl : zoneList) {
			if (selected && zl.getType() != 0) {
				ZoneArray zarray = (ZoneArray) zl;
				zarray.selectTagged(selected);
			} else {
				zl.setSelected(selected);
			}
		}

		// Deselecting also empties the list passed in. When that list is selectionList, the plot's
		// selection is cleared.
		if (!selected) {
			zoneList.clear();
		}

		if (update && (selectionList != null)) {
			if (plot.hasInteractivity()) {
				plot.getPlot_GUI().getProject_GUI().doInteraction(this);
			}
		}
	}

	/**
	 * Select layer, run the project interaction and repaint.
	 * @param layer Layer to select.
	 * @param shiftIsPresed Keep the current selection if true.
	 */
	public void selectLayer(AbstractAxisLayer layer, boolean shiftIsPresed) {
		// Without shift, the previous selection is cleared first, without running interaction,
		// because the interaction runs once below.
		if (!shiftIsPresed) {
			selectedItems(selectionList, false, false);
		}
		layer.selectLayer(selectionList);
		plot.getProject_GUI().doInteraction(this);
		repaintPlot((byte) 2);
	}

	/**
	 * Select/mark n nearest points
	 * @param x
	 * @param y
	 */
	public abstract void selectNnearest(int x, int y);

	@Override
	public byte SendGlobalMessage(byte what, byte who) {
		switch (what) {
			case 0:
			case 6:
				return plotAxisLayerPanel.SendGlobalMessage(what, who);
		}
		return super.SendGlobalMessage(what, who);
	}

	/**
	 * Callback for layer panel
	 * @param panel
	 */
	public void setAccessorPanel(JPanel panel) {
		plotAxisLayerPanel.setAccessorPanel(panel);
	}

	/**
	 * Set x max, y max etc to all visible points.
	 * @param autoRescale
	 */
	public void setAutoRescale(boolean autoRescale) {
		plotAxisLayerPanel.setAutoRescale(autoRescale);
		if (autoRescale) {
			calculateAndRepaintSetAxis(false, true);
		}
	}

	/**
	 * Axis line color.
	 * @param axisColor
	 */
	public void setAxisColor(Color axisColor) {
		this.axisColor = axisColor;
	}

	/**
	 * Set line width of axis.
	 * @param axisWidth
	 */
	public void setAxisWidth(float axisWidth) {
		this.axisStroke = new BasicStroke(axisWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
	}

	@Override
	public void setContentReady(boolean contentRready) {
		super.setContentReady(contentRready);
	}

	@Override
	public void setCreated(AbstractWindow_GUI plotref, boolean created) {
		super.setCreated(plotref, created);
		plotAxisLayerPanel.setCreated(plotref, created);
		plotAxisLayerPanel.setWindow(getParentBaseWindow());
		if (created) {
			calculateAndRepaintSetAxis(false, false);
		}
		PlotInit plotInit = getPlotInit();
		// When the plot is not yet created, the panel is reset for this plot init.
		if (!created && plotInit != null) {
			plotAxisLayerPanel.newPlot(plotInit);
		}
		// Newly created plots repaint. Old-version loads rebuild their layers first.
		if (created) {
			if (recalcLoaded) {
				plotAxisLayerPanel.recalculateAllLayers();

				calculateBuildAndRepaint();
			} else {
				repaintPlot((byte) 7);
			}
		} else {
			calculateBuildAndRepaint();
		}
	}

	/**
	 * Color of grid.
	 * @param gridColor
	 */
	public void setGridColor(Color gridColor) {
		this.gridColor = gridColor;
	}

	/**
	 * Set line width for grid.
	 * @param gridWidth
	 */
	public void setGridWidth(float gridWidth) {
		this.gridStroke = new BasicStroke(gridWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
	}

	/**
	 * Set interaction flag after selection is made and doInteraction() returns true.
	 * @param interactionFlag New interaction flag; 2 sets visibility from the selection.
	 */
	@Override
	public void setInteractionFlag(byte interactionFlag) {
		byte oldFlag = plot.getInteractionFlag();
		int nrLayers = plotAxisLayerPanel.getLayerCount();
		AbstractAxisLayer layer;
		List<ZoneLeaf> zoneList;
		ZoneLeaf zleaf;
		for (int i = 0; i < nrLayers; i++) {
			layer = plotAxisLayerPanel.getLayerAtIndex(i);
			if (layer.isLayerVisible() && layer.isLayerReady()) {
				zoneList = layer.getRootList();
				for (int j = 0; j < zoneList.size(); j++) {
					zleaf = zoneList.get(j);
					// Flag 2 turns the selection into visibility. Single leaves show only when
					// selected, and arrays do this per child.
					if (interactionFlag == 2) {
						if (zleaf.getType() == 0) {
							zleaf.setVisible(zleaf.isSelected());
						} else {
							ZoneArray zarray = (ZoneArray) zleaf;
							zarray.selectSelectedToVisible();
						}
					} else {
						// When leaving flag 2 in an interactive plot, points that were visible but
						// not selected become the selection before everything is shown again.
						if (plot.hasInteractivity() && oldFlag == 2 && zleaf.isVisible() && !zleaf.isSelected()) {
							if (zleaf.getType() == 0) {
								zleaf.setSelected(true);
							} else {
								((ZoneArray) zleaf).selectVisibleToSelected();
							}
							selectionList.add(zleaf);
						}
						zleaf.setVisible(true);
					}
				}
			}
		}

		// After visibility is taken from the selection, the selection is cleared and the
		// interaction is run.
		if (interactionFlag == 2) {
			selectedItems(selectionList, false, true);
		}
		repaintPlot((byte) 7, false);
	}

	/**
	 * Set to keep aspect ratio.
	 * @param keepAspectRatio
	 */
	public void setKeepAspectRatio(boolean keepAspectRatio) {
		this.keepAspectRatio = keepAspectRatio;
		if (keepAspectRatio) {
			adjustToAspectRatio();
		} else {
			calculateBuildAndRepaint();
		}
	}

	/**
	 * Set label string on label window.
	 * @param axis Axis, XAXIS, YAXIS or ZAXIS.
	 * @param str Label.
	 */
	public void setLabel(byte axis, String str) {
		// A label window is created only for a non-empty text. Empty text only updates a window
		// that already exists.
		FloatTextWindow label = getLabelWindow(axis, (str != null) && (str.length() > 0));
		if (label != null) {
			label.setFloatText(str);
		}
	}

	/**
	 * Set layer order for layer.
	 * @param layer Layer to move.
	 * @param index Plot order indices.
	 */
	@Override
	public void setLayerOrder(AbstractAxisLayer layer, Double[] index) {
		plotAxisLayerPanel.setLayerOrder(layer, index);
	}

	/**
	 * Color of point border.
	 * @param objectBorderColor
	 */
	public void setObjectBorderColor(Color objectBorderColor) {
		this.objectBorderColor = objectBorderColor;
	}

	/**
	 * Set background color of the plot.
	 * @param plotBgColor
	 */
	public void setPlotBgColor(Color plotBgColor) {
		this.plotBgColor = plotBgColor;
	}

	/**
	 * Set primary array from selection; a new array is created if none is given.
	 * @return Primary array with selection.
	 */
	@Override
	public BooleanArray setPrimaryArray(BooleanArray primaryArray) {
		Iterator<ZoneLeaf> it = selectionList.iterator();
		ZoneLeaf zleaf;
		int seci;
		boolean isFoldMatrix = isFoldMatrix();
		boolean interactSecond = hasInteractSecond();
		// A new array is sized to the largest primary size among the layers.
		if (primaryArray == null) {
			int size = getSize(getPrimaryMatrixTag());
			primaryArray = new BooleanArray(size);
		}
		while (it.hasNext()) {
			zleaf = it.next();
			// Leaves that are in the list but no longer selected are skipped.
			if (!zleaf.isSelected()) {
				continue;
			}
			if (!interactSecond && !isFoldMatrix) {
				primaryArray.set(zleaf.getPrimaryIndex());
				continue;
			}
			seci = zleaf.getSecondaryIndex();
			if (isFoldMatrix) {
				ZoneArray zarray = (ZoneArray) zleaf;
				if (isFoldMatrix) {
					int foldN = plotAxisLayerPanel.getFoldN();
					for (int i = 0; i < zarray.getNoChildren(); i++) {
						if (zarray.isSelected(i)) {
							primaryArray.set(zarray.getPrimaryIndex(i) * foldN + seci);
						}
					}
				} else {
					for (int i = 0; i < zarray.getNoChildren(); i++) {
						if (zarray.isTagged(i)) {
							primaryArray.set(zarray.getPrimaryIndex(i));
						}
					}
				}
			} else {
				primaryArray.set(seci);
			}
		}
		return primaryArray;
	}

	public void setRangesLocked(boolean locked) {
		rangesLocked = locked;
	}

	/**
	 * Set secondary array from selection.
	 * @return Secondary array copied from the selection array.
	 */
	@Override
	public BooleanArray setSecondaryArray(BooleanArray secondaryArray) {
		int size = getSize(getSecondaryMatrixTag());
		BooleanArray array = new BooleanArray(size);
		for (int i = 0; i < selectionArray.size(); i++) {
			array.set(i, selectionArray.get(i));
		}
		return array;
	}

	/**
	 * Set selection color.
	 * @param selectionColor
	 */
	public void setSelectionColor(Color selectionColor) {
		// Any alpha in the given colour is replaced by 100.
		this.selectionColor = PerfectSpread.createTransparentColor(selectionColor, 100);
	}

	@Override
	public void setSelectionColor(String color, Properties colorIndexes) {
		setSelectionColor(PerfectSpread.getColorFromString(color));
	}

	@Override
	public void setSettingBoxOption(byte id, Object[] option) {
		plotAxisLayerPanel.setSettingBoxOption(id, option);
	}

	@Override
	public Object getSettingBoxSelectedItem(byte id) {
		return plotAxisLayerPanel.getSettingBoxSelectedItem(id);
	}

	/**
	 * Set border visibility.
	 * @param show
	 */
	public void setShowBorders(boolean show) {
		this.showBorders = show;
	}

	/**
	 * Set grid visibility.
	 * @param showGrid
	 */
	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	/**
	 * Set tick visibility.
	 * @param showTicks
	 */
	public void setShowTicks(boolean showTicks) {
		this.showTicks = showTicks;
	}

	/**
	 * Show zero lines.
	 * @param showZeroLines
	 */
	public void setShowZeroLines(boolean showZeroLines) {
		this.showZeroLines = showZeroLines;
	}

	/**
	 * Set tick density (points/gap) for one axis.
	 * @param axis XAXIS or YAXIS.
	 * @param gridSize Tick density.
	 */
	public void setTickDensity(byte axis, double gridSize) {
		switch (axis) {
			case XAXIS:
				this.tickDensityX = gridSize;
				break;
			case YAXIS:
				this.tickDensityY = gridSize;
				break;
		}
	}

	/**
	 * Set title this plot.
	 * @param str
	 */
	public void setTitle(String str) {
		plot.setPlotTitle(str);
		plotAxisLayerPanel.setWindow(plot);
	}

	/**
	 * Set train or test state on selected objects under axis plot.
	 * @param theDataSet
	 * @param dataInfo
	 * @param train If true set selected to train and not test, otherwise the opposite.
	 */
	public void setTrainTest(final DataSet theDataSet, final AbstractDataInfo dataInfo, boolean train) {
		setTrainTest(theDataSet, dataInfo, train, false, false);
	}

	public void setTrainTest(final DataSet theDataSet, final AbstractDataInfo dataInfo, boolean train, boolean clean, boolean doNotChangeTest) {
		BooleanArray includeExcludeArray = getIncludeExcludeArray();
		Train trainColumn = (Train) dataInfo.getGroupColumnByType(4);
		Test testColumn = (Test) dataInfo.getGroupColumnByType(5);

		if (clean) {
			InnerColumnBoolean icb = trainColumn.getPrimaryColumn();
			icb.fillColumn(false);
		}

		for (int i = 0; i < includeExcludeArray.size(); i++) {
			if (includeExcludeArray.get(i)) {
				trainColumn.setIncluded(i, train);
				if (!doNotChangeTest) {
					testColumn.setIncluded(i, !train);
				}
			}
		}
		theDataSet.updateReferences();
	}

	public void setTrainTest(ProgressManager progress, boolean train, boolean clean) {
		setTrainTest(progress, train, clean, true);
	}

	public void setTrainTest(ProgressManager progress, boolean train, boolean clean, boolean onlyTrain) {
		PlotInit plotInit = getPlotInit();
		if ((plotInit != null) && (plotInit.getDataTreeInterface() != null)) {
			DataTreeInterface dataTree = plotInit.getDataTreeInterface();
			if (dataTree instanceof FoldMatrix) {
				dataTree = ((FoldMatrix) dataTree).getReferencedMatrix();
			}
			final int oType = plotInit.getMatrix(0).getMatrixTag();
			final DataSet theDataSet = getDataSet();
			if ((theDataSet != null) && !theDataSet.isExternal() && ((oType & 1) == 1 || (oType & 2) == 2)) {
				boolean isRowPrimary = ((oType & 1) == 1);
				final AbstractDataInfo dataInfo = plotInit.getDataInfo(isRowPrimary ? 0 : 1);

				setTrainTest(theDataSet, dataInfo, train, clean, onlyTrain);
				theDataSet.doUpdate(progress);
			}
		}
	}

	/**
	 * Set zero color.
	 * @param zeroColor
	 */
	public void setZeroColor(Color zeroColor) {
		this.zeroColor = zeroColor;
	}

	/**
	 * Call back from script.
	 * @param type Setting name.
	 * @param showValue Setting value.
	 */
	public void show(String type, Double showValue) {
		// Any non-zero value turns a display flag on. Aspect ratio and auto-rescale need exactly
		// 1.
		boolean show = showValue.intValue() != 0;
		if (type.equalsIgnoreCase("grid")) {
			this.showGrid = show;
		} else if (type.equalsIgnoreCase("ticks")) {
			this.showTicks = show;
		} else if (type.equalsIgnoreCase("zerolines")) {
			this.showZeroLines = show;
		} else if (type.equalsIgnoreCase("borders")) {
			this.showBorders = show;
		} else if (type.equalsIgnoreCase("tickdenistyX")) {
			setTickDensity(XAXIS, showValue);
		} else if (type.equalsIgnoreCase("tickdenistyY")) {
			setTickDensity(YAXIS, showValue);
		} else if (type.equalsIgnoreCase("aspectratio")) {
			setKeepAspectRatio(showValue.intValue() == 1);
			contentPaint((byte) 7);
		} else if (type.equalsIgnoreCase("autorescale")) {
			setAutoRescale((showValue.intValue() == 1));
		} else {
			// Names not listed above set limits on range 0 only. Unknown names are ignored.
			AxisRange xax = getRange(XAXIS, 0);
			AxisRange yax = getRange(YAXIS, 0);
			if (type.equalsIgnoreCase("xmax")) {
				xax.setMinMax(xax.getMin(), showValue);
			} else if (type.equalsIgnoreCase("xmin")) {
				xax.setMinMax(showValue, xax.getMax());
			} else if (type.equalsIgnoreCase("ymax")) {
				yax.setMinMax(yax.getMin(), showValue);
			} else if (type.equalsIgnoreCase("ymin")) {
				yax.setMinMax(showValue, yax.getMax());
			}
		}
	}

	/**
	 * Show border around plot.
	 * @return True if border around plot is shown.
	 */
	public boolean showBorders() {
		return showBorders;
	}

	/**
	 * Show grid.
	 * @return True if grid is shown.
	 */
	public boolean showGrid() {
		return showGrid;
	}

	/**
	 * Show ticks.
	 * @return True if ticks are shown on axis.
	 */
	public boolean showTicks() {
		return showTicks;
	}

	/**
	 * Show zero lines.
	 * @return True if zero lines are shown.
	 */
	public boolean showZeroLines() {
		return showZeroLines;
	}

	/**
	 * Returns true if getTickDensity and setTickDensity should be used to generate ticks/grid.
	 * @param axis XAXIS, YAXIS or ZAXIS.
	 * @return True if tick density is supported.
	 */
	public boolean supportsTickDensity(byte axis) {
		return true;
	}

	/**
	 * Convert screen coordinates to plot relative coordinates.
	 * @param x Screen x coordinate.
	 * @param y Screen y coordinate.
	 * @return Converted plot relative coordinate, {0, 0} by default.
	 */
	public double[] translateToPlotRelative(double x, double y) {
		return new double[]{0, 0};
	}

	/**
	 * Convert/translate from plot relative coordinate to screen coordinates defined in plot (0-width).
	 * @param xy
	 * @param xgap
	 * @param dum
	 * @return Resulting coordinate, {0, 0} by default.
	 */
	public double[] translateToScreenDouble(double[] xy, double xgap, double dum, AxisRange xRange, AxisRange yRange) {
		return new double[]{0, 0};
	}

	/**
	 * Update plot labels with default data descriptions if any is present.
	 */
	public void updateLables() {
		boolean xLabel = hasAutoText(XAXIS);
		boolean yLabel = hasAutoText(YAXIS);
		boolean zLabel = hasAutoText(ZAXIS);
		// Labels are built only once the plot is created and at least one axis has an automatic
		// label.
		if (!isCreated() || !(xLabel || yLabel || zLabel)) {
			return;
		}

		int nrMainLayers = plotAxisLayerPanel.getMainLayerCount();
		boolean first1 = true, first2 = true, first3 = true;
		AbstractAxisLayer layer;
		String port1 = "", port2 = "", port3 = "", title;

		for (int i = 0; i < nrMainLayers; i++) {
			layer = plotAxisLayerPanel.getMainLayer(i);
			if (layer == null || !layer.isLayerVisible() || !layer.hasAxisData()) {
				continue;
			}

			if (xLabel) {
				title = layer.getDataDescription((byte) 0, this instanceof FloatWindowScatter);
				if (!title.equals("")) {
					// Distinct descriptions from several layers are joined with "/". For example,
					// "A" and "B" give "A/B".
					if (first1) {
						port1 = title;
						first1 = false;
					} else if (!port1.equals(title)) {
						port1 = port1 + "/" + title;
					}
				}
			}
			if (yLabel) {
				title = layer.getDataDescription((byte) 1, this instanceof FloatWindowScatter);
				if (!title.equals("")) {
					if (first2) {
						port2 = title;
						first2 = false;
					} else if (!port2.equals(title)) {
						port2 = port2 + "/" + title;
					}
				}
			}
			if (zLabel) {
				title = layer.getDataDescription((byte) 2, this instanceof FloatWindowScatter);
				if (!title.equals("")) {
					if (first3) {
						port3 = title;
						first3 = false;
					} else {
						port3 = port3 + "/" + title;
					}
				}
			}
		}

		if (xLabel) {
			setAutoTextX(port1);
		}
		if (yLabel) {
			setAutoTextY(port2);
		}
		if (zLabel) {
			setAutoTextZ(port3);
		}
	}

	/**
	 * Update layer panel with currect settings.
	 */
	public void updateLayerPanel() {
		if (plotAxisLayerPanel != null) {
			plotAxisLayerPanel.repaintTable();
		}
	}

	/**
	 * Add or update a legend legendWindow.
	 * @param lWindow Legend to update.
	 * @param win Window layout relative to plot.
	 */
	public void updateLegend(LegendWindow lWindow, int win) {
		try {
			if (!plot.hasWindow(lWindow)) {
				plot.addWindow(lWindow, 1, win);
			}
			// A new layout is applied only when it changes, because it triggers a full auto
			// layout.
			if (lWindow.getWindowLayout() != win) {
				lWindow.setWindowLayout(win);
				baseWindow.autoLayout();
			}
			if (!legendList.contains(lWindow)) {
				legendList.add(lWindow);
			}
		} catch (LayoutException le) {
			ErrorHandler.logAndReportException(le);
		}
	}

	public void updateLegends() {
		if (plot != null) {
			plot.updateLegends();
		}
	}

	@Override
	public void zoomAll() {
		if (isOptimize3D || isCreated()) {
			updateLables();
			calculateAxisTicks(XAXIS, false, true);
			calculateAxisTicks(YAXIS, false, true);
			calculateAxisTicks(ZAXIS, false, true);
			if (keepAspectRatio) {
				adjustToAspectRatio();
			}
			repaintPlot((byte) 7);
		}
	}

	/**
	 * One continuous zoom is performed.
	 * @param x Zoom center on the X axis.
	 * @param y Zoom center on the Y axis.
	 * @param factor Zoom factor.
	 * @param id Range id.
	 */
	public void ZoomContinues(double x, double y, double factor, int id) {
		getRange(XAXIS, id).zoom(x, factor);
		getRange(YAXIS, id).zoom(y, factor);
	}

	/** Add special information. */
	protected void addCustomInformation(StringBuilder buffer) {
	}

	protected void adjustToAspectRatio() {
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		// The selection is emptied before the panel goes, because its leaves belong to the panel's
		// layers.
		selectionList.clear();
		if (plotAxisLayerPanel != null) {
			plotAxisLayerPanel.cleanUp();
			plotAxisLayerPanel = null;
		}
		selectionArray = null;

		// Each legend is cleaned up before the list is emptied.
		for (int i = legendList.size() - 1; i >= 0; i--) {
			(legendList.get(i)).cleanUp();
		}
		legendList.clear();
		quickLeaf = null;
	}

	/**
	 * Create an axis layer.
	 * @param plotInit Plot init.
	 * @param refColumn Reference column (layer).
	 * @return Created layer.
	 */
	protected abstract AbstractAxisLayer createLayer(PlotInit plotInit, int refColumn);

	protected void doInteractionByFold(AbstractAxisLayer layer, BooleanArray primaryArray) {
		try {
			int foldN = layer.getFoldN();
			boolean active = ((plot.getInteractionFlag() & 2) != 0);
			List<ZoneLeaf> zleafs2 = layer.getRootList();

			ZoneArray zarray;
			int seci;
			for (int j = 0; j < zleafs2.size(); j++) {
				zarray = (ZoneArray) zleafs2.get(j);
				seci = zarray.getSecondaryIndex();
				boolean hasChanged = false;
				for (int k = 0; k < zarray.getNoChildren(); k++) {
					// Here bit 2 of the interaction flag switches between visibility and
					// selection.
					boolean state = primaryArray.get(zarray.getPrimaryIndex(k) * foldN + seci);
					if (active) {
						zarray.setVisible(k, state);
					} else {
						zarray.setSelected(k, state);
						if (state) {
							hasChanged = true;
						}
					}
				}
				// An array is added to the selection once if any of its children became selected.
				if (hasChanged) {
					selectionList.add(zarray);
				}
			}
		} catch (ConcurrentModificationException cme) {
			// A concurrent change stops this layer's update. The error is logged and not rethrown.
			cme.printStackTrace();
			Logg.warn("ConcurrentModificationException: ", cme.getMessage());
			return;
		}
	}

	protected void doInteractionGroup(InteractionArray primaryInteractionArray) {
		PlotInit pInit = getPlotInit();
		DataTreeInterface data = pInit.getDataTreeInterface();
		AbstractDataMatrix m;
		DataTreeInterface parent = data.getTreeParent();

		if (data instanceof AbstractDataMatrix) {
			m = (AbstractDataMatrix) data;
			int group[] = m.getGroup(primaryInteractionArray.createReferenceArray());
			if (group != null) {
				int nGroups = -1;
				for (int i : group) {
					if (i > nGroups) {
						nGroups = i;
					}
				}
				// Group ids are taken to be 0-based, so the count is the largest id plus one. For
				// example, {0, 2, 2} gives 3. The array is then fetched for tag 1 with group 0,
				// and this method returns without also calling the parent's group interaction.
				nGroups++; //convert to nGroups
				primaryInteractionArray = getInteractionArray(getInteractionRoot(1), 1, nGroups, 0);
				for (int i : group) {
					primaryInteractionArray.set(i);
				}
				return;
			}
		}

		if ((parent instanceof InteractionGroupInterface)) {
			((InteractionGroupInterface) parent).doInteractionGroup(primaryInteractionArray);
		}
	}

	/**
	 * Get the matrix type of the fold matrix.
	 * @return Fold matrix type from the layer panel.
	 */
	protected int getFoldMatrixType() {
		return plotAxisLayerPanel.getFoldMatrixType();
	}

	protected int getGroupID() {
		return getPlotInit().getGroupID();
	}

	protected final InnerColumnBoolean getIncludeColumn(AbstractAxisLayer layer) {
		AbstractDataInfo di = getModelDataInfo(layer.getPlotInit());
		if (di != null) {
			IncExclude incExclude = (IncExclude) di.getGroupColumnByType(1);
			if (incExclude != null) {
				return incExclude.getPrimaryColumn();
			}
		}
		return null;
	}

	/**
	 * Create and get reference array for interaction.
	 * @param root Interacting array (DataTreeInterface).
	 * @param key Id, must be unique for each root (MatrixTag/type from plot init is used normally).
	 * @param size Size/supported size of the array (only used if array should be created).
	 * @param group Group reference if set.
	 * @return Interaction array.
	 */
	protected InteractionArray getInteractionArray(DataTreeInterface root, int key, int size, int group) {
		return plot.getPlot_GUI().getProject_GUI().getInteractionArray(root, key, size, group);
	}

	/**
	 * Get interaction array for a matrix tag and group.
	 * @param key Matrix tag.
	 * @param group Group id.
	 * @return Interaction array.
	 */
	public InteractionArray getInteractionArray(int key, int group) {
		return plot.getPlot_GUI().getProject_GUI().getInteractionArray(key, group);
	}

	/**
	 * Get interaction root/mediator for this plot for specified matrix.
	 * @param matrix Matrix tag.
	 * @return DataTreeInterface Interaction root.
	 */
	protected DataTreeInterface getInteractionRoot(int matrix) {
		PlotInit pInit = getPlotInit();
		DataTreeInterface dti = pInit.getDataTreeInterface();
		if (dti instanceof AbstractDataMatrix) {
			AbstractDataMatrix matrix1 = (AbstractDataMatrix) dti;
			switch (matrix) {
				// Tags 1 and 2 interact through the case, tag 4 through the matrix itself, and tag
				// 8 through the model or the grandparent.
				case 1:
				case 2:
					return matrix1.getCase();
				case 4:
					return matrix1;
				case 8:
					if (dti instanceof FoldMatrix) {
						dti = ((FoldMatrix) dti).getReferencedMatrix();
					}
					DataTreeInterface parent = dti.getTreeParent();
					if (parent instanceof AbstractModel) {
						return parent;
					}
					return parent.getTreeParent();
			}
		}
		return null;
	}

	protected ZoneLeaf getLeafAtIndex(AbstractAxisLayer layer, final int primaryIndex, final int secondaryIndex) {
		if (layer == null) {
			layer = getLayer(0);
		}

		if (layer == null || !layer.isLayerReady()) {
			return null;
		}
		ZoneLeaf zleaf;
		List<ZoneLeaf> list = layer.getRootList();

		for (int i = 0; i < list.size(); i++) {
			zleaf = list.get(i);
			if (zleaf instanceof ZoneArray) {
				if (zleaf.getSecondaryIndex() == secondaryIndex) {
					ZoneArray zarray = (ZoneArray) zleaf;
					zarray.tagByPrimaryIndex(primaryIndex);
					return zarray;
				}
			} else if (zleaf.getPrimaryIndex() == primaryIndex) {
				return zleaf;
			}
		}
		return null;
	}

	protected int getOriginalSize(boolean primary) {
		PlotInit plotInit = getPlotInit();
		if ((plotInit != null) && (plotInit.getMatrix(0) != null)) {
			AbstractDataMatrix dataMatrix = plotInit.getMatrix(0);
			return dataMatrix.getOrigSize(plotInit.plotType);
		}
		return 0;
	}

	protected abstract int getPlotDepth();

	protected abstract int getPlotHeight();

	protected abstract int getPlotWidth();

	protected int getSize(int type) {
		int nrLayers = getLayerCount();
		AbstractAxisLayer layer;
		int size = 0;

		for (int i = 0; i < nrLayers; i++) {
			layer = getLayer(i);
			if (layer != null) {
				int s = layer.getSize(type);
				if (s > size) {
					size = s;
				}
			}
		}
		return size;
	}

	/**
	 * True if label is default for axis.
	 * @param axis Axis, XAXIS, YAXIS or ZAXIS.
	 * @return True if default.
	 */
	protected boolean hasAutoText(byte axis) {
		FloatTextWindow labelWindow = getLabelWindow(axis);
		if (labelWindow == null) {
			// Without a label window, the X and Y axes count as automatic, so a label window is
			// created for them. Z does not.
			return (axis == XAXIS || axis == YAXIS);
		}
		return labelWindow.hasAutoText();
	}

	protected boolean hasZoneArray() {
		return false;
	}

	@Override
	protected void init(AbstractPlotLayout plot) {
		super.init(plot);

		if ((plot != null) && (plot.getPlotInit() != null)) {
			AbstractDataInfo dataInfo = getModelDataInfo(plot.getPlotInit());
			if (dataInfo != null) {
				dataInfo.addListener(this);
				if (hasZoneArray()) {
					AbstractDataInfo dataInfo2 = dataInfo.getOtherDataInfo();
					if (dataInfo2 != null) {
						dataInfo2.addListener(this);
					}
				}
			}
		}

		final AbstractAction classAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				DataSet theDataSet = getDataSet();
				boolean isRowPrimary = ((getPlotInit().getMatrix(0).getMatrixTag() & 1) == 1);
				AbstractDataInfo dataInfo = theDataSet != null ? theDataSet.getDataInfo(isRowPrimary ? 0 : 1) : null;
				if (dataInfo == null) {
					return;
				}
				final Transformations transformations = dataInfo.getTransformationNode();
				// The class action uses the last Category transform in the list.
				int i = transformations.getColumnCount() - 1;
				for (; i >= 0; i--) {
					final AbstractTransform transform = transformations.getTransform(i);
					if (transform instanceof Category) {
						((Category) transform).createNewSubClass(AbstractAxisPlot.this);
						break;
					}
				}
			}
		};

		final AbstractAction copyAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				ResolutionDialog screenDialog = new ResolutionDialog(plot.getWidth(), plot.getHeight(), "Copy");
				if (screenDialog.showModal()) {
					final BufferedImage bImage = plot.makeBufferedImageScreenShot(screenDialog.getResolutionWidth(), screenDialog.getResolutionHeight(), screenDialog.isIncludeSelection());
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ImgSel(bImage), null);
				}
			}
		};

		// The key bindings register copy, find, new class, layer navigation, show all or hide all
		// layers, refresh, legend, include and exclude.
		plot.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK), copyAction);

		final AbstractAction selectionAction = new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				plot.showSelectionDialog();
			}
		};

		plot.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_F, ActionEvent.CTRL_MASK), selectionAction);

		plot.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_N, ActionEvent.SHIFT_MASK | ActionEvent.CTRL_MASK), classAction);

		final AbstractAction layerRight = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				plotAxisLayerPanel.changeItem(true, 0);
			}
		};
		plot.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), layerRight);

		final AbstractAction layerLeft = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				plotAxisLayerPanel.changeItem(false, 0);
			}
		};
		plot.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), layerLeft);

		final AbstractAction layerUp = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				plotAxisLayerPanel.changeItem(true, 1);
			}
		};
		plot.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), layerUp);

		final AbstractAction layerDown = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				plotAxisLayerPanel.changeItem(false, 1);
			}
		};
		plot.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), layerDown);

		final AbstractAction layerAllOn = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				plotAxisLayerPanel.changeAllItems(true);
			}
		};
		plot.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0), layerAllOn);

		final AbstractAction layerAllOff = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				plotAxisLayerPanel.changeAllItems(false);
			}
		};
		plot.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), layerAllOff);

		final AbstractAction refresh = new AbstractAction() {

			public void actionPerformed(ActionEvent e) {
				DataSet theDataSet = getDataSet();
				if (theDataSet != null) {
					theDataSet.doUpdate(null);
				}
			}
		};
		plot.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), refresh);

		final AbstractAction legendDefault = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				addDefaultLegend();
			}
		};
		plot.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_L, ActionEvent.CTRL_MASK), legendDefault);

		final AbstractAction includeSelectedObjects = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				includeExclude(true);
			}
		};
		plot.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_I, 0), includeSelectedObjects);

		final AbstractAction excludeSelectedObjects = new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				includeExclude(false);
			}
		};
		plot.registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_E, 0), excludeSelectedObjects);
	}

	protected void interactiveSelectionFinished(byte update) {
		repaintPlot(update, false);
	}

	protected boolean isFoldMatrix() {
		return plotAxisLayerPanel.isFoldMatrix();
	}

	/**
	 * Indicates if the single layer of this plot shows a SAM matrix.
	 * @return True if the only layer shows a SAM matrix.
	 */
	protected boolean isSAM() {
		if (plotAxisLayerPanel.getLayerCount() == 1) {
			AbstractAxisLayer l = (AbstractAxisLayer) plotAxisLayerPanel.getLayerAtRow(0);
			try {
				// Any failure while looking up the matrix counts as not SAM.
				if (l == null || l.getPlotInit().getMatrix(0).toString().contains("SAM matrix") == false) {
					return false;
				}
			} catch (Exception e) {
				return false;
			}
			return true;
		}
		return false;
	}

	protected void openProjectLink(ZoneLeaf zl) {
		if (zl == null) {
			return;
		}
		PlotInit pInit = getPlotInit();
		int oType = pInit.getMatrix(0).getMatrixTag();
		int index = zl.getPrimaryIndex();
		AbstractDataInfo dataInfo = pInit.getDataInfo(((oType & 1) == 1) ? 0 : 1);
		Main_GUI.get().openProjectLink(dataInfo, oType, index);
	}

	@Override
	protected boolean resizeLayout(boolean update) {
		boolean resize = super.resizeLayout(update);
		if (update) {
			calculateAndRepaintSetAxis(false, false);
		}
		return resize;
	}

	protected void setAutoTextX(String str) {
		setLabel(XAXIS, str);
	}

	protected void setAutoTextY(String str) {
		setLabel(YAXIS, str);
	}

	protected void setAutoTextZ(String str) {
		setLabel(ZAXIS, str);
	}

	protected void setupDragContribution() {
		PlotInit plotInit = getPlotInit();
		AbstractDataMatrix dataMatrix = plotInit.getMatrix(0);
		if (dataMatrix != null && ((dataMatrix.getMatrixTag() & 1) != 0)) {
			new ContributionDragListener(this, selectionList);
		}
	}

	/**
	 * Check if any of the interaction arrays has a root shared with this plot.
	 * @param primaryArray
	 * @param secondaryArray
	 * @return True if the plot should interact.
	 */
	protected boolean shouldInteract(InteractionArray primaryArray, InteractionArray secondaryArray) {
		// Either array sharing a root with this plot is enough for the plot to take part.
		DataTreeInterface root1 = (primaryArray != null) ? primaryArray.getRoot() : null;
		DataTreeInterface root2 = (secondaryArray != null) ? secondaryArray.getRoot() : null;

		return sharesParent(root1) || sharesParent(root2);
	}

	/**
	 * Show layer panel, derived plot can hide layer panel.
	 * @return True if this plot show the layer panel.
	 */
	protected boolean showLayerPanel() {
		return true;
	}

	/**
	 * Swap primary and secondary interaction index.
	 * @return True if primary and secondary matrix tags are interchanged.
	 */
	protected boolean swapInteractionTag() {
		return hasInteractSecond() && !isFoldMatrix();
	}

	private void addDefaultLegend() {
		AbstractAxisLayer mainLayer = plotAxisLayerPanel.getMainLayer(0);
		if (mainLayer == null) {
			return;
		}
		LegendWindow lw = new LegendWindow(getParentBaseWindow());
		lw.setWindowLayout(3);
		// The default legend uses box 3 of main layer 0 with layout 3.
		LegendInterface edi = mainLayer.getComboBoxLegend((byte) 3);
		lw.setLegendInterface(edi);
		updateLegend(lw, lw.getWindowLayout());
	}

	private boolean deleteExistingSubLayers(AbstractAxisLayer activeLayer) {
		DefaultMutableTreeNode layerNode = activeLayer.getLayerNode();
		int re = layerNode.getChildCount();
		// Delete all layers below due to class creation.
		if (re > 0) {
			int result = JOptionPane.showConfirmDialog(IniManager.getMainFrame(), "Layer already has sublayers.\nIf you continue these will be removed\nContinue?", "Layer has sublayers", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result == JOptionPane.YES_OPTION) {
				// Sub-layers are removed from the last child back to the first, so removals do not
				// shift the indices still to be visited.
				for (int i = layerNode.getChildCount() - 1; i >= 0; i--) {
					plotAxisLayerPanel.removeRecursize((DefaultMutableTreeNode) layerNode.getChildAt(i), activeLayer);
				}
			} else {
				return false;
			}
		}
		return true;
	}

	private BooleanArray getIncludeExcludeArray() {
		BooleanArray primaryArray = null;
		// Spectral plots keep their include/exclude state in selectionArray. Other plots build it
		// from the selection list.
		if (this instanceof FloatWindowSpectral) {
			primaryArray = selectionArray;
		} else {
			primaryArray = setPrimaryArray(null);
		}
		return primaryArray;
	}

	private final AbstractDataInfo getModelDataInfo(PlotInit plotInit) {
		DataTreeInterface dataTree = plotInit.getDataTreeInterface();

		if (dataTree != null) {
			int type;
			AbstractDataMatrix dataMatrix = plotInit.getMatrix(0);
			// Row matrices (bit 1) use data info 0 and column matrices (bit 2) use data info 1.
			// Any other tag has no data info.
			if ((dataMatrix.getMatrixTag() & 1) == 1) {
				type = 0;
			} else if ((dataMatrix.getMatrixTag() & 2) == 2) {
				type = 1;
			} else {
				return null;
			}

			if (dataTree instanceof FoldMatrix) {
				dataTree = ((FoldMatrix) dataTree).getReferencedMatrix();
				// Fold matrices always refer to the row data info of the matrix they reference.
				type = 0;
			}
			DataSet dataSet = (DataSet) DataTreeManager.getAncestorNull(dataTree, DataSet.class);
			return (dataSet != null) ? dataSet.getDataInfo(type) : null;
		}
		return null;
	}

	private void setupModelLink() {
		PlotInit plotI = getPlotInit();
		DataTreeInterface dti = plotI.getDataTreeInterface();
		// The code walks up to the nearest model. Plots without a model get no update callback.
		while (true) {
			if (dti == null || dti instanceof AbstractModel) {
				break;
			}
			dti = dti.getTreeParent();
		}
		if (dti == null) {
			return;
		}
		((AbstractModel) dti).addModelListener(() -> {
			modelUpdated();
		});
	}

	/**
	 * A null root counts as shared, so an interaction array without a root always interacts.
	 * Otherwise the code walks up from this plot's data, and retries once from the data set's case
	 * when it reaches the top without a match.
	 */
	private boolean sharesParent(DataTreeInterface dti2) {
		PlotInit plotInit = getPlotInit();
		DataTreeInterface dti = plotInit.getDataTreeInterface();
		boolean loop2nd = false;
		if (dti2 == null) {
			return true;
		}
		while (dti != dti2) {
			dti = dti.getTreeParent();
			if (dti == null) {
				// Retry once from the case of the data set.
				if (!loop2nd && getDataSet() != null) {
					dti = getDataSet().getCase();
					loop2nd = true;
				} else {
					return false;
				}
			}
		}
		return true;
	}

	public static class SelectionList extends ArrayList<ZoneLeaf> {

		@Override
		public ZoneLeaf getFirst() {
			// Returns null instead of throwing when the list is empty.
			return isEmpty() ? null : get(0);
		}
	}
}
