/*
 * Builds the Swing views of a pixel explorer for spectral image measurements. It covers image
 * plots with one or three bands, a spectrum plot with a legend and pinned spectra, descriptor and
 * max-variance images, and settings sections for components, a PCA model and pretreatments. Pixel
 * selections flow from a plot's "selection" InteractionArray into a binary SegmentationMatrix, and
 * from there into new samples or table selections; samples flow back into plot selections.
 * Settings changes are written to the shared Workflow and saved at once. The two static helpers
 * give image panels the same background toggle and include/exclude menu.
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
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import lombok.Getter;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.frontend.main.play.edit.custompanels.EditTransformationPanel;
import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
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
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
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
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeToggleButton;
import se.telsatia.breeze.frontend.common.swing.DeleteCatClassInputField;
import se.telsatia.breeze.frontend.common.swing.contextmenu.BreezeContextMenu;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.common.view.preview.VisualisationToolbar;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.breeze.frontend.main.play.edit.FunctionParameterCustomInput;
import se.telsatia.breeze.frontend.wizard.model.panel.ModelButtonHelper;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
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
import se.telsatia.map.plot.axisplot.plot2D.serie.histogram.bucket.BucketDataClass;
import se.telsatia.map.plot.axisplot.settings.AbstractPlotSettingsBox;
import se.telsatia.map.plot.axisplot.settings.Color.ColorAdvanceFrame;
import se.telsatia.map.plot.axisplot.windows.FloatMainWindow;
import se.telsatia.map.plot.axisplot.windows.LegendWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;
import se.telsatia.map.register.RegInfo;

/**
 * Types nested in an interface are implicitly public and static, so each panel here is an
 * independent class. The two abstract methods are what SpectralPlotViewPanel and
 * ReferenceAverageSpectra call on their explore panel.
 */
public interface PixelExploreInterface {

	/**
	 * SpectralPlotViewPanel treats a null result as no measurement and then leaves out the "Import
	 * spectrum" menu entry.
	 */
	Measurement getMeasurement();

	/**
	 * ReferenceAverageSpectra.update applies these modules to an imported reference, so it goes
	 * through the same transformation chain as the plotted spectra.
	 */
	List<RtModule> getTransformationModules();

	/**
	 * Adds nothing to the superclass; it only forwards a BreezeMainPanel and an explicit
	 * measurement to the superclass constructor.
	 */
	public class PixelExploreDialogPanel extends PixelExplorePanel {

		public PixelExploreDialogPanel(BreezeMainPanel panel, Workflow workflow, Measurement measurement,
									   PixelExplorePanel.PixelExploreType type) {
			super(panel, workflow, measurement, type);
		}
	}

	/**
	 * Links pixel selections in a plot with the sample table of an EntryMeasurementPanel in both
	 * directions, and creates samples from selected pixels. Each button acts on the panel of the
	 * currently selected tab, cast unchecked to PlotViewPanel, so that tab must hold a plot.
	 */
	public class PixelExploreWithSamplesPanel extends PixelExplorePanel {

		/**
		 * Stays null when the application feature is not registered; addComponent checks for null
		 * before adding it.
		 */
		private final BreezeButton addSampleButton;
		private final BreezeButton selectFromSamplesButton;
		private final BreezeButton selectFromPixelsButton;
		private final BreezeCheckBox showDescriptorCheckBox = new BreezeCheckBox("Show descriptors", false);

		public PixelExploreWithSamplesPanel(EntryMainPanel panel, Workflow workflow,
											PixelExplorePanel.PixelExploreType type) {
			// This constructor takes no measurement; the measurement and mainpanel used below come
			// from the superclass.
			super(panel, workflow, type);
			if (RegInfo.isApplicationFeature()) {
				// The lambdas look up the selected tab when clicked, not when built, so they
				// follow later tab switches.
				addSampleButton = EntryMainHelper.createButton("Add Sample(s)", "explore/docs_add_on",
						() -> addSampleFromSelection((PlotViewPanel) tabViewContainer.getSelectedTab().getPanel()));
				addSampleButton.setToolTipText("Add Sample(s) in Table from selected pixels");
			} else
				addSampleButton = null;
			selectFromSamplesButton = EntryMainHelper.createButton("Select pixels", "explore/gesture_select",
					() -> selectFromSamples((PlotViewPanel) tabViewContainer.getSelectedTab().getPanel()));
			selectFromSamplesButton.setToolTipText("Select pixels from selected Sample(s) in Table");
			selectFromPixelsButton = EntryMainHelper.createButton("Go to Sample(s)", "explore/tab_move",
					() -> selectSamplesInTable((PlotViewPanel) tabViewContainer.getSelectedTab().getPanel()));
			selectFromPixelsButton.setToolTipText("Select Sample(s) in Table from selected pixels");
			showDescriptorCheckBox.setSelected(workflow.getDescriptorExplorePixel());
			// Each toggle writes the flag to the workflow, saves it at once and marks the main
			// panel dirty.
			showDescriptorCheckBox.addActionListener((e) -> {
				workflow.setDescriptorExplorePixel(showDescriptorCheckBox.isSelected());
				workflow.save();
				mainpanel.setDirty(true);
			});
		}

		/**
		 * Superclass buttons are added first, then a separator and this panel's buttons. The
		 * descriptor check box only appears when BreezeFrame.isPixelExploreDescriptors() is true.
		 */
		@Override
		public void addComponent(BreezeMainPanel mainpanel) {
			super.addComponent(mainpanel);
			if (addSampleButton != null) {
				mainpanel.addRightButton(new BreezeSeparator(1));
				mainpanel.addRightButton(addSampleButton);
			}
			mainpanel.addRightButton(new BreezeSeparator(1));
			mainpanel.addRightButton(selectFromSamplesButton);
			mainpanel.addRightButton(selectFromPixelsButton);
			if(BreezeFrame.isPixelExploreDescriptors()) {
				mainpanel.addRightButton(new BreezeSeparator(1));
				mainpanel.addRightButton(showDescriptorCheckBox);
			}
		}

