/*
 * Creates lists of ShortFrame objects typed as RawFrame, frameCount entries long; a count of zero
 * or below gives an empty list.
 */
package se.telsatia.breeze.common.util.datacreation;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;

public class ShortFrameListCreator
{
    /**
     * Adds the given ShortFrame itself frameCount times, so every list entry is the same instance.
     */
    public static List<RawFrame> emptyShortFrameList(FrameCount frameCount, ShortFrame shortFrame){
        List<RawFrame> listOfFrames = new ArrayList<>();

        for(int i = 0; i < frameCount.value; ++i){
            listOfFrames.add(shortFrame);
        }
        return listOfFrames;
    }

    public static List<RawFrame> emptyShortFrameList(FrameCount frameCount, BandCount bands, PixelWidth columns){
        // Band names are derived with BandNames.fromIndex from the band count, then the
        // four-argument overload builds the frames.
        return emptyShortFrameList(frameCount, bands, columns, BandNames.fromIndex(bands.value));
    }

    public static List<RawFrame> emptyShortFrameList(FrameCount frameCount, BandCount bands, PixelWidth columns, BandNames bandNames){
        List<RawFrame> listOfFrames = new ArrayList<>();

        for(int i = 0; i < frameCount.value; ++i){
            // A new ShortFrame per iteration keeps the entries independent of each other.
            listOfFrames.add(new ShortFrame(bands, columns, bandNames));
        }
        return listOfFrames;
    }
}
