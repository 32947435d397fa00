/*
 * Decides, per camera, whether dark and white references are captured new, reused from storage or
 * skipped, and whether that can happen automatically or needs the user. A ReferenceInfo is built
 * for each camera from the two default actions and the stored references that ReferenceHelper
 * reports, and most queries look the camera up in that map. Automatic capture depends on hardware:
 * a shutter for dark, and for white either a StateCamera white reference or a white-reference
 * state on the mover.
 */
package se.telsatia.breeze.backend.measure.settings;

import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import lombok.Getter;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.measure.ReferenceStatus;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.main.settings.measurement.ReferenceHelper;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.CameraHelper;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.camera.StateCamera;

public class ReferenceSettings {

    private final List<Camera> cameras;
    private final SampleMover mover;
    /**
     * Holds one ReferenceInfo per camera. updateReferenceInfo rebuilds it from the defaults, which
     * discards any actions set through setActionDark or setActionWhite.
     */
    private final HashMap<Camera, ReferenceInfo> cameraReferenceInfo = new HashMap<>();

    private final ReferenceAction defaultDarkCaptureMode;
    private final ReferenceAction defaultWhiteCaptureMode;

    /**
     * Choice of the by-object settings step: take an automatic dark reference after each sample.
     */
    public boolean isDarkReferenceAfterSample;

    public ReferenceSettings(List<Camera> cameras, SampleMover mover, ReferenceAction defaultDarkCaptureMode, ReferenceAction defaultWhiteCaptureMode) {
        this.cameras = cameras;
        this.mover = mover;
        this.defaultDarkCaptureMode = defaultDarkCaptureMode;
        this.defaultWhiteCaptureMode = defaultWhiteCaptureMode;
        updateReferenceInfo();
    }

    public void updateReferenceInfo() {
        cameraReferenceInfo.clear();
        // Computed once before the loop, so every camera gets the same flag. When it is true, even
        // a camera that records without references reads its stored references and gets the
        // default actions.
        boolean useAnyReferences = useAnyReferences();
        for (Camera camera : this.cameras) {
            cameraReferenceInfo.put(camera, new ReferenceInfo(camera, defaultDarkCaptureMode, defaultWhiteCaptureMode, useAnyReferences));
        }
    }

    public boolean useAnyReferences() {
        return CameraHelper.useAnyUsingReferences(this.cameras);
    }

    public boolean isCamerasConnected() {
        return cameras.stream().allMatch(Hardware::isConnected);
    }

    public boolean isHardwareConnected() {
        // A null mover counts as connected, so setups without a mover depend only on the cameras.
        if (mover != null && !mover.isConnected())
            return false;
        return isCamerasConnected();
    }

    private static boolean canTakeAutomaticWhiteReference(Camera camera, SampleMover sampleMover) {
        // A StateCamera decides on its own; if it has no white reference, the mover's
        // white-reference state is not consulted.
        if (camera instanceof StateCamera) {
            StateCamera stateCamera = (StateCamera) camera;
            return stateCamera.hasWhiteReference();
        }
        if (sampleMover != null && sampleMover.hasWhiteRefState())
            return true;

        return false;
    }

    private static boolean canTakeAutomaticDarkReference(Camera camera) {
        if (camera != null && camera.hasShutter())
            return true;

        return false;
    }

    public boolean shouldTakeAnyReferencesManually() {
        for (Camera camera : cameras) {
            if (shouldTakeWhiteReferenceManually(camera) || shouldTakeDarkReferenceManually(camera))
                return true;
        }
        return false;
    }

    public boolean shouldTakeWhiteReferenceManually(Camera camera) {
        // Grouped as: (white cannot be taken automatically and should be recorded, or a stored
        // white must be replaced by a new capture) and the camera uses references when recording.
        // For example, a camera with no automatic white and action CaptureNew gives true, and the
        // same camera recording without references gives false.
        return ((!canTakeAutomaticWhiteReference(camera, mover) && shouldTakeWhiteReference(camera) || shouldCaptureNewWhiteStoredReference(camera))
            && camera.useReferencesWhenRecordingWithThisCamera());
    }