		/**
		 * Without a selection, only shows an information dialog. Otherwise a confirm dialog with
		 * AddSamplesPanel collects the class, segmentation node and options. On confirm, a
		 * cancellable progress task builds a pixel mask, splits it into identified areas, adds the
		 * samples, saves, applies changes, and finally clears the selection and opens the Table
		 * tab.
		 */
		private void addSampleFromSelection(PlotViewPanel pvContour2D) {
			InteractionArray array = (InteractionArray) pvContour2D.getVisualization().get("selection");
			EntryMainPanel mainPanel = (EntryMainPanel) getMainPanel();
			if (array != null && array.hasSelection()) {
				// Taken before the dialog opens, so the task uses the data of the plot that was
				// clicked.
				FrameMatrix frameMatrix = getFrameMatrix(pvContour2D);
				Workflow workflow = measurement.getWorkflow();
				BreezeOptionDialog.showDialog(getFrame(),
						mainPanel.getPageColor(),
						AbstractBreezeDialog.MessageType.CONFIRM_OPTION,
						"Add sample(s)",
						"",
						new AddSamplesPanel(workflow),
						null,
						(e) -> {
							AddSamplesPanel panel = (AddSamplesPanel) e.getBreezeCustomPanel();
							SegmentationNode segNode = panel.getOrCreateSegmentationNode();
							FunctionTreeNode parentNode = SegmentationNode.getParentNode(segNode);
							// The parent sample is looked up by the parent node's uid only when
							// that node is a FunctionTreeNodeWithId; other parents pass null.
							Sample segmentationParent = measurement.getFirstSample(
									parentNode instanceof FunctionTreeNodeWithId ?
											((FunctionTreeNodeWithId) parentNode).getUid() :
											null);

							BreezeProgressDialog.startProgressWithCancel(getFrame(), new ProgressAction() {

								@Override
								public void runAction() throws Exception {
									// Samples are stored at reduce times the plot grid:
									// selectFromSamples divides stored pixels by reduce and
									// selectSamplesInTable multiplies grid cells by it. So the
									// factor must go with the areas.
									int reduce = frameMatrix.getReduce();
									// addOnlyIncuded decides whether selected pixels whose
									// observation is excluded are left out of the mask.
									RtObjectIdentificationHelper.RtIdentifiedObjectList areas = SampleHelper.getAreas(
											createBinaryMatrix(frameMatrix, array, panel.addOnlyIncuded()),
											false);
									// Thrown before any sample is added or anything saved. This
									// happens, for example, when every selected pixel is excluded
									// and only included pixels are wanted.
									if (areas.isEmpty()) {
										throw new ErrorHandler.InformationMessageException("No included pixels in the selected area");
									}
									CatClass catClass = panel.getCatClass();
									// merge selects addSample, which gets the whole area list at
									// once, over addSamples, which gets the same list to handle
									// separately.
									if (panel.merge()) {
										SampleHelper.addSample(measurement, segmentationParent, catClass, segNode, reduce,
												areas.getList());
								 	} else {
										SampleHelper.addSamples(measurement, segmentationParent, catClass, segNode, reduce,
												areas.getList());
									}
									// The measurement is saved first, then ApplyChanges runs with
									// this task's progress manager so its work is shown in the
									// same dialog.
									measurement.save();
									ApplyChanges.applyChanges(getProgressManager(), measurement);
									// The Swing updates are posted to the event thread with
									// invokeLater, because runAction is not assumed to run on it.
									SwingUtilities.invokeLater(() -> {
										clearSelection();
										mainPanel.selectTab("Table");
										mainPanel.setDirty(true);
									});
								}
							}, "Create sample(s)");

						});
			} else {
				BreezeOptionDialog.showDialog(mainPanel,
						AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
						"Manual segmentation",
						"Cannot add sample(s). No selection has been made.\n\n" +
								"Please select pixels in scatter or image plot and try again.");
			}
		}

		/**
		 * Replaces the plot selection with the pixels of the samples selected in the table.
		 * Clearing first makes the result exactly those samples, not a union with the old
		 * selection.
		 */
		private void selectFromSamples(PlotViewPanel pvContour2D) {
			pvContour2D.getVisualization().select("clear");
			// mainpanel must be an EntryMeasurementPanel; the cast is unchecked.
			BreezeTable table = ((EntryMeasurementPanel) mainpanel).getMeasurementViewPanel().getSampleTablePanel()
					.getTable();
			FrameMatrix frameMatrix = getFrameMatrix(pvContour2D);
			int foldN = frameMatrix.getFoldN();
			double reduce = frameMatrix.getReduce();
			ArrayList<Double> array = new ArrayList<>();
			// Pixels from overlapping samples, and pixels that reduce to the same grid cell, are
			// each added, so the index list can hold repeats.
			for (Object sample : table.getSelectedValues()) {
				for (RtPixel2D pixel2D : ((Sample) sample).getObjectPixels()) {
					double x = Math.floor((double) pixel2D.x / reduce);
					double y = Math.floor((double) pixel2D.y / reduce);
					// Converts a stored sample pixel to the plot's linear index: scale both
					// coordinates down by the reduce factor, then column-major with foldN rows per
					// column, plus one. With reduce 2, foldN 100 and pixel (10, 6), this gives 5 *
					// 100 + 3 + 1 = 504. The scaled coordinates are rounded down, so the index
					// is always a whole number.
					double index = x * (double) foldN + y + 1;
					array.add(index);
				}
			}
			pvContour2D.getVisualization().select("select", array.toArray(new Double[0]));
		}

		/**
		 * Clears the table selection, then selects each row whose sample outline contains at least
		 * one selected, included pixel. The Table tab is opened even when nothing was selected;
		 * the table is then simply left with no selection.
		 */
		private void selectSamplesInTable(PlotViewPanel pvContour2D) {
			EntryMeasurementPanel mainPanel = (EntryMeasurementPanel) getMainPanel();
			BreezeTable table = mainPanel.getMeasurementViewPanel().getSampleTablePanel().getTable();
			ListSelectionModel selectionModel = table.getSelectionModel();
			selectionModel.clearSelection();

			InteractionArray array = (InteractionArray) pvContour2D.getVisualization().get("selection");
			if (array != null && array.hasSelection()) {
				FrameMatrix frameMatrix = getFrameMatrix(pvContour2D);
				// true keeps only included pixels, so an excluded pixel inside an outline does not
				// select that sample.
				SegmentationMatrix binaryMatrix = createBinaryMatrix(frameMatrix, array, true);
				int reduce = frameMatrix.getReduce();

				for (int i = 0; i < table.getRowCount(); i++) {
					Sample sample = (Sample) table.getValueAt(i, 0);
					Shape path = sample.getSamplePath().getOrCreateGeneralPath();
					// A set cell is tested at its grid position scaled by reduce. With reduce 2,
					// cell x 5, y 3 is tested at point (10, 6) of the outline.
					boolean contains = binaryMatrix.forEachForwardsContains((value, y, x) -> {
						if (value > 0) {
							if (path.contains(x * reduce, y * reduce))
								return true;
						}
						return false;
					});
					if (contains)
						selectionModel.addSelectionInterval(i, i);
				}
			}
			// Deferred with invokeLater, so the tab switch runs after the current event has
			// finished.
			SwingUtilities.invokeLater(() -> mainPanel.selectTab("Table"));
		}

		/**
		 * Turns the selection bits into a foldN by foldK mask holding 1 at selected cells. A
		 * linear index i maps to (i % foldN, i / foldN); with foldN 100, i 305 goes to (5, 3).
		 * When onlyIncuded is set, bits whose observation is not flagged in the boolean primary
		 * column are skipped.
		 */
		private SegmentationMatrix createBinaryMatrix(FrameMatrix frameMatrix, InteractionArray array,
													  boolean onlyIncuded) {
			int foldN = frameMatrix.getFoldN();
			int foldK = frameMatrix.getFoldK();
			SegmentationMatrix binaryMatrix = new SegmentationMatrix(foldN, foldK);
			// Reads from the first dataset in the case's container; the primary column of type 1
			// must be an InnerColumnBoolean.
			DataSet dataSet = (DataSet) frameMatrix.getCase().getDsContainer().get(0);
			InnerColumnBoolean includedColumn = (InnerColumnBoolean) dataSet.getObsDataInfo()
					.getPrimaryColumnByType(1);
			// Scans only from the first to the last set bit instead of the whole array.
			for (int i = array.getFirstSet(); i <= array.getLastSet(); i++) {
				if (array.get(i)) {
					if (!onlyIncuded || includedColumn.getValueBool(i))
						binaryMatrix.setValue(i % foldN /* x */, i / foldN /* y */, 1);
				}
			}
			return binaryMatrix;
		}

