/*
 * Defines a segmentation that takes an ENVI raw file and a workflow category factor as parameters
 * and has a single output named "Segmentation". Its nested list maps each spatial object to a
 * category class index. When a sample is initialised from an object, the list writes that index
 * into the sample's value for the factor.
 */
package se.telsatia.breeze.backend.realtime.function.segmentation.spatial;

import java.util.HashMap;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowCategoryFactorParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractHolderSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.common.realtime.segmentation.spatial.SpatialObjectFactorList;
import se.telsatia.breeze.common.realtime.segmentation.spatial.SpatialObjectList;
import se.telsatia.breeze.common.util.image.RtSpatialObject;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class PixelClassSegmentation extends AbstractHolderSegmentation {

    public static class Info extends AbstractSegmentationInfo {
        @Override
        public String getImageIcon() {
            return "from_file";
        }

        @Override
        public PixelClassSegmentation createFunction() {
            return new PixelClassSegmentation(this);
        }

        @Override
        public String toString() {
            return "PixelMaskSegmentation";
        }
        @Override
        public String getName() {
            return "Pixel mask";
        }

        @Override
    	public String getDescription() {
    		return "Pixel class from external file";
    	}
        
        @Override
        public String getHelp() {
            return "pixel-class-from-external-file";
        }
    }

    public PixelClassSegmentation(AbstractSegmentationInfo info) {
        super(info);
        // The file chooser for this parameter is customised to offer the "raw" extension as an
        // ENVI raw file.
        addParameter(new FileParameter("file", "File", "", "") {

            @Override
            public void customizeDialog(jopensaveDialog file) {
                file.addExtension("raw", "ENVI raw file");
            }

        }, 1);
        addParameter(new WorkflowCategoryFactorParameter("factor"), 1);
        addOutput("value");
    }

    @Override
    public String getOutputName(int output) {
        return "Segmentation";
    }

    /**
     * Links spatial objects to class indices of one category factor; setIndex must be called for
     * an object before initObject uses it.
     */
    public static class SpatialObjectCategoryList extends SpatialObjectList implements
            SpatialObjectFactorList {

        private final CategoryFactor factor;
        /**
         * Keyed by RtSpatialObject through its equals and hashCode; setting an index again for the
         * same object replaces the previous index.
         */
        private final HashMap<RtSpatialObject, Integer> indexHashMap = new HashMap<>();

        public SpatialObjectCategoryList(CategoryFactor factor) {
            this.factor = factor;
        }

        public void setIndex(RtSpatialObject object, int index) {
            indexHashMap.put(object, index);
        }

        public Integer getIndex(RtSpatialObject object) {
            // Returns null for an object that was never given an index.
            return indexHashMap.get(object);
        }

        @Override
        public void initObject(BasicSample sample, RtSpatialObject spatialObject) {
            sample.getSampleValues().setValue(factor, getIndex(spatialObject).intValue());
        }

    }

}
