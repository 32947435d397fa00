/*
 * Wizard that writes the measurements of an entry into one raw file for a simulator camera. The
 * constructor sets up a single-file chooser preset to a default .raw path in the workspace. finish
 * takes the chosen file and runs exportTestData in a progress dialog. exportTestData first scans
 * the measurements with data for the narrowest pixel width and the total frame count, and builds a
 * header from those plus the first measurement's band settings. It then crops every frame to that
 * width and writes frames and header together.
 */
package se.telsatia.breeze.frontend.common.pp.wizard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFileChooser;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.raw.RawFileWriter;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.pp.AbstractWizard;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.ViewClass;

public class PPExportTestData extends AbstractWizard.AbstractExportWizard {

  public static class Info extends PPInfo {

    @Override
    public String getDescription() {
      return "Export test data for Simulator camera";
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public AbstractWizard createWizard(BreezeProgress pManager, EntryMainPanel mainPanel, String title, Object options) {
      return new PPExportTestData(pManager, mainPanel, title, options);
    }
  }

  private final FileChooserPanel fileSelectionPanel;
  private static final String name = "Export test data";

  public PPExportTestData(BreezeProgress pManager, EntryMainPanel mainPanel, String title, Object entryData) {
    super(pManager, mainPanel, mainPanel.getPageType(), title, entryData);

    fileSelectionPanel = new FileChooserPanel(this, "Select file for export and press Finish");
    fileSelectionPanel.addExtension(new String[] { "raw" }, "Raw file");
    fileSelectionPanel.addFiltersIntoDialog();
    fileSelectionPanel.setMultiSelectionEnabled(false);
    fileSelectionPanel.setFileSelectionMode(JFileChooser.FILES_ONLY);
    // The default file is derived from the workspace directory and the entry. Creating its parent
    // directories lets the chooser open in that folder even when it does not exist yet.
    File file = PPExportHtml.createDefaultExportFile(WorkspaceManager.getInstance().getWorkspace().getPath().toFile(), (Entry)entryData, "raw");
    file.getParentFile().mkdirs();
    fileSelectionPanel.setCurrentDirectory(file.getParentFile());
    fileSelectionPanel.setSelectedFile(file);
    viewClassList.add(new ViewClass("Export file", "Select file for export", fileSelectionPanel));
    setLists(viewClassList);
  }

  @Override
  public Object getInData(BreezeProgressManager pManager, UpdateVisualizationJob visualizationJob, String matrixID) {
    return null;
  }

  @Override
  protected void finish() {
    // A null result means no file was approved, and the export is skipped.
    File rawFile = fileSelectionPanel.approveSelectionAndGetSelectedFile();
    if (rawFile != null) {

      BreezeProgressDialog.startProgress(getFrame(), new ProgressAction() {

        @Override
        public void actionComplete() {}

        @Override
        public void runAction() throws Exception {
          setInfoText("Exporting to Raw file");
          exportTestData(getProgressManager(), Measurement.getMeasurements(entryData), rawFile);
        }
      }, "Export values");
    }
  }

  public static void exportTestData(BreezeProgress pManager, List<Measurement> measurements, File rawFile) {
    // Starting at Integer.MAX_VALUE lets the first measurement with data set the width. Widths 640
    // and 600 give 600, and frame counts 100 and 50 give 150.
    int maxWidth = Integer.MAX_VALUE;
    int frameCount = 0;
    for (Measurement measurement : measurements) {
      if (measurement.hasData()) {
        RawHeader header = measurement.rawFile().header();
        maxWidth = Math.min(maxWidth, header.pixelWidth().value);
        frameCount += header.frameCount().value;
      }
    }

    PixelWidth pw = new PixelWidth(maxWidth);

    // Band count, data size, RGB bands and band names are taken from the first measurement with
    // data only, so every exported measurement is written under those settings.
    RawHeader firstRawHeader = Measurement.getFirstMeasurementWithData(measurements).rawFile().header();
    RawHeader header = new RawHeader(rawFile, new FrameCount(frameCount), firstRawHeader.bandCount(), pw, firstRawHeader.dataSize(),
        firstRawHeader.rgbBands(), firstRawHeader.bandNames());

    // Crop every frame around its centre to the narrowest width
    List<Frame> frames = new ArrayList<>();
    // Like the first loop, this loop skips measurements without data.
    for (Measurement measurement : measurements) {
      if (!measurement.hasData()) {
        continue;
      }
      PixelWidth mw = measurement.rawFile().header().pixelWidth();
      // Centres the crop: a 640 wide frame with maxWidth 600 gets x1 = 20 and is cut from column
      // 20 to 620. For a 641 wide frame, integer division still gives 20.
      int x1 = (mw.value - maxWidth) / 2;
      for (Frame frame : measurement.rawFile().readFrames()) {
        frames.add(frame.crop(x1, x1 + maxWidth));
      }

    }
    // All cropped frames are held in memory until this single write of frames and header.
    RawFileWriter.writeFramesAndHeader(rawFile, frames, header, "Test Data");
  }
}
