/*
 * Models one node in a tree of samples, in which a RootSample ancestor links the tree to its
 * Measurement. Measurement, workflow and group data are reached by walking up the parent chain.
 * The XML constructor and writeXml read and write the same element layout, and nested samples are
 * handled recursively. The name methods build display labels from identifiers, factors and 1-based
 * tree positions. The static helpers gather segmentation columns from workflows, groups or
 * measurements, and joinSamples aligns those columns into table rows by ancestry.
 */
package se.telsatia.breeze.entry.sample;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.common.entry.SampleVariableOrIdentifier;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.FactorList;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.util.image.RtPixel2D;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.MeasurementOrSample;
import se.telsatia.breeze.entry.factor.SampleVariableValueParser;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.identifier.IdentifierList;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectMeasurementPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectSamplePanelStep;
import se.telsatia.breeze.hardware.camera.spectra.Spectra;
import se.telsatia.map.common.error.Logg;

public class Sample extends BasicSample implements MeasurementOrSample {
	/**
	 * Holds this sample's identifier values, keyed by Identifier; the setID and getIdentifierValue
	 * methods delegate here.
	 */
	private final SampleIdentifierProperties idProperties = new SampleIdentifierProperties();
	/**
	 * Starts at -1; this class only stores and returns it through the getter and setter.
	 */
	private int cachedInteractionTableIndex = -1;
	private final SamplePath samplePath = new SamplePath();
	private String segmentationHashId;
	/**
	 * Stays null unless the XML gave a pixelCount attribute; writeXml leaves the attribute out
	 * while it is null.
	 */
	private Integer pixelCount = null;
	/**
	 * Holds every sample XML attribute other than segmentation and pixelCount, so writeXml can
	 * write them back unchanged.
	 */
	private HashMap<String, String> attributes = new HashMap<>();

	public Sample() {
		this((Sample)null);
	}

	public Sample(Spectra.FloatSpectra avg) {
		this((Sample)null);
		this.samplePath.setAverageProfile(avg);
	}

	public Sample(Sample parent) {
		this.setParent(parent);
	}

	public Sample(Sample parent, String segmentationHashId) {
		this.segmentationHashId = segmentationHashId;
		this.setParent(parent);
	}

	/**
	 * The parent is set before any child element is parsed, because "id" elements resolve their
	 * Identifier through measurement(), which walks up the parent chain to a RootSample.
	 */
	public Sample(Workflow workflow, Node sampleNode, Sample parent) {
		this.setParent(parent);
		IdentifierList identifiers = workflow.getIdentifiers();
		NamedNodeMap attributes = sampleNode.getAttributes();

		for(int i = 0; i < attributes.getLength(); ++i) {
			Node attr = attributes.item(i);
			if (attr.getNodeName().equals("segmentation")) {
				this.segmentationHashId = attr.getNodeValue();
			} else if (attr.getNodeName().equals("pixelCount")) {
				// A non-numeric value makes parseInt throw a NumberFormatException, which leaves
				// this constructor.
				this.pixelCount = Integer.parseInt(attr.getNodeValue());
			} else {
				this.attributes.put(attr.getNodeName(), attr.getNodeValue());
			}
		}

		NodeList list = sampleNode.getChildNodes();
		int size = list.getLength();

		for(int i = 0; i < size; ++i) {
			Node node = list.item(i);
			// Child element names are compared in lower case, but the nested sample elements below
			// must be named exactly "sample".
			String parserName = node.getNodeName().toLowerCase();
			if (parserName.equals("identifiers")) {
				this.getIdentifierProperties().parseIdentifiers(identifiers, node);
			} else if (parserName.equals("id")) {
				// The first attribute of an id element is taken as the identifier name and its
				// text as the value, matching the single name attribute that writeXml writes.
				this.setID(node.getAttributes().item(0).getNodeValue(), node.getTextContent());
			} else if (parserName.equals("settings")) {
				this.samplePath.parse(node);
			} else if (parserName.equals("variables")) {
				SampleVariableValueParser.parseVariables(workflow.getFactorHolder(), node, this);
			} else if (parserName.equals("descriptors")) {
				this.getDescriptorHolder().parseResults(node, workflow.getAnalyseTree());
			} else if (parserName.equals("samples")) {
				NodeList sampleList = node.getChildNodes();

				for(int j = 0; j < sampleList.getLength(); ++j) {
					node = sampleList.item(j);
					// Type 1 is Node.ELEMENT_NODE, so text and whitespace nodes between sample
					// elements are skipped.
					if (node.getNodeType() == 1 && node.getNodeName().equals("sample")) {
						this.addChild(new Sample(workflow, node, this));
					}
				}
			}
		}

	}

