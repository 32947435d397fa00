/*
 * Base type for model-wizard descriptors, plus static helpers that work out which model method an
 * analysis uses and pick the matching wizard descriptor. fromAnalyseProperties reads the stored
 * method name and falls back to legacy properties when that name is absent or not a valid enum
 * constant. fromModelMethod then maps the method to a concrete wizard Info. Subclasses supply
 * their method and build the wizard.
 */
package se.telsatia.breeze.entry.util;

import java.util.List;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.pp.PPViewClass;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.frontend.wizard.model.ANNModelWizard;
import se.telsatia.breeze.frontend.wizard.model.AbstractModelWizard;
import se.telsatia.breeze.frontend.wizard.model.ClassificationModelWizard;
import se.telsatia.breeze.frontend.wizard.model.ClassificationRuntimeModelWizard;
import se.telsatia.breeze.frontend.wizard.model.ClassificationSimcaModelWizard;
import se.telsatia.breeze.frontend.wizard.model.CurveSeparationModelWizard;
import se.telsatia.breeze.frontend.wizard.model.QuantificationModelWizard;
import se.telsatia.breeze.frontend.wizard.model.QuantificationRuntimeModelWizard;
import se.telsatia.breeze.frontend.wizard.model.SampleModelWizard;
import se.telsatia.breeze.frontend.wizard.model.SampleRuntimeModelWizard;

public abstract class PPModelInfo extends WizardInfo implements AbstractCardInfo {

    public abstract BasicAnalyse.ModelMethod getModelMethod();

    public abstract AbstractModelWizard createWizard(BreezeProgress progress, BreezeMainPanel mainPanel,
                                                     PPViewClass view, Analyse analyse, AbstractModelWizard.OnFinishWizardCallback callback);

    /**
     * Returns null in this class; a list comes only from a subclass that overrides this.
     */
    public List<BasicAnalyse.ModelMethod> getTypes(Workflow workflow) {
        return null;
    }

    /**
     * Example: method=QuantificationPls is returned directly. A stored name that is not a constant
     * makes valueOf throw; the exception is swallowed and the legacy lookup decides instead.
     */
    public static BasicAnalyse.ModelMethod fromAnalyseProperties(Analyse analyse) {
        XmlProperties properties = analyse.getProperties();
        String type = properties.getPropertyLocal("method", null);
        if (type != null) {
            try {
                return BasicAnalyse.ModelMethod.valueOf(type);
            }
            catch (Exception e) {
                //Ignore, legacy or method no longer exists
            }
        }

        return getLegacyModelMethod(properties);
    }



    /**
     * Tries the legacy type property first, then ppclass, and treats empty strings like missing
     * ones. With neither present the result defaults to ClassificationPlsDa. A present but
     * unrecognised name throws from the name lookup.
     */
    private static BasicAnalyse.ModelMethod getLegacyModelMethod(XmlProperties properties) {
        String oldType = properties.getPropertyLocal("type", null);
        if (oldType != null && oldType.length() > 0) {
            return getLegacyModelMethodFromName(oldType);
        }

        String ppClass = properties.getPropertyLocal("ppclass", null);
        if (ppClass != null && ppClass.length() > 0) {
            return getLegacyModelMethodFromName(ppClass);
        }

        return BasicAnalyse.ModelMethod.ClassificationPlsDa;
    }

    /**
     * Matches lower-cased substrings, and the order of the checks settles overlaps. Simca is
     * tested before classification, so a name such as ClassificationSimca gives
     * SimcaClassification rather than ClassificationPlsDa. Sample wins over every other keyword.
     */
    private static BasicAnalyse.ModelMethod getLegacyModelMethodFromName(String name) {
        String lowerName = name.toLowerCase();
        if (lowerName.contains("sample")) {
            return BasicAnalyse.ModelMethod.SamplePca;
        }
        if (lowerName.contains("quantification")) {
            return BasicAnalyse.ModelMethod.QuantificationPls;
        }
        if (lowerName.contains("simca")){
            return BasicAnalyse.ModelMethod.SimcaClassification;
        }
        if (lowerName.contains("classification")) {
            return BasicAnalyse.ModelMethod.ClassificationPlsDa;
        }
        // Reached when none of the four keywords appears, for example for the name curve.
        throw new RuntimeException("Cannot find model from name: " + name);
    }

    /**
     * A null method makes the switch throw NullPointerException. Any enum constant without a case
     * here ends in the default RuntimeException.
     */
    public static PPModelInfo fromModelMethod(BasicAnalyse.ModelMethod method) {
        switch (method) {
            case SamplePca: return new SampleModelWizard.Info();
            case SampleRuntime: return new SampleRuntimeModelWizard.Info();
            case QuantificationPls: return new QuantificationModelWizard.Info();
            case ClassificationPlsDa: return new ClassificationModelWizard.Info();
            case SimcaClassification: return new ClassificationSimcaModelWizard.Info();
            case ClassificationCurveSeparation: return new CurveSeparationModelWizard.Info();
            case QuantificationRuntime: return new QuantificationRuntimeModelWizard.Info();
            case ClassificationRuntime: return new ClassificationRuntimeModelWizard.Info();
            case ClassificationANN: return new ANNModelWizard.Info();
            default: throw new RuntimeException("No such method " + method);
        }
    }
}
