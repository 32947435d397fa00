/*
 * Builds RtFrameStack instances whose raw, reflectance and absorbance slots are filled, optionally
 * with one model frame added. Callers either supply the RtFrame or have new frames built from a
 * band count, column width and band names.
 */
package se.telsatia.breeze.common.util.datacreation;

import se.telsatia.breeze.common.realtime.frame.RtFrame;
import se.telsatia.breeze.common.realtime.frame.RtFrameStack;
import se.telsatia.breeze.common.realtime.frame.RtModelFrame;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class FrameStackCreator
{

    /**
     * Passes the same RtFrame reference to all three setters; no separate frames are created here.
     */
    public static RtFrameStack frameStackWith_SpecificRawRefAndAbsFrame(RtFrame rtFrame){
        RtFrameStack frameStack = new RtFrameStack();
        frameStack.setRawFrame(rtFrame);
        frameStack.setReflectanceFrame(rtFrame);
        frameStack.setAbsorbanceFrame(rtFrame);
        return frameStack;
    }

    public static RtFrameStack frameStackWith_EmptyRawRefAndAbs_SpecificModelFrame(RtModelFrame rtModelFrame){
        RtFrameStack frameStack = new RtFrameStack();
        BandCount rows = rtModelFrame.getRows();
        PixelWidth columns = rtModelFrame.getColumns();
        BandNames bandNames = rtModelFrame.getBandNames();
        // Each slot gets its own new RtFrame built from the model frame's rows, columns and band
        // names, so the three slots do not share an instance.
        frameStack.setRawFrame(new RtFrame(rows, columns, bandNames, 1));
        frameStack.setReflectanceFrame(new RtFrame(rows, columns, bandNames, 1));
        frameStack.setAbsorbanceFrame(new RtFrame(rows, columns, bandNames, 1));
        frameStack.addModelFrame(rtModelFrame);
        return frameStack;
    }

    public static RtFrameStack frameStackWith_SpecificRawRefAndAbsFrame_SpecificModelFrame(RtFrame rtFrame, RtModelFrame rtModelFrame){
        RtFrameStack frameStack = new RtFrameStack();
        frameStack.setRawFrame(rtFrame);
        frameStack.setReflectanceFrame(rtFrame);
        frameStack.setAbsorbanceFrame(rtFrame);
        frameStack.addModelFrame(rtModelFrame);
        return frameStack;
    }

    public static RtFrameStack frameStackWith_EmptyRawRefAndAbsFrame_NoModelFrames(BandCount bands, PixelWidth columns, BandNames bandNames) {
        // One frame is created and handed to the shared-reference factory, so raw, reflectance and
        // absorbance all receive this same instance.
        RtFrame firstModelEmptyRtFrame = new RtFrame(bands, columns, bandNames, 1);
        return frameStackWith_SpecificRawRefAndAbsFrame(firstModelEmptyRtFrame);
    }
}
