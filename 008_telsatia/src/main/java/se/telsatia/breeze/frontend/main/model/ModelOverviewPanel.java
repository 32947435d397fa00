/*
 * Shows a read-only summary of a model analysis: labels for type, method and algorithm, a rating
 * badge, and lists of factors, setup figures, wavelength ranges, pretreatments, crossvalidation
 * settings, segmentations and record groups. The constructor builds every field once. The
 * setListsToField override casts the entry to Analyse, fills the labels, record and factor lists,
 * and then calls addModelInformation for the setup, range, pretreatment, rating and
 * crossvalidation parts. Each list is rebuilt on every call, and all lists except the record
 * groups are hidden when they end up empty.
 */
package se.telsatia.breeze.frontend.main.model;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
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

/**
 * EntryOverviewPanel for models.
 */
public class ModelOverviewPanel extends EntryOverviewPanel {

    private final BreezeLabelField typeLabelField;
    private final BreezeLabelField modelTypeLabelField;
    private final BreezeListReadOnlyField factorListField = new BreezeListReadOnlyField("Factors");
    private final BreezeListReadOnlyField setupListField = new BreezeListReadOnlyField("Information");
    private final BreezeListReadOnlyField rangesListField = new BreezeListReadOnlyField("Wavelength ranges");
    private final BreezeListReadOnlyField pretreatmentListField = new BreezeListReadOnlyField(
	    "Pretreatments (In applied order)");
    private final BreezeListReadOnlyField crossvalidationListField = new BreezeListReadOnlyField("Crossvalidation");
    private final BreezeListReadOnlyField segmentationListField = new BreezeListReadOnlyField("Segmentation");
    private final BreezeListReadOnlyField recordListField = new BreezeListReadOnlyField("Record groups");
    private final BreezeListReadOnlyField externalRecordListField = new BreezeListReadOnlyField(
	    "External record test groups");
    private final BreezeLabelField machineLearningTrainerLabelField;
    /**
     * Last entry shown; it is only assigned in setListsToField and replaced on each call.
     */
    private Analyse analyse;
    private final RatingPanel ratingPanel;

    public ModelOverviewPanel(EntryMainPanel mainPanel) {
	super(mainPanel);
	typeLabelField = addLabelField("Type");
	modelTypeLabelField = addLabelField("Method");
	machineLearningTrainerLabelField = addLabelField("Algorithm");
	// These constraints put the rating badge in column 2 of the first row, pinned to the top-right
	// corner, so it sits beside the label fields rather than in the stacked field list.
	GridBagConstraints gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 2;
	gridBagConstraints.gridy = 0;
	gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
	ratingPanel = new RatingPanel();
	add(ratingPanel, gridBagConstraints);
	addComponentToField(factorListField);
	addComponentToField(setupListField);
	addComponentToField(rangesListField);
	addComponentToField(pretreatmentListField);
	addComponentToField(crossvalidationListField);
	addComponentToField(segmentationListField);
	addComponentToField(recordListField);
	addComponentToField(externalRecordListField);
	// These three lists are set to a single-column vertical layout, so each group or segmentation
	// sits on its own row.
	recordListField.setLayoutOrientation(JList.VERTICAL);
	externalRecordListField.setLayoutOrientation(JList.VERTICAL);
	segmentationListField.setLayoutOrientation(JList.VERTICAL);
    }

    @Override
    protected Image getDefaultImage() {
	URL url = this.getClass().getResource("/images/ModelTree_big.png");
	ImageIcon icon = new ImageIcon(url);
	return icon.getImage();
    }

    @Override
    protected void setListsToField(BasicEntry entry) {
	// The cast throws ClassCastException for any entry that is not an Analyse, so this panel only
	// accepts analyses.
	analyse = (Analyse) entry;
	BasicAnalyse.ModelMethod method = analyse.getModelMethod();
	typeLabelField.setValue(method.getTypeName());
	modelTypeLabelField.setValue(StringHelper.formatLabel(method.getMethod()));
	// Only runtime methods show the Algorithm label, filled with the left (name) part of the top
	// runtime result; for other methods the label is hidden so a stale name from an earlier entry
	// is not left on screen.
	if (method.isRuntime()) {
	    Pair<String, ?> top = analyse.getTopRuntimeMLResults();
	    machineLearningTrainerLabelField.setValue(top.getLeft());
	    machineLearningTrainerLabelField.setVisible(true);
	}
	else
	    machineLearningTrainerLabelField.setVisible(false);
	recordListField.setList(analyse.getGroups());
	externalRecordListField.setList(analyse.getExternalGroups());
	externalRecordListField.setVisibleIfItems();
	segmentationListField.setList(analyse.getSegmentations());
	segmentationListField.setVisibleIfItems();
	addModelInformation(analyse);
	// Classification is checked before quantification, and the label text changes with it; a
	// method that is neither gets an empty list, which setVisibleIfItems then hides.
	if (method.isClassification()) {
	    factorListField.setLabelText("Category");
	    factorListField.setList(analyse.getCategoryFactors().getList());
	}
	else if (method.isQuantification()) {
	    factorListField.setLabelText("Properties");
	    factorListField.setList(analyse.getPropertyFactors().getList());
	}
	else
	    factorListField.setEmptyList();
	factorListField.setVisibleIfItems();
    }

