/*
 * Socket assertions for tests: one drains a socket and expects silence, the other reads framed
 * pixel lines and checks each header and body against expected byte arrays.
 */
package se.telsatia.breeze.test.asserts;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static se.telsatia.breeze.common.util.thread.ThreadUtil.sleep;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream;
import se.telsatia.map.common.error.Logg;

public class AssertSocket {

    /**
     * Read timeout in milliseconds for reading lines; the no-data check uses its own 100 ms.
     */
    private static final int SOCKET_TIMEOUT = 1000;

    public static void assertNoMoreDataOnSocket(Socket socket) throws Exception {
        socket.setSoTimeout(100);
        InputStream is = socket.getInputStream();
        // Discarding already-buffered bytes means only data arriving afterwards can fail the
        // check.
        is.skip(is.available());
        Logg.trace("assertNoMoreDataOnStream cleared input stream");
        try {
            // Passes on end of stream or on a 100 ms read timeout; any byte read fails.
            assertThat("no data should come on stream", is.read(), equalTo(-1));
        } catch (SocketTimeoutException noData) {
            // A read timeout means no data arrived, which is the expected outcome
        }
    }

    public static void assertClientSocketGotLines(Socket socket, byte[][] expectedLines, int bodySize) throws Exception {
        socket.setSoTimeout(SOCKET_TIMEOUT);
        InputStream inp = socket.getInputStream();
       
        byte[] headerBuffer = new byte[BufferedTcpStream.HEADERSIZE];
        byte[] bodyBuffer = new byte[bodySize];
        
        for (byte[] expected : expectedLines) {
            int nBytes = -1;
            
            int counter = 0;
            // Retries only while read returns -1, at most 50 times with 10 ms sleeps (about 500
            // ms). A read blocking past 1000 ms throws SocketTimeoutException out of the method.
            while ((nBytes = inp.read(headerBuffer, 0, headerBuffer.length)) < 0 && counter < 50) {
                counter++;
                sleep(10);
            }
            
            // One read must return the whole header; a partial read fails here.
            assertThat("should read " + headerBuffer.length + " bytes from stream", nBytes, equalTo(headerBuffer.length));
            BufferedTcpStream.TcpHeader header = new BufferedTcpStream.TcpHeader(headerBuffer);
            assertThat(header.getType(), is(BufferedTcpStream.HeaderType.RawPixelLine));
            assertThat(header.getInTime().getValue() != 0L, is(true));
            // The header must announce a raw pixel line with a nonzero in-time and exactly the
            // expected body size.
            assertThat(header.getBodySize(), is(bodySize));
            
            int counter2 = 0;
            while ((nBytes = inp.read(bodyBuffer, 0, bodySize)) < 0 && counter2 < 50) {
                counter2++;
                sleep(10);
            }

            assertThat("should read " + bodySize + " bytes from stream", nBytes, equalTo(bodySize));

            assertBuffersEqual(expected, bodyBuffer);
        }
    }

    public static void assertBuffersEqual(byte[] expected, byte[] actual) {
        // Lengths are compared first, then bytes in order, so the first differing index fails.
        assertThat(expected.length, equalTo(actual.length));
        for (int i = 0; i < expected.length; i++) {
            assertThat(expected[i], equalTo(actual[i]));
        }
    }
}
