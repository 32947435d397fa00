/*
 * Sets up minimum wavelength mapping. Two ranges (continuum end points and an optional feature
 * range), a peak count and a depth threshold become an RtAnalyse with a depth factor and a
 * position factor per peak, plus an "Mwl" model whose "Base" module carries the regions and
 * scalars. getOrCreateAnalyse builds that factor list, which alternates depth, position, depth,
 * position. getAnalyse, getFactor, getAddNodes and getAdditionalFactors all read from it. The
 * "Show median depth and wavelength" flag chooses between two views: one visible output with model
 * statistics, or every output visible with extra depth factors exposed and the peak count
 * editable.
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
     * Version string stored in every RtAnalyse built by this descriptor, next to the study id.
     */
    private final String version = "2";
    private final TextParameter rangeParameter;
    private final NumberParameter numPeaksParameter;
    private final NumberParameter thresholdParameter;
    private final WorkflowAnalyseParameter analyseParameter;
    private final PlsPredQuantificationDescriptor.SmoothParameter smoothParameter;
    private final TransformationParameter transformationParameter;
    private final BooleanParameter resultParameter;
    private TextParameter visualizationRangeParameter;

    //region Info

    public static class Info extends AbstractDescriptorInfo {
        @Override
        public String getImageIcon() {
            return "minimum";
        }

        @Override
        public AbstractBreezeFunction createFunction() {
            return new MwlDescriptor(this);
        }

        @Override
        public String toString() {
            return "MwlDescriptor";
        }

        @Override
        public String getShortDescription() {
            return "MWL mapping";
        }

        @Override
        public String getDescription() {
            return "Minimum wavelength mapping";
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
    //endregion

    public MwlDescriptor(AbstractBreezeFunctionInfo info) {
        super(info);

        addParameter(rangeParameter = new TextParameter("range", "Continuum end points", "", "Eg: 460:980 or empty = all"), 3);
        // When its text is non-empty, this range replaces the continuum range for band naming in
        // getVisualizationRange. The model always receives it separately under the "vis" prefix.
        addParameter(visualizationRangeParameter = new TextParameter("visrange", "Feature range (Optional)", "", ""), 3);
        addParameter(numPeaksParameter = new NumberParameter("numpeaks", "Number of peaks", 1.0, ""));
        addParameter(thresholdParameter = new NumberParameter("threshold", "Depth threshold", 0.0, ""));
        addParameter(transformationParameter = new TransformationParameter(true));
        addParameter(analyseParameter = new WorkflowAnalyseParameter("analyse", BreezeMasterCache.getRtAnalyseListOrNull()), 2);
        analyseParameter.setVisible(false);
        addParameter(smoothParameter = new PlsPredQuantificationDescriptor.SmoothParameter());

        addParameter(resultParameter = new AddParameter(this, "Show median depth and wavelength", true, null));
        // The peak count is editable only while the median view is off. With the view on, numpeaks
        // still feeds the model and the id hash.
        numPeaksParameter.setEditable(() -> !resultParameter.getValueBool());

        // Ten outputs are declared for five features, in the same interleaved order as the
        // property factors, so output 2k is a depth and 2k+1 a position.
        for (int i = 1; i <= 5; i++) {
            addOutput("feature" + i + "Depth");
            addOutput("feature" + i + "Position");
        }
    }

    /**
     * Offers one extra tree node for each property factor after the first, each holding a clone of
     * this descriptor and that factor's index, under this descriptor's node. With numpeaks 2 there
     * are four factors, so nodes for indices 1, 2 and 3 are offered.
     */
    @Override
    public AddParameter.AddNodeList getAddNodes() {
        AddParameter.AddNodeList result = new AddParameter.AddNodeList();

        for (int i = 1; i < getAnalyse().getPropertyFactors().size(); i++) {
            DescriptorTreeNode node = new DescriptorTreeNode();
            node.setFunction(this.clone());
            node.setIndex(i);
            result.add(new AddParameter.AddNode(node, getNode()));
        }
        return result;
    }

    @Override
    public boolean support(AbstractBreezeFunction function) {
        return function instanceof MwlDescriptor;
    }

    @Override
    public boolean showOutputs() {
        return false;
    }

    /**
     * Output 0, the first feature depth, is always shown; the other outputs appear only while the
     * median view is off.
     */
    @Override
    public boolean isVisible(int index) {
            return index == 0 || !resultParameter.getValueBool();
    }

    public RtAnalyse getAnalyse() {
        return getOrCreateAnalyse(getNode());
    }

    public List<ModelProperties.TransformationProperties> getTransformations() {
        return transformationParameter.getTransformations();
    }

    /**
     * Adds the hashes of the study id, the uid returned by getNodeOrParent and the range, feature
     * range, peak, threshold and transformation parameters. Changing any of these gives a
     * different analyse id; smoothing and the median flag do not affect it.
     */
    private int getParameterHashCode(String studyId, FunctionTreeNodeWithId node) {
        return StringHelper.hashCode(studyId) +
                StringHelper.hashCode(getNodeOrParent(node).getUid()) +
                FunctionParameter.hashCode(rangeParameter, visualizationRangeParameter, numPeaksParameter, thresholdParameter, transformationParameter);
    }

    /**
     * Hands MembersSetting.createAnalyse an id of "Mwl_" plus the parameter hash, and a factory
     * that builds the analysis for that id from the parameter values current at build time.
     */
    public RtAnalyse getOrCreateAnalyse(FunctionTreeNodeWithId node) {
        String studyId = getStudyId();
        return MembersSetting.createAnalyse(node, "Mwl_" + getParameterHashCode(studyId, node), analyseParameter, (analyseId) -> {

                // Band names come from the feature range if set, otherwise from the continuum
                // range; their formatted span goes into the analysis title.
                List<float[]> visualizationRange = getVisualizationRange();

                BandNames visBandNames = getBandNames(node, visualizationRange);

                BasicAnalyse.ModelMethod method = BasicAnalyse.ModelMethod.QuantificationMwl;
                RtAnalyse rtAnalyse = new RtAnalyse(analyseId, "MWL - " + getStudyName() + " (" + visBandNames.getFormatedRange() + ")", method, studyId, version);

                // Each peak adds two factors, depth then position, so peak i sits at indices 2i
                // and 2i+1; numpeaks 3 gives six factors. The depth factor is linked to its
                // position factor and carries the band names, range and threshold that its
                // thumbnail reads.
                for (int i = 0; i < numPeaksParameter.getValueInt(); i++) {
                    PropertyFactorMwl propertyFactorMwl = new PropertyFactorMwl("Feature " + (i + 1) + " depth", "MwlFeature" + i, visBandNames, visualizationRange, thresholdParameter.getValueFloat());
                    propertyFactorMwl.setMax(0.5f);
                    propertyFactorMwl.setDynamicMinMax(true);
                    rtAnalyse.getPropertyFactors().add(propertyFactorMwl);

                    PropertyFactor bandFactor = new PropertyFactor("Feature " + (i + 1) + " position", "MwlBand" + i, "");
                    rtAnalyse.getPropertyFactors().add(bandFactor);
                    propertyFactorMwl.setBandFactor(bandFactor);
                }

                rtAnalyse.setObjectMethod(this);

                RtModelParameters modelParameters = new RtModelParameters();
                RtModelParameters.RtModel model = createRtModel(false);
                modelParameters.addModel(model);
                rtAnalyse.setModelParameters(modelParameters);

            return rtAnalyse;
        });
    }


    public BandNames getVisualizationBandNames() {
        return getBandNames(getNode(), getVisualizationRange());
    }

    /**
     * Both texts are parsed with inSelection false; the feature range wins only when its text is
     * non-empty.
     */
    private List<float[]> getVisualizationRange() {
        if (visualizationRangeParameter.getText().length() > 0)
            return MembersSetting.getRange(this, visualizationRangeParameter, false);
        return MembersSetting.getRange(this, rangeParameter, false);
    }


    public boolean hasRangeLimits() {
        return StringUtils.isNotEmpty(rangeParameter.getText());
    }

    /**
     * With no ranges, or a first range starting at -1, all measurement band names are returned.
     * Otherwise the span runs from the first range's start to the last range's end, so gaps
     * between ranges are included: 400:500 and 700:800 span 400 to 800. Measurement names are then
     * trimmed with getWithin. Without a measurement, an empty list is returned in the first two
     * cases.
     */
    private BandNames getBandNames(FunctionTreeNode node, List<float[]> rangeList) {
        BandNames selectedBandNames = getMeasurementBandNames();
        BandNames result = new BandNames();

        if (rangeList.isEmpty()) {
            if (selectedBandNames != null)
                return selectedBandNames;
        } else {
            float[] firstRange = rangeList.get(0);
            if (firstRange[0] == -1) {
                if (selectedBandNames != null)
                    return selectedBandNames;
            } else {
                float[] lastRange = rangeList.get(rangeList.size() - 1);

                float minBand = firstRange[0];
                float maxBand = lastRange[1];

                if (selectedBandNames != null)
                    return selectedBandNames.getWithin(minBand, maxBand);

                else
                    for (float i = minBand; i <= maxBand; i++) {
                        // With no measurement, names are synthesised in steps of 1 from a float
                        // counter: 460 to 462 gives "460.0", "461.0", "462.0".
                        result.add(String.valueOf(i));
                    }
            }
        }

        return result;
    }

    /**
     * Reads the band names of the workflow's first measurement with data. Returns null when there
     * is no workflow or no such measurement, which getBandNames treats as having no reference
     * names.
     */
    private BandNames getMeasurementBandNames() {
        Workflow workflow = getWorkflow();
        if (workflow != null) {
            Measurement measurement = workflow.getFirstMeasurementWithData();
            if (measurement != null)
                return measurement.getBandNames();
        }
        return null;
    }



    /**
     * Builds one "Base" module holding the continuum regions without a prefix, the feature regions
     * with the prefix "vis", then numpeaks and threshold. Here the feature range is read directly
     * and does not fall back to the continuum range when empty.
     */
    public RtModelParameters.RtModel createRtModel(boolean inSelection) {
        RtModelParameters.RtModel model = new RtModelParameters.RtModel("Mwl");
        RtModelParameters.RtModuleSetupList modules = model.getModules();

        RtModelParameters.RtModuleSetup baseSetup = new RtModelParameters.RtModuleSetup("Base");
        List<float[]> rangeList = MembersSetting.getRange(this, rangeParameter, inSelection);
        addRegions(baseSetup, "", rangeList);

        List<float[]> visualizationRangeList = MembersSetting.getRange(this, visualizationRangeParameter, inSelection, 0, Integer.MAX_VALUE);
        addRegions(baseSetup, "vis", visualizationRangeList);

        baseSetup.add(new RtModelParameters.RtParameterScalar("numpeaks", numPeaksParameter.getValueInt()));
        baseSetup.add(new RtModelParameters.RtParameterScalar("threshold", thresholdParameter.getValueFloat()));
        modules.add(baseSetup);

        return model;
    }

    /**
     * Writes the region count, then one min/max pair per range. The first pair has no suffix and
     * later pairs are numbered from 2: prefix "vis" with two ranges gives visregions=2, vismin,
     * vismax, vismin2, vismax2. Each float[] must hold at least two values.
     */
    private void addRegions(RtModelParameters.RtModuleSetup baseSetup, String prefix, List<float[]> range) {
        baseSetup.add(new RtModelParameters.RtParameterScalar(prefix + "regions", range.size()));
        for (int i = 0; i < range.size(); i++) {
            float[] regions = range.get(i);
            Object numberPostfix = i > 0 ? i + 1 : "";
            baseSetup.add(new RtModelParameters.RtParameterScalar(prefix + "min" + numberPostfix, regions[0]));
            baseSetup.add(new RtModelParameters.RtParameterScalar(prefix + "max" + numberPostfix, regions[1]));
        }
    }

    /**
     * The index goes straight into the interleaved factor list, so it must be below twice the peak
     * count.
     */
    @Override
    public Factor getFactor(int index) {
        return getAnalyse().getPropertyFactors().get(index);
    }

    /**
     * The index is ignored: every output reports model statistics while the median view is on, and
     * nothing otherwise.
     */
    public AbstractBreezeFunction.ResultType getResultType(int index) {
        return resultParameter.getValueBool() ? AbstractBreezeFunction.ResultType.ModelStatistics : AbstractBreezeFunction.ResultType.None;
    }

    public boolean hasResult(int index) {
        return getResultType(index).show();
    }


    /**
     * Only even indices, the depth outputs, have thumbnails; these match the PropertyFactorMwl
     * factors that create them.
     */
    public boolean hasThumbnail(int index) {
        return index % 2 == 0;
    }

    /**
     * Table texts use the formatted output name. The thumbnail table keeps only the first two
     * space-separated words, so that label must contain at least two words. Every other text type
     * gives "MWL".
     */
    public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
            if (type.isTable()) {
                String name = StringHelper.formatLabel(getOutputName(index));
                if (type.equals(FunctionTreeNode.TextType.TableThumbnail)) {
                    String[] split = name.split(" ");
                    return format(node, split[0] + " " + split[1]);
                }
                return format(node, name);
            } else {
                return "MWL";
            }
    }

    @Override
    public ThumbnailDescriptor.ThumbType getThumbType(int index) {
        return ThumbnailDescriptor.ThumbType.ThumbQuantification;
    }

    @Override
    public int getSmooth() {
        return smoothParameter.getSmooth();
    }

    /**
     * Works only in the per-feature view. Returns the depth factors of peak 2 onward (indices 2,
     * 4, ...), each hidden in the tree; numpeaks 3 yields the factors at 2 and 4. Returns null
     * when the median view is on, when no analysis exists or when the list has at most one factor.
     */
    @Override
    public List<AdditionalFactor> getAdditionalFactors() {
        if (!resultParameter.getValueBool()) {
            RtAnalyse analyse = getAnalyse();
            if (analyse != null) {
                PropertyList propertyFactors = analyse.getPropertyFactors();
                if (propertyFactors.size() > 1) {
                    List<AdditionalFactor> result = new ArrayList<>();
                    for (int i = 2; i < propertyFactors.size(); i+=2) {
                        AdditionalFactor additionalFactor = new AdditionalFactor(propertyFactors.get(i));
                        additionalFactor.setVisibleInTree(false);
                        result.add(additionalFactor);
                    }
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Depth factor holding what its thumbnail needs: band names, range list and threshold fixed at
     * construction, plus the paired position factor, which is set afterwards.
     */
    public static class PropertyFactorMwl extends PropertyFactor {

        private final BandNames bandNames;
        private PropertyFactor bandFactor;
        private final List<float[]> range;
        private final float threshold;

        /**
         * Constructor
         *
         * @param label      Label used in GUI
         * @param key        Key used for work/cache
         */
        public PropertyFactorMwl(String label, String key, BandNames bandNames, List<float[]> range, float threshold) {
            super(label, key, "");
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
        public Thumbnail createThumbnail(Measurement measurement, Sample sample, AbstractBreezeFunction descriptor, BasicAnalyse analyse, boolean thumbnailZoom, boolean unmixing) {
            // The cast requires the descriptor to implement ThumbnailQuantificationDescriptor, as
            // MwlDescriptor does; it supplies the smoothing value.
            return new ThumbnailPropertyMwl(measurement, sample, analyse, this, ((ThumbnailDescriptor.ThumbnailQuantificationDescriptor) descriptor).getSmooth(), thumbnailZoom, unmixing);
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
