/*
 * Imports columns of tabular data sets into a workflow's samples as identifier values, property
 * factor values or category factor values. The caller passes column descriptions (DataInfo); the
 * first one with a primary type decides how matrix rows are matched to each measurement's samples.
 * Every Identifier, PropertyQuantification or Category column is then written into those samples,
 * and the identifier or factor is created by name when the workflow lacks it. Values are pushed
 * down to each matched sample's descendants and, when one row serves all samples, up through the
 * first sample's ancestors. Static helpers load a delimited file into a DataSet and detect its
 * delimiter from where the word "measurement" sits in a line.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.FactorHolder;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.category.CategoryList;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.identifier.IdentifierList;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SampleSegmentationColumn;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.script.EvinceScriptCommands;

/**
 * All importing happens as a side effect of the constructor, so building an instance writes into
 * the workflow and saves measurements.
 */
public class ImportFromEvince {
	/**
	 * The primary constants choose how matrix rows are matched to samples; the others say what a
	 * column's values become.
	 */
	public enum ImportType {
		MeasurementName, SampleIndex, SampleName, SampleIdentifier, SampleClass, Identifier, PropertyQuantification, Category, Exclude;

		public String toString() {
			return StringHelper.formatLabel(name());
		}

		public boolean isPrimary() {
			return equals(MeasurementName) || equals(SampleIndex) || equals(SampleName) || equals(SampleIdentifier) || equals(SampleClass);
		}
	}

	/**
	 * Imports values from evince to project
	 *
	 * @param datasets
	 * @param project
	 * @param measurements
	 * @param dataInfo
	 * @param segmentIndex
	 * @param caseSensitive
	 */
	public ImportFromEvince(List<DataSet> datasets, Workflow project, List<Measurement> measurements, List<DataInfo> dataInfo, int segmentIndex, boolean caseSensitive) {
		// Resolved once before any dataset is read, so a list with no primary entry throws before
		// anything is written.
		DataInfo sampleInfo = getMeasurementInfo(dataInfo);
		for (DataSet dataset : datasets) {
			AbstractDataMatrix dataMatrix = dataset.getOriginalMatrix();
			// We have sample info - import all valid data
			for (DataInfo dataInfoIterator : dataInfo) {
				// Primary types have no case here and, like Exclude, import nothing themselves;
				// they only steer row matching through sampleInfo.
				switch (dataInfoIterator.type) {
					case Identifier:
						importIdentifiers(project, measurements, sampleInfo, dataMatrix, dataInfoIterator, segmentIndex, caseSensitive);
						break;
					case PropertyQuantification:
						importPropertyFactors(project, measurements, sampleInfo, dataMatrix, dataInfoIterator, segmentIndex, caseSensitive);
						break;
					case Category:
						importCategoryFactors(project, measurements, sampleInfo, dataMatrix, dataInfoIterator, segmentIndex, caseSensitive);
						break;
					case Exclude:
						break;
				}
			}
		}
	}

	/**
	 * Returns the first primary entry in list order, so if several are marked primary only the
	 * first one is used.
	 */
	private DataInfo getMeasurementInfo(List<DataInfo> dataInfo) {
		for (DataInfo info : dataInfo) {
			if (info.type.isPrimary()) {
				return info;
			}
		}
		throw new RuntimeException("No measurement name, sample index/name/class selected");
	}

