/*
 * Unpacks a zip archive stored on the classpath into a workspace folder.
 */
package se.telsatia.breeze.backend;

import se.telsatia.breeze.util.ClasspathZipFile;

public class SampleData {
  private final String zipResourcePath;

  public SampleData(String zipResourcePath) {
    this.zipResourcePath = zipResourcePath;
  }

  /**
   * A new ClasspathZipFile is built for each call, so the archive is opened again on each unpack.
   */
  public void unpackTo(WorkspaceManager.Workspace workspace) {
    ClasspathZipFile classpathZipFile = new ClasspathZipFile(zipResourcePath);
    classpathZipFile.extractAll(workspace.getPath(), false);
  }
}
