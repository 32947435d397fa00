/*
 * Manages the plot area, where plot windows are created from tree data through a plot generator
 * wizard, run interactively or with a chosen plot type, and where existing plots dropped on the
 * desktop are added back. Drag enter, drag exit and drop swap the desktop border between a green
 * line and an empty border. getPlotMenu builds menu items whose listeners call
 * createWindowFromWizard, the same entry point used by drops and by the toolbar button that jbInit
 * adds. Both constructors call jbInit, which also registers this instance with the project GUI.
 */
package se.telsatia.map.main;

import java.awt.Color;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.help.CSH;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.border.Border;

import se.telsatia.map.InitClass;
import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.scrollabledesktop.JScrollableDesktopPane;
import se.telsatia.map.common.wizard.AbstractWizardInfo;
import se.telsatia.map.common.wizard.WizardInfoInterface;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindowInfo;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.AbstractPlot;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisPlotInfo;
import se.telsatia.map.plot.axisplot.settings.Color.PlotContinuousColor;
import se.telsatia.map.plot.layout.AbstractPlotLayout;
import se.telsatia.map.plot.plotgenerator.PlotGeneratorWizard;

/**
 * PlotGUI is the class responsible for everything related to drawing plots
 */

public class Plot_GUI extends AbstractWindow_GUI {

	/**
	 * Channel labels in red, green, blue, alpha order.
	 */
	public static final String[] RGB_NAMES = { "Red", "Green", "Blue", "Alpha" };

	/**
	 * One helper instance shared by all Plot_GUI objects; getColorScales and getCsh both go
	 * through it.
	 */
	private static ColorScalesHelper csh = ColorScalesHelper.getInstance();

	/**
	 * Get all continuous color scales
	 * 
	 * @return All color scales
	 */
	public static List<PlotContinuousColor> getColorScales() {
		return csh.getColorScales();
	}

	/**
	 * Get the provider of preset colors An instance of the class
	 * ColorScalesHelper
	 * 
	 * @return An instance of ColorScalesHelper
	 */
	public static ColorScalesHelper getCsh() {
		return csh;
	}

	/**
	 * Both borders are one pixel wide, since createLineBorder without a thickness draws one pixel,
	 * so swapping them during a drag does not shift the desktop contents.
	 */
	private final Border normalBorder = BorderFactory.createEmptyBorder(1, 1, 1, 1);
	private final Border dragBorder = BorderFactory.createLineBorder(Color.green);

	/**
	 * Constructor for Plot_GUI
	 * 
	 * @param pro_gui
	 * @param menu
	 */
	public Plot_GUI(Project_GUI pro_gui, CMenu menu) {
		super(pro_gui, "Plot_GUI", menu);
		// jbInit uses getDesktop, menu, northTitle and windowToolbar from the superclass, so it
		// runs after super(...) in both constructors.
		jbInit();
	}

	/**
	 * Constructor for Plot_GUI
	 * 
	 * @param file
	 * @param pro_gui
	 * @param manager
	 * @param menu
	 * @throws IOException
	 */
	public Plot_GUI(RandomInputStream file, Project_GUI pro_gui, ProgressManager manager, CMenu menu)
			throws IOException {
		super(file, pro_gui, manager, menu, "Plot_GUI");
		jbInit();
	}

	@Override
	public DataContainer createWindowContainer() {
		return new DataContainer("Plots", (byte) 5);
	}

	@Override
	public AbstractWindow createWindowFromWizard(DataTreeInterface data, WizardInfoInterface wizard_info) {
		// A Case is replaced by its original matrix before the wizard sees it.
		if (data instanceof Case) {
			data = ((Case) data).getOriginalMatrix();
		}
		PlotGeneratorWizard wizard = new PlotGeneratorWizard(this, data);
		AbstractWindow ret_pf = null;
		// A non-null wizard_info skips the dialog, because the short-circuit means executeWizard
		// is never called; without it, the window is built only when executeWizard returns 1.
		if (wizard_info != null || wizard.executeWizard() == 1) {
			ret_pf = wizard.createWindow(this, (AbstractWindowInfo) wizard_info);
			if (ret_pf != null) {
				addWindow(ret_pf, false);
			}
		}
		// cleanUp runs on every path, including a cancelled wizard or a null window, and the
		// method then returns null.
		wizard.cleanUp();
		return ret_pf;
	}