	public Integer getPixelCount() {
		return this.pixelCount;
	}

	@Override
	public float[][] getAverageProfiles() {
		return this.samplePath.getAverageProfiles();
	}

	@Override
	public Shape getOrCreateGeneralPath() {
		return this.samplePath.getOrCreateGeneralPath();
	}

	public SamplePath getPath() {
		return this.samplePath;
	}

	@Override
	public Measurement measurement() {
		return this.rootSample().measurement();
	}

	/**
	 * Checks this sample first, then each parent in turn, returning the nearest RootSample, or
	 * null when the chain ends without one.
	 */
	private RootSample rootSample() {
		for(Sample parent = this; parent != null; parent = (Sample)parent.getParent()) {
			if (parent instanceof RootSample) {
				return (RootSample)parent;
			}
		}

		return null;
	}

	@Override
	public List<SamplePath.SelectionPath> getSelectionPaths() {
		return this.samplePath.getSelectionPaths();
	}

	@Override
	public void setAverageProfiles(float[][] fullTrace) {
		this.samplePath.setAverageProfiles(fullTrace);
	}

	@Override
	public List<RtPixel2D> getObjectPixels() {
		return this.samplePath.getObjectPixels();
	}

	@Override
	public void setSelectionPath(int[][] objectPositions) {
		this.samplePath.setSelectionPath(objectPositions);
	}

	@Override
	public void clearObjectCache() {
		// Clears this sample's cache, then recurses so that the whole subtree is cleared.
		super.clearObjectCache();
		Iterator childIt = this.getChildList().iterator();

		while(childIt.hasNext()) {
			BasicSample sample = (BasicSample)childIt.next();
			sample.clearObjectCache();
		}

	}

	@Override
	public Sample clone() {
		throw new RuntimeException("Not implemented");
	}

	@Override
	public SamplePath getSamplePath() {
		return this.samplePath;
	}

	@Override
	public String getName() {
		// An empty settings name falls back to the identifier text or the index string, without
		// the measurement name.
		String ret = this.getSettingsName();
		if (ret == null || ret.length() == 0) {
			ret = getRecursiveName(DefaultSampleLabel.SAMPLE_ONLY);
		}

		return ret;
	}

	public String getRecursiveName() {
		return getRecursiveName(DefaultSampleLabel.ALL);
	}

	/**
	 * Examples: IDX returns only the index, such as "1:2". For measurement "M1" with uid 7 and
	 * identifier text "A", ALL gives "M1(7) (A)", IDX_SAMPLE gives "M1 (A)" and SAMPLE_ONLY gives
	 * "A". With no measurement, only the encoded text is returned.
	 */
	public String getRecursiveName(DefaultSampleLabel label) {
		if (label == DefaultSampleLabel.IDX) {
			return getIndexString();
		}

		String encodedString = "";
		Measurement m = measurement();
		Identifier id = m != null ? m.getWorkflow().getIdentifiers().getFirst() : null;
		if (id != null) {
			encodedString = id.getTextValue(this);
		}

		// A missing or "NA"/"N/A" identifier falls back to the tree position, but a root sample
		// keeps the empty text.
		if ((encodedString == null || encodedString.length() == 0 || encodedString.equals("NA") || encodedString.equals("N/A")) && !(this instanceof RootSample)) {
			encodedString = this.getIndexString();
		}

		if (m != null && label != DefaultSampleLabel.SAMPLE_ONLY) {
			if (label == DefaultSampleLabel.IDX_SAMPLE) {
				var o = m.getName();
				if (encodedString != null && encodedString.length() > 0) {
					o = o + " " + "(" + encodedString + ")";
				}

				return o;
			} else {
				String measurementName = m.getName();
				String ret = measurementName + "(" + m.getUid() + ")";
				if (encodedString != null && encodedString.length() > 0) {
					ret = ret + " " + "(" + encodedString + ")";
				}

				return ret;
			}
		} else {
			return encodedString;
		}
	}

