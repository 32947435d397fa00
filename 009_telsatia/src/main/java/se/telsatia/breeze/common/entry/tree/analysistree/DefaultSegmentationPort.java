/*
 * Segmentation port that produces the segmented objects themselves. Info is its factory; it
 * creates a new port for each call and is kept out of the visible function list.
 */
package se.telsatia.breeze.common.entry.tree.analysistree;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;

public class DefaultSegmentationPort extends AbstractSegmentationPort {
    public DefaultSegmentationPort(AbstractBreezeFunctionInfo info) {
        super(info);

        // Registers one output slot, so the port has exactly one output index.
        addOutput("value");
    }

    @Override
    public String getOutputName(int index) {
        // Every index gets the label "Object", whatever name the output was registered under.
        return "Object";
    }

    public static class Info extends AbstractSegmentationPortInfo {
        @Override
        public AbstractBreezeFunction createFunction() {
            return new DefaultSegmentationPort(this);
        }

        @Override
        public String toString() {
            return "Port";
        }

        @Override
        public String getDescription() {return "Segmentation port";}

        /**
         * Hidden from the selectable list; Info also supplies no icon or help text.
         */
        @Override
        public boolean isVisibleInList() {return false;}

        @Override
        public String getImageIcon() {
            return null;
        }

        @Override
        public String getHelp() {
            return null;
        }
    }
}
