/*
 * Builds the edit page for a workflow by registering one list view per kind of content:
 * identifiers, properties, categories, limits, the analysis tree and settings. The views are then
 * handed to the inherited page code. Each view gets a supplier, so its edit panel is built only
 * when that supplier is called, together with the items the view lists.
 */
package se.telsatia.breeze.frontend.main.play.edit;

import java.util.ArrayList;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.workflow.VisualisationNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertyViewPanel;
import se.telsatia.breeze.frontend.main.record.edit.EditCategoriesPanel;
import se.telsatia.breeze.frontend.main.record.edit.EditIdentifiersPanel;
import se.telsatia.breeze.frontend.main.record.edit.EditPropertiesPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.AbstractEditEntryMainPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.EditBreezeList;

public class EditWorkflowPanel extends AbstractEditEntryMainPanel {

	public EditWorkflowPanel(BreezeProgress progress, BreezeFrame breezeFrame, BreezeType breezeType,
			Workflow breezeEntry, boolean editable) {
		// The workflow is passed to the base class in two argument positions, along with the
		// type's description.
		super(breezeFrame, breezeType, breezeType.getDesc(), breezeEntry, breezeEntry, editable);

		emptyPage.setDescription("Add and remove identifiers, properties, categories, limits and descriptors.");

		viewClassList.add(new EditViewClass(EditBreezeList.BreezeListType.Identifier,
				() -> new EditIdentifiersPanel(this, breezeEntry), breezeEntry.getIdentifiers().getList(), true, false));
		viewClassList.add(new EditViewClass(EditBreezeList.BreezeListType.Property,
				() -> new EditPropertiesPanel(this, breezeEntry), breezeEntry.getPropertyFactors().getList(), true,
				false));
		viewClassList.add(new EditViewClass(EditBreezeList.BreezeListType.Category,
				() -> new EditCategoriesPanel(this, breezeEntry), breezeEntry.getCategoryFactors().getList(), true,
				false));

		// Limits are taken from the workflow's visualisation node, not from the workflow itself.
		VisualisationNode visualisationNode = breezeEntry.getVisualisationNode();
		{
			viewClassList.add(new EditViewClass(EditBreezeList.BreezeListType.Limit, () -> new EditLimitPanel(this, breezeEntry),
					visualisationNode.getLimitList(), true, false));
		}
		// Uses the constructor that takes no flags.
		viewClassList.add(new EditViewClass(EditBreezeList.BreezeListType.AnalyseTree,
				() -> new EditDescriptorPanel(this, breezeEntry), breezeEntry.getRootList()));

		ArrayList propertyList = new ArrayList<>();
		// The inherited helper flattens the property tree, from its root at depth 0, into the list
		// that the settings view shows.
		addChildNodesRecursive(propertyList, breezeEntry.getProperties().getRootProperty(), 0);

		// This is the only view with the flags false, true; the other views registered with flags
		// use true, false.
		viewClassList.add(new EditViewClass(EditBreezeList.BreezeListType.Settings,
				() -> new XmlPropertyViewPanel(this, breezeEntry), propertyList, false, true));

		// Called last, once all six views are in viewClassList.
		setLists(viewClassList, null, "Recordings");
	}
}
