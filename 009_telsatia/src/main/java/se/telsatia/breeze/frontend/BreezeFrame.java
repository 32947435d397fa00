/*
 * Runs the program's main window. The constructor sets look-and-feel defaults, restores the saved
 * window state from user preferences, adds close, resize and focus listeners, and may start a
 * workspace directory migration. Pages are shown through a BreezeViewStack that the frame owns.
 * Every close path ends in exit, which runs the registered close callbacks under a cancellable
 * progress dialog before ending the process. Static fields hold the last frame built, the cursor
 * choice, feature switches, and one component whose preferred size is kept as a fraction of the
 * frame size and reapplied on each resize.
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
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.prefs.Preferences;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import lombok.Getter;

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
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.util.BreezeUser;
import se.telsatia.breeze.frontend.common.util.BreezeUserManager;
import se.telsatia.breeze.hardware.tcp.BreezeRuntime;
import se.telsatia.breeze.hardware.runtime.FakeBreezeRuntime;
import se.telsatia.breeze.util.BreezeProcess;
import se.telsatia.map.common.MacHelper;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.common.update.UpdateHelper.Product;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.register.wizard.RegisterWizard;

/**
 * Both constructors store themselves in the static instance, so the static helpers below always
 * refer to the most recently built frame.
 */
public class BreezeFrame extends JFrame implements BreezeInterface {
	/**
	 * Static and overwritten by the full constructor; when false, every cursor getter returns the
	 * shared invisible cursor instead of a real one.
	 */
	public static boolean showCursor = true;
	private static Cursor invisibleCursor;
	/**
	 * Written by the full constructor, so the value of the last frame built applies to all code
	 * reading it.
	 */
	public static boolean touchscreen;

	/**
	 * Development build enables additional features
	 */
	public static boolean development;

	public static boolean prototype = false;

	/**
	 * Backs saveState and restoreState with the keys state, width, height, xPos and yPos in the
	 * user node for this package.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(BreezeFrame.class);
	private final WorkspaceManager workspaceManager;
	private final GraphicsDevice device;
	@Getter
	private final BreezeViewStack viewStack;
	@Getter
	private JPanel mainPanel;
	/**
	 * When set, stop runs this instead of saving the window state and calling exit itself.
	 */
	private Runnable requestExit;
	/**
	 * Run in registration order by localWindowClosing during exit; the same callback added twice
	 * runs twice.
	 */
	private final List<OnCloseCallback> onCloseCallbacks = new ArrayList<>();
	@Getter
	private final BreezeRuntime runtime;
	@Getter
	private final Product product;
	@Getter
	private static BreezeFrame instance;

	/**
	 * Set to false to disable project features
	 */
	public static boolean projectFeature = true;

	/**
	 * Pairs a component with width and height fractions of the frame size, so the resize listener
	 * can recompute its preferred size.
	 */
	private record ComponentShowned(JComponent component, double sizePercentW, double sizePercentH) {
		/**
		 * True only while the component is visible and its root window is this frame; a component
		 * that has moved to another window no longer counts.
		 */
		public boolean isVisible(BreezeFrame frame) {
			return component.isVisible() && frame.equals(SwingUtilities.getRoot(component));
		}

		public void revalidate() {
			component.revalidate();
			component.repaint();
		}
	}

	/**
	 * Static, so only the component passed to the latest setRelativeSize call is tracked; the
	 * resize listener drops it once it is no longer shown in this frame.
	 */
	private static ComponentShowned componentShowned;
	@Getter
	private final OffsetDateTime launchDate;
	/**
	 * Set on the first exit call so that a second call ends the process at once instead of
	 * starting another closing dialog.
	 */
	private boolean windowClosing;

	/**
	 * Builds a frame that holds only a product and a view stack without a main panel; workspace
	 * manager, device and runtime stay null, so the members that use them need the full
	 * constructor.
	 */
	public BreezeFrame(UpdateHelper.Product product) {
		this.product = product;
		workspaceManager = null;
		device = null;
		viewStack = new BreezeViewStack(this, null);
		mainPanel = null;
		runtime = null;
		instance = this;
		launchDate = OffsetDateTime.now();
	}

