/*
 * Tests Analyse's folder, XML, naming and rename behaviour inside a JUnit temporary folder, using
 * the inner subclass AnalyseInTempFolder, whose getParentFolder returns the temp root so every
 * analyse it creates or loads lives there. Before each test, setup builds a fresh analyse by name
 * and writes a fixed model XML into the folder "existinguid"; the tests that load an analyse from
 * a folder read that file. The remaining tests check that saved folders and names are trimmed,
 * that duplicate names and blocked renames throw without changing anything, that the uid
 * round-trips through the XML, and that the version string stays stable. Two rename tests run only
 * on Windows.
 */
package se.telsatia.breeze.entry.analyse;

import com.mycila.xmltool.XMLDoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.InvalidPathException;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.test.SlowTestCategory;
import se.telsatia.breeze.util.FileWithStringContent;

/**
 * Tagging the class with the slow category lets category-filtered runs include or exclude it as a
 * group.
 */
@Category(SlowTestCategory.class)
public class AnalyseTest {
    /**
     * JUnit creates a new temporary folder before each test and deletes it afterwards, so analyses
     * saved by one test are never visible to another.
     */
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private File rootFolder;
    private Analyse analyse;

    /**
     * Holds the folder "existinguid" that setup fills with model.xml; the tests that load an
     * analyse pass this folder to the File constructor.
     */
    private File existingXmlFileFolder;

    /**
     * Fixture for the load tests: the id attribute of the root model element is the uid that
     * shouldSetUidFromXmlFile expects, and each line ends in an explicit carriage return before
     * the text block's newline.
     */
    private static final String xmlString =
            """
                    <?xml version="1.0" encoding="UTF-8"?>\r
                    <model xmlns="Telsatia.XML.ModelXml" createdby="Administrator " createddate="20161017095206" id="spectral_sample_uid">\r
                      <description/>\r
                      <settings>\r
                        <ppclass>se.telsatia.breeze.frontend.wizard.model.SampleModelWizard</ppclass>\r
                        <type>Sample</type>\r
                        <modelling>\r
                          <sample>\r
                            <reduce>2</reduce>\r
                            <number_of_samples>9</number_of_samples>\r
                            <snv>true</snv>\r
                            <excludeWavelengthsBeginningPercent>4</excludeWavelengthsBeginningPercent>\r
                            <excludeWavelengthsEndPercent>4</excludeWavelengthsEndPercent>\r
                          </sample>\r
                        </modelling>\r
                      </settings>\r
                      <comments/>\r
                      <identifiers/>\r
                      <variables>\r
                        <qualitative id="" name="SampleCategory">\r
                          <editable>true</editable>\r
                          <class name="-">\r
                            <color>red</color>\r
                          </class>\r
                          <class name="Sample">\r
                            <color>#3ad23a</color>\r
                          </class>\r
                        </qualitative>\r
                      </variables>\r
                      <setup>\r
                        <variables/>\r
                        <samples>\r
                          <sample uid="A000002">0</sample>\r
                          <sample uid="A000003">0</sample>\r
                          <sample uid="A000004">0</sample>\r
                          <sample uid="A000005">0</sample>\r
                          <sample uid="A000006">0</sample>\r
                          <sample uid="A000007">0</sample>\r
                          <sample uid="A000008">0</sample>\r
                        </samples>\r
                        <tests/>\r
                        <wavelengths>\r
                          <wavelength uid="index">0,1,2,3,4,5,6,7,8,9</wavelength>\r
                        </wavelengths>\r
                        <properties>\r
                          <property key="snv" value="true"/>\r
                          <property key="calibrated" value="true"/>\r
                        </properties>\r
                      </setup>\r
                      <recordgroups>\r
                        <recordgroup recordid="spectral" recordname="spectral" studyid="spectral" studyname="spectral"/>\r
                      </recordgroups>\r
                    </model>\r
                    """;

