/*
 * Builds the cell values of a confusion-matrix table. For each predicted class, every row type
 * decides what count and what denominator go into a PredictionClass. That cell derives a share
 * from the two and keeps a type that sets both its text and, through the renderer, its color; rows
 * also say which samples lie behind a cell. createVOVector and getTableHeader filter the predicted
 * classes the same way so cells and headers stay aligned, and both read the SamplePredictionList
 * that must be set first.
 */
package se.telsatia.breeze.frontend.main.model.table;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SamplePredictionList;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.model.predictiontable.SharedPredictionTable;

public class BreezeClassificationTableModel extends DefaultBreezeTableImpl {

	/**
	 * Cell kinds; each carries a base color that getColor passes through
	 * RtPerfectSpread.blendWhite with fixed arguments.
	 */
	public enum Type {
		Diagonal(Color.green),
		Error(Color.red),
		TotalClass(Color.white),
		Total(Color.orange),
		None(Color.white),
		Statistics(Color.white),
		Added(Color.yellow)
		;

		private final Color color;

		Type(Color color) {
			this.color = color;
		}

		public Color getColor() {
			return RtPerfectSpread.blendWhite(color, 0.6, 0.0);
		}
	}

	/**
	 * Immutable cell value: a count, its share of a total and a type; catClass is the predicted
	 * class, or null for the Total column.
	 */
	public static class PredictionClass {

		private final CatClass catClass;

		private final float number;
		private final float percent;

		private final Type type;

		public PredictionClass(CatClass catClass) {
			this.catClass = catClass;
			number = 0;
			percent = 0;
			type = Type.None;
		}

		public PredictionClass(CatClass catClass, float number, float total, Type type) {
			this.catClass = catClass;
			this.number = number;
			this.type = type;

			// A zero or negative total gives a share of 0 rather than dividing; e.g. 3 of 12 gives
			// 0.25.
			if (total > 0) {
				percent = number / total;
			} else {
				percent = 0;
			}
		}

		@Override
		public String toString() {
			// Statistics cells show only the share as a percentage; others show the count,
			// followed by the percentage in parentheses when the share is above zero.
			if (showData()) {
				if (type == Type.Statistics) {
					return NiceDataFormat.toPercent(percent, true);

				} else {
					String text = NiceDataFormat.toString(number);

					if (percent > 0) {
						return text + " (" + NiceDataFormat.toPercent(percent, true) + ")";

					}

					return text;
				}

			}
			return "";
		}

		public float getPercent() {
			return percent;
		}

		/**
		 * Cells with nothing to show report None, so the renderer paints them like blank cells.
		 */
		public Type getType() {
			if (showData()) {
				return type;

			} else {
				return Type.None;
			}
		}

		/**
		 * A zero count is hidden unless the type is Total, Diagonal or Statistics, so empty error,
		 * added and per-class total cells render blank while a zero diagonal still shows 0.
		 */
		private boolean showData() {
			return number > 0 || type.equals(Type.Total) || type.equals(Type.Diagonal) ||
					type.equals(Type.Statistics);
		}

		public CatClass getCatClass() {
			return catClass;
		}
	}

	/**
	 * Base row with no name, blank cells and no samples; used as a separator and overridden by the
	 * other row kinds.
	 */
	public static class PredictionRow {
		public String getName() {
			return "";
		}

		public PredictionClass getTotal() {
			return new BreezeClassificationTableModel.PredictionClass(null);
		}

		public PredictionClass getPrediction(CatClass predictedClass) {
			return new BreezeClassificationTableModel.PredictionClass(predictedClass);
		}

		public List<Sample> getSampleAt(PredictionClass predictionClass) {
			return new ArrayList<>();
		}
	}

	/**
	 * One actual class: each cell counts samples of that class predicted as the column's class, as
	 * a share of all samples of the actual class.
	 */
	public static class PredictionRowClass extends PredictionRow {

		private final CatClass actualClass;
		private final SharedPredictionTable predictionTable;

