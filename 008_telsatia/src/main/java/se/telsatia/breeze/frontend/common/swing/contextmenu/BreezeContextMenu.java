/*
 * Builds a popup menu that is shown as a page inside a BreezeFrame. Titles, buttons, separators
 * and submenu entries are stacked in a grid, inside a rounded body with an arrow that points at
 * the anchor point. Callers fill the menu through the add methods, then call show, or
 * setPositionLater followed by frame.addPage. Positioning picks the side of the anchor the body
 * sits on from where the point lies relative to the frame centre, then places and clamps the
 * content panel on a later event-queue turn. Submenus are new instances that keep their parent,
 * and closing walks up that chain.
 */
package se.telsatia.breeze.frontend.common.swing.contextmenu;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.plot.axisplot.windows.LegendWindow;

public class BreezeContextMenu extends AbstractBreezeDialog {
    /**
     * Used as the default inset around added components; addSeparator uses PADDING - 1 (5 px) as
     * its height.
     */
    private static final int PADDING = 6;

    /**
     * The shadow is SHADOW_SIZE stacked rounded rectangles, each with alpha SHADOW_ALPHA. Pixels
     * near the body lie under more layers, so they come out darker than the outer ring.
     */
    private static final int SHADOW_SIZE = 6;
    private static final int SHADOW_ALPHA = 7;
    private static final int SHADOW_OFFSET_Y = 2;
    private final PopupContentPanel contentPanel;
    private final JPanel centerPanel = new JPanel(new GridBagLayout());
    private final JPanel southPanel;
    /**
     * Holds the BorderLayout side ("North", "South", "East", "West") where the arrow spacer sits.
     * It is null until the first setPosition, and PopupContentPanel reads it to carve out the
     * arrow strip.
     */
    private String direction;
    @Setter
    private String forcedDirection;
    /**
     * Thickness of the strip reserved for the arrow. It is also the arrow's half-width and the arc
     * size of the body corners.
     */
    private final int arrowHeight = 10;
    private final int fontSize = 14;
    /**
     * Null for a top-level menu. For a submenu, presses outside it also close this parent chain.
     */
    private final BreezeContextMenu parentMenu;
    private int selectedColumn = -1;
    /**
     * Null until the first positioning. After that, doLayout keeps the content panel at this spot
     * instead of letting the dialog layout move it.
     */
    private Point contentLocation;

    public BreezeContextMenu(BreezeFrame frame, Color swingFrameBackgroundColor) {
        this(frame, swingFrameBackgroundColor, null);
    }

