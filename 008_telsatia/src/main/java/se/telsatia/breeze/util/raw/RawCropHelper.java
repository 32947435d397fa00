/*
 * Crops raw image measurements, either one rectangle into a target measurement or a grid of tiles
 * into new measurements, inside a cancellable progress dialog. Each region goes through the same
 * steps: a target measurement is created if needed, cropImage writes the cropped raw file and
 * refreshes caches, manual sample outlines and metadata are adjusted, and the target is saved.
 * ApplyChanges.applyChangesFull then runs on the target, and the target is added to the entry
 * panel unless it is the source itself. After all regions the callback is told cropping finished
 * and the panel is marked dirty.
 */
package se.telsatia.breeze.util.raw;

import java.io.File;
import java.util.Collection;
import java.util.List;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.realtime.segmentation.spatial.ManualSegmentation;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.measurement.metadata.MetaDataProperties;
import se.telsatia.breeze.entry.sample.SamplePath;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.data.PixelDataHelper;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.preview.CropImagePanel;
import se.telsatia.breeze.frontend.common.view.preview.MeasurementPopup;
import se.telsatia.map.common.progress.ProgressManager;

public class RawCropHelper
{

  public static void cropMeasurementIntoGrid(BreezeFrame visualUI,
                                             EntryMainPanel entryMainPanel,
                                             Measurement fromMeasurement,
                                             List entryList,
                                             CropImagePanel cropImagePanel,
                                             MeasurementPopup.EntryPopupCallback callback,
                                             String name)
  {

    // These outer values only feed the dialog title below, since the worker method reads the grid
    // size again from the panel.
    int cropColumns = cropImagePanel.getGridColumns();
    int cropRows = cropImagePanel.getGridRows();

    BreezeProgressDialog.startProgressWithCancel(visualUI, new ProgressAction()
    {
      @Override
      public void runAction()
      {
        cropMeasurementIntoGrid(getProgressManager(),
                                entryMainPanel,
                                fromMeasurement,
                                entryList,
                                cropImagePanel,
                                name);
        // The callback and dirty flag come only after every tile has been cropped and applied, so
        // listeners see the complete set.
        callback.onFinished("Cropping");
        entryMainPanel.setDirty(true);
      }

      private static void cropMeasurementIntoGrid(BreezeProgressManager progressManager,
                                                  EntryMainPanel entryMainPanel,
                                                  Measurement fromMeasurement,
                                                  List entryList,
                                                  CropImagePanel cropImagePanel,
                                                  String name)
      {
        int cropColumns = cropImagePanel.getGridColumns();
        int cropRows = cropImagePanel.getGridRows();

        // One progress step per tile, so a 3x2 grid gives a group maximum of 6, advanced once at
        // the end of each tile.
        int groupMaximum = progressManager.setGroupMaximumAndReset(cropColumns * cropRows);

        GenericGridTiler.split(cropImagePanel.left(),
                               cropImagePanel.top(),
                               cropImagePanel.rightPos(),
                               cropImagePanel.bottomPos(),
                               cropColumns,
                               cropRows,
                               (l, t, r, b, row, col) -> {
                                 // With a grid, tiles get one-based row and column suffixes, so
                                 // name "scan" at row 0, column 1 becomes "scan_r01_c02". Without
                                 // a grid the plain name is used, and createMeasurement throws if
                                 // that name already exists in entryList.
                                 Measurement toMeasurement = createMeasurement(fromMeasurement,
                                                                               entryList,
                                                                               cropImagePanel.hasGrid() ? name + String.format("_r%02d_c%02d",
                                                                                                                               row + 1,
                                                                                                                               col + 1) : name);
                                 cropImage(progressManager,
                                           l,
                                           t,
                                           r,
                                           b,
                                           fromMeasurement,
                                           toMeasurement);
                                 ApplyChanges.applyChangesFull(progressManager,
                                                               List.of(toMeasurement));

                                 // A target equal to the source is already in the panel, so only
                                 // distinct measurements are added.
                                 if (!fromMeasurement.equals(toMeasurement)) {
                                   entryMainPanel.addEntry(toMeasurement);
                                 }
                                 progressManager.incStepGroup(groupMaximum);
                               });
      }
    }, "Cropping image into grids (" + cropRows + "x" + cropColumns + ")");

  }

