/*
 * Assembles the recorder view for one group: it builds an ordered list of labelled view panels,
 * each bound to this panel and most to the group's parent workflow, then hands that list and the
 * group's entries to the inherited setLists. When the group has no children, a placeholder list
 * from EmptyMeasurement is shown instead. The depth registration view appears only when the geo
 * feature is enabled and the workflow has depth registration turned on.
 */
package se.telsatia.breeze.frontend.main.record.measurement;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.realtime.descriptor.usgs.DepthRegistrationPanel;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.average.AverageSpectrumMainPanel;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMeasurementPanel;
import se.telsatia.breeze.frontend.common.entry.comment.CommentOverviewPanel;
import se.telsatia.breeze.frontend.common.swing.notification.NotificationPanel;
import se.telsatia.breeze.frontend.common.view.MeasurementViewPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.play.GraphOverviewPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.MetaPanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExploreInterface;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExplorePanel;
import se.telsatia.breeze.frontend.main.record.measurement.panel.SpectralPanel;
import se.telsatia.breeze.frontend.main.record.panel.GroupMainPanel;
import se.telsatia.breeze.frontend.main.record.panel.PostProcessingRecordPanel;
import se.telsatia.map.register.RegInfo;

/**
 * Measurement panel for a group of recordings; getStudyContext resolves to the same parent
 * workflow the views were built against.
 */
public class RecordMeasurementPanel extends EntryMeasurementPanel
{
	public RecordMeasurementPanel(BreezeProgress breezeProgress, GroupMainPanel groupMainPanel, Group group)
	{
		super(breezeProgress, groupMainPanel, BreezeType.Project, group.getName(), "Recorder", group);

		// Order of insertion is the order the views are passed to setLists.
		List<ViewClass> viewList = new ArrayList<ViewClass>();

		Workflow workflow = group.getParent();
		/*
		 * Visualization of the selected entries
		 */
		viewList.add(new ViewClass("Table", measurementViewPanel = new MeasurementViewPanel(this, workflow)));

		// Both checks must pass; either one false leaves the depth registration view out.
		if (RegInfo.isGeoFeature())
		{
			if (workflow.getDepthRegistration())
				viewList.add(new ViewClass("Depth Reg.", new DepthRegistrationPanel(this, workflow)));
		}

		viewList.add(new ViewClass("Pixel Explore",
				new PixelExploreInterface.PixelExploreWithSamplesPanel(this, workflow, PixelExplorePanel.PixelExploreType.Normal)));
		viewList.add(new ViewClass("Spectral Viewer", new AverageSpectrumMainPanel.AverageSpectrumViewPanel(this, workflow)));
		viewList.add(new ViewClass("Analyse Tree", new GraphOverviewPanel(this, workflow)));

		/*
		 * Information related to the spectral properties
		 */
		viewList.add(new ViewClass("References", new SpectralPanel(this)));

		/*
		 * Information to allow some simple export
		 */
		viewList.add(new ViewClass("Import / Export", new PostProcessingRecordPanel(this)));

		/*
		 * Meta information related to group and measurements
		 */
		viewList.add(new ViewClass("Metadata", new MetaPanel(this)));

		/*
		 * Comments for reading by users
		 */
		viewList.add(new ViewClass("Comments", new CommentOverviewPanel(this)));

		/*
		 * Notifications from previous processing
		 */
		viewList.add(new ViewClass("Notifications", new NotificationPanel(this)));

		// Raw list of the group's children, passed through unchanged when it has entries.
		List list = group.getChildList();
		// An empty group still gets a non-empty list so the views have something to show, with the
		// same "RecordSmall2" key in both branches.
		if (list.isEmpty())
			setLists(viewList, EmptyMeasurement.getEmptyMeasurementList(group), "RecordSmall2");
		else
			setLists(viewList, list, "RecordSmall2");

	}

	@Override
	public Workflow getStudyContext()
	{
		// Same workflow the constructor used for building the views.
		return getGroup().getParent();
	}
}
