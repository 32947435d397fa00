/*
 * Abstract base for an analysis entry: it keeps its category and property factors in one
 * FactorHolder and chooses which of them form the model's outcome from the ModelMethod a subclass
 * supplies. ModelMethod ties each method to a ModelType and answers capability questions such as
 * cross-validation, importance, cut-off and runtime through switches over its constants. Equality
 * and hashing go by uid when one exists and fall back to object identity otherwise. Several hooks
 * here return null or None, or do nothing, and subclasses override them.
 */
package se.telsatia.breeze.common.entry.analyse;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.BasicEntry;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.FactorHolder;
import se.telsatia.breeze.common.entry.factor.FactorList;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.category.CategoryList;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.realtime.RtModelParameters;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.AnalyseSample;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.workflow.Workflow;

public abstract class BasicAnalyse implements BasicEntry {

    /**
     * Holds both kinds of factor, and every getter below reads this one holder; getFactorHolder
     * returns this same instance, not a copy.
     */
    protected final FactorHolder factorHolder = new FactorHolder();

    @Getter
    @Setter
    private Object objectMethod;

    @Override
    public abstract String getUid();

    @Override
    public abstract String getName();

    public abstract ModelMethod getModelMethod();

    public PropertyList getPropertyFactors() {
        return factorHolder.getPropertyFactors();
    }

    /**
     * Only the first category factor is returned, so an analysis with several category factors
     * exposes just one here; getCategoryFactors gives all of them. The result is null when there
     * are none.
     */
    public CategoryFactor getCategoryFactor() {
        CategoryList categoryFactorsList = factorHolder.getCategoryFactors();
        if (categoryFactorsList.isEmpty()) {
            return null;
        }
        return categoryFactorsList.get(0);
    }

    public CategoryList getCategoryFactors() {
        return factorHolder.getCategoryFactors();
    }

    /**
     * Picks the outcome factors by the method's type: classification gives the category list and
     * quantification the property list. Sample methods such as SamplePca fall through to null.
     */
    public FactorList getFactorList() {
        ModelMethod modelMethod = getModelMethod();
        if (modelMethod.isClassification()) {
            return getCategoryFactors();
        }
        if (modelMethod.isQuantification()) {
            return getPropertyFactors();
        }
        return null;
    }

    /**
     * Returns the first outcome factor, for example the first category of a PLS-DA analysis, or
     * null when the chosen list is empty.
     */
    public Factor getFactor() {
        FactorList factorList = getFactorList();
        if (factorList.size() > 0) {
            return factorList.get(0);
        }
        return null;
    }

    /**
     * Category factors are searched before property factors, so if both hold the same uid the
     * category factor wins; null when neither has it.
     */
    public Factor getFactor(String factorUid) {
        CategoryFactor categoryFactor = getCategoryFactors().getByUid(factorUid);
        if (categoryFactor != null) {
            return categoryFactor;
        }
        return getPropertyFactors().getByUid(factorUid);
    }

    /**
     * Returns null here, so partOfStudy is false for every non-null id unless a subclass overrides
     * this.
     */
    public String getStudyId() {
        return null;
    }

    public boolean partOfStudy(String studyId) {
        String modelsStudyId = getStudyId();
        // studyId must be non-null because equals is called on it; a null model study id simply
        // gives false.
        return studyId.equals(modelsStudyId);
    }

    /**
     * hashCode follows the same rule, so analyses that are equal by uid hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        // Only another BasicAnalyse with the same non-null uid is equal; when this uid is null it
        // falls back to identity, so two analyses without a uid are equal only if they are the
        // same object.
        if (obj instanceof BasicAnalyse analyse) {
            String uid = getUid();
            if (uid != null) {
                return uid.equals(analyse.getUid());
            }
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        String uid = getUid();
        if (uid != null) {
            return uid.hashCode();
        }
        return super.hashCode();
    }

    /**
     * The display name differs from the constant for Classification ("Category") and
     * Quantification ("Property"). No ModelMethod has ClassificationProperties as its type;
     * BasicAnalyseList.get uses it as a filter.
     */
    public enum ModelType {

        Sample("Sample"),
        Classification("Category"),
        Quantification("Property"),

        ClassificationProperties("ClassificationProperties");

        @Getter
        private final String name;

        ModelType(String name) {
            this.name = name;
        }
    }

    @Getter
    public enum ModelMethod {

        SamplePca(ModelType.Sample, "PCA"),
        SampleRuntime(ModelType.Sample, "Machine Learning"),

        QuantificationPls(ModelType.Quantification, "PLS"),
        QuantificationRuntime(ModelType.Quantification, "Machine Learning"),
        QuantificationSam(ModelType.Quantification, "SAM"),
        QuantificationUnmixing(ModelType.Quantification, "Unmixing"),
        ClassificationPlsDa(ModelType.Classification, "PLS-DA"),
        SimcaClassification(ModelType.Classification, "SIMCA"),
        ClassificationPython(ModelType.Classification, "ClassificationPython"),
        ClassificationCurveSeparation(ModelType.Classification, "CurveSeparation"),
        ClassificationUsgs(ModelType.Classification, "Usgs"),
        ClassificationRuntime(ModelType.Classification, "Machine Learning"),
        ClassificationANN(ModelType.Classification, "ANN"),
        QuantificationExpression(ModelType.Quantification, "Expression"),
        ClassificationLabel(ModelType.Classification, "Label"),
        ClassificationExpression(ModelType.Classification, "Expression Classification"),
        ClassificationSam(ModelType.Classification, "Sam"),
        QuantificationSaturation(ModelType.Quantification, "Saturation"),
        QuantificationMwl(ModelType.Quantification, "Mwl"),
        ClassificationObject(ModelType.Classification, "Object"),
        QuantificationPca(ModelType.Quantification, "QuantificationPca"),
        QuantificationPcaMemory(ModelType.Quantification, "QuantificationPcaMemory"),
        QuantificationPcaStream(ModelType.Quantification, "QuantificationPcaStream"),
        ClassificationCluster(ModelType.Classification, "ClassificationCluster"),
        ClassificationDataSlicing(ModelType.Classification, "DataSlicing"),

