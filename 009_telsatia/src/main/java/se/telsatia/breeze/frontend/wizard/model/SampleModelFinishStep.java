/*
 * Shows the last page of the sample-model wizard, where the user sets the options for the
 * segmentation that will be saved: minimum area, shrink, separate mode and inverse, plus whether
 * to apply the changes at once. Each time the step is entered, enterStep fills the fields from a
 * segmentation already in the workflow tree for this analysis. If there is none, it uses defaults,
 * with the minimum area estimated from the sample model's detected objects. The getters are read
 * afterwards by SampleModelWizard.finishLocal, which writes their values into the segmentation
 * parameters.
 */
package se.telsatia.breeze.frontend.wizard.model;

import java.awt.Dimension;
import java.util.Arrays;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.SegmentationParameter;
import se.telsatia.breeze.common.realtime.segmentation.model.AbstractModelSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.model.ModelSegmentation;
import se.telsatia.breeze.common.util.image.RtObjectIdentificationHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.SampleModel;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.frontend.common.pp.PPClass;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.wizard.model.panel.ModelFinishStep;

class SampleModelFinishStep extends ModelFinishStep {
    final private BreezeInputField minAreaField;
    /**
     * Public so that SampleModelWizard.finishLocal can read it; it starts selected, so by default
     * Finish reprocesses every measurement in the workflow.
     */
    public final BreezeCheckBox applyCheckBox;
    final private BreezeInputField.Number shrinkInputField;
    final private BreezeComboBoxInputField separateComboBox;
    final private BreezeCheckBox inverseCheckBox;
    protected final Analyse analyse;
    private final SampleModel model;

    public SampleModelFinishStep(Analyse analyse, PPClass ppclass, SampleModel model) {
        super("A Sample model has been created.\n" +
                "\n" +
                "Press Finish to save the sample model and apply it on all measurements in the group.", ppclass);
        this.inverseCheckBox = new BreezeCheckBox("Inverse", false);
        this.analyse = analyse;
        this.model = model;
        this.applyCheckBox = new BreezeCheckBox();
        this.applyCheckBox.setText("Apply changes when finished");
        this.applyCheckBox.setSelected(true);
        addOption(applyCheckBox);

        // Only the shrink and separate rows in the Advanced panel use this width; the minimum area
        // row sets its own label width of 200.
        final int labelWidth = 150;
        CollapsePanel.NoExpandCollapsePanel segmentationPanel = new CollapsePanel.NoExpandCollapsePanel("Segmentation options");
        minAreaField =
                new BreezeInputField("Minimum area size", "50", "pixels",
                        BreezeInputFieldHelper.Format.OneRow);
        minAreaField.setLabelWidth(200);
        minAreaField.getTextField().setPreferredSize(new Dimension(200, 30));
        // Accepts whole numbers from 0 up to Integer.MAX_VALUE; the initial text "50" is replaced
        // by enterStep before the step is shown.
        minAreaField.setNumberField(true, 0, Integer.MAX_VALUE);
        segmentationPanel.addPanelNoFillHorizontal(minAreaField);

        shrinkInputField =
                new BreezeInputField.Number("Shrink", 0.0, "pixels");
        shrinkInputField.setUsage("Remove number of pixels from border");
        CollapsePanel c = new CollapsePanel("Advanced");
        c.addPanel(shrinkInputField, null, labelWidth);

        separateComboBox =
                new BreezeComboBoxInputField<>(
                        "Separate",
                        Arrays.asList(SegmentationParameter.SeparateOption.values()),
                        SegmentationParameter.SeparateOption.NORMAL,
                        BreezeInputFieldHelper.Format.OneRow);
        separateComboBox.reformat();
        c.addPanel(separateComboBox, labelWidth);
        c.addPanel(inverseCheckBox);
        segmentationPanel.addPanel(c);
        addOption(segmentationPanel);
        minAreaField.setName("minArea");
    }

    public double getMinArea() {
        return minAreaField.getNumber();
    }

    /**
     * The shrink field holds a decimal value (default 0.0), but it is read back as an int, which
     * is the form finishLocal stores in the "shrink" parameter.
     */
    public int getShrink() {
        return shrinkInputField.getNumberInt();
    }

    public SegmentationParameter.SeparateOption getSeparate() {
        return (SegmentationParameter.SeparateOption) separateComboBox.getSelectedItem();
    }

    public boolean isInverse() {
        return inverseCheckBox.isSelected();
    }

    /**
     * Returns null when the analysis has no first group or the group's workflow has no root node;
     * otherwise it searches the tree with SampleModelWizard.getSegmentation.
     */
    private AbstractModelSegmentation getModelSegmentation(Analyse analyse) {
        Group group = analyse.getFirstGroup();
        if (group != null) {
            FunctionTreeNode root = group.getParent().getRoot();
            if (root != null) {
                return SampleModelWizard.getSegmentation(root, analyse);
            }
        }
        return null;
    }

    @Override
    public void enterStep() {
        super.enterStep();
        // Runs on every entry into the step, so going back and forward again resets any unsaved
        // edits to the stored or default values.
        AbstractModelSegmentation mSegmentation = getModelSegmentation(analyse);
        if (mSegmentation != null) {
            minAreaField.setValue(mSegmentation.getMinArea());
            shrinkInputField.setValue(mSegmentation.getShrink());
            separateComboBox.setSelectedItem(mSegmentation.getSeparateOption());
            // Only a ModelSegmentation carries an inverse flag; for other
            // AbstractModelSegmentation types the checkbox keeps whatever state it already had.
            if (mSegmentation instanceof ModelSegmentation) {
                ModelSegmentation segmentation = (ModelSegmentation) mSegmentation;
                inverseCheckBox.setSelected(segmentation.isInverse());
            }
        } else {
            // Calculate default value
            int minArea = calculateMinArea();
            minAreaField.setValue(minArea);

            shrinkInputField.setValue(0.0);
            separateComboBox.setSelectedItem(SegmentationParameter.SeparateOption.NORMAL);
            inverseCheckBox.setSelected(false);
        }
    }

    /**
     * Estimates the area as 20% of the average pixels per object, scaled by reduce squared, then
     * rounds it down to one significant digit. For example, 60000 pixels, 4 objects and reduce 3
     * give 15000 * 0.2 * 9, about 27000, which becomes 20000.
     */
    private int calculateMinArea() {
        RtObjectIdentificationHelper.RtIdentifiedObjectList list = this.model.getObjects();
        // With no detected objects the default is 0, and the division by list.size() below is
        // never reached.
        if (list.isEmpty()) return 0;
        int reduce = model.getReduce();
        int avg = (int) (model.getPixelCount() / list.size() * 0.2f * Math.pow(reduce, 2));
        return round(avg);
    }

    /**
     * Keeps only the leading digit and zeroes the rest: 4321 becomes 4000 and 57 becomes 50.
     * Values from 5 to 9 become 5, and anything below 5, negatives included, becomes 0.
     */
    private int round(int val) {
        if (val >= 1000000)
            return ((int) (val / 1000000.0)) * 1000000;
        if (val >= 100000) {
            return ((int) (val / 100000.0)) * 100000;
        }
        if (val >= 10000) {
            return ((int) (val / 10000.0)) * 10000;
        }
        if (val >= 1000) {
            return ((int) (val / 1000.0)) * 1000;
        }
        if (val >= 100) {
            return ((int) (val / 100.0)) * 100;
        }
        if (val >= 10) {
            return ((int) (val / 10.0)) * 10;
        }
        if (val >= 5) {
            return 5;
        }
        return 0;
    }
}
