/*
 * Supplies the "add" parameter and the types that let a function offer a set of child descriptors
 * to add under a node. An AddFunctionInterface lists the candidates as AddNodes and decides which
 * child functions it owns, which drives removal, counting and display naming.
 * AddParameterSelectionPanel shows the candidates in a one-column table where the user marks rows
 * included or excluded; each AddBasic is wrapped in an AddClass whose included state starts from
 * the candidate's flag, and getSelectedNodes reads the wrappers back. AddNodeList counts included
 * candidates either by their flags or by the children that already exist in the tree.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;

import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.table.BreezeIntervalClass;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTable;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.DefaultBreezeTableImpl;

public class AddParameter extends BooleanParameter {


    /**
     * Owns the decisions about which child functions belong to this parameter; the panel and the
     * counting helpers all ask it.
     */
    private final AddFunctionInterface addFunction;
    private final boolean checkBox;
    private final NumberParameter numberParameter;

    /**
     * Implemented by functions that can add child descriptors; support decides ownership of an
     * existing child function.
     */
    public interface AddFunctionInterface {
        AddNodeList getAddNodes();
        boolean support(AbstractBreezeFunction function);
        default void clearSupported(FunctionTreeNode rootNode) {
            List<FunctionTreeNode> list = rootNode.getChildren();
            // Walks from the end so removing index i does not shift children that have not been
            // checked yet. The list from getChildren is changed in place, so the root's children
            // are really removed.
            for (int i = list.size()-1; i >= 0; i--) {
                FunctionTreeNode node = list.get(i);
                if (support(node.getFunction())) {
                    list.remove(i);
                }
            }
        }

        default FunctionTreeNodeWithId getNodeOrParent(FunctionTreeNodeWithId node) {
            // A hidden node whose parent supports it is represented by the parent.
            FunctionTreeNode parent = node.getParent();
            // A hidden node is replaced by its parent only when this add function supports the
            // node's function, so the selection shows the visible owner.
            if (!node.isVisible() && parent != null && support(node.getFunction())) {
                return (FunctionTreeNodeWithId) parent;
            }
            return node;
        }
    }

    /**
     * Prefixes names with the alias of a parent that supports the node, as "Parent (name)".
     */
    public interface AddFunctionWithAliasInterface extends AddFunctionInterface {
         /**
          * With a root alias of "Model" and name "value" this returns "Model (value)"; with no
          * alias it returns the name unchanged.
          */
         default String format(FunctionTreeNode node, String name) {
            String alias = getRootAlias(node);
            if (alias != null) {
                return alias + " (" + name + ")";
            }
            return name;
        }

        default String getRootAlias(FunctionTreeNode node) {
            FunctionTreeNode parent = node.getParent();
            // The parent's alias is used only if the parent's function is itself an add function
            // that claims this node's function; otherwise the node's own alias, which may be null,
            // is used.
            if (parent != null &&
                    parent.getFunction() instanceof AddFunctionInterface &&
                    ((AddFunctionInterface)parent.getFunction()).support(node.getFunction())) {
                return parent.getAlias();
            }
            return node.getAlias();
        }
    }

    /**
     * The parameter name is always "add"; the given name is passed on as the display text.
     */
    public AddParameter(AddFunctionInterface addFunction, String name, boolean checkBox, NumberParameter numberParameter) {
        super("add", name, "", false);
        this.addFunction = addFunction;
        this.checkBox = checkBox;
        this.numberParameter = numberParameter;
    }

    public AddFunctionInterface getAddFunction() {
        return addFunction;
    }

    public boolean isCheckBox() {
        return checkBox;
    }

    public NumberParameter getNumberParameter() {
        return numberParameter;
    }

    /**
     * The text field created here is not added to the layout, so getResult returns whatever text
     * it holds; the user's choices are read through getSelectedNodes instead.
     */
    public static class AddParameterSelectionPanel  extends AbstractBreezeCustomPanel {
        private final BreezeTablePanel selectionTablePanel = new BreezeTablePanel();
        private final ArrayList<AddClass> nodeList = new ArrayList<>();
        private final BreezeTextField inputTextField;

        public AddParameterSelectionPanel( List<? extends AddBasic> classList, String header ) {

            setLayout(new GridBagLayout());
            setOpaque(false);

            // Row 0 holds the buttons, left-aligned; row 1 holds the table and takes all extra
            // space through weightx and weighty of 1.0.
            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 5));
            buttonPanel.setOpaque(false);
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(10, 20, 0, 0);

            add(buttonPanel, c);

            final BreezeTable table = selectionTablePanel.getTable();

            // Include marks the selected rows included, Include Only first excludes every row and
            // then includes the selected ones, and Exclude marks the selected rows excluded. Rows
            // that are not selected keep their state except under Include Only.
            buttonPanel.add(EntryMainHelper.createButton("Include", "include", () -> changeIncluded(true, false)));
            buttonPanel.add(EntryMainHelper.createButton("Include Only", "include_only", () -> changeIncluded(true, true)));
            buttonPanel.add(EntryMainHelper.createButton("Exclude", "exclude", () -> changeIncluded(false, false)));


            buttonPanel.add(new BreezeSeparator(1, 4, 60));
            // Select all and Deselect all change only the table selection, not the included flags,
            // so they are normally followed by one of the include buttons.
            buttonPanel.add(EntryMainHelper.createButton("Select all", "selectall", table::selectAll));
            buttonPanel.add(EntryMainHelper.createButton("Deselect all", "deselectall", table::clearSelection));


            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            selectionTablePanel.initTable(new NodeTableModel(header), null, false);
            selectionTablePanel.addIntervalListener(new int[]{0}, selectionTablePanel::repaint);
            selectionTablePanel.setSortable(true);
            selectionTablePanel.addRowHeader();
            selectionTablePanel.setRowHeight(30);

            selectionTablePanel.getScrollPane().setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

            table.getSelectionModel().addListSelectionListener( this::selectionChanged );

            // Each candidate is wrapped once, and the same AddClass objects are the table rows, so
            // state changed in the table is what getSelectedNodes later reads.
            for (AddBasic addBasic : classList) {
                nodeList.add(new AddClass(addBasic));
            }
            // The first row is passed as the initial item, or null when there are no candidates,
            // which avoids calling get(0) on an empty list.
            selectionTablePanel.setTableList(nodeList, nodeList.isEmpty() ? null : nodeList.get(0));

            GridBagConstraints constraints = new GridBagConstraints();
            constraints.gridy = 1;
            constraints.fill = GridBagConstraints.BOTH;
            constraints.weightx = 1.0;
            constraints.weighty = 1.0;
            constraints.insets = new Insets(10, 20, 10, 20);

            add(selectionTablePanel, constraints);

            inputTextField = new BreezeTextField();

            // The width is fixed at 700 and the height is three quarters of the screen, for
            // example 810 on a screen 1080 high.
            setPreferredSize(new Dimension(700, (int) (BreezeFrame.getScreenSize().getHeight() * 0.75)));
        }

        private void selectionChanged(ListSelectionEvent listSelectionEvent) {

        }

        /**
         * include is the state to set; before true resets every row to excluded first, giving
         * "only the selection".
         */
        private void changeIncluded(boolean include, boolean before) {
            if (before) {
                // Exclude all rows first
                BreezeTable table = selectionTablePanel.getTable();
                for (int i=0; i<table.getRowCount(); ++i) {
                    // Column 0 holds the row object itself, as NodeTableModel puts it there, so
                    // the cast to BreezeIntervalClass matches the AddClass rows.
                    BreezeIntervalClass intervalClass = (BreezeIntervalClass)table.getValueAt(i, 0);
                    intervalClass.setIncluded(false);
                }
            }
            List<BreezeIntervalClass> values = selectionTablePanel.getSelectedValues();
            for (BreezeIntervalClass value : values) {
                value.setIncluded(include);
            }
            selectionTablePanel.repaint();
        }

        @Override
        public boolean usePreferredSize() {
            return true;
        }

        @Override
        public Object getResult() {
            return inputTextField.getText();
        }

        public List<AddClass> getNodeList() {
            return nodeList;
        }

        /**
         * Reads the wrappers' included state, not AddBasic.included, so it reflects the user's
         * edits in the panel; the order follows the original candidate list.
         */
        public List<AddClass> getSelectedNodes() {
            ArrayList<AddClass> selectedNodes = new ArrayList<>();
            for (AddClass addClass : nodeList) {
                if (addClass.isIncluded()) {
                    selectedNodes.add(addClass);
                }
            }
            return selectedNodes;
        }
    }

    public static abstract class AddBasic {
        /**
         * Public and mutable; AddNode sets it at construction and AddClass copies it once when
         * wrapping.
         */
        public boolean included;
        public abstract Object getObject();
        public abstract String getName();
    }

    public static class AddNode extends AddBasic {
        public final DescriptorTreeNode node;
        public AddNode(DescriptorTreeNode node, FunctionTreeNode mainNode) {
            this.node = node;
            // Included when mainNode already has a child with the same alias or simple node
            // string. The match is by displayed name, not by identity or function type.
            included = hasChild(mainNode, node);
        }

        @Override
        public Object getObject() {
            return node;
        }

        @Override
        public String getName() {
            return node.getAliasOrSimpleNodeString();
        }

        private static boolean hasChild(FunctionTreeNode node, DescriptorTreeNode findNode) {
            for ( FunctionTreeNode item : node.getChildList() ) {
                if (item.getAliasOrSimpleNodeString().equals(findNode.getAliasOrSimpleNodeString())) {
                    return true;
                }
            }
            return false;
        }
    }

    public static class AddNodeList extends ArrayList<AddNode> {
        public AddNodeList(){}
        public AddNodeList(AddNode add) {
            add(add);
        }

        /**
         * Counts the candidates' own flags, which can differ from the tree if the flags were not
         * updated after the user's choice.
         */
        public int getNumberIncluded() {
            int number = 0;
            for (AddNode add : this) {
                if (add.included) {
                    number++;
                }
            }
            return number;
        }

        /**
         * Counts existing children of rootNode whose functions addInterface supports, so it
         * reflects the tree as it stands rather than any flags.
         */
        public static int getNumberIncluded(FunctionTreeNode rootNode, AddFunctionInterface addInterface) {
            int number = 0;
            for (FunctionTreeNode node : rootNode.getChildList()) {
                if (addInterface.support(node.getFunction())) {
                    number++;
                }
            }
            return number;
        }
    }

    public static class AddClass extends BreezeIntervalClass {
        private final AddBasic add;
        public AddClass(AddBasic add) {
            this.add = add;
            setIncluded(add.included);
        }

        public String toString() {
            return add.getName();
        }

        public Object getObject() {
            return add.getObject();
        }
    }

    public static class NodeTableModel extends DefaultBreezeTableImpl {
        private final String header;

        public NodeTableModel(String header) {
            this.header = header;
        }

        /**
         * Each row is a one-element vector holding the object itself, which gives the table its
         * single column.
         */
        @Override
        public Vector createVOVector(Object obj) {
            Vector data = new Vector();
            data.add(obj);
            return data;
        }

        @Override
        public List<Object> getTableHeader(List dataVector) {
            // The header list has one entry to match the one column.
            ArrayList<Object> a = new ArrayList<>();
            a.add(header);
            return a;
        }
    }
}
