/*
 * Builds the script editor window: a toolbar and template list on the left, a desktop of script
 * editors in the middle, and a settings panel that can be slid in from the right. Toolbar buttons
 * call the public new, open, save, delete and export methods. setScriptFile keeps the current
 * script in one field, enables or disables toolbar buttons and sets the window title; it is public
 * for outside callers and is also used after a delete. Saving and deleting go through
 * ScriptManager and then refresh the template list.
 */
package se.telsatia.map.main.script.gui;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.script.ScriptFile;
import se.telsatia.map.main.script.ScriptManager;

public class ScriptFilePanel extends JPanel {
	/**
	 * With exit true, closing the frame ends the application; otherwise the frame keeps JFrame's
	 * default close action. The 850 by 700 size only becomes the restored size, because the frame
	 * is then maximized.
	 */
	public static void showAsFrame(boolean exit) {
		JFrame frame = new JFrame();
		Evince.setFrameIcons(frame);
		final ScriptFilePanel ta = new ScriptFilePanel(frame);

		if (exit) frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Evince.setLookAndFeel();

		frame.getContentPane().add(ta);
		frame.setSize(850, 700);
		frame.setLocationRelativeTo(null);
		frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		frame.setVisible(true);
	}

	private final ScriptMainToolbar scriptMainToolBar = new ScriptMainToolbar(this);
	private final JSplitPane settingsPane = new JSplitPane();
	private final JSplitPane splitPane = new JSplitPane();

	/**
	 * Script passed to the last setScriptFile call, or null; delete, export and the no-argument
	 * save do nothing while it is null.
	 */
	private ScriptFile scriptFile = null;

	private final TemplateListPanel templateListPanel = new TemplateListPanel(this);
	private final ScriptSettingsPanel scriptSettingsPanel = new ScriptSettingsPanel();
	/**
	 * Assigned in the constructor rather than here because it needs the Script menu, which exists
	 * only once the menu bar has been built.
	 */
	private final ScriptDesktopPanel scriptDesktopPanel;

	private final JFrame window;

