/*
 * Overview panel for a workflow or group entry, showing group, measurement and sample counts plus
 * lists of limits, segmentations, identifiers, properties and categories. The constructor builds
 * the fields and the apply button once; setListsToField refills them each time an entry is shown.
 * Counts come from descriptor values: a group shows its own values, and a workflow sums them over
 * its child groups. Segmentation names come from a recursive walk of the workflow's function tree.
 * Project pages get the recordings image and other pages the workflow image, both as the default
 * image and as the icon for Record-type workflows.
 */
package se.telsatia.breeze.frontend.main.play;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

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
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.BreezeListReadOnlyField;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTabListField;

public class WorkflowOverviewPanel extends EntryOverviewPanel
{
    private final BreezeLabelField groupLabelField;
    private final BreezeLabelField measurementLabelField;
    private final BreezeLabelField sampleLabelField;
    private final BreezeListReadOnlyField limitListField = new BreezeListReadOnlyField("Limits");
    private final BreezeListReadOnlyField segmentationListField = new BreezeListReadOnlyField("Segmentations");
    /**
     * The integer passed to getClickCallbackAddNewVariableOrId tells the callbacks apart: 0 for
     * identifiers, 1 for properties and 2 for categories.
     */
    private final BreezeListReadOnlyField identifiersListField = new BreezeListReadOnlyField("Identifiers", getClickCallbackAddNewVariableOrId(0));
    private final BreezeListReadOnlyField propertiesListField = new BreezeListReadOnlyField("Properties", getClickCallbackAddNewVariableOrId(1));
    private final BreezeTabListField categoriesTabListField;
    private final BreezeButton applyChangesButton;
    private final ImageIcon folderIcon;

    public WorkflowOverviewPanel(EntryMainPanel mainPanel)
    {
        super(mainPanel);

        // This is built inside the constructor and not at the field, because it needs the page
        // colour from the constructor argument.
        categoriesTabListField = new BreezeTabListField("Categories", mainPanel.getPageColor(), getClickCallbackAddNewVariableOrId(2));
        groupLabelField = addLabelField("Groups");
        measurementLabelField = addLabelField("Measurements");
        sampleLabelField = addLabelField("Samples");

        // Fields are added in this order, after the three label fields, which sets their order on
        // the panel.
        addComponentToField(limitListField);
        addComponentToField(segmentationListField);
        addComponentToField(identifiersListField);
        addComponentToField(propertiesListField);
        addComponentToField(categoriesTabListField);

        segmentationListField.setWidth(300);

        applyChangesButton = EntryMainHelper.createApplyButton(mainPanel);
        // Project pages use the recordings image and all other page types use the workflow image.
        // getDefaultImage chooses the same way, so both images match.
        folderIcon = new ImageIcon(this.getClass().getResource("/images/" + (mainpanel.getPageType().equals(BreezeType.Project) ? "Recordings2_big.png" : "Workflow_big.png")));
    }

    @Override
    protected void setIcon(BasicEntry entry)
    {
        // Only workflows of type Record get the fixed folder image. Groups, other workflow types
        // and other entries fall back to the superclass icon.
        if(entry instanceof Workflow && ((Workflow)entry).getType().equals(Workflow.WorkflowType.Record))
        {
            iconPanel.setImage(folderIcon.getImage());
        } else
        {
            super.setIcon(entry);
        }
    }

    @Override
    protected Image getDefaultImage()
    {
        return new ImageIcon(this.getClass().getResource("/images/" + (mainpanel.getPageType().equals(BreezeType.Project) ? "Recordings2_big.png" : "Workflow_big.png"))).getImage();
    }

    @Override
    public void addComponent(BreezeMainPanel panel)
    {
        // The superclass components are added first, so the separator and apply button appear
        // after them in the right-hand button area.
        super.addComponent(panel);
        panel.addRightButton(new BreezeSeparator.Vertical());
        panel.addRightButton(applyChangesButton);
    }

    @Override
    protected void setListsToField(BasicEntry entry)
    {
        // The workflow is resolved for every entry, groups included, because the lists below
        // always come from the workflow and not from the group.
        Workflow workflow = Workflow.getWorkflow(entry);

        // A group has no child groups to count, so the group field is hidden and its own first
        // descriptor values are shown directly. Setting visibility in both branches keeps the
        // panel correct when it switches between group and workflow entries.
        if(entry instanceof Group)
        {
            Group group = (Group) entry;
            groupLabelField.setVisible(false);
            measurementLabelField.setValue(group.getFirstDescriptorValueByName("Measurements"));
            sampleLabelField.setValue(group.getFirstDescriptorValueByName("Samples"));
        } else
        {
            groupLabelField.setVisible(true);
            groupLabelField.setValue(workflow.getChildCount());
            // For a workflow, each count is the sum over its groups. For example, two groups with
            // Measurements values 3 and 4 show 7.
            measurementLabelField.setValue(countDescriptorValueByName(workflow, "Measurements"));
            sampleLabelField.setValue(countDescriptorValueByName(workflow, "Samples"));
        }
        limitListField.setList(workflow.getVisualisationNode().getLimitList());
        segmentationListField.setList(getNamesToListRecursiveByClass(workflow.getRoot(), SegmentationNode.class));
        identifiersListField.setList(workflow.getIdentifiers().getList());
        propertiesListField.setList(workflow.getPropertyFactors().getList());
        categoriesTabListField.setList(workflow.getCategoryFactors().getList());

        // The limit list is shown only when it has items on every page type. The other three lists
        // change visibility only on Workflow pages and otherwise keep their current visibility.
        limitListField.setVisibleIfItems();
        if (mainpanel.getPageType().equals(BreezeType.Workflow))
        {
            identifiersListField.setVisibleIfItems();
            propertiesListField.setVisibleIfItems();
            categoriesTabListField.setVisibleIfItems();
        }
    }

    /**
     * Adds up the first descriptor value with this name across the workflow's child groups. The
     * result is 0 when the workflow has no groups.
     */
    private int countDescriptorValueByName(Workflow workflow, String name)
    {
        int value = 0;
        for(Group group : workflow.getChildList())
        {
            value += group.getFirstDescriptorValueByName(name);
        }
        return value;
    }

    /**
     * Collects names in pre-order: a matching node comes before its descendants. Each name is the
     * alias if the node has one, otherwise the node string.
     */
    private List<String> getNamesToListRecursiveByClass(FunctionTreeNode node, Class searchClass)
    {
        ArrayList<String> list = new ArrayList<>();
        addNamesToListRecursiveByClass(node, list, searchClass);
        return list;
    }

    private void addNamesToListRecursiveByClass(FunctionTreeNode node, List<String> list, Class searchClass)
    {
        // The test is whether the node's own class is the search class or a subclass of it.
        if (searchClass.isAssignableFrom(node.getClass()))
        {
            list.add(node.getAliasOrNodeString());
        }
        for (FunctionTreeNode child : node.getChildList())
        {
            addNamesToListRecursiveByClass(child, list, searchClass);
        }
    }

}
