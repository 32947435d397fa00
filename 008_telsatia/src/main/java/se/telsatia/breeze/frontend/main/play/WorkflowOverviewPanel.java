/*
 * Shows summary counts and read-only lists for a workflow, or for one of its groups, in the entry
 * overview, and adds an apply button to the main panel's right-hand buttons. setListsToField fills
 * the fields from the selected entry. A group shows its own measurement and sample descriptors,
 * while a workflow shows its group count and the sums of those descriptors over its groups. The
 * limit, segmentation, identifier, property and category lists always come from the owning
 * workflow. Clicking the identifier, property or category list uses the inherited add-new callback
 * with index 0, 1 or 2.
 */
package se.telsatia.breeze.frontend.main.play;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryOverviewPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.BreezeListReadOnlyField;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTabListField;

/**
 * WorkflowOverviewPanel creates the view displaying the workflow and group
 * values. This panel has additional functionality to add new identifiers,
 * properties and categories.
 */
public class WorkflowOverviewPanel extends EntryOverviewPanel {
    private final BreezeLabelField groupLabelField;
    private final BreezeLabelField measurementLabelField;
    private final BreezeLabelField sampleLabelField;

    // Table Fields...
    private final BreezeListReadOnlyField limitListField = new BreezeListReadOnlyField("Limits");
    private final BreezeListReadOnlyField segmentationListField = new BreezeListReadOnlyField("Segmentations");
    /**
     * Each clickable list passes its own index to the inherited callback factory: 0 here, 1 for
     * properties, 2 for categories.
     */
    private final BreezeListReadOnlyField identifiersListField = new BreezeListReadOnlyField("Identifiers",
            getClickCallbackAddNewVariableOrId(0));
    private final BreezeListReadOnlyField propertiesListField = new BreezeListReadOnlyField("Properties",
            getClickCallbackAddNewVariableOrId(1));
    private final BreezeTabListField categoriesTabListField;

    private final JComponent applyChangesButton;

    // Panel components
    private final ImageIcon folderIcon;

    /**
     * Constructor builds the panel using the parent panel.
     *
     * @param mainpanel is the parent panel.
     */
    public WorkflowOverviewPanel(EntryMainPanel mainpanel) {
        super(mainpanel);

        // This is assigned in the constructor, not at declaration, because it needs the page
        // colour from the constructor's mainpanel argument.
        categoriesTabListField = new BreezeTabListField("Categories", mainpanel.getPageColor(),
                getClickCallbackAddNewVariableOrId(2));
        groupLabelField = addLabelField("Groups");
        measurementLabelField = addLabelField("Measurements");
        sampleLabelField = addLabelField("Samples");

        addComponentToField(limitListField);
        addComponentToField(segmentationListField);
        addComponentToField(identifiersListField);
        addComponentToField(propertiesListField);
        addComponentToField(categoriesTabListField);

        segmentationListField.setWidth(300);

        applyChangesButton = EntryMainHelper.createApplyButton(mainpanel);
        // Project pages use the recordings image and all other pages the workflow image. The icon
        // is loaded once here and reused by setIcon.
        folderIcon = new ImageIcon(getClass().getResource("/images/"
                + (this.mainpanel.getPageType().equals(BreezeType.Project) ? "Recordings2_big.png" : "Workflow_big.png")));

    }

    @Override
    protected void setIcon(BasicEntry entry) {
        // Only workflows of the Record type get the fixed folder icon. Groups and other workflow
        // types fall back to the inherited icon logic.
        if (entry instanceof Workflow wf && wf.getType().equals(Workflow.WorkflowType.Record)) {
            iconPanel.setImage(folderIcon.getImage());
        } else {
            super.setIcon(entry);
        }
    }

    @Override
    protected Image getDefaultImage() {
        // Makes the same choice of image as folderIcon, but loads a new ImageIcon on each call.
        return new ImageIcon(getClass().getResource("/images/"
                + (this.mainpanel.getPageType().equals(BreezeType.Project) ? "Recordings2_big.png" : "Workflow_big.png")))
                .getImage();
    }

    /**
     * Adds a component to be shown in the GUI. The component is added on the
     * right side of title panel.
     *
     * @param breezeMainPanel holding the GUI to add components to.
     */
    @Override
    public void addComponent(BreezeMainPanel breezeMainPanel) {
        super.addComponent(breezeMainPanel);
        // The separator and apply button are added after the inherited components have been
        // placed.
        breezeMainPanel.addRightButton(new BreezeSeparator.Vertical());
        breezeMainPanel.addRightButton(applyChangesButton);
    }

    @Override
    protected void setListsToField(BasicEntry entry) {
        // The owning workflow is resolved first because the list fields below always describe the
        // workflow, even when a group is selected.
        Workflow workflow = Workflow.getWorkflow(entry);

        if (entry instanceof Group en) {
            // A group has no groups of its own, so the group count is hidden and its own
            // descriptor values are shown as they are.
            groupLabelField.setVisible(false);
            measurementLabelField.setValue(en.getFirstDescriptorValueByName("Measurements"));
            sampleLabelField.setValue(en.getFirstDescriptorValueByName("Samples"));
        } else {
            groupLabelField.setVisible(true);
            groupLabelField.setValue(workflow.getChildCount());

            // The per-group values are summed, e.g. two groups with 3 and 5 measurements show 8.
            measurementLabelField.setValue(countDescriptorValueByName(workflow, "Measurements"));
            sampleLabelField.setValue(countDescriptorValueByName(workflow, "Samples"));
        }

        limitListField.setList(workflow.getVisualisationNode().getLimitList());
        segmentationListField.setList(getNamesToListRecursiveByClass(workflow.getRoot(), SegmentationNode.class));
        identifiersListField.setList(workflow.getIdentifiers().getList());
        propertiesListField.setList(workflow.getPropertyFactors().getList());
        categoriesTabListField.setList(workflow.getCategoryFactors().getList());

        // Limits are hidden when empty on every page type. The other three lists change visibility
        // only on workflow pages and otherwise keep whatever visibility they already had.
        limitListField.setVisibleIfItems();

        if (mainpanel.getPageType().equals(BreezeType.Workflow)) {
            identifiersListField.setVisibleIfItems();
            propertiesListField.setVisibleIfItems();
            categoriesTabListField.setVisibleIfItems();
        }
    }

    /**
     * Treats every child as a Group and adds up each one's first descriptor value with this name.
     * A workflow with no children gives 0.
     */
    private int countDescriptorValueByName(Workflow workflow, String name) {
        int val = 0;
        for (Object child : workflow.getChildList()) {
            val += ((Group) child).getFirstDescriptorValueByName(name);
        }
        return val;
    }

    /**
     * Collects the alias-or-name strings in depth-first pre-order, with the root before its
     * children.
     */
    private List<String> getNamesToListRecursiveByClass(FunctionTreeNode node, Class flag) {
        List<String> names = new ArrayList<>();
        addNamesToListRecursiveByClass(node, names, flag);
        return names;
    }

    private void addNamesToListRecursiveByClass(FunctionTreeNode node, List<String> names, Class flag) {
        // This test is true when the node's class is the given class or one of its subclasses;
        // the root is checked as well as its descendants.
        if (flag.isAssignableFrom(node.getClass())) {
            names.add(node.getAliasOrNodeString());
        }
        // The recursion also descends into the children of matching nodes, so nested segmentation
        // nodes are all listed.
        for (FunctionTreeNode child : node.getChildList()) {
            addNamesToListRecursiveByClass(child, names, flag);
        }
    }

}
