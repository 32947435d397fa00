/*
 * Base for wizard pages: a CleanUpPanel that keeps a reference to its owning wizard and gives
 * permissive defaults for the page hooks. Every can-check and pressed-handler returns true, so a
 * subclass allows all navigation unless it overrides one. handleFocus returns false, getShortName
 * gives "N/A" and finishImport returns null. Constructors without a wizard leave it null until
 * setWizard is called.
 */
package se.telsatia.map.common.wizard;

import java.awt.LayoutManager;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public abstract class WizardPageClass extends CleanUpPanel implements PageInterface {

	/**
	 * Null until set, and cleared again in cleanUpChild.
	 */
	protected AbstractWizard wizard;

	/**
	 * Creates a new <code>WizardPageClass</code> instance.
	 *
	 */
	public WizardPageClass() {
		super();
	}

	/**
	 * Creates a new <code>WizardPageClass</code> instance.
	 */
	public WizardPageClass(final AbstractWizard wizard) {
		super();
		this.wizard = wizard;
	}

	/**
	 * Creates a new <code>WizardPageClass</code> instance.
	 *
	 * @param layout LayoutManager.
	 */
	public WizardPageClass(final LayoutManager layout) {
		super(layout);
	}

	/**
	 * Creates a new <code>WizardPageClass</code> instance.
	 *
	 * @param layout LayoutManager.
	 */
	public WizardPageClass(final LayoutManager layout, final AbstractWizard wizard) {
		super(layout);
		this.wizard = wizard;
	}

	public boolean backPressed() {
		return true;
	}

	public boolean cancelPressed() {
		return true;
	}

	public boolean canBack() {
		return true;
	}

	public boolean canFinish() {
		return true;
	}

	public boolean canNext() {
		return true;
	}

	public void arrowKeyPressed(final boolean up) {
	}

	public boolean finishedPressed(final AbstractWizard.WizardControlCallback callback) {
		return true;
	}

	public String finishImport(final ProgressManager pm, final
	CellIdentifierModel cellIdentifierModel, final AbstractDataMatrix dm) {
		return null;
	}

	public String getShortName() {
		return "N/A";
	}

	public AbstractWizard getWizard() {
		return wizard;
	}

	public boolean handleFocus() {
		return false;
	}

	public boolean nextPressed(final AbstractWizard.WizardControlCallback callback) {
		return true;
	}

	public void pageShown() {
	}

	/**
	 * Sets the current wizard.
	 *
	 * @param wizard <code>Wizard</code>
	 */
	public void setWizard(final AbstractWizard wizard) {
		this.wizard = wizard;
	}

	/**
	 * Subclass overrides, such as the browser page's, call this first and then release their own
	 * components.
	 */
	@Override
	protected void cleanUpChild() {
		wizard = null;
	}

	/**
	 * Does nothing while no wizard is attached, before setWizard or after cleanup; the flag is
	 * passed on as the argument to updateButtons.
	 */
	protected void updateWizardButtons(final boolean setTitle) {
		if (wizard != null) {
			wizard.updateButtons(setTitle);
		}
	}
}
