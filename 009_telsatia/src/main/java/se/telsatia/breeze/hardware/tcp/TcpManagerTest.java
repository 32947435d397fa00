/*
 * Checks the InitializeCamera command that TcpManager builds, and checks that getCameraProperty
 * returns the reply's Message. FakeRuntime stands in for the runtime connection. send records the
 * command, stamps its id into one canned reply and queues the reply as a line, and readCommandLine
 * hands queued lines back oldest first. Expected commands are compared with Command.equals, which
 * ignores ids, so the generated id never has to be known in advance.
 */
package se.telsatia.breeze.hardware.tcp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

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
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeConnection;
import se.telsatia.breeze.test.MockBreezeTestProperties;
import se.telsatia.breeze.util.JSONObjectWith;
import se.telsatia.map.common.update.UpdateHelper;

public class TcpManagerTest extends MockBreezeTestProperties {
    @Test
    public void itShouldForwardMissingPixelsFilePathOnRedEyeInitialize() {
        // send overwrites the reply's "Id" with the id of the command being sent.
        FakeRuntime runtime = new FakeRuntime(new JSONObjectWith("Message", "{'Id':'1'}", "Success", true));

        List<Command.Argument> args = new ArrayList<>();
        // The expected command below lists this path last, after the four arguments TcpManager
        // adds itself.
        args.add(new Command.Argument("MissingPixelsFilePath", "C:\\somefile.txt"));

        TcpManager tcpManager = new TcpManager(runtime);
        tcpManager.initializeCamera(BreezeProgressManager.createEmpty(), new FakeCamera("InnoSpecCamera"), CameraType.fromXml("RedEye"), args, () -> {});
        // Passes only when the name matches and the arguments are equal one by one in this order;
        // CameraId is compared as the Integer 0.
        MatcherAssert.assertThat(runtime.getLastSendCommand(), CoreMatchers.is(new Command("InitializeCamera",
                new Command.Argument("DeviceName", "InnoSpecCamera"),
                new Command.Argument("CameraId", 0),
                new Command.Argument("CameraType", "RedEye"),
                new Command.Argument("RequestedPort", BreezeProperties.getInstance().getDataStreamPort()),
                new Command.Argument("MissingPixelsFilePath", "C:\\somefile.txt")
        )));
    }

    @Test
    public void itShouldNotForwardMissingPixelsFilePathOnRedEyeInitializeIfPathIsNull() {
        FakeRuntime runtime = new FakeRuntime(new JSONObjectWith("Message", "{'Id':'1'}", "Success", true));

        // An empty list, so the expected command has exactly four arguments.
        List<Command.Argument> args = new ArrayList<>();

        TcpManager tcpManager = new TcpManager(runtime);
        tcpManager.initializeCamera(BreezeProgressManager.createEmpty(), new FakeCamera("InnoSpecCamera"), CameraType.fromXml("RedEye"), args, () -> {});
        MatcherAssert.assertThat(runtime.getLastSendCommand(), CoreMatchers.is(new Command("InitializeCamera",
                new Command.Argument("DeviceName", "InnoSpecCamera"),
                new Command.Argument("CameraId", 0),
                new Command.Argument("CameraType", "RedEye"),
                new Command.Argument("RequestedPort", BreezeProperties.getInstance().getDataStreamPort())
        )));
    }

    @Test
    public void itReturnsCameraPropertyOnCameraPropertyCommand() {
        FakeRuntime runtime = new FakeRuntime(new JSONObjectWith("Message", "testreturnvalue", "Success", true));
        // Anonymous subclass that raises the default timeout to ten minutes for this instance
        // only.
        TcpManager tcpManager = new TcpManager(runtime) {
            @Override
            public Time getDefaultTimeout() {
                return new Time.Minutes(10);
            }
        };
        String cameraProperty = tcpManager.getCameraProperty(new FakeCamera(), "TestProperty");
        // The value is the "Message" of the canned reply.
        MatcherAssert.assertThat(cameraProperty, CoreMatchers.is("testreturnvalue"));
    }

    @RequiredArgsConstructor
    public static class FakeRuntime implements BreezeRuntime {
        /**
         * Lines queued by send and removed from the front by readCommandLine.
         */
        private final ArrayList<String> lineQueue = new ArrayList<>();
        /**
         * One object is reused for every reply; each send changes its "Id" before queuing a copy
         * as text.
         */
        private final JSONObject returnValue;

        /**
         * Lombok generates getLastSendCommand; it is null until the first send.
         */
        @Getter
        private Command lastSendCommand;

        public FakeRuntime() {
            this(null);
        }

        @Override
        public void send(BreezeProgress progress, Command command) {
            lastSendCommand = command;
            returnValue.put("Id", lastSendCommand.getId());
            // The reply is queued as a JSON string, matching what readCommandLine returns.
            lineQueue.add(returnValue.toString());
        }

        @Override
        public String readCommandLine() {
            // Waits, with a one-second limit, until a line is queued, then removes and returns the
            // oldest line.
            ThreadUtil.awaitOrThrow(() -> !lineQueue.isEmpty(), Time.Second);
            return lineQueue.remove(0);
        }

        @Override
        public String readEventLine() throws BreezeRuntimeConnection.BreezeRuntimeDisconnectedException {
            // No events are ever produced.
            return null;
        }

        @Override
        public boolean isAnyBreezeRuntimeRunning() {
            // Reports that no runtime is running; the remaining methods are empty or return null.
            return false;
        }

        @Override
        public void closeServer() {
        }

        @Override
        public void startRuntime(BreezeProgress parent) {
        }

        @Override
        public UpdateHelper.UpdateVersion getVersion() {
            return null;
        }

        @Override
        public File getRuntimeBinaryFile() {
            return null;
        }
    }
}
