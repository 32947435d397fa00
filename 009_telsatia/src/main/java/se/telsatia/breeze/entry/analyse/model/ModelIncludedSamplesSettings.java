package se.telsatia.breeze.entry.analyse.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SampleSegmentationColumn;
import se.telsatia.breeze.evince.datasource.MeasurementDataSource;
import se.telsatia.breeze.util.CompactIntegerList;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

/**
 * Settings specific to a model that affects selection process of samples. The
 * setupXml node contains two spaces where sample selection is handled: 1)
 * "samples" for inclusion/exclusion for tra/val/test split of the round robin.
 * 2) "tests" for specifying samples specifically for the test-data in external
 * validation.
 * 
 */
public class ModelIncludedSamplesSettings {

	private final Analyse analyse;
	private final MeasurementDataSource measurementDataSource;
	private final DataSet dataSet;
	private final int segmentationIndex;
	private final String segmentationHashId;
	// We need a separate flag to store if setupXml is valid since "analyse"
	// technically is valid as it is used by other parts of the calculation chain
	private final boolean setupXmlValid;

	/*
	 * Constructor with all parameters for the case when reading from a existing node
	 */
	public ModelIncludedSamplesSettings(Analyse analyse, MeasurementDataSource measurementDataSource, DataSet dataSet,
			int segmentationIndex, String segmentationHashId, boolean setupXmlValid) {
		this.analyse = analyse;
		this.measurementDataSource = measurementDataSource;
		this.dataSet = dataSet;
		this.segmentationIndex = segmentationIndex;
		this.segmentationHashId = segmentationHashId;
		this.setupXmlValid = setupXmlValid;
		// The fields must be set before this call, since parsing reads dataSet,
		// measurementDataSource and the segmentation ids.
		parseIncludedAndTest();
	}

	/*
	 * Constructor building the samples from the references of the data set. Does
	 * not care about the prev includes
	 */
	public ModelIncludedSamplesSettings(Analyse analyse, DataSet dataSet, int segmentationIndex,
			String segmentationHashId) {
		this.analyse = analyse;
		this.dataSet = dataSet;
		this.segmentationIndex = segmentationIndex;
		this.segmentationHashId = segmentationHashId;
		// This path never reads setup XML, so the flag stays false and any later parse sees no
		// sample or test lists.
		setupXmlValid = false;
		List<Sample> includedSampleList = new ArrayList<>();
		int[] nref = dataSet.getMatrix(0).getNref();
		List<Measurement> measurements = analyse.getWorkflow().getAllMeasurements();
		for (int ref : nref) {
			// References at or past the end of the workflow's measurement list are skipped, so the
			// source can hold fewer samples than nref has entries.
			if (ref < measurements.size()) {
				includedSampleList.add(measurements.get(ref).getRootSample());
			}
		}
		measurementDataSource = new MeasurementDataSource(includedSampleList);
	}

	private void parseIncludedAndTest() {
		// Prepare data containers
		ObservationInfo obsInfo = dataSet.getObsDataInfo();
		InnerColumnBoolean columnIncludedInModel = (InnerColumnBoolean) obsInfo
				.getPrimaryColumnByType(1);
		InnerColumnBoolean columnExcludedForTest = (InnerColumnBoolean) obsInfo
				.getPrimaryColumnByType(4);
		InnerColumnBoolean columnIncludedForTest = (InnerColumnBoolean) obsInfo
				.getPrimaryColumnByType(5);

		// Parsing simplified: Same format for both "samples" and "tests"
		UidIndex.UidIndexList listInclude = parse(getValidSetupXml(), "sample");
		// Both lists are null when the setup XML is not valid, which leaves every sample included
		// and none marked for test.
		UidIndex.UidIndexList listTest = parse(getValidSetupXml(), "test");

		Measurement prevMeasurement = null;
		HashMap<? extends BasicSample, Integer> samplesPerSegmentation = null;

		List<BasicSample> rootSamples = measurementDataSource.getAllSamples();
		for (int i = 0; i < rootSamples.size(); i++) {
			Sample sample = (Sample) rootSamples.get(i);
			Measurement measurement = sample.measurement();
			String measurementHashId = sample.getSegmentationHashId();
			String uid = measurement.getUid();
			// The segmentation index map is rebuilt only when the measurement changes, so
			// consecutive samples of one measurement share it; samples of a measurement spread
			// apart cause a rebuild each time.
			if (measurement != prevMeasurement) {
				SampleSegmentationColumn samples = measurement
						.getSamples(new SegmentationIdentifier(segmentationIndex, segmentationHashId));
				prevMeasurement = measurement;
				samplesPerSegmentation = collectSegmentationIndex(samples);
			}
			// This local shadows the field: it is the sample's position within its own
			// segmentation hash id, not the segmentation index passed to the constructor.
			Integer segmentationIndex = samplesPerSegmentation.get(sample);
			// Set include status
			boolean include = true;
			// An empty or absent list means include everything; a non-empty list excludes any uid
			// and hash pair it does not name.
			if (listInclude != null && listInclude.size() > 0) {
				// We have something, default for unknown uid is exclude (to handle runs etc)
				UidIndex uidIndex = listInclude.getUidIndex(uid, measurementHashId);
				include = (uidIndex != null && uidIndex.hasIndex(segmentationIndex));
			}
			// Same for test
			boolean isTest = false;
			if (listTest != null && listTest.size() > 0) {
				UidIndex uidIndex = listTest.getUidIndex(uid, measurementHashId);
				isTest = (uidIndex != null && uidIndex.hasIndex(segmentationIndex));
			}
			// Set values for this sample
			columnIncludedInModel.setValueBool(i, include);
			// The two test columns are always written as complements of each other.
			columnExcludedForTest.setValueBool(i, !isTest);
			columnIncludedForTest.setValueBool(i, isTest);
		}

	}