  /**
   * Adjusts the name against entryList first, so the existence check in createMeasurement is meant
   * to pass rather than throw.
   */
  public static Measurement createMeasurementUniqueName(Measurement fromMeasurement, List entryList, String name)
  {
    name = EntryMainHelper.getUniqueName(name, entryList);
    return createMeasurement(fromMeasurement, entryList, name);
  }

  /**
   * Builds a new measurement in the source's folder and parent group, with a fresh name, creation
   * date and uid. It writes the creation date into the "Time" metadata property and saves it
   * before returning, so the measurement exists on disk before any raw data is written into it.
   */
  public static Measurement createMeasurement(Measurement fromMeasurement, List entryList, String name)
  {
    EntryMainHelper.checkAndThrowIfExist(entryList, name);
    Group group = fromMeasurement.getParent();
    Measurement r = new Measurement(fromMeasurement.getFolder(), group);
    r.getEntryData().setNameAndNewDate(name);
    r.getEntryData().renewUid();
    r.getMetaProperties().addProperty("Time", r.getEntryData().getSimpleCreatedDate());
    r.save();
    return r;
  }

  public static void crop(BreezeFrame visualUI,
                          EntryMainPanel entryMainPanel,
                          CropImagePanel cropImagePanel,
                          Measurement fromMeasurement,
                          Measurement toMeasurement,
                          MeasurementPopup.EntryPopupCallback callback)
  {
    crop(visualUI,
         entryMainPanel,
         cropImagePanel.left(),
         cropImagePanel.top(),
         cropImagePanel.rightPos(),
         cropImagePanel.bottomPos(),
         fromMeasurement,
         toMeasurement,
         callback);
  }

  /**
   * Crops a single rectangle from the source into an existing target, which may be the source
   * itself. Unlike the grid path, no new measurement is created here.
   */
  public static void crop(BreezeFrame visualUI,
                          EntryMainPanel entryMainPanel,
                          final int left,
                          final int top,
                          final int right,
                          final int bottom,
                          Measurement fromMeasurement,
                          Measurement toMeasurement,
                          MeasurementPopup.EntryPopupCallback callback)
  {

    BreezeProgressDialog.startProgressWithCancel(visualUI, new ProgressAction()
    {
      @Override
      public void runAction()
      {
        cropImage(getProgressManager(),
                  left,
                  top,
                  right,
                  bottom,
                  fromMeasurement,
                  toMeasurement);
        // Applies the measurement's pending changes to the freshly cropped data before it is shown
        // in the panel.
        ApplyChanges.applyChangesFull(getProgressManager(), List.of(toMeasurement));

        if (!fromMeasurement.equals(toMeasurement)) {
          entryMainPanel.addEntry(toMeasurement);
        }
        callback.onFinished("Cropping");
        entryMainPanel.setDirty(true);
      }
    }, "Cropping image");
  }

