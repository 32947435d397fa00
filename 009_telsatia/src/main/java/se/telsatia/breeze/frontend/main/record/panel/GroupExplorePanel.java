/*
 * Shows a workflow or group as linked plots. For X-ray workflows it shows a curve-separation
 * scatter view, and for all others a spectral plot and a 2D scatter plot; showEntry switches
 * between the two layouts on every call. The left preview panel and the right plot settings panel
 * serve whichever layout is visible, and the settings panel is told which plot to drive. Toolbar
 * buttons and the scatter plot's context menu read the entry stored in entrydata when they are
 * triggered, so they act on whatever showEntry last stored. The context menu writes a factor value
 * into each selected sample and saves the measurements that changed.
 */
package se.telsatia.breeze.frontend.main.record.panel;

import java.awt.event.ActionEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.ThingWithName;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.common.realtime.unmixing.SelectMembersPanel;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.EvinceHelper;
import se.telsatia.breeze.evince.datasource.MeasurementDataSource;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntrySettingsPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.SegmentationPanel;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.common.view.preview.InteractionPreviewPanel;
import se.telsatia.breeze.frontend.common.view.visualization.PlotSettingsPanel;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExploreInterface;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExplorePanel;
import se.telsatia.breeze.frontend.wizard.model.panel.CurveSeparationPanelStep;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.plot.PlotPopupMenu;
import se.telsatia.map.plot.axisplot.plot2D.quickspectral.QuickSpectral;
import se.telsatia.map.plot.axisplot.plot2D.quickspectral.QuickSpectralLayer;
import se.telsatia.map.plot.axisplot.windows.LegendWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;
import se.telsatia.map.register.RegInfo;

public class GroupExplorePanel extends ViewContainer implements PixelExploreInterface {
	/**
	 * Visible only when the shown workflow is X-ray data; the spectral and scatter plots are
	 * hidden in that case.
	 */
	private final CurveSeparationPanelStep.CurveSeparationScatterPlots xRayPanel;
	private final PlotViewPanel spectralPlot;
	private final PlotViewPanel viewPanel;
	/**
	 * Entry last passed to showEntry, replaced only when a different object arrives; it is null
	 * before the first showEntry, and the buttons and context menu read it at the moment they
	 * fire.
	 */
	private ThingWithName entrydata;
	private final InteractionPreviewPanel previewPanel;
	private final PlotSettingsPanel plotSettingsPanel;
	private final PixelExploreInterface.ComponentSectionPanel componentSectionPanel;
	private SegmentationPanel segmentationPanel;
	/**
	 * First measurement with data of the shown workflow; left unchanged when showEntry gets an
	 * entry without a workflow.
	 */
	private Measurement measurement;