    private void addModelInformation(Analyse analyse) {
	List<ViewClass> setupLabels = new ArrayList<ViewClass>();
	List<ViewClass> rangeLabels = new ArrayList<ViewClass>();
	List<ViewClass> pretreatments;
	ModelInformation modelInformation = analyse.getModelInformation();
	// Without model information the setup, range and pretreatment lists stay empty and are hidden,
	// but the rating and crossvalidation parts below are still refreshed.
	if (modelInformation != null) {
	    pretreatments = modelInformation.getListOfPretreatments().stream().map(ViewClass::new)
		    .collect(Collectors.toList());
	    // The sample count is labelled "Measurements" for SamplePca and "Samples" otherwise, so
	    // 120 samples show as "120 Samples" for any other method.
	    modelInformation.getNumberOfSamples().ifPresent(
		    i -> addSetupEntry(setupLabels, i, analyse.getModelMethod().equals(BasicAnalyse.ModelMethod.SamplePca) ? "Measurements" : "Samples"));
	    modelInformation.getNumberOfWaveLenghts().ifPresent(i -> addSetupEntry(setupLabels, i, "Wavelengths"));
	    modelInformation.getNumberComponents().ifPresent(i -> addSetupEntry(setupLabels, i, "Components"));
	    // Dcrit and Hotelling values are converted with doubleValue and formatted through
	    // NiceDataFormat before being joined with their caption.
	    modelInformation.getDcrit().ifPresent(
		    d -> addSetupEntry(setupLabels, NiceDataFormat.toString(d.doubleValue()), "Dcrit"));
	    modelInformation.getHotelling().ifPresent(
		    d -> addSetupEntry(setupLabels, NiceDataFormat.toString(d.doubleValue()), "Hotelling T2"));
	    modelInformation.getMLTrainingSeconds().ifPresent(seconds -> addSetupEntry(setupLabels, seconds, "Sec"));
	    // Ranges can only be formatted against a workflow; when there is none, or
	    // getFormatedRanges returns null, the range list stays empty and is hidden.
	    Workflow workflow = analyse.getWorkflowElseNull();
	    if (workflow != null) {
		List<String> formatedRanges = modelInformation.getFormatedRanges(workflow);
		if (formatedRanges != null)
		    for (String range : formatedRanges)
			addSetupEntry(rangeLabels, range);
	    }
	}
	else {
	    pretreatments = new ArrayList<ViewClass>();
	}
	// A null rating hides the badge; otherwise its text replaces the "0" set in RatingPanel.
	String rating = analyse.getFormatedRating();
	if (rating != null) {
	    ratingPanel.setValue(rating);
	    ratingPanel.setVisible(true);
	}
	else
	    ratingPanel.setVisible(false);
	setupListField.setList(setupLabels);
	setupListField.setVisibleIfItems();
	rangesListField.setList(rangeLabels);
	rangesListField.setVisibleIfItems();
	pretreatmentListField.setList(pretreatments);
	pretreatmentListField.setVisibleIfItems();
	// Crossvalidation items are built only for methods that have crossvalidation; the local
	// properties fall back to full, 7 groups and EvenlySpread. With nothing set, the list reads
	// "Full", NiceDataFormat's text for 7 followed by " Groups", and the formatted type name. The
	// int 7 reaches the float overload by widening.
	List<ViewClass> crossvalidationItems = new ArrayList<ViewClass>();
	if (analyse.getModelMethod().hasCrossvalidation()) {
	    XmlProperties xmlProperties = analyse.getProperties();
	    addSetupEntry(crossvalidationItems, (xmlProperties.getPropertyBoolLocal("modelling/cvFull", true))
		    ? "Full" : "Partial");
	    addSetupEntry(crossvalidationItems, xmlProperties.getPropertyIntLocal("modelling/cvGroups", 7), "Groups");
	    addSetupEntry(crossvalidationItems,
		    StringHelper.formatLabel(xmlProperties.getPropertyLocal("modelling/cvType", "EvenlySpread")));
	}
	crossvalidationListField.setList(crossvalidationItems);
	crossvalidationListField.setVisibleIfItems();
	// Fields may have been shown or hidden above, so the layout is recomputed before repainting;
	// without revalidate, hidden fields could leave gaps or shown ones could stay unsized.
	getFieldPanel().revalidate();
	getFieldPanel().repaint();
    }

