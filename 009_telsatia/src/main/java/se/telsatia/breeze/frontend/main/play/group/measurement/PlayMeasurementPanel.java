/*
 * Builds the panel for one group in the play view. It lists nine left-hand views, all working on
 * the group's parent workflow, and uses the group's children as the entries. When the group has no
 * children, it uses a placeholder list from EmptyMeasurement instead. The super call fixes the
 * type as Workflow and passes the group's name and the group itself.
 */
package se.telsatia.breeze.frontend.main.play.group.measurement;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.average.AverageSpectrumMainPanel;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMeasurementPanel;
import se.telsatia.breeze.frontend.common.entry.comment.CommentOverviewPanel;
import se.telsatia.breeze.frontend.common.pp.PostProcessingPanel;
import se.telsatia.breeze.frontend.common.swing.notification.NotificationPanel;
import se.telsatia.breeze.frontend.common.view.MeasurementViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.play.GraphOverviewPanel;
import se.telsatia.breeze.frontend.main.play.group.panel.PostProcessingPlayPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MetaPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExploreInterface;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExplorePanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.SpectralPanel;
import se.telsatia.breeze.frontend.main.record.panel.GroupMainPanel;

public class PlayMeasurementPanel extends EntryMeasurementPanel {

	public PlayMeasurementPanel(BreezeProgress progress, GroupMainPanel groupPanel, Group group) {
		super(progress, groupPanel, BreezeType.Workflow, group.getName(), "Record", group);
		// The raw child list is read before the views are built, because the final choice between
		// real children and placeholders depends on whether it is empty.
		List samples = group.getChildList();

		List<ViewClass> leftView = new ArrayList<>();
		// Every view below is built against the parent workflow rather than the group itself.
		Workflow workflow = group.getParent();

		// The table view is stored in the inherited measurementViewPanel field as well as being
		// listed, so code elsewhere in the panel can reach it directly.
		leftView.add(new ViewClass("Table", measurementViewPanel = new MeasurementViewPanel(this, workflow)));
		leftView.add(new ViewClass("Pixel Explore", new PixelExploreInterface.PixelExploreWithSamplesPanel(this, workflow,
				PixelExplorePanel.PixelExploreType.Normal)));
		leftView.add(new ViewClass("Spectral Viewer", new AverageSpectrumMainPanel.AverageSpectrumViewPanel(this, workflow)));
		leftView.add(new ViewClass("Analyse Tree", new GraphOverviewPanel(this, workflow)));
		leftView.add(new ViewClass("References", new SpectralPanel(this)));
		leftView.add(new ViewClass("Import / Export",
				new PostProcessingPlayPanel(this, PostProcessingPanel.BreezeLevel.Measurement)));
		leftView.add(new ViewClass("Metadata", new MetaPanel(this)));
		leftView.add(new ViewClass("Comments", new CommentOverviewPanel(this)));
		leftView.add(new ViewClass("Notifications", new NotificationPanel(this)));

		// An empty child list is swapped for EmptyMeasurement's list for this group; both branches
		// use the same views and the same "PlaySmall2" key.
		if (!samples.isEmpty())
			setLists(leftView, samples, "PlaySmall2");
		else
			setLists(leftView, EntryMeasurementPanel.EmptyMeasurement.getEmptyMeasurementList(group), "PlaySmall2");
	}
}