		/**
		 * Precondition: the plot's data tree interface must be a FrameMatrix; the cast is
		 * unchecked.
		 */
		private FrameMatrix getFrameMatrix(PlotViewPanel pvContour2D) {
			return (FrameMatrix) pvContour2D.getVisualization().getPlotInit().getDataTreeInterface();
		}
	}

	/**
	 * Shows an image from one band, or a pseudo RGB image from three bands. Layers 1 to bands hold
	 * the data and the next layer is a gray background. Include/exclude menu entries act on
	 * referencePlot, not on this image.
	 */
	public class ImagePlotViewPanel extends PlotViewPanel {

		private final Workflow workflow;
		private final int bands;
		private final PlotViewPanel referencePlot;

		public ImagePlotViewPanel(PPEntryMainInterface pmi, Workflow workflow, int bands, PlotViewPanel referencePlot) {
			// Exactly 3 bands selects the RGB title and three "xtraining" layers; any other count
			// gets the single band title and one data layer.
			super(pmi, bands == 3 ? "Pseudo RGB image" : "Single band", "Contour2D",
					bands == 3 ? new String[] { "origmatrix", "xtraining", "xtraining", "xtraining" } :
							new String[] { "origmatrix", "xtraining" });
			this.workflow = workflow;
			this.bands = bands;
			this.referencePlot = referencePlot;
		}

		@Override
		public void plotSetup(AbstractPlotLayout plot) {
			super.plotSetup(plot);
			// The intensity legend takes 15% of the width and 80% of the height, placed at
			// relative x 0.85 and y 0.1.
			if (bands == 1) {
				LegendWindow legend = plot.addLegend("color", "right", new Properties());
				legend.setRelativeSize(0.15, 0.8);
				legend.setRelativePosition(0.85, 0.1);
				legend.setTitleNoAutoText("Intensity");
				legend.setDescription("");
				legend.syPercent = 0.05;
				legend.shPercent = 0.9;
			}
			PixelExploreInterface.addLayerButton(this, plot);
		}

		/**
		 * Sets colour scales and band ranges after loading, and only when the case has an original
		 * matrix. In single band mode, it returns early unless the colour settings auto scale, so
		 * a min or max set through the context menu is kept.
		 */
		@Override
		public void postSetup(BreezeProgressManager pManager, AbstractPlotLayout plot) {
			Case case1 = plot.getPlotInit().getMatrix(0).getCase();
			if (case1 != null && case1.getOriginalMatrix() != null) {
				if (bands == 1) {
					if(!((ColorAdvanceFrame) plot.getLayer(1.0).getComboBox((byte) 3).getAdvanceSettings()).hasAutoScale())
						return;
				}
				LayerMatrix matrix = (LayerMatrix) case1.getOriginalMatrix();
				int[] defaultBand = matrix.getDefaultBand();
				boolean rgbData = bands == 3;
				// RGB uses the plot's absorbance flag as the string; single band always passes
				// "false".
				String forcereflectance = rgbData ? String.valueOf(plot.isAbsorbanceData()) : "false";
				// Histogram stretching needs the workflow switch and a band count below the
				// workflow minimum. With a minimum of 4, it applies to both 1 and 3 bands; with a
				// minimum of 3, only to 1 band.
				boolean histogramEnable = workflow.getImageHistogramEnable()
						&& workflow.getImageHistogramMinBands() > bands;
				// With stretchAll, each layer gets its own histogram range inside the loop.
				// Otherwise one range serves all layers: the histogram of the first default band,
				// or 0 to the max signal, or no range at all.
				boolean stretchAll = histogramEnable && workflow.getImageHistogramStrechAll();
				boolean normalizeMin = workflow.getImageHistogramNormalizeMin();
				String[] minMax = null;
				if (!stretchAll) {
					MaxSignal maxSignal = workflow.getMaxSignalForVisualizationOrNull(case1.getConvertTo());
					if (histogramEnable) {
						minMax = this.bucket(pManager, matrix, forcereflectance, defaultBand[0]);
					} else if (maxSignal != null)
						minMax = new String[] { "0", RtDataFormat.toString(maxSignal.value) };
				}
				// Plot layers are numbered from 1, so band i goes to layer i + 1.
				for (int i = 0; i < bands; i++) {
					AbstractAxisLayer layer = plot.getLayer(i + 1d);
					PlotInit plotInit = layer.getPlotInit();
					Properties properties = new Properties();

					if (rgbData) {
						plotInit.ccolorindex = Plot_GUI.getCsh().getRgbIndex(i);
						layer.setLayerName(Plot_GUI.RGB_NAMES[i]);
						properties.setProperty("colorscheme", Plot_GUI.RGB_NAMES[i]);
					} else {
						layer.setLayerName("Band");
					}
					properties.put("forcereflectance", forcereflectance);

					if (stretchAll)
						minMax = this.bucket(pManager, matrix, forcereflectance, defaultBand[i]);
					if (minMax != null) {
						// The lower bound is forced to "0" unless normalizeMin is set; the max is
						// always the computed one.
						properties.put("min", normalizeMin ? minMax[0] : "0");
						properties.put("max", minMax[1]);
					}
					layer.setColor("amplitude", properties);
					// The 0-based default band is shifted to 1-based and mapped through getBand
					// before being passed as the range value.
					layer.setDataRange("range", "matrix", (double) getBand(layer, defaultBand[i] + 1), properties);
				}

				// The background layer comes right after the data layers, e.g. layer 4 for RGB and
				// layer 2 for a single band.
				AbstractAxisLayer bgLayer = plot.getLayer(1.0 + bands);
				Properties properties = new Properties();
				properties.setProperty("colorscheme", "gray");
				properties.put("forcereflectance", forcereflectance);
				bgLayer.setColor("amplitude", properties);
			}
		}

		/**
		 * Runs the "bucket" script command with 200 buckets over one band and returns its min and
		 * max values as strings. The percentage setting is scaled by 100 and truncated, e.g. 0.015
		 * gives 1.5 and then "1".
		 */
		private String[] bucket(BreezeProgressManager pManager, LayerMatrix matrix, String forcereflectance, int band) {
			Properties bucketProperties = new Properties();
			bucketProperties.put("buckets", "200");
			bucketProperties.put("forcereflectance", forcereflectance);
			bucketProperties.put("percent", String.valueOf((int) (workflow.getImageHistogramPerctage() * 100)));

			BucketDataClass bucket = (BucketDataClass) EvinceScriptCommands.apply(pManager,
					new Object[] { "bucket", matrix.getMatrixAt(band), bucketProperties });
			return new String[] { bucket.get("minvalue", bucketProperties).toString(),
					bucket.get("maxvalue", bucketProperties).toString() };
		}

