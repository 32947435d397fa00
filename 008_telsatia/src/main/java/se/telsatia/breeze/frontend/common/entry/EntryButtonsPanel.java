/*
 * Builds the button bar for an entry list page. A left group holds Add, Duplicate and Delete, and
 * a right group holds Open, each shown or enabled according to the main panel's capabilities and
 * the user's rights. The bar hides itself when neither group has a visible component. Duplicate
 * opens a confirm dialog with a DuplicateEntryCustomPanel, prefilled with a name that is unique in
 * the current list. The copy then runs in a cancellable progress dialog, after which the new entry
 * is added and the first tab is shown.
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

public class EntryButtonsPanel extends BreezeGradientPanel {
	private final JPanel leftButton2Panel = new JPanel(new GridBagLayout());
	private final JPanel leftButtonPanel = new JPanel(new GridBagLayout());
	private final BreezeButton removeButton;
	private final EntryMainItemPanel mainPanel;
	private final BreezeButton addButton;

	public EntryButtonsPanel(EntryMainItemPanel mainPanel) {
		this.mainPanel = mainPanel;
		leftButtonPanel.setOpaque(false);
		BreezeTheme theme = BreezeTheme.getInstance();
		setBackground(theme.getPanelGradientBackground1());
		setForeground(theme.getPanelGradientBackground2());
		int space = EntryMainHelper.DEFAULT_SPACE;
		addButton = EntryMainHelper.createButton("addEntry", "Add", "material/create_new_folder", mainPanel::createLocal);
		addButton.setVisible(mainPanel.canAddEntry());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		// Only the Add cell gets weight, so extra width in the left group goes to it.
		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.insets = new Insets(0, space, 0, 0);
		leftButtonPanel.add(addButton, gbc);
		BreezeButton duplicateButton = EntryMainHelper.createButton("duplicateEntry", "Duplicate", mainPanel.getDuplicateIcon(), () -> duplicateEntryClicked(mainPanel.getSelectedEntry()));
		duplicateButton.setVisible(mainPanel.canDuplicateEntry());
		GridBagConstraints gbc2 = new GridBagConstraints();
		gbc2.gridx = 1;
		gbc2.anchor = GridBagConstraints.WEST;
		gbc2.insets = new Insets(0, space, 0, 0);
		leftButtonPanel.add(duplicateButton, gbc2);
		removeButton = EntryMainHelper.createButton("removeEntry", "Delete", "material/delete", () -> mainPanel.entryDeleteClicked(mainPanel.getSelectedEntry()));
		// Delete is enabled only with CanDelete access; setRemovedEnabled can change that later.
		removeButton.setEnabled(BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.CanDelete));
		GridBagConstraints gbc3 = new GridBagConstraints();
		gbc3.gridx = 2;
		gbc3.insets = new Insets(0, space, 0, 0);
		leftButtonPanel.add(removeButton, gbc3);
		gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.gridx = 1;
		gbc.weightx = 1;
		gbc.insets = new Insets(20, 0, 20, 0);
		add(leftButtonPanel, gbc);

		leftButton2Panel.setOpaque(false);
		BreezeButton openButton = EntryMainHelper.createButton("openEntry", "Open", "material/folder_open", () -> mainPanel.openButtonClicked(mainPanel.getSelectedEntry()));
		openButton.setVisible(mainPanel.canOpenEntry());
		gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.insets = new Insets(0, 20, 0, 0);
		leftButton2Panel.add(openButton, gbc);
		gbc = new GridBagConstraints();
		gbc.gridx = 2;
		gbc.insets = new Insets(20, 0, 20, 20);
		add(leftButton2Panel, gbc);
		// Evaluated once, from the buttons present at construction time.
		setVisible(EntryMainHelper.hasVisibleComponents(leftButtonPanel) || EntryMainHelper.hasVisibleComponents(leftButton2Panel));
	}

	public void addLeft2Button(JComponent button) {
		EntryMainHelper.addComponent(leftButton2Panel, button);
	}

	public void addLeftButton(JComponent button) {
		EntryMainHelper.addComponent(leftButtonPanel, button);
	}

	/**
	 * No selection, or the tree's root list, throws NoEntrySelectedException. A Workflow selected
	 * in a RecordGroupPanel throws an information message pointing to the main screen. Any other
	 * non-Entry object is ignored.
	 */
	public void duplicateEntryClicked(Object selectedObject) {
		String entryName = mainPanel.getEntryName();
		if (selectedObject == null || selectedObject instanceof ArrayTreeModel.RootList) {
			throw new EntryMainPanel.NoEntrySelectedException(entryName);
		}
		if (mainPanel instanceof RecordGroupPanel && selectedObject instanceof Workflow) {
			throw new ErrorHandler.InformationMessageException("To duplicate study, please go to main screen, right click and choose duplicate");
		} else if (selectedObject instanceof Entry) {
			Entry entry = (Entry) selectedObject;
			duplicateEntry(mainPanel, entry, entryName);
		}
	}

	/**
	 * Static, so it can be called without a button bar. The suggested name comes from
	 * getUniqueName on the entry name and the current list. The listener reads the chosen name and
	 * the copy-data and copy-analysis options from the custom panel.
	 */
	public static void duplicateEntry(EntryMainItemPanel mainPanel, Entry entry, String entryName) {
		BreezeFrame frame = mainPanel.getFrame();
		BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setColor(mainPanel.getPageType().getColor()).setIcon(null).setTitle(
						"Duplicate " + entryName)
				.setCustomPanel(new DuplicateEntryCustomPanel(entryName, EntryMainHelper.getUniqueName(entry.getName(), mainPanel
						.getEntryList().getList()), entry))
				.setActionListener(e -> {
					DuplicateEntryCustomPanel customPanel = (DuplicateEntryCustomPanel) e.getBreezeCustomPanel();
					BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {

						@Override
						public void runAction() throws Exception {
							// The progress manager is passed to the main panel's duplicate, and
							// the new name is the custom panel's result as a string.
							Entry newEntry = mainPanel.duplicateEntry(getProgressManager(), entry, customPanel
									.getResult().toString(),
									customPanel.copyData(), customPanel.copyAnalysis());
							// The list and tab are updated only after the copy returns, so an
							// exception skips both.
							mainPanel.addEntry(newEntry);
							mainPanel.showFirstTab();
						}
					}, "Duplicating");
				}));
	}

	public void setRemovedEnabled(boolean enable) {
		this.removeButton.setEnabled(enable);
	}

	public BreezeButton getAddButton() {
		return addButton;
	}
}
