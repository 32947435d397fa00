/*
 * Static helpers for the spectral references of each camera (dark, dark-after, dark-wr, white and
 * white intensity), all of which go through the TcpManager singleton. Reads return the stored file
 * paths, flags and validity times as string properties and turn an empty path or a missing file
 * into null. Writes load, clear or quality-check references by passing a ReferenceAction to
 * takeDarkReference or takeWhiteReference, mostly with an empty progress. White capture switches
 * camera and sample-mover state first and restores both in a finally block, and
 * takeReferenceWithQualityDialog repeats a caller's capture until the user stops choosing retake.
 */
package se.telsatia.breeze.frontend.main.settings.measurement;

import java.io.File;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.measure.SpectralReference.DarkReference;
import se.telsatia.breeze.common.util.measure.SpectralReference.DarkReferenceAfter;
import se.telsatia.breeze.common.util.measure.SpectralReference.DarkReferenceBase;
import se.telsatia.breeze.common.util.measure.SpectralReference.DarkReferenceWr;
import se.telsatia.breeze.common.util.measure.SpectralReference.ReferenceType;
import se.telsatia.breeze.common.util.measure.SpectralReference.WhiteReference;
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
import se.telsatia.breeze.frontend.wizard.measure.step.ReferenceStatusCustomPanel.ReferenceStatusDialogType;
import se.telsatia.breeze.frontend.wizard.measure.step.ReferenceStatusCustomPanel.SelectedAction;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.StateCamera;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMover;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.hardware.tcp.TcpManager.ReferenceAction;
import se.telsatia.map.common.error.Logg;

public class ReferenceHelper {
    /**
     * Dark is cleared before white, and both use the Clear action rather than ClearAll.
     */
    public static void clearReferenceCache(Camera camera) {
        clearCurrentDarkReference(camera);
        clearCurrentWhiteReference(camera);
    }

    /**
     * An empty reference returns null without any server call; otherwise its file is loaded with
     * the reference's own type.
     */
    public static ReferenceStatus setDarkReference(Camera camera, DarkReferenceBase reference,
            IntegrationTime integrationTime) {
        if (reference.isEmpty()) {
            return null;
        }
        return setDarkReference(camera, reference.file(), reference.getReferenceType(), integrationTime);
    }

    /**
     * Sends a Load action with an empty progress, so the caller sees no progress text. The file
     * must be non-null because its absolute path is read directly.
     */
    public static ReferenceStatus setDarkReference(Camera camera, File file, ReferenceType referenceType,
            IntegrationTime integrationTime) {
        return TcpManager.getInstance().takeDarkReference(BreezeProgressImpl.createEmpty(), false,
                ReferenceAction.Load, referenceType, file.getAbsolutePath(), camera.getId(), integrationTime, null);
    }

    public static File getDarkReferenceFile(Camera camera) {
        return getDarkReferenceFile(camera, "DarkReferenceFile");
    }

    public static File getDarkReferenceAfterFile(Camera camera) {
        return getDarkReferenceFile(camera, "DarkReferenceAfterFile");
    }

    public static File getDarkReferenceWrFile(Camera camera) {
        return getDarkReferenceFile(camera, "DarkReferenceWrFile");
    }

    /**
     * Shared by the three dark file getters: an empty property string means no path is stored and
     * gives null. Existence on disk is not checked here; the getDarkReference* methods do that.
     */
    private static File getDarkReferenceFile(Camera camera, String property) {
        String filePath = TcpManager.getInstance().getProperty(camera, property, false);
        if (filePath.isEmpty()) {
            return null;
        }
        return new File(filePath);
    }

    /**
     * Same empty-reference shortcut as the dark overload, returning null with no server call.
     */
    public static ReferenceStatus setWhiteReference(final Camera camera, final WhiteReference reference, final IntegrationTime integrationTime) {
        if (reference.isEmpty()) {
            return null;
        }
        return setWhiteReference(camera, reference.file(), integrationTime);
    }

