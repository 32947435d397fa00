/*
 * Groups the Swing panels and settings sections used when exploring the pixels of a measurement.
 * Two static helpers add include/exclude context-menu entries and a background-layer toggle. Two
 * abstract accessors supply a measurement and transformation modules to the spectral view. The
 * nested plot panels configure their layouts in plotSetup, then in postSetup, once data is
 * present. The panel with samples moves selections between plots and the sample table, while the
 * section helpers store the user's choices in the Workflow and save it.
 */
package se.telsatia.breeze.frontend.main.record.measurement.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

import lombok.Getter;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor.AdditionalFactorNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.realtime.segmentation.SegmentationMatrix;
import se.telsatia.breeze.common.realtime.unmixing.GaussianResampler;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.breeze.common.realtime.unmixing.SelectMembersPanel;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.image.RtObjectIdentificationHelper;
import se.telsatia.breeze.common.util.image.RtPixel2D;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.entry.analyse.model.CommonModelSettings;
import se.telsatia.breeze.entry.analyse.model.Model.Transformation;
import se.telsatia.breeze.entry.analyse.model.ModelProperties.TransformationProperties;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SampleHelper;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.DataTemplatesHelper;
import se.telsatia.breeze.evince.matrix.FrameMatrix;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.entry.EntryMeasurementPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel;
import se.telsatia.breeze.frontend.common.pp.DefaultSettingsPanel.SectionPanel;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.frontend.common.swing.DeleteCatClassInputField;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog.MessageType;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.common.view.preview.VisualisationToolbar;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.breeze.frontend.main.play.edit.custompanels.EditTransformationPanel;
import se.telsatia.breeze.frontend.wizard.model.panel.ModelButtonHelper;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.main.Plot_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.plot2D.quickspectral.FloatWindowQuickSpectral;
import se.telsatia.map.plot.axisplot.plot2D.quickspectral.QuickSpectralLayer;
import se.telsatia.map.plot.axisplot.plot2D.quickspectral.QuickSpectralLayer.AverageSpectra;
import se.telsatia.map.plot.axisplot.plot2D.serie.histogram.bucket.BucketDataClass;
import se.telsatia.map.plot.axisplot.settings.Color.ColorAdvanceFrame;
import se.telsatia.map.plot.axisplot.windows.LegendWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;
import se.telsatia.map.register.RegInfo;

/**
 * Shared views and settings panels used during pixel exploration.
 */
public interface PixelExploreInterface {

	/**
	 * Adds three entries that each call ModelButtonHelper.setTrainTestScatter on the given plot
	 * and its main panel, with flags (true, false) for Include, (true, true) for Include Only and
	 * (false, false) for Exclude. The closing separator keeps them apart from items the caller
	 * adds afterwards. The image and contour panels below pass their referencePlot, so the change
	 * applies to that plot and not to the plot that was clicked.
	 */
	static void addIncludeExcludeToMenu(PlotViewPanel plot, BreezeContextMenu menu) {

		menu.addButtonCloseClick("Include", () -> {
			ModelButtonHelper.setTrainTestScatter(plot.getMainPanel(), plot, true, false);
		});

		menu.addButtonCloseClick("Include Only", () -> {
			ModelButtonHelper.setTrainTestScatter(plot.getMainPanel(), plot, true, true);
		});

		menu.addButtonCloseClick("Exclude", () -> {
			ModelButtonHelper.setTrainTestScatter(plot.getMainPanel(), plot, false, false);
		});

		menu.addSeparator();
	}

	/**
	 * Add layer button to a plot view panel
	 */
	private static void addLayerButton(PlotViewPanel panel, AbstractPlotLayout layout) {
		// The toggle starts selected. On each change it shows or hides the layer whose key equals
		// the main window's current layer count, then repaints. If the main window is not an
		// AbstractAxisPlot, the toggle does nothing.
		BreezeToggleButton button = VisualisationToolbar.createButton("", "material/layers",
				"Show background layer", true, b -> {
					if (layout.getMainWindow() instanceof AbstractAxisPlot) {
						AbstractAxisPlot mainWindow = (AbstractAxisPlot) layout.getMainWindow();
						mainWindow.getLayer((double) mainWindow.getLayerCount()).setLayerVisible(b);
						mainWindow.contentPaint((byte) 7);
					}
				});
		button.setPreferredSize(new Dimension(20, 20));
		panel.addToolbarComponent(button);
	}

	/**
	 * SpectralPlotViewPanel offers "Import spectrum" only when this returns a non-null
	 * measurement, because it needs that measurement's workflow.
	 */
	Measurement getMeasurement();

	/**
	 * ReferenceAverageSpectra reads this on every update, so imported spectra are transformed with
	 * whatever modules are current at that moment.
	 */
	List<RtModule> getTransformationModules();

	/**
	 * Adds three actions that link a plot selection to the sample table: selected pixels become
	 * samples, pixels of table-selected samples become selected, and table rows whose sample
	 * outline holds a selected pixel become selected. Each action works on the selected tab's view
	 * panel, cast to PlotViewPanel.
	 */
	class PixelExploreWithSamplesPanel extends PixelExplorePanel {

		private final BreezeButton addSampleButton, selectFromSamplesButton, selectFromPixelsButton;
		private final BreezeCheckBox showDescriptorCheckBox = new BreezeCheckBox("Show descriptors", false);

		public PixelExploreWithSamplesPanel(EntryMainPanel mainPanel, Workflow workflow, PixelExploreType type) {
			super(mainPanel, workflow, type);

			// The Add Sample(s) button exists only when RegInfo.isApplicationFeature() is true.
			// Otherwise the field stays null and addComponent skips it.
			if (RegInfo.isApplicationFeature()) {
				addSampleButton = EntryMainHelper.createButton("Add Sample(s)", "explore/docs_add_on",
						() -> addSampleFromSelection(
								(PlotViewPanel) tabViewContainer.getSelectedTab().getPanel()));
				addSampleButton.setToolTipText("Add Sample(s) in Table from selected pixels");
			} else
				addSampleButton = null;

			selectFromSamplesButton = EntryMainHelper.createButton("Select pixels", "explore/gesture_select", () -> selectFromSamples(
					(PlotViewPanel) tabViewContainer.getSelectedTab().getPanel()));
			selectFromSamplesButton.setToolTipText("Select pixels from selected Sample(s) in Table");

			selectFromPixelsButton = EntryMainHelper.createButton("Go to Sample(s)", "explore/tab_move",
					() -> selectSamplesInTable(
							(PlotViewPanel) tabViewContainer.getSelectedTab().getPanel()));
			selectFromPixelsButton.setToolTipText("Select Sample(s) in Table from selected pixels");

			// Set if the selected descriptor should be shown or not
			showDescriptorCheckBox.setSelected(workflow.getDescriptorExplorePixel());
			// The checkbox starts from the workflow flag. Each toggle writes the flag back, saves
			// the workflow at once and marks the main panel dirty.
			showDescriptorCheckBox.addActionListener(e -> {
				workflow.setDescriptorExplorePixel(showDescriptorCheckBox.isSelected());
				workflow.save();
				mainpanel.setDirty(true);
			});
		}

		/**
		 * The buttons are appended after those of the superclass, and each group is preceded by a
		 * thin separator. The descriptor checkbox appears only when
		 * BreezeFrame.isPixelExploreDescriptors() is true.
		 */
		@Override
		public void addComponent(BreezeMainPanel mainPanel) {
			super.addComponent(mainPanel);

			if (addSampleButton != null) {
				mainPanel.addRightButton(new BreezeSeparator(1));
				mainPanel.addRightButton(addSampleButton);
			}

			mainPanel.addRightButton(new BreezeSeparator(1));
			mainPanel.addRightButton(selectFromSamplesButton);
			mainPanel.addRightButton(selectFromPixelsButton);

			if (BreezeFrame.isPixelExploreDescriptors()) {
				mainPanel.addRightButton(new BreezeSeparator(1));
				mainPanel.addRightButton(showDescriptorCheckBox);
			}
		}

