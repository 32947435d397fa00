/*
 * Builds a collapsible section that edits one kind of workflow item (identifiers, factors,
 * analyse-tree nodes, limits, record groups and others) as a titled tree with an item count, an
 * add button and a toggle. setList must run first: it attaches the EditEntryInterface that
 * supplies the root entry, the frame and the selection callback, and it loads the items. Adding
 * runs inside a progress dialog that creates a uniquely named item for the section type. Adding,
 * moving and removing all end by saving the owning workflow, or the root entry itself when there
 * is none. Tree selection changes are forwarded to the EditEntryInterface together with the
 * section type.
 */
package se.telsatia.breeze.frontend.main.record.edit.common;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.tree.TreeModel;

import lombok.Getter;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.AnalyseSpectralGroup;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.ArrayTreeModel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.LabelEntry;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.BreezeTree;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.breeze.frontend.common.util.ListHelper;
import se.telsatia.breeze.frontend.main.play.WorkflowMainPanel;

public class EditBreezeList extends JPanel {

    /**
     * Section kinds; each carries a display name, a description used in the add tooltip, and
     * whether its tree is fully expanded after model, move and selection changes.
     */
    @Getter
    public enum BreezeListType {
        Identifier("Identifiers", "Sample name or number", false),
        Property("Properties", "Quantification variable", false),
        Category("Categories", "Classification variable", false),
        Settings("Settings", true),
        AnalyseTree("Analyse Tree", "Segmentation or Descriptor", true),
        Descriptor("Descriptors", true),
        Limit("Limits", false),
        RecordGroups("Record Groups", false),
        ExternalTestGroups("External Record Test Groups", false),;

        /**
         * Prefixes the constant name, e.g. Property.getName("add") gives "addProperty"; setList
         * uses this to name the child components.
         */
        public String getName(final String name) {
            return name + this;
        }

        /**
         * Uses the constant name, not the display name, e.g. Identifier gives "Identifier (Sample
         * name or number)".
         */
        public String getNameWithDescription() {
            return name() + " (" + description + ")";
        }

        private final String name;
        private final String description;
        private final boolean expand;

        private BreezeListType(final String name, final boolean expand) {
            this(name, null, expand);
        }

        private BreezeListType(final String name, final String description, final boolean expand) {
            this.name = name;
            // Without a description the constant name is used, so the add tooltip for Limit reads
            // "Add Limit".
            this.description = description != null ? description : toString();
            this.expand = expand;
        }

        /**
         * Share of the preferred width given to the cell renderer, e.g. a width of 400 gives 240
         * for AnalyseTree and 340 for every other type.
         */
        public double getWidthFactor() {
            return equals(BreezeListType.AnalyseTree) ? 0.6 : 0.85;
        }
    }

    @Getter
    private final BreezeListType type;

    /**
     * Source of the root entry, frame and selection callback; it is null until setList, and every
     * add, save and selection path reads it.
     */
    private EditEntryInterface editList;

    /**
     * Whether the add button may show when the section is expanded; collapsing hides the button
     * regardless.
     */
    private boolean editable = true;

    private final BreezeButton addButton;
    private final BreezeButton expandButton;

    @Getter
    private final BreezeTree breezeTree = new BreezeTree();

    private final JLabel nameLabel = new BreezeLabel("", true, 14);
    private final JLabel numberLabel = new BreezeLabel("", false, 14);

    /**
     * A click on the name label collapses a visible tree and expands a hidden one. It is kept as a
     * field so setToggleEnabled can detach and reattach this same listener.
     */
    public MouseListener mouseClicked = new MouseAdapter() {
        public void mouseClicked(final MouseEvent event) {
            super.mouseClicked(event);

            setCollapsed(breezeTree.isVisible());
        }
    };

    public EditBreezeList(final BreezeListType type) {
        this(type, BreezeProperties.getInstance().getEntryWidth());
    }

    public EditBreezeList(final BreezeListType type, final int preferredWidth) {
        this.type = type;

        // Column 0 holds the toggle and column 1 the name; cell (2,0) is shared by the count,
        // anchored left and taking spare width, and the add button, anchored right. The tree fills
        // row 1 across columns 1 and 2, indented under the toggle.
        setLayout(new GridBagLayout());
        setOpaque(false);

        GridBagConstraints constraints = new GridBagConstraints();

        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(0, 6, 0, 0);

        nameLabel.addMouseListener(mouseClicked);
        nameLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        add(nameLabel, constraints);

        constraints = new GridBagConstraints();

        constraints.gridx = 2;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weightx = 1.0;
        constraints.insets = new Insets(0, 6, 0, 0);

        add(numberLabel, constraints);

        addButton = EntryMainHelper.createButton("", "add2", this::addItemToTree);

        constraints = new GridBagConstraints();

        constraints.gridx = 2;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        constraints.insets = new Insets(0, 0, 0, 5);

        add(addButton, constraints);

        // Every tree selection change, including a cleared selection, is forwarded through
        // updateSelected.
        breezeTree.addTreeSelectionListener(event -> updateSelected());

        constraints = new GridBagConstraints();

        constraints.gridx = 1;
        constraints.gridy = 1;
        constraints.gridwidth = 2;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.insets = new Insets(0, 6, 0, 0);

        add(breezeTree, constraints);

        expandButton = EntryMainHelper.createButton("", "arrowdown", () -> setCollapsed(breezeTree.isVisible()));

        constraints = new GridBagConstraints();

        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(2, 0, 0, 0);

        add(expandButton, constraints);

        // The renderer width is the preferred width scaled by the type's width factor.
        breezeTree.setCellRenderer(new LabelEntry((int) (preferredWidth * type.getWidthFactor()), 14));
        breezeTree.setSelectionBackground(new Color(102, 102, 102));
        breezeTree.addScroll();

        final BreezeTheme theme = BreezeTheme.getInstance();

        breezeTree.setBackground(theme.getPanelBackground());
        nameLabel.setForeground(theme.getLabelForegroundDifuse());
        numberLabel.setForeground(theme.getLabelForegroundDifuse());
    }

