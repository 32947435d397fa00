/*
 * Helpers for datasets, models and plots used by the evince views. Several methods first look for
 * a node by a fixed name (the "PCAModel" model, the "Average" or "Descriptors" dataset) and build
 * a new one only when it is missing. The exclusion helpers turn percentages of the included or NIR
 * variables into index lists. These lists are made by the interval overloads, which return 1-based
 * Double indices for exclude and include. The remaining methods render thumbnails, set plot layer
 * bands and colours, median-smooth a matrix column by column, and look up model output matrices by
 * name.
 */
package se.telsatia.breeze.evince.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.windows.FloatWindow;
import se.telsatia.map.plot.layout.AbstractPlotLayout;

public class DataTemplatesHelper {
	
	/**
	 * Reuses a "PCAModel" node if the dataset has one. Otherwise it returns null when hasX(null,
	 * 1) is zero. If not, it builds a "pca" model with Naxis components and the removezerovariance
	 * and calcdmodx options off, then names it "PCAModel" so the next call finds it.
	 */
	public static AbstractModel createPCA(BreezeProgressManager process, DataSet data, int Naxis) {
		AbstractModel m = (AbstractModel)data.getNodeByName("PCAModel");
		if(m == null) {
			if(data.hasX(null, 1).doubleValue() == 0)
				return null;
			Properties mprop = new Properties();
			mprop.put("removezerovariance", "false");
			mprop.put("calcdmodx", "false");
			m = data.createModel(process, "pca", (double)Naxis, mprop);
			if(m != null)
				m.setName("PCAModel");
		}
		return m;
	}
	
	public static boolean createThumbnail(BreezeProgressManager process, Measurement m, String preprocessing, DataSet dataset, boolean regenerate) {
		File file = m.getThumbnailFile();	
		// An existing thumbnail is kept unless regenerate is set; the return value is true only
		// when a new PNG was written.
		if(file.exists() && !regenerate)
			return false;
		Properties properties = new Properties();
		
		
		
		AbstractDataMatrix matrix = null;
		// Only "raw" and "sample" select a matrix; any other preprocessing value leaves matrix
		// null and no thumbnail is written.
		if(preprocessing.equals("raw"))
			matrix = dataset.getOriginalMatrix();
		else if(preprocessing.equals("sample"))
			matrix = dataset.getMatrix(0);
		if(matrix == null)
			return false;
		AbstractPlotLayout layout = (AbstractPlotLayout)EvinceScriptCommands.createPlot(process, "rgbimage", matrix, null, properties);
		layout.setContentReady(false);
		// All areas are removed and only a 100 by 100 plot area at the origin is set, so the saved
		// image holds just the plot.
		layout.removeArea("all");
		FloatWindow area = layout.getArea("plot");
		area.setDimension(100, 100);
		area.setPosition(0, 0);
		double fraction_k = matrix.getFoldK();
		double fraction_n = matrix.getFoldN();
		// The matrix's fold K and N fractions are passed to save, and the layout is closed
		// afterwards.
		layout.save(process, file.getAbsolutePath(), "png", fraction_k, fraction_n);
		layout.close();
		return true;
	}

