/*
 * A download wizard built on AbstractWizard. A first selection page (page1) lists the infos
 * contributed by addExtern, which is a single ScriptPage. Whenever page 0 is shown, every later
 * page is rebuilt from the selected info's createWizard. canNext, canFinish, createProject and
 * pageChangedLocal each re-read the selection from page1 into the shared curWizard before use, and
 * cast it to ScriptPage. Run standalone through main, a result of 1 from executeWizard leads to
 * download, which saves the files the ScriptPage has selected.
 */
package se.telsatia.map.main.script.download;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.util.List;
import java.util.Vector;

import javax.swing.ImageIcon;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.AbstractWizardInfo;
import se.telsatia.map.common.wizard.ComponentBaner;
import se.telsatia.map.common.wizard.SelectWizardPage;
import se.telsatia.map.common.wizard.WizardDialog;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.ProjectsContainer;
import se.telsatia.map.main.newproject.type.ScriptPage;

public class ScriptDownloadWizard extends AbstractWizard {
    private SelectWizardPage page1;

    public static void main(String[] args) throws Exception {
        // Initializes the application without showing its main window, then runs the wizard dialog
        // modally. Only the return value 1 triggers the download.
        Evince.initNoShow();

        ScriptDownloadWizard wizard = new ScriptDownloadWizard();
        if (wizard.executeWizard() == 1) {
            wizard.download();
        }
    }

    /**
     * The constructor.
     * All wizard pages that are included initially.
     */
    public ScriptDownloadWizard() {
        // A failure while creating the selection page is logged and shown to the user instead of
        // being thrown, so construction always returns a wizard object.
        try {

            // Create page.
            page1 = new SelectWizardPage(this, null, true);
            addPage(page1, "Type Selection"); //$NON-NLS-0$
        } catch (Exception e) {
            ErrorHandler.logAndShowEvinceErrorDialogForException(e);
        }
    }

    public void addExtern(List<AbstractWizardInfo> sList, DataTreeInterface dataTree) {
        // Adds one ScriptPage, built with 3, to the list that the selection page offers.
        sList.add(new ScriptPage(this, 3));
    }

    public boolean canFinish() {
        curWizard = page1.getWizardInfo();
        // Both the ScriptPage's own check and the base wizard's check must pass. The cast assumes
        // the selected info is the ScriptPage added in addExtern.
        return curWizard != null && ((ScriptPage) curWizard).canFinish() && super.canFinish();
    }

    public Project_GUI createProject(ProjectsContainer projectsContainer) {
        curWizard = page1.getWizardInfo();
        // The selected info is the ScriptPage supplied by addExtern.
        return ((ScriptPage) curWizard).createProject(projectsContainer);
    }

    public void download() {
        // This local variable hides the curWizard field, so download does not refresh the shared
        // field.
        ScriptPage curWizard = (ScriptPage) page1.getWizardInfo();
        curWizard.saveSelectedFiles();
    }

    @Override
    public int executeWizard() {
        setPreferredSize(new Dimension(500, 400));
        wizardWindow = new WizardDialog("Download Wizard", this, true, true, false);
        return wizardWindow.executeWizard(1);
    }

    public boolean finished() {
        return canFinish();
    }

    public Image getBanner() {
        // The banner is created on first request and the same image is reused afterwards.
        if (banner == null) {
            banner = new ComponentBaner(150, 300, -1);
        }
        return banner;
    }

    public String getDescription() {
        return "Download";
    }

    public ImageIcon getIcon() {
        return Project_GUI.projectIcon;
    }

    @Override
    public int getPaintType() {
        return 19;
    }

    protected boolean canNext() {
        // Refreshes curWizard from the current selection before using it.
        curWizard = page1.getWizardInfo();
        return curWizard != null && ((ScriptPage) curWizard).canNext() && super.canNext();
    }

    protected void cleanUpChild() {
        // The base class cleans up first, then page1 is released and set to null. pageChangedLocal
        // checks page1 for null, so it still works after this cleanup.
        super.cleanUpChild();
        if (page1 != null) {
            page1.cleanUp();
            page1 = null;
        }
    }

    protected String getHelpID() {
        return "evinceScriptDownload";
    }

    protected String getTitleInfo() {
        // The title is the selected info's toString(), or an empty string when nothing is
        // selected.
        if (page1.getWizardInfo() != null)
            return page1.getWizardInfo().toString();
        else
            return ""; //$NON-NLS-0$
    }

    protected void pageChangedLocal(WizardPageClass wizardPage, int pageNumber) {
        if (page1 != null)
            curWizard = page1.getWizardInfo();
        // Each return to page 0 drops every page except one, then appends the pages that the
        // current selection creates. Changing the selection therefore replaces the later pages
        // instead of adding to them. Each element of the returned Vector must be a Component, and
        // beginWizard runs after the new pages are added.
        if (pageNumber == 0) {
            removePagesKeepOne();
            if (page1 != null && curWizard != null) {
                Vector createWizard = curWizard.createWizard();

                if (createWizard != null) {
                    for (int i = 0; i < createWizard.size(); i++)
                        addPage((Component) createWizard.elementAt(i), "page"); //$NON-NLS-0$
                }

                page1.getWizardInfo().beginWizard();
            }
        }
    }

}
