/*
 * Holds one open project: the root of its data tree, the DataTreeManager and DataMonitor for that
 * tree, and five sub-GUIs (graph, table, plot, history, model), all arranged by a ProjectLayout
 * and stored together in one indexed project file. A project is built by a constructor, either
 * read from a RandomInputStream or made fresh, or through createNewProject. Loading reads the file
 * framework, the data tree, the layout properties and then each sub-GUI; addToDesktop then
 * attaches the DataMonitor and places the panes. Edits call setProjectChanged, whose timer sets
 * the changed flag and enables the save button. Saving writes a temporary file and renames it over
 * the project file.
 */
package se.telsatia.map.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import se.telsatia.map.InitClass;
import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapException;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.SwingTimer;
import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionGroup;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.resource.ResourceNode;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.data.datasettable.DataSetTableInfo;
import se.telsatia.map.dataimport.ImportHelper;
import se.telsatia.map.datasetcontainer.AbstractDataNode;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.layer.AbstractLayerPanel;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.model.AbstractModel;

/**
 * As an InteractionInterface it passes doInteraction to both the table and plot GUIs and passes
 * doQuickInteraction to the plot GUI only; prepareInteraction, finishInteraction and
 * setInteractionFlag do nothing at this level.
 */
public class Project_GUI extends CleanUpPanel implements InteractionInterface {

	public static final byte NORMAL_MODE = 0;
	public static final byte PERFORMANCE_MODE = 1;
	/**
	 * Thrown by the loading constructor when the file framework cannot be read or the user
	 * declines one of the warning dialogs; in every such path the stream is closed before the
	 * throw.
	 */
	public static class AbortException extends Exception {
	}
	/**
	 * Static, so one mode value is shared by every open project; getMode and setMode read and
	 * write it without synchronisation.
	 */
	private static byte mode = Project_GUI.NORMAL_MODE;

	public static final ImageIcon projectIcon = AbstractPaint.createIcon(10);
	public static final ImageIcon dotIcon = AbstractPaint.createIcon(19);

	/**
	 * Same as createNewProject(askForPath), then applies the suggested name; suggestProjectName
	 * only takes effect while the project has no file. A null result from the inner call would
	 * fail here.
	 */
	public static Project_GUI createNewProject(final boolean askForPath, final String suggestedName) {
		final Project_GUI pgui = createNewProject(askForPath);
		pgui.suggestProjectName(suggestedName);
		return pgui;
	}

	/**
	 * Builds the project through the layout constructor and adds it to the desktop when a main
	 * window exists. It then creates one empty Case and shows it in the tree. With askForPath the
	 * user goes through ImportHelper.importData, and a false result makes this method return null.
	 */
	public static Project_GUI createNewProject(final boolean askForPath) {
		final Project_GUI pgui = new Project_GUI(null, 29);
		final Main_GUI mg = Project_GUI.getMainGUI();
		if (mg != null)
			mg.addProjectToDesktop(pgui, false);
		final Case root = pgui.createNewCase();

		// Add the new case to the data tree
		pgui.updateDataTree(root);
		pgui.model_GUI.createModelWindows(root);
		if (askForPath && !ImportHelper.importData(pgui, root, null, null, true))
			return null;
		pgui.model_GUI.createModelWindows(root);
		return pgui;
	}

	public final static byte getMode() {
		return Project_GUI.mode;
	}

	public final static void setMode(final byte newmode) {
		Project_GUI.mode = newmode;
	}
	private static Main_GUI getMainGUI() {
		return Main_GUI.get();
	}
	private File projectFile = null;
	private String projectname;
	private final se.telsatia.map.main.window.EmptyWindow emptyWindow = new se.telsatia.map.main.window.EmptyWindow(this);

	private ProjectLayout projectLayout;

	protected Graph_GUI graph_GUI;
	protected Data_GUI data_GUI;
	protected Plot_GUI plot_GUI;
	protected History_GUI history_GUI;
	protected Model_GUI model_GUI;
	protected DataContainer rootNode;
	private final CMenu jMenuGraph = new CMenu("Graph", false);

	private final CMenu jMenuData = new CMenu("Table", false);
	private final CMenu jMenuPlot = new CMenu("Plot", false);
	private final CMenu jMenuHistory = new CMenu("History", false);
	private final CMenu jMenuModel = new CMenu("Model", false);
	private ProjectToolbar layoutToolbar;

	protected DataMonitor dataMonitor;
	public DataTreeManager dataTreeManager;

	private boolean layoutchanged = false;
	private boolean lockedlayout = false;
	private long saveVersion;
	private ProjectPane settingsWest;
	private ProjectPane settingsEast;
	private List<InteractionGroup> interactionGroupList = null;
	private InteractionInterface interactionInterface = null;

	private AbstractLayerPanel currentLayerPanel;

	private String constraints;

	private final JFlatButton save = new JFlatButton();
	private boolean projectChanged = false;
	private boolean saveFailed = false;
	private boolean isLoading = false;
	private boolean scriptMode = false;
	private boolean isTakingScreenshot = false;
	private boolean toolbarVisible = true;
	private boolean fullmodel = false;

	/**
	 * Sets the changed flag only from this timer action, never directly. The action does nothing
	 * while a load is running, when the flag is already set, without a main window, or under a
	 * demo license. Setting the flag enables the save button and refreshes the title, so
	 * getGUI_Name gains its " *" suffix.
	 */
	private final SwingTimer projectChangedTimer =
		new SwingTimer(200, e -> {
			final Main_GUI mg = getMainGUI();
			if (!isLoading && !projectChanged && mg != null)
				if (!mg.isDemoLicense()) {
					projectChanged = true;
					save.setEnabled(projectChanged);
					mg.updateTitle(Project_GUI.this);
				}
		});

	/**
	 * Loads a project with script mode off; see the four-argument constructor.
	 */
	public Project_GUI(final ProgressManager fileReadWriter, final RandomInputStream stream, final boolean template)
		throws AbortException, Exception {
		this(fileReadWriter, stream, template, false);
	}

