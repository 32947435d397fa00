/*
 * Shows a read-only summary of a selected model (analysis) entry. It has label fields for type,
 * method and, for runtime methods, the top-ranked machine-learning algorithm, plus a rating box
 * and lists for factors, setup figures, wavelength ranges, pretreatments, crossvalidation
 * settings, segmentations and record groups. The base overview panel drives it by calling
 * setListsToField with the entry. That method fills the labels, group lists and factors, and hands
 * the remaining sections to addModelInformation. Each list field is hidden when its list ends up
 * empty, so only the sections an analysis has appear, and the field panel is laid out again at the
 * end.
 */
package se.telsatia.breeze.frontend.main.model;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.apache.commons.lang3.tuple.Pair;

import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.ModelInformation;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryOverviewPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.BreezeListReadOnlyField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.model.AbstractModel;

public class ModelOverviewPanel extends EntryOverviewPanel {
    private final BreezeLabelField typeLabelField;
    private final BreezeLabelField modelTypeLabelField;
    private final BreezeListReadOnlyField factorListField = new BreezeListReadOnlyField("Factors");
    private final BreezeListReadOnlyField setupListField = new BreezeListReadOnlyField("Information");
    private final BreezeListReadOnlyField rangesListField = new BreezeListReadOnlyField("Wavelength ranges");
    private final BreezeListReadOnlyField pretreatmentListField = new BreezeListReadOnlyField("Pretreatments (In applied order)");
    private final BreezeListReadOnlyField crossvalidationListField = new BreezeListReadOnlyField("Crossvalidation");
    private final BreezeListReadOnlyField segmentationListField = new BreezeListReadOnlyField("Segmentation");
    private final BreezeListReadOnlyField recordListField = new BreezeListReadOnlyField("Record groups");
    private final BreezeListReadOnlyField externalRecordListField = new BreezeListReadOnlyField("External record test groups");
    private final BreezeLabelField machineLearningTrainerLabelField;
    /**
     * Last entry passed to setListsToField, kept between calls.
     */
    private Analyse analyse;
    /**
     * Boxed rating display placed beside the fields; hidden whenever the analysis yields no
     * formatted rating.
     */
    private final RatingPanel ratingPanel;

    /**
     * Creates the three label fields, places the rating box in grid column 2, row 0 anchored to
     * the top right, then registers the list fields with addComponentToField in a fixed sequence.
     */
    public ModelOverviewPanel(EntryMainPanel mainPanel) {
        super(mainPanel);
        typeLabelField = addLabelField("Type");
        modelTypeLabelField = addLabelField("Method");
        machineLearningTrainerLabelField = addLabelField("Algorithm");

        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 2;
        c.gridy = 0;
        c.anchor = GridBagConstraints.NORTHEAST;
        add(ratingPanel = new RatingPanel(), c);

        addComponentToField(factorListField);
        addComponentToField(setupListField);
        addComponentToField(rangesListField);
        addComponentToField(pretreatmentListField);
        addComponentToField(crossvalidationListField);
        addComponentToField(segmentationListField);
        addComponentToField(recordListField);
        addComponentToField(externalRecordListField);

        // Record groups, external groups and segmentations are laid out as a single vertical
        // column.
        recordListField.setLayoutOrientation(JList.VERTICAL);
        externalRecordListField.setLayoutOrientation(JList.VERTICAL);
        segmentationListField.setLayoutOrientation(JList.VERTICAL);
    }

    @Override
    protected Image getDefaultImage() {
        // Image read from this classpath resource on each call.
        URL url = getClass().getResource("/images/ModelTree_big.png");
        return new ImageIcon(url).getImage();
    }