    public static ReferenceStatus setWhiteReference(Camera camera, File file, IntegrationTime integrationTime) {
        return TcpManager.getInstance().takeWhiteReference(BreezeProgressImpl.createEmpty(), ReferenceAction.Load, file.getAbsolutePath(),
            camera.getId(), integrationTime, null);
    }

    /**
     * Differs from setWhiteReference only in sending LoadIntensity instead of Load.
     */
    public static ReferenceStatus setWhiteIntensityReference(Camera camera, File file, IntegrationTime integrationTime) {
        return TcpManager.getInstance().takeWhiteReference(BreezeProgressImpl.createEmpty(), ReferenceAction.LoadIntensity, file.getAbsolutePath(),
            camera.getId(), integrationTime, null);
    }

    /**
     * Same empty-string-to-null rule as the private dark lookup, but for the white property.
     */
    public static File getWhiteReferenceFile(Camera camera) {
        String filePath = TcpManager.getInstance().getProperty(camera, "WhiteReferenceFile", false);
        if (filePath.isEmpty()) {
            return null;
        }
        return new File(filePath);
    }

    public static File getWhiteIntensityReferenceFile(Camera camera) {
        String filePath = TcpManager.getInstance().getProperty(camera, "WhiteIntensityReferenceFile", false);
        if (filePath.isEmpty()) {
            return null;
        }
        return new File(filePath);
    }

    /**
     * Boolean.parseBoolean gives true only for "true" in any case, so an absent or malformed
     * property reads as no reference.
     */
    public static boolean hasDarkReference(Camera camera) {
        return Boolean.parseBoolean(TcpManager.getInstance().getProperty(camera, "HasDarkReference", false));
    }

    /**
     * Returns null both when no path is stored and when the stored path names a file that no
     * longer exists.
     */
    public static DarkReference getDarkReference(Camera camera) {
        final File file = getDarkReferenceFile(camera);
        if (file != null && file.exists()) {
            return new DarkReference(file);
        }

        return null;
    }

    public static DarkReferenceAfter getDarkReferenceAfter(Camera camera) {
        final File file = getDarkReferenceAfterFile(camera);
        if (file != null && file.exists()) {
            return new DarkReferenceAfter(file);
        }

        return null;
    }

    public static DarkReferenceWr getDarkReferenceWr(Camera camera) {
        final File file = getDarkReferenceWrFile(camera);
        if (file != null && file.exists()) {
            return new DarkReferenceWr(file);
        }

        return null;
    }


    /**
     * setDarkReferenceValidTime writes this property name as whole seconds; an unparsable value
     * goes through RtDataFormat.toNumberInt unchanged here.
     */
    public static int getDarkReferenceValidTime(Camera camera) {
        return RtDataFormat.toNumberInt(TcpManager.getInstance().getProperty(camera, "DarkReferenceValidTime", false));
    }

    public static boolean isDarkReferenceValid(Camera camera) {
        // Zero or a negative time counts as not valid, so writing 0 marks the reference invalid.
        return getDarkReferenceValidTime(camera) > 0;
    }

    public static boolean getDarkReferenceCaptureChanged(Camera camera) {
        return Boolean.parseBoolean(TcpManager.getInstance().getProperty(camera, "DarkReferenceCaptureChanged", false));
    }

    /**
     * Unlike the getters, this writes without a camera, and the seconds are cast to int before
     * sending.
     */
    public static void setDarkReferenceValidTime(Time time) {
        TcpManager.getInstance().setProperty("DarkReferenceValidTime", (int) time.toSeconds());
    }

    public static boolean hasWhiteReference(Camera camera) {
        return Boolean.parseBoolean(TcpManager.getInstance().getProperty(camera, "HasWhiteReference", false));
    }

    public static WhiteReference getWhiteReference(Camera camera) {
        final File file = getWhiteReferenceFile(camera);
        if (file != null && file.exists()) {
            return new WhiteReference(file);
        }

        return null;
    }

    public static WhiteReference getWhiteIntensityReference(Camera camera) {
        final File file = getWhiteIntensityReferenceFile(camera);
        if (file != null && file.exists()) {
            return new WhiteReference(file);
        }

        return null;
    }

