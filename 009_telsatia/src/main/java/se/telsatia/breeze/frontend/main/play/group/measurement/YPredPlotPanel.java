/*
 * Shows a "Predicted distribution" contour plot for one factor of an analysis. The constructor
 * reads the "analyse" and "factor" parameters from the node's function and looks the analysis up
 * in the master cache. It then builds a property plot or a category plot and a Save button, which
 * addComponent later places on the host panel. showEntry records the current entry. The plot's
 * getInData calls back into this class, which loads raw pixel data or sample predictions and sets
 * usesPredictionData. The property plot's postSetup reads that flag and the entry to pick its data
 * range and compute its sub-label.
 */
package se.telsatia.breeze.frontend.main.play.group.measurement;

import java.util.List;
import java.util.Properties;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.entry.workflow.PropertyLimit;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.data.PixelDataHelper;
import se.telsatia.breeze.evince.data.SamplePredictionDataHelper;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMeasurementPanel;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.ViewContainer;
import se.telsatia.breeze.frontend.common.view.visualization.PlotViewPanel;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.output.OutputClass;
import se.telsatia.map.plot.PlotPopupMenu;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.windows.LegendWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class YPredPlotPanel extends ViewContainer implements PPEntryMainInterface {

	private final Analyse analyse;
	private Factor factor;
	/**
	 * Holds the first argument of the last showEntry call; getMeasurement and the property plot's
	 * postSetup accept a Measurement or a Sample here.
	 */
	private Object entrydata;
	private final DescriptorTreeNode node;
	private final Workflow workflow;
	private final Group group;
	private BreezeButton saveButton;
	/**
	 * Set on every getInData call: true only when the entry had no raw data and predictions were
	 * loaded instead.
	 */
	private boolean usesPredictionData;

	public YPredPlotPanel(EntryMeasurementPanel mainpanel, DescriptorTreeNode node, Group group) {
		super(mainpanel, false);
		this.node = node;
		this.group = group;
		this.workflow = group.getParent();
		AbstractBreezeFunction fun = node.getFunction();

		String analyseid = fun.getParameterByName("analyse").getValueStr();
		String factoruid = fun.getParameterByName("factor").getValueStr();

		// When no analysis has this id, no plot is added and saveButton stays null, so
		// addComponent adds nothing.
		analyse = BreezeMasterCache.getInstance().getAnalyseList().byId(analyseid);
		if (analyse != null) {
			factor = analyse.getFactorHolder().getFactorByUid(factoruid);

			// The target number is 1-based: a factor at index 0 gives 1. It is passed as the
			// matrix range for plot layer 1.
			int targetNO = analyse.getFactorHolder().getFactorIndex(factor) + 1;

			if (factor instanceof PropertyFactor) {
				PropertyFactor f = (PropertyFactor) factor;

				PlotViewPanel plot = createPropertyPlot(mainpanel, analyse, f, targetNO);

				plot.setName("result" + factor.getName());
				addViewPanel(plot);

				saveButton = EntryMainHelper.createButton("Save", "save", () -> {
					PlotPopupMenu.showSaveDialog(plot.getVisualization(), workflow.getName() + "_" + f.getName());
				});
				// Returning here keeps a property factor out of the category branch below.
				return;
			}

			// Any factor that is not a property factor is treated as a category factor
			CategoryFactor f = (CategoryFactor) factor;
			PlotViewPanel plot = createCategoryPlot(mainpanel, analyse, f, targetNO);

			plot.setName("result" + factor.getName());
			addViewPanel(plot);

			saveButton = EntryMainHelper.createButton("Save", "save", () -> {
				PlotPopupMenu.showSaveDialog(plot.getVisualization(), workflow.getName() + "_" + f.getName());
			});
		}
	}

	/**
	 * Adds the Save button only when the constructor created one, which means the analysis was
	 * found.
	 */
	@Override
	public void addComponent(BreezeMainPanel breezeMainPanel) {
		if (saveButton != null)
			breezeMainPanel.addRightButton(saveButton);
	}

	public Analyse getAnalyse() {
		return analyse;
	}

	public Factor getFactor() {
		return factor;
	}

	/**
	 * Raw data is preferred. Predictions are used only when there is no raw data, and an entry
	 * with neither throws. The flag is cleared first so a value from an earlier entry does not
	 * carry over.
	 */
	@Override
	public Object getInData(BreezeProgressManager tpm, UpdateVisualizationJob vd, String entryUid) {
		Measurement m = getMeasurement();

		this.usesPredictionData = false;
		if (!m.hasDataOrPrediction())
			throw new RuntimeException("No raw or prediction data available");

		if (m.hasData())
			return PixelDataHelper.getInmatrix(getOrCreateEvinceProject(), tpm, vd, analyse, entryUid);

		this.usesPredictionData = true;
		return SamplePredictionDataHelper.getInmatrix(tpm, vd, analyse, entryUid);

	}

	/**
	 * A Sample is resolved to its owning measurement. Any other entry type yields null.
	 */
	private Measurement getMeasurement() {
		if (entrydata instanceof Measurement)
			return (Measurement) entrydata;

		if (entrydata instanceof Sample)
			return ((Sample) entrydata).measurement();

		return null;
	}

	@Override
	public Project_GUI getOrCreateEvinceProject() {
		return mainpanel.getOrCreateEvinceProject();
	}

	@Override
	public String getType() {
		return "YPred";
	}

	/**
	 * The first argument, not the second, becomes entrydata; later data loading and sub-label
	 * calculation depend on it.
	 */
	@Override
	public void showEntry(Object group, Object object) {
		super.showEntry(group, object);
		this.entrydata = group;
	}

	/**
	 * Layers are the original matrix and the prediction layer named "prediction_" plus the
	 * analysis uid; for uid "a1" that gives "prediction_a1". Unlike the property plot, this one
	 * also hands the analysis to the PlotViewPanel constructor.
	 */
	private PlotViewPanel createCategoryPlot(EntryMeasurementPanel parentPanel, Analyse analyse, CategoryFactor factor,
			int targetNO) {
		String[] layersQual = { "origmatrix", "prediction_" + analyse.getUid() };
		String type = "Contour2D";
		String name = "Predicted distribution";

		PlotViewPanel plot = new PlotViewPanel(parentPanel, name, type, layersQual, analyse) {
			@Override
			public void plotSetup(AbstractPlotLayout plot) {
				Properties properties = new Properties();
				properties.put("title", factor.getName());

				// The array always holds two names, so layer 2 is always drawn in gray amplitude
				// colours with the fixed range value 43. The "forcereflectance" property follows
				// the plot's isAbsorbanceData.
				if (layersQual.length > 1) {
					properties.put("colorscheme", "gray");

					properties.put("forcereflectance", String.valueOf(plot.isAbsorbanceData()));
					AbstractAxisLayer genericAxisLayer2 = plot.getLayer(2.0);
					genericAxisLayer2.setColor(new Object[] { "amplitude", properties });
					genericAxisLayer2.setDataRange(new Object[] { "range", "matrix", (double) 43, properties });
				}

				AbstractAxisLayer genericAxisLayer1 = plot.getLayer(1.0);
				genericAxisLayer1.setDataRange(new Object[] { "range", "matrix", (double) targetNO, properties });
				// The colour legend is placed on the right with a fixed size and position, sharing
				// the title property.
				LegendWindow legend = plot.addLegend(new Object[] { "color", "right", properties });
				legend.setDimension(10, 80);
				legend.setPosition(100, 50);
			}

			@Override
			public void postSetup(BreezeProgressManager tpm, AbstractPlotLayout plot) {
				AbstractAxisLayer genericAxisLayer1 = plot.getLayer(1.0);
				// After data is loaded, layer 1 is coloured by prediction category instead of by
				// amplitude.
				genericAxisLayer1.setColor(new Object[] { "predictioncategory", (double) 1 });
			}

			@Override
			protected boolean supportChange() {
				return false;
			}

			@Override
			public void preSetup(BreezeProgressManager tpm, AbstractPlotLayout plot) {
			}

			@Override
			public Object getInData(BreezeProgressManager tpm, UpdateVisualizationJob vd, String entryUid,
					Analyse analyse, int targetNO) throws Exception {
				return YPredPlotPanel.this.getInData(tpm, vd, entryUid);
			}
		};

		return plot;
	}

	/**
	 * Same layers and layout as the category plot, but postSetup adds amplitude colouring with
	 * limits and an average-value sub-label.
	 */
	private PlotViewPanel createPropertyPlot(EntryMeasurementPanel parentPanel, Analyse analyse,
			PropertyFactor factor, int targetNO) {
		String[] layers = { "origmatrix", "prediction_" + analyse.getUid() };
		String type = "Contour2D";
		String name = "Predicted distribution";

		PlotViewPanel plot = new PlotViewPanel(parentPanel, name, type, layers) {

			@Override
			public void plotSetup(AbstractPlotLayout plot) {
				Properties properties = new Properties();
				properties.put("title", factor.getName());

				if (layers.length > 1) {
					properties.put("colorscheme", "gray");

					properties.put("forcereflectance", String.valueOf(plot.isAbsorbanceData()));
					AbstractAxisLayer genericAxisLayer2 = plot.getLayer(2.0);
					genericAxisLayer2.setColor(new Object[] { "amplitude", properties });
					genericAxisLayer2.setDataRange(new Object[] { "range", "matrix", (double) 43, properties });
				}

				AbstractAxisLayer genericAxisLayer1 = plot.getLayer(1.0);
				genericAxisLayer1.setDataRange(new Object[] { "range", "matrix", (double) targetNO, properties });
				LegendWindow legend = plot.addLegend(new Object[] { "color", "right", properties });
				legend.setDimension(10, 80);
				legend.setPosition(100, 50);
			}

			@Override
			public void postSetup(BreezeProgressManager tpm, AbstractPlotLayout plot) {
				// The model may be null; getColorMinMaxProperties then falls back to the workflow
				// limits or the factor's own range.
				AbstractModel model = analyse.getBaseModel(tpm);

				AbstractAxisLayer genericAxisLayer1 = plot.getLayer(1.0);
				// With prediction data, layer 1's range is switched from the numeric target to a
				// named column made from the uid and factor name. For uid "a1" and factor "Fat",
				// the name is "a1_Fat".
				if (usesPredictionData)
					genericAxisLayer1
							.setDataRange(new Object[] { "range", "matrix", analyse.getUid() + "_" + factor.getName(),
									null });

				Properties properties = getColorMinMaxProperties(model);

				genericAxisLayer1.setColor(new Object[] { "amplitude", properties });

				// A Measurement shows the mean over its samples, and a Sample shows its own
				// descriptor value. Both are formatted by NiceDataFormat with 6 and followed by
				// the unit with no space. Any other entry shows "N/A".
				StringBuilder sb = new StringBuilder();
				if (entrydata instanceof Measurement) {
					float average = calculateAverage((Measurement) entrydata);
					sb.append(NiceDataFormat.toString(average, 6));
					sb.append(factor.getUnit());
				} else if (entrydata instanceof Sample) {
					float value = ((Sample) entrydata).getDescriptorValue(node);
					sb.append(NiceDataFormat.toString(value, 6));
					sb.append(factor.getUnit());
				} else
					sb.append("N/A");

				setSubLabel("Average " + factor.getName(), sb.toString());
			}

			// Takes the mean of the node's descriptor value over the samples at the workflow's
			// segmentation level; for values 1, 2 and 6 it gives 3. An empty list returns 0
			// instead of dividing by zero.
			private float calculateAverage(Measurement m) {
				List<Sample> samples = m.getSamples(workflow.getSegmentationLevel());
				float v = 0f;
				for (Sample sample : samples) {
					v += sample.getDescriptorValue(node);
				}

				if (samples.size() > 0)
					v /= samples.size();

				return v;
			}

			// Colour limits come from the first source found: the workflow's default limit for
			// this group and factor, then the model output's Y range for the factor name, then the
			// factor's own min and max. If none is found, the properties are empty.
			private Properties getColorMinMaxProperties(AbstractModel model) {
				Properties properties = new Properties();

				LimitConfiguration lc = workflow.getVisualisationNode().getDefaultLimitNode(group);
				if (lc != null) {
					PropertyLimit wrapper = lc.getWrapper(factor);
					if (wrapper != null) {
						properties.put("min", String.valueOf(wrapper.getMin()));
						properties.put("max", String.valueOf(wrapper.getMax()));
						return properties;
					}
				}

				if (model != null) {
					OutputClass output = model.getOutput();
					properties.put("min", String.valueOf(output.getYmin(factor.getName())));
					properties.put("max", String.valueOf(output.getYmax(factor.getName())));
					return properties;
				}

				if (factor != null) {
					properties.put("min", String.valueOf(factor.getMin()));
					properties.put("max", String.valueOf(factor.getMax()));
					return properties;
				}

				return properties;
			}

			@Override
			public void preSetup(BreezeProgressManager tpm, AbstractPlotLayout plot) {
				// Shows a placeholder sub-label while loading; postSetup replaces it with the
				// computed average.
				setSubLabel("Average " + factor.getName(), "Calculating...");
			}

			@Override
			protected boolean supportChange() {
				return false;
			}

			@Override
			public Object getInData(BreezeProgressManager tpm, UpdateVisualizationJob vd, String entryUid,
					Analyse analyse, int targetNO) throws Exception {
				return YPredPlotPanel.this.getInData(tpm, vd, entryUid);
			}
		};

		return plot;
	}
}
