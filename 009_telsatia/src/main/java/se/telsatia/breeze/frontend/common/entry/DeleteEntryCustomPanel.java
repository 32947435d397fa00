/*
 * Shows a confirmation panel for deleting a workflow or an analysis. It lists the entries that
 * depend on it, and keeps OK disabled until the force-delete box is checked. Callers feed each
 * group of dependants through add. delete then acts on them. For a workflow, it deletes each
 * dependant and drops it from the master cache. For an analysis, it strips every reference to it
 * from each dependant workflow's function tree and saves that workflow. In both cases it then
 * deletes the entry itself and removes it from the main panel's list.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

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

/**
 * This panel creates a view for deletion confirmation purposes.
 */
public class DeleteEntryCustomPanel extends AbstractBreezeCustomPanel {

	/**
	 * Keeps one collection passed to add, so delete can walk it later.
	 */
	private final static class DependantList {

		private final Collection<? extends BasicEntry> dependantList;

		public DependantList(Collection<? extends BasicEntry> depandantList, BreezeType type) {
			this.dependantList = depandantList;
		}
	}

	private final Entry workflowOrAnalyse;
	/**
	 * Collects the text shown in middleArea across all add calls.
	 */
	private final StringBuffer sb = new StringBuffer();
	private final List<DependantList> lists = new ArrayList<DependantList>();
	private final TextArea middleArea = new TextArea("");
	private final BreezeCheckBox forceDelete = new BreezeCheckBox("Force delete", false);

	private BreezeButton okButton;

	public DeleteEntryCustomPanel(Entry workflowOrAnalyse, String topMessage, String forceDeleteMessage) {
		this.workflowOrAnalyse = workflowOrAnalyse;
		setLayout(new GridBagLayout());
		setOpaque(false);

		TextArea top = new TextArea(topMessage, "topText");
		top.setRows(2);
		add(top, GridBagHelper.create(getComponentCount(), new Insets(12, 12, 0, 12)));

		BreezeScrollPane middle = new BreezeScrollPane(middleArea);
		middle.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		middle.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		add(middle, GridBagHelper.create(0, getComponentCount(), 1, 1, GridBagConstraints.BOTH, new Insets(12, 12, 0, 12)));

		forceDelete.setName("cofirmDelete");
		forceDelete.setText(forceDeleteMessage);
		forceDelete.setFont(new Font("Tahoma", Font.PLAIN, 16));
		// This relies on customButton having stored okButton before the box is toggled.
		forceDelete.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				okButton.setEnabled(forceDelete.isSelected());
			}
		});
		add(forceDelete, GridBagHelper.create(getComponentCount(), new Insets(12, 12, 0, 12)));
	}

	@Override
	public void customButton(BreezeButton aDeleteButton, BreezeButton aOKButton, BreezeButton aBreezeButton2) {
		// Stores the OK button and disables it, so confirming needs the force-delete box to be
		// checked first.
		okButton = aOKButton;
		okButton.setEnabled(false);
	}

	@Override
	public Object getResult() {
		return null;
	}

	public void add(Collection<? extends BasicEntry> collection, BreezeType type) {
		// Empty collections are skipped. Groups are separated by a blank line. For example, adding
		// [a, b] and then [c] gives "T: a\nT: b\n\nU: c": the second call adds one newline before
		// the group and another before c. The caret is reset to show the top of the text.
		if (collection.size() > 0) {
			if (sb.length() > 0)
				sb.append("\n");
			for (BasicEntry object : collection) {
				if (sb.length() > 0)
					sb.append("\n");
				sb.append(type.getDesc() + ": " + object.toString());
			}
			middleArea.setText(sb.toString());
			middleArea.setCaretPosition(0);
			lists.add(new DependantList(collection, type));
		}
	}

	public boolean isForceDelete() {
		return forceDelete.isSelected();
	}

	public void delete(final EntryMainPanel mainPanel) {

		if (workflowOrAnalyse instanceof Workflow) {
			BreezeMasterCache mcache = BreezeMasterCache.getInstance();
			for (final DependantList dl : lists) // Delete all dependant entries
				for (BasicEntry ee : dl.dependantList) {
					Entry entry = (Entry) ee;
					entry.delete(true);
					removeFromBreezeMasterCache(mcache, ee);
				}
		} else if (workflowOrAnalyse instanceof Analyse) {
			final Analyse analyse = (Analyse) workflowOrAnalyse;
			for (final DependantList dl : lists) { // Remove all references in all workflows
				// Here every dependant must be a Workflow, because each one is cast to Workflow.
				for (BasicEntry ee : dl.dependantList) {
					Workflow workflow = (Workflow) ee;
					removeAnalyse(workflow.getRoot(), analyse);
					workflow.save();
				}
			}
		}
		// The entry itself is deleted last, after its dependants are handled.
		workflowOrAnalyse.delete(true);
		mainPanel.getEntryList().removeItem(workflowOrAnalyse);
		mainPanel.showFirstTab();
	}

	private void removeFromBreezeMasterCache(BasicMasterCache.MasterCacheInterface mcache, BasicEntry ee) {

		// Only Analyse and Workflow entries are removed from the cache; other kinds are left
		// there.
		if (ee instanceof Analyse)
			mcache.getAnalyseList().remove(ee);
		else if (ee instanceof Workflow)
			mcache.getWorkflowList().remove(ee);
	}

	/**
	 * Recursively remove all nodes referring to the Analyse to be deleted.
	 *
	 * @param node
	 * @param aIdToRemove
	 * @return true if the given node refers to the Analyse
	 */
	private boolean removeAnalyse(FunctionTreeNode node, Analyse aIdToRemove) {

		// Goes bottom-up: children are handled before their parent and removed through the
		// iterator while iterating. delete ignores the result for the root, so a root node is
		// never removed.
		for (Iterator<FunctionTreeNode> i = node.getChildList().iterator(); i.hasNext();) {
			FunctionTreeNode child = i.next();
			if (removeAnalyse(child, aIdToRemove) == true)
				i.remove();
		}

		// Yes mark for removal
		if (aIdToRemove.getUid().equals(node.getAnalyseUid())) {
			return true;
		}
		return false;
	}

	/**
	 * A read-only area showing text in this panel.
	 */
	public static class TextArea extends BreezeTextArea {

		/**
		 * Create a read-only area.
		 *
		 * @param name The name of this area
		 * @param text The content of this area
		 */
		public TextArea(String text, String name) {
			this(text);
			setName(name);
		}

		/**
		 * Create a read-only area.
		 *
		 * @param text The content of this area
		 */
		public TextArea(String text) {
			// Each area is read-only, starts at 20 columns and 1 row, and uses the dialog
			// background; the top message overrides this to 2 rows.
			super(text, true);
			setEditable(false);
			setColumns(20);
			setRows(1);
			setFont(new Font("Tahoma", Font.PLAIN, 18));
			setBorder(BorderFactory.createEmptyBorder());
			setTextBackground(BreezeTheme.getInstance().getDialogBackground());
		}

	}

}
