/*
 * Defines a segmentation function that works on sample models, together with a catalogue entry
 * that builds it. The nested Info supplies the name, group, icon, help key and search keywords.
 * Its createFunction passes the Info itself to the constructor, which registers an inverse flag
 * and a single output. The segmentation itself is left to the base class, which reads its settings
 * through isInverse and getModelTypes.
 */
package se.telsatia.breeze.common.realtime.segmentation.model;

import java.util.Arrays;
import java.util.List;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;

public class ModelSegmentation extends AbstractModelSegmentation {

    public static class Info extends AbstractSegmentationInfo {

        @Override
        public AbstractBreezeFunction createFunction() {
            // Each call builds a new function instance bound to this info.
            return new ModelSegmentation(this);
        }

        @Override
        public String toString() {
            return "ModelSegmentation";
        }

        @Override
        public String getName() {
            return "Model";
        }

        @Override
        public String getShortDescription() {
            return "Model";
        }

        @Override
        public String getDescription() {
            return "Separate sample from background";
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Model;
        }

        @Override
        public String getImageIcon() {
            return "classification";
        }

        @Override
        public String getHelp() {
            return "model";
        }

        @Override
        public List<String> getKeywords() {
            return Arrays.asList("pca", "sample");
        }
    }

    private final InverseParameter inverseParameter;

    public ModelSegmentation(final AbstractSegmentationInfo info) {
        super(info);
        // The field is assigned inside the call, so isInverse reads the same parameter object that
        // was registered.
        addParameter(inverseParameter = new InverseParameter());
        addOutput("value");
    }

    @Override
    public boolean isInverse() {
        return inverseParameter.getValueBool();
    }

    @Override
    public List<BasicAnalyse.ModelType> getModelTypes() {
        // Only the Sample model type is offered, and List.of returns an immutable list.
        return List.of(BasicAnalyse.ModelType.Sample);
    }

    public static class InverseParameter extends BooleanParameter {
        public InverseParameter() {
            // Registered under the key inverse with a default of false, so segmentation is not
            // inverted unless it is set.
            super("inverse", false);
        }
    }
}
