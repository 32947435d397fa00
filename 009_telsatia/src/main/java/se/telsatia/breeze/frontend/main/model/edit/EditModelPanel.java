/*
 * Builds the model editing screen. The constructor assembles the editable sections for an
 * analysis: record groups always, external test groups only for classification methods, categories
 * only for sample PCA, and the settings tree last. It hands them to setLists. addCustomInput adds
 * a model-type combo box that writes the chosen method back to the analysis and saves at once. The
 * back action also clears cached data sets for the root entry.
 */
package se.telsatia.breeze.frontend.main.model.edit;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JList;
import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertyViewPanel;
import se.telsatia.breeze.frontend.main.record.edit.EditCategoriesPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.AbstractEditEntryMainPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.EditBreezeList;

/**
 * The edit list displayed when editing a model. In addition to the record
 * groups, classification models also have external groups, sample PCA models
 * have categories and any model will have settings (xml properties)
 *
 */
public class EditModelPanel extends AbstractEditEntryMainPanel {

	public EditModelPanel(BreezeProgress progress, BreezeFrame frame, BreezeType type, Analyse entry) {
		super(frame, type, "Model", entry, entry, false);
        
        emptyPage.setDescription("Add and remove record groups.");
        // Each section gets a supplier lambda, so its edit panel is only constructed when the
        // supplier is called. The list it displays is passed in directly.
        viewClassList.add(new EditViewClass(EditBreezeList.BreezeListType.RecordGroups, () -> new EditRecordGroupPanel(this, entry, false), entry.getGroups()));
	    if (entry.getModelMethod().isClassification()) {
	    	// This uses the same panel type as record groups, but created with the external-set
	    	// flag true and showing the external groups list.
	    	viewClassList.add(new EditViewClass(EditBreezeList.BreezeListType.ExternalTestGroups, () -> new EditRecordGroupPanel(this, entry, true), entry.getExternalGroups()));
	    }
	    if (entry.getModelMethod().equals(BasicAnalyse.ModelMethod.SamplePca)) {
	    	viewClassList.add(new EditViewClass(EditBreezeList.BreezeListType.Category, () -> new EditCategoriesPanel(this, entry), entry.getCategoryFactors().getList(), true, false));
	    }
		
	    // The settings list is a flattened copy of the property tree. It is filled from the root
	    // property at depth 0 before the section is registered.
	    final ArrayList properties = new ArrayList<>();
        addChildNodesRecursive(properties, entry.getProperties().getRootProperty(), 0);
		viewClassList.add(new EditViewClass(EditBreezeList.BreezeListType.Settings, () -> new XmlPropertyViewPanel(this, entry), properties, false, true));
        
        // All sections must already be in viewClassList at this point, since the list is handed
        // over once here.
        setLists(viewClassList, null, "Recordings");
	}

	@Override
	protected void addCustomInput(JPanel panel, se.telsatia.breeze.entry.Entry entry) {
		// Model type
		final Analyse analyse = (Analyse) entry;
		final BasicAnalyse.ModelMethod selected = analyse.getModelMethod();
		// Choices are limited to the current method's getSimilarWizardMethods. Picking one sets it
		// on the analysis and saves immediately, not on a later confirm.
		BreezeComboBoxInputField<BasicAnalyse.ModelMethod> modelMethodField = new BreezeComboBoxInputField<>("Model type", selected.getSimilarWizardMethods(),
                    selected, s -> {
                        analyse.setModelMethod(s);
                        analyse.save();
                     });
		modelMethodField.setRenderer(new ModelMethodCellRenderer());
		modelMethodField.setName("modelType");
		// With a single choice there is nothing to switch to, so the field is disabled.
		modelMethodField.setEnabled(modelMethodField.getItemCount() > 1);
		
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		// Using the component count as gridy places the field on the next free row. With 3
		// components already present, it lands on row 3.
		constraints.gridy = panel.getComponentCount();
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(10, 30, 10, 30);
		panel.add(modelMethodField, constraints);
	}
	
	/**
	 * Just a cell renderer for the model methods so that we can show clean names
	 *
	 */
    public static class ModelMethodCellRenderer extends BreezeComboBox.ComboBoxListCellRenderer {

	/**
	 * The argument 0 is passed unchanged to the base combo box renderer.
	 */
	public ModelMethodCellRenderer() {
	    super(0);
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
		boolean cellHasFocus) {
	    
	    // Model methods are shown as their method string formatted by StringHelper.formatLabel.
	    // Other values reach the base renderer unchanged.
	    if (value instanceof BasicAnalyse.ModelMethod) {
		value = StringHelper.formatLabel(((BasicAnalyse.ModelMethod) value).getMethod());
	    }
	    
	    return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	}
    }
    
    @Override
    public void backButtonClicked() {
    	super.backButtonClicked();
		// This runs after the base back handling and clears the data set cache for the root entry.
		DataSetCache.clear(getRootEntry());
    }
}
