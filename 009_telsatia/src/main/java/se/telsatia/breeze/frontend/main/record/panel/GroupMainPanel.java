/*
 * Lists and manages the groups of one workflow. New groups are created and saved under that
 * workflow. A duplicate either copies the original's measurements or starts with one new
 * measurement. Right-clicks open the measurement popup, and leaving the page clears the workflow's
 * cached data set.
 */
package se.telsatia.breeze.frontend.main.record.panel;

import java.awt.event.MouseEvent;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainSwitchPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.preview.MeasurementPopup;
import se.telsatia.breeze.frontend.main.play.DuplicateWorkflowHelper;

public abstract class GroupMainPanel extends EntryMainSwitchPanel {
	private final Workflow workflow;

	public GroupMainPanel(BreezeProgress bi, BreezeFrame mamain, Workflow workflow, BreezeType pageType) {
		super(mamain, pageType);
		this.workflow = workflow;
		this.setStatusPanel(createStatusPanel());
	}

	@Override
	protected Entry createEntryLocal(Entry parent, String entryName) {
		// The parent argument is ignored; each new group belongs to the panel's workflow and is
		// saved before it is returned.
		Group p = new Group(entryName, workflow);
		p.save();
		return p;
	}

	@Override
	public void rightClickOnSelected(MouseEvent event) {
		MeasurementPopup.showMeasurementsPopup(this, getSelectedEntries(), event);
	}

	@Override
	protected Entry duplicateEntry(BreezeProgressManager bp, Object parent, String targetName, boolean internal, boolean external) {
		Group group = (Group) parent;
		Group clone = group.duplicate(targetName);
		// The clone sits beside the original under the same parent.
		clone.setParent(group.getParent());

		if (internal) {
			// Internal duplication copies the group's measurements, with the progress maximum set
			// to the original's child count; otherwise the clone gets a single new measurement
			// named like the clone.
			DuplicateWorkflowHelper.copyGroupMeasurements(bp, bp.setGroupMaximumAndReset(group.getChildCount()), group, clone);
		} else {
			Measurement cloneMeasurement = new Measurement(targetName, clone);
			clone.addChild(cloneMeasurement);
		}

		// Saved only after its children are in place.
		clone.save();
		return clone;
	}

	@Override
	public String getEntryName() {
		return "Group";
	}

	@Override
	public String getNextEntryName() {
		return "Group";
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	@Override
	public void backButtonClicked() {
		// Clearing the workflow's cache first means the next visit rebuilds the data set.
		DataSetCache.clear(workflow);
		super.backButtonClicked();
	}

}
