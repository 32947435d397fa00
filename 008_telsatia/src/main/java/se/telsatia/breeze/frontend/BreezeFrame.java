/*
 * Main application window and the hub for shared UI state. It holds process-wide static values
 * (the current frame instance, cursor visibility, the development and touchscreen flags, and one
 * relatively sized component), so most code can reach them without holding a frame reference. Page
 * navigation is forwarded to a BreezeViewStack built around the main panel. Window geometry is
 * saved to and restored from user Preferences. Startup, license, workspace and folder-permission
 * problems are reported through option dialogs, most of which end in exit. Exit saves geometry,
 * runs the registered close callbacks in order, and ends the process only for the Breeze product.
 */
package se.telsatia.breeze.frontend;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.SystemUtils;

import se.telsatia.breeze.Breeze;
import se.telsatia.breeze.InitClass;
import se.telsatia.breeze.backend.Migrator;
import se.telsatia.breeze.backend.SettingsManager;
import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.backend.realtime.descriptor.discriminatory.DiscriminatoryAnalysisDescriptor;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionHelper;
import se.telsatia.breeze.common.util.BreezeInterface;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainSwitchPanel;
import se.telsatia.breeze.frontend.common.entry.MainPanelInterface;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeTextArea;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.BreezeUser;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.frontend.main.MainProjectPanel;
import se.telsatia.breeze.hardware.tcp.BreezeRuntime;
import se.telsatia.breeze.hardware.tcp.TcpManagerTest;
import se.telsatia.breeze.util.BreezeProcess;
import se.telsatia.map.common.MacHelper;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.register.wizard.RegisterWizard;

/**
 * Each constructor stores itself in the static instance, so the frame built last is the one that
 * getRunningProduct, getScreenSize and the relative-size helpers see.
 */
public class BreezeFrame extends JFrame implements BreezeInterface {
	
	/**
	 * Read by getDefaultCursor and getHandCursor; when false, both return the shared invisible
	 * cursor. The full constructor overwrites it.
	 */
	public static boolean showCursor = true;
	private static Cursor invisibleCursor;
	public static boolean touchscreen;
	/**
	 * Gates most of the is...Feature methods below; only the full constructor assigns it, so those
	 * methods report the value from the last such construction.
	 */
	public static boolean development;

	public static boolean prototype = false;

	/**
	 * Holds the keys state, width, height, xPos and yPos, written by saveWindowState and read back
	 * by restoreWindowState.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(BreezeFrame.class);
	private final WorkspaceManager workspaceManager;
	private final GraphicsDevice device;

	@Getter
	private final BreezeViewStack viewStack;

	/**
	 * Stays null in the product-only constructor. Replace it through setMainPanel so the view
	 * stack gets the same panel.
	 */
	@Getter
	private JPanel mainPanel;

	/**
	 * onClose runs for each entry in registration order. The same callback added twice runs twice.
	 */
	private final List<OnCloseCallback> onCloseCallbacks = new ArrayList<>();

	@Getter
	private final BreezeRuntime runtime;

	/**
	 * Null until injected; stop and the update exit callback do nothing while it is unset.
	 */
	@Setter
	private Runnable requestExit;
	@Getter
	private final UpdateHelper.Product product;

	@Getter
	private static BreezeFrame instance;

	public static boolean projectFeature = true;

	/**
	 * The single component currently kept at a fraction of the frame size; setRelativeSize
	 * replaces it, and the resize listener drops it once it is no longer shown in this frame.
	 */
	private static ComponentShowned componentShowned;

	@Getter
	private final OffsetDateTime launchDate;

	public void switchPage(Object object, EntryMainSwitchPanel entryMainSwitchPanel, BreezeType breezeType) {
		viewStack.switchPage(object, entryMainSwitchPanel, breezeType);
	}

	/**
	 * Lightweight constructor with no workspace, runtime or main panel, and no UI defaults, fonts
	 * or listeners. It still registers as the static instance so that getRunningProduct reports
	 * this product.
	 */
	public BreezeFrame(UpdateHelper.Product product) {
		this.product = product;
		this.workspaceManager = null;
		device = Breeze.getGraphicsDevice();
		viewStack = new BreezeViewStack(this, null);
		mainPanel = null;
		runtime = null;
		BreezeFrame.instance = this;
		launchDate = OffsetDateTime.now();
		requestExit = null;
	}

