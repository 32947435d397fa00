/*
 * Dialog body for confirming the deletion of a workflow or analyse. It shows a message, a
 * read-only list of dependant entries, and a force checkbox that must be ticked before OK is
 * enabled. Callers pass dependant collections to add by type. Each collection becomes "type:
 * entry" lines and is kept for delete. delete handles the dependants first: for a workflow it
 * deletes them, and for an analyse it cuts the analyse out of each dependant workflow's tree and
 * saves that workflow. It then deletes the entry itself and updates the main panel's list.
 * customButton supplies the OK button that the checkbox listener toggles.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ScrollPaneConstants;

import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.common.entry.BasicMasterCache;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTextArea;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;

public class DeleteEntryCustomPanel extends AbstractBreezeCustomPanel {
	private final Entry workflowOrAnalyse;

	/**
	 * Accumulates the text across every add call, so each call redisplays all groups added so far.
	 */
	private final StringBuffer sb = new StringBuffer();

	/**
	 * Keeps each non-empty collection for delete.
	 */
	private final List<DependantList> lists = new ArrayList<DependantList>();

	private final TextArea middleArea = new TextArea("");

	private final BreezeCheckBox forceDelete = new BreezeCheckBox("Force delete", false);

	private BreezeButton okButton;

	public DeleteEntryCustomPanel(Entry workflowOrAnalyse, String topText, String forceText) {
		this.workflowOrAnalyse = workflowOrAnalyse;
		setLayout(new GridBagLayout());
		setOpaque(false);
		TextArea topTextArea = new TextArea(topText, "topText");
		topTextArea.setRows(2);
		add(topTextArea, GridBagHelper.create(getComponentCount(), new Insets(12, 12, 0, 12)));
		BreezeScrollPane scrollPane = new BreezeScrollPane(middleArea);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		add(scrollPane, GridBagHelper.create(0, getComponentCount(), 1, 1, GridBagConstraints.BOTH, new Insets(12, 12,
				0, 12)));
		forceDelete.setName("cofirmDelete");
		forceDelete.setText(forceText);
		forceDelete.setFont(new Font("Tahoma", Font.PLAIN, 16));
		forceDelete.addItemListener(e -> {
			// okButton is set only in customButton, so this listener relies on that having run
			// before the box is ticked.
			okButton.setEnabled(forceDelete.isSelected());
		});
		add(forceDelete, GridBagHelper.create(getComponentCount(), new Insets(12, 12, 0, 12)));

	}

	public void add(Collection<? extends BasicEntry> dependantList, BreezeType breezeType) {
		// An empty collection adds no text and no list. Groups are separated by a blank line:
		// adding W1 and W2, then A1, gives "T: W1\nT: W2\n\nU: A1", where T and U stand for the
		// type descriptions.
		if (dependantList.size() > 0) {
			if (sb.length() > 0) {
				sb.append("\n");
			}
			for (BasicEntry dependantEntry : dependantList) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				String desc = breezeType.getDesc() + ": " + dependantEntry.toString();
				sb.append(desc);
			}
			middleArea.setText(sb.toString());
			// Keeps the view scrolled to the top after each update.
			middleArea.setCaretPosition(0);
			lists.add(new DependantList(dependantList, breezeType));
		}
	}

	@Override
	public Object getResult() {
		return null;
	}

	public boolean isForceDelete() {
		return forceDelete.isSelected();
	}

	/**
	 * Delete entry from cache and disk
	 */
	public void delete(EntryMainPanel mainPanel, boolean save) {
		// For a workflow, each dependant is cast to Entry, deleted with the given save flag, and
		// dropped from the master cache's analyse or workflow list.
		if (workflowOrAnalyse instanceof Workflow) {
			BasicMasterCache.MasterCacheInterface masterCache = BreezeMasterCache.getInstance();
			// Delete all dependant entries
			for (DependantList dl : lists) {
				for (BasicEntry entry : dl.dependantList) {
					Entry childEntry = (Entry) entry;
					childEntry.delete(save);
					removeFromBreezeMasterCache(masterCache, entry);
				}
			}
		} else if (workflowOrAnalyse instanceof Analyse) {
			// For an analyse, each dependant must be a Workflow, which is pruned and saved.
			Analyse analyse = (Analyse) workflowOrAnalyse;
			// Remove this analyse from each workflow
			for (DependantList dl : lists) {
				for (BasicEntry entry : dl.dependantList) {
					Workflow workflow = (Workflow) entry;
					removeAnalyse(workflow.getRoot(), analyse);
					workflow.save();
				}
			}
		}
		// The entry itself is always deleted with true, whatever save was passed.
		workflowOrAnalyse.delete(true);
		mainPanel.getEntryList().removeItem(workflowOrAnalyse);
		mainPanel.showFirstTab();
	}

	private void removeFromBreezeMasterCache(BasicMasterCache.MasterCacheInterface masterCache, BasicEntry entry) {
		if (entry instanceof Analyse) {
			masterCache.getAnalyseList().remove(entry);
		} else if (entry instanceof Workflow) {
			masterCache.getWorkflowList().remove(entry);
		}
	}

	// Remove Analyse from Tree
	private boolean removeAnalyse(FunctionTreeNode node, Analyse analyse) {
		Iterator<FunctionTreeNode> iter = node.getChildList().iterator();
		while (iter.hasNext()) {
			if (removeAnalyse(iter.next(), analyse)) {
				iter.remove();
			}
		}
		return analyse.getUid().equals(node.getAnalyseUid());
	}

	private static class DependantList {
		private final Collection<? extends BasicEntry> dependantList;

		public DependantList(Collection<? extends BasicEntry> dependantList, BreezeType breezeType) {
			this.dependantList = dependantList;
		}
	}

	/**
	 * Read-only, borderless text on the dialog background, used for both the message and the
	 * dependants list.
	 */
	public static class TextArea extends BreezeTextArea {

		public TextArea(String text, String name) {
			this(text);
			setName(name);
		}

		public TextArea(String text) {
			super(text, true);
			setEditable(false);
			setColumns(20);
			setRows(1);
			setFont(new Font("Tahoma", Font.PLAIN, 18));
			setBorder(BorderFactory.createEmptyBorder());
			setTextBackground(BreezeTheme.getInstance().getDialogBackground());
		}
	}

	@Override
	public void customButton(BreezeButton customButton, BreezeButton okButton, BreezeButton cancelButton) {
		// Keeps the dialog's OK button and disables it, so deleting needs the force checkbox
		// ticked first.
		this.okButton = okButton;
		okButton.setEnabled(false);
	}
}
