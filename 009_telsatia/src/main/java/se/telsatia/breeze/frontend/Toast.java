/*
 * Shows a small undecorated, always-on-top, non-focusable popup with an icon and a message,
 * stacked near the top-right corner of its owner frame. Its stack slot comes from a map keyed by
 * message that it shares with its creator, so that map must hold this message's slot before
 * construction or the toast lands in slot 0. After setVisible(true), positionAfterShow places it,
 * updateStackLocation slides it upward when its slot shrinks, and dispose fades it out before
 * releasing the window. The positioning, moving and disposing methods re-post themselves to the
 * event dispatch thread when called from elsewhere, and both animations run on Swing timers there.
 */
package se.telsatia.breeze.frontend;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.util.ImageHelper;
import se.telsatia.map.common.error.Logg;

public class Toast extends JDialog {
	private static final ImageIcon INFO_ICON = ImageHelper.getResourceIcon("information", false);
	private static final ImageIcon SUCCESS_ICON = ImageHelper.getResourceIcon("confirm", false);
	private static final ImageIcon ERROR_ICON = ImageHelper.getResourceIcon("error", false);
	private static final ImageIcon WARNING_ICON = ImageHelper.getResourceIcon("warning", false);
	/** Total duration*/
	public static final Time DURATION = new Time.Seconds(2.0);
	@Getter
	private final boolean windowTranslucencySupported;
	@Getter
	private final String msg;
	@Getter
	private final Map<String, Integer> toastStackLocations;
	@Getter
	@Setter(AccessLevel.PRIVATE)
	private int stackLocation;
	@Getter
	private transient Timer moveTimer;
	@Getter
	private boolean clicked;

	/**
	 * Layout in pixels: the first toast sits 80 below the owner's top edge, each further slot 65
	 * lower, with its right edge 22 in from the owner's right edge.
	 */
	private static final int BASE_OFFSET_Y = 80;
	private static final int RIGHT_MARGIN_X = 22;
	private static final int STACK_SPACING_Y = 65;


	protected Toast(JFrame owner, String msg, IconType type, Map<String, Integer> toastStackLocations, boolean hasClickCallback) {
		super(owner, false);

		this.msg = msg;
		this.toastStackLocations = toastStackLocations;
		this.stackLocation = toastStackLocations.getOrDefault(msg, 0);

		setUndecorated(true);
		setLayout(new GridBagLayout());
		setAlwaysOnTop(true);

		setBackground(new Color(0, 0, 0, 0)); // transparency in window corners

		JLabel icon = new JLabel();
		icon.setIcon(getIcon(type));
		JLabel label = new JLabel(msg + "  ");
		label.setForeground(Color.black);
		label.setFont(new Font("Tahoma", Font.PLAIN, 12));

		JPanel panel = (JPanel) getContentPane();
		panel.setLayout(new GridBagLayout());
		panel.setBorder(new FilledRoundedBorder(getColor(type),2, 12));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.BOTH;
		panel.add(icon, gbc);
		gbc = new GridBagConstraints();
		gbc.insets = new Insets(5, 5, 5, 5);
		panel.add(label, gbc);

		// Packing first gives getWidth a real value, which setNewLocation needs for right
		// alignment.
		pack();
		setFocusableWindowState(false);
		// Calculate if transparency is supported
		Window ownerWindow = getOwner();
		// Falls back to the default screen device when there is no owner or it has no graphics
		// configuration.
		GraphicsConfiguration gc = ownerWindow != null ? ownerWindow.getGraphicsConfiguration() : null;
		GraphicsDevice gd = gc != null ? gc.getDevice() :
				GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		this.windowTranslucencySupported = gd.isWindowTranslucencySupported(
				GraphicsDevice.WindowTranslucency.TRANSLUCENT);

		// The location is set in positionAfterShow(), after setVisible(true)

		if (!hasClickCallback && windowTranslucencySupported) {
			// Toasts with a click callback stay fully opaque. Others are drawn at 90% opacity,
			// which is also the value the fade in dispose starts from.
			try {
				setOpacity(0.9f);
			} catch (Throwable t) {
				Logg.error("Could not set toast opacity", t);
			}
		}
		setCursor(new Cursor(Cursor.HAND_CURSOR));
	}

