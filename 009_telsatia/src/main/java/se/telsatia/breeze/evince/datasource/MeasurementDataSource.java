/*
 * Turns samples into a table for dataset import. Each row after a header row is one sample, and
 * the columns run through three header texts, the workflow's sample identifiers, an optional
 * classification factor, category factors, property factors, segmentation-level descriptors and
 * finally the sample's transformed average profile. The constructors resolve a workflow through
 * init, which captures the identifier, factor and descriptor lists that fix the column layout, and
 * then addSamples wraps each sample in a SampleDataRow. getColumnCount, getDoubleAt,
 * getValueAt_Transpose and autoIdentifyData walk those same blocks in the same order, so a block
 * added or reordered must change in all four. importComplete then labels the data columns by
 * column type.
 */
package se.telsatia.breeze.evince.datasource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.category.CategoryList;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.AnalyseSpectralGroup;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.analyse.model.QuantificationModel;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.IdentifierList;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.table.ISegmentationLevelHashId;
import se.telsatia.breeze.frontend.common.util.ListHelper;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.main.extclass.ExtClassLoader;

public class MeasurementDataSource extends AbstractBreezeDataSource implements ISegmentationLevelHashId {
	private Group referenceGroup;
	private CategoryFactor classificationFactor;
	private final List<CategoryFactor> referenceCategories = new ArrayList<>();
	private PropertyList propertyList;
	private IdentifierList sampleIdentifiers;
	private CategoryList categoryList;
	private List<DescriptorTreeNode> descriptorList;
	private BandNames bandNames = null;
	private final int numberOfRepresenative = 1;
	/**
	 * Width of the widest transformed profile among the added rows; getColumnCount reserves this
	 * many data columns, and shorter rows read 0.0 past their end through SampleDataRow.getValue.
	 */
	private int maxDataSize = 0;
	private SegmentationIdentifier segmentationIdentifier;
	/**
	 * Workflow change index captured in init, which workflowChanged compares against.
	 */
	private int workflowChangeIndex;
	private List<RtModule> filterModules;
	/**
	 * Set only by the Analyse constructor; autoIdentifyData checks it for a QuantificationModel.
	 */
	private Model model;

	/**
	 * Builds rows from every group of the analysis with no transformation and with band names from
	 * the first measurement, then records the model.
	 */
	public MeasurementDataSource(Analyse analyse, Model model, SegmentationIdentifier segmentationIdentifier) {
		this(analyse.getGroups(), segmentationIdentifier, null, false, null);
		this.model = model;
		// The classification factor is set only after the delegated constructor has built the
		// rows; because the layout methods read the field on each call, it still adds one column
		// ahead of the category block.
		if (model instanceof Model.IClassificationModel) {
			classificationFactor = ((Model.IClassificationModel) model).getFactor();
			// Inserted at index 0, ahead of the workflow categories added by the other
			// constructor, so reference category 0 is the classification factor.
			if (classificationFactor != null)
				referenceCategories.add(0, classificationFactor);
		}
	}

	/**
	 *
	 * @param groupList The groups to be included in the temporary data source
	 * @param segmentationIdentifier The segmentation marker
	 * @param bandNames The dataset band names. Must be the same for all measurements. If null, the
	 * bandnames will be collected from the first measurement.
	 * @param externalTestGroups Whether the groups are external test groups (only affects the error message)
	 * @param transformation The transformation applied to each sample's average profile
	 */
	public MeasurementDataSource(List<AnalyseSpectralGroup> groupList, SegmentationIdentifier segmentationIdentifier,
			BandNames bandNames, boolean externalTestGroups, String transformation) {
		this.segmentationIdentifier = segmentationIdentifier;
		dataSetName = groupList.toString();
		// Empty input fails before any group is looked up; externalTestGroups only changes the
		// message.
		if (groupList.isEmpty())
			if (externalTestGroups)
				throw new RuntimeException("At least one external record test group is required");
			else
				throw new RuntimeException("At least one record group is required");
		// The first group's parent workflow supplies the identifiers, factors and descriptors used
		// as columns for every group in the list.
		referenceGroup = AnalyseSpectralGroup.getFirstGroup(groupList);
		if (referenceGroup == null)
			throw new ErrorHandler.InformationMessageException("Cannot find any groups, please re-train model");

		{// Init workflow
			Workflow workflow = referenceGroup.getParent();
			init(workflow, segmentationIdentifier);
		}

		// Category factors follow any classification factor; this needs init to have set
		// categoryList first.
		referenceCategories.addAll(categoryList.getList());
		// The filter modules are built once here and applied by addSamples to every sample's
		// average profile.
		filterModules = TransformationParameter.getTransformationModules(transformation, 1);
		int sampleIndex = 0;
		// Groups come in the reverse of the created comparison and measurements within each group
		// in created order; sampleIndex keeps running across all of them, so measurements of 3 and
		// 2 samples get indices 0–2 and 3–4.
		for (AnalyseSpectralGroup spectralGroup : getSortedGroups(groupList)) {
			for (Measurement measurement : getSortedMeasurements(spectralGroup)) {
				// Only the first measurement supplies band names when the caller passed none;
				// later measurements are not checked against them.
				if (bandNames == null)
					bandNames = measurement.getBandNames();
				sampleIndex = addSamples(measurement.getSamples(segmentationIdentifier), sampleIndex);
			}
		}
		this.bandNames = bandNames;
	}