		public PredictionRowClass(SharedPredictionTable predictionTable,
							CatClass actualClass) {
			this.predictionTable = predictionTable;
			this.actualClass = actualClass;
		}

		public PredictionClass getPrediction(CatClass predictedClass) {
			return new PredictionClass(predictedClass,
					predictionTable.get(actualClass.getValueIdx(),
							predictedClass.getValueIdx()),
					predictionTable.get(actualClass.getValueIdx()), getType(predictedClass));
		}

		private Type getType(final CatClass predictedClass) {

			// Added classes are checked first, so an added class is never colored as diagonal or
			// error.
			if (predictedClass.isAdded()) {
				return Type.Added;
			} else {
				return actualClass.getValueIdx() == predictedClass.getValueIdx() ?
						Type.Diagonal : Type.Error;
			}
		}

		@Override
		public PredictionClass getTotal() {
			return new PredictionClass(null, predictionTable.get(actualClass.getValueIdx()),
					predictionTable.getTotal(),
					Type.TotalClass);
		}

		@Override
		public List<Sample> getSampleAt(final PredictionClass predictionClass) {
			// Sample lists are indexed with 0 for the class total and value index plus one for
			// each predicted class; a null class outside a TotalClass cell yields an empty list.
			CatClass predictedClass = predictionClass.getCatClass();

			if (predictedClass != null) {
				return predictionTable.getObject(actualClass.getValueIdx(), predictedClass.getValueIdx() + 1);

			} else if (predictionClass.getType().equals(Type.TotalClass)) {
				return predictionTable.getObject(actualClass.getValueIdx(), 0);
			}

			return new ArrayList<>();
		}

        @Override
		public String getName() {
			if (actualClass.isNoClass()) {
				return "No class";
			}

			return actualClass.getName();
		}
	}

	/**
	 * The "# Predicted" row: how many samples were predicted as each class, as a share of all
	 * samples; its Total type keeps zero counts visible.
	 */
	public static class PredictionRowPredicted extends PredictionRow {
		protected final SharedPredictionTable predictionTable;

		public PredictionRowPredicted(SharedPredictionTable predictionTable) {
			this.predictionTable = predictionTable;
		}

		public String getName() {
			return "# Predicted";
		}

		public PredictionClass getTotal() {
			return new PredictionClass(null, predictionTable.getTotal(),
					predictionTable.getTotal(),
					Type.Total);
		}

		public PredictionClass getPrediction(CatClass predictedClass) {
			return new PredictionClass(predictedClass,
					predictionTable.getTotal(predictedClass.getValueIdx()),
					predictionTable.getTotal(), Type.Total);
		}

        @Override
        public List<Sample> getSampleAt(PredictionClass predictionClass) {

	        CatClass predictedClass = predictionClass.getCatClass();

            // Same offset of one as in PredictionRowClass; the Total column, with a null class,
            // returns a new list holding all samples.
            if (predictedClass != null) {

                int predictedClassIdx = predictedClass.getValueIdx() + 1;

                return predictionTable.getTotalObject(predictedClassIdx);
            } else {
                return new ArrayList<>(predictionTable.getAllObjects());
            }

        }
	}

	public enum StatisticsType {
		Precision(""),
		Recall(""),
		Fscore("F-score"),
		;

		final private String name;

		/**
		 * An empty label falls back to the constant's own name, so only Fscore has a custom text.
		 */
		StatisticsType(final String name) {
			this.name = name.length() > 0 ? name : name();
		}

		public String toString() {
			return name;
		}
	}

	public static class PredictionRowStatistics extends PredictionRow {
		private final SharedPredictionTable predictionTable;
		private final StatisticsType type;

		public PredictionRowStatistics(SharedPredictionTable predictionTable, StatisticsType type) {
			this.predictionTable = predictionTable;
			this.type = type;
		}

		public String getName() {
			return type.toString();
		}

		public PredictionClass getTotal() {
			return null;
		}

