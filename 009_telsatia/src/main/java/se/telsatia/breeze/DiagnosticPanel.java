/*
 * Shows a diagnostics page that starts and stops a diagnostic capture through TcpManager, shows
 * the runtime log in a LogFilePanel, and, for some cameras, offers a button that saves the dynamic
 * calibration. One toggle button drives the capture. The first click builds a file from the chosen
 * folder and the workflow name, then starts capture. The next click stops capture, builds summary
 * plots from that file and opens its folder. The diagnosticFile, workflow and statusField fields
 * are shared between the panel and the button listener. showEntry and leaveEntry start and stop
 * the log panel in pairs.
 */
package se.telsatia.breeze;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeDescriptionButton;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.camera.DeeTeeCamera;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.util.performance.DiagnosticHelper;
import se.telsatia.map.common.progress.ProgressManager;

/**
 * Panel for showing runtime statistics for diagnostics and communication to detectors.
 *
 *
 */
@SuppressWarnings("serial")
public class DiagnosticPanel extends AbstractViewPanel {

   /**
    * Set when a capture starts and read by saveDiagnostic when it stops; it is not cleared after
    * saving, so it keeps pointing at the last file.
    */
   File diagnosticFile;
   /**
    * Gives the diagnostic file its name; set either by showEntry or by setRuntimeWorkflow.
    */
   RuntimeWorkflow workflow;
   final BreezeLabelField statusField;
   private final LogFilePanel logFilePanel;

