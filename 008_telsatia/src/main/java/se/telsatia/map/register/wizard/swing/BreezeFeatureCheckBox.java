/*
 * Checkbox that paints its own row: the look-and-feel check icon, a coloured dot, the label text
 * and, when a help URL is given, a help icon that opens that URL in the desktop browser. The inner
 * UI's paint records the help icon's rectangle in helpBounds, and the mouse handlers hit-test
 * against it to switch the cursor and to take clicks away from the checkbox, so the help area only
 * reacts after the first paint. The allowSelection flag gates doClick, setSelected and mouse
 * press, release and click together. getPreferredSize repeats paint's gaps (8, 4, 6) so the
 * painted row fits.
 */
package se.telsatia.map.register.wizard.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.net.URI;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicCheckBoxUI;

public final class BreezeFeatureCheckBox extends JCheckBox {

    private final Icon featureIcon;
    private final Icon helpIcon;
    private final String helpUrl;
    /**
     * Rewritten on every paint; null before the first paint or when the help URL is null or blank.
     */
    private Rectangle helpBounds;
    /**
     * When false, selection changes from code and from the mouse are dropped rather than queued.
     */
    private boolean allowSelection = true;
    private static final Font FEATURE_FONT = loadFont();

    public BreezeFeatureCheckBox(String text, Color color, String helpUrl) {
        super(text);
        this.featureIcon = new FeatureIcon(color);
        this.helpIcon = new ImageIcon(getClass().getResource("/images/material/open_in_browser.png"));
        this.helpUrl = helpUrl;

        setUI(new LeftIconCheckBoxUI());
        setFont(FEATURE_FONT);
        setOpaque(false);
        // Enabling motion events makes processMouseMotionEvent run without any registered
        // listener, which the hand cursor over the help icon depends on.
        enableEvents(java.awt.AWTEvent.MOUSE_MOTION_EVENT_MASK);
        setFocusable(false);
    }

    public void setAllowSelection(boolean allow) {
        this.allowSelection = allow;
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        if (helpBounds != null && helpBounds.contains(e.getPoint())) {
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
            setCursor(Cursor.getDefaultCursor());
        }
        super.processMouseMotionEvent(e);
    }
    
    @Override
    public void doClick() {
        if (allowSelection) {
            super.doClick();
        }
    }

    @Override
    public void setSelected(boolean b) {
        // Calls that would clear the box are dropped too while selection is disallowed.
        if (allowSelection) {
            super.setSelected(b);
        }
    }

    private final class LeftIconCheckBoxUI extends BasicCheckBoxUI {

        @Override
        public void paint(Graphics g, JComponent c) {
            BreezeFeatureCheckBox cb = (BreezeFeatureCheckBox) c;
            // Works on a copy so the antialias hint and colour changes stay off the caller's
            // Graphics; the copy is disposed at the end.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            FontMetrics fm = c.getFontMetrics(c.getFont());

            Icon check = getDefaultIcon();
            int checkW = check.getIconWidth();
            int checkH = check.getIconHeight();
            int rowH = c.getHeight();

            check.paintIcon(c, g2, 0, (rowH - checkH) / 2);

            int iconW = cb.featureIcon.getIconWidth();
            int iconH = cb.featureIcon.getIconHeight();

            int textH = fm.getAscent() + fm.getDescent();

            int iconX = checkW + 8;
            // Centres a text block of ascent plus descent in the row, then centres the dot within
            // its ascent: for rowH 30, ascent 15 and descent 4, textH is 19, so iconY is 5 + 0 =
            // 5.
            int iconY = (rowH - textH) / 2 + (fm.getAscent() - iconH) / 2;

            cb.featureIcon.paintIcon(c, g2, iconX, iconY);

            int textX = iconX + iconW + 4;
            // Baseline that centres the glyphs vertically: with the numbers above, (30 + 15 - 4) /
            // 2 = 20.
            int textY = (rowH + fm.getAscent() - fm.getDescent()) / 2;
            g2.setColor(c.getForeground());
            g2.drawString(cb.getText(), textX, textY);

            if (cb.helpUrl != null && !cb.helpUrl.isBlank()) {
                int helpX = textX + fm.stringWidth(cb.getText()) + 6;
                int helpW = helpIcon.getIconWidth();
                int helpH = helpIcon.getIconHeight();
                int helpY = (rowH - helpH) / 2;
                helpIcon.paintIcon(c, g2, helpX, helpY);
                // Hit area read by both mouse handlers; it follows the text width, so a changed
                // label moves it on the next paint.
                cb.helpBounds = new Rectangle(helpX, helpY, helpW, helpH);
            } else {
                cb.helpBounds = null;
            }

            g2.dispose();
        }

