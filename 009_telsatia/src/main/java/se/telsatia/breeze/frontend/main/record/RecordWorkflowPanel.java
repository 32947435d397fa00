/*
 * Top-level list of projects (Workflow entries) taken from the master cache. Opening a project
 * builds a RecordGroupPanel for it. Each shown Workflow is written to the frame's view stack as
 * the study context, and the first item is read back from that stack, so the chosen project
 * carries across panels. New projects are created with a default group. Deleting a project first
 * lists the analyses and workflows that match it.
 */
package se.telsatia.breeze.frontend.main.record;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.BreezeViewStack;
import se.telsatia.breeze.frontend.common.ArrayTreeModel;
import se.telsatia.breeze.frontend.common.entry.DeleteEntryCustomPanel;
import se.telsatia.breeze.frontend.common.util.BreezeFilter;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.breeze.frontend.main.play.GraphOverviewPanel;
import se.telsatia.breeze.frontend.main.play.WorkflowMainPanel;
import se.telsatia.breeze.frontend.main.play.WorkflowOverviewPanel;
import se.telsatia.breeze.frontend.main.record.panel.EditMeasurementTableInteraction;
import se.telsatia.breeze.frontend.main.record.panel.GroupExplorePanel;
import se.telsatia.breeze.frontend.main.record.panel.PostProcessingRecordPanel;

public class RecordWorkflowPanel extends WorkflowMainPanel {

  public RecordWorkflowPanel(BreezeProgress prog, BreezeFrame frame) {
    super(frame, BreezeType.Project);
    List<ViewClass> viewClasses = new ArrayList<>();
    // With a null progress object no views are built; the project list is still set.
    if (prog != null) {
      viewClasses.add(new ViewClass("Overview", new WorkflowOverviewPanel(this)));
      viewClasses.add(new ViewClass("Table", new EditMeasurementTableInteraction(this, null)));
      viewClasses.add(new ViewClass("Analyse Tree", new GraphOverviewPanel(this, null)));
      viewClasses.add(new ViewClass("Explore", new GroupExplorePanel(prog, this, null)));
      viewClasses.add(new ViewClass("Import / Export", new PostProcessingRecordPanel(this)));
    }
    // The list comes from the master cache's study list, loaded with the same progress object.
    setLists(viewClasses, BreezeMasterCache.getInstance().getStudyList(prog, true), "Recordings2_big");
  }

  @Override
  public void setStudyContext(Workflow workflow) {
    // Setting the context simply selects that project in the list.
    selectEntry(workflow);
  }

  @Override
  protected Entry getFirstItem() {
    // When the frame has a view stack, its study context is the first item; the superclass choice
    // is used only without a stack.
    BreezeViewStack viewStack = getFrame().getViewStack();
    if (viewStack != null)
      return viewStack.getStudyContext();
    return super.getFirstItem();
  }

  @Override
  public void showSelectedEntry(boolean fromMouse) {
    super.showSelectedEntry(fromMouse);
    Object entry = getSelectedEntry();
    BreezeViewStack viewStack = getFrame().getViewStack();
    // Written after the superclass has shown the entry, and only for Workflow entries, so other
    // selections leave the stored context unchanged.
    if (entry instanceof Workflow && viewStack != null)
      viewStack.setStudyContext((Workflow) entry);
  }

  @Override
  public Workflow getStudyContext() {
    Object entry = getSelectedEntry();
    // The list root means no single project is chosen, so the context is null.
    if (entry instanceof ArrayTreeModel.RootList)
      return null;
    return Workflow.getWorkflow(entry);
  }

  @Override
  protected Entry createEntryLocal(Entry entry, String entryName) {
    Workflow workflow = Workflow.createWorkflow(entryName);
    // Every new project starts with one default group before it is returned to the list.
    workflow.createDefaultGroup();
    return workflow;
  }

  @Override
  protected BreezeMainPanel createOpenPanel(BreezeProgress prog, Object entry) {
    return new RecordGroupPanel(prog, frame, Workflow.getWorkflow(entry));
  }

  @Override
  protected DeleteEntryCustomPanel getDependantMessageBeforeDelete(Object deleted) {
    // Assumes the deleted object is a Workflow; the same filter selects both analyses and
    // workflows tied to this project.
    Workflow workflow = (Workflow) deleted;
    BreezeFilter.AnalyseStudy f = new BreezeFilter.AnalyseStudy(workflow);
    BreezeMasterCache masterCache = BreezeMasterCache.getInstance();
    List<BasicAnalyse> analyses = filter(masterCache.getAnalyseList(), f);
    List<BasicWorkflow> workflows = masterCache.getWorkflowList().filter(f);
    // Null means no dependants, so no extra confirmation panel is shown.
    if (analyses.isEmpty() && workflows.isEmpty())
      return null;
    // The message shows the project through its toString inside quotes.
    DeleteEntryCustomPanel panel = new DeleteEntryCustomPanel(workflow, "Project \"" + workflow + "\" contains the following:", "Confirm removing model(s) and workflow(s)");
    panel.add(analyses, BreezeType.Analyse);
    panel.add(workflows, BreezeType.Workflow);
    return panel;
  }

  /**
   * Returns a new list of the entries that f matches, in input order; an empty input gives an
   * empty list.
   */
  public static List<BasicAnalyse> filter(List<? extends BasicAnalyse> list, BreezeFilter f) {
    return list.stream().filter(a -> f.matches(a)).collect(Collectors.toList());
  }

  @Override
  public String getEntryName() {
    return "Project";
  }

  @Override
  public void openFromMainPanel() {
    // An empty project list immediately starts creating a new project.
    if (getEntryList().getList().isEmpty())
      createLocal();
  }
}