    @Override
    protected void setListsToField(BasicEntry entry) {
        // The base panel passes any BasicEntry; a non-Analyse entry fails this cast with
        // ClassCastException.
        analyse = (Analyse) entry;
        BasicAnalyse.ModelMethod modelMethod = analyse.getModelMethod();

        typeLabelField.setValue(modelMethod.getTypeName());
        modelTypeLabelField.setValue(StringHelper.formatLabel(modelMethod.getMethod()));

        // Only runtime methods show the algorithm field, filled with the left half of the top
        // runtime ML result pair; for other methods the field is hidden and its previous value is
        // left in place.
        if (modelMethod.isRuntime()) {
            Pair<String, ?> topRuntimeMLResults = analyse.getTopRuntimeMLResults();
            machineLearningTrainerLabelField.setValue(topRuntimeMLResults.getLeft());
            machineLearningTrainerLabelField.setVisible(true);
        } else {
            machineLearningTrainerLabelField.setVisible(false);
        }
        // Record groups are shown even when empty, while external groups and segmentations hide
        // themselves when they have no items.
        recordListField.setList(analyse.getGroups());
        externalRecordListField.setList(analyse.getExternalGroups());
        externalRecordListField.setVisibleIfItems();
        segmentationListField.setList(analyse.getSegmentations());
        segmentationListField.setVisibleIfItems();

//      Add components to "Setup" field
        addModelInformation(analyse);

        // Classification lists category factors under Category and quantification lists property
        // factors under Properties; any other method clears the list so setVisibleIfItems below
        // hides it.
        if (modelMethod.isClassification()) {
            factorListField.setLabelText("Category");
            factorListField.setList(analyse.getCategoryFactors().getList());
        } else if (modelMethod.isQuantification()) {
            factorListField.setLabelText("Properties");
            factorListField.setList(analyse.getPropertyFactors().getList());
        } else
            factorListField.setEmptyList();

        factorListField.setVisibleIfItems();
    }

    /**
     * Builds the Information, Wavelength ranges and Pretreatments lists from the analysis'
     * ModelInformation, then the rating and crossvalidation displays. With no ModelInformation all
     * three lists stay empty and are hidden, but rating and crossvalidation are still updated from
     * the analysis itself.
     */
    private void addModelInformation(Analyse analyse) {
        List setupList = new ArrayList();
        List rangeList = new ArrayList();
        List pretreatmentList;
        ModelInformation modelInformation = analyse.getModelInformation();
        if (modelInformation != null) {
            pretreatmentList = modelInformation.getListOfPretreatments().stream().map(ViewClass::new).collect(Collectors
                    .toList());
            // Each figure is added only if present, and numeric values go through the float
            // overload. SamplePca models label the count Measurements instead of Samples.
            modelInformation.getNumberOfSamples().ifPresent(integer -> {
                String message = analyse.getModelMethod().equals(BasicAnalyse.ModelMethod.SamplePca) ? "Measurements"
                        : "Samples";
                addSetupEntry(setupList, integer, message);
            });
            modelInformation.getNumberOfWaveLenghts().ifPresent(integer -> addSetupEntry(setupList, integer,
                    "Wavelengths"));
            modelInformation.getNumberComponents().ifPresent(integer -> addSetupEntry(setupList, integer,
                    "Components"));
            modelInformation.getDcrit().ifPresent(value -> addSetupEntry(setupList, NiceDataFormat.toString(value),
                    "Dcrit"));
            modelInformation.getHotelling().ifPresent(value -> addSetupEntry(setupList, NiceDataFormat.toString(value),
                    "Hotelling T2"));
            modelInformation.getMLTrainingSeconds().ifPresent(integer -> addSetupEntry(setupList, integer,
                    "Sec"));
            // Ranges need the workflow to be formatted; with no workflow, or a null range list,
            // the Wavelength ranges section stays empty and is hidden.
            Workflow workFlowElseNull = analyse.getWorkflowElseNull();
            if (workFlowElseNull != null)
            {
                List<String> formatedRanges = modelInformation.getFormatedRanges(workFlowElseNull);
                if (formatedRanges != null)
                    for (String range : formatedRanges)
                    {
                        addSetupEntry(rangeList, range);
                    }
            }
        } else
            pretreatmentList = new ArrayList();

        // A null formatted rating hides the rating box; its previous text is left unchanged but
        // unseen.
        String formatedRating = analyse.getFormatedRating();
        if (formatedRating != null) {
            ratingPanel.setValue(formatedRating);
            ratingPanel.setVisible(true);
        } else {
            ratingPanel.setVisible(false);
        }
        setupListField.setList(setupList);
        setupListField.setVisibleIfItems();
        rangesListField.setList(rangeList);
        rangesListField.setVisibleIfItems();
        pretreatmentListField.setList(pretreatmentList);
        pretreatmentListField.setVisibleIfItems();
        List<ViewClass> crossvalidation = new ArrayList<ViewClass>();

        // Only methods with crossvalidation get entries, read from the analysis' local properties
        // with defaults. A missing cvFull gives Partial, a missing cvGroups gives 7 formatted and
        // followed by Groups, and cvType defaults to EvenlySpread before formatLabel.
        if (analyse.getModelMethod().hasCrossvalidation()) {
            XmlProperties properties = analyse.getProperties();
            addSetupEntry(crossvalidation, properties.getPropertyBoolLocal("modelling/cvFull", false) ? "Full" : "Partial");
            addSetupEntry(crossvalidation, properties.getPropertyIntLocal("modelling/cvGroups", 7), "Groups");
            addSetupEntry(crossvalidation, StringHelper.formatLabel(properties.getPropertyLocal("modelling/cvType", "EvenlySpread")));
        }
        crossvalidationListField.setList(crossvalidation);
        crossvalidationListField.setVisibleIfItems();

        // Sections were shown or hidden above, so the field panel is revalidated to recompute its
        // layout and then repainted.
        getFieldPanel().revalidate();
        getFieldPanel().repaint();
    }

