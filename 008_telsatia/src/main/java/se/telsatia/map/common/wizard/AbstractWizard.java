package se.telsatia.map.common.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Image;
import java.util.List;

import javax.help.CSH;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JTextField;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.Project_GUI;

public abstract class AbstractWizard extends CleanUpPanel
{

    public interface WizardControlCallback
    {

        void advanceWizardStep();
    }

    /**
     * CardLayout keeps no page index, so this layout tracks it alongside and announces each move
     * through pageChanged.
     */
    class CustomCardLayout extends CardLayout
    {

        private int curindex = 0;

        public int getCurPage()
        {
            return curindex;
        }

        public boolean isFirst()
        {
            return curindex == 0;
        }

        /**
         * With no pages the count minus one is -1, so an empty wizard is never on its last page.
         */
        public boolean isLast()
        {
            return curindex == getPageCount() - 1;
        }

        /**
         * The index moves even when the CardLayout is already on its last card, so callers must
         * check isLast first or the index runs past the page count.
         */
        public boolean nextPage()
        {
            next(cardPanel);
            pageChanged(++curindex);
            return !isLast();
        }

        public boolean prevPage()
        {
            previous(cardPanel);
            pageChanged(--curindex);
            return !isFirst();
        }
    }

    private final JPanel cardPanel;
    private CustomCardLayout customCardLayout;
    protected WizardInterface wizardWindow;
    protected WizardInfoInterface curWizard;
    protected WizardPageClass currentPage;
    protected Image banner = null;

    /**
     * This empty constructor passes on the default debug info to
     * the CleanUpPanel superclass and sets the layout of the panel.
     */
    public AbstractWizard()
    {
        this("AbstractWizard");
    }

    /**
     * passes the super class some debug info
     * @param aString debug info to be passed
     */
    public AbstractWizard(String aString)
    {
        super(aString);
        cardPanel = new JPanel(customCardLayout = new CustomCardLayout());
        setLayout(new BorderLayout());
        add(cardPanel, BorderLayout.CENTER);
        // getHelpID is called from the constructor, so subclass overrides run before the subclass
        // fields are initialised.
        CSH.setHelpIDString(this, getHelpID());
    }

    /**
     * Adds some external wizard for this wizard. Does nothing by default
     */
    public void addExtern(List<AbstractWizardInfo> list, DataTreeInterface dataTreeInterface)
    {
    }

    /**
     * Adds a listener to the text field so that the stepping forward
     * in the wizard happens when the return button is pressed.
     */
    public void addNextListener(JTextField field)
    {
        if (wizardWindow != null)
        {
            wizardWindow.addNextListener(field);
        }
    }
    /**
     * If the up arrow key is pressed in the DataTree, this method is used to
     * be able to notify the Wizard.
     *
     * @param up True if the up arrow key were pressed, false otherwise.
     */
    public void arrowKeyPressed(boolean up)
    {
        if (currentPage != null)
        {
            currentPage.arrowKeyPressed(up);
        }
    }

    /**
     * is separate from next/back operations
     * should return true iff this is ok and we may proceed in wizard
     * @return true iff we currently may continue
     */
    public boolean backPressed()
    {
        return currentPage == null || currentPage.backPressed();
    }

    public void beginWizard()
    {
    }

    /**
     * when cancel button is pushed
     * return true iff Wizard system shall continue with
     * @return return true iff Wizard system shall continue with
     */
    public boolean cancelPressed()
    {
        return currentPage == null || currentPage.cancelPressed();
    }

    /**
     * per default, tests wether last step were performed
     * @return true iff we can save and exit wizard
     */
    public boolean canFinish()
    {
        return currentPage == null || currentPage.canNext();
    }

    public WizardInfoInterface createWizardInfo()
    {
        return curWizard;
    }

    public void doFinished()
    {
        if (wizardWindow != null)
        {
            wizardWindow.doFinished();
        }
    }

    public abstract int executeWizard();

    /**
     * is separate from next/back operations
     * should return true iff this is ok and we may save the wizard data
     * per default, tests wether last step were performed
     * @return true iff we can save and exit wizard
     */
    public boolean finished()
    {
        return canFinish();
    }

    /**
     * is used when better control is needed for finished wizard, e.g. in favor of drag functionality
     * per default, test wether we can save
     * @return true iff we can save and exit wizard
     */
    public boolean finishedPressed(WizardControlCallback cb)
    {
        return currentPage == null || currentPage.finishedPressed(cb);
    }

    public Image getBanner()
    {
        if (banner == null)
        {
            // Resolved relative to the concrete subclass's package, so each subclass needs its own
            // images/banner.gif.
            banner = new ImageIcon(this.getClass().getResource("images/banner.gif")).getImage();
        }
        return banner;
    }

    public int getCurPage()
    {
        return customCardLayout.getCurPage();
    }

    public WizardPageClass getCurrentPage()
    {
        return currentPage;
    }

    public abstract String getDescription();

    public abstract ImageIcon getIcon();

    protected void addPage(Component panel, String name)
    {
        cardPanel.add(panel, name);
    }

