/*
 * Shows a workflow's groups as a selectable list, with a card for the workflow itself pinned above
 * it, and offers five view tabs that open on Table unless GUITEST is set. The card and the list
 * share one selection. Pressing the card clears the list selection and makes the workflow the
 * selected entry, while showing a Group from the list unmarks the card. getSelectedEntry and
 * getSelectedEntries check the card's flag first and fall back to the inherited list selection, so
 * callers see the workflow whenever the card is selected. Opening a list value builds a
 * RecordMeasurementPanel for its group.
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

public class RecordGroupPanel extends GroupMainPanel {

    /**
     * Card for the workflow, placed north of the entry list; its selected flag overrides the list
     * selection in the getters below.
     */
    private final StudyPanel studyPanel;
    private static final boolean selectWorkflow = false;

    public RecordGroupPanel(final BreezeProgress progress,
                            final BreezeFrame breezeFrame,
                            final Workflow workflow) {
        super(progress, breezeFrame, workflow, BreezeType.Project);

        entryCenterPanel.add(studyPanel = new StudyPanel(workflow), BorderLayout.NORTH);

        final List<ViewClass> viewClassList = new ArrayList<>();

        viewClassList.add(new ViewClass("Overview", new GroupOverviewPanel(this)));
        viewClassList.add(new ViewClass("Table", new EditMeasurementTableInteraction(this, workflow)));

        viewClassList.add(new ViewClass("Analyse Tree", new GraphOverviewPanel(this, workflow)));
        viewClassList.add(new ViewClass("Explore", new GroupExplorePanel(progress, this, workflow)));
        viewClassList.add(new ViewClass("Import / Export", new PostProcessingRecordPanel(this)));

        setLists(viewClassList, workflow.getChildList(), "Study_big");

        // Opens on the Table tab through the no-event setter; under GUITEST the inherited default
        // tab is kept.
        if (!WorkspaceManager.GUITEST) {
            entryTabPanel.setSelectedTabNoEvent("Table");
        }
    }

    @Override
    public void selectFirstItem(final boolean focus) {
        if (selectWorkflow && !WorkspaceManager.GUITEST) {
        }

        super.selectFirstItem(focus);
    }

    @Override
    public void showSelectedEntry(boolean tabChanged) {
        // Showing a group hands the selection back from the card, so the two never both read as
        // selected; other entry types leave the card flag unchanged.
        if (super.getSelectedEntry() instanceof Group) {
            studyPanel.setSelected(false);
        }

        super.showSelectedEntry(tabChanged);
    }

    @Override
    public <T> List<T> getSelectedEntries() {
        // Wraps the workflow in a one-element list; the cast to List<T> is unchecked, so callers
        // get Workflow elements whatever T they ask for.
        if (studyPanel.selected) {
            return (List<T>) Arrays.asList(studyPanel.workflow);
        }

        return super.getSelectedEntries();
    }

    @Override
    public Object getSelectedEntry() {
        if (studyPanel.selected) {
            return studyPanel.workflow;
        }

        return super.getSelectedEntry();
    }

    @Override
    public Workflow getStudyContext() {
        return getWorkflow();
    }

    @Override
    protected BreezeMainPanel createOpenPanel(final BreezeProgress progress, final Object value) {
        // Group.getGroup turns the opened list value into the Group that the measurement panel
        // edits.
        return new RecordMeasurementPanel(progress, this, Group.getGroup(value));
    }

    /**
     * Card drawn like a list entry at index 0 that stands for the whole workflow rather than one
     * group.
     */
    private class StudyPanel extends EntryPanel {
        private final Workflow workflow;
        private boolean selected;

        public StudyPanel(final Workflow workflow) {
            super("Recordings2_big", entryListPanel.getBackground(), 80);

            this.workflow = workflow;

            // Applies the hand cursor to the card and to every nested child, so the labels inside
            // it show the same cursor as the card.
            setCursorRecursive(this, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            textLabel.setText(workflow.getName());

            // The group count is the number of subfolders of the workflow folder that hold a
            // group.xml file.
            sub1Label.setText(StringHelper.pluralize(FileHelper.countSubfoldersWithFile(workflow.getFolder(), "group.xml"),
                    "group"));

            sub2Label.setText("Modified: " + workflow.getEntryData().getViewModifiedDate());

            addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(final MouseEvent e) {
                    // The list's updating flag stays raised from here to the end of the press,
                    // covering the cleared selection and the panel switch.
                    entryListPanel.updatingEntryList = true;

                    getEntryList().clearSelection();

                    // The tab panel switches to the workflow only when the card was not already
                    // selected, so repeated presses do not reset it.
                    if (!selected) {
                        entryTabPanel.setCurrentPanel(workflow);
                    }

                    setSelected(true);

                    // A right click still selects the card first, then opens the measurement popup
                    // for the workflow alone.
                    if (SwingUtilities.isRightMouseButton(e)) {
                        MeasurementPopup.showMeasurementsPopup(RecordGroupPanel.this, Arrays.asList(workflow), e);
                    }

                    entryListPanel.updatingEntryList = false;
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    // Index 0 is the index repaintEntry passes to updatePanel, so the card paints
                    // as hovered; -1 on exit clears the hover.
                    StudyPanel.this.setHoverIndex(0);

                    repaintEntry();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    StudyPanel.this.setHoverIndex(-1);

                    repaintEntry();
                }
            });

            // Paints the initial unselected state; this also moves focus to the entry list.
            setSelected(false);
        }

        @Override
        protected void setCustomImage(final Entry entry, Scalr.Method method) {
            setDefaultIcon(entry);
        }

        private void setCursorRecursive(final Component component, final Cursor cursor) {
            component.setCursor(cursor);

            if (component instanceof JComponent) {
                JComponent panel = (JComponent) component;

                for (int i = 0; i < panel.getComponentCount(); i++) {
                    setCursorRecursive(panel.getComponent(i), cursor);
                }
            }
        }

        public void setSelected(final boolean selected) {
            this.selected = selected;

            repaintEntry();

            if (selected) {
                setFormatedTitle(workflow);
            }

            // Focus returns to the entry list on every call, selected or not.
            entryListPanel.list.requestFocus();
        }

        private void repaintEntry() {
            // Rereads name, group count and modified date on each repaint, so hover and selection
            // show current values; the group count rescans the folder every time.
            textLabel.setText(workflow.getName());

            sub1Label.setText(StringHelper.pluralize(FileHelper.countSubfoldersWithFile(workflow.getFolder(), "group.xml"),
                    "group"));

            sub2Label.setText("Modified: " + workflow.getEntryData().getViewModifiedDate());

            updatePanel(getEntryList(), workflow, selected, 0);
        }
    }
}
