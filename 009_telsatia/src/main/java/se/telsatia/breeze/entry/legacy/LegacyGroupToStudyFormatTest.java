/*
 * Tests that converting a legacy group folder yields a new study (returned as a Workflow) holding
 * that group. Each test writes a legacy group XML into a temporary folder and calls
 * LegacyGroupToStudyFormat.moveLegacyGroupIntoNewStudy on it. It then checks four things: the
 * study takes the group's name, the group keeps its uid, the group becomes the study's first
 * child, and the group's folder sits inside the study folder under the group's name. The second
 * test repeats this where the group's id and name are the same string.
 */
package se.telsatia.breeze.entry.legacy;

import java.io.File;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.common.util.StringFromFile;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.test.MockBreezeTestProperties;
import se.telsatia.breeze.test.SlowTestCategory;
import se.telsatia.breeze.util.FileWithStringContent;

/**
 * Marks the class as slow so runners that filter on JUnit categories can include or exclude it as
 * a set; every test here writes real files to disk.
 */
@Category(SlowTestCategory.class)
public class LegacyGroupToStudyFormatTest extends MockBreezeTestProperties {

	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so both tests start
	 * with an empty root and the file count checked later covers only what that test made.
	 */
	@Rule
	public TemporaryFolder tempFolder = new TemporaryFolder();

