/*
 * Runs the new-project dialog. A first selection page offers template, script, recent and open
 * choices, and picking one replaces all later pages with that choice's own pages. The selected
 * choice is re-read from the first page into curWizard before finishing, creating the project or
 * rebuilding pages, so these steps follow the current selection. When started as new, the template
 * choice is preselected and the dialog opens at index 1 instead of 0.
 */
package se.telsatia.map.main.newproject;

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
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.ProjectsContainer;
import se.telsatia.map.main.newproject.type.OpenInfo;
import se.telsatia.map.main.newproject.type.RecentInfo;
import se.telsatia.map.main.newproject.type.ScriptPage;
import se.telsatia.map.main.newproject.type.TemplateInfo;

public class NewProjectWizard extends AbstractWizard {

    private SelectWizardPage page1;
    /**
     * Decides both the template preselection in the constructor and the starting index handed to
     * the dialog.
     */
    private final boolean isnew;

    public NewProjectWizard(boolean isnew) {
        this.isnew = isnew;
        // Failures while building the first page are logged and shown instead of propagating out
        // of the constructor.
        try {
            page1 = new SelectWizardPage(this, null, true);
            addPage(page1, "Project Selection");
            if (isnew) {
                // open creator
                curWizard = page1.setCurWizardFromName(new TemplateInfo(this));
            }
        } catch (Exception e) {
            ErrorHandler.logAndShowEvinceErrorDialogForException(e);
        }
    }
    
    @Override
    public void addExtern(List<AbstractWizardInfo> list, DataTreeInterface dti) {
        // Fills the given list with four choices in this order; the data tree argument is not
        // consulted.
        list.add(new TemplateInfo(this));
        list.add(new ScriptPage(this));
        list.add(new RecentInfo(this));
        list.add(new OpenInfo());
    }
    
    @Override
    public boolean canFinish() {
        curWizard = page1.getWizardInfo();
        // All three checks must pass. The cast requires the selected choice to be an
        // AbstractProjectInfo.
        return curWizard != null && ((AbstractProjectInfo) curWizard).canFinish() && super.canFinish();
    }
    
    public Project_GUI createProject(ProjectsContainer container) {
        // Builds the project through whichever choice is selected now, so a choice must be
        // selected before this is called.
        curWizard = page1.getWizardInfo();
        return ((AbstractProjectInfo) curWizard).createProject(container);
    }
    
    @Override
    public int executeWizard() {
        setPreferredSize(new Dimension(500, 400));
        wizardWindow = new WizardDialog("Project Wizard", this, true, true, false);
        // Index 1 for a new project and 0 otherwise, matching the template choice preselected in
        // the constructor.
        return wizardWindow.executeWizard((isnew) ? 1 : 0);
    }
    
    @Override
    public boolean finished() {
        return canFinish();
    }
    
    @Override
    public Image getBanner() {
        if (banner == null) {
            banner = new ComponentBaner(150, 300, -1);
        }

        return banner;
    }
    
    @Override
    public String getDescription() {
        return "Project";
    }
    
    @Override
    public ImageIcon getIcon() {
        return Project_GUI.projectIcon;
    }
    
    @Override
    public int getPaintType() {
        return 19;
    }
    
    @Override
    protected boolean canNext() {
        // Tests the first page's selection for null but casts curWizard, which canFinish and
        // pageChangedLocal keep in step with that selection.
        return page1.getWizardInfo() != null && ((AbstractProjectInfo) curWizard).canNext() && super.canNext();
    }
    
    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        
        if (page1 != null) {
            page1.cleanUp();
            page1 = null;
        }
    }

    @Override
    protected String getHelpID() {
        return "evinceCreateproject";
    }

    protected String getTitleInfo() {
        if (page1.getWizardInfo() != null) {
            return page1.getWizardInfo().toString();
        }
        // An empty title is used when nothing is selected.
        return "";
    }

    @Override
    protected void pageChangedLocal(WizardPageClass wpc, int type) {
        if (page1 != null) {
            curWizard = page1.getWizardInfo();
        }
        if (type == 0) {
            removePagesKeepOne();
            if (page1 != null && curWizard != null) {
                Vector pages = curWizard.createWizard();

                // A null page vector adds nothing and leaves only the remaining page.
                if (pages != null) {
                    for (int i = 0; i < pages.size(); i++) {
                        addPage((Component) pages.elementAt(i), "page");
                    }
                }

                page1.getWizardInfo().beginWizard();
            }
        }
    }
}
