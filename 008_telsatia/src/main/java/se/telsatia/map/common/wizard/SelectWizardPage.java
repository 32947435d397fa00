/*
 * Builds the wizard page where the user picks a wizard type: the types offered for a data tree are
 * placed in a JTree grouped by slash-separated paths, next to a description pane and an optional
 * example image. newData fills the tree through wizard.addExtern and preselects the remembered or
 * first entry. Every selection change runs getSelectedWizards and passes the result to
 * setCurWizard, which refills curWizardList, rewrites the description, repaints the example and
 * calls wizard.pageChanged. The constructor runs jbInit before newData so the selection listener
 * already exists when the first entry is selected.
 */
package se.telsatia.map.common.wizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.ViewportWithBackground;
import se.telsatia.map.common.swing.tree.WideMouseListener;
import se.telsatia.map.common.swing.tree.WideNodeRenderer;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.components.tree.AbstractComponentNode;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.ScriptManager;

public class SelectWizardPage extends WizardPageClass {
	private class ExamplePanel extends JPanel {
		public ExamplePanel() {
			setBorder(null);
		}

		/**
		 * paint
		 * @param g Graphics
		 */
		public void paint(Graphics g) {
			// Draws the first current wizard's image centred, and nothing when there is no current
			// wizard or no image. A 100x50 icon in a 300x200 panel lands at (100, 75).
			super.paint(g);
			double w = getWidth();
			double h = getHeight();
			AbstractWizardInfo wizardInfo = getWizardInfo();
			if (wizardInfo == null || wizardInfo.getWizardImage() == null) {
				return;
			}
			ImageIcon icon = wizardInfo.getWizardImage();
			int dy = icon.getIconHeight();
			icon.paintIcon(this, g, (int)((w - icon.getIconWidth()) / 2),
				(int)((h - dy) / 2));
		}
	}

	/**
	 * Read from the look and feel once, when the class loads.
	 */
	private final static Font typeFont = (Font)UIManager.get("List.font");

	/**
	 * Returns the first child whose display text equals the name, or null, which newData takes as
	 * the cue to create that group.
	 */
	private static DefaultMutableTreeNode getChildByName(DefaultMutableTreeNode node,
		String name) {
		int nr = node.getChildCount();
		for (int x = 0; x < nr; x++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(x);
			if (child.toString().equals(name)) {
				return child;
			}
		}
		return null;
	}

	private final JTree wizardTree = new JTree();
	private DefaultTreeModel treeModel = null;
	private ExamplePanel examplePanel = null;

	private final Vector<AbstractWizardInfo> wizardVector = new Vector<>();
	private final ArrayList<AbstractWizardInfo> curWizardList = new ArrayList<>();
	private final JScrollPane textScrollPane = new JScrollPane();
	private final JTextPane textInfo = new JTextPane();
	/**
	 * The data tree the list was last built for; newData compares against it to skip rebuilding.
	 */
	private DataTreeInterface currentData = null;
	private final JScrollPane wizardTreeScrollPane = new JScrollPane();

	public SelectWizardPage(AbstractWizard wizard, DataTreeInterface dataTree,
		boolean exampleNeeded) {
		super(new BorderLayout(), wizard);
		if (exampleNeeded) {
			examplePanel = new ExamplePanel();
		}
		try {
			jbInit();
			newData(dataTree);
			wizardTree.setOpaque(false);
			wizardTree.setFont(typeFont);
			wizardTree.setFocusable(false);
			wizardTree.setCellRenderer(new WideNodeRenderer());
			wizardTree.setShowsRootHandles(false);
			wizardTree.setRootVisible(false);
			wizardTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			wizardTree.addMouseListener(new WideMouseListener());
		}
		catch (Exception e) {
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}
	}

	/**
	 * With discontiguous selection several wizards or groups can be chosen at once, and
	 * getSelectedWizards gathers them all.
	 */
	public void allowMultiSelection(boolean b) {
		if (b) {
			wizardTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		}
		else {
			wizardTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		}

	}

