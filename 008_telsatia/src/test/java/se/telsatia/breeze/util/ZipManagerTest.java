/*
 * Builds a zip of empty entries under Record and checks that listing Record's subdirectories
 * yields the two project folder names, in order, and nothing else.
 */
package se.telsatia.breeze.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void getSubdirectoriesInFolderSkipsPlainFiles() throws Exception {
        File zip = tmp.newFile("project.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // ProjectA is named only through its files' paths, while ProjectB has its own
            // directory entry, so both forms must count. The plain readme.txt must be left out.
            for (String name : new String[] {"Record/readme.txt", "Record/ProjectA/a.xml", "Record/ProjectA/b.xml", "Record/ProjectB/"}) {
                out.putNextEntry(new ZipEntry(name));
                out.closeEntry();
            }
        }
        assertEquals(List.of("ProjectA", "ProjectB"), ZipManager.getSubdirectoriesInFolder(zip, "Record"));
    }
}