    public void clearSelection() {
        breezeTree.clearSelection();
    }

    /**
     * Counts from the model's backing list for the two known model classes; any other model counts
     * as 0.
     */
    public int getItemCount() {
        final TreeModel model = getModel();

        if (model instanceof ArrayListModel) {
            return ((ArrayListModel) model).getSize();
        } else if (model instanceof ArrayTreeModel) {
            return ((ArrayTreeModel) model).getList().size();
        }

        return 0;
    }

    public TreeModel getModel() {
        return breezeTree.getModel();
    }

    public Object getSelectedValue() {
        return breezeTree.getSelectedValue();
    }

    public Object[] getSelectedValues() {
        return breezeTree.getSelectedValues();
    }

    public void moveDownSelected() {
        // true moves the selection down; the new order is saved at once.
        breezeTree.moveSelected(true);

        // Re-expands so that types flagged expand keep their whole tree open after the reorder.
        if (type.isExpand()) {
            breezeTree.expandAll();
        }

        saveEntryOrWorkflow();
    }

    public void moveUpSelected() {
        breezeTree.moveSelected(false);

        if (type.isExpand()) {
            breezeTree.expandAll();
        }

        saveEntryOrWorkflow();
    }

    public void removeSelected() {
        // Resolved once before the loop; when it is null, items are only dropped from the tree.
        final Workflow workflow = getWorkflow();

        // Factors and identifiers are also stripped from the workflow's samples, while other
        // values only leave the tree; one save follows the whole loop.
        for (final Object value : breezeTree.getSelectedValues()) {
            breezeTree.removeItem(value);

            if (workflow != null) {
                if (value instanceof Factor) {
                    final Factor factor = (Factor) value;

                    WorkflowMainPanel.removeFactorFromSamples(workflow, factor);
                } else if (value instanceof Identifier) {
                    final Identifier identifier = (Identifier) value;

                    workflow.getIdentifiers().removeIdentifierFromSamples(workflow, identifier);
                }
            }
        }

        saveEntryOrWorkflow();
    }

