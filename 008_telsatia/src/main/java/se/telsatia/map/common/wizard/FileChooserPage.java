/*
 * Lets the user choose an import source in one of three tabs: the file chooser, an optional merge
 * panel, or a database panel. canNext asks whichever tab is selected, and tab switches or file
 * selection changes refresh the wizard buttons without moving focus. On Next, the work for the
 * selected tab runs inside a progress manager and stores the resulting import info, which
 * getImportInfo exposes to later pages. Finish then reads the outcome: success advances the wizard
 * through the callback, a MergeException offers to move the selection into the merge tab, and any
 * other exception is shown and reported.
 */
package se.telsatia.map.common.wizard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.swing.filechooser.ExtensionFilter;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.ImportHelper;
import se.telsatia.map.dataimport.ImportWizard;
import se.telsatia.map.dataimport.database.DatabaseImportInfo;
import se.telsatia.map.dataimport.database.DatabaseSelectionPanel;
import se.telsatia.map.dataimport.multi.MultiImageImportPanel;
import se.telsatia.map.dataimport.multi.MultiImportInfo;
import se.telsatia.map.dataimport.raw.RawImportInfo;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * Selects what to import: separate file, database or multiplefiles
 * 
 */
public class FileChooserPage extends WizardPageClass {

	// Selection modes for the Select menu
	private static final byte EVEN = 1;

	private static final byte RANDOM = 2;

	// File chooser
	private jopensaveDialog chooser;

	// Panel for selecting multiple files
	private MultiImageImportPanel multi;

	// Panel for selecting from a database
	private DatabaseSelectionPanel dbChooser;

	private AbstractImportInfo importInfo = null;

	private final JTabbedPane tabs = new JTabbedPane();

	public FileChooserPage(AbstractWizard processWizard, boolean filter) {
		super(new BorderLayout(), processWizard);
		setName("FileChooserPage");
		// Allocate the panel
		dbChooser = new DatabaseSelectionPanel(processWizard);
		multi = new MultiImageImportPanel(processWizard);
		// Create the file chooser
		chooser = ImportHelper.createFileDialog("Select Datafile(s) to import into Case", processWizard);

		add(tabs, BorderLayout.CENTER);
		tabs.addTab("Import file(s)", chooser);
		if (filter) {
			tabs.addTab("Merge different files", multi);
		}
		tabs.addTab("Import from database", dbChooser);

		tabs.addChangeListener(e -> {
			if (wizard != null) {
				// Passing false updates only the enabled state of the buttons and skips their
				// focus requests, so focus stays on the tabs.
				wizard.updateButtons(false);
			}
		});
		// Hide the chooser's own control buttons
		chooser.setControlButtonsAreShown(false);
		// canNext depends on the chosen file, so every selection change re-evaluates the button
		// state.
		chooser.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, e -> wizard.updateButtons(false));
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

		// Show a preview
		chooser.setPreview(new FilePreview(), true);

