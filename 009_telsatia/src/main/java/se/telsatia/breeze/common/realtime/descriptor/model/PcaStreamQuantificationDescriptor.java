/*
 * A PCA quantification descriptor that differs from its parent only in reporting the
 * QuantificationPcaStream model method. Its nested Info factory creates instances and supplies the
 * catalogue strings. It also picks the card group from the license features and decides whether
 * the entry is listed.
 */
package se.telsatia.breeze.common.realtime.descriptor.model;

import se.telsatia.breeze.backend.measure.applychanges.ApplyChanges;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;

public class PcaStreamQuantificationDescriptor extends PcaQuantificationDescriptor {

    public PcaStreamQuantificationDescriptor(Info factory) {
        super(factory);
    }

    @Override
    protected BasicAnalyse.ModelMethod getModelMethod() {
        return BasicAnalyse.ModelMethod.QuantificationPcaStream;
    }

    public static class Info extends PcaQuantificationDescriptor.Info {
        @Override
        public String getImageIcon() {
            return "pca";
        }

        public AbstractBreezeFunction createFunction() {
            return new PcaStreamQuantificationDescriptor(this);
        }

        public String toString() {
            return "PcaStreamQuantification";
        }

        public String getShortDescription() {
            return "PCA model (stream)";
        }

        public String getDescription() {
            return "Unsupervised pca model descriptor";
        }

        public RegInfo.LicenseFeature getLicenseFeature() {
            return RegInfo.LicenseFeature.Record;
        }

        public AbstractCardInfo.GroupType getGroup() {
            // Record without application features puts the entry under Recorder; any other
            // combination puts it under Model.
            if (RegInfo.isRecordFeature() && !RegInfo.isApplicationFeature()) {
                return AbstractCardInfo.GroupType.Recorder;
            }
            return AbstractCardInfo.GroupType.Model;
        }

        public String getHelp() {
            return "pca-model";
        }

        @Override
        public boolean isVisibleInList() {
            // The entry is listed when the sample average source is DISK_READ; otherwise listing
            // depends only on the development-license check.
            if (BreezeProperties.getInstance().getSampleAverageSource().equals(ApplyChanges.SampleAverageSource.DISK_READ)) {
                return true;
            }
            return RegisterKeyManager.usingTelsatiaDevelopmentLicense("devuser");
        }
    }
}