	/**
	 * Positions the toast after it has been made visible.
	 * Must be called after setVisible(true).
	 */
	public void positionAfterShow() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::positionAfterShow);
			return;
		}
		// Position immediately after show
		setNewLocation();
		// Also reposition on next EDT cycle in case size wasn't fully computed
		SwingUtilities.invokeLater(this::setNewLocation);
	}

	@Override
	public void dispose() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::dispose);
			return;
		}

		// Safety: stop any move timer first
		if (moveTimer != null) {
			moveTimer.stop();
			moveTimer = null;
		}

		float currentOpacity;
		// If reading the opacity fails, the window is released at once without a fade.
		try {
			currentOpacity = windowTranslucencySupported ? getOpacity() : 1f;
		} catch (Throwable t) {
			super.dispose();
			return;
		}

		// A 16 ms tick gives roughly 60 frames per second. The fade lasts 100 ms after a click and
		// 300 ms otherwise.
		Timer timer = new Timer(16, null);
		int animationTime = clicked ? 100 : 300;

		timer.addActionListener(new ActionListener() {
			private final long startTime = System.currentTimeMillis();
			@Override
			public void actionPerformed(ActionEvent e) {
				float elapsedTime = System.currentTimeMillis() - startTime;
				float progress = Math.min(1.0f, elapsedTime / animationTime);

				if (windowTranslucencySupported) {
					// Cubic ease-out: at progress 0.5 the eased value is 1 - 0.5^3 = 0.875, so
					// starting from 0.9 the opacity is 0.9 * 0.125 = 0.1125.
					float easeOutProgress = 1 - (float)Math.pow(1 - progress, 3);
					float opacity = currentOpacity * (1 - easeOutProgress);
					try {
						setOpacity(Math.max(0f, Math.min(1f, opacity)));
					} catch (Throwable t) {
						timer.stop();
						setVisible(false);
						Toast.super.dispose();
						return;
					}
				}

				// Without translucency nothing fades, so the window stays as it is until the
				// animation time has passed, then is hidden and released.
				if (progress >= 1.0f) {
					timer.stop();
					setVisible(false);
					Toast.super.dispose();
				}
			}
		});
		timer.setInitialDelay(0);
		timer.start();
	}

	public void updateStackLocation() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(this::updateStackLocation);
			return;
		}

		int oldPos = getStackLocation();
		// With no entry for this message the old slot is kept, so nothing moves.
		int newPos = toastStackLocations.getOrDefault(msg, oldPos);

		// Only upward moves are animated. A slot that stays the same or grows is left alone.
		if (oldPos > newPos) {
			// The new slot is stored before the owner check, so setNewLocation uses it even when
			// no animation runs.
			setStackLocation(newPos);

			Window owner = getOwner();
			if (owner == null) {
				return;
			}

			int ownerY = owner.getY();
			int startY = ownerY + BASE_OFFSET_Y + STACK_SPACING_Y * oldPos;
			int targetY = ownerY + BASE_OFFSET_Y + STACK_SPACING_Y * newPos;
			// Example: moving from slot 3 to slot 1 starts 195 px below the base offset, ends 65
			// px below it, and takes 320 ms.
			int animationDuration = 160 * (oldPos - newPos); // Longer duration for longer moves

			// A running slide is stopped so two timers never both set the y position. The new
			// slide starts from the y of the old slot, not from where the stopped one left off.
			if (moveTimer != null) {
				moveTimer.stop();
			}

			moveTimer = new Timer(16, new ActionListener() {
				private final long startTime = System.currentTimeMillis();
				@Override
				public void actionPerformed(ActionEvent e) {
					long elapsedTime = System.currentTimeMillis() - startTime;
					float progress = Math.min(1.0f, elapsedTime / (float)animationDuration);
					double easedProgress = 1 - Math.pow(1 - progress, 3);
					int currentY = startY + (int)((targetY - startY) * easedProgress);

					setLocation(getLocation().x, currentY);

					if (progress >= 1.0f) {
						setLocation(getLocation().x, targetY);
						moveTimer.stop();
					}
				}
			});

			moveTimer.setInitialDelay(0);
			moveTimer.start();
		}
	}



	/**
	 * Sets location relative to parent, if it has size yet
	 */
	private void setNewLocation() {
		try {
			Window owner = getOwner();

			if (owner != null) {
				// Example: an owner at x 100 and 600 wide with a toast 200 wide gives x = 100 +
				// 600 - 200 - 22 = 478, and slot 2 puts the toast 80 + 130 below the owner's top.
				int x = owner.getX() + owner.getWidth() - getWidth() - RIGHT_MARGIN_X;
				int y = owner.getY() + BASE_OFFSET_Y + STACK_SPACING_Y * getStackLocation();

				setLocation(x, y);
			}
		} catch (Exception ex) {
			Logg.error("Error setting location on toaster", ex);
		}
	}

	/**
	 * Marks the toast as dismissed, which shortens the fade in dispose to 100 ms.
	 */
	public void setClicked() {
		this.clicked = true;
	}

	private static ImageIcon getIcon(IconType type) {
		return switch (type) {
			case Warning -> WARNING_ICON;
			case Error -> ERROR_ICON;
			case Success -> SUCCESS_ICON;
			default -> INFO_ICON;
		};
	}

	private Color getColor(IconType type) {
		return switch (type) {
			case Warning -> BreezeTheme.getInstance().getWarningBackgroundColor();
			case Error -> BreezeTheme.getInstance().getErrorBackgroundColor();
			case Success -> BreezeTheme.getInstance().getSuccessBackgroundColor();
			default -> BreezeTheme.getInstance().getInfoBackgroundColor();
		};
	}

	public enum IconType {
		Info,
		Warning,
		Error,
		Success,
	}
}