    public boolean shouldCaptureNewWhiteStoredReference() {
        for (Camera camera : cameras) {
            if (shouldCaptureNewWhiteStoredReference(camera))
                return true;
        }
        return false;
    }

    public boolean shouldCaptureNewWhiteStoredReference(Camera camera) {
        // Throws NullPointerException for a camera that was not in the list this object was built
        // with, because the map has no entry for it.
        return cameraReferenceInfo.get(camera).shouldCaptureNewWhenStoredWhite();
    }

    public boolean shouldTakeDarkReferenceManually(Camera camera) {
        return (!canTakeAutomaticDarkReference(camera) && shouldTakeDarkReference(camera));
    }

    public boolean shouldTakeDarkReferenceAutomatically(boolean afterChangeOfCalibration) {
        for (Camera camera : cameras) {
            // Cameras for which StateCamera.showTakeReferenceInWizard is false are skipped, so
            // they can never make this return true.
            if (!StateCamera.showTakeReferenceInWizard(camera, afterChangeOfCalibration))
                continue;
            if (shouldTakeDarkReferenceAutomatically(camera))
                return true;
        }
        return false;
    }

    public boolean shouldTakeDarkReferenceAutomatically(Camera camera) {
        return canTakeAutomaticDarkReference(camera) && shouldTakeDarkReference(camera);
    }

    public boolean canTakeDarkReferenceAutomatically() {
        for (Camera camera : cameras) {
            if (canTakeAutomaticDarkReference(camera))
                return true;
        }
        return false;
    }

    public boolean hasDarkReference(Camera camera) {
        return cameraReferenceInfo.get(camera).hasDark;
    }

    public boolean shouldTakeDarkReference(Camera camera) {
        // Only CaptureNew counts as taking a reference; UseStored and UseStoredTestScan reuse
        // stored ones.
        return cameraReferenceInfo.get(camera).actionDark.record();
    }

    public boolean shouldCaptureNewDarkStoredReference(Camera camera) {
        return cameraReferenceInfo.get(camera).shouldCaptureNewWhenStoredDark();
    }

    public boolean shouldTakeWhiteReferenceAutomatically(boolean afterChangeOfCalibration) {
        return cameras.stream().anyMatch(camera -> {
            return StateCamera.showTakeReferenceInWizard(camera, afterChangeOfCalibration)
                && canTakeAutomaticWhiteReference(camera, mover)
                && shouldTakeWhiteReference(camera);
        });

    }

    public boolean canTakeWhiteReferenceAutomatically() {
        for (Camera camera : cameras) {
            if (canTakeAutomaticWhiteReference(camera, mover))
                return true;
        }
        return false;
    }

    public boolean hasWhiteReference(Camera camera) {
        return cameraReferenceInfo.get(camera).hasWhite;
    }

    public boolean shouldTakeWhiteReference(Camera camera) {
        // For Alaska core scanners, white is recorded only if the camera also uses references when
        // recording; other movers check the action alone.
        if (mover != null && mover.isAlaskaCoreScanner()) {
            return cameraReferenceInfo.get(camera).actionWhite.record() && camera.useReferencesWhenRecordingWithThisCamera();
        } else {
            return cameraReferenceInfo.get(camera).actionWhite.record();
        }
    }

    public boolean useReferences(Camera camera) {
        return camera.useReferencesWhenRecordingWithThisCamera();
    }

    public RtFramePredictor.ReferenceType referenceType(Camera camera) {
        return cameraReferenceInfo.get(camera).getReferenceType();
    }

    public ReferenceStatus takeDarkReference(BreezeProgress progress, Camera camera) {
        return ReferenceHelper.takeDarkReference(progress, camera);
    }

    public ReferenceStatus takeWhiteReference(BreezeProgress progress, Camera camera, boolean test) {
        return ReferenceHelper.takeWhiteReference(progress, camera, mover, canTakeAutomaticWhiteReference(camera, mover));
    }

    public boolean shouldTakeAllReferences(Camera camera) {
        return shouldTakeWhiteReference(camera) && shouldTakeDarkReference(camera);
    }