    /**
     * Returns the direct child nodes of a model that are models themselves
     *
     * @param model
     *            The parent model
     * @return A list of the child models, not including the parent model
     */
    public static List<AbstractModel> getModels(AbstractModel model) {
	// Only direct children are scanned, in index order, and non-model nodes are skipped, so a
	// model with no model children yields an empty list.
	List<AbstractModel> models = new ArrayList<AbstractModel>();
	for (int i = 0; i < model.getTreeNodeCount(); i++)
	    if (model.getTreeNodeAt(i) instanceof AbstractModel)
		models.add((AbstractModel) model.getTreeNodeAt(i));
	return models;
    }

    /**
     * The number is formatted with NiceDataFormat, and the text overload below does the null check
     * and appending.
     */
    public void addSetupEntry(List<ViewClass> labels, float i, String entryType) {
	addSetupEntry(labels, NiceDataFormat.toString(i), entryType);
    }

    /**
     * A null number adds nothing; otherwise the entry reads number, one space, then the caption,
     * for example "7 Groups".
     */
    public void addSetupEntry(List<ViewClass> labels, String number, String entryType) {
	if (number != null)
	    labels.add(new ViewClass(number + " " + entryType));
    }

    /**
     * Adds the text as a single entry, with no number; null is skipped.
     */
    public void addSetupEntry(List<ViewClass> labels, String entryType) {
	if (entryType != null)
	    labels.add(new ViewClass(entryType));
    }

    /**
     * A fixed 100 by 100 badge in the Analyse type colour with a 4-pixel border, with a "Rating"
     * header in row 0 and a large value label below it.
     */
    private static class RatingPanel extends JPanel {
	private final JLabel ratingLabel = new JLabel();

	public RatingPanel() {
	    super(new GridBagLayout());
	    this.setBackground(BreezeType.Analyse.getColor());
	    this.setBorder(BorderFactory.createLineBorder(
		    BreezeTheme.getInstance().getLabelForegroundMoreDifuse(), 4));
	    this.setMinimumSize(new java.awt.Dimension(100, 100));
	    this.setPreferredSize(new java.awt.Dimension(100, 100));
	    this.setLayout(new java.awt.GridBagLayout());

	    JLabel header = new JLabel();
	    header.setForeground(new java.awt.Color(255, 255, 255));
	    header.setText("Rating");
	    GridBagConstraints headerGridBagConstraints = new java.awt.GridBagConstraints();
	    headerGridBagConstraints.anchor = java.awt.GridBagConstraints.NORTH;
	    // The 10-pixel top inset keeps the header off the border.
	    headerGridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 0);
	    this.add(header, headerGridBagConstraints);

	    ratingLabel.setBackground(new java.awt.Color(102, 102, 102));
	    ratingLabel.setFont(new java.awt.Font("Tahoma", 0, 30));
	    ratingLabel.setForeground(new java.awt.Color(255, 255, 255));
	    ratingLabel.setHorizontalAlignment(SwingConstants.CENTER);
	    ratingLabel.setText("0");
	    ratingLabel.setVerticalAlignment(SwingConstants.CENTER);
	    ratingLabel.setHorizontalTextPosition(SwingConstants.CENTER);
	    ratingLabel.setMaximumSize(new java.awt.Dimension(60, 60));
	    ratingLabel.setMinimumSize(new java.awt.Dimension(60, 60));
	    ratingLabel.setPreferredSize(new java.awt.Dimension(60, 30));
	    GridBagConstraints ratingLabelGridBagConstraints = new java.awt.GridBagConstraints();
	    // Row 1 places the value under the header, and weights of 1 with BOTH fill let it take all
	    // remaining space, centred.
	    ratingLabelGridBagConstraints.gridy = 1;
	    ratingLabelGridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
	    ratingLabelGridBagConstraints.anchor = java.awt.GridBagConstraints.CENTER;
	    ratingLabelGridBagConstraints.weightx = 1;
	    ratingLabelGridBagConstraints.weighty = 1;
	    this.add(ratingLabel, ratingLabelGridBagConstraints);
	}

	/**
	 * Replaces the shown text as given, with no formatting.
	 */
	public void setValue(String rating) {
	    ratingLabel.setText(rating);
	}
    }
}
