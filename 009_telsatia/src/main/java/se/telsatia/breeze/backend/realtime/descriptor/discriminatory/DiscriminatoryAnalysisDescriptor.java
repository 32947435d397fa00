/*
 * Exposes the discriminatory analysis as a descriptor function with one "result" output. Each
 * value is shown together with its Type label. The thumbnail is read from a
 * DiscriminatoryAnalysis.png file in the measurement's folder. Info creates the descriptor and
 * lists it only when the frame's feature flag is on.
 */
package se.telsatia.breeze.backend.realtime.descriptor.discriminatory;

import java.io.File;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.BreezeFrame;

public class DiscriminatoryAnalysisDescriptor extends AbstractDescriptor implements ThumbnailDescriptor.ThumbnailFileDescriptor {
    /**
     * Factory and metadata for the descriptor; it supplies no icon and no help text.
     */
    public static class Info extends AbstractDescriptorInfo {
		@Override
		public AbstractBreezeFunction createFunction() {
			return new DiscriminatoryAnalysisDescriptor(this);
		}
        @Override
        public String toString() {
            return "DiscriminatoryAnalysis";
        }
		@Override
		public String getDescription() {
			return "Discriminatory Analysis";
		}
		
		@Override
		public boolean isVisibleInList() {
        	// The descriptor is offered in lists only while BreezeFrame reports the discriminatory
        	// analysis feature as enabled.
        	return BreezeFrame.isDiscriminatoryAnalysisFeature();
        }
		
        @Override
        public String getImageIcon() {
        	return null;
        }
        
        @Override
        public String getHelp() {
            return null;
        }
    }

    /**
     * Used here only for calculateType when formatting values, so resultImage is never set on this
     * instance.
     */
    private final DiscriminatoryAnalysis analysis = new DiscriminatoryAnalysis();
	
    
    public DiscriminatoryAnalysisDescriptor(AbstractBreezeFunctionInfo info) {
        super(info);
        addOutput("result");
    }

    @Override
    public String getStringValue(float val, int sample, int res) {
    	// Appends the Type for the value, e.g. 3.66 gives "... (Disconnected)" because it is at
    	// least 3.2.
    	return super.getStringValue(val, sample, res) + " (" + analysis.calculateType(val) + ")";
    }
    
    @Override
    public String getNodeString(FunctionTreeNode node, int res, FunctionTreeNode.TextType type) {
    	// Every node is labelled "Type", whatever the node or result index.
    	return "Type";
    }
    
    @Override
    public boolean hasThumbnail(int res) {
        // Only result index 0 has a thumbnail, and it is read from a file rather than drawn.
        return res == 0;
    }

    @Override
    public ThumbnailDescriptor.ThumbType getThumbType(int res) {
        return ThumbnailDescriptor.ThumbType.ThumbFile;
    }

    @Override
    public AbstractBreezeFunction.ResultType getResultType(int res) {
    	return AbstractBreezeFunction.ResultType.ModelStatistics;
    }

    @Override
    public File getFile(Measurement sample) {
        return getThumbnailFile(sample);
    }

    /**
     * The path is fixed per measurement folder, so every call for the same measurement resolves to
     * the same file.
     */
    public static File getThumbnailFile(Measurement sample) {
    	return new File(sample.getFolder(), "DiscriminatoryAnalysis.png");
    }

}