	/**
	 * Builds rows straight from samples, taking the workflow and band names from the first
	 * sample's measurement at segmentation level 0; every element must be a Sample or the cast
	 * fails.
	 */
	public MeasurementDataSource(List<? extends BasicSample> sampleCollection) {
		Measurement mm = null;
		if (sampleCollection.size() > 0) {
			mm = ((Sample) sampleCollection.get(0)).measurement();
		}
		// For an empty list or a first sample without a measurement, empty identifier, property,
		// category and descriptor lists shrink the column layout to the header and data blocks.
		if (null != mm) {
			Workflow workflow = mm.getWorkflow();
			init(workflow, new SegmentationIdentifier(0, null));
			if (bandNames == null)
				bandNames = mm.getBandNames();
		} else {
			sampleIdentifiers = new IdentifierList();
			propertyList = new PropertyList(null);
			categoryList = new CategoryList(null);
			descriptorList = new ArrayList<>();
		}
		addSamples(sampleCollection, 0);
	}

	/**
	 *
	 * @param sampleCollection
	 * @param sampleIndex The running index assigned to each added sample
	 * @return the index to use for the next sample
	 */
	private int addSamples(List sampleCollection, int sampleIndex) {
		// Each sample gets the next index, then its average profile is passed through
		// filterModules to form the row data, and maxDataSize grows to the widest result.
		for (Object sample : sampleCollection) {
			((Sample) sample).setCachedInteractionTableIndex(sampleIndex++);
			float[] averageProfile = ((Sample) sample).getPath().getAverageProfile();
			SampleDataRow addRow = new SampleDataRow(((Sample) sample),
					TransformationParameter.getData(filterModules, averageProfile));
			maxDataSize = Math.max(maxDataSize, addRow.getDataSize());
			includedDataList.add(addRow);
		}
		return sampleIndex;
	}

	/**
	 * Replaces the lists that define the column layout and resets maxDataSize, so the constructors
	 * call it before any addSamples call.
	 */
	private void init(Workflow workflow, SegmentationIdentifier segmentationIdentifier) {
		maxDataSize = 0;
		sampleIdentifiers = workflow.getIdentifiers();
		propertyList = workflow.getPropertyFactors();
		categoryList = workflow.getCategoryFactors();
		descriptorList = workflow.getSegmentationLevelDescriptorNodes(segmentationIdentifier, true);
		workflowChangeIndex = workflow.getChangeIndex();
		setDataSourceMatrix(false);
	}

	/**
	 * Delegates entirely to the superclass stream constructor; init is not called here.
	 */
	public MeasurementDataSource(RandomInputStream in, MapProperty mapProperty) throws IOException {
		super(in, mapProperty);
	}

	@Override
	public int getSegmentationLevel() {
		return segmentationIdentifier.Level;
	}

	@Override
	public String getSegmentationHashId() {
		return segmentationIdentifier.HashId;
	}

