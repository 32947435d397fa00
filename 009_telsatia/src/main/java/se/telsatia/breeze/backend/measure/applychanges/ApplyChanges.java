/*
 * Re-evaluates measurements. It groups them into lists and, for each list, exports a workflow to a
 * temporary runtime file, has TcpManager run it, and then reloads the measurements. Public entry
 * points either wrap the work in a cancellable progress dialog or take a BreezeProgress directly.
 * Every path reaches the six-flag applyChanges, which splits the measurements and calls
 * applyChangesLocal once per list. applyChangesLocal creates the runtime file and deletes it in
 * its finally block, where it also creates any missing thumbnails. Backend errors record the
 * failing function id on the workflow before they are rethrown.
 */
package se.telsatia.breeze.backend.measure.applychanges;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.raw.PredictionDataCache;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.pp.wizard.PPExportBreezeRuntime;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.test.stubs.WorkflowWithoutIO;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;

public class ApplyChanges {

  /**
   * Chooses whether sample averages are calculated in memory or read from disk; toString returns
   * the readable description, not the constant name.
   */
  public static enum SampleAverageSource {
    MEMORY("In-Memory Calculation"), //
    DISK_READ("Read Sample Average from Disk");

    private final String description;


    private SampleAverageSource(String description) {
      this.description = description;
    }

    public boolean readSampleAverageFromDisk() {
      return equals(DISK_READ);
    }

    public String toString() {
      return description;
    }

    /**
     * Matches constant names ignoring case, so "disk_read" gives DISK_READ. A null or unrecognised
     * name falls back to MEMORY rather than throwing.
     */
    public static SampleAverageSource parse(String name) {
      for (SampleAverageSource method : values()) {
        if (method.name().equalsIgnoreCase(name)) {
          return method;
        }
      }

      return SampleAverageSource.MEMORY;
    }
  }