    public void setActionDark(ReferenceAction action) {
        for (Camera camera : this.cameras) {
            // Overrides the action for every camera. The override lasts until updateReferenceInfo
            // rebuilds the map from the defaults.
            this.cameraReferenceInfo.get(camera).actionDark = action;
        }
    }

    public void setActionWhite(ReferenceAction action) {
        for (Camera camera : this.cameras) {
            this.cameraReferenceInfo.get(camera).actionWhite = action;
        }
    }

    public Time getDarkReferenceValidTime() {
        return getMinReferenceTime(ReferenceHelper::getDarkReferenceValidTime);
    }

    public Time getWhiteReferenceValidTime() {
        return getMinReferenceTime(ReferenceHelper::getWhiteReferenceValidTime);
    }

    private Time getMinReferenceTime(ToIntFunction<Camera> getReferenceValidTime) {
        // Starts at Integer.MAX_VALUE so the first referencing camera sets the minimum, and the
        // found flag keeps that sentinel from being returned when no camera uses references. For
        // example, valid times 600 and 300 give Seconds(300), and no referencing camera gives
        // Time.Zero.
        int minTime = Integer.MAX_VALUE;
        boolean found = false;
        for (Camera camera : cameras) {
            if (camera.useReferencesWhenRecordingWithThisCamera()) {
                minTime = Math.min(minTime, getReferenceValidTime.applyAsInt(camera));
                found = true;
            }
        }
        return found ? new Time.Seconds(minTime) : Time.Zero;
    }

    public ReferenceAction getDarkAction() {
        // Returns the action of the first camera in list order that uses references and whose
        // action is not Disable; later cameras with other actions are not reported.
        for (Camera camera : cameras) {
            if (camera.useReferencesWhenRecordingWithThisCamera() && cameraReferenceInfo.get(camera).actionDark.using()) {
                return cameraReferenceInfo.get(camera).actionDark;
            }
        }
        return ReferenceAction.Disable;
    }

    public ReferenceAction getWhiteAction() {
        for (Camera camera : cameras) {
            if (camera.useReferencesWhenRecordingWithThisCamera() && cameraReferenceInfo.get(camera).actionWhite.using()) {
                return cameraReferenceInfo.get(camera).actionWhite;
            }
        }
        return ReferenceAction.Disable;
    }

    public SpectralReference.DarkReference getDarkReference() {
        return getReferenceSafely(ReferenceHelper::getDarkReference);
    }

    public SpectralReference.WhiteReference getWhiteReference() {
        return getReferenceSafely(ReferenceHelper::getWhiteReference);
    }


    private <T> T getReferenceSafely(Function<Camera, T> get) {
        // Returns the first non-null reference among cameras that use references, but returns null
        // as soon as any such camera has none. It also returns null when no camera uses
        // references.
        T ref = null;
        for (Camera cameraND : cameras) {
            if (cameraND.useReferencesWhenRecordingWithThisCamera()) {
                T r = get.apply(cameraND);
                if (r == null) {
                    return null;
                }
                if (ref == null) {
                    ref = r;
                }
            }
        }
        return ref;
    }

    public List<Camera> getCameras() {
        return this.cameras;
    }

    @Getter
    public enum ReferenceAction {
        CaptureNew("Capture new"),
        UseStored("Use stored"),
        Disable("Disabled"),
        UseStoredTestScan("Use stored for Test scan");

        private final String displayName;

        /**
         * UseStoredTestScan counts as in use only if a reference exists. CaptureNew and UseStored
         * always count, and Disable never does.
         */
        public boolean using(boolean hasReference) {
            if (using()) {
                if (equals(UseStoredTestScan)) {
                    return hasReference;
                }
                return true;
            }
            return false;
        }

        public boolean using() {
            return !equals(Disable);
        }

        /**
         * ReferenceInfo relies on this: for these two actions, a missing or invalid reference
         * forces CaptureNew, while UseStoredTestScan and Disable never do.
         */
        public boolean capture() {
            return equals(CaptureNew) || equals(UseStored);
        }

        public boolean record() {
            return equals(CaptureNew);
        }

