/*
 * Downloads, checks and unpacks tutorial archives into the workspace, and registers each one as a
 * workflow entry. download does its work inside a cancellable progress dialog. It reuses an
 * archive already in the workspace download folder when its CRC32 matches; otherwise it fetches
 * the archive from a URL built from the registration info. It then extracts the archive, adds the
 * workflow to the panel, saves it and calls the callback. TutorialData subclasses supply each
 * tutorial's fixed name, size, CRC and help-site key, and getTutorials lists them.
 */
package se.telsatia.breeze.frontend.main.play;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.main.record.RecordWorkflowPanel;
import se.telsatia.breeze.util.ZipManager;
import se.telsatia.map.common.connection.Url;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;

public class TutorialManager {

  /**
   * Receives the workflow after it has been added to the panel and saved. It is called from inside
   * the progress action, and the shown caller wraps its UI updates in SwingUtilities.invokeLater.
   */
  public interface TutorialCallback {
    void downloadComplete(Workflow workflow);
  }

  public static void download(RecordWorkflowPanel panel, TutorialData type, TutorialCallback callback) {
    // Refuses a second download when the entry list already holds a node with the tutorial's
    // workflow name; no progress dialog is started in that case.
    if (panel.getEntryList().getNodeByName(type.getWorkflowName()) != null) {
      throw new ErrorHandler.InformationMessageException(
          type.getWorkflowName() + " tutorial is already downloaded");
    }

    BreezeProgressDialog.startProgressWithCancel(panel.getFrame(), new ProgressAction() {

      @Override
      public void runAction() throws Exception {
        setInfoText("Checking " + type);
        WorkspaceManager.Workspace workspace = WorkspaceManager.getInstance().getWorkspace();
        File file = new File(workspace.getDownloadPath(), type.getFilename() + ".zip");
        // A cached archive with the expected CRC skips the network. A missing or mismatching file
        // leads to a fresh download to the same path.
        if (type.validFile(file)) {
          unpackFile(panel, type, callback, workspace, file);

        } else {
          setInfoText("Downloading " + type);
          Url url = type.getUrl();
          // When the download helper returns false, the file is deleted quietly and no workflow is
          // created or reported to the callback.
          if (UpdateHelper.download(getProgressManager(), url, file, type.getSize())) {
            unpackFile(panel, type, callback, workspace, file);

          } else {
            FileUtils.deleteQuietly(file);
          }
        }
      }

      private void unpackFile(RecordWorkflowPanel panel, TutorialData type,
          TutorialCallback callback, WorkspaceManager.Workspace workspace, File file) {
        // The workflow is looked up or created before extracting. The archive is extracted under
        // the workspace root rather than the workflow folder, so the paths inside the archive
        // decide where its files land.
        Workflow workflow = getOrCreateWorkflow(panel, type.getWorkflowName());
        setInfoText("Unpacking " + type);
        new ZipManager(file).extractAll(getProgressManager(), workspace.getPath(), true);

        // Only PeruMosaicTutorialData and FieldData return true here. For those, the workflow is
        // replaced by one read from its folder and given the current time as its creation date.
        if (type.useWorkflow()) {
          // reload the workflow from the unpacked folder
          workflow = new Workflow(workflow.getFolder());
          workflow.getEntryData().setCreatedDate(new Date());
        }

        // The child list is cleared before the entry is added and saved; the same step follows the
        // folder copy in WorkflowMainPanel.
        workflow.clearChildList();

        panel.addEntry(workflow);
        workflow.save();
        callback.downloadComplete(workflow);
      }

      private Workflow getOrCreateWorkflow(RecordWorkflowPanel panel, String workflowName) {
        // Matches exact names against the panel's entry list, whose elements are cast unchecked to
        // Workflow; with no match, a new workflow named after the tutorial is created.
        for (Workflow workflow : (List<Workflow>) panel.getEntryList().getList()) {
          if (workflow.getName().equals(workflowName)) {
            return workflow;
          }
        }
        return Workflow.createWorkflow(workflowName);
      }
    }, "Tutorial data");
  }

  /**
   * Tutorial archive with its expected size and CRC.
   */
  public static abstract class TutorialData {
    @Getter
    private final String name;
    @Getter
    private final String filename;
    @Getter
    private final String workflowName;

    /**
     * The constructor is private, so only the nested subclasses can extend TutorialData. The
     * filename always equals the workflow name, and .zip is appended where it is used.
     */
    private TutorialData(String name, String workflow) {
      this.name = name;
      this.workflowName = workflow;
      this.filename = workflow;
    }

