/*
 * A Swing panel that acts as a clickable button: an icon-and-text label sits in the first grid
 * cell, and a description label sits below it that is hidden while empty. For text buttons the
 * rounded border paints its shape filled with the panel's background. Mouse listeners added
 * through addMouseListener are wrapped in ButtonMouseAdapter, and doClick sends a synthetic
 * left-button event to those wrappers; the hover listener is registered on the superclass
 * directly, so it is never wrapped. Hover, press and disabled looks swap in hover, pressed and
 * grayed icons, which are built lazily from the cached base icon and dropped again by setIcon.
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

import org.apache.commons.lang3.StringUtils;

import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.util.ImageHelper;

public class BreezeButton extends JPanel implements BreezeButtonInterface {

	/**
	 * Kept as a field so addHoverEffects can find this exact instance among the registered
	 * listeners and not add it twice.
	 */
	private final MouseAdapter hoverEffectListener;
	private boolean hasRoundedBorder = true;
	private Color baseBorderColor = BreezeTheme.getInstance().getLabelForegroundDifuse();
	/**
	 * Field initialisers run in order, so baseBorderColor is already set here. The stroke is 1
	 * normally and 2 while a text button is hovered.
	 */
	private final RoundedBorder border = new RoundedBorder(this,
			baseBorderColor, 1);

	/**
	 * Cached base icon. When null, getIcon reads it back from imageLabel; setIcon nulls it so the
	 * next read picks up the newly shown, theme-adapted icon.
	 */
	private ImageIcon icon;
	private ImageIcon grayedIcon, hoverIcon, pressedIcon = null;
	/**
	 * Colour last requested through setBackground. The panel may show disabledBackground or a
	 * lighter or darker hover variant instead, so exit and re-enable restore from here.
	 */
	private Color bgColor;
	private final JLabel descLabel = new JLabel();
	private final JLabel imageLabel = new JLabel();
	@Setter
	private Color disabledBackground = BreezeTheme.getInstance().getSettingPanelBackground();
	@Getter
	private MouseEvent clickEvent;

	/**
	 * Text colour for the enabled state; setEnabled(true) reapplies it.
	 */
	private Color fgColor;
	/**
	 * Remembered so updateIcon and cloneButton can reload the same resource.
	 */
	private String iconName;
	private IconLocation currentIconLocation = IconLocation.LEFT;
	private EntryMainHelper.ClickCallBack clickCallBack;

	public BreezeButton(final String text, final EntryMainHelper.ClickCallBack callback) {
		// this() builds the labels and listeners first, so setText can then install the border
		// that matches hasRoundedBorder. A null callback leaves the button without a click
		// listener.
		this();
		setText(text);
		if (callback != null) {
			addClickCallBack(callback);
		}
	}

	public BreezeButton() {
		super(new GridBagLayout());
		// The panel fill is not painted; for rounded buttons the visible background comes from
		// RoundedBorder filling its shape with getBackground().
		setOpaque(false);
		setCursor(BreezeFrame.getHandCursor());
		{
			imageLabel.setFont(new Font("Tahoma", Font.PLAIN, 20));
			imageLabel.setFocusable(false);
			imageLabel.setHorizontalAlignment(SwingConstants.LEFT);
			imageLabel.setVerticalAlignment(SwingConstants.CENTER);
			imageLabel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
			imageLabel.setCursor(BreezeFrame.getHandCursor());
			GridBagConstraints gbc_imageLabel = new GridBagConstraints();
			add(imageLabel, gbc_imageLabel);
		}
		{
			descLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
			descLabel.setText("Text");
			descLabel.setCursor(BreezeFrame.getHandCursor());
			GridBagConstraints gbc_descLabel = new GridBagConstraints();
			gbc_descLabel.gridx = 0;
			gbc_descLabel.gridy = 1;
			gbc_descLabel.anchor = GridBagConstraints.NORTH;
			gbc_descLabel.insets = new Insets(2, 0, 0, 0);
			add(descLabel, gbc_descLabel);
			// Empty text hides the description label, so the second row takes no space until a
			// description is set.
			setDesc("");
		}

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
				// The pressed look applies only to enabled, icon-only buttons pressed with the
				// left button; text buttons get no press effect.
				if (SwingUtilities.isLeftMouseButton(e)) {
					ImageIcon icon = getIcon();
					if (isEnabled() && icon != null) {
						if (StringUtils.isEmpty(getText())) { // Has only image
							setIconLocal(getPressedIcon());
						}
					}
				}
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// Release restores the normal look just as exit does, even while the pointer is
				// still over the button; the hover look returns on the next enter.
				mouseExited(e);
			}

		};
		// Calls super so the listener bypasses the wrapping override below.
		super.addMouseListener(hoverEffectListener);

		// Set initial text color etc.
		BreezeTheme theme = BreezeTheme.getInstance();
		setBackground(theme.getPanelBackground());
		// This sets both labels and fgColor to the button foreground, but the next two lines
		// override them. Both labels and fgColor end up with the label foreground.
		setDescForegroundReal(theme.getButtonForeground());
		descLabel.setForeground(theme.getLabelForeground());
		setTextForeground(theme.getLabelForeground());
	}

	/**
	 * Each call adds a further listener, so callbacks from earlier calls still fire. The field
	 * keeps only the latest callback, for cloneButton.
	 */
	public void addClickCallBack(EntryMainHelper.ClickCallBack callback) {
		clickCallBack = callback;
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					// Stored before the callback runs so the callback can read it through
					// getClickEvent.
					clickEvent = e;
					requestFocus();
					callback.doClick();
				}
			}
		});
	}

	/**
	 * A flat, opaque variant with no rounded border, whose border colour follows its background.
	 */
	public static class BreezeRectangleButton extends BreezeButton {
		private Color bg;

		public BreezeRectangleButton() {
			super();
			// setRoundedBorder reapplies the current text; while that text is empty setText leaves
			// the border alone, so the flat border arrives with the first non-empty setText.
			setRoundedBorder(false);
			setTextForeground(Color.white);
			setMinimumSize(new Dimension(160, 65));
			setPreferredSize(new Dimension(160, 65));
			this.setOpaque(true);
		}

		@Override
		protected void mouseEnteredLocal() {
			super.mouseEnteredLocal();
			// Darkening black changes nothing, so black is brightened instead. The check compares
			// references, so only the Color.black instance itself takes that branch.
			super.setBackground(bg == Color.black ? bg.brighter() : bg
					.darker());
		}

		@Override
		protected void mouseExitedLocal() {
			super.mouseExitedLocal();
			super.setBackground(bg);
		}

		@Override
		public void setBackground(Color bg) {
			// Saved so mouseExitedLocal can restore it after the hover shade.
			this.bg = bg;
			super.setBackground(bg);
			setBorderColor(bg);
		}
	}

	public void setPadding(int padding) {
		setPadding(padding, padding, padding, padding);
	}

	/*
	 * Sets the insets around the text/icon label.
	 */
	public void setPadding(int top, int left, int bottom, int right) {
		// GridBagLayout.getConstraints returns a copy, so the changed insets must be written back
		// with setConstraints. Only the imageLabel cell is padded.
		GridBagLayout gbLayout = (GridBagLayout) getLayout();
		GridBagConstraints con = gbLayout.getConstraints(imageLabel);
		con.insets = new Insets(top, left, bottom, right);
		gbLayout.setConstraints(imageLabel, con);
		revalidate();
		repaint();
	}

	protected void mouseEnteredLocal() {
		if (isEnabled()) {
			ImageIcon icon = getIcon();
			// Rounded text buttons hover by thickening the outline and shading the background; a
			// bgColor that is the dark-theme constant by reference is brightened, any other colour
			// darkened. All other buttons hover by showing the hover icon.
			if (hasRoundedBorder && StringUtils.isNotBlank(getText())) {
				border.setStrokeWidth(2);
				super.setBackground(bgColor == BreezeTheme.DARK_BACKGROUND_COLOR ? bgColor
						.brighter() : bgColor.darker());
			} else {
				if (icon != null) {
					setIconLocal(getHoverIcon());
				}
			}
		}
	}

	/**
	 * Undoes both hover styles: it restores the base icon, and for rounded buttons the stroke
	 * width of 1 and bgColor.
	 */
	protected void mouseExitedLocal() {
		if (isEnabled()) {
			ImageIcon icon = getIcon();
			if (icon != null) {
				setIconLocal(icon);
			}
			if (hasRoundedBorder) {
				border.setStrokeWidth(1);
				super.setBackground(bgColor);
			}
		}
	}

	/**
	 * getMouseListeners therefore returns the wrappers, which doClick relies on.
	 */
	public synchronized void addMouseListener(MouseListener l) {
		super.addMouseListener(new ButtonMouseAdapter(this, l));
	}

	/**
	 * This also removes the hover listener; addHoverEffects can reinstall it.
	 */
	public void clearMouseListeners() {
		MouseListener[] listeners = getMouseListeners();
		for (MouseListener listener : listeners) {
			removeMouseListener(listener);
		}
	}

	public void addHoverEffects() {
		MouseListener[] listeners = getMouseListeners();
		for (MouseListener listener : listeners) {
			if (listener.equals(hoverEffectListener)) {
				return;
			}
		}
		super.addMouseListener(hoverEffectListener);
	}

	/**
	 * Simulates a click by triggering all wrapped mouse listeners.
	 */
	public void doClick() {
		// The synthetic event has id 0, position (0,0), zero modifiers and click count,
		// popupTrigger true and BUTTON1. It goes only to wrapped listeners, so the hover listener
		// does not receive it.
		requestFocus();
		MouseListener[] listeners = getMouseListeners();
		for (MouseListener l : listeners) {
			if (l instanceof ButtonMouseAdapter) {
				ButtonMouseAdapter adapter = (ButtonMouseAdapter) l;
				adapter.triggerEvent(new MouseEvent(this, 0, System
						.currentTimeMillis(), 0, 0, 0, 0, true, MouseEvent.BUTTON1));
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

	/**
	 * Keeps the current font's name and style and changes only its size; setFontStyle likewise
	 * keeps name and size.
	 */
	public void setTextFontSize(int size) {
		Font font = imageLabel.getFont();
		imageLabel.setFont(new Font(font.getFontName(), font.getStyle(), size));
	}

	public void setFontStyle(int style) {
		Font font = imageLabel.getFont();
		imageLabel.setFont(new Font(font.getFontName(), style, font.getSize()));
	}

	/**
	 * The requested colour is stored even when disabled, so setEnabled(true) can show it later.
	 */
	public void setBackground(Color bg) {
		this.bgColor = bg;
		super.setBackground(isEnabled() ? this.bgColor : disabledBackground);
	}

	public void setBaseBorderColor(Color baseBorderColor) {
		this.baseBorderColor = baseBorderColor;
		setBorderColor(this.baseBorderColor);
	}

	public void setBorderColor(Color color) {
		// An overriding setBackground that calls this can run from the superclass constructor,
		// before this field is assigned.
		if (border != null) {
			border.setColor(color);
		}
	}

	/**
	 * RIGHT is shown by giving imageLabel right-to-left orientation, which puts the icon after the
	 * text.
	 */
	public enum IconLocation {
		LEFT, RIGHT
	}

	;

	public void setDesc(String text) {
		this.descLabel.setText(text);
		// text must not be null because isEmpty is called on it; empty text hides the label.
		this.descLabel.setVisible(!text.isEmpty());
	}

	public void moveDescToRightSide(int width, int height) {
		// *NOTE* we override the constraints that come from the main panel
		{
			GridBagConstraints gbc_descLabel = new GridBagConstraints();
			gbc_descLabel.gridx = 1;
			gbc_descLabel.gridy = 0;
			gbc_descLabel.anchor = GridBagConstraints.NORTHWEST;
			gbc_descLabel.insets = new Insets(2, 5, 0, 0);
			// Adding a component that is already a child moves it to the new constraints: column
			// 1, row 0, beside the icon and text.
			add(descLabel, gbc_descLabel);
			descLabel.setFont(new Font("Tahoma", Font.PLAIN, 10));
			setDescPreferredSize(width, height);
		}
	}

	public void setDescPreferredSize(int width, int height) {
		Dimension preferredSize = new Dimension(width, height);
		descLabel.setPreferredSize(preferredSize);
		descLabel.setMinimumSize(preferredSize);
	}

	/**
	 * Unlike setTextForeground, this colours both labels; both methods update fgColor.
	 */
	public void setDescForegroundReal(Color color) {
		this.fgColor = color;
		descLabel.setForeground(fgColor);
		imageLabel.setForeground(fgColor);
	}

	public void setDescForeground(Color color) {
		// Do not use this method
	}

	public void setToolTipText(String toolTipText) {
		super.setToolTipText(toolTipText);
	}

	/**
	 * The description colour changes only when an icon is present. The text colour and background
	 * are updated in every case.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		icon = getIcon();
		if(icon != null) {
			if (enabled) {
				setIconLocal(icon);
				descLabel.setForeground(fgColor);
			} else {
				setIconLocal(getGrayedIcon());
				descLabel.setForeground(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
			}
		}
		imageLabel.setForeground(enabled ? fgColor : BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
		super.setBackground(enabled ? bgColor : disabledBackground);
	}

	public void setIcon(ImageIcon icon) {
		// The caches and base icon are cleared after the adapted icon is shown, so the derived
		// icons are built from the adapted image.
		ImageIcon adaptedIcon = adaptIconToTheme(icon);
		setIconLocal(adaptedIcon);
		pressedIcon = null;
		hoverIcon = null;
		grayedIcon = null;
		this.icon = null;
	}
	
	protected ImageIcon adaptIconToTheme(ImageIcon icon) {
		if(icon == null) {
			return icon;
		}
		
		final BreezeTheme theme = BreezeTheme.getInstance();
		
		// In dark mode only grayscale icons are adjusted; coloured icons pass through unchanged.
		if(theme.isDarkMode() && ImageHelper.isGrayscaleIcon(icon)) {
			icon = ImageHelper.changeGrayBrightnessDarkTheme(icon);
		}
		return icon;
	}

	/**
	 * Changes only what is displayed and leaves the cached icons alone; hover, press and disable
	 * use it for temporary swaps.
	 */
	public void setIconLocal(Icon icon) {
		this.imageLabel.setIcon(icon);
	}
	
	public Icon getIconLocal() {
		return this.imageLabel.getIcon();
	}

	/**
	 * Reloading by name runs the theme adaptation again with the current theme.
	 */
	public void updateIcon() {
		setResourceIcon(iconName);
	}

	public void setResourceIcon(String iconName) {
		setResourceIcon(iconName, false);
	}

	public void setResourceIcon(String iconName, boolean grayed) {
		this.iconName = iconName;
		ImageIcon icon = ImageHelper.getResourceIcon(iconName);
		// A resource that cannot be loaded keeps the current icon, although iconName has already
		// been updated.
		if (icon != null) {
			setIcon(grayed ? ImageHelper.changeGrayBrightness(icon, 100) : icon);
		}
	}

	public void setIconLocation(IconLocation location) {
		// An unchanged location returns early and skips the relayout.
		if (currentIconLocation == location) {
			return;
		}
		currentIconLocation = location;
		if (currentIconLocation == IconLocation.RIGHT) {
			imageLabel.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		} else {
			imageLabel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		}
		revalidate();
		repaint();
	}

	public void setIconVisible(boolean visible) {
		if (visible) {
			// setIconLocal shows the cached base icon, and re-applying the enabled state then
			// swaps in the grayed icon and text colour of a disabled button.
			setIconLocal(getIcon());
			setEnabled(isEnabled());
		} else {
			// TODO: Not nice way of making icon invisible.
			icon = getIcon();
			setIconLocal(null);
		}
	}

	/**
	 * The base icon is scaled by the same factor on both axes and passed through setIcon, which
	 * resets the cached variants.
	 */
	public void scaleIcon(float factor) {
		ImageIcon icon = getIcon();
		if (icon != null) {
			BufferedImage sourceImage = ImageHelper.imageToBufferedImage(icon.getImage());
			setIcon(new ImageIcon(ImageHelper.scaleImagePercent(sourceImage, factor, factor, true)));
		}
	}

	/**
	 * This replaces the whole border, rounded outline included, until a later non-empty setText
	 * installs it again.
	 */
	public void setMargin(Insets margin) {
		setBorder(BorderFactory.createEmptyBorder(margin.top, margin.left,
				margin.bottom, margin.right));
	}

	public void setRoundedBorder(boolean hasRoundedBorder) {
		this.hasRoundedBorder = hasRoundedBorder;
		this.setText(this.imageLabel.getText());
	}
	
	public void setText(String text) {
		this.imageLabel.setText(text);
		// Empty text leaves the current border unchanged; null text would fail here.
		if (!text.isEmpty()) {
			Border emptyBorder = BorderFactory
					.createEmptyBorder(0, 0, 0, 0);
			if (hasRoundedBorder) {
				setBorder(BorderFactory.createCompoundBorder(this.border,
						emptyBorder));
			} else {
				setBorder(BorderFactory.createEmptyBorder());
			}
		}
	}

	public void setTextForeground(Color color) {
		this.fgColor = color;
		this.imageLabel.setForeground(this.fgColor);
	}

	private ImageIcon getGrayedIcon() {
		ImageIcon icon = getIcon();
		if (icon == null) { // pass through the null
			return icon;
		}
		// GrayFilter brightens in the light theme at 50 percent gray; in the dark theme it does
		// not brighten and uses 95.
		if (grayedIcon == null) {
			boolean darkTheme = BreezeTheme.getInstance().isDarkMode();
			grayedIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(
					new FilteredImageSource(icon.getImage().getSource(),
							new GrayFilter(!darkTheme, darkTheme ? 95 : 50))));
		}
		return grayedIcon;
	}

	private ImageIcon getHoverIcon() {
		// The hover icon is built from the base icon field. A hover icon set through setHoverIcon
		// is kept until setIcon clears it, so set it after setIcon.
		if (icon != null && hoverIcon == null) {
			hoverIcon = createHoverIcon(icon);
		}
		return hoverIcon;
	}

	public void setHoverIcon(ImageIcon imageIcon) {
		this.hoverIcon = imageIcon;
	}

	/**
	 * @return true if the button has a rounded border, false otherwise
	 */
	public boolean isHasRoundedBorder() {
		return hasRoundedBorder;
	}

	protected ImageIcon createHoverIcon(ImageIcon icon) {
		return ImageHelper.createHoverIcon(icon);
	}

	/*
	 * Returns the scale factor which should be 
	 * applied when creating a hover from an icon.
	 */
	protected float getHoverScale() {
		return 1.2f;
	}
	
	public ImageIcon getIcon() {
		if(icon == null) {
			// This assumes the label holds an ImageIcon; another Icon type fails the cast.
			icon = ((ImageIcon) imageLabel.getIcon());
		}
		
		return icon;
	}

	private ImageIcon getPressedIcon() {
		if (icon != null && pressedIcon == null) {
			// Built from the hover image, then scaled to 95 percent on each axis, so a press looks
			// slightly smaller than the hover state.
			final double factor = 0.95;
			BufferedImage sourceImage = ImageHelper
					.imageToBufferedImage(getHoverIcon().getImage());

			BufferedImage displayImage = ImageHelper.scaleImagePercent(
					sourceImage, factor, factor, true);
			pressedIcon = new ImageIcon(displayImage);
		}
		return pressedIcon;
	}

	/**
	 * Paints a rounded shape filled with the parent's background and then outlines it. The corner
	 * arc defaults to 10.
	 */
	public static class RoundedBorder extends AbstractBorder {
		private final JComponent parent;
		@Getter
		private Color color;
		private int strokewidth;
		private Stroke stroke;
		private final int arc;

		public RoundedBorder(JComponent parent, Color color, int strokeWidth) {
			this(parent, color, strokeWidth, 10);
		}

		public RoundedBorder(JComponent parent, Color color, int strokeWidth, int arc) {
			this.parent = parent;
			this.color = color;
			this.arc = arc;
			setStrokeWidth(strokeWidth);
		}

		public void setStrokeWidth(int strokeWidth) {
			this.strokewidth = strokeWidth;
			stroke = new BasicStroke(strokeWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f);
		}

		@Override
		public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g2.setColor(parent.getBackground());
			// This keeps the stroke inside the component. For width 1: offs 0, size 1, rectangle
			// (x, y, w-1, h-1). For width 2: offs 1, size 3, rectangle (x+1, y+1, w-3, h-3).
			int offs = strokewidth / 2, size = offs + strokewidth;
			g2.fillRoundRect(x + offs, y + offs, width - size, height - size, arc, arc);

			g2.setStroke(stroke);
			// When the parent is disabled, the outline is drawn in the background colour, so only
			// the filled shape is visible.
			if (parent.isEnabled()) {
				g2.setColor(this.color);
			}
			g2.drawRoundRect(x + offs, y + offs, width - size, height - size, arc,
					arc);
		}

		public void setColor(Color color) {
			this.color = color;
			// Repaints the parent so the new colour appears without waiting for another event.
			parent.repaint();
		}
	}

	public void setPreferredAndMinimumSize(int width, int height) {
		setMinimumSize(new Dimension(width, height));
		setPreferredSize(new Dimension(width, height));
	}

	public BreezeButton cloneButton() {
		// The copy takes the component name from getName, not the button text, plus the current
		// description, the icon resource name and the latest callback.
		return EntryMainHelper.createButton(getName(), getDesc(), iconName, clickCallBack);
	}
}
