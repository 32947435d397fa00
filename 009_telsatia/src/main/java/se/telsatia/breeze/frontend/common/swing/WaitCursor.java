package se.telsatia.breeze.frontend.common.swing;

import java.awt.Cursor;

import se.telsatia.breeze.frontend.BreezeFrame;

/**
 * Shows the wait cursor on the frame from creation until closed, for work done on the event
 * thread: {@code try (WaitCursor cursor = new WaitCursor()) { ... }}. Without a frame it does
 * nothing.
 */
public class WaitCursor implements AutoCloseable {
    /**
     * The frame is read once, so close restores the same frame it changed.
     */
    private final BreezeFrame frame = BreezeFrame.getInstance();
    private final Cursor previous;

    public WaitCursor() {
        // Saves the cursor in place so close restores it, not the default.
        previous = frame != null ? frame.getCursor() : null;
        if (frame != null) {
            frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
    }

    /**
     * Runs the action under the wait cursor.
     */
    public static void showWaitCursor(Runnable action) {
        // The cursor is restored even when the action throws.
        try (WaitCursor cursor = new WaitCursor()) {
            action.run();
        }
    }

    @Override
    public void close() {
        if (frame != null) {
            frame.setCursor(previous);
        }
    }
}
