/*
 * Swing panel for workflow entries that adds a New dialog with several options, plus helpers used
 * from outside. showNewDialog builds toggle items according to the panel kind and the registration
 * feature, then acts on the chosen item's name: it creates an empty workflow, imports images or a
 * project through progress dialogs, downloads a tutorial through TutorialManager, or copies a
 * Record group into a new workflow and applies changes. removeAllFactors strips factors from a
 * workflow and its samples. getEmptyGroupOrCreateNew and SelectOrCreateGroupPanel pick or create
 * the Group that receives data.
 */
package se.telsatia.breeze.frontend.main.play;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.FactorHolder;
import se.telsatia.breeze.common.entry.factor.FactorList;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainSwitchPanel;
import se.telsatia.breeze.frontend.common.entry.EntryMeasurementPanel;
import se.telsatia.breeze.frontend.common.entry.LabelEntry;
import se.telsatia.breeze.frontend.common.entry.OpenEntryProgressAction;
import se.telsatia.breeze.frontend.common.pp.wizard.PPImportWorkflow;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.PPImportData;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener.BreezeActionEvent;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeList;
import se.telsatia.breeze.frontend.common.swing.BreezeRadioButton;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog.MessageType;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeTogglePanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeTogglePanel.ToggleItem;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.ListHelper;
import se.telsatia.breeze.frontend.common.util.ListHelper.SortType;
import se.telsatia.breeze.frontend.common.view.preview.MeasurementPopup;
import se.telsatia.breeze.frontend.main.play.TutorialManager.TutorialData;
import se.telsatia.breeze.frontend.main.record.RecordGroupPanel;
import se.telsatia.breeze.frontend.main.record.RecordWorkflowPanel;
import se.telsatia.map.common.error.ErrorHandler.InformationMessageException;
import se.telsatia.map.register.RegInfo;

public class WorkflowMainPanel extends EntryMainSwitchPanel {

  public WorkflowMainPanel(BreezeFrame frame, BreezeType type) {
    super(frame, type);

    setStatusPanel(createStatusPanel());
  }

  @Override
  public void rightClickOnSelected(MouseEvent e) {
    MeasurementPopup.showMeasurementsPopup(this, getSelectedEntries(), e);
  }

  @Override
  protected Entry duplicateEntry(BreezeProgressManager progressManager, Object object, String name,
      boolean includeSamplesTab, boolean joinData) {
    return DuplicateWorkflowHelper.duplicateWorkflow(progressManager, object, name,
        includeSamplesTab, joinData);
  }

  @Override
  protected void createLocal() {
    showNewDialog(this, 0);
  }

