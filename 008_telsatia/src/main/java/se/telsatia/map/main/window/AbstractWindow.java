/*
 * Base Swing panel for a data window that lives in the data tree as a node with its own child
 * nodes, tracks an interaction mode, and is saved and restored through named properties. A window
 * is built either fresh from a name and init object, or by the loader constructor from a stream
 * and a property map. Both constructors end in init(), which registers the mouse listener, the
 * help ID and a change listener on the init's data node. The GUI then calls setCreated once to
 * attach the window, register keyboard and script shortcuts and, for data GUIs, run a first
 * interaction. setTreeParent and setDataTreeManager push the manager and unique ID down the child
 * vector, and cleanUpChild undoes all of it: children, ID, parent link, selection dialog, GUI and
 * the init listener.
 */
package se.telsatia.map.main.window;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.print.Printable;
import java.awt.print.PrinterAbortException;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import javax.help.CSH;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.InputMap;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.CPopupMenu;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.selection.AbstractSelectionDialog;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.flat.JFlatButtonComboBox;
import se.telsatia.map.common.swing.scrollabledesktop.BaseInternalFrame;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.data.datasettable.table.AbstractControlTable;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixListener;
import se.telsatia.map.history.AbstractHistoryNode;
import se.telsatia.map.history.HistoryInterface;
import se.telsatia.map.history.HistoryManager;
import se.telsatia.map.main.AbstractGUI;
import se.telsatia.map.main.AbstractSettingsToolbar;
import se.telsatia.map.main.Data_GUI;
import se.telsatia.map.main.GlobalMessageInterface;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.AbstractScriptInfo;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.ScriptFile;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.plot.AbstractPlot;
import se.telsatia.map.plot.axisplot.windows.FloatWindow;

/**
 * Subclasses supply loadInit, getDefaultTitle, createProperties and SavePropertyLocal; the
 * listener methods left empty here are defaults meant to be overridden.
 */
