/*
 * Keeps the frame's content pane as a stack of cards shown by a BreezeCardLayout, with the main
 * panel at the bottom and entry pages added on top. switchPage moves between top-level sections:
 * it gathers the pages above the bottom card into a per-type cache keyed by the section being
 * left. It then restores a cached stack for the target type or builds a fresh panel, and detaches
 * the gathered pages while keeping them cached. removePage pops and cleans up one page, and when
 * only the bottom card remains, it cleans up every cached page. The study context lives in the
 * cache; changing it cleans up cached Analyse and Workflow pages and disconnects simulator cameras
 * that read from an automatic directory.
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
import se.telsatia.breeze.frontend.main.MainProjectPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.TelsatiaSimulatorCamera;
import se.telsatia.breeze.util.automation.GuiComponentFinder;
import se.telsatia.map.common.cleanup.CleanUpInterface;

public class BreezeViewStack {
    /**
     * Pages detached by switchPage, grouped by the section type that was showing when they were
     * detached, together with the current study context.
     */
    private final SwitchCache switchCache = new SwitchCache();
    private final BreezeViewStack.ContentPaneWrapper contentPane;
    private final BreezeFrame frame;
    /**
     * The bottom card; the switchPage loop never collects it, and removeMainPage pops it through
     * the same path as any other page.
     */
    @Getter
    private JPanel mainPanel;

    public BreezeViewStack(BreezeFrame frame, JPanel mainPanel) {
        this.frame = frame;
        this.mainPanel = mainPanel;
        contentPane = new ContentPaneWrapper(frame);
    }

    /**
     * Only swaps the reference. A later removeMainPage targets the new panel and returns early if
     * that panel was never added.
     */
    public void setMainPanel(JPanel mainPanel) {
        this.mainPanel = mainPanel;
    }

    /**
     * Each page becomes a new card appended at the end of the container, so it sits on top of the
     * stack.
     */
    public synchronized void addPage(JPanel n) {
        contentPane.add(n);
    }

    public void addMainPage() {
        addPage(mainPanel);
    }

    public void removeMainPage() {
        removePage(mainPanel, false);
    }

    /**
     * Example: with main, A and B on the stack, switching from an Analyse section to Workflow
     * stores [B, A] under Analyse. If Workflow has a cached [C, D], D is appended, then C is
     * appended by addPage so C ends on top. Finally B and A are detached but stay cached for a
     * later switch back.
     */
    public synchronized void switchPage(Object newParent, EntryMainSwitchPanel section, BreezeType main) {
        // Cache all with the same type as this, returns an empty list that we will add new frames into
        BreezeType type = section.getPageType();
        List<EntryMainSwitchPanel> list = switchCache.freshList(type);

        // Cache previous items
        for (int i = contentPane.getComponentCount() - 1; i > 0; i--) {
            JPanel component = contentPane.getComponent(i);
            if (component != mainPanel && component instanceof EntryMainPanel) {
                list.add((EntryMainSwitchPanel) component);
            }
        }

        // A Project section must carry a study context. When that context differs from the cached
        // one, it replaces it and unloads the dependent pages.
        if (type.equals(BreezeType.Project)) {
            Workflow studyContext = section.getStudyContext();
            if (studyContext == null) {
                throw new EntryMainPanel.NoEntrySelectedException(section.getEntryName());
            }
            switchCache.setNewStudyContextAndClear(studyContext);
        }

        EntryMainSwitchPanel panel = null;
        // If type equals main, mainList is the list just filled, so the collected pages are
        // re-added. Container.add moves an existing child to the end instead of adding it twice.
        if (switchCache.contains(main)) {
            List<EntryMainSwitchPanel> mainList = switchCache.get(main);
            if (!mainList.isEmpty()) {
                // Appends every cached page except the first, last one first; the first is added
                // by addPage below so it ends on top.
                contentPane.addReverse(mainList);
                panel = mainList.getFirst();
            }
        }
        boolean cannotViewSelectedItem = false;
        // No cached page exists for main, so a fresh panel is built with an empty progress manager
        // and the current study context.
        if (panel == null) {
            panel = (EntryMainSwitchPanel) MainPanel.createEntryMainPanel(frame, BreezeProgressManager.createEmpty(), main, switchCache.getStudyContext());
            cannotViewSelectedItem = true;
        }

        panel.setStudyContext(switchCache.getStudyContext());

        // A freshly built non-Project panel starts on its first item, while a restored panel or a
        // Project panel reshows its existing selection.
        if (!panel.showEmptyPageIfNoItems()) {
            if (cannotViewSelectedItem && !main.equals(BreezeType.Project)) {
                panel.selectFirstItem(true);
            } else {
                panel.showSelectedEntry(false);
            }
        }

        addPage(panel);
        // Each removal reshows the last card, so the newly added panel stays visible. If type
        // equals main, the collected pages were all re-added above and stay in the stack.
        if (!type.equals(main)) {
            contentPane.remove(list);
        }
    }

    /**
     * Ignores a panel that is not a direct child of the content pane, so a second call for the
     * same panel does nothing.
     */
    public synchronized void removePage(JPanel n, boolean showSelectedEntry) {
        if (n.getParent() != contentPane.get()) {
            return;
        }

        contentPane.remove(n);
        // Entry pages are also dropped from the switch cache before cleanup, so switchPage will
        // not restore a page that has been cleaned up.
        if (n instanceof EntryMainPanel) {
            EntryMainPanel mainPanel = (EntryMainPanel) n;
            switchCache.remove(mainPanel);
            mainPanel.cleanUp();
        } else if (n instanceof CleanUpInterface) {
            CleanUpInterface cui = (CleanUpInterface) n;
            cui.cleanUp();
        }
        // Only the bottom card is left, so every cached page of every type is cleaned up and the
        // lists are emptied.
        if (contentPane.getComponentCount() == 1) {
            switchCache.clearAll();
        }
        // Runs after the current event has been handled, so the focus request targets the card
        // that the removal left visible. Focus goes to the entry list of that panel when it has
        // one.
        SwingUtilities.invokeLater(() -> {
            MainPanelInterface mainPanelInterface = getVisibleMainPanel();
            if (mainPanelInterface != null && showSelectedEntry) {
                mainPanelInterface.showSelectedEntry(false);
            }
            if (mainPanelInterface instanceof EntryMainPanel) {
                EntryMainPanel entryMainPanel = (EntryMainPanel) mainPanelInterface;
                entryMainPanel.getEntryList().requestFocusInWindow();
            } else if (mainPanelInterface instanceof MainProjectPanel) {
                MainProjectPanel mainProjectPanel = (MainProjectPanel) mainPanelInterface;
                mainProjectPanel.getSelectedEntryList().requestFocusInWindow();
            } else if (mainPanelInterface instanceof Component) {
                Component c = (Component) mainPanelInterface;
                c.requestFocusInWindow();
            }
        });

    }

    public boolean hasPage(JPanel panel) {
        return contentPane.contains(panel);
    }

    public Component getVisiblePanel(Class aClass) {
        return GuiComponentFinder.getComponent(contentPane.get(), aClass);
    }

    /**
     * Counts the cards that are not progress dialogs and is true when exactly one remains, so an
     * open progress dialog card still counts as being at home.
     */
    public boolean isUpHomeScreen() {
        int componentsLength = 0;
        for (int i = 0; i < contentPane.getComponentCount(); i++) {
            Component component = contentPane.getComponent(i);
            if (!(component instanceof BreezeProgressDialog)) {
                componentsLength++;
            }
        }
        return componentsLength == 1;
    }

    /**
     * Returns the first visible MainPanelInterface in container order, starting from the bottom
     * card, or null when none is visible.
     */
    public MainPanelInterface getVisibleMainPanel() {
        for (Component component : contentPane.getComponents()) {
            if (component.isVisible() && component instanceof MainPanelInterface) {
                return (MainPanelInterface) component;
            }
        }
        return null;
    }

    /**
     * A null context, or one equal to the current context, is ignored and leaves the caches
     * untouched.
     */
    public void setStudyContext(Workflow studyContext) {
        switchCache.setNewStudyContextAndClear(studyContext);
    }

    public Workflow getStudyContext() {
        return switchCache.getStudyContext();
    }

    /**
     * Wraps the frame's content pane, installs a BreezeCardLayout on it at construction and names
     * each added card with a counter.
     */
    private static class ContentPaneWrapper {
        private final BreezeCardLayout layout;
        private final JPanel contentPane;
        /**
         * Last card name handed out. It is pre-incremented, so the first card is named "1" and
         * names are not reused after removals.
         */
        private int uniqueCardIndex;

        public ContentPaneWrapper(BreezeFrame frame) {
            layout = new BreezeCardLayout();
            contentPane = (JPanel) frame.getContentPane();
            contentPane.setLayout(layout);
        }

        /**
         * Compares direct children with equals; nested panels are not searched.
         */
        public boolean contains(JPanel panel) {
            for (int i = 0; i < getComponentCount(); i++) {
                if (getComponent(i).equals(panel)) {
                    return true;
                }
            }
            return false;
        }

        public Component[] getComponents() {
            return contentPane.getComponents();
        }

        public JPanel getComponent(int i) {
            return (JPanel) contentPane.getComponent(i);
        }

        public int getComponentCount() {
            return contentPane.getComponentCount();
        }

        public Container get() {
            return contentPane;
        }

        /**
         * Index 0 is skipped because switchPage adds that page through addPage. A list of size 1
         * adds nothing here.
         */
        public void addReverse(List<EntryMainSwitchPanel> mainList) {
            for (int i = mainList.size() - 1; i > 0; i--) {
                add(mainList.get(i));
            }
        }

        public void add(JPanel n) {
            contentPane.add(n, String.valueOf(++uniqueCardIndex));
        }

        public void remove(List<EntryMainSwitchPanel> list) {
            for (EntryMainPanel mainPanel : list) {
                remove(mainPanel);
            }
        }

        /**
         * After each removal the layout is asked to show the last remaining component, so the new
         * top card becomes the visible one.
         */
        public void remove(JPanel mainPanel) {
            contentPane.remove(mainPanel);
            layout.showLastComponent(contentPane);
        }
    }

    /**
     * Holds detached pages per section type, along with the study context they were built for.
     */
    private static class SwitchCache {
        private final HashMap<BreezeType, List<EntryMainSwitchPanel>> cache = new HashMap<>();
        @Getter
        private Workflow studyContext;

        /**
         * Reuses the existing list for the type after emptying it. The map entry and the returned
         * list are therefore the same object, so switchPage fills the cache directly.
         */
        public List<EntryMainSwitchPanel> freshList(BreezeType type) {
            List<EntryMainSwitchPanel> list = cache.computeIfAbsent(type, k -> new ArrayList<>());
            list.clear();
            return list;
        }

        public void remove(EntryMainPanel panel) {
            if (contains(panel.getPageType())) {
                get(panel.getPageType()).remove(panel);
            }
        }

        /**
         * Cleans up and empties every list but keeps the keys, so contains still returns true for
         * an emptied type; switchPage covers this with its isEmpty check.
         */
        public void clearAll() {
            cache.keySet().forEach(this::clear);
        }

        public void clear(BreezeType type) {
            List<EntryMainSwitchPanel> list = cache.get(type);
            if (list != null) {
                for (EntryMainPanel mainPanel : list) {
                    mainPanel.cleanUp();
                }
                list.clear();
            }
        }

        public List<EntryMainSwitchPanel> get(BreezeType pageType) {
            return cache.get(pageType);
        }

        public boolean contains(BreezeType main) {
            return cache.containsKey(main);
        }

        /**
         * Example: switching from context A to B unloads the cached Analyse and Workflow pages and
         * disconnects each connected simulator camera that reads from an automatic directory.
         * Setting B again, or setting null, changes nothing.
         */
        public void setNewStudyContextAndClear(Workflow studyContext) {
            if (studyContext != null && !studyContext.equals(this.studyContext)) {
                this.studyContext = studyContext;
            // Unloading stuff
                clear(BreezeType.Analyse);
                clear(BreezeType.Workflow);
                // Disconnecting cameras
                for (Camera camera : HardwareRegistry.getInstance().getCameras()) {
                    if (camera instanceof TelsatiaSimulatorCamera) {
                        TelsatiaSimulatorCamera simulatorCamera = (TelsatiaSimulatorCamera) camera;
                        if (simulatorCamera.isConnected() && simulatorCamera.getSettings().isDirectoryData()) {
                            if (simulatorCamera.getSettings().getDirectory().isAutomatic){
                                camera.disconnect(BreezeProgressManager.createEmpty());
                            }
                        }
                    }
                }
            }
        }
    }
}
