/*
 * Writes the model-frame output of a list of frame stacks to a raw float file and a matching
 * header file, both supplied by the caller. The raw data goes through one frame writer, one stack
 * at a time. The header is written afterwards from that writer's line count, inside the same
 * resource block. Header-writer creation is a protected hook that subclasses can replace, and a
 * nested fake subclass records its arguments instead of writing anything.
 */
package se.telsatia.breeze.backend.measure.writers;

import java.awt.Rectangle;
import java.io.File;

import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.realtime.frame.RtFrameStackList;
import se.telsatia.breeze.common.util.raw.RawFileFrameWriter;
import se.telsatia.breeze.common.util.raw.RawFileHeaderWriter;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.HdrByteOrder;
import se.telsatia.breeze.common.util.type.RtInterleave;

public class PredictionRawAndHeaderFileWriter {

    public void writeRawFileAndHeader(File predictionRaw, File predictionHdr, RtFrameStackList frameStackList) {
        // Only the first stack is checked for model frames. The band names, and so the band count,
        // come from the model frames.
        if(frameStackList.isEmpty() || !frameStackList.getFrameStack(0).hasModelFrames()) {
            throw new RuntimeException("Cant write empty raw file");
        }

        DataSize dataType = DataSize.FLOAT_4;
        BandNames bandNames = BandNames.fromModelFrames(frameStackList);
        Rectangle modelROI = frameStackList.getBoundingBox();

        try (RawFileFrameWriter rawFileFrameWriter = new RawFileFrameWriter(predictionRaw, bandNames.count(),
                frameStackList.getWidth(), dataType, modelROI)){
            for (RtFrameStack rtFrameStack : frameStackList) {
                rawFileFrameWriter.writeFrames(rtFrameStack.getModelFrames());
            }

            // This runs before the try block closes, so lineCount covers every stack written.
            // Samples use the bounding-box width, while the raw writer was sized with the list
            // width.
            createRawFileHeaderWriter().writeHeader(predictionHdr, bandNames.count(),
                    frameStackList.getBoundingBoxWidth(), bandNames, dataType, null,
                    rawFileFrameWriter.lineCount(), RtInterleave.BIL, HdrByteOrder.Default(), null);
        }
    }

    protected RawFileHeaderWriter createRawFileHeaderWriter() {
        return new RawFileHeaderWriter();
    }


    public static class FakePredictionRawAndHeaderFileWriter extends PredictionRawAndHeaderFileWriter {
        public File lastWrittenRawFile;
        public File lastWrittenHeaderFile;
        public RtFrameStackList lastWrittenFrameStackList;

        @Override
        public void writeRawFileAndHeader(File predictionRaw, File predictionHdr, RtFrameStackList frameStackList) {
            lastWrittenRawFile = predictionRaw;
            lastWrittenHeaderFile = predictionHdr;
            lastWrittenFrameStackList = frameStackList;
        }
    }
}