		/**
		 * Maps a 1-based band number to its original k reference, looking through a FoldMatrix to
		 * the matrix it references. A negative reference, or no matrix, falls back to i; e.g. i 5
		 * with krefOrig 12 gives 12, with -1 gives 5.
		 */
		private int getBand(AbstractAxisLayer layer, int i) {
			AbstractDataMatrix matrix = layer.getPlotInit().getMatrix(0);
			if (matrix != null) {
				if (matrix instanceof FoldMatrix)
					matrix = ((FoldMatrix) matrix).getReferencedMatrix();
				int krefOrig = matrix.getKrefOrig(i);
				if (krefOrig >= 0) {
					return krefOrig;
				}
			}
			return i;
		}

		@Override
		public void addCustomMenuItems(AbstractPlotLayout plot, BreezeContextMenu popupDialog) {
			PixelExploreInterface.addIncludeExcludeToMenu(referencePlot, popupDialog);

			// The Set max and Set min entries show the current scale bound as the default input.
			// Each then calls setScale with the new bound and the other bound unchanged, and marks
			// the panel dirty.
			if (bands == 1) {
				popupDialog.addButtonCloseClick( "Set max", () -> {
					ColorAdvanceFrame settings = (ColorAdvanceFrame) plot.getLayer(1.0).getComboBox((byte) 3).getAdvanceSettings();
					BreezeOptionDialog.showDialog(this.getFrame(), BreezeType.Project.getColor(),
							AbstractBreezeDialog.MessageType.INPUT_OPTION, "Set max", "Set max value" , RtDataFormat.toString(settings.getMaxScale()) ,
							e -> {
								settings.setScale(11, false, settings.getMinScale(), RtDataFormat.toNumberFloat(e.result().toString()));
								setDirty(true);
							});
				});
				popupDialog.addButtonCloseClick( "Set min", () -> {
					ColorAdvanceFrame settings = (ColorAdvanceFrame) plot.getLayer(1.0).getComboBox((byte) 3).getAdvanceSettings();
					BreezeOptionDialog.showDialog(this.getFrame(), BreezeType.Project.getColor(),
							AbstractBreezeDialog.MessageType.INPUT_OPTION, "Set min", "Set min value" , RtDataFormat.toString(settings.getMinScale()) ,
							e -> {
								settings.setScale(11, false, RtDataFormat.toNumberFloat(e.result().toString()), settings.getMaxScale());
								setDirty(true);
							});
				});
				popupDialog.addSeparator();
			}


			super.addCustomMenuItems(plot, popupDialog);
		}

		@Override
		public boolean supportChange() {
			return false;
		}

		@Override
		public boolean hasInteraction(boolean hasModel) {
			return true;
		}
	}

	/**
	 * Plots spectra of the selected pixels with average spectra shown, plus a side legend that a
	 * toolbar toggle shows. The context menu adds export, pinning, reference import, clearing and
	 * auto rescale.
	 */
	public class SpectralPlotViewPanel extends PlotViewPanel {

		private final SpectrumLegendPanel legendPanel;
		private final PixelExploreInterface explorePanel;
		/**
		 * Static, so every spectral panel shares it for the run; it holds the folder of the last
		 * imported file that existed.
		 */
		private static File lastFolder;

		public SpectralPlotViewPanel(PPEntryMainInterface pmi, PixelExploreInterface explorePanel) {
			super(pmi, "Normalised pseudo absorbance spectrum", "Spectral", "xtraining");
			this.explorePanel = explorePanel;

			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 2;
			gridBagConstraints.gridy = 1;
			gridBagConstraints.fill = GridBagConstraints.BOTH;

			// The legend goes into grid cell (2, 1) of this panel and fills both directions.
			add(legendPanel = new SpectrumLegendPanel(this), gridBagConstraints);
			// updateList does nothing while the legend is hidden, so it is rebuilt once the legend
			// becomes visible, deferred with invokeLater.
			BreezeToggleButton button = VisualisationToolbar.createButton("", "legend", "Legend", false, (e) -> {
				legendPanel.setVisible(e);
				if (e)
					SwingUtilities.invokeLater(legendPanel::updateList);
			});
			button.setPreferredSize(new Dimension(20, 20));
			addToolbarComponent(button);
		}

		public void updateLegends() {
			legendPanel.updateList();
		}

		@Override
		public Properties createProperties() {
			Properties properties = super.createProperties();
			properties.put("direction", "rows");
			return properties;
		}

		@Override
		public boolean hasInteraction(boolean hasModel) {
			return true;
		}

		/**
		 * The layer's average callback rebuilds the legend whenever the averages change; lines are
		 * drawn 4 wide.
		 */
		@Override
		public void plotSetup(AbstractPlotLayout plot) {
			super.plotSetup(plot);
			FloatWindowQuickSpectral spectralPlot = (FloatWindowQuickSpectral) plot.getMainWindow();
			spectralPlot.setShowZeroLines(false);
			spectralPlot.setSourcePixelExplore(true);
			QuickSpectralLayer layer = (QuickSpectralLayer) plot.getLayer(1d);
			layer.setShowAverageSpectra(true);
			layer.setAverageCallback(legendPanel::updateList);

			Properties properties = new Properties();
			properties.put("width", "4");
			plot.setLine("vector", properties);

			plot.show("tickdenistyX", 0.75d);
		}

		@Override
		public void postSetup(BreezeProgressManager pManager, AbstractPlotLayout plot) {
			super.postSetup(pManager, plot);
			plot.setLabel("identifier");
		}

