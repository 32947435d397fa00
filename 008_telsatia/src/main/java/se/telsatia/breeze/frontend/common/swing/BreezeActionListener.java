/*
 * Callback for option dialogs, with a cancel hook that reports false unless overridden, and an
 * event carrying the dialog plus its raw result.
 */
package se.telsatia.breeze.frontend.common.swing;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;

public interface BreezeActionListener {
	public void actionPerformed(BreezeActionEvent e);

	public default boolean cancelPerformed(BreezeActionEvent e) {
		return false;
	}

	/**
	 * Immutable action holder
	 */
	public record BreezeActionEvent(BreezeOptionDialog dialog, Object result) {

		public AbstractBreezeCustomPanel getBreezeCustomPanel() {
			return dialog.getBreezeCustomPanel();
		}

		public String getInputText() {
			return result.toString();
		}

		/**
		 * The numeric getters parse result's string form through RtDataFormat, so result must not
		 * be null.
		 */
		public int getInt() {
			return RtDataFormat.toNumberInt(result.toString());
		}
		public float getFloat() {
			return RtDataFormat.toNumberFloat(result.toString());
		}
		public double getDouble() {
			return RtDataFormat.toNumber(result.toString());
		}
	}
}