	/**
	 * A full legacy group document whose root design element has id "existinggroupuid" and name
	 * "spectral group name", which differ. The tests assert only on values traced to these two
	 * attributes. The descriptors, settings and measurements sections are there so the converter
	 * reads a complete document rather than a bare root.
	 */
	private static final String groupLegacyXmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
			+ "<design xmlns=\"UmBio.XML.GroupXml\" createdby=\"Administrator \" createddate=\"20161013085234\" id=\"existinggroupuid\" name=\"spectral group name\">\r\n"
			+ "  <description/>\r\n" + "  <descriptors>\r\n" + "    <context name=\"sample\">\r\n"
			+ "      <graph enabled=\"true\" name=\"workflow\" type=\"evaluation\">\r\n"
			+ "        <function type=\"None\">\r\n"
			+ "          <function type=\"ModelSegmentation\">\r\n"
			+ "            <param name=\"analyse\">spectral_sample</param>\r\n"
			+ "            <param name=\"minarea\">5</param>\r\n"
			+ "            <param name=\"shrink\">0</param>\r\n"
			+ "            <param name=\"separate\">false</param>\r\n"
			+ "            <function alias=\"-\" type=\"Port\"/>\r\n"
			+ "            <function alias=\"Sample\" type=\"Port\"/>\r\n"
			+ "          </function>\r\n" + "        </function>\r\n" + "      </graph>\r\n" + "    </context>\r\n"
			+ "    <context name=\"measurement\">\r\n"
			+ "      <graph enabled=\"true\" name=\"Warning\" type=\"evaluation\">\r\n"
			+ "        <function type=\"Logical\">\r\n" + "          <param name=\"operator\" type=\"OR\"/>\r\n"
			+ "          <function alias=\"WM0001\" type=\"Logical\">\r\n"
			+ "            <param name=\"operator\" type=\"GREATER\"/>\r\n"
			+ "            <function id=\"4\" output=\"max\" type=\"Reference\">\r\n"
			+ "              <param name=\"value\">white</param>\r\n" + "            </function>\r\n"
			+ "            <function type=\"Math\">\r\n"
			+ "              <param name=\"function\" type=\"MULT\"/>\r\n"
			+ "              <function type=\"MetaData\">\r\n"
			+ "                <param name=\"metakey\">MaxSignal</param>\r\n"
			+ "              </function>\r\n" + "              <function type=\"Value\">\r\n"
			+ "                <param name=\"value\">0.95</param>\r\n" + "              </function>\r\n"
			+ "            </function>\r\n" + "          </function>\r\n"
			+ "          <function alias=\"WM0002\" type=\"Logical\">\r\n"
			+ "            <param name=\"operator\" type=\"LESS\"/>\r\n"
			+ "            <function id=\"5\" output=\"max\" type=\"Reference\">\r\n"
			+ "              <param name=\"value\">white</param>\r\n" + "            </function>\r\n"
			+ "            <function type=\"Math\">\r\n"
			+ "              <param name=\"function\" type=\"MULT\"/>\r\n"
			+ "              <function type=\"MetaData\">\r\n"
			+ "                <param name=\"metakey\">MaxSignal</param>\r\n"
			+ "              </function>\r\n" + "              <function type=\"Value\">\r\n"
			+ "                <param name=\"value\">0.5</param>\r\n" + "              </function>\r\n"
			+ "            </function>\r\n" + "          </function>\r\n"
			+ "          <function alias=\"WM0003\" type=\"Logical\">\r\n"
			+ "            <param name=\"operator\" type=\"GREATER\">0.2</param>\r\n"
			+ "            <function type=\"Math\">\r\n"
			+ "              <param name=\"function\" type=\"DIV\"/>\r\n"
			+ "              <function type=\"MetaData\">\r\n"
			+ "                <param name=\"metakey\">DroppedFrames</param>\r\n"
			+ "              </function>\r\n" + "              <function type=\"MetaData\">\r\n"
			+ "                <param name=\"metakey\">Frames</param>\r\n"
			+ "              </function>\r\n" + "            </function>\r\n"
			+ "          </function>\r\n" + "          <function alias=\"WM0004\" type=\"Logical\">\r\n"
			+ "            <param name=\"operator\" type=\"GREATER\">0.25</param>\r\n"
			+ "            <function id=\"6\" output=\"stderr\" type=\"Reference\">\r\n"
			+ "              <param name=\"value\">white</param>\r\n" + "            </function>\r\n"
			+ "          </function>\r\n" + "        </function>\r\n" + "      </graph>\r\n" + "    </context>\r\n"
			+ "    <context name=\"group\">\r\n"
			+ "      <graph enabled=\"true\" name=\"Measurements\" type=\"evaluation\">\r\n"
			+ "        <function id=\"0\" output=\"count\" type=\"CountEntry\">\r\n"
			+ "          <param name=\"depth\">1</param>\r\n" + "        </function>\r\n" + "      </graph>\r\n"
			+ "      <graph enabled=\"true\" name=\"Samples\" type=\"evaluation\">\r\n"
			+ "        <function id=\"1\" output=\"count\" type=\"CountEntry\">\r\n"
			+ "          <param name=\"depth\">2</param>\r\n" + "        </function>\r\n" + "      </graph>\r\n"
			+ "      <graph enabled=\"true\" name=\"Grayed\" type=\"evaluation\">\r\n"
			+ "        <function type=\"Logical\">\r\n"
			+ "          <param name=\"operator\" type=\"NOTEQUALS\"/>\r\n"
			+ "          <function id=\"2\" output=\"count\" type=\"CountEntry\">\r\n"
			+ "            <param name=\"depth\">1</param>\r\n" + "          </function>\r\n"
			+ "          <function id=\"3\" output=\"measured\" type=\"CountMeasured\"/>\r\n"
			+ "        </function>\r\n" + "      </graph>\r\n" + "    </context>\r\n" + "    <values>\r\n"
			+ "      <value id=\"0\">7.0</value>\r\n" + "      <value id=\"1\">7.0</value>\r\n"
			+ "      <value id=\"2\">7.0</value>\r\n" + "      <value id=\"3\">7.0</value>\r\n" + "    </values>\r\n"
			+ "  </descriptors>\r\n" + "  <settings>\r\n" + "    <workflow>\r\n" + "      <sample/>\r\n"
			+ "      <id>spectral</id>\r\n" + "    </workflow>\r\n" + "    <keyword>\r\n"
			+ "      <customer/>\r\n" + "      <field/>\r\n" + "      <application/>\r\n"
			+ "      <project/>\r\n" + "    </keyword>\r\n" + "    <modelling>\r\n"
			+ "      <reduce>1</reduce>\r\n" + "      <substractlines>false</substractlines>\r\n"
			+ "      <shrink>0</shrink>\r\n" + "      <exclude>\r\n" + "        <lines>0</lines>\r\n"
			+ "      </exclude>\r\n" + "      <scripts>\r\n" + "        <script/>\r\n" + "      </scripts>\r\n"
			+ "      <sample>\r\n" + "        <reduce>2</reduce>\r\n"
			+ "        <number_of_samples>9</number_of_samples>\r\n" + "      </sample>\r\n"
			+ "    </modelling>\r\n" + "    <preview>\r\n" + "      <excludebackground>false</excludebackground>\r\n"
			+ "    </preview>\r\n" + "  </settings>\r\n" + "  <images/>\r\n" + "  <comments/>\r\n"
			+ "  <measurements>\r\n"
			+ "    <measurement createdby=\"Administrator \" createddate=\"20161013085236\" id=\"A000008\" name=\"Measurement (6)\">\r\n"
			+ "      <comments/>\r\n" + "      <images/>\r\n" + "      <descriptors>\r\n"
			+ "        <values>\r\n" + "          <value id=\"4\">13736.0</value>\r\n"
			+ "          <value id=\"5\">13736.0</value>\r\n"
			+ "          <value id=\"6\">0.09546813</value>\r\n" + "        </values>\r\n"
			+ "      </descriptors>\r\n" + "      <samples>\r\n" + "        <sample>\r\n"
			+ "          <identifiers/>\r\n" + "          <variables>\r\n"
			+ "            <qualitative id=\"AF000005\" index=\"3\">-</qualitative>\r\n"
			+ "            <quantitative id=\"AF000002\" index=\"0\">50</quantitative>\r\n"
			+ "            <quantitative id=\"AF000003\" index=\"1\">0</quantitative>\r\n"
			+ "            <quantitative id=\"AF000004\" index=\"2\">50</quantitative>\r\n"
			+ "          </variables>\r\n" + "          <descriptors>\r\n" + "            <values/>\r\n"
			+ "          </descriptors>\r\n" + "        </sample>\r\n" + "      </samples>\r\n"
			+ "    </measurement>\r\n" + "  </measurements>\r\n" + "</design>\r\n";

