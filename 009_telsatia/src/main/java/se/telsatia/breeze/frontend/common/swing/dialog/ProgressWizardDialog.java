/*
 * Dialog subclass whose constructor only forwards the frame and colour to AbstractBreezeDialog.
 */
package se.telsatia.breeze.frontend.common.swing.dialog;

import java.awt.Color;

import se.telsatia.breeze.frontend.BreezeFrame;

public class ProgressWizardDialog extends AbstractBreezeDialog {

	public ProgressWizardDialog(BreezeFrame frame, Color color) {
		super(frame, color);
	}

}
