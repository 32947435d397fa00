/*
 * Drives the frame's content pane as a card stack in which pages are added as numbered cards on
 * top, and every removal shows the last card left. switchPage moves from one entry page type to
 * another. It parks the entry pages above the bottom card in a per-type cache, restores cached
 * pages of the target type or creates a new one, and only then removes the old pages. SwitchCache
 * also holds the study context, and a changed context drops cached Analyse and Workflow pages.
 * removePage cleans up a page and clears every cache once a single card remains.
 */
package se.telsatia.breeze.frontend;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lombok.Getter;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainSwitchPanel;
import se.telsatia.breeze.frontend.common.entry.MainPanelInterface;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.main.MainPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.TelsatiaSimulatorCamera;
import se.telsatia.breeze.util.automation.GuiComponentFinder;
import se.telsatia.map.common.cleanup.CleanUpInterface;

/**
 * A stack of views/pages where each page added will be at the top. It is possible to check which
 * page/view is visible. All pages are expected to have {@link MainPanelInterface}.
 */
public class BreezeViewStack {

    private final SwitchCache switchCache;
    private final ContentPaneWrapper contentPane;
    @Getter
    private JPanel mainPanel;
    private final BreezeFrame frame;

    /**
     * Takes over the frame's content pane and replaces its layout, so the frame must not be given
     * another layout afterwards.
     */
    public BreezeViewStack(BreezeFrame frame, JPanel mainPanel) {
        this.switchCache = new SwitchCache();
        this.frame = frame;
        this.mainPanel = mainPanel;
        this.contentPane = new ContentPaneWrapper(frame);
    }

    public void setMainPanel(JPanel mainPanel) {
        this.mainPanel = mainPanel;
    }

    /**
     * Synchronized with switchPage and removePage so card numbering and cache updates from
     * different threads do not interleave.
     */
    public synchronized void addPage(JPanel panel) {
        contentPane.add(panel);
    }

    public void addMainPage() {
        addPage(mainPanel);
    }

    public void removeMainPage() {
        removePage(mainPanel, false);
    }

    /**
     * Switches page to the new page type. Finds if it already exists in the view stack and shows it
     * and hides the old one otherwise creates a new page for the view.
     */
    public synchronized void switchPage(Object entry, EntryMainSwitchPanel fromPanel, BreezeType to) {
        BreezeType from = fromPanel.getPageType();
        // The list for the source type is reused and emptied, so pages cached earlier for that
        // type are forgotten, though not cleaned up.
        List<EntryMainSwitchPanel> fromCache = switchCache.freshList(from);

        // Gather what panels need to be purged.
        for (int i = contentPane.getComponentCount() - 1; i > 0; i--) {
            // The loop runs from the top card down to index 1 and never visits index 0, so the
            // bottom card is never collected; the main panel is skipped wherever it sits.
            JPanel panel = contentPane.getComponent(i);
            if (panel != mainPanel && panel instanceof EntryMainPanel) {
                fromCache.add((EntryMainSwitchPanel) panel);
            }
        }

        // Store study context if exist. We need to pass it to the created cards.
        if (from.equals(BreezeType.Project)) {
            final Workflow studyContext = fromPanel.getStudyContext();
            if (studyContext == null) {
                // Leaving a Project page requires a study context, because the pages created below
                // are given it; without one the switch is refused with an exception.
                throw new EntryMainPanel.NoEntrySelectedException(fromPanel.getEntryName());
            }
            switchCache.setNewStudyContextAndClear(studyContext);
        }

        EntryMainSwitchPanel entryPanel = null;
        if (switchCache.contains(to)) {
            // addReverse re-adds every cached page except the first, from the end of the list
            // backwards. The first is added last by addPage, so it lands on top. This matches the
            // collection loop, which stored the topmost page first.
            List<EntryMainSwitchPanel> list =
                switchCache.get(to);
            if (!list.isEmpty()) {
                contentPane.addReverse(list);
                entryPanel = list.get(0);
            }
        }

        boolean newEntryPanel = false;
        if (entryPanel == null) {
            // No cached page of the target type exists, so a fresh one is built with an empty
            // progress manager and the current study context.
            entryPanel = (EntryMainSwitchPanel) MainPanel.createEntryMainPanel(frame,
                BreezeProgressManager.createEmpty(), to, switchCache.getStudyContext());
            newEntryPanel = true;
        }

        // Set even on a restored page, since the study context may have changed since it was
        // cached.
        entryPanel.setStudyContext(switchCache.getStudyContext());

        /**
         * TODO: Assure that selection event will be fired after a new switch panel/page-view is created
         * and selection should select first item (without showing a popup?) in order to show
         * content in tabs when switching to another lower level.
         * Workaround: Special condition when switchning to project view should not invoke
         * selectFirstItem. Should be solved with a new concept of "showEntryList" where the list
         * itself also could show an empty item.
         */
        if (!entryPanel.showEmptyPageIfNoItems()) {
            // Only a newly created non-Project page selects its first item; restored pages and new
            // Project pages just redisplay their current selection.
            if (newEntryPanel && !to.equals(BreezeType.Project))
                entryPanel.selectFirstItem(true);
            else
                entryPanel.showSelectedEntry(false);
        }

        addPage(entryPanel);
        // The old pages are removed after the new page is added. Each removal shows the last card,
        // so the new page ends up visible and the pane is never left empty.
        contentPane.remove(fromCache);
    }

