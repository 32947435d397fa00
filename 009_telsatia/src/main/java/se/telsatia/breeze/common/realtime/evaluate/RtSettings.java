/*
 * Holds two flags that WorkflowEvaluation reads: whether descriptors are calculated for the root
 * sample, and whether action nodes run for each segmented object.
 */
package se.telsatia.breeze.common.realtime.evaluate;

public class RtSettings {

    private boolean calcDescriptorsOnRoot;
    private boolean callActions;

    /**
     * Root descriptor calculation is on by default, and callActions stays false until it is set.
     */
    public RtSettings() {
        this(true);
    }

    public RtSettings(boolean calcDescriptorsOnRoot) {
        this.calcDescriptorsOnRoot = calcDescriptorsOnRoot;
    }

    public void setCalcDescriptorsOnRoot(boolean calcDescriptorsOnRoot) {
        this.calcDescriptorsOnRoot = calcDescriptorsOnRoot;
    }

    public boolean calcDescriptorsOnRoot() {
        return calcDescriptorsOnRoot;
    }

    public void setCallActions(boolean callActions) {
        this.callActions = callActions;
    }

    public boolean isCallActions() {
        return callActions;
    }
}
