/*
 * Tests TcpManager against FakeRuntime, a scripted BreezeRuntime. FakeRuntime records the last
 * command sent and queues a canned JSON reply tagged with that command's Id. readCommandLine then
 * hands that reply back, so each request gets a matching response. The tests check the
 * InitializeCamera command built for a RedEye camera, with and without an extra argument, and
 * check that getCameraProperty returns the reply's Message.
 */
package se.telsatia.breeze.hardware.tcp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.json.JSONObject;
import org.junit.Test;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.camera.FakeCamera;
import se.telsatia.breeze.test.MockBreezeTestProperties;
import se.telsatia.breeze.util.JSONObjectWith;
import se.telsatia.map.common.update.UpdateHelper;

public class TcpManagerTest extends MockBreezeTestProperties {

  public static class FakeRuntime implements BreezeRuntime {

    private Command lastSendCommand;
    private final ArrayList<String> lineQueue = new ArrayList<>();
    private final JSONObject returnValue;

    public FakeRuntime(JSONObject returnValue) {
      this.returnValue = returnValue;
    }

    public FakeRuntime() {
      this(null);
    }

    @Override
    public void send(BreezeProgress progress, Command command) {
      lastSendCommand = command;
      // Writes the command's Id into the shared reply object before queueing it, so the reply
      // matches the request being awaited.
      returnValue.put("Id", lastSendCommand.getId());
      lineQueue.add(returnValue.toString());
    }

    @Override
    public String readCommandLine() {
      // Waits up to one second for a queued reply, then removes the oldest one.
      ThreadUtil.awaitOrThrow(() -> !lineQueue.isEmpty(), Time.Second);
      return lineQueue.removeFirst();
    }

    @Override
    public String readEventLine() {
      // Always returns null, so an event reader sees no events.
      return null;
    }

    @Override
    public boolean isAnyBreezeRuntimeRunning() {
      return false;
    }

    @Override
    public void closeServer() {

    }

    @Override
    public void startRuntime(BreezeProgress progress) {

    }

    @Override
    public UpdateHelper.UpdateVersion getVersion() {
      return null;
    }

    @Override
    public File getRuntimeBinaryFile() {
      return null;
    }

    public Command getLastSendCommand() {
      return lastSendCommand;
    }
  }

    @Test
    public void itShouldForwardMissingPixelsFilePathOnRedEyeInitialize() {
      FakeRuntime fakeRuntime = new FakeRuntime(new JSONObjectWith("Message", "{'Id':'1'}", "Success", true));
      List<Command.Argument> arguments = new ArrayList<>();
      arguments.add(new Command.Argument("MissingPixelsFilePath", "C:\\somefile.txt"));
      // The caller's arguments are expected to be appended after the four built-in ones. The
      // command is compared only after initializeCamera has returned.
      new TcpManager(fakeRuntime).initializeCamera(BreezeProgressManager.createEmpty(), new FakeCamera("InnoSpecCamera"), CameraType.fromXml("RedEye"), arguments, () -> {});
      // DeviceName comes from the fake camera, CameraId is 0, CameraType is the parsed type name,
      // and RequestedPort comes from the configured data stream port.
      MatcherAssert.assertThat(fakeRuntime.getLastSendCommand(), CoreMatchers.is(new Command("InitializeCamera",
              new Command.Argument("DeviceName", "InnoSpecCamera"),
              new Command.Argument("CameraId", 0),
              new Command.Argument("CameraType", "RedEye"),
              new Command.Argument("RequestedPort", BreezeProperties.getInstance().getDataStreamPort()),
              new Command.Argument("MissingPixelsFilePath", "C:\\somefile.txt"))));
    }

    @Test
    public void itShouldNotForwardMissingPixelsFilePathOnRedEyeInitializeIfPathIsNull() {
      FakeRuntime fakeRuntime = new FakeRuntime(new JSONObjectWith("Message", "{'Id':'1'}", "Success", true));
      List<Command.Argument> arguments = new ArrayList<>();
      // The argument list is empty here, so the expected command has only the four built-in
      // arguments.
      new TcpManager(fakeRuntime).initializeCamera(BreezeProgressManager.createEmpty(), new FakeCamera("InnoSpecCamera"), CameraType.fromXml("RedEye"), arguments, () -> {});
      MatcherAssert.assertThat(fakeRuntime.getLastSendCommand(), CoreMatchers.is(new Command("InitializeCamera",
              new Command.Argument("DeviceName", "InnoSpecCamera"),
              new Command.Argument("CameraId", 0),
              new Command.Argument("CameraType", "RedEye"),
              new Command.Argument("RequestedPort", BreezeProperties.getInstance().getDataStreamPort()))));
    }

  @Test
  public void itReturnsCameraPropertyOnCameraPropertyCommand() {
    FakeRuntime fakeRuntime = new FakeRuntime(new JSONObjectWith("Message", "testreturnvalue", "Success", true));
    // The anonymous subclass returns a ten-minute default timeout for this call.
    String cameraProperty = new TcpManager(fakeRuntime) {
      @Override
      public Time getDefaultTimeout() {
        return new Time.Minutes(10.0);
      }
    }.getCameraProperty(new FakeCamera(), "TestProperty");
    // The value returned is the Message field of the canned reply.
    MatcherAssert.assertThat(cameraProperty, CoreMatchers.is("testreturnvalue"));
  }
}
