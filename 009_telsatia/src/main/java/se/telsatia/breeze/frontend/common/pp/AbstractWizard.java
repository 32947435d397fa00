/*
 * Base for step-by-step wizards built on the entry main panel. Subclasses fill viewClassList with
 * pages and call setLists. Next then validates the current page and moves forward, and Previous
 * moves back, with each move first passing through the step hook, which may veto it. On the first
 * page the back button cancels, and on the last page Next runs finish, which by default closes the
 * wizard through backButtonClicked. That call empties the page list and drops entryData.
 * WizardProgressAction ties a background job to the same close-down and shows a toast when the job
 * completes.
 */
package se.telsatia.breeze.frontend.common.pp;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.wizard.Wizard;
import se.telsatia.breeze.frontend.wizard.WizardInterface;

public abstract class AbstractWizard extends EntryMainPanel implements PPEntryMainInterface, WizardInterface {

    /**
     * Pages in display order; a page's position in this list drives navigation, icon numbers and
     * button labels.
     */
    protected List<ViewClass> viewClassList = new ArrayList<>();
    /**
     * Data the wizard works on; it is appended to entry names while non-null and is set to null on
     * close.
     */
    protected Object entryData;
    /**
     * Stays null unless showEvinceButton returned true during construction.
     */
    private BreezeButton evinceButton = null;
    private final BreezeButton.BreezeRectangleButton backButton = new BreezeButton.BreezeRectangleButton();
    protected final EntryMainPanel mainPanel;