	/**
	 * Tries the first identifier of the measurement's group, then the group's first category
	 * factor. It returns "" instead of null when there is no measurement or the result is null,
	 * empty, "NA" or "-".
	 */
	public String getSettingsName() {
		String ret = null;
		if (this.measurement() != null) {
			Group parent = this.measurement().getParent();
			Identifier id = parent.getIdentifiers().getFirst();
			if (id != null) {
				ret = id.getTextValue(this);
			}

			if (ret == null || ret.length() == 0 || ret.equals("NA") || ret.equals("N/A") || ret.equals("-")) {
				FactorList cacheFactors = parent.getCategoryFactors();
				if (cacheFactors.size() > 0) {
					ret = cacheFactors.get(0).getStringValue(this);
				}
			}

			if (ret != null && ret.length() > 0 && !ret.equals("NA") && !ret.equals("-")) {
				return ret;
			}
		}

		return "";
	}

	@Override
	public Float getVariableValue(Factor f) {
		var sampleValues = this.getSampleValues();
		return sampleValues.getValue(f);
	}

	/**
	 * The name is resolved through the measurement's group, so this sample must already hang under
	 * a RootSample with a measurement.
	 */
	public void setID(String identifierName, String id) {
		Identifier identifier = this.measurement().getParent().getIdentifiers().getIdentifier(identifierName);
		this.idProperties.setID(identifier, id);
	}

	public void setID(Identifier identifier, String id) {
		this.idProperties.setID(identifier, id);
	}

	public String getIdentifierValue(Identifier identifier) {
		return this.idProperties.getValue(identifier);
	}

	public SampleIdentifierProperties getIdentifierProperties() {
		return this.idProperties;
	}

	@Override
	public String toString() {
		// getName walks the parent chain and the measurement, so failures are logged here and a
		// fixed string is returned.
		try {
			return this.getName();
		} catch (Exception e) {
			Logg.warn("Exception occurred in toString()", e);
			return "Sample:Exception";
		}
	}

	/**
	 * Builds a 1-based path from the root's child down to this sample, joined by colons. For
	 * example, the second child of the first top-level sample gives "1:2". A parent must be set.
	 */
	public String getIndexString() {
		Sample parent = (Sample)this.getParent();
		if (parent instanceof RootSample) {
			return String.valueOf(parent.getChildIndex(this) + 1);
		} else {
			String parentIndex = parent.getIndexString();
			return parentIndex + ":" + (parent.getChildIndex(this) + 1);
		}
	}

	/**
	 * Returns true if otherSample equals this sample or any descendant. The search is depth-first
	 * and stops at the first match.
	 */
	@Override
	public boolean hasSample(BasicSample otherSample) {
		if (this.equals(otherSample)) {
			return true;
		} else {
			Iterator childIt = this.getChildList().iterator();

			BasicSample sample;
			do {
				if (!childIt.hasNext()) {
					return false;
				}

				sample = (BasicSample)childIt.next();
			} while(!sample.hasSample(otherSample));

			return true;
		}
	}

