/*
 * Configures a spectral unmixing function and turns its choices into analysis descriptors and
 * module parameters. The constructor registers the type, method, scatter-correction and expression
 * parameters on the function. Those parameters, plus the inherited library-group parameter, feed
 * the hash that `getParameterHashCode` returns. `createAnalyse` reads the type choice to pick its
 * output shape. For quantification it builds one 0–1 property per end member, one per
 * scatter-correction term, then R2 and Expression. For classification it builds a single category
 * with one class per end member. `addParameters` sends the same choices to the realtime module as
 * scalars and a string.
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

public class ConstrainedSpectralUnmixerSetting extends MembersSetting {

    private final String version = "1";

    private final ConstrainedSpectralUnmixerSegmentation.UnxmixingExpressionParameter expressionParameter;

    public ConstrainedSpectralUnmixerSegmentation.UnxmixingExpressionParameter getExpressionParameter() {
        return expressionParameter;
    }

    public ConstrainedSpectralUnmixerSetting(AbstractBreezeFunction function, boolean isUnmixer) {
        super(function);

        // The parameter fields are final, so they are assigned inline here, inside the calls that
        // register them on the function.
        function.addParameter(typeParameter = new TypeParameter(), 5);
        function.addParameter(methodParameter = new MethodParameter(), 5);
        function.addParameter(scatterCorrectionParameter = new ScatterCorrectionParameter(), 5);
        function.addParameter(expressionParameter = new ConstrainedSpectralUnmixerSegmentation.UnxmixingExpressionParameter(true), 5);

        // The type selector is shown only when the function acts as an unmixer. The library-group
        // parameter gets the classification check as a method reference rather than a fixed
        // boolean.
        typeParameter.setVisible(isUnmixer);
        spectralLibraryGroupParameter.setVisible(typeParameter::isClassification);

    }

    private final ScatterCorrectionParameter scatterCorrectionParameter;

    public int getScatterCorrection() {
        return scatterCorrectionParameter.getIndex();
    }

    private final MethodParameter methodParameter;

    public int getMethod() {
        return methodParameter.getIndex();
    }

    @Override
    protected int getParameterHashCode(FunctionTreeNode ft) {
        // Adds a combined hash of all five unmixing parameters to the inherited one, so changing
        // any of them yields a different code.
        int code = super.getParameterHashCode(ft);
        code += FunctionParameter.hashCode(
                scatterCorrectionParameter,
                methodParameter,
                typeParameter,
                expressionParameter,
                spectralLibraryGroupParameter
        );
        return code;
    }

    @Override
    protected RtAnalyse createAnalyse(FunctionTreeNodeWithId ft, String analyse) {
        RtAnalyse analyse1;
        analyse1 = new RtAnalyse(analyse, "Unmixing", BasicAnalyse.ModelMethod.QuantificationUnmixing, function.getStudyId(), version);
        var workflow = Workflow.getWorkflow(ft);
        List<Reference> members = getEndMembers(workflow, false);
        // Quantification output order is: end members, then scatter terms, then R2, then
        // Expression. Example: 3 end members with correction index 2 give 3 + 2 + 2 = 7 factors.
        if (isQuantification()) {
            for (Reference reference : members) {
                String name = reference.getName();
                PropertyFactor factor = new PropertyFactor(name, name, "");
                factor.setMax(1f);
                analyse1.getPropertyFactors().add(factor);
            }
            int method = getScatterCorrection();
            String[] names = new String[]{
                    "Baseline",
                    "Slope",
                    "Parabola",
            };
            // The correction index counts how many leading terms apply, so index 0 adds none and
            // index 3 adds all three. This relies on the index matching the four options declared
            // in `ScatterCorrectionParameter`.
            for (int a = 1; a <= method; ++a) {
                String name = names[a - 1];
                PropertyFactor factor = new PropertyFactor(name, name, "");
                factor.setMax(1f);
                analyse1.getPropertyFactors().add(factor);
            }
            PropertyFactor factor = new PropertyFactor("R2", "R2", "");
            factor.setMax(1f);
            analyse1.getPropertyFactors().add(factor);
            factor = new PropertyFactor("Expression", "Expression", "");
            factor.setMax(1f);
            analyse1.getPropertyFactors().add(factor);
        } else {
            // Classification colours are synchronised both ways. A reference with a custom colour
            // passes it to its class; otherwise the colour the class was given is written back
            // onto the reference.
            CategoryFactor factor = analyse1.getCategoryFactors().add(CategoryFactor.withNoClass("Classification", ft.getIdDerivedHash()));
            for (Reference reference : members) {
                CatClass cc = factor.addClass(reference.getName());
                if (reference.isCustomColor()) {
                    cc.setColor(reference.getColor());
                } else {
                    reference.setColor(cc.getColor(), false);
                }
            }
        }
        return analyse1;
    }

    @Override
    protected String getName() {
        return "Unmixing";
    }

    @Override
    protected void addParameters(RtModelParameters.RtModuleSetup setup) {
        setup.add(new RtModelParameters.RtParameterScalar("correction", getScatterCorrection()));
        // Type is sent as 0.0 for quantification and 1.0 for classification, the same values as
        // the `TypeParameter` options.
        setup.add(new RtModelParameters.RtParameterScalar("type", isQuantification() ? 0.0 : 1.0));
        setup.add(new RtModelParameters.RtParameterScalar("method", getMethod()));
        setup.add(new RtModelParameters.RtParameterString("expression", getExpressionParameter().getExpression()));
    }

    /**
     * Option index 0 means quantification and index 1 means classification; the default is "0".
     */
    public class TypeParameter extends OptionParameter {
        public TypeParameter() {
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

    private final TypeParameter typeParameter;

    public boolean isQuantification() {
        return typeParameter.isQuantification();
    }

    public interface ContrainedUnmixingInterface {
        public ConstrainedSpectralUnmixerSetting getSetting();
    }

    private class MethodParameter extends OptionParameter {
        public MethodParameter() {
            super("method", "Method", "0", "");
            add(new Option("0", "None Negative Least Squares"));
            add(new Option("1", "Sum To One Least Squares"));
        }
    }

    private class ScatterCorrectionParameter extends OptionParameter {
        public ScatterCorrectionParameter() {
            // Defaults to option "1", which applies only the Baseline term.
            super("correction", "Scatter correction", "1", "");
            add(new Option("0", "None"));
            add(new Option("1", "Baseline"));
            add(new Option("2", "Slope"));
            add(new Option("3", "Parabola"));
        }
    }

}
