/*
 * Abstract base for an analysis entry. Subclasses supply the uid, version, name, model method and
 * model parameters, while the base keeps a FactorHolder of category and property factors. The
 * model method's type decides which factors count: getFactorList returns category factors for
 * classification methods and property factors for quantification methods, and getFactor reads from
 * that list. The nested ModelType and ModelMethod enums group methods into families and answer
 * capability questions such as cross-validation, importance, cut-off, default transformation and
 * wizard alternatives. equals and hashCode are keyed on the uid when it is present. Several hooks
 * return fixed defaults that subclasses may override.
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
     * Created with the analysis and never reassigned; subclasses fill it, as RtAnalyse does by
     * parsing XML variables into it.
     */
    @Getter protected final FactorHolder factorHolder = new FactorHolder();

    public BasicAnalyse() {
    }

    @Getter @Setter private Object objectMethod;

    public abstract String getUid();
    public abstract String getVersion();
    public abstract RtModelParameters getModelParameters(BreezeProgress progress, Workflow workflow);

    public abstract String getName();

    public abstract ModelMethod getModelMethod();

    /**
     * Empty by default, so the base raises nothing; subclasses may override it.
     */
    public void checkFullyParsed() { }

    public PropertyList getPropertyFactors() {
        return factorHolder.getPropertyFactors();
    }

    /**
     * Returns only the first category factor, or null when the holder has none.
     */
    public CategoryFactor getCategoryFactor() {
        CategoryList categoryFactors = factorHolder.getCategoryFactors();
        if (categoryFactors.isEmpty()) {
            return null;
        }

        return categoryFactors.get(0);
    }

    public CategoryList getCategoryFactors() {
        return factorHolder.getCategoryFactors();
    }

    /**
     * Sample methods such as SamplePca match neither branch and get null, so callers must allow
     * for that.
     */
    public FactorList getFactorList() {
        ModelMethod modelType = getModelMethod();
        if (modelType.isClassification()) {
            return getCategoryFactors();
        }

        if (modelType.isQuantification()) {
            return getPropertyFactors();
        }

        return null;
    }

    /**
     * For a QuantificationPls analysis this is the first property factor; an empty list gives
     * null.
     */
    public Factor getFactor() {
        FactorList factorList = getFactorList();
        if (factorList.size() > 0) {
            return factorList.get(0);
        }

        return null;
    }

    /**
     * Category factors are searched first, so if a category and a property factor share a uid, the
     * category one is returned; null only when neither list has it.
     */
    public Factor getFactor(String uid) {
        CategoryFactor factor = getCategoryFactors().getByUid(uid);
        if (factor != null) {
            return factor;
        }

        return getPropertyFactors().getByUid(uid);
    }

    /**
     * Default of no study, so partOfStudy is false for every non-null id unless a subclass
     * overrides this.
     */
    public String getStudyId() {
        return null;
    }

    /**
     * The argument is the receiver of equals, so it must be non-null; a null getStudyId simply
     * yields false.
     */
    public boolean partOfStudy(String studyId) {
        return studyId.equals(getStudyId());
    }

    /**
     * Uid equality is only tried when this uid is non-null; a null uid uses identity even if the
     * other has a uid. hashCode follows the uid in the same way, so equal analyses hash alike.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BasicAnalyse) {
            BasicAnalyse other = (BasicAnalyse) obj;
            String uid = getUid();
            if (uid != null) {
                return uid.equals(other.getUid());
            }
        }

        // Object identity: used for non-BasicAnalyse arguments and for analyses without a uid.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        String uid = getUid();
        return uid != null ? uid.hashCode() : super.hashCode();
    }

    /**
     * Broad model families; the label shows classification as "Category" and quantification as
     * "Property", matching the two factor kinds.
     */
    public enum ModelType {
        Sample("Sample"),
        Classification("Category"),
        Quantification("Property");

        @Getter private final String name;

        private ModelType(String name) {
            this.name = name;
        }
    }

    /**
     * Each method pairs a family with a method string. The strings are not unique: "Machine
     * Learning" belongs to three constants, which matters for fromMethod.
     */
    public enum ModelMethod {
        SamplePca(ModelType.Sample, "PCA"),
        SampleRuntime(ModelType.Sample, "Machine Learning"),

        QuantificationPls(ModelType.Quantification, "PLS"),
        QuantificationRuntime(ModelType.Quantification, "Machine Learning"),
        QuantificationSam(ModelType.Quantification, "SAM"),
        QuantificationUnmixing(ModelType.Quantification, "Unmixing"),

        ClassificationPlsDa(ModelType.Classification, "PLS-DA"),
        SimcaClassification(ModelType.Classification, "SIMCA"),
        ClassificationTensorflow(ModelType.Classification, "Tensorflow"),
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
        ClassificationCluster(ModelType.Classification, "ClassificationCluster"),
        ClassificationDataSlicing(ModelType.Classification, "DataSlicing"),

        ClassificationRgb(ModelType.Classification, "RGB");

        @Getter private final ModelType type;
        @Getter private final String method;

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
         * True for every classification or quantification method that is not runtime, e.g.
         * QuantificationPls true, ClassificationANN false, SamplePca false.
         */
        public boolean hasCrossvalidation() {
            return !isRuntime() && !isSample();
        }

        /**
         * Gives the ModelType constant name, e.g. "Classification", not its label "Category".
         */
        public String getTypeName() {
            return type.toString();
        }

        public boolean supportImportance() {
            switch (this) {
                case QuantificationPls:
                case ClassificationPlsDa:
                    return true;
                default:
                    return false;
            }
        }

        public boolean supportCutOff() {
            switch (this) {
                case ClassificationPlsDa:
                case ClassificationRuntime:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * CurveSeparation's default is Logarithm only; runtime methods have no default
         * transformation; the rest defer to the transformation itself.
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
         * Scans in declaration order with exact, case-sensitive matching, so "Machine Learning"
         * resolves to SampleRuntime, the first declared. An unknown or null string matches nothing
         * and throws RuntimeException.
         */
        public static ModelMethod fromMethod(String method) {
            for (ModelMethod modelMethod : values()) {
                if (modelMethod.getMethod().equals(method)) {
                    return modelMethod;
                }
            }

            throw new RuntimeException("No such model method: " + method);
        }

        /**
         * Builds a new list on each call, filled by family. The list includes this method when it
         * is one of them. A method not listed, e.g. ClassificationSam, still gets the five
         * classification entries.
         */
        public List<ModelMethod> getSimilarWizardMethods() {
            List<ModelMethod> similar = new ArrayList<>();
            switch (getType()) {
                case Sample:
                    similar.add(SamplePca);
                    similar.add(SampleRuntime);
                    break;
                case Classification:
                    similar.add(ClassificationPlsDa);
                    similar.add(SimcaClassification);
                    similar.add(ClassificationRuntime);
                    similar.add(ClassificationCurveSeparation);
                    similar.add(ClassificationANN);
                    break;
                case Quantification:
                    similar.add(QuantificationPls);
                    similar.add(QuantificationRuntime);
                    break;
            }

            return similar;
        }

        /**
         * ClassificationANN counts as runtime even though its method string is "ANN".
         */
        public boolean isRuntime() {
            switch (this) {
                case SampleRuntime:
                case QuantificationRuntime:
                case ClassificationRuntime:
                case ClassificationANN:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Only QuantificationPls reports support for several variables.
         */
        public boolean supportMultipleVariables() {
            return this == QuantificationPls;
        }
    }

    /**
     * Default reports None for every sample; it is paired with the setter below, which does
     * nothing here.
     */
    public AnalyseSample.SampleIncluded sampleIncluded(BasicSample sample) {
        return AnalyseSample.SampleIncluded.None;
    }

    public void sampleIncluded(BasicSample sample, boolean included, boolean train) { }

    public String getFormatedRating() {
        return null;
    }

    /**
     * No conversion by default; RtAnalyse overrides this with a stored value.
     */
    public RtFramePredictor.ReferenceConvertTo getConvertTo() {
        return null;
    }
}
