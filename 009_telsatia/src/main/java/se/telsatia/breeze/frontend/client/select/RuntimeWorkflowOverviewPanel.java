/*
 * Shows a read-only summary of the runtime workflow selected in a list. The summary covers
 * prediction mode, whether child objects are included, quantification properties, classification
 * categories, descriptors, runtime parameters and the description. Fields are created and laid out
 * once in the constructor, and setListsToField refills all of them each time another entry is
 * shown. Analyses are split by their model method between the properties list and the categories
 * list. On Workflow pages, list fields without items are hidden.
 */
package se.telsatia.breeze.frontend.client.select;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.entry.application.RuntimeObjectFormat;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryOverviewPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.BreezeListReadOnlyField;
import se.telsatia.breeze.frontend.common.swing.BreezeTabListField;
import se.telsatia.breeze.frontend.common.swing.BreezeTextArea;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;

public class RuntimeWorkflowOverviewPanel extends EntryOverviewPanel {

    private final BreezeListReadOnlyField propertiesListField = new BreezeListReadOnlyField("Properties");
    /**
     * Built in the constructor rather than at declaration because it needs the main panel's page
     * color.
     */
    private final BreezeTabListField categoriesTabListField;
    private final BreezeListReadOnlyField descriptorListField = new BreezeListReadOnlyField("Descriptors");
    private final BreezeListReadOnlyField fieldsListField = new BreezeListReadOnlyField("Fields", 250, null);
    private final BreezeTextAreaInfoField descriptionListField = new BreezeTextAreaInfoField("Description");

    private final BreezeLabelField modeLabelField;
    private final BreezeLabelField additionalLabelField;

    public RuntimeWorkflowOverviewPanel(EntryMainPanel mainpanel) {
        super(mainpanel);
        categoriesTabListField = new BreezeTabListField("Categories", mainpanel.getPageColor(), null);

        modeLabelField = addLabelField("Mode");
        // Has an empty caption and only shows or clears the child-objects note.
        additionalLabelField = addLabelField("");
        addComponentToField(propertiesListField);
        addComponentToField(categoriesTabListField);
        addComponentToField(descriptorListField);
        addComponentToField(fieldsListField);
        addComponentToField(descriptionListField);

    }

    protected Image getDefaultImage() {
        // Project pages use the recordings image; every other page type uses the workflow image.
        URL file = this.getClass().getResource("/images/" + (mainpanel.getPageType().equals(BreezeType.Project) ? "Recordings2_big.png" : "Workflow_big.png"));
        return new ImageIcon(file).getImage();
    }


    protected void setListsToField(BasicEntry entry) {
        // The cast assumes the shown entry is a RuntimeWorkflow.
        RuntimeWorkflow runtimeWorkflow = (RuntimeWorkflow) entry;
        modeLabelField.setValue(runtimeWorkflow.getPredictionMode().toString());

        if (runtimeWorkflow.isIncludeChildObjects())
            additionalLabelField.setValue("Include child objects");
        else
            additionalLabelField.setValue("");

        addVariables(runtimeWorkflow.getAnalyseList());
        RuntimeObjectFormat objectFormat = runtimeWorkflow.getObjectFormat();
        // Descriptors come from the object format's segmentation level. If either the format or
        // the level is missing, the list is emptied so the previous workflow's descriptors do not
        // remain.
        if (objectFormat != null && objectFormat.getSegmentationLevel() != null) {
            descriptorListField.setList(objectFormat.getSegmentationLevel().getDescriptors().getList());
        } else
            descriptorListField.setEmptyList();
        fieldsListField.setList(runtimeWorkflow.getRuntimeParameters());
        String description = runtimeWorkflow.getDescription();
        descriptionListField.setText(description);
        // The description block is hidden when the text is empty. The description must not be
        // null, because isEmpty is called on it.
        descriptionListField.setVisible(!description.isEmpty());
        // Empty lists are hidden only on Workflow pages; on other page types their visibility is
        // left unchanged.
        if (mainpanel.getPageType().equals(BreezeType.Workflow)) {
            propertiesListField.setVisibleIfItems();
            categoriesTabListField.setVisibleIfItems();
            descriptorListField.setVisibleIfItems();
            fieldsListField.setVisibleIfItems();
        }
    }

    /**
     * Quantification analyses contribute their property factors, and all others contribute their
     * category factors, concatenated without removing duplicates. For example, one quantification
     * analysis and two other analyses give that one analysis's properties in one list and both
     * others' categories joined in the other.
     */
    private void addVariables(List<BasicAnalyse> analyses) {
        List quantificationVariables = new ArrayList<>();
        List classVariables = new ArrayList<>();

        for (BasicAnalyse analyse : analyses) {
            if (analyse.getModelMethod().isQuantification())
                quantificationVariables.addAll(analyse.getPropertyFactors().getList());
            else
                classVariables.addAll(analyse.getCategoryFactors().getList());
        }
        propertiesListField.setList(quantificationVariables);
        categoriesTabListField.setList(classVariables);
    }



    /**
     * Panel with a grey 18-point Tahoma caption above a non-editable, borderless four-row text
     * area that has its vertical scroll bar hidden.
     */
    public class BreezeTextAreaInfoField extends JPanel {
        private final BreezeTextArea textArea;

        public BreezeTextAreaInfoField(String name) {
            super(new GridBagLayout());
            setOpaque(false);

            BreezeLabel label = new BreezeLabel(name);
            label.setFont(new Font("Tahoma", Font.PLAIN, 18));
            label.setForeground(new Color(150, 150, 150));
            add(label, GridBagHelper.create(0, new Insets(0, 0, 0, 0)));

            add(textArea = new BreezeTextArea(4, false), GridBagHelper.createLast(1, new Insets(12, 6, 0, 0)));
            textArea.hideVerticalScrollBar();
            textArea.setBorder(BorderFactory.createEmptyBorder());
            textArea.setEditable(false);
        }

        public void setText(String text) {
            textArea.setText(text);
        }
    }
}
