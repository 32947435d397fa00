/*
 * Defines the contract for model wrappers: XML saving, matrix access, applying changes,
 * transformation and wavelength settings, critical values, and access to the analyse and the
 * underlying evince model. Transformation lists the supported preprocessing steps with their names
 * and defaults. ModelWithSample adds sample inclusion, variable selection and segmentation, and
 * getEvinceModel reaches the underlying model from either a ModelWithSample or a SampleModel.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Element;

import se.telsatia.breeze.common.entry.factor.FactorOrDescriptor;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.table.ISegmentationLevelHashId;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.center.TCenterInfo;
import se.telsatia.map.datasetcontainer.transform.cr.ContinuumRemovalInfo;
import se.telsatia.map.datasetcontainer.transform.derivative.DerivativeInfo;
import se.telsatia.map.datasetcontainer.transform.logarithm.LogarithmInfo;
import se.telsatia.map.datasetcontainer.transform.savitzky.SavitzkyInfo;
import se.telsatia.map.datasetcontainer.transform.snv.SnvInfo;
import se.telsatia.map.datasetcontainer.transform.uvscale.TUVScaleInfo;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.model.AbstractModel;

public interface Model {
	/**
	 * Passed to setSegmentationLevel together with the new level and segmentation id.
	 */
	public enum ModelStatus { Normal, Reload, Reset }
	public enum Transformation {
		/**
		 * Each constant carries whether it is on by default, its info object's string form, a
		 * display name, an XML name and a tree type number; only SNV and Center default to on.
		 */
		SavitzkyGolay(false, new SavitzkyInfo(), "Savitzky-Golay Smoothing", "savitzkygolay", 10),
		ContinuumRemoval(false, new ContinuumRemovalInfo(), "Continuum removal", "continuumremoval", 15),
		Derivative(false, new DerivativeInfo(), "Derivative", "derivative", 9),
		SNV(true, new SnvInfo(), "Standard Normal Variate correction", "snv", 11),
		Logarithm(false, new LogarithmInfo(), "Logarithm", "logarithm", 7),
		Center(true, new TCenterInfo(), "Center", "center", 0),
		UvScale(false, new TUVScaleInfo(), "UV Scale", "uvscale", 1);

		private final boolean def;
		private final String infoName;
		private final String evinceName;
		private final String xmlName;
		private final int treeType;
		
		/**
		 * The info object is kept only as its toString result; a null info gives an empty info
		 * name. Every constant here passes a non-null info.
		 */
		Transformation(final boolean def, final AbstractInfo info, final String evinceName, final String xmlName, final int treeType) {
			this.def = def;
			this.evinceName = evinceName;
			this.xmlName = xmlName;
			this.treeType = treeType;
			if (info != null) {
				infoName = info.toString();
			} else {
				infoName = "";
			}
		}
		
		public String getInfoName() {
			return infoName;
		}

		public String getEvinceName() {
			return evinceName;
		}

		public String getXmlName() {
			return xmlName;
		}

		public boolean isDefault() {
			return def;
		}

		public int getTreeType() {
			return treeType;
		}

	}

	public interface ModelWithSample extends Model, ISegmentationLevelHashId {

		public Analyse getAnalyse();
		public int getSegmentationLevel();
		public String getSegmentationHashId();
		/**
		 * Built fresh on each call from the current level and hash id.
		 */
		default SegmentationIdentifier getSegmentationIdentifier() {
			return new SegmentationIdentifier(getSegmentationLevel(), getSegmentationHashId());
		}
		/**
		 * Each sample index carries two flags: plain inclusion and test inclusion.
		 */
		public boolean sampleIsIncluded(int sampleIndex);
		public boolean sampleIsIncludedForTest(int sampleIndex);
		/**
		 * The array overload takes both flags per sample index, while the list overload takes one
		 * value for each flag that covers all the listed samples.
		 */
		public void updateSampleInclusionAndTestFlags(final ProgressManager pManager, final boolean[] sampleIncludes, final boolean[] sampleIncludesForTest);
		public void updateSampleInclusionAndTestFlags(final ProgressManager pManager, final List<Sample> samples, final boolean sampleIncludes, final boolean sampleIncludesForTest);
		public List<String> getModelVariables();
		public List<? extends FactorOrDescriptor> getSelectedVariables();
		public List<FactorOrDescriptor> getAllVariables(int segmentationLevel, String segmentationId);
		void setVariables(List<? extends FactorOrDescriptor> variables);
		public boolean setSegmentationLevel(BreezeProgressManager progressManager, int newSegmentationLevel, String segmentationId, ModelStatus status);
		public void createModel(BreezeProgressManager progressManager);
		public void balanceTrainData(BreezeProgress progress, boolean useAll, boolean useTest);
	}

	/**
	 * Exposes the category factor a classification model works on.
	 */
	public interface IClassificationModel {
		CategoryFactor getFactor();
	}

	void saveXml(Element root);
	public AbstractDataMatrix getEvinceMatrix(BreezeProgress pManager, String matrixName);
	public void applyChanges(ProgressManager progressManager);
	public void updateTransformation(ModelProperties.TransformationProperties transformationProperties);
	public void updateIncludedWavelengths(boolean[] includes);

	public HashMap<Transformation, ModelProperties.TransformationProperties> getTransformations();
	public List<Sample> getIncludedSampleList();
	boolean isWavelengthIndexIncluded(int i);
	float getWavelengthImportance(int i);
	void finishAndSave(BreezeProgressManager progressManager);
	void close();
	ModelProperties.CriticalValues getCriticalValues();
	/**
	 * Returns the analyse root, if no analyse root it should return null.
	 *
	 * @return analyse if any, else null
	 */
	public Analyse getAnalyse();

	/**
	 * Returns underlying evince model, if no model it should return null.
	 *
	 * @return evince model if any, else null
	 */
	public AbstractModel getModel();

	/**
	 * Returns null for a null argument or for any model that is neither kind, since both
	 * instanceof checks fail. ModelWithSample is tested first.
	 */
	public static AbstractModel getEvinceModel(final Model model) {
		if (model instanceof Model.ModelWithSample) {
			final Model.ModelWithSample modelWithSample = (Model.ModelWithSample) model;
			return modelWithSample.getModel();
		} else if (model instanceof SampleModel) {
			final SampleModel modelWithSample = (SampleModel)model;
			return modelWithSample.getModel();
		}
		return null;
	}
}
