package se.telsatia.breeze.hardware.camera.capture;

import java.io.File;
import java.io.IOException;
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

/**
 * Sends numbered messages through a memory mapped file from a server to a client thread, and
 * checks order and content.
 */
public class MemoryMappedFileTest {

  public @Rule TemporaryFolder tempFolder = new TemporaryFolder();

  @Test
  @Ignore
  public void testMemoryMappedFile() throws IOException {

    File file = tempFolder.newFile();

    // The client needs the header size to size its receive buffers; the server only takes the data
    // size.
    int headerSize = BufferedTcpStream.HEADERSIZE;
    int dataSize = 100;
    int numMessages = 50;

    final byte[] data = new byte[dataSize];
    for (int i = 0; i < dataSize; i++) {
      // Each byte equals its index (0..99), so a misplaced or shifted payload shows up in the
      // comparison.
      data[i] = (byte) i;
    }

    // Filled by the client thread and polled from the test thread; the list is not synchronized.
    List<DataWithHeader> dataReceived = new ArrayList<>();
    Thread clientThread =
        new Thread(
            () -> {
              MemoryMappedFile.MmfClient client =
                  new MemoryMappedFile.MmfClient(file, headerSize, dataSize, 10);
              for (int i = 0; i < numMessages; i++) {
                byte[] receivedHeader = new byte[headerSize];
                byte[] receivedData = new byte[dataSize];
                // A new header and data array per message, so stored entries are not overwritten
                // by later receives.
                client.recieve(receivedHeader, receivedData);
                dataReceived.add(new DataWithHeader(receivedHeader, receivedData));
              }
              client.stop();
              client.close();
            });
    clientThread.start();

    MemoryMappedFile.MmfServer server = new MemoryMappedFile.MmfServer(file, dataSize, 10);
    for (int i = 0; i < numMessages; i++) {
      // The loop index goes in as the frame number, which the header check below expects back as
      // i.
      server.send(data, i);
    }

    // Waits up to five seconds for all 50 messages before asserting.
    ThreadUtil.awaitOrThrow(
        () -> dataReceived.size() == numMessages,
        new Time.Seconds(5.0),
        "Timeout waiting for frames");

    MatcherAssert.assertThat(dataReceived.size(), Matchers.is(numMessages));
    for (int i = 0; i < dataReceived.size(); i++) {
      // Frames must arrive in send order: message i carries frame number i.
      MatcherAssert.assertThat(
          new BufferedTcpStream.TcpHeader(dataReceived.get(i).header).getFrameNumber(),
          Matchers.is((long) i));
      for (int j = 0; j < data.length; j++) {
        MatcherAssert.assertThat(data[j], Matchers.is(dataReceived.get(i).data[j]));
      }
    }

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