  /**
   * type is only passed on to BreezeTogglePanel. The item names set here are matched as strings in
   * the action listener below, so a renamed item must be renamed in both places.
   */
  public static void showNewDialog(WorkflowMainPanel mainPanel, int type) {
    List<ToggleItem> items = new ArrayList<>();
    items.add(new ToggleItem("New", "Create new empty " + mainPanel.getEntryName(), "material/add_circle"));

    // Import Project and Tutorial are offered only on a RecordWorkflowPanel with the application
    // feature, which is what makes the RecordWorkflowPanel cast in the Tutorial branch hold.
    if (mainPanel instanceof RecordWorkflowPanel) {
      if (RegInfo.isApplicationFeature()) {
        items.add(new ToggleItem("Import Images",
            "Create new " + mainPanel.getEntryName() + " and import external images", "material/photo_library"));
        items.add(new ToggleItem("Import Project",
            "Import Project with recorded measurements, connected models and workflows", "material/archive"));
        items
            .add(new ToggleItem("Tutorial",
                "Download tutorial data to new Project"
                    + "\n\nNo Internet connection? Read more, and manually download tutorial data from:"
                    + "\nhttps://help.example/tutorials",
                "Name", "material/menu_book", TutorialManager.getTutorials()));
      }
    } else {
      items.add(new ToggleItem("Import Images",
          "Create new " + mainPanel.getEntryName() + ", import external data and apply the workflow to it",
          "material/download_2"));
      // Record Data appears only when a study context workflow exists. Its groups form the
      // selectable list, and the chosen Group comes back through togglePanel.getType().
      Workflow workflow = mainPanel.getStudyContext();
      if (workflow != null) {
        items.add(new ToggleItemRecordData("Record Data",
            "Import Record group image data into new " + mainPanel.getEntryName() + " and apply changes", "Group",
            workflow.getChildList()));
      }
    }

    // The name field starts with the next entry name, made unique against the existing entries.
    BreezeOptionDialog.showDialog(mainPanel.getFrame(),
        MessageType.CANCEL_OPTION.createConfig().setColor(mainPanel.getPageColor())
            .setTitle("New " + mainPanel.getEntryName()).setCustomPanel(new BreezeTogglePanel(items,
                mainPanel.getPageType(),
                EntryMainHelper.getUniqueName(mainPanel.getNextEntryName(), mainPanel.getEntryList().getList()),
                (togglePanel, item) -> {
                  togglePanel.setName(item.getName());
                  // The Import Project and Tutorial branches never read the typed name, so the
                  // field is disabled while either of them is selected.
                  togglePanel.getNameInputField()
                      .setEnabled(!item.getName().equals("Import Project") && !item.getName().equals("Tutorial"));
                }, type))
            .setActionListener(new BreezeActionListener() {

              @Override
              public void actionPerformed(BreezeActionEvent e) {
                ToggleItem item = (ToggleItem) e.result();
                BreezeTogglePanel togglePanel = (BreezeTogglePanel) e.getBreezeCustomPanel();

                if (item.getName().equals("Tutorial")) {
                  // The chosen TutorialData comes from the toggle panel's list. The completion
                  // callback moves to the event thread before switching to the Table tab and
                  // marking the panel dirty.
                  TutorialManager.download((RecordWorkflowPanel) mainPanel, //
                      (TutorialData) togglePanel.getType(), //
                      workflow -> {
                        SwingUtilities.invokeLater(() -> {
                          mainPanel.selectTab("Table");
                          mainPanel.setDirty(true);
                        });
                      });

                } else if (item.getName().equals("Import Project")) {
                  BreezeProgressDialog.startProgress(mainPanel.getFrame(),
                      new OpenEntryProgressAction.OpenEntryDialogProgressAction(mainPanel.getFrame()) {

                        @Override
                        protected BreezeMainPanel createOpenPanel() {
                          return new PPImportWorkflow(mainPanel, "Import Project", BreezeMasterCache.getInstance());
                        }
                      }, "Opening...");
                  mainPanel.showFirstTab();

                } else {
                  // Every remaining option first creates and adds a workflow under the typed name.
                  // Child 0 then receives the imported images or copied Record data, so these
                  // branches need the new workflow to hold at least one group.
                  Workflow workflow = (Workflow) mainPanel.createEntryLocal(null, togglePanel.getInputName());
                  mainPanel.addEntry(workflow);

                  Group playGroup = workflow.getChild(0);
                  if (item.getName().equals("Import Images")) {
                    BreezeProgressDialog.startProgress(mainPanel.getFrame(),
                        new OpenEntryProgressAction.OpenEntryDialogProgressAction(mainPanel.getFrame()) {

                          @Override
                          protected BreezeMainPanel createOpenPanel() {
                            return new PPImportData(mainPanel, "Import Images", playGroup);
                          }
                        }, "Opening...");
                    mainPanel.showFirstTab();

                  } else if (item.getName().equals("Record Data")) {
                    mainPanel.selectTab("Table");
                    // The checkbox is inverted into clearFactors: unchecked, which is the default,
                    // means the Record factors are used while applying changes and are then
                    // removed.
                    copyDataAndApplyChanges(workflow, (Group) togglePanel.getType(),
                        !((ToggleItemRecordData) item).includeFactors());

                  } else {
                    mainPanel.showFirstTab();
                  }
                }
              }

              private void copyDataAndApplyChanges(Workflow workflow, Group recordGroup, boolean clearFactors) {
                BreezeProgressDialog.startProgressWithCancel(mainPanel.getFrame(), new ProgressAction() {

                  @Override
                  public void runAction() throws Exception {
                    setInfoText("Copying data from Record to Play");
                    Group group = workflow.getChild(0);
                    // Copies the whole Record group folder into the folder of the new workflow's
                    // first group, then clears the child list before the measurements are
                    // gathered.
                    FileUtils.copyDirectory(recordGroup.getFolder(), group.getFolder());

                    workflow.clearChildList();
                    // Factors from the Record group's parent workflow are added before changes are
                    // applied.
                    workflow.getFactorHolder().addFactors(recordGroup.getParent().getFactorHolder());

                    List<Measurement> measurements = workflow.getAllMeasurements();
                    // With no measurements nothing is applied, and the added factors stay even
                    // when clearFactors is set; the workflow is saved and marked dirty in both
                    // cases.
                    if (!measurements.isEmpty()) {
                      ApplyChanges.applyChanges(getProgressManager(), measurements);

                      if (clearFactors) {
                        mainPanel.removeAllFactors(workflow, workflow.getFactorHolder());
                      }
                    }

                    workflow.save();
                    mainPanel.setDirty(true);
                  }
                }, "Apply changes");
              }
            }));
  }