	private Node getValidSetupXml() {
		// Dirty hack to share a common loader for saved xml settings and temporary xml
		// settings when no existing xml
		// file exists. They have different validation status since the temporary
		// need to be ignored by other parts
		// of the chain. But still be included as xml-parsed.
		if (setupXmlValid) {
			return analyse.getSetupXmlNode();
		}
		return null;
	}

	/*
	 * Parse xml and return index-structure
	 */
	public static UidIndex.UidIndexList parse(Node setupXml, String variant) {
		// The section name is the variant plus "s", so "sample" reads "samples" and "test" reads
		// "tests", matching what saveXml writes.
		if (setupXml != null && XmlParserHelper.hasNode(setupXml, variant + "s")) {
			List<Node> nodeList = XmlParserHelper.getNodeList(setupXml, variant + "s", null);
			UidIndex.UidIndexList list = new UidIndex.UidIndexList();
			for (Node node : nodeList) {
				for (Node subNode : XmlParserHelper.getNodeList(node, variant, null)) {
					String uid = XmlParserHelper.getAttribute(subNode, "uid");
					String segHashId = XmlParserHelper.getAttribute(subNode, "seg");
					UidIndex uidIndex = new UidIndex(uid, segHashId);
					list.add(uidIndex);
					// The text holds a compact list of per-segmentation sample indices as written
					// by saveSampleList.
					CompactIntegerList indexList = new CompactIntegerList(subNode.getTextContent());
					for (Integer index : indexList) {
						uidIndex.addIndex(index);
					}
				}
			}
			return list;
		}
		return null;
	}

	public boolean sampleIsIncluded(int sampleIndex) {
		InnerColumnBoolean column = (InnerColumnBoolean) dataSet.getObsDataInfo()
				.getPrimaryColumnByType(1);
		return column.getValueBool(sampleIndex);
	}

	public boolean sampleIsIncludedForTest(int sampleIndex) {
		InnerColumnBoolean column = (InnerColumnBoolean) dataSet.getObsDataInfo()
				.getPrimaryColumnByType(5);
		return column.getValueBool(sampleIndex);
	}

	/**
	 * As with getNref. The matrix always maps to a sublist of measurements
	 */
	public List<Sample> getIncludedSampleList() {
		return measurementDataSource.getSamplesIncludedInDataSetColumn(dataSet, 1);
	}

	public void updateSampleInclusionAndTestFlags(ProgressManager pm, boolean[] includedInModel,
			boolean[] testIsEnabled) {
		// Assume all refs match since not calculated
		ObservationInfo obsInfo = dataSet.getObsDataInfo();
		InnerColumnBoolean columnIncludedInModel = (InnerColumnBoolean) obsInfo
				.getPrimaryColumnByType(1);

		// Rows are written by position, assuming the arrays line up with the observation order; an
		// array shorter than the column leaves the remaining rows unchanged.
		for (int k = 0; k < includedInModel.length; k++) {
			columnIncludedInModel.setValueBool(k, includedInModel[k]);
		}

		InnerColumnBoolean columnExcludedForTest = (InnerColumnBoolean) obsInfo
				.getPrimaryColumnByType(4);
		InnerColumnBoolean columnIncludedForTest = (InnerColumnBoolean) obsInfo
				.getPrimaryColumnByType(5);
		for (int k = 0; k < testIsEnabled.length; k++) {
			columnExcludedForTest.setValueBool(k, !testIsEnabled[k]);
			columnIncludedForTest.setValueBool(k, testIsEnabled[k]);
		}
		// References are refreshed after the flags change so the matrices follow the new
		// inclusion.
		dataSet.updateReferences(pm, true);
	}

