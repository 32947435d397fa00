/*
 * Holds one sample's table row: the sample with its measurement and workflow, three cached header
 * texts and the filtered profile values. Factor lookups fall back to a same-named factor in the
 * sample's own workflow when the given factor reports the sample as missing.
 */
package se.telsatia.breeze.evince.datasource;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.map.dataimport.FastDecimal;

public class SampleDataRow {
	public static String[] headerDesc = { "Sample", "Measurement", "Group" };

	private final Sample sample;
	private final Measurement measurement;
	private final Workflow workflow;
	private String name;
	private final float[] data;
	/**
	 * Filled by the constructor in headerDesc order; the measurement and group entries stay null
	 * when the sample has no measurement.
	 */
	private final String[] headerValues = new String[3];

	public SampleDataRow(Sample sample, float[] filteredData) {
		this.sample = sample;
		data = filteredData;
		// Starts as the sample's toString text and can be replaced through setName.
		name = sample.toString();
		measurement = sample.measurement();
		workflow = measurement != null ? measurement.getWorkflow() : null;

		headerValues[0] = sample.getRecursiveName(Sample.DefaultSampleLabel.IDX_SAMPLE);
		if (measurement != null) {
			headerValues[1] = measurement.getName();
			Group parent = measurement.getParent();
			headerValues[2] = parent != null ? parent.getName() : null;
		}
	}

	public int getDataSize() {
		if (data != null)
			return data.length;
		return 0;
	}

	public Object getDescriptorValue(DescriptorTreeNode descriptorTreeNode) {
		return sample.getDescriptorValue(descriptorTreeNode);
	}

	public Sample getEntry() {
		return sample;
	}

	public String getHeaderValue(int transposedCol) {
		return headerValues[transposedCol];
	}

	public Sample getSample() {
		return sample;
	}

	public Measurement getMeasurement() {
		return measurement;
	}

	/**
	 * Indices at or past the data length read 0.0, which lets rows shorter than the widest one
	 * fill the data block.
	 */
	public double getValue(int idx) {
		if (data != null && idx < data.length)
			return data[idx];
		return 0.0;
	}

	/**
	 * When the factor reports the sample missing, the value comes from the factor of the same name
	 * in the sample's workflow, or null if there is none.
	 */
	public Float getFactorValue(Factor f) {
		if(f.isMissing(sample)) {
			Factor transferedFaktor = workflow.getFactorHolder().getFactorByName(f.getName());
			if (null != transferedFaktor)
				return sample.getSampleValues().getValue(transferedFaktor);
			else
				return null;
		}
		return sample.getSampleValues().getValue(f);
	}

	/**
	 * Uses the same fallback as getFactorValue, with "-" when no factor of that name exists.
	 */
	public String getStringValue(Factor f) {
		if(f.isMissing(sample)) {
			Factor transferedFaktor = workflow.getFactorHolder().getFactorByName(f.getName());
			if (null != transferedFaktor)
				return transferedFaktor.getStringValue(sample);
			else
				return "-";
		}
		return f.getStringValue(sample);
	}

	/**
	 * Sets error instead of a value when the sample holds none for this descriptor.
	 */
	public FastDecimal getDescriptorValue(DescriptorTreeNode descriptorTreeNode, FastDecimal returnvalue) {
		if (sample.getDescriptorHolder().hasDescriptorValue(descriptorTreeNode))
			return returnvalue.setValue(sample.getDescriptorValue(descriptorTreeNode));
		returnvalue = returnvalue.error();
		return returnvalue;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

}