	private void importIdentifiers(Workflow project, List<Measurement> measurements, DataInfo sampleInfo, AbstractDataMatrix dataMatrix, DataInfo dataInfo, int segmentIndex, boolean caseSensitive) {
		IdentifierList identifiers = project.getIdentifiers();
		// Identifiers are named by the row-description column header, whereas property factors are
		// named from the column description's primary column.
		String columnName = dataMatrix.getRowDescription().getColumnName(dataInfo.column);
		Identifier identifier = identifiers.getIdentifier(columnName);
		if (identifier == null) {
			identifier = identifiers.add(new Identifier(columnName));
		}
		if (identifier != null) {
			InnerColumnString columnString = dataMatrix.getRowDescription().getColumn(dataInfo.column);
			// Counts the samples already consumed by earlier measurements; only SampleIndex
			// matching reads it.
			int currentRow = 0;
			for (Measurement measurement : measurements) {
				SampleSegmentationColumn segmentationColumn = new SampleSegmentationColumn(measurement.getSamples(segmentIndex));
				MeasurementIndexList indexList = getRowsIndex(dataMatrix, measurement, sampleInfo, segmentationColumn, currentRow, caseSensitive);
				if (indexList.getNumberOfIndex() > 0) {
					// Several rows and several samples are paired by position: sample i gets row
					// index i, and a missing or -1 index yields null, which is still written.
					if (indexList.getNumberOfIndex() > 1 && segmentationColumn.size() > 1) {
						for (int i = 0; i < segmentationColumn.size(); i++) {
							setIdentifierValueRecursive(identifier, getValueOrNull(columnString, indexList.getIndex(i)), segmentationColumn.get(i));
						}
					} else if (segmentationColumn.size() > 0) {
						String valueOrNull = getValueOrNull(columnString, indexList.getFirst());
						for (Sample sample: segmentationColumn) {
							setIdentifierValueRecursive(identifier, valueOrNull, sample);
						}
						// Walking up from the first sample sets each ancestor and, through the
						// recursive setter, that ancestor's whole subtree, so samples outside this
						// segmentation also receive the value.
						Sample currentSample = segmentationColumn.get(0);
						while(currentSample.getParent() != null) {
							currentSample = (Sample) currentSample.getParent();
							setIdentifierValueRecursive(identifier, valueOrNull, currentSample);
						}
					}
				}
				// Saved for every measurement here, even when no row matched.
				measurement.save();
				currentRow += segmentationColumn.size();
			}
		}

	}

	/**
	 * An index of -1 from an unmatched sample falls outside the range and gives null, as does the
	 * literal "MV".
	 */
	private String getValueOrNull(InnerColumnString column, int row) {
		if (row >= 0 && row < column.getSize()) {
			String valueLocal = column.getValueLocal(row);
			if (valueLocal.equals("MV")) {
				return null;
			}
			return valueLocal;
		}
		return null;
	}

	private void importPropertyFactors(Workflow project, List<Measurement> measurements, DataInfo sampleInfo, AbstractDataMatrix dataMatrix, DataInfo dataInfo, int segmentIndex, boolean caseSensitive) {
		PropertyList propertyFactors = project.getPropertyFactors();
		String primaryColumn = dataMatrix.getColumnDescription().getPrimaryColumn().getValueLocal(dataInfo.column);
		PropertyFactor propertyFactor = (PropertyFactor)FactorHolder.getFactorByName(primaryColumn, propertyFactors);
		if (propertyFactor == null) {
			propertyFactor = propertyFactors.add(new PropertyFactor(primaryColumn));
			// A newly created property factor gets an empty unit; an existing one keeps its unit.
			propertyFactor.setUnit("");
		}
		setValues(measurements, sampleInfo, propertyFactor, dataMatrix, dataInfo.column, true, segmentIndex, caseSensitive);
	}

	private void importCategoryFactors(Workflow project, List<Measurement> measurements, DataInfo sampleInfo, AbstractDataMatrix dataMatrix, DataInfo dataInfo, int segmentIndex, boolean caseSensitive) {
		CategoryList categoryFactors = project.getCategoryFactors();
		String columnName = dataMatrix.getRowDescription().getColumnName(dataInfo.column);
		CategoryFactor categoryFactor = (CategoryFactor)FactorHolder.getFactorByName(columnName, categoryFactors);
		if (categoryFactor == null) {
			categoryFactor = categoryFactors.add(new CategoryFactor(columnName));
		}
		if (categoryFactor != null) {
			setValues(measurements, sampleInfo, categoryFactor, dataMatrix, dataInfo.column, false, segmentIndex, caseSensitive);
		}
	}

	/**
	 * Same row pairing and propagation as importIdentifiers, but writes through Factor.setValue;
	 * numeric selects matrix values instead of row-description text.
	 */
	private void setValues(List<Measurement> measurements, DataInfo sampleInfo, Factor factor, AbstractDataMatrix dataMatrix, int column, boolean numeric, int segmentIndex, boolean caseSensitive) {
		int currentRow = 0;
		for (Measurement measurement : measurements) {
			SampleSegmentationColumn segmentationColumn = new SampleSegmentationColumn(measurement.getSamples(segmentIndex));
			MeasurementIndexList indexList = getRowsIndex(dataMatrix, measurement, sampleInfo, segmentationColumn, currentRow, caseSensitive);
			if (indexList.getNumberOfIndex() > 0) {
				if (indexList.getNumberOfIndex() > 1 && segmentationColumn.size() > 1) {
					for (int i = 0; i < segmentationColumn.size(); i++) {
						setFactorValueRecursive(factor, getValueOrClass(dataMatrix, indexList.getIndex(i), column, numeric), segmentationColumn.get(i));
					}
				} else if (segmentationColumn.size() > 0) {
					String valueOrClass = getValueOrClass(dataMatrix, indexList.getFirst(), column, numeric);
					for (Sample sample: segmentationColumn) {
						setFactorValueRecursive(factor, valueOrClass, sample);
					}
					Sample currentSample = segmentationColumn.get(0);
					while(currentSample.getParent() != null) {
						currentSample = (Sample) currentSample.getParent();
						setFactorValueRecursive(factor, valueOrClass, currentSample);
					}
				}
				// Unlike the identifier import, a measurement is saved only when at least one row
				// index was found.
				measurement.save();
			}
			currentRow += segmentationColumn.size();
		}
	}