	/**
	 * When this sample is the root's only child, the root also gets the value, so both carry it.
	 * The value is then pushed to every descendant.
	 */
	public void setSampleVariableOrIdentifier(SampleVariableOrIdentifier identifier, String value) {
		if (this.getParent() instanceof RootSample root) {
            if (root.getChildCount() == 1) {
                identifier.setValue(value, root);
            }
		}

		identifier.setValue(value, this);
		Iterator childIt = this.getChildList().iterator();

		while(childIt.hasNext()) {
			BasicSample bc = (BasicSample)childIt.next();
			((Sample)bc).setSampleVariableOrIdentifier(identifier, value);
		}

	}

	/**
	 * Writes the elements in this order: attributes, identifiers, settings, variables,
	 * descriptors, then one "samples" element per child. The constructor collects sample elements
	 * from every "samples" element, so this layout is read back as the same tree.
	 */
	public void writeXml(Element parent, Workflow workflow) {
		Element currentEl = XmlParserHelper.addElement(parent, "sample");
		if (this.segmentationHashId != null) {
			currentEl.setAttribute("segmentation", this.segmentationHashId);
		}

		if (this.pixelCount != null) {
			currentEl.setAttribute("pixelCount", String.valueOf(this.pixelCount));
		}

		Iterator attrIt = this.attributes.entrySet().iterator();

		Element samplesEl;
		while(attrIt.hasNext()) {
			Map.Entry<String, String> entry = (Map.Entry)attrIt.next();
			currentEl.setAttribute(entry.getKey(), entry.getValue());
		}

		samplesEl = XmlParserHelper.addElement(currentEl, "identifiers");
		Iterator idIt = workflow.getIdentifiers().iterator();

		while(idIt.hasNext()) {
			Identifier id = (Identifier)idIt.next();
			// One id element is written per workflow identifier, even when this sample has no
			// value for it.
			XmlParserHelper.addElement(samplesEl, "id", this.getIdentifierValue(id)).setAttribute("name", id.getName());
		}

		samplesEl = XmlParserHelper.addElement(currentEl, "settings");
		this.samplePath.save(samplesEl);
		SampleVariableValueParser.createSampleVariablesNode(currentEl, this, workflow);
		samplesEl = XmlParserHelper.addElement(currentEl, "descriptors");
		this.getDescriptorHolder().writeResults(samplesEl);
		Iterator childIt = this.getChildList().iterator();

		while(childIt.hasNext()) {
			BasicSample c = (BasicSample)childIt.next();
			samplesEl = XmlParserHelper.addElement(currentEl, "samples");
			((Sample)c).writeXml(samplesEl, workflow);
		}

	}

	public int getCachedInteractionTableIndex() {
		return this.cachedInteractionTableIndex;
	}

	public void setCachedInteractionTableIndex(int cachedInteractionTableIndex) {
		this.cachedInteractionTableIndex = cachedInteractionTableIndex;
	}

	@Override
	public Sample getChild(int r) {
		return (Sample)super.getChild(r);
	}

	public void setSegmentationHashId(String segmentationHashId) {
		this.segmentationHashId = segmentationHashId;
	}

	@Override
	public String getSegmentationHashId() {
		return this.segmentationHashId;
	}

	public HashMap<String, String> getAttributes() {
		return this.attributes;
	}

	public void setAttributes(HashMap<String, String> attributes) {
		this.attributes = attributes;
	}

	/**
	 * Returns direct children whose segmentation hash equals the argument. Children with a null
	 * hash are included for every argument.
	 */
	public List<BasicSample> getSegmentationSamples(String segmentationHashId) {
		List<BasicSample> ret = new ArrayList();
		Iterator childIt = this.getChildList().iterator();

		while(true) {
			BasicSample sample;
			do {
				if (!childIt.hasNext()) {
					return ret;
				}

				sample = (BasicSample)childIt.next();
			} while(sample.getSegmentationHashId() != null && !sample.getSegmentationHashId().equals(segmentationHashId));

			ret.add(sample);
		}
	}

