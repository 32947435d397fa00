/*
 * An abstract panel that lists the measurements of one group, where each measurement is a folder
 * under the group's folder. Creating, duplicating and moving measurements work on those folders
 * first, then update the group's children, the entry list and the thumbnail and dataset caches.
 * When the group has no measurements, the list is replaced by a single EmptyMeasurement
 * placeholder, and the buttons panel is hidden while that placeholder is selected. Adding and
 * opening entries are disabled here, while duplicating is enabled.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.ClasspathResourceFile;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.MeasurementViewPanel;
import se.telsatia.breeze.frontend.common.view.preview.MeasurementPopup;
import se.telsatia.breeze.frontend.main.play.WorkflowMainPanel;
import se.telsatia.breeze.frontend.main.record.panel.GroupMainPanel;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;

/**
 * Lists the {@link Measurement}s of a group.
 *
 */
public abstract class EntryMeasurementPanel extends EntryMainSwitchPanel {
    /**
     * Fixed at construction; supplies the folder for new, moved and duplicated measurements, the
     * next measurement name, and the cache cleared on back.
     */
    protected final Group group;
    protected MeasurementViewPanel measurementViewPanel;
	private final GroupMainPanel groupPanel;

    public EntryMeasurementPanel(BreezeProgress progress, GroupMainPanel groupPanel, 
    		BreezeType subType, String title, String createLabel, Group group) {
        super(groupPanel.getFrame(), subType);
    	this.groupPanel = groupPanel;
        this.group = group;

        emptyPage.setDescription("Press "+createLabel+" to create and measure into a new measurement");
        setStatusPanel(createStatusPanel());
        
        BreezeButton moveButton = EntryMainHelper.createButton("Move", "material/move_item",
        		()-> showMoveMeasurementsDialog(this, Measurement.getMeasurements(getSelectedEntries())));
        addLeftButton(moveButton);
    }

	public static void showMoveMeasurementsDialog(BreezeMainPanel panel, 
    		List<Measurement> selectedEntries) {
    	// The old group and its workflow are taken from the first selected measurement;
    	// List.getFirst throws on an empty list.
    	Group oldGroup = selectedEntries.getFirst().getParent();
    	final Workflow workflow = oldGroup.getParent();
		final Color color = panel.getPageColor();
		BreezeOptionDialog.showDialog(panel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
				.setColor(color)
				.setTitle("Select Group")
				.setCustomPanel(new WorkflowMainPanel.SelectOrCreateGroupPanel(workflow))
				.setActionListener(event->{
					final WorkflowMainPanel.SelectOrCreateGroupPanel selectPanel = ((WorkflowMainPanel.SelectOrCreateGroupPanel)(event.getBreezeCustomPanel()));
					final Group group = selectPanel.getOrCreateGroup(workflow, panel);
					// This is a reference comparison, so choosing the same group leaves everything
					// unchanged.
					if (oldGroup != group) {
						// If any target folder already exists, the user must confirm replacing it;
						// declining moves nothing.
						if (checkIfMeasurementExists(group, selectedEntries)) {
							BreezeOptionDialog.showDialog(panel.getFrame(), AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
	        						.setColor(color)
	        						.setTitle("Measurement exist")
	        						.setText("Measurement name already exists, do you want to replace existing?")
	        						.setActionListener(event2->{
	        							moveMeasurements(panel, group, selectedEntries);
	        						}));
						} else {
							moveMeasurements(panel, group, selectedEntries);
						}
					}
				}));
    }
    
    /**
     * For each measurement, the files move into a folder of the same name under the target group.
     * The measurement then leaves the old parent and, on measurement panels, the list. Any
     * same-named child of the target group is replaced by a new Measurement read from the
     * destination folder. The panel is marked dirty once, after the loop.
     */
    private static void moveMeasurements(BreezeMainPanel panel, Group group, List<Measurement> selectedEntries) {
    	for (Measurement meas : selectedEntries) {
    		File destFolder = new File(group.getFolder(), meas.getName());
    		destFolder.mkdirs();
    		FileHelper.moveFiles(meas.getFolder(), destFolder);
    		if (panel instanceof EntryMeasurementPanel) {
    			panel.getEntryList().removeItem(meas);
    		}
    		meas.getParent().removeChild(meas);
			// Removing the existing same-named measurement keeps the group from holding two
			// children with one name.
			Measurement measInNode = group.getMeasurement(meas.getName());
			if (measInNode != null) {
				group.removeChild(measInNode);
			}
			group.addChild(new Measurement(destFolder, group));
			// The thumbnail and the dataset caches of the old parents still refer to the old
			// location, so they are dropped.
			ThumbnailManager.removeMeasurementImageFromCache(meas);
			DataSetCache.clearParents(meas);
    	}
    	panel.setDirty(true);
    }