  /**
   * Performs one crop from source to target on the calling thread and reports through
   * processManager only by its info text.
   */
  public static void cropImage(ProgressManager processManager,
                               int left,
                               int top,
                               int right,
                               int bottom,
                               Measurement fromMeasurement,
                               Measurement toMeasurement)
  {
    processManager.setInfoText("Cropping " + fromMeasurement.getName() + " into " + toMeasurement.getName());
    File fromRawFile = fromMeasurement.rawFileThrowIfNotExists().file();
    // The source width and field of view are read before cropping, so they still describe the
    // uncropped image when the target is the source measurement.
    int oldImageWidth = fromMeasurement.rawFile().header().pixelWidth().value;
    Double fov = fromMeasurement.getMetaProperties().getMetaNumberNullIfMissing("FieldOfView");

    // RawHelper.crop takes top and bottom before left and right, unlike this method's own left,
    // top, right, bottom order.
    RawHelper.crop(fromRawFile, top, bottom, left, right, new MeasurementFileLocation.Raw().file(toMeasurement), true, true);
    // Thumbnail, measurement, spectral and data set caches are dropped after the new raw file is
    // written, so later views and the header read below use the cropped data.
    ThumbnailManager.deleteAndRemoveMeasurementImageFromCache(toMeasurement);
    toMeasurement.clearCache();
    PixelDataHelper.clearSpectralMatrixCache();
    DataSetCache.clearParents(toMeasurement);
    // Manual outlines are shifted by the crop's top-left corner to stay on the same image content
    // in the new coordinate system.
    moveManualSamples(toMeasurement.getWorkflow().getSegmentationNodes(), toMeasurement.getChildList(), top, left);
    updateMetaProperties(toMeasurement, oldImageWidth, fov, toMeasurement.rawFile().header());
    toMeasurement.save();
  }

  /**
   * Rewrites frame count, pixel width and band count from the cropped file's header. Field of view
   * scales with the width ratio: old width 640, new width 320 and fov 20 give 10. With no stored
   * fov, or an unchanged width, the old value is left as is.
   */
  public static void updateMetaProperties(Measurement toMeasurement,
                                          int oldImageWidth,
                                          Double fov,
                                          RawHeader rawHeader)
  {
    MetaDataProperties selectedMetaProperties = toMeasurement.getMetaProperties();
    int frameCount = rawHeader.frameCount().value;
    selectedMetaProperties.addProperty("Frames", String.valueOf(frameCount));
    int newImageWidth = rawHeader.pixelWidth().value;
    selectedMetaProperties.addProperty("PixelsPerLine", String.valueOf(newImageWidth));
    selectedMetaProperties.addProperty("Wavelength", String.valueOf(rawHeader.bandCount().value));

    if (fov != null) {
      if (oldImageWidth != newImageWidth) {
        // The cast to double keeps the ratio from being truncated by integer division, which would
        // give 0 for any narrower crop.
        double newFov = (double) newImageWidth / oldImageWidth * fov;
        selectedMetaProperties.addProperty("FieldOfView",
                                           RtDataFormat.toString(newFov));
      }
    }

    // Length is frame count times the stored resolution, so 100 frames at resolution 0.5 give
    // "50.0". It is skipped when resolution is missing.
    Double resolution = selectedMetaProperties.getMetaNumberNullIfMissing("Resolution");
    if (resolution != null) {
      selectedMetaProperties.addProperty("Length",
                                         String.valueOf(frameCount * resolution));
    }
  }

  // Shifts manual sample coordinates by the crop offset, recursing into child samples
  public static void moveManualSamples(SegmentationNodeList segmentations,
                                       List<BasicSample> samples,
                                       int top,
                                       int left)
  {
    for (BasicSample sample : samples) {
      SegmentationNode nodeFound = segmentations.getSegmentation(sample.getSegmentationHashId());
      // Only samples drawn with a manual segmentation have stored point coordinates to shift.
      // Other samples are left unchanged, but their children are still visited.
      if (nodeFound != null && nodeFound.getFunction() instanceof ManualSegmentation) {
        Collection<SamplePath.SelectionPath> samplePathRects = sample.getSamplePath().getSelectionPaths();
        for (SamplePath.SelectionPath path : samplePathRects) {
          for (int[] point : path.getOrCreateArrayClearContent()) {
            // A point at (120, 40) with left 100 and top 30 moves to (20, 10). Index 0 is shifted
            // by left and index 1 by top.
            point[0] = point[0] - left;
            point[1] = point[1] - top;
          }
        }
      }

      // Recursion happens for every sample whether or not it matched, so manual children of
      // non-manual parents are still moved.
      moveManualSamples(segmentations, sample.getChildList(), top, left);
    }
  }
}
