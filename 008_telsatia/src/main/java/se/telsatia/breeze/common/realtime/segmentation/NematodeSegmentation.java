/*
 * Declares a nematode detection segmentation: its Info factory creates instances, and its
 * constructor registers the settings in a fixed order. They are a Kernel before PCA flag that
 * defaults to true, a model file, mean and standard deviation values, three R values of 1, 2 and
 * 5, a threshold of 0.9, an ONNX model file and an ONNX thread count. A single output named value
 * follows them.
 */
package se.telsatia.breeze.common.realtime.segmentation;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class NematodeSegmentation extends AbstractSegmentation
{
    public static class Info extends AbstractSegmentationInfo
    {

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
            return "nematode-segmentation";
        }
    }

    public NematodeSegmentation(AbstractSegmentationInfo info)
    {
        super(info);
        addParameter(new BooleanParameter("order", "Kernel before PCA", "", true));
        addParameter(new FileParameter("modelfile", "Model file", "", ""));
        // Mean is the only number parameter here that is given an explicit MinMax range, plus or
        // minus 2.1474836E09; the others use the constructor without a range.
        addParameter(new NumberParameter("mean", "Mean", 0.5, "", new MinMax(-2.1474836E09F, 2.1474836E09F)));
        addParameter(new NumberParameter("std", "Std", 1.0, ""));
        addParameter(new NumberParameter("r1", "R1", 1.0, ""));
        addParameter(new NumberParameter("r2", "R2", 2.0, ""));
        addParameter(new NumberParameter("r3", "R3", 5.0, ""));
        addParameter(new NumberParameter("threshold", "Threshold", 0.9, ""));
        // The anonymous subclass customises the file chooser for this parameter alone, leaving the
        // model file parameter with the default dialog.
        addParameter(new FileParameter("onnxfile", "Onnx file", "", ""){
            @Override
            public void customizeDialog(final jopensaveDialog dialog) {
                dialog.setAcceptAllFileFilterUsed(true);
                final FileParameter.ExtensionFilter onnxFileFilter = new FileParameter.ExtensionFilter("onnx", "Open Neural Network Exchange (*.onnx)");
                dialog.addChoosableFileFilter(onnxFileFilter);
                // Selecting the ONNX filter after adding it makes the dialog open filtered to
                // .onnx files, while the accept-all filter set above can still be chosen.
                dialog.setFileFilter(onnxFileFilter);
            }
        });
        addParameter(new NumberParameter("onnxthreads", "Onnx threads", 0.0, "0 = All available"));
        addOutput("value");
    }
}
