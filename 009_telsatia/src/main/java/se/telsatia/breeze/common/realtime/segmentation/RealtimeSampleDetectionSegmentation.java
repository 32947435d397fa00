package se.telsatia.breeze.common.realtime.segmentation;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.realtime.RtObjectIdentification;
import se.telsatia.breeze.common.realtime.frame.RtFrameStack;

/**
 * A line classifier whose per-line results are combined into objects by RtObjectIdentification.
 */
public interface RealtimeSampleDetectionSegmentation {
    /**
     * This a rather free function that can do more or less as it pleases.
     * It is only required to be able to cross every index for every line in the "list"
     * and add "1" where it can classify material for a spatial object. It is not required
     * to add any 0's. The list needs to be cleared before the start of this method and the
     * list gets re-used which means that the class has no access to the actual memory for the
     * list.
     * <p>
     * A separate class named "RtObjectIdentification" is performing the actual
     * detection of spatial objects based on the results retrieved from this
     * method.
     *
     * @param frameStackInput (input) frame stack to classify
     * @param list            that is used as a buffer to return the actual result
     */
    void pixelCountWithSampleInLine(RtFrameStack frameStackInput, RtObjectIdentification.SampleInLine list);

    int getMinArea();

    RealtimeSampleDetectionSegmentation CreateCloneForThreadSafety();

    /**
     * Keeps one reusable line buffer per segmentation, paired by index with list, so add must keep
     * both lists in step.
     */
    class RealtimeSampleDetectionSegmentationList {
        private final List<RealtimeSampleDetectionSegmentation> list = new ArrayList<RealtimeSampleDetectionSegmentation>();
        private final List<RtObjectIdentification.SampleInLine> lines = new ArrayList<RtObjectIdentification.SampleInLine>();
        /**
         * Reused across calls; the returned buffer is overwritten by the next call, so results
         * must be consumed first.
         */
        private final RtObjectIdentification.SampleInLine summarySampleInLine = new RtObjectIdentification.SampleInLine(0);

        public RealtimeSampleDetectionSegmentationList() {

        }
        public RealtimeSampleDetectionSegmentationList(RealtimeSampleDetectionSegmentation segmentation) {
            add(segmentation);
        }

        public void add(RealtimeSampleDetectionSegmentation segmentation) {
            list.add(segmentation);
            lines.add(new RtObjectIdentification.SampleInLine(0));
        }

        public int size() {
            return list.size();
        }

        /**
         * Returns 0 when the list is empty.
         */
        public int getMinArea() {
            // Only the first segmentation's minimum area is used
            for (RealtimeSampleDetectionSegmentation segmentation : list) {
                return segmentation.getMinArea();
            }
            return 0;
        }

        /**
         * Every buffer is resized to the frame width and reset before each classifier fills it.
         * With exactly one segmentation its own buffer is returned directly.
         */
        public RtObjectIdentification.SampleInLine pixelCountWithSampleInLine(RtFrameStack frameStackInput) {
            int i = 0;
            for (RtObjectIdentification.SampleInLine sil : lines) {
                sil.updateSizeAndReset(frameStackInput.getWidth().value);
                list.get(i++).pixelCountWithSampleInLine(frameStackInput, sil);
            }
            if (list.size() == 1) {
                return lines.get(0);
            }

            summarySampleInLine.updateSizeAndReset(frameStackInput.getWidth().value);
            boolean first = true;
            // Combines the lines pixel by pixel: a pixel counts if any segmentation marked it,
            // e.g. [1,0,0] and [0,0,1] give [1,0,1].
            for (RtObjectIdentification.SampleInLine sil : lines) {
                // Copy the first result, then OR the remaining results into it
                if (first) {
                    for (int a = 0; a < summarySampleInLine.size(); a++) {
                        summarySampleInLine.set(a, sil.get(a));
                    }
                    first = false;
                } else {
                    for (int a = 0; a < summarySampleInLine.size(); a++) {
                        summarySampleInLine.setOr(a, sil.get(a));
                    }
                }

            }

            return summarySampleInLine;
        }
    }
}
