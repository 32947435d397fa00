package se.telsatia.breeze.common.entry.factor;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.SampleVariableOrIdentifier;
import se.telsatia.breeze.common.entry.ThingWithName;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.Thumbnail;

/**
 * Equality and hash code follow getOrigUid, so a factor and its cloneStoreId copy compare equal
 * while having different uids.
 */
public abstract class Factor<F extends Factor<F>> implements ThingWithName, SampleVariableOrIdentifier, FactorOrDescriptor {
	public static enum Type {
		Property, Category
	}

	private String name;
	protected String uid;   // Use this UID to identify the right variable in current Breeze model
	protected String origUid; // This is the UID from where this factor was created (can be null)
	/**
	 * Starts at 0 to 100 until a caller or subclass sets other bounds.
	 */
	protected MinMax minMax = new MinMax(0.0F, 100F);
	private boolean dynamicMinMax;

	public Factor(NamedNodeMap attributes) {
		// The "name" attribute is required; without it this line throws a NullPointerException.
		this.name = attributes.getNamedItem("name").getNodeValue();
		Node idItem = attributes.getNamedItem("id");
		// A missing "id" gets a freshly generated UID, so reading the same element twice without
		// an id yields two different uids.
		this.uid = idItem != null ? idItem.getNodeValue() : UniqueUID.getUniqueId();
		Node origidItem = attributes.getNamedItem("origId");
		this.origUid = origidItem != null ? origidItem.getNodeValue() : null;
	}

	public Factor(String name, String uid) {
		this.name = name;
		this.uid = uid;
	}

	public abstract void appendXMLSettings(Element element);

	public abstract F clone();

	public abstract String getEntryString(BasicSample sample);

	protected abstract float getFloatValue(String value);

	public float getMax() {
		return this.minMax.max();
	}

	public void setMax(float max) {
		// MinMax is replaced rather than changed, so a MinMax already handed out by getMinMax
		// keeps its old bounds.
		this.minMax = new MinMax(this.minMax.min(), max);
	}

	public float getMin() {
		return this.minMax.min();
	}

	public void setMin(float min) {
		this.minMax = new MinMax(min, this.minMax.max());
	}

	public final MinMax getMinMax() {
		return this.minMax;
	}

	public void setMinMax(MinMax minMax) {
		// A null argument is ignored and the current bounds stay.
		if (minMax != null) {
			this.minMax = minMax;
		}
	}

	public void setDynamicMinMax(boolean dynamicMinMax) {
		this.dynamicMinMax = dynamicMinMax;
	}

	public boolean isDynamicMinMax() {
		return this.dynamicMinMax;
	}

	@Override
	public String getName() {
		return this.name;
	}

	public final String getStringValue(BasicSample sample) {
		String value = "";

		if (sample != null) {
			// The public form always asks for 8 decimal positions; a null sample gives an empty
			// string.
			value = getStringValue(sample, 8);
		}

		return value;
	}

	protected abstract String getStringValue(BasicSample sample, int decimalpositions);

	public abstract String getType();

	@Override
	public Float getValue(BasicSample sample) {
		return sample.getSampleValues().getValue(this);
	}

	/**
	 * Clone and keep the id for this factor.
	 * 
	 * @return the copy
	 */
	@Override
	public F cloneKeepId() {
		// clone() may assign new ids, so both ids are copied back afterwards.
		Factor copy = this.clone();
		copy.uid = this.uid;
		copy.origUid = this.origUid;
		return (F) copy;
	}

	/**
	 * Clone and store the id of this factor as the original id of the copy.
	 * 
	 * @return the copy
	 */
	public F cloneStoreId() {
		Factor copy = this.clone();
		// Links the copy back to this factor; the copy's own uid is whatever clone() gave it.
		copy.origUid = this.uid;
		return (F) copy;
	}

	public void setUid(String id) {
		this.uid = id;
	}

	@Override
	public final String getUid() {
		return uid;
	}

	@Override
	public final String getOrigUid() {
		// Falls back to uid, so this returns null only when both ids are null.
		return origUid != null ? origUid : uid;
	}

	public abstract Thumbnail createThumbnail(Measurement measurement, Sample sample, AbstractBreezeFunction function, BasicAnalyse analyse, boolean white, boolean selection);

	public Element save(Element element) {
		Element factorElem;
		// The element name records the kind: CategoryFactor becomes "qualitative", everything else
		// "quantitative".
		if (this instanceof CategoryFactor) {
			factorElem = XmlParserHelper.addElement(element, "qualitative");
		} else {
			factorElem = XmlParserHelper.addElement(element, "quantitative");
		}

		// Attributes also defined in Factor.java (when creating Factor from
		// XML).
		factorElem.setAttribute("id", getUid());
		factorElem.setAttribute("name", getName());
		// The raw field is tested, not getOrigUid, so "origId" is written only when it differs
		// from a missing value and a reload keeps origUid null.
		if (origUid != null) {
			factorElem.setAttribute("origId", origUid);
		}
		appendXMLSettings(factorElem);
		return factorElem;
	}

	public abstract void setValue(String m, BasicSample s);

	public abstract boolean isMissing(BasicSample sample);

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}

	/**
	 * Note that two factors with the same original UID are equal even if they represent
	 * different real factors.
	 * 
	 * @param obj
	 *            the object (factor) to compare with
	 * @return true if the hash code is the same.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Factor) {
			// Compares hash codes only, so two factors whose origUids merely collide in
			// String.hashCode also count as equal.
			return hashCode() == obj.hashCode();
		} else {
			return false;
		}
	}

	/**
	 * @return hash code based on origUid
	 */
	@Override
	public int hashCode() {
		return getOrigUid().hashCode();
	}

	public int compare(BasicSample sample1, BasicSample sample2) {
		boolean s1Missing = isMissing(sample1);
		boolean s2Missing = isMissing(sample2);
		// Missing values sort before present ones; two missing samples compare as equal.
		if (!s1Missing && !s2Missing) {
			return Float.compare(sample1.getVariableValue(this), sample2.getVariableValue(this));
		} else if (!s1Missing && s2Missing) {
			return 1;
		} else if (s1Missing && !s2Missing) {
			return -1;
		} else {
			return 0;
		}

	}

}
