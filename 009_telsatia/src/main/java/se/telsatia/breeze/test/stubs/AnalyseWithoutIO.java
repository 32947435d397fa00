/*
 * Analyse subclass for tests whose exists() always answers true and whose parent folder comes from
 * FileHelper.newNonExistingFile instead of the superclass lookup.
 */
package se.telsatia.breeze.test.stubs;

import java.io.File;

import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.entry.analyse.Analyse;

public class AnalyseWithoutIO extends Analyse {

  public AnalyseWithoutIO() {
    this("AnalyseWithoutIO");
  }

  public AnalyseWithoutIO(String name) {
    super(name);
  }

  @Override
  protected File getParentFolder() {
    return FileHelper.newNonExistingFile();
  }

  @Override
  public boolean exists() {
    return true;
  }

}
