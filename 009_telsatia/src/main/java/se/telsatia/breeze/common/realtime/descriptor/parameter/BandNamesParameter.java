/*
 * Stores a band index as an integer and offers the first data-carrying measurement's band names as
 * pull-down options. Each option pairs a name with its index, and equality looks only at the
 * index. Because of this, the placeholder object from getValueObj matches the listed option that
 * has the same index.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.util.ArrayList;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;

/**
 * This is an integer parameter used for selecting a band in a Measurement and it
 * automatically gets a pull down menu with the different band names.
 */
public class BandNamesParameter extends NumberParameter {

	private record BandNameIndex(String name, int index) {
		@Override
		public String toString() {
			return this.name;
		}

		@Override
		public boolean equals(final Object o) {
			if (o instanceof BandNameIndex bnv) {
				// The name is ignored, so ("N/A", 2) equals ("nir", 2).
				return bnv.index == this.index;
			}
			return false;
		}
	}

	public BandNamesParameter(final String name, final String label, final int value,
			final String description) {
		super(name, label, value, description);
	}

	@Override
	public boolean setValue(final Object value) {
		// Only the index is stored; the option's name is dropped.
		setValue(((BandNameIndex) value).index);
		return true;
	}

	@Override
	public Object getValueObj() {
		// The name is only a placeholder, since the band names are not known without a workflow.
		return new BandNameIndex("N/A", this.getValueInt());
	}

	@Override
	public Object[] getOptions(final Workflow workflow, final FunctionTreeNode currentNode) {
		// Needs a non-null workflow.
		final Measurement m = workflow.getFirstMeasurementWithData();
		if (m != null) {
			final ArrayList<Object> temp = new ArrayList<>();
			final BandNames bandNames = m.getBandNames();
			for (int i = 0; i < bandNames.size(); i++) {
				// Example: bands ["red", "nir"] give options (red, 0) and (nir, 1).
				temp.add(new BandNameIndex(bandNames.get(i), i));
			}
			return temp.toArray();
		} else {
			// With no measurement holding data, no bands can be offered.
			return new Object[] {};
		}
	}
}