	/**
	 * Registers column type codes in the same block order as getColumnCount: 1 for header and
	 * identifier columns, 3 for the classification and category columns, 10 for properties and 16
	 * for descriptors.
	 */
	public void autoIdentifyData(ProgressManager progressManager, int columnCount) {
		addInterval(0, 0, (byte) 0);
		int colIndex = 0;
		for (int j = 0; j < SampleDataRow.headerDesc.length; j++) {
			addInterval(1, colIndex++, (byte) 1);
		}
		for (int j = 0; j < sampleIdentifiers.size(); j++) {
			addInterval(1, colIndex++, (byte) 1);
		}
		if (classificationFactor != null)
			addInterval(1, colIndex++, (byte) 3);
		for (int j = 0; j < categoryList.size(); j++) {
			addInterval(1, colIndex++, (byte) 3);
		}
		for (int j = 0; j < propertyList.size(); j++) {
			addInterval(1, colIndex++, (byte) 10);
		}
		for (int j = 0; j < descriptorList.size(); j++) {
			// For a quantification model, a descriptor whose alias or node string matches no
			// property name is typed 10 like a property, while one that shares a property's name
			// is typed 16.
			if (model instanceof QuantificationModel) {
				String aliasOrNodeString = descriptorList.get(j).getAliasOrNodeString();
				if (!propertyList.hasName(aliasOrNodeString))
					addInterval(1, colIndex++, (byte) 10);
				else
					addInterval(1, colIndex++, (byte) 16);
			} else
				addInterval(1, colIndex++, (byte) 16);
		}
	}

	/**
	 * Example: 3 header, 2 identifier, 1 classification, 2 category, 3 property and 1 descriptor
	 * columns plus a widest profile of 100 values give 112; with no rows the count is 0 whatever
	 * the layout.
	 */
	public int getColumnCount() {
		if (!includedDataList.isEmpty()) {
			int nc = SampleDataRow.headerDesc.length + sampleIdentifiers.size() + categoryList.size()
					+ propertyList.size() + descriptorList.size() + maxDataSize;
			if (classificationFactor != null)
				nc++;
			return nc;
		} else
			return 0;
	}

	/**
	 * Row 0 is the header row, so table row r reads includedDataList entry r−1. Each block's width
	 * is subtracted in turn: header, identifier, classification and category columns yield error,
	 * properties give the factor value or error, descriptors the stored value or error, and the
	 * remainder indexes the profile.
	 */
	public FastDecimal getDoubleAt(int row, int col, FastDecimal returnvalue) {
		if (row < 1)
			return returnvalue.error();
		row--;
		if (col < SampleDataRow.headerDesc.length)
			return returnvalue.error();
		// Identifier columns leave col negative here, which the classification or category test
		// below then reports as error.
		col -= (SampleDataRow.headerDesc.length + sampleIdentifiers.size());
		if (classificationFactor != null) {
			if (col < 1)
				return returnvalue.error();
			col--;
		}
		if (col < categoryList.size())
			return returnvalue.error();
		col -= categoryList.size();
		if (col < propertyList.size())
			return returnvalue.setValueOrError(includedDataList.get(row).getFactorValue(propertyList.get(col)));
		col -= propertyList.size();
		if (col < descriptorList.size())
			return includedDataList.get(row).getDescriptorValue(descriptorList.get(col), returnvalue);
		col -= descriptorList.size();
		// Past the row's own data length, getValue returns 0.0.
		return returnvalue.setValue(includedDataList.get(row).getValue(col));
	}

	public String getInformation() {
		return "group Data Source";
	}

	public String getLayerName(int i) {
		return String.valueOf(i + 1);
	}

	public String getName() {
		return "MeasurementDataSource";
	}

	/**
	 * Index 0 is the classification factor when the Analyse constructor found one.
	 */
	public String getReferenceCategory(int index) {
		return referenceCategories.get(index).getName();
	}

	/**
	 * Class names in getIncludedRoot order, parallel to getReferenceCategoryColor for the same
	 * index.
	 */
	public String[] getReferenceCategoryClasses(int index) {
		final List catClassList = referenceCategories.get(index).getIncludedRoot();
		final String[] values = new String[catClassList.size()];
		int i = 0;
		for (CatClass catClass : (List<CatClass>) catClassList)
			values[i++] = catClass.getName();
		return values;
	}

