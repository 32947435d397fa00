/*
 * Static helpers that read, load, take, quality-check and clear a camera's dark and white spectral
 * references, mostly by calling the TcpManager singleton and reading per-camera server properties.
 * Path properties become Files, and then SpectralReference objects when the file exists.
 * Valid-time properties are parsed as numbers, and only a value above zero counts as valid. A
 * white capture is wrapped in camera state and sample mover moves, which a finally block undoes.
 * takeReferenceWithQualityDialog retries a caller-supplied action until the user stops choosing
 * retake, and shouldTakeNewDark asks for a new dark once the stored one is over an hour old.
 */
package se.telsatia.breeze.frontend.main.settings.measurement;

import java.io.File;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.entry.application.status.StatusList;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.Toast;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.view.ViewPanelCustomPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.ReferenceStatusCustomPanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.StateCamera;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMover;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.error.Logg;

public class ReferenceHelper {
    
    /**
     * Callback for takeReferenceWithQualityDialog: take runs on every attempt, clear runs only on
     * cancel, and complete runs only when the result is accepted. Both defaults do nothing.
     */
    public interface TakeReferenceAction {
        ReferenceStatus take();
        default void clear() {}
        default void complete() {}
    }
    
    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, so an empty or missing
     * value reads as no dark reference.
     */
    public static boolean hasDarkReference(Camera camera) {
        return Boolean.parseBoolean(TcpManager.getInstance().getProperty(camera, "HasDarkReference", false));
    }
    
    /**
     * Returns null both when no path is set and when the path names a missing file, so callers
     * cannot tell these cases apart.
     */
    public static SpectralReference.DarkReference getDarkReference(Camera camera) {
        final File file = getDarkReferenceFile(camera);
        if (file != null && file.exists()) {
            return new SpectralReference.DarkReference(file);
        }
        return null;
    }
    
    /**
     * Loads an existing file as the camera's dark reference instead of capturing one. The empty
     * progress means nothing is shown, and file must be non-null because its absolute path is
     * read.
     */
    public static ReferenceStatus setDarkReference(final Camera camera, final File file, final IntegrationTime integrationTime) {
        return TcpManager.getInstance().takeDarkReference(BreezeProgressImpl.createEmpty(), false, TcpManager.ReferenceAction.Load, file.getAbsolutePath(), camera.getId(), integrationTime, null);
    }
    
    public static File getDarkReferenceFile(final Camera camera) {
        final String filepath = TcpManager.getInstance().getProperty(camera, "DarkReferenceFile", false);
        // An empty property means no file is configured.
        if (filepath.isEmpty()) {
            return null;
        }
        return new File(filepath);
    }
    
    /**
     * isDarkReferenceValid treats any parsed value above zero as valid, so 0 or a negative value
     * counts as expired.
     */
    public static int getDarkReferenceValidTime(Camera camera) {
        return RtDataFormat.toNumberInt(TcpManager.getInstance().getProperty(camera, "DarkReferenceValidTime", false));
    }
    
    public static boolean isDarkReferenceValid(Camera camera) {
        return getDarkReferenceValidTime(camera) > 0;
    }
    
    /**
     * The cast to int drops any fraction of a second, and the property is set without a camera,
     * unlike the per-camera getter.
     */
    public static void setDarkReferenceValidTime(final Time time) {
        TcpManager.getInstance().setProperty("DarkReferenceValidTime", (int)time.toSeconds());
    }
    
    public static boolean hasWhiteReference(Camera camera) {
        return Boolean.parseBoolean(TcpManager.getInstance().getProperty(camera, "HasWhiteReference", false));
    }
    
    /**
     * Same as setDarkReference, but it goes through the white reference call with the Load action.
     */
    public static ReferenceStatus setWhiteReference(final Camera camera, final File file, final IntegrationTime integrationTime) {
        return TcpManager.getInstance().takeWhiteReference(BreezeProgressImpl.createEmpty(), TcpManager.ReferenceAction.Load, file.getAbsolutePath(), camera.getId(), integrationTime, null);
    }

