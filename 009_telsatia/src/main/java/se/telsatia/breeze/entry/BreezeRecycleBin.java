/*
 * Moves an entry's folder either into the workspace recycle area or deletes it outright, and
 * manages that recycle area: whether it holds anything, its size against a 500 MB warning limit,
 * and emptying it after the user confirms. Recycled folders go under a subfolder named for the
 * current day in yyyyMMdd form, followed by the entry's relative path from EntryType.getPath.
 * Every method reads the recycle location from the current workspace of the WorkspaceManager
 * singleton, so results follow whichever workspace is active.
 */
package se.telsatia.breeze.entry;

import java.io.File;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.main.AbstractMainPanel;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.update.UpdateHelper;

public class BreezeRecycleBin {

	@SuppressWarnings("resource")
	public static boolean delete(Entry entry, Entry.EntryType type, boolean moveToRecycle) {
		try {		
			if (moveToRecycle) {
				return moveToRecycle(entry, type);
			} else {
				FileUtils.deleteDirectory(entry.getFolder());											
			}
			return true;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}	
	}
	
	private static boolean moveToRecycle(Entry entry, Entry.EntryType type) {    		
		// mkdirs creates the recycle root again after clear() has deleted it; the dated subfolder
		// is created later by moveToFolder.
		File recycleFolder = WorkspaceManager.getInstance().getWorkspace().getRecyclePath();		
		recycleFolder.mkdirs();
		File recycleDateDir = new File(recycleFolder, new SimpleDateFormat("yyyyMMdd").format(new Date()));
		return moveToFolder(entry.getFolder(), new File(recycleDateDir, type.getPath(entry)));			
    }  
	
	private static boolean moveToFolder(File fromFolder, File toFolder) {				
		try {
			// Recycling the same entry twice on one day gives the same target path, so the older
			// copy is deleted and the latest one wins.
			if (toFolder.exists()) {
				FileUtils.deleteDirectory(toFolder);
			}
			toFolder.mkdirs();								
			// The target was just created empty, and REPLACE_EXISTING lets the move replace that
			// empty directory with the source folder.
			Files.move(Paths.get(fromFolder.getPath()), Paths.get(toFolder.getPath()), 
					StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (NoSuchFileException e) {
			// A missing source means nothing is left to move, so it counts as success.
			return true;
		} catch (AccessDeniedException e) {
			throw new ErrorHandler.WarningMessageException("Cannot move directory, it is being used by another process");
		} catch (IOException e) {											 
			Logg.trace("Failed to move", e);
		}
		return false;
	}	

	public static boolean hasRecycled() {
		WorkspaceManager.Workspace workspace = WorkspaceManager.getInstance().getWorkspace();
		if (workspace == null) {
			return false;
		}
		File recycleFolder = workspace.getRecyclePath();
		// Any child counts, even an empty dated folder, so this can be true while the size is
		// zero.
		return recycleFolder.exists() ? recycleFolder.listFiles().length > 0 : false;
	}

	/**
	 * 500 * 1024 * 1024 = 524,288,000, which fits in an int, so computing it in int arithmetic
	 * does not overflow before it is widened.
	 */
	private static final long recyleBinWarningSize = 500 * 1024 * 1024; //500MB

	public static long recycleFolderSize() {
		WorkspaceManager.Workspace workspace = WorkspaceManager.getInstance().getWorkspace();
		if (workspace != null) {
			File recycleFolder = workspace.getRecyclePath();
			return recycleFolder.exists() ? folderSize(recycleFolder) : 0;
		} else {
			return 0;
		}
	}

	/**
	 * Sums the lengths of all files below the directory, recursing into subfolders; directories
	 * themselves add nothing.
	 */
	public static long folderSize(File directory) {
		long length = 0;
		for (File file : directory.listFiles()) {
			if (file.isFile())
				length += file.length();
			else
				length += folderSize(file);
		}
		return length;
	}

	/**
	 * The dialog shows the current size, and the listener it is given runs the deletion in a
	 * progress dialog, then refreshes the selected entry so the view no longer shows removed data.
	 */
	public static void clear(AbstractMainPanel mainPanel) {
		BreezeOptionDialog.showDialog(mainPanel.getFrame(),
				BreezeType.Project.getColor(),
				AbstractBreezeDialog.MessageType.CONFIRM_OPTION,
				"Empty Recycle Bin",
				"The recycle bin contains " + UpdateHelper.formatSize(recycleFolderSize()) + ", from deleted measurements"
						+ "\n\nLocation: [Workspace]\\Data\\Recycled"
						+ "\n\nPress OK to empty the Recycle Bin?"
						+ "\nNote. Deleted data can then no longer be restored",
				null,
				event -> BreezeProgressDialog.startProgress(mainPanel.getFrame(), new ProgressAction() {
					@Override
                    public void runAction() throws Exception {
                        setInfoText("Removing data from Recycle Bin");
                        BreezeRecycleBin.clear();
                        mainPanel.showSelectedEntry(false);
                    }
                }, "Progress"));
	}

	/**
	 * Deletes the whole recycle root, not just its contents; moveToRecycle recreates it on the
	 * next recycle.
	 */
	private static void clear() {
		File recycleFolder = WorkspaceManager.getInstance().getWorkspace().getRecyclePath();		
		if (recycleFolder.exists()) {
			try {
				FileUtils.deleteDirectory(recycleFolder);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}
	}

	public static boolean shouldBeEmptied() {
		// True only when the size is strictly above the limit; a missing folder or workspace
		// counts as size 0.
		return recycleFolderSize() > recyleBinWarningSize;
	}
	
}