	@Override
	public void dataDropped(DataTreeInterface data, int action) {
		if (data instanceof AbstractPlot) {
			AbstractPlot old_plot = (AbstractPlot) data;
			// A dropped plot is loaded into memory first and then added again as a window instead
			// of being rebuilt.
			DataTreeManager.LoadIntoMemory(getProject_GUI(), old_plot, true);
			addWindow(old_plot, true);
		} else {
			AbstractWizardInfo selected_wizard = null;
			// Picks the first wizard, then lets any wizard whose space-stripped name equals the
			// last script name replace it, with the last match winning. For wizards [A, B, C] and
			// script name "B" the result is B, and with no match it is A. An empty list or a move
			// drop leaves null, which opens the interactive wizard.
			if (action != DnDConstants.ACTION_MOVE) { // No plot wizard preselection for move drops
				String script_name = ScriptManager.getLastScriptName(getProject_GUI(), data, "PLOT");
				List<AbstractWizardInfo> wizards = new ArrayList<>();
				PlotGeneratorWizard.addExternPlots(wizards, data, "PlotArea");
				for (AbstractWizardInfo wizard : wizards) {
					String tmp_name = EvinceScriptCommands.removeSpace(wizard.toString());
					if (selected_wizard == null || tmp_name.equals(script_name)) {
						selected_wizard = wizard;
					}
				}
			}
			createWindowFromWizard(data, selected_wizard);
		}
		// Restores the border that dragEnter set, once the drop has been handled.
		JScrollableDesktopPane tmp_desktop = getDesktop();
		if (tmp_desktop != null)
			tmp_desktop.setBorder(normalBorder);
	}

	@Override
	public void DataTreeSelected(DataTreeInterface data) {
	}

	@Override
	public void dragEnter(DropTargetDragEvent event) {
		getDesktop().setBorder(dragBorder);
	}

	@Override
	public void dragExit(DropTargetEvent event) {
		getDesktop().setBorder(normalBorder);
	}

	@Override
	public String getAreaName() {
		return "Plot area";
	}

	@Override
	public String getGUI_Name() {
		return "Plot";
	}

	/**
	 * Get a CMenu containing all possible plot alternatives given the input
	 * data
	 * 
	 * @param data
	 *            The data which shall be plotted
	 * @return A CMenu containing all possible plot alternatives
	 */
	public CMenu getPlotMenu(final DataTreeInterface data) {
		CMenu plot_menu;

		plot_menu = new CMenu("New Plot", false);
		plot_menu.setIcon(AbstractPlot.plotIcon);
		List<AbstractWizardInfo> wizards = new ArrayList<>();
		PlotGeneratorWizard.addExternPlots(wizards, data, "PlotArea");
		// With no plot types for this data, the menu holds only a disabled placeholder item.
		if (wizards.isEmpty()) {
			JMenuItem menuItem = new JMenuItem("Matrix Contains No Data");
			menuItem.setEnabled(false);
			plot_menu.add(menuItem);
		} else {

			CMenuItem plot_item;
			// The generic "Wizard" entry appears only when more than one plot type exists. It
			// passes null wizard info, so the interactive wizard opens on the data.
			if (wizards.size() > 1) {
				plot_item = new CMenuItem(data);
				plot_item.setText("Wizard");
				plot_item.addActionListener(e -> {
					CMenuItem button = (CMenuItem) e.getSource();
					DataTreeInterface data1 = (DataTreeInterface) button.getObject();
					createWindowFromWizard(data1, null);
				});
				plot_menu.add(plot_item);
			}
			plot_menu.addSeparator();

			// One listener serves every plot item. It reads the wizard info from getObject and the
			// data from getObject2, matching the CMenuItem(wizard, data) constructor used below.
			ActionListener plot_listener = e -> {
				CMenuItem button = (CMenuItem) e.getSource();
				WizardInfoInterface pi = (WizardInfoInterface) button.getObject();
				DataTreeInterface data1 = (DataTreeInterface) button.getObject2();
				if (pi instanceof AbstractAxisPlotInfo) {
					AbstractAxisPlotInfo pi2 = (AbstractAxisPlotInfo) pi;
					// Folding is turned on only when the axis plot asks for it, its init for this
					// data is a PlotInit, and the data is a foldable matrix. The flag is set on
					// the init before the window is created.
					if (pi2.doFold() && pi2.getInit(data1) instanceof PlotInit) {
						if (data1 instanceof AbstractDataMatrix && ((AbstractDataMatrix) data1).isFoldable()) {
							((PlotInit) pi2.getInit(data1)).dofold = true;
						}
					}
				}
				createWindowFromWizard(data1, pi);
			};

			for (final AbstractWizardInfo wizard : wizards) {
				plot_item = new CMenuItem(wizard, data);
				plot_item.addActionListener(plot_listener);
				plot_menu.add(plot_item);
			}
		}
		return plot_menu;
	}