		/**
		 * "Import spectrum" is only added when a measurement is available, and "Clear pinned
		 * spectrum" only while the layer has pinned data. Both checks run each time the menu is
		 * built.
		 */
		@Override
		public void addCustomMenuItems(AbstractPlotLayout plot, BreezeContextMenu popupDialog) {
			super.addCustomMenuItems(plot, popupDialog);
			FloatWindowQuickSpectral axisPlot = (FloatWindowQuickSpectral) plot.getMainWindow();
			popupDialog.addSeparator();

			popupDialog.addButtonCloseClick( "Save spectral data", axisPlot::exportSpectra);

			QuickSpectralLayer layer = (QuickSpectralLayer) axisPlot.getLayer(0);
			popupDialog.addButtonCloseClick( "Pin spectrum", () -> {
				layer.pinAverages();
				legendPanel.updateList();
			});
			Measurement measurement = explorePanel != null ? explorePanel.getMeasurement() : null;
			if (measurement != null) {
				popupDialog.addButtonCloseClick( "Import spectrum", () -> {
					jopensaveDialog dialog = new jopensaveDialog("Import spectrum", getFrame());
					dialog.setPreview(null, true);
					// The shared last folder is used only when the dialog has no file preselected.
					if (dialog.getSelectedFile() == null)
						dialog.setCurrentDirectory(SpectralPlotViewPanel.lastFolder);
					MembersSetting.EndMemberFileParameter.addAllSupported(dialog);
					if (dialog.openshow()) {
						File file = dialog.getSelectedFile();
						// The folder is remembered only for a file that exists, so a typed,
						// missing name does not change it.
						if (file.exists())
							SpectralPlotViewPanel.lastFolder = file.getParentFile();
						Workflow workflow = measurement.getWorkflow();
						List<Reference> references = Reference.read(file, workflow);

						BreezeOptionDialog.showDialog(this.getFrame(), workflow.getType().getPageType().getColor(),
								AbstractBreezeDialog.MessageType.CONFIRM_OPTION, "Select spectrum", "",
								new SelectMembersPanel(this.getFrame(), references, null, null), null, (e) -> {
									SelectMembersPanel panel = (SelectMembersPanel) e.getBreezeCustomPanel();
									for (Reference reference : panel.getIncluded()) {
										ReferenceAverageSpectra spectra = new ReferenceAverageSpectra(reference, this,
												explorePanel, layer);
										layer.getPinnedList().add(spectra);
									}
									axisPlot.calculateBuildAndRepaint();
									legendPanel.updateList();
								});
					}
				});
			}
			if (layer.hasPinnedData()) {
				popupDialog.addButtonCloseClick( "Clear pinned spectrum", () -> {
					layer.clearAverageList(true);
					axisPlot.calculateBuildAndRepaint();
					legendPanel.updateList();
				});
			}

			// The menu is closed before the change. Turning auto rescale on triggers a rebuild,
			// while turning it off keeps the current scale.
			BreezeCheckBox autoRescaleCheckBox = new BreezeCheckBox( "Auto rescale" , axisPlot.isAutoRescale() , (value) -> {
				popupDialog.close();
				axisPlot.setAutoRescale(value);
				if (value)
					axisPlot.calculateBuildAndRepaint();
			});
			autoRescaleCheckBox.setFontSize(14);
			popupDialog.addComponent(autoRescaleCheckBox);
		}

		@Override
		public JPanel getLegend() {
			return legendPanel;
		}

		/**
		 * A pinned spectrum built from an imported reference. It is resampled onto the dataset's
		 * wavelengths with a GaussianResampler, then passed through the explore panel's
		 * transformation modules, so it is comparable with the plotted spectra.
		 */
		private static class ReferenceAverageSpectra extends QuickSpectralLayer.AverageSpectra {
			private final Reference reference;
			private final PlotViewPanel plotViewPanel;
			private final PixelExploreInterface exploreInterface;

			public ReferenceAverageSpectra(Reference reference, PlotViewPanel plotViewPanel, PixelExploreInterface exploreInterface, AbstractAxisLayer layer) {
				super(layer, reference.getLength(), 0);
				this.reference = reference;
				this.plotViewPanel = plotViewPanel;
				this.exploreInterface = exploreInterface;
				this.setColor(reference.getColor());
				this.setDescription(reference.getName());
				update();
			}

			/**
			 * Does nothing without a dataset or once the dataset is cleaned; the spectrum then
			 * keeps the length of the reference given to the constructor.
			 */
			public void update() {
				var dataSet = plotViewPanel.getDataSet();
				if (dataSet != null && !dataSet.isCleaned()) {
					List<RtModule> modules = exploreInterface.getTransformationModules();
					float[] wavelengths = DataTemplatesHelper.getWavelength(dataSet);
					FloatMatrix matrix = reference.interpolateTo(wavelengths, new GaussianResampler());
					// The spectrum is resized to the resampled length before the modules transform
					// the matrix. The values are then copied by linear index for each row.
					setSize(matrix.getLength());
					Reference.transform(modules, matrix);
					for (int i = 0; i < matrix.rows; i++)
						setValue(i, matrix.get(i));
				}
			}
		}

		/**
		 * Lists pinned spectra, then averages, as editable rows of name and colour; each row can
		 * also delete its spectrum. Up and Down move the focused spectrum within its own list.
		 * Changes go straight to the layer's lists and trigger plot.endUpdate.
		 */
		public static class SpectrumLegendPanel extends JPanel {

			private final SpectralPlotViewPanel plotPanel;
			@Getter
			private final JPanel mainPanel = new JPanel(new GridBagLayout());
			/**
			 * The spectrum whose row last gained focus. It is kept across rebuilds, so addList can
			 * give its new row focus again.
			 */
			private Object selected;
			/**
			 * These are the layer's own lists, not copies. They are set by updateList, which must
			 * have run before Up or Down are used.
			 */
			private List<QuickSpectralLayer.AverageSpectra> pinnedList;
			private List<QuickSpectralLayer.AverageSpectra> averageList;
			private AbstractPlotLayout plot;

			public SpectrumLegendPanel(SpectralPlotViewPanel plotPanel) {
				super(new BorderLayout());
				this.plotPanel = plotPanel;
				setVisible(false);
				int w = 150;
				setPreferredSize(new Dimension(w, 0));
				setMinimumSize(new Dimension(w, 0));
				setOpaque(false);
				mainPanel.setBackground(BreezeTheme.getInstance().getPanelBackground());
				BreezeScrollPane scrollPane = new BreezeScrollPane(mainPanel);
				scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				add(scrollPane, BorderLayout.CENTER);
				JPanel toolbarPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
				toolbarPanel.setOpaque(false);
				toolbarPanel.add(EntryMainHelper.createButton("Up", "material/arrow_upward", () -> {
					List list = getListForSelected();
					// With no selection the index is 0, and with a spectrum no longer in the list
					// it is -1; neither moves anything. Index 2 swaps with 1.
					int index = selected != null ? list.indexOf(selected) : 0;
					if (index > 0) {
						swap(list, index, index - 1);
						plot.endUpdate((byte) 7);
						updateList();
					}
				}));
				toolbarPanel.add(EntryMainHelper.createButton("Down", "material/arrow_downward", () -> {
					List list = getListForSelected();
					// With no selection the index is the list size, so nothing moves. In a list of
					// 4, index 2 swaps with 3, while the last index 3 stays put.
					int index = selected != null ? list.indexOf(selected) : list.size();
					if (index >= 0 && index < list.size() - 1) {
						swap(list, index, index + 1);
						plot.endUpdate((byte) 7);
						updateList();
					}
				}));
				toolbarPanel.add(EntryMainHelper.createButton("Pin", "explore/push_pin", () -> {
					AbstractAxisLayer axisLayer = plot.getLayer(1d);
					if (axisLayer instanceof QuickSpectralLayer) {
						((QuickSpectralLayer) axisLayer).pinAverages();
						updateList();
					}
				}));
				add(toolbarPanel, BorderLayout.SOUTH);
			}

			/**
			 * Any selection not in the pinned list, including null, is treated as belonging to the
			 * averages.
			 */
			private List getListForSelected() {
				if (pinnedList.contains(selected))
					return pinnedList;
				else
					return averageList;
			}

			private void swap(List list, int to, int from) {
				Object object = list.get(from);
				Object object2 = list.get(to);
				list.set(from, object2);
				list.set(to, object);
			}

