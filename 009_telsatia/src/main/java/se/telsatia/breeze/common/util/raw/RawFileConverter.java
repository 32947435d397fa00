/*
 * Rewrites a raw image file in BIL interleave, widening samples to 4-byte floats when the header
 * has scaling. Frames are streamed from the source through FrameReader into a temporary workspace
 * file together with the original raw header bytes; only after all frames are written is the
 * temporary file moved onto the target. The header is then updated with BIL interleave, the new
 * data size and a "<target name>.hdr" file, and saved.
 */
package se.telsatia.breeze.common.util.raw;

import java.io.File;
import java.nio.ByteBuffer;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.RtInterleave;

public class RawFileConverter {

    public static void convertToBil(BreezeProgress progress, File rawFile){
        // Converts in place; this works because output goes to a temporary file first and replaces
        // the source only at the end.
        convertToBil(progress, rawFile, rawFile);
    }

    public static void convertToBil(BreezeProgress progress, File fromFile, File toFile){
        RawHeader header = RawHeader.findByRaw(fromFile);

        progress.setInfoText("Converting data to BIL");
        // Progress advances one step per frame, so the maximum is the header's frame count.
        progress.setMaximumAndReset(header.frameCount().value);

        File tempFile = FileHelper.createTempFileInWorkspace("raw");
        ByteBuffer buffer = FrameListFromRaw.readRawHeader(fromFile, header);

        DataSize dataSize = header.hasScaling() ? DataSize.FLOAT_4 : header.dataSize();
        try (RawFileFrameWriter writer = new RawFileFrameWriter(tempFile, header.bandCount(), header.pixelWidth(), dataSize);
             FrameReader.FrameIterator iterator = new FrameReader(fromFile, header, new BadPixels()).iterator();){
            if (buffer != null)
                writer.writeHeader(buffer);
            while (iterator.hasNext()){
                writer.writeFrame(iterator.next());
                progress.incStep();
            }
        }
        // The move happens after the try block has closed the writer, so the file is complete
        // before it replaces the target.
        FileHelper.moveFile(tempFile, toFile);

        header.setInterleave(RtInterleave.BIL);
        header.setFile(new File(toFile.getParentFile(),
                FileHelper.getFileName(toFile) + ".hdr"));
        header.setDataSize(dataSize);
        header.save(new ExtraHeaderValues(header.getParser()));
    }

    /**
     * Conversion is needed when the data is not BIL or when scaling is set, since scaled data must
     * be stored as floats.
     */
    public static boolean shouldConvert(RawHeader header){
        if (!header.interleave().equals(RtInterleave.BIL))
            return true;
        return header.hasScaling();
    }
}
