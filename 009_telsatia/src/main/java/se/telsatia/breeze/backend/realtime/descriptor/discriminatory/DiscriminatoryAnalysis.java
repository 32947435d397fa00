/*
 * Runs a classification analysis over a list of samples and scores how well it separates the
 * categories. perform loads the samples into a new project dataset and preprocesses it. It picks a
 * space-filling subset of observations and fits a cross-validated PLS-DA model on the "Type"
 * category. The model's cumulative Q2Y becomes a score, and calculateType maps that score to a
 * Type. The Type sets the category labels that are written back into each sample, and a 2D score
 * plot is rendered into resultImage, which getResultImage returns afterwards.
 */
package se.telsatia.breeze.backend.realtime.descriptor.discriminatory;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Properties;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.evince.datasource.MeasurementDataSource;
import se.telsatia.breeze.evince.datasource.MeasurementImportInfo;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.LoadHelper;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.windows.FloatTextWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class DiscriminatoryAnalysis {
	
	/**
	 * Outcomes ordered by rising score, as calculateType assigns them from the three q2y
	 * thresholds.
	 */
	public enum Type {
		Connected, 
		ProbablyConnected, 
		ProbablyDisconnected, 
		Disconnected
	}
	
	/**
	 * Number of observations handed to the space-filling selection in perform.
	 */
	private final double modelsamples = 50.0;
	private final int wait = 5;
	/**
	 * Upper bound on model components; the dataset size can lower it further.
	 */
	private final int max_components = 5;	
	private final double cutOffLow = 0.4;
	private final double cutOffHigh = 2.0;
	private final double dcritFactor = 3.0;
	
	/**
	 * Boundaries used by calculateType: score <= 2.4 is Connected, below 2.8 ProbablyConnected,
	 * below 3.2 ProbablyDisconnected, otherwise Disconnected.
	 */
	private final double q2y_threshold_low = 2.4;
	private final double q2y_threshold_medium = 2.8;
	private final double q2y_threshold_high = 3.2;
	/**
	 * Filled only by perform, so getResultImage returns null until perform has run.
	 */
	private BufferedImage resultImage;
	
	/**
	 * Returns the score 1 + margin, where margin comes from the model's cumulative Q2Y, and
	 * overwrites the category factor cf on every sample as a side effect.
	 */
	public double perform(BreezeProgressManager pm, List<BasicSample> samples, CategoryFactor cf) {
		Project_GUI pg = Project_GUI.createNewProject(false);
		MeasurementDataSource mds = new MeasurementDataSource(samples);
		mds.autoIdentifyData(pm, Integer.MAX_VALUE);
		DataSet ds = LoadHelper.loadDataSource(pg, pm, new MeasurementImportInfo(), mds, new Properties());
		// SNV is applied before centering, so the centering acts on the SNV-scaled variables.
		ds.createModification(pm, "var", "snv");	
		ds.createModification(pm, "var", "center");
		AbstractModel spaceFillingModel = ds.createModel(pm, "pca", 3.0);
		// The fixed "randomseed=0" passes the same seed on every run, so repeated runs with the
		// same samples use the same seed for the selection.
		ds.includeOnly(pm, "obs", spaceFillingModel, "spacefilling", modelsamples, new ScriptHelper.ScriptProperties(new String[] {"randomseed=0"}));
		// Components are capped at N - 2 training observations; with 6 training rows max_possible
		// is 4, so max = min(4, 5) = 4.
		int max_possible = ((AbstractDataMatrix)ds.get("xtraining")).getN() - 2;
		int max = Math.min(max_possible, max_components);
		EvinceScriptCommands.apply(pm, "GAPLSDA", ds, new ScriptHelper.ScriptProperties(new String[]{"maxcomponents=" + max, "wait=" + wait}));
		ds.setTest(1.0);
		AbstractModel scoreModel = ds.createModel(pm, "PLS-DA", new ScriptHelper.ScriptProperties(new String[] {"ycategory=Type", "crossvalidation=true", "maxcomponents=" + max}));
		scoreModel.setName("DescriptorAnalysis");
		scoreModel.set("cutOffLow", cutOffLow);
		scoreModel.set("cutOffHigh", cutOffHigh);
		double dcritX = scoreModel.getDcritX();
		scoreModel.setUseDcrit(true);
		// Widens the model's critical X distance threefold before the model changes are applied.
		scoreModel.setDcritX(dcritX * dcritFactor);
		double val = scoreModel.getMatrixByName("q2y_cum").getValue().doubleValue();
		// Integer division keeps only the tenths digit of Q2Y: 0.93 gives 93 / 10 = 9, then (9 -
		// 7) * 1.33 = 2.66. Any Q2Y below 0.80 gives 0 through Math.max, so q2 is 1.
		double margin = Math.max(0, (((int)(val * 100)) / 10 - 7) * 1.33); 
		double q2 = 1 + margin;
		Type type = calculateType(q2);
		// Runs before applyChanges and the plot, so the class labels and colours set here are in
		// place when the model changes are applied and the image is drawn.
		setTypeCategory(ds.getCategory("Type"), type, samples, cf);
		scoreModel.applyChanges(pm);
		resultImage = createResultImage(pm, pg, scoreModel);
		System.out.println(type);
		ds.close();
		return q2;
	}

	/**
	 * Labels class 1 "Unknown" and classes 2 and 3 according to val; for Connected both are "A".
	 * Each sample's cf value is then set to the cf class index whose name matches its row's label.
	 */
	private static void setTypeCategory(InnerColumnClass type, Type val, List<BasicSample> samples, CategoryFactor cf) {
		type.setClassSettings(1.0, "Unknown", "red");
		switch(val) {
		case Connected: 
			type.setClassSettings(2.0, "A", "green");
			type.setClassSettings(3.0, "A", "green");
			break;
		case ProbablyConnected: 
			type.setClassSettings(2.0, "A", "yellow");
			type.setClassSettings(3.0, "B", "blue");
			break;
		case ProbablyDisconnected: 
			type.setClassSettings(2.0, "A", "green");
			type.setClassSettings(3.0, "B", "blue");
			break;
		case Disconnected: 
			type.setClassSettings(2.0, "A", "green");
			type.setClassSettings(3.0, "B", "yellow");
			break;
		}
		ClassTypes ct = type.getObject();
		// Row i of the category column is paired with samples.get(i), so the dataset must keep the
		// order of the input list.
		for(int i = 0; i < samples.size(); i++) {
			String className = ct.getTypeDescription(type.getValueShort(i));
			int classIndex = cf.getClassIndex(className);
			samples.get(i).getSampleValues().setValue(cf, classIndex);
		}
	}
	
	private void adjustAccordingToType() {
	}
	
	/**
	 * Boundaries are inclusive at the low threshold only: 2.4 gives Connected, 2.8 gives
	 * ProbablyDisconnected, 3.2 gives Disconnected.
	 */
	public Type calculateType(double q2) {
		if(q2 <= q2y_threshold_low) {
			return Type.Connected;
		}else {
			if(q2 < q2y_threshold_high) {
				if(q2 < q2y_threshold_medium) {
					return Type.ProbablyConnected;
				}
				return Type.ProbablyDisconnected;
			}
			return Type.Disconnected;
		}
	}

	/**
	 * Draws all prediction scores as small gray points, then overlays the same scores larger and
	 * coloured by prediction category, and captures the plot as an 800 by 800 image.
	 */
	private static BufferedImage createResultImage(BreezeProgressManager pm, Project_GUI pg, AbstractModel scoreModel) {
		AbstractPlotLayout plot = (AbstractPlotLayout)EvinceScriptCommands.createPlot(pg, pm, "Score2D", scoreModel, null, new Properties());
		AbstractDataMatrix tpred = (AbstractDataMatrix)scoreModel.getLocalPredictionNode().get("tpred");
		plot.set("root", tpred);
		plot.setColor("fixed", "gray");
		plot.setSize("fixed", 3.0);
		AbstractAxisLayer aal = (AbstractAxisLayer)plot.addLayer(tpred);
		aal.setSize("fixed", 7.0);
		aal.setColor("predictioncategory");
		// Tags the plot with the current time as HHmmss.
		String tag = EvinceScriptCommands.getConstant("date", "HHmmss").toString();
		plot.setTitle("Discriminatory Analysis Model");
		plot.set("tag", tag);
		((FloatTextWindow)plot.getArea("labelx")).set("text", "Component 1");
		((FloatTextWindow)plot.getArea("labely")).set("text", "Component 2");
		plot.addLegend("color", new ScriptHelper.ScriptProperties(new ScriptHelper.Property[] {new ScriptHelper.Property("title", "Type")}));
		return plot.makeBufferedImageScreenShot(800, 800, false);
	}

	public BufferedImage getResultImage() {
		return resultImage;
	}

}