	public String[] getReferenceCategoryColor(int index) {
		final List catClassList = referenceCategories.get(index).getIncludedRoot();
		final String[] values = new String[catClassList.size()];
		int i = 0;
		for (CatClass catClass : (List<CatClass>) catClassList)
			values[i++] = catClass.getColorString();
		return values;
	}

	public int getReferenceCategorys() {
		return referenceCategories.size();
	}

	/**
	 * Counts the property factors only.
	 */
	public int getReferenceValues() {
		return propertyList.size();
	}

	@Override
	public Workflow getRoot() {
		return referenceGroup.getParent();
	}

	/**
	 * One extra row for the header, so this is 1 even when no samples were added.
	 */
	@Override
	public int getRowCount() {
		if (includedDataList != null)
			return 1 + includedDataList.size();
		return 0;
	}

	/**
	 * Location is a zero-based sample index with no header offset; indices past the end give null.
	 */
	public SampleDataRow getRowAt(int location) {
		if (location < includedDataList.size())
			return includedDataList.get(location);
		return null;
	}

	public Sample getSampleAt(int location) {
		SampleDataRow row = getRowAt(location);
		if (row != null)
			return row.getSample();
		return null;
	}

	public List<Measurement> getMeasurements() {
		// distinct measurements in row order
		List<Measurement> measurements = new ArrayList<>();
		HashSet<Measurement> seen = new HashSet<>();
		for (SampleDataRow dr : includedDataList) {
			Measurement measurement = dr.getMeasurement();
			if (!seen.contains(measurement)) {
				seen.add(measurement);
				measurements.add(measurement);
			}
		}
		return measurements;
	}

	public byte getNodeType() {
		return 5;
	}

	public byte getTreeType() {
		return 1;
	}

	public ExtClassLoader.LicenseLibrary getLibrary() {
		return ExtClassLoader.LicenseLibrary.BREEZE;
	}

	/**
	 * Same block walk as getDoubleAt but returning display objects: row 0 gives column titles,
	 * other rows the values, and missing factor values show as "-".
	 */
	public Object getValueAt_Transpose(int row, int transposedCol) {
		if (transposedCol < SampleDataRow.headerDesc.length) {
			if (row < 1)
				return SampleDataRow.headerDesc[transposedCol];
			return includedDataList.get(row - 1).getHeaderValue(transposedCol);
		}
		transposedCol -= SampleDataRow.headerDesc.length;
		if (transposedCol < sampleIdentifiers.size()) {
			if (row < 1)
				return sampleIdentifiers.get(transposedCol).getName();
			return includedDataList.get(row - 1).getSample()
					.getIdentifierValue(sampleIdentifiers.get(transposedCol));
		}
		transposedCol -= sampleIdentifiers.size();
		if (classificationFactor != null) {
			if (transposedCol < 1) {
				if (row < 1) {
					return classificationFactor.getName();
				} else {
					Float value = includedDataList.get(row - 1).getFactorValue(classificationFactor);
					// The stored float is truncated to an int class index before the lookup.
					return value != null ? classificationFactor.getClassificationString(value.intValue())
							: "-";
				}
			}
			transposedCol--;
		}
		if (transposedCol < categoryList.size()) {
			if (row < 1) {
				return categoryList.get(transposedCol).getName();
			}
			return includedDataList.get(row - 1).getStringValue(categoryList.get(transposedCol));
		}
		transposedCol -= categoryList.size();
		if (transposedCol < propertyList.size()) {
			if (row < 1)
				return propertyList.get(transposedCol).getName();
			return includedDataList.get(row - 1).getStringValue(propertyList.get(transposedCol));
		}
		transposedCol -= propertyList.size();
		if (transposedCol < descriptorList.size()) {
			if (row < 1) {
				return descriptorList.get(transposedCol).getAliasOrNodeString(FunctionTreeNode.TextType.Table);
			}
			return includedDataList.get(row - 1).getDescriptorValue(descriptorList.get(transposedCol));
		}
		transposedCol -= descriptorList.size();
		// Data column titles come from bandNames when it has an entry for that position, otherwise
		// from the 1-based position, so the first data column becomes "1".
		if (row < 1) {
			return bandNames != null && transposedCol < bandNames.count().value ? bandNames.get(transposedCol)
					: String.valueOf(transposedCol + 1);
		}
		return includedDataList.get(row - 1).getValue(transposedCol);
	}

