/*
 * Decodes prediction lines from a runtime workflow stream. The constructor turns the workflow's
 * stream types into an ordered list of FrameType decoders and sizes one buffer to the sum of their
 * frame sizes. read then fills that buffer from the socket, slices it into one RawFrame per
 * decoder and queues the frames together in a pooled RuntimeWorkflowFrameStack. An RGB vector
 * stream type switches the handler to RGB mode, which changes the header type it announces and
 * flags the decoded frames as RGB.
 */
package se.telsatia.breeze.hardware.camera.capture;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.frame.FrameType;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.frame.FrameStack;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtByteOrder;
import se.telsatia.breeze.common.util.type.RtInterleave;
import se.telsatia.breeze.entry.application.RuntimeStreamFormat;
import se.telsatia.breeze.entry.application.RuntimeWorkflow;
import se.telsatia.breeze.hardware.camera.frame.OverflowReuseQueue;
import se.telsatia.map.common.error.Logg;

public class RuntimeWorkflowHandleFrame implements BufferedTcpStream.HandleFrame {

  /**
   * Decoders in the order their data appears in a line. The offsets computed in read follow this
   * order.
   */
  private final List<FrameType> lineFrameTypes = new ArrayList<>();
  private final byte[] lineBuffer;

  /**
   * Set when a RgbVector type is seen and never cleared afterwards.
   */
  private boolean rgbFrame = false;

  public RuntimeWorkflowHandleFrame(RuntimeWorkflow runtimeWorkflow) {
    this(runtimeWorkflow, runtimeWorkflow.getStreamFormat().getPixelWidth());
  }

  public RuntimeWorkflowHandleFrame(RuntimeWorkflow runtimeWorkflow, PixelWidth pixelWidth) {
    int size = 0;
    // For example, types [Classification, object-only, RgbVector, Quantification] give two
    // decoders, Classification and then RGB. The object-only type is skipped, and the loop stops
    // at the RGB type, so Quantification is never added.
    for (RuntimeStreamFormat.StreamType streamType :
        runtimeWorkflow.getStreamFormat().getStreamTypes()) {
      if (streamType.getLineType().equals(RuntimeStreamFormat.PredictionLineType.RgbVector)) {
        rgbFrame = true;
      } else if (streamType.isObjectOnly()) {
        continue;
      }

      FrameType lineFrameType = createFrameHandle(streamType, pixelWidth);
      lineFrameTypes.add(lineFrameType);
      size += lineFrameType.getFrameSize();
      if (rgbFrame) {
        break;
      }
    }

    // A single buffer serves all decoders. Its length is what getDataSize reports, e.g. 640 + 1920
    // = 2560 bytes for a 640-pixel classification line followed by an RGB line.
    lineBuffer = new byte[size];
  }

  private static FrameType createFrameHandle(RuntimeStreamFormat.StreamType streamType,
      PixelWidth pixelWidth) {
    if (streamType.getLineType().equals(RuntimeStreamFormat.PredictionLineType.RgbVector)) {
      // Three bytes per pixel are packed as one single-band byte line, so 640 pixels give 1920
      // bytes.
      return FrameType.createFrameHandle(DataSize.BYTE_1, new BandCount(1),
          new PixelWidth(pixelWidth.value * 3), BandNames.fromIndex(1), RtInterleave.BIL,
          RtByteOrder.LittleEndian, false);
    } else {
      BasicAnalyse analyse = streamType.getAnalyse();
      BasicAnalyse.ModelType modelType = getType(analyse, streamType.getFactor());

      // QuantificationRgb gets a packed RGB decoder whatever its model type.
      if (analyse != null
          && analyse.getModelMethod().equals(BasicAnalyse.ModelMethod.QuantificationRgb)) {
        return new FrameType.HandleFrameRgbPacked(new BandCount(1), pixelWidth,
            BandNames.fromIndex(1), RtInterleave.BIL, RtByteOrder.LittleEndian, false);
      }

      FrameType lineFrameType;
      // Sample and Classification give one byte per pixel, and Quantification gives one float per
      // pixel. Any other model type fails the handler's construction.
      switch (modelType) {
        case Sample:
        case Classification:
          lineFrameType = FrameType
              .createFrameHandle(DataSize.BYTE_1, new BandCount(1), pixelWidth, BandNames
                      .fromIndex(1), RtInterleave.BIL, RtByteOrder.LittleEndian, false);
          break;
        case Quantification:
          // The band names are counted from the analyse's property factors.
          lineFrameType = FrameType
              .createFrameHandle(DataSize.FLOAT_4, new BandCount(1), pixelWidth,
                  BandNames.fromIndex(analyse.getPropertyFactors().size()), RtInterleave.BIL,
                  RtByteOrder.LittleEndian, false);
          break;
        default:
          throw new RuntimeException("Cannot handle analyse type: " + modelType);
      }

      return lineFrameType;
    }
  }

  /**
   * A Classification model whose factor is a PropertyFactor is decoded as quantification floats.
   * Every other type is returned unchanged.
   */
  private static BasicAnalyse.ModelType getType(BasicAnalyse analyse, Factor factor) {
    BasicAnalyse.ModelType type = analyse.getModelMethod().getType();
    // Correct the model type if quantification
    if (type.equals(BasicAnalyse.ModelType.Classification) && factor instanceof PropertyFactor) {
      return BasicAnalyse.ModelType.Quantification;
    } else {
      return type;
    }
  }

  @Override
  public void read(
      OverflowReuseQueue<FrameStack> pool,
      BufferedTcpStream.SocketStreamListener inputStream, BufferedTcpStream.TcpHeader header)
      throws IOException {
    if (BufferedTcpStream.PrintDebug) {
      Logg.debug("Got prediction frame stack: " + header.toString());
    }
    BufferedTcpStream.HeaderType type = header.getType();
    // Both header types are accepted, whichever one getType announces.
    if (type == BufferedTcpStream.HeaderType.PredictionLines
        || type == BufferedTcpStream.HeaderType.RgbPixelLine) {
      RuntimeWorkflowFrameStack frameStack = (RuntimeWorkflowFrameStack) pool.dequeueReuseOrCreate(
          () -> new RuntimeWorkflowFrameStack(pool, header, lineFrameTypes.size()));
      frameStack.update(header);

      inputStream.readData(lineBuffer);

      // Each decoder starts where the previous one ended. For example, decoders of 640 and 1920
      // bytes read at offsets 0 and 640 of a 2560-byte buffer.
      int offset = 0;
      for (int i = 0; i < lineFrameTypes.size(); i++) {
        FrameType frameType = lineFrameTypes.get(i);
        RawFrame rawFrame = frameType.read(frameStack.getFrame(i), lineBuffer, offset);
        // In RGB mode every frame in the stack is flagged, including frames from types listed
        // before the RGB vector.
        if (rgbFrame) {
          rawFrame.rgbFrame = true;
        }
        frameStack.setFrame(i, rawFrame);
        offset += frameType.getFrameSize();
      }
      pool.add(frameStack);
    } else {
      throw new RuntimeException("Please handle stream type " + type);
    }
  }

  @Override
  public int getDataSize() {
    return lineBuffer.length;
  }

  @Override
  public BufferedTcpStream.HeaderType getType() {
    // Announces RgbPixelLine once an RGB vector type was seen, and PredictionLines otherwise.
    return rgbFrame
        ? BufferedTcpStream.HeaderType.RgbPixelLine
        : BufferedTcpStream.HeaderType.PredictionLines;
  }
}
