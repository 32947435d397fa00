/*
 * Resolves a matrix name to what a caller should use for an analysis: the analysis itself, a
 * matrix from its base model, or the first matrix of a dataset built from the analysis's
 * prediction data. That dataset comes from the nested MeasurementDataSource subclass, which
 * gathers the measurements of the analysis's spectral groups and builds a sample prediction list.
 * The dataset is then loaded through LoadHelper and stored in DataSetCache, keyed by the analysis,
 * so later "xtraining" requests reuse it.
 */
package se.telsatia.breeze.evince.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import se.telsatia.breeze.common.entry.factor.FactorList;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.AnalyseSpectralGroup;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.SamplePredictionList;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.datasource.MeasurementDataSource;
import se.telsatia.breeze.evince.datasource.MeasurementImportInfo;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.main.model.table.PredictionTableViewContainer;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.LoadHelper;
import se.telsatia.map.model.AbstractModel;

public class AnalyseDataHelper {
	
	public static Object getInmatrix(Project_GUI parent, BreezeProgressManager process, Analyse analyse, String inMatrixString, PredictionTableViewContainer.ClassificationViewType typeView) {
		// "analyse" is checked before the base model is fetched, so that name never triggers model
		// loading.
		if(inMatrixString.equals("analyse"))
			return analyse;
		
	
		// If loaded model, check for standard models first
		AbstractModel model;
		model  = analyse.getBaseModel(process);
		if(model != null) {
			// Names starting with "model", and "xtr", are served only when a base model exists;
			// without one they fall through to the final exception.
			if(inMatrixString.startsWith("model"))
				return DataTemplatesHelper.getMatrix(model, inMatrixString);
			else if(inMatrixString.equals("xtr")) {
				DataSet dataset = model.getDataSet();
				if(dataset != null)
					return dataset.getMatrix(0);
				else return null;
			} 
				
		} 
		
		// "xtraining" does not depend on the base model, so it works even when getBaseModel
		// returned null.
		if(inMatrixString.equals("xtraining")) {
			analyse.checkFullyParsed();
			DataSet dataset;
			dataset = DataSetCache.get(analyse); 
			if (dataset == null) {
				dataset = createExternalDataSet(parent, process, analyse, typeView);
				DataSetCache.set(analyse, dataset);
			}
			// Reached when both the cache and a fresh build gave no dataset; this is reported as
			// an information message rather than a failure.
			if(dataset == null)
				throw new ErrorHandler.InformationMessageException("No data available");
			
			return dataset.getMatrix(0);

		} else
			throw new RuntimeException("AnalyseDataHelper: No such matrix type "+inMatrixString);
	}

	private static DataSet createExternalDataSet(Project_GUI parent, BreezeProgressManager process, Analyse analyse, PredictionTableViewContainer.ClassificationViewType typeView) {
		MeasurementImportInfo measurementImportInfo = new MeasurementImportInfo();
		MeasurementDataSource ds = createPredictionDataSource(process, analyse, typeView);
		// The data source identifies its data before it is handed to the loader, which receives
		// empty load properties.
		ds.autoIdentifyData(process, Integer.MAX_VALUE);
		DataSet dataset = LoadHelper.loadDataSource(parent, process, measurementImportInfo, ds, new Properties());
		
		return dataset;
		
	}
	
	public static class PredictionDataSource extends MeasurementDataSource {
		private final SamplePredictionList samplePredictionList;

		public PredictionDataSource(BreezeProgressManager process, Analyse analyse, List<AnalyseSpectralGroup> spectralGroups, int level, PredictionTableViewContainer.ClassificationViewType typeView) {
			// super must come first in Java, so the superclass is built before the classification
			// check can reject the analysis.
			super(spectralGroups, new SegmentationIdentifier(level, null), null, typeView.isExternal(), null);
			
			// Non-classification analyses are refused with an information message and no
			// prediction list is built.
			if(!analyse.getModelMethod().isClassification())
				throw new ErrorHandler.InformationMessageException("Only for classification models");
			samplePredictionList = SamplePredictionList.fromModel(process, analyse, getMeasurements(analyse, spectralGroups), level, typeView.isExternal(), typeView.isTrain() );
		}

		public SamplePredictionList getSamplePredictionList() {
			return samplePredictionList;
		}

		/**
		 * Flattens the child measurements of every spectral group into one list, in group order.
		 */
		private List<Measurement> getMeasurements(Analyse analyse, List<AnalyseSpectralGroup> spectralGroups) {
			List<Measurement> measurements = new ArrayList<>();
			for (AnalyseSpectralGroup spectralGroup : spectralGroups) {
				measurements.addAll(spectralGroup.getChildList());
			}
			return measurements;
		}

		public FactorList getFactorList() {
			return samplePredictionList.getAnalyse().getFactorList();
		}

	
		
	}
public static PredictionDataSource createPredictionDataSource(BreezeProgressManager process, Analyse analyse,PredictionTableViewContainer.ClassificationViewType typeView) {
		
		// A negative segmentation level is clamped to 0; for example -1 becomes 0, while 2 stays
		// 2.
		Integer level = analyse.getSegmentationIdentifier().Level;
		if (level < 0)
			level = 0;
		return new PredictionDataSource(process, analyse, analyse.getGroups(typeView.isExternal()), level, typeView);
	}
}
