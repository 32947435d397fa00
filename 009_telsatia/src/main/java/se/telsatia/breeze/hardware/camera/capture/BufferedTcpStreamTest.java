/*
 * Checks that debug output is off and that NanoTime converts between ticks and epoch milliseconds
 * in both directions. Also checks that error messages inside the suppression window are still
 * fully read, so that a following event parses.
 */
package se.telsatia.breeze.hardware.camera.capture;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.hardware.camera.frame.OverflowReuseQueue;

public class BufferedTcpStreamTest {
    @Test
    public void testPrintDebug() {
        assertThat("Debug printout should be disabled", BufferedTcpStream.PrintDebug, is(false));
    }

    @Test
    public void testNanoTime() {
        // 636842582656710000 ticks less the epoch tick count is 15486614656710000, and dividing by
        // 10,000 gives 1548661465671 ms. fromTime multiplies back exactly because this tick value
        // has no sub-millisecond part.
        BufferedTcpStream.NanoTime time = new BufferedTcpStream.NanoTime(636842582656710000L);
        assertThat(time.getValue(), is(636842582656710000L));
        assertThat(time.toTimestamp().getTime(), is(1548661465671L));
        assertThat(BufferedTcpStream.NanoTime.fromTime(1548661465671L).getValue(), is(636842582656710000L));
    }

    @Test
    public void testSecondErrorWithinSuppressionWindowKeepsStreamInSync() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        try (ServerSocket server = new ServerSocket(0)) {
            BufferedTcpStream stream = new BufferedTcpStream(new BufferedTcpStream.HandleFrame() {
                @Override
                public void read(OverflowReuseQueue<FrameStack> rawQueue, BufferedTcpStream.SocketStreamListener listener, BufferedTcpStream.TcpHeader header) {
                }

                @Override
                public int getDataSize() {
                    return 0;
                }

                @Override
                public BufferedTcpStream.HeaderType getType() {
                    return BufferedTcpStream.HeaderType.RawPixelLine;
                }
            }, "localhost", server.getLocalPort(), new BufferedTcpStream.StreamCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onStop() {
                    stopped.countDown();
                }
            }, null);
            // The connection completes against the listen backlog, so connect returns before
            // accept is called.
            stream.connect();
            try (Socket client = server.accept()) {
                OutputStream out = client.getOutputStream();
                // Both errors arrive within the suppression window, so only the first is logged.
                out.write(packet(BufferedTcpStream.HeaderType.Error, "error one"));
                out.write(packet(BufferedTcpStream.HeaderType.Error, "error two"));
                // If the body of the second error were skipped, its text would be parsed as the
                // next header and onStop would not be reached.
                out.write(packet(BufferedTcpStream.HeaderType.Event, "EndOfStream"));
                out.flush();
                assertThat("EndOfStream event after two errors is received", stopped.await(5, TimeUnit.SECONDS), is(true));
            } finally {
                // Closes the client side so that the listener thread ends.
                stream.disconnect();
            }
        }
    }

    private static byte[] packet(BufferedTcpStream.HeaderType type, String message) {
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(BufferedTcpStream.HEADERSIZE + body.length).order(ByteOrder.LITTLE_ENDIAN);
        // Writes the type byte, a zero frame number, a zero time and a zero metadata size, then
        // the body length and the body, all little-endian as TcpHeader reads them.
        buffer.put(type.getType()).putLong(0L).putLong(0L).putInt(0).putInt(body.length).put(body);
        return buffer.array();
    }
}