	/**
	 * Needs a non-null device, because the frame is created on the device's default configuration
	 * before any field is set.
	 */
	public BreezeFrame(WorkspaceManager workspaceManager, BreezeRuntime runtime, GraphicsDevice device,
			CreatePanelCallback createPanelCallback, Product product, boolean showCursor, boolean touchscreen,
			boolean development) {
		super(device.getDefaultConfiguration());

		this.workspaceManager = workspaceManager;
		this.runtime = runtime;
		this.device = device;
		this.product = product;

		// These statics are shared by all code, so building a second frame changes the switches
		// seen by the first.
		BreezeFrame.touchscreen = touchscreen;
		BreezeFrame.development = development;

		// The main panel is created by the callback before the view stack, because the stack is
		// built around it.
		mainPanel = createPanelCallback.createPanel(this);
		viewStack = new BreezeViewStack(this, mainPanel);
		instance = this;
		launchDate = OffsetDateTime.now();

		// Gray selection background for menu items
		UIManager.put("MenuItem.selectionBackground", new Color(150, 150, 150));
		// Transparent backgrounds for tabbed panes
		UIManager.put("TabbedPane.contentAreaColor", BreezeTheme.TRANSPARENT);
		UIManager.put("TabbedPane.selected", BreezeTheme.TRANSPARENT);
		UIManager.put("TabbedPane.background", BreezeTheme.TRANSPARENT);

		// Takes the colour from the current theme for both the frame and its content pane, so the
		// two match.
		setBackgroundFromTheme();

		// Closing is handled by the window listener below, which saves state and goes through exit
		// instead of letting Swing dispose the frame.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		// Applied before the frame is shown, so the saved size or maximised state is in place on
		// first display.
		restoreState();

		if (SystemUtils.IS_OS_MAC) {
			MacHelper.setup(this, "Breeze",
					new ImageIcon(Objects.requireNonNull(getClass().getResource("/images/icons/Breeze_256_Mac.png"))));
		}
		// Must be assigned before setCursor, because getDefaultCursor reads this static.
		BreezeFrame.showCursor = showCursor;
		setCursor(getDefaultCursor());

		// The window state is saved before exit starts, so the size and position at close are kept
		// for the next restoreState.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				saveState();
				exit();
			}
		});
		// On each resize the tracked component is given a new preferred size from the new frame
		// size, e.g. 0.5 of a frame now 1600 by 900 gives 800 by 450.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (componentShowned != null && componentShowned.isVisible(BreezeFrame.this)) {
					setRelativeSize(componentShowned);
					componentShowned.revalidate();
				} else {
					componentShowned = null;
				}
			}
		});

		// Registered on the toolkit, so focus gained by any window, not just this frame, schedules
		// a repaint of this frame on the event thread.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			@Override
			@SuppressWarnings("squid:S3066")
			public void eventDispatched(AWTEvent event) {
				if (event instanceof WindowEvent && event.getID() == WindowEvent.WINDOW_GAINED_FOCUS) {
					SwingUtilities.invokeLater(BreezeFrame.this::repaint);
				}
			}
		}, AWTEvent.WINDOW_EVENT_MASK);

		// Lets update code close the program through the same exit path as the window.
		UpdateHelper.Product.setExitCallback(this::exit);
		Breeze.setFrameIcons(this);
		setTitle(getDefaultTitle(product));

		// Registers the descriptor info for discriminatory analysis with the function helper when
		// the frame is built.
		FunctionHelper.add(Collections.singletonList(new DiscriminatoryAnalysisDescriptor.Info()));

		try {
			// Migration runs only when the migrator reports it is needed and the project-structure
			// feature switch is on; it then runs under a progress dialog.
			boolean shouldMigrateDirectories = Migrator.shouldMigrateWorkspace(workspaceManager);
			if (shouldMigrateDirectories && isMigrateToProjectStructureFeature()) {
				BreezeProgressDialog.startProgress(this, pm -> {
					try {
						var workspace = workspaceManager.getWorkspace();
						Migrator.migrateWorkspaceDirectoryStructure(workspace.getFolder(), pm);
					} catch (IOException e) {
						// The progress action cannot throw checked exceptions, so an IOException
						// from the migration is wrapped in an unchecked one.
						throw new RuntimeException(e);
					}
				}, "Migrating directory structure");
			}
		} catch (WorkspaceManager.WorkspacePermissionException ignored) {
			// Ignored; no migration is done
		}
	}

	/**
	 * Can be called again after the theme changes to recolour the frame and content pane.
	 */
	public void setBackgroundFromTheme() {
		Color background = BreezeTheme.getInstance().getPanelBackground();

		setBackground(background);
		getContentPane().setBackground(background);
	}

	/**
	 * Builds the title from a fixed prefix, the product, an edition word and the version; with no
	 * Geo, application or record feature nothing is put between product and version.
	 */
	public static String getDefaultTitle(Product product) {
		StringBuilder sb = new StringBuilder();

		sb.append("Vendor ");
		sb.append(product);
		if (RegInfo.isGeoFeature()) {
			sb.append(" Geo ");
		} else if (RegInfo.isApplicationFeature()) {
			sb.append(" ");
		} else if (RegInfo.isRecordFeature()) {
			sb.append(" Record ");
		}
		sb.append(InitClass.getBreezeVersion().format(true));

		// For a trial, 5 days gives " [Trial 5 days left]" and 0 or fewer gives the expiring-today
		// note. An archived key warns only for 1 to 10 days and notes revocation at exactly 0; any
		// other count adds nothing.
		RegInfo curRegInfo = RegisterKeyManager.getRegInfo();
		int daysUntilExpire = curRegInfo.getDaysUntilExpire(product);
		if (curRegInfo.isTrialLicense()) {
			if (daysUntilExpire > 0) {
				sb.append(" [Trial ").append(daysUntilExpire).append(" days left]");
			} else {
				sb.append(" [Trial expiring today]");
			}
		} else if (curRegInfo.isArchived) {
			if (daysUntilExpire > 0 && daysUntilExpire < 11) {
				// Show warning when license is about to expire
				sb.append(" [License revoked - will expire in ").append(daysUntilExpire).append(" days]");
			} else if (daysUntilExpire == 0) {
				// Inform user that license has expired
				sb.append(" [License revoked as of today]");
			}
		}
		return sb.toString();
	}

	/**
	 * Pages are kept by the view stack; the frame only forwards to it.
	 */
	public void addPage(JPanel panel) {
		this.viewStack.addPage(panel);
	}

	/**
	 * A panel hosted in a BreezeDialog is removed by removing the dialog itself, which decides
	 * whether the selected entry is refreshed; a plain panel always refreshes.
	 */
	public void removePage(JPanel panel) {
		if (panel.getParent() instanceof AbstractBreezeDialog.BreezeDialog dialog) {
			removePage(dialog, dialog.refreshSelectedEntry(panel));
		} else {
			removePage(panel, true);
		}
	}

	/**
	 * After the view stack lets go of the panel, a BreezeMainPanel is told to clean up.
	 */
	public void removePage(JPanel panel, boolean refreshSelectedEntry) {
		this.viewStack.removePage(panel, refreshSelectedEntry);

		if (panel instanceof BreezeMainPanel bmp) {
			bmp.cleanUp();
		}
	}

	/**
	 * Checks the hosting dialog rather than the panel when the panel lives in a BreezeDialog,
	 * matching how removePage adds and removes it.
	 */
	public boolean hasPage(JPanel panel) {
		if (panel.getParent() instanceof AbstractBreezeDialog.BreezeDialog dialog) {
			return this.viewStack.hasPage(dialog);
		} else {
			return this.viewStack.hasPage(panel);
		}
	}

	public void switchPage(Object entry, EntryMainSwitchPanel fromPanel, BreezeType to) {
		this.viewStack.switchPage(entry, fromPanel, to);
	}

	/**
	 * Full screen is used only when asked for and supported by the device; otherwise the frame
	 * stays decorated and resizable with a 1024 by 600 minimum size.
	 */
	public void showFullScreen(boolean desiresFullscreen) {
		boolean fullscreen = desiresFullscreen && device.isFullScreenSupported();
		setResizable(!fullscreen);

		if (fullscreen) {
			// setUndecorated is only allowed while the frame is not displayable, so this path must
			// run before the frame has been shown.
			setUndecorated(true);
		} else {
			setMinimumSize(new Dimension(1024, 600));
		}

		// Applies the saved size and state again after the decoration and resizable changes,
		// before the device takes the window for full screen.
		restoreState();
		if (fullscreen) {
			device.setFullScreenWindow(this);
		}

		// Now that a property is changed, we need to show the frame again
		setVisible(true);
	}

	/**
	 * Uses the editor text as the new workspace path; only when the manager accepts the switch
	 * does a dialog ask for a restart, and confirming it exits.
	 */
	public void switchWorkspace() {
		switchWorkspace(e -> {
			if (workspaceManager.switchToNewWorkspace(e.result().toString())) {
				BreezeOptionDialog.showDialog(this, BreezeType.Project.getColor(),
						AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Restart",
						"Workspace has been changed.\n\nBreeze will close down. Please restart", null,
						e1 -> exit());
			}
		});
	}

	/**
	 * The SwitchWorkspacePanel supplies the path as the dialog result, and the given listener
	 * decides what to do with it.
	 */
	public void switchWorkspace(BreezeActionListener switchWorkspaceAction) {
		BreezeOptionDialog.showDialog(this, BreezeType.Project.getColor(),
				AbstractBreezeDialog.MessageType.INFORMATION_OPTION, "Choose workspace", "Enter path for workspace",
				new SwitchWorkspacePanel(this),
				null, switchWorkspaceAction);
	}

	/**
	 * Closing goes through a cancellable progress dialog whose action runs the close callbacks and
	 * then ends the process; aborting also ends the process, just without the remaining callbacks.
	 */
	public final void exit() {
		try {
			if (!windowClosing) {
				windowClosing = true;

				BreezeProgressDialog.startProgressWithCancel(this, new ProgressAction() {
					@Override
					public void runAction() {
						localWindowClosing(getProgressManager());
						System.exit(0);
					}

					@Override
					public void actionAborted() {
						System.exit(0);
					}
				}, "Closing " + product.toString());
			} else {
				// Reached on a repeated exit request, for example a second window close while the
				// closing dialog is up.
				System.exit(0);
			}
		} finally {
			// Runs once the try body returns or throws, and only when the product is
			// Product.Breeze.
			if (product == Product.Breeze) {
				BreezeProcess.breezeExit();
			}
		}
	}

	/**
	 * Stores the extended state and the bounds even when maximised, so restoreState later can
	 * choose which to use.
	 */
	private void saveState() {
		prefs.putInt("state", getExtendedState());
		prefs.putInt("width", getWidth());
		prefs.putInt("height", getHeight());
		prefs.putInt("xPos", getX());
		prefs.putInt("yPos", getY());
	}

	/**
	 * With no saved values the frame starts maximised both ways, with 1024 by 600 and position
	 * 100, 100 kept as fallbacks.
	 */
	private void restoreState() {
		int state = prefs.getInt("state", JFrame.MAXIMIZED_BOTH);
		setExtendedState(state);

		int width = prefs.getInt("width", 1024);
		int height = prefs.getInt("height", 600);

		// Exact bounds are applied only for the normal or vertically maximised state; any other
		// state, such as fully maximised, only gets a preferred size.
		if (state == JFrame.NORMAL || state == JFrame.MAXIMIZED_VERT) {
			int xPos = prefs.getInt("xPos", 100);
			int yPos = prefs.getInt("yPos", 100);

			setBounds(xPos, yPos, width, height);
		} else {
			setPreferredSize(new Dimension(width, height));
		}
	}

	/**
	 * Paints the frame into an ARGB image of its current size and returns null when the width or
	 * height is zero, such as before the frame has been laid out.
	 */
	public final BufferedImage takeScreenShot() {
		int width = getWidth();
		int height = getHeight();

		if (width > 0 && height > 0) {
			BufferedImage screenshot = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = screenshot.createGraphics();
			paint(g2);
			g2.dispose();
			return screenshot;
		}

		return null;
	}

	/**
	 * Each registered callback gets the same progress manager, in registration order.
	 */
	public void localWindowClosing(BreezeProgressManager pManager) {
		for (OnCloseCallback onCloseCallback : onCloseCallbacks) {
			onCloseCallback.onClose(pManager);
		}
	}

	/**
	 * Confirming the warning opens the registration wizard for the current registration info and
	 * exits the program once the wizard call returns.
	 */
	public void showLicenseError() {
		BreezeOptionDialog.showDialog(
				this, Color.gray, AbstractBreezeDialog.MessageType.WARNING_OPTION, "No valid license",
				"No valid license.\n\nPlease contact sales@vendor.example for a valid license\n\nPress OK to open " +
						"Vendor Licence Wizard",
				null, e -> {
					new RegisterWizard(RegisterKeyManager.getRegInfo()).executeWizard(this,
																					  product,
																					  InitClass.getBreezeVersion());

					exit();
				}
		);
	}

	/**
	 * An XML parse error, either thrown directly or as the immediate cause, is treated as a
	 * damaged properties file; anything else shows a general error and exits.
	 */
	public void showStartupError(Exception e) {
		if (!(e instanceof XmlParserHelper.XmlParseException)
				&& !(e.getCause() instanceof XmlParserHelper.XmlParseException)) {
			BreezeOptionDialog.showDialog(this, Color.gray, AbstractBreezeDialog.MessageType.ERROR_OPTION,
					"Error",
					"An unexpected error occurred while starting Breeze.\n\nCause: " +
							e.getMessage() +
							"\n\nPlease contact support@vendor.example for assistance\n\nBreeze will exit",
					null, e1 -> exit());
		} else {
			WorkspaceManager.Workspace workspace = BreezeProperties.getWorkspace();
			// Moving the unreadable file aside lets a fresh properties file be created on the next
			// start.
			// An earlier error file from the same day is replaced.
			File errorFile = createErrorFile(workspace);
			// If the first rename fails, the old error file is deleted and the rename is tried
			// once more; the message then says whether the file was moved or must be moved by
			// hand.
			boolean moved = workspace.getBreezeProperties().renameTo(errorFile)
					|| (errorFile.delete() && workspace.getBreezeProperties().renameTo(errorFile));

			BreezeOptionDialog.showDialog(this, Color.gray, AbstractBreezeDialog.MessageType.ERROR_OPTION,
					"Error",
					(moved
							? "Cannot parse BreezeProperties.xml. The file has been moved to [workspace]/Data folder and a BreezeProperties.xml will be create on next startup.\n\nCause: "
							: "Cannot parse BreezeProperties.xml. The file could not be moved. Please move or delete it manually:\n" +
									workspace.getBreezeProperties().getAbsolutePath() + "\n\nCause: ") +
							e.getMessage() +
							"\n\nPlease try to start Breeze again\n\nBreeze will exit",
					null, e1 -> exit());
		}
	}

	/**
	 * The name carries the current day in yyyyMMdd form and the file goes in the workspace data
	 * path, so errors on the same day map to one file.
	 */
	public static File createErrorFile(WorkspaceManager.Workspace workspace) {
		return new File(workspace.getDataPath(),
				"BreezeProperties_Error_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".xml");
	}

	/**
	 * Builds a download hint whose OS parameter is set for Windows, Linux or macOS, and is left
	 * empty on any other system, plus the feature number of the running Java version.
	 */
	public void show32bitJavaWarningDialog() {
		StringBuilder sb = new StringBuilder();
		sb.append("Breeze is running on 32-bit Java. This will limit the memory available.");
		sb.append('\n');
		sb.append('\n');
		sb.append("It is recommended to run Breeze on 64-bit Java.");
		sb.append('\n');
		sb.append('\n');
		sb.append("64-bit Java can be downloaded from:\n\n");
		sb.append("https://adoptium.net/temurin/releases/?os=");
		if (SystemUtils.IS_OS_WINDOWS) {
			sb.append("windows");
		} else if (SystemUtils.IS_OS_LINUX) {
			sb.append("linux");
		} else if (SystemUtils.IS_OS_MAC_OSX) {
			sb.append("mac");
		}
		sb.append("&package=jre&version=");
		sb.append(Runtime.version().feature());

		BreezeOptionDialog.showDialog(this, BreezeType.Project.getColor(), AbstractBreezeDialog.MessageType.INFORMATION_OPTION,
				"Java Information", sb.toString());
	}

	/**
	 * Receives either the path the user entered or a cancel from showSetWorkspaceDialog.
	 */
	public interface WorkspaceDialogCallback {
		void workspacePathChosen(String path);

		void cancelled();
	}

	/**
	 * Forwards the editor text from the workspace dialog as the chosen path, leaving it to the
	 * callback to apply it.
	 */
	public void showSetWorkspaceDialog(WorkspaceDialogCallback workspaceDialogCallback) {
		switchWorkspace(new BreezeActionListener() {
			@Override
			public void actionPerformed(BreezeActionEvent e) {
				String workspacePath = e.result().toString();
				workspaceDialogCallback.workspacePathChosen(workspacePath);
			}

			@Override
			public boolean cancelPerformed(BreezeActionEvent event) {
				workspaceDialogCallback.cancelled();
				// The cancel is reported to the dialog as false after the callback has been told.
				return false;
			}
		});
	}

	/**
	 * Called when the user confirms the folder permission error dialog.
	 */
	public interface FolderPermissionErrorDialog {
		void onActionPerformed();
	}

	/**
	 * Reports the folder's absolute path with its current read and write flags; showExit only adds
	 * the note that the program will exit, and the callback decides what follows.
	 */
	public void showFolderPermissionErrorDialog(FolderPermissionErrorDialog callback, File folder,
			boolean showExit) {
		StringBuilder sb = new StringBuilder();
		sb.append("Breeze must have both Read and Write access on all folders. ");
		sb.append("The given folder below has incorrect permission:\n\n");
		sb.append(folder.getAbsolutePath());
		sb.append("\n");
		sb.append("(Read: ").append(folder.canRead() ? "Yes" : "No");
		sb.append(", Write: ").append(folder.canWrite() ? "Yes" : "No").append(")");
		sb.append("\n\n\n");
		if (showExit) {
			sb.append("Breeze will exit. ");
		}
		sb.append("Please try again.");

		BreezeOptionDialog.showDialog(this, AbstractBreezeDialog.MessageType.ERROR_OPTION, "Incorrect folder " +
				"permission", sb.toString(), e -> callback.onActionPerformed());
	}

	/**
	 * Callbacks added here run in localWindowClosing during exit; removal uses equals, so a
	 * callback added twice must be removed twice.
	 */
	public void addOnCloseCallback(OnCloseCallback onCloseCallback) {
		this.onCloseCallbacks.add(onCloseCallback);
	}

	public void removeOnCloseCallback(OnCloseCallback onCloseCallback) {
		this.onCloseCallbacks.remove(onCloseCallback);
	}

	/**
	 * Returns the platform default cursor, or the invisible cursor when cursors are hidden.
	 */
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
	 * Built on first use and cached in a static field, so every caller shares one cursor instance.
	 */
	public static Cursor getInvisibleCursor() {
		if (invisibleCursor == null) {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			// Create an empty image
			Point hotSpot = new Point(0, 0);
			// A new 1 by 1 ARGB image is fully transparent, so the cursor draws nothing, with its
			// hot spot at the top-left.
			BufferedImage cursorImage = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB_PRE);

			// Create a new blank cursor.
			invisibleCursor = toolkit.createCustomCursor(cursorImage, hotSpot, "InvisibleCursor");
		}
		return invisibleCursor;
	}

	/**
	 * When user management is on, the main page is added only after a successful login and a
	 * cancelled login exits; otherwise the main page is added at once.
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
				}
			}, null);
		} else {
			addMainPage();
		}
	}

	/**
	 * The program's own way to stop, which ends its main loop and then exits the frame.
	 */
	public void setRequestExit(Runnable requestExit) {
		this.requestExit = requestExit;
	}

	/**
	 * Stops the program through its own stop when it has set one, otherwise leaves it the way
	 * closing the window does.
	 */
	public void stop() {
		if (requestExit != null) {
			requestExit.run();
			return;
		}
		// Saves the window state first, just as the close listener does, so stopping this way also
		// keeps the current size and position.
		saveState();
		exit();
	}

	/**
	 * Keeps the frame's main panel and the one held by the view stack in step.
	 */
	public void setMainPanel(JPanel mainPanel) {
		this.mainPanel = mainPanel;
		viewStack.setMainPanel(mainPanel);
	}

	/**
	 * The main panel is asked to show its selected entry before the view stack adds the main page.
	 */
	public void addMainPage() {
		if (mainPanel instanceof MainPanelInterface mainPanelInterface) {
			mainPanelInterface.showSelectedEntry(true);
		}
		getViewStack().addMainPage();
	}

	/**
	 * The frame itself, outside any page, has the project colour.
	 */
	public Color getPageColor() {
		return BreezeType.Project.getColor();
	}

	/**
	 * Dialog content for picking a workspace: an editable combo box of workspace paths with a
	 * browse button, whose text becomes the dialog result.
	 */
	public static class SwitchWorkspacePanel extends AbstractBreezeCustomPanel {
		private final BreezeComboBox comboBox = new BreezeComboBox();

		public SwitchWorkspacePanel(BreezeFrame breezeFrame) {
			setLayout(new GridBagLayout());
			setOpaque(false);

			comboBox.setFont(new Font("Tahoma", Font.PLAIN, 16));
			comboBox.setPreferredSize(new Dimension(34, 30));
			comboBox.setName("input");
			// Pressing Enter in the editor confirms the dialog just like the OK button.
			comboBox.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER) {
						okPressed(false);
					}
				}
			});
			comboBox.setEditable(true);
			// The current or default workspace is always the first item; saved recent workspaces
			// follow, skipping any that no longer exist or are already listed.
			comboBox.addItem(new File(WorkspaceManager.getInstance().getCurrentOrDefaultWorkspacePath()));

			for (File file : SettingsManager.getInstance().getWorkspaces()) {
				if (file.exists() && !comboBox.hasItem(file)) {
					comboBox.addItem(file);
				}
			}

			add(comboBox, GridBagHelper.createWithWeigthX1(getComponentCount(), new Insets(0, 0, 0, 0)));
			// Browse replaces the editor text with the picked folder, or puts back the current
			// text when the chooser is cancelled.
			add(EntryMainHelper.createTextButton("Browse", () ->
					comboBox.getEditor().setItem(browseFolder(breezeFrame, comboBox.getEditor().getItem().toString()))
			), GridBagHelper.create(1, 0, new Insets(0, 5, 0, 0)));
		}

		/**
		 * Opens the chooser on the current text as a directory and returns the selected folder's
		 * absolute path only when the chooser reports a selection.
		 */
		private String browseFolder(BreezeFrame frame, String currentDirectory) {
			jopensaveDialog dialog = new jopensaveDialog("Select Workspace directory", frame);
			dialog.setDialogType(1);
			dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			dialog.setCurrentDirectory(new File(currentDirectory));

			if (dialog.openshow()) {
				return dialog.getSelectedFile().getAbsolutePath();
			}

			return currentDirectory;
		}

		/**
		 * Moves the entered path to the front of the recent workspace list and trims the list to
		 * 10 entries before saving settings.
		 */
		@Override
		public Object getResult() {
			Object item = comboBox.getEditor().getItem();

			List<File> recentWorkspace = SettingsManager.getInstance().getWorkspaces();
			File file = new File(item.toString());
			// Removing before inserting keeps a path from appearing twice: choosing a listed path
			// just moves it to index 0, while a new path makes a list of 10 grow to 11 and then
			// drops the last entry.
			recentWorkspace.remove(file);
			recentWorkspace.add(0, file);

			while (recentWorkspace.size() > 10) {
				recentWorkspace.removeLast();
			}
			SettingsManager.getInstance().save();

			return item;
		}

		@Override
		public void onShow() {
			// Focus the combo box and select its text once shown
			SwingUtilities.invokeLater(comboBox::requestFocusAndSelectAll);
		}
	}

	public static class FakeBreezeFrame extends BreezeFrame {
		public FakeBreezeFrame() {
			super(null, new FakeBreezeRuntime(), new GraphicsDevice() {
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
					// A null configuration is passed straight to the JFrame constructor, which
					// then uses the default screen configuration.
					return null;
				}
			}, frame -> new JPanel(), Product.Breeze, false, false, false);
		}

		/**
		 * Overridden to do nothing, so exit on this frame runs no registered close callbacks.
		 */
		@Override
		public void localWindowClosing(BreezeProgressManager pManager) {
		}
	}

	/**
	 * Receives the closing dialog's progress manager so long shutdown work can report progress.
	 */
	public interface OnCloseCallback {
		void onClose(BreezeProgressManager pManager);
	}

	/**
	 * Called once by the full constructor to build the main panel before the view stack is
	 * created.
	 */
	public interface CreatePanelCallback {
		JPanel createPanel(BreezeFrame frame);
	}

	/**
	 * For components that need to know their frame and the colour of the page they belong to.
	 */
	public interface IFrameColor {
		BreezeFrame getFrame();

		Color getPageColor();
	}

	/**
	 * These switches return the development flag set by the last frame built; the ones below that
	 * return constants ignore it.
	 */
	public static boolean isSelectSimilarFeature() {
		return development;
	}

	public static boolean isModeFeature() {
		return development;
	}

	public static boolean isPredictionTableFeature() {
		return development;
	}

	public static boolean isHelpFeature() {
		return development;
	}

	public static boolean isDiscriminatoryAnalysisFeature() {
		return development;
	}

	public static boolean isPixelMaskCategoryFeature() {
		return development;
	}

	public static boolean isMeasurementSummaryPanel() {
		return development;
	}

	public static boolean isExcludeOutlierWithHotellingT2InClassificationFeature() {
		return development;
	}

	public static boolean isStudyImportFeature() {
		return development;
	}

	public static boolean isSettingsFeature() {
		return development;
	}

	public static boolean isWavelengthSettingsInExploreFeature() {
		return development;
	}

	/**
	 * Needs both the Geo registration feature and depth registration on the given workflow.
	 */
	public static boolean isLoggingFeature(Workflow workflow) {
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
	 * Always false under the GUI test flag; otherwise follows the static projectFeature switch.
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
	public static boolean isPixelExploreDescriptors() {
		return true;
	}
	public static boolean isCategoryByFeature() {
		return true;
	}

	/**
	 * Always false under the GUI test flag and true otherwise.
	 */
	public static boolean isModelCardDialog() {
		if (WorkspaceManager.GUITEST) {
			return false;
		}
		return true;
	}

	public static boolean isSmoothFeature() {
		return false;
	}

	/**
	 * Product.Unknown is returned until a frame has been constructed.
	 */
	public static Product getRunningProduct() {
		if (instance != null) {
			return instance.getProduct();
		}
		return Product.Unknown;
	}

	/**
	 * Returns the frame's own size once a frame exists, so relative sizes follow the window rather
	 * than the monitor; before that it uses the full screen size.
	 */
	public static Dimension getScreenSize() {
		if (instance != null) {
			return instance.getSize();
		}
		return Toolkit.getDefaultToolkit().getScreenSize();
	}

	/**
	 * Uses one fraction for both axes, e.g. 0.5 halves both the width and the height.
	 */
	public static void setRelativeSize(JComponent component, double sizePercent) {
		setRelativeSize(component, sizePercent, sizePercent);
	}

	public static void setRelativeSize(JComponent component, double sizePercentW, double sizePercentH) {
		setRelativeSize(new ComponentShowned(component, sizePercentW, sizePercentH));
	}

	/**
	 * Registers the component for resize tracking, replacing any earlier one, and sets its
	 * preferred size at once.
	 */
	public static void setRelativeSize(ComponentShowned c) {
		componentShowned = c;

		Dimension screenSize = getScreenSize();
		double width = screenSize.getWidth();
		double height = screenSize.getHeight();

		// Products are cast to int and so truncated, e.g. 0.333 of 1000 pixels gives 333 rather
		// than 333.0 rounded up.
		c.component.setPreferredSize(new Dimension((int) (width * c.sizePercentW), (int) (height * c.sizePercentH)));
	}
}