		/**
		 * For each class, correct is the diagonal count, predicted the column total and actual the
		 * class size, using one value index for both axes; no-class columns get null.
		 */
		public PredictionClass getPrediction(CatClass predictedClass) {
			if (!predictedClass.isNoClass()) {
				int predictionIdx = predictedClass.getValueIdx();

				int correct = predictionTable.get(predictionIdx, predictionIdx);
				int predicted = predictionTable.getTotal(predictionIdx);
				int actual = predictionTable.get(predictionIdx);

				return switch (type) {
					case Precision ->
							new PredictionClass(predictedClass, correct, predicted, Type.Statistics);
					case Recall ->
							new PredictionClass(predictedClass, correct, actual, Type.Statistics);
					// The cell gets 2PR as its count and P+R as its total, so its share is their
					// harmonic mean; precision 0.5 and recall 1.0 give 1.0/1.5, about 0.667.
					case Fscore -> {
						float precision = correct / (float) predicted;
						float recall = correct / (float) actual;
						yield new PredictionClass(predictedClass, 2 * precision * recall,
								precision + recall,
								Type.Statistics);
					}
				};
			}
			return null;
		}
	}

	/**
	 * A summary row whose Total cell shows its number out of its total; its class cells are blank.
	 */
	public static class PredictionRowNameNumber extends PredictionRow {
		private final SharedPredictionTable predictionTable;
		private final String name;
		private final int number;
		private final int total;

		public PredictionRowNameNumber(SharedPredictionTable predictionTable, String name,
								int number, int total) {
			this.predictionTable = predictionTable;
			this.name = name;
			this.number = number;
			this.total = total;
		}

		public String getName() {
			return name;
		}

		public PredictionClass getTotal() {
			return new PredictionClass(null, number, total, Type.None);
		}

		public PredictionClass getPrediction(CatClass predictedClass) {
			return new PredictionClass(predictedClass);
		}

        @Override
        public List<Sample> getSampleAt(PredictionClass predictionClass) {
            // Any name other than "Correctly" returns the incorrect samples, whichever cell is
            // selected.
            if (name.equals("Correctly")) {
                return predictionTable.getCorrectlyObjects();
            } else {
                return predictionTable.getIncorrectlyObjects();
            }
        }
    }

	private SamplePredictionList samplePredictionList;

	public void setSamplePredictionList(
			SamplePredictionList samplePredictionList) {
		this.samplePredictionList = samplePredictionList;
	}

	/**
	 * Cells follow the header order: name, total, each predicted class in list order, then the
	 * no-class column last.
	 */
	public Vector createVOVector(Object o) {

		PredictionRow predictionRow = (PredictionRow) o;

		Vector v = new Vector();
		v.add(predictionRow.getName());
		v.add(predictionRow.getTotal());

		CatClass noClass = null;

		for (CatClass predictedClass : samplePredictionList.getPredictedClasses()) {

			// The no-class entry is held back to be appended at the end; excluded classes are
			// dropped only when the list is a model, otherwise they keep a column.
			if (predictedClass.isNoClass() || !predictedClass.isIncluded()) {

				if (predictedClass.isNoClass()) {
					noClass = predictedClass;
					continue;
				}

				if (samplePredictionList.isModel()) {
					continue;
				}

			}

			v.add(predictionRow.getPrediction(predictedClass));
		}

		if (noClass != null) {
			v.add(predictionRow.getPrediction(noClass));
		}

		return v;
	}

	public List<Object> getTableHeader(List data) {
		ArrayList<Object> header = new ArrayList<>();

		// Empty data gives an empty header, which lets the table be cleared before any list is
		// set.
		if (data.isEmpty()) {
			return (header);
		}

		header.add("Actual classes");
		header.add("Total");

		if (samplePredictionList != null) {
			CatClass noClass = null;

			for (CatClass predictedClass : samplePredictionList.getPredictedClasses()) {

				if (predictedClass.isNoClass() || !predictedClass.isIncluded()) {

					if (predictedClass.isNoClass()) {
						noClass = predictedClass;
						continue;
					}

					if (samplePredictionList.isModel()) {
						continue;
					}
				}

				header.add(predictedClass.getName());
			}

			if (noClass != null) {
				header.add("No class");
			}
		}

		return header;
	}

}