		/**
		 * Where selected pixels gets added to Table as Sample(s)
		 *
		 * @param plotPanel The view panel to select from
		 */
		private void addSampleFromSelection(PlotViewPanel plotPanel) {
			// The selection is read from the visualization's "selection" entry. A null or empty
			// selection leads to the information dialog in the else branch, and nothing is added.
			InteractionArray interactionArray = (InteractionArray) plotPanel.getVisualization().get("selection");
			EntryMainPanel panel = (EntryMainPanel) this.getMainPanel();

			if (interactionArray != null && interactionArray.hasSelection()) {

				FrameMatrix frameMatrix = getFrameMatrix(plotPanel);
				Workflow workflow = measurement.getWorkflow();

				// On confirm, the AddSamplesPanel supplies the segmentation node, the category,
				// whether only included pixels count, and whether to merge.
				BreezeOptionDialog.showDialog(this.getFrame(),
						MessageType.CONFIRM_OPTION.createConfig().setColor(panel.getPageColor()).setTitle("Add sample(s)").setText("")
								.setCustomPanel(
										new AddSamplesPanel(
												workflow))
								.setActionListener(option -> {
									AddSamplesPanel samplePanel = (AddSamplesPanel) option.getBreezeCustomPanel();
									SegmentationNode segNode = samplePanel.getOrCreateSegmentationNode();
									FunctionTreeNode parent = SegmentationNode.getParentNode(segNode);
									// The parent sample is found by the uid of the segmentation
									// node's parent when that parent carries an id. Otherwise
									// getFirstSample receives null.
									Sample segmentationParent = measurement.getFirstSample(parent instanceof FunctionTreeNodeWithId ? ((FunctionTreeNodeWithId) parent).getUid() : null);

									// The work runs in a cancellable progress dialog. An exception
									// from runAction, such as the InformationMessageException for
									// an empty area list, stops the action before the measurement
									// is saved.
									BreezeProgressDialog.startProgressWithCancel(
											this.getFrame(),
											new ProgressAction() {
												@Override
												public void runAction() throws Exception {

													// The frame's reduction factor is read before the
													// work starts and is passed unchanged to
													// SampleHelper together with the areas found in the
													// reduced frame.
													int reduce = frameMatrix.getReduce();

													// Create Segmentation Matrix from the pixels in
													// the Scatter/Image plot
													SegmentationMatrix matrix = createBinaryMatrix(
															frameMatrix, interactionArray,
															samplePanel.addOnlyIncuded());

													// Translate the SegmentationMatrix to pixel
													// locations
													RtObjectIdentificationHelper.RtIdentifiedObjectList areas = SampleHelper
															.getAreas(matrix, false);

													// Check that the list isn't empty
													if (areas.isEmpty())
														throw new ErrorHandler.InformationMessageException(
																"No included pixels in the selected area");

													CatClass cc = samplePanel.getCatClass();
													// merge() picks SampleHelper.addSample; otherwise
													// addSamples is used. Both receive the same
													// measurement, parent, category, node, reduce and
													// area list.
													if (samplePanel.merge()) {
														SampleHelper.addSample(
																measurement,
																segmentationParent, cc, segNode,
																reduce, areas.getList());
													} else {
														SampleHelper.addSamples(
																measurement,
																segmentationParent, cc, segNode,
																reduce, areas.getList());
													}

													// Saving comes before ApplyChanges.applyChanges,
													// which runs on this dialog's progress manager. The
													// UI is updated only after both have returned.
													measurement.save();
													ApplyChanges.applyChanges(getProgressManager(),
															measurement);
													// The Swing changes are queued on the event thread,
													// so clearing the selection, switching to Table and
													// marking dirty happen after the work, whichever
													// thread runs runAction.
													SwingUtilities.invokeLater(() -> {
														clearSelection();
														panel.selectTab("Table");
														panel.setDirty(true);
													});

												}},
											"Create sample(s)");

								}));
			} else {
				BreezeOptionDialog.showDialog(panel, MessageType.INFORMATION_OPTION.createConfig()
						.setTitle("Manual segmentation").setText(
								"Cannot add sample(s). No selection has been made.\n\nPlease select pixels in scatter or image plot and try again."));
			}
		}

		/**
		 * Where pixels get selected from the chosen Sample(s) in Table
		 *
		 * @param plotPanel The view panel to override
		 */
		private void selectFromSamples(PlotViewPanel plotPanel) {
			// Clear old selection
			plotPanel.getVisualization().select("clear");
			// The old plot selection was cleared just before this, so the plot ends with nothing
			// selected when there is no FrameMatrix.
			BreezeTable table = ((EntryMeasurementPanel) mainpanel).getMeasurementViewPanel().getSampleTablePanel().getTable();

			// Create SegmentationMatrix with included pixels in Table selected Sample(s)
			FrameMatrix frameMatrix = getFrameMatrix(plotPanel);
			if (frameMatrix == null) return;
			int foldN = frameMatrix.getFoldN();
			double reduce = frameMatrix.getReduce();

			// Extract the saved pixel locations from the selected Sample(s)

			ArrayList<Double> indices = new ArrayList<Double>();

			for (Object value : table.getSelectedValues()) {
				Sample sample = (Sample) value;
				RtPixel2D[] objectPixels = sample.getObjectPixels();
				// Each table-selected value is cast to Sample, and each of its object pixels
				// becomes one index: floor(x / reduce) * foldN + floor(y / reduce) + 1. For
				// example, with reduce 2 and foldN 100, pixel (10, 7) gives 5 * 100 + 3 + 1 = 504.
				// When several pixels fall into one reduced cell, the repeated indices are all
				// kept.
				for (RtPixel2D pixel : objectPixels) {
					// Translate to right location in the image
					indices.add(Math.floor(pixel.x / reduce) * foldN + Math.floor(pixel.y / reduce) + 1);
				}
			}

			// Mark all the included pixels with red color in the plot
			plotPanel.getVisualization().select("select", indices.toArray(new Double[0]));
		}

		/**
		 * Where Sample(s) get selected from the chosen pixels in Scatter/Image plot
		 *
		 * @param plotPanel The view panel to select from
		 */
		private void selectSamplesInTable(PlotViewPanel plotPanel) {
			// The table selection is cleared first. A missing or empty plot selection therefore
			// leaves no rows selected and only switches to the Table tab.
			EntryMeasurementPanel measurementPanel = (EntryMeasurementPanel) getMainPanel();
			BreezeTable table = measurementPanel.getMeasurementViewPanel().getSampleTablePanel().getTable();
			ListSelectionModel select = table.getSelectionModel();
			select.clearSelection();

			InteractionArray interactionArray = (InteractionArray) plotPanel.getVisualization().get("selection");
			if (interactionArray != null && interactionArray.hasSelection()) {
				FrameMatrix frameMatrix = getFrameMatrix(plotPanel);
				// No frame matrix means the plot is not backed by image data; nothing is selected.
				if (frameMatrix == null) return;

				// Create Segmentation Matrix from the pixels in the Scatter/Image plot
				SegmentationMatrix matrix = createBinaryMatrix(frameMatrix, interactionArray, true);
				// Read after createBinaryMatrix; frameMatrix is non-null here.
				int reduce = frameMatrix.getReduce();

				// Check what Sample(s) that should be selected in Table
				for (int row = 0; row < table.getRowCount(); row++) {
					// Column 0 of each row holds a Sample, and its outline path is tested against
					// the matrix cells scaled back up by reduce. For example, with reduce 2, cell
					// y = 3, x = 5 is tested at point (10, 6). A row is added on its own when
					// forEachForwardsContains reports true for a positive cell inside the path, so
					// the selection may have gaps.
					Sample s = (Sample) table.getValueAt(row, 0);

					// Get the GeneralPath for the selected Sample
					Shape path = s.getSamplePath().getOrCreateGeneralPath();
					if (matrix.forEachForwardsContains((value, y, x) -> value > 0 && path.contains(x * reduce, y * reduce)))
						select.addSelectionInterval(row, row);
				}
			}

			// Change tab in EntryMeasurementPanel
			SwingUtilities.invokeLater(() -> measurementPanel.selectTab("Table"));
		}

