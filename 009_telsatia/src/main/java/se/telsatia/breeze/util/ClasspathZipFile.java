/*
 * Extracts every entry of a zip archive stored as a classpath resource into a folder, streaming
 * each file entry straight from the ZipInputStream.
 */
package se.telsatia.breeze.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;

public class ClasspathZipFile {

  private final String zipResourcePath;

  public ClasspathZipFile(String zipResourcePath) {
    this.zipResourcePath = zipResourcePath;
  }

  public void extractAll(Path folder, boolean overwrite) {
    try (ZipInputStream zis = new ZipInputStream(new ClasspathResource(zipResourcePath).inputStream())) {
      ZipEntry zipEntry = zis.getNextEntry();
      while (zipEntry != null) {
        File newFile = new File(folder.toFile(), zipEntry.getName());
        // Without overwrite, any entry whose target already exists is skipped, whether it is a
        // file or a directory.
        if (overwrite || !newFile.exists()) {
          if (zipEntry.isDirectory()) {
            newFile.mkdirs();
          } else {
            // Parent folders are created first because an archive can list a file before, or
            // without, an entry for its directory.
            newFile.getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(newFile);
            // Copies only up to the end of the current entry, because ZipInputStream exposes one
            // entry at a time.
            IOUtils.copy(zis, out);
            out.close();
          }
        }
        zipEntry = zis.getNextEntry();
      }
    } catch (IOException e1) {
      // Any IOException, including one from a copy, is rethrown unchecked.
      throw new RuntimeException(e1);
    }
  }
}
