/*
 * Hosts the script editor windows in a desktop area, with one ScriptEditorWindow per open
 * ScriptFile. Every window has its own editor panel and toolbar, and all of them share one status
 * bar docked at the bottom. When a window is selected, its editor and file go to the
 * ScriptFilePanel and the window-specific toolbar and menu are rebuilt. Open windows are found by
 * scanning the desktop frames and comparing ScriptFile objects with equals. Closing a window
 * offers to save changed text, and closing the last one clears the file panel and resets the menu
 * and toolbar.
 */
package se.telsatia.map.main.script.gui;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.swing.scrollabledesktop.BaseInternalFrame;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.common.wizard.WizardInfoInterface;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.data.datasettable.table.AbstractControlTable;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.AbstractGUI;
import se.telsatia.map.main.script.ScriptFile;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindowProperties;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.main.window.EmptyWindow;

public class ScriptDesktopPanel extends AbstractWindow_GUI
{
	/**
	 * Receives the editor and file of the selected window, and is used here to create and save
	 * scripts.
	 */
	private final ScriptFilePanel scriptFilePanel;
	/**
	 * One status bar is shared by every editor window; each window's editor panel is pointed at it
	 * in the window constructor.
	 */
	private final ScriptStatusBar scriptStatusBar = new ScriptStatusBar();

	/**
	 * Internal window that wraps a single ScriptFile; the desktop finds it again by comparing its
	 * file with equals.
	 */
	class ScriptEditorWindow extends AbstractWindow
	{
        private final ImageIcon icon = AbstractPaint.createIcon(11,16);
		private final ScriptEditorPanel scriptEditorPanel = new ScriptEditorPanel();
		/**
		 * Created by the editor panel itself and handed to the desktop through getToolbars when
		 * this window is selected.
		 */
		private final ScriptEditorToolbar toolbar = scriptEditorPanel.createToolbar();
		private final ScriptFile scriptFile;

		public ScriptEditorWindow(ScriptFile scriptFile)
		{
			super("",null);
			this.scriptFile = scriptFile;
			this.setLayout(new BorderLayout());			
			this.add(scriptEditorPanel,BorderLayout.CENTER);
			scriptEditorPanel.setStatusBar(scriptStatusBar);
			// The editor is loaded once, from the file's script and type; later edits stay in the
			// panel until checkAndSaveScript copies them back.
			scriptEditorPanel.setScript(scriptFile.getScript(),scriptFile.getType());
		}
		@Override
		public boolean doInteraction(InteractionInterface ii) {
			return false;
		}

		@Override
		public void finishInteraction() {			
		}

		@Override
		public String getGUI_Name() {
			return scriptFile.getFilename();
		}

		@Override
		public ImageIcon getIcon(byte type) {
			return icon;
		}

		@Override
		public String getInformation() {
			return null;
		}

		public InteractionArray getInteractionArray(int type) {
			return null;
		}

		@Override
		public byte getNodeType() {
			return 0;
		}

		public ScriptEditorPanel getScriptEditor()
		{
			return scriptEditorPanel;
		}
		
		public ScriptFile getScriptFile()
		{
			return scriptFile;
		}

		@Override
		public void getToolbars(Vector<JToolBar> toolBarVector) {
			toolBarVector.add(toolbar);			
		}

		@Override
		public byte getTreeType() {
			return 0;
		}

		@Override
		public void prepareInteraction() {			
		}

		@Override
		public int print(Graphics g, PageFormat pageFormat, int pageIndex)
				throws PrinterException
		{
			return 0;
		}

		@Override
		public void SavePropertyLocal(RandomOutputStream out) throws IOException {
			
		}

