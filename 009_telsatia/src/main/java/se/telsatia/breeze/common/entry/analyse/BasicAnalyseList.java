/*
 * A typed list of analyses with linear lookups by uid, name or factor uid. Each lookup skips null
 * elements and returns the first match or null. It also offers a uid-guarded add and a static
 * filter by model family.
 */
package se.telsatia.breeze.common.entry.analyse;

import java.util.ArrayList;
import java.util.List;

public class BasicAnalyseList<T extends BasicAnalyse> extends ArrayList<T> {
    /**
     * Compares each element's own uid against the given id, so the first match in list order wins.
     */
    public T byId(String analyseId) {
        for (T analyse : this) {
            if (analyse == null) {
                continue;
            }

            if (analyse.getUid().equals(analyseId)) {
                return analyse;
            }
        }

        return null;
    }

    public T byName(String name) {
        for (T analyse : this) {
            if (analyse == null) {
                continue;
            }

            if (analyse.getName().equals(name)) {
                return analyse;
            }
        }

        return null;
    }

    /**
     * Relies on getFactor(uid), so a match may come from either category or property factors.
     */
    public T byFactorId(String factorId) {
        for (T analyse : this) {
            if (analyse == null) {
                continue;
            }

            if (analyse.getFactor(factorId) != null) {
                return analyse;
            }
        }

        return null;
    }

    /**
     * Appends only when no element already has this uid; plain add() still allows duplicates.
     */
    public void addUniqueId(T analyse) {
        if (byId(analyse.getUid()) == null) {
            add(analyse);
        }
    }

    public T get(int index) {
        return super.get(index);
    }

    /**
     * Keeps input order and drops grayed analyses. The break adds each analysis at most once, even
     * when types repeats its family.
     */
    public static List<BasicAnalyse> get(List<BasicAnalyse> list, List<BasicAnalyse.ModelType> types) {
        List<BasicAnalyse> analysis = new ArrayList<>();
        for (BasicAnalyse analyse : list) {
            for (BasicAnalyse.ModelType type : types) {
                if (analyse.getModelMethod().getType().equals(type)
                        && !analyse.isGrayed()) {
                    analysis.add(analyse);
                    break;
                }
            }
        }

        return analysis;
    }
}