		/**
		 * Builds a foldN by foldK matrix with 1 at every set index of the interaction array, from
		 * its first to its last set position. When addOnlyIncluded is true, the index must also be
		 * true in the first dataset's primary boolean column. Index i goes to setValue(i % foldN,
		 * i / foldN, 1). For example, with foldN 100, index 504 calls setValue(4, 5, 1). Cells
		 * that are not set keep the value the SegmentationMatrix constructor gave them.
		 */
		private SegmentationMatrix createBinaryMatrix(FrameMatrix matrix, InteractionArray interactionArray, boolean addOnlyIncluded) {
			int vz = matrix.getFoldN();
			int vx = matrix.getFoldK();

			SegmentationMatrix sm = new SegmentationMatrix(vz, vx);

			// The primary column of type 1 is cast to InnerColumnBoolean and read with the same
			// index i as the interaction array, so both follow the same pixel order.
			InnerColumnBoolean primColumn = (InnerColumnBoolean) matrix.getCase().getDsContainer().getFirst().getObsDataInfo().getPrimaryColumnByType(1);

			for (int i = interactionArray.getFirstSet(); i <= interactionArray.getLastSet(); i++) {
				if (interactionArray.get(i) && (!addOnlyIncluded || primColumn.getValueBool(i)))
					sm.setValue(i % vz, i / vz, 1);
			}

			return sm;
		}

		/**
		 * Get the FrameMatrix from the wanted view panel
		 */
		private FrameMatrix getFrameMatrix(PlotViewPanel plotPanel) {

			// Returns null whenever the plot's data tree is not a FrameMatrix. The callers treat
			// that as nothing to do.
			Object tree = plotPanel.getVisualization().getPlotInit().getDataTreeInterface();
			return (tree instanceof FrameMatrix) ? (FrameMatrix) tree : null;
		}

	}

	/**
	 * Adds no behaviour to PixelExplorePanel. It only exposes the constructor that takes a
	 * Measurement directly.
	 */
	class PixelExploreDialogPanel extends PixelExplorePanel {

		public PixelExploreDialogPanel(BreezeMainPanel mainpanel, Workflow workflow, Measurement measurement, PixelExploreType type) {
			super(mainpanel, workflow, measurement, type);
		}

	}

	/**
	 * A spectral plot with a legend panel placed at grid cell (2, 1) beside it, hidden at first
	 * and shown by a toolbar toggle. Each change to pinned, averaged or imported spectra ends with
	 * legendPanel.updateList, so the legend follows the layer's lists.
	 */
	class SpectralPlotViewPanel extends PlotViewPanel {

		private final SpectrumLegendPanel legendPanel;
		private final PixelExploreInterface explorePanel;
		/**
		 * Static and initially null, so the folder of the last imported file that exists is shared
		 * by every instance.
		 */
		private static File lastFolder;

		public SpectralPlotViewPanel(PPEntryMainInterface mainPanel, PixelExploreInterface explorePanel) {
			super(mainPanel, "Normalised pseudo-absorbance spectrum", "Spectral", "xtraining");
			this.explorePanel = explorePanel;

			GridBagConstraints gc = new GridBagConstraints();

			gc.gridx = 2;
			gc.gridy = 1;
			gc.fill = GridBagConstraints.BOTH;

			add(legendPanel = new SpectrumLegendPanel(this), gc);
			// Showing the legend queues updateList on the event thread, because updateList does
			// nothing while the panel is invisible. Hiding it leaves its rows as they are.
			BreezeToggleButton legend = VisualisationToolbar.createButton("", "legend", "Legend", false, b -> {
				legendPanel.setVisible(b);
				if (b)
					SwingUtilities.invokeLater(legendPanel::updateList);
			});
			legend.setPreferredSize(new Dimension(20, 20));
			addToolbarComponent(legend);
		}

		public void updateLegends() {
			legendPanel.updateList();
		}

		@Override
		public Properties createProperties() {
			// Adds direction=rows to the properties from the superclass. The Loadings plot below
			// does the same.
			Properties properties = super.createProperties();
			properties.put("direction", "rows");
			return properties;
		}

		@Override
		public boolean hasInteraction(boolean activetab) {
			// Always returns true, whatever the value of activetab.
			return true;
		}

		@Override
		public void plotSetup(AbstractPlotLayout layout) {
			super.plotSetup(layout);

			// The casts assume this layout has a FloatWindowQuickSpectral main window and a
			// QuickSpectralLayer at key 1.0. Any other layout throws ClassCastException here.
			FloatWindowQuickSpectral main = (FloatWindowQuickSpectral) layout.getMainWindow();
			main.setShowZeroLines(false);
			main.setSourcePixelExplore(true);

			// Add a average spectrum
			QuickSpectralLayer layer = (QuickSpectralLayer) layout.getLayer(1.0);
			layer.setShowAverageSpectra(true);
			// The layer calls this back whenever its averages change, which keeps the legend rows
			// current without a manual refresh.
			layer.setAverageCallback(legendPanel::updateList);

			// Change line width
			Properties properties = new Properties();
			properties.put("width", "4");
			// Vector lines are drawn with width "4".
			layout.setLine("vector", properties);

			// Change X-axis
			layout.show("tickdenistyX", 0.75);
		}

		@Override
		public void postSetup(BreezeProgressManager progressManager, AbstractPlotLayout layout) {
			super.postSetup(progressManager, layout);
			// The label is switched to the identifier only after the superclass's own postSetup
			// has run.
			layout.setLabel("identifier");
		}

