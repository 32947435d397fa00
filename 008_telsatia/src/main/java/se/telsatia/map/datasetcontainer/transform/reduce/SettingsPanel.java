/*
 * Builds the settings panel for a reduce-to-average transformation, where the user picks how
 * observations are grouped before averaging: all together, in fixed-size groups, by a category
 * column, by row or by column. Every radio button, the group checkbox, the category combo and the
 * group-size field report changes back through transformation.triggerEvent, but only while the
 * doevent flag is true. LoadProperty and updateClasses clear that flag while they change controls
 * from code, so restoring or refilling the panel does not recalculate. After the transformation
 * runs, finishTransformation writes group numbers into the selected category column and announces
 * the change globally.
 */
package se.telsatia.map.datasetcontainer.transform.reduce;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.transform.TransformMatrix;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.datasetcontainer.transform.category.DataInfoClassEvent;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.register.RegisterKeyManager;

public class SettingsPanel extends CleanUpPanel implements JValidateNumberField.NumberChangedInterface {
	/**
	 * Codes returned by getGroupType and stored under the "groupType" property key.
	 */
	public static final byte ALLINONEGROUP = 0;
	public static final byte BYGROUP = 1;
	public static final byte BYCLASS = 2;
	public static final byte BYROW = 3;
	public static final byte BYCOLUMN = 4;
	/**
	 * Set to null by cleanUpChild; updateClasses then returns early instead of failing.
	 */
	private ReduceToAverage transformation;