    public void setToggleEnabled(final boolean enabled) {
        expandButton.setEnabled(enabled);

        // The listener is always detached first, so enabling twice never attaches it twice.
        nameLabel.removeMouseListener(mouseClicked);

        if (enabled) {
            nameLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            nameLabel.addMouseListener(mouseClicked);
        } else {
            nameLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }

    /**
     * Collapsing hides both the tree and the add button; expanding shows the add button only when
     * the section is editable.
     */
    public void setCollapsed(final boolean collapsed) {
        if (collapsed) {
            breezeTree.setVisible(false);
            expandButton.setIcon(ImageHelper.getResourceIcon("explore/expand_less_90"));
            addButton.setVisible(false);
        } else {
            breezeTree.setVisible(true);
            expandButton.setIcon(ImageHelper.getResourceIcon("explore/expand_more"));
            addButton.setVisible(editable);
        }
    }

    public void setRootVisible(final boolean visible) {
        breezeTree.setRootVisible(visible);
    }

    public boolean isExpanded() {
        return breezeTree.isVisible();
    }

    public void setEditable(final boolean editable) {
        this.editable = editable;

        addButton.setVisible(editable);
    }

    /**
     * Must come before any add, selection or save, since those read editList.
     */
    public void setList(final EditEntryInterface editList, final List list) {
        this.editList = editList;

        setModel(list);

        addButton.setToolTipText("Add " + type.getDescription());

        // Names follow getName, e.g. an Identifier list gets addIdentifier, treeIdentifier and
        // toogleIdentifier.
        addButton.setName(type.getName("add"));
        breezeTree.setName(type.getName("tree"));
        expandButton.setName(type.getName("toogle"));
    }

    /**
     * Swaps in the new list and reselects the previous value if the new list still holds it,
     * returning true. With no prior selection the remembered value is null, so this returns false
     * unless the list contains null.
     */
    public boolean updateList(final List list) {
        final Object selectedValue = getSelectedValue();

        setModel(list);

        if (list.contains(selectedValue)) {
            setSelectedValue(selectedValue);

            return true;
        }

        return false;
    }

    private void setModel(final List list) {
        breezeTree.setModel(list);

        if (type.isExpand()) {
            breezeTree.expandAll();
        }

        // The count label reads, e.g., "(3)" for three items.
        numberLabel.setText("(" + getItemCount() + ")");
    }

    public boolean selectFirstItem() {
        // Selects only when the tree is shown and holds at least one item; a collapsed or empty
        // section returns false.
        if (isExpanded() && getItemCount() > 0) {
            setSelectedIndex(0);

            return true;
        }

        return false;
    }

    public void setSelectedIndex(final int index) {
        breezeTree.setSelectedIndex(index);
    }

    public void setText(final String text) {
        nameLabel.setText(text);
    }

    private void addItemToTree() {
        breezeTree.requestFocus();

        // The work runs under a progress dialog owned by editList's frame; the section type
        // decides which item is built.
        BreezeProgressDialog.startProgress(editList.getFrame(),
                new ProgressAction() {
                    @Override
                    public void runAction() throws Exception {
                        setInfoText("Creating " + type);

                        Entry entry = editList.getRootEntry();
                        Object object = null;
                        Workflow workflow = null;

                        // The workflow is a Group's parent or the root itself; the Identifier,
                        // Property, Category, AnalyseTree and Limit cases need it to be non-null.
                        if (entry instanceof Group) {
                            workflow = ((Group) entry).getParent();
                        } else if (entry instanceof Workflow) {
                            workflow = (Workflow) entry;
                        }

                        // Types without a creatable item (Settings, Descriptor) add nothing
                        switch (type) {
                            case Identifier:
                                // Each name starts from a base such as "Name" and is made unique
                                // against the existing items of that kind.
                                object = new Identifier(EntryMainHelper.getUniqueName("Name", workflow.getIdentifiers().getList()));

                                ListHelper.addItem(breezeTree, object);

                                break;
                            case Property:
                                object = new PropertyFactor(EntryMainHelper.getUniqueName("Property", workflow.getPropertyFactors().getList()));

                                ListHelper.addItem(breezeTree, object);

                                break;
                            case Category:
                                object = CategoryFactor.withNoClass(EntryMainHelper.getUniqueName("Category", workflow.getCategoryFactors().getList()));

                                ListHelper.addItem(breezeTree, object);

                                break;
                            case AnalyseTree:
                                final SegmentationNode segmentationNode = SegmentationNode.createDefault();

                                // The new default segmentation node is attached under the
                                // workflow's root node.
                                segmentationNode.setParent(workflow.getRoot());

                                object = segmentationNode;

                                ListHelper.addItem(breezeTree, object);

                                break;
                            case Limit:
                                final VisualisationNode visualisationNode = workflow.getVisualisationNode();
                                // The limit is built from the visualisation node's model, using
                                // the dialog's progress manager and a name unique among the
                                // existing limits.
                                final LimitConfiguration limitConfiguration = visualisationNode.createLimitFromModel(getProgressManager(), EntryMainHelper.getUniqueName("Limit", visualisationNode.getLimitList()));

                                object = limitConfiguration;

                                ListHelper.addItem(breezeTree, object);

                                break;
                            case RecordGroups:
                                // Both group cases require the root entry to be an Analyse; the
                                // flag is false for record groups and true for external test
                                // groups.
                                object = new AnalyseSpectralGroup((Analyse) entry, false);

                                ListHelper.addItem(breezeTree, object);

                                break;
                            case ExternalTestGroups:
                                object = new AnalyseSpectralGroup((Analyse) entry, true);

                                ListHelper.addItem(breezeTree, object);

                                break;
                        }

                        // Expands every type here, not only those flagged expand, so the new item
                        // is visible before the save.
                        breezeTree.expandAll();

                        saveEntryOrWorkflow();
                    }
                },
                "Progress");
    }

    public void updateSelected() {
        // Passes null as the value when the selection was cleared.
        editList.setSelectedTypeAndValue(type, getSelectedValue());

        numberLabel.setText("(" + getItemCount() + ")");
    }

    public void setSelectedValue(final Object object) {
        breezeTree.setSelectedValue(object);

        if (type.isExpand()) {
            breezeTree.expandAll();
        }
    }

    /**
     * Unlike setSelectedValue, this does not re-expand the tree.
     */
    public void setSelectedValues(final Object[] objects) {
        breezeTree.setSelectedValues(objects);
    }

    /**
     * Edits under a Group save its parent workflow; only a root that is neither a Workflow nor a
     * Group saves itself.
     */
    private void saveEntryOrWorkflow() {
        final Workflow workflow = getWorkflow();

        if (workflow != null) {
            workflow.save();
        } else {
            editList.getRootEntry().save();
        }
    }

    /**
     * Returns null for any root entry type other than Workflow or Group.
     */
    private Workflow getWorkflow() {
        final Entry entry = editList.getRootEntry();

        if (entry instanceof Workflow) {
            return (Workflow) entry;
        } else if (entry instanceof Group) {
            return ((Group) entry).getParent();
        }

        return null;
    }
}