		@Override
		public String toString()
		{
			return scriptFile.getFilename();
		}
		@Override
		protected void cleanUpChild()
		{
			// The save prompt runs before the base cleanup, while the editor panel still holds the
			// text being closed.
			checkAndSaveScript();
			super.cleanUpChild();
			// A tree node count of zero means the last editor has closed, so the file panel is
			// cleared and the menu and window toolbar go back to their empty state.
			if (ScriptDesktopPanel.this.getWindowContainer().getTreeNodeCount() == 0)
			{				
				scriptFilePanel.setScriptFile(null, null);
				ScriptDesktopPanel.this.menu.removeAll();
				ScriptDesktopPanel.this.setWindowMenu(ScriptDesktopPanel.this.menu,ScriptDesktopPanel.this.windowToolbar);
				ScriptDesktopPanel.this.windowSpecificToolBar.removeAll();
	    		ScriptDesktopPanel.this.windowSpecificToolBar.invalidate();
	    		ScriptDesktopPanel.this.windowSpecificToolBar.repaint();
			}
		}
		@Override
		protected AbstractWindowProperties createProperties() {
			return null;
		}
		@Override
		protected String getDefaultTitle() {
			return "Test";
		}
		@Override
		protected AbstractInit loadInit(RandomInputStream in, MapProperty property) throws IOException {
			return null;
		}
	    /**
	     * Prompts only when the file's status is not 2 and the editor text differs from the stored
	     * script; because the comparison ignores case, a change that only alters letter case is
	     * not treated as a change.
	     */
	    private void checkAndSaveScript()
	    {
	    	
	    	String panelScript = scriptEditorPanel.getScript();
	    	
	    	// Ask before discarding text that differs from the stored script
	    	if (!(scriptFile.getStatus() == 2) && !panelScript.equalsIgnoreCase(scriptFile.getScript()))
	    	{
	    	  int result = JOptionPane.showConfirmDialog(this, "The script \"" + getGUI_Name() + "\" has changed. Do you want to save changes?", "Save changes", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
	    	  
	    	  if (result == JOptionPane.YES_OPTION)
	    	  {
	    		  // The editor text is copied into the ScriptFile first, so that saveScript writes
	    		  // the new text.
	    		  scriptFile.setScript(scriptEditorPanel.getScript());
	    		  scriptFilePanel.saveScript(scriptFile);
	    	  }
	    	}	    	
	    }
	    
	    
	}
	
	
	/**
	 * Placeholder script created by addEmptyScript; addScriptEditor removes it and sets this back
	 * to null once it is found still empty.
	 */
	private ScriptFile emtpyScript = null;
	public ScriptDesktopPanel(ScriptFilePanel scriptFilePanel, CMenu menu)
	{
		super(null,"Script Editor",menu);
		this.scriptFilePanel = scriptFilePanel;
		this.setAutoMode((byte) 2);
		this.add(scriptStatusBar,BorderLayout.SOUTH);		
	}
	
	/**
	 * Remembers the script that scriptFilePanel.newScript(false) returns, so it can be discarded
	 * later if it stays blank.
	 */
	public void addEmptyScript()
	{
		emtpyScript = scriptFilePanel.newScript(false);
	}
	/**
	 * Before opening, an open placeholder frame whose editor text has length 0 is removed and
	 * forgotten; a placeholder holding any text, even a space, is kept. With openLater the window
	 * is added through invokeLater, after the events already queued.
	 */
	public void addScriptEditor(ScriptFile scriptFile, boolean openLater)
	{
		BaseInternalFrame frame;
		if (emtpyScript != null)
		{
			frame = getFrameFromScript(emtpyScript);
			if (frame != null)
			{
				ScriptEditorWindow scriptEditorWindow = (ScriptEditorWindow)frame.getFrameGUI();				
				String script = scriptEditorWindow.getScriptEditor().getScript();
				if (script.length() == 0)
				{
					removeScript(emtpyScript);
					emtpyScript = null;
				}
			}
		}

		if (openLater)
		{
			SwingUtilities.invokeLater(()->addWindow(new ScriptEditorWindow(scriptFile),false));			
		}
		else addWindow(new ScriptEditorWindow(scriptFile),false);
	}


	@Override
	protected boolean supportVersion(long version) {
		return false;
	}

	
	@Override
	public AbstractWindow createWindowFromWizard(DataTreeInterface selectedDataSet, WizardInfoInterface combinedDataSet) {
		return null;
	}

	@Override
	public DataContainer createWindowContainer() {
		return new DataContainer("Templates",(byte) 0);
	}

	@Override
	public void dataDropped(DataTreeInterface parentDataSetTree, int insertIndex) {
	}

	@Override
	public String getAreaName() 
	{
		return "Templates";
	}

	@Override
	public void DataTreeSelected(DataTreeInterface dataSetTreeAdded) {
	}

	@Override
	public String getGUI_Name() {
		return "Script Editor";
	}
	
	/**
	 * Returns null when no window is selected or the selected window is not a script editor.
	 */
	public ScriptEditorPanel getSelectedScriptEditor()
	{
		AbstractWindow selectedWindow = getSelectedWindow();
		if (selectedWindow instanceof ScriptEditorWindow)
		{
			return ((ScriptEditorWindow)selectedWindow).scriptEditorPanel;		
		}
		return null;
	}

	
	@Override
	public String getTitle(AbstractWindow selectedTable) {
		return null;
	}

	@Override
	public ImageIcon getWindowIcon() {
		return null;
	}
	
