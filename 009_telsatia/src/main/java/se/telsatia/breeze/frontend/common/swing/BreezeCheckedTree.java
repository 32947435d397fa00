/*
 * Keeps the checked state in one set of tree paths. The mouse listener writes it through
 * setChecked, the renderer reads it for each row, and a new model empties it. The set keeps the
 * order in which paths were checked, so a clicked parent comes before its children.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * A tree with a check box on every node. A click on a node checks or unchecks it together with
 * all nodes below it; the checked paths are read with getCheckedPaths.
 */
public class BreezeCheckedTree extends JTree {
    private final Set<TreePath> checkedPaths = new LinkedHashSet<>();

    public BreezeCheckedTree() {
        setRootVisible(false);
        setShowsRootHandles(true);
        setCellRenderer(new CheckBoxRenderer());
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                if (path != null) {
                    // The clicked path decides the outcome. If it is checked, it and every
                    // descendant are unchecked, even those checked on their own; otherwise all of
                    // them are checked.
                    setChecked(path, !checkedPaths.contains(path));
                    repaint();
                }
            }
        });
    }

    @Override
    public void setModel(TreeModel newModel) {
        // JTree's constructor calls setModel before this class's fields are set, so checkedPaths
        // is still null on that first call.
        super.setModel(newModel);
        // The checked paths of an earlier model name nodes that are gone.
        if (checkedPaths != null) {
            checkedPaths.clear();
        }
    }

    public List<TreePath> getCheckedPaths() {
        return new ArrayList<>(checkedPaths);
    }

    public void expandAll() {
        // getRowCount grows as rows open, so the loop also reaches the children just shown and
        // opens the whole tree.
        for (int row = 0; row < getRowCount(); row++) {
            expandRow(row);
        }
    }

    private void setChecked(TreePath path, boolean checked) {
        if (checked) {
            checkedPaths.add(path);
        } else {
            checkedPaths.remove(path);
        }
        // Children are read from the node itself, so collapsed descendants are checked too. A node
        // that is not a DefaultMutableTreeNode marks only its own path.
        if (path.getLastPathComponent() instanceof DefaultMutableTreeNode node) {
            Enumeration<?> children = node.children();
            while (children.hasMoreElements()) {
                setChecked(path.pathByAddingChild(children.nextElement()), checked);
            }
        }
    }

    private class CheckBoxRenderer extends JPanel implements TreeCellRenderer {
        private final JCheckBox checkBox = new JCheckBox();

        CheckBoxRenderer() {
            super(new BorderLayout());
            setOpaque(false);
            checkBox.setOpaque(false);
            add(checkBox, BorderLayout.CENTER);
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            Object userObject = value instanceof DefaultMutableTreeNode node ? node.getUserObject() : value;
            checkBox.setText(userObject == null ? "" : userObject.toString());
            checkBox.setForeground(BreezeTheme.getInstance().getLabelForeground());
            // TreePath equality compares the path components, so a path built in setChecked
            // matches the path for this row.
            checkBox.setSelected(checkedPaths.contains(tree.getPathForRow(row)));
            return this;
        }
    }
}
