/*
 * Lets the user pick which study, and which group within it, one AnalyseSpectralGroup of a model
 * refers to. The constructor fills the study box from the master cache and the group box from the
 * initially selected study. showEntry then loads an entry, resolves its Group and selects both
 * boxes to match. The settingdata flag is raised whenever boxes change from code, so the item
 * listeners react only to user picks. A user pick sets the group on the entry and asks
 * EditModelPanel to select and save it. A duplicate button on the main panel copies the current
 * entry into the model's groups.
 */
package se.telsatia.breeze.frontend.main.model.edit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.AnalyseSpectralGroup;
import se.telsatia.breeze.entry.cache.BaseWorkflowList;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.BreezeTextComponentAncestor;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;

/**
 * Panel that displays the group and study selection boxes when editing the
 * record group of a model
 *
 */
public class EditRecordGroupPanel extends AbstractViewPanel implements BreezeTextComponentAncestor {

    /**
     * This holds the entry currently edited. It is replaced each time showEntry receives an
     * AnalyseSpectralGroup.
     */
    private AnalyseSpectralGroup analyseSpectralGroup;
    private final EditModelPanel workflowPanel;
	/**
	 * The flag starts true and only drops to false at the end of showEntry, so box events before
	 * the first entry is shown are ignored.
	 */
	private boolean settingdata = true;

    private final BreezeButton duplicateButton;
    
    /**
     * One renderer instance is shared by both combo boxes.
     */
    private final DescriptorListCellRenderer descriptorListCellRenderer = new DescriptorListCellRenderer();

    public EditRecordGroupPanel(EditModelPanel workflowPanel2, Analyse analyse, boolean externalSet) {
	    
		this.workflowPanel = workflowPanel2;
		// The boxes are created in initComponents, so it must run before they are filled or
		// configured below.
		initComponents();

		for (BasicWorkflow state : BreezeMasterCache.getInstance().getStudyList()) {
		    studyComboBox.addItem(state);
		}
	    
		studyComboBox.setRenderer(descriptorListCellRenderer);
		studyComboBox.setName("study");
		// If no study is selected after filling, setStudy is skipped and the group box stays
		// empty.
		Workflow selectedStudy = (Workflow)studyComboBox.getSelectedItem();
		if (selectedStudy != null) {
			setStudy(selectedStudy);
		}
		recordComboBox.setRenderer(descriptorListCellRenderer);
		recordComboBox.setName("group");
		
		duplicateButton = new BreezeButton();
        duplicateButton.setDesc("Duplicate");
        duplicateButton.setDescForeground(new Color(110, 110, 110));
		// The icon is resolved as a classpath resource through the class of the EditModelPanel.
		duplicateButton.setIcon(new ImageIcon(this.workflowPanel.getClass().getResource("/images/material/content_copy.png")));
		duplicateButton.addMouseListener(new MouseAdapter() {
		    @Override
		    public void mouseClicked(MouseEvent e) {
		        
		        // Copies the entry shown now, appends the copy to the model's groups, and lets the
		        // edit panel select and save the copy.
		        final AnalyseSpectralGroup newGroup = analyseSpectralGroup.copy();
		        analyse.getGroups().add(newGroup);
			    workflowPanel.selectEntryAndSave(newGroup);
		    }
		});
    }
    
    @Override
	public void addComponent(BreezeMainPanel panelEntryPanel) {
		super.addComponent(panelEntryPanel);
		// The duplicate button joins the main panel's right-side buttons when this view is added
		// to it.
		panelEntryPanel.addRightButton(duplicateButton);
	}
    
    @Override
    public String getType() {
        return "RecordGroups";
    }
    
    @Override
    public void showEntry(Object bean, Object obj) {
        
        // The flag is raised first so the box changes below do not trigger a save through the
        // listeners.
        settingdata  = true;
        
	if (bean instanceof AnalyseSpectralGroup) {
	    
	    analyseSpectralGroup = ((AnalyseSpectralGroup) bean);
	    
	        // Get group
	    Group newRootConnection = analyseSpectralGroup.getGroup();
	    // A missing Group is resolved in one of two ways. Without a study id, the group box's
	    // current selection is taken and stored on the entry. Otherwise the study is found by id
	    // and its child with the entry's group id is used.
	    if (newRootConnection == null) {
		
	    String sid = analyseSpectralGroup.getStudyId();
		if (sid == null) {
		    newRootConnection = (Group) recordComboBox.getSelectedItem();
		    if(analyseSpectralGroup != null){
			analyseSpectralGroup.setGroup(newRootConnection);
		    }
		} else {
		    
			// getParent(Project) yields the study list, which is cast to BaseWorkflowList for the
			// id lookup. An unknown id leaves the group null.
			Workflow parent = ((BaseWorkflowList) getParent(BreezeType.Project)).byId(sid);
		    if (parent != null) {
			newRootConnection = getGroupById(parent, analyseSpectralGroup.getGroupId());
		    }
		}
	    }
	    // For a found group, its parent study is selected and the group box is refilled from that
	    // study before the group itself is selected. Selecting the group first would be lost when
	    // setStudy clears the box.
	    if (newRootConnection != null) {
	        
	        final Workflow parent = newRootConnection.getParent();
		    studyComboBox.setSelectedItem(parent);
		    setStudy(parent);
		    recordComboBox.setSelectedItem(newRootConnection);
	    }
	}
	// From here on, box changes count as user edits.
	settingdata = false;
    }

