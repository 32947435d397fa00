/*
 * Builds the settings of an unmixing function: the constructor registers four option and
 * expression parameters on the given function, and the other methods turn their selected indexes
 * into an analysis description and module parameters. The type option decides which result shape
 * createAnalyse builds: numeric property factors for quantification, or one category factor for
 * classification. It also controls whether the inherited spectral library group parameter is
 * visible. getParameterHashCode adds the four parameters to the inherited hash, so changing any of
 * them changes the result.
 */
package se.telsatia.breeze.common.realtime.unmixing;

import java.util.List;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.analyse.RtAnalyse;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNodeWithId;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.realtime.segmentation.ConstrainedSpectralUnmixerSegmentation;
import se.telsatia.breeze.entry.workflow.Workflow;

public class ConstrainedSpectralUnmixerSetting extends MembersSetting
{
    private final String version = "1";
    private final ConstrainedSpectralUnmixerSegmentation.UnxmixingExpressionParameter expressionParameter;
    private final ScatterCorrectionParameter scatterCorrectionParameter;
    private final MethodParameter methodParameter;
    private final TypeParameter typeParameter;

    public ConstrainedSpectralUnmixerSetting(AbstractBreezeFunction function, boolean frontend)
    {
        super(function);

        function.addParameter(typeParameter = new TypeParameter(), 5);
        function.addParameter(methodParameter = new MethodParameter(), 5);
        function.addParameter(scatterCorrectionParameter = new ScatterCorrectionParameter(), 5);
        function.addParameter(expressionParameter = new ConstrainedSpectralUnmixerSegmentation.UnxmixingExpressionParameter(true), 5);

        // The type choice is hidden when the setting is built with frontend set to false.
        typeParameter.setVisible(frontend);
        // The visibility is given the check itself rather than a fixed boolean, so it follows the
        // type index (1 is Classification) as it changes.
        spectralLibraryGroupParameter.setVisible(typeParameter::isClassification);
    }

    public ConstrainedSpectralUnmixerSegmentation.UnxmixingExpressionParameter getExpressionParameter()
    {
        return expressionParameter;
    }

    public int getScatterCorrection()
    {
        // The index follows the option order 0 None, 1 Baseline, 2 Slope, 3 Parabola, so it also
        // counts how many scatter-correction factors createAnalyse adds.
        return scatterCorrectionParameter.getIndex();
    }

    public int getMethod()
    {
        return methodParameter.getIndex();
    }

    @Override
    protected int getParameterHashCode(FunctionTreeNode parentTreeNode)
    {
        // The inherited hash and the hash of this setting's four parameters are summed.
        return super.getParameterHashCode(parentTreeNode) +
                FunctionParameter.hashCode(scatterCorrectionParameter, methodParameter, typeParameter, expressionParameter);
    }

    @Override
    protected RtAnalyse createAnalyse(FunctionTreeNodeWithId parentTreeNode, String name)
    {
        RtAnalyse rtAnalyse = new RtAnalyse(name, "Unmixing",
                BasicAnalyse.ModelMethod.QuantificationUnmixing,
                function.getStudyId(), "1");
        Workflow workflow = Workflow.getWorkflow(parentTreeNode);
        List<Reference> endMembers = getEndMembers(workflow, false);

        //create property or category factors
        if(isQuantification())
        {
            // Each end member becomes one property factor with a maximum of 1, keeping the end
            // members' order.
            for (Reference endMember : endMembers)
            {
                String name1 = endMember.getName();
                PropertyFactor f = new PropertyFactor(name1, name1, "");
                f.setMax(1);
                rtAnalyse.getPropertyFactors().add(f);
            }

            int scatterCorrection = getScatterCorrection();
            final String[] scatterCorrectionList = new String[]{ "Baseline", "Slope", "Parabola"};

            // Correction index i maps to name i-1, so for example 2 adds Baseline and Slope, 3
            // adds all three, and 0 (None) adds none.
            for(int i = 1; i <= scatterCorrection; i++)
            {
                final String scatName = scatterCorrectionList[i - 1];
                PropertyFactor f = new PropertyFactor(scatName, scatName, "");
                f.setMax(1);
                rtAnalyse.getPropertyFactors().add(f);
            }

            // R2 and Expression always follow the end member and correction factors, so factor
            // order is end members, corrections, R2, Expression.
            PropertyFactor f = new PropertyFactor("R2", "R2", "");
            f.setMax(1);
            rtAnalyse.getPropertyFactors().add(f);

            PropertyFactor f2 = new PropertyFactor("Expression", "Expression", "");
            f2.setMax(1);
            rtAnalyse.getPropertyFactors().add(f2);
        }
        else
        {
            // Classification gives a single category factor named Classification that starts with
            // no classes, keyed by the parent node's id-derived hash.
            CategoryFactor catFactor = rtAnalyse.getCategoryFactors().add(
                    CategoryFactor.withNoClass("Classification", parentTreeNode.getIdDerivedHash()));
            for (Reference endMember : endMembers)
            {
                CatClass catClass = catFactor.addClass(endMember.getName());
                // Colors are synced one way or the other: a custom end member color is copied onto
                // its class, otherwise the end member takes the color the new class was given.
                if(endMember.isCustomColor())
                    catClass.setColor(endMember.getColor());
                else
                    endMember.setColor(catClass.getColor(), false);
            }
        }
        return rtAnalyse;
    }

    @Override
    protected String getName()
    {
        return "Unmixing";
    }

    @Override
    protected void addParameters(RtModelParameters.RtModuleSetup setup)
    {
        setup.add(new RtModelParameters.RtParameterScalar("correction", getScatterCorrection()));
        // The type is sent as 0.0 for quantification and 1.0 for classification, matching the
        // TypeParameter option indexes.
        setup.add(new RtModelParameters.RtParameterScalar("type", isQuantification() ? 0.0 : 1.0));
        setup.add(new RtModelParameters.RtParameterScalar("method", getMethod()));
        setup.add(new RtModelParameters.RtParameterString("expression", getExpressionParameter().getExpression()));
    }

    public boolean isQuantification()
    {
        return typeParameter.isQuantification();
    }

    /**
     * The option values 0 to 3 are listed in the same order as the names createAnalyse uses for
     * correction factors 1 to 3.
     */
    private class ScatterCorrectionParameter extends OptionParameter
    {
        public ScatterCorrectionParameter()
        {
            super("correction", "Scatter correction", "1", "");
            add(new Option("0", "None"));
            add(new Option("1", "Baseline"));
            add(new Option("2", "Slope"));
            add(new Option("3", "Parabola"));
        }
    }

    private class MethodParameter extends OptionParameter
    {
        public MethodParameter()
        {
            super("method", "Method", "0", "");
            add(new Option("0", "None Negative Least Squares"));
            add(new Option("1", "Sum To One Least Squares"));
        }
    }

    /**
     * Public so that its checks can be passed as method references, as the constructor does for
     * the spectral library visibility.
     */
    public class TypeParameter extends OptionParameter
    {
        public TypeParameter()
        {
            super("type", "Type", "0", "");
            add(new Option("0", "Quantification"));
            add(new Option("1", "Classification"));
        }
        public boolean isQuantification() {
            return getIndex() == 0;
        }
        public boolean isClassification() {
            return getIndex() == 1;
        }
    }

    /**
     * Implemented by types that can hand out their ConstrainedSpectralUnmixerSetting.
     */
    public interface ContrainedUnmixingInterface
    {
        ConstrainedSpectralUnmixerSetting getSetting();
    }
}
