/*
 * Tracks, for each camera, whether dark and white spectral references should be captured fresh,
 * taken from storage or skipped, and whether that can happen automatically or needs a manual step.
 * The constructor and each updateReferenceInfo call rebuild one ReferenceInfo per camera from the
 * default dark and white actions. A UseStored action becomes CaptureNew when the stored reference
 * is missing or no longer valid. The query methods then combine those cached actions with
 * hardware: a shutter allows automatic dark references, and a state camera's own white reference
 * or the sample mover's white-reference state allows automatic white ones. List-wide queries look
 * only at cameras that use references and return the shortest valid time, the first active action
 * or the first stored reference.
 */
package se.telsatia.breeze.backend.measure.settings;

import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import lombok.Getter;

import se.telsatia.breeze.backend.realtime.RtFramePredictor.ReferenceUsage;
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

    private final ReferenceAction defaultDarkCaptureMode;
    private final ReferenceAction defaultWhiteCaptureMode;

    /**
     * Keyed by the cameras in the list; every per-camera query calls get on this map, so a camera
     * not in the list gives null and a NullPointerException. The map is refreshed only by
     * updateReferenceInfo.
     */
    private final HashMap<Camera, ReferenceInfo> cameraReferenceInfo = new HashMap<>();

    public ReferenceSettings(List<Camera> cameras, SampleMover mover,
                             ReferenceAction defaultDarkCaptureMode, ReferenceAction defaultWhiteCaptureMode) {
        this.cameras = cameras;
        this.mover = mover;
        this.defaultDarkCaptureMode = defaultDarkCaptureMode;
        this.defaultWhiteCaptureMode = defaultWhiteCaptureMode;
        // Must run before any query, because every per-camera query reads the map it fills.
        updateReferenceInfo();
    }

    public static ReferenceSettings FromPropertiesCaptureMode(List<Camera> cameras, SampleMover mover) {
        return new ReferenceSettings(cameras, mover,
                BreezeProperties.getInstance().getDarkReferenceCaptureMode(),
                BreezeProperties.getInstance().getWhiteReferenceCaptureMode());
    }

    public void updateReferenceInfo() {
        cameraReferenceInfo.clear();
        // Computed once, so if any camera uses references, every camera loads its stored state and
        // default actions, including cameras that do not use references themselves.
        final boolean useAnyReferences = useAnyReferences();
        for (var camera : cameras) {
            cameraReferenceInfo.put(camera, new ReferenceInfo(
                    camera,
                    defaultDarkCaptureMode,
                    defaultWhiteCaptureMode,
                    useAnyReferences
            ));
        }
    }

    public boolean useAnyReferences() {
        return CameraHelper.useAnyUsingReferences(cameras);
    }

    public boolean isCamerasConnected() {
        return cameras.stream().allMatch(Hardware::isConnected);
    }

    public boolean isHardwareConnected() {
        // A null mover counts as connected, so only the cameras decide the result.
        if (mover != null && !mover.isConnected())
            return false;
        return isCamerasConnected();
    }

    /**
     * A StateCamera decides alone: if it has no white reference, this returns false even when the
     * mover has a white-reference state.
     */
    private static boolean canTakeAutomaticWhiteReference(Camera camera, SampleMover mover) {
        if (camera instanceof StateCamera stateCamera)
            return stateCamera.hasWhiteReference();
        if (mover != null)
            return mover.hasWhiteRefState();
        return false;
    }

    private static boolean canTakeAutomaticDarkReference(Camera camera) {
        if (camera != null)
            return camera.hasShutter();
        return false;
    }

    public boolean shouldTakeAnyReferencesManually() {
        for (var camera : cameras) {
            if (shouldTakeWhiteReferenceManually(camera) || shouldTakeDarkReferenceManually(camera))
                return true;
        }
        return false;
    }

    public boolean shouldTakeWhiteReferenceManually(Camera camera) {
        // Manual white capture is needed when the action is CaptureNew and no automatic path
        // exists, or when a UseStored choice had to become a new capture. Example: default
        // UseStored and an expired stored white give true here even if the mover could capture
        // automatically. Either case also requires the camera to use references.
        return ((!canTakeAutomaticWhiteReference(camera, mover) && shouldTakeWhiteReference(camera)) ||
                shouldCaptureNewWhiteStoredReference(camera))
                && camera.useReferencesWhenRecordingWithThisCamera();
    }

    public boolean shouldCaptureNewWhiteStoredReference() {
        for (var camera : cameras) {
            if (shouldCaptureNewWhiteStoredReference(camera))
                return true;
        }
        return false;
    }

    public boolean shouldCaptureNewWhiteStoredReference(Camera camera) {
        return cameraReferenceInfo.get(camera).shouldCaptureNewWhenStoredWhite();
    }

    public boolean shouldTakeDarkReferenceManually(Camera camera) {
        // Unlike the white check, this does not test whether the camera uses references.
        return !canTakeAutomaticDarkReference(camera) && shouldTakeDarkReference(camera);
    }

    public boolean shouldTakeDarkReferenceAutomatically(boolean inWizard) {
        for (var camera : cameras) {
            // Only cameras that the wizard shows a take-reference step for are considered.
            if (StateCamera.showTakeReferenceInWizard(camera, inWizard)) {
                if (shouldTakeDarkReferenceAutomatically(camera))
                    return true;
            }
        }
        return false;
    }

    public boolean shouldTakeDarkReferenceAutomatically(Camera camera) {
        return canTakeAutomaticDarkReference(camera) && shouldTakeDarkReference(camera);
    }

    public boolean canTakeDarkReferenceAutomatically() {
        for (var camera : cameras) {
            if (canTakeAutomaticDarkReference(camera))
                return true;
        }
        return false;
    }

    public boolean hasDarkReference(Camera camera) {
        return cameraReferenceInfo.get(camera).hasDark;
    }

    public boolean shouldTakeDarkReference(Camera camera) {
        return cameraReferenceInfo.get(camera).actionDark.record();
    }

    public boolean shouldCaptureNewDarkStoredReference(Camera camera) {
        return cameraReferenceInfo.get(camera).shouldCaptureNewWhenStoredDark();
    }

    public boolean shouldTakeWhiteReferenceAutomatically(boolean inWizard) {
        for (var camera : cameras) {
            if (StateCamera.showTakeReferenceInWizard(camera, inWizard)) {
                if (canTakeAutomaticWhiteReference(camera, mover) && shouldTakeWhiteReference(camera))
                    return true;
            }
        }
        return false;
    }

    public boolean canTakeWhiteReferenceAutomatically() {
        for (var camera : cameras) {
            if (canTakeAutomaticWhiteReference(camera, mover))
                return true;
        }
        return false;
    }

    public boolean hasWhiteReference(Camera camera) {
        return cameraReferenceInfo.get(camera).hasWhite;
    }

    public boolean shouldTakeWhiteReference(Camera camera) {
        // On this scanner type a white capture is also skipped for cameras that do not use
        // references.
        if (mover != null && mover.isAlaskaCoreScanner())
        {
            return cameraReferenceInfo.get(camera).actionWhite.record() &&
                    camera.useReferencesWhenRecordingWithThisCamera();
        }
        else
        {
            return cameraReferenceInfo.get(camera).actionWhite.record();
        }

    }

    public boolean useReferences(Camera camera) {
        return camera.useReferencesWhenRecordingWithThisCamera();
    }

    public ReferenceUsage referenceType(Camera camera) {
        return cameraReferenceInfo.get(camera).getReferenceType();
    }

    public ReferenceStatus takeDarkReference(BreezeProgress progress, Camera camera, SpectralReference.ReferenceType dialogType) {
        return ReferenceHelper.takeDarkReference(progress, camera, dialogType);
    }

    public ReferenceStatus takeWhiteReference(BreezeProgress progress, Camera camera, boolean testScan) {
        // The helper is told whether it can capture automatically, using the same test as the
        // automatic-white queries.
        return ReferenceHelper.takeWhiteReference(progress, camera, mover, canTakeAutomaticWhiteReference(camera, mover));
    }

    public boolean shouldTakeAllReferences(Camera camera) {
        return shouldTakeWhiteReference(camera) && shouldTakeDarkReference(camera);
    }

    public void setActionDark(ReferenceAction actionDark) {
        // Overrides the action for every camera without the missing-or-invalid upgrade. The next
        // updateReferenceInfo replaces it.
        for (var camera : cameras)
            cameraReferenceInfo.get(camera).actionDark = actionDark;
    }

    public void setActionWhite(ReferenceAction actionWhite) {
        for (var camera : cameras)
            cameraReferenceInfo.get(camera).actionWhite = actionWhite;
    }

    public Time getDarkReferenceValidTime() {
        return getMinReferenceTime(ReferenceHelper::getDarkReferenceValidTime);
    }

    public Time getWhiteReferenceValidTime() {
        return getMinReferenceTime(ReferenceHelper::getWhiteReferenceValidTime);
    }

    /**
     * Example: two cameras using references with valid times of 300 and 120 seconds give
     * Seconds(120). If no camera uses references, the result is Time.Zero rather than the
     * Integer.MAX_VALUE start value.
     */
    private Time getMinReferenceTime(ToIntFunction<Camera> function) {
        var referenceValidTime = Integer.MAX_VALUE;
        var anyUsing = false;
        for (var camera : cameras) {
            if (camera.useReferencesWhenRecordingWithThisCamera()) {
                referenceValidTime = Math.min(referenceValidTime, function.applyAsInt(camera));
                anyUsing = true;
            }
        }
        return anyUsing ? new Time.Seconds(referenceValidTime) : Time.Zero;
    }

    public ReferenceAction getDarkAction() {
        // Returns the first camera in list order whose dark action is not Disable; later cameras
        // may have a different action.
        for (var camera : cameras)
            if (camera.useReferencesWhenRecordingWithThisCamera() && cameraReferenceInfo.get(camera).actionDark.using())
                return cameraReferenceInfo.get(camera).actionDark;
        return ReferenceAction.Disable;
    }



    public ReferenceAction getWhiteAction() {
        for (var camera : cameras)
            if (camera.useReferencesWhenRecordingWithThisCamera() && cameraReferenceInfo.get(camera).actionWhite.using())
                return cameraReferenceInfo.get(camera).actionWhite;
        return ReferenceAction.Disable;
    }

    public SpectralReference.DarkReference getDarkReference() {
        return getReferenceSafely(ReferenceHelper::getDarkReference);
    }

    public SpectralReference.WhiteReference getWhiteReference() {
        return getReferenceSafely(ReferenceHelper::getWhiteReference);
    }

    // Returns the first camera's reference, or null if any camera using references lacks one
    private <T> T getReferenceSafely(Function<Camera, T> function) {
        T spectralReference = null;
        for (var camera : cameras) {
            if (camera.useReferencesWhenRecordingWithThisCamera()) {
                var temp = function.apply(camera);
                if (temp == null)
                    return null;
                // Keeps the first reference found; later cameras are only checked for having one.
                if (spectralReference == null)
                    spectralReference = temp;
            }
        }
        return spectralReference;
    }

    public List<Camera> getCameras() {
        return cameras;
    }

    public enum ReferenceAction {
        CaptureNew("Capture new"),
        UseStored("Use stored"),
        Disable("Disabled"),
        UseStoredTestScan("Use stored for Test scan");

        @Getter
        private final String displayName;

        /**
         * UseStoredTestScan counts as in use only when a stored reference exists; CaptureNew and
         * UseStored count regardless.
         */
        public boolean using(boolean hasStored) {
            if (using())
                if (equals(UseStoredTestScan))
                    return hasStored;
                else
                    return true;
            else
                return false;
        }

        public boolean using() {
            return !equals(Disable);
        }

        /**
         * UseStoredTestScan is excluded, so ReferenceInfo never turns it into CaptureNew when the
         * stored reference is missing or invalid.
         */
        public boolean capture() {
            return equals(CaptureNew) || equals(UseStored);
        }

        public boolean useStored() {
            return equals(UseStored);
        }

        /**
         * Only CaptureNew means a fresh capture; UseStored first becomes CaptureNew in
         * ReferenceInfo when its stored reference cannot be used.
         */
        public boolean record() {
            return equals(CaptureNew);
        }

        ReferenceAction(String displayName) {
            this.displayName = displayName;
        }

        public static ReferenceAction getAction(Object o) {
            // Parses by prefix of the object's text, such as a display name: "Use stored for Test
            // scan" starts with "Use" and maps to UseStored, not UseStoredTestScan. Any unmatched
            // text maps to Disable, and a null argument throws.
            String d = o.toString();
            if (d.startsWith("Capture"))
                return CaptureNew;
            else if (d.startsWith("Use"))
                return UseStored;
            else
                return Disable;
        }

        @Override
        public String toString() {
            // Returns the display name, which getAction can parse back.
            return getDisplayName();
        }

    }

    /**
     * Holds the reference state of one camera as computed at construction: whether stored dark and
     * white references exist and which action applies to each.
     */
    private static class ReferenceInfo {
        private final Camera camera;
        private final ReferenceAction darkCaptureMode;
        private final ReferenceAction whiteCaptureMode;

        public boolean hasDark;
        /**
         * These Disable defaults stay, and hasDark and hasWhite stay false, when neither
         * includeTake nor the camera's own setting asks for references.
         */
        public ReferenceAction actionDark = ReferenceAction.Disable;
        public boolean hasWhite;
        public ReferenceAction actionWhite = ReferenceAction.Disable;

        public ReferenceInfo(Camera camera,
                             ReferenceAction darkCaptureMode, ReferenceAction whiteCaptureMode, boolean includeTake) {
            this.camera = camera;
            this.darkCaptureMode = darkCaptureMode;
            this.whiteCaptureMode = whiteCaptureMode;
            if (includeTake || this.camera.useReferencesWhenRecordingWithThisCamera()) {
                this.hasDark = ReferenceHelper.hasDarkReference(camera);
                this.actionDark = darkCaptureMode;
                // Must follow the assignment above, because shouldCaptureNewDark reads actionDark.
                // Example: default UseStored with no stored dark gives CaptureNew; default Disable
                // stays Disable.
                if (shouldCaptureNewDark())
                    this.actionDark = ReferenceAction.CaptureNew;

                this.hasWhite = ReferenceHelper.hasWhiteReference(camera);
                this.actionWhite = whiteCaptureMode;
                if (shouldCaptureNewWhite())
                    this.actionWhite = ReferenceAction.CaptureNew;
            }
        }

        private boolean shouldCaptureNewDark() {
            return actionDark.capture() && (!hasDark || !ReferenceHelper.isDarkReferenceValid(camera));
        }

        private boolean shouldCaptureNewWhite() {
            return actionWhite.capture() && (!hasWhite || !ReferenceHelper.isWhiteReferenceValid(camera));
        }

        public boolean shouldCaptureNewWhenStoredDark() {
            // True only when the default was UseStored and a new capture is required, meaning the
            // stored reference was missing or invalid. Validity is checked again on each call.
            // After setActionDark(Disable) this returns false, because capture() no longer holds.
            if (shouldCaptureNewDark())
                return darkCaptureMode == ReferenceAction.UseStored;
            else
                return false;
        }

        public boolean shouldCaptureNewWhenStoredWhite() {
            if (shouldCaptureNewWhite())
                return whiteCaptureMode == ReferenceAction.UseStored;
            else
                return false;
        }

        public ReferenceUsage getReferenceType() {
            // Example: a stored dark with UseStoredTestScan and a white set to Disable give
            // OnlyDark. The same dark action without a stored dark, together with a CaptureNew
            // white, gives OnlyWhite.
            if (actionDark.using(hasDark) && actionWhite.using(hasWhite))
                return ReferenceUsage.Both;
            else if (actionDark.using(hasDark))
                return ReferenceUsage.OnlyDark;
            else if (actionWhite.using(hasWhite))
                return ReferenceUsage.OnlyWhite;
            else
                return ReferenceUsage.None;
        }
    }
}
