/*
 * Base panel for visualization views that hosts an AbstractWindow and delegates to a
 * PPEntryMainInterface for frames, projects and input data. Subclasses supply the child and
 * content panels, queue toolbar components in buttonList, and have them pushed into the main
 * panel's right-hand buttons. A dirty flag plus a lazily created SwingTimer re-runs showEntry with
 * the last entry data, and cleanUpChild stops that timer. showProgressBar and hideProgressBar swap
 * the content panel between the progress manager's view and the visualization. The interaction
 * methods track the Case behind the current data source, clear group 0's interaction arrays when
 * that case changes, and can select row 0 before running the interaction.
 */
package se.telsatia.breeze.frontend.common.view.visualization;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.evince.data.VisualizationDataHelper;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.map.common.SwingTimer;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionGroup;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.window.AbstractWindow;

public abstract class AbstractVisualizationPanel extends AbstractViewPanel {
    private final PPEntryMainInterface pmi;
    private AbstractWindow visualization;
    /**
     * Entry object that the dirty-refresh timer passes back to showEntry.
     */
    private Object lastentrydata;
    protected boolean showProgressBar = true;
    /**
     * Created on the first setDirty(true) and cleared only by cleanUpChild.
     */
    private SwingTimer refreshTimer = null;
    protected boolean dirty;
    /**
     * Reset by showEntry, set by subclasses through setVisualisationReady, and reported by
     * contentReady.
     */
    private boolean visualisationReady = false;
    private final List<JComponent> buttonList = new ArrayList<>();
    /**
     * Case behind the most recent data source, or null; set by updateInteractionIfNeeded and read
     * by selectFirstRowIfNoSelection.
     */
    private Case source;
    private AbstractViewPanel viewPanel;

    public AbstractVisualizationPanel(PPEntryMainInterface pmi) {
        this.pmi = pmi;
        setMinimumSize(new Dimension(100, 100));
        setPreferredSize(new Dimension(100, 100));
    }

    @Override
    public void addComponent(BreezeMainPanel mainPanel) {
        for (JComponent button : buttonList) {
            mainPanel.addRightButton(button);
        }
    }

    public void addSeparator() {
        addComponent(new BreezeSeparator(1));
    }

    public void addComponent(JComponent component) {
        buttonList.add(component);
    }

    public List<JComponent> getButtonList() {
        return this.buttonList;
    }

    public void setViewPanel(AbstractViewPanel viewPanel) {
        this.viewPanel = viewPanel;
    }

    public AbstractViewPanel getViewPanel() {
        return viewPanel;
    }

    public abstract JPanel getChildPanel();

    public abstract JPanel getContentPanel();

    public abstract String getTitle();

    public Object getLastentrydata() {
        return lastentrydata;
    }

    public BreezeFrame getFrame() {
        // Uses the interface object's own frame when it is a BreezeMainPanel or an
        // AbstractViewPanel, and otherwise falls back to the inherited lookup.
        if (pmi instanceof BreezeMainPanel) {
            BreezeMainPanel panel = (BreezeMainPanel) pmi;
            return panel.getFrame();
        } else if (pmi instanceof AbstractViewPanel) {
            AbstractViewPanel panel = (AbstractViewPanel) pmi;
            return panel.getFrame();
        }
        return super.getFrame();
    }

    public BreezeMainPanel getMainPanel() {
        if (pmi instanceof BreezeMainPanel) {
            return (BreezeMainPanel) pmi;
        }
        return super.getMainPanel();
    }

    public Project_GUI getOrCreateEvinceProject() {
        return pmi.getOrCreateEvinceProject();
    }

    public AbstractWindow getVisualization() {
        return visualization;
    }

    public JPanel getInnerVisualizationPanel() {
        return getChildPanel();
    }

    /**
     * Returns its argument unchanged; subclasses can override it to report their own answer.
     */
    public boolean hasInteraction(boolean hasInteraction) {
        return hasInteraction;
    }

