/*
 * Builds and keeps a Swing combo box that lists the thumbnail views for a workflow's current
 * segmentation level, and maps table cells and samples to its entries. populateThumbnailComboBox
 * rebuilds the entries only when the workflow or its segmentation snapshot changes. The entries
 * are ordered as "Original", then property factors, category factors and descriptor entries, with
 * a separator before each non-empty group. getIndexOf and getTableColumn match table cell values
 * against the entries through the private equals. ThumbnailWithDescriptor pairs a descriptor node
 * with a view type and, when needed, an additional factor, and computes the legend title and value
 * range for that entry.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.category.CategoryList;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionResult;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractModelDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.ConstrainedSpectralUnmixerDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.MwlDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.SamDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.SaturationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.SegmentationLabelDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.function.FunctionDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.function.RgbDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.function.TernaryRgbDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.function.VegetationIndexDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.ClusterClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PcaQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.model.TrainTestDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.AxisPercentageDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.DataSlicingDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.ExpressionClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.spatial.expression.ExpressionUpdateClassificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.usgs.UsgsDescriptor;
import se.telsatia.breeze.common.realtime.segmentation.spatial.DepthDescriptor;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.renderer.BreezeTableCellRenderer;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.Thumbnail;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailClassification;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailProperty;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MeasurementTableModel;

public class ThumbnailComboBox
{
	/**
	 * Wrapped combo box; every public getter and selector on this class delegates to it.
	 */
	private final BreezeComboBox thumbnailComboBox;

	/**
	 * Snapshot of the last populated workflow and its segmentation state, which workflowChanged
	 * compares against to decide whether a rebuild is needed.
	 */
	private Workflow workflow;
	private int changeIndex;
	private int segmentationLevel;
	private String segmentationId;
	/**
	 * When false, a changed workflow change index alone does not cause a rebuild; a different
	 * workflow, level or segmentation id still does.
	 */
	@Setter
	private boolean triggerChangedIndex = true;

	public ThumbnailComboBox()
	{
		thumbnailComboBox = new BreezeComboBox();
	}

	public void populateThumbnailComboBox(Workflow workflow)
	{
		// Skips the rebuild when nothing relevant changed, so the current items and selection are
		// kept across repeated calls.
		if (workflowChanged(workflow))
		{
			this.workflow = workflow;

			// The snapshot is stored before the items are built because
			// getDescriptorWithThumbnails reads segmentationLevel and segmentationId from these
			// fields.
			segmentationLevel = workflow.getSegmentationLevel();
			segmentationId = workflow.getSegmentationId();
			changeIndex = workflow.getChangeIndex();

			thumbnailComboBox.removeAllItems();
			thumbnailComboBox.addItem("Original");
			PropertyList propertyFactors = workflow.getPropertyFactors();
			if (!propertyFactors.isEmpty())
			{
				thumbnailComboBox.addSeparator();
			}
			for (PropertyFactor factor : propertyFactors)
			{
				thumbnailComboBox.addItem(factor);
			}

			CategoryList categoryFactors = workflow.getCategoryFactors();
			if (!categoryFactors.isEmpty())
			{
				thumbnailComboBox.addSeparator();
			}
			for (CategoryFactor factor : categoryFactors)
			{
				thumbnailComboBox.addItem(factor);
			}

			List<DescriptorTreeNode> descriptorWithThumbnails = getDescriptorWithThumbnails();
			if (!descriptorWithThumbnails.isEmpty())
			{
				thumbnailComboBox.addSeparator();
			}
			for (DescriptorTreeNode descriptor : descriptorWithThumbnails)
			{
				AbstractBreezeFunction function = descriptor.getFunction();
				// Each descriptor kind adds between zero and two entries. For example, a PLS model
				// without pixel calculation adds only an Object entry, and another model
				// descriptor without pixel calculation adds none.
				if (function instanceof AbstractModelDescriptor modelDescriptor)
				{
					if (modelDescriptor instanceof PlsPredClassificationDescriptor || modelDescriptor instanceof PlsPredDescriptor)
					{
						if (modelDescriptor.isCalculatePixel())
						{
							thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbnailComboBox.ThumbType.Pixel));
						}
						thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbnailComboBox.ThumbType.Object));
					}
					else if (modelDescriptor.isCalculatePixel())
					{
						thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbnailComboBox.ThumbType.Normal));
					}
				}
				else if (function instanceof UsgsDescriptor usgs)
				{
					// A USGS node at index 0 gives a Pixel entry, plus an Object entry when a
					// result exists at index 0; a node at any other index gives a single Normal
					// entry.
					if (descriptor.getIndex() == 0)
					{
						thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbnailComboBox.ThumbType.Pixel));

						if (usgs.hasResult(0))
						{
							thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbnailComboBox.ThumbType.Object));
						}
					}
					else
					{
						thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbType.Normal));
					}
				}
				else if (function instanceof SamDescriptor || function instanceof SaturationDescriptor || function instanceof DataSlicingDescriptor)
				{
					thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbnailComboBox.ThumbType.Pixel));
					thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbnailComboBox.ThumbType.Object));
				}
				else if (function instanceof MwlDescriptor mwl)
				{
					thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbnailComboBox.ThumbType.Pixel));
					if (mwl.hasResult(0))
					{
						thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbnailComboBox.ThumbType.Object));
					}
				}
				else if (function instanceof PcaQuantificationDescriptor || function instanceof ClusterClassificationDescriptor || function instanceof RgbDescriptor || function instanceof TernaryRgbDescriptor)
				{
					thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbType.Pixel));
				}
				else if (function instanceof FunctionDescriptor)
				{
					// The "type" parameter is cast directly to ObjectOrPixelsParameter. An
					// object-typed function gets one Normal entry, and a pixel-typed one gets both
					// a Pixel and an Object entry.
					if (((FunctionDescriptor.ObjectOrPixelsParameter) function.getParameterByName("type")).isObject())
					{
						thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbnailComboBox.ThumbType.Normal));
					}
					else
					{
						thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbType.Pixel));
						thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbType.Object));
					}
				}
				else if (function instanceof ConstrainedSpectralUnmixerDescriptor)
				{
					thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbnailComboBox.ThumbType.Pixel));
					thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbnailComboBox.ThumbType.Object));
				}
				else
				{
					// Fallback for other descriptors: a Normal entry only when the function has a
					// thumbnail at the node's index or its type is in the isDescriptorObject list.
					if (function.hasThumbnail(descriptor.getIndex()) || isDescriptorObject(function))
					{
						thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbType.Normal));
					}
				}

				// Each additional factor of the function adds its own Pixel entry for the same
				// node, shown under the factor's name by toString.
				List<AdditionalFactor> additionalFactors = function.getAdditionalFactors();
				if (additionalFactors != null)
				{
					for (AdditionalFactor f : additionalFactors)
					{
						thumbnailComboBox.addItem(new ThumbnailWithDescriptor(descriptor, ThumbnailComboBox.ThumbType.Pixel, f));
					}
				}
			}

			// Enabled only when there is more than the single "Original" item.
			thumbnailComboBox.setEnabled(thumbnailComboBox.getItemCount() > 1);
		}
	}

	private boolean workflowChanged(Workflow workflow)
	{
		// The workflow is compared by reference, so a different Workflow instance always counts as
		// a change, even with equal content. The first call also counts as a change, because the
		// stored workflow starts out unset.
		return this.workflow != workflow || segmentationLevel != workflow.getSegmentationLevel() || !Objects.equals(segmentationId, workflow.getSegmentationId()) || (triggerChangedIndex && changeIndex != workflow.getChangeIndex());
	}

	public void changeThumbnail(Sample sample, Object object)
	{
		// An object with no matching entry selects index 0, the "Original" entry.
		thumbnailComboBox.setSelectedIndex(getIndexOf(sample, object));
	}

	/**
	 * Returns the first entry that matches the cell object for this sample, or 0 when nothing
	 * matches, so unmatched cells fall back to "Original".
	 */
	public int getIndexOf(Sample sample, Object object)
	{
		for (int i = 0; i < thumbnailComboBox.getItemCount(); i++)
		{
			if (equals(object, sample, thumbnailComboBox.getItemAt(i)))
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Finds the first column in the selected row whose value maps to the currently selected entry,
	 * and returns -1 when none does. Selection index 0 returns column 2 without scanning the row.
	 */
	public int getTableColumn(BreezeTable table)
	{
		int row = table.getSelectedRow();
		Sample sample = BreezeTableCellRenderer.getSampleAt(table, row);
		int selectedIndex = getSelectedIndex();
		if (selectedIndex == 0)
		{
			return 2;
		}
		for (int i = 0; i < table.getColumnCount(); i++)
		{
			if (selectedIndex == getIndexOf(sample, table.getValueAt(row, i)))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Descriptor entries match Thumbnail or FunctionResult cell values, and factor entries match
	 * by equals. Any other pairing returns false.
	 */
	private boolean equals(Object object, Sample sample, Object comboItem)
	{
		if (comboItem instanceof ThumbnailComboBox.ThumbnailWithDescriptor twd)
		{
			if (object instanceof Thumbnail thumbnail)
			{
				if (thumbnail instanceof ThumbnailProperty)
				{
					// For property thumbnails, the entry's node is resolved in the sample's
					// hierarchy. When that node has a result for the sample, only the Pixel entry
					// of the matching node matches. Otherwise the check falls through to
					// thumbnail.equalTo below.
					DescriptorTreeNode node = twd.getNode().getHierarchyNode(sample, false);
					if (node != null)
					{
						FunctionResult result = sample.getFunctionResult(node.getUid());
						if (result != null)
						{
							return result.equalTo(node) && twd.isPixel();
						}
					}
				}
				else if (thumbnail instanceof ThumbnailClassification thumbnailClassification)
				{
					return thumbnailClassification.equalTo(twd);
				}
				return thumbnail.equalTo(twd);
			}
			if (object instanceof FunctionResult result)
			{
				// Plain function result cells match only the non-pixel entries (Normal or Object)
				// of the matching node.
				return result.equalTo(twd.getNode()) && !twd.isPixel();
			}
		}
		if (comboItem instanceof Factor)
		{
			return comboItem.equals(object);
		}
		return false;
	}

	public BreezeComboBox getComboBox()
	{
		return thumbnailComboBox;
	}

	public void addItemListener(ItemListener listener)
	{
		thumbnailComboBox.addItemListener(listener);
	}

	public Object getSelectedItem()
	{
		return thumbnailComboBox.getSelectedItem();
	}

	public int getSelectedIndex()
	{
		return thumbnailComboBox.getSelectedIndex();
	}

	/**
	 * Selects the first item whose toString equals the text, for example "Original" or "A
	 * (Pixel)", and reports whether any item matched. The selection is left unchanged when nothing
	 * matches.
	 */
	public boolean setSelectedValue(String text)
	{
		for (int i = 0; i < thumbnailComboBox.getItemCount(); i++)
		{
			if (thumbnailComboBox.getItemAt(i).toString().equals(text))
			{
				thumbnailComboBox.setSelectedIndex(i);
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the descriptor nodes of the stored segmentation level and id that are shown in the
	 * measurement table, are descriptors, and are not hierarchy connection descriptors.
	 */
	private List<DescriptorTreeNode> getDescriptorWithThumbnails()
	{
		List<DescriptorTreeNode> list = new ArrayList<>();
		for (DescriptorTreeNode node : workflow.getSegmentationLevelDescriptorNodes(new SegmentationIdentifier(segmentationLevel, segmentationId), true))
		{
			if (MeasurementTableModel.showInTable(node, MeasurementTableModel.TableSource.Table) && node.getFunction().isDescriptor() && !node.isHieararchyConnectionDescriptor())
			{
				list.add(node);
			}
		}
		return list;
	}

	/**
	 * Types listed here get a Normal entry in the fallback branch of populateThumbnailComboBox
	 * even without a thumbnail. FunctionDescriptor is listed but has its own earlier branch there.
	 */
	private static boolean isDescriptorObject(AbstractBreezeFunction function)
	{
		return function instanceof ExpressionClassificationDescriptor || function instanceof ExpressionUpdateClassificationDescriptor || function instanceof TrainTestDescriptor || function instanceof FunctionDescriptor || function instanceof SpatialDescriptor || function instanceof SegmentationLabelDescriptor || function instanceof DepthDescriptor || function instanceof AxisPercentageDescriptor;
	}

	/**
	 * Normal is a single view. Pixel and Object are the per-pixel and per-object views of the same
	 * descriptor, and toString shows them as a suffix.
	 */
	public enum ThumbType
	{
		Normal, Pixel, Object
	}

	public static class ThumbnailWithDescriptor
	{
		private final DescriptorTreeNode descriptor;
		@Getter
		private final ThumbType type;
		/**
		 * Cached value range filled lazily by getOrCreateMinMax.
		 */
		private MinMax minMax;
		@Getter
		private final AdditionalFactor additionalFactor;

		/**
		 * Entry without an additional factor; its name comes from the descriptor node.
		 */
		public ThumbnailWithDescriptor(DescriptorTreeNode descriptor, ThumbType type)
		{
			this(descriptor, type, null);
		}

		public ThumbnailWithDescriptor(DescriptorTreeNode descriptor, ThumbType type, AdditionalFactor factor)
		{
			this.descriptor = descriptor;
			this.type = type;
			this.additionalFactor = factor;
		}

		public DescriptorTreeNode getNode()
		{
			return descriptor;
		}

		public String getId()
		{
			return descriptor.getUid();
		}

		public boolean isPixel()
		{
			return type.equals(ThumbType.Pixel);
		}

		/**
		 * Returns false only for Pixel entries, and true for both Normal and Object.
		 */
		public boolean isObject()
		{
			if (type.equals(ThumbType.Pixel))
			{
				return false;
			}
			if (ThumbnailComboBox.isDescriptorObject(descriptor.getFunction()))
			{
			}
			return true;
		}

		@Override
		public String toString()
		{
			// An additional factor's name takes precedence over the node text. Non-Normal types
			// add their type in parentheses, so a node shown as "A" yields "A (Object)".
			String string = additionalFactor != null ? additionalFactor.getName() : descriptor.getAliasOrNodeString(FunctionTreeNode.TextType.Table);
			if (!type.equals(ThumbType.Normal))
			{
				return string + " (" + type + ")";
			}
			return string;
		}

		/**
		 * Title order: additional factor name, then a non-empty alias, then the node text for
		 * vegetation indices, then the factor of the given node, and finally the node text.
		 */
		public String getLegendTitle(DescriptorTreeNode node)
		{
			if (additionalFactor != null)
			{
				return additionalFactor.getName();
			}
			String alias = descriptor.getAlias();
			if (alias != null && !alias.isEmpty())
			{
				return alias;
			}
			if (descriptor.getFunction() instanceof VegetationIndexDescriptor)
			{
				return descriptor.getAliasOrNodeString();
			}
			Factor factor = node.getFactor();
			if (factor != null)
			{
				return factor.getName();
			}
			return getName();
		}

		public String getName()
		{
			return descriptor.getAliasOrNodeString();
		}

		/**
		 * The range is built once per entry, from the node's legend bounds when both are set, or
		 * else from every current-level sample result across all measurements. Later calls do not
		 * rescan the data.
		 */
		public MinMax getOrCreateMinMax(Workflow workflow)
		{
			if (minMax == null)
			{
				if (getNode().getLegendMin() != null && getNode().getLegendMax() != null)
				{
					return minMax = new MinMax(getNode().getLegendMin().floatValue(), getNode().getLegendMax().floatValue());
				}

				minMax = new MinMax();
				for (Measurement measurement : workflow.getAllMeasurements())
				{
					for (Sample sample : measurement.getSamplesForCurrentLevel())
					{
						FunctionResult fw = sample.getFunctionResult(descriptor.getUid());
						if (fw != null)
						{
							minMax.add(fw.getValue());
						}
					}
				}
			}
			// A single legend bound overrides the matching side of the data range. For example,
			// legend min 0 with data from 3 to 9 gives a range of 0 to 9.
			if (getNode().getLegendMin() != null && !Objects.equals(getNode().getLegendMin(), minMax.min()))
			{
				minMax = new MinMax(getNode().getLegendMin().floatValue(), minMax.max().floatValue());
			}
			if (getNode().getLegendMax() != null && !Objects.equals(getNode().getLegendMax(), minMax.max()))
			{
				minMax = new MinMax(minMax.min().floatValue(), getNode().getLegendMax().floatValue());
			}

			return minMax;
		}

		/**
		 * Marks which category indexes occur among this measurement's current-level sample
		 * results. The array length is the factor's maximum size, and result values that truncate
		 * to an index at or past that length are ignored.
		 */
		public boolean[] getIncluded(Measurement measurement, CategoryFactor factor)
		{
			boolean[] included = new boolean[factor.getMaxSize()];
			for (Sample sample : measurement.getSamplesForCurrentLevel())
			{
				FunctionResult fw = sample.getFunctionResult(descriptor.getUid());
				if (fw != null)
				{
					int index = (int) fw.getValue();
					if (index < included.length)
					{
						included[index] = true;
					}
				}
			}
			return included;
		}
	}
}