    public static int getWhiteReferenceValidTime(Camera camera) {
        return RtDataFormat.toNumberInt(TcpManager.getInstance().getProperty(camera, "WhiteReferenceValidTime", false));
    }

    public static boolean isWhiteReferenceValid(Camera camera) {
        return getWhiteReferenceValidTime(camera) > 0;
    }

    public static void setWhiteReferenceValidTime(Time time) {
        // Same int cast and camera-less write as setDarkReferenceValidTime.
        TcpManager.getInstance().setProperty("WhiteReferenceValidTime", (int) time.toSeconds());
    }

    public static boolean getWhiteReferenceCaptureChanged(Camera camera) {
        return Boolean.parseBoolean(TcpManager.getInstance().getProperty(camera, "WhiteReferenceCaptureChanged", false));
    }

    public static ReferenceStatus takeDarkReference(final BreezeProgress progress, final Camera camera) {
        // Defaults to ReferenceType.Dark.
        return takeDarkReference(progress, camera, ReferenceType.Dark);
    }

    public static ReferenceStatus takeDarkReference(final BreezeProgress progress, final Camera camera, final ReferenceType referenceType) {
        // The progress label is the type name formatted by StringHelper and lowercased, plus the
        // camera suffix from getAdditionalInfoText when multi-mode cameras exist.
        progress.setInfoText("Taking " + StringHelper.formatLabel(referenceType.name()).toLowerCase() + " reference" + getAdditionalInfoText(camera));
        return TcpManager.getInstance().takeDarkReference(progress, camera.getId(), referenceType);
    }

    public static ReferenceStatus takeWhiteReference(final BreezeProgress progress, final Camera camera) {
        // Passes no sample mover and false, so only the camera state switch and the TcpManager
        // capture happen.
        return takeWhiteReference(progress, camera, null, false);
    }

    /**
     * take runs once per attempt, clear runs only when the user cancels, and complete runs only
     * after a non-cancel result; both defaults do nothing.
     */
    public interface TakeReferenceAction {
        ReferenceStatus take();

        default void clear() {}

        default void complete() {}
    }

    /**
     * Example: take gives a status with an error, and the user picks RETAKE, so take runs again.
     * If that status has no error, the check returns CONTINUE, complete runs, and the second
     * status is returned. Any action other than RETAKE or CANCEL ends the loop the same way.
     */
    public static ReferenceStatus takeReferenceWithQualityDialog(BreezeMainPanel mainPanel, Camera camera, TakeReferenceAction referenceCallback, ReferenceStatusDialogType referenceStatusDialogType) {
        ReferenceStatus referenceStatus = referenceCallback.take();

        SelectedAction qualityResult = checkReferenceStatus(mainPanel, camera, referenceStatus, referenceStatusDialogType);
        while (qualityResult == SelectedAction.RETAKE) {
            referenceStatus = referenceCallback.take();
            qualityResult = checkReferenceStatus(mainPanel, camera, referenceStatus, referenceStatusDialogType);
        }

        if (qualityResult == SelectedAction.CANCEL) {
            Logg.debug("Clearing reference");
            referenceCallback.clear();

            // The camera is moved back only for a connected tray mover; other movers are left
            // where they are.
            SampleMover sampleMover = HardwareRegistry.getInstance().getSampleMover();
            if (sampleMover != null && sampleMover.isConnected() && sampleMover.isTray()) {
                sampleMover.moveToReturnPosition(camera);
            }

            // Throwing aborts the caller's flow, so complete is never called after a cancel.
            throw new ToastHandler.ToasterMessageException("Reference cancelled: Quality not met", Toast.IconType.Warning);
        }

        referenceCallback.complete();

        return referenceStatus;
    }

