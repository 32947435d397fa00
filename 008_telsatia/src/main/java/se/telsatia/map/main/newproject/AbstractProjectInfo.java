/*
 * Base for wizard choices that build a project. Subclasses create the project and report whether
 * the wizard may finish or advance; this class accepts every data tree, supplies no wizard
 * components and does nothing when the wizard begins.
 */
package se.telsatia.map.main.newproject;

import java.util.Vector;

import javax.swing.JComponent;

import se.telsatia.map.common.wizard.AbstractWizardInfo;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.ProjectsContainer;

public abstract class AbstractProjectInfo extends AbstractWizardInfo {

    public abstract Project_GUI createProject(ProjectsContainer container);
    
    /**
     * Script projects are built exactly like ordinary ones unless a subclass overrides this.
     */
    public Project_GUI createScriptProject(ProjectsContainer container) {
        return createProject(container);
    }
    
    @Override
    public boolean supportData(DataTreeInterface dti) {
        return true;
    }
    
    @Override
    public Vector<JComponent> getWizard() {
        return null;
    }

    @Override
    public void beginWizard() {
    }
    
    public abstract boolean canFinish();
    public abstract boolean canNext();
}
