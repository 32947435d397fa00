/*
 * Describes how a function card is shown: its icon, help text, group, keywords and texts. The
 * defaults fall back in a chain, with getShortDescription using getDescription and both that and
 * getShortName using toString, so an implementation that sets only toString still gets readable
 * labels.
 */
package se.telsatia.breeze.common.entry.tree;

import java.util.ArrayList;
import java.util.List;

public interface AbstractCardInfo {
    String getImageIcon();

    String getHelp();

    GroupType getGroup();

    default List<String> getKeywords() {
        return new ArrayList<>();
    }

    default String getShortName() {
        return toString();
    }

    default String getDescription() {
        return toString();
    }

    default String getShortDescription() {
        return getDescription();
    }


    enum GroupType {
        Recorder,
        Model,
        Geo,
        Expression,
        Spatial,
        Statistic,
        Sample,
        Classification,
        Quantification,
        All, Import;

        @Override
        public String toString() {
            // Only two constants get a custom display label; every other one, including All and
            // Import, shows its constant name.
            return switch (this) {
                case Recorder -> "Features available in HySpex Recorder" ;
                case Geo -> "Geological" ;
                default -> super.toString();
            };
        }
    }
}
