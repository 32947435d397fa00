/*
 * Copies a workspace laid out in Record, Model and Play folders into the Project layout, where
 * each record becomes a project folder with Data, Model and Play subfolders. Records are processed
 * first because their workflow ids fill the map that Model and Play folders are matched against by
 * study id. Any unmatched folder aborts with an IOException, and folders copied before it stay in
 * place. Progress moves through one group per source folder, and the copy filter advances steps by
 * each file's size in kilobytes.
 */
package se.telsatia.breeze.backend;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.common.PerformanceTime;
import se.telsatia.map.common.error.Logg;

/**
 * Add all data from old folders (Record, Model, Play) to new Workspace structure (Project).
 */
public class Migrator {
  /**
   * Add all data from old folders (Record, Model, Play) to new Workspace structure (Project).
   * <p>
   * Any data will be copied (not moved) to the new structure, leaving the old data untouched.
   */
  public static void migrateWorkspaceDirectoryStructure(File workspace, BreezeProgressManager progressManager) throws IOException {
    // Three groups, one per source folder. getFolders advances a group each time it lists one.
    int recordProgress = progressManager.setGroupMaximumAndReset(3);
    if(!workspace.exists()) throw new FileNotFoundException("No such directory: " + workspace.getAbsolutePath());
    // Returns quietly when there is no Record folder, so a workspace that is already migrated is
    // left alone.
    if(!shouldMigrateWorkspace(workspace)) return;
    Logg.info("Migrating workspace directory structure");
    File projectFolder = new File(workspace, "Project");
    // The filter accepts every file and is used only to report progress, e.g. a 5120-byte file
    // adds 5 steps.
    FileFilter callbackSizeFileFilter = pathname -> {
      progressManager.incStep((int) (pathname.length() / 1024));
      return true;
    };
    // Maps each record's workflow id to its project folder. Model and Play folders look up their
    // study id here.
    Map<String, File> idToFolder = new HashMap<>();
    for (var record : getFolders(progressManager, recordProgress, new File(workspace, "Record"))) {
      progressManager.setMaximumAndReset((int) record.length());
      Node workflow = XmlParserHelper.parseXMLRoot(new File(record, "workflow.xml"), "workflow");
      File folder = new File(projectFolder, record.getName());
      // The id attribute of the workflow root decides which project a later Model or Play folder
      // joins. Duplicate ids keep the last record's folder.
      idToFolder.put(workflow.getAttributes().getNamedItem("id").getNodeValue(), folder);
      FileUtils.copyDirectory(record, new File(folder, "Data"), callbackSizeFileFilter);
    }
    for (var record : getFolders(progressManager, recordProgress, new File(workspace, "Model"))) {
      progressManager.setMaximumAndReset((int) record.length());
      Analyse analyse = new Analyse(record);
      // The model's study id must match a record id, or the whole migration stops.
      if(!idToFolder.containsKey(analyse.getStudyId())) throw new IOException("No project found for Model: " + record.getName());
      File folder = new File(idToFolder.get(analyse.getStudyId()), "Model");
      FileUtils.copyDirectory(record, new File(folder, record.getName()), callbackSizeFileFilter);
    }
    for (var record : getFolders(progressManager, recordProgress, new File(workspace, "Play"))) {
      progressManager.setMaximumAndReset((int) record.length());
      Node workflow = XmlParserHelper.parseXMLRoot(new File(record, "workflow.xml"), "workflow");
      NodeList childNodes = workflow.getChildNodes();
      String studyid = "";
      // Only the first settings element is searched, and within it the first studyid element. Its
      // text becomes the study id.
      for(int i = 0; i < childNodes.getLength(); i++) {
        Node item = childNodes.item(i);
        if(item.getNodeName().equalsIgnoreCase("settings")) {
          NodeList settingsChildNodes = item.getChildNodes();
          for(int j = 0; j < settingsChildNodes.getLength(); j++) {
            Node settings = settingsChildNodes.item(j);
            if(settings.getNodeName().equalsIgnoreCase("studyid")) {
              studyid = settings.getFirstChild().getNodeValue();
              break;
            }
          }
          break;
        }
      }
      // A missing studyid leaves the empty default, which fails here like an unknown id.
      if(StringUtils.isEmpty(studyid) || !idToFolder.containsKey(studyid)) throw new IOException("No project found for Workflow: " + record.getName());
      File folder = new File(idToFolder.get(studyid), "Play");
      FileUtils.copyDirectory(record, new File(folder, record.getName()), callbackSizeFileFilter);
    }
    progressManager.incStepGroup(recordProgress);
  }

  /**
   * Lists only the immediate subdirectories of file. Files.list throws an IOException when file
   * does not exist, so all three of Record, Model and Play must be present.
   */
  private static List<File> getFolders(BreezeProgressManager progressManager, int recordProgress, File file) throws IOException {
    // try-with-resources closes the directory stream once the list is built.
    try(var walk = Files.list(file.toPath())) {
      var list = walk.filter(Files::isDirectory).map(Path::toFile).collect(Collectors.toList());
      progressManager.incStepGroup(recordProgress);
      progressManager.setMaximumAndReset(list.size());
      return list;
    }
  }

  /**
   * Returns false when there is no manager or no current workspace. Otherwise it checks for a
   * Record folder in the workspace folder.
   */
  public static boolean shouldMigrateWorkspace(WorkspaceManager workspaceManager) {
    if(workspaceManager != null && workspaceManager.getWorkspace() != null) {
      File record = new File(workspaceManager.getWorkspace().getFolder(), "Record");
      return record.exists();
    } else {
      return false;
    }
  }

  public static boolean shouldMigrateWorkspace(File workspace) {
    File record = new File(workspace, "Record");
    return record.exists();
  }

  /**
   * Runs a migration on a fixed local folder with a progress manager that reports nowhere, timed
   * by PerformanceTime.
   */
  public static void main(String[] args) throws IOException {
    PerformanceTime.globalStart();
    migrateWorkspaceDirectoryStructure(new File("C:\\Users\\sampleuser\\BreezeTest"), BreezeProgressManager.createEmpty());
    PerformanceTime.globalEnd();
  }
}