    /**
     * Cleans up the page after detaching it. If refreshSelectedEntry is true, the page left
     * visible redisplays its selection once Swing has processed the change.
     */
    public synchronized void removePage(JPanel panel, boolean refreshSelectedEntry) {
        // Panels that are not children of this content pane are ignored, so removing the same page
        // twice is harmless.
        if (panel.getParent() != contentPane.get())
            return;

        contentPane.remove(panel);

        if (panel instanceof EntryMainPanel mPanel) {
            switchCache.remove(mPanel);
            mPanel.cleanUp();
        } else if (panel instanceof CleanUpInterface cleanUp) {
            cleanUp.cleanUp();
        }

        // One card left means the stack is back at its base, so every cached page is cleaned up
        // and its list emptied.
        if (contentPane.getComponentCount() == 1) {
            switchCache.clearAll();
        }

        // Deferred to the event thread so the visibility check sees the layout after the removal.
        SwingUtilities.invokeLater(() -> {
            MainPanelInterface visiblepanel = getVisibleMainPanel();
            if (visiblepanel != null && refreshSelectedEntry)
                visiblepanel.showSelectedEntry(false);
        });
    }

    public boolean hasPage(JPanel panel) {
        return contentPane.contains(panel);
    }

    public Component getVisiblePanel(Class clazz) {
        return GuiComponentFinder.getComponent(contentPane.get(), clazz);
    }

    /**
     * Checks to see if the home screen is active and visible.
     */
    public boolean isUpHomeScreen() {
        // Progress dialogs are not counted as pages, so a stack holding only the base card plus
        // dialogs still counts as the home screen.
        int count = 0;
        for (int i = 0; i < contentPane.getComponentCount(); i++) {
            if (!(contentPane.getComponent(i) instanceof BreezeProgressDialog))
                count++;
        }
        return count == 1;
    }

    public MainPanelInterface getVisibleMainPanel() {
        // Walks children from bottom to top and returns the first visible one that implements
        // MainPanelInterface, or null if none is visible.
        for (Component component : contentPane.getComponents()) {
            if (component.isVisible() && component instanceof MainPanelInterface) {
                return (MainPanelInterface) component;
            }
        }
        return null;
    }

    public void setStudyContext(Workflow studyContext) {
        switchCache.setNewStudyContextAndClear(studyContext);
    }

    public Workflow getStudyContext() {
        return switchCache.getStudyContext();
    }