	/**
	 * For the sample-based types the list holds one entry per sample in sample order, -1 where
	 * nothing matched; for SampleIndex, measurements with 3 and 2 samples get rows 0, 1, 2 and
	 * then 3, 4.
	 */
	private MeasurementIndexList getRowsIndex(AbstractDataMatrix dataMatrix, Measurement measurement, DataInfo sampleInfo, List<Sample> segmentationColumn, int currentRowCounter, boolean caseSensitive) {
		MeasurementIndexList measurementIndexList = new MeasurementIndexList();
		if (sampleInfo.type == ImportType.MeasurementName) {
			// Every row whose label equals the measurement name is added, so the list length can
			// differ from the sample count.
			for (int i = 0; i < dataMatrix.getN(); i++) {
				if (equals(measurement.getName(), dataMatrix.getRowDescription(i, sampleInfo.column), caseSensitive)) {
					measurementIndexList.add(new MeasurementIndex(i));
				}
			}
		} else if (sampleInfo.type == ImportType.SampleIndex) {
			for (int i = 0; i < segmentationColumn.size(); i++) {
				measurementIndexList.add(new MeasurementIndex(currentRowCounter + i));
			}
		} else if (sampleInfo.type == ImportType.SampleName) {
			for (int i = 0; i < segmentationColumn.size(); i++) {
				// The sample's recursive name built with the IDX_SAMPLE label is the text matched
				// against the label column.
				addRowIndexFromSampleName(dataMatrix, sampleInfo, measurementIndexList, segmentationColumn.get(i).getRecursiveName(Sample.DefaultSampleLabel.IDX_SAMPLE), caseSensitive);
			}
		} else if (sampleInfo.type == ImportType.SampleIdentifier) {
			for (int i = 0; i < segmentationColumn.size(); i++) {
				addRowIndexFromSampleName(dataMatrix, sampleInfo, measurementIndexList, sampleInfo.identifier.getTextValue(segmentationColumn.get(i)), caseSensitive);
			}
		} else if (sampleInfo.type == ImportType.SampleClass) {
			for (int i = 0; i < segmentationColumn.size(); i++) {
				addRowIndexFromSampleName(dataMatrix, sampleInfo, measurementIndexList, sampleInfo.category.getStringValue(segmentationColumn.get(i)), caseSensitive);
			}
		}
		return measurementIndexList;
	}

	/**
	 * Only the first matching row counts; the -1 placeholder keeps later samples aligned with
	 * their positions.
	 */
	private static void addRowIndexFromSampleName(AbstractDataMatrix dataMatrix, DataInfo sampleInfo, MeasurementIndexList measurementIndexList, String sampleName, boolean caseSensitive) {
		for (int row = 0; row < dataMatrix.getN(); row++) {
			if (equals(sampleName, dataMatrix.getRowDescription(row, sampleInfo.column), caseSensitive)) {
				measurementIndexList.add(new MeasurementIndex(row));
				return;
			}
		}
		measurementIndexList.add(new MeasurementIndex(-1));
	}

	private static boolean equals(String c1, String c2, boolean caseSensitive) {
		// A null sample name or identifier value matches no row.
		if (c1 == null) {
			return false;
		}
		if (caseSensitive) {
			return c1.equals(c2);
		} else {
			return c1.equalsIgnoreCase(c2);
		}
	}