    private static ReferenceStatusCustomPanel.SelectedAction checkReferenceStatus(final BreezeMainPanel mainPanel, final Camera camera, final ReferenceStatus referenceStatus, final ReferenceStatusDialogType referenceStatusDialogType) {
        // The dialog opens only if all four hold: the status is non-null, it has an error, the
        // camera uses references when recording, and the dialog type asks for a dialog. Every
        // other case, including a null status, is treated as CONTINUE.
        if (referenceStatus != null && referenceStatus.hasError() && camera.useReferencesWhenRecordingWithThisCamera() && referenceStatusDialogType.showDialog()) {
            return ReferenceStatusCustomPanel.showDialog(mainPanel, camera, referenceStatus, referenceStatusDialogType);
        }

        return ReferenceStatusCustomPanel.SelectedAction.CONTINUE;
    }

    /**
     * Order: camera into white-reference state, mover into white-ref state if asked, optional
     * scan, capture. The finally block then returns the camera to normal and exits the mover
     * state, so both are undone even when the capture throws.
     */
    public static ReferenceStatus takeWhiteReference(final BreezeProgress progress, final Camera camera, final SampleMover sampleMover, boolean doWhiteRefState) {
        if (camera instanceof StateCamera && camera.useReferencesWhenRecordingWithThisCamera()) {
            ((StateCamera) camera).changeStateToWhiteReference();
        }

        try {
            // Set only by a RemoteSampleMover that reports it scans the white reference; it
            // decides below whether a separate capture is needed.
            boolean doWhiteRefScan = false;
            if (doWhiteRefState && sampleMover != null) {
                // The move and its progress text are skipped when the mover already reports the
                // white-ref state.
                if (!sampleMover.inWhiteRefState(camera)) {
                    progress.setInfoText("Moving to white reference" + getAdditionalInfoText(camera));
                    sampleMover.enterWhiteRefState(camera); // only sends move message if not in white state
                }

                if (sampleMover instanceof RemoteSampleMover) {
                    doWhiteRefScan = ((RemoteSampleMover) sampleMover).isScanWhiteReference();
                    if (doWhiteRefScan) {
                        progress.setInfoText("Scanning white reference" + getAdditionalInfoText(camera));
                        ((RemoteSampleMover) sampleMover).scanWhiteReference(progress, camera, SampleMover.ScanMode.WhiteReference);
                    }
                }
            }

            progress.setInfoText("Taking white reference" + getAdditionalInfoText(camera));

            // A scan already produced the reference, so its status is read from the file the
            // server now reports instead of capturing again; it is null if no such file exists.
            if (doWhiteRefScan) {
                // if white reference is scanned, return the taken reference
                return getReferenceStatus(getWhiteReference(camera));
            } else {
                return TcpManager.getInstance().takeWhiteReference(progress, camera.getId());
            }
        } finally {
            if (camera instanceof StateCamera && camera.useReferencesWhenRecordingWithThisCamera()) {
                ((StateCamera) camera).changeStateToNormal();
            }

            // Runs whenever doWhiteRefState is set and a mover is given, even if the mover was
            // already in the white-ref state before this call.
            if (doWhiteRefState && sampleMover != null) {
                progress.setInfoText("Retracting white reference" + getAdditionalInfoText(camera));
                sampleMover.exitWhiteRefState();
            }
        }
    }

    /**
     * A null reference gives a null status rather than throwing.
     */
    public static ReferenceStatus getReferenceStatus(final SpectralReference spectralReference) {
        return spectralReference != null ? spectralReference.getStatus() : null;
    }

    public static String getAdditionalInfoText(Camera camera) {
        // Gives a suffix such as " (type name)" only when multi-mode cameras are registered,
        // otherwise an empty string.
        return HardwareRegistry.hasMultiModeCameras() ? " (" + Camera.getCameraTypeName(camera) + ")" : "";
    }

