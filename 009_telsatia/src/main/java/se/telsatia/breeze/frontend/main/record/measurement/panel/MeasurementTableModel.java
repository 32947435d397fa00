/*
 * Builds the column headers and row cells of a Swing table of samples, and the text headers and
 * rows used for CSV export. A header is made of fixed columns (Sample, Group, an optional
 * Segmentation column, then Image or Measurement), followed by the workflow's identifiers,
 * category factors and property factors, and then the per-descriptor columns from
 * getDescriptorNodes. Each row must follow that same column order. The segmentationNodes field is
 * set only in getTableHeader, and createVOVector reads it, so rows get the segmentation cell only
 * after a header has been built. The export variants use a DataCellSerializer to turn each cell
 * object into text, and place blocks for several segmentation identifiers side by side.
 */
package se.telsatia.breeze.frontend.main.record.measurement.panel;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.table.BreezeInteractionTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanelInterface;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailHelper;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailSample;

public class MeasurementTableModel extends DefaultBreezeTableImpl {

	/**
	 * Table hides descriptors whose function says not to show them in tables; Export keeps those
	 * descriptors but leaves out additional-factor columns in headers and serialized rows.
	 */
	public enum TableSource {Table, Export}
	/**
	 * Turns one cell object (sample, group, measurement, identifier, factor, FunctionResult or
	 * thumbnail) into text for the row's sample.
	 */
	public interface DataCellSerializer {
		String toString(Sample sample, Object o);
	}
	private BreezeInteractionTable interactionTable;
	private Workflow root;
	/**
	 * Loaded from root in getTableHeader and read through addSegmentation.
	 */
	private SegmentationNodeList segmentationNodes;
	/**
	 * Run by tableUpdated whenever the table reports an update.
	 */
	private Runnable tableUpdatedCallback;

	/**
	 * With an interaction table, root is fetched from it again on every getTableHeader call; the
	 * other constructors rely on root being passed in or set.
	 */
	public MeasurementTableModel(BreezeInteractionTable interactionTable) {
		this.interactionTable = interactionTable;
	}
	public MeasurementTableModel(Workflow root) {
		this.root = root;
	}
	public MeasurementTableModel() {
		
	}
	
