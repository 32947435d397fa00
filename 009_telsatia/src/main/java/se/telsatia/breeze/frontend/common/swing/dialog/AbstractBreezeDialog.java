package se.telsatia.breeze.frontend.common.swing.dialog;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.main.play.edit.EditWorkflowPanel;
import se.telsatia.map.common.cleanup.CleanUpPanel;

/**
 * Abstract Breeze dialog functionality, use for making own modal dialogs
 */
public abstract class AbstractBreezeDialog extends CleanUpPanel {
	// Must be accessible for extending classes
	protected final BreezeFrame frame;
	// Just the result value
	@Getter
	private int result = JOptionPane.CANCEL_OPTION;
	@Getter
	private final Color color;
	// The background image added
	private BufferedImage bufferedImage = null;
	// Overlay level, a negative value disables the overlay
	private final int opaquelevel;

	public enum MessageType {
		CONFIRM_OPTION, CONFIRM_INFORMATION_OPTION, ERROR_OPTION, WARNING_OPTION, INFORMATION_OPTION,
		// used for displaying information in dialog
		NO_BUTTON_OPTION,
		CLOSE_OPTION,
		// Input from text field
		INPUT_OPTION,
		// Input from text area
		INPUT_AREA_OPTION,
		CANCEL_OPTION,
		POPUP_OPTION,
		WIZARD_OPTION;

		/**
		 * A new dialog configuration of this type, to be filled in and passed to
		 * BreezeOptionDialog.showDialog.
		 */
		public ConfigBuilder createConfig() {
			return new ConfigBuilder(this);
		}
	}

	/**
	 * Everything an option dialog shows: type, colour, title, text, an optional custom panel or
	 * input value, button texts and the listener told when the dialog closes. The setters return
	 * the configuration so they can be chained.
	 */
	@Getter
	@Setter
	@Accessors(chain = true)
	public static class MessageConfig {
		private final MessageType type;
		// DeepSkyBlue stands for "no colour chosen"; a dialog shown from a page takes the page
		// colour instead.
		private Color color = BreezeColor.DeepSkyBlue;
		private String title = "";
		private String text = "";
		private String icon;
		private AbstractBreezeCustomPanel customPanel;
		private BreezeActionListener actionListener;
		private Object inputObject;
		private int width = 400;
		private int height = 200;
		private String okButtonText = "OK";
		private String cancelButtonText = "Cancel";

		public MessageConfig(MessageType type) {
			this.type = type;
		}
	}

	/**
	 * The configuration as MessageType.createConfig hands it out.
	 */
	public static class ConfigBuilder extends MessageConfig {
		public ConfigBuilder(MessageType type) {
			super(type);
		}
	}

	public AbstractBreezeDialog(BreezeFrame frame, Color color) {
		this(frame, color, true);
	}

	public AbstractBreezeDialog(BreezeFrame frame, Color color, boolean registerEnterAction) {
		this(frame, color, true, registerEnterAction, 100);
	}