	/**
	 * True when some desktop frame shows an editor whose ScriptFile equals the given one.
	 */
	public boolean hasScriptFile(ScriptFile scriptFile)
	{
		return getFrameFromScript(scriptFile) != null;
	}
		
	public void removeScript(ScriptFile scriptFile)
	{
		removeWindow(getFrameFromScript(scriptFile));
	}
	/**
	 * Syncs the file panel, the toolbars, the menu and the title with the newly selected window.
	 */
	@Override
	public void selectedWindowUpdated(AbstractWindow selectedTable, boolean forceUpdate)
	{
		if (project_GUI != null)
		{
			guiSelected();
		}
		
		if (selectedTable instanceof ScriptEditorWindow)
		{
			ScriptEditorWindow scriptEditorWindow = (ScriptEditorWindow)selectedTable;
			scriptFilePanel.setScriptFile(scriptEditorWindow.getScriptEditor(), scriptEditorWindow.getScriptFile());
		}
		
		BaseInternalFrame associatedFrame = null;
		// With no selection, the project's empty window is used instead; without a project there
		// is nothing to update.
		if (selectedTable == null) 
		{
			if (project_GUI == null)
			{
				return;
			}
			selectedTable = project_GUI.getEmptyWindow();
		}
		else
		{
			// A control table is swapped for its data set table before its frame is looked up.
			if (selectedTable instanceof AbstractControlTable)
			{
				selectedTable = ((AbstractControlTable)selectedTable).getDataSetTable();
			}
			associatedFrame = selectedTable.getAssociatedFrame();
		}
		
		
		boolean isEmpty = selectedTable instanceof EmptyWindow;

		// A real window that has no frame, or whose frame sits on a layer above 0, leaves the
		// current state unchanged.
		if (!isEmpty && (associatedFrame == null || associatedFrame.getLayer() > 0))
		{
			return;
		}
		
		// The toolbars and menu are rebuilt only when forced or when the selection changed;
		// otherwise only the settings panel is refreshed.
		if (forceUpdate || selectedTable != getCurrentWindow())
		{
			windowSpecificToolBar.removeAll();
			if (menu!= null)
			{
				menu.removeAll();
				setWindowMenu(menu,windowToolbar);
			}
			
			if (associatedFrame != null || isEmpty)
			{
				currentWindow = selectedTable;
			
				windowToolbarsVector.clear();
				
				
				getTitle(null);
	            String title = getTitle(selectedTable);
	            setSettingsToolbar(selectedTable.getSettingsToolbar());
	            desktop.getWindowToolbar().updateWindow(selectedTable);
	            selectedTable.getToolbars(windowToolbarsVector);
	            // Only visible toolbars are placed on the bar, but the menu is built from every
	            // toolbar the window supplies.
	            for (JToolBar bar : windowToolbarsVector)
	            {
	            	if (bar.isVisible())
	            	{
	            		windowSpecificToolBar.add(bar);
	            	}            	
	            	setWindowMenu(menu,bar);
	            	windowSpecificToolBar.revalidate();
	            	
            		northTitle.setText(title);	            		
            		setWindowProperties(selectedTable.getSettingsPanel(),!isEmpty);
	            }
			}
			
			if (centerPanel != null)
			{
				centerPanel.repaint();
			}
			if (northTitle != null)
			{
				northTitle.repaint();
			}
		}
		else if (selectedTable != null)
		{
			setWindowProperties(selectedTable.getSettingsPanel(),!isEmpty);
		}
	}
	
	public void showScriptEditor(ScriptFile scriptFile)
	{
		BaseInternalFrame associatedFrame= getFrameFromScript(scriptFile);
		if (associatedFrame != null)
		{
			selectWindow((ScriptEditorWindow)associatedFrame.getFrameGUI());
		}
	}
	/**
	 * Linear scan of all desktop frames that returns the first editor frame whose file equals
	 * scriptFile, or null; scriptFile must not be null because equals is called on it.
	 */
	private BaseInternalFrame getFrameFromScript(ScriptFile scriptFile)
	{
        JInternalFrame[] frames = desktop.getAllFrames();
        
        for (JInternalFrame frame : frames)
        {
        	if (frame instanceof BaseInternalFrame)
        	{
        		BaseInternalFrame internalFrame = (BaseInternalFrame)frame;        		
        		AbstractGUI frameGUI = internalFrame.getFrameGUI();
        		if (frameGUI instanceof ScriptEditorWindow)
        		{
        			ScriptEditorWindow scriptEditorWindow = (ScriptEditorWindow)frameGUI;
        			
        			if (scriptFile.equals(scriptEditorWindow.getScriptFile()))
        			{
        				return internalFrame;
        			}
        		}
        	}
        }		
        return null;	
	}
}
