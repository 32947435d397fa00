/*
 * Provides a PCA quantification descriptor that inherits all its parameters and behaviour from
 * PcaQuantificationDescriptor and differs only in the model method it reports. Its Info keeps it
 * out of the descriptor list and puts it in the Recorder or Model group depending on the license
 * flags.
 */
package se.telsatia.breeze.common.realtime.descriptor.model;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.map.register.RegInfo;

public class PcaMemoryQuantificationDescriptor extends PcaQuantificationDescriptor {
    public static class Info extends AbstractDescriptorInfo {
        @Override
        public String getImageIcon() {
            return "pca";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new PcaMemoryQuantificationDescriptor(this);
        }

        @Override
        public String toString() {
            return "PcaQuantification";
        }

        @Override
        public String getShortDescription() {
            return "PCA model (memory)";
        }

        @Override
        public String getDescription() {
            return "Unsupervised pca model descriptor";
        }

        @Override
        public RegInfo.LicenseFeature getLicenseFeature() {
            return RegInfo.LicenseFeature.Record;
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            // Recorder applies only when the record feature is on and the application feature is
            // off, and Model applies otherwise.
            return RegInfo.isRecordFeature() && !RegInfo.isApplicationFeature() ? AbstractCardInfo.GroupType.Recorder : AbstractCardInfo.GroupType.Model;
        }

        @Override
        public String getHelp() {
            return "pca-model";
        }

        @Override
        public boolean isVisibleInList() {
            return false;
        }
    }

    public PcaMemoryQuantificationDescriptor(Info functionInfo) {
        super(functionInfo);
    }

    @Override
    protected BasicAnalyse.ModelMethod getModelMethod() {
        return BasicAnalyse.ModelMethod.QuantificationPcaMemory;
    }
}
