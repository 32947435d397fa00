/*
 * An abstract entry list page that adds navigation buttons, a path-style title and actions to open
 * other main panels, the recorder or the selected entry, each inside a progress dialog. The
 * recorder path runs from the button made in createNextButton, which picks a group according to
 * the panel kind and the selection, through openRecorder to openBreezeRecorder. openBreezeRecorder
 * checks the license and opens a BreezeRecorder whose callback clears the group's dataset cache
 * and restores the selection. The path panel is created in CreateTitlePanel, and setFormatedTitle
 * uses it on measurement panels, so the title panel must exist before a title is set.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.GroupNode;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.BreezeViewStack;
import se.telsatia.breeze.frontend.common.ArrayTreeModel;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeFilter;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.main.MainPanel;
import se.telsatia.breeze.frontend.main.model.ModelMainPanel;
import se.telsatia.breeze.frontend.main.play.WorkflowMainPanel;
import se.telsatia.breeze.recorder.BreezeRecorder;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.register.RegInfo;

public abstract class EntryMainSwitchPanel extends EntryMainItemPanel{
	/**
	 * Starts with a null workflow; setStudyContext stores the workflow here and reapplies this
	 * filter to the entry list.
	 */
	protected final BreezeFilter.AnalyseStudy contextFilter = new BreezeFilter.AnalyseStudy(null);
	/**
	 * Null until CreateTitlePanel runs, which then shows it as the title component.
	 */
	private EntryPathPanel pathPanel;
	
    public EntryMainSwitchPanel(BreezeFrame frame, BreezeType type) {
        super(frame, type, type.getTitle(), true, true);
        // Switch buttons are added only when the application feature is registered and, within
        // that, only in GUI test mode; the left button points to the previous page type and the
        // right one to the next.
        if (RegInfo.isApplicationFeature()){
        	final GridBagConstraints c = new GridBagConstraints();
        	c.gridy = 1;
            c.fill = GridBagConstraints.BOTH;
            if (WorkspaceManager.GUITEST) {
            	final GridBagConstraints leftc = new GridBagConstraints();
            	leftc.gridx = 0;
            	final EntryComponents.SwitchButton leftButton = new EntryComponents.SwitchButton(this, false);
            	buttonsPanel.add(leftButton, leftc);
            	final GridBagConstraints rightc = new GridBagConstraints();
            	rightc.gridx = 2;
            	rightc.fill = GridBagConstraints.BOTH;
            	final EntryComponents.SwitchButton switchButton = new EntryComponents.SwitchButton(this, true);
            	bottomRightPanel.add(switchButton, rightc);
            	leftButton.setType(type.getPrev());
            	switchButton.setType(type.getNext());
            }
        }
        // Analyse pages hide the vertical label panel, except in GUI test mode.
        if (getPageType().equals(BreezeType.Analyse) && !WorkspaceManager.GUITEST) {
        	verticalLabelPanel.setVisible(false);
        }
    }
    
    @Override
    protected Component CreateTitlePanel(String infoText) {
    	// The title component override returns this path panel, so the title area shows the path
    	// panel instead of a component built from the title string.
    	pathPanel = new EntryPathPanel(this, "", false);
    	return new EntryTitlePanel(this, "") {
    		@Override
    		public JComponent createTitleComponent(String title) {
    			return EntryMainSwitchPanel.this.pathPanel;
    		}
    	};
    }
    
    @Override
    public void setFormatedTitle(Object title) {
    	super.setFormatedTitle(title);
    	// Only measurement panels forward the title to the path panel.
    	if (this instanceof EntryMeasurementPanel) {
    		pathPanel.setFormatedTitle(title);
    	}
    }
    
    @Override
    protected void addVerticalButtons(boolean addPlus) {
    	// Workflow-type pages with the application feature get a Model button, enabled only with
    	// AnalyseTree access and opened at 0.9 of the size; Project pages also get a Workflow
    	// button opened at full size.
    	if (getPageType().isWorkflow() && RegInfo.isApplicationFeature()){
    		BreezeButton button = EntryMainHelper.createButton("Model", BreezeType.Analyse.getIcon(), 
    				() -> openDialog(getSelectedEntry(), BreezeType.Analyse, .9));
    		button.setEnabled(BreezeUserManager.hasAccess(BreezeUserManager.AccessRight.AnalyseTree));
        	verticalButtons.addComponentInsets(button, 10, 5);
        	if (getPageType().equals(BreezeType.Project)) {
            	button = EntryMainHelper.createButton("Workflow", BreezeType.Workflow.getIcon(), 
        				() -> openDialog(getSelectedEntry(), BreezeType.Workflow, 1.));
            	verticalButtons.addComponent(button);
        	}
        }
        // Subclasses that override createNextButton change which button is stored here.
        nextButton = createNextButton();
        BreezeButton button = EntryMainHelper.createEditButton(this, !(this instanceof ModelMainPanel));
        button.setDesc("<html>Project<br>options</html>");
        // The indexes 98, 99 and 101 order the edit button, then the separator, then the settings
        // button; super is always called with false, whatever addPlus is.
        verticalButtons.addComponentLast(button, 98);
        verticalButtons.add(new BreezeSeparator(), GridBagHelper.create(99, new Insets(0, 5, 5, 5)));
        super.addVerticalButtons(false);
        verticalButtons.addComponent(EntryMainHelper.createSettingsButton(frame), 101, 10);
    }
    
    /**
     * Opens a new main panel of pageType for the current study context in a progress dialog;
     * propertySizePercent is handed to OpenEntryProgressAction.
     */
    private void openDialog(final Object entry, final BreezeType pageType, final double propertySizePercent) {
    	BreezeProgressDialog.startProgress(getFrame(), 
				new OpenEntryProgressAction(getFrame(), propertySizePercent) {
    			@Override
    			protected EntryMainPanel createOpenPanel() throws Exception {
    				// The new panel gets an empty progress manager of its own rather than the
    				// dialog's.
    				return MainPanel.createEntryMainPanel(EntryMainSwitchPanel.this.frame, BreezeProgressManager.createEmpty(),
    						pageType, EntryMainSwitchPanel.this.getStudyContext());
    			}
        }, "Opening...");
	}

	protected BreezeButton createNextButton() {
		// The license is checked for the study context before any group is chosen; then one of
		// three cases picks the group to record into.
		return EntryMainHelper.createColorNextButton("Recorder", BreezeType.Recorder, ()->{
			final Object entry = getSelectedEntry();
			ApplyChanges.checkLicenseForNode(getStudyContext());
			// On a workflow main panel, an empty group named "Analyse" is reused or created, and
			// the callback only clears that group's dataset cache.
			if (this instanceof WorkflowMainPanel) {
				final WorkflowMainPanel workflowPanel = (WorkflowMainPanel) this;
				final Workflow workflow = Workflow.getWorkflow(entry);
				WorkflowMainPanel.getEmptyGroupOrCreateNew(workflowPanel, workflow, 
						"Analyse", group -> {
							openBreezeRecorder(this, group, meas -> {
								DataSetCache.clear(group);
							});
				});
			} else if (entry instanceof Workflow) {
				final Workflow workflow = (Workflow) entry;
				BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
					.setColor(BreezeType.Recorder.getColor())
					.setTitle("Select Group")
					.setCustomPanel(new WorkflowMainPanel.SelectOrCreateGroupPanel(workflow))
					.setActionListener(event->{
						final WorkflowMainPanel.SelectOrCreateGroupPanel selectPanel = ((WorkflowMainPanel.SelectOrCreateGroupPanel)(event.getBreezeCustomPanel()));
						final Group group = selectPanel.getOrCreateGroup(workflow);
						openRecorder(group);
					}));
			} else {
				// Otherwise the group is derived from the selected entry, and may be null.
				final Group group = getGroup();
				openRecorder(group);
			}
		});
	}

	private void openRecorder(final Group group) {
		// A null group shows an information message instead of opening the recorder.
		if (group == null) {
			throw new ErrorHandler.InformationMessageException(
					"No Group to record into.\nPlease add a Group and try again.");
		}
		// After recording, a measurement panel reloads its list from the group's children and
		// selects the new measurement if one is passed in; other panels reselect the group.
		openBreezeRecorder(this, group, measurement -> {
			DataSetCache.clear(group); //Clear outdated dataset cache
			if (this instanceof EntryMeasurementPanel) {
				if (measurement != null) {
					setEntryListModel(group.getChildList());
					selectEntry(measurement);
				}
			} else {
				selectEntry(group);
			}
		});
	}
	
	public Group getGroup() {
		final Object context = getSelectedEntry();
		return Group.getGroup(context);
	}

	/**
	 * The recorder uses the source panel's frame and page type; the callback is passed through
	 * unchanged to BreezeRecorder.
	 */
	public void openBreezeRecorder(EntryMainPanel source, Group group, 
			BreezeRecorder.OnMeasurementCallback onMeasureCancelled) {
		ApplyChanges.checkLicenseForNode(getStudyContext());
    	final BreezeFrame frame = source.getFrame();
		BreezeProgressDialog.startProgress(frame, new OpenEntryProgressAction(frame) {
			@Override
			protected BreezeMainPanel createOpenPanel(){
				return new BreezeRecorder(getProgressManager(), frame, source.getPageType(), 
											group, onMeasureCancelled);
			}}, "Opening...", 0);
	}

	public void setStudyContext(Workflow workflow) {
		contextFilter.setWorkflow(workflow);
		// Reapplies the filter and keeps the current selection.
		getEntryList().setFilter(contextFilter, getSelectedEntry(), 0);
	}

	/**
	 * Returns null when the frame has no view stack.
	 */
	public Workflow getStudyContext() {
		final BreezeViewStack viewStack = getFrame().getViewStack();
		if (viewStack != null) {
			return viewStack.getStudyContext();
		}
		return null;
	}

	/**
	 * Returns null by default; createLocal passes a null parent and adds whatever this returns.
	 */
	protected Entry createEntryLocal(Entry parent, String name) {
		return null;
	}
    
    @Override
    protected void createLocal() {
    	final String title = getEntryName();
	    	// Shows an input dialog prefilled with a name made unique against the current list; on
	    	// confirm, the entry is created, added, and the first tab is shown.
	    	BreezeOptionDialog.showDialog(frame, 
					AbstractBreezeDialog.MessageType.INPUT_OPTION.createConfig()
					.setColor(getPageColor())
					.setTitle("New "+title)
					.setText("Enter name for the new "+title+":")
					.setInputObject(EntryMainHelper.getUniqueName(getNextEntryName(), getEntryList().getList()))
					.setActionListener(event -> {
						Entry entry = createEntryLocal(null, event.result().toString());
						addEntry(entry);
						showFirstTab();
					}));
    }
    
    @Override
    protected void openButtonClicked(Object selected) {
    	// Group nodes are ignored, since they are already open in full.
    	if (selected instanceof GroupNode) {
			return;// Is open all
		}
    	// A null selection or the root list throws NoEntrySelectedException with the entry name.
    	if (selected != null && !(selected instanceof ArrayTreeModel.RootList)) {
			BreezeProgressDialog.startProgress(getFrame(), 
					new OpenEntryProgressAction(getFrame(), getOpenEntrySizePercent()) {
	    			@Override
	    			protected BreezeMainPanel createOpenPanel() {
						return EntryMainSwitchPanel.this.createOpenPanel(getProgressManager(), selected);
	    			}
	        }, "Opening...", 0);
        } else {
           throw new NoEntrySelectedException(getEntryName());
        }
    }

	/**
	 * Size fraction for the opened entry panel; 1 means full size, and subclasses may return less.
	 */
	protected double getOpenEntrySizePercent() {
		return 1.;
	}
}
