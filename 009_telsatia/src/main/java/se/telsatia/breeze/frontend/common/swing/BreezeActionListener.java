/*
 * Callback for BreezeOptionDialog outcomes, with an event record pairing the dialog and its raw
 * result.
 */
package se.telsatia.breeze.frontend.common.swing;

import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;

public interface BreezeActionListener {
    public void actionPerformed(BreezeActionEvent event);
    default public boolean cancelPerformed(BreezeActionEvent event){
        return false;
    };

	public final record BreezeActionEvent(BreezeOptionDialog dialog, Object result){
        public AbstractBreezeCustomPanel getBreezeCustomPanel(){
            return dialog.getBreezeCustomPanel();
        }

        public String getInputText(){
            return result.toString();
        }

        /**
         * Parses the result's toString, so a non-integer result throws NumberFormatException.
         */
        public int getInt(){
            return Integer.parseInt(result.toString());
        }
	}
}
