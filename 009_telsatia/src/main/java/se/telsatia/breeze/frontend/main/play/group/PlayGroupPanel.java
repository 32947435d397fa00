/*
 * Builds the workflow-level panel of the play view. The super constructor runs first, then five
 * right-hand views over the workflow are built, and setLists gets those views with the workflow's
 * child list as entries. When an entry is opened, createOpenPanel turns that child, cast to Group,
 * into a PlayMeasurementPanel.
 */
package se.telsatia.breeze.frontend.main.play.group;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.pp.PostProcessingPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.play.GraphOverviewPanel;
import se.telsatia.breeze.frontend.main.play.group.measurement.PlayMeasurementPanel;
import se.telsatia.breeze.frontend.main.play.group.panel.PostProcessingPlayPanel;
import se.telsatia.breeze.frontend.main.record.panel.EditMeasurementTableInteraction;
import se.telsatia.breeze.frontend.main.record.panel.GroupExplorePanel;
import se.telsatia.breeze.frontend.main.record.panel.GroupMainPanel;
import se.telsatia.breeze.frontend.main.record.panel.GroupOverviewPanel;

public class PlayGroupPanel extends GroupMainPanel {

	public PlayGroupPanel(BreezeProgress progress, BreezeFrame frame, Workflow workflow) {
		super(progress, frame, workflow, BreezeType.Workflow);

		// Views are handed to setLists in this order, together with the workflow's children and
		// the fixed key "Plays2_big".
		List<ViewClass> rightView = new ArrayList<>();
		rightView.add(new ViewClass("Overview", new GroupOverviewPanel(this)));
		rightView.add(new ViewClass("Table", new EditMeasurementTableInteraction(this, workflow)));
		rightView.add(new ViewClass("Analyse Tree", new GraphOverviewPanel(this, workflow)));
		rightView.add(new ViewClass("Explore", new GroupExplorePanel(progress, this, workflow)));
		rightView.add(
				new ViewClass("Import / Export", new PostProcessingPlayPanel(this, PostProcessingPanel.BreezeLevel.Group)));

		setLists(rightView, workflow.getChildList(), "Plays2_big");
	}

	/**
	 * Each opened child must be a Group, since it comes from workflow.getChildList(); any other
	 * object fails the cast with a ClassCastException.
	 */
	@Override
	protected BreezeMainPanel createOpenPanel(BreezeProgress frm, Object breezeChild) {
		return new PlayMeasurementPanel(frm, this, (Group) breezeChild);
	}
}