	public GroupExplorePanel(BreezeProgress bp, EntryMainPanel panel, Workflow workflow) {
		super(panel, false);

		// Add XRay panel
		xRayPanel = new CurveSeparationPanelStep.CurveSeparationScatterPlots(panel, true);
		addViewPanel(xRayPanel, 0, 0, 1, 2);

		// Add Spectral plot
		spectralPlot = new SpectralPlotViewPanel(panel, this);
		addViewPanel(spectralPlot, 0, 0, 1, 1, null, 1, 1);

		// Add PCA plot
		viewPanel = new PlotViewPanel(panel, "Explore Measurements", "Scatter2D", "model") {
			@Override
			public void plotSetup(AbstractPlotLayout layout) {
				super.plotSetup(layout);

				LegendWindow win = layout.addLegend("color", "right", new Properties());
				win.setRelativeSize(0.1, 0.6);
				win.setRelativePosition(0.85, 0.2);
				layout.getLayer(1).setLayerName("Samples");
			}

			@Override
			public void postSetup(BreezeProgressManager bp, AbstractPlotLayout layout) {
				super.postSetup(bp, layout);

				// The returned component count lets checkAxis separate X and Y when both end up on
				// the same component after a refresh.
				int maxInScores = componentSectionPanel.updateComponents();
				GroupExplorePanel.checkAxis(layout, maxInScores);
			}

			@Override
			public void addCustomMenuItems(AbstractPlotLayout layout, BreezeContextMenu popup) {
				// Include/exclude items come first, then the default plot items, then an editor
				// for the selected factor.
				PixelExploreInterface.addIncludeExcludeToMenu(this, popup);

				super.addCustomMenuItems(layout, popup);

				Factor selected = plotSettingsPanel.getSelectedFactor();
				// Without a shown entry or a selected factor there is nothing to edit, so only the
				// standard items appear.
				if (entrydata == null || selected == null)
					return;

				BreezeLabel label = new BreezeLabel(selected.toString());
				popup.addComponent(label);
				// Property factors take a free number; every other factor is treated as a
				// CategoryFactor and offers its classes plus a field for a new class name.
				if (selected instanceof PropertyFactor) {
					BreezeTextField property = new BreezeTextField();
					property.setText("");
					property.setNumberField(true);
					// A focus-loss event closes the menu without writing, so only an explicit
					// change stores the typed number.
					property.addChangeListener(
							someEvent -> onInputChange(popup, layout, selected, someEvent, someEvent.isFocusLost()));
					property.requestFocus();
					popup.addComponent(property);
				} else {
					CategoryFactor cf = (CategoryFactor) selected;
					BreezeComboBox comboBox = new BreezeComboBox(false);
					comboBox.setModel(new DefaultComboBoxModel<>(cf.getClasses().toArray()));
					comboBox.setRenderer(new SelectMembersPanel.CatClassListCellRenderer());
					// A combo selection always passes focusLost as false, so picking a class
					// writes it at once and closes the menu.
					comboBox.addActionListener(someEvent -> onInputChange(popup, layout, selected, someEvent, false));
					comboBox.requestFocus();
					popup.addComponent(comboBox);

					BreezeTextField customValue = new BreezeTextField();
					// Placeholder text; this field follows the same focus-loss rule as the number
					// field above.
					customValue.setText("New class");
					customValue.addChangeListener(someEvent -> onInputChange(popup, layout, selected, someEvent,
							someEvent.isFocusLost()));
					popup.addComponent(customValue);
				}
			}

		};

		viewPanel.setName("exploreplot");
		viewPanel.addComponent(EntryMainHelper.createOpenMeasurementFromPlotButton(mainpanel, viewPanel));
		addViewPanel(viewPanel, 0, 1, 1, 1, null, 1, 2);

		// Add preview panel
		previewPanel = new InteractionPreviewPanel(workflow);
		this.setLeftSettingsPanel(previewPanel);

		// Plot settings panel
		plotSettingsPanel = new PlotSettingsPanel(this, viewPanel, previewPanel, true);
		componentSectionPanel = plotSettingsPanel.getComponentSectionPanel();

		// Add statistics button
		componentSectionPanel.addComponent(EntryMainHelper.createButton("Statistics", "explore/stacked_line_chart",
				() -> BreezeOptionDialog.showDialog(mainpanel.getFrame(),
						AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig().setColor(panel.getPageColor()).setTitle("Statistics")
								.setCustomPanel(new ViewPanelCustomPanel(new PixelExploreInterface.ModelSectionPanel.PcaModelStatisticsViewContainer(mainpanel, "model_p"), entrydata, 0.85)))));

		// Save diagram
		viewPanel.addComponent(EntryMainHelper.createButton("Save", "file_save", () -> PlotPopupMenu.showSaveDialog(viewPanel.getVisualization(), entrydata.getName())));

		viewPanel.addSeparator();

		// Model and column buttons appear only on project pages, and sample-model creation also
		// requires RegInfo.isApplicationFeature().
		if (panel.getPageType().equals(BreezeType.Project)) {
			// Add model button
			if (RegInfo.isApplicationFeature()) {
				viewPanel.addComponent(EntryMainHelper.createButton("Add Sample model", "material/tab_new_right",
						() -> MeasurementTableInteraction.addNewSegmentation(panel, Workflow.getWorkflow(entrydata))));
			}
			viewPanel.addComponent(EntryMainHelper.createButton("Add Variable or Id", "material/variable_add",
					() -> MeasurementTableInteraction.addColumn(panel, Workflow.getWorkflow(entrydata))));

			viewPanel.addSeparator();
		}

		// Segmentation panel
		viewPanel.addComponent(segmentationPanel = new SegmentationPanel(BreezeInputFieldHelper.Format.TwoRows, clearCache -> {
			if (clearCache) {
				DataSetCache.clear(entrydata);
			}
			showEntry(entrydata, null);
		}));

		viewPanel.addSeparator();

		// All plots
		viewPanel.addComponent(EntryMainHelper.createButton("More plots", "material/analytics",
				() -> BreezeOptionDialog.showDialog(mainpanel.getFrame(),
						AbstractBreezeDialog.MessageType.NO_BUTTON_OPTION.createConfig().setColor(viewPanel.getMainPanel().getPageColor()).setTitle("Plots")
								.setCustomPanel(new ViewPanelCustomPanel(new GroupPlotPanel(viewPanel.getMainPanel(), entrydata), entrydata, 0.85)))));

		viewPanel.addSeparator();

		// The export button is added only when EvinceHelper reports Evince as available.
		if (EvinceHelper.isEvinceAvailable()) {
			viewPanel.addComponent(EntryMainHelper.createButton("Open in Evince", "Evince_24",
					() -> BreezeProgressDialog.startProgressWithCancel(mainpanel.getFrame(), new ProgressAction() {

						@Override
						public void runAction() {
							// Create file to store project
							File folder = ((Entry) entrydata).getFolder();
							// Exports go to an Export subfolder of the entry's own folder, which
							// requires entrydata to be an Entry.
							File fileFolder = new File(folder, "Export");
							// The name is the sanitized entry name plus a timestamp to the minute,
							// so two exports within the same minute target the same path.
							File evinceFile = new File(fileFolder, FileHelper.createValidFilename(entrydata.getName()) + "_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm").format(new Date()) + ".map");

							// Save plot
							BreezeProgressManager manager = this.getProgressManager();
							// The spectral plot's project is written first and then loaded back
							// from that file; the table and plots below are built on the loaded
							// data set.
							EvinceScriptCommands.save(manager, spectralPlot.getDataSet().getProject_GUI(), evinceFile.getAbsolutePath(), null);

							// Open file
							DataSet evinceDataSet = (DataSet) EvinceScriptCommands.load(this.getProgressManager(), evinceFile.getAbsolutePath());
							EvinceScriptCommands.createTable(manager, "viewdataset", evinceDataSet);

							// Add plots
							DataTreeInterface scoreData = evinceDataSet.getNodeByName("PCAModel");
							// The spectral plot uses the loaded set's first matrix and copies this
							// panel's title, while the score plot uses the node named PCAModel.
							QuickSpectral scoreObject = (QuickSpectral) EvinceScriptCommands.createPlot(manager, "spectral", evinceDataSet.getMatrix(0));
							scoreObject.setTitle(spectralPlot.getTitle());
							EvinceScriptCommands.createPlot(manager, "score2d", scoreData);

							// Save and start
							evinceDataSet.getProject_GUI().save(manager, false, false, true);
							// Evince is started only after the project with the added table and
							// plots has been saved.
							EvinceHelper.startEvinceWithProject(evinceFile);
						}

					}, "Opening Evince")));
		}

	}

	/**
	 * Writes the event source's toString as the new value unless the event came from focus loss;
	 * the menu closes in both cases.
	 */
	public void onInputChange(BreezeContextMenu menu, AbstractPlotLayout layout, Factor factor, ActionEvent someEvent, boolean focusLost) {
		if (!focusLost)
			setSampleValue(layout, factor, someEvent.getSource().toString());
		menu.close(false, null);
	}

	private void setSampleValue(AbstractPlotLayout layout, Factor factor, Object value) {
		// Samples are looked up by selection index, so the plot's rows must line up one-to-one
		// with the data source's samples.
		MeasurementDataSource ds = (MeasurementDataSource) layout.getPlotInit().getMatrix(0).getCase().getDataSource();

		// Collect samples
		Set<Measurement> changedMeasurements = new HashSet<>();
		InteractionArray selectionArray = (InteractionArray) layout.get("selection");
		// Scans only the span between the first and last set selection bits, and each selected
		// sample gets the value as a string.
		for (int i = selectionArray.getFirstSet(); i <= selectionArray.getLastSet(); i++) {
			if (selectionArray.get(i)) {
				Sample selectedSample = ds.getSampleAt(i);
				selectedSample.setSampleVariableOrIdentifier(factor, value.toString());
				// Measurements are collected in a set so each is saved once, even when several of
				// its samples changed.
				changedMeasurements.add(selectedSample.measurement());
			}
		}

		// Set sample values
		Workflow workflow = null;
		for (Measurement measurement : changedMeasurements) {
			// Only the workflow of the first changed measurement is saved, once, before the
			// measurements themselves.
			if (workflow == null) {
				workflow = measurement.getWorkflow();
				workflow.save();
			}
			measurement.save();
		}
		// The page is marked dirty even when no sample was selected and nothing was saved.
		mainpanel.setDirty(true);
	}

	@Override
	public void showEntry(Object entry, Object tag) {
		// An entry without a workflow counts as non-X-ray and gets the spectral and scatter plots.
		Workflow workflow = Workflow.getWorkflow(entry);
		boolean xRay = workflow != null && workflow.isXrayData();

		// Set visibility of plot panels according to workflow type
		xRayPanel.setVisible(xRay);
		if (xRay) {
			xRayPanel.updateTabs(workflow);
		}
		spectralPlot.setVisible(!xRay);
		viewPanel.setVisible(!xRay);

		// Init container
		super.showEntry(entry, tag);
		// The settings panel is pointed at the X-ray plot or the scatter plot to match the layout
		// chosen above.
		if (plotSettingsPanel != null) {
			plotSettingsPanel.setData((Entry) entry, xRay, xRay ? xRayPanel.getPlot() : viewPanel);
		}

		// Identity comparison: re-showing the same object, as the segmentation callback does,
		// keeps the preview selection and the spectral averages.
		boolean newEntry = entry != entrydata;
		if (newEntry) {
			previewPanel.enableInteraction(mainpanel);
			entrydata = (ThingWithName) entry;
			previewPanel.clearSelection("No selection");
		}

		// Update spectral title
		if (workflow != null) {
			measurement = workflow.getFirstMeasurementWithData();
			spectralPlot.setTitle(PixelExplorePanel.getSpectralTitleCheckFiltered(measurement,
					PixelExploreInterface.PretreatmentSectionPanel.PretreatmentSource.GroupExplore));
		}

		// Update tables
		segmentationPanel.updateSegmentations(workflow);

		AbstractPlotLayout spectralPlotVisualization = spectralPlot.getVisualization();
		if (spectralPlotVisualization != null) {
			// The average list on layer 1 is cleared, and the call is told whether the entry
			// changed.
			QuickSpectralLayer layer = (QuickSpectralLayer) spectralPlotVisualization.getLayer(1);
			layer.clearAverageList(newEntry);
		}

		// Deferred until content is ready, then the visible plot selects its first row if nothing
		// is selected.
		onContentReady(() -> (xRay ? xRayPanel.getPlot() : spectralPlot).selectFirstRowIfNoSelection());
	}

	@Override
	public Measurement getMeasurement() {
		// Null until an entry with a workflow has been shown.
		return measurement;
	}

	@Override
	public List<RtModule> getTransformationModules() {
		return plotSettingsPanel.getTransformationModules();
	}

	@Override
	public boolean showLeftSettingsPanel() {
		return true;
	}

	@Override
	public EntrySettingsPanel.SettingsComponent getRightSettingsPanel(EntrySettingsPanel entrySettingsPanel) {
		return plotSettingsPanel;
	}

	@Override
	public boolean showRightSettingsPanel() {
		return true;
	}

	/**
	 * Example: with maxInScores 5 and both selectors on the same item, X is set to 4 and Y to 5;
	 * below 2 nothing changes because there is no second component to move to.
	 */
	public static void checkAxis(AbstractPlotLayout layout, int maxInScores) {
		if (maxInScores >= 2) {
			// If X and Y show the same component, move them to the last two components
			ComboItem xComboItem = (ComboItem) layout.getSettingBoxSelectedItem((byte) 0);
			ComboItem yComboItem = (ComboItem) layout.getSettingBoxSelectedItem((byte) 1);
			if (xComboItem.getIndex() == yComboItem.getIndex()) {
				layout.setDataRange("x", "value", (double) (maxInScores - 1));
				layout.setDataRange("y", "value", (double) maxInScores);
			}
		}
	}

}
