/*
 * Turns segmentation results into samples and back. It finds areas in a segmentation matrix and
 * converts each area's border into a selection path on a new child sample of a root. It also
 * builds label matrices, either from text files or from existing samples' object pixels. New
 * samples go through one addSample overload, which copies values with ReferenceValueCopyer and
 * optionally sets a category class before linking the sample under the root.
 */
package se.telsatia.breeze.entry.sample;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import se.telsatia.breeze.backend.measure.applychanges.ReferenceValueCopyer;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.realtime.segmentation.SegmentationMatrix;
import se.telsatia.breeze.common.realtime.unmixing.Reference;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.image.RtIdentifiedObject;
import se.telsatia.breeze.common.util.image.RtObjectIdentificationHelper;
import se.telsatia.breeze.common.util.image.RtObjectValues;
import se.telsatia.breeze.common.util.image.RtPixel2D;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.entry.measurement.Measurement;

public class SampleHelper {
    /**
     * useScanner chooses blob identification; otherwise area identification is used.
     */
    public static RtObjectIdentificationHelper.RtIdentifiedObjectList getAreas(SegmentationMatrix matrix, boolean useScanner) {
        if (useScanner) {
            return RtObjectIdentificationHelper.identifyBlobs(matrix, 0.2, 0, 0, 0);
        } else {
            return RtObjectIdentificationHelper.identifyAreas(matrix, 0, 0, 0);
        }
    }

    /**
     * Makes one sample per area. In contrast, addSample puts all the given areas into a single
     * sample, one selection path each.
     */
    public static void addSamples(Measurement m, Sample root, CatClass cc, SegmentationNode segmentationNode, int zoomFactor, final List<RtIdentifiedObject> areas) {
        for (RtIdentifiedObject area : areas) {
            SampleHelper.addSample(m, root, cc, segmentationNode, zoomFactor, Arrays.asList(new RtIdentifiedObject[]{area}));
        }
    }

    public static void addSample(Measurement m, Sample root, CatClass cc, SegmentationNode segmentationNode, int zoomFactor, final List<RtIdentifiedObject> areas) {
        Sample s = new Sample(root, segmentationNode.getUid());
        for (RtIdentifiedObject area : areas) {
            area.analyseObject(RtObjectValues.ObjectMode.create(RtObjectValues.ObjectMode.Border));
            int[][] path = area.getPath();
            // Scales border coordinates up by zoomFactor, editing the array returned by getPath
            // directly. For example, (3, 4) with factor 2 becomes (6, 8). A factor of 1 or less
            // leaves the path unchanged.
            if (zoomFactor > 1) {
                for (int j = 0; j < path.length; j++) {
                    path[j][0] *= zoomFactor;
                    path[j][1] *= zoomFactor;
                }
            }
            s.getSamplePath().addSelectionPath(new SamplePath.SelectionPath(null, path));
        }
        addSample(m, root, cc, s);
    }

    /**
     * Values are copied and the category class set before the sample is added to root, so it joins
     * the tree already filled in.
     */
    public static void addSample(Measurement m, Sample root, CatClass cc, Sample toBeAdded) {
        ReferenceValueCopyer.updateSample(m.getWorkflow(), toBeAdded, root);
        if (cc != null) {
            // Stores the category class's index as this sample's value for that class's factor.
            toBeAdded.getSampleValues().setValue(cc.getFactor(), cc.getClassIndex());
        }

        root.addChild(toBeAdded);
    }

    /**
     * Reads a text grid of labels and returns one 0/1 matrix per distinct non-zero label, in
     * ascending order. Numeric tokens are labels. Other tokens count as 1 when
     * Boolean.parseBoolean accepts them ("true" in any case) and as 0 otherwise, and they always
     * add label 1 to the set. Example: width 2 with values 0 2 / 1 2 gives [[0,0],[1,0]] for label
     * 1 and [[0,1],[0,1]] for label 2.
     */
    public static List<SegmentationMatrix> readBooleanMatrixFromFile(File file, String delimiter, int width) {
        List<Integer> bools = new ArrayList<>();
        HashSet<Integer> boolsHashSet = new HashSet<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.length() == 0) {
                    continue;
                }
                // Find a delimiter
                if (delimiter == null) {
                    // When no delimiter is given, it is detected from the first non-empty line and
                    // reused for the rest of the file.
                    delimiter = Reference.getDelimiter(line);
                }
                String[] split = line.split(delimiter);
                for (String s : split) {
                    s = s.trim();
                    if (RtDataFormat.isNumber(s)) {
                        int num = RtDataFormat.toNumberInt(s);
                        boolsHashSet.add(num);
                        bools.add(num);
                    } else {
                        boolsHashSet.add(1);
                        bools.add(Boolean.parseBoolean(s) ? 1 : 0);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // Integer division, so width must be non-zero. Values after the last full row are left out
        // of every matrix.
        int height = bools.size() / width;
        ArrayList<Integer> boolsList = new ArrayList<>(boolsHashSet);
        Collections.sort(boolsList);

        List<SegmentationMatrix> segmentationMatricies = new ArrayList<>();

        for (Integer bool : boolsList) {
            if (bool == 0) {
                continue;
            }

            SegmentationMatrix segmentationMatrix = new SegmentationMatrix(height, width);

            int i = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (i < bools.size()) {
                        segmentationMatrix.setValue(y, x, bools.get(i).equals(bool) ? 1 : 0);
                    }
                    i++;
                }
            }

            segmentationMatricies.add(segmentationMatrix);
        }

        return segmentationMatricies;
    }

    /**
     * Builds a matrix sized by the raw file's frame count and pixel width. Each sample's object
     * pixels are set to that sample's 1-based position in the list, so where samples overlap, the
     * later one wins.
     */
    public static SegmentationMatrix fromSamples(Measurement m, List<Sample> samples) {
        RawHeader header = m.rawFile().header();
        SegmentationMatrix segmentationMatrix = new SegmentationMatrix(header.frameCount().value, header.pixelWidth().value);

        int index = 1;
        for (Sample sample : samples) {
            final List<RtPixel2D> objectPixels = sample.getSamplePath().getObjectPixels();
            for (RtPixel2D pixel : objectPixels) {
                segmentationMatrix.setValue(pixel.y, pixel.x, index);
            }
            index++;
        }
        return segmentationMatrix;
    }
}
