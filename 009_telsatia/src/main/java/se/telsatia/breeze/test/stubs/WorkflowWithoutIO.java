/*
 * Workflow for tests that does nothing on save or when setting default properties, always claims
 * to exist and answers true to noIO.
 */
package se.telsatia.breeze.test.stubs;

import java.io.File;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.workflow.Workflow;

public class WorkflowWithoutIO extends Workflow {

  public WorkflowWithoutIO() {
    super("WorkflowWithoutIO", FileHelper.newNonExistingFile());
  }

  /**
   * Returns an anonymous subclass whose getFolder gives the passed folder in place of the file set
   * in the constructor.
   */
  public static Workflow inFolder(File folder) {
    return new WorkflowWithoutIO() {
      @Override
      public File getFolder() {
        return folder;
      }
    };
  }

  @Override
  public void save() {
  }

  @Override
  protected void setDefaultProperties() {
  }

  @Override
  public boolean exists() {
    return true;
  }

  @Override
  public boolean noIO() {
    return true;
  }

}
