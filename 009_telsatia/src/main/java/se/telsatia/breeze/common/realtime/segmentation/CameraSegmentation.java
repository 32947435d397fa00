/*
 * Segmentation that splits on camera band count: the user either picks a camera or types a band
 * count. The band field's visibility callback doubles as a sync step, locking the field and
 * copying the band count from a connected camera, or unlocking it when no camera is chosen. The
 * node label shows the camera type when one is chosen and the typed band count otherwise.
 */
package se.telsatia.breeze.common.realtime.segmentation;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.CameraParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.hardware.Camera;

public class CameraSegmentation extends AbstractSegmentation {
    private CameraParameter cameraBandParameter;
    private NumberParameter numberParameter;

    public static class Info extends AbstractSegmentationInfo {
        @Override
        public String getImageIcon() {
            return "switch_camera";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new CameraSegmentation(this);
        }

        @Override
        public String toString() {
            return "CameraSegmentation";
        }

        @Override
        public String getName() {
            return "Camera";
        }

        @Override
        public String getDescription() {
            return "Camera band count";
        }

        @Override
        public String getShortDescription() {
            return "Camera";
        }

        @Override
        public String getHelp() {
            return "camera-segmentation";
        }
    }

    public CameraSegmentation(AbstractSegmentationInfo info) {
        super(info);
        addParameter(cameraBandParameter = new CameraParameter("camera", "Custom bands"));
        addParameter(numberParameter = new NumberParameter("bands", "Bands", 0.0, ""));
        // Runs each time visibility is queried and always returns true, so the field stays
        // visible; its real work is the side effects on editability and value.
        numberParameter.setVisible(() -> {
            Camera camera = cameraBandParameter.getCamera();
            if (camera != null) {
                numberParameter.setEditable(false);
                if (camera.isConnected()) {
                    // A chosen but disconnected camera leaves the field locked with whatever value
                    // it held before.
                    numberParameter.setValue(camera.getBandCount().value);
                }
            } else {
                numberParameter.setEditable(true);
            }
            return true;
        });
        addOutput("value");
    }

    @Override
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
        Camera camera = cameraBandParameter.getCamera();
        if (camera != null) {
            return Camera.getCameraTypeName(camera);
        }
        // Reads the band field by its name "bands"; with no camera chosen this is the value the
        // user typed.
        return "Camera " + getParameterByName("bands").getValueStr();
    }
}