			/**
			 * Clears and rebuilds all rows only while the panel is visible. Each component's gridy
			 * is the current component count, so headings and entries stack one per row. A
			 * placeholder label is added when neither list has entries.
			 */
			public void updateList() {
				if (isVisible()) {
					mainPanel.removeAll();

					plot = plotPanel.getVisualization();
					if (plot != null) {
						QuickSpectralLayer layer = (QuickSpectralLayer) plot.getLayer(1d);
						if (layer != null) {
							{
								pinnedList = layer.getPinnedList();
								if (!pinnedList.isEmpty()) {
									GridBagConstraints contraints = new GridBagConstraints();
									contraints.gridy = mainPanel.getComponentCount();
									contraints.insets = new Insets(0, 0, 4, 0);
									contraints.anchor = GridBagConstraints.WEST;
									mainPanel.add(new BreezeLabel("Pinned", false, 14), contraints);

									addList(pinnedList);
								}
							}
							{
								averageList = layer.getAverageList();
								if (!averageList.isEmpty()) {
									GridBagConstraints contraints = new GridBagConstraints();
									contraints.gridy = mainPanel.getComponentCount();
									contraints.insets = new Insets(0, 0, 4, 0);
									contraints.anchor = GridBagConstraints.WEST;
									mainPanel.add(new BreezeLabel("Averages", false, 14), contraints);

									addList(averageList);
								}
							}
						}
					}
					if (mainPanel.getComponentCount() == 0) {
						GridBagConstraints contraints = new GridBagConstraints();
						contraints.anchor = GridBagConstraints.WEST;
						mainPanel.add(new BreezeLabel("No spectrum selected", false, 14), contraints);
					}
					mainPanel.revalidate();
					mainPanel.repaint();
				}
			}

			/**
			 * Wraps each spectrum in a temporary CatClass so DeleteCatClassInputField can edit its
			 * name and colour. onChange copies both back to the spectrum, and the delete action
			 * removes it from the list that was passed in and rebuilds.
			 */
			private void addList(List<QuickSpectralLayer.AverageSpectra> list) {
				for (QuickSpectralLayer.AverageSpectra spectrum : list) {
					GridBagConstraints contraints = new GridBagConstraints();
					contraints.gridy = mainPanel.getComponentCount();
					contraints.insets = new Insets(0, 0, 0, 0);
					contraints.weightx = 1.0;
					contraints.fill = GridBagConstraints.HORIZONTAL;

					CatClass catClass = new CatClass(spectrum.getDescription(), null);
					catClass.setColor(spectrum.getColor());
					DeleteCatClassInputField inputField = new DeleteCatClassInputField(catClass,
							new DeleteCatClassInputField.OnChangeCallback() {
								@Override
								public void onChange(DeleteCatClassInputField field) {
									spectrum.setDescription(catClass.getName());
									spectrum.setColor(catClass.getColor());
									plot.endUpdate((byte) 7);
								}

								@Override
								public void action() {
									list.remove(spectrum);
									plot.endUpdate((byte) 7);
									updateList();
								}
							});
					BreezeInputField labelField = inputField.getLabelField();
					BreezeTextField textField = labelField.getTextField();
					textField.getTextField().setFont(new Font("Tahoma", Font.PLAIN, 10));
					labelField.getLabel().setVisible(false);
					// Compared by identity. Focus is requested later because the row is not yet
					// added or laid out.
					if (selected == spectrum) {
						SwingUtilities.invokeLater(labelField::requestFocusAndSelectAll);
					}
					inputField.addFocusListener(new FocusAdapter() {
						@Override
						public void focusGained(FocusEvent e) {
							selected = spectrum;
						}
					});

					mainPanel.add(inputField, contraints);
				}
			}

		}
	}

	/**
	 * A "Components" section with add, remove and set buttons that ModelButtonHelper binds to
	 * plotOrModel; the title shows the model's component count.
	 */
	public class ComponentSectionPanel {

		private static final String title = "Components";
		private final DefaultSettingsPanel.SectionPanel componentSection;
		private boolean allowForMoreElementsAfterComponents = false;
		private Object plotOrModel;

		/**
		 * Creates only the empty section; initiate must be called to add the buttons and set the
		 * target.
		 */
		public ComponentSectionPanel(DefaultSettingsPanel settingsPanel) {
			componentSection = settingsPanel.addSection(title);
		}

		public ComponentSectionPanel(DefaultSettingsPanel settingsPanel, EntryMainPanelInterface mainPanel,
									 PlotViewPanel modelPlotPanel, boolean allowForMoreElementsAfterComponents) {
			this(settingsPanel);
			this.allowForMoreElementsAfterComponents = allowForMoreElementsAfterComponents;
			initiate(mainPanel, modelPlotPanel);
		}

		public void initiate(EntryMainPanelInterface mainPanel, Object plotOrModel) {
			this.plotOrModel = plotOrModel;
			componentSection.addComponent(ModelButtonHelper.createAddComponentButton(mainPanel, plotOrModel));
			componentSection.addComponent(ModelButtonHelper.createRemoveComponentButton(mainPanel, plotOrModel));
			// When more elements will follow, the set button goes in with addComponent; otherwise
			// it goes in with addComponentLast.
			if (allowForMoreElementsAfterComponents)
				componentSection.addComponent(ModelButtonHelper.createSetComponentButton(mainPanel, plotOrModel));
			else
				componentSection.addComponentLast(ModelButtonHelper.createSetComponentButton(mainPanel, plotOrModel));
		}

		/**
		 * Returns the model's component count and shows it in the title, e.g. 3 gives "Components
		 * (3)". Without a model it returns 0 and leaves the title unchanged.
		 */
		public int updateComponents() {
			AbstractModel model = ModelButtonHelper.getModel(plotOrModel);
			if (model != null) {
				int componentsInt = model.getComponentsInt();
				componentSection.setTitle(title + " (" + componentsInt + ")");
				return componentsInt;
			}
			return 0;
		}

		public void setVisible(boolean visible) {
			componentSection.setVisible(visible);
		}

		public void addComponent(JComponent component) {
			componentSection.addComponentLast(component);
		}
	}

	/**
	 * Each entry calls setTrainTestScatter with a pair of flags on the given plot: Include (true,
	 * false), Include Only (true, true), Exclude (false, false).
	 */
	static void addIncludeExcludeToMenu(PlotViewPanel visualization, BreezeContextMenu popupDialog) {
		popupDialog.addButtonCloseClick("Include",
				() -> ModelButtonHelper.setTrainTestScatter(visualization.getMainPanel(), visualization, true , false));
		popupDialog.addButtonCloseClick("Include Only",
				() -> ModelButtonHelper.setTrainTestScatter(visualization.getMainPanel(), visualization, true , true));
		popupDialog.addButtonCloseClick("Exclude",
				() -> ModelButtonHelper.setTrainTestScatter(visualization.getMainPanel(), visualization, false, false));
		popupDialog.addSeparator();
	}

