/*
 * Pairs a float value with a RuntimeWorkflow.AnalyseFactor; both final fields are set once by the
 * constructor and only read afterwards.
 */
package se.telsatia.breeze.frontend.client.workflow;

import se.telsatia.breeze.entry.application.RuntimeWorkflow;

public class RuntimeWorkflowObject {
    private final float value;
    private final RuntimeWorkflow.AnalyseFactor analyse;

    /**
     * Neither argument is checked, so a null factor is stored and returned as is.
     */
    public RuntimeWorkflowObject(float value, RuntimeWorkflow.AnalyseFactor analyse) {
        this.value = value;
        this.analyse = analyse;
    }

    public float getValue() {
        return value;
    }

    public RuntimeWorkflow.AnalyseFactor getAnalyseFactor() {
        return analyse;
    }
}
