/*
 * Main application frame. The first constructor to run stores itself in the static main field. The
 * static helpers forward to that instance and do nothing while it is null. The frame places a
 * ProjectsContainer in the centre with a StatusBar below it. Its menu bar is a MenuBarMediator
 * with four slots: the default File/Tools bar, the selected project's own bar, an empty filter
 * bar, and the Windows/Help bar. The first setVisible(true) starts an UpdateThread that refreshes
 * the container and the memory display on the event thread once a second. Projects open through a
 * background ProgressManagerImpl, and closing the window goes through thisWindowClosing, which may
 * save, exit or just hide.
 */
package se.telsatia.map.main;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.help.CSH;
import javax.help.DefaultHelpBroker;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.help.HelpSetException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import se.telsatia.map.InitClass;
import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.CRadioButtonMenuItem;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.ReportDialog;
import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.resource.ImageResource;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.dataimport.ImportHelper;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.database.DataBaseControl;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.hints.HintDialog;
import se.telsatia.map.main.layer.AbstractLayerPanel;
import se.telsatia.map.main.newproject.NewProjectWizard;
import se.telsatia.map.main.newproject.ProjectPreviewPanel;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.FileDataClass;
import se.telsatia.map.main.script.LoadHelper;
import se.telsatia.map.main.script.ScriptFile;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.main.script.download.ScriptDownloadWizard;
import se.telsatia.map.main.script.gui.ScriptFilePanel;
import se.telsatia.map.model.ModelManager;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.settings.Color.ColorAdvanceFrame;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;
import se.telsatia.map.plot.layout.AbstractPlotLayout;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.register.wizard.RegisterWizard;

/**
 * This is the main frame for Evince
 *
 */
public class Main_GUI extends JFrame {
	public static final int UPDATETREE = 0;

	/**
	 * Base window title; jbInit appends the version to it with +=, so each jbInit call lengthens
	 * it again, and titleposttext is added after it on every setTitle.
	 */
	private static String MAINTITLE = "Telsatia Evince";
	/**
	 * Singleton set by the constructors; every static helper checks it for null, so they are
	 * silent no-ops before the frame exists.
	 */
	private static Main_GUI main;
	public static Main_GUI get() {
		return main;
	}
	/**
	 * Returns null until a Main_GUI has been constructed, so callers must check the result.
	 */
	public static StatusBar getStatusBar(){
		return main != null ? main.statusBar : null;
	}

	public static void reloadAllDataTrees(DataTreeInterface caller) {
		if(main != null){
			main.reloadAllDataTreesInternal(caller);
		}
	}
	public static void resetStatusMessage() {
		if(main != null){
			main.statusBar.resetStatusMessage();
		}
	}
	public static void setHelpWindow(CleanUpDialog dialog) {
		if(main != null){
			main.setHelpWindowIntern(dialog);
		}
	}
	/**
	 * The delay is passed straight to the status bar; any Throwable it raises is swallowed, so
	 * callers from any thread never fail because of a status message.
	 */
	public static void setStatusMessage(StatusBar.MessageType mtype, String mess, int delay) {
		if(main != null)
			try {
				main.statusBar.setStatusMessage(mtype, mess, delay);
			}catch (Throwable e) {
				//failures when setting the status message are ignored
			}
	}
	/**
	 * The event is handed to CSH.DisplayHelpFromSource, which picks the help topic from the
	 * event's source component; load failures are logged and reported, not thrown to the caller.
	 */
	public static void showHelp(ActionEvent e) {
		// With no main frame, or no listener from initHelp, the help set is loaded fresh from
		// Help/Evince.hs relative to the working directory on every call; otherwise the listener
		// built in initHelp is used.
		if(main == null || main.helpListener == null){//show help here...
			try {
				URL hsURL = Paths.get("Help/Evince.hs").toUri().toURL();
				HelpSet helpset = new HelpSet(null, hsURL);
				HelpBroker helpBroker = helpset.createHelpBroker();
				final ActionListener helpListener = new CSH.DisplayHelpFromSource(helpBroker);
				helpListener.actionPerformed(e);
			} catch (HelpSetException | MalformedURLException e1) {
				ErrorHandler.logAndReportException("Evince cannot create help system", e1);
			}
		}else{//show help from here when available
			// helpListener is set only once initHelp succeeds.
			main.helpListener.actionPerformed(e);
		}
	}


	/**
	 * This class is used to update the tree at an second interval
	 */
	class UpdateThread extends Thread{

