/*
 * Defines a segmentation function together with its Info companion, which gives the name, icon key
 * and description and builds instances. Each instance registers its configurable parameters and
 * one output named value when constructed. The parameters cover a model file, an ONNX file whose
 * chooser is filtered to .onnx files, numeric settings with defaults, and a thread count.
 */
package se.telsatia.breeze.common.realtime.segmentation;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class NematodeSegmentation extends AbstractSegmentation {
    /**
     * createFunction passes this Info to the constructor, so every function built here refers back
     * to the same Info instance.
     */
    public static class Info extends AbstractSegmentationInfo {

        @Override
        public String getImageIcon() {
            return "nematode";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new NematodeSegmentation(this);
        }

        @Override
        public String toString() {
            return "NematodeSegmentation";
        }

        @Override
        public String getName() {
            return "NematodeSegmentation";
        }

        @Override
        public String getDescription() {
            return "Nematode detection";
        }

        @Override
        public String getHelp() {
            return null;
        }
    }

    /**
     * Every parameter and the output are registered here, so each new instance starts with the
     * defaults listed below.
     */
    public NematodeSegmentation(AbstractSegmentationInfo info) {
        super(info);
        addParameter(new BooleanParameter("order", "Kernel before PCA", "", true));
        addParameter(new FileParameter("modelfile", "Model file", "", ""));
        // Only mean gets an explicit MinMax range, from Integer.MIN_VALUE to Integer.MAX_VALUE;
        // the other numbers use whatever the shorter constructor supplies.
        addParameter(new NumberParameter("mean", "Mean", 0.5, "", new MinMax(Integer.MIN_VALUE, Integer.MAX_VALUE)));
        addParameter(new NumberParameter("std", "Std", 1.0, ""));
        addParameter(new NumberParameter("r1", "R1", 1.0, ""));
        addParameter(new NumberParameter("r2", "R2", 2.0, ""));
        addParameter(new NumberParameter("r3", "R3", 5.0, ""));
        addParameter(new NumberParameter("threshold", "Threshold", 0.9, ""));

        addParameter(new FileParameter("onnxfile", "Onnx file", "", "") {
            @Override
            public void customizeDialog(jopensaveDialog dialog) {
                dialog.setAcceptAllFileFilterUsed(true);
                ExtensionFilter filter = new ExtensionFilter("onnx", "Open Neural Network Exchange (*.onnx)");
                dialog.addChoosableFileFilter(filter);
                // Makes the ONNX filter the initially selected one, while the accept-all filter
                // enabled above can still be picked.
                dialog.setFileFilter(filter);
            }
        });
        addParameter(new NumberParameter("onnxthreads", "Onnx threads", 0, "0 = All available"));

        addOutput("value");
    }
}
