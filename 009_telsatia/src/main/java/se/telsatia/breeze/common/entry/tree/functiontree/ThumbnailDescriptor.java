/*
 * Describes how a column's thumbnail is drawn: each column maps to a ThumbType, and the two
 * sub-interfaces add either a per-measurement file source or a smoothing value.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import java.io.File;

import se.telsatia.breeze.entry.measurement.Measurement;

public interface ThumbnailDescriptor {

    ThumbType getThumbType(int column);

    enum ThumbType {

        ThumbClassification,
        ThumbQuantification,
        ThumbFile,
        ThumbPseudoRgb,
        ThumbPackedRgb;

        /**
         * True only for the classification and quantification types.
         */
        public boolean hasLegend() {
            return this.equals(ThumbClassification) || this.equals(ThumbQuantification);
        }
    }

    interface ThumbnailFileDescriptor extends ThumbnailDescriptor {
        File getFile(Measurement measurement);
    }

    interface ThumbnailQuantificationDescriptor extends ThumbnailDescriptor {
        int getSmooth();
    }
}