	/**
	 * Note that the three-argument constructor always passes true for registerCloseAction and 100
	 * for opaquelevel.
	 */
	public AbstractBreezeDialog(BreezeFrame frame, Color color, boolean registerCloseAction,
			boolean registerEnterAction, int opaquelevel) {
		this.frame = frame;
		this.color = color;
		this.opaquelevel = opaquelevel;
		// The snapshot paints the frame's content pane, so it must run on the event dispatch
		// thread; off that thread it is queued.
		if (SwingUtilities.isEventDispatchThread()) {
			createBackgroundImage();
		} else {
			SwingUtilities.invokeLater(this::createBackgroundImage);
		}
		// Key bindings are queued for the event dispatch thread as well, so they are in place only
		// after pending events have run.
		SwingUtilities.invokeLater(() -> {
			if (registerCloseAction) {
				registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						escapePressed();
					}
				});
			}
			if (registerEnterAction) {
				registerKeyAction(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), new AbstractAction() {
					@Override
					public void actionPerformed(ActionEvent e) {
						enterPressed();
					}
				});
			}
		});

	}

	/**
	 * The result stays CANCEL_OPTION unless ok is true; resultObject is not stored here.
	 */
	public void close(boolean ok, Object resultObject) {
		if (ok) {
			result = JOptionPane.OK_OPTION;
		}
		if (frame != null) {
			// Whether the selected entry is refreshed is decided by the subclass, asked with a
			// null panel.
			frame.removePage(this, refreshSelectedEntry(null));
		}
		cleanUp();
	}

	public boolean refreshSelectedEntry(JPanel panel) {
		return false;
	}

	/**
	 * Register a key action via keystroke
	 * 
	 * @param keyStroke KeyStroke
	 * @param action    the action to run for the keystroke
	 */
	public void registerKeyAction(KeyStroke keyStroke, Action action) {
		InputMap inputMap = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// The key is derived from the current map size, so each registration gets a new key; for
		// example the first two become "Input_0" and "Input_1".
		Object actionKeyMap = "Input_" + inputMap.size();
		inputMap.put(keyStroke, actionKeyMap);
		ActionMap actionMap = getActionMap();
		actionMap.put(actionKeyMap, action);
	}

	@Override
	protected void cleanUpChild() {}

	/**
	 * Create image
	 */
	protected void createBackgroundImage() {
		// A dialog hosted by its own window (no frame) has no snapshot; the frame's content pane
		// must be a JPanel.
		if (frame == null) return;
		JPanel contentPane = (JPanel) frame.getContentPane();
		Rectangle rec = contentPane.getBounds();
		// A content pane not yet laid out has zero size; then no image is made and painting falls
		// back to the theme background.
		if (rec.width > 0 && rec.height > 0) {
			bufferedImage = new BufferedImage(rec.width, rec.height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g2 = (Graphics2D) bufferedImage.getGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			contentPane.paint(g2);
			g2.dispose();
			repaint();
		}
	}

	protected void enterPressed() {}

	protected void escapePressed() {
		close(false, "");
	}

	/**
	 * Paint image
	 */
	@Override
	protected void paintComponent(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		if (bufferedImage != null) {
			// The captured frame image stands in for the background, so the dialog appears laid
			// over the frozen frame.
			g2.drawImage(bufferedImage, 0, 0, null);
		} else {
			super.paintComponent(g2);

			g2.setColor(BreezeTheme.getInstance().getPanelBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());
		}
		// A negative opaquelevel skips the overlay; otherwise a half-transparent grey is drawn the
		// same in both themes.
		if (opaquelevel >= 0) {
			if (BreezeTheme.getInstance().isDarkMode()) {
				g2.setColor(new Color(128, 128, 128, 128));
			} else
				g2.setColor(new Color(128, 128, 128, 128));
			g2.fillRect(0, 0, getWidth(), getHeight());
		}
	}

	public static class BreezeDialog extends AbstractBreezeDialog {
		private final double sizePercent;
		/**
		 * Save index read after the panel is added; if it differs at close time, the selected
		 * entry is refreshed.
		 */
		private int saveIndex;
		private JPanel panel;

		public BreezeDialog(BreezeFrame frame, double sizePercent) {
			super(frame, null);
			this.sizePercent = sizePercent;
			setLayout(new GridBagLayout());
		}

		@Override
		public boolean refreshSelectedEntry(JPanel panel) {
			if (panel instanceof EditWorkflowPanel)
				return true;
			// EditWorkflowPanel always forces a refresh, whatever the save index.
			return saveIndex != BreezeProperties.getInstance().getSaveIndex();
		}

		public void addPanel(JPanel panel) {
			this.panel = panel;
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.fill = GridBagConstraints.BOTH;

			// The panel is sized to sizePercent of the frame.
			BreezeFrame.setRelativeSize(panel, sizePercent);

			add(panel, constraints);
			panel.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForeground(), 1));
			// An EntryMainPanel gets its own back button and side panels hidden and a dialog title
			// bar added across the top row.
			if (panel instanceof EntryMainPanel) {
				EntryMainPanel mp = (EntryMainPanel) panel;
				mp.backButton.getButton().setName("none");
				mp.topLeftPanel.setVisible(false);
				mp.topRightPanel.setVisible(false);
				mp.showLeftPanel = false;
				constraints = new GridBagConstraints();
				constraints.gridx = 0;
				constraints.gridy = 0;
				constraints.gridwidth = GridBagConstraints.REMAINDER;
				constraints.fill = GridBagConstraints.BOTH;
				mp.topPanel = new BreezeOptionDialog.TopPanel(mp.getTitle(), () -> mp.backButtonClicked());
				mp.add(mp.topPanel, constraints);
			}

			// Deferred so the index is taken after any saves queued while the panel was being set
			// up.
			SwingUtilities.invokeLater(() -> saveIndex = BreezeProperties.getInstance().getSaveIndex());
		}

		@Override
		public void close(boolean ok, Object resultObject) {
			// An EntryMainPanel closes through its back button logic rather than removing this
			// page directly.
			if (panel instanceof EntryMainPanel) {// close on back button
				EntryMainPanel mp = (EntryMainPanel) panel;
				mp.backButtonClicked();
			} else
				super.close(ok, resultObject);
		}
	}

}
