/*
 * Drives the window creation wizard: an optional data browser page, then a type selection page,
 * then the pages the chosen AbstractWindowInfo supplies. When no data is given up front, the data
 * page comes first and startPages becomes 2, which shifts every page index the class checks.
 * pageChangedLocal rebuilds the trailing pages each time the type page is shown, and calls
 * beginWizard when the first of them is shown. createWindow then builds the window from the chosen
 * info and runs that info's script, if there is one, against the data.
 */
package se.telsatia.map.main.window;

import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;

import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.AbstractWizardInfo;
import se.telsatia.map.common.wizard.SelectWizardPage;
import se.telsatia.map.common.wizard.WizardBrowserPage;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.ScriptManager;

public abstract class AbstractWindowWizard extends AbstractWizard {
	protected AbstractWindow_GUI window_gui;
	protected SelectWizardPage typeSelectPage;
	protected WizardBrowserPage dataSelectPage;
	/**
	 * Data the window will show, set by the constructor or later by selectDti from the data page.
	 */
	protected DataTreeInterface initdti = null;
	protected int page = 0;
	/**
	 * Number of fixed pages before the type-specific ones: 1 with only the type page, 2 when the
	 * data page comes before it.
	 */
	private int startPages = 1;
	/**
	 * Gates canNext. It is true from the start when no data page is shown; otherwise selectDti
	 * sets it.
	 */
	private boolean dataChosen = false;

	public AbstractWindowWizard(AbstractWindow_GUI window_gui, DataTreeInterface initdti) {
		// Shows the data page only when no data was passed in, and allows several types.
		this(window_gui, initdti, initdti == null, true);
	}

	public AbstractWindowWizard(AbstractWindow_GUI window_gui, DataTreeInterface initdti, boolean selectData,
			boolean multipleType) {
		this.window_gui = window_gui;
		this.initdti = initdti;
		typeSelectPage = new SelectWizardPage(this, initdti, multipleType);
		dataChosen = !selectData;

		if (selectData) {
			dataSelectPage = new WizardBrowserPage(this, window_gui.getProject_GUI(), null);
			startPages = 2;
			dataSelectPage.showPage();
			addPage(dataSelectPage, "Page0");
		}
		addPage(typeSelectPage, "Page1");
	}

	public void addExtern(List<AbstractWizardInfo> wizardList, DataTreeInterface initdti) {
		this.addExtern(wizardList, initdti, getContext());
	}

	public abstract void addExtern(List<AbstractWizardInfo> wizardList, DataTreeInterface initdti, String context);

	/**
	 * Besides the base class conditions, finishing needs a chosen type that accepts the current
	 * data.
	 */
	public boolean canFinish() {
		AbstractWizardInfo wizardInfo = typeSelectPage.getWizardInfo();

		return super.canFinish() && wizardInfo != null && wizardInfo.supportData(initdti);
	}

	/**
	 * Falls back to the type page's selection when wizardInfo is null, and gives the info the
	 * pages that the current selection built, so the user's settings reach the window. Returns
	 * null when no type is chosen.
	 */
	public AbstractWindow createWindow(AbstractWindow_GUI window_gui, AbstractWindowInfo wizardInfo) {
		if (wizardInfo == null) {
			wizardInfo = (AbstractWindowInfo) typeSelectPage.getWizardInfo();
		}
		if (wizardInfo != null) {
			if (curWizard != null) {
				wizardInfo.wizard = curWizard.getWizard();
			}

			AbstractWindow window = wizardInfo.createWindow(window_gui, initdti);
			String script = wizardInfo.getScript();

			// A non-empty script is evaluated with the data bound to the variable "data" and with
			// exit on error turned off.
			if (script != null && (script.length() > 0)) {
				ScriptManager sm = new ScriptManager(null);

				sm.setExitOnError(false);
				sm.addVariable(initdti, "data");
				sm.evaluteScript(script, false);
			}
			return window;
		}
		return null;
	}

