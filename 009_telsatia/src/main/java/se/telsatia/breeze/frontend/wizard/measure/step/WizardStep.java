/*
 * Defines the contract that each wizard page follows: enter, leave with a result, and supply a
 * view and a Next-button style. It also holds the nested callback and result types that steps and
 * the wizard panel pass between them. Steps that extend WizardStepConditional add a yes/no
 * condition.
 */
package se.telsatia.breeze.frontend.wizard.measure.step;

import java.awt.Color;

import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.view.ViewClass;
import se.telsatia.map.common.cleanup.CleanUpInterface;

public interface WizardStep extends CleanUpInterface {
    String DefaultCaptureName = "Take";

    /**
     * Each helper compares against one constant, so exactly one of ok, control, retry and failed
     * is true for any value.
     */
    enum LeaveResult {
        Ok, Control, Retry, Failed;

        public boolean ok() {
            return equals(Ok);
        }

        public boolean control() {
            return equals(Control);
        }

        public boolean retry() {
            return equals(Retry);
        }

        public boolean failed() {
            return equals(Failed);
        }
    }

    interface LeaveControlCallback {
        void leaveWithControl();
    }

    /**
     * Adds isCondition for steps that should appear only when a runtime check passes.
     */
    interface WizardStepConditional extends WizardStep {
        boolean isCondition();
    }

    interface WizardControlCallback extends LeaveControlCallback {
        void setNextText(String text);

        void setEnabled(boolean enable);

        void resetText();

        void restart();
    }

    void enterStep();

    /**
     * Steps that don't override this get a "Next" button in the plain panel and label colours.
     */
    default NextStyle getNextStyle() {
        return WizardStep.normalStyle("Next");
    }

    LeaveResult leaveStep(WizardControlCallback wizardCallback, boolean next);

    ViewClass getViewClass();

    public record NextStyle(String text, Color background, Color foreground) {
    }

    static NextStyle normalStyle(String text) {
        return new NextStyle(text, BreezeTheme.getInstance().getPanelBackground(), BreezeTheme.getInstance().getLabelForeground());
    }

    /**
     * Uses the finish-button colours so that capture buttons such as "Take" stand out from a
     * normal Next.
     */
    static NextStyle actionStyle(String text) {
        return new NextStyle(text, BreezeTheme.getInstance().getWizardFinishButtonBackground(),
                BreezeTheme.getInstance().getWizardFinishButtonForeground());
    }
}
