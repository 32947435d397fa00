/*
 * Test double for TcpManager that sends nothing and only records what tests need to check.
 * initializeCamera keeps the last argument's value when it is a String. startCapture sets a flag
 * that assertStartCaptureSent checks. setCameraProperty stores each value by name and echoes it
 * back as the reply's Message. getCameraProperty always answers "-9999999", and
 * connectCameraBitStream hands back the stream given to the constructor, which is null with the
 * no-argument constructor.
 */
package se.telsatia.breeze.hardware.tcp;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.json.JSONObject;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtInterleave;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream;
import se.telsatia.breeze.util.JSONObjectWith;

public class FakeTcpManager extends TcpManager {
    /**
     * Holds one entry per property name; a later set for the same name replaces the earlier value.
     */
    private final HashMap<String, String> latestPropertySetValue = new HashMap<>();
    private final BufferedTcpStream tcpStreamManager;
    private String lastMissingPixelsFilePath;
    private boolean startCaptureSent;

    public FakeTcpManager(BufferedTcpStream tcpStreamManager) {
        this.tcpStreamManager = tcpStreamManager;
    }

    public FakeTcpManager() {
        this(null);
    }

    @Override
    public void initializeCamera(BreezeProgress parent, RemoteCamera<?> camera, CameraType cameraType, List<Command.Argument> args, OnDisconnectCallback onDisconnectedCallback) {
        // Only the last argument is looked at, whatever its key. With [DeviceName=X,
        // MissingPixelsFilePath="C:\a.txt"], "C:\a.txt" is kept; an empty list or a non-String
        // last value leaves the previous path unchanged.
        if (!args.isEmpty() && args.getLast().getValue() instanceof String) {
            lastMissingPixelsFilePath = (String) args.getLast().getValue();
        }
    }

    @Override
    public CommandReply startCapture(int cameraId, FrameCount frameCount, File targetFile, boolean createHeaderFile, Camera.StartCaptureOptions startCaptureOptions) {
        startCaptureSent = true;
        // The reply has no fields, so only getMessage, which returns "", can be read from it
        // without a missing-key error.
        return new CommandReply(new JSONObject());
    }

    @Override
    public void stopCapture(int cameraId) {
    }

    @Override
    public String getCameraProperty(Camera camera, String propertyName) {
        // Returns the same value for every camera and property name.
        return "-9999999";
    }

    @Override
    public CommandReply setCameraProperty(Camera camera, String propertyName, String value) {
        latestPropertySetValue.put(propertyName, value);
        return new CommandReply(new JSONObjectWith("Message", value));
    }

    public String lastCameraProperty(String propertyName) {
        // Returns null for a name that has never been set.
        return latestPropertySetValue.get(propertyName);
    }

    @Override
    public CameraType.CameraTypeList getCameraTypes(Camera camera, List<Command.Argument> cameraSearchSettings) {
        // Offers a single camera type name.
        return new CameraType.CameraTypeList(List.of("SspFileA"));
    }

    public BufferedTcpStream connectCameraBitStream(final DataSize actualDataSize, final BandCount actualBandCount, final PixelWidth actualPixelWidth, final RtInterleave attribute, boolean fromFile) {
        return tcpStreamManager;
    }

    public void assertStartCaptureSent() {
        // Throws an AssertionError unless startCapture was called on this instance; the flag is
        // never cleared.
        MatcherAssert.assertThat("start capture has been sent", startCaptureSent);
    }

    public String lastInitializeRedEyeMissingPixelsFilePath() {
        return lastMissingPixelsFilePath;
    }
}