	class CItemListener implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent event) {
			

			// Only SELECTED is acted on for the radio buttons, so switching between them recalculates once
			// rather than once for the deselected button and again for the selected one. The group
			// checkbox is outside the button group, so its DESELECTED event is acted on too.
			if (event.getStateChange() == ItemEvent.SELECTED || event.getSource() == groupCheckBox) {
				// Cleared while the panel is set from code, so restoring settings or refilling the
				// combo does not start a recalculation per change.
				if (doevent) {

					// Enabled states are refreshed before the trigger, so the transformation reads
					// controls that match the new selection.
					setEnabled();
					transformation.triggerEvent();
					if (getGroupType() == BYCLASS) {
					}

					
				}
			}

		}
	}

	/**
	 * Accepts values from 2 up, so a fixed-size group always holds at least two observations; it
	 * is editable only when "All" is selected with the group checkbox ticked.
	 */
	private final JTextFieldButtonUppDown groupSize = new JTextFieldButtonUppDown(2, Integer.MAX_VALUE, false);
	private final JRadioButton allCheckBox = new JRadioButton("All included observations");
	/**
	 * Kept outside the button group because it refines the "All" choice rather than replacing it;
	 * "All" plus this box reads back as BYGROUP.
	 */
	private final JCheckBox groupCheckBox = new JCheckBox("By group size");
	private final JRadioButton classCheckBox = new JRadioButton("By category");
	private final JRadioButton rowCheckBox = new JRadioButton("By row");
	private final JRadioButton columnCheckBox = new JRadioButton("By column");
	
	private final JComboBox comboBoxClass = new JComboBox();
	private boolean doevent = true;

	public SettingsPanel(ReduceToAverage transformation) {
		super(new GridBagLayout());
		this.transformation = transformation;
		// A class change in the data can add or remove category columns, so the combo is rebuilt;
		// returning true keeps the listener registered as far as this code shows.
		this.transformation.getDataInfo().addListener((DataInfoEvent event) -> {
			if (event.hasClassChanged()){
				updateClasses();
			}
			return true;
		});
		updateClasses();
		groupSize.setNumberChangedInterface(this);
		// Both start disabled to match the default "All" selection.
		groupSize.setEnabled(false);
		comboBoxClass.setEnabled(false);

		ButtonGroup group = new ButtonGroup();
		group.add(allCheckBox);
		group.add(classCheckBox);
		group.add(rowCheckBox);
		group.add(columnCheckBox);
		// Selected before the listeners are attached, so construction fires no transformation
		// event.
		allCheckBox.setSelected(true);
		CItemListener itemListener = new CItemListener();
		allCheckBox.addItemListener(itemListener);
		groupCheckBox.addItemListener(itemListener);
		classCheckBox.addItemListener(itemListener);
		comboBoxClass.addItemListener(itemListener);
		rowCheckBox.addItemListener(itemListener);
		columnCheckBox.addItemListener(itemListener);

		setBorder(EvinceBorderFactory.createEvinceBorder("Settings"));

		add(allCheckBox, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 0, 6), 0, 0));

		add(groupCheckBox, new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 12, 0, 6), 0, 0));
		add(new JLabel("Group size"), new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 12, 6, 0), 0, 0));
		add(groupSize, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 0, 6), 0, 0));

		add(classCheckBox, new GridBagConstraints(0, 3, 2, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 6, 0, 6), 0, 0));
		add(new JLabel("Category"), new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
				new Insets(6, 12, 0, 0), 0, 0));
		add(comboBoxClass, new GridBagConstraints(1, 4, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(6, 6, 6, 6), 0, 0));
		
		// Without this license the row and column buttons stay in the button group but are never
		// shown, so they can only be selected from code or loaded settings.
		if(RegisterKeyManager.isTelsatiaLicense()){
			JPanel panel = new JPanel();
			panel.setBorder(EvinceBorderFactory.createEvinceBorder("Image Specific"));
			panel.setLayout(new GridBagLayout());
			this.add(panel, new GridBagConstraints(0, 5, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(6, 0, 0, 0), 0, 0));
			panel.add(rowCheckBox, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
					new Insets(6, 6, 0, 6), 0, 0));
			panel.add(columnCheckBox, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
					new Insets(6, 6, 6, 6), 0, 0));
		}		
		// An empty label with full weight in a far row soaks up spare space, keeping the controls
		// packed at the top left.
		add(new JLabel(""), new GridBagConstraints(1, 10, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

	}
	
	/**
	 * The index vector gives, for each result position i, a row of the category column, and that
	 * row receives the value i. For example, ivec {4, 9} with a column size of 6 sets row 4 to 0
	 * and skips 9 because it lies outside the column.
	 */
	public void finishTransformation(){
		AbstractDataInfo dataInfo = transformation.getDataInfo();
		TransformMatrix matrix = dataInfo.getDataSet().getResultMatrix();
		InnerColumnClass innerClass = getSelectedClass();
		int[] ivec = matrix.getIndexForTransformation(!transformation.isObservation(),transformation);
		if(ivec!=null){
			int size = innerClass.getSize();
			for(int i=0;i<ivec.length;i++){
				if(ivec[i]<size){
					innerClass.setValueShort(ivec[i], (short)i);
				}
			}
			DataInfoEvent dievent = new DataInfoClassEvent(dataInfo,(byte) 2,innerClass.getCategory(),innerClass.getObject(),3);

			dataInfo.triggerGlobalEvent(dievent);
		}
	}
	
	public boolean getDoEvent(){
		return doevent;
	}
	
	/**
	 * Returns 1 only for plain "All"; for category, row or column selections it still returns the
	 * field value. For example, a category selection with 5 in the field returns 5.
	 */
	public int getGroupSize() {
		if (allCheckBox.isSelected() && !groupCheckBox.isSelected()) {
			return 1;
		}
		return (int) groupSize.getNumber();
	}

	/**
	 * Checks run in a fixed order, so a ticked group checkbox wins over a selected row or column
	 * button.
	 */
	public byte getGroupType() {
		if (classCheckBox.isSelected()) {
			return BYCLASS;
		}
		if (groupCheckBox.isSelected()) {
			return BYGROUP;
		}
		if (rowCheckBox.isSelected()) {
			return BYROW;
		}
		if (columnCheckBox.isSelected()) {
			return BYCOLUMN;
		}
		return ALLINONEGROUP;
	}

	/**
	 * Still returns null when the data offers no category columns.
	 */
	public InnerColumnClass getSelectedClass() {
		if (comboBoxClass.getSelectedItem() == null) {
			updateClasses();
		}
		return (InnerColumnClass) comboBoxClass.getSelectedItem();
	}

	public void LoadProperty(RandomInputStream ris, MapProperty property) {
		doevent=false;
		byte groupType = property.getPropertyByte("groupType", SettingsPanel.ALLINONEGROUP);
		// BYGROUP is stored as the "All" radio plus the checkbox, so both codes select "All" here
		// and the checkbox is set just below; any unknown code selects category.
		if ((groupType == SettingsPanel.ALLINONEGROUP) || (groupType == SettingsPanel.BYGROUP)) {
			allCheckBox.setSelected(true);
		} else if (groupType == SettingsPanel.BYROW) {
			rowCheckBox.setSelected(true);
		} else if (groupType == SettingsPanel.BYCOLUMN) {
			columnCheckBox.setSelected(true);
		} else {
			classCheckBox.setSelected(true);
		}

		groupCheckBox.setSelected(groupType == SettingsPanel.BYGROUP);
		groupSize.setNumber(property.getPropertyInt("groupSize", 2));

		// The default of -1 passes the check and clears the selection; an index at or beyond the
		// current list size is ignored.
		int classIndex = property.getPropertyInt("classIndex", -1);
		if (classIndex < comboBoxClass.getItemCount()) {
			comboBoxClass.setSelectedIndex(classIndex);
		}
		// Called directly because the item listener skips setEnabled while doevent is false.
		setEnabled();
		doevent=true;
	}

	
	/**
	 * Called by the group-size field when its number changes.
	 */
	@Override
	public void NumberChanged(int index, double value) {
		if (doevent == true) {
			transformation.triggerEvent();
		}
	}

	public void SaveProperty(RandomOutputStream ros) throws IOException {
		ros.writePropertyByte("groupType", getGroupType());
		ros.writePropertyInt("groupSize", (int) groupSize.getNumber());
		// Stores a position rather than the column, so the restored choice depends on the combo
		// listing the same columns in the same order.
		ros.writePropertyInt("classIndex", comboBoxClass.getSelectedIndex());
	}

	/**
	 * Compares each item's text with spaces removed, ignoring case, and selects the first match;
	 * if nothing matches, the selection is left unchanged.
	 */
	public void setCategory(String category) {
		String item;
		for (int i = 0; i < comboBoxClass.getItemCount(); i++) {
			item = String.valueOf(comboBoxClass.getItemAt(i));
			if (category.equalsIgnoreCase(EvinceScriptCommands.removeSpace(item))) {
				comboBoxClass.setSelectedIndex(i);
				break;
			}
		}
	}

	public void setDoEvent(boolean doevent) {
		this.doevent=doevent;
	}

	public void setGroupSize(int groupSize) {
		// Values below 2 fall back to the "All" radio and leave both the field and the group
		// checkbox as they were.
		if (groupSize<2){
			allCheckBox.setSelected(true);
		} else {
			this.groupSize.setNumber(groupSize);
		}

	}

	/**
	 * ALLINONEGROUP changes nothing, and BYGROUP ticks the checkbox without selecting "All".
	 */
	public void setGroupType(byte groupType) {
		switch (groupType) {
		case ALLINONEGROUP:
			break;// All
		case BYGROUP:
			groupCheckBox.setSelected(true);
			break;
		case BYCLASS:
			classCheckBox.setSelected(true);
			break;
		case BYROW:
			rowCheckBox.setSelected(true);
			break;
		case BYCOLUMN:
			columnCheckBox.setSelected(true);
			break;
		}
	}

	/**
	 * Lower-cased first, so matching ignores case; unknown names change nothing, and "all" does
	 * not untick the group checkbox.
	 */
	public void setGroupType(String groupType) {
		groupType = groupType.toLowerCase();
		if (groupType.equals("all")) {
			allCheckBox.setSelected(true);
		} else if (groupType.equals("group")) {
			allCheckBox.setSelected(true);
			groupCheckBox.setSelected(true);
		} else if (groupType.equals("category")) {
			classCheckBox.setSelected(true);
		} else if (groupType.equals("row")) {
			rowCheckBox.setSelected(true);
		} else if (groupType.equals("column")) {
			columnCheckBox.setSelected(true);
		}

	}

	public void setSelectedClass(InnerColumnClass category) {
		comboBoxClass.setSelectedItem(category);
	}

	/**
	 * Keeps the current selection across the rebuild and restores it by equality, so a column that
	 * no longer exists leaves the combo on whatever removeAllItems and addItem selected.
	 */
	public void updateClasses() {
		if (transformation == null) {
			return;
		}
		if (transformation.isLoaded() == false){
			return;
		}
		doevent=false;
		final Object selectedItem = comboBoxClass.getSelectedItem();
		
		// Removing and adding items fires item events at the shared listener, which doevent,
		// cleared above, keeps from triggering the transformation.
		comboBoxClass.removeAllItems();
		AbstractDataInfo abstractDataInfo = transformation.getDataInfo();
		if (abstractDataInfo != null) {

			Transformations transformationNode = abstractDataInfo.getTransformationNode();
			int columns = transformationNode.getColumnCount();
			for (int i = 0; i < columns; i++) {
				// column type 4 marks the columns offered as categories
				if (transformationNode.getColumnType(i)==4) {
					this.comboBoxClass.addItem(transformationNode.getInnerColumn(i));
				}
			}
			// group type 11 holds the prediction classes
			PredictionClasses innerColumnGroup = (PredictionClasses) abstractDataInfo
					.getGroupColumnByType(11);
			if (innerColumnGroup != null) {
				if (innerColumnGroup.getColumnCount() > 0) {
					for (int i = 0; i < innerColumnGroup.getColumnCount(); i++) {
						comboBoxClass.addItem(innerColumnGroup.getInnerColumn(i));
					}
				}
			}
		}
		if (selectedItem != null) {
			comboBoxClass.setSelectedItem(selectedItem);
		}
		// With no categories to offer, the category option cannot be chosen.
		classCheckBox.setEnabled(comboBoxClass.getItemCount() > 0);
		doevent=true;

	}

	@Override
	protected void cleanUpChild() {
		this.transformation = null;
	}

	private void setEnabled() {
		// The size field is editable only for "All" with grouping, and grouping is unavailable
		// while a category is chosen, because getGroupType would return BYCLASS anyway.
		groupSize.setEnabled(allCheckBox.isSelected() && groupCheckBox.isSelected());
		groupCheckBox.setEnabled(classCheckBox.isSelected() == false);
		comboBoxClass.setEnabled(classCheckBox.isSelected());

	}

}
