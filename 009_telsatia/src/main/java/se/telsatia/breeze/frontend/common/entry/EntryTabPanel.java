package se.telsatia.breeze.frontend.common.entry;

import javax.swing.JPanel;

import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.main.Project_GUI;

/**
 * The tabs of an entry page. It shows the selected entry in the view of the selected tab, asks
 * that view before the entry or the tab is left, and holds the analysis project that the views
 * of the page share.
 */
public class EntryTabPanel extends TabPanel {
    private final EntryMainPanel entryMainPanel;
    private boolean showViewPanel;
    private boolean tabEventsEnabled = true;
    private ViewClass currentViewClass;
    private Project_GUI evinceProject;

    public EntryTabPanel(EntryMainPanel entryMainPanel, boolean showViewPanel) {
        super(entryMainPanel);
        this.entryMainPanel = entryMainPanel;
        this.showViewPanel = showViewPanel;
        // A tab picked in the list shows the selected entry in the view of that tab.
        setTabCallback(tab -> {
            if (tabEventsEnabled) {
                entryMainPanel.showSelectedEntry(false);
            }
        });
    }

    /**
     * Creates the analysis project that the plots and tables of a page draw on, using the colour
     * scale of the page.
     */
    public static Project_GUI createEvinceProject(String name, VisualisationNode.ColorScale colorScale) {
        Project_GUI project = Project_GUI.createNewProject(false, name);
        if (colorScale != null) {
            project.getProperties().setProperty("colorScale", colorScale.name);
            project.getProperties().setProperty("reverseColorScale", String.valueOf(colorScale.reverse));
        }
        return project;
    }

    @Override
    public Project_GUI getOrCreateEvinceProject() {
        // Created on first use and shared by all views of the page until the page is cleaned up.
        if (evinceProject == null) {
            evinceProject = createEvinceProject(entryMainPanel.getTitle(), entryMainPanel.getColorScale());
        }
        return evinceProject;
    }

    /**
     * Asks the view now shown whether it may be left for the next view class; a view that answers
     * Control calls the callback itself once it is done.
     */
    public WizardStep.LeaveResult leaveCurrentPanel(WizardStep.LeaveControlCallback control, ViewClass nextViewClass) {
        AbstractViewPanel panel = getCurrentPanel();
        if (panel == null) {
            return WizardStep.LeaveResult.Ok;
        }
        return panel.leaveEntry(control);
    }

    @Override
    public WizardStep.LeaveResult leaveEntry(WizardStep.LeaveControlCallback control) {
        return leaveCurrentPanel(control, null);
    }

    /**
     * Shows the entry in the view of the view class, and its settings beside it.
     */
    public void setCurrentPanel(ViewClass viewClass, Object entry) {
        currentViewClass = viewClass;
        AbstractViewPanel panel = getCurrentPanel();
        if (panel != null) {
            panel.showEntry(entry, viewClass);
            panel.showEntrySettings(entry, viewClass);
        }
    }

    /**
     * Shows the entry in the view of the selected tab.
     */
    public void setCurrentPanel(Object entry) {
        if (getSelectedTab() instanceof ViewClass selectedViewClass) {
            setCurrentPanel(selectedViewClass, entry);
        }
    }

    private AbstractViewPanel getCurrentPanel() {
        return currentViewClass != null ? currentViewClass.getPanel() : null;
    }

    /**
     * Lets the current view add its buttons to the page, and adds the next button after them when
     * the view has one.
     */
    public void addButtons(JPanel buttonPanel, BreezeButton nextButton) {
        AbstractViewPanel panel = getCurrentPanel();
        if (panel != null) {
            panel.addComponent(entryMainPanel);
            if (nextButton != null && panel.showNextButton()) {
                EntryMainHelper.addComponent(buttonPanel, nextButton, true);
            }
        }
    }

    /**
     * Selects the named tab without showing the entry in it; the entry is shown when it is
     * selected.
     */
    public void setSelectedTabNoEvent(String name) {
        tabEventsEnabled = false;
        try {
            setSelectedTab(name);
        } finally {
            tabEventsEnabled = true;
        }
    }

    public void setShowViewPanel(boolean showViewPanel) {
        this.showViewPanel = showViewPanel;
    }

    /**
     * The tab list shows only on a page that has one.
     */
    @Override
    public void showTabs(boolean show) {
        super.showTabs(show && showViewPanel);
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        if (evinceProject != null) {
            try {
                evinceProject.closeProjectNow();
            } catch (Exception e) {
                Logg.error("Error closing Evince project", e);
            }
            evinceProject = null;
        }
    }
}