	/**
	 * Steps to the previous or next leaf in depth-first order, crossing group boundaries. At the
	 * first or last leaf, or with nothing selected, the selection stays as it is.
	 */
	public void arrowKeyPressed(boolean left) {
		TreePath sel = wizardTree.getSelectionPath();
		if (sel != null) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)sel.getLastPathComponent();
			DefaultMutableTreeNode newNode;
			if (left) {
				newNode = node.getPreviousLeaf();
			}
			else {
				newNode = node.getNextLeaf();
			}
			if (newNode != null) {
				sel = new TreePath(newNode.getPath());
				wizardTree.setSelectionPath(sel);
			}
		}
	}

	/**
	 * Returns the live list itself, so later selections change what the caller holds.
	 */
	public ArrayList<AbstractWizardInfo> getAllWizardInfo() {
		return curWizardList;
	}

	/**
	 * getSelectedWizards
	 * @return ArrayList
	 */
	public ArrayList getSelectedWizards() {
		// Each selected node contributes itself and every wizard beneath it, so picking a group
		// chooses all its wizards. A wizard reached twice is listed once, and no selection gives
		// an empty list.
		TreePath[] paths = this.wizardTree.getSelectionPaths();
		ArrayList wizards = new ArrayList();
		if (paths == null) {
			return wizards;
		}
		for (TreePath curPath : paths) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode)curPath.getLastPathComponent();
			addWizardRecursive(node, wizards);
		}

		return wizards;
	}

	public AbstractWizardInfo getWizardInfo() {
		if (curWizardList.size() > 0) {
			return curWizardList.get(0);
		}
		return null;
	}

	/**
	 * Returns true only when at least one wizard was placed in the tree.
	 */
	public final boolean newData(DataTreeInterface newTree) {
		if (newTree != null && currentData == newTree) {
			// Same data as before, keep the current wizard list
			return getWizardInfo() != null;
		}
		currentData = newTree;
		wizardVector.clear();
		// The vector is emptied and refilled by the wizard for the new tree, and the old tree
		// model is then replaced entirely.
		wizard.addExtern(wizardVector, newTree);

		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		treeModel = new DefaultTreeModel(root);
		wizardTree.setModel(treeModel);

		String lastSelection = ScriptManager.getLastScriptName(wizard.getProjectGUI(), newTree,
			wizard.getDescription());

		DefaultMutableTreeNode selNode = null;
		ImageIcon icon = AbstractPaint.createIcon(wizard.getPaintType());
		for (AbstractWizardInfo info : wizardVector) {
			AbstractComponentNode newNode = new AbstractComponentNode(info,
				wizard.getPaintType());
			newNode.setIcon(icon);
			String name = EvinceScriptCommands.removeSpace(info.toString());
			// The first wizard is chosen unless a later one's space-stripped name equals the
			// remembered name. With entries A, B, C and remembered "B", A is taken first and then
			// replaced by B; if several match, the last match wins.
			if (selNode == null || name.equals(lastSelection)) {
				selNode = newNode;
			}
			String groupName = info.getPath();
			if (groupName == null) {
				root.add(newNode);
				continue;
			}
			DefaultMutableTreeNode newParent = root;
			// A path such as "Maps/Roads" reuses or creates the group Maps under the root and
			// Roads under it, then adds the wizard under Roads. Empty segments from doubled
			// slashes are skipped by the tokenizer.
			StringTokenizer tokens = new StringTokenizer(groupName, "/");
			while (tokens.hasMoreTokens()) {
				String cur = tokens.nextToken();
				DefaultMutableTreeNode child = getChildByName(newParent, cur);
				if (child == null) {
					child = new AbstractComponentNode(cur, wizard.getPaintType());
					newParent.add(child);
				}
				newParent = child;
			}
			newParent.add(newNode);
		}
		if (selNode != null) {
			// Only the root's direct groups are expanded here. Setting the selection afterwards
			// fires the selection listener, which makes the chosen wizard current.
			for (int i = 0; i < root.getChildCount(); i++) {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode)root.getChildAt(i);
				wizardTree.expandPath(new TreePath(node.getPath()));
			}
			wizardTree.setSelectionPath(new TreePath(selNode.getPath()));
		}
		wizardTreeScrollPane.getHorizontalScrollBar().setValue(0);
		return selNode != null;
	}

	public void setCurWizard(Object[] curObjects) {
		curWizardList.clear();
		for (Object curObject : curObjects) {
			AbstractWizardInfo wizardInfo = (AbstractWizardInfo)curObject;
			curWizardList.add(wizardInfo);
		}
		if (examplePanel != null) {
			examplePanel.repaint();
		}
		// When exactly one wizard is given, its node is selected. If the selection was a group
		// holding a single wizard, this moves it to that wizard's leaf and the listener runs once
		// more with the same wizard. Reselecting the already selected path fires no further event,
		// so it stops there.
		if (curObjects.length == 1) {
			setSelectedNode((DefaultMutableTreeNode)treeModel.getRoot(), curObjects[0]);
		}
		if (curWizardList.size() == 1) {
			textInfo.setText(((curWizardList.get(0))).getWizardInfo());
		}
		else {
			// Zero or several wizards give a summary; with A and B selected the text is "Multiple
			// choices: (2 selected)", a blank line, then A and B on separate lines.
			StringBuilder str = new StringBuilder();
			str.append("Multiple choices: (");
			str.append(curWizardList.size());
			str.append(" selected)\n");
			for (AbstractWizardInfo i : curWizardList) {
				str.append("\n");
				str.append(i.toString());
			}
			textInfo.setText(str.toString());
		}
		textInfo.setCaretPosition(0);
		wizard.pageChanged(wizard.getSelectWizardPageNr());
		textScrollPane.getVerticalScrollBar().setValue(0);
	}

	public AbstractWizardInfo setCurWizardFromName(AbstractWizardInfo wizard) {
		return setCurWizardFromName(wizard.toString());
	}

	/**
	 * Matches the exact display text, without the space stripping newData uses, and takes the
	 * first match. It returns null and changes nothing if no entry matches.
	 */
	public AbstractWizardInfo setCurWizardFromName(String name) {
		for (int i = 0; i < wizardVector.size(); i++) {
			AbstractWizardInfo info = wizardVector.elementAt(i);
			if ((info.toString()).equals(name)) {
				setCurWizard(new Object[] { info });
				return info;
			}
		}
		return null;
	}

	protected String getPageHeading() {
		return "Select " + wizard.getDescription() + " Type:";
	}

	/**
	 * Group nodes hold their name string, so only nodes whose user object is a wizard info are
	 * collected.
	 */
	private void addWizardRecursive(DefaultMutableTreeNode node, ArrayList<AbstractWizardInfo> result) {
		if (node instanceof AbstractComponentNode) {
			AbstractComponentNode wNode = (AbstractComponentNode)node;
			Object obj = wNode.getUserObject();
			if (obj instanceof AbstractWizardInfo && !result.contains(obj)) {
				result.add((AbstractWizardInfo)obj);
			}
		}
		int nChildren = node.getChildCount();
		for (int i = 0; i < nChildren; i++) {
			DefaultMutableTreeNode child = (DefaultMutableTreeNode)node.getChildAt(i);
			addWizardRecursive(child, result);
		}
	}

	private void jbInit() throws Exception {
		JPanel topPanel = new JPanel(new GridBagLayout());
		// Create a viewport with a white to light gray gradient.
		Dimension gradientDimension = new Dimension(200, 300);
		// Both colours have alpha 200, fading from white at the top-left to light gray at 200x300.
		GradientPaint paint = new GradientPaint(0, 0, new Color(255, 255, 255
			, 200), gradientDimension.width, gradientDimension.height, new Color(
			200, 200, 200, 200));
		wizardTreeScrollPane.setViewport(new ViewportWithBackground(paint,
			gradientDimension));
		wizardTreeScrollPane.setMaximumSize(wizardTreeScrollPane.getPreferredSize());
		wizardTreeScrollPane.setMinimumSize(wizardTreeScrollPane.getPreferredSize());
		// Runs on every selection change, including those made by newData, arrowKeyPressed and
		// setSelectedNode.
		wizardTree.addTreeSelectionListener(e -> setCurWizard(getSelectedWizards().toArray()));
		wizardTree.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() > 1) {
					TreePath selectionPath = wizardTree.getSelectionPath();
					if (selectionPath == null) {
						return;
					}
					AbstractComponentNode node = (AbstractComponentNode)selectionPath.getLastPathComponent();
					// Only a double click on a wizard entry, not on a group, confirms the page.
					if (node != null && node.getUserObject() instanceof AbstractWizardInfo) {
						// Consider as OK.
						wizard.handleDoubleClick(true);
					}
				}
			}
		});
		JLabel labelSelect = new JLabel(getPageHeading());
		labelSelect.setFont(typeFont);
		textScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		textScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		textInfo.setEditable(false);
		textInfo.setText("No " + wizard.getDescription() + " available!");
		textInfo.setBackground(getBackground());
		textScrollPane.setPreferredSize(new Dimension(260, 90));
		labelSelect.setFont(new java.awt.Font("Dialog", Font.BOLD, 12));
		topPanel.add(labelSelect, new GridBagConstraints(0, 0, 1, 1, 0, 0
			, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
				12, 12, 0, 0), 0, 0));
		Insets inset = wizardTreeScrollPane.getInsets();
		topPanel.add(wizardTreeScrollPane, new GridBagConstraints(0, 1, 1, 4, 0.0, 1
			, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6
				, 12, 11, 0), 0, 0));

		textScrollPane.setBorder(EvinceBorderFactory.createEvinceBorder("Description"));
		inset = textScrollPane.getBorder().getBorderInsets(topPanel);
		// The top gap is 6 minus the border's bottom inset minus one, so a bottom inset of 2
		// leaves 3 pixels above the description box.
		topPanel.add(textScrollPane, new GridBagConstraints(1, 1, 1, 1, 1
			, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(
				6 - inset.bottom - 1, 12, 0, 12), 0, 0));
		textScrollPane.setOpaque(false);
		textScrollPane.setViewportView(textInfo);
		if (examplePanel != null) {
			examplePanel.setPreferredSize(new Dimension(200, 200));
			examplePanel.setMinimumSize(new Dimension(200, 200));
			JPanel examplePanelOuter = new JPanel(new BorderLayout());
			examplePanelOuter.add(examplePanel, BorderLayout.CENTER);
			examplePanelOuter.setBorder(EvinceBorderFactory.createEvinceBorder("Example"));
			inset = examplePanelOuter.getBorder().getBorderInsets(examplePanelOuter);
			// Sits in column 1, row 2, below the description. Its bottom gap is 14 minus the
			// border's bottom inset, for example 12 with an inset of 2.
			topPanel.add(examplePanelOuter, new GridBagConstraints(1, 2, 1, 1
				, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.BOTH,
				new Insets(6, 12, 12 - inset.bottom + 2, 12), 0, 0));
		}
		wizardTreeScrollPane.getViewport().add(wizardTree, null);
		add(topPanel, BorderLayout.CENTER);
	}

	/**
	 * Searches depth-first from the given node for a user object equal to the selection. The first
	 * match is selected and scrolled into view, and returning true stops the search.
	 */
	private boolean setSelectedNode(DefaultMutableTreeNode node, Object curSelection) {
		if (node.getUserObject() != null && node.getUserObject().equals(
			curSelection)) {
			TreePath nodePath = new TreePath(node.getPath());
			wizardTree.setSelectionPath(nodePath);
			wizardTree.scrollPathToVisible(nodePath);
			return true;
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			if (setSelectedNode((DefaultMutableTreeNode)node.getChildAt(i),
				curSelection)) {
				return true;
			}
		}
		return false;
	}
}