	public ScriptFilePanel(JFrame window) {
		this.window = window;
		// Closing the window first closes every open script document through the desktop panel.
		this.window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				thisWindowClosing();
			}
		});
		this.window.setTitle(getDefaultTitle()); 

		setLayout(new BorderLayout());

		JMenuBar menuBar = new JMenuBar();
		// The toolbar adds its File and View menus before the Script menu is appended, so the
		// menus appear in that order.
		scriptMainToolBar.addToMenuBar(menuBar);
		this.window.setJMenuBar(menuBar);

		CMenu scriptMenu = new CMenu("Script",false);
		menuBar.add(scriptMenu);


		scriptDesktopPanel = new ScriptDesktopPanel(this, scriptMenu);


		JPanel helpPanel = new JPanel(new BorderLayout());
		helpPanel.add(scriptMainToolBar, BorderLayout.NORTH);
		helpPanel.add(templateListPanel, BorderLayout.CENTER);	

		splitPane.setLeftComponent(helpPanel);
		splitPane.setRightComponent(scriptDesktopPanel);
		splitPane.setBorder(null);

		// A resize weight of 1 gives all extra width to the left side, so the settings panel keeps
		// its width when the window grows.
		settingsPane.setResizeWeight(1);
		settingsPane.setLeftComponent(splitPane);
		settingsPane.setRightComponent(scriptSettingsPanel);

		add(settingsPane, BorderLayout.CENTER);

		// Starts with the template list 200 pixels wide and the settings panel hidden, then opens
		// one blank script.
		showTemplateList(true);
		showSettingsPanel(false);

		scriptDesktopPanel.addEmptyScript();

	}

	/**
	 * Brings forward the editor of a file that is already open, otherwise adds a new visible
	 * editor for it; the result is always true.
	 */
	public boolean changeCurrentFile(ScriptFile file) {
		if (scriptDesktopPanel.hasScriptFile(file)) {
			scriptDesktopPanel.showScriptEditor(file);
		} else {
			scriptDesktopPanel.addScriptEditor(file, true);			
		}
		return true;		
	}

	public void deleteScript() {
		if (scriptFile != null) {
			int selectedOption = JOptionPane.showConfirmDialog(this, "Are you sure you want to delete script file", "Confirm delete", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (selectedOption == JOptionPane.YES_OPTION) {
				// Removes the stored file, closes its editor and refreshes the template list
				// before clearing the current file, since each of these steps still needs the
				// scriptFile reference that the last call sets to null.
				ScriptManager.deleteScriptFile(scriptFile);
				scriptDesktopPanel.removeScript(scriptFile);
				templateListPanel.reloadScript(scriptFile);
				setScriptFile(null, null);
			}
		}		
	}

	public void exportScript() {
		if (scriptFile == null) return;

		jopensaveDialog fs = new jopensaveDialog("Choose file name",window);
		fs.addExtension("xml","Evince Script XML File (*.xml)");
		fs.addExtension("txt","Evince Script Text File (*.txt)");
		if (fs.saveshow()) {
			File selectedFile = fs.getSelectedFile();			

			// Saves a clone, so the current file keeps its own path and only the copy points at
			// the chosen export file.
			ScriptFile file = (ScriptFile)scriptFile.clone();
			file.setFile(selectedFile);

			ScriptManager.saveScriptFile(file);
		}
	}


	public ScriptFile newScript(boolean visualize) {
		ScriptFile scriptFile = new ScriptFile();
		scriptFile.setType("Custom");
		// The desktop first picks a free name based on "Untitled", which ScriptManager makes
		// unique again. The new script has no backing file, so its first save asks for a file
		// name.
		scriptFile.setName(ScriptManager.getUniqueName(scriptDesktopPanel.getWindowContainer().getUniqueName("Untitled")));
		scriptFile.setScriptInfo("No description");
		scriptFile.setScript("");

		templateListPanel.updateList(scriptFile);
		scriptDesktopPanel.addScriptEditor(scriptFile, visualize);
		return scriptFile;
	}


	public void openScript() {
		jopensaveDialog fs = new jopensaveDialog("Select script file",IniManager.getMainFrame());

		fs.addExtension("xml","Evince Script XML File (*.xml)");
		fs.addExtension("txt","Evince Script Text File (*.txt)");
		fs.addAllSupported();

		if (fs.openshow()) {
			File selectedFile = fs.getSelectedFile();

			// Errors from reading the file or from showing it are reported in an OK-only error
			// dialog and also logged.
			try {
				ScriptFile file = new ScriptFile(selectedFile);
				changeCurrentFile(file);
			} catch (Exception e) {
				JOptionPane.showConfirmDialog(this,"Cannot open selected file:\n" + e.getMessage(),"Cannot open file", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
				ErrorHandler.logAndReportException(e);
			}	
		}
	}

	public void saveScript() {
		saveScript(scriptFile);
	}

	public void saveScript(ScriptFile file) {
		if (file == null) return;

		boolean reload = false;

		// A script without a file on disk gets a save dialog suggesting its name inside the script
		// directory; cancelling returns without writing anything.
		if (file.getFile() == null) {
			// Save script
			jopensaveDialog fs = new jopensaveDialog("Select file name",window);
			fs.addExtension("xml","Evince Script XML File (*.xml)");
			fs.addExtension("txt","Evince Script Text File (*.txt)");		

			try {
				File f = new File(IniManager.getScriptDir(), file.getName());
				fs.setSelectedFile(f);
			} catch (IOException ex) {
				ErrorHandler.logAndReportException(ex);
			}

			if (!fs.saveshow()) return;
			file.setFile(fs.getSelectedFile());

			reload = true;
		}


		// Copies the text of the editor currently selected in the desktop into the file before it
		// is written.
		ScriptEditorPanel sep = scriptDesktopPanel.getSelectedScriptEditor();
		if (sep != null) {
			file.setScript(sep.getScript());
		}

		// Set save-settings as current

		scriptSettingsPanel.setCurrentFile();
		ScriptManager.saveScriptFile(file);	

		// reload is true only when this call gave the file its path.
		if (reload) {
			// A new file has been added
			templateListPanel.reloadScript(file);
		} else {
			// An old file update
			templateListPanel.updateList(file);
		}		
	}

	// Callbacks

	public void setScriptFile(ScriptEditorPanel scriptEditorPanel, ScriptFile scriptFile) {
		// setCurrentFile runs before setScriptEditorPanel switches the settings panel to the new
		// file; clearing to null skips it.
		if (scriptFile != null) {
			scriptSettingsPanel.setCurrentFile();
		}
		this.scriptFile = scriptFile;
		scriptMainToolBar.setScriptFile(this.scriptFile);

		if (this.scriptFile != null) {
			// The title becomes "Evince Script Editor [BETA] - " followed by the file's filename.
			window.setTitle(getDefaultTitle() + " - " + this.scriptFile.getFilename());
		} else {
			window.setTitle(getDefaultTitle()); 
		}

		scriptSettingsPanel.setScriptEditorPanel(scriptEditorPanel, this.scriptFile);
	}

	public void showSettingsPanel(boolean visible) {
		if (visible) {
			// Places the divider 200 pixels left of the panel's right edge. Hiding pushes the
			// divider to Integer.MAX_VALUE and sets its size to 0, so the settings side gets no
			// width.
			settingsPane.setDividerLocation(this.getWidth()-200);
			settingsPane.setDividerSize(3);
		} else {
			settingsPane.setDividerLocation(Integer.MAX_VALUE);
			settingsPane.setDividerSize(0);
		}	
	}

	public void showTemplateList(boolean visible) {
		if (visible) {
			splitPane.setDividerLocation(200);
			splitPane.setDividerSize(3);
		} else {
			// Location 0 with divider size 0 collapses the left side, hiding the toolbar and the
			// template list together.
			splitPane.setDividerLocation(0);
			splitPane.setDividerSize(0);
		}
	}

	private String getDefaultTitle() {
		return "Evince Script Editor [BETA]";
	}

	private void thisWindowClosing() {
		// Close all documents
		scriptDesktopPanel.closeAllWindows();
	}

}
