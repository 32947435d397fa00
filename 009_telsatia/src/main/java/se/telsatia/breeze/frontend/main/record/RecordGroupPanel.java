/*
 * Shows one project's groups for recording, with a clickable project row (StudyPanel) pinned above
 * the group list and five views: Overview, Table, Analyse Tree, Explore and Import / Export.
 * Selection is either that row or an item in the list, never both. Clicking the row clears the
 * list selection, and choosing a Group from the list clears the row. While the row is selected,
 * both selection getters return the project's Workflow instead of the list selection. Opening a
 * list entry builds a RecordMeasurementPanel for that group.
 */
package se.telsatia.breeze.frontend.main.record;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.imgscalr.Scalr;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryPanel;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.common.view.preview.MeasurementPopup;
import se.telsatia.breeze.frontend.main.play.GraphOverviewPanel;
import se.telsatia.breeze.frontend.main.record.measurement.RecordMeasurementPanel;
import se.telsatia.breeze.frontend.main.record.panel.EditMeasurementTableInteraction;
import se.telsatia.breeze.frontend.main.record.panel.GroupExplorePanel;
import se.telsatia.breeze.frontend.main.record.panel.GroupMainPanel;
import se.telsatia.breeze.frontend.main.record.panel.GroupOverviewPanel;
import se.telsatia.breeze.frontend.main.record.panel.PostProcessingRecordPanel;

/**
 * Panel listing the groups of a project, with the project itself shown as a selectable entry
 * above the list.
 */
public class RecordGroupPanel extends GroupMainPanel {
  /**
   * The project row; its selected flag decides what the selection getters return.
   */
  private final StudyPanel studyPanel;
  /**
   * While false, selectFirstItem never pre-selects the project row, so the first list item gets
   * the initial selection.
   */
  private static final boolean selectWorkflow = false;

  public RecordGroupPanel(BreezeProgress prog, BreezeFrame frame, Workflow workflow) {
    super(prog, frame, workflow, BreezeType.Project);
    // The row goes in the NORTH slot of entryCenterPanel, so it sits above the group list.
    entryCenterPanel.add(studyPanel = new StudyPanel(workflow), BorderLayout.NORTH);

    List<ViewClass> viewClasses = new ArrayList<>();
    GroupOverviewPanel overview = new GroupOverviewPanel(this);
    viewClasses.add(new ViewClass("Overview", overview));
    viewClasses.add(new ViewClass("Table", new EditMeasurementTableInteraction(this, workflow)));
    viewClasses.add(new ViewClass("Analyse Tree", new GraphOverviewPanel(this, workflow)));
    viewClasses.add(new ViewClass("Explore", new GroupExplorePanel(prog, this, workflow)));
    viewClasses.add(new ViewClass("Import / Export", new PostProcessingRecordPanel(this)));

    // The group list is filled from the workflow's children.
    setLists(viewClasses, workflow.getChildList(), "Study_big");
    // Outside GUI tests the Table view opens first, switched without firing a tab-change event.
    if (!WorkspaceManager.GUITEST) {
      entryTabPanel.setSelectedTabNoEvent("Table");
    }
  }

  @Override
  public void selectFirstItem(boolean fromBack) {
    if (!WorkspaceManager.GUITEST)
      if (selectWorkflow)
        studyPanel.setSelected(true);
    super.selectFirstItem(fromBack);
  }

  @Override
  public void showSelectedEntry(boolean fromMouse) {
    // Picking a group in the list takes selection away from the project row, keeping the two
    // selections exclusive.
    if (super.getSelectedEntry() instanceof Group)
      studyPanel.setSelected(false);
    super.showSelectedEntry(fromMouse);
  }

  @Override
  public <T> List<T> getSelectedEntries() {
    // The project row wins over the list: this returns a one-element fixed-size list holding the
    // workflow, cast unchecked to the caller's T.
    if (studyPanel.selected)
      return Arrays.asList((T) studyPanel.workflow);
    else
      return super.getSelectedEntries();
  }