		/**
		 * Loops until interrupted while sleeping: each pass runs myrun on the event thread with
		 * invokeAndWait, blocking until it finishes and ignoring its failures, then sleeps one
		 * second. cleanUp interrupts it.
		 */
		@Override
		public void run() {
			// Both calls touch Swing components, which is why they are run on the event thread
			// instead of this one.
			Runnable myrun = () -> {
				projectsContainer.updateNow();
				statusBar.updateMemInfo();
			};
			//noinspection InfiniteLoopStatement
			try {
				int i=0;
				for (;;) {
					try {
						SwingUtilities.invokeAndWait(myrun);
					} catch (InvocationTargetException ignored) {
					} catch (InterruptedException ignored) {
					}
					sleep(1000);
					// The counter starts at 0, so ++i exceeds 3600 on the 3601st pass, a little
					// over an hour of one-second sleeps; touchSwapFiles then runs on this thread,
					// not the event thread, and the count restarts.
					if(++i > 3600){//this will update the swap files every hour
						projectsContainer.touchSwapFiles();
						i=0;
					}
				}
			} catch (InterruptedException ignored) {
			}
		}
	}
	/**
	 * Shows a HintDialog with fixed text and the "logo" constant from EvinceScriptCommands; any
	 * exception, including a failed cast of that constant, is logged and reported instead of
	 * propagating.
	 */
	private static void showAdvertDialog() {
		try{
			new HintDialog("Telsatia Evince<br>World leading solution for chemical image analysis",
					(ImageResource)EvinceScriptCommands.getConstant("logo")).executeWizard();
		}catch(Exception e){
			ErrorHandler.logAndReportException(e);
		}
	}
	/**
	 * When showHint is true the hint dialog runs and its "show next time" choice is stored in
	 * IniManager window slot 0; showNow passes false, so that call shows nothing.
	 */
	private static void showHintDialog(boolean showHint) {
		if (showHint)
		{
			final HintDialog hint = new HintDialog(false);
			hint.executeWizard();
			IniManager.setWindow((byte) 0, hint.showNextTime());
		}
	}
	/**
	 * License suffix computed by updateTitlePostText and appended to every window title; empty
	 * until that method assigns it.
	 */
	private String titleposttext = "";
	/**
	 * getWhen() of the last handled menu event; newProject ignores events that are not newer and
	 * openProject ignores events with the same time, so a repeated delivery of one event does not
	 * open two dialogs.
	 */
	private long lasttimestamp;
	/**
	 * Installed as the frame's menu bar in jbInit; slot 1 is swapped by selectCurrentProject, the
	 * other slots are fixed at startup.
	 */
	private final MenuBarMediator menuBarMediator = new MenuBarMediator();
	/**
	 * Populated by createFileMenu; updateRecentFiles later inserts recent-file items above its
	 * last separator and Exit.
	 */
	private final CMenu jMenuFile = new CMenu(false);
	private final CMenu jMenuTools = new CMenu("Tools",false);
	/**
	 * Enabled by updateTitle only while a project is selected, the license is not demo and the
	 * project has unsaved changes.
	 */
	private final CMenuItem jMenuFileSave = new CMenuItem("Save", KeyEvent.VK_S);
	private final CMenuItem jMenuFileSaveAs = new CMenuItem("Save As...", KeyEvent.VK_A);
	private final CMenu jMenuFileApplyTemplate = new CMenu("Apply Template",true);
	private final CMenuItem jMenuFileImportTemplates = new CMenuItem("Import Template(s)", true);
	private final CMenuItem jMenuDownloadTemplates = new CMenuItem("Download Template(s)", true);
	private final CMenuItem jMenuFileClose = new CMenuItem("Close Project", KeyEvent.VK_W);
	private final CMenuItem jMenuFileCloseAll = new CMenuItem("Close All Projects",true);

	/**
	 * Holds the project list built in selectCurrentProject; it stays hidden until that list has
	 * more than one entry.
	 */
	private final CMenu jMenuWindows = new CMenu(false);
	/**
	 * Gets its accelerator in createHelpMenu but its action only when initHelp succeeds.
	 */
	private final CMenuItem jMenuHelpTopics = new CMenuItem("Help Topics", KeyEvent.VK_T);

	private final StatusBar statusBar = new StatusBar();
	private final ProjectsContainer projectsContainer = new ProjectsContainer();
	/**
	 * Null until the first setVisible(true) and set back to null by cleanUp, so a later
	 * setVisible(true) starts a fresh thread.
	 */
	private UpdateThread updateThread;
	/**
	 * The help set, broker and listener are all null until initHelp succeeds; showHelp and
	 * setHelpWindowIntern check for that.
	 */
	private HelpSet rootHelpSet;
	private DefaultHelpBroker helpBroker;
	private ActionListener helpListener;

	private final boolean isfree = false;

	/**
	 * Read by thisWindowClosing: whether closing exits the JVM, whether projects must be closed
	 * first, and whether closing only hides the frame.
	 */
	private boolean terminateOnExit = true;
	private boolean closeProjectsOnExit = true;
	private boolean closeWithHide = false;
	private final boolean iscalculating = false;
	/**
	 * Item-count limit above which updateRecentFiles adds no separator before the recent files.
	 */
	private final int menusize = 16;


	//Construct the frame
	public Main_GUI() {
		// Throws when assertions are on and a frame already exists; otherwise the new frame
		// replaces the stored one. Unlike the product constructor, this one leaves titleposttext
		// empty.
		assert main == null: "Main_GUI already created!?!";
		main = this;
		jbInit();
	}
	public Main_GUI(boolean terminate){
		this(UpdateHelper.Product.Evince, terminate);
	}
	/**
	 * Only the first instance becomes main, and only for the Evince product does it compute the
	 * title suffix and build the menus and layout; later instances keep just the terminate flag
	 * and are never built.
	 */
	public Main_GUI(UpdateHelper.Product product, boolean terminate){
		terminateOnExit = terminate;
		if(main == null){
			main=this;
			if(product.equals(UpdateHelper.Product.Evince)){
				Logg.trace("Setting Main_GUI.main to {}", this);
				updateTitlePostText();

				jbInit();
			}			
		}
	}

	/**
	 * This will add this file to the recent files menu
	 *
	 */
	public void addFileToRecent(Project_GUI activeProject){
		// Passes the project's file to the container, which keeps the recent list that
		// updateRecentFiles reads.
		projectsContainer.addFileToRecent(activeProject.getProjectFile());
	}

	/**
	 * This will add the given File GUI to the desktop pane, creates a list entry and makes it visible
	 */
	public void addProjectToDesktop(Project_GUI proj, boolean scriptproject){
		projectsContainer.addProject(proj, scriptproject);
	}

	/**
	 * This is called when closing everything (when selecting exit)
	 */
	public void cleanUp() {
		// Interrupting ends the update loop once it reaches sleep; clearing the field lets
		// setVisible(true) start a new thread.
		if(updateThread != null){
			updateThread.interrupt();
			updateThread = null;
		}
	}

