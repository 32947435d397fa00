/*
 * Adds a blank text entry that is never written out, because save returns null.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import org.w3c.dom.Element;

public class SeparatorParameter extends TextParameter {

	public SeparatorParameter(String name) {
		super(name, "");
	}

	@Override
	public Element save(Element parent) {
		return null;
	}

}