		@Override
		public void addCustomMenuItems(AbstractPlotLayout layout, BreezeContextMenu menu) {
			super.addCustomMenuItems(layout, menu);

			FloatWindowQuickSpectral main = (FloatWindowQuickSpectral) layout.getMainWindow();

			menu.addSeparator();

			menu.addButtonCloseClick("Save spectral data", main::exportSpectra);

			// The menu uses the main window's layer at index 0 as the QuickSpectralLayer that
			// holds the pinned and average lists.
			QuickSpectralLayer layer = (QuickSpectralLayer) main.getLayer(0);

			menu.addButtonCloseClick("Pin spectrum", () -> {
				layer.pinAverages();
				legendPanel.updateList();
			});

			// The import entry exists only when an explore panel is present and returns a
			// measurement. Its workflow is needed to read the reference file and to colour the
			// dialog.
			Measurement measurement = explorePanel != null ? explorePanel.getMeasurement() : null;
			if(measurement != null) {
				menu.addButtonCloseClick("Import spectrum", () -> {
					final jopensaveDialog fc = new jopensaveDialog("Import spectrum", getFrame());
					fc.setPreview(null, true);

					// If no file is preselected, the chooser opens in lastFolder. lastFolder
					// changes only when the chosen file exists.
					if(fc.getSelectedFile() == null)
						fc.setCurrentDirectory(lastFolder);

					MembersSetting.EndMemberFileParameter.addAllSupported(fc);

					if(fc.openshow()) {
						final File file = fc.getSelectedFile();
						if(file.exists())
							lastFolder = file.getParentFile();
						Workflow workflow = measurement.getWorkflow();
						// Reference.read parses the file with the workflow, and SelectMembersPanel
						// lets the user choose. Each included reference is wrapped in a
						// ReferenceAverageSpectra and appended to the pinned list; the plot is
						// then rebuilt and the legend refreshed.
						List<Reference> endMembers = Reference.read(file, workflow);

						BreezeOptionDialog.showDialog(this.getFrame(),
								MessageType.CONFIRM_OPTION.createConfig().setColor(workflow.getType().
										getPageType().getColor()).setTitle("Select spectrum").setText("")
								.setCustomPanel(new SelectMembersPanel(
										this.getFrame(),
										endMembers, null, null))
								.setActionListener(option -> {
									SelectMembersPanel panel = (SelectMembersPanel) option.getBreezeCustomPanel();
									for(Reference p:panel.getIncluded())
										layer.getPinnedList().add(new ReferenceAverageSpectra(p, this, explorePanel, layer));
									main.calculateBuildAndRepaint();
									legendPanel.updateList();
								}));
					}
				});

			}

			// Whether pinned data exists is checked when the menu is built, so this entry only
			// appears when there is something to clear.
			if(layer.hasPinnedData()) {
				menu.addButtonCloseClick("Clear pinned spectrum", () -> {
					layer.clearAverageList(true);
					main.calculateBuildAndRepaint();
					legendPanel.updateList();
				});
			}

			// Toggling closes the menu first. Turning auto rescale on rebuilds the plot at once,
			// while turning it off keeps the current scale.
			BreezeCheckBox scale = new BreezeCheckBox("Auto rescale", main.isAutoRescale(), newState -> {
				menu.close();
				main.setAutoRescale(newState);

				if(newState)
					main.calculateBuildAndRepaint();
			});
			scale.setFontSize(14);
			menu.addComponent(scale);
		}

		@Override
		public JPanel getLegend() {
			return legendPanel;
		}

		/**
		 * An average-spectrum entry whose values come from a file Reference, not from pixels. It
		 * is created with the reference's own length and then resized in update to match the
		 * plot's wavelength axis.
		 */
		private static class ReferenceAverageSpectra extends QuickSpectralLayer.AverageSpectra {
			private final Reference reference;
			private final PlotViewPanel plotViewPanel;
			private final PixelExploreInterface exploreInterface;

			public ReferenceAverageSpectra(Reference reference, PlotViewPanel plotViewPanel,
					PixelExploreInterface exploreInterface, AbstractAxisLayer layer) {
				super(layer, reference.getLength(), 0);
				this.reference = reference;
				this.plotViewPanel = plotViewPanel;
				this.exploreInterface = exploreInterface;
				setColor(reference.getColor());
				setDescription(reference.getName());
				// update() runs in the constructor, so values are filled at once. If the dataset
				// is null or cleaned, the entry keeps the size given to super.
				update();
			}

			/**
			 * Interpolates the reference onto the current dataset's wavelengths with a
			 * GaussianResampler, applies the explore panel's transformation modules to f in place,
			 * and copies each row into the spectrum. For example, a dataset with 200 wavelengths
			 * gives setSize(200) and values 0 to 199.
			 */
			public void update() {
				DataSet ds = plotViewPanel.getDataSet();

				if(ds == null || ds.isCleaned()) {
					return;
				}

				List<RtModule> modules = exploreInterface.getTransformationModules();
				float[] wavelength = DataTemplatesHelper.getWavelength(ds);
				FloatMatrix f = reference.interpolateTo(wavelength, new GaussianResampler());
				setSize(f.getLength());
				Reference.transform(modules, f);
				for(int i = 0; i < f.rows; i++)
					setValue(i, f.get(i));
			}
		}

		/**
		 * Lists pinned spectra, then average spectra, as editable name and colour fields with
		 * delete, plus Up, Down and Pin buttons. selected is the spectrum whose field last gained
		 * focus, and it decides which list Up and Down reorder.
		 */
		public static class SpectrumLegendPanel extends JPanel {

			private final SpectralPlotViewPanel plotPanel;
			@Getter
			private final JPanel mainPanel = new JPanel(new GridBagLayout());
			private Object selected;
			private List<AverageSpectra> pinnedList, averageList;
			/**
			 * plot, pinnedList and averageList are assigned only in updateList. The buttons read
			 * them, so they rely on updateList having run while the panel was visible.
			 */
			private AbstractPlotLayout plot;

			public SpectrumLegendPanel(SpectralPlotViewPanel plotPanel) {
				super(new BorderLayout());
				this.plotPanel = plotPanel;

				setVisible(false);
				// A width of 150 with height 0 fixes the column width and lets the surrounding
				// layout set the height.
				setPreferredSize(new Dimension(150, 0));
				setMinimumSize(new Dimension(150, 0));
				setOpaque(false);

				mainPanel.setBackground(BreezeTheme.getInstance().getPanelBackground());
				BreezeScrollPane scrollPanel = new BreezeScrollPane(mainPanel);
				scrollPanel.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

				add(scrollPanel, BorderLayout.CENTER);

				JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
				buttonPanel.setOpaque(false);

				buttonPanel.add(EntryMainHelper.createButton("Up", "material/arrow_upward", () -> {
					List<AverageSpectra> list = getListForSelected();
					// With nothing selected the index is 0, and a selected spectrum missing from
					// the list gives -1, so nothing moves in either case. For example, index 2
					// swaps with 1. The plot is then redrawn and the legend rebuilt, and the
					// rebuild focuses the moved field again.
					int index = selected != null ? list.indexOf(selected) : 0;

					if(index > 0) {
						swap(list, index, index - 1);
						plot.endUpdate((byte) 7);
						updateList();
					}

				}));
				buttonPanel.add(EntryMainHelper.createButton("Down", "material/arrow_downward", () -> {
					List<AverageSpectra> list = getListForSelected();
					// With nothing selected the index is list.size(), so the bounds check fails.
					// In a list of 3, index 1 swaps with 2, while index 2, the last, stays put.
					int index = selected != null ? list.indexOf(selected) : list.size();

					if(index >= 0 && index < list.size() - 1) {
						swap(list, index, index + 1);
						plot.endUpdate((byte) 7);
						updateList();
					}
				}));
				buttonPanel.add(EntryMainHelper.createButton("Pin", "explore/push_pin", () -> {
					// Pins only when the layer at key 1.0 is a QuickSpectralLayer. After
					// pinAverages only the legend is rebuilt here.
					if(plot.getLayer(1.0) instanceof QuickSpectralLayer) {
						QuickSpectralLayer layer = (QuickSpectralLayer) plot.getLayer(1.0);
						layer.pinAverages();
						updateList();
					}
				}));

				add(buttonPanel, BorderLayout.SOUTH);
			}

			/**
			 * Returns the pinned list if it contains selected; otherwise, including when nothing
			 * is selected, the average list.
			 */
			private List<AverageSpectra> getListForSelected() {

				return pinnedList.contains(selected) ? pinnedList : averageList;
			}

			/**
			 * Exchanges the elements at i and j in the list the layer returned. The callers then
			 * call endUpdate so the plot redraws in the new order.
			 */
			private void swap(List<AverageSpectra> list, final int i, final int j) {
				AverageSpectra s = list.get(j);
				list.set(j, list.get(i));
				list.set(i, s);
			}

