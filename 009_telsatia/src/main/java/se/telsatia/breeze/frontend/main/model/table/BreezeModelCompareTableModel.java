/*
 * Builds one comparison row per analysis and the seven matching column headers: name, comma-joined
 * variable names, method, rating, two score cells and a free-text cell. Runtime-method analyses
 * take their scores from the first result parsed from the analysis setup XML node. Other analyses
 * use their own Q2Y, R2Y and component count. Numeric cells are ModelCompare objects that carry a
 * value together with its range and a colour.
 */
package se.telsatia.breeze.frontend.main.model.table;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.FactorOrDescriptor;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.AbstractRuntimeModel;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;

public class BreezeModelCompareTableModel extends DefaultBreezeTableImpl {
	@Override
	public Vector createVOVector(Object obj) {
		Vector vector;

		vector = new Vector();
		
		// Only Analyse objects are expected here, and any other type throws ClassCastException.
		// The runtime branch below reads the setup XML, while the other branch reads the
		// analysis's stored statistics.
		Analyse analyse = (Analyse) obj;
		BasicAnalyse.ModelMethod method = analyse.getModelMethod();
		
		vector.add(analyse.getName());
		vector.add(getVariableNames(analyse));
	    vector.add(method.getMethod());			
	    // The rating is scaled to a whole number from 0 to 100, so a rating of 0.876 becomes
	    // Math.round(87.6) = 88 on a 0..100 range.
	    vector.add(new ModelCompare((int)Math.round(100*analyse.getRating()), 0, 100, BreezeType.Analyse.getColor()));
	    
	    // Both branches add exactly three more cells, so every row has seven cells and stays
	    // aligned with the headers from getTableHeader.
	    if (method.isRuntime()) {
	    	AbstractRuntimeModel.RuntimeResultList resultList = new AbstractRuntimeModel.RuntimeResultList(analyse.getSetupXmlNode());
	    	List<AbstractRuntimeModel.RuntimeResult> list = resultList.results;
	    	if (list.isEmpty()) {
	    		// When there are no runtime results, both score cells show 0 and the Other column
	    		// is left empty.
	    		vector.add(new ModelCompare(0, 0, 1, RtPerfectSpread.generateColor(2)));
	    		vector.add(new ModelCompare(0, 0, 1, RtPerfectSpread.generateColor(0))); 
	    		vector.add(""); 
	    	} else {
	    		// Only the first result is shown. Its cross-validation value fills the Q2Y column
	    		// and its first accuracy entry fills R2Y, using the same colour indices as the
	    		// non-runtime branch.
	    		AbstractRuntimeModel.RuntimeResult result = list.get(0);
	    		vector.add(new ModelCompare((float) result.crossValidationResult, 0, 1, RtPerfectSpread.generateColor(2)));
	    		vector.add(new ModelCompare(result.accuracy.get(0).floatValue(), 0, 1, RtPerfectSpread.generateColor(0))); 
	    		vector.add(result.algorithmName);
	    	}
	    } else {	    
		    vector.add(new ModelCompare((float) analyse.getQ2y(), 0, 1, RtPerfectSpread.generateColor(2)));
		    vector.add(new ModelCompare((float) analyse.getR2y(), 0, 1, RtPerfectSpread.generateColor(0)));
		    
		    int comp = analyse.getComponents();
		    // A count of zero or less gives an empty cell rather than "0 components".
		    if (comp > 0) {
		    	vector.add(comp + " components");
		    } else {
		    	vector.add("");
		    }
	    }
		
		return vector;
	}

	/**
	 * Null entries are skipped, and a separator is added only once the buffer already holds text,
	 * so [A, null, B] gives "A, B". A null variable list gives an empty string.
	 */
	private String getVariableNames(Analyse analyse) {
		StringBuffer buffer = new StringBuffer();

		List<FactorOrDescriptor> foctorOrDescriptors = analyse.getVariables();
		
		if (foctorOrDescriptors != null) {
			for (FactorOrDescriptor factorOrDescriptor : foctorOrDescriptors) {
				if (factorOrDescriptor == null) {
					continue;
				}
				if (buffer.length() > 0) {
					buffer.append(", ");
				}
				buffer.append(factorOrDescriptor.getName());
			}
		}
		
		return buffer.toString();
	}

	@Override
	public List<Object> getTableHeader(List content) {
		List<Object> header;

		header = new ArrayList<Object>();

		header.add("Name");
		header.add("Variable");
		header.add("Method");
		header.add("Rating");
		header.add("Q2Y");
		header.add("R2Y");
		header.add("Other");

		return header;
	}
	
	/**
	 * A Number subclass, so the integer conversions below truncate the float value toward zero.
	 */
	public static class ModelCompare extends Number {
		
		public float value, min, max;
		public Color color;

		public ModelCompare(float value, float min, float max, Color color) {
			this.value = value;
			this.min = min;
			this.max = max;
			this.color = color;
		}
		
		public String toString() {
			return RtDataFormat.toString(value);
		}
		
		/**
		 * Returns where the value lies within [min, max] as a fraction, e.g. a rating of 88 on
		 * 0..100 gives 0.88. An empty or inverted range returns 0 instead of dividing by zero, and
		 * the result is not clamped.
		 */
		public float normalised() {
			float x = (max - min);
			if (x > 0) {
				return (value - min) / x;
			} else {
				return 0f;
			}
		}

		@Override
		public int intValue() {
			return (int) value;
		}

		@Override
		public long longValue() {
			return (long) value;
		}

		@Override
		public float floatValue() {
			return value;
		}

		@Override
		public double doubleValue() {
			return value;
		}
		
	}
	
}
