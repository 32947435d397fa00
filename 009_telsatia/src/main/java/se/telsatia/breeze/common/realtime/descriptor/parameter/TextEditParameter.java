/*
 * A text parameter edited through a button. showDialog does nothing here and is meant to be
 * overridden, and getButtonText gives the button label.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeTextEditButtonField;

public class TextEditParameter extends TextParameter {
	public TextEditParameter(String key, String text) {
		super(key, text);
	}

	public TextEditParameter(String name, String title, String value, String description) {
		super(name, title, value, description);
	}
	
	public void showDialog(BreezeFrame breezeFrame, Workflow workflow, Object value,
			BreezeTextEditButtonField breezeTextEditButtonField) {
		// To be overridden
	}

	public String getButtonText() {
		return "Edit";
	}
}