	public BreezeFrame(WorkspaceManager workspaceManager, BreezeRuntime runtime, GraphicsDevice device, CreatePanelCallback createPanelCallback,
					   UpdateHelper.Product product, boolean showCursor, boolean touchscreen, boolean development ) {
		super(device.getDefaultConfiguration());
		this.workspaceManager = workspaceManager;
		this.runtime = runtime;
		this.device = device;
		this.product = product;
		this.requestExit = null;
		// The static flags are set before createPanel so that panel code calling the is...Feature
		// methods already sees this run's values.
		BreezeFrame.touchscreen = touchscreen;
		BreezeFrame.development = development;
		this.mainPanel = createPanelCallback.createPanel(this);
		// The view stack must be created after the panel factory has run, because it wraps the
		// panel just returned.
		viewStack = new BreezeViewStack(this, mainPanel);
		BreezeFrame.instance = this;
		this.launchDate = OffsetDateTime.now();

		// Replace JMenuItem defaultHighlight, etc here
		UIManager.put("MenuItem.selectionBackground", new Color(150, 150, 150));

		// Transparent tab colors let the theme's panel background, applied on the next line, show
		// through tabbed panes.
		UIManager.put("TabbedPane.contentAreaColor", BreezeTheme.TRANSPARENT);
		UIManager.put("TabbedPane.selected", BreezeTheme.TRANSPARENT);
		UIManager.put("TabbedPane.background", BreezeTheme.TRANSPARENT);
		setBackgroundFromTheme();

		loadCustomFonts();

		// The close button neither hides nor disposes the frame; shutdown goes through exit or
		// stop, so window state is saved and close callbacks run.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// Saved geometry is applied here, before the frame is shown; showFullScreen applies it
		// again.
		restoreWindowState();

		if (SystemUtils.IS_OS_MAC) {
			// requireNonNull makes construction fail with a NullPointerException on macOS if the
			// icon resource is absent.
			MacHelper.setup(this, "Breeze", new ImageIcon(Objects.requireNonNull(getClass().getResource("/images/icons/Breeze_256_Mac.png"))));
		}

		// Assigned before setCursor so that getDefaultCursor already picks the visible or
		// invisible cursor for this run.
		BreezeFrame.showCursor = showCursor;
		setCursor(getDefaultCursor());

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// The tracked component is rescaled only while it is visible and rooted in this
				// frame. For example, a 0.5 width fraction becomes 800 pixels after a resize to
				// 1600 wide; otherwise tracking is cleared.
				if(componentShowned != null && componentShowned.isVisible(BreezeFrame.this)){
					BreezeFrame.setRelativeSize(componentShowned);
					componentShowned.revalidate();
				} else {
					componentShowned = null;
				}
			}
		});	

		// The listener is registered on the toolkit, so focus gained by any window of the
		// application schedules a repaint of this frame on the event thread, after the focus event
		// is handled.
		Toolkit.getDefaultToolkit().addAWTEventListener(event -> {
			if (event instanceof WindowEvent && event.getID() == WindowEvent.WINDOW_GAINED_FOCUS) {
				SwingUtilities.invokeLater(this::repaint);
			}
		}, AWTEvent.WINDOW_EVENT_MASK);

		// Routes update-driven exits through requestExit; this is a no-op until setRequestExit has
		// been called.
		UpdateHelper.Product.setExitCallback(() -> {
			if (requestExit != null) {
				requestExit.run();
			}
		});
		Breeze.setFrameIcons(this);
		// The title is computed once here, so a trial countdown in it does not change while the
		// frame stays open.
		setTitle(getDefaultTitle(product));

		FunctionHelper.add(Collections.singletonList(new DiscriminatoryAnalysisDescriptor.Info()));

        try {
            // The && evaluates shouldMigrateWorkspace first. A permission exception from the
            // migration check is caught below and only skips migration. The IOException is wrapped
            // because the progress lambda cannot throw checked exceptions.
            if (Migrator.shouldMigrateWorkspace(workspaceManager) && isMigrateToProjectStructureFeature()) {
                BreezeProgressDialog.startProgress(this, progressManager -> {
                    try {
                        Migrator.migrateWorkspaceDirectoryStructure(workspaceManager.getWorkspace().getFolder(), progressManager);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }, "Migrating directory structure");
            }
        } catch (WorkspaceManager.WorkspacePermissionException ignored) {
        }


	}

	/**
	 * Fonts are registered with the local graphics environment so they can later be requested by
	 * family name. A missing resource gives a null stream and is skipped silently, while any other
	 * failure is logged and the loop moves on to the next font.
	 */
	private static void loadCustomFonts() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		for (String font : new String[]{"ProximaNova-Bold", "ProximaNova-Regular", "ProximaNova-Semibold"}) {
			try (InputStream is = BreezeTheme.class.getResourceAsStream("/fonts/" + font + ".otf")) {
				if (is != null) {
					ge.registerFont(Font.createFont(Font.TRUETYPE_FONT, is));
				}
			} catch (Exception e) {
				Logg.error("Could not load font " + font + ".otf", e);
			}
		}
	}

	/**
	 * The content pane paints over the frame, so both are given the theme background to avoid
	 * mismatched edges.
	 */
	public void setBackgroundFromTheme() {
		Color background = BreezeTheme.getInstance().getPanelBackground();
		setBackground(background);
		getContentPane().setBackground(background);
	}

	/**
	 * Builds the prefix, the product's text and the formatted version, then at most one license
	 * suffix. A trial with days above zero takes the first branch: 3 days gives "[Trial 3 days
	 * left]" and 1 gives "expiring today". Otherwise an archived license adds text only for 2 to
	 * 10 days or exactly 1. So an archived license with 11 days, or a trial with 0 days that is
	 * not archived, gets no suffix.
	 */
	public static String getDefaultTitle(UpdateHelper.Product product) {
		StringBuilder b = new StringBuilder();
		b.append("Telsatia ");
		b.append(product).append(" ");
		b.append(InitClass.getBreezeVersion().format(true));

		final RegInfo regInfo = RegisterKeyManager.getRegInfo();

		final int days = regInfo.getDaysUntilExpire(ExtClassLoader.LicenseLibrary.BREEZE);
		if (regInfo.isTrialLicense() && days > 0) {
			if (days > 1) {
				b.append(" [Trial ").append(days).append(" days left]");
			} else {
				b.append(" [Trial expiring today]");
			}
		} else if (regInfo.isArchived) {
			if (days > 1 && days < 11) {
				b.append(" [License revoked - will expire in ").append(days).append(" days]");
			} else if (days == 1) {
				b.append(" [License revoked as of today]");
			}
		}
		return b.toString();

	}



	public void addPage(JPanel panel) {
		viewStack.addPage(panel);
	}



	/**
	 * A panel hosted in a BreezeDialog is removed through its dialog, and the dialog decides
	 * whether the selected entry is refreshed. A plain panel always refreshes.
	 */
	public void removePage(JPanel panel) {
		if (panel.getParent() instanceof AbstractBreezeDialog.BreezeDialog d) {
			removePage(d, d.refreshSelectedEntry(panel));
		} else {
			removePage(panel, true);
		}
	}

	/**
	 * The panel leaves the view stack before cleanUp, and only BreezeMainPanel instances are
	 * cleaned up.
	 */
	public void removePage(JPanel panel, boolean refreshSelectedEntry) {
		viewStack.removePage(panel, refreshSelectedEntry);
		if (panel instanceof BreezeMainPanel page) {
			page.cleanUp();
		}
	}

	/**
	 * Mirrors removePage: panels hosted in a dialog are looked up by their dialog, since the stack
	 * holds the dialog.
	 */
	public boolean hasPage(JPanel panel) {
		if (panel.getParent() instanceof AbstractBreezeDialog.BreezeDialog d) {
			return viewStack.hasPage(d);
		} else {
			return viewStack.hasPage(panel);
		}
	}

	/**
	 * Full screen is used only if requested and the device supports it; otherwise the window is
	 * resizable with a 1024x600 minimum. setUndecorated throws on a displayable frame, so call
	 * this before the frame is first made displayable.
	 */
	public void showFullScreen(boolean fullscreenMode) {
		boolean fullscreen = fullscreenMode && device.isFullScreenSupported();
		setResizable(!fullscreen);
		if (fullscreen) {
			setUndecorated(true);
		} else {
			setMinimumSize(new Dimension(1024, 600));
		}
		restoreWindowState();
		if (fullscreen) {
			device.setFullScreenWindow(this);
		}
		setVisible(true);
	}

	/**
	 * The default flow shows a restart notice only when the workspace manager accepts the new
	 * path, and its OK button calls stop. If the switch is refused, nothing more is shown.
	 */
	public void switchWorkspace() {
		switchWorkspace(event -> {
			String workspacePath = event.result().toString();
			if (workspaceManager.switchToNewWorkspace(workspacePath)) {
				BreezeOptionDialog.showDialog(this, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
								.setColor(BreezeType.Project.getColor())
								.setTitle("Restart")
								.setText("Breeze will exit. Restart it to use the new workspace.")
								.setActionListener(e -> stop())
				);
			}
		});
	}

	/**
	 * Shows the workspace chooser panel; the listener reads the chosen path from event.result().
	 */
	public void switchWorkspace(BreezeActionListener actionListener) {
		BreezeOptionDialog.showDialog(this, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
				.setColor(BreezeType.Project.getColor())
				.setTitle("Choose workspace location")
				.setText("")
				.setCustomPanel(new SwitchWorkspacePanel(this, "Specify the path to the workspace to use. A new empty workspace will be created if the location does not already contain a workspace.\n\nA workspace stores Breeze projects including measurements, workflows, models, and settings for cameras."))
				.setActionListener(actionListener));
	}

	/**
	 * Unlike exit, this saves no window state; it only hands control to whatever requestExit does.
	 */
	public void stop() {
		if (requestExit != null) {
			requestExit.run();
		}

	}

	/**
	 * Geometry is saved first, while the frame still has its size. Close callbacks then get a fake
	 * progress manager, so no progress UI appears. Only the Breeze product ends the process here;
	 * other products return after the callbacks.
	 */
	public final void exit() {
		saveWindowState();
		localWindowClosing(BreezeProgressManager.createFake());
		if (product == UpdateHelper.Product.Breeze) {
			BreezeProcess.breezeExit();
		}
	}

	private void saveWindowState() {
		// The position is saved even when maximized; restoreWindowState reads it back only for the
		// normal and vertically maximized states.
		prefs.putInt("state", getExtendedState());
		prefs.putInt("width", getWidth());
		prefs.putInt("height", getHeight());
		prefs.putInt("xPos", getX());
		prefs.putInt("yPos", getY());
	}

	/**
	 * Without saved prefs the frame starts maximized, with 1024x600 bounds at 0,0. Normal or
	 * vertically maximized states are placed at the saved position, defaulting to 100,100. Any
	 * other state, such as iconified, only gets a preferred size. Revalidation is deferred to the
	 * event thread.
	 */
	private void restoreWindowState() {
		int state = prefs.getInt("state", JFrame.MAXIMIZED_BOTH);
		setExtendedState(state);

		int width = prefs.getInt("width", 1024);
		int height = prefs.getInt("height", 600);
		setBounds(0, 0, width, height);

		if (state != JFrame.MAXIMIZED_BOTH) {
			if (state == JFrame.NORMAL || state == JFrame.MAXIMIZED_VERT) {
				int xPos = prefs.getInt("xPos", 100);
				int yPos = prefs.getInt("yPos", 100);
				setBounds(xPos, yPos, width, height);
			} else {
				setPreferredSize(new Dimension(width, height));
			}
		}

		SwingUtilities.invokeLater(() -> {
			revalidate();
			repaint();
		});
	}

	/**
	 * Paints the whole frame, including its children, into an ARGB image of the current size.
	 * Returns null when the width or height is zero, for example before the frame has been sized.
	 */
	public final BufferedImage takeScreenShot() {
		int width = this.getWidth();
		int height = this.getHeight();

		if (width > 0 && height > 0) {
			BufferedImage screenshot = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = screenshot.createGraphics();
			this.paint(g2d);
			g2d.dispose();
			return screenshot;
		} else {
			return null;
		}
	}

	/**
	 * Callbacks must not add or remove callbacks from inside onClose, because the ArrayList
	 * iterator is fail-fast and would throw.
	 */
	public void localWindowClosing(BreezeProgressManager progressManager) {
		for (OnCloseCallback readyCallback : onCloseCallbacks) {
			readyCallback.onClose(progressManager);
		}
	}

	public void showLicenseError() {
		BreezeOptionDialog.showDialog(this, AbstractBreezeDialog.MessageType.WARNING_OPTION.createConfig()
				.setColor(Color.gray)
				.setTitle( "No valid license")
				.setText( "No valid license.\n\n" + "Please contact sales@vendor.example for a valid license\n\n"
						+ "Press OK to open Telsatia Licence Wizard")
				.setActionListener(event -> {
					// exit runs whatever the wizard's outcome, so the new license takes effect
					// only on a later start.
					new RegisterWizard(RegisterKeyManager.getRegInfo(), product).executeWizard(this, product, InitClass.getBreezeVersion());
					exit();
				}));
	}

	public void showStartupError(Exception e) {
		// A parse failure is recognized when it is the exception itself or its direct cause, not a
		// deeper one.
		if (e instanceof XmlParserHelper.XmlParseException || e.getCause() instanceof XmlParserHelper.XmlParseException) {
			WorkspaceManager.Workspace workspace = BreezeProperties.getWorkspace();
			// An earlier error file from the same day is replaced.
			File errorFile = createErrorFile(workspace);
			// delete is tried only when the first rename fails, and the second rename only when
			// delete succeeds. Otherwise moved stays false and the message asks the user to move
			// the file manually.
			boolean moved = workspace.getBreezeProperties().renameTo(errorFile)
					|| (errorFile.delete() && workspace.getBreezeProperties().renameTo(errorFile));
			BreezeOptionDialog.showDialog(this, AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
					.setColor(Color.gray)
					.setTitle( "Error")
					.setText( (moved
							? "Cannot parse BreezeProperties.xml. The file has been moved to [workspace]/Data folder and a BreezeProperties.xml will be create on next startup.\n\n"
							: "Cannot parse BreezeProperties.xml. The file could not be moved. Please move or delete it manually:\n"
									+ workspace.getBreezeProperties().getAbsolutePath() + "\n\n") + "Cause: "
							+ e.getMessage() + "\n\nPlease try to start Breeze again\n\nBreeze will exit")
					.setActionListener(event -> exit()));
		} else {
			BreezeOptionDialog.showDialog(this, AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
					.setColor(Color.gray)
					.setTitle("Error")
					.setText("An unexpected error occurred while starting Breeze.\n\n" + "Cause: "
							+ e.getMessage() + "\n\nPlease contact support@vendor.example for assistance\n\nBreeze will exit")
					.setActionListener(event -> exit()));
		}
	}

	/**
	 * The file name carries an eight-digit year-month-day stamp, so there is one error file per
	 * workspace per day, inside the workspace data path.
	 */
	public static File createErrorFile(WorkspaceManager.Workspace w) {
		return new File(w.getDataPath(), "BreezeProperties_Error_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".xml");
	}

	public void show32bitJavaWarningDialog() {
		StringBuilder b = new StringBuilder();
		b.append("Breeze is running on 32-bit Java. This will limit the memory available.");
		b.append('\n');
		b.append('\n');
		b.append("It is recommended to run Breeze on 64-bit Java.");
		b.append('\n');
		b.append('\n');
		b.append("64-bit Java can be downloaded from:\n\n" + "https://adoptium.net/temurin/releases/?os=");
		// On an operating system other than these three, the os value in the link is left empty.
		if (SystemUtils.IS_OS_WINDOWS) {
			b.append("windows");
		} else if (SystemUtils.IS_OS_LINUX) {
			b.append("linux");
		} else if (SystemUtils.IS_OS_MAC_OSX) {
			b.append("mac");
		}
		b.append("&package=jre&version=");
		// Appends the feature release number of the running JVM.
		b.append(Runtime.version().feature());
		BreezeOptionDialog.showDialog(this, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
				.setColor(BreezeType.Project.getColor())
				.setTitle("Java Information")
				.setText(b.toString()));
	}

	public interface WorkspaceDialogCallback {
		void workspacePathChosen(String workspacePath);
		void cancelled();
	}

	/**
	 * Adapts the listener-based chooser to the two-method callback and passes the result as a
	 * string. cancelPerformed returns false after notifying.
	 */
	public void showSetWorkspaceDialog(WorkspaceDialogCallback workspaceDialogCallback) {
		switchWorkspace(new BreezeActionListener() {
			@Override
			public void actionPerformed(BreezeActionEvent event) {
				String workspacePath = event.result().toString();
				workspaceDialogCallback.workspacePathChosen(workspacePath);
			}

			@Override
			public boolean cancelPerformed(BreezeActionEvent event) {
				workspaceDialogCallback.cancelled();
				return false;
			}
		});
	}

	public interface FolderPermissionErrorDialog {
		void onActionPerformed();
	}
	/**
	 * The Read and Write flags are checked when the message is built. exitAfter only changes the
	 * wording; whatever happens afterwards is left to the callback.
	 */
	public void showFolderPermissionErrorDialog(FolderPermissionErrorDialog folderPermissionErrorDialog, File f, boolean exitAfter) {
		StringBuilder b = new StringBuilder();
		b.append("Breeze must have both Read and Write access on all folders. ");
		b.append("The given folder below has incorrect permission:\n\n");
		b.append(f.getAbsolutePath());
		b.append("\n");
		b.append("(Read: ").append(f.canRead() ? "Yes" : "No");
		b.append(", Write: ").append(f.canWrite() ? "Yes" : "No").append(")");
		b.append("\n\n\n");
		if (exitAfter) {
			b.append("Breeze will exit. ");
		}
		b.append("Please try again.");

		BreezeOptionDialog.showDialog(this, AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
				.setTitle( "Incorrect folder permission")
				.setText(b.toString())
				.setActionListener(e -> folderPermissionErrorDialog.onActionPerformed()));
	}


	public void addOnCloseCallback(OnCloseCallback callback) {
		onCloseCallbacks.add(callback);
	}

	public void removeOnCloseCallback(OnCloseCallback callback) {
		// Removes only the first equal entry, so a callback added twice stays registered once.
		onCloseCallbacks.remove(callback);
	}

	public static Cursor getDefaultCursor() {
		if (showCursor) {
			return Cursor.getDefaultCursor();
		}
		return getInvisibleCursor();
	}

	public static Cursor getHandCursor() {
		if (showCursor) {
			return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		}
		return getInvisibleCursor();
	}

	/**
	 * Created on first use and reused after that. The hotspot at 0,0 is the only valid point of
	 * the 1x1 image.
	 */
	public static Cursor getInvisibleCursor() {
		if (invisibleCursor == null) {
			// 1x1 transparent image used as cursor
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Point hotSpot = new Point(0, 0);
			invisibleCursor = toolkit.createCustomCursor(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB_PRE), hotSpot, "InvisibleCursor");
		}
		return invisibleCursor;
	}

	/**
	 * When user management is enabled, the main page appears only after a successful login.
	 * Cancelling calls exit and then System.exit(0), so the process ends even for products where
	 * exit does not.
	 */
	public void login() {
		if (BreezeUserManager.getInstance().isEnabled()) {
			BreezeUserManager.getInstance().showLoginDialog(this, new BreezeUserManager.LoginCallback() {
				@Override
				public void login(BreezeUser user) {
					addMainPage();
				}

				@Override
				public void cancelled() {
					exit();
					System.exit(0);
				}
			}, null);
		} else {
			addMainPage();
		}
	}

	/**
	 * Updates both the field and the view stack so they never point at different panels.
	 */
	public void setMainPanel(JPanel mainPanel) {
		this.mainPanel = mainPanel;
		viewStack.setMainPanel(mainPanel);
	}

	/**
	 * The two instanceof checks are independent, so a panel implementing both gets
	 * showSelectedEntry first, then onAdd, before the view stack shows it.
	 */
	public void addMainPage() {
		if (mainPanel instanceof MainPanelInterface mainPanelInterface) {
			mainPanelInterface.showSelectedEntry(true);
		}
		if (mainPanel instanceof MainProjectPanel projectPanel) {
			projectPanel.onAdd();
		}
		getViewStack().addMainPage();
	}

	public Color getPageColor() {
		return BreezeType.Project.getColor();
	}


	/**
	 * Editable chooser for a workspace path. Its first item is the current or default workspace,
	 * followed by saved workspaces that exist on disk and are not already listed. Enter in the
	 * editor confirms like OK.
	 */
	public static class SwitchWorkspacePanel extends AbstractBreezeCustomPanel {
		private final BreezeComboBox comboBox = new BreezeComboBox();

		public SwitchWorkspacePanel(BreezeFrame breezeFrame, String infoText) {
			setLayout(new GridBagLayout());
			setOpaque(false);

			BreezeTextArea infoTextArea = new BreezeTextArea(infoText, true);
			infoTextArea.setEditable(false);
			infoTextArea.setFont(new Font("Tahoma", Font.PLAIN, 18));
			infoTextArea.setBorder(BorderFactory.createEmptyBorder());
			add(infoTextArea, GridBagHelper.createLast(0, new Insets(20, 0, 0, 0)));

			comboBox.setFont(new Font("Tahoma", Font.PLAIN, 16));
			comboBox.setPreferredSize(new Dimension(34, 30));
			comboBox.setName("input");
			comboBox.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						okPressed(false);
					}
				}
			});

			comboBox.setEditable(true);
			comboBox.addItem(new File(WorkspaceManager.getInstance().getCurrentOrDefaultWorkspacePath()));
			List<File> predefinedListWorkspaces = SettingsManager.getInstance().getWorkspaces();
			for (File p : predefinedListWorkspaces) {
				if (p.exists() && !comboBox.hasItem(p)) {
					comboBox.addItem(p);
				}
			}
			JPanel comboHolder = new JPanel(new GridBagLayout());
			comboHolder.setOpaque(false);

			GridBagConstraints c = GridBagHelper.createWithWeigthX1(0, new Insets(0, 0, 0, 0));
			c.gridwidth = 1;
			comboHolder.add(comboBox, c);

			// Browse starts from the path currently typed and writes back either the chosen folder
			// or the unchanged path.
			JButton browseFolder = EntryMainHelper.createTextButton("Browse", () -> comboBox.getEditor().setItem(browseFolder(breezeFrame, comboBox.getEditor().getItem().toString())));
			comboHolder.add(browseFolder, GridBagHelper.create(1, 0, new Insets(0, 5, 0, 0)));

			add(comboHolder, GridBagHelper.create(1, new Insets(20, 0, 60, 0)));
		}

		private String browseFolder(BreezeFrame breezeFrame, String currentPath) {
			jopensaveDialog chooser = new jopensaveDialog("Select Workspace directory", breezeFrame);
			chooser.setDialogType(1);
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setCurrentDirectory(new File(currentPath));
			if (chooser.openshow()) {
				return chooser.getSelectedFile().getAbsolutePath();
			}
			// Returning the incoming path on cancel leaves the editor text unchanged.
			return currentPath;
		}

		@Override
		public Object getResult() {
			Object result = comboBox.getEditor().getItem();
			List<File> predefinedListWorkspaces = SettingsManager.getInstance().getWorkspaces();

			// move workspace to start in the list
			File f = new File(result.toString());
			// Removing first avoids a duplicate. With 10 saved paths, choosing an existing one
			// keeps the size at 10, while a new one makes 11 and the loop drops the last.
			predefinedListWorkspaces.remove(f);
			predefinedListWorkspaces.add(0, f);
			while (predefinedListWorkspaces.size() > 10) {
				predefinedListWorkspaces.remove(predefinedListWorkspaces.size() - 1);
			}

			SettingsManager.getInstance().save();
			return result;
		}

		@Override
		public void onShow() {
			// Deferred so focus is requested after the dialog has finished showing the panel.
			SwingUtilities.invokeLater(comboBox::requestFocusAndSelectAll);
		}
	}

	public interface OnCloseCallback {
		void onClose(BreezeProgressManager progressManager);
	}

	public interface CreatePanelCallback {
		JPanel createPanel(BreezeFrame breezeFrame);
	}

	/**
	 * Test frame built through the full constructor with no workspace manager, a fake runtime, a
	 * stub device and a blank panel. Like any full construction, it resets the static flags to
	 * false and becomes the static instance.
	 */
	public static class FakeBreezeFrame extends BreezeFrame {

		public FakeBreezeFrame() {
			super(null, new TcpManagerTest.FakeRuntime(), new GraphicsDevice() {
				@Override
				public int getType() {
					return 0;
				}

				@Override
				public String getIDstring() {
					return "";
				}

				@Override
				public GraphicsConfiguration[] getConfigurations() {
					return new GraphicsConfiguration[0];
				}

				@Override
				public GraphicsConfiguration getDefaultConfiguration() {
					return null;
				}
			}, breezeFrame -> new JPanel(), UpdateHelper.Product.Breeze, false, false, false);
		}

		@Override
		public void localWindowClosing(BreezeProgressManager progressManager) {
			// NOP
		}
	}

	/**
	 * These methods return the static development flag at the time they are called, so they follow
	 * the last full constructor.
	 */
	public static boolean isSelectSimilarFeature() {
		return development;
	}

	public static boolean isModeFeature(){
		return development;
	}

	public static boolean isPredictionTableFeature(){
		return development;
	}

	public static boolean isHelpFeature(){
		return development;
	}
	public static boolean isDiscriminatoryAnalysisFeature(){
		return development;
	}
	public static boolean isPixelMaskCategoryFeature(){
		return development;
	}

	public static boolean isMeasurementSummaryPanel(){
		return development;
	}

	public static boolean isExcludeOutlierWithHotellingT2InClassificationFeature(){
		return development;
	}
	
	public static boolean isStudyImportFeature(){
		return development;
	}

	public static boolean isSettingsFeature(){
		return development;
	}

	/**
	 * Needs both the geo license feature and depth registration on the workflow; the workflow must
	 * be non-null.
	 */
	public static boolean isLoggingFeature(Workflow workflow){
		return RegInfo.isGeoFeature() && workflow.getDepthRegistration();
	}

	public static boolean isCustomNeuralNetworkFeature() {
		return false;
	}
	public static boolean isRuntimeSampleFeature() {
		return false;
	}

	public static boolean isMigrateToProjectStructureFeature() {
		return false;
	}

	/**
	 * GUI test mode always forces false; otherwise the public, mutable projectFeature flag
	 * decides, and it starts as true.
	 */
	public static boolean isProjectMainFeature() {
		if (WorkspaceManager.GUITEST) {
			return false;
		}
		return projectFeature;
	}

	public static boolean isOnnxGlobalsFeature() {
		return false;
	}

	public static boolean isPixelExploreDescriptors() { return true; }

	public static boolean isCategoryByFeature() { return true; }

	public static boolean isSmoothFeature() { return false; }

	public static boolean isModelCardDialog() {
		if (WorkspaceManager.GUITEST) {
			return false;
		}
		return true;
	}

	/**
	 * Returns Unknown only before any frame has been constructed.
	 */
	public static UpdateHelper.Product getRunningProduct() {
		if (instance != null) {
			return instance.getProduct();
		} else {
			return UpdateHelper.Product.Unknown;
		}
	}

	public interface IFrameColor {
		BreezeFrame getFrame();

		Color getPageColor();
	}

	/**
	 * Once a frame exists, this is the frame's current size, not the physical screen. Before that,
	 * the toolkit's screen size is used.
	 */
	public static Dimension getScreenSize() {
		if(instance != null){
			return instance.getSize();
		} else {
			return Toolkit.getDefaultToolkit().getScreenSize();
		}
	}

	public static void setRelativeSize(JComponent component, double relativeSize){
		setRelativeSize(component, relativeSize, relativeSize);
	}

	public static void setRelativeSize(JComponent component, double relativeSizeW, double relativeSizeH){
		setRelativeSize(new ComponentShowned(component, relativeSizeW, relativeSizeH));
	}


	/**
	 * Replaces any earlier tracked component, so only one component follows frame resizes at a
	 * time. Sizes are truncated, so 0.6 of 1366 gives 819. Only the preferred size is set; the
	 * resize listener revalidates later.
	 */
	public static void setRelativeSize(ComponentShowned componentShown) {
		BreezeFrame.componentShowned = componentShown;
		Dimension screenSize = BreezeFrame.getScreenSize();
		double screenWidth = screenSize.getWidth();
		double screenHeight = screenSize.getHeight();
		Dimension d = new Dimension((int) (screenWidth * componentShown.sizePercentW), (int) (screenHeight * componentShown.sizePercentH));
		componentShown.component.setPreferredSize(d);
	}

	/**
	 * isVisible also requires the component's root to be this frame, so a component moved into
	 * another window stops being tracked on the next resize.
	 */
	private record ComponentShowned(JComponent component, double sizePercentW, double sizePercentH){
		public boolean isVisible(BreezeFrame frame){
			return component.isVisible() && frame.equals(SwingUtilities.getRoot(component));
		}

		public void revalidate(){
			component.revalidate();
			component.repaint();
		}
	}

}