        ClassificationRgb(ModelType.Classification, "RGB"),


        QuantificationRgb(ModelType.Quantification, "PseudoRGB"),

        ;

        private final ModelType type;
        private final String method;


        /**
         * The method string is what fromMethod matches on, and it is not unique across constants.
         */
        ModelMethod(ModelType type, final String method) {
            this.type = type;
            this.method = method;
        }

        public boolean isSample() {
            return type.equals(ModelType.Sample);
        }

        public boolean isClassification() {
            return type.equals(ModelType.Classification);
        }

        public boolean isQuantification() {
            return type.equals(ModelType.Quantification);
        }

        /**
         * Runtime methods, ClassificationANN among them, and Sample methods have no
         * cross-validation, and every other method has it: QuantificationPls gives true,
         * SampleRuntime gives false.
         */
        public boolean hasCrossvalidation() {
            if (isRuntime()) return false;
            if (isSample()) return false;
            return true;
        }

        /**
         * Returns the enum constant name, for example "Classification", not the ModelType display
         * name "Category".
         */
        public String getTypeName() {
            return type.toString();
        }

        public boolean supportImportance() {
            return switch (this) {
                case QuantificationPls, ClassificationPlsDa -> true;
                default -> false;
            };
        }

        public boolean supportCutOff() {
            return switch (this) {
                case ClassificationPlsDa, ClassificationRuntime -> true;
                default -> false;
            };
        }

        /**
         * CurveSeparation treats only the logarithm as default, runtime methods treat nothing as
         * default, and all others defer to the transformation itself. The transformation must be
         * non-null.
         */
        public boolean isDefault(Model.Transformation transformation) {
            if (this.equals(ClassificationCurveSeparation)) {
                return transformation.equals(Model.Transformation.Logarithm);
            }
            if (isRuntime()) {
                return false;
            }
            return transformation.isDefault();
        }

        /**
         * Linear search in declaration order where the first match wins, so "Machine Learning"
         * always resolves to SampleRuntime, never to QuantificationRuntime or
         * ClassificationRuntime. An unknown or null string throws RuntimeException.
         */
        public static ModelMethod fromMethod(String method) {
            for (ModelMethod value : values()) {
                if (value.getMethod().equals(method)) {
                    return value;
                }
            }
            throw new RuntimeException("No such model method: " + method);
        }


        /**
         * Builds a new list on every call, with the alternatives for the method's type in a fixed
         * order. The current method need not be in it; ClassificationSam, for example, is absent
         * from the classification list.
         */
        public List<ModelMethod> getSimilarWizardMethods() {
            List<ModelMethod> methods = new ArrayList<>();
            switch (getType()) {
                case Sample -> {
                    methods.add(SamplePca);
                    methods.add(ModelMethod.SampleRuntime);
                }
                case Classification -> {
                    methods.add(ClassificationPlsDa);
                    methods.add(ModelMethod.SimcaClassification);
                    methods.add(ModelMethod.ClassificationRuntime);
                    methods.add(ModelMethod.ClassificationCurveSeparation);
                    methods.add(ModelMethod.ClassificationANN);
                }
                case Quantification -> {
                    methods.add(QuantificationPls);
                    methods.add(ModelMethod.QuantificationRuntime);
                }
            }
            return methods;
        }

        /**
         * ClassificationANN counts as runtime here, which also turns off its cross-validation and
         * its default transformation.
         */
        public boolean isRuntime() {
            return switch (this) {
                case ClassificationANN, ClassificationRuntime, QuantificationRuntime, SampleRuntime -> true;
                default -> false;
            };
        }

        public boolean supportMultipleVariables() {
            return this == QuantificationPls;
        }

        /**
         * Only plain and in-memory PCA quantification report this; QuantificationPcaStream does
         * not.
         */
        public boolean hasMissingValueAtZero() {
            return this.equals(QuantificationPca) || this.equals(QuantificationPcaMemory);
        }

    }

    public FactorHolder getFactorHolder() {
        return factorHolder;
    }

    /**
     * Every sample is reported as None by default, and the setter below ignores its arguments, so
     * the base class keeps no inclusion state.
     */
    public AnalyseSample.SampleIncluded sampleIncluded(BasicSample sample) {
        return AnalyseSample.SampleIncluded.None;
    }

    public void sampleIncluded(BasicSample sample, boolean included, boolean validate) {

    }

    public void checkFullyParsed() {
    }

    public abstract String getVersion();

    /**
     * No rating and no reference conversion by default; callers receive null from both.
     */
    public String getFormatedRating() {
        return null;
    }


    public RtFramePredictor.ReferenceConvertTo getConvertTo() {
        return null;
    }

    public abstract RtModelParameters getModelParameters(BreezeProgress progress, Workflow workflow);
}