	/**
	 * Reads a whole project from stream. The steps run in this order: validity and version checks
	 * (any of which can abort), data tree, layout properties, sub-GUIs, desktop wiring, then the
	 * created flags. The template parameter can change to true along the way, and a stream whose
	 * root is an AbstractModel turns the project into a locked, unnamed full-model project.
	 */
	public Project_GUI(final ProgressManager fileReadWriter, final RandomInputStream stream, boolean template,
		final boolean scriptMode) throws AbortException, Exception {
		super("Project_GUI", new BorderLayout());
		this.scriptMode = scriptMode;

		// check for correct save file
		RandomInputStream.FileFramework framework = null;

		// A template gets no name here. Until projectFile is cleared further down, getProjectName
		// falls back to the file name; after that it returns "Unnamed project".
		projectFile = stream.getFile();
		if (!template)
			projectname = projectFile.getName();
		try {
			framework = stream.readFileFramework(true);
		} catch (final IOException e) {
			fileReadWriter.Finish();
			JOptionPane.showMessageDialog(getMainGUI(), "Evince cannot open this file:\n" + e.getMessage(),
				"Error opening file", JOptionPane.WARNING_MESSAGE, null);
			stream.close();
			throw new AbortException();
		}

		// The value 8 is the same one save writes with writeHeader(8). A file with any other value
		// can only be opened as a template, which keeps its layout and GUIs but drops the saved
		// data tree.
		if (stream.getMAPversion() != 8 && !template) {
			fileReadWriter.Finish();

			if (JOptionPane.showConfirmDialog(getMainGUI(),
				"Evince cannot open this file because the file is created\nin an older version of Evince with a different file format!\nDo you want to try to open the file as a template?",
				"Old Evince version", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null) != JOptionPane.YES_OPTION) {
				stream.close();
				throw new AbortException();
			}
			template = true;
		}

		// Only an explicit No aborts here. Closing the dialog returns a different option, so
		// loading goes on.
		if (stream.getSaveVersion() > InitClass.Version.intValue() && JOptionPane.showConfirmDialog(
			fileReadWriter.getWindow(),
			"The project file you are trying to open was saved with a newer\nversion of Evince than the one you are running. We recommend that\nyou update to this newer version.\nTry to load anyway?",
			"Project file version mismatch", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
			null) == JOptionPane.NO_OPTION) {
			stream.close();
			throw new AbortException();
		}
		// Check libraries
		if (!ExtClassLoader.isLibrariesLoaded(framework.libraries)) {
			if (fileReadWriter != null)
				fileReadWriter.Finish();
			if (JOptionPane.showConfirmDialog(getMainGUI(),
				"This file requires one or more libraries that are not loaded!\nThe libraries are either not installed or the license has expired\nDo you want try to open the file anyway?",
				"Libraries not loaded", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
				null) != JOptionPane.YES_OPTION) {
				stream.close();
				throw new AbortException();
			}
		}

		// While isLoading is true the projectChangedTimer action ignores setProjectChanged calls
		// made by the objects being rebuilt; it is cleared near the end of this constructor.
		isLoading = true;

		// framework.maxnumber from the file header is passed to the tree manager so that node
		// numbering can carry on from the saved project.
		dataTreeManager = new DataTreeManager(true, framework.maxnumber);
		dataTreeManager.setProject(this);
		stream.setProject_GUI(this);

		if (!template) {
			saveVersion = stream.getSaveVersion();
			// Full-model path: the model is not used as the root. A new root container is made and
			// the model's data set case, renamed to the data set's text, becomes its only case.
			if (stream.resolveRoot() instanceof AbstractModel model) {
				rootNode = createRootNode();
				final DataSet ds = model.getDataSet();
				final Case rootCase = ds.getCase();
				rootCase.setName(ds.toString());
				rootNode.addTreeNode(rootCase);
				fullmodel = true;
			} else
				rootNode = (DataContainer) stream.resolveRoot();
			// Each direct child reported as a node is loaded into memory through the progress
			// manager. setDataSetsCreated must follow before any GUI reads the data sets.
			if (rootNode != null) {
				rootNode.setRootNode(dataTreeManager);
				for (int i = rootNode.getTreeNodeCount() - 1; i >= 0; i--)
					if (rootNode.getTreeNodeAt(i).isNode())
						DataTreeManager.LoadIntoMemory(this, fileReadWriter, rootNode.getTreeNodeAt(i), false);
				// data is created, set this before loading GUI
				setDataSetsCreated(true);
			}
		}

		// Layout flags come from the saved "Project_GUI" property block, with the same keys
		// saveProperties writes; "tvisible" defaults to true. Full-model and template loads use a
		// default ProjectLayout instead.
		final MapProperty p = stream.readProperties("Project_GUI");
		if (p != null && !fullmodel) {
			projectLayout = new ProjectLayout(this, p);
			lockedlayout = p.getPropertyBoolean("lock");
			layoutchanged = p.getPropertyBoolean("lchanged");
			toolbarVisible = p.getPropertyBoolean("tvisible", true);
		} else if (template || fullmodel)
			projectLayout = new ProjectLayout(this);
		jbInit();

		// Read all GUI's
		if (template || rootNode == null || fullmodel) {
			// Plot and table GUIs start empty when there is no saved data to show, meaning a
			// template, no root, or a full model. A missing root without a full model therefore
			// forces template mode. A full model instead locks the layout and clears the file and
			// name, so isNewProject becomes true and a save asks for a path.
			new Plot_GUI(this, jMenuPlot);
			new Data_GUI(this, jMenuData);
			if (!fullmodel)
				template = true;
			else {
				lockedlayout = true;
				projectFile = null;
				projectname = null;
			}
		} else {
			// Each GUI object is created for its side effects. Nothing here assigns the sub-GUI
			// fields, which are filled only through the set…_GUI setters, yet the lines below read
			// them.
			new Plot_GUI(stream, this, fileReadWriter, jMenuPlot);
			new Data_GUI(stream, this, fileReadWriter, jMenuData);
		}
		// Graph, history and model GUIs always read their state from the stream, template or not.
		new Graph_GUI(stream, this, jMenuGraph);
		new History_GUI(stream, this, jMenuHistory);
		new Model_GUI(stream, this, fileReadWriter, jMenuModel);

		// A template gets a fresh root holding the table and plot window containers, plus a
		// Resources node if none exists. Any tree from the file is discarded.
		if (template) {
			rootNode = createRootNode();
			rootNode.addTreeNode(data_GUI.getWindowContainer());
			rootNode.addTreeNode(plot_GUI.getWindowContainer());
			final ResourceNode rn = (ResourceNode) rootNode.getNodeByName("Resources");
			if (rn == null) {
				final ResourceNode root = new ResourceNode();
				rootNode.addTreeNode(root);
			}
		}

		// Requires jbInit to have run, since addToDesktop places the DataMonitor into
		// settingsWest.
		addToDesktop(stream);
		if (template)
			projectFile = null;
		if (framework.description != null)
			graph_GUI.getProjectProperties().setProjectProperties(framework.description);

		dataMonitor.setCreated();
		data_GUI.setCreated();
		plot_GUI.setCreated();
		graph_GUI.setCreated();

		// Model windows are built only for the first case that getCases returns.
		final Iterator<Case> it = getCases();
		if (it.hasNext())
			model_GUI.createModelWindows(it.next());
		// A full-model project starts as changed, because it has no file yet. A normal load starts
		// unchanged, since the timer could not set the flag during loading.
		projectChanged = fullmodel;
		save.setEnabled(projectChanged);
		getMainGUI().updateTitle(this);
		isLoading = false;
		// Deferred to the event queue so the table window and the tree reload run after the
		// constructor has returned and the project is in place.
		if (fullmodel)
			javax.swing.SwingUtilities.invokeLater(() -> {
				final AbstractModel mm = (AbstractModel) stream.resolveRoot();
				if (mm != null) {
					final DataSet fullmodelDataSet = mm.getDataSet();
					final DataSetTableInfo info = new DataSetTableInfo();
					data_GUI.createWindowFromWizard(fullmodelDataSet, info);
					dataMonitor.ReloadDataTree(mm);
				}
				setProjectChanged();
			});
	}