    public BreezeContextMenu(BreezeFrame frame, Color swingFrameBackgroundColor, BreezeContextMenu parentMenu) {
        super(frame, swingFrameBackgroundColor, true, false, -1);
        this.parentMenu = parentMenu;

        // The content panel is non-opaque and fills its own rounded body from getBackground(), so
        // the setting-panel background set here is the body colour.
        contentPanel = new PopupContentPanel();
        BreezeTheme theme = BreezeTheme.getInstance();
        contentPanel.setBackground(theme.getSettingPanelBackground());
        contentPanel.setForeground(theme.getSettingPanelBackground());
        contentPanel.setLayout(new BorderLayout());
        contentPanel.setOpaque(false);

        centerPanel.setOpaque(false);
        contentPanel.add(centerPanel, BorderLayout.CENTER);

        // An empty spacer. setPosition adds it on the arrow side so the layout leaves room for the
        // arrow.
        southPanel = new JPanel();
        southPanel.setOpaque(false);

        add(contentPanel);

        // A press on the dialog closes the menu. For a submenu, the point is converted into frame
        // content-pane coordinates so close can ignore presses inside the content bounds. Presses
        // outside close this menu and its parents.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (parentMenu != null) {
                    MouseEvent ev = SwingUtilities.convertMouseEvent(getComponent(e), e, frame.getContentPane());
                    close(ev.getPoint());
                } else {
                    close(null);
                }
            }
        });

        // The body stays hidden until setPosition has computed a location, so it is not drawn at a
        // default spot.
        contentPanel.setDoPaint(false);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        // The shadow follows the same flag as the content, so both appear together once the menu
        // is positioned.
        if (contentPanel.doPaint) {
            Graphics2D g2 = (Graphics2D) g.create();
            paintShadow(g2);
        }
    }

    private void paintShadow(Graphics2D g2) {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // Body bounds are in content-panel coordinates. They are shifted into dialog coordinates
        // and moved down by SHADOW_OFFSET_Y. For i = 6 the rectangle grows 6 px on every side with
        // arc 32; for i = 1 it grows 1 px with arc 22.
        Rectangle bounds = contentPanel.getBodyBounds();
        bounds.translate(contentPanel.getX(), contentPanel.getY() + SHADOW_OFFSET_Y);

        for (int i = SHADOW_SIZE; i > 0; i--) {
            float alpha = SHADOW_ALPHA;
            g2.setColor(new Color(0, 0, 0, (int) alpha));

            g2.fillRoundRect(
                    bounds.x - i,
                    bounds.y - i,
                    bounds.width + i * 2,
                    bounds.height + i * 2,
                    20 + i * 2,
                    20 + i * 2
            );
        }

        // Disposes the copy created in paintComponent.
        g2.dispose();
    }

    @Override
    public void doLayout() {
        if (contentLocation == null) {
            super.doLayout();
        } else {
            Dimension size = contentPanel.getPreferredSize();
            contentPanel.setBounds(contentLocation.x, contentLocation.y, size.width, size.height);
        }
    }

    public void addComponent(JComponent component) {
        addComponent(component, new Insets(PADDING, PADDING, PADDING, PADDING));
    }

    /**
     * Any call whose static argument type is BreezeMenuButton resolves to this overload. It puts a
     * 1 px separator between two consecutive buttons. Adding button, button gives the rows button,
     * separator, button; a title followed by a button gets no separator.
     */
    private void addComponent(BreezeMenuButton button) {
        int lastRow = centerPanel.getComponentCount();
        if (lastRow > 0) {
            Component lastComponent = centerPanel.getComponent(lastRow - 1);
            if (lastComponent instanceof BreezeMenuButton) {
                SepartorPanel sepPanel = new SepartorPanel(
                        BreezeTheme.getInstance()
                                .darker(BreezeTheme.getInstance().getSettingPanelBackground()), 1);
                addComponent(sepPanel, new Insets(0,0,0,0));
            }
        }

        addComponent(button, new Insets(2,3,2,2));
    }

    /**
     * The row index is the current component count, so separators and titles each take a row.
     * Every row stretches to the full width.
     */
    public void addComponent(JComponent component, Insets insets) {
        int row = centerPanel.getComponentCount();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridy = row;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.insets = insets;

        centerPanel.add(component, constraints);
    }

    public void addTitle(String title) {
        BreezeLabel titleLabel = new BreezeLabel(title, false, fontSize);
        // No bottom inset, so the title sits tight against the row below.
        addComponent(titleLabel, new Insets(PADDING, PADDING, 0, PADDING));
    }

    /**
     * Because but is typed BreezeMenuButton, this goes through the overload that inserts
     * separators.
     */
    public BreezeMenuButton addButton(final String name, final EntryMainHelper.ClickCallBack callBack, String icon) {
        BreezeMenuButton but = new BreezeMenuButton(name, callBack, fontSize, false, icon);
        this.addComponent(but);

        return but;
    }

    /**
     * Add and always close the menu before doing the click.
     */
    public BreezeMenuButton addButtonCloseClick(final String name, final EntryMainHelper.ClickCallBack callBack) {
        return addButtonCloseClick(name, callBack, null);
    }

    public BreezeMenuButton addButtonCloseClick(final String name, final EntryMainHelper.ClickCallBack callBack, String icon) {
        // close(null) closes this menu and, through parentMenu, every ancestor before the callback
        // runs.
        return addButton(name, () -> {
            close(null);
            callBack.doClick();
        }, icon);
    }

    public BreezeMenuButton addSubMenu(final String name, PopupCallback callback) {
        return addSubMenu(name, callback, null);
    }

    public BreezeMenuButton addSubMenu(final String name, PopupCallback callback, String icon) {
        // The button is created without a callback. The click handler builds a fresh child menu on
        // every click and lets the callback fill it. The child is shown only if it ended up with
        // at least one row.
        BreezeMenuButton button = new BreezeMenuButton(name, null, fontSize, true, icon);
        button.addClickCallBack(() -> {
            BreezeContextMenu contextMenu = new BreezeContextMenu(frame, Color.red, this);
            callback.addCustom(contextMenu);
            if (contextMenu.resize()) {
                // The point is mapped from the button's space through the screen into the frame
                // content pane. It is then anchored at the button's right edge and vertical
                // middle.
                Point p = new Point(getLocation());
                SwingUtilities.convertPointToScreen(p, button);
                SwingUtilities.convertPointFromScreen(p, frame.getContentPane());
                contextMenu.setPositionLater(p.x + button.getWidth(), p.y + button.getHeight() / 2);
                frame.addPage(contextMenu);
            }
        });
        addComponent(button);
        return button;
    }

    /**
     * Changes no size. It returns true when the menu has at least one row, and addSubMenu uses
     * that to decide whether to show a submenu.
     */
    public boolean resize() {
        return centerPanel.getComponentCount() > 0;
    }

    public void setDrawArrow(boolean drawArrow) {
        contentPanel.setDrawArrow(drawArrow);
    }

    public void show(MouseEvent e) {
        frame.add(this);
        setPositionLater(e);
    }

    public void setPositionLater(MouseEvent e) {
        // The event is converted to frame coordinates, then frame insets are subtracted so the
        // point matches the frame's inner area.
        MouseEvent ev = SwingUtilities.convertMouseEvent(getComponent(e), e, frame);
        setPositionLater(ev.getX() - frame.getInsets().left, ev.getY()  - frame.getInsets().top);
    }

    /**
     * Events from a LegendWindow are converted relative to its parent instead.
     */
    private static Component getComponent(MouseEvent e) {
        Component component = e.getComponent();
        if (component instanceof LegendWindow window) {
            component = window.getParent();
        }
        return component;
    }

    public void setPositionLater(Point p) {
        // Deferred to a later event-queue turn, so components added in the current turn are in
        // place before measuring.
        SwingUtilities.invokeLater(() -> setPosition(p.x, p.y));
    }

    public void setPositionLater(int x, int y) {
        SwingUtilities.invokeLater(() -> setPosition(x, y));
    }

    /**
     * The side is chosen by whichever normalised offset from the frame centre is larger. In a
     * 900x700 frame, (50,150) gives dx = -400 and dy = -200, so 0.44 > 0.29 and the result is
     * West. (450,600) gives dy = 250 and the result is South. Ties go to North/South.
     */
    private void setPosition(int x, int y) {
        double w = frame.getWidth();
        double h = frame.getHeight();

        double dx = x - w / 2.0;
        double dy = y - h / 2.0;

        double dx1 = Math.abs(dx / w);
        double dy1 = Math.abs(dy / h);

        String dir;
        if (forcedDirection != null) {
            dir = forcedDirection;
        } else {
            // This local shadows the field and only holds the computed side. The comparison below
            // uses the field.
            String direction = "West";
            if (dx1 > dy1) {
                if (dx > 0) {
                    direction = "East";
                }
                dir = direction;
            } else {
                if (dy > 0) {
                    direction = "South";
                } else {
                    direction = "North";
                }
                dir = direction;
            }
        }
        // The spacer is re-added only when the side changes. Adding a component already in a
        // container moves it to the new side. North/South reserve arrowHeight in height; East/West
        // reserve 10 px in width.
        if (!dir.equals(direction)) {
            direction = dir;

            if (direction.equals("South") || direction.equals("North")) {
                southPanel.setPreferredSize(new Dimension(0, arrowHeight));
            } else {
                southPanel.setPreferredSize(new Dimension(10, 0));
            }
            contentPanel.add(southPanel, direction);
            contentPanel.revalidate();
        }

        // Deferred again so the preferred size is read after the revalidate above has taken the
        // spacer into account.
        SwingUtilities.invokeLater(() -> {
            Dimension size = contentPanel.getPreferredSize();
            int oX = 0;
            int oY = 0;

            // The offset makes the arrow tip land on the anchor. For West, a 200x100 panel at
            // (50,150) gets oX = 0 and oY = -50, which gives (50,100). East shifts left by the
            // full width. North centres horizontally below the point, and South places the panel
            // above it.
            if (direction.equals("East") || direction.equals("West")) {
                oY = -size.height /2;

                if (direction.equals("East")) {
                    oX = -size.width;
                }
            } else {
                oX = -size.width /2;

                if (direction.equals("South")) {
                    oY = -size.height;
                }
            }

            int newX = x + oX;
            int newY = y + oY;
            // Clamping keeps the panel inside the frame. If the panel is larger than the frame,
            // the maximum is 0 and the panel is pinned to the top-left.
            int maxX = Math.max(0, frame.getWidth() - size.width);
            int maxY = Math.max(0, frame.getHeight() - size.height);

            newX = Math.clamp(newX, 0, maxX);
            newY = Math.clamp(newY, 0, maxY);
            contentLocation = new Point(newX, newY);
            contentPanel.setBounds(newX, newY, size.width, size.height);
            contentPanel.setDoPaint(true);
            repaint();
        });
    }

    public void close() {
        close(null);
    }

    /**
     * A null point closes the menu unconditionally. Otherwise it closes only when the point lies
     * outside the content panel, and then passes the same point to the parent.
     */
    private void close(Point p) {
        if (p == null || !contentPanel.getBounds().contains(p.x, p.y)) {
            close(false, null);
            if (parentMenu != null) {
                parentMenu.close(p);
            }
        }
    }

    /**
     * Counts every row, including titles and separators, not just buttons.
     */
    public int getItems() {
        return centerPanel.getComponentCount();
    }

    public void addSeparator() {
        BreezeTheme theme = BreezeTheme.getInstance();
        // A thicker 5 px band in panel background colour, unlike the 1 px line placed
        // automatically between buttons.
        SepartorPanel sepPanel = new SepartorPanel(theme.getPanelBackground(), PADDING - 1);
        addComponent(sepPanel, new Insets(0, 0, 0, 0));
    }

    /**
     * Clicks the first button whose label starts with text. An empty text matches the first
     * button. If the match is disabled, doClick does nothing but the method still returns. It
     * throws only when no button matches.
     */
    public void clickItemWithText(String text) {
        for (Component component : centerPanel.getComponents()) {
            if (component instanceof BreezeMenuButton butt) {
                if (butt.getText().startsWith(text)) {
                    butt.doClick();
                    return;
                }
            }
        }
        throw new RuntimeException("No item with text '" + text + "' found in popup");
    }

    public void setColumn(int col)  {
        selectedColumn = col;
    }

    public int getSelectedColumn() {
        return selectedColumn;
    }

    /**
     * Demo that opens a 900x700 frame with a titled menu, two closing buttons and a disabled
     * submenu entry.
     */
    static void main() {
        SwingUtilities.invokeLater(() -> {
            BreezeFrame frame1 = new BreezeFrame(UpdateHelper.Product.Breeze);
            frame1.setDefaultCloseOperation(JDialog.EXIT_ON_CLOSE);
            frame1.setSize(900, 700);
            frame1.setLocationRelativeTo(null);
            frame1.setVisible(true);

            BreezeContextMenu menu = new BreezeContextMenu(frame1, Color.red);
            menu.addTitle("TITLE");
            menu.setPosition(50, 150);
            menu.addButtonCloseClick("OP 1", () -> System.out.println("OP 1 clicked"));
            menu.addButtonCloseClick("OP 2", () -> System.out.println("OP 2 clicked"));
            BreezeMenuButton op3 = menu.addSubMenu("OP 3", (subMenu) -> {
                subMenu.addButtonCloseClick("Test", () -> System.out.println("OP 3 clicked"));
            });
            op3.setEnabled(false);

            frame1.addPage(menu);
        });
    }

    /**
     * A non-static inner class, because it reads the outer menu's direction and arrowHeight to
     * shape its body and arrow.
     */
    public class PopupContentPanel extends JPanel {

        @Setter
        private boolean doPaint = false;

        @Setter
        private boolean drawArrow = true;

        public PopupContentPanel() {
            setOpaque(false);
        }

        /**
         * Removes the arrow strip from the side that holds the spacer. For a 200x110 panel, South
         * gives (0,0,200,100) and North gives (0,10,200,100). With direction null, the whole panel
         * is returned.
         */
        public Rectangle getBodyBounds() {
            int w = getWidth();
            int h = getHeight();
            int dx = 0;
            int dy = 0;

            if (Objects.equals(direction, "South")) {
                h -= arrowHeight;
            } else if (Objects.equals(direction, "North")) {
                dy = arrowHeight;
                h -= arrowHeight;
            } else if (Objects.equals(direction, "West")) {
                dx = arrowHeight;
                w -= arrowHeight;
            } else if (Objects.equals(direction, "East")) {
                w -= arrowHeight;
            }
            return new Rectangle(dx, dy, w, h);
        }

        /**
         * The outline is drawn after super.paint, so it lies on top of the child components at the
         * body edge.
         */
        @Override
        public void paint(Graphics g) {
            if (!doPaint) {
                return;
            }
            super.paint(g);

            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Rectangle bounds = getBodyBounds();
            int dx = bounds.x;
            int dy = bounds.y;
            int w = bounds.width;
            int h = bounds.height;

            g2.setColor(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
            g2.drawRoundRect(dx, dy, w - 1, h - 1, arrowHeight, arrowHeight);
        }

        /**
         * The arrow is defined pointing down from the origin. The origin is moved to the middle of
         * the body edge facing the anchor and rotated so the tip reaches the panel edge. For East,
         * (0,10) rotated by -π/2 becomes (10,0), which, from w - 1, ends at the panel's last
         * column.
         */
        @Override
        protected void paintComponent(Graphics g) {
            if (!doPaint) {
                return;
            }

            super.paintComponent(g);

            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            Rectangle bounds = getBodyBounds();
            int dx = bounds.x;
            int dy = bounds.y;
            int w = bounds.width;
            int h = bounds.height;

            g2.setColor(getBackground());
            g2.fillRoundRect(dx, dy, w, h, 2 * arrowHeight, 2 * arrowHeight);

            if (drawArrow) {
                AffineTransform af = g2.getTransform();

                if (Objects.equals(direction, "South")) {
                    g2.translate(w / 2, h - 1);
                } else if (Objects.equals(direction, "North")) {
                    g2.translate(w / 2, arrowHeight);
                    g2.rotate(Math.PI);
                } else if (Objects.equals(direction, "West")) {
                    g2.translate(arrowHeight, h / 2);
                    g2.rotate(Math.PI / 2.0);
                } else if (Objects.equals(direction, "East")) {
                    g2.translate(w - 1, h / 2);
                    g2.rotate(-Math.PI / 2.0);
                }

                // The filled triangle starts one pixel above the edge so it overlaps the body
                // without a seam.
                GeneralPath arrowInside = new GeneralPath() ;
                arrowInside.moveTo(-arrowHeight, -1) ;
                arrowInside.lineTo(-1, arrowHeight) ;
                arrowInside.lineTo(arrowHeight, -1) ;
                arrowInside.closePath();

                g2.setColor(BreezeTheme.getInstance().getPanelBackground());
                g2.fill(arrowInside);

                g2.setColor(BreezeTheme.getInstance().getLabelForegroundLittleMoreDifuse());
                g2.setStroke(new BasicStroke(1));

                // Left open, without closePath, so only the two slanted sides are stroked and no
                // line is drawn across the joint with the body.
                GeneralPath arrow = new GeneralPath();
                arrow.moveTo(-arrowHeight, 0);
                arrow.lineTo(-1, arrowHeight);
                arrow.lineTo(arrowHeight, 0);

                g2.draw(arrow);

                // Restores the transform so later painting is not rotated or shifted.
                g2.setTransform(af);
            }
        }
    }

    /**
     * Called on every submenu click to fill the freshly created child menu.
     */
    public interface PopupCallback {
        void addCustom(BreezeContextMenu menu);
    }

    private static class SepartorPanel extends JPanel {
        public SepartorPanel(Color color, int height) {
            setBackground(color);
            // A preferred width of 0 leaves the width to the horizontal fill of the grid
            // constraints.
            setPreferredSize(new Dimension(0, height));
        }
    }

    /**
     * A grid row: optional icon in column 0, submenu marker in column 1, and the name in column 2,
     * which takes the extra width.
     */
    public static class BreezeMenuButton extends JPanel {
        @Getter
        private final JLabel iconLabel;
        private final JLabel subMenuLabel = new JLabel();
        private final JLabel nameLabel = new JLabel();
        /**
         * Holds the most recently assigned callback. Each call to addClickCallBack replaces it and
         * also adds another release listener.
         */
        private EntryMainHelper.ClickCallBack clickCallBack;
        /**
         * The hover colour painted in paintComponent. The enter and exit handlers switch it
         * between the setting and gradient backgrounds.
         */
        private Color backgroundColor;

        public BreezeMenuButton(String name, EntryMainHelper.ClickCallBack clickCallBack, int fontSize, boolean subMenu, String iconName) {
            super(new GridBagLayout());

            Font font = new Font("Tahoma", Font.PLAIN, fontSize);
            BreezeTheme theme = BreezeTheme.getInstance();

            iconLabel = new JLabel();
            Optional.ofNullable(iconName).ifPresent(s -> iconLabel.setIcon(ImageHelper.getResourceIcon(s)));

            subMenuLabel.setFont(font);
            subMenuLabel.setForeground(theme.getLabelForeground());
            // Non-submenu buttons get a blank in the fixed 10x10 marker slot, so names line up
            // across all rows.
            subMenuLabel.setText(subMenu ? "\u203a" : " ");
            subMenuLabel.setPreferredSize(new Dimension(10,10));
            subMenuLabel.setMinimumSize(new Dimension(10,10));

            nameLabel.setFont(font);
            nameLabel.setText(name);
            nameLabel.setForeground(theme.getLabelForeground());

            // The width is 120% of the name's pixel width, at least 180 px. A 100 px name gives
            // 180; a 200 px name gives 240. The height is twice the font size, so 28 px at size
            // 14.
            int w = (int) (getFontMetrics(font).stringWidth(name) * 1.2);
            setPreferredSize(new Dimension(Math.max(180, w), fontSize * 2));

            Optional.ofNullable(clickCallBack).ifPresent(this::addClickCallBack);

            MouseAdapter adapter = new MouseAdapter() {
                @Override
                public void mouseEntered(MouseEvent e) {
                    mouseEnteredLocal();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    mouseExitedLocal();
                }
            };

            // Child labels receive their own mouse events, so hover listeners are attached to them
            // as well as to the panel.
            Stream.of(this, subMenuLabel, nameLabel, iconLabel).forEach(comp -> comp.addMouseListener(adapter));

            if (iconName != null) {
                GridBagConstraints gbc = new GridBagConstraints();
                gbc.gridx = 0;
                add(iconLabel, gbc);
            }

            GridBagConstraints gbc = new GridBagConstraints();
            gbc.gridx = 1;
            gbc.insets = new Insets(0, 5, 0, 5);
            add(subMenuLabel, gbc);

            gbc = new GridBagConstraints();
            gbc.gridx = 2;
            gbc.weightx = 1.0;
            gbc.anchor = GridBagConstraints.WEST;

            add(nameLabel, gbc);

            setBackground(backgroundColor = theme.getSettingPanelBackground());
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }

        /**
         * Also greys the labels and drops the hand cursor. The hover handlers check isEnabled, so
         * a disabled button keeps its colour.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            subMenuLabel.setEnabled(enabled);
            nameLabel.setEnabled(enabled);
            iconLabel.setEnabled(enabled);
            setCursor(Cursor.getPredefinedCursor(enabled ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        }

        public String getText() {
            return nameLabel.getText();
        }

        public void addClickCallBack(EntryMainHelper.ClickCallBack clickCallBack) {
            this.clickCallBack = clickCallBack;

            MouseAdapter ma = new MouseAdapter() {
                @Override
                public void mouseReleased(MouseEvent e) {
                    // The click fires only when a left-button release lands inside the button
                    // bounds after converting from the source component, so dragging off the
                    // button before releasing cancels it.
                    if (isEnabled() && SwingUtilities.isLeftMouseButton(e)) {
                        if (contains(SwingUtilities.convertPoint(e.getComponent(), e.getPoint(), BreezeMenuButton.this))) {
                            doClick();
                        }
                    }
                }
            };

            Stream.of(this, subMenuLabel, nameLabel).forEach(comp -> comp.addMouseListener(ma));
        }

        public void doClick() {
            if (isEnabled()) {
                // Takes focus before running the callback.
                requestFocus();
                clickCallBack.doClick();
            }
        }

        protected void mouseEnteredLocal() {
            if (isEnabled()) {
                backgroundColor = BreezeTheme.getInstance().getPanelGradientBackground2();
                repaint();
            }
        }

        protected void mouseExitedLocal() {
            if (isEnabled()) {
                backgroundColor = BreezeTheme.getInstance().getSettingPanelBackground();
                repaint();
            }
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            // Disabled buttons paint their background at 50% opacity.
            if (!isEnabled()) {
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
            }
            g2.setColor(backgroundColor);
            g2.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 10, 10);
            g2.dispose();
        }
    }
}