	public void updateSampleInclusionAndTestFlags(ProgressManager pm, List<Sample> samplesIncluded,
			boolean includedThis, boolean testThis) {
		ObservationInfo obsInfo = dataSet.getObsDataInfo();
		InnerColumnBoolean columnIncludedInModel = (InnerColumnBoolean) obsInfo
				.getPrimaryColumnByType(1);
		InnerColumnBoolean columnExcludedForTest = (InnerColumnBoolean) obsInfo
				.getPrimaryColumnByType(4);
		InnerColumnBoolean columnIncludedForTest = (InnerColumnBoolean) obsInfo
				.getPrimaryColumnByType(5);

		for (Sample sample : samplesIncluded) {
			int index = measurementDataSource.getSampleIndex(sample);
			// Samples not found in the data source (negative index) are skipped silently.
			if (index >= 0) {
				columnIncludedInModel.setValueBool(index, includedThis);
				columnExcludedForTest.setValueBool(index, !testThis);
				columnIncludedForTest.setValueBool(index, testThis);
			}
		}
		dataSet.updateReferences(pm, true);

	}

	public void saveXml(Element setupXml) {
		if (measurementDataSource != null) {
			saveSampleList(setupXml,
					measurementDataSource.getSamplesIncludedInDataSetColumn(dataSet, 1),
					"samples", "sample");
			saveSampleList(setupXml,
					measurementDataSource.getSamplesIncludedInDataSetColumn(dataSet, 5),
					"tests", "test");
		}
	}

	/**
	 * Samples are grouped by measurement, then by segmentation hash id, so each XML item holds the
	 * indices of one measurement and one segmentation.
	 */
	private void saveSampleList(Element setupXml, List<Sample> samplesIncluded, String sectionName, String name) {
		// List is given in Sample level. Translate to segmentation index related refs
		HashMap<Measurement, SegmentationSamples> root = new HashMap<>();
		for (Sample sample : samplesIncluded) {
			Measurement measurement = sample.measurement();
			SegmentationSamples segmentationSamples = root.get(measurement);
			if (segmentationSamples == null) {
				root.put(measurement, segmentationSamples = new SegmentationSamples());
			}
			List<Sample> segSamples = segmentationSamples.getOrCreate(sample.getSegmentationHashId());
			segSamples.add(sample);
		}

		Element sectionNode = XmlParserHelper.addElement(setupXml, sectionName);
		int total = 0;
		for (Map.Entry<Measurement, SegmentationSamples> entry : root.entrySet()) {
			Measurement measurement = entry.getKey();
			SegmentationSamples segSamples = entry.getValue();
			HashMap<? extends BasicSample, Integer> samplesPerSegmentation = collectSegmentationIndex(
					measurement.getSamples(new SegmentationIdentifier(segmentationIndex, segmentationHashId)));
			// Build list for each segmentation, include and test
			for (Map.Entry<String, List<Sample>> segEntry : segSamples.entrySet()) {
				CompactIntegerList compactList = new CompactIntegerList();
				for (Sample sample : segEntry.getValue()) {
					// The index comes from the same counting scheme used when parsing, so a saved
					// file reads back to the same samples.
					Integer segmentationIndex = samplesPerSegmentation.get(sample);
					compactList.add(segmentationIndex);
					total++;
				}
				if (compactList.hasData()) {
					// Save
					Element itemElement = XmlParserHelper.addElement(sectionNode, name);
					itemElement.setAttribute("uid", measurement.getUid());
					itemElement.setAttribute("seg", segEntry.getKey());
					itemElement.setTextContent(compactList.toString());
				}
			}
		}
		// "number" counts every sample written across all items of the section.
		XmlParserHelper.setAttribute(sectionNode, "number", total);
	}

	/**
	 * Numbers samples from 0 separately for each segmentation hash id, in list order. For hash ids
	 * A, B, A the indices are 0, 0, 1.
	 */
	private static HashMap<? extends BasicSample, Integer> collectSegmentationIndex(List<? extends BasicSample> samples) {
		HashMap<BasicSample, Integer> sampleIndexMap = new HashMap<>();
		HashMap<String, Integer> indexMap = new HashMap<>();

		for (BasicSample sample : samples) {
			String hashId = sample.getSegmentationHashId();
			Integer nextIndex = indexMap.get(hashId);
			if (nextIndex == null) {
				nextIndex = 0;
			}
			sampleIndexMap.put(sample, nextIndex);
			indexMap.put(hashId, nextIndex + 1);
		}
		return sampleIndexMap;
	}

	private class SegmentationSamples extends HashMap<String, List<Sample>> {
		public List<Sample> getOrCreate(String segId) {
			List<Sample> list = get(segId);
			if (list == null) {
				put(segId, list = new ArrayList<>());
			}
			return list;
		}
	}

	/*
	 * Utilities for approaching the dataset
	 */
	public List<String> getModelVariables() {
		List<String> labels = new ArrayList<>();
		AbstractDataMatrix matrix = dataSet.getMatrix(2);
		for (int i = 0; i < matrix.getK(); i++) {
			labels.add(getVariableName(matrix, i));
		}
		return labels;
	}

	private String getVariableName(AbstractDataMatrix x, int column) {
		String s = x.getColumnDescription(column, 0);
		int pos = s.indexOf(":");
		// Text after ": " is kept, so "X: Name" becomes "Name"; the two-character skip assumes one
		// space follows the colon.
		if (pos > 0) {
			return s.substring(pos + 2);
		}
		return s;
	}

}
