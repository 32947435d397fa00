/*
 * Base for frames whose samples are kept in native arrays. It adds a text decoder for a
 * colon-separated header followed by Base64 frame payloads, and a conversion of one frame to a
 * jblas matrix. getFramesFromBase64 hands the string to the nested parser. The parser reads the
 * header fields in order with a moving cursor, builds one FrameType handle from them and decodes
 * each payload through it into the shared result list.
 */
package se.telsatia.breeze.common.frame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.jblas.FloatMatrix;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.mat.FloatMatrixArrayFromFrames;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RtByteOrder;
import se.telsatia.breeze.common.util.type.RtInterleave;

public abstract class RawFrame extends Frame {

    public RawFrame(BandCount bandCount, PixelWidth pixelWidth, BandNames bandNames) {
        super(bandCount,pixelWidth,bandNames);
    }

    public static List<Frame> getFramesFromBase64(String framesProperty) {
        List<Frame> retFrames = new ArrayList<>();
        // An empty string yields an empty list. Otherwise the parser's constructor does all the
        // work and fills retFrames as a side effect.
        if (framesProperty.length() > 0) {
            new FramesBase64Parser(framesProperty, retFrames);
        }
        return retFrames;
    }

    @Override
    public abstract RawFrame copy();
    public FloatMatrix toFloatMatrix() {
        // Wraps this frame in a one-element list and returns the only matrix produced.
        return (new FloatMatrixArrayFromFrames(Arrays.asList(this))).array()[0];
    }


    /**
     * The format is <datatype>:<bandcount>:<pixelwidth>:<wavelengths_ssc>:<number_of_frames>:<frame1><frame2>...
     * where the remaining text is split into equally long Base64 chunks, one per frame.
     */
    private static class FramesBase64Parser {
        /**
         * Cursor into property, advanced by every nextValue call, so the header fields must be
         * read in exactly this order.
         */
        private int pos = 0;
        private final String property;

        public FramesBase64Parser(String property, List<Frame> retFrames) {
            this.property = property;
            final DataSize datatype = DataSize.fromEvinceDataSize(nextValueInt());
            final int bandCount =nextValueInt();
            final int pixelWidth = nextValueInt();
            final BandNames bandNames = BandNames.fromSemiColonSeparatedWavelengthList(nextValue());
            final int numFrames = nextValueInt();
            if (bandCount <= 0 || pixelWidth <= 0 || numFrames <= 0) {
                throw new IllegalArgumentException("Invalid frame dimensions");
            }
            // Integer division splits the remaining characters evenly, and any leftover characters
            // are ignored. E.g. 1602 remaining characters and 2 frames give 801 characters per
            // frame.
            final int frameSize = (property.length()-pos)/numFrames;
            // Widened to long so a large product cannot overflow. This compares the sample count
            // with the characters per frame; the decoded byte length is checked against
            // getFrameSize below.
            if ((long) bandCount * pixelWidth > frameSize) {
                throw new IllegalArgumentException("Frame data too short");
            }
            // Payloads are always read as band-interleaved-by-line, little-endian and unflipped.
            final FrameType frameType = FrameType.createFrameHandle(datatype, new BandCount(bandCount), new PixelWidth(pixelWidth), bandNames, RtInterleave.BIL, RtByteOrder.LittleEndian, false);
            for(int i = 0; i < numFrames; ++i) {
                // The Base64 decoder throws IllegalArgumentException on characters outside its
                // alphabet.
                final byte[] bytess = Base64.getDecoder().decode(nextValue(frameSize));
                if (bytess.length < frameType.getFrameSize()) {
                    throw new IllegalArgumentException("Frame data too short");
                }
                retFrames.add(frameType.create(bytess));
            }
        }
        public String nextValue(int len) {
            final String v = property.substring(pos,pos+len);
            pos += len;
            return v;
        }

        public String nextValue() {
            // With no further colon, indexOf returns -1 and substring throws
            // StringIndexOutOfBoundsException. On success the cursor moves past the colon.
            final int idx = property.indexOf(":",pos);
            final String v = property.substring(pos,idx);
            pos = idx+1;
            return v;
        }

        public int nextValueInt() {
            return RtDataFormat.toNumberInt(nextValue());
        }
    }
}
