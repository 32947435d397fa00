/*
 * Lays out a list of frame components as a chain of nested split panes along one axis, sizing each
 * divider from the frames' relative weights, and lets one frame be maximized to fill the pane or
 * any frame be minimized to a restore button in a bottom strip. rebuildLayout rebuilds the whole
 * component tree from the tile list and, on a later event-queue turn, applyWeightsToUI sets the
 * divider locations from the weights. Going the other way, divider drags call updateWeightsFromUI,
 * which rewrites the weights from the frames' current pixel sizes. The shared isInternalLayout
 * flag keeps divider moves made by the pane itself from being read back as user changes. Tiles
 * must also be JComponents, since they are cast and added directly.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

public class BreezeTiledPane extends JPanel {

    /**
     * Contract for a tile; a weight only matters relative to the summed weights of the other
     * non-minimized tiles.
     */
    public interface IBreezeTiledFrame {
        double getWeight();
        void setWeight(double weight);
        boolean isMinimized();
        void setMinimized(boolean minimized);
        String getTitle();
    }

    public enum Orientation { HORIZONTAL, VERTICAL }

    private List<IBreezeTiledFrame> tiles = new ArrayList<>();
    private Orientation orientation;
    private JComponent tiledHierarchy;
    /**
     * When non-null, only this tile is shown, and both weight syncing and debounced resizing are
     * suspended.
     */
    private IBreezeTiledFrame maximizedTile = null;
    /**
     * True while the pane itself is rearranging or moving dividers, so divider and resize
     * listeners ignore those events.
     */
    private boolean isInternalLayout = false;
    /**
     * Every maximize button handed out by createButtons, kept so syncButtonStates can switch its
     * text and icon whenever the maximized tile changes.
     */
    private final List<BreezeButton> maximizeButtons = new ArrayList<>();

    /**
     * Single-shot once setRepeats(false) runs; restarting it on each resize event means weights
     * are reapplied once, 50 ms after the last resize in a burst.
     */
    private final Timer resizeDebounceTimer = new Timer(50, e -> applyWeightsToUI());

    public BreezeTiledPane(Orientation orientation) {
        this.orientation = orientation;
        setLayout(new BorderLayout());
        resizeDebounceTimer.setRepeats(false);

        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                // A zero width means the pane is not laid out yet, so there are no divider
                // positions to apply.
                if (getWidth() > 0 && maximizedTile == null && !isInternalLayout) {
                    resizeDebounceTimer.restart();
                }
            }
        });
        setBackground(BreezeTheme.getInstance().getPanelBackground());
    }

    /**
     * Only stores the value; the split direction changes at the next rebuildLayout.
     */
    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
    }

    /**
     * The list is kept by reference, and addTile later adds to it, so the caller must pass a
     * mutable list.
     */
    public void setTiles(List<IBreezeTiledFrame> tiles) {
        this.tiles = tiles;
        rebuildLayout();
    }

    public void addTile(IBreezeTiledFrame tile) {
        this.tiles.add(tile);
        rebuildLayout();
    }

    /**
     * Rebuilds the component tree from scratch: the maximized tile alone, or the split chain of
     * non-minimized tiles plus a bottom strip of restore buttons for minimized ones.
     */
    public void rebuildLayout() {
        isInternalLayout = true;
        removeAll();
        syncButtonStates();

        if (maximizedTile != null) {
            add((JComponent) maximizedTile, BorderLayout.CENTER);
        } else {
            // Copies the tile list, then partitions it by isMinimized into the tiles to split and
            // the tiles that get restore buttons.
            List<IBreezeTiledFrame> currentlyVisible = new ArrayList<>(tiles);
            List<IBreezeTiledFrame> activeFrames = currentlyVisible.stream().filter(t -> !t.isMinimized()).toList();
            List<IBreezeTiledFrame> minimizedFrames = currentlyVisible.stream().filter(IBreezeTiledFrame::isMinimized).toList();

            if (!activeFrames.isEmpty()) {
                double totalWeight = activeFrames.stream().mapToDouble(IBreezeTiledFrame::getWeight).sum();
                tiledHierarchy = buildRecursive(activeFrames, totalWeight);
                add(tiledHierarchy, BorderLayout.CENTER);
            }

            if (!minimizedFrames.isEmpty()) {
                JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
                header.setBackground(BreezeTheme.getInstance().getPanelBackground());
                for (IBreezeTiledFrame m : minimizedFrames) {
                    header.add(createRestoreButton(m));
                }
                add(header, BorderLayout.SOUTH);
            }
        }

        revalidate();
        repaint();

        // Deferred so revalidation has given the split panes real sizes before proportional
        // divider locations are set; the flag stays true until then, so divider events fired
        // during that layout do not overwrite the weights.
        SwingUtilities.invokeLater(() -> {
            applyWeightsToUI();
            isInternalLayout = false;
        });
    }

    /**
     * The restore button un-minimizes its frame and rebuilds; the button itself is discarded along
     * with the old header.
     */
    private JButton createRestoreButton(IBreezeTiledFrame m) {
        JButton btn = new JButton(m.getTitle() + " [+]");
        btn.setFocusable(false);
        btn.setFont(new Font("SansSerif", Font.PLAIN, 11));
        btn.addActionListener(e -> {
            m.setMinimized(false);
            if (getMaximizedTile() == m) setMaximizedTile(null);
            rebuildLayout();
        });
        return btn;
    }

    private void syncButtonStates() {
        for (BreezeButton btn : maximizeButtons) {
            IBreezeTiledFrame target = (IBreezeTiledFrame) btn.getClientProperty("frame");
            if (maximizedTile == target) {
                btn.setDesc("Restore view");
                btn.setToolTipText("Restore view");
                btn.setResourceIcon("material/restore");
            } else {
                btn.setDesc("Maximize view");
                btn.setToolTipText("Maximize view");
                btn.setResourceIcon("material/maximize");
            }
        }
    }

    /**
     * Builds a right-leaning chain: the first tile takes the left or top side and the rest nest
     * recursively on the other side. With weights 1, 2, 1 the outer ratio is 1/4 = 0.25 and the
     * inner split gets 2/3 of the remaining total of 3.
     */
    private JComponent buildRecursive(List<IBreezeTiledFrame> tiles, double currentTotal) {
        if (tiles.size() == 1) return (JComponent) tiles.get(0);

        int splitOri = (orientation == Orientation.HORIZONTAL) ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT;
        IBreezeTiledFrame first = tiles.get(0);
        double weightOfFirst = first.getWeight();
        // The 0.01 floor keeps the nested ratio from dividing by zero or by a negative total.
        double remainingTotal = Math.max(0.01, currentTotal - weightOfFirst);

        JComponent rightSide = buildRecursive(tiles.subList(1, tiles.size()), remainingTotal);
        BreezeSplitPane split = new BreezeSplitPane(splitOri, (JComponent) first, rightSide);
        split.setContinuousLayout(true);
        split.setDividerSize(6);
        split.setBorder(null);

        double initialRatio = (currentTotal > 0) ? (weightOfFirst / currentTotal) : 0.5;
        // The resize weight decides how extra space is shared when the pane grows; clamping to
        // 0.05–0.95 keeps either side from getting all of it.
        split.setResizeWeight(Math.max(0.05, Math.min(0.95, initialRatio)));

        // Only divider moves made while the split is on screen and outside internal layout count
        // as user changes.
        split.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, e -> {
            if (!isInternalLayout && split.isShowing()) {
                updateWeightsFromUI();
            }
        });

        return split;
    }

    /**
     * Walks the split chain and sets each divider to its tile's share of the weights; it returns
     * early when there is no chain, a tile is maximized or the pane has no size.
     */
    private void applyWeightsToUI() {
        if (tiledHierarchy == null || maximizedTile != null || getWidth() <= 0 || getHeight() <= 0) return;

        List<IBreezeTiledFrame> active = new ArrayList<>(tiles).stream().filter(t -> !t.isMinimized()).toList();
        // With fewer than two active tiles the hierarchy is the lone tile, with no divider to set.
        if (active.size() < 2) return;

        isInternalLayout = true;
        double totalWeight = active.stream().mapToDouble(IBreezeTiledFrame::getWeight).sum();
        applyWeightsRecursive(tiledHierarchy, active, totalWeight);
        isInternalLayout = false;
    }

    /**
     * Mirrors the structure of buildRecursive, so the tile list and the nested splits stay aligned
     * one level at a time.
     */
    private void applyWeightsRecursive(Component comp, List<IBreezeTiledFrame> tiles, double currentTotal) {
        if (!(comp instanceof JSplitPane) || tiles.size() < 2 || currentTotal <= 0) return;
        JSplitPane split = (JSplitPane) comp;
        double weightOfFirst = tiles.get(0).getWeight();
        double targetLocation = weightOfFirst / currentTotal;
        split.setDividerLocation(Math.max(0.0, Math.min(1.0, targetLocation)));
        // setDividerLocation(double) uses the split's current size, so validating here gives the
        // nested right-hand split its new size before the recursion positions it.
        split.validate();
        if (split.getRightComponent() != null) {
            double remainingTotal = Math.max(0.01, currentTotal - weightOfFirst);
            applyWeightsRecursive(split.getRightComponent(), tiles.subList(1, tiles.size()), remainingTotal);
        }
    }

    /**
     * Redistributes the same weight total in proportion to each tile's pixel span along the split
     * axis. Weights 1, 1, 1 with widths 200, 400 and 600 give a span of 1200 and new weights 0.5,
     * 1 and 1.5, still summing to 3.
     */
    public void updateWeightsFromUI() {
        if (maximizedTile != null) return;
        List<IBreezeTiledFrame> active = new ArrayList<>(tiles).stream().filter(t -> !t.isMinimized()).toList();
        if (active.isEmpty()) return;

        double totalCurrentSpan = 0;
        for (IBreezeTiledFrame t : active) {
            JComponent comp = (JComponent) t;
            totalCurrentSpan += (orientation == Orientation.HORIZONTAL) ? comp.getWidth() : comp.getHeight();
        }

        // A span of 10 px or less means the tiles are not laid out yet, and proportions taken from
        // it would be meaningless.
        if (totalCurrentSpan > 10) {
            double targetTotalWeight = active.stream().mapToDouble(IBreezeTiledFrame::getWeight).sum();
            for (IBreezeTiledFrame t : active) {
                JComponent comp = (JComponent) t;
                double currentSpan = (orientation == Orientation.HORIZONTAL) ? comp.getWidth() : comp.getHeight();
                t.setWeight((currentSpan / totalCurrentSpan) * targetTotalWeight);
            }
        }
    }

    public void setMaximizedTile(IBreezeTiledFrame tile) {
        this.maximizedTile = tile;
        rebuildLayout();
    }

    public IBreezeTiledFrame getMaximizedTile() { return maximizedTile; }

    /**
     * Clears the maximized tile, restores every tile and gives each an equal weight of 1.0.
     */
    public void resetViews() {
        this.maximizedTile = null;
        for (IBreezeTiledFrame m : tiles) {
            m.setWeight(1.0);
            m.setMinimized(false);
        }
        rebuildLayout();
    }

    /**
     * Returns maximize, minimize and reset buttons for one frame; the maximize button's text and
     * icon are set only by syncButtonStates at the next rebuild.
     */
    public List<JComponent> createButtons(IBreezeTiledFrame frame) {
        BreezeButton minimizeBtn = new BreezeButton();
        minimizeBtn.setDesc("Minimize view");
        minimizeBtn.setResourceIcon("material/minimize");
        minimizeBtn.setToolTipText("Minimize view");

        BreezeButton maximizeBtn = new BreezeButton();
        maximizeBtn.putClientProperty("frame", frame);
        maximizeButtons.add(maximizeBtn);

        BreezeButton resetBtn = new BreezeButton();
        resetBtn.setDesc("Reset views");
        resetBtn.setToolTipText("Reset views");
        resetBtn.setResourceIcon("material/height");

        minimizeBtn.addClickCallBack(() -> {
            // Captures the current proportions before this frame leaves the layout, so dragged
            // sizes are kept for the tiles that remain.
            updateWeightsFromUI();
            if (getMaximizedTile() == frame) setMaximizedTile(null);
            frame.setMinimized(true);
            rebuildLayout();
        });

        maximizeBtn.addClickCallBack(() -> {
            if (getMaximizedTile() == frame) {
                setMaximizedTile(null);
            } else {
                // Saves the current proportions before the split chain is replaced, so restoring
                // later returns to them; a minimized frame is un-minimized so it is visible when
                // maximized.
                updateWeightsFromUI();
                frame.setMinimized(false);
                setMaximizedTile(frame);
            }
        });

        resetBtn.addClickCallBack(this::resetViews);
        return List.of(maximizeBtn, minimizeBtn, resetBtn);
    }

    /**
     * Minimal tile for the demo: a bordered panel with a title toolbar above the content and plain
     * fields holding its weight and minimized state.
     */
    public static class DemoFrame extends JPanel implements IBreezeTiledFrame {

        private double weight = 1.0;
        private boolean minimized = false;
        private final JPanel toolbar;
        private final String title;

        public DemoFrame(String title, JComponent content) {
            this.title = title;
            setLayout(new BorderLayout());
            setBorder(BorderFactory.createLineBorder(Color.GRAY));
            setMinimumSize(new Dimension(50, 50));
            toolbar = new JPanel(new BorderLayout());
            toolbar.setBackground(Color.LIGHT_GRAY);
            toolbar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.DARK_GRAY));
            toolbar.add(new JLabel(" " + title), BorderLayout.WEST);
            add(toolbar, BorderLayout.NORTH);
            add(content, BorderLayout.CENTER);
        }

        public JPanel getToolbar() { return toolbar; }
        @Override public double getWeight() { return weight; }
        @Override public void setWeight(double w) { this.weight = w; }
        @Override public boolean isMinimized() { return minimized; }
        @Override public void setMinimized(boolean m) { this.minimized = m; }
        @Override public String getTitle() { return title; }
    }

    /**
     * Demo that fills a window with ten equally weighted horizontal tiles, each with a popup
     * holding its tiling buttons.
     */
    public static void main(String[] args) {
        try { UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName()); } catch (Exception e) {}
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("Breeze Proportional Tiler (10 frames)");
            BreezeTiledPane tiler = new BreezeTiledPane(Orientation.HORIZONTAL);
            for (int i = 1; i <= 10; i++) {
                JPanel content = new JPanel();
                content.setBackground(Color.getHSBColor(i / 10f, 0.4f, 0.9f));
                DemoFrame mic = new DemoFrame("Frame " + i, content);
                mic.setWeight(1.0);
                BreezePopupButton btn = new BreezePopupButton(tiler.createButtons(mic));
                mic.getToolbar().add(btn, BorderLayout.EAST);
                tiler.addTile(mic);
            }
            frame.setContentPane(tiler);
            frame.setSize(1200, 600);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
        });
    }
}