        ReferenceAction(String name) {
            displayName = name;
        }

        public static ReferenceAction getAction(Object stored) {
            // Maps by the text prefix of the stored value: Capture gives CaptureNew, Use gives
            // UseStored and anything else gives Disable. A null stored value throws on toString.
            String str = stored.toString();
            if (str.startsWith("Capture"))
                return CaptureNew;
            else if (str.startsWith("Use"))
                return UseStored;
            else
                return Disable;

        }

        @Override
        public String toString() {
            // Yields the display name, for example Capture new, which getAction maps back to
            // CaptureNew through its Capture prefix.
            return getDisplayName();
        }

    }

    public static ReferenceSettings FromPropertiesCaptureMode(List<Camera> camera, SampleMover mover) {
        return new ReferenceSettings(camera, mover, BreezeProperties.getInstance().getDarkReferenceCaptureMode(), BreezeProperties.getInstance().getWhiteReferenceCaptureMode());
    }

    private static class ReferenceInfo {
        /**
         * hasDark and hasWhite stay false and both actions stay Disable when neither this camera
         * nor any other camera uses references.
         */
        public boolean hasDark;
        public ReferenceAction actionDark = ReferenceAction.Disable;
        public boolean hasWhite;
        public ReferenceAction actionWhite = ReferenceAction.Disable;

        private final ReferenceAction darkCaptureMode;
        private final ReferenceAction whiteCaptureMode;
        private final Camera camera;

        public ReferenceInfo(Camera camera, ReferenceAction defaultMode, ReferenceAction defaultWhiteCaptureMode, boolean useAnyReferences) {
            this.camera = camera;
            darkCaptureMode = defaultMode;
            whiteCaptureMode = defaultWhiteCaptureMode;
            if (useAnyReferences || camera.useReferencesWhenRecordingWithThisCamera()) {

                hasDark = ReferenceHelper.hasDarkReference(camera);
                actionDark = defaultMode;
                // Order matters here: actionDark must already hold the default before
                // shouldCaptureNewDark reads it. For example, a default of UseStored with no
                // stored dark becomes CaptureNew, while a default of Disable stays Disable even
                // without a stored reference.
                if (shouldCaptureNewDark())
                    actionDark = ReferenceAction.CaptureNew;

                hasWhite = ReferenceHelper.hasWhiteReference(camera);
                actionWhite = defaultWhiteCaptureMode;
                if (shouldCaptureNewWhite()) {
                    actionWhite = ReferenceAction.CaptureNew;
                }

            }
        }

        private boolean shouldCaptureNewDark() {
            return actionDark.capture() && (!hasDark || !ReferenceHelper.isDarkReferenceValid(camera));
        }

        private boolean shouldCaptureNewWhite() {
            return actionWhite.capture() && (!hasWhite || !ReferenceHelper.isWhiteReferenceValid(camera));
        }

        /**
         * True when the configured default was UseStored but a new capture is still needed because
         * the stored reference is missing or invalid. Validity is re-checked through
         * ReferenceHelper on each call against the current action, which setActionDark may have
         * changed.
         */
        public boolean shouldCaptureNewWhenStoredDark() {
            if (shouldCaptureNewDark()) {
                return darkCaptureMode == ReferenceAction.UseStored;
            }
            return false;
        }

        public boolean shouldCaptureNewWhenStoredWhite() {
            if (shouldCaptureNewWhite()) {
                return whiteCaptureMode == ReferenceAction.UseStored;
            }
            return false;
        }


        /**
         * For example, dark CaptureNew with white UseStoredTestScan and no stored white gives
         * OnlyDark, and both actions Disable gives None.
         */
        public RtFramePredictor.ReferenceType getReferenceType() {
            if (actionDark.using(hasDark) && actionWhite.using(hasWhite))
                return RtFramePredictor.ReferenceType.Both;
            else if (actionDark.using(hasDark))
                return RtFramePredictor.ReferenceType.OnlyDark;
            else if (actionWhite.using(hasWhite))
                return RtFramePredictor.ReferenceType.OnlyWhite;
            else
                return RtFramePredictor.ReferenceType.None;
        }
    }



}
