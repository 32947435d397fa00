/*
 * Unit tests for connectHardware that use a FakeCamera whose connection state lives in a
 * BoolHolder, with a null interface and a FakeRuntime. The first test checks that connecting a
 * disconnected camera calls connect and leaves it connected. The second checks that a connect
 * throwing FailedToConnectException leaves the camera disconnected.
 */
package se.telsatia.breeze.frontend.hardware;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

import se.telsatia.breeze.common.util.BoolHolder;
import se.telsatia.breeze.common.util.BreezeInterface;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.FakeCamera;
import se.telsatia.breeze.hardware.tcp.TcpManagerTest;

public class ConnectProgressActionTest {

    @Test
    public void testConnectOkay() {
        // A holder lets the anonymous subclass and the test share mutable state.
        BoolHolder connected = new BoolHolder(false);
        FakeCamera camera = new FakeCamera() {

            @Override
            public boolean isConnected() {
                return connected.getValue();
            }

            @Override
            public void connect(BreezeProgress progress, BreezeInterface frame) {
                connected.set(true);
            }

        };

        // isConnected starts false, so connectHardware takes the branch that calls connect.
        new ConnectProgressAction().connectHardware(BreezeProgressManager.createEmpty(), null, new TcpManagerTest.FakeRuntime(), camera);
        MatcherAssert.assertThat(camera.isConnected(), Matchers.is(true));
    }

    @Test
    public void testConnectFailed() {
        BoolHolder connected = new BoolHolder(false);
        final ConnectProgressAction action = new ConnectProgressAction();

        FakeCamera camera = new FakeCamera() {

            @Override
            public boolean isConnected() {
                return connected.getValue();
            }

            @Override
            public void connect(BreezeProgress progress, BreezeInterface frame) {
                throw new Camera.FailedToConnectException("Failed");
            }

        };

        // connectHardware does not catch the exception, so it reaches this catch and the assertion
        // after it still runs.
        try {
            action.connectHardware(BreezeProgressManager.createEmpty(), null, new TcpManagerTest.FakeRuntime(), camera);
        } catch (Camera.FailedToConnectException e) {
            // Exception expected.
        }
        MatcherAssert.assertThat(connected.getValue(), Matchers.is(false));
    }

}