    /**
     * Implementation detail. Cache panels for different breeze types
     */
    private static class SwitchCache {
        @Getter
        private Workflow studyContext;
        /**
         * Pages per type; keys are never removed, and clearing a type only empties its list.
         */
        private final HashMap<BreezeType, List<EntryMainSwitchPanel>> cache = new HashMap<>();

        /**
         * Creates the list on first use and empties it every time, so callers always get an empty
         * list that stays registered in the cache.
         */
        public List<EntryMainSwitchPanel> freshList(BreezeType from) {
            List<EntryMainSwitchPanel> list = cache.get(from);
            if (list == null)
                cache.put(from, (list = new ArrayList<>()));
            list.clear();
            return list;
        }

        public void remove(EntryMainPanel mPanel) {
            if (contains(mPanel.getPageType()))
                get(mPanel.getPageType()).remove(mPanel);
        }

        public void clearAll() {
            cache.keySet().forEach(type -> clear(type));
        }

        /**
         * Cleans up each cached page before dropping it; an unknown type is ignored.
         */
        public void clear(BreezeType type) {
            List<EntryMainSwitchPanel> tList = cache.get(type);
            if (tList != null) {
                for (EntryMainPanel p : tList)
                    p.cleanUp();
                tList.clear();
            }
        }

        public List<EntryMainSwitchPanel> get(BreezeType pageType) {
            return cache.get(pageType);
        }

        public boolean contains(BreezeType pageType) {
            return cache.containsKey(pageType);
        }

        public void setNewStudyContextAndClear(Workflow studyContext) {
            // A null context or one equal to the current context leaves the cache untouched.
            if (studyContext != null && !studyContext.equals(this.studyContext)) {
                this.studyContext = studyContext;
                clear(BreezeType.Analyse);
                clear(BreezeType.Workflow);
                // disconnect camera when study context has changed if automatic directory is on.
                for (Camera camera : HardwareRegistry.getInstance().getCameras()) {
                    // Only connected TelsatiaSimulatorCamera instances whose directory is
                    // automatic are disconnected.
                    if (camera != null && camera.isConnected()
                        && camera instanceof TelsatiaSimulatorCamera
                        && ((TelsatiaSimulatorCamera) camera).getSettings().getDirectory().isAutomatic)
                        camera.disconnect(BreezeProgressManager.createEmpty());
                }
            }
        }
    }

    private static class ContentPaneWrapper {

        /**
         * Its showLastComponent is what makes the top card visible after every removal.
         */
        private final BreezeCardLayout layout = new BreezeCardLayout();
        private final JPanel contentPane;
        /**
         * Counter for card names; it is pre-incremented, so the first card is named "1". Names are
         * never reused, so a page added again gets a new name instead of clashing with its old
         * one.
         */
        private int uniqueCardIndex;

        public ContentPaneWrapper(BreezeFrame frame) {
            this.contentPane = (JPanel) frame.getContentPane();
            contentPane.setLayout(layout);
        }

        public boolean contains(JPanel panel) {
            for (int i = 0; i < getComponentCount(); i++)
                if (getComponent(i).equals(panel))
                    return true;
            return false;
        }

        public Component[] getComponents() {
            return contentPane.getComponents();
        }

        public JPanel getComponent(int i) {
            // The cast assumes every child of the content pane is a JPanel; any other child would
            // throw here.
            return (JPanel) contentPane.getComponent(i);
        }

        public int getComponentCount() {
            return contentPane.getComponentCount();
        }

        public Container get() {
            return contentPane;
        }

        /**
         * Stops before index 0, leaving the first page for the caller to add.
         */
        public void addReverse(List<EntryMainSwitchPanel> panels) {
            for (int i = panels.size() - 1; i > 0; i--) {
                add(panels.get(i));
            }
        }

        public void add(JPanel panel) {
            contentPane.add(panel, String.valueOf(++uniqueCardIndex));
        }

        public void remove(List<EntryMainSwitchPanel> panels) {
            for (EntryMainPanel panel : panels)
                remove(panel);
        }

        public void remove(JPanel panel) {
            contentPane.remove(panel);
            layout.showLastComponent(contentPane);
        }
    }
}