	public void closeWithoutAsk() {
		// In hide-on-close mode the projects are left open; otherwise the container closes them
		// with false passed, unlike thisWindowClosing, which uses the no-argument close.
		if(!closeWithHide)
			projectsContainer.close(false);
	}

	/**
	 * This will return the project currently selected
	 */
	public Project_GUI getCurrentProject() {
		return projectsContainer.getCurrentProject();
	}
	/**
	 * Uses the selected project, or has ScriptManager set one up when none is selected; requires
	 * the main frame to exist, since get() is dereferenced.
	 */
	public static Project_GUI getOrCreateScriptProject() {
		Project_GUI currproj = get().getCurrentProject();
		return currproj == null ? ScriptManager.setupScriptProject() : currproj;
	}
	/**
	 * This will create the help system and connect it to the help menu
	 */
	public void initHelp() {
		//create the help system
		URL hsURL;
		try {
			Path path = Paths.get("Help/Evince.hs");
			if(path.toFile().exists()){
				hsURL = path.toUri().toURL();
			}else{
				throw new FileNotFoundException();
			}

			rootHelpSet  = new HelpSet(null, hsURL);
			helpBroker = (DefaultHelpBroker) rootHelpSet.createHelpBroker();
			helpBroker.enableHelpKey(getRootPane(),
					"Default", rootHelpSet);
			helpListener = new CSH.DisplayHelpFromSource(helpBroker);
			jMenuHelpTopics.addActionListener(helpListener);
		} catch (HelpSetException | MalformedURLException e1) {
			ErrorHandler.logAndReportException("Evince cannot create help system", e1);
		} catch (FileNotFoundException ignore) {
			Logg.warn("Help file not found");
		}
	}
	public boolean isDemoLicense() {
		// Many menu items are disabled and the new-project wizard is skipped when this returns
		// true.
		RegInfo reginfo = RegisterKeyManager.getRegInfo();
		return reginfo.isDemoLicense();
	}

	/**
	 * Reads a project from file through a RandomInputStream that reports to progressManager and
	 * adds it to the desktop before closing the stream. Exceptions from the stream or the
	 * Project_GUI constructor propagate; openProject(File, boolean) catches them.
	 */
	public Project_GUI loadProject(ProgressManager progressManager, File file, boolean scriptproject) throws Exception {
		Project_GUI newproject;
		progressManager.setInfoText("Opening project file "+file.getName());

		// A template load is shown as a single completed step instead of per-section progress.
		if(scriptproject){//this is a template file
			progressManager.setMaximumAndReset(1);
			progressManager.incStep();
		}

		RandomInputStream rais = new RandomInputStream(file, progressManager);
		newproject = new Project_GUI(progressManager, rais,scriptproject);
		progressManager.setInfoText("Creating window");
		addProjectToDesktop(newproject, scriptproject);
		rais.close();
		return newproject;
	}

	/**
	 * With a demo license the wizard is not shown and a project is created straight away;
	 * otherwise one is created only when the wizard returns 1, and only then is the timestamp
	 * recorded. The result is always added as a non-script project, and dialog.cleanUp runs on
	 * every path.
	 */
	public void newProject(ActionEvent e, boolean scriptmode) {
		if (e == null || e.getWhen() > lasttimestamp) {
			Project_GUI newproject = null;
			final NewProjectWizard dialog = new NewProjectWizard(scriptmode);
			if(isDemoLicense()){
				newproject = dialog.createProject(projectsContainer);
			}else if (dialog.executeWizard() == 1) {
				newproject = dialog.createProject(projectsContainer);
				if(e != null)
					lasttimestamp = e.getWhen();
			}
			if (newproject != null) {
				addProjectToDesktop(newproject, false);
			}
			dialog.cleanUp();
		}
	}

	/**
	 * Lets the user pick a file and sends it to openProject or openModel based on its header and
	 * extension. The work directory is stored only for non-template opens, and the timestamp is
	 * recorded even when the dialog is cancelled.
	 */
	public void openProject(ActionEvent e, boolean template) {
		if ((e == null) || (e.getWhen() != lasttimestamp)) {
			jopensaveDialog jfc = new jopensaveDialog("Select project to open" + (template ? " (template)":""), Main_GUI.this);
			//set current dir
			File currentDir = IniManager.getWorkDir((byte) 0);
			if (currentDir != null) {
				jfc.setCurrentDirectory(currentDir);
			}
			jfc.addExtension("map", "Evince File (*.map)");
			jfc.addExtension("mdl", "Evince Model File (*.mdl)");
			jfc.addAllSupported();
			jfc.setCurrentDirectory(IniManager.getWorkDir((byte) 0));
			ProjectPreviewPanel panel = new ProjectPreviewPanel();
			jfc.setPreview(panel, true);
			if (jfc.openshow()) {
				File file = jfc.getSelectedFile();
				String extension = jopensaveDialog.getFileExtension(file);
				//check the header
				RandomInputStream rais;
				try {
					// The header is read with no progress manager, only to classify the file
					// before the real load.
					rais = new RandomInputStream(file, null);
					rais.readFileFramework(false);
					rais.close();
					// A .map file, or any file whose header reports a positive start index, opens
					// as a project; so a .mdl file with such an index also opens as a project, and
					// a file matching neither opens nothing.
					if (extension.equals("map") || rais.getStartIndex((byte) 9) > 0L) {
						openProject(file, template);
					} else if (extension.equals("mdl")) {
						openModel(file);
					}
					if(!template){
						IniManager.setWorkDir((byte) 0, jfc.getCurrentDirectory());
					}
				} catch (IOException ex) {
					ErrorHandler.logAndReportException(ex);
				}
			}
			if (e != null)
				lasttimestamp = e.getWhen();				
		}
	}