        @Override
        public Dimension getPreferredSize(JComponent c) {
            BreezeFeatureCheckBox cb = (BreezeFeatureCheckBox) c;
            FontMetrics fm = c.getFontMetrics(c.getFont());

            Icon check = getDefaultIcon();
            int checkW = check.getIconWidth();
            int checkH = check.getIconHeight();

            int iconW = featureIcon.getIconWidth();
            int iconH = featureIcon.getIconHeight();

            int textW = fm.stringWidth(cb.getText());
            int textH = fm.getHeight();

            // These offsets must stay equal to those in paint, or the text or help icon is
            // clipped.
            int width = checkW + 8 + iconW + 4 + textW;
            int height = Math.max(checkH, Math.max(iconH, textH));

            if (helpUrl != null && !helpUrl.isBlank()) {
                width += 6 + helpIcon.getIconWidth();
                height = Math.max(height, helpIcon.getIconHeight());
            }
            // Adds 6 pixels of padding in each direction.
            return new Dimension(width + 6, height + 6);
        }
    }

    @Override
    protected void processMouseEvent(MouseEvent e) {
        Point pt = e.getPoint();
        // Every mouse event inside the help icon stops here, so clicking it never toggles the box;
        // only MOUSE_CLICKED opens the browser, and any failure to open it is ignored.
        if (helpBounds != null && helpBounds.contains(pt)) {
            if (e.getID() == MouseEvent.MOUSE_CLICKED && helpUrl != null && !helpUrl.isBlank()) {
                if (Desktop.isDesktopSupported()) {
                    try {
                        Desktop.getDesktop().browse(URI.create(helpUrl));
                    } catch (Exception ignored) {
                    }
                }
            }
            return;
        }
        // Press, release and click are dropped so the button model never arms; enter and exit
        // events still reach the superclass.
        if (!allowSelection && (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED || e.getID() == MouseEvent.MOUSE_CLICKED)) {
            return;
        }
        super.processMouseEvent(e);
    }

    public static final class FeatureIcon implements Icon {

        private final Color color;
        private final int size;

        public FeatureIcon(Color color) {
            this.color = color;
            // Fixed 14-pixel dot, used as both width and height.
            this.size = 14;
        }

        @Override
        public int getIconWidth() {
            return size;
        }

        @Override
        public int getIconHeight() {
            return size;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            FontMetrics fm = c.getFontMetrics(c.getFont());
            int ascent = (fm != null) ? fm.getAscent() : size;
            // Shifts the dot down only when the host font's ascent exceeds the dot size; if the
            // ascent is less than the size, no shift is applied.
            int yy = y + Math.max(0, (ascent - size) / 2);

            g2.setColor(color);
            g2.fillOval(x, yy, size, size);
            g2.dispose();
        }
    }

    private static Font loadFont() {
        try {
            // Font.createFont returns a 1-point font, hence the deriveFont(16f); if the resource
            // is missing or cannot be parsed, bold SansSerif at 16 is used instead.
            InputStream in = BreezeFeatureCheckBox.class.getResourceAsStream("/fonts/ProximaNova-Semibold.otf");
            if (in != null) {
                Font f = Font.createFont(Font.TRUETYPE_FONT, in);
                return f.deriveFont(16f);
            }
        } catch (Exception ignored) {
        }
        return new Font("SansSerif", Font.BOLD, 16);
    }

}
