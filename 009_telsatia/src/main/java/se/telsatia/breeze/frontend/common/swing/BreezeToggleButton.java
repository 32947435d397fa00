/*
 * Toggle button that paints its own rounded background, coloured by enabled, hover and selected
 * state, and draws an outline only when it has text. An optional PNG icon is loaded from the
 * classpath and swapped for a grayed copy while the button is disabled. A mouse-motion listener
 * sets the hover state and thickens the outline from 1 to 2 pixels, and a mouse-exit listener
 * resets both. The Swing border is hidden and the content area is left unfilled, so paintComponent
 * draws the whole background itself.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.FilteredImageSource;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JToggleButton;

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.util.ImageHelper;

public class BreezeToggleButton extends JToggleButton implements BreezeButtonInterface {

    private ImageIcon icon;
    private ImageIcon grayedIcon;
    private boolean isHover;
    /**
     * Fixed in the constructor: empty or null text selects the setting-panel background, any other
     * text the panel background.
     */
    private final Color bgColor;
    private final int radius = 10;
    private int borderWidth = 1;

    public BreezeToggleButton(String desc) {
        super(desc);
        setFocusable(false);
        setFont(new Font("Tahoma", Font.PLAIN, 12));
        bgColor = StringUtils.isEmpty(desc) ? BreezeTheme.getInstance().getSettingPanelBackground() : BreezeTheme.getInstance().getPanelBackground();
        init();
    }

    public BreezeToggleButton(String desc, String tooltip) {
        this(desc);
        setToolTipText(tooltip);
    }

    /**
     * Joins the group before any selection, so selecting through the group deselects the other
     * members.
     */
    public BreezeToggleButton(String desc, String resourceName, ButtonGroup buttonGroup, boolean isSelected, Runnable callback) {
        this(desc);
        buttonGroup.add(this);
        setCallback(callback);
        setResourceIcon(resourceName);
        if (isSelected) {
            buttonGroup.setSelected(getModel(), true);
        }
        init();
    }

    private void init() {
        setForeground(BreezeTheme.getInstance().getLabelForeground());
        setContentAreaFilled(false);
        setCursor(Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));

        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseExited(MouseEvent e) {
                super.mouseExited(e);
                isHover = false;
                borderWidth = 1;
                repaint();
            }
        });
        addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {
                super.mouseMoved(e);
                isHover = true;
                borderWidth = 2;
                repaint();
            }
        });
        setBorderPainted(false);
    }

    /**
     * Precedence is disabled, then hover, then selected, then the base colour, so a hovered
     * selected button shows the hover colour.
     */
    private Color getBackgroundColor() {
        BreezeTheme theme = BreezeTheme.getInstance();
        if (!isEnabled()) {
            return theme.getPanelBackground();
        }
        if (isHover) {
            return theme.getToggleButtonHoverColor();
        }
        if (isSelected()) {
            return theme.getToggleButtonSelectedColor();
        }
        return bgColor;
    }

    @Override
    public boolean isRolloverEnabled() {
        return true;
    }

    /**
     * Each call adds another action listener, and earlier callbacks stay registered.
     */
    public void setCallback(Runnable callback) {
        addActionListener(l -> callback.run());
    }

    /**
     * Loads "/images/<name>.png" through EntryMainPanel's class loader; a null name or a missing
     * resource leaves the button unchanged. In dark mode a grayscale icon is recoloured, and the
     * text is moved below the icon.
     */
    public void setResourceIcon(String icon) {
        if (icon != null) {
            URL url = EntryMainPanel.class.getResource("/images/" + icon + ".png");
            if (url != null) {
                BreezeTheme theme = BreezeTheme.getInstance();
                this.icon = new ImageIcon(url);

                if (theme.isDarkMode() && ImageHelper.isGrayscaleIcon(this.icon, false)) {
                    this.icon = ImageHelper.changeGrayBrightnessDarkTheme(this.icon);
                }
                setIcon(this.icon);
                setVerticalTextPosition(BOTTOM);
                setHorizontalTextPosition(CENTER);
                setFont(new Font("Tahoma", Font.PLAIN, 12));
                setMargin(new Insets(4, 2, 4, 2));
            }
        }
    }

    /**
     * Puts the text beside the icon, left aligned, and fixes the size at 150 x 25.
     */
    public void moveDescToRightSide() {
        setVerticalTextPosition(CENTER);
        setHorizontalTextPosition(TRAILING);
        setHorizontalAlignment(LEADING);
        setFont(new Font("Tahoma", Font.PLAIN, 10));
        Dimension dimension = new Dimension(150, 25);
        setPreferredSize(dimension);
        setMinimumSize(dimension);
    }

    /**
     * Built on first use and then cached; the GrayFilter brightens in light mode and darkens in
     * dark mode, at 50 percent gray.
     */
    private ImageIcon getGrayedIcon() {
        if (icon != null && grayedIcon == null) {
            this.grayedIcon = new ImageIcon(Toolkit.getDefaultToolkit()
                    .createImage(new FilteredImageSource(this.icon.getImage().getSource(), new GrayFilter(!BreezeTheme.getInstance().isDarkMode(), 50))));
        }
        return grayedIcon;
    }

    /**
     * Swaps between the normal and grayed icon so the icon follows the enabled state.
     */
    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        if (icon != null) {
            if (b) {
                this.setIcon(icon);
            } else {
                this.setIcon(getGrayedIcon());
            }
        }
        repaint();
    }

    public void setPreferredAndMinimumSize(Dimension size) {
        this.setPreferredSize(size);
        this.setMinimumSize(size);
    }

    /**
     * The fill covers the full bounds. The outline is inset by half the stroke width so it stays
     * inside them: with width 2 it starts at (1, 1) and is 2 pixels smaller in each dimension.
     * Calling super afterwards paints the icon and text on top.
     */
    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2d = (Graphics2D) g;

        g2d.setColor(getBackgroundColor());
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.fill(new RoundRectangle2D.Float(0, 0, getWidth(), getHeight(), radius, radius));

        if (StringUtils.isNotEmpty(getText())) {
            g2d.setColor(getForeground());
            g2d.setStroke(new BasicStroke(borderWidth));
            g2d.draw(new RoundRectangle2D.Float(borderWidth / 2f, borderWidth / 2f, getWidth() - borderWidth, getHeight() - borderWidth, radius, radius));
        }
        super.paintComponent(g2d);
    }

    /**
     * Demo window with grouped, disabled, icon-only and plain toggle buttons next to a regular
     * button.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setTitle("Toggle button");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        BreezePanel panel = new BreezePanel();
        ButtonGroup group = new ButtonGroup();
        BreezeToggleButton disabledZoomOut = new BreezeToggleButton("zoom out", "explore/zoom_out", group, false, () -> System.out.println("Toggle"));
        disabledZoomOut.setEnabled(false);
        EntryMainHelper.addComponent(panel, EntryMainHelper.createButton("All", "explore/zoom_all", () -> System.out.println("reg")));
        EntryMainHelper.addComponent(panel, new BreezeToggleButton("zoom in", "explore/zoom_in", group, false, () -> System.out.println("Toggle")), false, 0, 0);
        EntryMainHelper.addComponent(panel, disabledZoomOut, false, 0, 0);
        EntryMainHelper.addComponent(panel, new BreezeToggleButton("zoom out"), false, 0, 0);
        EntryMainHelper.addComponent(panel, new BreezeToggleButton(null, "delete", group, false, () -> System.out.println("no text icon")), false, 0, 0);
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.setSize(200, 200);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);

    }
}