			@SuppressWarnings("unchecked")
			public void updateList() {
				// Does nothing while hidden. Otherwise it rebuilds from scratch, placing each
				// header and row at gridy equal to the current component count so they stack in
				// order. For example, 2 pinned and 1 average give a header at 0, rows at 1 and 2,
				// a header at 3 and a row at 4. When nothing was added, including when plot or
				// layer is null, a placeholder label is shown.
				if (isVisible()) {
					mainPanel.removeAll();
					plot = plotPanel.getVisualization();

					GridBagConstraints gc;

					//2D spectral
					if (plot != null) {
						//Get the quick spectral layer
						QuickSpectralLayer layer = (QuickSpectralLayer) plot.getLayer(1.0);
						if (layer != null) {
							//Pinned spectra
							pinnedList = layer.getPinnedList();
							if(!pinnedList.isEmpty()) {
								gc = new GridBagConstraints();
								gc.gridy = mainPanel.getComponentCount();
								gc.insets = new Insets(0, 0, 4, 0);
								gc.anchor = GridBagConstraints.WEST;
								mainPanel.add(new BreezeLabel("Pinned", false, 14), gc);
								addList(pinnedList);
							}

							//Average spectra
							averageList = layer.getAverageList();
							if(!averageList.isEmpty()) {
								gc = new GridBagConstraints();
								gc.gridy = mainPanel.getComponentCount();
								gc.insets = new Insets(0, 0, 4, 0);
								gc.anchor = GridBagConstraints.WEST;
								mainPanel.add(new BreezeLabel("Averages", false, 14), gc);
								addList(averageList);
							}
						}
					}

					if(mainPanel.getComponentCount() == 0) {
						gc = new GridBagConstraints();
						gc.anchor = GridBagConstraints.WEST;
						mainPanel.add(new BreezeLabel("No spectrum selected", false, 14), gc);
					}

					mainPanel.revalidate();
					mainPanel.repaint();
				}
			}

			/**
			 * Each spectrum gets a temporary CatClass with its description and colour so that a
			 * DeleteCatClassInputField can edit it. onChange copies the name and colour back, and
			 * action removes the spectrum from the list; both redraw the plot and rebuild the
			 * legend.
			 */
			private void addList(List<AverageSpectra> list) {
				GridBagConstraints gc;
				for(AverageSpectra spectrum:list) {
					gc = new GridBagConstraints();
					gc.gridy = mainPanel.getComponentCount();
					gc.insets = new Insets(0, 0, 0, 0);
					gc.weightx = 1;
					gc.fill = GridBagConstraints.HORIZONTAL;

					CatClass cat = new CatClass(spectrum.getDescription(), null);
					cat.setColor(spectrum.getColor());

					DeleteCatClassInputField field = new DeleteCatClassInputField(cat, new DeleteCatClassInputField.OnChangeCallback() {

						@Override
						public void onChange(DeleteCatClassInputField field) {
							spectrum.setDescription(cat.getName());
							spectrum.setColor(cat.getColor());
							plot.endUpdate((byte) 7);
							updateList();
						}

						@Override
						public void action() { // Remove
							list.remove(spectrum);
							plot.endUpdate((byte) 7);
							updateList();
						}

					});
					BreezeInputField inputField = field.getLabelField();
					// Plain Tahoma at size 10, with the field's label hidden so only the text box
					// shows.
					inputField.getTextField().getTextField().setFont(new Font("Tahoma", 0, 10));
					inputField.getLabel().setVisible(false);

					// The selected spectrum's field gets focus back after a rebuild. The request
					// is queued because the field has only just been added.
					if(selected == spectrum)
						SwingUtilities.invokeLater(inputField::requestFocusAndSelectAll);

					//Focus Listener
					field.addFocusListener(new FocusAdapter() {

						@Override
						public void focusGained(FocusEvent e) {
							// Gaining focus makes this spectrum the target of Up and Down.
							// selected is only ever replaced, never set back to null.
							selected = spectrum;

						}
					});

					mainPanel.add(field, gc);
				}
			}
		}
	}

	/**
	 * A contour plot of origmatrix and descriptors. The descriptor shown is the entry at index in
	 * the list given to setDescriptors, chosen with setVariable and applied in postSetup.
	 */
	class Descriptor2DPanel extends PlotViewPanel {

		private ArrayList<AdditionalFactorNode> additionalFactorNodes = new ArrayList<>();

		/**
		 * Starts at 0. An index outside the list makes postSetup leave the title and colours
		 * untouched.
		 */
		private int index;

		public Descriptor2DPanel(PPEntryMainInterface mainPanel) {
			super(mainPanel, "Descriptor", "Contour2D", new String[]{"origmatrix", "descriptors"});
		}

		@Override
		public boolean supportChange() {
			return false;
		}

		@Override
		public boolean hasInteraction(boolean activetab) {
			return true;
		}

		@Override
		public void plotSetup(AbstractPlotLayout layout) {
			// Disable mouse interaction for layer (click->show prediction)
			layout.getMainWindow().supportLayerInteraction = false;
			// Gives the layout a gray background suited to the current theme, then adds the
			// background-layer toggle.
			DataTemplatesHelper.setGrayBackground(layout, 2.0, BreezeTheme.getInstance().isDarkMode());
			PixelExploreInterface.addLayerButton(this, layout);
		}

		@Override
		public void postSetup(BreezeProgressManager progressManager, AbstractPlotLayout layout) {
			// Returns early when there is no layer at key 1.0. The data range is keyed by analyse
			// uid + "_" + factor uid; for example, "A" and "F" give "A_F". A classification model
			// at node index 0 colours by prediction category; anything else uses amplitude bounded
			// by the factor's min and max.
			AbstractAxisLayer layer = layout.getLayer(1.0);
			if(layer == null)
				return;

			if(index >= 0 && index < additionalFactorNodes.size()) {

				AdditionalFactorNode afNode = additionalFactorNodes.get(index);
				DescriptorTreeNode node = afNode.node();
				Factor f = afNode.getFactor();

				// Set a header based on the corresponding factor name
				setTitle(f.toString());

				// Scale descriptor matrix based on the min and max value for the whole data set (whole range)
				String rangeId = node.getAnalyseUid() + "_" + f.getUid();
				layer.setDataRange(new Object[]{"range", "matrix", rangeId});

				if(node.getAnalyse().getModelMethod().isClassification() &&
						node.getIndex() == 0) {
					Properties properties = new Properties();
					layer.setColor(new Object[]{ "predictioncategory", f.getUid(), properties });
				}
				else {
					Properties properties = new Properties();
					properties.put("min", RtDataFormat.toString(f.getMin()));
					properties.put("max", RtDataFormat.toString(f.getMax()));
					layer.setColor(new Object[]{ "amplitude", properties });
				}
			}
		}

		/**
		 * Both setters only store values, and nothing is redrawn. The new list and index take
		 * effect at the next postSetup.
		 */
		public void setDescriptors(ArrayList<AdditionalFactorNode> additionalFactorNodes) {
			this.additionalFactorNodes = additionalFactorNodes;
		}

		public void setVariable(int index) {
			this.index = index;
		}
	}

	/**
	 * With bands 3 the plot is a pseudo RGB image built from three xtraining layers; any other
	 * value gives a single band. postSetup derives the colour range from the workflow's histogram
	 * settings and adds a gray layer after the bands.
	 */
	class ImagePlotViewPanel extends PlotViewPanel {

		private final Workflow workflow;
		private final int bands;
		private final PlotViewPanel referencePlot;

		public ImagePlotViewPanel(PPEntryMainInterface mainPanel, Workflow workflow, int bands, PlotViewPanel referencePlot) {
			super(mainPanel, bands == 3 ? "Pseudo RGB image" : "Single band", "Contour2D",
					bands == 3 ? new String[] { "origmatrix", "xtraining", "xtraining", "xtraining"} : new String[] { "origmatrix", "xtraining" });
			this.workflow = workflow;
			this.bands = bands;
			this.referencePlot = referencePlot;
		}