  /**
   * Runs the default apply inside a cancellable progress dialog titled "Applying changes", passing
   * on the dialog's own progress manager.
   */
  public static void applyChanges(BreezeFrame frame, final List<Measurement> measurements) {
    BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {

      @Override
      public void runAction() throws Exception {
        applyChanges(getProgressManager(), measurements);
      }

    }, "Applying changes");
  }

  public static void applyChanges(final BreezeProgress prog, final Measurement measurement) {
    applyChanges(prog, Collections.singletonList(measurement));
  }

  public static void applyChanges(final BreezeProgress prog,
      final List<Measurement> measurements) {
    // The default flags execute functions and evaluate both property and category factors, but do
    // not force a reload of data.
    applyChanges(prog, measurements, true, true, true, false);
  }

  /**
   * Deletes each measurement's result files first, then runs with reloadData set, so everything is
   * regenerated rather than reused.
   */
  public static void applyChangesFull(final BreezeProgress prog, final List<Measurement> measurements) {
    for (Measurement measurement : measurements) {
      measurement.deleteResultFiles();
    }

    applyChanges(prog, measurements, true, true, true, true);
  }


  public static void applyChanges(final BreezeProgress prog,
      final List<Measurement> measurements, boolean execFunctions, boolean evalPropertyFactors,
      boolean evalCategoryFactors, boolean reloadData) {
    // Measurements with no data or no file I/O are dropped during splitting, so a non-empty input
    // can still produce no lists.
    final List<MeasurementList> measureLists =
        MeasurementList.splitMeasurementsIntoSpecificLists(measurements);
    if (measureLists.isEmpty()) {
      return; // No measurements!
    }

    // Multiple lists: one progress group step per list
    if (measureLists.size() > 1) {
      // Each list counts as one group step: three lists set the group maximum to 3, and each
      // finished list adds one. A single list skips group progress entirely.
      int maxGroup = prog.setGroupMaximumAndReset(measureLists.size());
      for (MeasurementList measureList : measureLists) {
        applyChangesLocal(prog, measureList.getMeasurements(), execFunctions, evalPropertyFactors,
            evalCategoryFactors, reloadData);
        prog.incStepGroup(maxGroup);
      }
    } else {
      applyChangesLocal(prog, measureLists.get(0).getMeasurements(), execFunctions, evalPropertyFactors,
          evalCategoryFactors, reloadData);
    }
  }

  public static void applyChangesOnNeeded(BreezeFrame frame, final List<Measurement> measurements) {
    BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {

      @Override
      public void runAction() throws Exception {
        applyChangesOnNeeded(getProgressManager(), measurements);
      }

    }, "Applying changes");
  }

  public static void applyChangesOnNeeded(
      final BreezeProgress prog, final List<Measurement> measurements) {
    // Only measurements that report applyChangesNeeded are passed on; if none do, nothing runs.
    List<Measurement> changedMeasurements = new ArrayList<Measurement>();
    for (Measurement measurement : measurements) {
      if (measurement.applyChangesNeeded()) {
        changedMeasurements.add(measurement);
      }
    }

    if (changedMeasurements.size() > 0) {
      applyChanges(prog, changedMeasurements);
    }
  }

  private static void applyChangesLocal(final BreezeProgress prog, List<Measurement> measurements,
      boolean execFunctions, boolean evalPropertyFactors, boolean evalCategoryFactors,
      boolean reloadData) {
    if (measurements.isEmpty()) {
      return; // No measurements!
    }

    // Thumbnail caching stays on unless Ctrl+Shift forces a full rerun, because that path deletes
    // the cached thumbnails.
    boolean cacheThumbnails = true;

    // Ctrl+Shift held: re-evaluate everything
    ProgressAction action = prog.getAction();
    // The Ctrl+Shift override is read from the progress action. When there is no action, the
    // caller's flags are kept unchanged.
    if (action != null && action.hasCtrShiftDown()) {
      execFunctions = true;
      evalPropertyFactors = true;
      evalCategoryFactors = true;
      reloadData = true;

      // Clear thumbnails
      cacheThumbnails = false;
      for (Measurement measurement : measurements) {
        ThumbnailManager.deleteAndRemoveMeasurementImageFromCache(measurement);
      }
    }

    File runtimeWorkflow = null;
    // If neither functions nor property factors are evaluated, this is a WorkflowWithoutIO that
    // shares the current root property, not the measurements' own workflow.
    final Workflow workflow =
        createWorkflow(measurements, execFunctions || evalPropertyFactors);
    try {
      // Cleared up front so that an error id left by an earlier failed run does not survive a run
      // that succeeds.
      workflow.functionErrorId = null;

      // The export also checks licenses over the whole function tree, which can throw before the
      // backend is contacted.
      runtimeWorkflow = createRuntimeWorkflow(prog, workflow);

      for (Measurement measurement : measurements) {
        DataSetCache.clearParents(measurement);
      }

      System.gc();
      // The workflow is saved before TcpManager runs, after the data-set parents have been cleared
      // and garbage collection has been requested.
      workflow.save();

      TcpManager.getInstance().applyChanges(prog, runtimeWorkflow, measurements,
          execFunctions, evalPropertyFactors, evalCategoryFactors, reloadData, cacheThumbnails);

      // Reload
      reloadMeasurements(prog, workflow, measurements);
    } catch (TcpManager.CommandErrorException e) {
      // Command errors carry the failing function's id. It is stored on the workflow and the
      // exception is rethrown to the caller.
      workflow.functionErrorId = e.getFunctionId();
      throw e;
    } catch (FunctionTreeNodeWithId.MethodException e) {
      // Method exceptions identify the failing node directly, so that node's uid is recorded
      // instead.
      workflow.functionErrorId = e.getNode().getUid();
      throw e;
    } finally {
      // Create thumbnail if not exists
      assertThumbnails(prog, measurements);

      // Runs on success or failure; the variable stays null if createRuntimeWorkflow threw.
      if (runtimeWorkflow != null) {
        runtimeWorkflow.delete();
      }
    }
  }

  /**
   * Each thumbnail failure is logged, not thrown, so one bad measurement neither stops the rest
   * nor replaces the exception propagating out of the finally block.
   */
  private static void assertThumbnails(BreezeProgress prog, List<Measurement> measurements) {
    for (Measurement measurement : measurements) {
      if (!measurement.hasThumbnail()) {
        try {
          measurement.updateThumbnail(prog);
        } catch (Exception e) {
          Logg.error("Error creating thumbnail for measurement: " + measurement.getName(), e);
        }
      }
    }
  }

  public static void reloadMeasurements(BreezeProgress prog, Workflow workflow, List<Measurement> measurements) {
    prog.setInfoText("Reloading measurement(s)");
    prog.setMaximumAndReset(measurements.size());
    // Histograms are cleared only on the first reload: with three measurements, only the first
    // reload call receives true.
    boolean clearHistograms = true;
    for (Measurement measurement : measurements) {
      measurement.reload(clearHistograms);
        
      clearHistograms = false;
      prog.incStep();
    }
    // The prediction cache is cleared once all reloads are done, and the highlighted samples are
    // then refreshed against the reloaded measurements.
    PredictionDataCache.clearCache();

    // Update the highlighted samples
    workflow.getHighlighedSamples().update(measurements);
  }

  /**
   * Creates the runtime workflow to be executed.
   * 
   * @param workflow
   */
  public static File createRuntimeWorkflow(BreezeProgress prog, Workflow workflow) {
    // Creates a temporary XML file in the workspace; the caller owns it and must delete it.
    final File runtimeWorkflow = FileHelper.createTempFileInWorkspace("xml");

    // Check for valid license
    checkLicenseForNode(workflow);

    PPExportBreezeRuntime.export(prog, workflow, workflow.getName(), "", runtimeWorkflow,
        workflow.getSegmentationLevel(), PPExportBreezeRuntime.ObjectProcessing.Sequential, false);

    return runtimeWorkflow;
  }

  public static Workflow createWorkflow(List<Measurement> measurements, boolean evalf) {
    // Requires a non-empty list. Splitting guarantees that every measurement in a list shares this
    // workflow.
    final Workflow currentWorkflow = measurements.get(0).getWorkflow();

    Workflow workflow;
    // When evalf is true, the real workflow is returned, and applyChangesLocal later sets its
    // functionErrorId and saves it.
    if (evalf) {
      workflow = currentWorkflow;
    } else {
      // Workflow without input/output export, sharing the current root properties
      workflow = new WorkflowWithoutIO();
      workflow.getProperties().setRootProperty(currentWorkflow.getProperties().getRootProperty());
    }

    return workflow;
  }

  /**
   * Does nothing for a null workflow; otherwise checks every node, starting at the root.
   */
  public static void checkLicenseForNode(Workflow workflow) {
    if (workflow != null) {
      ApplyChanges.checkLicenseForNode(workflow.getRoot());
    }
  }

  public static void checkLicenseForNode(FunctionTreeNode node) {
    // Depth-first: the first node without a valid license throws, and its children and later
    // siblings are not checked.
    if (!node.getFunction().getInfo().validLicense()) {
      throw new ErrorHandler.InformationMessageException(
          "Your license does not support this Analyse Tree", "License");
    }

    for (FunctionTreeNode child : node.getChildList()) {
      checkLicenseForNode(child);
    }
  }


  /**
   * Holds measurements that share one workflow and equal raw-header pixel width, band count and
   * data size, compared with equals.
   */
  public static class MeasurementList implements Iterable<Measurement> {

    private final List<Measurement> measurements = new ArrayList<Measurement>();

    private final Workflow workflow;

    private final PixelWidth pixelWidth;

    private final BandCount bandCount;

    private final DataSize dataSize;


    public MeasurementList(Workflow workflow, PixelWidth pixelWidth, BandCount bandCount,
        DataSize dataSize) {
      this.workflow = workflow;
      this.pixelWidth = pixelWidth;
      this.bandCount = bandCount;
      this.dataSize = dataSize;
    }

    private boolean compatible(Measurement measurement) {
      final RawHeader header = measurement.rawFile().header();
      return measurement.getWorkflow().equals(workflow) && //
          header.pixelWidth().equals(pixelWidth) && //
          header.bandCount().equals(bandCount) && //
          header.dataSize().equals(dataSize);
    }

    private void add(Measurement measurement) {
      measurements.add(measurement);
    }

    public List<Measurement> getMeasurements() {
      return measurements;
    }

    @Override
    public Iterator<Measurement> iterator() {
      return measurements.iterator();
    }

    /**
     * First-fit grouping in input order. Example: A (w1, 8 bands), B (w1, 16 bands) and C (w1, 8
     * bands) give two lists, [A, C] and [B]. Each new list takes its key from the header of the
     * measurement that opened it.
     */
    public static List<MeasurementList> splitMeasurementsIntoSpecificLists(
        List<Measurement> measurements) {
      final List<MeasurementList> measureLists = new ArrayList<MeasurementList>();

      for (Measurement measurement : measurements) {
        if (canApplyChanges(measurement)) {
          MeasurementList measureList = getCompatibleList(measureLists, measurement);

          // Add new measurement List
          if (measureList == null) {
            final RawHeader header = measurement.rawFile().header();
            measureList = new MeasurementList(measurement.getWorkflow(), //
                header.pixelWidth(), header.bandCount(), header.dataSize());
            measureLists.add(measureList);
          }

          // Add measurement to Measurement list
          measureList.add(measurement);
        }
      }

      return measureLists;
    }

    /**
     * A measurement qualifies only if it has data and is not flagged noIO.
     */
    private static boolean canApplyChanges(Measurement measurement) {
      // Don't apply changes if there is no data
      if (measurement.hasData()) {
        return !measurement.noIO(); // Skip if there are no File I/Os
      }

      return false;
    }

    /**
     * Returns the first matching list in creation order, or null so that the caller opens a new
     * one.
     */
    private static MeasurementList getCompatibleList(List<MeasurementList> measureLists,
        Measurement measurement) {
      for (MeasurementList measureList : measureLists) {
        if (measureList.compatible(measurement)) {
          return measureList;
        }
      }

      return null;
    }
  }
}
