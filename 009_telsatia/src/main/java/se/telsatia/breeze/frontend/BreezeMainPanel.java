/*
 * Gives page panels a GridBagLayout and a common base for EntryMainPanelInterface and
 * PPEntryMainInterface. It keeps the owning BreezeFrame and derives the page colour from the page
 * type. The remaining methods do nothing or return null, so a subclass overrides only what its
 * page uses.
 */
package se.telsatia.breeze.frontend;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanelInterface;
import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeTree;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.ListHelper;
import se.telsatia.map.main.Project_GUI;

public abstract class BreezeMainPanel extends JPanel implements EntryMainPanelInterface, PPEntryMainInterface {

    /**
     * Owning frame, set once by the constructor and handed out by getFrame.
     */
    protected final BreezeFrame frame;

    public BreezeMainPanel(BreezeFrame frame) {
        super(new GridBagLayout());
        this.frame = frame;
    }

    @Override
    public BreezeFrame getFrame() {
        return frame;
    }

    @Override
    public void repaintEntryList() {
    }

    @Override
    public void setDirty(boolean b) {

    }

    @Override
    public final Color getPageColor() {
        BreezeType type = getPageType();
        if (type != null)
            return type.getColor();
        return null;
    }
    
    @Override
    public Project_GUI getOrCreateEvinceProject() {
        return null;
    }
    
    @Override
    public Object getSelectedEntry() {
        return null;
    }

    @Override
    public void showSelectedEntry(boolean init) {
    }
    
    @Override
    public void cleanUp() {
    }
    
    /**
     * Default supplies no input data, so callers must accept null from any page that does not
     * override this.
     */
    @Override
    public Object getInData(BreezeProgressManager pManager, UpdateVisualizationJob visualizationJob, String matrixType) {
        return null;
    }
    
    public void selectItem(Object item, boolean b) {
        
    }

    public void selectItem(Object item) {
        
    }
    
    public void selectEntry(Object entry) {
    }

    public void selectTab(String name) {
    }

    public void setEntryListModel(List list) {
    }

    public void setEntryListModel(List eList, ListHelper.SortType type, boolean ascending) {
    }

    /**
     * Returns null, not an empty list, so callers iterating the selection must check for null
     * first.
     */
    public <T> List<T> getSelectedEntries() {
        return null;
    }

    /**
     * Null here means the page has no entry tree; callers must not assume one exists.
     */
    public BreezeTree getEntryList() {
        return null;
    }

    public VisualisationNode.ColorScale getColorScale() {
        return null;
    }

    public void addLeft2Button(JComponent component) {

    }
    
    public void addRightButton(JComponent button) {
        
    }
}