	@Override
	public void importComplete(ProgressManager progressManager, DataSet dataSet) {
		super.importComplete(progressManager, dataSet);
		try {
			Category catX = (Category) dataSet.createModification(progressManager, "var", "category");
			InnerColumnClass innerColumn = catX.getInnerColumn();
			ClassTypes stringEncoder = innerColumn.getHoldObject();
			int cols = getColumnCount();
			int dstcol = 0;
			for (int col = 0; col < cols; col++) {
				if (isColumnTypeData(col)) {
					String varname;
					switch (getColumnType(col)) {
					case 10:
						varname = "Property";
						break;
					case 4:
						varname = "NIR";
						break;
					case 16:
						varname = "Descriptor";
						break;
					default:
						varname = "N/A";
						break;
					}
					short varString = stringEncoder.addString(varname, true);
					innerColumn.setValueShort(dstcol++, varString);
				}
			}
			catX.setLayerName("Datatype");
			catX.updateClasses();
		} catch (Exception e) {
			ErrorHandler.logAndReportException(e);
		}
	}

	/**
	 * Prints the transposed view, header row included, tab-separated to standard output.
	 */
	public void printForDebug() {
		for (int row = 0; row < getRowCount(); row++) {
			for (int col = 0; col < getColumnCount(); col++) {
				System.out.print(getValueAt_Transpose(row, col) + "\t");
			}
			System.out.println("");
		}
	}

	public void refreshDataSourceLocal(ProgressManager progressManager) throws IOException {
		// Do not do anything
	}

	public int getNumberOfRepresenative() {
		return numberOfRepresenative;
	}

	/**
	 * Positions in the boolean column map straight to includedDataList positions with no header
	 * offset; selected positions beyond the list are skipped.
	 */
	public List<Sample> getSamplesIncludedInDataSetColumn(DataSet dst, int type) {
		List<Sample> incList = new ArrayList<>();
		InnerColumnBoolean selected = (InnerColumnBoolean) dst.getObsDataInfo().getPrimaryColumnByType(type);
		for (int row = 0; row < selected.getSize(); row++) {
			if (selected.getValueBool(row) && row < includedDataList.size())
				incList.add(includedDataList.get(row).getSample());
		}
		return incList;
	}

	public List<BasicSample> getAllSamples() {
		return includedDataList.stream().map(m -> m.getSample()).collect(Collectors.toList());
	}

	/**
	 * Matches by identity and returns -1 when the sample is absent.
	 */
	public int getSampleIndex(Sample sample) {
		for (int i = 0; i < includedDataList.size(); i++)
			if (includedDataList.get(i).getSample() == sample)
				return i;
		return -1;
	}

	public boolean workflowChanged(Workflow workflow) {
		return workflow.getChangeIndex() != workflowChangeIndex;
	}

	/**
	 * Sorts the given list in place and returns it; the comparator swaps its arguments, so the
	 * order is the reverse of the created comparison, and pairs where either group is null compare
	 * equal.
	 */
	public static List<AnalyseSpectralGroup> getSortedGroups(List<AnalyseSpectralGroup> groupList) {
		groupList.sort((first, second) -> {
			if (first.getGroup() != null && second.getGroup() != null)
				return second.getGroup().getEntryData().compareTo(ListHelper.SortType.Created,
						first.getGroup().getEntryData());
			return 0;
		});
		return groupList;
	}

	public static List<Measurement> getSortedMeasurements(AnalyseSpectralGroup spectralGroup) {
		return getSortedMeasurements(spectralGroup.getGroup());
	}

	/**
	 * A null group gives an empty list; otherwise the children are copied before sorting so the
	 * group's own list keeps its order.
	 */
	public static List<Measurement> getSortedMeasurements(Group group) {
		if (group == null)
			return new ArrayList<>();
		List ms = new ArrayList<>(group.getChildList());
		ms.sort((Comparator<Measurement>) (first, second) -> first.getEntryData()
				.compareTo(ListHelper.SortType.Created, second.getEntryData()));
		return ms;
	}
}