	@Override
	public String getTitle(AbstractWindow pf) {
		// The null case gives the same text that jbInit puts in northTitle.
		if (pf == null) {
			return "Plot - [No Plot]";
		} else {
			return "Plot - [" + pf.getGUI_Name() + "]";
		}
	}

	@Override
	public ImageIcon getWindowIcon() {
		return AbstractPlot.plotIcon;
	}

	@Override
	public void guiSelected() {
		// When the current window is a plot layout, its main window becomes the project selection.
		// Any other window, or none, clears the selection.
		if (project_GUI != null) {
			AbstractWindow p_f = getCurrentWindow();
			if (p_f instanceof AbstractPlotLayout) {
				AbstractPlotLayout pl = (AbstractPlotLayout) p_f;
				project_GUI.setSelectedWindow(pl.getMainWindow());
			} else {
				project_GUI.setSelectedWindow(null);
			}
		}
	}

	@Override
	public boolean hasChanged() {
		// Always reports no unsaved changes; the load and save hooks below write and read nothing.
		return false;
	}

	@Override
	protected void loadLocal(MapProperty mapProperty) throws IOException {
	}

	@Override
	protected void saveLocal(RandomOutputStream file) throws IOException {
	}

	@Override
	protected boolean supportVersion(long version) {
		// Formats older than OldestPlotVersion are refused with an information dialog, and equal
		// or newer ones are accepted. With an oldest version of 5, a version of 4 returns false.
		if (InitClass.OldestPlotVersion.intValue() > version) {
			JOptionPane.showConfirmDialog(Main_GUI.get(),
					"This version of Evince does not support the opening of plots in older formats",
					"Plots not supported", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null);
			return false;
		}
		return true;
	}

	private void jbInit() {
		getDesktop().setBorder(normalBorder);
		CSH.setHelpIDString(this, "evincePlot");

		// Registers this instance as the project's plot GUI so the project can reach it.
		if (project_GUI != null) {
			project_GUI.setPlot_GUI(this);
		}
		JFlatButton plot_button = new JFlatButton();
		plot_button.setToolTipText("Start Plot Wizard");
		plot_button.setIcon(AbstractPaint.createIcon(6));
		// Starts the wizard with no data and no preselected plot type.
		plot_button.addActionListener(e -> createWindowFromWizard(null, null));
		// The same action is added as a menu entry only when a menu was supplied.
		if (menu != null) {
			menu.add(plot_button.createMenuItem(null));
		}
		northTitle.setText("Plot - [No Plot]");
		windowToolbar.add(plot_button);
	}
}