	/**
	 * A minimal legacy document whose id and name are both "spectral group name". The folder named
	 * after the uid therefore has the same name as the study and group folders the converter
	 * produces, so this covers a target that matches the source folder's name.
	 */
	private static final String groupWithSameNameAndUidLegacyXmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n"
			+ "<design xmlns=\"UmBio.XML.GroupXml\" createdby=\"Administrator \" createddate=\"20161013085234\" id=\"spectral group name\" name=\"spectral group name\">\r\n"
			+ "</design>\r\n";

	/**
	 * Covers the usual case where uid and name differ, including that the folder's other contents
	 * travel with the group and nothing is left behind at the top level.
	 */
	@Test
	public void shouldCreateStudyAndMoveGroupIntoStudy() {
		// The group folder is named after the uid, "existinggroupuid", not after the group's
		// display name.
		File groupFolder = new File(tempFolder.getRoot(), "existinggroupuid");
		// Writes the XML as "<uid>.xml" inside the uid-named folder, mirroring how a legacy group
		// is stored on disk.
		new FileWithStringContent(groupLegacyXmlString).writtenTo(new File(groupFolder, "existinggroupuid.xml"));
		// A nested extra file that has nothing to do with the XML, so the test can prove the whole
		// folder tree moves with the group and not only the XML file.
		new FileWithStringContent("<dummyfile>").writtenTo(new File(groupFolder, "dummyfolder/dummyfile.txt"));
		// The converter receives only the folder; the study name and group uid it produces must
		// therefore come from the XML inside it.
		Workflow workflow = LegacyGroupToStudyFormat.moveLegacyGroupIntoNewStudy(groupFolder);

		// The study name comes from the XML name attribute, not from the folder it started in.
		// Here that is "spectral group name", whereas the folder was "existinggroupuid".
		MatcherAssert.assertThat(workflow.getName(), CoreMatchers.is("spectral group name"));
		MatcherAssert.assertThat(workflow.getFolder().getName(), CoreMatchers.is("spectral group name"));

		// Index 0 is the only child expected, because the new study is created to hold just this
		// one group.
		Group newGroupInWorkflow = workflow.getChild(0);
		MatcherAssert.assertThat(newGroupInWorkflow.getName(), CoreMatchers.is("spectral group name"));

		// The uid stays "existinggroupuid" even though the group's folder is renamed, so the id
		// attribute survives the move unchanged.
		MatcherAssert.assertThat(newGroupInWorkflow.getUid(), CoreMatchers.is("existinggroupuid"));

		// Checks the link both in the object model (parent is the returned workflow) and on disk
		// (the group folder's parent directory is the study folder).
		MatcherAssert.assertThat(newGroupInWorkflow.getParent(), CoreMatchers.is(workflow));
		MatcherAssert.assertThat(newGroupInWorkflow.getFolder().getParentFile(), CoreMatchers.is(workflow.getFolder()));
		// After the move the group folder is named "spectral group name" after the group's name,
		// no longer "existinggroupuid" after its uid.
		MatcherAssert.assertThat(newGroupInWorkflow.getFolder().getName(), CoreMatchers.is("spectral group name"));
		// The same relative path as the file written before the call, now resolved under the
		// group's new folder; matching contents show the subtree was moved intact.
		File fileThatHasBeenMoved = new File(newGroupInWorkflow.getFolder(), "dummyfolder/dummyfile.txt");
		MatcherAssert.assertThat("dummy file has been moved", new StringFromFile(fileThatHasBeenMoved).toString(),
				CoreMatchers.is("<dummyfile>"));

		// Before the call the temporary root held one folder, "existinggroupuid". Exactly one
		// entry afterwards means the old uid-named folder was not left beside the result, for
		// example as an empty directory.
		MatcherAssert.assertThat("no other folders are left", Integer.valueOf(tempFolder.getRoot().listFiles().length),
				CoreMatchers.is(1));
	}

