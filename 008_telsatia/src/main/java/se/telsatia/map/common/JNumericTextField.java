/*
 * A text field backed by a NumericDocument, with a method to change that document's allowed range.
 */
package se.telsatia.map.common;

import javax.swing.JTextField;

class JNumericTextField extends JTextField {

	JNumericTextField() {
		this("", 0);
	}

	JNumericTextField(int columns) {
		this("", columns);
	}

	JNumericTextField(String s) {
		this(s, 0);
	}

	JNumericTextField(String s, int columns) {
		super(new NumericDocument(), s, columns);
	}

    public void setValidityRange(double minVal, double maxVal) {
    	((NumericDocument) getDocument()).setValidityRange(minVal, maxVal);
    	// Setting the current text again sends it back through the document under the new range.
    	setText(getText());
    }
}