    /**
     * Hook read by showProgressBar; overriding it to return true hides the progress animation.
     */
    public boolean hideProgressAnimation() {
        return false;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setShowProgressBar(boolean showProgressBar) {
        this.showProgressBar = showProgressBar;
    }

    @Override
    public void showEntry(Object object, Object breezeData) {
        // Subclasses override this to render, and the base version only marks the visualization as
        // not ready.
        visualisationReady = false;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        // Only the first setDirty(true) creates a timer, and later calls just set the flag for the
        // existing timer. On each tick where the flag is set, showEntry runs again with
        // lastentrydata and no breeze data, then the flag is cleared.
        if (dirty && refreshTimer == null) {
            refreshTimer = new SwingTimer(200, event -> {
                if (isDirty()) {
                    showEntry(lastentrydata, null);
                    this.dirty = false;
                }
            }, true);
            refreshTimer.start();
        }
    }

    public void setLastentrydata(Object lastentrydata) {
        this.lastentrydata = lastentrydata;
    }

    public void setVisualization(AbstractWindow visualization) {
        this.visualization = visualization;
    }

    public Object getInData(BreezeProgressManager manager, UpdateVisualizationJob job, String inFilter, Analyse analyse, int cellCount) throws Exception {
        // Input data from the interface object takes priority; the helper builds data from the
        // evince project only when that returns null.
        Object inData = pmi.getInData(manager, job, inFilter);
        if (inData == null) {
            inData = VisualizationDataHelper.getInData(getOrCreateEvinceProject(), manager, job, inFilter, analyse, cellCount);
        }
        return inData;
    }

    protected void cleanUpChild() {
        // The timer must be stopped and cleared so a disposed panel no longer refreshes, and so a
        // later setDirty(true) starts a fresh one.
        super.cleanUpChild();
        if (refreshTimer != null) {
            refreshTimer.stop();
            refreshTimer = null;
        }
    }

    // Returns the hidden "%temp%" case of the project, creating it if it does not exist yet
    public static Case createCase(Project_GUI project) {
        Case tempCase = null;

        // Linear search by exact name; the first case named %temp% wins.
        for (Iterator i = project.getCases(); i.hasNext(); ) {
            Case c = (Case) i.next();
            if (c.getName().equals("%temp%")) {
                tempCase = c;
                break;
            }
        }

        if (tempCase == null) {
            tempCase = project.createNewCase();
            // If createNewCase returns null, this method returns null.
            if (tempCase != null) {
                tempCase.setVisibleInTree(false);
                tempCase.setName("%temp%");
                tempCase.setDsContainer(new DataContainer("dscontainer", (byte) -1));
                tempCase.setCalibrationType((byte) 1);
            }
        }
        return tempCase;
    }

    public void showProgressBar(BreezeProgressManager manager) {
        JPanel content = getContentPanel();
        // The content panel becomes the holder for the progress view and is emptied, so the
        // visualization is detached until hideProgressBar puts it back.
        manager.setHolderPanel(content);
        if (content != null) {
            content.removeAll();
        }
        manager.setInfoText("Rendering visualization");
        if (content != null) {
            manager.getContentPane().setTouchScreen(content.getBackground());
            if (hideProgressAnimation()) {
                manager.hideAnimationPanel();
            }
        }
    }

    public void hideProgressBar(BreezeProgressManager manager) {
        // Unlike showProgressBar, this dereferences the content and inner panels without null
        // checks, so both must exist.
        JPanel content = getContentPanel();

        JPanel panel = getInnerVisualizationPanel();

        content.remove((Component) manager.getContentPane());
        // By default the inner panel and the child panel are the same object, so the visualization
        // is re-added to the panel that is placed back into the content panel.
        panel.removeAll();
        AbstractWindow visualization = getVisualization();
        if (visualization != null) {
            panel.add(visualization, BorderLayout.CENTER);
        }
        content.add(getChildPanel(), BorderLayout.CENTER);
        content.revalidate();
        content.repaint();
    }

    public void setContentReady(boolean contentReady) {
        AbstractWindow visualization = getVisualization();
        if (visualization != null) {
            visualization.setContentReady(contentReady);
        }
    }

    public void setContentInformationAndClearSourceOnException(String exceptionMessage) {
        setContentInformation(exceptionMessage);
        AbstractWindow visualization = getVisualization();
        // Passing a null data source resets source to null, so group 0's interaction arrays are
        // cleared unless their first root is also null.
        Project_GUI project = (visualization != null) ? visualization.getProject_GUI() : null;
        updateInteractionIfNeeded(project, null);
    }

    public void setContentInformation(String exceptionMessage) {
        AbstractWindow visualization = getVisualization();
        if (visualization != null) {
            visualization.setContentInformation(exceptionMessage);
        }
    }

    public void setVisualisationReady(boolean visualisationReady) {
        this.visualisationReady = visualisationReady;
    }

    public boolean contentReady() {
        return visualisationReady;
    }

    protected void updateInteractionIfNeeded(Project_GUI project, Object dataSource) {
        // Only a DataTreeClass yields a case, and every other source, including null, clears it.
        if (dataSource instanceof DataTreeClass) {
            DataTreeClass dataTree = (DataTreeClass) dataSource;
            source = dataTree.getCase();
        } else {
            source = null;
        }
        if (project != null) {
            InteractionGroup allGroup = project.getInteractionGroup(0);
            // Compares by reference: switching from case A to case B clears all interaction arrays
            // of group 0, while showing case A again keeps the existing selection.
            if (allGroup != null && (allGroup.getFirstInteractionRoot() != source)) {
                allGroup.clearInteractionArrays();
            }
        }
    }

    public void selectFirstRowIfNoSelection() {
        Case theCase = source;
        // Requires a visualization to be set, since its project is read without a null check.
        Project_GUI project = getVisualization().getProject_GUI();

        if (project != null) {
            if (theCase != null) {
                InteractionArray array = project.getInteractionArray(1, 0);
                // When array (1, 0) is missing or has no selection, an array for the case is
                // fetched sized to the original matrix's row count (0 when there is no matrix),
                // and its first entry is set.
                if (array == null || !array.hasSelection()) {
                    AbstractDataMatrix matr = theCase.getOriginalMatrix();
                    array = project.getInteractionArray(theCase, 1, (matr == null) ? 0 : matr.getN(), 0);
                    array.set(0);
                }
            }
            // The interaction runs even when source is null, and failures are logged only when
            // WorkspaceManager.logError() allows it.
            try {
                project.doInteractionOnly();
            } catch (Exception ex) {
                if (WorkspaceManager.logError()) {
                    Logg.error("Could not initiate interaction: " + ex.getMessage(), new Object[0]);
                }
            }
        }
    }
}