    @Before
    public void setup() throws IOException {
        // rootFolder is assigned before any AnalyseInTempFolder is built, because the subclass's
        // getParentFolder returns this field.
        rootFolder = tempFolder.getRoot();
        analyse = new AnalyseInTempFolder("Measurement THEONEANDONLY");
        existingXmlFileFolder = tempFolder.newFolder("existinguid");
        // Writes the fixture as existinguid/model.xml, giving the File-based constructors an
        // existing analyse to read.
        new FileWithStringContent(xmlString).writtenTo(new File(existingXmlFileFolder, "model.xml"));
    }

    @Test
    public void shouldCreateNewAnalyseTrimmingSpacesFromName() {
        // The leading and trailing spaces must be gone both from the saved folder name and from
        // getName.
        AnalyseInTempFolder folder = new AnalyseInTempFolder(" new name ");

        folder.save();

        MatcherAssert.assertThat("folder is created without spaces", new File(rootFolder, "new name").exists());
        MatcherAssert.assertThat("analyse is named without spaces", folder.getName(), CoreMatchers.is("new name"));
    }

    @Test
    public void shouldThrowOnCreatingAnalyseWithAlreadyTakenName() {
        new AnalyseInTempFolder("analyse1").save();
        // Any exception type passes; the test fails only if the second save of the same name
        // returns normally.
        try {
            new AnalyseInTempFolder("analyse1").save();
            Assert.fail("should throw on creating another analyse with the same name");
        }
        catch (Exception exception) {
            //Do nothing
        }
    }

    @Test
    public void shouldSaveXmlInCorrectDirectoryWithCorrectFilename() {
        analyse.save();

        // A non-null result shows that getXml points at a file that now exists and parses as XML
        // after save.
        MatcherAssert.assertThat("analyse xml file parsed", XMLDoc.from(analyse.getXml(), true), CoreMatchers.notNullValue());
    }

    @Test
    public void shouldSaveUidInXmlFile() {
        analyse.save();
        // The id attribute of the root model element must equal the analyse's own uid after
        // saving.
        MatcherAssert.assertThat(XMLDoc.from(analyse.getXml(), true).getAttribute("id", "/model"), CoreMatchers.equalTo(analyse.getUid()));
    }

    @Test
    public void shouldLoadFromXmlFile() {
        MatcherAssert.assertThat("analyse was parsed somewhat", new AnalyseInTempFolder(existingXmlFileFolder), CoreMatchers.notNullValue());
    }

    @Test
    public void shouldSetUidFromXmlFile() {
        // Expects the id attribute from the fixture XML, not a newly generated uid.
        MatcherAssert.assertThat("analyse uid was read from xml", new AnalyseInTempFolder(existingXmlFileFolder).getUid(), CoreMatchers.equalTo("spectral_sample_uid"));
    }

    @Test
    public void shouldSetNameFromFolder() {
        Analyse analyse = new AnalyseInTempFolder(existingXmlFileFolder);
        // For the fixture this name is "existinguid", the folder setup created.
        MatcherAssert.assertThat("analyse name is folder name", analyse.getName(), CoreMatchers.equalTo(analyse.getFolder().getName()));
    }

    @Test
    public void shouldFindMapFile() throws IOException {
        Analyse analyse = new AnalyseInTempFolder(existingXmlFileFolder);
        // Creates an empty model.map beside model.xml; getProjectFile is expected to resolve to
        // that file.
        new File(analyse.getFolder(), "model.map").createNewFile();
        MatcherAssert.assertThat("analyse finds map file", analyse.getProjectFile().exists());
    }

    @Test
    public void shouldRenameFolderAndChangeName() throws IOException {
        AnalyseInTempFolder folder = new AnalyseInTempFolder("originalname");
        folder.save();

        MatcherAssert.assertThat("folder exists", new File(rootFolder, "originalname").exists());
        MatcherAssert.assertThat("xml file exists", new File(rootFolder, "originalname/model.xml").exists());

        // The rename must move the whole folder: afterwards the XML is found under the new folder
        // and still keeps the file name model.xml.
        folder.rename("newname");

        MatcherAssert.assertThat("folder is renamed", new File(rootFolder, "newname").exists());
        MatcherAssert.assertThat("analyse is renamed", folder.getName(), CoreMatchers.is("newname"));
        MatcherAssert.assertThat("xml is not renamed", new File(rootFolder, "newname/model.xml").exists());
    }