		JPopupMenu menu = chooser.getPopupMenu();
		if (menu != null) {
			JMenu subMenu = new JMenu("Select");
			JMenuItem item = new JMenuItem("Evenly spread");
			item.addActionListener(e -> selectFilesFromMenu(EVEN));
			subMenu.add(item);
			item = new JMenuItem("Randomly");
			item.addActionListener(e -> selectFilesFromMenu(RANDOM));
			subMenu.add(item);
			menu.insert(subMenu, 0);

			item = new JMenuItem("Merge selected files");
			item.addActionListener(e -> addSelectionToMultiImport());
			menu.insert(item, 0);
			// After the two inserts at index 0, the order is "Merge selected files", then the
			// Select submenu. The separator at index 2 divides them from the chooser's own items.
			menu.insert(new JPopupMenu.Separator(), 2);
		}
		wizard.updateButtons(false);
	}

	@Override
	public boolean canFinish() {
		// The page never offers Finish, so the wizard has to go past it.
		return false;
	}

	@Override
	public boolean canNext() {
		// Allow next also on directories
		if (tabs.getSelectedComponent() == dbChooser) {
			return dbChooser.canNext();
		} else if (tabs.getSelectedComponent() == multi) {
			return multi.canNext();
		} else {
			// Directories count as a valid selection too, because the chooser accepts both files
			// and directories.
			return (chooser.getSelectedFile() != null);
		}
	}

	public AbstractImportInfo getImportInfo() {
		return importInfo;
	}

	@Override
	public boolean nextPressed(final AbstractWizard.WizardControlCallback cb) {
		// The selected tab is captured once here, so the branch taken in doWork does not depend on
		// any tab switch made while the work runs.
		final Component selectedTab = tabs.getSelectedComponent();

		ProgressManagerImpl pmi = new ProgressManagerImpl() {
			@Override
			public Object doWork() {
				try {
					if (selectedTab == dbChooser) {
						return nextPressedDatabase(this);
					} else if (selectedTab == multi) {
						return nextPressedMulti();
					} else {
						return nextPressedFile(this);
					}
				} catch (Exception e) {
					// Exceptions are returned as the result instead of being thrown, so Finish can
					// tell failure apart from success and show it.
					return e;
				}
			}

			@Override
			public void Finish() {
				super.Finish();
				Object object = getResult();
				if (object instanceof MergeException) {
					// The progress window is used as the dialog parent when there is one,
					// otherwise this page.
					int choice = JOptionPane.showConfirmDialog(getWindow() != null ? getWindow() : FileChooserPage.this, "Merge selected files?",
							"Merge files", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (choice == JOptionPane.YES_OPTION) {
						addSelectionToMultiImport();
					}
				} else if (object instanceof Exception) {
					Exception e = (Exception) object;
					JOptionPane.showConfirmDialog(getWindow() != null ? getWindow() : FileChooserPage.this, e.getMessage(), "Import error",
							JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
					ErrorHandler.logAndReportException(e);
				} else {
					// Only a result that is not an exception advances the wizard, through the
					// callback that checks for the last page.
					cb.advanceWizardStep();
				}
			}
		};
		pmi.setAbortable(true);
		pmi.invokeNow();
		// Returning false stops the wizard panel's nextAction from advancing on its own. Advancing
		// is left to Finish once the work has succeeded.
		return false;
	}

	public void setSelectedFile(File defaultPath) {
		// The chooser opens in the file's parent directory, with that one file selected.
		chooser.setCurrentDirectory(defaultPath.getParentFile());
		chooser.setSelectedFiles(new File[] { defaultPath });
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		chooser = null;
		importInfo = null;
		// The merge and database panels get their own clean-up before they are dropped. The
		// chooser and import info are only released.
		if (multi != null) {
			multi.cleanUp();
			multi = null;
		}
		if (dbChooser != null) {
			dbChooser.cleanUp();
			dbChooser = null;
		}
	}

	private void addSelectionToMultiImport() {
		File[] files = chooser.getSelectedFiles();
		if (files.length > 0) {
			setAndAddMultiFiles(files);
		}
	}

	public void setAndAddMultiFiles(File[] selectedFiles) {
		// The merge tab is added on demand when the page was built with filter false.
		if (tabs.indexOfComponent(multi) < 0) {
			// Index 1 puts the merge tab between the file and database tabs, the same place it
			// takes when the page is built with filter true.
			tabs.insertTab("Merge different files", null, multi, null, 1);
		}
		tabs.setSelectedComponent(multi);
		multi.addFilesFromChooser(wizard, selectedFiles);
	}

	/*
	 * Import from a database
	 */
	private boolean nextPressedDatabase(ProgressManager pm) throws Exception {
		Connection con = dbChooser.getDatabaseConnection();
		// A null connection becomes an exception, so Finish shows an error and the wizard stays on
		// this page.
		if (con == null) {
			// A missing connection is reported as an error, so the wizard does not advance.
			throw new Exception("No database connection available");
		}
		importInfo = new DatabaseImportInfo(con, dbChooser.getDatabaseConnectionString(), dbChooser.getDatabaseUser());
		((ImportWizard) wizard).setImportPanel(pm, importInfo, null);
		return true;
	}

	/*
	 * Single file selection
	 */
	private boolean nextPressedFile(ProgressManager pm) throws Exception {
		File[] theFiles = chooser.getSelectedFiles();
		ExtensionFilter filter = chooser.getMatchingFilter();
		// When no extension filter matches, the files are imported as raw data. Otherwise the
		// object attached to the filter supplies the import info and must be an
		// AbstractImportInfo.
		if (filter == null) {
			importInfo = new RawImportInfo();
		} else {
			importInfo = (AbstractImportInfo) filter.object;
		}
		// Remember the directory in both work directory slots
		IniManager.setWorkDir((byte) 1, chooser.getCurrentDirectory());
		IniManager.setWorkDir((byte) 0, chooser.getCurrentDirectory());

		((ImportWizard) wizard).setImportPanel(pm, importInfo, theFiles);
		return true;
	}

	/*
	 * Multiple images selected
	 */
	private boolean nextPressedMulti() throws Exception {
		// The merge panel builds the cell model first. The same model is then given both to the
		// import info and to the wizard.
		CellIdentifierModel model = multi.createMultiModel();
		importInfo = new MultiImportInfo(model);
		((ImportWizard) wizard).setMultiImportPanel(importInfo, model);
		return true;
	}

	private void selectFilesFromMenu(byte what) {
		String input = JOptionPane.showInputDialog(this, "Enter number of files to select");
		if (input != null) {
			try {
				int nbr = Integer.parseInt(input);
				File[] allFiles = chooser.getCurrentDirectory().listFiles();
				// A count larger than the directory's file count is clamped down to that count.
				nbr = Math.min(nbr, allFiles.length);
				List<File> selectedFiles = new ArrayList<File>(nbr);
				if (what == EVEN) {
					// Evenly spread picks every step-th file. For example, with 10 files and 4
					// requested the step is 2.5, and the indices are 0, 2, 5 and 7.
					double step = allFiles.length / (double) nbr;
					for (int i = 0; i < nbr; i++) {
						int index = (int) (i * step);
						if (index < allFiles.length) {
							selectedFiles.add(allFiles[index]);
						}
					}
				} else {
					List<File> allFilesList = new ArrayList<File>(allFiles.length);
					Collections.addAll(allFilesList, allFiles);
					Random random = new Random();
					for (int i = 0; i < nbr; i++) {
						int index = random.nextInt(allFilesList.size());
						// Each pick is removed from the working list, so no file is chosen twice
						// and the list shrinks for the next draw.
						selectedFiles.add(allFilesList.remove(index));
					}
				}
				File[] files = new File[selectedFiles.size()];
				for (int i = 0; i < selectedFiles.size(); i++) {
					files[i] = selectedFiles.get(i);
				}
				// The new selection replaces the current one and fires the selection change that
				// refreshes the buttons.
				chooser.setSelectedFiles(files);
			} catch (NumberFormatException e) {
				JOptionPane.showConfirmDialog(this, "Not a valid number", "Invalid input", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE);
			}
		}
	}
}