	/**
	 * A "Model (PCA)" section in the explore panel's right settings. While the workflow's
	 * modelling flag is set, it offers Statistics and Remove; otherwise it offers Create.
	 */
	public class ModelSectionPanel {

		private final BreezeMainPanel mainpanel;
		private final PixelExplorePanel explorePanel;
		private final Workflow workflow;
		private final DefaultSettingsPanel.SectionPanel modelSection;

		public ModelSectionPanel(BreezeMainPanel mainpanel, PixelExplorePanel explorePanel, Workflow workflow) {
			this.mainpanel = mainpanel;
			this.explorePanel = explorePanel;
			this.workflow = workflow;
			DefaultSettingsPanel pixelRightSettingsPanel = explorePanel.getRightSettingsPanel(null);
			modelSection = pixelRightSettingsPanel.addSection("Model (PCA)");
			updateSection();
		}

		private void updateSection() {
			modelSection.clear();
			if (workflow.getModellingExplorePixel()) {
				// The statistics dialog shows the loadings of the "model_p" matrix for the explore
				// panel's measurement.
				modelSection.addComponent(EntryMainHelper.createButton("Statistics", "explore/stacked_line_chart",
						() -> BreezeOptionDialog.showDialog(mainpanel.getFrame(),
								mainpanel.getPageColor(),
								AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
								"Statistics",
								"",
								new ViewPanelCustomPanel(new ModelSectionPanel.PcaModelStatisticsViewContainer(
										mainpanel,
										"model_p"), explorePanel.measurement, 0.85),
								null, null)));
				modelSection.addComponentLast(EntryMainHelper.createButton("Remove", "explore/delete",
						() -> enableModel(false)));
			} else {
				modelSection.addComponentLast(EntryMainHelper.createButton("Create", "explore/add",
						() -> enableModel(true)));
			}
			modelSection.revalidate();
			modelSection.repaint();
		}

		/**
		 * The flag is saved before the section is rebuilt and the entry reloaded, so both already
		 * see the new value.
		 */
		private void enableModel(boolean enable) {
			workflow.setModellingExplorePixel(enable);
			workflow.save();
			updateSection();
			explorePanel.reloadEntry();
		}

		/**
		 * A view container with a single loadings plot and no side settings panels. It remembers
		 * the last entry shown, so setData can show it again.
		 */
		public static class PcaModelStatisticsViewContainer extends ViewContainer {

			private Object entrydata = null;

			public PcaModelStatisticsViewContainer(BreezeMainPanel mainPanel, String matrixType) {
				super(mainPanel, false);
				addViewPanel(new PlotViewPanel(mainPanel, "Loadings", "LineStacked", matrixType) {

					@Override
					public boolean hasInteraction(boolean hasModel) {
						return true;
					}

					@Override
					public Properties createProperties() {
						Properties properties = super.createProperties();
						properties.put("direction", "rows");
						return properties;
					}

					// The loading lines are drawn 4 wide with hsv colours, and a legend titled
					// "Component" is added on the right.
					@Override
					public void postSetup(BreezeProgressManager pManager, AbstractPlotLayout plot) {
						Properties properties = new Properties();
						properties.put("width", "4");
						properties.put("colorscheme", "hsv");
						plot.setColor("vector", properties);
						plot.setLine("vector", properties);
						LegendWindow legend = plot.addLegend("color", "right",
								new ScriptHelper.ScriptProperties(
										new ScriptHelper.Property("title", "Component")
								));
						legend.setDimension(10, 88.8);
						legend.setPosition(100, 0);
					}

					@Override
					protected boolean supportChange() {
						return false;
					}
				}, 0, 0, 1, 1);
			}

			@Override
			public boolean showLeftSettingsPanel() {
				return false;
			}

			@Override
			public boolean showRightSettingsPanel() {
				return false;
			}

			/**
			 * Shows the stored entry again with no view data; levelChanged is not used.
			 */
			@Override
			public void setData(boolean levelChanged) {
				super.showEntry(entrydata, null);
			}

			@Override
			public void showEntry(Object entrydata, Object viewdata) {
				super.showEntry(entrydata, viewdata);
				this.entrydata = entrydata;
			}

		}

	}

	/**
	 * Holds a spectral filter editor and a pretreatment section. The source decides whether
	 * pixel-explore or general explore workflow fields are read and written. Filter edits save the
	 * workflow and call the callback.
	 */
	public class PretreatmentSectionPanel {

		private final EntryMainPanelInterface panel;
		private final DefaultSettingsPanel.SectionPanel transformationsSection;
		private final DefaultSettingsPanel.SectionPanel filterSection;
		/**
		 * Null until update is called; the filter callback writes to it, so update must come
		 * first.
		 */
		private Workflow workflow;
		private EditTransformationPanel editTransformationPanel;
		private final TransformationParameter transformationParameter;
		private final PretreatmentSource source;

		public interface OnPreatmentChangedCallback {
			void onChange(Workflow workflow);
		}

		public PretreatmentSectionPanel(EntryMainPanelInterface panel, DefaultSettingsPanel settingsPanel,
										PretreatmentSource source, OnPreatmentChangedCallback callback) {
			this.panel = panel;
			this.source = source;
			transformationParameter = new TransformationParameter();
			filterSection = settingsPanel.addSection("Spectral filters");
			filterSection.addComponentVertical(editTransformationPanel = new EditTransformationPanel(
					transformationParameter, panel.getFrame(), panel.getPageColor(), (p, v, e) -> {
						if (source.equals(PretreatmentSource.PixelExplore))
							workflow.setExplorePixelFilter(p.getValueStr());
						else
							workflow.setExploreFilter(p.getValueStr());
						workflow.save();
						callback.onChange(workflow);
					}, "Select spectral filters", false));
			transformationsSection = settingsPanel.addSection((source.equals(PretreatmentSource.PixelExplore) ? "Model " : "" ) + "Pretreatments");
		}

		/**
		 * Only hides the pretreatment section; the filter section is handled by update.
		 */
		public void setVisible(boolean visible) {
			transformationsSection.setVisible(visible);
		}

