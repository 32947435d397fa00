/*
 * Tests Group persistence and measurement naming against a temporary workflow folder. setup
 * creates one group only in memory and loads another from a written fixture, and the tests check
 * the saved file, the uid, the name, renaming and the next measurement name. The naming tests
 * build groups from names alone through an in-memory subclass.
 */
package se.telsatia.breeze.entry.group;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import com.mycila.xmltool.XMLDoc;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.common.util.test.asserts.AssertXml;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.test.MockBreezeTestProperties;
import se.telsatia.breeze.test.SlowTestCategory;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.breeze.util.FileWithStringContent;

/**
 * Marked slow because setup and several tests write real files under a temporary folder.
 */
@Category(SlowTestCategory.class)
public class GroupTest extends MockBreezeTestProperties {

    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();
    private Group groupForSave;
    private Group groupForLoad;
	/**
	 * The fixture's id attribute is the uid expected by shouldSetUidFromXmlFile; its images
	 * element falls to the default branch of the Group parser.
	 */
	private static final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + 
			"<group xmlns=\"Telsatia.XML.GroupXml\" createdby=\"Administrator \" createddate=\"20170210113803\" id=\"43jkk34j\">\r\n" + 
			"  <descriptors>\r\n" + 
			"    <values>\r\n" + 
			"      <value id=\"0\">7.0</value>\r\n" + 
			"      <value id=\"1\">7.0</value>\r\n" + 
			"      <value id=\"2\">7.0</value>\r\n" + 
			"      <value id=\"3\">7.0</value>\r\n" + 
			"    </values>\r\n" + 
			"  </descriptors>\r\n" + 
			"  <settings>\r\n" + 
			"    <preview>\r\n" + 
			"      <excludebackground>false</excludebackground>\r\n" + 
			"    </preview>\r\n" + 
			"  </settings>\r\n" + 
			"  <images/>\r\n" + 
			"  <comments/>\r\n" + 
			"</group>\r\n" + 
			"";

    @Before
    public void setup() throws IOException {
        final Workflow workflow = new Workflow("workflowuid", tempFolder.getRoot());
        // The name contains spaces, so it also becomes a folder name with spaces once saved.
        groupForSave = new Group("Group hello hello", workflow);
        workflow.addChild(groupForSave);

        final File folder = new File(workflow.getFolder(), "existinggroup");
        final File existingXml = new File(folder, "group.xml");

        // Only group.xml is written, with no measurement folders, so the loaded group has no
        // children.
        new FileWithStringContent(xmlString).writtenTo(existingXml);

        // The constructor receives the folder, not the XML file, which is why the name test
        // expects "existinggroup".
        groupForLoad = new Group(existingXml.getParentFile(), workflow);
        workflow.addChild(groupForLoad);        
    }

    @Test
    public void shouldSaveXmlInCorrectDirectoryWithCorrectFilename() {
        groupForSave.save();
        assertThat("group xml file exists", groupForSave.getXml().exists());
        AssertXml.assertValidXmlFile(groupForSave.getXml());
    }

    @Test
    public void shouldSaveUidInXmlFile() {
        groupForSave.save();

        // Reads the id attribute of the root group element from the saved file and compares it
        // with the in-memory uid.
        final String uidInFile = XMLDoc.from(groupForSave.getXml(), true).getAttribute("id", "/group");

        assertThat(uidInFile, is(equalTo(groupForSave.getUid())));
    }

    @Test
    public void shouldSetUidFromXmlFile() throws Exception {
        assertThat("group uid was read from xml", groupForLoad.getUid(), equalTo("43jkk34j"));
    }

    @Test
    public void shouldSetNameFromFolder() throws Exception {
        assertThat("group name is folder name", groupForLoad.getName(), equalTo("existinggroup"));
    }

    @Test
    public void shouldRenameFolderAndChangeNameTrimmingSpaces() throws IOException{
        groupForSave.save();
        // The padded name checks that both the folder and the stored name end up trimmed.
        groupForSave.rename(" " + "new name" + " ");

        assertThat("folder is renamed without spaces", new File(groupForSave.getParent().getFolder(), "new name").exists());

        assertThat("analyse is renamed without spaces", groupForSave.getName(), is("new name"));
    }

    /**
     * An inner subclass whose children are added through addChild, so the naming tests need no
     * measurement folders.
     */
    public class GroupWithMeasurementNames extends GroupWithoutIO {
        public GroupWithMeasurementNames(final String... names) {
            for (String name : names) {
                addChild(new MeasurementWithoutIO(name, this));
            }
        }
    }

    /**
     * These expectations assume an empty name template; a non-empty template would be returned
     * unchanged by nextMeasurementName.
     */
    @Test
    public void nextMeasurementNameShouldIncreaseBy1From1() {
        assertThat(new GroupWithMeasurementNames("M0001").nextMeasurementName(), is("M0002"));
    }

    @Test
    public void nextMeasurementNameShouldIncreaseBy1() {
        assertThat(new GroupWithMeasurementNames("M0001", "M0002").nextMeasurementName(), is("M0003"));
    }

    @Test
    public void nextMeasurementNameShouldNotCollide() {
        assertThat(new GroupWithMeasurementNames("M0001", "M0003").nextMeasurementName(), is("M0004"));
    }

    @Test
    public void nextMeasurementNameShouldGoByHighest() {
        assertThat(new GroupWithMeasurementNames("M0017").nextMeasurementName(), is("M0018"));
    }

    @Test
    public void nextMeasurementNameShouldHandleValuesAbove10000() {
        // Padding only reaches four digits, so past 9999 the number simply grows, here up to a
        // ten-digit result.
        assertThat(new GroupWithMeasurementNames("M9999").nextMeasurementName(), is("M10000"));
        assertThat(new GroupWithMeasurementNames("M10000").nextMeasurementName(), is("M10001"));
        assertThat(new GroupWithMeasurementNames("M100000").nextMeasurementName(), is("M100001"));
        assertThat(new GroupWithMeasurementNames("M999999999").nextMeasurementName(), is("M1000000000"));
    }

    @Test
    public void nextMeasurementNameShouldStartWithOne() {
        assertThat(new GroupWithMeasurementNames().nextMeasurementName(), is("M0001"));
    }

    @Test
    public void nextMeasurementNameShouldIgnoreInvalidNames() {
        // A prefix before the M or a trailing letter without '-' or '_' fails the pattern, so
        // numbering starts again at M0001.
        assertThat(new GroupWithMeasurementNames("FM0001").nextMeasurementName(), is("M0001"));
        assertThat(new GroupWithMeasurementNames("M0001E").nextMeasurementName(), is("M0001"));
    }

    @Test
    public void nextMeasurementNameShouldHandleUnderline() {
        assertThat(new GroupWithMeasurementNames("M0001_1").nextMeasurementName(), is("M0002"));
    }

    @Test
    public void nextMeasurementNameShouldHandleUnderlineText() {
        // Several names sharing a number with different suffixes count once, so the next number is
        // still the max plus one.
        assertThat(new GroupWithMeasurementNames("M0001_VNIR", "M0001_SWIR").nextMeasurementName(), is("M0002"));
    }

    @Test
    public void nextMeasurementNameShouldHandleUnderlineTextAndNumber() {
        assertThat(new GroupWithMeasurementNames("M0001_VNIR-1800", "M0001_SWIR-384").nextMeasurementName(), is("M0002"));
    }

}