	// interval is 0-100%
	public static void excludeWavelength(BreezeProgressManager process, DataSet dataset, double interval_n, double interval_p) {
		InnerColumnBoolean includedColumn= (InnerColumnBoolean)dataset.getVarDataInfo().getPrimaryColumnByType(3);
		// Without an included-flag column, nothing is excluded.
		if(includedColumn == null)
			return;
		int k = includedColumn.getSize();
		
		// Count number of included wavelengths
		int start = 0;
		int n_in = 0;
		for(int i = 0; i < k; i++) {
			if(includedColumn.getValueBool(i)) {
				if(n_in == 0)
					start = i;
				n_in++;
			}
		}
		
		int interval_n_start = (int)(n_in * interval_n / 100);
		int interval_n_end = (int)(n_in * interval_p / 100);
		// Exclusion happens only while the two counts together are smaller than k, the total
		// column count.
		if(k > interval_n_start + interval_n_end) {
			Double[] wavelengths = interval(start, start + interval_n_start);
			if(wavelengths.length > 0)
				try {
					dataset.exclude(process, "var", wavelengths);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			wavelengths = interval(start + n_in - interval_n_end, start + n_in);
			if(wavelengths.length > 0)
				try {
					dataset.exclude(process, "var", wavelengths);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
		}
		
		
	}
	
	/**
	 * All "Descriptor" variables are excluded. Then the first intervalBegin percent and last
	 * intervalEnd percent of the "NIR" class indices are excluded, each count truncated and capped
	 * at the NIR count. For example, 50 NIR variables with 10 and 4 remove the first 5 and the
	 * last 2. Any exception is rethrown wrapped in a RuntimeException.
	 */
	public static void excludeWavelengthByDatatype(BreezeProgressManager process, DataSet dataSet, double intervalBegin, double intervalEnd) {
		try {
			VariablesInfo vi = dataSet.getVarDataInfo(); 
			InnerColumnClass datatype = dataSet.getCategory(vi, "Datatype");
			
			Double[] descriptor = datatype.getClassIndex("Descriptor");
			if(descriptor.length > 0)
				dataSet.exclude(process, "var", descriptor);
				
			Double[] nir = datatype.getClassIndex("NIR");

			int interval_n_start = (int)(nir.length * intervalBegin / 100);
			int interval_n_start_min = Math.min(nir.length, interval_n_start);
			List<Double> removeThese = new ArrayList<Double>(Arrays.asList(nir).subList(0, interval_n_start_min));

			int interval_n_end = (int)(nir.length * intervalEnd / 100);
			int interval_n_end_min = Math.min(nir.length, interval_n_end);
			for(int i = 0; i < interval_n_end_min; i++) {
				removeThese.add(nir[nir.length - i - 1]);
			}

			if(!removeThese.isEmpty()) {
				dataSet.exclude(process, "var", removeThese.toArray(new Double[0]));
			}
			
		
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Returns, as floats, the wavelength strings of the variables that are both visible and
	 * included, in column order; the loop runs over the size of the visible column.
	 */
	public static float[] getWavelength(DataSet data) {
		VariablesInfo varinfo = data.getVarDataInfo();
		InnerColumnString wavelength = (InnerColumnString)varinfo.getPrimaryColumnByType(0);
		InnerColumnBoolean visible = (InnerColumnBoolean)varinfo.getPrimaryColumnByType(1);
		InnerColumnBoolean included = (InnerColumnBoolean)varinfo.getPrimaryColumnByType(3);

		List<Float> pWavelength = new ArrayList<Float>();
		for(int i = 0; i < visible.getSize(); i++) {
			if(visible.getValueBool(i)) {
					if(included.getValueBool(i)) {
						pWavelength.add(RtDataFormat.toNumberFloat(wavelength.getValueLocal(i)));
					}
					
				}
		}
		float[] w = new float[pWavelength.size()];
		for(int i = 0; i < pWavelength.size(); i++)
			w[i] = pWavelength.get(i);
		
		return w;
	}

	public static DataSet getAverageDataSet(BreezeProgressManager process, DataSet dataSet) {
		// The "Average" node is looked up in the dataset's parent container, and a clone is built
		// only if it is absent.
		DataSet avgDataSet = (DataSet)((DataContainer)dataSet.getTreeParent()).getNodeByName("Average");
		if(avgDataSet == null) {
			Properties properties = new Properties();
			try {
				avgDataSet = dataSet.cloneDataSet();
				avgDataSet.setName("Average_"+dataSet.getName());
				properties.put("grouptype", "all");
				// The average is computed over the included observations with grouptype "all".
				// Observations 1..count are then excluded, with the count read after the
				// modification is created. The transform becomes the training set.
				AbstractTransform transform = (AbstractTransform)avgDataSet.createModification(process, "obs", "reducetoaverage", "included", properties);
				avgDataSet.exclude(process, "obs", interval(((Double)avgDataSet.get("observations")).intValue()));
				avgDataSet.setTrain(transform);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return avgDataSet;
	}

	public static DataSet getDescriptorsDataSet(BreezeProgressManager process, DataSet dataSet) {
		DataSet descriptorDataSet;
		
		DataContainer container = (DataContainer)dataSet.getTreeParent();
		// Returns null when the dataset has no parent container.
		if(container == null)
			return null;
			descriptorDataSet = (DataSet)container.getNodeByName("Descriptors");
			
		if(descriptorDataSet == null) {
				descriptorDataSet = dataSet.cloneDataSet();
				descriptorDataSet.setManual(process, dataSet.isManual());
				descriptorDataSet.setName("Descriptors");
				// All variables are excluded first, then only the "Descriptor" class indices are
				// included again, so the clone keeps just the descriptors. The manual flag is
				// copied from the source dataset.
				descriptorDataSet.exclude(process, "var");
				descriptorDataSet.include(process, "var", dataSet.getCategory(dataSet.getVarDataInfo(), "Datatype").getClassIndex("Descriptor"));
		}
		return descriptorDataSet;
		
	}

	/**
	 * Shifts each 0-based index to a 1-based Double; for example {0, 4} becomes {1.0, 5.0}.
	 */
	public static Double[] interval(int[] pWavelenghtIndex) {
		Double[] wavelenghtIndex = new Double[pWavelenghtIndex.length];
		for(int i = 0; i < pWavelenghtIndex.length; i++) {
			wavelenghtIndex[i] = (double)pWavelenghtIndex[i]+1;
		}
		return wavelenghtIndex;
	}

	/**
	 * Returns the 1-based indices 1..n_control.
	 */
	public static Double[] interval(int n_control) {
		return interval(0, n_control);
	}
	/**
	 * Maps the half-open range [i_from, i_to) to 1-based values; for example (3, 6) gives {4.0,
	 * 5.0, 6.0}. The result is empty when i_to is not greater than i_from.
	 */
	public static Double[] interval(int i_from, int i_to) {
		if(i_to < i_from)
			return new Double[0];
		
		Double[] idx = new Double[i_to - i_from];
		for(int i = 0; i < idx.length; i++) {
			idx[i] = (double)i_from + i + 1; 
		}
		return idx;
	}

	public static void setDefaultBand(String type, String layerType, AbstractDataMatrix matrix, AbstractPlotLayout plotLayout) {
		Properties p = new Properties();
		// Applies only to "origmatrix" or "xtraining" data shown as an RGBImage layer.
		if((type.equals("origmatrix") || type.equals("xtraining")) && !layerType.equals("Contour2D") && layerType.equals("RGBImage")) {
			int[] dband = null;
			Case c = matrix.getCase();
			if(c != null && c.getOriginalMatrix() instanceof LayerMatrix)
				dband = ((LayerMatrix)c.getOriginalMatrix()).getDefaultBand();
			// Up to three default bands from the case's original LayerMatrix go to layers 1.0 to
			// 3.0, each as a 1-based index; for example bands {10, 20, 30} give ranges 11, 21 and
			// 31.
			if(dband != null)
				for(int c2 = 0; c2 < Math.min(dband.length, 3); c2++)
					plotLayout.getLayer(c2+1.0).setDataRange(new Object[]{"range", "matrix", (double)(dband[c2]+1), p});
		}
	}

	/**
	 * Colours the layer with a gray amplitude scheme. forcereflectance is set from whether the
	 * layout holds absorbance data, and the scheme is reversed when a legend is attached. A fixed
	 * matrix range value is then set on the same layer.
	 */
	public static void setGrayBackground(AbstractPlotLayout plotLayout, double layerIndex, boolean attachLegend) {
		Properties p = new Properties();
		p.put("colorscheme", "gray");
		p.put("forcereflectance", String.valueOf(plotLayout.isAbsorbanceData()));
		if(attachLegend)
			p.put("reverse",  "true");
		AbstractAxisLayer l = plotLayout.getLayer(layerIndex);		
		l.setColor(new Object[]{ "amplitude", p});
		l.setDataRange(new Object[]{"range", "matrix", 43.0, p}  );
		
	}

	/**
	 * Median-filters each column with kernel 5 by running "processimage" on 1-based column index
	 * c+1. Each output value is written back to the original row given by getFNref, and negative
	 * references are skipped.
	 */
	public static AbstractDataMatrix smoothData(BreezeProgressManager process, AbstractDataMatrix orig_matrix) {
		Properties p = new Properties();
		p.put("type", "median");
		p.put("kernel", "5");
		MVmatrix smoothedMatrix = new MVmatrix(orig_matrix.getN(), orig_matrix.getK(), orig_matrix.getName());
		for(int c = 0; c < orig_matrix.getK(); c++) {
			p.put("index", String.valueOf(c+1));
			AbstractDataMatrix matrix = (AbstractDataMatrix)EvinceScriptCommands.apply(process, "processimage", orig_matrix, p);
			int[] ref = matrix.getFNref();
			int _n = matrix.getN();
			int _k = matrix.getK();
			for(int cn =0;  cn < _n; cn++) {
				for(int ck =0; ck < _k; ck++) {
					// The reference array is column-major over the processed matrix; for example
					// _n=4, cn=1, ck=2 gives index 9.
					int index_ref_for_scatter = ck*_n + cn;
					final int resample_column_index = ref[index_ref_for_scatter];
					if(resample_column_index >= 0) 
						smoothedMatrix.setValue(resample_column_index, c, matrix.getValue(cn, ck));
				}
			}
		}
		smoothedMatrix.set(orig_matrix);
		// The smoothed matrix takes the original's tree parent, so it sits beside the source in
		// the node tree.
		smoothedMatrix.setTreeParent(orig_matrix.getTreeParent());
		return smoothedMatrix;
	}

	/**
	 * Returns null for a null model. "model" means ObsDMX for SIMCA and T otherwise. Any other
	 * name loses its "model_" prefix, so "model_T" looks up "T" in turn among the model's
	 * matrices, its default prediction named "", and its "Explained variances" container.
	 */
	public static AbstractDataMatrix getMatrix(AbstractModel model, String layerNameName) {
		AbstractDataMatrix matrix = null;
		if(model != null) {
			if(layerNameName.equals("model")) {
				if(model.getModelName().equals("SIMCA"))
					matrix = model.getMatrixByName("ObsDMX");
				else matrix = model.getMatrixByName("T");
			} else {
		        String name_outmatrix = layerNameName.substring("model_".length());
				matrix = model.getMatrixByName(name_outmatrix  );
				if(matrix == null) {
					AbstractPrediction prediction = model.getPrediction("");
					if(prediction != null)
						matrix = (AbstractDataMatrix)prediction.getNodeByName(name_outmatrix);
				}
				if(matrix == null) {
					DataContainer dc_explaind = (DataContainer)model.getNodeByName("Explained variances");
					if(dc_explaind != null)
						matrix = (AbstractDataMatrix)dc_explaind.getNodeByName(name_outmatrix);
				}
			}
		}
		return matrix;
	}
}
