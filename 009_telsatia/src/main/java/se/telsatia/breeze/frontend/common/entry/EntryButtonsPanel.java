/*
 * Builds the strip of entry action buttons (add, duplicate, remove, open) shown for an entry list
 * page and runs the duplicate flow. Each button's callback goes back to the owning
 * EntryMainItemPanel, which supplies the selected entry and does the real work. Add, duplicate and
 * open are shown or hidden by the main panel's capability checks, and remove is enabled by the
 * user's delete access right. Duplication checks the selection, opens a confirm dialog with a
 * unique default name, then runs the copy inside a cancellable progress dialog and adds the result
 * to the list.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.ArrayTreeModel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeGradientPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.main.record.RecordGroupPanel;
import se.telsatia.map.common.error.ErrorHandler;

/**
 * Holds two transparent sub-panels laid out side by side on the gradient background: the first
 * holds add, duplicate and remove, the second holds open. Callers can append more buttons to
 * either sub-panel after construction.
 */
public class EntryButtonsPanel extends BreezeGradientPanel {

    /**
     * Right-hand group placed in grid column 2; starts with only the open button and is extended
     * through addLeft2Button.
     */
    private final JPanel leftButton2Panel = new JPanel(new GridBagLayout());
    /**
     * Left group placed in grid column 1 with weightx 1, so it takes the spare width and pushes
     * the right group to the edge.
     */
    private final JPanel leftButtonPanel = new JPanel(new GridBagLayout());
    private final BreezeButton removeButton;
    private final EntryMainItemPanel mainPanel;
    private final BreezeButton addButton;

    /**
     * Visibility of each button is taken from the main panel once, at construction; later changes
     * on the main panel are not picked up here.
     */
    public EntryButtonsPanel(EntryMainItemPanel mainPanel) {
        this.mainPanel = mainPanel;
        leftButtonPanel.setOpaque(false);
        BreezeTheme theme = BreezeTheme.getInstance();
        setBackground(theme.getPanelGradientBackground1());
        setForeground(theme.getPanelGradientBackground2());

        int space = EntryMainHelper.DEFAULT_SPACE;
        addButton = EntryMainHelper.createButton("addEntry", "Add",
                "material/create_new_folder", mainPanel::createLocal);
        // Hidden rather than disabled when the main panel cannot add entries, so the slot
        // collapses in the layout.
        addButton.setVisible(mainPanel.canAddEntry());
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        // weightx and weighty apply only to this first cell, so spare space in the row goes here.
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.insets = new Insets(0, space, 0, 0);
        leftButtonPanel.add(addButton, gridBagConstraints);

        BreezeButton duplicateButton = EntryMainHelper.createButton("duplicateEntry", "Duplicate",
                mainPanel.getDuplicateIcon(),
                () -> duplicateEntryClicked(mainPanel.getSelectedEntry()));
        duplicateButton.setVisible(mainPanel.canDuplicateEntry());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, space, 0, 0);
        leftButtonPanel.add(duplicateButton, gridBagConstraints);

        removeButton = EntryMainHelper.createButton("removeEntry", "Remove",
                "material/delete",
                () -> mainPanel.entryDeleteClicked(mainPanel.getSelectedEntry()));
        // Access is checked only here; setRemovedEnabled can later override this state.
        removeButton.setEnabled(BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.CanDelete));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.insets = new Insets(0, space, 0, 0);
        leftButtonPanel.add(removeButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.gridx = 1;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(20, 0, 20, 0);
        add(leftButtonPanel, gridBagConstraints);

        leftButton2Panel.setOpaque(false);
        BreezeButton openButton = EntryMainHelper.createButton("openEntry", "Open",
                "material/folder_open",
                () -> mainPanel.openButtonClicked(mainPanel.getSelectedEntry()));
        openButton.setVisible(mainPanel.canOpenEntry());
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.insets = new Insets(0, 20, 0, 0);
        leftButton2Panel.add(openButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.insets = new Insets(20, 0, 20, 20);
        add(leftButton2Panel, gridBagConstraints);

        // Hides the whole strip when no button in either group is visible. Buttons added later
        // through addLeftButton or addLeft2Button do not re-run this check.
        setVisible(EntryMainHelper.hasVisibleComponents(leftButtonPanel)
                || EntryMainHelper.hasVisibleComponents(leftButton2Panel));
    }

    public void addLeft2Button(JComponent component) {
        EntryMainHelper.addComponent(leftButton2Panel, component);
    }

    public void addLeftButton(JComponent component) {
        EntryMainHelper.addComponent(leftButtonPanel, component);
    }

    /**
     * Refuses a missing selection or the tree's root node with NoEntrySelectedException, which
     * carries the entry name. A Workflow selected on a RecordGroupPanel raises an information
     * message instead. Other non-Entry selections are ignored without any message.
     */
    public void duplicateEntryClicked(Object selected) {
        String entryName = mainPanel.getEntryName();
        if (selected != null && !(selected instanceof ArrayTreeModel.RootList)) {
            // This check runs before the Entry check so that a workflow selection on a record
            // group panel is refused before any duplicate dialog can open.
            if (mainPanel instanceof RecordGroupPanel  && selected instanceof Workflow) {
                throw new ErrorHandler.InformationMessageException(
                        "To duplicate study, please go to main screen, right click and choose duplicate");
            }
            if (selected instanceof Entry) {
                duplicateEntry(mainPanel, (Entry) selected, entryName);
            }
        } else {
            throw new EntryMainPanel.NoEntrySelectedException(entryName);
        }
    }
    /**
     * Static so callers can start the duplicate flow for any EntryMainItemPanel without going
     * through this button strip.
     */
    public static void duplicateEntry(EntryMainItemPanel mainPanel, Entry object,
                                      String entryName) {
        BreezeFrame frame = mainPanel.getFrame();
        BreezeOptionDialog.showDialog(frame,
                AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
                        .setColor(mainPanel.getPageType().getColor())
                        .setTitle("Duplicate " + entryName)
                        .setCustomPanel(new DuplicateEntryCustomPanel(entryName,
                                EntryMainHelper.getUniqueName(object.getName(),
                                        mainPanel.getEntryList().getList()),
                                object))
                        .setActionListener(e -> {
                            // The dialog's custom panel is the DuplicateEntryCustomPanel built
                            // above; its values are read when the action fires, so they reflect
                            // what the user typed or checked.
                            DuplicateEntryCustomPanel panel
                                    = (DuplicateEntryCustomPanel) e.getBreezeCustomPanel();
                            BreezeProgressDialog.startProgressWithCancel(frame,
                                    new ProgressAction() {
                                        @Override
                                        public void runAction() throws Exception {
                                            // Runs the duplication with the progress dialog's
                                            // manager, the chosen name and the copy-data and
                                            // copy-analysis flags. The returned entry is then
                                            // inserted into the list.
                                            mainPanel.addEntry(mainPanel.duplicateEntry(
                                                    getProgressManager(),
                                                    object, panel.getResult().toString(),
                                                    panel.copyData(), panel.copyAnalysis()));
                                            // Switches the main panel back to its first tab once
                                            // the copy has been added.
                                            mainPanel.showFirstTab();
                                        }
                                    }, "Duplicating");
                        }));
    }

    /**
     * Overrides the access-based enabled state set in the constructor.
     */
    public void setRemovedEnabled(boolean b) {
        removeButton.setEnabled(b);
    }

    public BreezeButton getAddButton() {
        return addButton;
    }
}