	private static boolean checkIfMeasurementExists(Group group, List<Measurement> selectedEntries) {
    	// Returns true at the first name whose folder already exists in the target group; an empty
    	// list returns false.
    	for (Measurement meas : selectedEntries) {
    		if (new File(group.getFolder(), meas.getName()).exists()) {
    			return true;
    		}
    	}
		return false;
	}

	public GroupMainPanel getGroupPanel() {
		return groupPanel;
	}
    
    @Override
    protected String getSortName() {
    	return "sortMeasurement";
    }
    
    public MeasurementViewPanel getMeasurementViewPanel() {
		return measurementViewPanel;
	}
    
    @Override
	protected Entry createEntryLocal(Entry parent, String newName) {
    	// The parent argument is not used; the measurement always goes into this panel's group,
    	// and both are saved.
    	Measurement newMeas = new Measurement(newName, group);
    	newMeas.save();
    	group.save();
		return newMeas;
	}
    
    @Override
    protected ArrayList<BasicEntry> deleteEntries(BreezeProgress progress, List entriesToRemove) {
    	ArrayList<BasicEntry> removeList = super.deleteEntries(progress, entriesToRemove);
    	// After removal, the group descriptors are recomputed and then saved.
    	group.performGroupDescriptors();
    	group.save();
    	return removeList;
    }

	@Override
	protected void entryDoubleClicked(Object selected) {
		//Double click does nothing here
	}

	@Override
    public void rightClickOnSelected(MouseEvent me) {
        MeasurementPopup.showMeasurementsPopup(this, getSelectedEntries(), me);
    }
	
    @Override
	protected Entry duplicateEntry(BreezeProgressManager progressManager, Object entry, String name, 
			boolean createChilds, boolean duplicateImages) {
    	// Copies the measurement folder under the new name in this group and builds the new
    	// measurement from the copy; the backup folder is copied only if it exists.
    	final Measurement oldMeasurement = (Measurement) entry;
		final File destDir = new File(group.getFolder(), name);
		FileHelper.copyFolder(progressManager, oldMeasurement.getFolder(), destDir);
		final Measurement newMeasurement = new Measurement(destDir, group);
		File oldBackupFolder = oldMeasurement.getBackupFolder();
		if (oldBackupFolder.exists()) {
			File backupFolder = newMeasurement.getBackupFolder();
			FileHelper.copyFolder(progressManager, oldBackupFolder, backupFolder);
		}
		return newMeasurement;
    }

	@Override
	public String getEntryName() {
		return "Measurement";
	}

	@Override
	public String getNextEntryName() {
		return group.nextMeasurementName();
	}

	public void applyChangesRealtime(BreezeProgress progress) {
		// Applies pending changes to every selected entry, then refreshes the shown entry.
		ApplyChanges.applyChanges(progress, getSelectedEntries());
		showSelectedEntry(false);
	}

	@Override
	protected boolean canAddEntry() {
		return false;
	}

	@Override
	protected boolean canOpenEntry() {
		return false;
	}

	@Override
	protected boolean canDuplicateEntry() {
		return true;
	}
	
	@Override
	public Group getGroup() {
		return group;
	}
	
	@Override
	public void backButtonClicked() {
		// Clears the group's dataset cache before leaving the page.
		DataSetCache.clear(group);
		super.backButtonClicked();
	}

	@Override
	public String getDuplicateIcon() {
		return "material/content_copy";
	}
	
	@Override
	public boolean showEmptyPageIfNoItems() {
		// When the base class would show the empty page, a one-item placeholder list is shown and
		// selected instead; returning false means this panel never shows the empty page.
		if (super.showEmptyPageIfNoItems()) {
			final ArrayList emptyList = EmptyMeasurement.getEmptyMeasurementList(group);
			setEntryListModel(emptyList);
			selectEntry(emptyList.getFirst());
		}
		return false;//Dont show empty page if was selected empty item
	}
	
	@Override
	protected void entrySelected(Object selected) {
		super.entrySelected(selected);
		// The buttons panel is hidden while the placeholder is selected.
		buttonsPanel.setVisible(!(selected instanceof EmptyMeasurement));
	}
	
	/**
	 * A placeholder measurement with no data and a fresh root sample, shown as "No measurement"
	 * with a classpath information image.
	 */
	public static class EmptyMeasurement extends MeasurementWithoutIO {
		public EmptyMeasurement(Group group) {
			super(group);
			replaceRootSample(new RootSample());
		}
		
		@Override
		public boolean hasData() {
			return false;
		}
		
		@Override
		public boolean isGrayed(){
			return false;
		}
		@Override
		public String toString() {
			return "No measurement";
		}
		
		@Override
		public String getName() {
			return toString();
		}
		
		@Override
		public File getCustomImageFile() {
			return new ClasspathResourceFile("images/informationLarge.png");
		}
		
		/**
		 * Each call returns a new list holding one placeholder for the given group.
		 */
		public static ArrayList getEmptyMeasurementList(Group group) {
			final ArrayList breezeList = new ArrayList<>();
    		breezeList.add(new EmptyMeasurement(group));
			return breezeList;
		}
	}
}