  /**
   * Removes category factors first, then property factors.
   */
  public void removeAllFactors(Workflow workflow, FactorHolder factorHolder) {
    removeAllFactors(workflow, factorHolder.getCategoryFactors());
    removeAllFactors(workflow, factorHolder.getPropertyFactors());
  }

  private void removeAllFactors(Workflow workflow, FactorList factorList) {
    // Removing through the iterator keeps the loop valid while the list shrinks. Each factor
    // leaves the list before its sample values are cleared.
    Iterator<Factor> it = factorList.iterator();
    while (it.hasNext()) {
      Factor factor = it.next();
      it.remove();
      removeFactorFromSamples(workflow, factor);
    }
  }

  /**
   * Saves each measurement once per factor, whether or not it held a value. Removing 3 factors
   * from a workflow with 10 measurements therefore costs 30 saves.
   */
  public static void removeFactorFromSamples(Workflow workflow, Factor factor) {
    for (Group group : workflow.getChildList()) {
      for (Measurement measurement : group.getChildList()) {
        measurement.getRootSample().forEverySample((sample) -> {
          sample.getSampleValues().removeValue(factor);
        });
        measurement.save();
      }
    }
  }

  public interface WorkflowGroupCallback {
    void perform(Group group);
  }

  /**
   * Picks the target Group in one of three ways and passes it to the callback. A null workflow is
   * rejected with an information message before any dialog opens.
   */
  public static void getEmptyGroupOrCreateNew(BreezeMainPanel mainPanel, Workflow workflow, String title,
      WorkflowGroupCallback callback) {
    if (workflow == null) {
      throw new InformationMessageException("No workflow selected");
    }

    List<Group> groups = workflow.getChildList();
    Color pageColor = mainPanel.getPageColor();
    BreezeFrame frame = mainPanel.getFrame();

    // With no groups, the user names a new one, defaulting to a unique "Group" name. The group is
    // saved and appended to the child list before the callback runs from the dialog listener.
    if (groups.isEmpty()) {
      BreezeOptionDialog
          .showDialog(frame,
              MessageType.INPUT_OPTION.createConfig().setColor(pageColor).setTitle(title + " into new Group")
                  .setText("Enter name for the new Group:")
                  .setInputObject(EntryMainHelper.getUniqueName("Group", groups)).setActionListener((event) -> {
                    Group group = new Group(event.getInputText(), workflow);
                    group.save();
                    groups.add(group);

                    callback.perform(group);
                  }));

    } else if (groups.size() == 1 && groups.get(0).getChildCount() == 0) {
      // A single group without children is reused directly, without asking.
      callback.perform(groups.get(0));

    } else {
      // Otherwise the user selects or names a group; getOrCreateGroup without a panel inserts a
      // new group into the workflow itself.
      BreezeOptionDialog.showDialog(frame,
          MessageType.CONFIRM_OPTION.createConfig().setColor(pageColor).setTitle("Select Group")
              .setCustomPanel(new SelectOrCreateGroupPanel(workflow))
              .setActionListener((event) -> callback.perform(
                  ((SelectOrCreateGroupPanel) event.getBreezeCustomPanel()).getOrCreateGroup(workflow))));
    }
  }

  /**
   * Two radio buttons in one ButtonGroup switch between the group list and the name field. The
   * choice is read through getOrCreateGroup, because getResult returns null.
   */
  public static class SelectOrCreateGroupPanel extends AbstractBreezeCustomPanel {

    private final ButtonGroup buttonGroup = new ButtonGroup();
    final BreezeRadioButton existingGroup = new BreezeRadioButton("Select existing group:", buttonGroup, true);
    final BreezeRadioButton newGroup = new BreezeRadioButton("Create new group with name:", buttonGroup);
    private final BreezeList list = new BreezeList();
    private final BreezeTextField nameField = new BreezeTextField();
    private BreezeButton okButton;