	/**
	 * Lightweight project with no layout, toolbar or DataMonitor, because neither jbInit nor
	 * addToDesktop runs. Methods that guard on dataMonitor being null stay inert, and interaction
	 * between cases is switched on.
	 */
	public Project_GUI(final String name) {
		super("Project_GUI", new BorderLayout());
		projectname = name;

		dataTreeManager = new DataTreeManager(true);
		dataTreeManager.setProject(this);
		rootNode = createRootNode();

		new Plot_GUI(this, jMenuPlot);
		new Graph_GUI(this, jMenuGraph);
		new Data_GUI(this, jMenuData);
		new History_GUI(this, jMenuHistory);
		new Model_GUI(this, jMenuModel);

		final ProjectProperties pp = getProperties();
		pp.setInteractionBetweenCases(true);
	}

	/**
	 * Fresh project with a default layout. ProjectType is passed to
	 * layoutToolbar.setSelectedIndex. Any exception is logged and reported instead of thrown, so
	 * the caller may receive a partly built project.
	 */
	public Project_GUI(final String name, final int ProjectType) {
		super("Project_GUI", new BorderLayout());
		projectname = name;

		projectLayout = new ProjectLayout(this);
		dataTreeManager = new DataTreeManager(true);
		dataTreeManager.setProject(this);

		// Read all GUI's
		rootNode = createRootNode();
		try {
			jbInit();

			new Plot_GUI(this, jMenuPlot);
			new Graph_GUI(this, jMenuGraph);
			new Data_GUI(this, jMenuData);
			new History_GUI(this, jMenuHistory);
			new Model_GUI(this, jMenuModel);

			// The root gets the table and plot window containers, and the panes are placed, only
			// when the plot GUI has registered itself.
			if (plot_GUI != null) {
				rootNode.addTreeNode(data_GUI.getWindowContainer());
				rootNode.addTreeNode(plot_GUI.getWindowContainer());

				addToDesktop(null);
				dataMonitor.setCreated();
			}

			graph_GUI.setCreated();
			layoutToolbar.setSelectedIndex(ProjectType);
		} catch (final Exception e) {
			ErrorHandler.logAndReportException(e);
		}
	}

	public void addLayoutItems(final CMenu menu) {
		if (layoutToolbar != null)
			layoutToolbar.updateMenu(menu);
	}

	/**
	 * Runs PropagateAllChanges over the whole tree inside a ProgressManagerImpl queued on the
	 * event thread; the progress object is passed through so the manager can report to it.
	 */
	public void applyAllChanges() {
		javax.swing.SwingUtilities.invokeLater(new ProgressManagerImpl() {
			@Override
			public Object doWork() {
				dataTreeManager.PropagateAllChanges(rootNode, this);
				return null;
			}
		});
	}

	public void applyOnTree(final String action, final DataTreeInterface treeroot) throws Exception {
		if (dataMonitor != null)
			dataMonitor.apply(action, treeroot);
	}

	public boolean closeProject() {
		return closeProject(true);
	}