	/**
	 * If a project with an equal File, an abstract-path comparison, is already open it is only
	 * selected. Otherwise loadProject runs in a ProgressManagerImpl.
	 */
	public void openProject(final File file, final boolean template) {
		//check if this file is already opened... switch to that in the main gui
		for (int i = 0; i < projectsContainer.getNumberOfProject(); i++) {
			Project_GUI proj = projectsContainer.getProjectAt(i);
			File f = proj.getProjectFile();
			if (f != null && f.equals(file)) {
				// already opened, just switch
				projectsContainer.setCurrentProject(proj);
				return;
			}			
		}
		new ProgressManagerImpl(){
			@Override
			public Object doWork() {
				// Finish runs on every path so the progress display closes before any error dialog
				// appears; an abort removes the project, other exceptions are shown to the user.
				Project_GUI proj = null;
				try {
					proj = loadProject(this, file, template);
					Finish();
				} catch (Project_GUI.AbortException e3) {
					Finish();
					removeProjectFromDesktop(proj);
				} catch (Exception e3) {
					Finish();
					ErrorHandler.logAndShowEvinceErrorDialogForException(e3);
				}
				return null;
			}
		}.invokeLater();
	}

	/**
	 * Acts only on a non-external data set when bit 1 of button is set. The path is read from row
	 * of the primary string column of group column type 13. After the user confirms, project files
	 * are opened and any other file is imported into a new project, which is added only if one was
	 * created.
	 */
	public void openProjectLink(AbstractDataInfo dind, int button, int row) {
		if(dind != null){
			DataSet dset = dind.getDataSet();
			if(dset != null && !dset.isExternal() && (button&1)==1){
				//check if the point has a link to an external file (map or any other)
				DataGroupValues dgv = dind.getGroupColumnByType(13);
				if(dgv != null){
					InnerColumnString ics = (InnerColumnString) dgv.getPrimaryColumn();
					if(ics != null){
						String filename = ics.getValueLocal(row);
						File file = new File(filename);
						boolean map = LoadHelper.isProjectFile(file);
						String filetext = map ? "project":"file";
						if( JOptionPane.showConfirmDialog(Main_GUI.this, "This point is connected to an external "+filetext+" ("+jopensaveDialog.getFileName(file)+").\nDo you want to open this "+filetext+"?","Open external "+filetext, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE) == JOptionPane.YES_OPTION){
							Main_GUI mg = Main_GUI.get();
							if(map)
								mg.openProject(file, false);
							else{//try to import it as data into a new project
								Project_GUI newgui = Project_GUI.createNewProject(false);
								if(newgui != null){
									final List<File> files = List.of(file);
									ImportHelper.importData(newgui, newgui.getPrimaryCase(), null, files, true);
									addProjectToDesktop(newgui, false);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilt on each project selection so the item actions capture the current project. With a
	 * null project the toggle, Layout, Free Memory and Project Properties items are disabled,
	 * because their actions call methods on project; Refresh Templates, the script editor and
	 * Options stay enabled.
	 */
	public void rebuildToolsMenu(final Project_GUI project) {
		jMenuTools.removeAll();
		final CRadioButtonMenuItem toggleTools = new CRadioButtonMenuItem("Toggle Toolbar",true);
		if(project != null)
			toggleTools.setSelected(project.isToolbarVisible());
		else
			toggleTools.setEnabled(false);

		toggleTools.addItemListener(evt -> project.showToolbars(toggleTools.isSelected()));
		jMenuTools.add(toggleTools);
		CMenu tmpmenu = new CMenu("Layout",true);
		if(project != null){
			project.addLayoutItems(tmpmenu);
		}
		jMenuTools.add(tmpmenu);

		CMenuItem freeMemory = new CMenuItem("Free Memory", KeyEvent.VK_F){
			@Override
			public void actionPerformed(ActionEvent e){
				project.freeMemory();
			}
		};
		jMenuTools.add(freeMemory);

		CMenuItem reload = new CMenuItem("Refresh Templates",true){
			@Override
			public void actionPerformed(ActionEvent e){
				ScriptManager.clearScriptFileCache();
			}
		};
		jMenuTools.add(reload);

		jMenuTools.addSeparator();
		CMenuItem scriptEditor = new CMenuItem("Open Script Editor", KeyEvent.VK_P){
			@Override
			public void actionPerformed(ActionEvent e){
				ScriptFilePanel.showAsFrame(false);
			}
		};
		jMenuTools.add(scriptEditor);

		CMenuItem properties = new CMenuItem("Project Properties", KeyEvent.VK_P){
			@Override
			public void actionPerformed(ActionEvent e){
				project.getProperties().showModal();
			}
		};
		jMenuTools.add(properties);
		CMenuItem tmpmenu2 = new CMenuItem("Options", KeyEvent.VK_O){
			@Override
			public void actionPerformed(ActionEvent e){
				new EvinceOptions().showModal();
			}
		};
		jMenuTools.add(tmpmenu2);
		if(project == null){
			tmpmenu.setEnabled(false);
			freeMemory.setEnabled(false);
			properties.setEnabled(false);
		}
	}

	public void removeProjectFromDesktop(Project_GUI projectFile) {
		// A null project is ignored; otherwise removal is delegated with false as the second
		// argument.
		if(projectFile != null)
			projectsContainer.removeProject(projectFile, false);
	}

	public void removeProjectNoClose(Project_GUI frame) {
		projectsContainer.removeProjectNoClose(frame);
	}

	/**
	 * showdialog true gives Save As behaviour and scriptmode saves as a template; the title and
	 * Save item are refreshed afterwards to reflect the new name and changed state.
	 */
	public void saveSelectedFrame(boolean showdialog, boolean scriptmode) {
		Project_GUI projectFile = projectsContainer.getCurrentProject();
		if (projectFile != null) {
			projectsContainer.saveProject(projectFile, showdialog, scriptmode);
			updateTitle(projectFile);
		}
	}

	public ProjectsContainer getProjectsContainer() {
		return projectsContainer;
	}

	/**
	 * This will be called after a project has been selected
	 */
	public void selectCurrentProject(final Project_GUI newFrame) {
		// A null project puts null into mediator slot 1, leaving only the fixed bars.
		JMenuBar newProjBar = newFrame == null ? null : newFrame.getProjectMenuBar();
		menuBarMediator.set(newProjBar, 1);
		//update jMenuBarWindows
		jMenuWindows.removeAllRemoveAble();
		JMenu windowsmenu = projectsContainer.getProjectMenu(!isDemoLicense());
		jMenuWindows.add(windowsmenu);
		MenuElement[] me = windowsmenu.getSubElements();
		// The Windows menu is shown only when the first sub-element of the rebuilt menu has more
		// than one entry; otherwise it stays hidden.
		jMenuWindows.setVisible(me.length > 0 && me[0].getSubElements().length > 1);
		updateTitle(newFrame);
		rebuildToolsMenu(newFrame);
	}

	public void setCloseProjectsOnExit(boolean close) {
		this.closeProjectsOnExit = close;
	}

	public void setCloseWithHide(boolean closewithhide) {
		this.closeWithHide = closewithhide;
	}

	public void setCurrentProject(Project_GUI proj) {		
		projectsContainer.setCurrentProject(proj);
	}

	public void setTerminateOnExit(boolean term) {
		terminateOnExit  = term;
	}

	@Override
	public void setVisible(boolean b){
		// Only the first showing starts the update thread; hiding the frame does not stop it.
		if(b && updateThread == null){
			updateThread = new UpdateThread();
			updateThread.start();
		}
		super.setVisible(b);
	}
	/**
	 * This will show a dialog containing the "About" - text
	 *
	 */
	public void showAboutDialog() {
		// The suffix and title are recomputed once setVisible on the dialog returns.
		final Main_GUI_AboutDialog dialog = new Main_GUI_AboutDialog(Main_GUI.this);
		dialog.setVisible(true);
		updateTitlePostText();
		updateTitle(projectsContainer.getCurrentProject());
		return;
	}

	/**
	 * Startup entry point: maximises and shows the frame, which starts the update thread. Every
	 * name in list must exist; the first missing one shows a warning and returns without opening
	 * anything. An existing project file takes precedence, then the data files, then a new project
	 * unless an update dialog is visible.
	 */
	public void showNow(final String projectname, List<String> list, ScriptFile scriptFile) {
		setExtendedState(JFrame.MAXIMIZED_BOTH);
		setVisible(true);
		showHintDialog(false);
		File projectfile = null;
		List<File> files = new ArrayList<>();
		if(projectname != null)
			projectfile = new File(projectname);
		if(list!= null && !list.isEmpty()){
			for (String name : list) {
				File f = new File(name);
				if (!f.exists()) {
					JOptionPane.showConfirmDialog(Main_GUI.this, "No such filename: "+f.getAbsolutePath(), "Warning", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null);
					return;
				}
				files.add(f);
			}
		}

		if(projectfile != null && projectfile.exists()){//open the file
			openProject(projectfile, false);
			IniManager.setWorkDir((byte) 0, projectfile.getParentFile());
		}else if(files != null && !files.isEmpty()){//create a project and try to load the data
			//first create a new project
			Project_GUI newgui = Project_GUI.createNewProject(false);
			if(newgui != null){
				// The new project is added only if the import reports success.
				if (ImportHelper.importData(newgui, newgui.getPrimaryCase(), null, files, scriptFile, true)) {
					addProjectToDesktop(newgui, false);
				}
			}
			// Work directory slot 1 is set from the first data file even when project creation or
			// the import failed; project opens use slot 0.
			IniManager.setWorkDir((byte) 1, files.get(0).getParentFile());
		}else {
			if(!Evince.updateDialogVisible())
				newProject(null, false);
		}
	}

	/**
	 * In hide mode the frame is just hidden. Otherwise, when projects need not be closed or the
	 * container closes them all, the rest runs later on the event thread. A false result from
	 * close() leaves everything open.
	 */
	public void thisWindowClosing() {
		if(closeWithHide)
			setVisible(false);
		else 
			if (!closeProjectsOnExit || projectsContainer.close()) {//all projects saved or discarded
				SwingUtilities.invokeLater(()->{
					IniManager.SaveIni();
					// The ini is always saved; databases are saved and the JVM exits only when
					// terminateOnExit is set, otherwise the frame is only hidden.
					if (terminateOnExit) {
						DataBaseControl.SaveDataBases();
						cleanUp();
						System.exit(0);
					}
					else
						setVisible(false);
				});	
			}	
	}

	public void UpdateProjectTrees() {
		for (int i = 0; i < projectsContainer.getNumberOfProject(); i++) {
			Project_GUI pg = projectsContainer.getProjectAt(i);
			// Null is passed as the tree update argument for each open project.
			pg.updateDataTree(null);
		}
	}

	public void updateTitle(final Project_GUI proj) {
		// Does nothing unless the running product is Evince. A demo license disables Close, Close
		// All, Save and Save As even with a project selected, and Save also needs unsaved changes.
		if(UpdateHelper.Product.isRunningProductEvince()){
			if (proj == null)
				setTitle(MAINTITLE + titleposttext);
			else
				setTitle(MAINTITLE + " - " + proj.getGUI_Name() + titleposttext);

			final boolean projectselected = (proj != null && !isDemoLicense());
			jMenuFileClose.setEnabled(projectselected);
			jMenuFileCloseAll.setEnabled(projectselected);
			jMenuFileSave.setEnabled(projectselected && proj.hasProjectChanged());
			jMenuFileSaveAs.setEnabled(projectselected);
		}
	}

	//Overridden so we can exit when window is closed
	@Override
	protected void processWindowEvent(WindowEvent e) {
		// Closing events are not passed to super, so the EXIT_ON_CLOSE default and the registered
		// window listeners never see them; thisWindowClosing alone decides. Other events go
		// through unchanged.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			thisWindowClosing();
		}else {
			super.processWindowEvent(e);
		}
	}

	/**
	 * First removes each run of items whose object is a File; JMenu.getItem returns null for a
	 * separator, which ends a run. New items are then inserted at pos - 2, above the trailing
	 * separator and Exit.
	 */
	void updateRecentFiles() {
		//remove the old recent file entries
		for (int i = 0; i < jMenuFile.getItemCount(); i++) {
			if(jMenuFile.getItem(i) instanceof CMenuItem){
				Object o = ((CMenuItem) jMenuFile.getItem(i)).getObject();
				if (o instanceof File) {
					while (o instanceof File) {
						jMenuFile.remove(i);
						final CMenuItem item = (CMenuItem) jMenuFile.getItem(i);
						o = (item == null) ? null : item.getObject();
					}
				}
			}
		}
		final ActionListener listener = evt -> {
			File f = (File) ((CMenuItem) evt.getSource()).getObject();
			openProject(f, false);
		};
		List<File> vector = projectsContainer.getRecentVector();
		//so if there are too many items they won't create a menu larger than the screen...
		if (vector.size() > 0 && jMenuFile.getItemCount() < (RegisterKeyManager.isTelsatiaLicense() ? menusize+1:menusize)) {
			//separate the recent files from the rest of the menu
			jMenuFile.insertSeparator(jMenuFile.getItemCount() - 2);
		}					
		final int pos = jMenuFile.getItemCount();
		final boolean enabled = !isDemoLicense();
		//only 10 recent allowed
		int min = vector.size() - Math.min(vector.size(),10);
		// Any exception while building the items is ignored, leaving the recent entries inserted
		// so far.
		try {
			for (int i = vector.size() - min - 1; i >= 0; i--) {
				File f = vector.get(i);
				if (f != null) {
					final CMenuItem item = new CMenuItem(f, f.getName());
					item.setToolTipText(f.getPath());
					item.setEnabled(enabled);
					item.setEmptyIcon();
					item.addActionListener(listener);
					jMenuFile.insert(item, pos - 2);
				}
			}
		} catch (Exception ignored) {
		}
	}
	/**
	 * Demo licenses disable New, Open and both template items, and the Template submenu is hidden.
	 * New passes scriptmode true to the wizard. Closing the last project through Close or Close
	 * All starts the new-project wizard so the frame never stays empty.
	 */
	private JMenu createFileMenu()  {
		jMenuFile.setText("File");
		jMenuFile.setMnemonic('F');

		final CMenuItem jMenuFileNew = new CMenuItem("New Project", KeyEvent.VK_N);
		jMenuFileNew.setEnabled(!isDemoLicense());
		final CMenuItem jMenuFileOpen = new CMenuItem("Open Project", KeyEvent.VK_O);
		jMenuFileOpen.setEnabled(!isDemoLicense());
		final CMenuItem jMenuFileExit = new CMenuItem("Exit", 'x');

		final CMenu jMenuTemplate = new CMenu("Template",true);
		jMenuTemplate.setVisible(false);
		final CMenuItem jMenuAsScriptSave = new CMenuItem("Save As Template", KeyEvent.VK_T);
		jMenuAsScriptSave.setEnabled(!isDemoLicense());
		final CMenuItem jMenuAsScriptLoad = new CMenuItem("Open as Template", KeyEvent.VK_T);
		jMenuAsScriptLoad.setEnabled(!isDemoLicense());



		jMenuFileNew.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/new.gif")));
		jMenuFileNew.addActionListener(e -> newProject(e, true));
		jMenuFileNew.setAccelerator(getCtrlStroke(KeyEvent.VK_N));

		jMenuFileOpen.setIcon(new ImageIcon(Main_GUI.class.getResource("icons/common/openFile.png")));
		jMenuFileOpen.addActionListener(e -> openProject(e, false));
		jMenuFileOpen.setAccelerator(getCtrlStroke(KeyEvent.VK_O));
		jMenuAsScriptLoad.addActionListener(e -> openProject(e, true));

		jMenuFileSave.setEnabled(false);
		jMenuFileSave.setIcon(new ImageIcon(Main_GUI.class.getResource("icons/common/saveFile.png")));
		jMenuFileSave.addActionListener(e -> saveSelectedFrame(false, false));
		jMenuFileSave.setAccelerator(getCtrlStroke(KeyEvent.VK_S));

		jMenuFileSaveAs.setEnabled(false);
		jMenuFileSaveAs.addActionListener(e -> saveSelectedFrame(true, false));
		jMenuAsScriptSave.addActionListener(e -> saveSelectedFrame(true, true));


		//add all available scripts in template folder
		ScriptManager.addScriptToMenu(jMenuFileApplyTemplate, null, null, "custom", "");



		// Copies each chosen file into the template folder and clears the script cache so the next
		// use rescans it. Any failure is reported and skips the remaining copies; the success
		// message appears only when all files were copied.
		jMenuFileImportTemplates.addActionListener(evt -> {
			jopensaveDialog jfc = new jopensaveDialog("Select Template file(s)", Main_GUI.this);
			jfc.addExtension(new String[] {"xml","txt"}, "Evince Template file");
			jfc.setMultiSelectionEnabled(true);
			jfc.setApproveButtonText("Import");
			if(jfc.openshow()){
				File[] files = jfc.getSelectedFiles();
				try{
					File scripthome = IniManager.getScriptDir();
					for (File f : files) {
						//copy each file into the template folder
						FileDataClass.copyFile(f, scripthome.getAbsolutePath());							
					}
					ScriptManager.clearScriptFileCache();
					JOptionPane.showConfirmDialog(this,"Template file(s) successfully imported","Import", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
				}catch(Exception ex){
					ErrorHandler.logAndReportException(ex);
				}
			}
		});

		jMenuDownloadTemplates.addActionListener(evt -> {
			ScriptDownloadWizard dialog = new ScriptDownloadWizard();
			// The download and cache clear happen only when the wizard returns 1.
			if (dialog.executeWizard() == 1) {
				dialog.download();
				ScriptManager.clearScriptFileCache();
				JOptionPane.showConfirmDialog(this,"Template file(s) successfully downloaded","Download", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
			}
		});


		jMenuFileClose.setEnabled(false);
		jMenuFileClose.addActionListener(evt -> {
			projectsContainer.removeProject(projectsContainer.getCurrentProject());
			if(projectsContainer.isEmpty()){
				newProject(null, false);
			}
		});
		jMenuFileClose.setAccelerator(getCtrlStroke(KeyEvent.VK_W));
		jMenuFileCloseAll.setEnabled(false);
		jMenuFileCloseAll.addActionListener(evt -> {
			projectsContainer.removeAllProjects();
			if(projectsContainer.isEmpty()){
				newProject(null, false);
			}
		});		
		// The menu shortcut key plus Shift plus W.
		jMenuFileCloseAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, getCntrKey() | InputEvent.SHIFT_MASK));

		jMenuFileExit.addActionListener(e -> thisWindowClosing());
		jMenuWindows.setText("Windows");
		jMenuWindows.setMnemonic('W');

		statusBar.setBorder(BorderFactory.createLoweredBevelBorder());
		statusBar.setMinimumSize(new Dimension(10, 20));
		statusBar.setPreferredSize(new Dimension(10, 20));

		jMenuFile.add(jMenuFileNew);
		jMenuFile.add(jMenuFileOpen);
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuFileClose);
		jMenuFile.add(jMenuFileCloseAll);
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuFileSave);
		jMenuFile.add(jMenuFileSaveAs);
		jMenuFile.addSeparator();
		jMenuFile.add(jMenuFileApplyTemplate);
		jMenuFile.add(jMenuFileImportTemplates);
		jMenuFile.add(jMenuDownloadTemplates);
		jMenuFile.add(jMenuTemplate);

		jMenuTemplate.add(jMenuAsScriptLoad);
		jMenuTemplate.add(jMenuAsScriptSave);

		jMenuFile.addSeparator();
		jMenuFile.add(jMenuFileExit);
		return jMenuFile;
	}
	/**
	 * Builds the slot 3 bar holding the Windows menu, kept hidden until selectCurrentProject shows
	 * it, and the Help menu. Help Topics gets F1 here but its action only from initHelp.
	 */
	private JMenuBar createHelpMenu(){
		final JMenuBar menuBar = new JMenuBar();
		final CMenu jMenuHelp = new CMenu(false);
		jMenuHelp.setText("Help");
		jMenuHelp.setMnemonic('H');
		final CMenuItem jMenuHelpCheckUpdates = new CMenuItem("Check for Updates", KeyEvent.VK_U);
		final CMenuItem jMenuHelpEditLicense = new CMenuItem("Edit License", KeyEvent.VK_E);
		final CMenuItem jMenuHelpAbout = new CMenuItem("About", KeyEvent.VK_A);
		final CMenuItem jMenuHelpComments = new CMenuItem("Send Comments/Error Report", KeyEvent.VK_C);

		jMenuHelpTopics.setAccelerator(KeyStroke.getKeyStroke("F1"));
		jMenuHelpAbout.addActionListener(e -> showAboutDialog());

		jMenuHelpEditLicense.setEnabled(true);
		jMenuHelpEditLicense.addActionListener(e -> new RegisterWizard(RegisterKeyManager.getRegInfo()).executeWizard());

		jMenuHelpCheckUpdates.setEnabled(true);
		jMenuHelpCheckUpdates.addActionListener(e -> Evince.showUpdateInformation());


		jMenuHelpEditLicense.setEnabled(true);

		jMenuHelpComments.addActionListener(e -> new ReportDialog(Main_GUI.this).setVisible(true));

		jMenuHelp.add(jMenuHelpTopics);
		jMenuHelp.addSeparator();
		jMenuHelp.add(jMenuHelpCheckUpdates);
		jMenuHelp.add(jMenuHelpEditLicense);
		jMenuHelp.add(jMenuHelpComments);
		jMenuHelp.addSeparator();
		jMenuHelp.add(jMenuHelpAbout);

		menuBar.add(jMenuWindows);
		menuBar.add(jMenuHelp);
		jMenuWindows.setVisible(false);
		return menuBar;
	}

	/**
	 * Create all the information needed for the menu system
	 */
	private void jbInit()  {
		MAINTITLE += " " + InitClass.getEvinceVersion().format(false);
		// Read by the macOS look and feel to place the menu bar in the system menu bar; it has to
		// be set before the bar is shown.
		System.setProperty( "apple.laf.useScreenMenuBar", "true" );

		// Tooltips stay visible for 60 seconds.
		ToolTipManager.sharedInstance().setDismissDelay(60000);

		rebuildToolsMenu(null);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setSize(new Dimension(800, 600));
		setTitle(MAINTITLE + titleposttext);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e){
				thisWindowClosing();
			}
		});

		final JMenuBar menuBarDefault = new JMenuBar();
		final JMenu fileMenu = createFileMenu();
		menuBarDefault.add(fileMenu);
		menuBarDefault.add(jMenuTools);
		jMenuTools.setMnemonic('T');

		final JMenuBar filterBar = new JMenuBar();
		menuBarMediator.set(menuBarDefault, 0);
		menuBarMediator.set(filterBar, 2);
		menuBarMediator.set(createHelpMenu(), 3);

		setJMenuBar(menuBarMediator);

		final JPanel centerPanel = new JPanel(new BorderLayout());
		getContentPane().add(centerPanel, BorderLayout.CENTER);
		centerPanel.add(projectsContainer,BorderLayout.CENTER);
		centerPanel.add(statusBar,BorderLayout.SOUTH);
		updateRecentFiles();
	}

	/**
	 * Creates an empty project, cleans up its cases, then loads the model into it on a background
	 * ProgressManagerImpl; Finish runs on both paths and errors are shown in a dialog.
	 */
	private void openModel(final File file) {
		new ProgressManagerImpl(){
			@Override
			public Object doWork() {
				try {
					setInfoText("Opening model file "+file.getName());
					Project_GUI newproject = Project_GUI.createNewProject(false);
					//clean up the cases of the new empty project before loading the model
					Iterator cs = newproject.getCases(); 
					while(cs.hasNext())
						((Case)cs.next()).cleanUp();
					ModelManager.loadModelIntoProject(this, newproject, file);
					setInfoText("Creating window");
					Main_GUI.this.addProjectToDesktop(newproject, false);
					Finish();
				} catch (Exception e3) {
					Finish();
					ErrorHandler.logAndShowEvinceErrorDialogForException(e3);
				}
				return null;
			}
		}.invokeLater();
	}

	private void reloadAllDataTreesInternal(DataTreeInterface caller) {
		projectsContainer.reloadAllDataTrees(caller);
	}
	/**
	 * No-op before initHelp has succeeded. A null dialog returns help activation to the main
	 * frame; otherwise F1 is enabled on the dialog and help opens relative to it.
	 */
	private void setHelpWindowIntern(CleanUpDialog dialog) {
		if(helpBroker == null)
			return;
		if (dialog == null){
			helpBroker.setActivationWindow(this);
		}
		else {
			helpBroker.enableHelpKey(dialog.getRootPane(), "Default", rootHelpSet);
			helpBroker.setActivationWindow(dialog);
		}
	}
	/**
	 * Checked in order: trial, demo, professional, archived. For an archived license with 5 days
	 * left the suffix reads "will expire in 5 days". With 11 or more days, or a negative count,
	 * nothing is assigned and the previous suffix stays, which starts out empty.
	 */
	private void updateTitlePostText(){
		RegInfo reginfo = RegisterKeyManager.getRegInfo();
		if(reginfo.isTrialLicense()){
			if(reginfo.getDaysLeftEvince() > 0)
				titleposttext = " [Trial "+reginfo.getDaysLeftEvince()+" days left]";
			else
				titleposttext = " [Trial expired]";
		}else if(reginfo.isDemoLicense()){
			titleposttext = " [Demo]";		
		}else if(reginfo.isProfessional()){
			titleposttext = " [Professional]";
		} else if (reginfo.isArchived) {
			if (reginfo.getDaysLeftEvince() > 0 && reginfo.getDaysLeftEvince() < 11)
				titleposttext = " [License revoked - will expire in " + reginfo.getDaysLeftEvince() + " days]";
			else if (reginfo.getDaysLeftEvince() == 0)
				titleposttext = " [License revoked as of today]";
		}
	}
	/**
	 * Combines key with the platform menu shortcut mask: Ctrl on Windows and Linux, Command on
	 * macOS.
	 */
	public static KeyStroke getCtrlStroke(int key){
		return KeyStroke.getKeyStroke(key, getCntrKey());
	}

	public static int getCntrKey() {
		return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
	}
	/**
	 * This will go through all plot windows in all projects and update and save the colorscheme in it's associated properties
	 * @param colorscheme
	 * @param isreverse
	 */
	public static void updateColorScales(String colorscheme, boolean isreverse) {
		Main_GUI main = get();
		Properties props = new Properties();
		props.put("colorscheme", colorscheme);
		props.put("reverse", String.valueOf(isreverse));

		ProjectsContainer projects = main.getProjectsContainer();
		for (int ip = 0; ip < projects.getNumberOfProject(); ip++) {
			Project_GUI project = projects.getProjectAt(ip);
			
			project.getProperties().setProperty("colorScale", colorscheme);
			DataContainer windows = project.getPlot_GUI().getWindowContainer();//tabbed one
			for (int j = 0; j < windows.getTreeNodeCount(); j++) {
				Object obj = windows.getTreeNodeAt(j);
				if(obj instanceof AbstractPlotLayout){
					AbstractPlotLayout pl = (AbstractPlotLayout) obj;
					Object comp = pl.getSettingsPanel();
					if(comp instanceof AbstractLayerPanel){
						AbstractLayerPanel apl = (AbstractLayerPanel) comp;
						for (int il = 0; il < apl.getLayerCount(); il++) {
							Object l = apl.getLayerAtRow(il);
							if(l instanceof AbstractAxisLayer){
								AbstractAxisLayer axislayer = (AbstractAxisLayer) l;
								ComboBoxColor cclayer = (ComboBoxColor) axislayer.getComboBox((byte) 3);
								((ColorAdvanceFrame) cclayer.getAdvanceSettings()).setProperties(props);
							}
						}
					}
				}
			}
		}
	}

}