    public Component getPageAt(int index)
    {
        return cardPanel.getComponent(index);
    }

    public WizardPageClass getWizardPageAt(int index)
    {
        return (WizardPageClass) getPageAt(index);
    }

    public int getPageCount()
    {
        return cardPanel.getComponentCount();
    }

    public void removePagesKeepOne()
    {
        removePagesKeep(1);
    }

    /**
     * Removes pages from startIndex on by always removing at startIndex; for example keep 1 of 4
     * pages takes three removals and leaves page 0.
     */
    public void removePagesKeep(int startIndex)
    {
        while (getPageCount() > startIndex)
        {
            cardPanel.remove(startIndex);
        }
    }

    /**
     * When FillWizard panel shall be used, return type
     * @return
     */
    public int getPaintType()
    {
        return -1;
    }

    public Project_GUI getProjectGUI()
    {
        return null;
    }

    /**
     * Get the selected Page-nr
     * @return the selected index
     */
    public int getSelectWizardPageNr()
    {
        return 0; //Default
    }

    public WizardDialog getWizardDialog()
    {
        if (wizardWindow instanceof  WizardDialog) {
            return (WizardDialog)wizardWindow;
        }
        return null;
    }

    public WizardInterface getWizardWindow()
    {
        return wizardWindow;
    }

    public void handleDoubleClick(boolean canEnd)
    {
        if (wizardWindow != null)
        {
            // When finishing is allowed and succeeds, the wizard does not step to the next page;
            // otherwise a double click works as Next.
            if (!(canEnd && wizardWindow.doFinished()))
            {
                wizardWindow.doNext();
            }
        }
    }

    /**
     * Used if some or all fields must have focus?!
     * @return
     */
    public boolean handleFocus()
    {
        return currentPage == null || currentPage.handleFocus();
    }

    public void handlePreviousClick()
    {
        if (wizardWindow != null)
        {
            wizardWindow.doPrevious();
        }
    }

    protected boolean canBack()
    {
        return currentPage == null || currentPage.canBack();
    }

    protected boolean canNext()
    {
        // Next is refused on the last page even when the page itself would allow it.
        return (currentPage == null || currentPage.canNext()) && !isLastPage();
    }

    protected void cleanUpChild()
    {
        if (wizardWindow != null)
        {
            wizardWindow.cleanUp();
        }
    }

    public boolean isFirstPage()
    {
        return customCardLayout.isFirst();
    }

    public boolean isLastPage()
    {
        return customCardLayout.isLast();
    }

    public boolean isMultipleSelection()
    {
        return false;
    }

    public boolean nextPage()
    {
        return customCardLayout.nextPage();
    }

    /**
     * should be called with the intention of changing page, shall start executing the job for this page
     * should return true iff this is ok and we may proceed to according next page in wizard
     * @return true iff we can continue to next page
     */
    public boolean nextPressed(WizardControlCallback cb)
    {
        return currentPage == null || currentPage.nextPressed(cb);
    }

    /**
     * Resets currentPage first, so a page index out of range or a page that is not a
     * WizardPageClass leaves it null, and the null checks elsewhere then allow every action.
     */
    public void pageChanged(int aPage)
    {

        currentPage = null;
        if (0 <= aPage && aPage < getPageCount())
        {
            Component currentComponent = getPageAt(aPage);
            if (currentComponent instanceof WizardPageClass)
            {
                currentPage = getWizardPageAt(aPage);
                if (currentPage.getWizard() == null)
                {
                    currentPage.setWizard(this);
                }
            }
        }
        pageChangedLocal(currentPage, aPage);
        if (currentPage != null)
        {
            currentPage.pageShown();
        }
        // Buttons are refreshed here only when the first page is reached; setPage refreshes them
        // after moving to any other page.
        if (aPage == 0 && wizardWindow != null)
        {
            wizardWindow.updateButtons();
        }
        updateTitle();
    }

    protected abstract void pageChangedLocal(WizardPageClass currentPage, int aPage);

    public boolean prevPage()
    {
        return customCardLayout.prevPage();
    }

    /**
     * Moving forward stops at the first page whose nextPressed refuses; moving back never asks the
     * pages.
     */
    public void setPage(int target) {
        int active = getCurPage();
        if (active < target) {
            for (int i = active; (i < target) && nextPressed(null); i++) {
                nextPage();
            }
        } else {
            for (int i = active; i > target; i--) {
                prevPage();
            }
        }
        if (wizardWindow != null) {
            wizardWindow.updateButtons();
        }
    }

    public boolean showStepsOnFirstPage()
    {
        return true;
    }

    public void updateButtons()
    {
        if (wizardWindow != null)
        {
            wizardWindow.updateButtons();
        }
    }

    public void updateButtons(boolean force)
    {
        if (wizardWindow != null)
        {
            wizardWindow.updateButtons(force);
        }
    }

    public void updateTitle()
    {
        if (wizardWindow != null)
        {
            wizardWindow.updateTitle();
        }
    }

    protected String getHelpID()
    {
        return "Default";
    }
}