	/**
	 * Dispatches on the runtime type; any other object yields an empty column.
	 */
	public static SampleSegmentationColumn getSamples(Object item, int column) {
		if (item instanceof Workflow) {
			return ((Workflow)item).getSamples(column);
		} else if (item instanceof Group) {
			return ((Group)item).getSamples(column);
		} else {
			return item instanceof Measurement ? ((Measurement)item).getSamples(column) : new SampleSegmentationColumn();
		}
	}

	public static SampleSegmentationColumn getSamples(Object item, String segHashId) {
		if (item instanceof Workflow) {
			return ((Workflow)item).getSamples(segHashId);
		} else if (item instanceof Group) {
			return ((Group)item).getSamples(segHashId);
		} else {
			return item instanceof Measurement ? ((Measurement)item).getSamples(segHashId) : new SampleSegmentationColumn();
		}
	}

	/**
	 * Concatenates the samples of each measurement in the order of the list.
	 */
	public static SampleSegmentationColumn getSamples(SegmentationIdentifier identifier, List<Measurement> selected) {
		SampleSegmentationColumn res = new SampleSegmentationColumn();
		Iterator measurementIt = selected.iterator();

		while(measurementIt.hasNext()) {
			Measurement m = (Measurement)measurementIt.next();
			res.addAll(m.getSamples(identifier));
		}

		return res;
	}

	/**
	 * A measurement wrapper yields its root sample; any unrecognised item yields null.
	 */
	public static Sample getSample(Object item) {
		if (item instanceof Sample) {
			return (Sample)item;
		} else if (item instanceof SelectSamplePanelStep.SampleClass) {
			return ((SelectSamplePanelStep.SampleClass)item).getSample();
		} else {
			return item instanceof SelectMeasurementPanelStep.MeasurementClass ? ((SelectMeasurementPanelStep.MeasurementClass)item).measurement.getRootSample() : null;
		}
	}

	/**
	 * Starts from sample's parent, so a sample is never its own ancestor; the comparison is by
	 * identity.
	 */
	public boolean isAncestorOf(Sample sample) {
		for(BasicSample p = sample.getParent(); p != null; p = p.getParent()) {
			if (p == this) {
				return true;
			}
		}

		return false;
	}

	// Builds table rows from segmentation columns; each row starts with a sample of the first column.
	public static ArrayList<SampleRow> joinSamples(ArrayList<SampleSegmentationColumn> cols) {
		ArrayList<SampleRow> rows = new ArrayList();
		if (cols.isEmpty()) {
			return rows;
		} else {
			// cols is non-empty here, so max() has a value; the capacity is the size of the
			// largest column.
			rows.ensureCapacity(cols.stream().mapToInt(ArrayList::size).max().getAsInt());
			Iterator sampleIt = cols.getFirst().iterator();

			while(sampleIt.hasNext()) {
				Sample s = (Sample)sampleIt.next();
				rows.add(new SampleRow(Arrays.asList(s)));
			}

			// extraRows counts consecutive columns at the same segmentation level. lastRows is the
			// row length reached so far: 1 after the first column, plus one per non-empty column.
			int extraRows = 0;
			int lastLevel = -1;
			int lastRows = 1;

			for(int ci = 1; ci < cols.size(); ++ci) {
				SampleSegmentationColumn column = cols.get(ci);
				if (!column.isEmpty()) {
					int level = column.getFirst().getSegmentationLevel();
					// A new level nests under the previous columns' samples; the same level adds
					// siblings of the previous column.
					if (lastLevel != level) {
						extraRows = 0;
						addChildColumn(rows, column);
					} else {
						++extraRows;
						addSiblingColumn(rows, column, extraRows, lastRows);
					}

					++lastRows;
					lastLevel = level;
				}
			}

			return rows;
		}
	}

