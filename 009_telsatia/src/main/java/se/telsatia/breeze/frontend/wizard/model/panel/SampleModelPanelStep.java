/*
 * Builds a wizard step for shaping a sample model by including or excluding pixels. It lays out a
 * density scatter plot, a spectral plot and a tab container holding a max-variance contour image
 * and an image plot. A right-hand settings panel carries buttons that act on either the contour or
 * the scatter plot. When the user moves forward, the step checks whether any observation in the
 * contour plot's data set is excluded. If none is, it asks for confirmation and hands the leave to
 * the wizard callback. The scatter plot's setup hook reads the reduction label, which is created
 * late in the constructor, so that hook must not run before construction finishes.
 */
package se.telsatia.breeze.frontend.wizard.model.panel;

import java.util.Properties;

import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.view.TabViewContainer;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExploreInterface;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExplorePanel;
import se.telsatia.breeze.frontend.main.record.panel.GroupExplorePanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class SampleModelPanelStep extends ViewContainer implements WizardStep {
	private final PlotViewPanel pvScatter2DDensity;
	private final PlotViewPanel pvContour2D;
	protected DefaultSettingsPanel settingsPanel = new DefaultSettingsPanel();
	private final ViewClass viewClass;

	private boolean shouldDisabledProgressBar = true;
	/**
	 * Supplies the component list that the scatter plot's setup checks its axes against.
	 */
	private final PixelExploreInterface.ComponentSectionPanel componentSectionPanel;
	/**
	 * Not final because it is assigned only after the anonymous scatter panel, which reads it, has
	 * been created.
	 */
	private BreezeLabel reducedLabel;

	public SampleModelPanelStep(BreezeMainPanel mainpanel, Analyse analyse, PPClass ppc) {
		super(mainpanel, false);

		this.viewClass = new ViewClass("Model", "Exclude background and include sample pixels", this, ppc);

		ModelButtonHelper.addTools(this, settingsPanel);

		DefaultSettingsPanel.SectionPanel panelInExclude = settingsPanel.addSection("Include / Exclude");

		componentSectionPanel = new PixelExploreInterface.ComponentSectionPanel(settingsPanel);

		this.pvScatter2DDensity = new PlotViewPanel(mainpanel, "Variance scatter", "Scatter2DDensity",
				"model") {
			@Override
			public void postSetup(BreezeProgressManager pm, AbstractPlotLayout visualization) {
				super.postSetup(pm, visualization);
				// The matrix's K sets marker size and hand selection. For example, 800 samples
				// give fixed size 4.0 with hand selection on, while 5000 give size 2.0 with it
				// off.
				int nbrOfSamples = ((ModelMatrix) visualization.getPlotInit().getDataTreeInterface()).getK();
				if (nbrOfSamples < 1000) {
					visualization.setSize(new Object[] { "fixed", 4.0 });
					visualization.getMainWindow().supportHandSelectionFeature = true;
				} else {
					visualization.setSize(new Object[] { "fixed", 2.0 });
					visualization.getMainWindow().supportHandSelectionFeature = false;
				}
				GroupExplorePanel.checkAxis(visualization, componentSectionPanel.updateComponents());

				// A factor above 1 shows a notice such as "Reduced by factor 4"; a factor of 1 or
				// less hides the label again.
				int reduce = visualization.getPlotInit().getReduce();
				if (reduce > 1) {
					reducedLabel.setText("Reduced by factor " + reduce);
					reducedLabel.setVisible(true);
				} else {
					reducedLabel.setVisible(false);
				}
			}

			@Override
			public void addCustomMenuItems(AbstractPlotLayout visualization, BreezeContextMenu breezemenu) {
				// Include/exclude entries for this scatter plot go in before the default menu
				// items.
				PixelExploreInterface.addIncludeExcludeToMenu(this, breezemenu);
				super.addCustomMenuItems(visualization, breezemenu);
			}
		};
		this.pvScatter2DDensity.setName("densityplot");

		// Needs the scatter panel already built, since that panel is what the component section is
		// bound to.
		this.componentSectionPanel.initiate(mainpanel, pvScatter2DDensity);

		final PixelExploreInterface.SpectralPlotViewPanel pvPlotViewPanelSpectral = new PixelExploreInterface.SpectralPlotViewPanel(
				mainpanel, null);
		pvPlotViewPanelSpectral.setTitle(
				PixelExplorePanel.getSpectralTitle(analyse.getRecordGroupHolder().getFirstMeasurementWithData()));

		addViewPanel(pvPlotViewPanelSpectral, 0, 1, 1, 1);
		addViewPanel(pvScatter2DDensity, 0, 0, 1, 1);

		TabViewContainer tabViewContainer = new TabViewContainer(mainpanel);
		// The contour panel is assigned inline here because the include, include-only, exclude and
		// reset buttons below take it as their target.
		tabViewContainer.addTab(this.pvContour2D = new Contour2DPanel(mainpanel, pvScatter2DDensity));

		tabViewContainer.addTab(new PixelExploreInterface.ImagePlotViewPanel(mainpanel, analyse.getWorkflow(),
				3, pvScatter2DDensity));
		addViewPanel(tabViewContainer, 1, 0, 1, 2);
		// Opens the tab container on its first tab, the contour image.
		tabViewContainer.setSelectedTab(0, 0);

		// Include and exclude act on the contour panel, while the Select section below acts on the
		// scatter plot.
		panelInExclude.addComponent(ModelButtonHelper.createIncludeButton(mainpanel, pvContour2D));
		panelInExclude.addComponent(ModelButtonHelper.createIncludeOnlyButton(mainpanel, pvContour2D));
		panelInExclude.addComponentLast(ModelButtonHelper.createExcludeButton(mainpanel, pvContour2D));

		DefaultSettingsPanel.SectionPanel panelSelect = settingsPanel.addSection("Select");
		panelSelect.addComponent(ModelButtonHelper.createSelectByDensityButton(mainpanel, pvScatter2DDensity));
		panelSelect.addComponentLast(ModelButtonHelper.createSelectBorderButton(mainpanel, pvScatter2DDensity, true));

		DefaultSettingsPanel.SectionPanel panelOther = settingsPanel.addSection("Other");

		// The reset button needs no extra action after resetting
		panelOther.addComponentLast(
				ModelButtonHelper.createResetButton(mainpanel, pvContour2D, new Runnable() {
					@Override
					public void run() {
					}
				}));
		
		// Stays hidden until the scatter plot's setup reports a reduction factor above 1.
		this.reducedLabel = new BreezeLabel("", false, 12);
		panelOther.addComponentVertical(this.reducedLabel);
		reducedLabel.setIcon(ImageHelper.getResourceIcon("information"));
		reducedLabel.setVisible(false);
		reducedLabel.setFontSize(12);
		
		// The Help section and its instruction dialog exist only when the help feature is switched
		// on.
		if (BreezeFrame.isHelpFeature()) {
			DefaultSettingsPanel.SectionPanel panel = settingsPanel.addSection("Information");
			panel.addComponentLast(EntryMainHelper.createButton("Help", "help", () -> BreezeOptionDialog.showDialog(getFrame(),
					AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig().setColor(mainpanel.getPageColor())
							.setTitle("Help").setText("1. Select sample pixels or scatter or contour plot\n\n"
									+ "2. Press \"Include\" or \"Exclude\" button to update model"))));
		}

	}

	@Override
	public void showEntry(Object userData, Object variable) {
		super.showEntry(userData, variable);
		// Starts true and is cleared on the first showEntry call, so later calls leave it false.
		if (this.shouldDisabledProgressBar) {
			this.shouldDisabledProgressBar = false;
		}
	}

	@Override
	public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel entrySettingsPanel) {
		return this.settingsPanel;
	}

	@Override
	public boolean showRightSettingsPanel() {
		return true;
	}

	/**
	 * Entering the step needs no preparation; all views are built in the constructor.
	 */
	@Override
	public void enterStep() {
	}

	@Override
	public WizardStep.LeaveResult leaveStep(WizardStep.WizardControlCallback callback, boolean forward) {
		// Only a forward move with no excluded pixel prompts; going back, or forward with at least
		// one exclusion, returns Ok at once.
		if (forward && !hasExclusion()) {
			BreezeOptionDialog.showDialog(getFrame(),
					AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setColor(mainpanel.getPageColor())
							.setTitle("No pixel excluded?")
							.setText("The sample model should only contain sample pixels and "
									+ "background pixels must be manually excluded.\n\n"
									+ "Press \"Cancel\"\n"
									+ "Select sample pixels and press \"Include Only\" or "
									+ "select background pixels and press \"Exclude\".\n\n"
									+ "Press \"OK\" to continue without any excluded pixels")
							.setActionListener((event) -> {
								// Pressing OK in the confirmation dialog completes the leave
								// through the wizard callback.
								callback.leaveWithControl();
							}));
			// Control means the step does not leave now; the leave happens only if the dialog's
			// listener calls the callback.
			return WizardStep.LeaveResult.Control;
		} else {
			return WizardStep.LeaveResult.Ok;
		}

	}

	private boolean hasExclusion() {
		try {
			// Reads the primary observation column of type 4 from the contour plot's data set as
			// booleans, where a false value marks an excluded observation.
			InnerColumnBoolean incChm = (InnerColumnBoolean) ((AbstractAxisPlot) pvContour2D.getVisualization().getMainWindow())
					.getDataSet().getObsDataInfo().getPrimaryColumnByType(4);
			// Stops at the first false value; an empty column falls through and reports no
			// exclusion.
			for (int k = 0, len = incChm.getSize(); k < len; k++) {
				if (!incChm.getValueBool(k)) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			Logg.error("Error getting exclusion", e);
			return false;
		}
	}

	@Override
	public ViewClass getViewClass() {
		return this.viewClass;
	}

	/**
	 * Max variance image plot that forwards include/exclude menu actions to the reference plot.
	 */
	private static class Contour2DPanel extends PlotViewPanel {
		private final PlotViewPanel referencePlot;
		private static final String maxVarianceImageTitle = "Max variance image";

		public Contour2DPanel(PPEntryMainInterface ppemi, PlotViewPanel referencePlot) {
			super(ppemi, Contour2DPanel.maxVarianceImageTitle, "Contour2D",
					new String[] { "model_ObsDMXpred", "model" });
			setName("explorecontour2d");
			this.referencePlot = referencePlot;
		}

		@Override
		public void plotSetup(AbstractPlotLayout visualization) {
			super.plotSetup(visualization);
			Properties prop = new Properties();
			// Amplitude on layer 2.0 is drawn in a gray scheme. In dark mode the scheme is
			// reversed.
			prop.put("colorscheme", "gray");
			if (BreezeTheme.getInstance().isDarkMode()) {
				prop.put("reverse", "true");
			}
			visualization.getLayer(2.0).setColor(new Object[] { "amplitude", prop });
		}

		@Override
		public void postSetup(BreezeProgressManager pm, AbstractPlotLayout visualization) {
			// The axis index from layer 1.0's settings box 9 is zero-based, so index 0 produces
			// the title "Max variance image (Component  1)".
			int index = visualization.getLayer(1.0).getSettingsBox((byte) 9)
					.getAxisIndex();
			setTitle(Contour2DPanel.maxVarianceImageTitle + " (Component  " + (1 + index) + ")");
		}

		@Override
		protected void changeAxis(boolean saveInUndoList) {
			super.changeAxis(saveInUndoList);
			// Re-runs the title update after every axis change so the component number tracks the
			// new axis. A null progress manager is passed, and this class's postSetup does not use
			// it.
			postSetup(null, getVisualization());
		}

		@Override
		public void addCustomMenuItems(AbstractPlotLayout visualization, BreezeContextMenu breezemenu) {
			// Include/exclude entries in this plot's menu target the reference scatter plot, so
			// selections made there drive the model update.
			PixelExploreInterface.addIncludeExcludeToMenu(referencePlot, breezemenu);
			super.addCustomMenuItems(visualization, breezemenu);
		}

	}
}