	/**
	 * Returns false when the user cancels or the save fails. After a Yes the project is not closed
	 * here: save with removeWhenSaved=true removes it from the desktop and cleans it up itself.
	 * After No, or when nothing changed, closing is deferred through invokeLater.
	 */
	public boolean closeProject(final boolean showSave) {
		if (showSave && projectChanged) {
			final int close =
				JOptionPane.showConfirmDialog(IniManager.getMainFrame(),
					"Do you want to save the current changes in project \"" + getProjectName() + "\"?", "Save Confirmation",
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
			switch (close) {
				case JOptionPane.YES_OPTION:
					// saveFailed is checked as well, because save returns true once a file has
					// been chosen even if writing then failed.
					if (save(null, false, false, true) && !saveFailed) {
						getMainGUI().addFileToRecent(this);
						return true;
					}
					return false;
				case JOptionPane.NO_OPTION:
					break;
				default:
					return false;
			}
		}

		javax.swing.SwingUtilities.invokeLater(() -> closeProjectNow());
		return true;
	}

	public void closeProjectNow() {
		getMainGUI().removeProjectNoClose(this);
		cleanUp();
	}

	/**
	 * Adds a Case(0, 0) to the root, sorted by type, and reloads the tree at it. Returns null when
	 * there is no root. It needs dataMonitor, which only exists after addToDesktop.
	 */
	public Case createNewCase() {
		if (rootNode != null) {
			final Case newChild = new Case(0, 0);
			rootNode.addTreeNodeSortedByType(newChild);
			dataMonitor.ReloadDataTree(newChild);
			return newChild;
		}
		return null;
	}

	// Must call prepareInteraction first
	@Override
	public boolean doInteraction(final InteractionInterface interaction) {
		if (interaction != null) {
			interaction.prepareInteraction();
			return doInteractionOnly(interaction);
		}
		return false;
	}

	public boolean doInteractionOnly() {
		return doInteractionOnly(null);
	}

	/**
	 * Marks the project changed, then lets both GUIs handle the interaction; a null interaction is
	 * passed straight through. Returns true when either GUI reports true.
	 */
	public boolean doInteractionOnly(final InteractionInterface interaction) {
		setProjectChanged();
		// Always invoke both
		final boolean first = data_GUI.doInteraction(interaction);
		final boolean second = plot_GUI.doInteraction(interaction);
		return first || second;
	}

	@Override
	public void doQuickInteraction(final InteractionInterface interaction, final int x1, final int x2, final int y1,
		final int y2) {
		plot_GUI.doQuickInteraction(interaction, x1, x2, y1, y2);
	}

	@Override
	public void finishInteraction() {
	}

	/**
	 * Queued on the event thread with progress reporting. ClearDataFromMemory walks the tree from
	 * depth 0 using the current time, and System.gc follows. Exceptions are shown in a dialog
	 * instead of being thrown.
	 */
	public void freeMemory() {
		javax.swing.SwingUtilities.invokeLater(new ProgressManagerImpl() {
			@Override
			public Object doWork() {
				try {
					setInfoText("Unloading Data from Memory");
					dataTreeManager.ClearDataFromMemory(rootNode, 0, System.currentTimeMillis(), this);
					System.gc();
				} catch (final Exception e) {
					ErrorHandler.logAndShowEvinceErrorDialogForException(e);
				}
				return null;
			}
		});
	}

	public byte getAreasToShow() {
		return projectLayout.getProjectTypes();
	}

	public Iterator<Case> getCases() {
		return getCaseList().iterator();
	}

	public ArrayList<Case> getCaseList() {
		final ArrayList<Case> cases = new ArrayList<>();
		if (rootNode != null) {
			final int n = rootNode.getTreeNodeCount();
			for (int i = 0; i < n; i++)
				if (rootNode.getTreeNodeAt(i) instanceof Case)
					cases.add((Case) rootNode.getTreeNodeAt(i));
		}
		return cases;
	}

	public String getConstraints() {
		return constraints;
	}

	public AbstractLayerPanel getCurrentLayerPanel() {
		return currentLayerPanel;
	}

	public Data_GUI getData_GUI() {
		return data_GUI;
	}

	public DataTreeManager getDataTreeManager() {
		return dataTreeManager;
	}

	public AbstractWindow getEmptyWindow() {
		return emptyWindow;
	}

	public Graph_GUI getGraph_GUI() {
		return graph_GUI;
	}

	public String getGUI_Name() {
		return getProjectName() + (projectChanged ? " *" : "");
	}

	public History_GUI getHistory_GUI() {
		return history_GUI;
	}

	/**
	 * Both overloads go through getInteractionGroup, so an unknown groupID silently creates an
	 * empty group instead of failing.
	 */
	public InteractionArray getInteractionArray(final DataTreeInterface selected, final int k, final int j,
		final int groupID) {
		final InteractionGroup ig = getInteractionGroup(groupID);
		return ig.getInteractionArray(selected, k, j);
	}

	public InteractionArray getInteractionArray(final int i, final int groupID) {
		final InteractionGroup ig = getInteractionGroup(groupID);
		return ig.getInteractionArray(i);
	}

	public InteractionInterface getInteractionInterface() {
		return interactionInterface;
	}

	public Model_GUI getModel_GUI() {
		return model_GUI;
	}

	public Plot_GUI getPlot_GUI() {
		return plot_GUI;
	}

	/**
	 * Returns the first case visible in the tree, or null when none is visible. primary is set
	 * only once, so the hasData test just ends the loop early. With cases [hidden, A (empty), B
	 * (with data)] the result is A.
	 */
	public Case getPrimaryCase() {
		final Iterator<Case> it = getCases();
		Case primary = null;
		while (it.hasNext()) {
			final Case c = it.next();
			if (!c.isVisibleInTree())
				continue;

			if (primary == null)
				primary = c;

			if (primary.hasData())
				return primary;
		}
		return primary;
	}

	/**
	 * A new case is created when no visible case exists or the first visible one already holds
	 * data. With cases [A (with data)], a new empty case is added and returned, so imported data
	 * never overwrites an existing case.
	 */
	public Case getOrCreatePrimaryCase() {
		Case current = getPrimaryCase();
		if (current == null || current.hasData())
			current = createNewCase();
		return current;
	}

	public File getProjectFile() {
		return projectFile;
	}

	/**
	 * Builds a new bar on each call, holding the graph, table, plot and model menus in that order.
	 */
	public JMenuBar getProjectMenuBar() {
		final JMenuBar bar = new JMenuBar();
		bar.add(jMenuGraph);
		bar.add(jMenuData);
		bar.add(jMenuPlot);
		bar.add(jMenuModel);
		return bar;
	}

	/**
	 * Order of precedence: explicit name, then the project file's name, then "Unnamed project".
	 */
	public String getProjectName() {
		if (projectname != null)
			return projectname;
		return projectFile != null ? projectFile.getName() : "Unnamed project";
	}

	public ProjectProperties getProperties() {
		return graph_GUI.getProjectProperties();
	}

	public AbstractDataNode getRootNode() {
		return rootNode;
	}

	public long getSaveVersion() {
		return saveVersion;
	}

	public DataTreeInterface getSelectedTreeNode() {
		if (dataMonitor != null)
			return dataMonitor.getSelectedTreeNode();
		return null;
	}

	public ProjectPane getSettingsEast() {
		return settingsEast;
	}

	public boolean hasInteractionBetweenCases() {
		final ProjectProperties pp = getProperties();
		if (pp != null)
			return pp.hasInteractionBetweenCases();
		return false;
	}

	public boolean hasProjectChanged() {
		return projectChanged;
	}

	public boolean isAllCreated() {
		return data_GUI.isAllCreated() && plot_GUI.isAllCreated();
	}

	public boolean isFullmodel() {
		return fullmodel;
	}

	/**
	 * True only while both name and file are unset, for example after the full-model load path
	 * clears them.
	 */
	public boolean isNewProject() {
		return projectname == null && projectFile == null;
	}

	public boolean isScriptMode() {
		return scriptMode;
	}

	/**
	 * Looks only at the primary case's original matrix; it is false when there is no visible case
	 * or no matrix.
	 */
	public boolean isSpectralImage() {
		final Case current = getPrimaryCase();
		if (current != null && current.getOriginalMatrix() != null)
			return current.getOriginalMatrix().isFoldable();
		return false;
	}

	public boolean isTakingScreenshot() {
		return isTakingScreenshot;
	}

	public boolean isToolbarVisible() {
		return toolbarVisible;
	}

	public boolean isVisibleGUI(final AbstractGUI g) {
		return projectLayout != null ? projectLayout.isVisibleGUI(g) : false;
	}

	@Override
	public void prepareInteraction() {

	}

	/**
	 * Skipped once the project is cleaned up. The table and plot GUIs get a global message; the
	 * other parts get PurgeSignal, with null checks for those that may be missing in the
	 * lightweight constructor.
	 */
	public void purgeSignal() {
		if (!isCleaned()) {
			data_GUI.PostGlobalMessage((byte) 0, (byte) 0);
			plot_GUI.PostGlobalMessage((byte) 0, (byte) 0);

			graph_GUI.PurgeSignal();

			if (history_GUI != null)
				history_GUI.PurgeSignal();

			if (model_GUI != null)
				model_GUI.PurgeSignal();

			if (dataMonitor != null)
				dataMonitor.PurgeSignal();
		}
	}

	/**
	 * Marks the project changed and posts a global message to the plot GUI only.
	 */
	public void renameSignal() {
		setProjectChanged();
		plot_GUI.PostGlobalMessage((byte) 5, (byte) 0);
	}

	/**
	 * Low-level save. projectFile must already be set, because the temp file is created in its
	 * parent directory; that keeps the final rename inside one directory. Sections are written
	 * between start and end indices: the description under index 2, the data tree under 1 (not for
	 * templates), GUI state under 8, and a PNG thumbnail under 5.
	 */
	public void save(final boolean template, final boolean removeWhenSaved) throws MapException, IOException {
		File savefile = null;
		try {
			savefile = File.createTempFile("temp", "save", projectFile.getParentFile());
		} catch (final IOException exc) {
			throw new MapException(exc.getMessage());
		}

		// Write general project info
		final RandomOutputStream ros = new RandomOutputStream(savefile, false, null);
		// writeIndexTable runs here and again at the end, once every section's start and end index
		// has been recorded.
		ros.writeHeader(8);
		ros.writeIndexTable();

		ros.setStartIndex((byte) 2, ros.getFilePointer());
		String projectdesc;
		if (graph_GUI == null) {
			Logg.error("graph_GUI is null");
			projectdesc = "";
		} else
			projectdesc = getProperties().getProjectProperties();

		if (projectdesc == null) {
			Logg.error("Project description is null");
			projectdesc = "";
		}

		ros.writeUTF(projectdesc);
		ros.setEndIndex((byte) 2, ros.getFilePointer());

		// Fails before writing the tree when the data file recorded by the first saved node no
		// longer exists on disk.
		if (!template) {
			final File oldsave = dataTreeManager.getFirstSaveFile(rootNode);

			if (oldsave != null && !oldsave.exists())
				throw new MapException("Data file has been deleted: \"" + oldsave + "\"");

			ros.setStartIndex((byte) 1, ros.getFilePointer());
			dataTreeManager.SaveRoot(rootNode, ros, DataTreeManager.incSaveIndex());
			ros.setEndIndex((byte) 1, ros.getFilePointer());
		}
		// GUI sections are written in a fixed order, ending with saveProperties, whose
		// "Project_GUI" block the loading constructor reads by name.
		ros.setStartIndex((byte) 8, ros.getFilePointer());

		graph_GUI.Save(ros);
		plot_GUI.Save(ros);
		data_GUI.Save(ros);
		history_GUI.Save(ros);
		model_GUI.Save(ros);
		dataMonitor.Save(ros);
		saveProperties(ros);
		ros.setEndIndex((byte) 8, ros.getFilePointer());

		ros.setStartIndex((byte) 5, ros.getFilePointer());
		takeScreenShot(ros);
		ros.setEndIndex((byte) 5, ros.getFilePointer());

		ros.writeIndexTable();
		ros.close();

		// The changed flag is cleared before the file swap and set again when the rename below
		// fails.
		projectChanged = false;
		save.setEnabled(projectChanged);

		// Only a real save adopts the file name as the project name; a template save leaves the
		// title and name unchanged.
		if (!template) {
			projectname = projectFile.getName();
			getMainGUI().updateTitle(this);
			getMainGUI().selectCurrentProject(this);
		}

		if (!projectFile.delete())
			// File cannot be deleted
			;

		// If the rename fails, the new content stays in the temp file, the project stays marked as
		// changed and an IOException reports it.
		if (!savefile.renameTo(projectFile)) {
			Logg.error("Cannot rename temp file to project file");
			projectChanged = true;
			save.setEnabled(projectChanged);
			throw new IOException("Cannot rename temp file \"" + savefile + "\" to project file \"" + projectFile + "\"");
		}
		// Used by closeProject's Yes path: after a successful rename the project leaves the
		// desktop and is cleaned up.
		if (removeWhenSaved) {
			getMainGUI().removeProjectFromDesktop(this);
			cleanUp();
		}

		// Points the saved tree nodes at the new project file. This happens only after a
		// successful rename, so a failed save keeps the previous file reference.
		if (!template && dataTreeManager != null)
			dataTreeManager.setSaveFile(rootNode, projectFile);
	}

	/**
	 * Asks for a file when none is set or saveAs is true; declining the dialog is the only case
	 * that returns false. Errors during writing are handled inside saveProject and reported
	 * through saveFailed, not through the return value.
	 */
	public boolean save(final ProgressManager fileReadWriter, final boolean saveAs, final boolean saveTemplate,
		final boolean removeWhenSaved) {

		if (projectFile == null || saveAs) {
			String header = "Choose name for current project";
			if (saveTemplate)
				header = "Choose name for current template";
			final jopensaveDialog choose = new jopensaveDialog(header, getMainGUI());
			choose.setPreview(null, true);
			choose.addExtension("map", "Evince Files (*.map)");

			// The work directory is offered as the start location, and the chosen directory is
			// remembered only for project saves, not for template saves.
			File path = IniManager.getWorkDir((byte) 0);
			choose.setSelectedFile(new File(getProjectName()));
			if (path != null)
				choose.setCurrentDirectory(path);
			if (!choose.saveshow())
				return false;

			projectFile = choose.getSelectedFile();

			if (!saveTemplate) {
				path = choose.getCurrentDirectory();
				IniManager.setWorkDir((byte) 0, path);
			}
		}
		// When no progress manager is given, a ProgressManagerImpl runs the save at once with
		// invokeNow and finishes itself.
		if (fileReadWriter != null)
			saveProject(fileReadWriter, saveTemplate, removeWhenSaved);
		else
			new ProgressManagerImpl() {
				@Override
				public Object doWork() {
					saveProject(this, saveTemplate, removeWhenSaved);
					Finish();
					return null;
				}
			}.invokeNow();
		return true;
	}

	/**
	 * The keys written here must match the ones the loading constructor reads: "lock", "lchanged"
	 * and "tvisible".
	 */
	public void saveProperties(final RandomOutputStream ro) throws IOException {
		ro.beginProperty("Project_GUI");
		projectLayout.SaveProperty(ro);
		ro.writePropertyBoolean("lock", lockedlayout);
		ro.writePropertyBoolean("lchanged", layoutchanged);
		ro.writePropertyBoolean("tvisible", toolbarVisible);
		ro.endProperty();
	}

	public void selectDataTree(final DataTreeInterface selected) {
		if (dataMonitor != null)
			dataMonitor.SelectDataTree(selected);
	}

	/**
	 * Keeps the toolbar and the layout in step, so both must receive the same location value.
	 */
	public void setAreasToShow(final int location) {
		layoutToolbar.updateProjectTypes((byte) location);
		projectLayout.updateProjectTypes((byte) location);
	}

	public void setConstrains(final String constraints) {
		this.constraints = constraints;
	}

	public void setCurrentLayerPanel(final AbstractLayerPanel currentLayerPanel) {
		this.currentLayerPanel = currentLayerPanel;
	}

	public void setData_GUI(final Data_GUI data_GUI) {
		this.data_GUI = data_GUI;
	}

	public void setDataTreeFilter(final int filterByType) {
		dataMonitor.setFilter(filterByType);
	}

	public void setGraph_GUI(final Graph_GUI graph_GUI) {
		this.graph_GUI = graph_GUI;
	}

	public void setHistory_GUI(final History_GUI history_GUI) {
		this.history_GUI = history_GUI;
	}

	@Override
	public void setInteractionFlag(final byte flag) {
	}

	public void setModel_GUI(final Model_GUI model_GUI) {
		this.model_GUI = model_GUI;
	}

	public void setPlot_GUI(final Plot_GUI plot_GUI) {
		this.plot_GUI = plot_GUI;
	}

	/**
	 * Only restarts projectChangedTimer; the flag and the save button change later, in the timer
	 * action.
	 */
	public void setProjectChanged() {
		projectChangedTimer.restart();
	}

	/**
	 * A non-null file also sets projectname from the dialog helper's file name. A null file leaves
	 * the existing name in place.
	 */
	public void setProjectFile(final File projectFile) {
		this.projectFile = projectFile;
		if (projectFile != null)
			projectname = jopensaveDialog.getFileName(projectFile);
	}

	public void setScriptMode() {
		scriptMode = true;
	}

	public void setSelectedWindow(final DataTreeInterface window) {
		if (dataMonitor != null)
			dataMonitor.setInteractionObject(window);
	}

	/**
	 * Script settings: table, plot and layout each take what they need from p. "toolbar" toggles
	 * toolbars and rebuilds the tools menu, and "projectname" renames the project and detaches it
	 * from its file, so the next save asks for a path.
	 */
	public void setWindowProperties(final Properties p) throws Exception {
		data_GUI.setProperties(p);
		plot_GUI.setProperties(p);
		projectLayout.setProperties(p);
		if (ScriptHelper.hasKey(p, "toolbar")) {
			showToolbars(ScriptHelper.getPropertyBool(p, "toolbar"));
			getMainGUI().rebuildToolsMenu(this);
		}
		if (ScriptHelper.hasKey(p, "projectname")) {
			projectname = ScriptHelper.getProperty(p, "projectname");
			projectFile = null;
			getMainGUI().updateTitle(this);
		}
	}

	/**
	 * The north panel of pane 0 is the common toolbar that jbInit placed there, so it is hidden
	 * along with each GUI's toolbar. saveProperties stores the new state.
	 */
	public void showToolbars(final boolean show) {
		toolbarVisible = show;
		graph_GUI.showToolbar(show);
		data_GUI.showToolbar(show);
		plot_GUI.showToolbar(show);
		history_GUI.showToolbar(show);
		model_GUI.showToolbar(show);
		projectLayout.getProjectPane((byte) 0).getNorthPanel().setVisible(show);
	}

	public void statisticSignal() {
		plot_GUI.PostGlobalMessage((byte) 6, (byte) 0);
	}

	/**
	 * Ignored once the project has a file, so a saved project keeps its file-based name.
	 */
	public void suggestProjectName(final String name) {
		if (projectFile == null) {
			projectname = name;
			final Main_GUI mainGUI = getMainGUI();
			if (mainGUI != null) {
				mainGUI.updateTitle(this);
				mainGUI.selectCurrentProject(this);
			}
		}
	}

	/**
	 * Paints the panel into a take_width square, scaled to fit and centred, then halves it with
	 * bilinear filtering and outlines the content area. With take_width 400 and an 800x600 panel:
	 * ratio 0.5, vertical offset (400-300)*0.5 = 50, dy = 25, height = 199-50 = 149. The result is
	 * a 200x200 image with a rectangle at (0, 25, 199, 149). Returns null if painting throws;
	 * isTakingScreenshot is always reset.
	 */
	public BufferedImage takeScreenShot(int take_width) {
		BufferedImage temp = null;
		isTakingScreenshot = true;
		try {
			final double browserwidth = getWidth();
			final double browserheight = getHeight();

			final double ratio;
			int dx = 0;
			int dy = 0;
			int width = take_width / 2 - 1;
			int height = take_width / 2 - 1;

			final BufferedImage bi = new BufferedImage(take_width, take_width, BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g = bi.createGraphics();
			if (browserwidth > browserheight) {
				ratio = take_width / browserwidth;
				g.translate(0, (take_width - browserheight * ratio) * 0.5);
				dy = (int) ((take_width - browserheight * ratio) * 0.25);
				height -= 2 * dy;
			} else {
				ratio = take_width / browserheight;
				g.translate((take_width - browserwidth * ratio) * 0.5, 0);
				dx = (int) ((take_width - browserwidth * ratio) * 0.25);
				width -= 2 * dx;
			}
			g.scale(ratio, ratio);
			paint(g);
			g.dispose();
			// After halving, the offsets dx and dy, already computed at a quarter of the margin,
			// line up with the content in the smaller image.
			take_width /= 2;

			temp = new BufferedImage(take_width, take_width, BufferedImage.TYPE_INT_ARGB);
			final Graphics2D g2d = temp.createGraphics();
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g2d.drawImage(bi, 0, 0, take_width, take_width, null);
			g2d.setColor(Color.black);
			g2d.drawRect(dx, dy, width, height);
			g2d.dispose();

		} catch (final Exception e) {
			ErrorHandler.logAndReportException(e);
		} finally {
			isTakingScreenshot = false;
		}

		return temp;
	}

	@Override
	public String toString() {
		return getGUI_Name();
	}

	public void touchSwapFile() {
		if (dataTreeManager != null)
			dataTreeManager.touchSwapFile();
	}

	public void updateDataTree(final DataTreeInterface updateObject) {
		if (dataMonitor != null)
			dataMonitor.UpdateDataTree(updateObject);
	}

	public void updateNow() {
		if (dataMonitor != null)
			dataMonitor.UpdateDataTree(null);
	}

	public void updateUnhideablePanels(final int unhideAreas) {
		projectLayout.updateUnhideablePanels(unhideAreas);
	}

	/**
	 * Cleans up every part that was created; the null checks cover the constructors that skip
	 * jbInit or addToDesktop.
	 */
	@Override
	protected void cleanUpChild() {
		if (graph_GUI != null)
			graph_GUI.cleanUp();
		if (model_GUI != null)
			model_GUI.cleanUp();
		if (history_GUI != null)
			history_GUI.cleanUp();
		if (data_GUI != null)
			data_GUI.cleanUp();
		if (plot_GUI != null)
			plot_GUI.cleanUp();
		if (rootNode != null)
			rootNode.cleanUp();

		if (dataMonitor != null)
			dataMonitor.cleanUp();

		if (dataTreeManager != null)
			dataTreeManager.cleanUp();

		if (layoutToolbar != null)
			layoutToolbar.cleanUp();

		if (emptyWindow != null)
			emptyWindow.cleanUp();

		if (settingsWest != null)
			settingsWest.cleanUp();

		if (settingsEast != null)
			settingsEast.cleanUp();

		if (projectLayout != null)
			projectLayout.cleanUp();
		interactionInterface = null;
	}

	/**
	 * Creates the DataMonitor, which reads its state from dstream or starts empty when dstream is
	 * null, and assigns each sub-GUI to its layout pane. Panes 0 and 4 were already taken as
	 * settingsWest and settingsEast by jbInit, which must run first.
	 */
	void addToDesktop(final RandomInputStream dstream) {
		dataMonitor = new DataMonitor(this, dstream);
		settingsWest.setCenterPanel(dataMonitor);

		projectLayout.setProjectPane(data_GUI, (byte) 2);
		projectLayout.setProjectPane(plot_GUI, (byte) 3);
		projectLayout.setProjectPane(graph_GUI, (byte) 1);
		projectLayout.setProjectPane(history_GUI, (byte) 5);
		projectLayout.setProjectPane(model_GUI, (byte) 6);
	}

	/**
	 * The root uses type -1 and is linked to this project's dataTreeManager, so dataTreeManager
	 * must exist before this is called.
	 */
	private DataContainer createRootNode() {
		final DataContainer root = new DataContainer("Project Root", (byte) -1);
		root.setRootNode(dataTreeManager);
		return root;
	}

	/**
	 * The list is created lazily and searched linearly. A missing ID gets a new group, so each
	 * groupID appears at most once.
	 */
	public InteractionGroup getInteractionGroup(final int groupID) {
		if (interactionGroupList == null)
			interactionGroupList = new ArrayList<>();
		for (final InteractionGroup ig : interactionGroupList)
			if (ig.getGroupID() == groupID)
				return ig;
		// No group found create new
		final InteractionGroup ig = new InteractionGroup(groupID);
		interactionGroupList.add(ig);
		return ig;
	}

	/**
	 * Makes sure a Resources node exists under the root, builds the common toolbar (new, open,
	 * save, help), and takes panes 0 and 4 as side panes 190 pixels wide with the layout toolbar
	 * below. The save button starts in the current projectChanged state. projectLayout must be set
	 * beforehand.
	 */
	private void jbInit() throws Exception {
		if (rootNode != null) {
			final ResourceNode rn = (ResourceNode) rootNode.getNodeByName("Resources");
			if (rn == null) {
				final ResourceNode root = new ResourceNode();
				rootNode.addTreeNode(root);
			}
		}

		setSize(800, 600);

		final JToolBar commonToolbar = new JToolBar();
		commonToolbar.setBackground(Color.white);
		commonToolbar.setFloatable(false);
		commonToolbar.setBorder(null);

		final JFlatButton help = new JFlatButton();
		help.setToolTipText("Help Topics");
		help.setIcon(new ImageIcon(Main_GUI.class.getResource("icons/common/help.png")));
		help.addActionListener(e -> Main_GUI.showHelp(e));

		final JFlatButton open = new JFlatButton();
		open.setToolTipText("Open Project");
		open.setIcon(new ImageIcon(Main_GUI.class.getResource("icons/common/openFile.png")));
		open.addActionListener(e -> getMainGUI().openProject(e, false));

		final JFlatButton new_ = new JFlatButton();
		new_.setToolTipText("New Project");
		new_.setBorderPainted(false);
		new_.setIcon(new ImageIcon(Main_GUI.class.getResource("icons/common/newFile.png")));
		new_.addActionListener(e -> getMainGUI().newProject(e, true));

		save.setToolTipText("Save Project");
		save.setEnabled(projectChanged);
		save.setIcon(new ImageIcon(Main_GUI.class.getResource("icons/common/saveFile.png")));
		save.addActionListener(e -> getMainGUI().saveSelectedFrame(false, false));

		commonToolbar.add(new_, null);
		commonToolbar.addSeparator();
		commonToolbar.add(open);
		commonToolbar.add(save);
		commonToolbar.addSeparator();
		commonToolbar.add(help);

		layoutToolbar = projectLayout.getToolbar();

		jMenuGraph.setMnemonic('G');

		jMenuData.setMnemonic('a');

		jMenuPlot.setMnemonic('P');
		jMenuModel.setMnemonic('M');
		jMenuHistory.setMnemonic('H');

		add(projectLayout, BorderLayout.CENTER);

		settingsWest = projectLayout.getProjectPane((byte) 0);
		settingsWest.setPreferredSize(new Dimension(190, 0));
		settingsWest.setNorthPanel(commonToolbar);

		settingsEast = projectLayout.getProjectPane((byte) 4);
		settingsEast.setPreferredSize(new Dimension(190, 0));

		final JPanel toolPanel = new JPanel(new GridBagLayout());
		toolPanel.setBorder(
			se.telsatia.map.common.swing.EvinceBorderFactory.createEvinceBorder("Layout (show/hide)"));
		toolPanel.setBackground(Color.white);
		final GridBagConstraints grid = new GridBagConstraints();
		grid.gridx = 0;
		grid.anchor = GridBagConstraints.WEST;
		grid.fill = GridBagConstraints.HORIZONTAL;
		grid.weightx = 1.0;
		toolPanel.add(layoutToolbar, grid);

		settingsWest.setSouthPanel(toolPanel);

		new CMenuItem("Apply All Changes", KeyEvent.VK_P) {
			@Override
			public void actionPerformed(final ActionEvent e) {
				applyAllChanges();
			}
		}.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/update.png")));

	}

	/**
	 * Clears saveFailed, then runs the low-level save. A MapException or IOException sets
	 * saveFailed, finishes the progress and shows an error dialog; nothing is rethrown.
	 */
	private void saveProject(final ProgressManager fileReadWriter, final boolean template,
		final boolean removeWhenSaved) {
		try {
			saveFailed = false;
			fileReadWriter.setInfoText("Save project file " + projectFile.getName());
			save(template, removeWhenSaved);
		} catch (final MapException exc) {
			saveFailed = true;
			fileReadWriter.Finish();
			JOptionPane.showConfirmDialog(this, exc.getMessage(), "Save error", JOptionPane.DEFAULT_OPTION,
				JOptionPane.ERROR_MESSAGE);
			exc.printStackTrace();
		} catch (final IOException e) {
			saveFailed = true;
			fileReadWriter.Finish();
			ErrorHandler.logAndShowEvinceErrorDialogForException(e);
		}
	}

	/**
	 * Marks data sets throughout the tree, then the original data set of each direct Case child,
	 * which the recursive walk does not reach.
	 */
	private void setDataSetsCreated(final boolean create) {
		setDataSetsCreated(rootNode, create);

		// Also mark the original data sets of the cases
		for (int i = 0; i < rootNode.getTreeNodeCount(); i++) {
			final DataTreeInterface dti = rootNode.getTreeNodeAt(i);
			if (dti instanceof Case && ((Case) dti).getOriginalDataSet() != null)
				((Case) dti).getOriginalDataSet().setCreated(this, create);
		}
	}

	/**
	 * Descends into every node that is not a DataSet. A DataSet is marked only when its parent is
	 * a DataContainer, and its own children are never visited.
	 */
	private void setDataSetsCreated(final DataTreeInterface node, final boolean create) {
		for (int i = 0; i < node.getTreeNodeCount(); i++) {
			final DataTreeInterface current = node.getTreeNodeAt(i);
			// Determine if data set shall contain data or not
			if (current instanceof DataSet) {
				if (current.getTreeParent() instanceof DataContainer)
					((DataSet) current).setCreated(this, create);
			} else
				setDataSetsCreated(current, create);
		}
	}

	/**
	 * Stores a 400-pixel capture, halved to a 200x200 PNG, as raw bytes. Nothing is written when
	 * the capture returned null, and write errors are logged, not rethrown, so the save continues.
	 */
	private void takeScreenShot(final RandomOutputStream ros) {
		// Take screen shot
		try {
			final BufferedImage temp = takeScreenShot(400);
			if (temp != null) {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(temp, "png", baos);
				ros.write(baos.toByteArray());
				baos.close();
			}
		} catch (final IOException e) {
			ErrorHandler.logAndReportException(e);
		}
	}
}