		/**
		 * Rebuilds the pretreatment section for a workflow; a null workflow leaves it empty. X-ray
		 * data hides the filters and shows a fixed, disabled Log box. Other data shows and loads
		 * the filters, an SNV box and a fixed, disabled Center box.
		 */
		public void update(PlotViewPanel referencePlot, Workflow workflow) {
			this.workflow = workflow;
			transformationsSection.clear();
			if (workflow == null)
				return;
			if (workflow.isXrayData()) {
				if (filterSection != null)
					filterSection.setVisible(false);
				BreezeCheckBox logCheckBox = new BreezeCheckBox("Log", true);
				logCheckBox.setEnabled(false);
				transformationsSection.addComponentVertical(logCheckBox);
			} else {
				boolean pixelExplore = source.equals(PretreatmentSource.PixelExplore);
				filterSection.setVisible(true);
				transformationParameter.setValueStr(
						pixelExplore ? workflow.getExplorePixelFilter() : workflow.getExploreFilter());
				editTransformationPanel.setParameter(transformationParameter);
				BreezeCheckBox snvCheckBox = new BreezeCheckBox("SNV",
						pixelExplore ? workflow.getModellingExplorePixelSnv() : workflow.getModellingExploreSnv());
				// The SNV flag is set on the workflow, then a progress task updates the SNV
				// transformation on the reference plot's dataset and applies the changes. Nothing
				// happens to the dataset when the plot has none.
				snvCheckBox.addItemListener(event -> {
					if (pixelExplore)
						workflow.setModellingExplorePixelSnv(snvCheckBox.isSelected());
					else
						workflow.setModellingExploreSnv(snvCheckBox.isSelected());
					BreezeProgressDialog.startProgress(panel.getFrame(), new ProgressAction() {
						@Override
						public void runAction() throws Exception {
							DataSet dataSet = referencePlot.getDataSet();
							if (dataSet != null) {
								CommonModelSettings.updateTransformation(dataSet,
										new ModelProperties.TransformationProperties(Model.Transformation.SNV, snvCheckBox.isSelected()));
								dataSet.applyChanges(getProgressManager());
								panel.setDirty(true);
							}
						}
					}, "Updating", -1);
				});
				transformationsSection.addComponent(snvCheckBox);
				BreezeCheckBox centerCheckBox = new BreezeCheckBox("Center", true);
				centerCheckBox.setEnabled(false);
				transformationsSection.addComponentLast(centerCheckBox);
			}
		}

		public List<RtModule> getTransformationModules() {
			return transformationParameter.getTransformationModules(1);
		}

		public enum PretreatmentSource {
			PixelExplore, GroupExplore, Other
		}
	}

	/**
	 * Shows one descriptor factor as an image. setDescriptors and setVariable must choose a valid
	 * entry before postSetup, which reads the list at the stored index.
	 */
	public class Descriptor2DPanel extends PlotViewPanel {

		private ArrayList<AdditionalFactor.AdditionalFactorNode> additionalFactorNodes = new ArrayList<>();
		private int index;

		public Descriptor2DPanel(PPEntryMainInterface pmi) {
			super(pmi, "Descriptor", "Contour2D", "origmatrix", "descriptors");
		}

		@Override
		public void plotSetup(AbstractPlotLayout plot) {
			plot.getMainWindow().supportLayerInteraction = false;
			DataTemplatesHelper.setGrayBackground(plot, 2d, BreezeTheme.getInstance().isDarkMode());
			PixelExploreInterface.addLayerButton(this,plot);
		}

		@Override
		public void postSetup(BreezeProgressManager pManager, AbstractPlotLayout plot) {
			AbstractAxisLayer layer = plot.getLayer(1d);
			if (layer == null)
				return;
			AdditionalFactor.AdditionalFactorNode adn = additionalFactorNodes.get(index);
			DescriptorTreeNode descriptor = adn.node();
			Factor factor = adn.getFactor();
			setTitle(factor.toString());
			// The layer's matrix is named by the descriptor's analysis uid and the factor uid,
			// joined by an underscore.
			String matrixName = descriptor.getAnalyseUid() + "_" + factor.getUid();
			layer.setDataRange("range", "matrix", matrixName);
			// Index 0 of a classification analysis is coloured by prediction category; every other
			// case uses an amplitude scale from the factor's min to max.
			if (descriptor.getAnalyse().getModelMethod().isClassification() && descriptor.getIndex() == 0) {
				Properties properties = new Properties();
				layer.setColor("predictioncategory", factor.getUid(), properties);
			} else {
				Properties properties = new Properties();
				properties.put("min", RtDataFormat.toString(factor.getMin()));
				properties.put("max", RtDataFormat.toString(factor.getMax()));
				layer.setColor("amplitude", properties);
			}
		}

		public void setDescriptors(ArrayList<AdditionalFactor.AdditionalFactorNode> additionalFactorNodes) {
			this.additionalFactorNodes = additionalFactorNodes;
		}

		public void setVariable(int index) {
			this.index = index;
		}

		@Override
		public boolean supportChange() {
			return false;
		}

		@Override
		public boolean hasInteraction(boolean hasModel) {
			return true;
		}
	}

	/**
	 * Shows the max-variance image and names the shown component in the title. The include/exclude
	 * menu entries act on referencePlot.
	 */
	public class Contour2DPanel extends PlotViewPanel {

		private final PlotViewPanel referencePlot;
		public static final String maxVarianceImageTitle = "Max variance image";
		private final String[] explore_layers;

		public Contour2DPanel(PPEntryMainInterface pmi, String[] explore_layers, PlotViewPanel referencePlot) {
			super(pmi, maxVarianceImageTitle, "Contour2D", explore_layers);
			this.explore_layers = explore_layers;
			this.referencePlot = referencePlot;
			setName("explorecontour2d");
		}

		@Override
		public void plotSetup(AbstractPlotLayout plot) {
			// The gray background and its toggle are only set up when there is more than one
			// layer.
			if (explore_layers.length > 1) {
				DataTemplatesHelper.setGrayBackground(plot, 2d, BreezeTheme.getInstance().isDarkMode());
				PixelExploreInterface.addLayerButton(this,plot);
			}
		}

		@Override
		public void postSetup(BreezeProgressManager pManager, AbstractPlotLayout plot) {
			AbstractAxisLayer layer = plot.getLayer(1d);
			if (layer != null) {
				AbstractPlotSettingsBox settingsBox = layer.getSettingsBox((byte) 9);
				// The axis index is 0-based, so index 0 shows as component 1.
				setTitle(maxVarianceImageTitle + " (Component  " + (settingsBox.getAxisIndex() + 1) + ")");
			}
		}

		@Override
		protected void changeAxis(boolean right) {
			super.changeAxis(right);
			// Reruns postSetup to refresh the title after the axis changes; the progress manager
			// is null here, and postSetup does not use it.
			postSetup(null, getVisualization());
		}

		@Override
		public void addCustomMenuItems(AbstractPlotLayout plot, BreezeContextMenu popupDialog) {
			PixelExploreInterface.addIncludeExcludeToMenu(referencePlot, popupDialog);
			super.addCustomMenuItems(plot, popupDialog);
		}
	}

	/**
	 * Adds a toggle, initially on, that shows or hides the highest-numbered layer and repaints.
	 * Layers are numbered from 1, so with 3 layers it toggles layer 3.
	 */
	private static void addLayerButton(PlotViewPanel panel, AbstractPlotLayout plot) {
		BreezeToggleButton button = VisualisationToolbar.createButton("", "material/layers", "Show background layer",
				true, (e) -> {
					FloatMainWindow mainWindow = plot.getMainWindow();
					if (mainWindow instanceof AbstractAxisPlot) {
						AbstractAxisPlot axisPlot = (AbstractAxisPlot) mainWindow;
						// the last layer holds the background image
						axisPlot.getLayer((double) axisPlot.getLayerCount()).setLayerVisible(e);
						axisPlot.contentPaint((byte) 7);
					}
				});
		button.setPreferredSize(new Dimension(20, 20));
		panel.addToolbarComponent(button);
	}

}
