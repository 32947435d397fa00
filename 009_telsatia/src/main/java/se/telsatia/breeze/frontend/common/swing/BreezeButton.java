/*
 * Builds a clickable panel that acts as a button, with one label for icon and text and an optional
 * description label below it. A hover listener attached straight to the panel swaps in hover,
 * pressed and grayed versions of the icon, built on first use. For icon-less buttons with a
 * rounded border, it thickens the outline and shifts the background instead. Every other mouse
 * listener is wrapped in ButtonMouseAdapter, and doClick reaches only those wrappers. The icon
 * field caches whatever the label holds, and setIcon clears every cached variant so they are
 * rebuilt from the new image.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;

import javax.swing.BorderFactory;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.util.ImageHelper;

@SuppressWarnings({ "serial", "unchecked" })
public class BreezeButton extends JPanel implements BreezeButtonInterface {

    // Registered through super.addMouseListener so it is not wrapped; this is why addHoverEffects
    // can find it by equality and why doClick passes it over.
    private MouseAdapter hoverEffectListener;
    // When true, setText installs the RoundedBorder, and hover on an icon-less button changes
    // stroke and background; setRoundedborder rebuilds the border after a change.
    @Getter
    private boolean	     roundedborder	  = true;
    private Color		 baseBorderColor	  = BreezeTheme.getInstance().getLabelForegroundDifuse();
    // Paints the panel's own background before the outline, and since the panel is not opaque,
    // that fill is what shows as the button face.
    private final RoundedBorder	border		  = new RoundedBorder(this, baseBorderColor, 1);
    // Cache of the label's base icon, filled by getIcon; it outlives setIconVisible(false), which
    // empties the label, so showing again restores the same image.
    private ImageIcon	 icon;
    // The grayed, hover and pressed variants are built on first use from icon and reset to null by
    // setIcon.
    private ImageIcon	 grayedIcon;
    private ImageIcon	 hoverIcon;
    private ImageIcon	 pressedIcon	  = null;
    // Background asked for by callers; while disabled the panel shows disabledBackground instead,
    // and hover derives its shade from this value.
    private Color		 bgColor;

    private final JLabel descLabel		  = new JLabel();
    private final JLabel imageLabel	  = new JLabel();

    @Setter
    private Color		 disabledBackground = BreezeTheme.getInstance().getSettingPanelBackground();

    // Set to the left click just before the callback runs, so the callback can read it through
    // getClickEvent.
    @Getter
    private MouseEvent	 clickEvent;

    // Shared by setDescForegroundReal and setTextForeground and restored on both labels when
    // re-enabled, so whichever ran last decides; after the constructor it is the theme's label
    // foreground.
    private Color		 fgColor;

    // Kept by setResourceIcon even when loading fails, for updateIcon and cloneButton.
    private String		 iconName;

    // The callback last added, for cloneButton.
    private EntryMainHelper.ClickCallBack clickCallBack;

    private IconLocation currentIconLocation = IconLocation.LEFT;

    public enum IconLocation {
	LEFT, RIGHT
    }

    // Text must not be null, since setText calls isEmpty on it.
    public BreezeButton(String text, EntryMainHelper.ClickCallBack clickCallBack) {
	this();
	setText(text);
	if (clickCallBack != null) addClickCallBack(clickCallBack);
    }

    // Each call adds one more listener, so earlier callbacks keep firing and only the newest is
    // kept in the field. The adapter passes through the overridden addMouseListener and so is
    // wrapped in ButtonMouseAdapter.
    public void addClickCallBack(EntryMainHelper.ClickCallBack clickCallBack) {
	this.clickCallBack = clickCallBack;
	addMouseListener(new MouseAdapter() {
	    @Override
	    public void mouseClicked(MouseEvent evt) {
		if (SwingUtilities.isLeftMouseButton(evt)) {
		    clickEvent = evt;
		    requestFocus();
		    clickCallBack.doClick();
		}
	    }
	});
    }

    public BreezeButton() {
	// imageLabel takes the first cell and descLabel sits below it at column 0, row 1; the panel is
	// left transparent so RoundedBorder paints the face.
	super(new GridBagLayout());
	setOpaque(false);
	setCursor(BreezeFrame.getHandCursor());

	imageLabel.setFont(new Font("Tahoma", 0, 20));
	imageLabel.setFocusable(false);
	imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
	imageLabel.setCursor(BreezeFrame.getHandCursor());
	GridBagConstraints gridBagConstraints = new GridBagConstraints();
	add(imageLabel, gridBagConstraints);

	descLabel.setFont(new Font("Tahoma", 0, 12));
	descLabel.setText("Text");
	descLabel.setCursor(BreezeFrame.getHandCursor());
	gridBagConstraints = new GridBagConstraints();
	gridBagConstraints.gridx = 0;
	gridBagConstraints.gridy = 1;
	gridBagConstraints.anchor = GridBagConstraints.NORTH;
	gridBagConstraints.insets = new Insets(2, 0, 0, 0);
	add(descLabel, gridBagConstraints);
	// An empty description hides descLabel.
	setDesc("");

	hoverEffectListener = new MouseAdapter() {

	    @Override
	    public void mouseEntered(MouseEvent e) {
		mouseEnteredLocal();
	    }

	    @Override
	    public void mouseExited(MouseEvent e) {
		mouseExitedLocal();
	    }

	    @Override
	    public void mousePressed(MouseEvent e) {
		// Only a left press on an enabled button with an icon swaps in the pressed image; release
		// goes through mouseExited to restore the base image.
		if (SwingUtilities.isLeftMouseButton(e)) {
		    ImageIcon icon = getIcon();
		    if (isEnabled() && icon != null) {
			setIconLocal(getPressedIcon());
		    }
		}
	    }

	    @Override
	    public void mouseReleased(MouseEvent e) {
		mouseExited(e);
	    }

	};
	super.addMouseListener(hoverEffectListener);

	BreezeTheme theme = BreezeTheme.getInstance();
	setBackground(theme.getPanelBackground());
	setDescForegroundReal(theme.getButtonForeground());
	descLabel.setForeground(theme.getLabelForeground());
	setTextForeground(theme.getLabelForeground());
    }

    // Without an icon, a rounded button's outline grows from 1 to 2 and its face shifts:
    // Color.darker scales each channel by 0.7, so (200, 200, 200) becomes (140, 140, 140).
    // brighter is used only when bgColor is the very DARK_BACKGROUND_COLOR instance, as ==
    // compares references.
    protected void mouseEnteredLocal() {
	if (isEnabled()) {
	    ImageIcon icon = getIcon();
	    if (icon != null) {
		setIconLocal(getHoverIcon());
	    }
	    else {
		if (roundedborder) {
		    border.setStrokeWidth(2);
		    // super.setBackground skips the override, so bgColor keeps the base colour for
		    // mouseExitedLocal to restore.
		    super.setBackground(bgColor == BreezeTheme.DARK_BACKGROUND_COLOR ? bgColor.brighter() : bgColor.darker());
		}
	    }
	}
    }

    protected void mouseExitedLocal() {
	if (isEnabled()) {
	    ImageIcon icon = getIcon();
	    if (icon != null) {
		setIconLocal(icon);
	    }
	    else {
		if (roundedborder) {
		    border.setStrokeWidth(1);
		    super.setBackground(bgColor);
		}
	    }
	}
    }

    // Wraps each caller-supplied listener in ButtonMouseAdapter.
    @Override
    public synchronized void addMouseListener(MouseListener l) {
	super.addMouseListener(new ButtonMouseAdapter(this, l));
    }

    // Removes the hover listener as well; addHoverEffects puts it back.
    public void clearMouseListeners() {
	MouseListener[] mouseListeners = getMouseListeners();
	for (MouseListener mouseListener : mouseListeners) {
	    removeMouseListener(mouseListener);
	}
    }

    // Returns early if the hover listener is already registered, so its handlers never run twice
    // for one event.
    public void addHoverEffects() {
	MouseListener[] mouseListeners = getMouseListeners();
	for (MouseListener mouseListener : mouseListeners) {
	    if (mouseListener.equals(hoverEffectListener)) {
		return;
	    }
	}
	super.addMouseListener(hoverEffectListener);
    }

    @Override
    public void doClick() {
	requestFocus();

	MouseListener[] listener = getMouseListeners();
	for (MouseListener element : listener) {
	    if (element instanceof ButtonMouseAdapter) {
		((ButtonMouseAdapter) element).triggerEvent(new MouseEvent(this, 0, System.currentTimeMillis(), 0, 0, 0, 0, true, 1));
	    }
	}
    }

    public Color getBorderColor() {
	return border.getColor();
    }

    public String getDesc() {
	return descLabel.getText();
    }

    public Color getDescForeground() {
	return descLabel.getForeground();
    }

    public String getText() {
	return imageLabel.getText();
    }

    public Font getTextFont() {
	return imageLabel.getFont();
    }

    public void setTextFont(Font font) {
	imageLabel.setFont(font);
    }

    // Keeps name and style: a plain 20-point Tahoma font with size 14 becomes plain 14-point
    // Tahoma.
    public void setTextFontSize(int size) {
	Font font = imageLabel.getFont();
	imageLabel.setFont(new Font(font.getFontName(), font.getStyle(), size));
    }

    public void setFontStyle(int style) {
	Font font = imageLabel.getFont();
	imageLabel.setFont(new Font(font.getFontName(), style, font.getSize()));
    }

    @Override
    public void setBackground(Color bg) {
	bgColor = bg;
	super.setBackground(isEnabled() ? bgColor : disabledBackground);
    }

    public void setBaseBorderColor(Color borderColor) {
	this.baseBorderColor = borderColor;
	setBorderColor(borderColor);
    }

    public void setBorderColor(Color borderColor) {
	if (border != null) border.setColor(borderColor);
    }

    // desc must not be null; an empty string hides the label.
    public void setDesc(String desc) {
	descLabel.setText(desc);
	descLabel.setVisible(!desc.isEmpty());
    }

    public void setDescForegroundReal(Color color) {
	this.fgColor = color;
	descLabel.setForeground(color);
    }

    public void setDescForeground(Color color) {

    }

    public void setToolTipText(String text) {
	super.setToolTipText(text);
    }

    @Override
    public void setEnabled(boolean enabled) {
	super.setEnabled(enabled);

	icon = getIcon();
	if (icon != null) {
	    if (enabled) {
		setIconLocal(icon);
		descLabel.setForeground(fgColor);
	    }
	    else {
		setIconLocal(getGrayedIcon());
		descLabel.setForeground(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
	    }
	}
	imageLabel.setForeground(enabled ? fgColor : BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
	super.setBackground(enabled ? bgColor : disabledBackground);
    }

    // icon is cleared after the label is set, so the next getIcon reads the adapted image and the
    // variants are rebuilt from it.
    public void setIcon(ImageIcon icon) {
	setIconLocal(adaptIconToTheme(icon));
	pressedIcon = null;
	hoverIcon = null;
	grayedIcon = null;
	this.icon = null;
    }

    // Only grayscale icons in dark mode are changed; null and other icons pass through.
    protected ImageIcon adaptIconToTheme(ImageIcon icon) {
	if (icon != null && BreezeTheme.getInstance().isDarkMode() && ImageHelper.isGrayscaleIcon(icon)) {
	    icon = ImageHelper.changeGrayBrightnessDarkTheme(icon);
	}
	return icon;
    }

    // getIcon casts the label's icon to ImageIcon, so any other Icon type makes it throw
    // ClassCastException.
    public void setIconLocal(Icon icon) {
	imageLabel.setIcon(icon);
    }

    public Icon getIconLocal() {
	return imageLabel.getIcon();
    }

    // Loads iconName again, so adaptIconToTheme runs against the current theme.
    public void updateIcon() {
	setResourceIcon(iconName);
    }

    public void setResourceIcon(String iconName) {
	setResourceIcon(iconName, false);
    }

    public void setResourceIcon(String iconName, boolean forceWhite) {
	this.iconName = iconName;
	// A missing resource leaves the current icon as it was.
	ImageIcon resource = ImageHelper.getResourceIcon(iconName);
	if (resource != null) {
	    setIcon(forceWhite ? ImageHelper.changeGrayBrightness(resource, 100) : resource);
	}
    }

    public void setIconVisible(boolean visible) {
	// Re-running setEnabled makes a disabled button show the grayed variant rather than the base
	// image.
	if (visible) {
	    setIconLocal(getIcon());
	    setEnabled(isEnabled());
	}
	else {
	    // Cache before emptying the label, or getIcon would later find nothing.
	    icon = getIcon();
	    setIconLocal(null);
	}
    }

    /**
     * Puts the icon left or right of the text.
     */
    public void setIconLocation(IconLocation location) {
	if (currentIconLocation == location) {
	    return;
	}
	currentIconLocation = location;
	// In a right-to-left label the default trailing text position is on the left, so the icon ends
	// up right of the text.
	imageLabel.setComponentOrientation(location == IconLocation.RIGHT ? ComponentOrientation.RIGHT_TO_LEFT : ComponentOrientation.LEFT_TO_RIGHT);
	revalidate();
	repaint();
    }

    /**
     * Scales the icon by the factor, e.g. 0.5 for half size.
     */
    public void scaleIcon(float factor) {
	// Goes through setIcon, so the hover, pressed and grayed variants are rebuilt at the new size.
	ImageIcon icon = getIcon();
	if (icon != null) {
	    BufferedImage sourceImage = ImageHelper.imageToBufferedImage(icon.getImage());
	    setIcon(new ImageIcon(ImageHelper.scaleImagePercent(sourceImage, factor, factor, true)));
	}
    }

    /**
     * A new button with the same name, description, icon resource and last click callback; colours,
     * size and state are not copied.
     */
    public BreezeButton cloneButton() {
	return EntryMainHelper.createButton(getName(), getDesc(), iconName, clickCallBack);
    }

    public void setPadding(int padding) {
	setPadding(padding, padding, padding, padding);
    }

    /*
     * Sets the insets around the text/icon label.
     */
    public void setPadding(int top, int left, int bottom, int right) {
	// getConstraints returns a copy, so the new insets only take effect through setConstraints.
	GridBagLayout gbLayout = (GridBagLayout) getLayout();
	GridBagConstraints con = gbLayout.getConstraints(imageLabel);
	con.insets = new Insets(top, left, bottom, right);
	gbLayout.setConstraints(imageLabel, con);
	revalidate();
	repaint();
    }

    /**
     * Re-adds descLabel to the right of the icon, at column 1, row 0, in a smaller font; the width
     * and height suit a row of a popup menu.
     */
    public void moveDescToRightSide() {
	GridBagConstraints gbc_descLabel = new GridBagConstraints();
	gbc_descLabel.gridx = 1;
	gbc_descLabel.gridy = 0;
	gbc_descLabel.anchor = GridBagConstraints.WEST;
	gbc_descLabel.insets = new Insets(2, 5, 0, 0);
	// Adding a component already in this panel removes it first, so descLabel moves rather than
	// appearing twice.
	add(descLabel, gbc_descLabel);
	descLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
	Dimension preferredSize = new Dimension(120, 20);
	descLabel.setPreferredSize(preferredSize);
	descLabel.setMinimumSize(preferredSize);
    }

    public void setMargin(Insets insets) {
	// Replaces the whole border, RoundedBorder included, until setText runs again with non-empty
	// text.
	setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right));
    }

    public void setRoundedborder(boolean roundedborder) {
	this.roundedborder = roundedborder;
	// Re-running setText rebuilds the border for the new flag; with empty text the border stays as
	// it was.
	setText(imageLabel.getText());
    }

    public void setText(String text) {
	imageLabel.setText(text);

	// Empty text leaves the border untouched.
	if (!text.isEmpty()) {
	    Border paddingBorder = BorderFactory.createEmptyBorder(0, 0, 0, 0);

	    if (roundedborder) {
		setBorder(BorderFactory.createCompoundBorder(border, paddingBorder));
	    }
	    else {
		setBorder(BorderFactory.createEmptyBorder());
	    }
	}

    }

    public void setTextForeground(Color color) {
	this.fgColor = color;
	imageLabel.setForeground(color);
    }

    private ImageIcon getGrayedIcon() {
	ImageIcon icon = getIcon();
	if (icon != null && grayedIcon == null) {
	    boolean darkMode = BreezeTheme.getInstance().isDarkMode();
	    // In light mode the image is brightened with 50 percent gray; in dark mode it is not
	    // brightened and uses 95 percent.
	    grayedIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(new FilteredImageSource(icon.getImage().getSource(),
		    new GrayFilter(!darkMode, darkMode ? 95 : 50))));
	}
	return grayedIcon;
    }

    private ImageIcon getHoverIcon() {
	// Reads the field directly, so it yields null until getIcon has filled it; the hover and press
	// handlers call getIcon first.
	if (icon != null && hoverIcon == null) {
	    hoverIcon = createHoverIcon(icon);
	}
	return hoverIcon;
    }

    public void setHoverIcon(ImageIcon hoverIcon) {
	this.hoverIcon = hoverIcon;
    }

    protected ImageIcon createHoverIcon(ImageIcon icon) {
	return ImageHelper.createHoverIcon(icon);
    }

    protected float getHoverScale() {
	return 1.2f;
    }

    public ImageIcon getIcon() {
	if (icon == null) {
	    // Lazy: because setIcon nulls the field, the next call picks up the new label image.
	    icon = (ImageIcon) imageLabel.getIcon();
	}
	return icon;
    }

    private ImageIcon getPressedIcon() {
	if (icon != null && pressedIcon == null) {
	    ImageIcon hoverIcon = getHoverIcon();
	    Image image = hoverIcon.getImage();
	    BufferedImage bimage = ImageHelper.imageToBufferedImage(image);
	    // The pressed image is the hover image scaled by 0.95 on both axes.
	    bimage = ImageHelper.scaleImagePercent(bimage, 0.95, 0.95, true);
	    pressedIcon = new ImageIcon(bimage);
	}
	return pressedIcon;
    }

    public void setPreferredAndMinimumSize(int width, int height) {
	setMinimumSize(new Dimension(width, height));
	setPreferredSize(new Dimension(width, height));
    }

    // Draws a filled rounded face plus outline; arc is the corner diameter, 10 by default.
    public static class RoundedBorder extends AbstractBorder {
	private final JComponent parent;
	@Getter
	private Color	   color;
	private int	     strokewidth;
	private Stroke	   stroke;

	private final int	   arc;

	public RoundedBorder(JComponent parent, Color color, int width) {
	    this(parent, color, width, 10);
	}

	public RoundedBorder(JComponent parent, Color color, int width, int arc) {
	    this.parent = parent;
	    this.color = color;
	    this.arc = arc;
	    setStrokeWidth(width);
	}

	public void setStrokeWidth(int strokewidth) {
	    this.strokewidth = strokewidth;
	    stroke = new BasicStroke(strokewidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
	    Graphics2D g2 = (Graphics2D) g;
	    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
	    g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
	    // Fills with the parent's background first; if the parent is disabled the colour is not
	    // changed afterwards, so the outline merges into the face.
	    g2.setColor(parent.getBackground());

	    // Offsets keep the stroke inside the bounds: width 1 gives start 0 and end 1, width 2
	    // gives start 1 and end 3.
	    int startoffset = strokewidth / 2;
	    int endoffset = startoffset + strokewidth;

	    g2.fillRoundRect(x + startoffset, y + startoffset, width - endoffset, height - endoffset, arc, arc);
	    g2.setStroke(stroke);

	    if (parent.isEnabled()) g2.setColor(color);
	    g2.drawRoundRect(x + startoffset, y + startoffset, width - endoffset, height - endoffset, arc, arc);

	}

	public void setColor(Color color) {
	    this.color = color;
	    // Repaints so the new colour shows at once.
	    parent.repaint();
	}
    }

    public static class BreezeRectangleButton extends BreezeButton {

	private Color bg;

	/**
	 * With the rounded border off no outline is drawn, and opacity lets JPanel paint the face
	 * itself.
	 */
	public BreezeRectangleButton() {
	    setRoundedborder(false);
	    setTextForeground(Color.white);
	    setMinimumSize(new Dimension(160, 65));
	    setPreferredSize(new Dimension(160, 65));
	    setOpaque(true);
	}

	@Override
	protected void mouseEnteredLocal() {
	    super.mouseEnteredLocal();
	    super.setBackground((bg == Color.black ? bg.brighter() : bg.darker()));
	}

	@Override
	protected void mouseExitedLocal() {
	    super.mouseExitedLocal();
	    super.setBackground(bg);
	}

	@Override
	public void setBackground(Color bg) {
	    // Kept for restoring after hover; the base setBackground here is the override, so bgColor
	    // follows the hover shade until exit.
	    this.bg = bg;
	    super.setBackground(bg);
	    setBorderColor(bg);
	}

    }

}