    @Test
    public void shouldRenameFolderAndChangeNameTrimmingSpaces() throws IOException {
        AnalyseInTempFolder folder = new AnalyseInTempFolder("originalname");
        folder.save();

        folder.rename(" new name ");

        MatcherAssert.assertThat("folder is renamed without spaces", new File(rootFolder, "new name").exists());
        MatcherAssert.assertThat("analyse is renamed without spaces", folder.getName(), CoreMatchers.is("new name"));
    }

    @Test
    public void shouldAbortRenameIfFolderAlreadyExists() {
        AnalyseInTempFolder folder = new AnalyseInTempFolder("originalname");
        folder.save();

        // The target folder is created beforehand, so the rename must throw and must leave both
        // folders as they were.
        new File(rootFolder, "newname").mkdirs();
        try {
            folder.rename("newname");
            Assert.fail("rename should fail");
        }
        catch (Exception exception) {
            assertNotRenamed(folder, "originalname", "newname");
            // An empty target folder shows that no files were moved into it before the rename
            // failed.
            MatcherAssert.assertThat("dummy folder is still empty", new File(rootFolder, "newname").listFiles().length, CoreMatchers.is(0));
        }
    }

    @Test
    public void shouldAbortRenameIfFolderRenameFailsWithIllegalCharacters() throws IOException {
        // The test runs only on Windows, where '<' and '>' are not allowed in file names; other
        // systems may accept them.
        Assume.assumeTrue(System.getProperty("os.name").startsWith("Windows"));

        AnalyseInTempFolder folder = new AnalyseInTempFolder("originalname");
        folder.save();
        try {
            folder.rename("<newname>");
            Assert.fail("rename should fail");
        }
        catch (InvalidPathException exception) {
            assertNotRenamed(folder, "originalname", "newname");
        }
    }

    @Test
    public void shouldAbortRenameIfFolderRenameFailsWithOpenStream() throws FileNotFoundException {
        Assume.assumeTrue(System.getProperty("os.name").startsWith("Windows"));

        AnalyseInTempFolder folder = new AnalyseInTempFolder("originalname");
        folder.save();

        // The stream is never closed, so model.xml stays open during the rename; Windows refuses
        // to move a folder that holds an open file, which is why this test also runs only there.
        new FileInputStream(folder.getXml());

        try {
            folder.rename("newname");
            Assert.fail("rename should fail");
        }
        catch (Exception exception) {
            assertNotRenamed(folder, "originalname", "newname");
        }
    }

    @Test
    public void shouldCreateVersion() {
        AnalyseInTempFolder folder = new AnalyseInTempFolder("originalname");

        // The version must be non-empty, must be the same on repeated calls, and must be the same
        // again when the analyse is rebuilt from its folder.
        String version = folder.getVersion();

        MatcherAssert.assertThat((version.length() > 0), CoreMatchers.is(true));
        MatcherAssert.assertThat(version, CoreMatchers.is(folder.getVersion()));
        MatcherAssert.assertThat(version, CoreMatchers.is(new AnalyseInTempFolder(folder.getFolder()).getVersion()));
    }

    /**
     * These are shared checks after a failed rename: the original folder, the original name and
     * the original model.xml must all still be in place.
     */
    private void assertNotRenamed(AnalyseInTempFolder folder, String originalName, String newName) {
        MatcherAssert.assertThat("folder is not renamed", new File(rootFolder, originalName).exists());
        MatcherAssert.assertThat("analyse is not renamed", folder.getName(), CoreMatchers.is(originalName));
        MatcherAssert.assertThat("xml is not renamed", new File(rootFolder, originalName + "/model.xml").exists());
    }

    /**
     * This is an inner, non-static class so that getParentFolder can read the enclosing test's
     * rootFolder.
     */
    public class AnalyseInTempFolder extends Analyse {

        public AnalyseInTempFolder(final String name) {
            super(name);
        }

        public AnalyseInTempFolder(final File folder) {
            super(folder);
        }

        @Override
        protected File getParentFolder() {
            return rootFolder;
        }
    }
}
