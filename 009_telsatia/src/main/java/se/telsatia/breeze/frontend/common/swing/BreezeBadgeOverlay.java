/*
 * Wraps any component in a transparent panel and overlays a 14-pixel round badge on its
 * upper-right corner, optionally drawing short text inside the circle. A custom layout reserves 10
 * extra pixels of width and 6 of height so the badge can overhang the component by 4 pixels.
 * Hovering the badge opens a balloon-shaped popup holding the tooltip. A 50 ms timer polls the
 * pointer and closes the popup once the pointer has left both the circle and the balloon. Clicking
 * opens the URI when one is set, and updateBadge swaps text, colour and tooltip and drops any open
 * popup.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.map.common.BrowserLauncher;

/**
 * Wraps a component and overlays a small round badge in its upper-right corner.
 * Hovering the badge shows a balloon tooltip; clicking it opens the optional URI.
 */
public class BreezeBadgeOverlay extends JPanel {

    private final InfoIcon icon;

    public BreezeBadgeOverlay(Component component, String tooltipText) {
        this(component, tooltipText, null, new Color(70, 130, 180), null);
    }

    public BreezeBadgeOverlay(Component component, String tooltipText, URI uri) {
        this(component, tooltipText, uri, new Color(70, 130, 180), null);
    }

    public BreezeBadgeOverlay(Component component, String tooltipText,
                              URI uri, Color color, String text) {
        setOpaque(false);

        icon = new InfoIcon(tooltipText, uri, color, text);
        // Added before the component so it gets index 0, which Swing paints on top of later
        // children.
        add(icon);
        add(component);

        // Give the component a small right margin so the icon reads clearly
        final Component target = component;
        setLayout(new LayoutManager() {
            @Override public void addLayoutComponent(String name, java.awt.Component comp) {}
            @Override public void removeLayoutComponent(java.awt.Component comp) {}

            @Override
            public Dimension preferredLayoutSize(Container parent) {
                Dimension d = target.getPreferredSize();
                // Example: a 60x20 component gives a 70x26 panel, with the component placed at y 6
                // and the badge spanning x 56 to 70.
                return new Dimension(d.width + 10, d.height + 6);
            }

            @Override public Dimension minimumLayoutSize(Container parent) {
                return preferredLayoutSize(parent);
            }

            @Override
            public void layoutContainer(Container parent) {
                Dimension d = target.getPreferredSize();
                // Uses the preferred size rather than the container's actual size, so any extra
                // room a parent gives is left empty.
                target.setBounds(0, 6, d.width, d.height);
                // Icon sits at top-right, overlapping the component by ~4px
                icon.setBounds(d.width - 4, 0, 14, 14);
            }
        });
    }

    /**
     * The children overlap, so Swing must not assume one child's painting covers another.
     * Returning false makes it repaint both.
     */
    @Override
    public boolean isOptimizedDrawingEnabled() {
        return false;
    }

    public void updateBadge(String newText, Color newColor, String newTooltip){
        icon.update(newText, newColor, newTooltip);
    }

    // ── Info icon ─────────────────────────────────────────────────────────────

    private static final class InfoIcon extends JComponent {

        /**
         * The popup, its content and the polling timer go together. All three are non-null while
         * the balloon is shown, and closePopup resets them.
         */
        private Popup popup;
        private JPanel tipPanel;
        private Timer visibilityTimer;
        private String tooltipText;
        private URI uri;
        private Color color;
        private String text;