		/**
		 * Has one band and no reference plot, so this panel's menu has no include/exclude entries.
		 */
		public ImagePlotViewPanel(PPEntryMainInterface mainPanel, Workflow workflow, String type) {
			super(mainPanel, "Title", type);
			this.workflow = workflow;
			bands = 1;
			referencePlot = null;
		}

		@Override
		public void plotSetup(AbstractPlotLayout layout) {
			super.plotSetup(layout);

			// Only a single band gets a right-hand "Intensity" colour legend, 15% wide and 80%
			// high, placed at 0.85, 0.1.
			if (bands == 1) {
				LegendWindow legend = layout.addLegend("color", "right", new Properties());
				legend.setRelativeSize(0.15, 0.8);
				legend.setRelativePosition(0.85, 0.1);
				legend.setTitleNoAutoText("Intensity");
				legend.setDescription("");
				legend.syPercent = 0.05;
				legend.shPercent = 0.9;
			}

			PixelExploreInterface.addLayerButton(this, layout);
		}

		@Override
		public void postSetup(BreezeProgressManager manager, AbstractPlotLayout layout) {
			// Nothing is done when the case or its original matrix is missing. For a single band,
			// the ranges are recomputed only when the colour settings of layer 1.0 have auto scale
			// on.
			PlotInit pi = layout.getPlotInit();
			Case plotCase = pi.getMatrix(0).getCase();
			if (plotCase == null || plotCase.getOriginalMatrix() == null)
				return;

			boolean autoScale = true;
			if (bands == 1) {
				AbstractAxisLayer layer = layout.getLayer(1.0);
				ColorAdvanceFrame cf = (ColorAdvanceFrame) layer.getComboBox((byte)3).getAdvanceSettings();
				autoScale = cf.hasAutoScale();
			}
			if (!autoScale)
				return;

			LayerMatrix matrix = (LayerMatrix) plotCase.getOriginalMatrix();

			int[] bandsToShow = matrix.getDefaultBand();
			boolean isRGB = bands == 3;
			// Becomes the string "true" only for RGB on absorbance data. It is passed to every
			// colour and bucket property set below.
			String forceReflectance = String.valueOf(isRGB && layout.isAbsorbanceData());
			// Histogram bucketing is used when it is enabled and the minimum band setting exceeds
			// this panel's band count. For example, a minimum of 4 with RGB (3) buckets, while a
			// minimum of 3 does not. bucketAll computes a range for each band inside the loop.
			boolean buckets = workflow.getImageHistogramEnable() && workflow.getImageHistogramMinBands() > bands;
			boolean bucketAll = (buckets && workflow.getImageHistogramStrechAll());
			boolean stretchNormalize = workflow.getImageHistogramNormalizeMin();
			String range[] = null;
			// Without bucketAll, one range is used for all bands: bucketed from the first shown
			// band, or 0 to the max signal, or none at all.
			if (!bucketAll) {
				MaxSignal maxSignal = workflow.getMaxSignalForVisualizationOrNull(plotCase.getConvertTo());
				if (buckets)
					range = bucket(manager, matrix, forceReflectance, bandsToShow[0]);
				else if (maxSignal != null) {
					range = new String[] {"0", RtDataFormat.toString(maxSignal.value)};
				}
			}

			// Change all layers
			for (int c=0; c<bands; c++) {
				// Layer keys 1.0 to bands hold the bands. For RGB, each channel takes its colour
				// index, name and scheme from Plot_GUI's tables at position c.
				AbstractAxisLayer layer = layout.getLayer(c+1.0);
				PlotInit pim = layer.getPlotInit();
				Properties colorProperties = new Properties();

				// Set color depending on the nr of bands
				if (isRGB) {
					pim.ccolorindex = Plot_GUI.getCsh().getRgbIndex(c);
					layer.setLayerName(Plot_GUI.RGB_NAMES[c]);
					colorProperties.setProperty("colorscheme", Plot_GUI.RGB_NAMES[c]);
				} else {
					layer.setLayerName("Band");
				}

				// Set color properties
				colorProperties.put("forcereflectance", forceReflectance);

				// Stretch if enabled
				if (bucketAll)
					range = bucket(manager, matrix, forceReflectance, bandsToShow[c]);

				// Set max/min values
				if (range != null) {
					// With stretchNormalize off, min is forced to "0" and only the upper bound
					// comes from range.
					colorProperties.put("min", stretchNormalize ? range[0] : "0");
					colorProperties.put("max", range[1]);
				}

				// The colour is set before the data range, which then picks band getBand(layer,
				// bandsToShow[c] + 1) with the same properties.
				layer.setColor(new Object[] { "amplitude", colorProperties });

				// Set band to show
				layer.setDataRange(new Object[] { "range", "matrix", (double) getBand(layer, bandsToShow[c]+1), colorProperties });
			}

			// The layer after the bands, key 4.0 for RGB and 2.0 for a single band, gets a gray
			// amplitude scheme with the same reflectance flag.
			AbstractAxisLayer layer = layout.getLayer(1.0+bands);
			Properties colorProperties = new Properties();
			colorProperties.setProperty("colorscheme", "gray");
			colorProperties.put("forcereflectance", forceReflectance);
			layer.setColor(new Object[] { "amplitude", colorProperties });
		}

		/**
		 * Runs the "bucket" script command on one band with 200 buckets. The percent is the
		 * workflow value times 100, truncated, so 0.5 becomes "50". It returns {min, max} as
		 * strings, in the order postSetup reads them.
		 */
		private String[] bucket(BreezeProgressManager manager, LayerMatrix matrix, String forceReflectance, int band) {
			Properties pro = new Properties();
			pro.put("buckets", "200");
			pro.put("forcereflectance", forceReflectance);
			pro.put("percent", String.valueOf((int) ((double) workflow.getImageHistogramPerctage() * 100)));

			BucketDataClass bdc = (BucketDataClass) EvinceScriptCommands.apply(manager, new Object[] {"bucket", matrix.getMatrixAt(band), pro});
			return new String[] { bdc.get("minvalue",pro).toString(), bdc.get("maxvalue",pro).toString() };
		}

		@Override
		public void addCustomMenuItems(AbstractPlotLayout layout, BreezeContextMenu menu) {
			// Set up interaction buttons for includemode in explore pixel tab
			if(referencePlot != null) {
				PixelExploreInterface.addIncludeExcludeToMenu(this.referencePlot, menu);
			}
			// Set max and Set min exist only for a single band. Each opens an input prefilled with
			// the current bound, passes the new value to setScale on layer 1.0's colour settings
			// while keeping the other bound, and marks the panel dirty to refresh.
			if (bands == 1) {
				menu.addButtonCloseClick("Set max", () -> {
					AbstractAxisLayer layer = layout.getLayer(1.0);
					ColorAdvanceFrame advanceSettings = (ColorAdvanceFrame) layer.getComboBox((byte)3).getAdvanceSettings();

					BreezeOptionDialog.showDialog(this.getFrame(),
							MessageType.INPUT_OPTION.createConfig().setColor(BreezeType.Project.getColor()).setTitle("Set max")
									.setText("Set max value").setInputObject(RtDataFormat.toString(advanceSettings.getMaxScale()))
									.setActionListener(option -> {
										//Change scale advancePanel (Advance Scale Colors)
										advanceSettings.setScale(11, false, advanceSettings.getMinScale(),
												RtDataFormat.toNumberFloat(option.result().toString()));

										//To refresh all layers in the plot
										setDirty(true);
									}));});

				menu.addButtonCloseClick("Set min", () -> {
					AbstractAxisLayer layer = layout.getLayer(1.0);
					ColorAdvanceFrame advanceSettings = (ColorAdvanceFrame) layer.getComboBox((byte)3).getAdvanceSettings();

					BreezeOptionDialog.showDialog(this.getFrame(),
							MessageType.INPUT_OPTION.createConfig().setColor(BreezeType.Project.getColor()).setTitle("Set min")
									.setText("Set min value").setInputObject(RtDataFormat.toString(advanceSettings.getMinScale()))
									.setActionListener(option -> {
										//Change scale advancePanel (Advance Scale Colors)
										advanceSettings.setScale(11, false,
												RtDataFormat.toNumberFloat(option.result().toString()), advanceSettings.getMaxScale());

										//To refresh all layers in the plot
										setDirty(true);
									}));});

				menu.addSeparator();
			}
			// The superclass items are appended after this panel's own.
			super.addCustomMenuItems(layout, menu);
		}