	/**
	 * Expects the column ordered so that each row's descendants come as a run, in row order;
	 * sampleIndex is shared across rows. Example: for row [A] and column [a1, a2], both under A,
	 * the rows become [A, a1] and [A, a2]. A row with no match gets a null.
	 */
	static void addChildColumn(ArrayList<SampleRow> rows, SampleSegmentationColumn column) {
		int sampleIndex = 0;

		for(int ri = 0; ri < rows.size(); ++ri) {
			SampleRow row = rows.get(ri);
			ArrayList<Sample> match = new ArrayList();

			for(; sampleIndex < column.size(); ++sampleIndex) {
				Sample s = column.get(sampleIndex);
				if (!row.getFirst().isAncestorOf(s)) {
					// A sample outside this row's subtree ends the run and is left for the
					// following rows.
					break;
				}

				match.add(s);
			}

			if (match.isEmpty()) {
				row.add((Sample)null);
			} else {
				boolean first = true;
				// Copied before the first match is added, so extra rows share only the earlier
				// columns.
				SampleRow clone = new SampleRow(row);
				Iterator matchIt = match.iterator();

				while(matchIt.hasNext()) {
					Sample ms = (Sample)matchIt.next();
					if (first) {
						row.add(ms);
						first = false;
					} else {
						SampleRow newRow = new SampleRow(clone);
						newRow.add(ms);
						// Moving ri past the inserted row keeps the outer loop from matching it
						// again.
						++ri;
						rows.add(ri, newRow);
					}
				}
			}
		}

	}

	/**
	 * For each sample, finds the last row whose first sample is its ancestor, and the last such
	 * row whose length is lastRow. Example: with level 1 and copy row [A, a1], the new row is [A,
	 * null, s], inserted after the ancestor row. Runs once: every sample is placed, then the rows
	 * are padded and the method returns.
	 */
	static void addSiblingColumn(ArrayList<SampleRow> rows, SampleSegmentationColumn column, int level, int lastRow) {
		Iterator sampleIt = column.iterator();

		while(true) {
			while(sampleIt.hasNext()) {
				Sample s = (Sample)sampleIt.next();
				int ancestorRow = -1;
				int copyRow = -1;

				for(int ri = 0; ri < rows.size(); ++ri) {
					SampleRow row = rows.get(ri);
					if (row.getFirst().isAncestorOf(s)) {
						ancestorRow = ri;
						if (row.size() == lastRow) {
							copyRow = ri;
						}
					}
				}

				if (ancestorRow != -1 && copyRow != -1) {
					SampleRow clone = new SampleRow(rows.get(copyRow));

					int ri;
					for(ri = 0; ri < level; ++ri) {
						clone.removeLast();
					}

					for(ri = 0; ri < level; ++ri) {
						clone.add((Sample)null);
					}

					clone.add(s);
					rows.add(ancestorRow + 1, clone);
				} else {
					// A sample with no suitable ancestor row stops the join with an exception.
					throw new RuntimeException("Failed to find an ancestor for Sample " + s.toString());
				}
			}

			// Pad all rows with nulls to the length of the longest row.
			int maxRows = 0;

			SampleRow row;
			Iterator rowIt;
			// Loops only to find the longest row length.
			for(rowIt = rows.iterator(); rowIt.hasNext(); maxRows = Math.max(maxRows, row.size())) {
				row = (SampleRow)rowIt.next();
			}

			rowIt = rows.iterator();

			while(rowIt.hasNext()) {
				row = (SampleRow)rowIt.next();

				while(row.size() < maxRows) {
					row.add((Sample)null);
				}
			}

			return;
		}
	}

	/**
	 * Selects the label that getRecursiveName builds: ALL gives measurement name, uid and
	 * identifier; IDX gives only the index; SAMPLE_ONLY gives only the identifier or index;
	 * IDX_SAMPLE gives measurement name and identifier.
	 */
	public static enum DefaultSampleLabel {
		ALL,
		IDX,
		SAMPLE_ONLY,
		IDX_SAMPLE;

	}
}
