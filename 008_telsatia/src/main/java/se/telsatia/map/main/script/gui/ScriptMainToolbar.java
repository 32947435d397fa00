/*
 * Provides the script editor's toolbar and its File and View menus. Each button forwards to one
 * action on the ScriptFilePanel given to the constructor. The menu items are created from the same
 * buttons. The save, delete and export buttons are enabled only while a script is current.
 */
package se.telsatia.map.main.script.gui;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;

import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.common.swing.flat.JFlatToggleButton;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.script.ScriptFile;

public class ScriptMainToolbar extends JToolBar {
	private final JFlatButton newFlatButton = new JFlatButton(); 
	private final JFlatButton openFlatButton = new JFlatButton(); 
	private final JFlatButton deleteFlatButton = new JFlatButton();
	private final JFlatButton exportFlatButton = new JFlatButton();
	private final JFlatButton saveFlatButton = new JFlatButton();

	private final JFlatToggleButton settingsFlatToggleButton = new JFlatToggleButton();

	/**
	 * Called by ScriptFilePanel once the toolbar exists. File lists new, open and save, then
	 * delete and export, then Exit, which ends the JVM directly instead of closing the window.
	 */
	public void addToMenuBar(JMenuBar menuBar) {

		JMenu fileMenu = new JMenu("File");		
		fileMenu.add(newFlatButton.createMenuItem());
		fileMenu.add(openFlatButton.createMenuItem());
		fileMenu.add(saveFlatButton.createMenuItem());
		fileMenu.addSeparator();
		fileMenu.add(deleteFlatButton.createMenuItem());
		fileMenu.add(exportFlatButton.createMenuItem());
		fileMenu.addSeparator();
		JMenuItem exit = new JMenuItem("Exit");
		exit.addActionListener(e -> System.exit(0));
		fileMenu.add(exit);

		menuBar.add(fileMenu);


		JMenu viewMenu = new JMenu("View");

		// The View item is built from the settings toggle, with its own label rather than the
		// toolbar tooltip.
		viewMenu.add(settingsFlatToggleButton.createMenuItem("Show script settings"));

		menuBar.add(viewMenu);
	}

	public ScriptMainToolbar(ScriptFilePanel scriptViewer) {
		setBorder(null);
		setFloatable(false);

		// Icon paths are resolved relative to the package of the class used: Evince or Main_GUI
		// for the common and delete icons, and this class for images/export.gif and
		// images/settings.gif.
		newFlatButton.setIcon(new ImageIcon(Evince.class.getResource("icons/common/newFile.png")));
		newFlatButton.setToolTipText("New script");
		newFlatButton.addActionListener(l -> scriptViewer.newScript(true));
		add(newFlatButton); 		

		openFlatButton.setIcon(new ImageIcon(Main_GUI.class.getResource("icons/common/openFile.png")));
		openFlatButton.setToolTipText("Open script");
		openFlatButton.addActionListener(l -> scriptViewer.openScript());
		add(openFlatButton); 

		saveFlatButton.setIcon(new ImageIcon(Evince.class.getResource("icons/common/saveFile.png")));
		saveFlatButton.setToolTipText("Save script");
		saveFlatButton.addActionListener(l -> scriptViewer.saveScript());
		add(saveFlatButton); 

		addSeparator();

		deleteFlatButton.setIcon(new ImageIcon(Evince.class.getResource("gif/delete.png")));
		deleteFlatButton.setToolTipText("Delete script");
		deleteFlatButton.addActionListener(l -> scriptViewer.deleteScript());
		add(deleteFlatButton);

		exportFlatButton.setIcon(new ImageIcon(ScriptMainToolbar.class.getResource("images/export.gif")));
		exportFlatButton.setToolTipText("Export script");
		exportFlatButton.addActionListener(l -> scriptViewer.exportScript());
		add(exportFlatButton);

		addSeparator();
		settingsFlatToggleButton.setIcon(new ImageIcon(ScriptMainToolbar.class.getResource("images/settings.gif")));
		settingsFlatToggleButton.setToolTipText("Show template information");
		// Passes the toggle's new selected state, so pressing it shows the settings panel and
		// releasing it hides the panel again.
		settingsFlatToggleButton.addActionListener(l -> scriptViewer.showSettingsPanel(settingsFlatToggleButton.isSelected()));
		add(settingsFlatToggleButton);	

		// Starts with save, delete and export disabled, since no script is current yet.
		setScriptFile(null);
	}	

	public void setScriptFile(ScriptFile scriptFile) {
		// New, open and the settings toggle stay enabled; only these three follow whether a script
		// is current.
		deleteFlatButton.setEnabled(scriptFile != null);
		exportFlatButton.setEnabled(scriptFile != null);
		saveFlatButton.setEnabled(scriptFile != null);
	}
}