	/**
	 * Numeric columns read the matrix cell and turn it into text with String.valueOf; text columns
	 * read the row-description column and treat null or "MV" as null.
	 */
	private String getValueOrClass(AbstractDataMatrix dataMatrix, int row, int column, boolean numeric) {
		if (row >= 0 && row < dataMatrix.getN()) {
			if (numeric) {
				if (dataMatrix.isMissing(row, column)) {
					return null;
				} else {
					return String.valueOf(dataMatrix.getValue(row, column));
				}
			} else {
				InnerColumnString column1 = dataMatrix.getRowDescription().getColumn(column);
				// A column index with no row-description column yields null rather than failing.
				if (column1 == null) {
					return null;
				}
				String valueLocal = column1.getValueLocal(row);
				if (valueLocal == null || valueLocal.equals("MV")) {
					return null;
				} else {
					return valueLocal;
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Depth-first over the sample tree; every child must be a Sample or the cast throws
	 * ClassCastException.
	 */
	public static void setIdentifierValueRecursive(Identifier identifier, String textValue, Sample sampleToIdentify) {
		sampleToIdentify.setID(identifier, textValue);
		for (BasicSample child: sampleToIdentify.getChildList()) {
			setIdentifierValueRecursive(identifier, textValue, (Sample) child);
		}
	}

	public static void setFactorValueRecursive(Factor factor, String value, Sample sample) {
		factor.setValue(value, sample);
		for (BasicSample child: sample.getChildList()) {
			setFactorValueRecursive(factor, value, (Sample) child);
		}
	}

	/**
	 * getFirst needs a non-empty list; both callers check getNumberOfIndex first.
	 */
	private static class MeasurementIndexList {
		public List<MeasurementIndex> indexList = new ArrayList<>();

		public void add(MeasurementIndex measurementIndex) {
			indexList.add(measurementIndex);
		}

		public int getFirst() {
			return indexList.get(0).row;
		}

		/**
		 * Beyond the end it returns -1, which the value getters turn into null.
		 */
		public int getIndex(int sampleIndex) {
			if (sampleIndex < indexList.size()) {
				return indexList.get(sampleIndex).row;
			}
			return -1;
		}

		public int getNumberOfIndex() {
			return indexList.size();
		}
	}

	private static class MeasurementIndex {
		public int row;

		public MeasurementIndex(int row) {
			this.row = row;
		}
	}

	/**
	 * The meaning of column depends on type: a row-description column for labels, identifiers and
	 * categories, a data column for property quantifications.
	 */
	public static class DataInfo {
		public String name;
		public boolean data;
		public int column;
		/**
		 * Read only when type is SampleIdentifier, to get each sample's text for matching.
		 */
		public Identifier identifier;
		/**
		 * Read only when type is SampleClass, to get each sample's category text for matching.
		 */
		public CategoryFactor category;
		public ImportType type;

		public String toString() {
			return name;
		}
	}

	/**
	 * Builds loader settings and passes them with the file path to EvinceScriptCommands.load,
	 * casting the result to DataSet.
	 */
	public static DataSet loadFile(BreezeProgressManager progress, File file, PPImportValues.Delimiter delimiter) {
		Properties properties = new Properties();
		properties.put("autoidentify", "true");
		properties.put("removezerovariance", "false");
		properties.put("autoexclude", "false");
		properties.put("primaryrow", "1");
		properties.put("primarycolumn", "1");
		properties.put("forcerowdata", "true");
		// Detection is tried only for txt or csv files; other extensions, or an undetected
		// delimiter, leave the delimiter property unset.
		if (delimiter.isAuto()) {
			String extension = FileHelper.getFileExtension(file);
			if (extension.equalsIgnoreCase("txt") || extension.equalsIgnoreCase("csv")) {
				try {
					PPImportValues.Delimiter delimiterDet = getDelimiter(Files.readAllLines(file.toPath()));
					if (!delimiterDet.isAuto()) {
						properties.put("delimiter", delimiterDet.getStringValue());
					}
				} catch (IOException ignored) {
				}
			}
		} else {
			properties.put("delimiter", delimiter.getStringValue());
		}
		return (DataSet) EvinceScriptCommands.load(progress, file.getAbsolutePath(), new Double[]{1.0d}, new Double[]{1.0d}, properties);
	}

	/**
	 * Uses the first non-empty line containing "measurement" (case ignored): in
	 * "sample;measurement" the word starts at 7, so the ';' at 6 is returned.
	 */
	public static PPImportValues.Delimiter getDelimiter(List<String> lines) {
		for (String line : lines) {
			if (line.length() > 0) {
				line = line.toLowerCase();
				int idx = line.indexOf("measurement");
				int l = "measurement".length();
				if (idx > 0) {
					return PPImportValues.Delimiter.from(line.charAt(idx - 1));
				} else if (idx == 0 && idx + l + 1 < line.length()) {
					return PPImportValues.Delimiter.from(line.charAt(idx + l));
				}
			}
		}
		// Auto is returned when no line places the word so that a neighbouring character can be
		// taken.
		return PPImportValues.Delimiter.Auto;
	}
}