    /**
     * The LoadIntensity action stores the file as the intensity variant, which
     * getWhiteIntensityReferenceFile reads back.
     */
    public static ReferenceStatus setWhiteIntensityReference(final Camera camera, final File file, final IntegrationTime integrationTime) {
        return TcpManager.getInstance().takeWhiteReference(BreezeProgressImpl.createEmpty(), TcpManager.ReferenceAction.LoadIntensity, file.getAbsolutePath(), camera.getId(), integrationTime, null);
    }
    
    public static File getWhiteReferenceFile(final Camera camera) {
        final String filepath = TcpManager.getInstance().getProperty(camera, "WhiteReferenceFile", false);
        if (filepath.isEmpty()) {
            return null;
        }
        return new File(filepath);
    }
    
    public static File getWhiteIntensityReferenceFile(final Camera camera) {
        final String filepath = TcpManager.getInstance().getProperty(camera, "WhiteIntensityReferenceFile", false);
        if (filepath.isEmpty()) {
            return null;
        }
        return new File(filepath);
    }
    
    public static SpectralReference.WhiteReference getWhiteReference(Camera camera) {
        final File file = getWhiteReferenceFile(camera);
        if (file != null && file.exists()) {
            return new SpectralReference.WhiteReference(file);
        }
        return null;
    }
    
    /**
     * The intensity file is still wrapped as a WhiteReference; only the property it comes from
     * differs.
     */
    public static SpectralReference.WhiteReference getWhiteIntensityReference(Camera camera) {
        final File file = getWhiteIntensityReferenceFile(camera);
        if (file != null && file.exists()) {
            return new SpectralReference.WhiteReference(file);
        }
        return null;
    }
    
    public static int getWhiteReferenceValidTime(Camera camera) {
        return RtDataFormat.toNumberInt(TcpManager.getInstance().getProperty(camera, "WhiteReferenceValidTime", false));
    }
    
    public static boolean isWhiteReferenceValid(Camera camera) {
        return getWhiteReferenceValidTime(camera) > 0;
    }
    
    /**
     * Like setDarkReferenceValidTime, this truncates to whole seconds and does not target one
     * camera.
     */
    public static void setWhiteReferenceValidTime(final Time time) {
        TcpManager.getInstance().setProperty("WhiteReferenceValidTime", (int)time.toSeconds());
    }
    
    /**
     * The info text is set before the blocking server call, so the progress shows which reference
     * is being taken.
     */
    public static ReferenceStatus takeDarkReference(final BreezeProgress progress, final Camera camera) {
        progress.setInfoText("Taking dark reference" + getAdditionalInfoText(camera));
        return TcpManager.getInstance().takeDarkReference(progress, camera.getId());
    }
    
    /**
     * Passes no mover and wasSetByUser false, so the capture happens in place with no mover moves.
     */
    public static ReferenceStatus takeWhiteReference(final BreezeProgress progress, final Camera camera) {
        return takeWhiteReference(progress, camera, null, false);
    }
    
    /**
     * Repeats action.take while the dialog answers RETAKE, and status always holds the latest
     * attempt. On CANCEL it clears the reference, returns a connected tray mover to its return
     * position and throws a ToasterMessageException. Otherwise it calls complete and returns the
     * last status, which may be null.
     */
    public static ReferenceStatus takeReferenceWithQualityDialog(final BreezeMainPanel mainPanel, final Camera camera, final TakeReferenceAction action, final ReferenceStatusCustomPanel.ReferenceStatusDialogType type) {
        ReferenceStatus status = null;
        ReferenceStatusCustomPanel.SelectedAction option;
        while ((option=checkReferenceStatus(mainPanel, camera, status=action.take(), type))==ReferenceStatusCustomPanel.SelectedAction.RETAKE);
        if (option==ReferenceStatusCustomPanel.SelectedAction.CANCEL) {
            Logg.debug("Clearing reference");
            action.clear();
            
            SampleMover sampleMover = HardwareRegistry.getInstance().getSampleMover();
            // Only a connected tray mover is sent back; any other mover stays where it is.
            if (sampleMover != null && sampleMover.isConnected() && sampleMover.isTray()) {
                sampleMover.moveToReturnPosition(camera);
            }
            throw new ToastHandler.ToasterMessageException("Reference cancelled: Quality not met", Toast.IconType.Warning);
        }
        action.complete();
        return status;
    }
    
