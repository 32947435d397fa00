package se.telsatia.map.main.window;

import com.jogamp.opengl.GLException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.CPopupMenu;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.selection.AbstractSelectionPage;
import se.telsatia.map.common.selection.CommonSelection;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.scrollabledesktop.BaseInternalFrame;
import se.telsatia.map.common.swing.scrollabledesktop.DesktopStatusBar;
import se.telsatia.map.common.swing.scrollabledesktop.JScrollableDesktopPane;
import se.telsatia.map.common.swing.scrollabledesktop.TileSorter;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.common.wizard.WizardInfoInterface;
import se.telsatia.map.data.datasettable.table.AbstractControlTable;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.TransferNode;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.AbstractGUI;
import se.telsatia.map.main.AbstractMainGUI;
import se.telsatia.map.main.GlobalMessageInterface;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Model_GUI;
import se.telsatia.map.main.ProjectPane;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.layer.AbstractLayerPanel;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.plot.layout.PlotWindowInterface;
import se.telsatia.map.plot.layout.SwitchInterface;
import se.telsatia.map.plot.layout.SwitchListener;

/**
 * Abstract class for creating windows.
 */
public abstract class AbstractWindow_GUI extends AbstractMainGUI implements DropTargetListener, GlobalMessageInterface,
		SwitchInterface {

	/**
	 * Container for the windows
	 */
	protected DataContainer windowContainer;

	/**
	 * Reads the dragged node on the thread that handles the drop, then runs dataDropped on a
	 * separate thread. If the transfer data cannot be read, dataNode stays null and dataDropped is
	 * still called with null.
	 */
	private class DropThread implements Runnable {
		private final int dropAction;
		private DataTreeInterface dataNode = null;

		/**
		 * Thread for DragAndDrop purposes.
		 * 
		 * @param dtde
		 */
		public DropThread(DropTargetDropEvent dtde) {
			// The transferable is read in the constructor because the drop event is only valid
			// while drop() is running. Once drop() has called dropComplete, the data may no longer
			// be available.
			Transferable tr = dtde.getTransferable();
			TransferNode transferData = null;
			try {
				transferData = (TransferNode) tr.getTransferData(TransferNode.INFO_FLAVOR);
				dataNode = project_GUI.dataTreeManager.getDataTreeInterface(transferData.getNodeID());
			} catch (IOException | UnsupportedFlavorException e) {
			}
			// The drop action is stored as the value the event reports, not the ACTION_COPY that
			// drop() accepted with.
			dropAction = dtde.getDropAction();
		}

		@Override
		public void run() {
			// This runs off the event dispatch thread. dataDropped implementations that touch
			// Swing components must hand that work back to the EDT themselves.
			dataDropped(dataNode, dropAction);
		}
	}

	/**
	 * The Vector of the toolbar
	 */
	protected Vector<JToolBar> windowToolbarsVector = new Vector<>();

	/**
	 * The window toolbar
	 */
	protected JToolBar windowToolbar = new JToolBar();

	/**
	 * The window specific toolbar
	 */
	protected final JToolBar windowSpecificToolBar = new JToolBar();

	/**
	 * The desktop of the window
	 */
	protected JScrollableDesktopPane desktop;

	/**
	 * The current window
	 */
	protected AbstractWindow currentWindow;

	private final String guiname;
	private ProjectPane settingsEast;
	private boolean isCreated = false;
	private byte lastmessagetype = -1;
	private byte lastmessage = -1;

	private boolean enabledSyncTree = false;
	private int currentGroupIndex;
	private int groupSize = 1;
	private final List<SwitchListener> switchListenerList = new ArrayList<>();

	/**
	 * Constructor of the {@link AbstractWindow_GUI} class
	 * 
	 * @param project_GUI
	 * @param guiname
	 * @param menu
	 */
	public AbstractWindow_GUI(Project_GUI project_GUI, String guiname, CMenu menu) {
		super(project_GUI, guiname, menu);
		this.guiname = guiname;
		jbInit();
		// The desktop only accepts drops if the DropTarget is registered after jbInit has built
		// it. Registering it with this object as the listener sends drag events to dragOver and
		// drop below.
		new DropTarget(this, DnDConstants.ACTION_COPY_OR_MOVE, this);

		// The window container is created after jbInit. addWindow returns null until both desktop
		// and windowContainer exist.
		windowContainer = createWindowContainer();
		if (this.windowContainer != null)
			windowContainer.setVisibleInTree(false);
		// If the other GUI has no current window yet, this one starts on the project's empty
		// window.
		AbstractWindow_GUI gui = getOtherGUI();
		if (gui != null && gui.getCurrentWindow() == null)
			selectedWindowUpdated(project_GUI.getEmptyWindow());
	}

	/**
	 * Constructor of the {@link AbstractWindow_GUI} class
	 * 
	 * @param stream
	 * @param proj
	 * @param pm
	 * @param menu
	 * @throws IOException
	 */
	public AbstractWindow_GUI(RandomInputStream stream, Project_GUI proj, ProgressManager pm, CMenu menu, String guiName)
			throws IOException {
		// The plain constructor runs first and builds the desktop and a fresh container. The
		// container may then be replaced with the saved one.
		this(proj, guiName, menu);
		MapProperty prop = stream.readProperties(guiName);
		if (prop == null) {
			windowContainer = createWindowContainer();
		} else {
			windowContainer = (DataContainer) prop.resolveNodeFromName(stream, "wlc");
			if (windowContainer == null) {
				windowContainer = createWindowContainer();
			}
			// When the byte is absent it defaults to -1, meaning no message has been posted.
			// addToDesktop and setCreated only replay a message when the type is not -1.
			lastmessagetype = prop.getPropertyByte("lmt", (byte) -1);
			lastmessage = prop.getPropertyByte("lm", (byte) -1);
			// The current group is read before the windows are added, so addWindow shows the
			// windows of that group and keeps the others hidden.
			currentGroupIndex = prop.getPropertyInt("gi");
			// Windows are only restored when supportVersion accepts the stream's save version.
			// Otherwise the saved windows are skipped and the desktop starts empty.
			if (supportVersion(stream.getSaveVersion()) && prop.hasProperty("nrwin")) {
				// getLVInt reads the value of the "nrwin" property just checked by hasProperty.
				// The same pattern is used below for "fmode" with getLVByte.
				int nr = prop.getLVInt();
				for (int i = 0; i < nr; i++) {
					// The keys "w0".."w(nr-1)" match the indexes written by Save. Any index whose
					// node cannot be resolved is skipped.
					AbstractWindow w = (AbstractWindow) prop.resolveNodeFromName(stream, "w" + i);
					if (w != null) {
						DataTreeManager.LoadIntoMemory(getProject_GUI(), stream.getProgressManager(), w, true);
						// skipTree is true because the saved container already holds these
						// windows. markCreated is false so that setCreated can mark them later in
						// one pass. Each window goes back into the group it was saved in.
						addWindow(w, true, w.getGroupIndexLocal(), false);
					}
				}
			}
			if (prop.hasProperty("fmode"))
				desktop.setAutoMode(prop.getLVByte());
			// Stays null when "curW" was not written. Save only writes it for a window whose frame
			// was selected.
			currentWindow = (AbstractWindow) prop.resolveNodeFromName(stream, "curW");
			// The group size defaults to 1, so a stream without "gs" still has one group for
			// switchLeft and switchRight to wrap within.
			groupSize = prop.getPropertyInt("gs", 1);

			loadLocal(prop);
		}
		// The window container is always hidden from the data tree, whether it was loaded or newly
		// created.
		windowContainer.setVisibleInTree(false);
	}

	@Override
	public void addSwitchListener(SwitchListener listener) {
		switchListenerList.add(listener);
	}

	/**
	 * Add a window to the desktop
	 * 
	 * @param w
	 * @param layer
	 */
	public void addToDesktop(AbstractWindow w, int layer) {
		// The frame returned by the desktop is tied to the window before it is selected.
		// selectWindow looks the frame up through the window.
		w.setAssociatedFrame((BaseInternalFrame) desktop.add(w, null, framePanel, layer));
		selectWindow(w, true);
		// A window added later receives the last non-zero-type global message so it matches
		// windows that were already open.
		if (lastmessagetype != -1)
			w.PostGlobalMessage(lastmessagetype, lastmessage);
	}

	/**
	 * Add a window
	 * 
	 * @param window
	 * @param skipTree
	 * @return
	 */
	public AbstractWindow addWindow(AbstractWindow window, boolean skipTree) {
		return addWindow(window, skipTree, 0, true);
	}

	/**
	 * Add a window
	 * 
	 * @param window
	 * @param skipTree
	 * @param markCreated
	 * @return
	 */
	public AbstractWindow addWindow(AbstractWindow window, boolean skipTree, boolean markCreated) {
		return addWindow(window, skipTree, 0, markCreated);
	}

	/**
	 * Add a window
	 * 
	 * @param window
	 * @param skipTree
	 * @param groupindex
	 * @return
	 */
	public AbstractWindow addWindow(AbstractWindow window, boolean skipTree, int groupindex) {
		return addWindow(window, skipTree, groupindex, true);
	}

	/**
	 * Add a window
	 * 
	 * @param window
	 * @param skipTree
	 * @param groupindex
	 * @return
	 */
	public AbstractWindow addWindow(AbstractWindow window, boolean skipTree, int groupindex, boolean markCreated) {
		int layer = 0;
		// The layer comes from the window's init data when there is any, otherwise 0. Frames above
		// layer 0 are ignored by selectedWindowUpdated.
		if (window.getAbstractInit() != null)
			layer = window.getAbstractInit().layer;
		return addWindow(window, skipTree, groupindex, layer, markCreated);
	}

	/**
	 * Add a window
	 * 
	 * @param window
	 * @param skipTree
	 * @param groupindex
	 * @param layer
	 * @return {@link AbstractWindow}
	 */
	public AbstractWindow addWindow(final AbstractWindow window, final boolean skipTree, final int groupindex,
			final int layer, boolean markCreated) {
		// Returns null, adding nothing, while the GUI is still being built or after cleanUpChild
		// has cleared the desktop.
		if (desktop == null || windowContainer == null)
			return null;
		// Swing components must be changed on the event dispatch thread. Calls from other threads
		// are re-run there with invokeAndWait, so the window is fully added when this returns.
		if (EventQueue.isDispatchThread()) {
			int gi = groupindex;
			// A negative group index means "new group". It takes the index equal to the current
			// group size, for example 3 when there are 3 groups, and switches the view to it.
			if (gi < 0) {
				gi = groupSize;
				currentGroupIndex = gi;
				showGroupIndex();
			}
			window.setGroupIndexLocal(gi);
			// The group count grows to cover the index. For example, adding to index 4 when there
			// are 2 groups makes 5. Listeners receive the new count as the event's command string.
			if (groupSize <= gi) {
				groupSize = gi + 1;
				final ActionEvent event = new ActionEvent(this, 0, "" + groupSize);
				for (final SwitchListener sl : switchListenerList) {
					sl.switchGroupChanged(event);
				}
			}
			// Only windows in the visible group are put on the desktop and selected. Windows in
			// other groups get a frame created for them without being shown.
			if (gi == currentGroupIndex) {
				if (window.getAssociatedFrame() == null) {
					addToDesktop(window, layer);
				} else {
					selectWindow(window);
				}
			} else {
				window.setAssociatedFrame((BaseInternalFrame) desktop.createInternalFrame(window,
						window.getIcon((byte) 0), framePanel, layer));
			}
			if (!skipTree) {
				windowContainer.addTreeNode(window);
			}
			// A window is only marked created once, and only then does it become the selected
			// window.
			if (markCreated && !window.isCreated()) {
				window.setCreated(this, skipTree);
				selectedWindowUpdated(window);
			}

			// The project is not flagged as changed while windows are being restored during
			// loading. isCreated becomes true only at the end of setCreated.
			if (isCreated) {
				project_GUI.setProjectChanged();
			}
		} else {
			try {
				SwingUtilities.invokeAndWait(() -> {
					addWindow(window, skipTree, groupindex, layer, markCreated);
				});
			} catch (InvocationTargetException e) {
				// The cause is reported because the wrapper exception only carries whatever the
				// nested call threw.
				ErrorHandler.logAndShowEvinceErrorDialogForException(e.getCause());
			} catch (InterruptedException e) {
				ErrorHandler.logAndShowEvinceErrorDialogForException(e);
			}
		}
		return window;
	}

	/**
	 * Add a window to the container
	 * 
	 * @param w
	 */
	public void addWindowContainer(AbstractWindow w) {
		windowContainer.addTreeNode(w);
	}

	/**
	 * Add a window on top
	 * 
	 * @param w
	 * @return {@link BaseInternalFrame}
	 */
	public BaseInternalFrame addWindowOnTop(AbstractWindow w) {
		// Layer 1 puts the frame above normal windows. selectedWindowUpdated ignores such frames,
		// so they never become the current window.
		return (BaseInternalFrame) desktop.add(w, w.getIcon((byte) 0),
				framePanel, 1);
	}

	/**
	 * Close all the windows
	 */
	public void closeAllWindows() {
		closeAllWindows(false);
	}

	/**
	 * Create the window container
	 * 
	 * @return {@link DataContainer}
	 */
	public abstract DataContainer createWindowContainer();

	/**
	 * Create the {@link AbstractWindow} from the wizard
	 * 
	 * @param dti
	 * @param wizardInfo
	 * @return
	 */
	public abstract AbstractWindow createWindowFromWizard(DataTreeInterface dti, WizardInfoInterface wizardInfo);

	/**
	 * Create the window List.
	 * 
	 * @return
	 */
	public Object[] createWindowList() {
		return createWindowList(null);
	}

	/**
	 * Creates and returns a List with Window AbstractGUI Objects.
	 * 
	 * @param arg0
	 *            A list of arguments for selecting specific subsets of windows,
	 *            e.g. window type. Pass <code>null</code> to get all windows in
	 *            the list.<br>
	 *            Argument one have the possibility to return all windows from one
	 *            area.<br>
	 *            Example: tag=Plot will return all windows in the plot area.<br>
	 *            Without a tag all windows are retrieved.<br>
	 * 
	 * @return A list of window <code>AbstractGUI</code> objects that are part of
	 *         the GUI, and that match the specified parameters.
	 */
	public Object[] createWindowList(Properties arg0) {
		// Only frames currently on the desktop are listed. Windows in hidden groups are not
		// included.
		JInternalFrame[] frames = desktop.getAllFrames();

		List<AbstractGUI> list = new ArrayList<>();

		String tag = null;

		if (arg0 != null) {
			try {
				if (ScriptHelper.hasKey(arg0, "tag")) {
					tag = ScriptHelper.getProperty(arg0, "tag");
				}
			} catch (Exception e) {
				ErrorHandler.logAndReportException(e);
			}
		}

		for (JInternalFrame frame : frames) {
			AbstractGUI gui = ((BaseInternalFrame) frame).getFrameGUI();
			// Every frame is assumed to hold an AbstractWindow when a tag is given. The tag is
			// matched ignoring case.
			if (tag == null || tag.equalsIgnoreCase(((AbstractWindow) gui).getTag())) {
				list.add(gui);
			}
		}

		Object[] retVal = new Object[list.size()];
		for (int i = 0; i < list.size(); i++) {
			retVal[i] = list.get(i);
		}
		return retVal;
	}

	/**
	 * Called when data is dropped on the desktop.
	 * 
	 * @param dataNode
	 * @param dropAction
	 */
	public abstract void dataDropped(DataTreeInterface dataNode, int dropAction);

	/**
	 * Interaction between the different windows.<br>
	 * When you select in one window the selected data in that window is propagated
	 * to all other windows.
	 * 
	 * @param ii
	 * @return true if this is done
	 */
	public boolean doInteraction(InteractionInterface ii) {
		boolean dowork = false;
		AbstractWindow w = null;
		// Finds the window that owns the source of the interaction, so that other windows can
		// check whether they interact with it.
		if (ii instanceof AbstractWindow) {
			w = ((AbstractWindow) ii);
		} else if (ii instanceof PlotWindowInterface) {
			w = ((PlotWindowInterface) ii).getParentBaseWindow();
		} else if (ii instanceof CommonSelection) {
			w = ((CommonSelection) ii).getWindow();
		} else if (ii instanceof AbstractSelectionPage) {
			w = ((AbstractSelectionPage) ii).getWindow();
		}
		for (int i = 0; i < windowContainer.getTreeNodeCount(); i++) {
			if (windowContainer.getTreeNodeAt(i) instanceof AbstractWindow) {
				AbstractWindow window = (AbstractWindow) windowContainer.getTreeNodeAt(i);
				// The source is compared by identity so it does not receive its own interaction.
				if (window != ii) {
					if (window.isCreated() && window.hasInteractionWith(w)) {
						// finishInteraction is only called on windows whose doInteraction reported
						// that it did work.
						if (window.doInteraction(ii)) {
							window.finishInteraction();
							dowork = true;
						}
					}
				}
			}
		}
		return dowork;
	}

	/**
	 * @param ii
	 * @param minX
	 * @param maxX
	 * @param minY
	 * @param maxY
	 */
	public void doQuickInteraction(InteractionInterface ii, int minX, int maxX, int minY, int maxY) {
		AbstractWindow w = null;
		if (ii instanceof AbstractWindow) {
			w = ((AbstractWindow) ii);
		} else if (ii instanceof PlotWindowInterface) {
			w = ((PlotWindowInterface) ii).getParentBaseWindow();
		} else if (ii instanceof CommonSelection) {
			w = ((CommonSelection) ii).getWindow();
		}
		for (int i = 0; i < windowContainer.getTreeNodeCount(); i++) {
			if (windowContainer.getTreeNodeAt(i) instanceof AbstractWindow) {
				AbstractWindow window = (AbstractWindow) windowContainer.getTreeNodeAt(i);
				// Unlike doInteraction, the source window is not skipped here, and the window is
				// passed in place of the original source.
				if (window.isCreated() && window.hasInteractionWith(w)) {
					window.doQuickInteraction(w, minX, maxX, minY, maxY);
				}
			}
		}
	}

	@Override
	public void dragEnter(DropTargetDragEvent dtde) {
	}

	@Override
	public void dragExit(DropTargetEvent dte) {
	}

	@Override
	public void dragOver(DropTargetDragEvent dtde) {
		// Every drag is accepted here. The flavour is only checked in drop.
		dtde.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
	}

	@Override
	public void drop(DropTargetDropEvent dtde) {
		// Only tree nodes dragged inside the application carry INFO_FLAVOR. Any other content is
		// rejected.
		if (!dtde.getTransferable().isDataFlavorSupported(TransferNode.INFO_FLAVOR)) {
			// Reject drop
			dtde.rejectDrop();
			return;
		}
		// Accept a copy
		dtde.acceptDrop(java.awt.dnd.DnDConstants.ACTION_COPY);
		// The transfer data is read synchronously in the DropThread constructor before
		// dropComplete. Only dataDropped runs on the new thread.
		new Thread(new DropThread(dtde)).start();
		dtde.getDropTargetContext().dropComplete(true);
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	/**
	 * Get the name of the frame/plot/plate area
	 */
	public abstract String getAreaName();

	/**
	 * Get the current/focused window
	 * 
	 * @return {@link AbstractWindow}
	 */
	public AbstractWindow getCurrentWindow() {
		return currentWindow;
	}

	/**
	 * Get the desktop
	 * 
	 * @return {@link JScrollableDesktopPane}
	 */
	public JScrollableDesktopPane getDesktop() {
		return desktop;
	}

	/**
	 * Get the current selected window. Returns null if window is of wrong type.
	 * 
	 * @return {@link AbstractWindow}
	 */
	public AbstractWindow getSelectedWindow() {
		BaseInternalFrame frame = desktop.getSelectedFrame();
		// Returns null when nothing is selected or when the selected frame holds some other kind
		// of GUI.
		if (frame != null && frame.getFrameGUI() instanceof AbstractWindow) {
			return (AbstractWindow) frame.getFrameGUI();
		}
		return null;
	}

	/**
	 * Used to get the settings panel
	 */
	@Override
	public JComponent getSettingsPanel() {
		return settingsEast;
	}

	@Override
	public String getSwitchDescription(int index) {
		return "";
	}

	@Override
	public int getSwitchIndex() {
		return currentGroupIndex;
	}

	@Override
	public int getSwitchSize() {
		return groupSize;
	}

	/**
	 * Get the title of window
	 * 
	 * @param selectedWindow
	 * @return the title
	 */
	public abstract String getTitle(AbstractWindow selectedWindow);

	/**
	 * Adds the toolbars to the given Vector
	 * 
	 * @param toolbarsVector
	 */
	public void getToolbars(Vector<JToolBar> toolbarsVector) {
		toolbarsVector.add(windowToolbar);
	}

	/**
	 * Get an unique window name
	 * 
	 * @param newName
	 * @return unique name
	 */
	public String getUniqueWindowName(String newName) {
		return windowContainer.getUniqueName(newName);
	}

	/**
	 * Get window by name
	 * 
	 * @param name
	 * @return {@link AbstractWindow}
	 */
	public AbstractWindow getWindowByName(String name) {
		return (AbstractWindow) windowContainer.getNodeByName(name);
	}

	/**
	 * Get the window container
	 * 
	 * @return {@link DataContainer}
	 */
	public DataContainer getWindowContainer() {
		return windowContainer;
	}

	/**
	 * Get the window Icon
	 * 
	 * @return {@link ImageIcon}
	 */
	public abstract ImageIcon getWindowIcon();

	/**
	 * Called after the {@link AbstractWindow_GUI} is selected.
	 */
	public void guiSelected() {
	}

	/**
	 * Check if window is in the desktop.
	 * 
	 * @param w
	 * @return true if window is in the desktop.
	 */
	public boolean hasWindow(AbstractWindow w) {
		return hasWindow(w, false);
	}

	/**
	 * Check if window is in the desktop.
	 * 
	 * @param w
	 * @param byInit
	 * @return true if window is in the desktop.
	 */
	public boolean hasWindow(AbstractWindow w, boolean byInit) {
		if (w == null)
			return false;
		for (int i = 0; i < windowContainer.getTreeNodeCount(); i++) {
			// Assumes the container holds only AbstractWindow nodes. Any other node would cause a
			// ClassCastException here.
			AbstractWindow _w = (AbstractWindow) windowContainer.getTreeNodeAt(i);
			if (byInit) {
				if (_w.getClass() == w.getClass()) {
					// With byInit, two windows count as the same when they have the same class and
					// equal init data, even if they are different objects.
					if (_w.getAbstractInit().equals(w.getAbstractInit()))
						return true;
				}
			} else {
				if (_w.equals(w))
					return true;
			}
		}
		return false;
	}

	/**
	 * Check if all windows are created.
	 * 
	 * @return true if all windows are created.
	 */
	public boolean isAllCreated() {
		for (int i = 0; i < windowContainer.getTreeNodeCount(); i++) {
			DataTreeInterface w = windowContainer.getTreeNodeAt(i);
			if (w instanceof AbstractWindow) {
				if (!((AbstractWindow) w).isCreated())
					return false;
			}
		}
		return true;
	}

	/**
	 * Check if a window is showing in the desktop.
	 * 
	 * @param w
	 * @return true if window is showing.
	 */
	public boolean isShowing(AbstractWindow w) {
		BaseInternalFrame f = w.getAssociatedFrame();
		// Checks both that the frame is part of the desktop and that it is actually showing. A
		// frame of a hidden group fails the test.
		return desktop.contains(f) && f.isShowing();
	}

	public void PostGlobalMessage(byte type, byte subtype) {
		if (desktop == null)
			return;
		JInternalFrame[] frames = desktop.getAllFrames();
		int length = frames.length;
		for (int i = 0; i < length; i++) {
			BaseInternalFrame f = (BaseInternalFrame) frames[i];
			AbstractWindow w = (AbstractWindow) f.getFrameGUI();
			if (w != null && !w.isCleaned()) {
				// Type 0 is sent without being stored, so it is never replayed to windows added
				// later. Any other type is remembered for addToDesktop, setCreated and Save.
				switch (type) {
				case 0: {
					// A return value of 2 requests the window to be closed
					if (w.SendGlobalMessage(type, subtype) == 2) {
						// The close is deferred with invokeLater, so the loop can keep going over
						// the frame array it already holds.
						removeWindow(f);
					}
					break;
				}
				default:
					w.SendGlobalMessage(type, subtype);
					lastmessagetype = type;
					lastmessage = subtype;
					break;
				}
			}
		}
	}

	/**
	 * Register the windows
	 * 
	 * @param w
	 */
	public void registerShortcuts(AbstractWindow w) {
		if (desktop != null)
			desktop.getWindowToolbar().registerShortcuts(w);
	}

	/**
	 * Remove window to desktop
	 * 
	 * @param w
	 */
	public void removeFromDesktop(AbstractWindow w) {
		desktop.remove(w.getAssociatedFrame());
		w.setAssociatedFrame(null);
	}

	/**
	 * Remove window
	 * 
	 * @param window
	 */
	public void removeWindow(AbstractWindow window) {
		if (window != null) {
			try {
				// If cleanup fails with a GL error, the window is still detached from its parent
				// so it does not stay in the component tree.
				window.cleanUp();
			} catch (GLException e) {
				if (window.getParent() != null)
					window.getParent().remove(window);
			}
		}

		// Clearing the selection only happens when the current window itself was removed and this
		// GUI has not been cleaned up.
		if (project_GUI != null && currentWindow != null && currentWindow.equals(window) && !isCleaned()) {
			project_GUI.setSelectedWindow(null);
			selectedWindowUpdated(project_GUI.getEmptyWindow());
			project_GUI.setProjectChanged();
		}
	}

	/**
	 * Remove window
	 * 
	 * @param f
	 */
	public void removeWindow(BaseInternalFrame f) {
		if (f == null)
			return;
		// The frame is removed later on the event dispatch thread. The desktop is null-checked
		// because cleanUpChild may have cleared it in the meantime.
		SwingUtilities.invokeLater(() -> {
			if (f.getFrameGUI() instanceof AbstractWindow) {
				removeWindow((AbstractWindow) f.getFrameGUI());
			}
			if (desktop != null)
				desktop.remove(f);
		});
	}

	/**
	 * Save all windows in the Desktop.<br>
	 */
	@Override
	public void Save(RandomOutputStream stream) throws IOException {
		stream.beginProperty(guiname);
		stream.writePropertyNode("wlc", windowContainer);
		stream.writePropertyByte("lmt", lastmessagetype);
		stream.writePropertyByte("lm", lastmessage);

		// Windows are saved in desktop frame order, possibly sorted. The hidden frames of other
		// groups are not on the desktop, so they are taken from the window container.
		JInternalFrame[] frames = desktop.getAllFrames();
		Vector<BaseInternalFrame> frameVector = new Vector<>();

		for (JInternalFrame frame : frames) {
			if (frame instanceof BaseInternalFrame)
				frameVector.addElement((BaseInternalFrame) frame);

		}
		for (int i = 0; i < windowContainer.getTreeNodeCount(); i++) {
			BaseInternalFrame f = ((AbstractWindow) windowContainer.getTreeNodeAt(i)).getAssociatedFrame();
			if (f != null && !desktop.hasFrame(f))
				frameVector.addElement(f);
		}

		// Sort the actual windows to handle tiling
		byte autoMode = desktop.getAutoMode();
		// Modes 0 and 3, horizontal and vertical tiling, are sorted so that on reload the windows
		// are added again in the same tiled order.
		if (autoMode == 0 || autoMode == 3) {
			Collections.sort(frameVector, new TileSorter(autoMode));
		}
		int index = 0;
		for (int i = 0; i < frameVector.size(); i++) {
			AbstractGUI gui = frameVector.get(i).getFrameGUI();
			if (gui instanceof AbstractWindow) {
				// Keys follow the count of windows written, so they run from "w0" to
				// "w(nrwin-1)" without gaps even when non-window frames are present.
				stream.writePropertyNode("w" + index, (AbstractWindow) gui);
				index++;
			}
		}
		stream.writePropertyInt("nrwin", index);
		stream.writePropertyByte("fmode", desktop.getAutoMode());
		// The current window is only saved if its frame is still selected. On load it is otherwise
		// left null.
		if (currentWindow != null && currentWindow.getAssociatedFrame() != null
				&& currentWindow.getAssociatedFrame().isSelected()) {
			stream.writePropertyNode("curW", currentWindow);
		}
		stream.writePropertyInt("gi", currentGroupIndex);
		stream.writePropertyInt("gs", groupSize);
		saveLocal(stream);
		stream.endProperty();
	}

	@Override
	public void selectedFrameUpdated(BaseInternalFrame f) {
		if (currentWindow != null) {
			selectedWindowUpdated(currentWindow);
		}
	}

	/**
	 * Update the selected window
	 * 
	 * @param w
	 */
	public void selectedWindowUpdated(AbstractWindow w) {
		selectedWindowUpdated(w, false);
	}

	/**
	 * Update the selected window
	 * 
	 * @param w
	 * @param force
	 */
	public void selectedWindowUpdated(AbstractWindow w, boolean force) {
		if (project_GUI != null)
			guiSelected();
		BaseInternalFrame selectedFrame = null;
		if (w != null) {
			// A control table is shown through its data set table, so that table's frame and
			// panels are used.
			if (w instanceof AbstractControlTable) {
				w = ((AbstractControlTable) w).getDataSetTable();
			}
			selectedFrame = w.getAssociatedFrame();
		} else {
			if (project_GUI == null)
				return;
			else
				w = project_GUI.getEmptyWindow();
		}
		boolean windowisEmptyWindow = w instanceof EmptyWindow;
		// Frames above layer 0, and windows without a frame, never become current. The empty
		// window is the only exception.
		if ((selectedFrame == null || selectedFrame.getLayer() > 0) && !windowisEmptyWindow) {
			return;
		}
		AbstractWindow_GUI otherGUI = getOtherGUI();
		if (otherGUI != null) {
			AbstractWindow wi = otherGUI.getCurrentWindow();
			if (wi != null && wi.getAssociatedFrame() != null) {
				try {
					// Only one of the two GUIs should show a selected frame. A veto is ignored and
					// leaves that frame selected.
					wi.getAssociatedFrame().setSelected(false);
				} catch (PropertyVetoException e) {
				}
			}
		}
		boolean sameWindow = w == getCurrentWindow();
		// If the same window is selected again without force, only the settings panel is
		// refreshed. The toolbars and menu are kept as they are.
		if (!force && sameWindow) {
			// Do not need to update panels
			if (w != null) {
				setWindowProperties(w.getSettingsPanel(), !windowisEmptyWindow);
			}
			return;
		}
		windowSpecificToolBar.removeAll();

		String title = "";
		if (menu != null) {
			menu.removeAll();
			setWindowMenu(menu, windowToolbar);
		}

		if (selectedFrame == null && !windowisEmptyWindow) {
			// do nothing
		} else {
			currentWindow = w;
			windowToolbarsVector.clear();
			title = getTitle(null);
			if (project_GUI != null && !isCleaned()) {
				title = getTitle(w);
				setSettingsToolbar(w.getSettingsToolbar());
				desktop.getWindowToolbar().updateWindow(w);
				w.getToolbars(windowToolbarsVector);
				// The size check inside the loop guards against the vector shrinking while
				// toolbars are being added. A toolbar that throws is skipped so the rest still
				// load.
				for (int i = 0; i < windowToolbarsVector.size(); i++) {
					if (i < windowToolbarsVector.size())
						try {
							JToolBar toolbar = windowToolbarsVector.get(i);
							if (toolbar.isVisible()) {
								windowSpecificToolBar.add(toolbar);
							}
							setWindowMenu(menu, toolbar);
						} catch (Throwable t) {
						}
				}
				windowSpecificToolBar.revalidate();
				northTitle.setText(title);
				setWindowProperties(w.getSettingsPanel(), !windowisEmptyWindow);
			}
		}
		if (centerPanel != null)
			centerPanel.repaint();
		if (settingsEast != null)
			settingsEast.repaint();
		if (northTitle != null)
			northTitle.repaint();
	}

	/**
	 * Select the window
	 * 
	 * @param w
	 */
	public void selectWindow(AbstractWindow w) {
		selectWindow(w, false);
	}

	/**
	 * Set automatic mode
	 * 
	 * @param byte1
	 */
	public void setAutoMode(byte byte1) {
		desktop.setAutoMode(byte1);
	}

	/**
	 * Set content ready
	 */
	public void setContentReady() {
		AbstractWindow w;
		for (int i = 0; i < windowContainer.getTreeNodeCount(); i++) {
			w = (AbstractWindow) windowContainer.getTreeNodeAt(i);
			if (!w.isContentReady())
				w.setContentReady(true);
		}
	}

	/**
	 * Set all windows to created.<br>
	 * Invoked in AWT event handling thread.
	 */
	public void setCreated() {
		SwingUtilities.invokeLater(() -> {
			AbstractWindow w = null;
			for (int i = 0; i < windowContainer.getTreeNodeCount(); i++) {
				// Runs later on the EDT, after loading has put every window into the container.
				w = (AbstractWindow) windowContainer.getTreeNodeAt(i);
				w.setCreated(this, true);
				if (lastmessagetype != -1)
					w.PostGlobalMessage(lastmessagetype, lastmessage);
			}
			if (currentWindow != null) {
				w = currentWindow;
			}
			if (w != null) {
				selectWindow(w, true);
				BaseInternalFrame f = w.getAssociatedFrame();
				if (f != null) {
					// When a current window was saved, it is cleared first so that selecting its
					// frame goes through a full update instead of the same-window shortcut.
					if (currentWindow != null) {
						currentWindow = null;
						f.selectFrameAndAssociatedButtons();
					} else {
						f.setAssociatedButtonsAndTitle();
					}
				}
			}
			isCreated = true;
		});
	}

	/**
	 * Set the sync with tree
	 * 
	 * @param enabledSyncTree
	 */
	public void setEnabledSyncTree(boolean enabledSyncTree) {
		// When syncing is turned off, the view is reset while the flag is still on, because
		// showOnlyRelatedTo does nothing when the flag is off.
		if (!enabledSyncTree) {
			showOnlyRelatedTo(null);
			this.enabledSyncTree = enabledSyncTree;
		} else {
			this.enabledSyncTree = enabledSyncTree;
			showOnlyRelatedTo(project_GUI.getSelectedTreeNode());
		}
	}

	/**
	 * Set the window properties
	 */
	public void setProperties(Properties properties) throws Exception {
		if (ScriptHelper.hasKey(properties, getGUI_Name() + "_arrange")) {
			String keyArrange = ScriptHelper.getProperty(properties, getGUI_Name() + "_arrange");
			// Maps an arrange name to an auto mode: maximize 2, cascade 1, horizontal 0, vertical
			// 3. An unknown name leaves the mode unchanged.
			if (keyArrange.equals("maximize"))
				desktop.setAutoMode((byte) 2);
			else if (keyArrange.equals("cascade"))
				desktop.setAutoMode((byte) 1);
			else if (keyArrange.equals("horizontal"))
				desktop.setAutoMode((byte) 0);
			else if (keyArrange.equals("vertical"))
				desktop.setAutoMode((byte) 3);

		}

	}

	/**
	 * Set the window properties
	 * 
	 * @param winSettingsPanel
	 * @param addCF
	 */
	public void setWindowProperties(JPanel winSettingsPanel, boolean addCF) {
		if (project_GUI == null || winSettingsPanel == null)
			return;
		AbstractLayerPanel currentLayer = project_GUI.getCurrentLayerPanel();
		// While the current layer panel is locked, the new panel is queued on that layer instead
		// of replacing the settings area.
		if (currentLayer != null && currentLayer.isLocked()) {
			currentLayer.setNextLayerPanel(winSettingsPanel, settingsEast);
			return;
		}
		settingsEast.setCenterPanel(winSettingsPanel);
		if (winSettingsPanel instanceof AbstractLayerPanel) {
			project_GUI.setCurrentLayerPanel((AbstractLayerPanel) winSettingsPanel);
		} else {
			project_GUI.setCurrentLayerPanel(null);
		}

	}

	/**
	 * Show the group index
	 */
	public void showGroupIndex() {
		final DesktopStatusBar statusBar = (DesktopStatusBar) desktop.getDesktopComponentBar();
		AbstractWindow w;
		BaseInternalFrame f;
		// A group index of -1 shows every window. Frames already on the desktop are not shown a
		// second time.
		for (int i = windowContainer.getTreeNodeCount() - 1; i >= 0; i--) {
			w = (AbstractWindow) windowContainer.getTreeNodeAt(i);
			f = w.getAssociatedFrame();
			if (currentGroupIndex == -1 || w.getGroupIndexLocal() == currentGroupIndex) {
				if (!desktop.hasFrame(f)) {
					desktop.showFrame(f);
					statusBar.addFrame(f);
				}
			} else {
				desktop.hideFrame(f);
				statusBar.removeFrame(f);
			}
		}
		desktop.autoTile();
		desktop.repaint();
	}

	/**
	 * @param dti
	 */
	public void showOnlyRelatedTo(DataTreeInterface dti) {
		if (enabledSyncTree) {
			DataTreeInterface model = DataTreeManager.getAncestorNull(dti, AbstractModel.class);
			DataTreeInterface dataset = DataTreeManager.getAncestorNull(dti, DataSet.class);

			final DesktopStatusBar statusBar = (DesktopStatusBar) desktop.getDesktopComponentBar();
			AbstractWindow w;
			BaseInternalFrame f;
			for (int i = windowContainer.getTreeNodeCount() - 1; i >= 0; i--) {
				w = (AbstractWindow) windowContainer.getTreeNodeAt(i);
				f = w.getAssociatedFrame();
				boolean showit = false;
				AbstractInit init = w.getAbstractInit();
				if (init != null && init.getDataTreeInterface() != null) {
					DataTreeInterface wDati = init.getDataTreeInterface();
					// When there is a model ancestor, windows are matched against the model.
					// Otherwise they are matched against the data set ancestor, which may be null.
					if (model != null) {
						if (DataTreeManager.isParentTo(model, wDati)) {
							showit = true;
						}
					} else {
						showit = DataTreeManager.isParentTo(dataset, wDati);
					}
				}
				if (showit) {
					if (!desktop.hasFrame(f)) {
						desktop.showFrame(f);
						statusBar.addFrame(f);
					}
				} else {
					desktop.hideFrame(f);
					statusBar.removeFrame(f);
				}
			}
			desktop.autoTile();
			desktop.repaint();
		}
	}

	@Override
	public void switchIndex(int index) {
		currentGroupIndex = index;
		showGroupIndex();
	}

	/**
	 * Switch left
	 */
	@Override
	public void switchLeft() {
		// Wraps around. Going left from group 0 out of 3 groups lands on group 2.
		currentGroupIndex--;
		if (currentGroupIndex < 0) {
			currentGroupIndex = groupSize - 1;
		}
		showGroupIndex();

	}

	/**
	 * Switch right
	 */
	@Override
	public void switchRight() {
		currentGroupIndex++;
		// Wraps around. Going right from the last group lands on group 0.
		if (currentGroupIndex >= groupSize) {
			currentGroupIndex = 0;
		}
		showGroupIndex();
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		if (desktop != null) {
			JInternalFrame[] frames = desktop.getAllFrames();
			for (JInternalFrame frame : frames) {
				removeWindow((BaseInternalFrame) frame);
			}
		}

		try {
			// Goes backwards because cleanUp may remove the node from the container. Failures are
			// ignored so the desktop still gets cleaned up afterwards.
			for (int i = windowContainer.getTreeNodeCount() - 1; i >= 0; i--) {
				windowContainer.get(i).cleanUp();
			}
		} catch (Exception e) {
		}

		if (this.desktop != null) {
			desktop.cleanUp();
			desktop = null;
		}
		windowToolbarsVector.clear();
	}

	/**
	 * Load the properties locally for the windows
	 * 
	 * @param prop
	 * @throws IOException
	 */
	protected void loadLocal(MapProperty prop) throws IOException {
	}

	/**
	 * Save the properties locally for the windows
	 * 
	 * @param stream
	 * @throws IOException
	 */
	protected void saveLocal(RandomOutputStream stream) throws IOException {
	}

	/**
	 * Check support version
	 * 
	 * @param saveVersion
	 * @return true if support the version
	 */
	protected abstract boolean supportVersion(long saveVersion);

	private void closeAllWindows(boolean exceptSelected) {
		AbstractWindow selected = null;
		if (exceptSelected)
			selected = currentWindow;
		// Goes backwards because removing windows changes the container. The selected window is
		// compared by identity.
		for (int i = windowContainer.getTreeNodeCount() - 1; i >= 0; i--) {
			AbstractWindow w = (AbstractWindow) windowContainer.getTreeNodeAt(i);
			if (w != selected) {
				BaseInternalFrame f = w.getAssociatedFrame();
				w.cleanUp();
				removeWindow(f);
			}
		}
		if (project_GUI != null) {
			// Keeping the selected window leaves it current. Closing all windows falls back to the
			// empty window.
			if (!exceptSelected) {
				project_GUI.setSelectedWindow(null);
				selectedWindowUpdated(project_GUI.getEmptyWindow());
			}

			project_GUI.setProjectChanged();
		}
	}

	private void jbInit() {
		if (project_GUI != null)
			settingsEast = project_GUI.getSettingsEast();

		desktop = new JScrollableDesktopPane(this, new JMenuBar(), true, (byte) 0);

		windowSpecificToolBar.setBackground(Color.white);
		windowSpecificToolBar.setFloatable(false);
		windowSpecificToolBar.setBorder(null);

		centerPanel.add(desktop, BorderLayout.CENTER);
		DesktopStatusBar statusBar = (DesktopStatusBar) desktop.getDesktopComponentBar();
		// Model_GUI gets no popup on the status bar. The icon label below still offers the popup
		// in every GUI.
		if (!(this instanceof Model_GUI)) {
			statusBar.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					showPopup(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					showPopup(e);
				}

				private void showPopup(MouseEvent evt) {
					if (evt.isPopupTrigger()) {
						JPopupMenu popupMenu = new CPopupMenu();
						popupMenu.add(new CMenuItem("Close all windows", false) {
							@Override
							public void actionPerformed(ActionEvent e) {
								closeAllWindows(false);
							}
						});

						popupMenu.add(new CMenuItem("Close all windows except selected", false) {
							@Override
							public void actionPerformed(ActionEvent e) {
								closeAllWindows(true);
							}
						});
						popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
						evt.consume();
					}
				}
			});
		}
		JLabel jLabel1 = new JLabel(getWindowIcon());
		jLabel1.setBackground(statusBar.getFrameInterface().getCellBackground());
		jLabel1.setOpaque(true);
		jLabel1.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

			private void showPopup(MouseEvent evt) {
				if (evt.isPopupTrigger()) {
					JPopupMenu popupMenu = new CPopupMenu();
					popupMenu.add(new CMenuItem("Close all windows", false) {
						@Override
						public void actionPerformed(ActionEvent e) {
							closeAllWindows(false);
						}
					});

					popupMenu.add(new CMenuItem("Close all windows except selected", false) {
						@Override
						public void actionPerformed(ActionEvent e) {
							closeAllWindows(true);
						}
					});
					popupMenu.show(evt.getComponent(), evt.getX(), evt.getY());
					evt.consume();
				}
			}
		});

		ImageIcon icon = new ImageIcon(Main_GUI.class.getResource("icons/other/setting.png"));
		JFlatButton button = new JFlatButton(icon);

		button.addActionListener(evt -> {
			BaseInternalFrame f = desktop.getSelectedFrame();
			if (f == null)
				return;
			AbstractGUI frameGui = f.getFrameGUI();
			if (frameGui instanceof AbstractWindow) {
				((AbstractWindow) frameGui).showProperties();
			}
		});

		GridBagConstraints gridBagConstraints5 = new GridBagConstraints(0, 0, 1, 1, 0, 1, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 6, 0, 12), 0, 0);
		this.northTitle.addComponent(jLabel1, gridBagConstraints5);

		this.northTitle.addToolbar(desktop.getWindowToolbar(), 1, 0f);
		this.northTitle.addToolbar(windowSpecificToolBar, 2, 0f);

		GridBagConstraints gridBagConstraints6 = new GridBagConstraints(3, 0, 1, 1, 1, 1, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0);
		this.northTitle.addComponent(button, gridBagConstraints6);

		this.northTitle.addTitlePanel(statusBar);
		this.northTitle.getTitlePanel().setBorder(BorderFactory.createEtchedBorder());
		northTitle.createFramePanel(statusBar);
		windowToolbar.setFloatable(false);
	}

	private void selectWindow(AbstractWindow window, boolean force) {
		if (window != null) {
			// The frame is only selected again when it differs from the one already selected, or
			// when force is set.
			if (desktop.getSelectedFrame() != window.getAssociatedFrame() || force)
				desktop.setSelectedFrame(window.getAssociatedFrame());
		}
	}
}
