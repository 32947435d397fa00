/*
 * Holds an identifier's name and uid, while its value for each sample is kept in that Sample's
 * identifier properties, keyed by this object. getTextValue reads that value and setValue writes
 * it through the sample.
 */
package se.telsatia.breeze.entry.identifier;

import se.telsatia.breeze.common.entry.SampleVariableOrIdentifier;
import se.telsatia.breeze.common.entry.ThingWithName;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.entry.sample.Sample;

public class Identifier implements ThingWithName, SampleVariableOrIdentifier {
	private String name;
	private String uid;
	
	public Identifier(String name) {
		this.name = name;
	}

	@Override
	public Identifier clone() {
		return new Identifier(name);
	}
	
	@Override
	public String getName() {
		return name;
	}
	
	public String getTextValue(Sample sample) {
		// A sample with no value for this identifier yields an empty string rather than null.
		String value = sample.getIdentifierProperties().getValue(this);
		if(value != null) {
			return value;
		} else {
			return "";
		}
	}
	
	public String getUid() {
		return uid;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}
	
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	@Override
	public String toString() {
		return getName();
	}

	@Override
	public void setValue(String value, BasicSample sample) {
		((Sample) sample).setID(this, value);
	}
}