    public static boolean shouldTakeNewDark(final Camera camera) {
        // Only a camera that uses references and has a shutter, while the server is Idle, can ask
        // for a new dark reference.
        if (!(camera.useReferencesWhenRecordingWithThisCamera() && camera.hasShutter() && TcpManager.getInstance().getStatus().getState().equals(StatusList.ServerState.Idle))) {
            return false;
        }

        final DarkReference darkReference = getDarkReference(camera);
        if (darkReference != null) {
            // Math.max clamps a reference dated in the future to zero elapsed time. A new dark is
            // then wanted once Time.toHours of the elapsed milliseconds exceeds 1.
            long timePassedSinceDarkReference = Math.max(0, System.currentTimeMillis() - darkReference.getDate().getTime());
            return new Time.MilliSeconds(timePassedSinceDarkReference).toHours() > 1;
        } else {
            // No existing dark reference file always asks for a new one.
            return true;
        }
    }

    public static String getReferenceTitle(final Camera camera) {
        return "References for " + Camera.getCameraTypeName(camera) + ", integration time " + camera.getIntegrationTime();
    }

    public static String getReferenceTitle(final Measurement measurement) {
        IntegrationTime integrationTime = measurement.getIntegrationTime();
        // A measurement without an integration time shows "unknown" in the title instead of
        // "null".
        return "References for " + measurement.getName() + ", integration time " + (integrationTime != null ? integrationTime : "unknown");
    }

    public static void viewReferences(final BreezeMainPanel mainPanel, final Camera camera) {
        BreezeProgressDialog.startProgress(mainPanel.getFrame(), new ProgressAction() {
            @Override
            public void runAction() {
                // SpectralReferences is built inside the progress action, so the loading runs
                // while the "Loading references" progress dialog is shown.
                SpectralReferences spectralReferences = new SpectralReferences(camera);
                BreezeOptionDialog.showDialog(mainPanel.getFrame(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
                    .setColor(mainPanel.getPageColor())
                    .setTitle(getReferenceTitle(camera))
                    .setText("")
                    .setCustomPanel(new ViewPanelCustomPanel(new ReferenceCachePanel.CachedSpectralPanel(mainPanel, spectralReferences, camera), spectralReferences, 0.8)));
            }
        }, "Loading references");
    }

    public static void clearCurrentDarkReference(Camera camera) {
        // Clear takes a null path because it acts on the camera's current reference and not on a
        // file.
        TcpManager.getInstance().takeDarkReference(BreezeProgressImpl.createEmpty(), ReferenceAction.Clear, null, camera.getId());
    }

    public static void clearAllDarkReferences(Camera camera) {
        // ClearAll differs from clearCurrentDarkReference only in the action sent.
        TcpManager.getInstance().takeDarkReference(BreezeProgressImpl.createEmpty(), ReferenceAction.ClearAll, null, camera.getId());
    }

    public static void clearCurrentWhiteReference(Camera camera) {
        TcpManager.getInstance().takeWhiteReference(BreezeProgressImpl.createEmpty(), ReferenceAction.Clear, camera.getId());
    }

    public static void clearAllWhiteReferences(Camera camera) {
        TcpManager.getInstance().takeWhiteReference(BreezeProgressImpl.createEmpty(), ReferenceAction.ClearAll, camera.getId());
    }

    public static ReferenceStatus qualityCheckDarkReference(final BreezeProgress breezeProgress, final File darkReferenceFile, final IntegrationTime integrationTime, final MaxSignal maxSignal, final ReferenceType referenceType) {
        // Unlike the load calls, this uses the caller's progress and a max signal, and passes 0
        // where the camera id goes.
        return TcpManager.getInstance().takeDarkReference(breezeProgress, false, ReferenceAction.QualityCheck, referenceType, darkReferenceFile.getAbsolutePath(), 0, integrationTime, maxSignal);
    }

    public static ReferenceStatus qualityCheckWhiteReference(final BreezeProgress breezeProgress, final File whiteReferenceFile, final IntegrationTime integrationTime, final MaxSignal maxSignal) {
        // Same pattern as the dark check: caller's progress, 0 in place of a camera id, and the
        // file path must be non-null.
        return TcpManager.getInstance().takeWhiteReference(breezeProgress, ReferenceAction.QualityCheck, whiteReferenceFile.getAbsolutePath(), 0, integrationTime, maxSignal);
    }
}