    public SelectOrCreateGroupPanel(Workflow workflow) {
      setLayout(new GridBagLayout());
      setOpaque(false);
      setPreferredSize(new Dimension(550, 500));

      ItemListener itemListener = (e) -> {
        list.setEnabled(existingGroup.isSelected());
        nameField.setEnabled(newGroup.isSelected());

        updateOkButton();
      };
      // Called once with null to set the starting state: list enabled, name field disabled.
      // okButton is still null here, so its label waits for customButton.
      itemListener.itemStateChanged(null);

      add(existingGroup, GridBagHelper.create(0, new Insets(0, 12, 0, 12)));
      existingGroup.addItemListener(itemListener);

      list.setBackground(BreezeTheme.getInstance().getDialogBackground());
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      list.setCellRenderer(new LabelEntry());

      List<Group> groups = workflow.getChildList();
      // Groups are sorted by creation and the first is preselected, so confirming right away picks
      // the first group in sorted order.
      ListHelper.sort(groups, SortType.Created, false);
      list.setModel(groups);
      list.setSelectedIndex(0);
      list.addScroll();

      BreezeScrollPane scrollPane = new BreezeScrollPane();
      scrollPane.setViewportView(list);

      // Rows follow the order of the adds: getComponentCount() puts the scroll pane in row 1 and
      // the name field in row 3, around the fixed row 2. Adding a component earlier shifts them,
      // and the 1.0 weights give the list any spare space.
      add(scrollPane, GridBagHelper.create(0, getComponentCount(), 1.0, 1.0, 1, new Insets(0, 24, 0, 12)));

      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridy = 2;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.insets = new Insets(12, 12, 0, 12);

      add(newGroup, constraints);
      newGroup.addItemListener(itemListener);

      add(nameField, GridBagHelper.create(getComponentCount(), new Insets(6, 24, 24, 12)));
      nameField.setText(EntryMainHelper.getUniqueName("Group", workflow.getChildList()));
      nameField.setMinimumSize(new Dimension(100, 30));
    }

    @Override
    public boolean usePreferredSize() {
      return true;
    }

    @Override
    public void customButton(BreezeButton cancelButton, BreezeButton okButton, BreezeButton optionButton) {
      // Keeping the dialog's OK button lets later radio changes relabel it between Select and Add.
      this.okButton = okButton;

      updateOkButton();
    }

    private void updateOkButton() {
      if (okButton != null) {
        okButton.setText(existingGroup.isSelected() ? "Select" : "Add");
      }
    }

    @Override
    public Object getResult() {
      return null;
    }

    public Group getOrCreateGroup(Workflow workflow) {
      return getOrCreateGroup(workflow, null);
    }

    /**
     * A selected existing group is returned as it is. A new group is saved and then inserted in
     * one place only: the group panel's list of an EntryMeasurementPanel, a RecordGroupPanel's
     * entry list, or otherwise, including a null panel, the workflow's children.
     */
    public Group getOrCreateGroup(Workflow workflow, BreezeMainPanel panel) {
      if (existingGroup.isSelected()) {
        return (Group) list.getSelectedValue();
      }

      Group group = new Group(nameField.getText(), workflow);
      group.save();

      if (panel instanceof EntryMeasurementPanel) {
        EntryMeasurementPanel entryGroupPanel = (EntryMeasurementPanel) panel;
        entryGroupPanel.getGroupPanel().getEntryList().insertElement(group);

      } else if (panel instanceof RecordGroupPanel) {
        panel.getEntryList().insertElement(group);

      } else {
        workflow.insertChild(group);
      }

      return group;
    }
  }

  /**
   * Toggle item for Record Data whose custom component is an unchecked checkbox. includeFactors
   * reads the checkbox at the moment OK is handled.
   */
  private static class ToggleItemRecordData extends ToggleItem {

    private final BreezeCheckBox checkBox = new BreezeCheckBox("Include categories and properties values from Record",
        false);

    public ToggleItemRecordData(String name, String description, String typeName, List<Group> groups) {
      super(name, description, typeName, "", groups);
    }

    @Override
    public JComponent getCustom() {
      return checkBox;
    }

    public boolean includeFactors() {
      return checkBox.isSelected();
    }
  }
}
