/*
 * Contract shared by WizardDialog and WizardFrame for driving a wizard: next, previous and finish
 * steps, starting at a page type, the show-next-time flag, and refreshing buttons and title. It
 * also extends CleanUpInterface.
 */
package se.telsatia.map.common.wizard;

import javax.swing.JTextField;

import se.telsatia.map.common.cleanup.CleanUpInterface;

public interface WizardInterface extends CleanUpInterface {
	public void addNextListener(JTextField textField);

	public boolean doFinished();

	public boolean doNext();

	public boolean doPrevious();

	public int executeWizard();

	public int executeWizard(int currentPageType);

	public int executeWizard(int currentPageType, boolean backDisabled);

	public void setShowNextTime(boolean show);

	public boolean showNextTime();

	public void updateButtons();

	public void updateButtons(boolean back);

	public void updateTitle();
}