	public void setRoot(Workflow root) {
		this.root = root;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Vector createVOVector(Object o) {
		// The row must line up with getTableHeader's columns, and addSegmentation is the shared
		// test that decides whether the segmentation cell and the Segmentation header appear.
		return createTableRowVector((Sample)o, addSegmentation());
	}

	/**
	 * Returns null when there are no nodes or just one node, meaning no Segmentation column; with
	 * three nodes the list is returned.
	 */
	private SegmentationNodeList addSegmentation() {
		if (segmentationNodes == null || segmentationNodes.size() <= 1) {
			return null;
		}
		return segmentationNodes;
	}
	
	/**
	 * Builds one CSV line from samples at several segmentation levels; sample i pairs with
	 * segmentationIdentifiers.get(i), so that list must be at least as long as samples. The
	 * columns follow collectCsvTableHeader called with the same identifiers and withSample flag.
	 */
	public static Vector<String> createTableRowVector(ArrayList<Sample> samples, TableSource source, ArrayList<SegmentationIdentifier> segmentationIdentifiers, boolean withSample, DataCellSerializer dataCellSerializer) {
		boolean first = true;
		Vector<String> vector = new Vector<String>();
		
		int s = 0;
		// Holds the workflow of the most recent non-null sample; it is used to size the blank
		// block for a null sample.
		Workflow root = null;
		for (Sample sample : samples) {
			SegmentationIdentifier identifier = segmentationIdentifiers.get(s++);
			if (sample == null) {
				int nCols = getDescriptorNodes(root, false, source, identifier).size();
				// One extra blank for the Sample column, matching collectCsvTableHeader, which
				// adds "Sample" for every identifier when withSample is set; without withSample
				// only the first block has that column.
				if (first || withSample) {
					nCols = nCols + 1; // include the sample column;
				}
				// For example, three descriptor columns with withSample set give four empty cells.
				for (int i=0;i<nCols;i++) {
					vector.add("");
				}
				continue;
			}
			Measurement measurement = sample.measurement();
			Group group = measurement.getParent();
			root = group.getParent();
			if (first || withSample) {
				vector.add(dataCellSerializer.toString(sample, sample));
			}
			if (first) {
				vector.add(dataCellSerializer.toString(sample, group));
				vector.add(dataCellSerializer.toString(sample, measurement));
				for (Identifier id : root.getIdentifiers()) {
					vector.add(dataCellSerializer.toString(sample, id));
				}
				for (CategoryFactor factor : root.getCategoryFactors()) {
					vector.add(dataCellSerializer.toString(sample, factor));
				}
				for (PropertyFactor factor : root.getPropertyFactors()) {
					vector.add(dataCellSerializer.toString(sample, factor));
				}
				// first is cleared only after a non-null sample, so Group, Measurement,
				// identifiers and factors come from the first sample that exists and are written
				// once.
				first = false;
			}

			addSerializedSampleDescriptors(vector, sample, source, identifier, dataCellSerializer);
		}
		return vector;
	}	
	
	@SuppressWarnings("rawtypes")
	public static Vector createTableRowVector(Sample sample, SegmentationNodeList segmentationNodes) {
		Vector vector = new Vector();
		
		Measurement measurement = sample.measurement();
		Group group = measurement.getParent();
		vector.add(sample);
		vector.add(group);
		if (segmentationNodes != null) {
			SegmentationNode segmentationNode = segmentationNodes.getSegmentation(sample.getSegmentationHashId());
			if (segmentationNode != null) {
				vector.add(segmentationNode);
			} else {
				// A sample whose segmentation hash is not in the list still gets a cell, which
				// keeps the row aligned with the header.
				vector.add("N/A");
			}
		}
		Workflow root = group.getParent();
		int segmentationLevel = root.getSegmentationLevel();
		String segmentationHashId = root.getSegmentationHashId();
		ThumbnailSample thumnailSample = new ThumbnailSample(measurement.getCustomImageFile(), measurement, sample);
		vector.add(thumnailSample);
		for (Identifier id : root.getIdentifiers()) {
			vector.add(id);
		}
		for (CategoryFactor factor : root.getCategoryFactors()) {
			vector.add(factor);
		}
		for (PropertyFactor factor : root.getPropertyFactors()) {
			vector.add(factor);
		}
		
		// withThumbnail is true to match getTableHeader, which builds the header with
		// addMeasurementImage set.
		addSampleDescriptors(vector, sample, true, measurement, group, TableSource.Table, new SegmentationIdentifier(segmentationLevel, segmentationHashId));
		return vector;
	}	
	
	/**
	 * Text version of addSampleDescriptors. It adds no descriptor thumbnail cells, matching
	 * getDescriptorNodes when addMeasurementImage is false. A missing result is written as a
	 * FunctionResult of 0, and its additional factors become blanks.
	 */
	public static Vector<String> addSerializedSampleDescriptors(Vector<String> vector, Sample sample, TableSource source, SegmentationIdentifier segmentationIdentifier, DataCellSerializer dataCellSerializer) {
		Measurement measurement = sample.measurement();
		Group group = measurement.getParent();
		Workflow root = group.getParent();
		List<DescriptorTreeNode> descriptorNodes = root.getSegmentationLevelDescriptorNodes(segmentationIdentifier, true);
		for (DescriptorTreeNode descr : descriptorNodes) {
			if (!showInTable(descr, source)) {
				continue;
			}				
			// Results are looked up by descriptor uid; null means this sample has no value for the
			// descriptor.
			FunctionResult functionResult = sample.getFunctionResult(descr.getUid());
			AbstractBreezeFunction f = descr.getFunction();
			if (functionResult != null) {
				if (f.getResultType(descr.getIndex()).show()) {
					vector.add(dataCellSerializer.toString(sample, functionResult));
				}
				List<AdditionalFactor> factors = descr.getAdditionalFactors();
				// Export leaves additional factors out, just as getDescriptorNodes does for the
				// header.
				if (factors != null && !source.equals(TableSource.Export)) {
					for (AdditionalFactor additionalFactor : factors) {
						vector.add(dataCellSerializer.toString(sample, ThumbnailHelper.create(measurement, sample, descr, additionalFactor, true, true)));
					}
				}
			} else {
				if (f.getResultType(descr.getIndex()).show()) {
					vector.add(dataCellSerializer.toString(sample, new FunctionResult(descr, 0f)));
				}
				List<AdditionalFactor> factors = descr.getAdditionalFactors();
				if (factors != null && !source.equals(TableSource.Export)) {
					for (int i = 0; i < factors.size(); i++) {
						vector.add("");
					}
				}
			}
		}
		return vector;
	}	
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Vector addSampleDescriptors(Vector vector, Sample sample, boolean withThumbnail, Measurement measurement, Group group, TableSource source, SegmentationIdentifier segmentationIdentifier) {
		Workflow root = group.getParent();
		List<DescriptorTreeNode> descriptorNodes = root.getSegmentationLevelDescriptorNodes(segmentationIdentifier, true);
		for (DescriptorTreeNode descr : descriptorNodes) {
			if (!showInTable(descr, source)) {
				continue;
			}				
			FunctionResult functionResult = sample.getFunctionResult(descr.getUid());
			AbstractBreezeFunction f = descr.getFunction();
			if (functionResult != null) {
				if (withThumbnail && f.hasThumbnail(descr.getIndex())) {
					vector.add(ThumbnailHelper.create(measurement, sample, descr));
				}
				if (f.getResultType(descr.getIndex()).show()) {
					vector.add(functionResult);
				}
				List<AdditionalFactor> factors = descr.getAdditionalFactors();
				if (factors != null) {
					for (AdditionalFactor additionalFactor : factors) {
						vector.add(ThumbnailHelper.create(measurement, sample, descr, additionalFactor, true, true));
					}
				}
			} else {
				// Placeholders keep the row as wide as the header: null thumbnails and a 0 result.
				if (withThumbnail && f.hasThumbnail(descr.getIndex())) {
					vector.add(null);
				}
				if (f.getResultType(descr.getIndex()).show()) {
					vector.add(new FunctionResult(descr, 0f));
				}
				if (descr.getAdditionalFactors() != null && !source.equals(TableSource.Export)) {
					for (AdditionalFactor additionalFactor : descr.getAdditionalFactors()) {
						vector.add(null);
					}
				}
			}
		}
		return vector;
	}
	
	@Override
	public @SuppressWarnings("rawtypes") List<Object> getTableHeader(List list) {
		if (interactionTable != null) {
			root = interactionTable.getRoot();
		}
		if (root != null) {
			segmentationNodes = root.getSegmentationNodes();
			return getTableHeaderList(root, (addSegmentation() != null), true, TableSource.Table);		
		} else {
			return new ArrayList<>();
		}
	}
	
	/**
	 * Stores the callback that tableUpdated runs; passing null turns it off.
	 */
	public void setTableUpdatedCallback(Runnable callback) {
		tableUpdatedCallback = callback;
	}
	
	@Override
	public void tableUpdated(BreezeTable table) {
		if (tableUpdatedCallback != null) {
			tableUpdatedCallback.run();
		}
	}

	/**
	 * Collects header objects for root's current segmentation level and turns each one into a
	 * HeaderInfo holding a display name and, for descriptor columns, a color.
	 */
	public static List<Object> getTableHeaderList(Workflow root, boolean addSegmentationColumn, boolean addMeasurementImage, TableSource source) {
		List<Object> newList = new ArrayList<>();
		List<Object> list = collectTableHeader(root, addSegmentationColumn, addMeasurementImage, source, new SegmentationIdentifier(root.getSegmentationLevel(), root.getSegmentationHashId()));
		for (Object o : list) {
			newList.add(getHeaderInfo(o));
		}
		return newList;
	}

	/**
	 * Table also hides functions that are not meant for tables. Both sources hide disabled
	 * descriptors and hierarchy connection descriptors.
	 */
	public static boolean showInTable(DescriptorTreeNode descr, TableSource source) {
		if (source.equals(TableSource.Table) && !descr.getFunction().showInTable()) {
			return false;
		}
		return descr.isEnabled() && !descr.isHieararchyConnectionDescriptor();
	}	
	
	@SuppressWarnings("rawtypes")
	private static BreezeTablePanelInterface.HeaderInfo getHeaderInfo(Object o) {
		BreezeTablePanelInterface.HeaderInfo headerInfo = new BreezeTablePanelInterface.HeaderInfo();
		if (o instanceof DescriptorTreeNode) {
			DescriptorTreeNode node = (DescriptorTreeNode)o;
			headerInfo.name = node.getAliasOrNodeString(FunctionTreeNode.TextType.Table);
			headerInfo.color = node.getResultType().getColor(); 
		} else if (o instanceof DescriptorThumbnail) {
			DescriptorThumbnail dt = (DescriptorThumbnail)o;
			headerInfo.name = dt.node.getAliasOrNodeString(FunctionTreeNode.TextType.TableThumbnail);
			headerInfo.color = BreezeTheme.getInstance().getDescriptorColor();
		} else if (o instanceof AdditionalFactor) {
			AdditionalFactor f = (AdditionalFactor)o;
			headerInfo.name = f.getName();
			headerInfo.color = BreezeTheme.getInstance().getDescriptorColor();
		} else if (o instanceof Factor) {
			Factor f = (Factor)o;
			headerInfo.name = f.getName();
		} else {
			headerInfo.name = o.toString();
		}
		return headerInfo;
	}
	
	@SuppressWarnings("rawtypes")
	public static List<Object> collectCsvTableHeader(Workflow root, TableSource source, ArrayList<SegmentationIdentifier> segmentationIdentifiers, boolean withSample) {
		List<Object> list = new ArrayList<>();
		boolean first = true;
		for (SegmentationIdentifier identifier : segmentationIdentifiers) {
			if (first || withSample) {
				list.add("Sample");
			}
			if (first) {
				list.add("Group");
				list.add("Measurement");
				for (Identifier id : root.getIdentifiers()) {
					list.add(id);
				}
				for (CategoryFactor factor : root.getCategoryFactors()) {
					list.add(factor);
				}
				for (PropertyFactor factor : root.getPropertyFactors()) {
					list.add(factor);
				}
				first = false;
			}
			List<Object> descriptorNodes = getDescriptorNodes(root, false, source, identifier);
			list.addAll(descriptorNodes);
		}
		return list;
	}
	
	@SuppressWarnings({ "rawtypes" })
	public static List<Object> collectTableHeader(Workflow root, boolean addSegmentation, boolean addMeasurementImage, TableSource source, SegmentationIdentifier identifier) {
		List<Object> list = new ArrayList<>();
		list.add("Sample");
		list.add("Group");
		if (addSegmentation) {
			list.add("Segmentation");
		}
		if (addMeasurementImage) {
			list.add("Image");
		} else {
			list.add("Measurement");
		}
		for (Identifier id : root.getIdentifiers()) {
			list.add(id);
		}
		for (CategoryFactor factor : root.getCategoryFactors()) {
			list.add(factor);
		}
		for (PropertyFactor factor : root.getPropertyFactors()) {
			list.add(factor);
		}
		List<Object> descriptorNodes = getDescriptorNodes(root, addMeasurementImage, source, identifier);
		list.addAll(descriptorNodes);
		return list;
	}

	/**
	 * For each shown descriptor, adds an optional thumbnail column, a result column when its
	 * result type is shown, and one column per additional factor unless the source is Export. For
	 * example, in Table with addMeasurementImage set, a descriptor with a thumbnail, a shown
	 * result and two factors gives four columns.
	 */
	public static List<Object> getDescriptorNodes(Workflow root, boolean addMeasurementImage, TableSource source, SegmentationIdentifier identifier) {
		List<Object> list = new ArrayList<>();
		List<DescriptorTreeNode> descriptorNodes = root.getSegmentationLevelDescriptorNodes(identifier, true);
		for (DescriptorTreeNode descr : descriptorNodes) {
			if (!showInTable(descr, source)) {
				continue;
			}				
			AbstractBreezeFunction f = descr.getFunction();
			if (addMeasurementImage && f.hasThumbnail(descr.getIndex())) {
				list.add(new DescriptorThumbnail(descr));
			}
			if (f.getResultType(descr.getIndex()).show()) {
				list.add(descr);
			}
			List<AdditionalFactor> additionalFactors = descr.getAdditionalFactors();
			if (additionalFactors != null && !source.equals(TableSource.Export)) {
				for (AdditionalFactor additionalFactor : additionalFactors) {
					list.add(additionalFactor);
				}
			}
		}
		return list;	
	}
	
	/**
	 * Marks a descriptor's thumbnail column so getHeaderInfo can label it apart from the same
	 * descriptor's result column.
	 */
	private static class DescriptorThumbnail {
		public DescriptorTreeNode node;

		public DescriptorThumbnail(DescriptorTreeNode node) {
			this.node = node;
		}	
	}
}