    public AbstractWizard(BreezeProgress pManager, EntryMainPanel mainPanel, BreezeType pageType, String title, Object entryData) {
        super(mainPanel.getFrame(), pageType, title, "Next", false, true, 380);

        this.mainPanel = mainPanel;
        this.entryData = entryData;

        // showEvinceButton and canBack are called from this constructor, so subclass overrides run
        // before the subclass's own fields are initialized and must not rely on them.
        if (showEvinceButton()) {

            evinceButton = EntryMainHelper.createEvinceButton(this);
        }

        if (canBack()) {

            backButton.setText("Previous");
            backButton.setName("previous");
            backButton.setBackground(getPageColor());

            backButton.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {

                    // The selected entry is looked up in viewClassList; an entry that is not found
                    // gives -1 and, like the first page, leads to the cancel path.
                    Object node = getSelectedEntry();
                    int index = viewClassList.indexOf(node);

                    // Example: on page 2 (index 1), prevViewClass is page 2, index drops to 0, and
                    // page 1 is shown if step allows the move.
                    if (index > 0) {

                        ViewClass prevViewClass = viewClassList.get(index);

                        ViewClass viewClass = viewClassList.get(--index);

                        if (step(prevViewClass, viewClass, index, false)) {

                            selectEntry(viewClass);
                        }

                    } else {

                        backButtonClicked();
                    }
                }
            });
        }
    }

    /**
     * Numbers each page's icon from 1 in list order, so call it only after all pages are added;
     * for example, two pages get icons 1 and 2.
     */
    protected void setLists(List<ViewClass> vList) {

        for (int i = 0; i < vList.size(); i++) {

            vList.get(i).setIcon(new TextIcon(i + 1, getPageColor()));
        }

        setLists(vList, vList, "Wizard");
    }

    @Override
    protected int getMainHeight() {

        return 100;
    }

    @Override
    public Color getImageBgColor() {

        return BreezeTheme.getInstance().getImage2Background();
    }

    @Override
    protected void addCustomButton() {


        if (evinceButton != null) {

            addRightButton(evinceButton);
        }

        // Previous/Cancel is shown only for wizards with at least two pages.
        if (canBack() && viewClassList.size() > 1) {

            addRight2Button(backButton);
        }
    }

    @Override
    public void backButtonClicked() {

        // State is cleared before the parent handles the back action, so getEntryName afterwards
        // falls back to the plain name.
        viewClassList.clear();
        entryData = null;
        super.backButtonClicked();
    }

    protected boolean canBack() {

        return true;
    }

    /**
     * Runs when Next is pressed on the last page; subclasses override it to do the wizard's actual
     * work.
     */
    protected void finish() {

        backButtonClicked();
    }

    protected String getFinishText() {
        return "Finish";
    }

    @Override
    protected void nextButtonClicked(Object selected) {

        // The current page must pass checkValidContent before anything moves; if it fails, nothing
        // changes.
        int index = viewClassList.indexOf(selected);
        ViewClass currentViewClass = viewClassList.get(index);

        if (currentViewClass.checkValidContent(null).ok()) {

            // Buttons are disabled before stepping and are re-enabled only by the watcher thread
            // below, once the following page reports its content ready.
            enableBackNextButtons(false);

            if (index < viewClassList.size() - 1) {

                ViewClass viewClass = viewClassList.get(index + 1);
                AbstractViewPanel panel = viewClass.getPanel();

                if (step(currentViewClass, viewClass, index + 1, true)) {

                    selectEntry(viewClass);
                }

                // Waits on the following page's panel whether or not step allowed the move.
                enableNextButtonWhenPanelContentReady(panel);
            } else {
                finish();
            }
        }
    }

    private void enableBackNextButtons(boolean enable) {
        enabledNextButton(enable);
        backButton.setEnabled(enable);
    }

    private void enableNextButtonWhenPanelContentReady(AbstractViewPanel panel) {

        // Polls contentReady every 20 ms on its own thread; an interrupt is rethrown there as a
        // RuntimeException.
        new Thread(() -> {
            while (!panel.contentReady()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            enableBackNextButtons(true);
        }).start();
    }

    @Override
    protected void setCurrentPanel(ViewClass viewClass, Object entry) {

        super.setCurrentPanel(viewClass, entry);

        // Labels follow position: with two pages, index 0 shows Cancel and Next, and index 1 shows
        // Previous and the finish text.
        int index = viewClassList.indexOf(entry);

        if (index == 0) {

            backButton.setText("Cancel");

        } else {

            backButton.setText("Previous");
        }

        if (index < viewClassList.size() - 1) {

            setNextText("Next");

        } else {

            setNextText(getFinishText());
        }
    }

    protected boolean showEvinceButton() {

        return false;
    }

    /**
     * Hook run before every move; index is the target page and forward gives the direction.
     * Returning false keeps the current page.
     */
    protected boolean step(ViewClass prevViewClass, ViewClass viewClass, int index, boolean forward) {

        return true;
    }

    @Override
    protected String getEntryName(Object entry) {

        // The suffix is added only while entryData is set, which ends when the wizard closes.
        if (entryData != null) {

            return super.getEntryName(entry) + " - " + Wizard.getEntryDataName(entryData);
        }

        return super.getEntryName(entry);
    }

    public static class AbstractImportWizard extends AbstractWizard {

        public AbstractImportWizard(BreezeProgress pManager, EntryMainPanel mainPanel, BreezeType pageType, String title, Object entryData) {

            super(pManager, mainPanel, pageType, title, entryData);
        }

        @Override
        protected String toasterMessageWhenFinished() {
            return "Imported!";
        }
    }

    public static class AbstractExportWizard extends AbstractWizard {

        public AbstractExportWizard(BreezeProgress pManager, EntryMainPanel mainPanel, BreezeType pageType, String title, Object entryData) {

            super(pManager, mainPanel, pageType, title, entryData);
        }

        @Override
        protected String toasterMessageWhenFinished() {
            return "Exported!";
        }
    }

    /**
     * Default toast text; the nested import and export bases override it.
     */
    protected String toasterMessageWhenFinished() {
        return "Done!";
    }

    protected boolean shouldShowToasterWhenFinished() {
        return true;
    }

    /**
     * Runs a wizard's final job under a progress dialog and closes the wizard whichever way the
     * job ends.
     */
    public abstract static class WizardProgressAction extends ProgressAction {

        private final AbstractWizard wizard;

        public WizardProgressAction(AbstractWizard wizard) {
            this.wizard = wizard;
        }

        /**
         * The completion handlers below are final, so subclasses add completion work here.
         */
        public void onFinish() {

        }

        @Override
        public final void actionComplete() {

            // Order matters: onFinish runs while the wizard still holds its pages and entryData,
            // then the wizard closes, then the toast is shown on its frame.
            onFinish();

            wizard.backButtonClicked();

            if (wizard.shouldShowToasterWhenFinished()) {
                ToastHandler.getInstance().showToast(wizard.getFrame(), wizard.toasterMessageWhenFinished());
            }
        }

        @Override
        public final void actionAborted() {
            wizard.backButtonClicked();
        }

        @Override
        public final boolean actionFailed(Exception e) {
            wizard.backButtonClicked();
            // Closes the wizard, then returns the result of ProgressAction's own failure handling.
            return super.actionFailed(e);
        }
    }
}
