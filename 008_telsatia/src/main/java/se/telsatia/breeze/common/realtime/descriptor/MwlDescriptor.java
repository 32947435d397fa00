/*
 * Configures a minimum-wavelength mapping step. The continuum end points, optional feature range,
 * peak count, depth threshold and transformations are hashed into an analyse id, and the matching
 * RtAnalyse is built with a depth factor and a position factor per peak, plus an "Mwl" model setup
 * carrying the same values. Outputs and factors are ordered in depth/position pairs, so even
 * indices are depths, which get thumbnails, and odd indices are positions. The "Show median depth
 * and wavelength" flag decides whether only output 0 is shown or every per-peak output is.
 */
package se.telsatia.breeze.common.realtime.descriptor;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AdditionalFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.model.PlsPredQuantificationDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.AddParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.WorkflowAnalyseParameter;
import se.telsatia.breeze.common.realtime.unmixing.MembersSetting;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.Thumbnail;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailPropertyMwl;
import se.telsatia.map.register.RegInfo;

public class MwlDescriptor extends AbstractDescriptor implements ThumbnailDescriptor.ThumbnailQuantificationDescriptor, AddParameter.AddFunctionWithAliasInterface {
    /**
     * Passed as the version of every RtAnalyse this descriptor creates.
     */
    private final String version = "2";

    private final TextParameter rangeParameter;
    private final NumberParameter numPeaksParameter;
    private final NumberParameter thresholdParameter;
    private final WorkflowAnalyseParameter analyseParameter;
    private final PlsPredQuantificationDescriptor.SmoothParameter smoothParameter;
    private final TransformationParameter transformationParameter;
    private final BooleanParameter resultParameter;
    /**
     * When its text is non-empty it replaces the continuum end points as the source of band names
     * and feature limits (see getVisualizationRange).
     */
    private TextParameter visualizationRangeParameter;

    /**
     * Registry metadata for the descriptor; createFunction gives a new MwlDescriptor bound to this
     * info.
     */
    public static class Info extends AbstractDescriptorInfo {
        @Override
        public AbstractBreezeFunction createFunction() {
            return new MwlDescriptor(this);
        }

        @Override
        public String toString() {
            return "MwlDescriptor";
        }

        @Override
        public String getDescription() {
            return "Minimum wavelength mapping";
        }

        @Override
        public String getShortDescription() {
            return "MWL mapping";
        }

        @Override
        public String getImageIcon() {
            return "minimum";
        }

        @Override
        public RegInfo.LicenseFeature getLicenseFeature() {
            return RegInfo.LicenseFeature.Geo;
        }

        @Override
        public AbstractCardInfo.GroupType getGroup() {
            return AbstractCardInfo.GroupType.Geo;
        }

        @Override
        public String getHelp() {
            return "mwl-mapping";
        }
    }

