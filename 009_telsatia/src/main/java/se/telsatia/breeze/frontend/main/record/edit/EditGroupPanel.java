/*
 * Edit screen for a group, offering rename and a Settings view that shows the group's XML
 * properties. The property tree is flattened into a list that is handed to the Settings view
 * class, and the view panel is built only when its supplier runs. Leaving through the back button
 * clears the group's parents in DataSetCache before the usual back handling.
 */
package se.telsatia.breeze.frontend.main.record.edit;

import java.util.ArrayList;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlPropertyViewPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.AbstractEditEntryMainPanel;
import se.telsatia.breeze.frontend.main.record.edit.common.EditBreezeList;

/**
 * Customize panel for edit group
 * 
 */
public class EditGroupPanel extends AbstractEditEntryMainPanel {

  public EditGroupPanel(BreezeFrame frame, BreezeType type, Group group) {
    // The group's parent is passed as the parent entry.
    super(frame, type, "Group", group, group.getParent(), false);
    emptyPage.setDescription("Rename and settings.");
    ArrayList override = new ArrayList<>();
    // Starts at depth 0 from the root property and collects the nodes into the raw list.
    addChildNodesRecursive(override, group.getProperties().getRootProperty(), 0);
    // The supplier defers building XmlPropertyViewPanel until the view is requested.
    viewClassList.add(new AbstractEditEntryMainPanel.EditViewClass(EditBreezeList.BreezeListType.Settings,  
        () -> new XmlPropertyViewPanel(this, group),
        override, false, true));
    setLists(viewClassList, null, "Recordings");
  }

  @Override
  public void backButtonClicked() {
    // The cache is cleared for this group before navigating back.
    DataSetCache.clearParents((Group) entry);
    super.backButtonClicked();
  }
}
