/*
 * Supplies a variable's result frame for a frame stack, its analysis and its runtime flag;
 * getIndex defaults to frame 0.
 */
package se.telsatia.breeze.common.realtime.variable;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.realtime.frame.FrameStack;

public interface VariableHolder<F extends FrameStack> {

    Frame getResultFrame(F frameStack);

    BasicAnalyse getAnalyse();

    boolean isRuntime();

    default int getIndex() {
        return 0;
    }

}