  @Override
  public Object getSelectedEntry() {
    if (studyPanel.selected)
      return studyPanel.workflow;
    else
      return super.getSelectedEntry();
  }

  @Override
  public Workflow getStudyContext() {
    // The context does not depend on selection: it is the same workflow whether the project row or
    // a group is selected.
    return getWorkflow();
  }

  /**
   * Project row drawn like a list entry at index 0; its selected flag is read directly by the
   * enclosing panel.
   */
  private class StudyPanel extends EntryPanel {
    private final Workflow workflow;
    private boolean selected;

    public StudyPanel(Workflow workflow) {
      // Uses the list's background so the row blends with the entries below it.
      super("Recordings2_big", entryListPanel.getBackground(), 80);
      this.workflow = workflow;
      // The hand cursor is pushed down to every child component, since children would otherwise
      // show their own cursor.
      setCursorRecursive(this, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      textLabel.setText(workflow.getName());
      // The subtitle is built from the number of subfolders of the project folder that contain a
      // group.xml file.
      sub1Label.setText(StringHelper.pluralize(FileHelper.countSubfoldersWithFile(workflow.getFolder(), "group.xml"), "group"));
      sub2Label.setText("Modified: " + workflow.getEntryData().getViewModifiedDate());
      addMouseListener(new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent event) {
          // The flag is raised only for the selection changes below and lowered at the end of the
          // handler.
          entryListPanel.updatingEntryList = true;
          getEntryList().clearSelection();
          // The current panel switches to the workflow only on the first press, so clicking an
          // already selected row does not reset it.
          if (!StudyPanel.this.selected) {
            entryTabPanel.setCurrentPanel(workflow);
          }

          // Selecting after the list is cleared leaves the row as the only selection when the
          // popup reads it.
          setSelected(true);
          if (SwingUtilities.isRightMouseButton(event))
            MeasurementPopup.showMeasurementsPopup(RecordGroupPanel.this, Arrays.asList(workflow),
                event);
          entryListPanel.updatingEntryList = false;
        }

        @Override
        public void mouseEntered(MouseEvent event) {
          // Index 0 matches the row index passed to updatePanel, so the row draws as hovered; -1
          // on exit clears it.
          setHoverIndex(0);
          repaintEntry();
        }

        @Override
        public void mouseExited(MouseEvent event) {
          setHoverIndex(-1);
          repaintEntry();
        }
      });
      // Starts unselected, which also fills the labels through repaintEntry without setting the
      // frame title.
      setSelected(false);
    }

    @Override
    protected void setCustomImage(Entry entry, Scalr.Method resizeMethod) {
      // Always uses the default icon for the entry, whatever resize method is given.
      setDefaultIcon(entry);
    }

    /**
     * Depth-first walk: sets the cursor on the component, then recurses into each child only if it
     * is a JComponent.
     */
    private void setCursorRecursive(Component component, Cursor cursor) {
      component.setCursor(cursor);
      if (component instanceof JComponent) {
        JComponent container = (JComponent) component;
        for (int i = 0; i < container.getComponentCount(); i++)
          setCursorRecursive(container.getComponent(i), cursor);
      }
    }

    public void setSelected(boolean selected) {
      this.selected = selected;
      repaintEntry();
      // The title is set only on selection; deselecting leaves the current title in place.
      if (selected)
        setFormatedTitle(workflow);
    }

    /**
     * Labels are rebuilt on every call, so the folder scan runs again on each hover change and
     * selection change.
     */
    private void repaintEntry() {
      textLabel.setText(workflow.getName());
      sub1Label.setText(StringHelper.pluralize(FileHelper.countSubfoldersWithFile(workflow.getFolder(), "group.xml"), "group"));
      sub2Label.setText("Modified: " + workflow.getEntryData().getViewModifiedDate());
      updatePanel(getEntryList(), workflow, selected, 0);
    }
  }

  @Override
  protected BreezeMainPanel createOpenPanel(BreezeProgress prog, Object entry) {
    // Only Group entries are expected here; the entry is converted with Group.getGroup.
    return new RecordMeasurementPanel(prog, this, Group.getGroup(entry));
  }
}