public abstract class AbstractWindow 
extends AbstractGUI 
implements InteractionInterface, DataTreeInterface, MouseListener, Printable,
GlobalMessageInterface, HistoryInterface, DataMatrixListener{

	/**
	 * Creator and creation time are fixed once: taken from IniManager and the clock for new
	 * windows, or read from the "un" and "ts" properties when loading.
	 */
	private final String username;
	private final long timestamp;

	/**
	 * Child tree nodes in display order; getTreeNodeAt and swapNodes index into it directly, and
	 * insertTreeNode puts nodes at position 0.
	 */
	private final Vector<DataTreeInterface> treeVector = new Vector<>();
	private DataTreeManager dataTreeManager;
	/**
	 * Unique ID handed out by the data tree manager; it stays null until a manager is reachable,
	 * and getID, setDataTreeManager and setTreeParent fill it lazily.
	 */
	private Integer windowID;
	private DataTreeInterface nodeParent;

	private int groupIndex = 0;
	/**
	 * Interaction mode: 0 turns interactivity off, 2 makes showOnlySelected true, and
	 * setInteractive uses 1 for on; new windows start at 1.
	 */
	private byte interactionFlag = 1;
	private boolean interactionByAncestor = true;

	private AbstractSelectionDialog selectionDialog;

	protected ButtonGroup windowButtonGroup = new ButtonGroup();
	protected HistoryManager historyManager;
	protected AbstractInit init;
	protected AbstractWindow_GUI window_gui;
	protected long duration;
	protected boolean isCreated = false;
	private boolean contentReady = true;
	private String contentInformation = "Waiting for content";

	private String tag = null;

	/**
	 * Convenience constructor with no GUI; project_GUI then stays unset until setCreated receives
	 * a GUI.
	 */
	public AbstractWindow(String name, AbstractInit init) {
		this(name, null, init);
	}

	public AbstractWindow(String name, AbstractWindow_GUI gui, AbstractInit init) {
		super(name);
		this.init = init;
		window_gui = gui;
		if (window_gui != null) {
			project_GUI = window_gui.getProject_GUI();
		}

		// The creation time is stored so that setCreated can later compute duration as the time
		// from construction to creation.
		timestamp = System.currentTimeMillis();
		username = IniManager.getUsername();

		historyManager = new HistoryManager();
		// Registering through addTreeNode makes this window the history manager's tree parent.
		addTreeNode(historyManager);
		// Must run after init is assigned, because init() attaches this window as a listener to
		// the init's data node.
		init();
	}

	//loader
	public AbstractWindow(RandomInputStream ris, MapProperty map) throws IOException {
		super("AbstractWindow");

		dataTreeManager = ris.getDataTreeManager();
		// Reuses the ID recorded in the stream so that saved references to this window resolve to
		// the same unique ID.
		windowID = ris.getDataTreeManager().addUniqueID(ris.getCT().id, this);

		// loadInit has to run before init(), otherwise there is no data node to attach the change
		// listener to.
		init = loadInit(ris, map);
		init();

		// Loaded windows default to no interaction unless a stored property says otherwise.
		interactionFlag = 0;
		interactionByAncestor = map.getPropertyBoolean("rbya", true);

		//this is the old depricated or obsolote settings, we keep them here for compability
		//but they will never be used again
		if (map.getPropertyBoolean("rbyv", false)) 				interactionFlag = 2;
		// Checked after "rbyv", so when both old flags are true the result is 1; the "intfl" read
		// below uses the current value as its default and overrides both.
		if (map.getPropertyBoolean("rbys", false)) 				interactionFlag = 1;

		//this will overwrite rbys and rbyv if they exist
		interactionFlag = map.getPropertyByte("intfl", interactionFlag); 

		duration = map.getPropertyLong("dur");
		timestamp = map.getPropertyLong("ts");
		username = map.getPropertyStringUTF("un");

		// The history manager is restored by property name and, unlike in the other constructor,
		// is not added to the child vector here.
		historyManager = (HistoryManager) map.resolveNodeFromName(ris, "hm");

		groupIndex = map.getPropertyInt("gi");
	}

	protected abstract AbstractInit loadInit(RandomInputStream ris, MapProperty map) throws IOException;

	@Override
	public void addDataTreeChangeListener(DataTreeListener listener) {
		//empty
	}

	@Override
	public boolean addToPopup(Project_GUI pg, DataTreeInterface node, Point location,
			JPopupMenu jpm, boolean local) {

		// The non-local (tree) popup gets a toggle whose label reflects whether the window is
		// currently showing.
		if (!local) {
			boolean shown = window_gui.isShowing(this);
			String text = "Show";
			if (shown)	text = "Hide";
			text += " Window";
			jpm.add(new CMenuItem(text, true) {
				@Override
				public void actionPerformed(ActionEvent e) {
					try {
						// Flips the frame between iconified and restored, which is how the item
						// hides or shows the window.
						getAssociatedFrame().setIcon(!getAssociatedFrame().isIcon());
					} catch (PropertyVetoException ex) {
					}
				}
			});
			jpm.addSeparator();
		}

		// Local popups only get selection entries when a selection dialog has been set through
		// setSelectionDialog.
		if (local && selectionDialog != null) {
			selectionDialog.addToWindowPopup(location, jpm);

			//selections putton
			jpm.addSeparator();
			CMenuItem finalItem = new CMenuItem("Selections", true) {
				@Override
				public void actionPerformed(ActionEvent e) {
					showSelectionDialog();
				}
			};
			// Ctrl+F is shown as the accelerator; the item itself simply opens the selection
			// dialog.
			finalItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK));
			jpm.add(finalItem);
			jpm.addSeparator();
		}
		// Always reports false, whichever entries were added.
		return false;
	}

	@Override
	public void addTreeNode(DataTreeInterface node) {
		// Unlike addShortcut, this re-parents the node to this window.
		node.setTreeParent(this);
		treeVector.addElement(node);
	}

	@Override
	public void addShortcut(DataTreeInterface node) {
		// A shortcut is listed as a child but keeps its own tree parent.
		treeVector.addElement(node);
	}

	/**
	 * Without an attached GUI nothing happens: the window is neither removed from the desktop nor
	 * cleaned up.
	 */
	public void close() {
		if (getWindowGui() != null){
			getWindowGui().removeFromDesktop(this);
			cleanUp();
		}
	}


	@Override
	public void closing() {
		// Marks the project as changed so the closed window counts as an unsaved change, then lets
		// the GUI drop its reference.
		if (project_GUI != null) {
			project_GUI.setProjectChanged();
		}

		if (window_gui != null) {
			window_gui.removeWindow(this);
		}
	}

	@Override
	public boolean containsTreeNode(DataTreeInterface node) {
		return treeVector.contains(node);
	}

	public void dataGroupChanged(AbstractInnerColumn eColumn, byte a2) {
		//this is empty, to be overloaded.
	}

	@Override
	public void doQuickInteraction(InteractionInterface source, int ex, int ey,
			int startIndex, int endIndex) {
		//this is empty do overload.
	}

	public void doSelectionDialogInteraction(InteractionInterface source) {
		//cascade to a selection dialog
		if (selectionDialog != null) {
			selectionDialog.doInteraction(source);
		}
	}

	@Override
	public void eventFinished(DataTreeEvent evt) {
		//empty
	}

	/**
	 * The name is matched case-insensitively, so "TAG" works too; any other name throws.
	 */
	public Object get(String command) {
		//tag can be used for linking between plot and table
		if  (command.equalsIgnoreCase("tag")) {
			return tag;
		}
		throw new RuntimeException("Cannot find data with name: " + command);
	}

	public AbstractInit getAbstractInit(){
		return init;
	}

	public ButtonGroup getButtonGroup() {
		return windowButtonGroup;
	}

	@Override
	public DataTreeManager getDataTreeManager() {
		// Lazily inherits the manager from the tree parent, passing false so the existing ID is
		// kept if the manager is the same.
		if (dataTreeManager == null && nodeParent != null) {
			setDataTreeManager(nodeParent.getDataTreeManager(), false);
		}
		return dataTreeManager;
	}

	@Override
	public String getDescription() {
		return "Created";
	}

	@Override
	public long getDuration() {
		return duration;
	}

	/**
	 * Same value as getGroupIndexLocal, widened to Double; for example group 3 returns 3.0.
	 */
	public Double getGroupIndex() {
		return (double)groupIndex;
	}

	public int getGroupIndexLocal() {
		return groupIndex;
	}

	@Override
	public List getHistory() {
		if (historyManager != null) {
			return historyManager.getEdits();
		}
		return null;
	}

	protected String getHelpID(){
		return "Default";
	}

	@Override
	public Integer getID() {
		// Obtains an ID on first request once a manager can be found, either directly or through
		// the parent.
		if (windowID == null && getDataTreeManager() != null){
			windowID = dataTreeManager.addUniqueID(null, this);
		}
		return windowID;
	}


	public byte getInteractionFlag() {
		return interactionFlag;
	}

	public int getInteractiveTag(){
		return init.getInteractiveTag();
	}

	@Override
	public int getSaveIndex() {
		//not going to save.
		return -1;
	}
	
	@Override
	public String getScript() {
		// Builds two script statements: one that fetches the data this window shows and one that
		// recreates the window from its default title.
		DataTreeInterface node = getAbstractInit().getDataTreeInterface();
		// A fold matrix is scripted through the matrix it ultimately refers to.
		if (node instanceof FoldMatrix){
			node = ((FoldMatrix)node).getRootReferencedMatrix();
		}
		// Null means no script can be produced, because the data node is missing or its parent is
		// not a data node.
		if (node == null || !(node.getTreeParent() instanceof AbstractDataNode)){
			return null;
		}
		
		StringBuilder sb = new StringBuilder();
		AbstractDataNode nodeParent = DataTreeManager.getScriptParent(node);
		String key = node.toString();
		//add the command for getting the data referenced by this window
		if (node instanceof DataSet){
			sb.append("data = ").append(((DataSet)node).getUniqueName()).append(";");			
		}else if (node instanceof AbstractDataMatrix && ((AbstractDataMatrix)node).isOrigMatrix()){
			sb.append("data = dataset.get(\"originalmatrix\");");
		}else{
			// Any other node is fetched from its script parent by its toString key.
			sb.append("data = ").append(nodeParent.getUniqueName()).append(".get(\"").append(key).append("\");");
		}

		String createLine = "";

		if (this instanceof AbstractPlot){
			createLine += "plot = createPlot(\"";
		}else if (this instanceof AbstractTable){
			createLine += "table = createTable(\"";
		}
		//line for creating the plot/table
		String title = getDefaultTitle().replace(" ", "").toLowerCase();
		sb.append(createLine).append(title).append("\", data);");
		return sb.toString();
	}

	public byte getSelectionType() {
		// Without a selection dialog the type is reported as 0.
		if (selectionDialog == null) {
			return 0;
		}
		return selectionDialog.getSelectionType();
	}

	public JPanel getSettingsPanel(){
		return null;
	}

	public AbstractSettingsToolbar getSettingsToolbar(){
		return null;
	}

	public String getTag() {
		return tag;
	}

	@Override
	public long getTimestamp() {
		return timestamp;
	}
	
	/**
	 * Script toolbars are only built when this flag is set and a GUI is attached.
	 */
	public boolean addscript = false;

	public void getToolbars(Vector<JToolBar> toolVector){
		if (addscript && getWindowGui() != null){
			// The GUI name serves both as the lookup key for scripts and as the variable name the
			// window is bound to when a script runs.
			String guiName = getWindowGui().getGUI_Name().toLowerCase();;
			String classType = "";
			//in some cases there is no window associated to the scripting
			if (getDefaultTitle() != null){
				classType = EvinceScriptCommands.removeSpace(getDefaultTitle()).toLowerCase();;
			}
			
			JComboBoxCell jcb = new JComboBoxCell();
			// The combo box is only a container used to collect the script entries matching this
			// GUI and window type.
			ScriptManager.addScriptInfoComboBox(jcb, guiName, classType, this);
			
			// No toolbar is added when no scripts match.
			if (jcb.getItemCount() > 0){
				JToolBar tool = new JToolBar();
				tool.setFloatable(false);
				
				JFlatButtonComboBox jfbcb = new JFlatButtonComboBox();
				tool.add(jfbcb);
				

				for (int index = 0; index < jcb.getItemCount(); index++){
					Object object = jcb.getItemAt(index);
					if (object instanceof AbstractScriptInfo){
						AbstractScriptInfo asi = (AbstractScriptInfo) object;
						
						JFlatButton button = new JFlatButton();
						//do not add the icon. Having no icon makes the button
						//go to the size of the bar which is correct
						//here we have text button with tooltip
						button.setToolTipText(asi.toString());
						
						button.addActionListener(e -> {
							// Each click uses a fresh ScriptManager, so variables from earlier
							// runs do not carry over.
							ScriptManager sm = new ScriptManager(null);
							
							sm.addVariable(this, guiName);
							
					        DataTreeInterface dti = getAbstractInit().getDataTreeInterface();

					        //set the data to script
					        if (dti instanceof AbstractDataMatrix){
					            sm.addVariable(dti, "data");
					            
					            if (dti instanceof FoldMatrix){
					            	sm.addVariable((double)((FoldMatrix)dti).getFold(), "dataindex");
					            }
					        }

							// The script text is taken from the entry each time the button is
							// clicked.
							sm.evaluteScript(asi.getScript(), false);
						});
						
						jfbcb.addButton(button);
					}
				}	
				toolVector.add(tool);
			}			
		}
	}

	@Override
	public DataTreeInterface getTreeNodeAt(int index) {
		// Indexes straight into the vector, so an index outside 0 to getTreeNodeCount()-1 throws.
		return treeVector.elementAt(index);
	}

	@Override
	public int getTreeNodeCount() {
		return treeVector.size();
	}

	@Override
	public DataTreeInterface getTreeParent() {
		return nodeParent;
	}

	@Override
	public String getUsername() {
		return username;
	}

	public AbstractWindow_GUI getWindowGui() {
		return window_gui;
	}

	public boolean hasInteractionByAncestor() {
		return interactionByAncestor;
	}

	public boolean hasInteractionWith(AbstractWindow other){
		// A null partner and the window itself always count as interacting.
		if (other == null || other == this){
			return true;
		}

		if ((!other.hasInteractivity()) || (!hasInteractivity())){
			return false;
		}

		// Only the bits of the tag intersection that survive the 0xb mask count; for example, tags
		// 4 and 4 give 4 & 0xb = 0, so they do not interact.
		if (((other.getInteractiveTag() & this.getInteractiveTag()) & 0xb) == 0){
			return false;
		}

		Project_GUI gui = getProject_GUI();
		//check if the option are available to overload the setting.
		if (gui.hasInteractionBetweenCases()){
			return true;
		}

		// Otherwise interaction depends on whether the two inits are related.
		return init.isRelatedTo(other.getAbstractInit());
	}

	public boolean hasInteractivity() {
		return interactionFlag != 0;
	}

	public boolean hasTreeNode(DataTreeInterface node) {
		return treeVector.contains(node);
	}

	@Override
	public void insertTreeNode(DataTreeInterface node) {
		// Null is ignored; the node is re-parented and placed first.
		if (node != null) {
			node.setTreeParent(this);
			treeVector.insertElementAt(node, 0);
		}
	}

	@Override
	public boolean isLeaf() {
		return false;
	}

	public boolean isContentReady() {
		return contentReady;
	}

	public boolean isCreated() {
		return isCreated;
	}

	@Override
	public boolean isNode() {
		return true;
	}

	@Override
	public boolean isVisibleInTree() {
		return true;
	}

	@Override
	public void matrixChanged(DataMatrixEvent event) {
		//empty default.
	}

	@Override
	public void mouseClicked(MouseEvent e) {
		//empty default.
	}

	/**
	 * When set, the trigger receives all press and release events instead of the default popup
	 * handling.
	 */
	private CustomMenuTrigger customMenuTrigger = null;
	public static interface CustomMenuTrigger {
		public void trigger(MouseEvent e);
	}
	public void setCustomMenuTrigger(CustomMenuTrigger trigger) {
		customMenuTrigger = trigger;
	}
	
	@Override
	public void mouseEntered(MouseEvent e) {
		//empty default.
	}

	@Override
	public void mouseExited(MouseEvent e) {
		//empty default.
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Pressing marks this window's GUI as selected before any menu is shown.
		if (window_gui != null) {
			window_gui.guiSelected();
		}
		if (customMenuTrigger != null) {
			customMenuTrigger.trigger(e);
		} else {
			// Both press and release go through showPopupMenu because platforms differ in which of
			// the two events is the popup trigger.
			showPopupMenu(e);			
		}
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		if (customMenuTrigger != null) {
			customMenuTrigger.trigger(e);
		} else {
			showPopupMenu(e);			
		}
	}

	
	@Override
	public void nodeReplaced(DataTreeEvent evt) {
		if (init != null) {
			// When the data node is replaced in the tree, the init is pointed at the replacement.
			init.setDataTreeInterface(evt.getReplaceDataTreeInterface());
		}
	}

	@Override
	public void paint(Graphics g) {
		// After painting itself, the window asks the other visible children of its grandparent
		// (its parent's siblings) to repaint.
		super.paint(g);
		//it will make all components repaint when the main
		//components repaints.

		Container c = getParent();
		if (c != null){
			c = c.getParent();
			if (c != null){
				for (int i = 0; i < c.getComponentCount(); i++){
					Component comp = c.getComponent(i);
					// The parent is skipped because it is already being painted.
					if (comp != getParent() && comp.isVisible()){
						comp.repaint();
					}
				}
			}
		}
	}

	public void postEdit(AbstractHistoryNode history){
		if (historyManager != null){
			historyManager.postEdit(history);
		}
	}

	public void PostGlobalMessage(byte type, byte message){
		if (window_gui != null){
			window_gui.PostGlobalMessage(type, message);
		}
	}

	public void printNow(){
		// Defaults offered in the dialog: portrait, one copy, A4, with a fixed job name.
		PrintRequestAttributeSet set  =  new HashPrintRequestAttributeSet();
		set.add(OrientationRequested.PORTRAIT);
		set.add(new Copies(1));
		set.add(new JobName("Evince Printing", null));
		set.add(MediaSizeName.ISO_A4);

		PrinterJob pj  = PrinterJob.getPrinterJob();

		// This window's print method renders the pages.
		pj.setPrintable (this);

		try {
			// Printing only starts if the user confirms the dialog; cancelling does nothing.
			if (pj.printDialog(set)) {
				pj.print(set);
			}
		} catch (PrinterAbortException pae){
			javax.swing.JOptionPane.showMessageDialog(IniManager.getMainFrame(),
					"The print job has been aborted.",
					"Print aborted",
					javax.swing.JOptionPane.ERROR_MESSAGE);
		} catch (PrinterException pe){
			javax.swing.JOptionPane.showMessageDialog(IniManager.getMainFrame(),
					"An error occurred during printing. Please check\n"
							+"that the printer is properly connected and that\n"
							+"your settings are correct.\n"
							+"The error returned was:\n\t"
							+pe.getMessage(),
							"Print error",
							javax.swing.JOptionPane.ERROR_MESSAGE);
		}
	}

	@Override
	public void propertyChanged(DataTreeEvent evt) {
		//empty default
	}

	public void registerKeyAction(KeyStroke ks, Action action){
		InputMap map = getInputMap(WHEN_IN_FOCUSED_WINDOW);
		// The key name comes from the number of bindings already in the map, so with two bindings
		// the next is "Input_2".
		String name = "Input_"+(map.size());
		map.put(ks, name);
		getActionMap().put(name, action);
	}

	@Override
	public void removeDataTreeChangeListener(DataTreeListener listener) {
		//empty
	}

	@Override
	public boolean removeTreeNode(DataTreeInterface node) {
		return treeVector.removeElement(node);
	}

	@Override
	public void Save(RandomOutputStream ros) throws IOException {
		//empty
	}

	/**
	 * Writes the keys the loader constructor reads back: "intfl", "rbya", "ts", "un", "dur", "hm"
	 * and "gi".
	 */
	@Override
	public void SaveProperty(RandomOutputStream ros, int aFlag) throws IOException {
		ros.writePropertyByte("intfl", interactionFlag);
		ros.writePropertyBoolean("rbya", interactionByAncestor);

		// The init writes its own properties, which the subclass's loadInit reads back.
		if(init != null) {
			init.SaveProperty(ros);
		}

		ros.writePropertyLong("ts", timestamp);
		ros.writePropertyStringUTF("un", username);
		ros.writePropertyLong("dur", duration);

		ros.writePropertyNode("hm", historyManager);

		//this is the index of the group the window has.
		ros.writePropertyInt("gi", groupIndex);

		//save any local stuff that could be of interest.
		SavePropertyLocal(ros);
	}

	public abstract void SavePropertyLocal(RandomOutputStream ros) throws IOException;

	@Override
	public void selectedFrameUpdated(BaseInternalFrame source) {
		if (window_gui != null) {
			window_gui.selectedWindowUpdated(this);
		}
	}

	/**
	 * Requires an attached GUI; window_gui is null before setCreated receives one and after
	 * cleanup.
	 */
	public void selectWindow(){
		window_gui.selectWindow(this);
	}

	/**
	 * Default answer is 0; subclasses override it to respond to global messages.
	 */
	public byte SendGlobalMessage(byte type, byte message){
		//sub-ckass to listen
		return 0;
	}

	public void set(String command, Object value) {
		//tag can be used for linking between plot and table
		if  (command.equalsIgnoreCase("tag")) {
			// The value is stored as its toString form, so get("tag") always returns a String.
			tag = value.toString();
			return;
		}
		throw new RuntimeException("No such data with name: " + command);
	}

	public void setContentInformation(String ci) {
		contentInformation = ci;
	}

	public String getContentInformation() {
		return contentInformation;
	}

	public void setContentReady(boolean contentReady) {
		this.contentReady = contentReady;
	}

	public void setCreated(AbstractWindow_GUI wgui, boolean loaded){
		// Runs only once per window; cleanUpChild resets the flag.
		if (!isCreated) {
			isCreated = true;
			window_gui = wgui;

			if (window_gui != null){
				project_GUI = window_gui.getProject_GUI();
				if (project_GUI != null) {
					project_GUI.setProjectChanged();
				}

				//register the keyboard shortcuts.
				window_gui.registerShortcuts(this);

				final String type = window_gui.getScriptType();

				for (final ScriptFile sf: ScriptManager.getScriptFiles(type)){
					KeyStroke ks = sf.getKeyStroke();
					if (ks != null){
						registerKeyAction(ks, new AbstractAction() {
							@Override
							public void actionPerformed(ActionEvent e) {
								// Pressing the keystroke applies the script file's template to
								// this window.
								ScriptManager.applyTemplate(AbstractWindow.this, AbstractWindow.this, type, sf.getScript());
							}
							
						});
					}
				}
			}

			//do not run this calc. if it is run from selecting from a saved session.
			if (!loaded){
				//we must do this for the plot type of windows, and also for data matrix to work. 
				//after loading a session
				//maybe we should not do it for the normal tables as the controltables always get the
				//interaction update.
				if (window_gui instanceof Data_GUI && hasInteractivity() && doInteraction(this)){
					finishInteraction();
				}
				// Duration is the time from construction to creation, measured for new windows
				// only; loaded windows keep their stored value.
				duration = System.currentTimeMillis() - timestamp;
			}
		}
	}


	@Override
	public void setDataTreeManager(DataTreeManager manger, boolean newID) {
		// The ID is dropped when a new one is requested or when moving to a different manager,
		// because IDs belong to one manager.
		if (newID || (dataTreeManager != null && dataTreeManager != manger)){
			windowID = null;
		}

		dataTreeManager = manger;

		// A missing ID is then requested from the new manager, if there is one.
		if (windowID == null && dataTreeManager != null){
			windowID = dataTreeManager.addUniqueID(null, this);
		}

		// Children receive the same manager and the same newID request.
		for (int i = 0; i < getTreeNodeCount(); i++) {
			getTreeNodeAt(i).setDataTreeManager(manger, newID);
		}
	}

	public void setGroupIndexLocal(int groupIndex) {
		this.groupIndex = groupIndex;
	}

	@Override
	public void setInteractionFlag(byte value) {
		interactionFlag = value;
	}

	public void setInteractive(boolean value){
		if (value){
			interactionFlag = 1;
		} else{
			interactionFlag = 0;
		}
	}

	@Override
	public void setTreeParent(DataTreeInterface parent) {
		// A parent without a manager only sets the link; manager, ID and child re-parenting wait
		// until one is reachable.
		nodeParent = parent;
		if (nodeParent != null && nodeParent.getDataTreeManager() != null) {
			dataTreeManager = nodeParent.getDataTreeManager();

			if (windowID == null){
				windowID = dataTreeManager.addUniqueID(null, this);
			}

			// Re-parenting the children passes the newly found manager down to them.
			for (int i = 0; i < getTreeNodeCount(); i++) {
				getTreeNodeAt(i).setTreeParent(this);
			}
		}
	}

	public boolean showOnlySelected(){
		// Only mode 2 restricts the display to selected items.
		if (interactionFlag == 2){
			return true;
		}

		return false;
	}

	public boolean showProperties() {
		//if a window doesn't have a property form it will do nothing
		AbstractWindowProperties awp = createProperties();
		if (awp != null) {
			awp.showModal();
			return true;
		}
		return false;
	}

	public void showSelectionDialog() {
		//show the dialog (if possible)
		if (selectionDialog != null) {
			selectionDialog.showModal(this);
		}
	}

	@Override
	public void swapNodes(int indexAfter, int indexBefore) {
		// Swaps the two positions in place; the order of the two indices does not matter.
		DataTreeInterface dti = treeVector.get(indexAfter);
		treeVector.set(indexAfter, treeVector.get(indexBefore));
		treeVector.set(indexBefore, dti);
	}

	@Override
	protected void cleanUpChild() {
		// Resetting the flag lets setCreated run again if the window is reused.
		isCreated = false;

		super.cleanUpChild();

		// Children are always taken from the front, and each is removed only if its cleanup
		// reports success.
		while (!treeVector.isEmpty()) {
			DataTreeInterface node = getTreeNodeAt(0);

			boolean ok = true;
			//a node without data mask is only removed from the tree, other nodes are cleaned up first.
			if (!(dataTreeManager != null && !dataTreeManager.hasDataMask(node))){
				ok = node.cleanUp();
			}

			if (ok){
				treeVector.removeElementAt(0);
			}
		}

		//notice: that the dataTreeManager might be null
		if (dataTreeManager != null && windowID != null) {
			dataTreeManager.removeUniqueID(windowID);
			dataTreeManager = null;
		}
		windowID = null;

		// Detaches from the parent so it no longer lists this window as a child.
		if(nodeParent != null) {
			nodeParent.removeTreeNode(this);
			nodeParent = null;
		}

		//clean up the selection dialog
		if (selectionDialog != null){
			selectionDialog.cleanUp();
			selectionDialog = null;
		}

		window_gui = null;

		windowButtonGroup = null;

		// Undoes the listener registration made in init() before the init itself is cleaned up.
		if (init != null){
			DataTreeInterface node = init.getDataTreeInterface();
			if (node != null){
				node.removeDataTreeChangeListener(this);
			}
			init.cleanUp();
			init = null;
		}
	}

	protected abstract String getDefaultTitle();

	protected abstract AbstractWindowProperties createProperties();

	private void init(){
		// Shared setup for both constructors: preferred size 250 by 250, the mouse listener, the
		// help ID and the data change listener.
		setPreferredSize(new Dimension(250, 250));

		addMouseListener(this);

		//tell the help system to build this
		CSH.setHelpIDString(this, getHelpID());
		if (init != null){
			DataTreeInterface dti = init.getDataTreeInterface();
			if (dti != null){
				// This registration is removed again in cleanUpChild.
				dti.addDataTreeChangeListener(this);
			}
		}
	}

	protected void setSelectionDialog(AbstractSelectionDialog dialog) {
		// A replaced dialog is cleaned up before the new one takes its place.
		if (selectionDialog != null){
			selectionDialog.cleanUp();
		}
		selectionDialog = dialog;
	}

	private void showPopupMenu(MouseEvent e) {
		if (e.isPopupTrigger()) {
			JPopupMenu jpopup = new CPopupMenu();

			// Control tables fill the popup through their own addToPopup overload.
			if (this instanceof AbstractControlTable){
				((AbstractControlTable)this).addToPopup(e, jpopup, true, false);
			}else{			
				addToPopup(project_GUI, this, e.getPoint(), jpopup, true);
			}
			Component comp = e.getComponent();
			// A FloatWindow source would place the popup on that window, so it is shown relative
			// to this window instead.
			if (comp instanceof FloatWindow) {
				comp = this;
			}
			jpopup.show(comp, e.getX(), e.getY());
		}
		// The event is consumed whether or not a menu was shown.
		e.consume();
	}

	public boolean hasDefaultTitle(String storedTitle) {
		// Exact, case-sensitive comparison with the subclass's default title.
		return storedTitle.equals(getDefaultTitle());
	}

}
