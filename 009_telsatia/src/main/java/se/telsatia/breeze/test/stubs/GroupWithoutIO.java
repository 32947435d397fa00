/*
 * Group for tests that always claims to exist, does nothing on save and answers true to noIO; its
 * folder is whatever setFolder last stored.
 */
package se.telsatia.breeze.test.stubs;

import java.io.File;

import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.Workflow;

public class GroupWithoutIO extends Group {

  /**
   * Null until setFolder is called, and getFolder returns it as is, so callers get null by
   * default.
   */
  private File folder;

  /**
   * Uses the fixed uid "uid" and a new WorkflowWithoutIO.
   */
  public GroupWithoutIO() {
    super("uid", new WorkflowWithoutIO());
  }

  public GroupWithoutIO(Workflow workflow) {
    super("uid", workflow);
  }

  public GroupWithoutIO(String uid, Workflow workflow) {
    super(uid, workflow);
  }

  public void setFolder(File folder) {
    this.folder = folder;
  }

  @Override
  public File getFolder() {
    return folder;
  }

  @Override
  public boolean exists() {
    return true;
  }

  @Override
  public void save() {
  }

  @Override
  public boolean noIO() {
    return true;
  }

}