    private static ReferenceStatusCustomPanel.SelectedAction checkReferenceStatus(final BreezeMainPanel mainPanel, final Camera camera, final ReferenceStatus status, final ReferenceStatusCustomPanel.ReferenceStatusDialogType type) {
        // The dialog appears only for a non-null status with an error, on a camera that uses
        // references, for a dialog type that allows it. Every other case returns CONTINUE, so the
        // retry loop stops after one attempt.
        if (status != null && status.hasError() && camera.useReferencesWhenRecordingWithThisCamera() && type.showDialog()) {
            return ReferenceStatusCustomPanel.showDialog(mainPanel, camera, status, type);
        }
        return ReferenceStatusCustomPanel.SelectedAction.CONTINUE;
    }

    public static ReferenceStatus takeWhiteReference(final BreezeProgress progress, final Camera camera, final SampleMover sampleMover, final boolean wasSetByUser) {

        // The state switch happens before the try, and the finally block reverts it under the same
        // condition, so the camera returns to normal state even if the capture throws.
        if (camera instanceof StateCamera stateCamera &&
            stateCamera.useReferencesWhenRecordingWithThisCamera()) {
            stateCamera.changeStateToWhiteReference();
        }

        try {
            boolean remoteMoverDidScan = false;

            // Mover positioning happens only when the reference was set by the user and a mover
            // was supplied; otherwise the capture runs where the sample is.
            if (wasSetByUser && sampleMover != null) {

                if (sampleMover instanceof RemoteSampleMover remoteSampleMover) {

                    // A remote mover set to scan does the white scan itself. The server capture
                    // below is then skipped, and the status is read from the stored reference file
                    // instead.
                    remoteMoverDidScan = remoteSampleMover.isScanWhiteReference();

                    if (remoteMoverDidScan) {
                        progress.setInfoText("Scanning white reference" + getAdditionalInfoText(camera));
                        remoteSampleMover.scanWhiteReference(progress, camera, SampleMover.ScanMode.WhiteReference);
                    }
                }

                // Any other mover, or a remote one not set to scan, is moved into its white
                // reference state, and the server takes the reference.
                if(!remoteMoverDidScan) {
                    progress.setInfoText("Moving to white reference" + getAdditionalInfoText(camera));
                    sampleMover.enterWhiteRefState(camera);
                }
            }

            progress.setInfoText("Taking white reference" + getAdditionalInfoText(camera));
            if (!remoteMoverDidScan) {
                return TcpManager.getInstance().takeWhiteReference(progress, camera.getId());
            } else {
                // Gives null when no white reference file is set or the file is missing.
                return getReferenceStatus(getWhiteReference(camera));
            }
        } finally {

            if (camera instanceof StateCamera stateCamera &&
                stateCamera.useReferencesWhenRecordingWithThisCamera()) {
                stateCamera.changeStateToNormal();
            }

            // exitWhiteRefState runs whenever a user-set mover was given, including after a remote
            // scan, where enterWhiteRefState was not called.
            if (wasSetByUser && sampleMover != null) {
                sampleMover.exitWhiteRefState();
            }
        }
    }

    /**
     * Passes a null reference through as a null status.
     */
    public static ReferenceStatus getReferenceStatus(final SpectralReference reference) {
        if (reference != null) {
            return reference.getStatus();
        }
        return null;
    }
    
    /**
     * Returns the camera type name in parentheses with a leading space, or an empty string when
     * there are no multi-mode cameras, so callers can append it directly to progress text.
     */
    public static String getAdditionalInfoText(final Camera camera) {
        if (HardwareRegistry.hasMultiModeCameras()) {
            return " (" + Camera.getCameraTypeName(camera) + ")";
        }
        return "";
    }
    
