package se.telsatia.map.common.selection;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.main.window.AbstractWindow;

/**
 * This abstract class is the superclass for all panels in the
 * AbstractSelectionDialog ("Tabs"). The most important methods are the
 * constructor, doSelection and initPage.
 */
public abstract class AbstractSelectionPage extends CleanUpPanel implements InteractionInterface {

    /**
     * The window which the selection should be used to pick elements in (i.e.
     * selection of i-rows or x-columns for plotting windows) and which used to
     * access the data.
     */
    protected AbstractWindow window;

    /**
     * @param parentWindow
     *            the window the selection applies to.
     */
    public AbstractSelectionPage(AbstractWindow parentWindow) {
        this.window = parentWindow;
    }

    /**
     * Pages ignore interactions by default. Subclasses override this to react, returning true when
     * they handle one.
     */
    @Override
    public boolean doInteraction(InteractionInterface source) {
        return false;
    }

    @Override
    public void doQuickInteraction(InteractionInterface source, int quickMode, int oldX, int oldY, int newX) {
    }

    @Override
    public void finishInteraction() {
    }

    /**
     * By default a page supplies no interaction array.
     */
    public InteractionArray getInteractionArray(int mode) {
        return null;
    }

    public AbstractWindow getWindow() {
        return window;
    }

    @Override
    public void prepareInteraction() {
    }

    @Override
    public void setInteractionFlag(byte interactionFlag) {
    }
    
    /**
     * This method clean up all references to parent.
     */
    @Override
    protected void cleanUpChild() {
        // The window reference is dropped so that a page held after cleanup does not keep the
        // window alive.
        window = null;
    }

    /**
     * This function is called when the user clicks one of the selection
     * buttons in the selection dialog. The selection should be done here.
     * 
     * @param selectionType
     *            {@link AbstractSelectionDialog#MERGE MERGE},
     *            {@link AbstractSelectionDialog#REPLACE REPLACE} or
     *            {@link AbstractSelectionDialog#INTERSECT INTERSECT}.
     */
    protected abstract void doSelection(int selectionType);

    /**
     * This function is called before the selection dialog is shown.
     * Initialize your selection page here.
     * 
     * @param parentWindow
     *            the parent window.
     */
    protected void initPage(AbstractWindow parentWindow) {
    }

}
