/*
 * Holds every open project as a card in a CardLayout and tracks which one is current, showing its
 * card and reporting it to Main_GUI. Each project is added under a fresh numeric constraint
 * string. The components themselves form the project list, so indexes follow the order they were
 * added. The container also keeps the recent-files list read from IniManager, moving each opened
 * or saved file to the front and saving the ini. Closing or removing goes through each project's
 * closeProject, which may refuse and so stop the operation.
 */
package se.telsatia.map.main;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JPanel;

import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.datasetcontainer.DataTreeInterface;

public class ProjectsContainer extends JPanel {
	private final List<File> recentProject;
	private final CardLayout cardLayout = new CardLayout();
	/**
	 * Only ever incremented, so each project gets a card name no earlier project used: "0", "1",
	 * and so on.
	 */
	private int constrainsIndex = 0;
	private Project_GUI currentProject;
	private final int MAX_RECENT_FILES = 40;

	public ProjectsContainer() {
		super();
		recentProject = IniManager.getRecentProject();
		setLayout(cardLayout);
		setBackground(Color.GRAY);
	}

	public void addFileToRecent(File file) {
		if (file != null) {
			File recentFile;
			// Walks backwards so that removing an equal entry doesn't shift the indexes still to
			// visit. Example: adding b to [a, b, c] gives [b, a, c].
			for (int i = recentProject.size() - 1; i >= 0; i--) {
				recentFile = recentProject.get(i);
				if (file.equals(recentFile)) {
					recentProject.remove(i);
				}
			}
			recentProject.add(0, file);
			// Trims from the end, dropping the oldest entries beyond 40.
			while (recentProject.size() > MAX_RECENT_FILES) {
				recentProject.remove(recentProject.size() - 1);
			}
			IniManager.SaveIni();
		}
	}

	public void addProject(Project_GUI tmpprj, boolean isOpen) {
		// The constraint must be set before add, because CardLayout registers the card under it
		// and setCurrentProject later shows the card by that name.
		tmpprj.setConstrains(String.valueOf(constrainsIndex++));
		add(tmpprj, tmpprj.getConstraints());

		// A project added with isOpen true is not put in the recent list here.
		if (!isOpen) {
			addFileToRecent(tmpprj.getProjectFile());
		}

		if (UpdateHelper.Product.isRunningProductEvince()) {
			// A failure refreshing the recent-files menu is logged and doesn't stop the new
			// project from becoming current.
			try {
				Main_GUI.get().updateRecentFiles();
			} catch (Exception e) {
				Logg.error("Error updating recent files", e);
			}
		}
		setCurrentProject(tmpprj);
	}

	public boolean close() {
		return close(true);
	}

	public boolean close(boolean saveIni) {
		IniManager.SaveIni();
		Project_GUI tmpprj;
		// Closes projects from last to first. The first one that refuses becomes current and false
		// is returned, leaving the ones before it open. currentProject is cleared only when every
		// project has closed.
		for (int i = getNumberOfProject() - 1; i >= 0; i--) {
			tmpprj = getProjectAt(i);
			// The title is updated first, so it names the project being closed.
			Main_GUI.get().updateTitle(tmpprj);
			if (!tmpprj.closeProject(saveIni)) {
				setCurrentProject(tmpprj);
				return false;
			}
		}
		currentProject = null;
		return true;
	}

	public Project_GUI getCurrentProject() {
		return currentProject;
	}

	public int getNumberOfProject() {
		return getComponentCount();
	}

	public Project_GUI getProjectAt(int index) {
		// Every component this class adds is a Project_GUI.
		return (Project_GUI) getComponent(index);
	}

	public JMenu getProjectMenu(boolean enabled) {

		final JMenu menu = new JMenu("Switch to Project");
		CMenuItem item;
		Project_GUI tmpprj;
		for (int i = 0; i < getNumberOfProject(); i++) {
			tmpprj = getProjectAt(i);
			item = new CMenuItem(tmpprj);
			// The current project's entry is disabled, and every entry is disabled when enabled is
			// false.
			item.setEnabled(enabled && tmpprj != currentProject);
			item.addActionListener((ActionEvent event) -> {
				// Reads the project back from the item instead of using the loop variable, which
				// is reassigned on each pass.
				Project_GUI tmpprj2 = (Project_GUI) ((CMenuItem) event.getSource()).getObject();
				setCurrentProject(tmpprj2);
			});
			menu.add(item);
		}
		return menu;
	}

	public List getRecentVector() {
		return recentProject;
	}

	public String getUniqueProjectName() {
		int counter = 1;
		String projectName = "Untitled Case";
		// Tries "Untitled Case", then "Untitled Case 1", "Untitled Case 2" and so on. Names are
		// compared ignoring case, so an existing "untitled case" also counts as taken.
		while (projectNameExists(projectName)) {
			projectName = "Untitled Case " + (counter++);
		}
		return projectName;
	}

	public boolean isEmpty() {
		return getComponentCount() == 0;
	}

	public boolean projectNameExists(String projectName) {
		final int num = getNumberOfProject();
		for (int i = 0; i < num; i++) {
			if ((getProjectAt(i)).getGUI_Name().equalsIgnoreCase(projectName)) {
				return true;
			}
		}
		return false;
	}

	public void reloadAllDataTrees(DataTreeInterface dti) {
		for (int i = 0; i < getNumberOfProject(); i++) {
			getProjectAt(i).updateDataTree(dti);
		}
	}

	public void removeAllProjects() {
		for (int i = getNumberOfProject() - 1; i >= 0; i--) {
			// Stops at the first project that refuses to close, leaving it and every project
			// before it open.
			if (!removeProject(getProjectAt(i))) {
				break;
			}
		}
	}

	public boolean removeProject(Project_GUI remprj) {
		return removeProject(remprj, true);
	}

	public boolean removeProject(Project_GUI remprj, boolean isFromMenu) {
		if (remprj.closeProject(isFromMenu)) {
			removeProjectNoClose(remprj);
			return true;
		}
		return false;
	}

	public void removeProjectNoClose(Project_GUI remprj) {
		remove(remprj);

		// After removal the last remaining project becomes current, or null if the container is
		// empty; Main_GUI is told in both cases.
		if (getNumberOfProject() > 0) {
			Project_GUI tmpprj = getProjectAt(getNumberOfProject() - 1);
			setCurrentProject(tmpprj);

		} else {
			setCurrentProject(null);
		}
		System.gc();
	}

	public void saveProject(Project_GUI saveProject, boolean backup, boolean isFromMenu) {
		saveProject.save(null, backup, isFromMenu, false);
		// Saves made from the menu don't change the recent list, but the recent-files menu is
		// refreshed either way.
		if (!isFromMenu) {
			addFileToRecent(saveProject.getProjectFile());
		}
		Main_GUI.get().updateRecentFiles();
	}

	public void setCurrentProject(Project_GUI tmpPrj) {
		currentProject = tmpPrj;
		Main_GUI.get().selectCurrentProject(currentProject);

		// Main_GUI is notified even for null, but only a non-null project's card is shown and
		// redrawn.
		if (currentProject != null) {
			cardLayout.show(this, currentProject.getConstraints());
			currentProject.revalidate();
			currentProject.repaint();
		}
	}

	public void touchSwapFiles() {
		for (int i = 0; i < getNumberOfProject(); i++) {
			getProjectAt(i).touchSwapFile();
		}
	}

	public void updateNow() {
		for (int i = 0; i < getNumberOfProject(); i++) {
			getProjectAt(i).updateNow();
		}
	}
}