	public boolean finished() {
		return canFinish();
	}

	public abstract String getContext();

	public Project_GUI getProjectGUI() {
		return window_gui != null ? window_gui.getProject_GUI() : null;
	}

	public int getSelectWizardPageNr() {
		return startPages - 1;
	}

	/**
	 * Records the data picked on the data page. Whether Next is allowed then follows from what the
	 * type page's newData returns.
	 */
	public void selectDti(DataTreeInterface initdti) {
		this.initdti = initdti;
		dataChosen = typeSelectPage.newData(initdti);
		updateButtons();
	}

	protected boolean canNext() {
		return dataChosen && super.canNext();
	}

	protected void cleanUpChild() {
		super.cleanUpChild();

		if (typeSelectPage != null) {
			typeSelectPage.cleanUp();
			typeSelectPage = null;
		}
		if (dataSelectPage != null) {
			dataSelectPage.cleanUp();
			dataSelectPage = null;
		}
		initdti = null;
	}

	/**
	 * page is the index just shown. Example with the data page present: page 0 refreshes the
	 * browser, page 1 (the type page) rebuilds the type-specific pages, and page 2 starts the
	 * chosen type's wizard.
	 */
	protected void pageChangedLocal(WizardPageClass wpc, int page) {
		this.page = page;
		if (typeSelectPage != null) {
			curWizard = typeSelectPage.getWizardInfo();
		}

		if ((dataSelectPage != null) && (page == 0) && (startPages > 1)) {
			dataSelectPage.showPage();
		}

		if ((page == (startPages - 1)) && (getPageCount() > 0)) {
			// Keeps only the fixed pages, so a changed type choice leaves none of the old type's
			// pages behind.
			removePagesKeep(startPages);

			if ((startPages > 1) && (typeSelectPage != null)) {
				typeSelectPage.newData(initdti);
			}
			if (curWizard != null) {
				Vector newPages = curWizard.createWizard();

				if (newPages != null) {
					for (int i = 0; i < newPages.size(); i++) {
						JComponent jc = (JComponent) newPages.elementAt(i);

						if (jc instanceof WizardPageClass) {
							((WizardPageClass) jc).setWizard(this);
						}
						// Added pages are named from "page2" upward, whatever startPages is.
						addPage(jc, "page" + (i + 2));
					}
				}
			}
		}

		// On the first type-specific page the selected info receives the data. The cast assumes
		// the type page holds AbstractWindowInfo instances.
		if (page == startPages) {
			AbstractWindowInfo wizardInfo = (AbstractWindowInfo) typeSelectPage.getWizardInfo();

			wizardInfo.beginWizard(initdti);
		}
	}

	/**
	 * Saves the chosen info's text under a key built from the wizard description, the data type,
	 * an optional subtype and a spectral-image flag. Example: with description "Plot", a type of
	 * "DATASET", no subtype and no spectral image, the key is
	 * "SCRIPT_PLOTWIZARD_DATASET_DEFAULT_0".
	 */
	protected void storeLastUsage(AbstractWindowInfo wizardInfo, DataTreeInterface initdti) {
		StringBuilder key = new StringBuilder();

		key.append("SCRIPT_");
		key.append(this.getDescription().toUpperCase());
		key.append("WIZARD_");
		key.append(ScriptManager.getType(initdti));

		String subType = ScriptManager.getSubType(initdti);

		if ((subType != null) && (subType.length() > 0)) {
			key.append("_");
			key.append(subType);
		}

		key.append("_DEFAULT_");

		String type = "0";
		Project_GUI pg = getProjectGUI();

		if ((pg != null) && (pg.isSpectralImage())) {
			type = "1";
		}
		key.append(type);
		IniManager.setScriptSettings(key.toString(), EvinceScriptCommands.removeSpace(wizardInfo.toString()));
	}
}