    public static boolean shouldTakeNewDark(final Camera camera) {
        if (!camera.useReferencesWhenRecordingWithThisCamera() || !camera.hasShutter() || !TcpManager.getInstance().getStatus().getState().equals(StatusList.ServerState.Idle)) {
            //References not used, no shutter, or server not idle: no need to take dark ref.
            return false;
        }
        final SpectralReference.DarkReference darkReference = getDarkReference(camera);
        if (darkReference != null) {
            //Return true if current dark is expired
            if (new Time.MilliSeconds(Math.max(0, System.currentTimeMillis() - darkReference.getDate().getTime())).toHours() > 1f) {
                return true;
            }
        } else {
            //No dark ref set. Should take new one
            return true;
        }
        //Current dark is valid
        return false;
    }

    public static String getReferenceTitle(Camera camera) {
        return "References for " + Camera.getCameraTypeName(camera) + ", integration time " + camera.getIntegrationTime();
    }

    public static String getReferenceTitle(Measurement measurement) {
        IntegrationTime it = measurement.getIntegrationTime();
        // A measurement with no integration time shows "unknown" in its title.
        return "References for " + measurement.getName() + ", integration time " + (it != null ? it : "unknown" );
    }

    public static void viewReferences(final BreezeMainPanel mainPanel, final Camera camera) {
        // The references are built inside the progress action, so loading happens while "Loading
        // references" is shown, and the dialog opens afterwards.
        BreezeProgressDialog.startProgress(mainPanel.getFrame(), new ProgressAction() {

            @Override
            public void runAction() {
                final SpectralReferences references = new SpectralReferences(camera);
                BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig().setColor(mainPanel.getPageColor()).setTitle(ReferenceHelper.getReferenceTitle(camera)).setText("")
                        .setCustomPanel(new ViewPanelCustomPanel(new ReferenceCachePanel.CachedSpectralPanel(mainPanel, references, camera), references, 0.8)));
            }

        }, "Loading references");
    }
    
    /**
     * Clears only the current dark and white references; the ClearAll variants are separate
     * methods.
     */
    public static void clearReferenceCache(Camera camera) {
        clearCurrentDarkReference(camera);
        clearCurrentWhiteReference(camera);
    }
    
    public static void clearCurrentDarkReference(final Camera camera) {
        TcpManager.getInstance().takeDarkReference(BreezeProgressImpl.createEmpty(), TcpManager.ReferenceAction.Clear, camera.getId());
    }
    
    public static void clearAllDarkReferences(final Camera camera) {
        TcpManager.getInstance().takeDarkReference(BreezeProgressImpl.createEmpty(), TcpManager.ReferenceAction.ClearAll, camera.getId());
    }
    
    public static void clearCurrentWhiteReference(final Camera camera) {
        TcpManager.getInstance().takeWhiteReference(BreezeProgressImpl.createEmpty(), TcpManager.ReferenceAction.Clear, camera.getId());
    }
    
    public static void clearAllWhiteReferences(final Camera camera) {
        TcpManager.getInstance().takeWhiteReference(BreezeProgressImpl.createEmpty(), TcpManager.ReferenceAction.ClearAll, camera.getId());
    }
    
    /**
     * Quality-checks a reference file against the given max signal, passing camera id 0 instead of
     * a camera's id.
     */
    public static ReferenceStatus qualityCheckDarkReference(final BreezeProgress progress, final File file, final IntegrationTime integrationTime, final MaxSignal maxSignal) {
        return TcpManager.getInstance().takeDarkReference(progress, false, TcpManager.ReferenceAction.QualityCheck, file.getAbsolutePath(), 0, integrationTime, maxSignal);
    }
    
    /**
     * White counterpart of qualityCheckDarkReference, also with camera id 0.
     */
    public static ReferenceStatus qualityCheckWhiteReference(final BreezeProgress progress, final File file, final IntegrationTime integrationTime, final MaxSignal maxSignal) {
        return TcpManager.getInstance().takeWhiteReference(progress, TcpManager.ReferenceAction.QualityCheck, file.getAbsolutePath(), 0, integrationTime, maxSignal);
    }
}
