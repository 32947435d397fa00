/*
 * Carries import settings through ImportInterface: the files, a merge type byte and whether file
 * names are included, plus a multi flag reachable only through isMulti, which is not marked as an
 * override.
 */
package se.telsatia.map.main.script;

import java.io.File;

import se.telsatia.map.dataimport.ImportInterface;

public class ImportClass implements ImportInterface {

  private final File[] files;
  private final byte mergeType;
  private final boolean include;
  private final boolean ismulti;

  public ImportClass(File[] files, byte mergeType, boolean include, boolean ismulti) {
    this.files = files;
    this.mergeType = mergeType;
    this.include = include;
    this.ismulti = ismulti;
  }

  @Override
  public File[] getFiles() {
    return files;
  }

  @Override
  public byte getMergeType() {
    return mergeType;
  }

  @Override
  public boolean includeFileNames() {
    return include;
  }

  public boolean isMulti() {
    return ismulti;
  }
}
