/*
 * Exercises MemoryMappedFile's server and client over a temporary file. A server writes numbered
 * messages and a client reads them back, and the tests check each header's frame number and
 * payload. One test runs the client on its own thread and waits for all messages to arrive. The
 * other seeds a stale acknowledgement in the companion response file, then checks that the client
 * still gets every frame in order while the server writes three buffers' worth of lines.
 */
package se.telsatia.breeze.hardware.camera.capture;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Ignore;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;

public class MemoryMappedFileTest {

  /**
   * The TemporaryFolder rule gives each test a fresh folder and deletes it afterwards, so no file
   * carries over from one test to the next.
   */
  public @Rule TemporaryFolder tempFolder = new TemporaryFolder();

  @Test
  @Ignore
  public void testMemoryMappedFile() throws IOException {

    File file = tempFolder.newFile();

    int headerSize = BufferedTcpStream.HEADERSIZE;
    int dataSize = 100;
    int numMessages = 50;

    final byte[] data = new byte[dataSize];
    // Payload byte i holds i, and 100 values fit in a signed byte without wrapping, so the check
    // below can compare position by position (data[99] is 99).
    for (int i = 0; i < dataSize; i++) {
      data[i] = (byte) i;
    }

    List<DataWithHeader> dataReceived = new ArrayList<>();
    Thread clientThread =
        new Thread(
            () -> {
              MemoryMappedFile.MmfClient client =
                  new MemoryMappedFile.MmfClient(file, headerSize, dataSize, 10);
              // Each message is copied into fresh arrays so that the entries stored in
              // dataReceived never share storage.
              for (int i = 0; i < numMessages; i++) {
                byte[] receivedHeader = new byte[headerSize];
                byte[] receivedData = new byte[dataSize];
                client.recieve(receivedHeader, receivedData);
                dataReceived.add(new DataWithHeader(receivedHeader, receivedData));
              }
              client.stop();
              client.close();
            });
    clientThread.start();

    MemoryMappedFile.MmfServer server = new MemoryMappedFile.MmfServer(file, dataSize, 10);
    for (int i = 0; i < numMessages; i++) {
      // The second argument becomes the header frame number, which the assertions below expect to
      // match the send order, 0 through 49.
      server.send(data, i);
    }

    // Polls until the client thread has stored all 50 messages or five seconds have passed.
    ThreadUtil.awaitOrThrow(
        () -> dataReceived.size() == numMessages,
        new Time.Seconds(5.0),
        "Timeout waiting for frames");

    MatcherAssert.assertThat(dataReceived.size(), Matchers.is(numMessages));
    for (int i = 0; i < dataReceived.size(); i++) {
      MatcherAssert.assertThat(
          new BufferedTcpStream.TcpHeader(dataReceived.get(i).header).getFrameNumber(),
          Matchers.is((long) i));
      for (int j = 0; j < data.length; j++) {
        MatcherAssert.assertThat(data[j], Matchers.is(dataReceived.get(i).data[j]));
      }
    }

    server.stop();
  }

  @Test
  public void testStaleAcknowledgementFromEarlierRunIsReset() throws IOException, InterruptedException {
    // The response file sits beside the data file with the suffix _response. Reversing the bytes
    // before putLong stores 1000 as a little-endian long.
    File file = tempFolder.newFile();
    // An earlier run left a high acknowledged index in the response file.
    Files.write(new File(file.getParentFile(), file.getName() + "_response").toPath(),
        ByteBuffer.allocate(Long.BYTES).putLong(Long.reverseBytes(1000L)).array());

    int dataSize = 10;
    int bufferLines = 10;
    // Thirty messages through a ten-line buffer reuse every line three times.
    int numMessages = 3 * bufferLines;
    MemoryMappedFile.MmfServer server = new MemoryMappedFile.MmfServer(file, dataSize, bufferLines);
    MemoryMappedFile.MmfClient client =
        new MemoryMappedFile.MmfClient(file, BufferedTcpStream.HEADERSIZE, dataSize, bufferLines);
    // Created before the server thread starts, so Time is not first loaded by two threads at once.
    Time serverHeadStart = new Time.MilliSeconds(200);
    Thread serverThread =
        new Thread(
            () -> {
              for (int i = 0; i < numMessages; i++) {
                server.send(new byte[dataSize], i);
              }
            });
    serverThread.start();
    // Gives the server time to run ahead if flow control is not working.
    serverThread.join(serverHeadStart.ms);

    byte[] header = new byte[BufferedTcpStream.HEADERSIZE];
    byte[] data = new byte[dataSize];
    // Frame numbers must arrive as 0 through 29 with no gap or repeat. A line overwritten before
    // it was read would break the sequence here.
    for (int i = 0; i < numMessages; i++) {
      client.recieve(header, data);
      MatcherAssert.assertThat(
          new BufferedTcpStream.TcpHeader(header).getFrameNumber(), Matchers.is((long) i));
    }
    client.close();
    server.stop();
  }

  private static class DataWithHeader {

    public final byte[] header;
    public final byte[] data;

    public DataWithHeader(byte[] header, byte[] data) {
      this.header = header;
      this.data = data;
    }
  }
}