    public MwlDescriptor(AbstractBreezeFunctionInfo currentInfo) {
        super(currentInfo);

        addParameter(rangeParameter = new TextParameter("range", "Continuum end points", "", "Eg: 460:980 or empty = all"), 3);
        addParameter(visualizationRangeParameter = new TextParameter("visrange", "Feature range (Optional)", "", ""), 3);
        addParameter(numPeaksParameter = new NumberParameter("numpeaks", "Number of peaks", 1.0, ""));
        addParameter(thresholdParameter = new NumberParameter("threshold", "Depth threshold", 0.0, ""));
        addParameter(transformationParameter = new TransformationParameter(true));
        // Hidden from the user; it is only handed to MembersSetting.createAnalyse together with
        // the analyse id.
        addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()), 2);
        analyseParameter.setVisible(false);
        addParameter(smoothParameter = new PlsPredQuantificationDescriptor.SmoothParameter());
        addParameter(resultParameter = new AddParameter(this, "Show median depth and wavelength", true, null));

        // The lambda reads the summary flag on each check, so the peak count is editable only
        // while that flag is off.
        numPeaksParameter.setEditable(() -> !resultParameter.getValueBool());

        // Gives ten fixed outputs: index 2k is the depth of peak k+1 and index 2k+1 is its
        // position, matching the order in which getOrCreateAnalyse adds factors.
        for (int a = 1; a <= 5; a++)
            addOutput("feature" + a + "Depth", "feature" + a + "Position");
    }

    @Override
    public AddParameter.AddNodeList getAddNodes() {
        AddParameter.AddNodeList list = new AddParameter.AddNodeList();
        // Offers one add node per property factor after the first, each holding a clone of this
        // descriptor pointed at factor index a; with two peaks, which give four factors, indices
        // 1, 2 and 3 are offered.
        for (int a = 1; a < getAnalyse().getPropertyFactors().size(); a++) {
            DescriptorTreeNode addNode = new DescriptorTreeNode();
            addNode.setFunction(this.clone());
            addNode.setIndex(a);
            list.add(new AddParameter.AddNode(addNode, getNode()));
        }
        return list;
    }

    @Override
    public boolean support(AbstractBreezeFunction other) {
        return other instanceof MwlDescriptor;
    }

    @Override
    public boolean showOutputs() {
        return false;
    }

    @Override
    public boolean isVisible(int sourceIndex) {
        // With the summary flag on, only output 0 is visible; with it off, every output is.
        return sourceIndex == 0 || !resultParameter.getValueBool();
    }

    @Override
    public RtAnalyse getAnalyse() {
        return getOrCreateAnalyse(getNode());
    }

    @Override
    public List<ModelProperties.TransformationProperties> getTransformations() {
        return transformationParameter.getTransformations();
    }

    private int getParameterHashCode(String studyId, FunctionTreeNodeWithId rootNode) {
        // Sums the hashes of the study id, the node uid and the five parameters that shape the
        // analyse; smoothing and the summary flag are left out, so changing them keeps the same
        // analyse id.
        return StringHelper.hashCode(studyId) + StringHelper.hashCode(getNodeOrParent(rootNode).getUid()) + FunctionParameter.hashCode(rangeParameter, visualizationRangeParameter, numPeaksParameter,
                thresholdParameter, transformationParameter);
    }

    public RtAnalyse getOrCreateAnalyse(FunctionTreeNodeWithId rootNode) {
        String analyseId = getStudyId();
        // The id is "Mwl_" plus the parameter hash, so a change to the study, node, ranges, peak
        // count, threshold or transformations gives a different id; the lambda builds the analyse
        // for the id it is given.
        return MembersSetting.createAnalyse(rootNode, "Mwl_" + getParameterHashCode(analyseId, rootNode), analyseParameter,
                newAnalyseId -> {
                    List<float[]> visualizationRange = getVisualizationRange();
                    BandNames bandNames = getBandNames(rootNode, visualizationRange);
                    RtAnalyse analyse = new RtAnalyse(newAnalyseId, "MWL - " + getStudyName() + " ("+bandNames.getFormatedRange()+")", BasicAnalyse.ModelMethod.QuantificationMwl, analyseId, version);
                    // Factors are appended in pairs: numpeaks 2 gives [Feature 1 depth, Feature 1
                    // position, Feature 2 depth, Feature 2 position], and getFactor, hasThumbnail
                    // and getAdditionalFactors rely on this even/odd layout.
                    for (int a = 0; a < numPeaksParameter.getValueInt(); a++) {
                        // The depth factor carries the band names, the feature range and the
                        // threshold for its thumbnail, and it is linked to the position factor
                        // added just after it.
                        PropertyFactorMwl factor = new PropertyFactorMwl("Feature " + (a + 1) + " depth", "MwlFeature" + a, bandNames, visualizationRange, thresholdParameter.getValueFloat());
                        factor.setMax(0.5f);
                        factor.setDynamicMinMax(true);
                        analyse.getPropertyFactors().add(factor);
                        PropertyFactor bandFactor = new PropertyFactor("Feature " + (a + 1) + " position", "MwlBand" + a, "");
                        analyse.getPropertyFactors().add(bandFactor);
                        factor.setBandFactor(bandFactor);
                    }
                    analyse.setObjectMethod(this);
                    RtModelParameters modelParameters = new RtModelParameters();
                    // Built with isRt false, so the model stored on the analyse holds the same
                    // range, peak and threshold values that fed the id hash.
                    modelParameters.addModel(createRtModel(false));
                    analyse.setModelParameters(modelParameters);

                    return analyse;
                });
    }

    public BandNames getVisualizationBandNames() {
        return getBandNames(getNode(), getVisualizationRange());
    }

    private List<float[]> getVisualizationRange() {
        // A non-empty feature range takes precedence; otherwise the continuum end points define
        // the band range.
        return visualizationRangeParameter.getText().length() > 0 ? MembersSetting.getRange(this, visualizationRangeParameter, false) : MembersSetting.getRange(this, rangeParameter, false);
    }

    public boolean hasRangeLimits() {
        return StringUtils.isNotEmpty(rangeParameter.getText());
    }

    /**
     * Uses the measurement bands when the range is empty or its first start is -1, and the
     * measurement bands within min..max otherwise; without a measurement it steps in whole units,
     * so 460:462 gives "460.0", "461.0", "462.0", and an empty range gives an empty list.
     */
    private BandNames getBandNames(FunctionTreeNode rootNode, List<float[]> visualizationRange) {
        BandNames measurementBandNames = getMeasurementBandNames();
        BandNames bandNames = new BandNames();

        // If no range, use the full measurement range if available
        if (visualizationRange.isEmpty()) {
            if (measurementBandNames != null) return measurementBandNames;
        } else {
            float[] range = visualizationRange.get(0);
            if (range[0] == -1) {
                if (measurementBandNames != null) {
                    return measurementBandNames;
                }
            } else {
                float min = range[0];
                // Only the outer bounds are used, so any gaps between regions are included:
                // 460:500 and 700:900 give 460..900.
                float max = visualizationRange.get(visualizationRange.size() - 1)[1];

                if (measurementBandNames != null) {
                    return measurementBandNames.getWithin(min, max);
                }
                for (float value = min; value <= max; value++) {
                    bandNames.add(String.valueOf(value));
                }
            }
        }
        return bandNames;
    }

    private BandNames getMeasurementBandNames() {
        // Returns null when there is no workflow or no measurement with data, which makes
        // getBandNames fall back to the range.
        Workflow workflow = getWorkflow();
        if (workflow != null) {
            Measurement measurementWithData = workflow.getFirstMeasurementWithData();
            if (measurementWithData != null) {
                return measurementWithData.getBandNames();
            }
        }
        return null;
    }

    /**
     * isRt is passed through to range parsing; the feature range is parsed with the extra bounds 0
     * and Integer.MAX_VALUE, while the continuum range is not.
     */
    public RtModelParameters.RtModel createRtModel(boolean isRt) {
        RtModelParameters.RtModel model = new RtModelParameters.RtModel("Mwl");
        RtModelParameters.RtModuleSetupList modules = model.getModules();
        RtModelParameters.RtModuleSetup base = new RtModelParameters.RtModuleSetup("Base");
        addRegions(base, "", MembersSetting.getRange(this, rangeParameter, isRt));
        addRegions(base, "vis", MembersSetting.getRange(this, visualizationRangeParameter, isRt, 0f, (float) Integer.MAX_VALUE));
        base.add(new RtModelParameters.RtParameterScalar("numpeaks", numPeaksParameter.getValueInt()));
        base.add(new RtModelParameters.RtParameterScalar("threshold", thresholdParameter.getValueFloat()));
        modules.add(base);
        return model;
    }

    /**
     * Writes the region count, then a min and max for each region; two regions with the prefix
     * "vis" give visregions=2, vismin, vismax, vismin2 and vismax2.
     */
    private void addRegions(RtModelParameters.RtModuleSetup base, String prefixOptional, List<float[]> range) {
        base.add(new RtModelParameters.RtParameterScalar(prefixOptional + "regions", range.size()));
        for (int a = 0; a < range.size(); a++) {
            float[] r = range.get(a);
            // The first region has no suffix, and later regions are numbered from 2.
            Object num = a > 0 ? a + 1 : "";
            base.add(new RtModelParameters.RtParameterScalar(prefixOptional + "min" + num, r[0]));
            base.add(new RtModelParameters.RtParameterScalar(prefixOptional + "max" + num, r[1]));

        }
    }

    @Override
    public int getSmooth() {
        return smoothParameter.getSmooth();
    }

    @Override
    public ThumbnailDescriptor.ThumbType getThumbType(int sourceIndex) {
        return ThumbnailDescriptor.ThumbType.ThumbQuantification;
    }

    @Override
    public boolean hasThumbnail(int sourceIndex) {
        // Even indices are the depth outputs, so only they have thumbnails.
        return sourceIndex % 2 == 0;
    }

    @Override
    public ResultType getResultType(int index) {
        // The same result type applies to every index, chosen only by the summary flag.
        return resultParameter.getValueBool() ? ResultType.ModelStatistics : ResultType.None;
    }

    @Override
    public Factor getFactor(int index) {
        // The index maps directly onto the property factor list, so even indices return depth
        // factors and odd indices return position factors.
        return getAnalyse().getPropertyFactors().get(index);
    }

    @Override
    public List<AdditionalFactor> getAdditionalFactors() {
        // Expanded factors are returned only in per-peak mode; with the flag on, with no analyse
        // or with fewer than two factors, the result is null.
        if (!resultParameter.getValueBool()) {
            RtAnalyse analyse = getAnalyse();
            if (analyse != null) {
                PropertyList propertyFactors = analyse.getPropertyFactors();
                if (propertyFactors.size() > 1) {
                    List<AdditionalFactor> expanded = new ArrayList<>();
                    // Starting at 2 skips the first peak's depth, and stepping by 2 skips the
                    // positions; with three peaks this gives factors 2 and 4, and with one peak an
                    // empty list.
                    for (int a = 2; a < propertyFactors.size(); a += 2) {
                        AdditionalFactor additionalFactor = new AdditionalFactor(propertyFactors.get(a));
                        additionalFactor.setVisibleInTree(false);
                        expanded.add(additionalFactor);
                    }
                    return expanded;
                }
            }
        }
        return null;
    }

    @Override
    public String getNodeString(FunctionTreeNode rootNode, int index, FunctionTreeNode.TextType type) {
        // Table text comes from the formatted output name; thumbnail text keeps only the first two
        // space-separated words, which requires the label to contain at least two. Other text
        // types give "MWL".
        if (type.isTable()) {
            String formatLabel = StringHelper.formatLabel(getOutputName(index));
            if (type.equals(FunctionTreeNode.TextType.TableThumbnail)) {
                String[] split = formatLabel.split(" ");
                return format(rootNode, split[0] + " " + split[1]);
            } else {
                return format(rootNode, formatLabel);
            }

        } else {
            return "MWL";
        }
    }

    /**
     * Depth factor that holds what a thumbnail needs to locate the feature: band names, range,
     * threshold and the linked position factor.
     */
    public static class PropertyFactorMwl extends PropertyFactor {
        private final BandNames bandNames;
        private PropertyFactor bandFactor;
        private final List<float[]> range;
        private final float threshold;

        public PropertyFactorMwl(String name, String uid, BandNames bandNames, List<float[]> range, float threshold) {
            super(name, uid, "");
            this.bandNames = bandNames;
            this.range = range;
            this.threshold = threshold;
        }

        public void setBandFactor(PropertyFactor bandFactor) {
            this.bandFactor = bandFactor;
        }

        public PropertyFactor getBandFactor() {
            return bandFactor;
        }

        @Override
        public Thumbnail createThumbnail(Measurement measurement, Sample sample, AbstractBreezeFunction function, BasicAnalyse method, boolean topLeft, boolean topRight) {
            // The function must implement ThumbnailQuantificationDescriptor or the cast throws
            // ClassCastException; its smoothing value is passed to the thumbnail.
            return new ThumbnailPropertyMwl(measurement, sample, method, this, ((ThumbnailDescriptor.ThumbnailQuantificationDescriptor) function).getSmooth(), topLeft, topRight);
        }

        public BandNames getBandNames() {
            return bandNames;
        }

        public List<float[]> getRange() {
            return range;
        }

        public float getThreshold() {
            return threshold;
        }
    }
}