        InfoIcon(String tooltipText, URI uri, Color color, String text) {
            this.tooltipText = tooltipText;
            this.uri = uri;
            this.color = Objects.requireNonNullElse(color, new Color(70, 130, 180));
            this.text = text;

            setPreferredSize(new Dimension(14, 14));
            setCursor(uri != null ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
            setOpaque(false);

            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (InfoIcon.this.uri != null)
                        BrowserLauncher.open(InfoIcon.this.uri);
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    // Re-entry is ignored while a balloon is already open, so hovering back and
                    // forth does not stack popups.
                    if (popup != null)
                        return;

                    tipPanel = new JPanel(new BorderLayout());
                    tipPanel.setOpaque(false);
                    tipPanel.setBorder(new BalloonBorder());
                    tipPanel.add(new BreezeLabel(InfoIcon.this.tooltipText, true, 12));

                    Point iconScreen = getLocationOnScreen();
                    // The balloon starts 2 px left of the badge, directly below its 14 px height.
                    // BalloonBorder's arrow tip sits 9 px in from the balloon's edge, so the tip
                    // lands on the badge centre, 7 px in.
                    int popupX = iconScreen.x - 2;
                    int popupY = iconScreen.y + 14;

                    popup = PopupFactory.getSharedInstance().getPopup(InfoIcon.this, tipPanel, popupX, popupY);

                    // Walk up from tipPanel to the icon's own window, making every
                    // JComponent non-opaque and every Window transparent on the way.
                    Window popupWindow = SwingUtilities.getWindowAncestor(InfoIcon.this);
                    // If the popup lives in its own window, clearing opacity on every container
                    // and giving the window a fully transparent background lets the rounded
                    // corners and arrow show what lies beneath.
                    Container ancestor = tipPanel.getParent();
                    while (ancestor != null && ancestor != popupWindow) {
                        if (ancestor instanceof JComponent jc) {
                            jc.setOpaque(false);
                        } else if (ancestor instanceof Window w) {
                            w.setBackground(new Color(0, 0, 0, 0));
                        }
                        ancestor = ancestor.getParent();
                    }

                    popup.show();

                    // Poll cursor position to decide when to close the popup
                    visibilityTimer = new Timer(50, ev -> checkAndClosePopup());
                    visibilityTimer.start();
                }

            });
        }


        /**
         * Closing the popup means the next hover rebuilds the balloon with the new tooltip. A null
         * colour falls back to the default, and blank text leaves the circle empty.
         */
        void update(String newText, Color newColor, String newTooltip){
            this.text = newText;
            this.color = Objects.requireNonNullElse(newColor, new Color(70, 130, 180));
            this.tooltipText = newTooltip;
            closePopup();
            repaint();
        }

        /**
         * Limits mouse hit detection to the circular badge area rather than
         * the full 14x14 bounding box.
         */
        @Override
        public boolean contains(int x, int y) {
            float cx = 7f;
            // The hit area is a circle centred 7 px across, and centred vertically when the
            // component is taller than 14 px. With height 14, the corner (0,0) gives 98 > 49 and
            // falls outside, so the corners trigger neither hover nor click.
            float cy = 7f + (getHeight() - 14) / 2f;  // matches the painted centre
            float radius = 7f;
            return Math.pow(x - cx, 2) + Math.pow(y - cy, 2) <= Math.pow(radius, 2);
        }

        /** Called by the visibility timer: closes popup when cursor leaves icon + panel. */
        private void checkAndClosePopup() {
            // Closes and stops polling when the badge is no longer showing, or when the popup
            // state was already cleared.
            if (popup == null || tipPanel == null || !isShowing()) {
                closePopup();
                return;
            }
            Point mouse = MouseInfo.getPointerInfo().getLocation();
            // Convert screen cursor to this component's local coordinates
            Point local = new Point(mouse);
            SwingUtilities.convertPointFromScreen(local, InfoIcon.this);
            if (contains(local.x, local.y))
                return;  // Still over the circle

            // popupBounds is absolute screen coords, so use screen cursor
            Rectangle popupBounds = new Rectangle(tipPanel.getLocationOnScreen(), tipPanel.getSize());
            // The balloon test uses screen coordinates and includes the border area that holds the
            // arrow.
            if (!popupBounds.contains(mouse))
                closePopup();  // Mouse has left both icon and popup
        }

        private void closePopup() {
            // The pattern matches double as null checks, so calling this before any hover, or
            // twice, only clears fields.
            if (popup instanceof Popup p)
                p.hide();
            if (visibilityTimer instanceof Timer t)
                t.stop();
            popup = null;
            visibilityTimer = null;
            tipPanel = null;
        }

        @Override
        protected void paintComponent(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();
            // Top offset that centres the 14 px circle vertically; with height 14 it is 0.
            int cy = (getHeight() - 14) / 2;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setColor(color);
            g2.fill(new Ellipse2D.Float(0, cy, 14, 14));


            Font serif = new Font("Serif", Font.BOLD, 12);
            if(StringUtils.isNotBlank(text)) {
                g2.setColor(Color.WHITE);
                g2.setFont(serif);
                FontMetrics fm = g2.getFontMetrics();
                // Centres the text in the 14 px square: a string 6 px wide starts at x 4, and the
                // baseline sits half the spare line height below the ascent.
                int tx = (14 - fm.stringWidth(text)) / 2;
                int ty = cy + fm.getAscent() + (14 - fm.getHeight()) / 2;
                g2.drawString(text, tx, ty);
            }

            g2.dispose();
        }
    }

    // ── Balloon border ────────────────────────────────────────────────────────

    /**
     * Paints a flat rounded-rect balloon with a small triangular arrow on top,
     * pointing up toward the icon.
     */
    private static final class BalloonBorder implements Border {

        @Override
        public Insets getBorderInsets(Component c) {
            // The top inset of 10 covers the 6 px arrow plus 4 px of padding; the sides are 8 and
            // the bottom is 4.
            return new Insets(10, 8, 4, 8);  // extra top for arrow
        }

        @Override
        public boolean isBorderOpaque() {
            return false;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int w, int h) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Worked example for x 0, y 0, w 100, h 30: the top edge is at 6, right at 99 and
            // bottom at 29, with the arrow base running from 5 to 13 and its tip at (9, 0).
            int arcR = 4;
            int arrowW = 8;   // total width of the arrow triangle at its base
            int arrowH = 6;   // how far the arrow pokes above the rounded rect
            int left = x;
            int right = x + w - 1;
            int top = y + arrowH;
            int bottom = y + h - 1;
            int arrowX = left + 5;  // left end of the arrow base

            Path2D.Float balloon = new Path2D.Float();
            balloon.moveTo(left + arcR, top);
            balloon.lineTo(arrowX, top);                           // base-left of arrow
            balloon.lineTo(arrowX + arrowW / 2, y);                // tip (poking above)
            balloon.lineTo(arrowX + arrowW, top);                  // back down to base-right
            balloon.lineTo(right - arcR, top);
            balloon.quadTo(right, top, right, top + arcR);
            balloon.lineTo(right, bottom - arcR);
            balloon.quadTo(right, bottom, right - arcR, bottom);
            balloon.lineTo(left + arcR, bottom);
            balloon.quadTo(left, bottom, left, bottom - arcR);
            balloon.lineTo(left, top + arcR);
            balloon.quadTo(left, top, left + arcR, top);
            balloon.closePath();

            // tipPanel is non-opaque, so this fill is the balloon's only background.
            g2.setColor(BreezeTheme.getInstance().getPanelBackground());
            g2.fill(balloon);
            g2.setColor(BreezeTheme.getInstance().getLabelForegroundLittleMoreDifuse());
            g2.draw(balloon);
            g2.dispose();
        }
    }

    /**
     * Demo: a red badge showing "!", which the button turns green, clears of text and gives a new
     * tooltip.
     */
    static void main() throws URISyntaxException {
        JFrame frame = new JFrame();
        frame.setSize(500, 500);
        frame.getContentPane().setLayout(new BorderLayout());
        Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
        frame.setLocation(dim.width / 2 - frame.getSize().width / 2, dim.height / 2 - frame.getSize().height / 2);
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        JPanel center = new JPanel(new GridLayout(0, 1, 10, 10));

        BreezeBadgeOverlay b1 = new BreezeBadgeOverlay(new JLabel("Alert"), "Critical Error", null, Color.RED, "!");

        JButton button = new JButton("Resolve Alert");
        button.addActionListener(e -> {
            b1.updateBadge(null, new Color(40, 167, 69), "System Stable");
        });

        center.add(b1);
        center.add(button);
        frame.add(center, BorderLayout.CENTER);
        frame.setVisible(true);
    }
}