	/**
	 * Edge case where the starting folder, the study folder and the group folder all share the
	 * name "spectral group name", so moving the group into a study of the same name must not clash
	 * with the folder it starts in.
	 */
	@Test
	public void shouldCreateStudyAndMoveGroupIntoStudyEvenIfNameIsSameAsUid() {
		// The source folder already has the name that the study folder will take.
		File groupFolder = new File(tempFolder.getRoot(), "spectral group name");
		new FileWithStringContent(groupWithSameNameAndUidLegacyXmlString)
				.writtenTo(new File(groupFolder, "spectral group name.xml"));

		// If the converter created the study folder before moving the group away, it would meet
		// this existing path; the assertions below show the result still comes out nested
		// correctly.
		Workflow workflow = LegacyGroupToStudyFormat.moveLegacyGroupIntoNewStudy(groupFolder);

		MatcherAssert.assertThat(workflow.getName(), CoreMatchers.is("spectral group name"));
		MatcherAssert.assertThat(workflow.getFolder().getName(), CoreMatchers.is("spectral group name"));

		// This test does not check the leftover file count, so only the structure of the returned
		// workflow and its group is verified here.
		Group newGroupInWorkflow = workflow.getChild(0);
		MatcherAssert.assertThat(newGroupInWorkflow.getName(), CoreMatchers.is("spectral group name"));
		// With id and name equal, the uid and the folder name are the same string, and both are
		// checked to have survived the move.
		MatcherAssert.assertThat(newGroupInWorkflow.getUid(), CoreMatchers.is("spectral group name"));

		// Same parent checks as the first test: the returned workflow is the parent object, and
		// the group folder lies one level below the study folder on disk.
		MatcherAssert.assertThat(newGroupInWorkflow.getParent(), CoreMatchers.is(workflow));
		MatcherAssert.assertThat(newGroupInWorkflow.getFolder().getParentFile(), CoreMatchers.is(workflow.getFolder()));
		MatcherAssert.assertThat(newGroupInWorkflow.getFolder().getName(), CoreMatchers.is("spectral group name"));
	}
}