		@Override
		public boolean supportChange() {
			return false;
		}

		@Override
		public boolean hasInteraction(boolean activetab) {
			return true;
		}
	}

	/**
	 * Manages a "Model (PCA)" section in the explore panel's right settings. When the workflow
	 * modelling flag is set it shows Statistics and Remove; otherwise it shows Create. enableModel
	 * stores the flag, saves, rebuilds the section and reloads the entry.
	 */
	class ModelSectionPanel {

		private final BreezeMainPanel mainpanel;
		private final PixelExplorePanel explorePanel;
		private final Workflow workflow;
		private final SectionPanel modelSection;

		public ModelSectionPanel(BreezeMainPanel mainpanel, PixelExplorePanel explorePanel, Workflow workflow) {
			this.mainpanel = mainpanel;
			this.explorePanel = explorePanel;
			this.workflow = workflow;

			// The section is created once here. updateSection refills it on each change.
			modelSection = explorePanel.getRightSettingsPanel(null).addSection("Model (PCA)");
			updateSection();
		}

		private void updateSection() {
			// Clearing first lets repeated calls replace the buttons instead of adding them twice.
			modelSection.clear();

			if(workflow.getModellingExplorePixel()) {
				// The statistics dialog shows a PcaModelStatisticsViewContainer built on "model_p"
				// for the explore panel's measurement.
				modelSection.addComponent(EntryMainHelper.createButton("Statistics", "explore/stacked_line_chart", () -> {
					//Create dialog with the model loadings plot
					BreezeOptionDialog.showDialog(mainpanel.getFrame(),
							MessageType.INFORMATION_OPTION.createConfig().setColor(mainpanel.getPageColor())
									.setTitle("Statistics").setText("").setCustomPanel(new ViewPanelCustomPanel(
											new PcaModelStatisticsViewContainer(mainpanel, "model_p"),
											explorePanel.measurement, 0.85))
									.setActionListener(null));}));

				modelSection.addComponentLast(EntryMainHelper.createButton("Remove", "explore/delete", () -> enableModel(false)));
			} else {
				modelSection.addComponentLast(EntryMainHelper.createButton("Create", "explore/add", () -> enableModel(true)));
			}
			modelSection.revalidate();
			modelSection.repaint();
		}

		private void enableModel(boolean enable) {
			workflow.setModellingExplorePixel(enable);
			workflow.save();
			updateSection();
			explorePanel.reloadEntry(); // Update page
		}

		/**
		 * Holds a single "Loadings" stacked line plot with both settings panels hidden. It
		 * remembers the last data given to showEntry so that setData can show it again.
		 */
		public static class PcaModelStatisticsViewContainer extends ViewContainer {

			private Object entrydata = null;

			public PcaModelStatisticsViewContainer(BreezeMainPanel mainPanel, String decomposedType) {
				super(mainPanel, false);

				//Components plot panel
				PlotViewPanel components = new PlotViewPanel(mainPanel, "Loadings", "LineStacked", decomposedType) {
					@Override
					public boolean hasInteraction(boolean activetab) {
						return true;
					}

					@Override
					public Properties createProperties() {
						Properties properties = super.createProperties();
						properties.put("direction", "rows");
						return properties;
					}

					@Override
					public void postSetup(BreezeProgressManager progressManager, AbstractPlotLayout layout) {
						// Vectors use line width 4 and the hsv scheme, and a colour legend titled
						// "Component" is placed on the right.
						Properties properties = new Properties();
						properties.put("width", "4");
						properties.put("colorscheme", "hsv");

						layout.setColor(new Object[]{ "vector", properties });
						layout.setLine(new Object[]{ "vector", properties });

						//Add legend and position it
						LegendWindow legendWindow = layout.addLegend(new Object[]{ "color", "right",
								new ScriptHelper.ScriptProperties(new ScriptHelper.Property[]{ new ScriptHelper.Property("title", "Component") })});
						legendWindow.setDimension(10.0, 88.8);
						legendWindow.setPosition(100.0, 0.0);
					}

					@Override
					protected boolean supportChange() {
						return false;
					}
				};

				//Add PlotViewPanel to view container
				addViewPanel(components, 0, 0, 1, 1);
			}

			@Override
			public boolean showLeftSettingsPanel(){
				return false;
			}

			@Override
			public boolean showRightSettingsPanel(){
				return false;
			}

			/**
			 * Ignores clear and shows the stored data again with null settings. Before any
			 * showEntry call, that data is null.
			 */
			@Override
			public void setData(boolean clear) {
				super.showEntry(entrydata, null);
			}

			@Override
			public void showEntry(Object data, Object settings) {
				super.showEntry(data, settings);

				entrydata = data;
			}
		}
	}

	/**
	 * Builds a "Pretreatments" section that edits a filter string and a "Model Pretreatments"
	 * section with SNV and Center. source picks the workflow fields: PixelExplore uses the
	 * explore-pixel fields, and every other source uses the general explore fields.
	 */
	class PretreatmentSectionPanel {

		private final EntryMainPanelInterface panel;
		private final SectionPanel transformationsSection, filterSection;

		/**
		 * Set by update and read by the filter-edit callback, so update must run with a workflow
		 * before any filter edit.
		 */
		private Workflow workflow;

		private EditTransformationPanel editTransformationPanel;
		private final TransformationParameter transformationParameter;
		private final PretreatmentSource source;

		public enum PretreatmentSource {
			PixelExplore,
			GroupExplore,
			Other
		}

		public interface OnPreatmentChangedCallback {
			void onChange(Workflow workflow);
		}

		public PretreatmentSectionPanel(EntryMainPanelInterface panel, DefaultSettingsPanel rightSettingsPanel,
				PretreatmentSource source, OnPreatmentChangedCallback callback) {

			this.panel = panel;
			this.source = source;
			transformationParameter = new TransformationParameter();

			// Show filters section
			filterSection = rightSettingsPanel.addSection("Pretreatments");
			// A filter edit writes the parameter string to the field chosen by source, saves the
			// workflow and passes the workflow to callback.
			filterSection.addComponentVertical(editTransformationPanel = new EditTransformationPanel(transformationParameter,
					panel.getFrame(), panel.getPageColor(), (parameter, value, isSecondaryChanged) -> {

						if(source.equals(PretreatmentSource.PixelExplore))
							workflow.setExplorePixelFilter(parameter.getValueStr());
						else
							workflow.setExploreFilter(parameter.getValueStr());

						workflow.save();
						callback.onChange(workflow);
					}, "Select pretreatments", false));

			//Model transformations section
			transformationsSection = rightSettingsPanel.addSection("Model Pretreatments");
			// At first only PixelExplore shows the model section. setVisible can change that
			// later.
			transformationsSection.setVisible(source.equals(PretreatmentSource.PixelExplore));
		}

