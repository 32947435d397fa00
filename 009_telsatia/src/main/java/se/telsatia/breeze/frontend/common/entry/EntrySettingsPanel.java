package se.telsatia.breeze.frontend.common.entry;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;

/**
 * One side of a {@link MainViewPanel}: holds the settings component that the view offers for its
 * left or right side, and shows or hides it by moving the divider of the split pane it sits in.
 * A toggle button beside the view switches it.
 */
public class EntrySettingsPanel extends JPanel {
    private final JSplitPane splitPane;
    private final AbstractViewPanel viewPanel;
    private final ToggleButton toggleButton;
    private final boolean right;
    private SettingsComponent settingsComponent;
    private boolean settingsVisible = false;
    // Set while the right side was shown before the split pane had a width to measure from.
    private boolean locationPending = false;

    public EntrySettingsPanel(JSplitPane splitPane, AbstractViewPanel viewPanel, ToggleButton toggleButton, boolean right) {
        super(new BorderLayout());
        this.splitPane = splitPane;
        this.viewPanel = viewPanel;
        this.toggleButton = toggleButton;
        this.right = right;
        setBackground(BreezeTheme.getInstance().getSettingPanelBackground());
        // Lets the split pane shrink this side to nothing when it is hidden.
        setMinimumSize(new Dimension(0, 0));
        setVisible(false);
        // The button stays hidden until the view offers a settings component for this side.
        toggleButton.setVisible(false);
        toggleButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                toggleVisible(!settingsVisible);
            }
        });
    }

    /**
     * Takes the settings component of the view for this side and shows the entry in it. A new
     * component is shown or hidden as the view asks; the same one keeps its state.
     */
    public void showEntry(Object entry, Object viewData) {
        SettingsComponent component = right ? viewPanel.getRightSettingsPanel(this) : viewPanel.getLeftSettingsPanel();
        // Compared by identity: the same instance is kept in place, so its state survives a change
        // of entry.
        if (component != settingsComponent) {
            removeAll();
            settingsComponent = component;
            toggleButton.setVisible(component != null);
            if (component != null) {
                add(component.getPanel(), BorderLayout.CENTER);
                // A change of content can change the preferred width, so the panel is laid out
                // again.
                component.setChangeListener(this::revalidate);
                toggleButton.setToolTipText(component.getDescription());
            }
            revalidate();
            repaint();
            // Runs after the component is added, because the divider is placed from this panel's
            // preferred width.
            toggleVisible(component != null && (right ? viewPanel.showRightSettingsPanel() : viewPanel.showLeftSettingsPanel()));
        }
        // Called after toggleVisible, so it receives the visibility just set.
        if (settingsComponent != null) {
            settingsComponent.showEntry(entry, viewData, settingsVisible);
        }
    }

    /**
     * Shows the side at its preferred width, or hides it.
     */
    public void toggleVisible(boolean visible) {
        // The flag is set before the divider is placed, since updateDividerLocation reads it.
        settingsVisible = visible;
        setVisible(visible);
        toggleButton.setExpanded(visible);
        updateDividerLocation();
        if (settingsComponent != null) {
            settingsComponent.toggled(visible);
        }
        // The view is told last, after the divider and the component are updated.
        viewPanel.settingsToggled(right, visible);
    }

    /**
     * The share of extra width the split pane gives its left part when it grows.
     */
    public void setWeight(double weight) {
        // JSplitPane rejects a weight outside 0 to 1.
        splitPane.setResizeWeight(weight);
    }

    /**
     * Called when the split pane is resized; places the divider that could not be placed before
     * the pane had a width.
     */
    public void parentResized() {
        // Only a right side waits for a width; the left side is placed from the left edge and
        // never waits.
        if (locationPending && splitPane.getWidth() > 0) {
            updateDividerLocation();
        }
    }

    private void updateDividerLocation() {
        // Read on every call, so a component whose content grew gets more room when it is shown
        // again.
        int width = getPreferredSize().width;
        if (right) {
            // The right side is measured from the right edge of the pane.
            locationPending = splitPane.getWidth() <= 0;
            // A pane 800 wide and a side 250 wide put the divider at 550. When hidden, the divider
            // sits at the right edge.
            splitPane.setDividerLocation(settingsVisible ? splitPane.getWidth() - width : splitPane.getWidth());
        } else {
            // Hidden puts the divider at 0, so the left side has no width.
            splitPane.setDividerLocation(settingsVisible ? width : 0);
        }
    }

    /**
     * A settings component that a view shows beside it.
     */
    public interface SettingsComponent {
        /**
         * Shows the entry; visible tells whether the side is shown now.
         */
        void showEntry(Object entry, Object viewData, boolean visible);

        /**
         * Called each time the side is shown or hidden.
         */
        void toggled(boolean visible);

        /**
         * The component that is added to the side panel.
         */
        Component getPanel();

        /**
         * Used as the tooltip of the toggle button; null gives none.
         */
        default String getDescription() {
            return null;
        }

        /**
         * The action to run when the content of the component changes.
         */
        default void setChangeListener(Runnable action) {
        }
    }

    /**
     * A plain panel used as a settings component.
     */
    public static abstract class SettingsSidePanel extends JPanel implements SettingsComponent {

        /**
         * Every callback is a no-op, so a subclass overrides only what it needs.
         */
        public SettingsSidePanel(LayoutManager layout) {
            super(layout);
        }

        @Override
        public void showEntry(Object entry, Object viewData, boolean visible) {
        }

        @Override
        public void toggled(boolean visible) {
        }

        @Override
        public Component getPanel() {
            // The panel itself is what gets added to the side.
            return this;
        }
    }

    /**
     * The narrow button beside the view that shows or hides one side; the arrow points the way
     * the side will move.
     */
    public static class ToggleButton extends JPanel {
        /**
         * The arrow is drawn 3 pixels in from each edge, so at this width it is 6 pixels wide and
         * 12 tall.
         */
        private static final int WIDTH = 12;
        private final boolean right;
        private boolean expanded = false;

        public ToggleButton(boolean right) {
            this.right = right;
            // Transparent, so only the arrow shows over the view behind.
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setPreferredSize(new Dimension(WIDTH, 40));
            setMinimumSize(new Dimension(WIDTH, 40));
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
            g2.setStroke(new BasicStroke(2));
            int midY = getHeight() / 2;
            int left = 3, rightEdge = getWidth() - 3;
            // An open left side closes to the left, a closed one opens to the right; the right
            // side the other way round.
            boolean pointLeft = right != expanded;
            if (pointLeft) {
                g2.drawPolyline(new int[]{rightEdge, left, rightEdge}, new int[]{midY - 6, midY, midY + 6}, 3);
            } else {
                g2.drawPolyline(new int[]{left, rightEdge, left}, new int[]{midY - 6, midY, midY + 6}, 3);
            }
            g2.dispose();
        }
    }
}
