/*
 * Typed list of analyses with two lookups: finding which analysis owns a factor uid, and filtering
 * analyses by model type.
 */
package se.telsatia.breeze.common.entry.analyse;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.entry.BasicEntryList;
import se.telsatia.breeze.common.entry.factor.Factor;

public class BasicAnalyseList<T extends BasicAnalyse> extends BasicEntryList<T> {

    /**
     * Returns the first non-null analysis, in list order, whose category or property factors
     * contain outcomeId, or null if none does.
     */
    public T byFactorId(String outcomeId) {
        for (BasicAnalyse basicAnalyse : this) {
            if (basicAnalyse == null) {
                continue;
            }
            Factor factor = basicAnalyse.getFactor(outcomeId);
            if (factor != null) {
                return (T) basicAnalyse;
            }
        }
        return null;
    }

    /**
     * Keeps each analysis that is not grayed and whose type is in methods, adding it only once
     * because the inner loop breaks after adding. A PLS-DA analysis with property factors passes
     * [ClassificationProperties] but not [Quantification].
     */
    public static List<BasicAnalyse> get(List<BasicAnalyse> analyses,
            List<BasicAnalyse.ModelType> methods) {
        List<BasicAnalyse> list = new ArrayList<>();

        for (BasicAnalyse analyse : analyses) {
            for (BasicAnalyse.ModelType method : methods) {
                if (analyse.isGrayed()) {
                    continue;
                }
                BasicAnalyse.ModelMethod modelMethod = analyse.getModelMethod();
                if (method.equals(BasicAnalyse.ModelType.ClassificationProperties)) {
                    if (modelMethod.isClassification() && analyse.getPropertyFactors().size() > 0) {
                        list.add(analyse);
                        break;
                    }
                    continue;
                }
                if (modelMethod.getType().equals(method)) {
                    list.add(analyse);
                    break;
                }
            }
        }
        return list;
    }
}
