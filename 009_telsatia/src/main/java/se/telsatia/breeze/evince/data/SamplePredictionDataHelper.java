/*
 * Resolves a measurement's sample-prediction data set and returns one of its matrices for
 * visualization jobs. getInmatrix looks the data set up in DataSetCache by measurement and builds
 * it with createDataSet only when the cache has none, or has one reporting no X. The freshly
 * loaded set is stored back, so later calls reuse it.
 */
package se.telsatia.breeze.evince.data;

import java.util.Properties;

import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.script.EvinceScriptCommands;

public class SamplePredictionDataHelper {

	public static AbstractDataMatrix getInmatrix(BreezeProgressManager progress, UpdateVisualizationJob job, Analyse analyse,
			String type) {
		Measurement m = (Measurement) job.getEntryData();
		DataSet dataSet = DataSetCache.get(m);
		// A cached set whose hasX() is 0 is treated like a missing one: it is reloaded and
		// replaces the cache entry.
		if (dataSet == null || dataSet.hasX().doubleValue() == 0.0) {
			dataSet = createDataSet(progress, m);
			DataSetCache.set(m, dataSet);
		}
		// Only the exact "origmatrix" selects the original matrix. Any type starting with
		// "prediction" or "classification" gets matrix 0. Anything else throws.
		if (type.equals("origmatrix")) {
			return dataSet.getOriginalMatrix();
		} else if (type.startsWith("prediction") || type.startsWith("classification")) {
			return dataSet.getMatrix(0);
		} else {
			throw new RuntimeException("SamplePredictionDataHelper: No such matrix type " + type);
		}
	}

	private static DataSet createDataSet(BreezeProgressManager progress, Measurement m) {
		Properties p = new Properties();
		p.put("apply", "nounitconversion");
		p.put("masklayer", "0");
		p.put("masksampleid", "1");
		// The loaded set is named from the measurement, e.g. name "A" with uid 7 gives "A(7)".
		DataSet ds = (DataSet) EvinceScriptCommands.load(progress, m.getPredictionRawFile().getAbsolutePath(), p);
		ds.setName(m.getName() + "(" + m.getUid() + ")");
		return ds;
	}

}