   public DiagnosticPanel(EntryMainPanel mainPanel) {
      super(mainPanel);
      setLayout(new BorderLayout());
      setOpaque(false);
      BreezeTheme theme = BreezeTheme.getInstance();
      final JPanel centerPanel = new JPanel(new GridBagLayout());
      centerPanel.setBackground(theme.getPanelBackground());
      add(centerPanel, BorderLayout.CENTER);
      // The current component count is passed as the index, so the index grows by one with each
      // component added to centerPanel.
      centerPanel.add(new BreezeLabel("Diagnostics"), GridBagHelper
            .createWithWeigthX1(centerPanel.getComponentCount(), new Insets(0, 0, 0, 12)));

      // The folder field starts at the stored diagnostic path, and each start of a capture writes
      // the chosen folder back to BreezeProperties.
      final FileInputField.FolderInputField outputFolder = new FileInputField.FolderInputField(this, "Folder",
            BreezeProperties.getInstance().getDiagnosticPath(), null);
      outputFolder.getInputField().setLabelWidth(80);
      centerPanel.add(outputFolder,
            GridBagHelper.createWithWeigthX1(centerPanel.getComponentCount(), new Insets(12, 0, 0, 12)));

      // The status text goes from "None" to "Started" to "Saved: " followed by the absolute path
      // of the file.
      centerPanel.add(statusField = new BreezeLabelField("Status", 80, "None", -1), GridBagHelper
            .createWithWeigthX1(centerPanel.getComponentCount(), new Insets(6, 0, 0, 12)));

      // The log section is forced open and the user cannot collapse it.
      final CollapsePanel advancedPanel = new CollapsePanel("Log file");
      advancedPanel.setCollapsed(false);
      advancedPanel.setExpandEnabled(false);
      advancedPanel.addPanel(logFilePanel = new LogFilePanel(mainPanel),
            GridBagHelper.createLast(centerPanel.getComponentCount(), new Insets(12, 0, 0, 12)));
      {
         GridBagConstraints gbc = GridBagHelper.createLast(centerPanel.getComponentCount(), new Insets(12, 0, 0, 12));

         centerPanel.add(advancedPanel, gbc);
      }
      JPanel toolbarPanel = new JPanel(new GridBagLayout());
      toolbarPanel.setOpaque(false);
      // Only the width of 200 matters here, because BorderLayout stretches an EAST component to
      // the full height of the panel.
      toolbarPanel.setPreferredSize(new Dimension(200, 0));
      add(toolbarPanel, BorderLayout.EAST);

      final BreezeDescriptionButton toggleSwitch =
            new BreezeDescriptionButton();
      toggleSwitch.setDescription("Start diagnostics");
      toggleSwitch.addMouseListener(new MouseAdapter() {

         @Override
         public void mouseClicked(MouseEvent evt) {
            // An untoggled button means no capture is running, so this click starts one and locks
            // the folder field until the save finishes.
            if (!toggleSwitch.isToggled()) {
               File diagnosticPath = outputFolder.getFile();
               BreezeProperties.getInstance().setDiagnosticPath(diagnosticPath);
               // DiagnosticHelper builds the target file from the folder and the workflow name,
               // for example "Workflow" when no workflow is set.
               diagnosticFile = DiagnosticHelper.formatFile(diagnosticPath, getDiagnosticName());
               TcpManager.getInstance().startDiagnostic(diagnosticFile);

               statusField.setValue("Started");
               outputFolder.getInputField().setEnabled(false);
               setToggled(true);
            } else if (diagnosticFile != null) {
               // With a frame the save runs under a progress dialog; without one,
               // BreezeProgressManager.invokeNow runs it and passes itself as the progress sink.
               if (getFrame() != null) {
                  BreezeProgressDialog.startProgress(getFrame(),new ProgressAction() {
                     @Override
                     public void runAction() throws Exception {
                        saveDiagnostic(getProgressManager(), outputFolder);
                     }
                  }, "Diagnostic");
               } else {
                  new BreezeProgressManager() {
                     @Override
                     public Object doWork() {
                        saveDiagnostic(this, outputFolder);
                        return null;
                     }
                  }.invokeNow();
               }
            } else {
               // The button is toggled but no file exists, so the only action is to reset the
               // button.
               setToggled(false);
            }
         }

         private void setToggled(boolean enabled) {
            toggleSwitch.setToggled(enabled);
            toggleSwitch.setDescription((enabled ? "Stop" : "Start") + " diagnostics");
         }

         // Falls back to "Workflow" when neither showEntry nor setRuntimeWorkflow has supplied a
         // workflow.
         private String getDiagnosticName() {
            if (workflow != null) {
               return workflow.getName();
            }
            return "Workflow";
         }

         // Stops the capture before the plots are built from diagnosticFile. Only then does it
         // re-enable the folder field, reset the button and open the file's parent folder.
         final void saveDiagnostic(ProgressManager pManager,
                                   FileInputField.FolderInputField outputFolder) {
            pManager.setInfoText("Saving diagnostics to file");
            TcpManager.getInstance().stopDiagnostic();
            pManager.setInfoText("Creating diagnostic summary visualisations");
            DiagnosticHelper.createEvincePlots(pManager, diagnosticFile);
            statusField.setValue("Saved: " + diagnosticFile.getAbsolutePath());
            outputFolder.getInputField().setEnabled(true);
            setToggled(false);
            FileHelper.openExplorerOnPath(diagnosticFile.getParentFile(), false);
         }
      });

      toolbarPanel.add(toggleSwitch,
            GridBagHelper.createWithWeigthX1(toolbarPanel.getComponentCount(), new Insets(12, 12, 12, 12)));


      {
         // The active camera is checked only once, when the panel is built, so the calibration
         // button appears only if at that moment a DeeTeeCamera with dynamic calibration enabled
         // is active.
         Camera camera = HardwareRegistry.getInstance().getActiveCamera();
         if (camera instanceof DeeTeeCamera deeTeeCamera) {
            if (deeTeeCamera.getSettings().isDynCalibration()) {
               BreezeDescriptionButton saveDynamicCalibrationButton = new BreezeDescriptionButton();
               saveDynamicCalibrationButton.setDescription("Save Dyn.Calibration");
               saveDynamicCalibrationButton.addMouseListener(new MouseAdapter() {

                  public void mouseClicked(MouseEvent evt) {
                     String result = TcpManager.getInstance().getCameraProperty(deeTeeCamera, "SaveDynamicCalibration");
                     // An empty reply from the camera property means nothing was saved; otherwise
                     // the reply is shown as the base name of a ".raw" file.
                     if (result.length() > 0) {
                        BreezeOptionDialog.showDialog(mainPanel.getFrame(), mainPanel.getPageColor(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Information", "Dynamic calibration has been saved\n\nFolder: Workspace/Data/Runtime/References/WhiteDynCal\nFile: " + result + ".raw");
                     } else {
                        BreezeOptionDialog.showDialog(mainPanel.getFrame(), mainPanel.getPageColor(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Cannot save", "No dynamic calibration found");
                     }
                  }
               });
               toolbarPanel.add(saveDynamicCalibrationButton,
                     GridBagHelper.createWithWeigthX1(toolbarPanel.getComponentCount(), new Insets(12, 12, 12, 12)));
            }
         }
      }

      // Add empty label to fill all remaining space
      toolbarPanel.add(new JLabel(), GridBagHelper.createLast(toolbarPanel.getComponentCount(), new Insets(0, 0, 0, 0)));
   }


   @Override
   public String getType() {
      return "DiagnosticPanel";
   }

   public void setRuntimeWorkflow(RuntimeWorkflow workflow) {
      this.workflow = workflow;
   }

   @Override
   public void showEntry(Object entrydata, Object viewdata) {
      // entrydata is cast to RuntimeWorkflow, so any other type throws ClassCastException; this
      // also starts the log panel that leaveEntry stops.
      workflow = (RuntimeWorkflow) entrydata;
      logFilePanel.start();
   }

   @Override
   public void leaveEntry() {
      logFilePanel.stop();
   }


}
