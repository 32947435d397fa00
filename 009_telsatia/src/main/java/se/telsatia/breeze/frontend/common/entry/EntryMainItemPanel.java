/*
 * Abstract page panel for a list of entries. It adds a buttons toolbar to the left panel and binds
 * the Delete key, and it offers hooks for adding, opening and duplicating entries that subclasses
 * override. Deleting runs from the selection: a confirmation message is built, or a subclass's
 * custom panel is shown instead. After confirmation, deleteEntries runs inside a cancellable
 * progress dialog and any items it could not delete are reported in one error dialog.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.ObjectWithChildrenAndParent;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.ArrayTreeModel;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.util.UserFriendlyString;

public abstract class EntryMainItemPanel extends EntryMainPanel {

    public final EntryButtonsPanel buttonsPanel = new EntryButtonsPanel(this);

    public EntryMainItemPanel(BreezeFrame frame, BreezeType pageType, String title, boolean showViewPanel, boolean showToolbar) {
        super(frame, pageType, title, showViewPanel, showToolbar);
        // The top right panel is fixed at 45 pixels high through equal minimum, preferred and
        // maximum sizes, and it starts hidden.
        int h = 45;
        topRightPanel.setMinimumSize(new Dimension(0, h));
        topRightPanel.setPreferredSize(new Dimension(0, h));
        topRightPanel.setMaximumSize(new Dimension(0, h));
        topRightPanel.setVisible(false);

        buttonsPanel.setVisible(showToolbar);
        buttonsPanel.setMinimumSize(new Dimension(178, 65));
        buttonsPanel.setPreferredSize(new Dimension(178, 65));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        // These constraints place the toolbar in grid row 4 of the left panel and stretch it in
        // both directions.
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        leftPanel.add(buttonsPanel, gridBagConstraints);

        // bind delete
        EntryMainHelper.registerKeyAction(this, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Delete acts only while the entry list owns keyboard focus. Pressing Delete in
                // another field of the page therefore never removes entries.
                if (KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner() == getEntryList()) {
                    entryDeleteClicked(getSelectedEntry());
                }
            }
        });
    }

    @Override
    protected Component CreateTitlePanel(String title) {
        return new EntryTitlePanel(this, title);
    }

    protected boolean canAddEntry() {
        return true;
    }

    /**
     * Duplicate defaults to the add permission, so a subclass that overrides only canAddEntry
     * changes this as well.
     */
    protected boolean canDuplicateEntry() {
        return canAddEntry();
    }

    /**
     * Open also follows canAddEntry unless it is overridden separately.
     */
    protected boolean canOpenEntry() {
        return canAddEntry();
    }

    @Override
    public void addLeft2Button(JComponent button) {
        buttonsPanel.addLeft2Button(button);
    }

    public void addLeftButton(JComponent button) {
        buttonsPanel.addLeftButton(button);
    }

    protected void setRemovedEnabled(boolean enabled) {
        buttonsPanel.setRemovedEnabled(enabled);
    }

    /**
     * Public entry point to the protected createOpenPanel hook.
     */
    public BreezeMainPanel createOpenPanelPublic(BreezeProgress pManager, Object entry) {
        return createOpenPanel(pManager, entry);
    }

    /**
     * Implemented when open is needed
     *
     * @param entry
     */
    protected BreezeMainPanel createOpenPanel(BreezeProgress pManager, Object entry) {
        // The base page cannot be opened; only subclasses that override this return a panel.
        return null;
    }

    /**
     * Implemented when open is needed
     *
     * @param selected
     */
    protected void openButtonClicked(Object selected) {
    }

    @Override
    protected void entryDoubleClicked(Object node) {
        // Double-clicking is routed to the open hook, which does nothing unless a subclass
        // overrides it.
        openButtonClicked(node);
    }

    /**
     * Implemented when duplicate is needed
     */
    protected Entry duplicateEntry(BreezeProgressManager pManager, Object node, String name, boolean copyData, boolean copyAnalysis) {
        // Subclasses that support duplication must override this; the base always throws.
        throw new RuntimeException("Duplicate not supported");
    }

    /**
     * Use to create local components
     */
    protected void createLocal() {
    }

    public void entryDeleteClicked(Object node) {
        // The entries to delete come from the current selection, not from node. node only decides
        // the root-list check and the word used for children in the message.
        List list = getSelectedEntries();
        if (list.isEmpty() || node instanceof ArrayTreeModel.RootList) {
            throw new EntryMainPanel.NoEntrySelectedException(getEntryName());
        }

        int children = 0;
        String someList = "";
        // Joins the item names with ", " and totals their children. For example, two groups with 3
        // and 2 children give "A, B" and a total of 5.
        for (Object item : list) {
            if (someList.length() > 0) {
                someList += ", ";
            }
            someList += item.toString();
            if (item instanceof ObjectWithChildrenAndParent entry) {
                children += entry.getChildCount();
            }
        }

        // if node contains special dependant, use this before delete
        DeleteEntryCustomPanel deleteEntryCustomPanel = getFirstDependantMessageBeforeDelete(list);
        if (deleteEntryCustomPanel == null) {
            String title = "Confirm delete";
            String message = "You are about to delete \"" + new UserFriendlyString(someList).getFirst(200) + "\"";

            // The word for the children comes from the clicked node's type only: a Workflow has
            // groups, a Group has measurements, an Analyse has models, and anything else defaults
            // to samples.
            String type = "samples";
            if (node instanceof Workflow) {
                type = "groups";
            } else if (node instanceof Group) {
                type = "measurements";
            } else if (node instanceof Analyse) {
                type = "models";
            }

            // The children clause is added only when the total is positive, e.g. " and all (5)
            // groups".
            if (children > 0) {
                message += " and all (" + children + ") " + type;
            }
            message += "\n\nAre you sure you want to continue?";

            // Deletion is wrapped in an action handed to the confirm dialog. It runs in a
            // cancellable progress dialog and works on the selection captured above.
            BreezeActionListener deleteAction = e -> BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
                @Override
                public void runAction() throws Exception {
                    ArrayList<BasicEntry> failedList = deleteEntries(getProgressManager(), list);

                    // The selection is cleared first, so the page can then switch to its empty
                    // view if no items remain.
                    getEntryList().setSelectedValue(null);
                    showEmptyPageIfNoItems();

                    if (failedList.size() > 0) {
                        StringBuilder message = new StringBuilder();
                        for (Object obj : failedList) {
                            if (message.length() > 0) {
                                message.append(", ");
                            }
                            message.append(obj.toString());
                        }
                        BreezeOptionDialog.showDialog(EntryMainItemPanel.this, AbstractBreezeDialog.MessageType.ERROR_OPTION, "Cannot delete", "Could not delete item \"" + message + "\"");
                    }
                }
            }, "Deleting...");
            BreezeOptionDialog.showDialog(this, AbstractBreezeDialog.MessageType.CONFIRM_OPTION, title, message.toString(), deleteAction);
        } else {
            // On the custom-panel path, the panel's own delete does the work and deleteEntries is
            // not called.
            BreezeOptionDialog.showDialog(getFrame(), getPageType().getColor(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION, "Confirm delete", "", deleteEntryCustomPanel, null, e -> deleteEntryCustomPanel.delete(this));
        }
    }

    protected ArrayList<BasicEntry> deleteEntries(BreezeProgress pManager, List list) {
        ArrayList<BasicEntry> failedList = new ArrayList<>();
        // The progress range has one step per selected item, and every item advances it, including
        // items that are not BasicEntry.
        pManager.setMaximumAndReset(list.size());
        for (Object object : list) {
            // After an abort, the remaining items are neither deleted nor reported as failed.
            if (pManager.isAborted()) {
                break;
            }
            boolean success = true;
            if (object instanceof BasicEntry entry) {
                // Samples are only removed from the list, without calling delete, so they never
                // appear in failedList. Other entries leave the list only when delete(true)
                // succeeds.
                if (object instanceof Sample) { // only remove from list when deleting samples
                    getEntryList().removeItem(object);
                } else {
                    success = entry.delete(true);
                    if (success) { // only remove if deleted successfully
                        getEntryList().removeItem(object);
                    }
                }

                if (!success) {
                    failedList.add(entry);
                }
            }
            pManager.incStep();
        }
        return failedList;
    }

    /**
     * Returns the first non-null panel in selection order, or null when no item supplies one.
     */
    private DeleteEntryCustomPanel getFirstDependantMessageBeforeDelete(List list) {
        for (Object node : list) {
            DeleteEntryCustomPanel panel = getDependantMessageBeforeDelete(node);
            if (panel != null) {
                return panel;
            }
        }
        return null;
    }

    /**
     * Returns a custom panel to show before deleting the node, or null
     * @param node
     */
    protected DeleteEntryCustomPanel getDependantMessageBeforeDelete(Object node) {
        // Returning null keeps the standard confirmation dialog.
        return null;
    }

    public String getDuplicateIcon() {
        return "material/folder_copy";
    }
}