    public abstract int getSize();

    public abstract long getCRC();

    public abstract String getHelpSite();

    /**
     * SneakyThrows lets an IOException from reading the checksum escape without being declared.
     */
    @SneakyThrows
    public boolean validFile(File file) {
      if (!file.exists()) {
        return false;
      }
      // A CRC32 over the whole file must equal getCRC. For example, PowderTutorialData expects
      // 598630461; any other checksum logs both values and rejects the file.
      long checksumCRC32 = FileUtils.checksumCRC32(file);
      long crc = getCRC();
      if (checksumCRC32 != crc) {
        Logg.info("CRC for tutorial file {} is different: {} : {}", getFilename(), checksumCRC32,
            crc);
        return false;
      }
      return true;
    }

    /**
     * The registration ID, license ID and archive name become query parameters. A license ID of 0
     * leaves the licenseid parameter empty; otherwise the number is formatted through %s.
     */
    public Url getUrl() throws IOException {
      RegInfo regInfo = RegisterKeyManager.getRegInfo();
      int id = regInfo.ID;
      int licenseId = regInfo.LID;
      String urlPath = "https://downloads.example/api/download?filename=%s&userid=%d&licenseid=%s";
      return new Url(String.format(urlPath, filename + ".zip", id, licenseId == 0 ? "" : licenseId));
    }

    @Override
    public String toString() {
      // The display name is what the progress texts show, for example "Downloading Powder
      // Quantification".
      return name;
    }

    /**
     * By default the workflow found or created before extraction is kept.
     */
    public boolean useWorkflow() {
      return false;
    }

    public static class PowderTutorialData extends TutorialData {
      public PowderTutorialData() {
        super("Powder Quantification", "Powder_Quantification");
      }

      @Override
      public int getSize() {
        return 91269299;
      }

      @Override
      public long getCRC() {
        return 598630461L;
      }

      @Override
      public String getHelpSite() {
        return "powder-quantification";
      }
    }

    public static class NutsTutorialData extends TutorialData {
      public NutsTutorialData() {
        super("Nuts Classification", "Nuts_Classification");
      }

      @Override
      public int getSize() {
        return 127017873;
      }

      @Override
      public long getCRC() {
        return 1614094635L;
      }

      @Override
      public String getHelpSite() {
        return "nut-classification";
      }
    }

    public static class PlasticTutorialData extends TutorialData {
      public PlasticTutorialData() {
        super("Plastic Classification", "Plastic_Classification");
      }

      @Override
      public int getSize() {
        return 70660096;
      }

      @Override
      public long getCRC() {
        return 2820050126L;
      }

      @Override
      public String getHelpSite() {
        return "plastic-classification";
      }
    }

    public static class PeruMosaicTutorialData extends TutorialData {
      public PeruMosaicTutorialData() {
        super("Peru Mineral Mosaic SAM Classification", "Peru_Mineral_Mosaic");
      }

      @Override
      public int getSize() {
        return 58622416;
      }

      @Override
      public long getCRC() {
        return 3717412155L;
      }

      @Override
      public boolean useWorkflow() {
        return true;
      }

      @Override
      public String getHelpSite() {
        return "peru-mosaic";
      }
    }
    
    public static class DrillCoreData extends TutorialData {
      public DrillCoreData() {
        super("Drill Core Logging and Classification", "Drill_Core");
      }

      @Override
      public int getSize() {
        return 871084032;
      }

      @Override
      public long getCRC() {
        return 1815132078L;
      }

      @Override
      public String getHelpSite() {
        return "logging-and-classification-tutorial";
      }
    }

    public static class FieldData extends TutorialData {
      public FieldData() {
        super("Field Shapefile Classification", "Field_Shapefile_Classification");
      }

      @Override
      public int getSize() {
        return 268921699;
      }

      @Override
      public long getCRC() {
        return 3410783778L;
      }

      @Override
      public boolean useWorkflow() {
        return true;
      }

      @Override
      public String getHelpSite() {
        return "shapefile-classification";
      }
    }

  }

  public static List<TutorialData> getTutorials() {
    // Arrays.asList gives a fixed-size list in this display order, and each call builds new
    // instances.
    return Arrays.asList(
        //@formatter:off
        new TutorialData.PowderTutorialData(), 
        new TutorialData.NutsTutorialData(), 
        new TutorialData.PlasticTutorialData(), 
        new TutorialData.DrillCoreData(), 
        new TutorialData.PeruMosaicTutorialData(), 
        new TutorialData.FieldData());
        //@formatter:on
  }

}
