/*
 * Defines the contract for editable models: saving to XML, matrix access, transformation and
 * wavelength updates, sample inclusion and critical values. Transformation maps each preprocessing
 * step to its info object, display name, XML name and tree type. ModelWithSample adds sample,
 * variable and segmentation handling on top of the base operations, and IClassificationModel
 * exposes a category factor. getEvinceModel obtains the underlying AbstractModel from either
 * ModelWithSample or SampleModel.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

import se.telsatia.breeze.common.entry.factor.FactorOrDescriptor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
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
     * Each constant carries a default flag, an info object, a display name, an XML name and a tree
     * type; SNV and Center are the ones marked default.
     */
    public enum Transformation {
        SavitzkyGolay(false, new SavitzkyInfo(), "Savitzky-Golay", "savitzkygolay",10),
        ContinuumRemoval(false, new ContinuumRemovalInfo(), "Continuum removal", "continuumremoval",15),
        Derivative(false, new DerivativeInfo(), "Derivative", "derivative",9),
        SNV(true, new SnvInfo(), "Standard Normal Variate correction", "snv",11),
        Logarithm(false, new LogarithmInfo(), "Logarithm", "logarithm",7),
        Center(true, new TCenterInfo(), "Center", "center",0),
        UvScale(false, new TUVScaleInfo(), "UV Scale", "uvscale",1);

        private final boolean def;
        private final AbstractInfo info;
        private final String evinceName;
        private final String xmlName;
		private final int treeType;

        Transformation(final boolean def, final AbstractInfo info, final String evinceName, final String xmlName, final int treeType) {
            this.def = def;
            this.evinceName = evinceName;
            this.xmlName = xmlName;
			this.treeType = treeType;
            this.info = info;
        }

        /**
         * Uses the info object's text, or an empty string when there is no info.
         */
        public String getInfoName() {
            if (this.info != null) {
                return this.info.toString();
            }
            return "";
        }

        /**
         * The info object can build a name from the given properties; when it returns null, the
         * display name is used.
         */
        public String getCompoundName(Properties properties) {
            String res = info.getCompoundName(properties);
            if (res != null) {
                return res;
            }
            return evinceName;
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

    public enum ModelStatus {
        Normal,
        Reload,
        Reset;
    }

    public static interface ModelWithSample extends Model, ISegmentationLevelHashId {

        Analyse getAnalyse();
        /**
         * Builds a new identifier on each call from the current segmentation level and hash id.
         */
        default SegmentationIdentifier getSegmentationIdentifier() {
            return new SegmentationIdentifier(getSegmentationLevel(), getSegmentationHashId());
        }
        boolean sampleIsIncluded(int index);
        boolean sampleIsIncludedForTest(int index);
        /**
         * One overload replaces all inclusion and test flags from arrays; the other applies one
         * include/test pair to the given samples.
         */
        void updateSampleInclusionAndTestFlags(final ProgressManager progress,
                                               final boolean[] newInclusionFlags,
                                               final boolean[] newTestSetInclusionFlags);
        void updateSampleInclusionAndTestFlags(final ProgressManager progress,
                                               final List<Sample> samples,
                                               final boolean toInclude,
                                               final boolean toBeTested);
        List<String> getModelVariables();
        List<? extends FactorOrDescriptor> getSelectedVariables();


        List<FactorOrDescriptor> getAllVariables(final int level, final String levelId);

        void setVariables(List<FactorOrDescriptor> variables);

        /**
         * Takes the selected level index and hash id, plus a ModelStatus.
         */
        boolean setSegmentationLevel(BreezeProgressManager progress, int selectedIndex, String hashId, ModelStatus normal);

        void createModel(BreezeProgressManager progress);

        void balanceTrainData(BreezeProgress progress, boolean shuffle, boolean stratify);
    }

    public static interface IClassificationModel {
        public CategoryFactor getFactor();
    }
    void saveXml(Element nodeModel);

    AbstractDataMatrix getEvinceMatrix(BreezeProgress progress, String matrix);
    void applyChanges(ProgressManager progress);

    void updateTransformation(ModelProperties.TransformationProperties properties);
    void updateIncludedWavelengths(boolean[] includedFlags);

    HashMap<Transformation, ModelProperties.TransformationProperties> getTransformations();
    List<Sample> getIncludedSampleList();


    public boolean isWavelengthIndexIncluded(int wavelengthIndex);
    public float getWavelengthImportance(int wavelengthIndex);
    void finishAndSave(BreezeProgressManager progress);
    void close();

    ModelProperties.CriticalValues getCriticalValues();

    Analyse getAnalyse();
    AbstractModel getModel();

	/**
	 * Only ModelWithSample and SampleModel are resolved, with ModelWithSample checked first; for
	 * any other Model this returns null even though Model declares getModel.
	 */
	static AbstractModel getEvinceModel(Model model) {

		if (model instanceof ModelWithSample mwithsample) {
			return mwithsample.getModel();
		} else if (model instanceof SampleModel smodel) {
			return smodel.getModel();
		}
		return null;
	}
}
