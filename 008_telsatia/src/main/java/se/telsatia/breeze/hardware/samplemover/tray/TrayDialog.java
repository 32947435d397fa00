/*
 * Shows a sample mover's live position in a window with two views: a vertical gauge on the left
 * marking the newest position, and a scrolling position-over-time plot filling the rest. Each
 * position event becomes a timestamped MoverStatus in one shared list, which both panels read when
 * they paint. The constructor records a sample at position 0, waits on a background task until the
 * TCP runtime is available, and then binds a LiveMotorPosition that feeds every later event into
 * handlePositionEvent. Closing the window unbinds that property.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.Breeze;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.entry.application.status.StatusList;
import se.telsatia.breeze.frontend.common.swing.live.LiveMotorPosition;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class TrayDialog extends JFrame {
    private final RemoteSampleMover<?> mover;
    /**
     * Samples are appended in arrival order, so their times never decrease. It holds at most
     * MAX_POINTS entries, because the oldest are dropped first.
     */
    private final java.util.List<MoverStatus> positionsOverTime = new ArrayList<>(8_192);
    private final long startTime;
    private final TrayPanel trayPanel = new TrayPanel();
    private final TimePositionPanel timePanel = new TimePositionPanel();
    private static final int MAX_POINTS = 500_000;
    private static final int PIXELS_PER_SECOND = 80;
    private static final int LEFT_MARGIN = 40;
    private static final int RIGHT_MARGIN = 20;
    private static final int TOP_MARGIN = 10;
    private static final int BOTTOM_MARGIN = 24;
    /**
     * Stays null until the runtime becomes available and the binding is made, which is why
     * shutdownPoller checks it before unbinding.
     */
    private LiveMotorPosition property;

    public TrayDialog(RemoteSampleMover<?> mover) {
        this.mover = mover;
        setTitle("Camera Index Sample Mover");
        setPreferredSize(new Dimension(900, 600));
        setLayout(new BorderLayout());
        trayPanel.setPreferredSize(new Dimension(200, 0));
        add(trayPanel, BorderLayout.WEST);
        timePanel.setScale(PIXELS_PER_SECOND, LEFT_MARGIN, RIGHT_MARGIN, TOP_MARGIN, BOTTOM_MARGIN);
        add(timePanel, BorderLayout.CENTER);
        startTime = System.currentTimeMillis();
        Breeze.setFrameIcons(this);
        // Seeds the list with a sample at position 0, so both panels have data to paint before any
        // real event arrives.
        handlePositionEvent(0);
        // The wait runs off the Swing thread. It polls runtime availability every 50 ms, and the
        // property is created only after the loop exits.
        CompletableFuture.runAsync(() -> {
                    while (!TcpManager.getInstance().isRuntimeAvailable()) {
                        try {
                            TimeUnit.MILLISECONDS.sleep(50);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag that sleep cleared, so code further up
                            // can still see the interrupt.
                            Thread.currentThread().interrupt();
                        }
                    }
                })
                .thenRun(() -> {
                    property = new LiveMotorPosition("MotorPosition", 0.0f);
                    property.bind(this::handlePositionEvent);
                });
        // Both closing and closed call shutdownPoller. If the binding was never made, the null
        // check makes these calls do nothing.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                shutdownPoller();
            }

            @Override
            public void windowClosing(WindowEvent e) {
                shutdownPoller();
            }
        });
    }

    /**
     * Stamps the position with the milliseconds since the dialog was created and appends it. The
     * Swing repaint work is then queued, so that callback threads never paint directly.
     */
    private void handlePositionEvent(float position) {
        var timeSinceStart = System.currentTimeMillis() - startTime;
        // Every sample is recorded as Idle, so the plot and the gauge marker are drawn in the Idle
        // colour.
        var state = StatusList.ServerState.Idle;
        MoverStatus status = new MoverStatus(timeSinceStart, position, state);
        positionsOverTime.add(status);
        // Events are added one at a time, so crossing the cap removes just the oldest sample. For
        // example, at 500,001 entries, subList(0, 1) is cleared and 500,000 remain.
        if (positionsOverTime.size() > MAX_POINTS) {
            positionsOverTime.subList(0, positionsOverTime.size() - MAX_POINTS).clear();
        }
        SwingUtilities.invokeLater(() -> {
            // Moves the plot's time window forward and refreshes its vertical scale from the
            // mover's current maximum length. Only the visible part of the plot is then repainted.
            timePanel.updateNow(timeSinceStart, mover.maxLength().value);
            trayPanel.repaint();
            var visibleRect = timePanel.getVisibleRect();
            timePanel.repaint(visibleRect.x, visibleRect.y, visibleRect.width, visibleRect.height);
        });
    }

    private void shutdownPoller() {
        if (property != null) {
            property.unbind();
        }
    }

    /**
     * A vertical bar gauge with 11 labelled ticks from 0 up to the range. A coloured marker and
     * its numeric label sit at the newest position.
     */
    private final class TrayPanel extends JPanel {
        private final int cw = 20;
        private final int tw = 40;
        private final int th = 6;

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (positionsOverTime.isEmpty()) return;
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The newest sample, which is the last one appended.
                var first = positionsOverTime.getLast();
                double position = first.position;
                // The range is 1.5 times the maximum length, widened to 2 % beyond the position if
                // the position is larger. With a maximum of 1000 it is 1500 at position 500, and
                // 2040 at position 2000.
                var maxRange = Math.max(mover.maxLength().value * 1.5, position * 1.02);
                int w = getWidth();
                int h = getHeight();
                FontMetrics fmMarks = g2.getFontMetrics();
                int top = 20;
                int bottom = h;
                int barHeight = bottom - top - 15;
                int steps = 10;
                // The fraction f runs from 0.0 to 1.0 in steps of 0.1. The line at f = 1 lands at
                // y = top, and the line at f = 0 lands at top + barHeight.
                for (int i = 0; i <= steps; i++) {
                    double f = i / (double) steps;
                    int yMark = top + (int) Math.round(barHeight * (1.0 - f));
                    g2.drawLine(w / 2, yMark, w / 2 + 20, yMark);
                    String label = RtDataFormat.toString(f * maxRange, 1);
                    g2.drawString(label, w / 2 + 20 + 5, yMark + fmMarks.getAscent() / 2);
                }
                g2.setColor(Color.GRAY);
                g2.fillRect(w / 2 - 10, 20, 20, barHeight);
                // Turns the position into a y value measured down from the top. For a height of
                // 600, barHeight is 565. With position 750 and range 1500 this gives 20 +
                // round(282.5) = 303.
                int y = 20 + (int) Math.round(barHeight - (first.position / maxRange) * barHeight);
                String txt = String.format("%.1f", first.position);
                g2.setColor(first.state.getColor());
                g2.fillRect(w / 2 - 20, y - th / 2, 40, th);
                FontMetrics fm = g2.getFontMetrics();
                // Right-aligns the text just left of the marker, with its baseline set to centre
                // it on y.
                g2.drawString(txt, w / 2 - tw / 2 - fm.stringWidth(txt) - 10, y + fm.getAscent() / 2 - 1);
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * Plots position against time over a window that ends at the newest sample. The window lasts
     * as long as the plot width allows at pxPerSec, and consecutive samples are joined with lines
     * clamped to the plot box.
     */
    private final class TimePositionPanel extends JPanel {
        private final BasicStroke stroke = new BasicStroke(2f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER, 10f);
        private int pxPerSec = PIXELS_PER_SECOND;
        private int left = LEFT_MARGIN;
        private int right = RIGHT_MARGIN;
        private int top = TOP_MARGIN;
        private int bottom = BOTTOM_MARGIN;
        private long nowMs = 0L;
        private double cachedMaxLen = 1.0;

        void setScale(int pxPerSecond, int left, int right, int top, int bottom) {
            // Clamped to at least 1 because pxPerSec is a divisor when the time window is
            // computed.
            this.pxPerSec = Math.max(1, pxPerSecond);
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
            revalidate();
            repaint();
        }

        void updateNow(long nowMs, double maxLength) {
            // nowMs never moves backwards. cachedMaxLen keeps 50 % headroom above the maximum
            // length and is at least 1, so yScale stays finite.
            this.nowMs = Math.max(this.nowMs, nowMs);
            this.cachedMaxLen = Math.max(1.0, maxLength * 1.5);
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(600, 400);
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (positionsOverTime.isEmpty()) return;
            Graphics2D g2 = (Graphics2D) g.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setStroke(stroke);
                int pw = getWidth();
                int ph = getHeight();
                int plotW = Math.max(1, pw - (left + right));
                int plotH = Math.max(1, ph - (top + bottom));
                g2.setColor(new Color(0, 0, 0, 70));
                g2.drawRect(left, top, plotW, plotH);
                // The window is how many milliseconds fit in the plot width. For a panel 660 wide,
                // plotW is 660 - 60 = 600, so 600 / 80 = 7.5 s, which is 7500 ms.
                long windowMs = (long) Math.floor(plotW / (double) pxPerSec * 1000.0);
                long nEnd = nowMs;
                long nStart = Math.max(0L, nEnd - windowMs);
                double yScale = plotH / cachedMaxLen;
                double xScale = pxPerSec / 1000.0;
                // Walks back from the newest sample while the one before it is still inside the
                // window. The loop stops on the earliest in-window sample and avoids scanning the
                // whole list.
                int startIdx = Math.max(0, positionsOverTime.size() - 1);
                while (startIdx > 0 && positionsOverTime.get(startIdx - 1).time >= nStart) {
                    startIdx--;
                }
                MoverStatus prev = null;
                final int n = positionsOverTime.size();
                for (int i = startIdx; i < n; i++) {
                    MoverStatus s = positionsOverTime.get(i);
                    // Samples are in time order, so nothing after nEnd can fall inside the window.
                    if (s.time > nEnd) break;

                    int x = left + (int) Math.round((s.time - nStart) * xScale);
                    int y = top + (int) Math.round(plotH - s.position * yScale);

                    if (prev != null) {
                        int xPrev = left + (int) Math.round((prev.time - nStart) * xScale);
                        int yPrev = top + (int) Math.round(plotH - prev.position * yScale);
                        // Skips a segment when both of its ends lie on the same side beyond the
                        // plot's x range. prev still advances, so the next segment starts from
                        // this sample.
                        if ((xPrev < left && x < left) || (xPrev > left + plotW && x > left + plotW)) {
                            prev = s;
                            continue;
                        }

                        g2.setColor(s.state.getColor());
                        // Clamping the ends keeps partly visible segments, and values above the
                        // scale, inside the border.
                        int cxPrev = Math.clamp(xPrev, left, left + plotW);
                        int cyPrev = Math.clamp(yPrev, top, top + plotH);
                        int cx = Math.clamp(x, left, left + plotW);
                        int cy = Math.clamp(y, top, top + plotH);
                        g2.drawLine(cxPrev, cyPrev, cx, cy);
                    }
                    prev = s;
                }
                g2.setFont(getFont().deriveFont(11f));
                g2.setColor(new Color(0, 0, 0, 120));
                String legend = String.format("Showing last %.1fs", windowMs / 1000.0);
                g2.drawString(legend, left, ph - 6);
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * One immutable sample: milliseconds since the dialog was created, the position, and the state
     * that picks the line colour.
     */
    private static final class MoverStatus {
        final long time;
        final double position;
        final StatusList.ServerState state;

        MoverStatus(long t, double p, StatusList.ServerState s) {
            time = t;
            position = p;
            state = s;
        }
    }

    /**
     * pack uses the 900 × 600 preferred size, and the window is then centred on screen.
     */
    public static void showDialog(RemoteSampleMover<?> mover) {
        TrayDialog dlg = new TrayDialog(mover);
        dlg.pack();
        dlg.setLocationRelativeTo(null);
        dlg.setVisible(true);
    }

    public static void main(String[] args) {
        // Opens the dialog standalone with a driver that reports a maximum length of 1000 and a
        // position of 500.
        SwingUtilities.invokeLater(() -> showDialog(new CameraIndexSampleMover.CameraIndexSampleMoverDriver() {
            @Override
            public LengthValue maxLength() {
                return new LengthValue(1000f);
            }

            @Override
            public float getPosition() {
                return 500;
            }
        }));
    }
}