    /**
     * This is a linear search of the study's children by uid. It returns null for a null id or
     * when no child matches.
     */
    public se.telsatia.breeze.entry.group.Group getGroupById(Workflow parent, String groupId) {
	
	if (groupId != null) {
	    for (Group group : parent.getChildList()) {
	        if (groupId.equals(group.getUid())) {
	            return group;
	        }
	    }
	}
	return null;
    }

	private static Iterable getParent(BreezeType type) {
		return getRootEntry(type);
	}

    /**
     * Analyse, Workflow and Project map to the corresponding master cache lists. Any other type
     * yields null.
     */
    private static Iterable getRootEntry(BreezeType type) {
        
        Iterable parent;
       
        switch (type) {
        case Analyse:
            parent = BreezeMasterCache.getInstance().getAnalyseList();
            break;
        case Workflow:
            parent = BreezeMasterCache.getInstance().getWorkflowList();
            break;
        case Project:
            parent = BreezeMasterCache.getInstance().getStudyList();
            break;
        default:
            parent = null;
        }
        return parent;
    }

	/**
	 * Stores the edited entry through the model panel, then calls updateSelected on it.
	 */
	private void recordGroupChanged() {
		
		workflowPanel.selectEntryAndSave(analyseSpectralGroup);
		workflowPanel.updateSelected();
	}

    private class DescriptorListCellRenderer extends BreezeComboBox.ComboBoxListCellRenderer {

        public DescriptorListCellRenderer() {
            super(0);
        }

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

            // Descriptor infos show their description and entries show their name. Any other value
            // is passed through unchanged.
            if (value instanceof AbstractDescriptorInfo) {
            	value = ((AbstractDescriptorInfo) value).getDescription();
            }
            else if (value instanceof Entry) {
            	value = ((Entry) value).getName();
            }
            
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    private JPanel emptyPanel;
    private BreezeComboBox recordComboBox;
    private JLabel recordLabel;
    private BreezeComboBox studyComboBox;
    private JLabel studyLabel;

    /**
     * Rows are study label 0, study box 1, group label 2 and group box 3. The filler panel on row
     * 20 has weights of 1, so it takes the spare space below the fields.
     */
    private void initComponents() {

        recordLabel = new JLabel();
        recordComboBox = new BreezeComboBox();
        studyLabel = new JLabel();
        studyComboBox = new BreezeComboBox();
        emptyPanel = new JPanel();

        setBackground(new Color(51, 51, 51));
        setLayout(new GridBagLayout());

        recordLabel.setFont(new Font("Tahoma", 0, 18)); // NOI18N
        recordLabel.setForeground(new Color(255, 255, 255));
        recordLabel.setText("Group");
        
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(10, 40, 0, 0);
        add(recordLabel, gridBagConstraints);

        recordComboBox.addItemListener(this::recordComboBoxItemStateChanged);
        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();


        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 3;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.insets = new Insets(10, 40, 10, 40);
        add(recordComboBox, gridBagConstraints2);

        studyLabel.setFont(new Font("Tahoma", 0, 18)); // NOI18N
        studyLabel.setForeground(new Color(255, 255, 255));
        studyLabel.setText("Study");

        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 0;
        gridBagConstraints3.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints3.insets = new Insets(10, 40, 0, 0);
        add(studyLabel, gridBagConstraints3);

        studyComboBox.addItemListener(this::studyComboBoxItemStateChanged);
        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();

        gridBagConstraints4.gridx = 0;
        gridBagConstraints4.gridy = 1;
        gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.insets = new Insets(10, 40, 10, 40);
        add(studyComboBox, gridBagConstraints4);

        emptyPanel.setLayout(new BorderLayout());
        GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
        gridBagConstraints13.gridx = 0;
        gridBagConstraints13.gridy = 20;
        gridBagConstraints13.weightx = 1.0;
        gridBagConstraints13.weighty = 1.0;
        add(emptyPanel, gridBagConstraints13);

    }

    /**
     * Only user selections act. A newly selected study refills the group box with the flag raised,
     * so the group box listener stays silent. The entry then takes whatever the refilled box now
     * selects.
     */
    private void studyComboBoxItemStateChanged(ItemEvent evt) {

        if (!settingdata) {

                if (evt.getStateChange() == ItemEvent.SELECTED) {

                    Workflow workflow = (Workflow) studyComboBox.getSelectedItem();
                        
                    // Set group
                    settingdata = true;
                    setStudy(workflow);
                    settingdata = false;
                    updateSelectedRecordGroup();
                }
	    }
    }

    private void setStudy(Workflow workflow) {

        // Clearing first keeps the groups of a previously selected study out of the box.
        recordComboBox.removeAllItems();

        for (Group group : workflow.getChildList()) {
        	recordComboBox.addItem(group);
        }
    }

    /**
     * Deselection events are ignored, so each user pick saves once, on its SELECTED event.
     */
    private void recordComboBoxItemStateChanged(ItemEvent evt) {

        if (!settingdata) {

                // Set group in analyseSpectralGroup
                if (evt.getStateChange() == ItemEvent.SELECTED) {
                    updateSelectedRecordGroup();
                }
            }
    }

    /**
     * The selected group may be null if the box is empty. It is set on the entry when one is
     * shown, and the change is then saved through recordGroupChanged.
     */
    private void updateSelectedRecordGroup() {
        Group newConnection = ((Group) recordComboBox.getSelectedItem());

        if(analyseSpectralGroup != null){
            analyseSpectralGroup.setGroup(newConnection);
        }
        recordGroupChanged();
    }

}
