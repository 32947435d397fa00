/*
 * Holds min and max bounds for one property factor and normalises values against them. It is built
 * either from a known factor or from a limit XML element. From XML only the factor id is kept, and
 * the factor is resolved lazily from the workflow's descriptor nodes on first access.
 */
package se.telsatia.breeze.entry.workflow;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

public class PropertyLimit {

	private PropertyFactor factor;
	private MinMax minMax;
	private Workflow workflow;
	private String factorId;

	public PropertyLimit(PropertyFactor factor, MinMax minMax) {
		this.factor = factor;
		this.minMax = minMax;
	}

	public PropertyLimit(Workflow workflow, Node node) {
		this.workflow = workflow;
		factorId = XmlParserHelper.getAttribute(node, "factor");
		minMax = new MinMax(getFloatAttribute(node, "min"), getFloatAttribute(node, "max"));
	}

	/**
	 * A missing attribute gives -1 as the bound.
	 */
	private static float getFloatAttribute(Node node, String name) {
		String v = XmlParserHelper.getAttribute(node, name);
		if(v != null) {
			return RtDataFormat.toNumberFloat(v);
		}
		return -1;
	}

	/**
	 * Caches the factor once it is found; a null lookup is retried on the next call. toString
	 * reads the field, so it shows the id until the factor is resolved.
	 */
	public PropertyFactor getFactor() {
		if(factor == null  && workflow != null) {
			factor = getFactor(workflow, factorId);
		}
		return factor;
	}

	private static PropertyFactor getFactor(Workflow workflow, String id) {
		for(DescriptorTreeNode m : workflow.getAllDescriptorNodes()) {
			Factor f = m.getFactor();
			if(f instanceof PropertyFactor && (f.getUid().equals(id) || f.getOrigUid().equals(id))) {
				return (PropertyFactor) f;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return factor != null ? factor.getName() : "FactorId: " + factorId ;
	}

	/**
	 * Each setter builds a new MinMax that keeps the other bound.
	 */
	public void setMin(float min) {
		minMax = new MinMax(min, minMax.max());
	}

	public float getMin() {
		return minMax.min();
	}

	public void setMax(float max) {
		minMax = new MinMax(minMax.min(), max);
	}

	public float getMax() {
		return minMax.max();
	}

	public MinMax getMinMax() {
		return minMax;
	}

	public void setMinMax(MinMax minMax) {
		this.minMax = minMax;
	}

	public float normalize(float value) {
		return normalize(value, 100);
	}
	/**
	 * Multiplies the MinMax normalised value by scale; with the default of 100, a normalised 0.25
	 * gives 25.
	 */
	public float normalize(float value, float scale) {
		return minMax.normalise(value) * scale;
	}

	/**
	 * The copy holds the resolved factor and a copied MinMax but no workflow or factor id, so its
	 * id comes only from that factor.
	 */
	@Override
	public PropertyLimit clone() {
		return new PropertyLimit(getFactor(), new MinMax(minMax));
	}

	public String getId() {
		PropertyFactor f = getFactor();
		if (f != null) {
			return f.getOrigUid();
		}
		return null;
	}


}