    /**
     * Collects the direct tree children of refmodel that are AbstractModel instances, in node
     * order, skipping any other node type; a node with no children gives an empty list.
     */
    public static List<AbstractModel> getModels(AbstractModel refmodel) {
        List<AbstractModel> out = new ArrayList<AbstractModel>();
        for (int i = 0; i < refmodel.getTreeNodeCount(); i++)
            if (refmodel.getTreeNodeAt(i) instanceof AbstractModel)
                out.add((AbstractModel) refmodel.getTreeNodeAt(i));
        return out;
    }

    /**
     * Formats the number with NiceDataFormat and delegates to the String overload; int arguments
     * such as sample counts arrive here widened to float.
     */
    public void addSetupEntry(List<ViewClass> stringList, float value, String s) {
        addSetupEntry(stringList, NiceDataFormat.toString(value), s);
    }

    /**
     * Appends value, a space and the unit label as one list item, e.g. value 0.5 and s Dcrit give
     * "0.5 Dcrit"; a null value adds nothing.
     */
    public void addSetupEntry(List<ViewClass> stringList, String value, String s) {
        if (value != null)
            stringList.add(new ViewClass(value + " " + s));
    }

    /**
     * Adds the value as its own item with no unit; null is skipped.
     */
    public void addSetupEntry(List<ViewClass> stringList, String value) {
        if (value != null)
            stringList.add((new ViewClass(value)));
    }

    /**
     * Fixed 100 by 100 box in the Analyse type colour with a 4-pixel border. A white Rating
     * caption sits in the top row, and below it a large centred value label takes all remaining
     * space through weights of 1.
     */
    private static class RatingPanel extends JPanel {
        private final JLabel ratingLabel = new JLabel();

        public RatingPanel() {
            super(new GridBagLayout());
            setBackground(BreezeType.Analyse.getColor());
            setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse(), 4));
            setMinimumSize(new Dimension(100, 100));
            setPreferredSize(new Dimension(100, 100));
            setLayout(new GridBagLayout());
            {
                JLabel label = new JLabel();
                label.setForeground(new Color(255, 255, 255));
                label.setText("Rating");
                GridBagConstraints c = new GridBagConstraints();
                c.anchor = GridBagConstraints.NORTH;
                c.insets = new Insets(10, 0, 0, 0);
                add(label, c);
            }
            {
                ratingLabel.setBackground(new Color(102, 102, 102));
                ratingLabel.setFont(new Font("Tahoma", Font.PLAIN, 30));
                ratingLabel.setForeground(new Color(255, 255, 255));
                ratingLabel.setHorizontalAlignment(SwingConstants.CENTER);
                // Placeholder until setValue is called from addModelInformation.
                ratingLabel.setText("0");
                ratingLabel.setVerticalAlignment(SwingConstants.CENTER);
                ratingLabel.setHorizontalTextPosition(SwingConstants.CENTER);
                ratingLabel.setMaximumSize(new Dimension(60, 60));
                ratingLabel.setMinimumSize(new Dimension(60, 60));
                ratingLabel.setPreferredSize(new Dimension(60, 30));
                GridBagConstraints c = new GridBagConstraints();
                c.gridy = 1;
                c.fill = GridBagConstraints.BOTH;
                c.anchor = GridBagConstraints.CENTER;
                c.weightx = 1;
                c.weighty = 1;
                add(ratingLabel, c);
            }
        }

        /**
         * Replaces the displayed text as given; no formatting is applied here.
         */
        public void setValue(String formatedRating) {
            ratingLabel.setText(formatedRating);
        }

    }


}