		public void setVisible(boolean visible) {
			this.transformationsSection.setVisible(visible);
		}

		/**
		 * Stores the workflow and clears the model section; a null workflow leaves it empty. X-ray
		 * data hides the filters and shows a fixed, checked Log. Other data shows the filters
		 * loaded from the workflow, an SNV checkbox from its flag and a fixed, checked Center.
		 */
		public void update(PlotViewPanel scatter, Workflow workflow) {
			this.workflow = workflow;

			transformationsSection.clear();

			if(workflow == null) return;

			//Update filter element to the workflow selected
			if(workflow.isXrayData()) {
				if(this.filterSection != null)
					this.filterSection.setVisible(false);

				BreezeCheckBox log = new BreezeCheckBox("Log", true);
				log.setEnabled(false);
				transformationsSection.addComponentVertical(log);
			}
			else {
				boolean pixel = source.equals(PretreatmentSource.PixelExplore);
				//Filters
				this.filterSection.setVisible(true);
				transformationParameter.setValueStr(pixel ? workflow.getExplorePixelFilter() : workflow.getExploreFilter());
				editTransformationPanel.setParameter(transformationParameter);

				//Transformations
				BreezeCheckBox snv = new BreezeCheckBox("SNV", pixel ? workflow.getModellingExplorePixelSnv() :
					workflow.getModellingExploreSnv());

				//Add listener to checkbox
				snv.addItemListener(i -> {
					// Sets the SNV flag for the source, then, under a progress dialog, updates the
					// SNV transformation on the scatter plot's dataset, applies the changes and
					// marks the panel dirty. A null dataset skips that step.
					if(pixel)
						workflow.setModellingExplorePixelSnv(snv.isSelected());
					else
						workflow.setModellingExploreSnv(snv.isSelected());

					//Add SNV pretreatment to the scatter plot
					BreezeProgressDialog.startProgress(panel.getFrame(), new ProgressAction() {

						@Override
						public void runAction() throws Exception {
							DataSet ds = scatter.getDataSet();
							if(ds != null) {
								CommonModelSettings.updateTransformation(ds,
										new TransformationProperties(Transformation.SNV, snv.isSelected()));

								ds.applyChanges(getProgressManager());
								PretreatmentSectionPanel.this.panel.setDirty(true);

							}
						}}, "Updating", -1);
				});

				transformationsSection.addComponent(snv);

				BreezeCheckBox center = new BreezeCheckBox("Center", true);
				center.setEnabled(false);
				transformationsSection.addComponentLast(center);
			}
		}

		/**
		 * Built from the parameter's current value, as loaded by update or changed by the edit
		 * panel.
		 */
		public List<RtModule> getTransformationModules() {
			return transformationParameter.getTransformationModules(1);
		}
	}

	/**
	 * A "Model components" section with add, remove and set-count buttons bound to a plot or
	 * model. updateComponents reads the model's component count and shows it in the title.
	 */
	class ComponentSectionPanel {

		private final SectionPanel componentSection;
		private static final String title = "Model components";
		/**
		 * When true, the set-count button is added with addComponent so later components can
		 * follow it. Otherwise it is added with addComponentLast.
		 */
		private boolean allowForMoreElementsAfterComponents = false;
		private Object plotOrModel;

		/**
		 * Add it later
		 */
		public ComponentSectionPanel(DefaultSettingsPanel settingsPanel) {
			// Creates an empty section only. initiate must be called later to add the buttons and
			// set plotOrModel.
			componentSection = settingsPanel.addSection(title);
		}

		/**
		 * Add matrix nr of components to the field later by calling updateComponents()
		 */
		public ComponentSectionPanel(DefaultSettingsPanel settingsPanel, EntryMainPanelInterface mainPanel,
				PlotViewPanel view, boolean allowForMoreElementsAfterComponents) {
			// Delegating first creates the section. The flag is then assigned before initiate
			// reads it.
			this(settingsPanel);
			this.allowForMoreElementsAfterComponents = allowForMoreElementsAfterComponents;

			// Get AbstractModel object to extract nr of components
			initiate(mainPanel, view);

		}

		public void initiate(EntryMainPanelInterface mainPanel, Object plot) {
			this.plotOrModel = plot;

			// Add button to add a component/feature
			componentSection.addComponent(ModelButtonHelper.createAddComponentButton(mainPanel, plot));

			// Add button to remove last component
			componentSection.addComponent(ModelButtonHelper.createRemoveComponentButton(mainPanel, plot));

			// Add button to set user defined max number of PCs
			if(allowForMoreElementsAfterComponents)
				componentSection.addComponent(ModelButtonHelper.createSetComponentButton(mainPanel, plot));
			else
				componentSection.addComponentLast(ModelButtonHelper.createSetComponentButton(mainPanel, plot));
		}

		/**
		 * Returns 0 and leaves the title unchanged when there is no model. Otherwise, for example,
		 * 3 components give "Model components (3)".
		 */
		public int updateComponents() {
			int components = 0;

			AbstractModel model = ModelButtonHelper.getModel(plotOrModel);

			if(model != null) {
				components = model.getComponentsInt();
				componentSection.setTitle(title + " (" + components + ")");
			}

			return components;
		}

		public void setVisible(boolean visible) {
			componentSection.setVisible(visible);

		}

		/**
		 * Always appends with addComponentLast.
		 */
		public void addComponent(JComponent component) {
			componentSection.addComponentLast(component);
		}
	}

	/**
	 * A max-variance contour image whose title names the shown component. It adds a gray
	 * background and a layer toggle only when there is more than one layer, and its menu puts
	 * include/exclude for the reference plot first.
	 */
	class Contour2DPanel extends PlotViewPanel {

		public static final String maxVarianceImageTitle = "Max variance image";

		private final String[] explore_layers;
		private final PlotViewPanel referencePlot; //reference from explorePixel tab

		public Contour2DPanel(PPEntryMainInterface mainPanel, String[] layers, PlotViewPanel referencePlot) {
			super(mainPanel, maxVarianceImageTitle, "Contour2D", layers);
			explore_layers = layers;
			this.referencePlot = referencePlot;
			setName("explorecontour2d");
		}

		@Override
		public void plotSetup(AbstractPlotLayout layout) {
			if (explore_layers.length > 1) {
				DataTemplatesHelper.setGrayBackground(layout, 2.0, BreezeTheme.getInstance().isDarkMode());
				PixelExploreInterface.addLayerButton(this, layout);
			}
		}

		@Override
		public void postSetup(BreezeProgressManager manager, AbstractPlotLayout layout) {
			// The axis index from settings box 9 starts at 0, so index 0 gives "Max variance image
			// (Component  1)", with two spaces as written.
			AbstractAxisLayer layer = layout.getLayer(1.0);
			if(layer != null)
				setTitle(maxVarianceImageTitle + " (Component  " + (layer.getSettingsBox((byte)9).getAxisIndex()+1) + ")");
		}

		/**
		 * postSetup is rerun with a null manager, which it does not use, so the title follows the
		 * new component.
		 */
		@Override
		protected void changeAxis(boolean notify) {
			super.changeAxis(notify);

			//To get correct title
			postSetup(null, getVisualization());
		}

		@Override
		public void addCustomMenuItems(AbstractPlotLayout layout, BreezeContextMenu menu) {
			//Add interactionbuttons for includemode in explore pixel tab
			PixelExploreInterface.addIncludeExcludeToMenu(referencePlot, menu);

			// The superclass items follow the include/exclude entries.
			super.addCustomMenuItems(layout, menu);
		}
	}
}
