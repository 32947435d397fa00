/*
 * Tests saving and loading a Workflow against the file system, using a fresh temporary folder for
 * each test. Setup builds two instances: one from a name and the folder root, to be saved, and one
 * from a folder whose workflow.xml is written from xmlString beforehand, to be loaded. The tests
 * check the saved file's place, its XML validity and its id attribute, the uid and name taken from
 * a loaded folder, and renaming with trimmed spaces.
 */
package se.telsatia.breeze.entry.workflow;

import com.mycila.xmltool.XMLDoc;
import com.mycila.xmltool.XMLTag;

import java.io.File;
import java.io.IOException;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TemporaryFolder;

import static se.telsatia.breeze.common.util.test.asserts.AssertXml.assertValidXmlFile;
import se.telsatia.breeze.test.MockBreezeTestProperties;
import se.telsatia.breeze.test.SlowTestCategory;
import se.telsatia.breeze.util.FileWithStringContent;

/**
 * Tagged slow because every test writes real files, so runners can include or exclude the whole
 * class by category.
 */
@Category(SlowTestCategory.class)
public class WorkflowTest extends MockBreezeTestProperties{

	/**
	 * JUnit creates this folder before each test and deletes it afterwards, so files from one test
	 * never reach another.
	 */
	@Rule
	public TemporaryFolder tempFolder = new TemporaryFolder(); 
	
	private Workflow forSave;
	private Workflow forLoad;

	/**
	 * Runs before every test, so both fields always point at fresh state inside that test's
	 * temporary folder.
	 */
	@Before
	public void setup() throws IOException{
		forSave = new Workflow("Workflow hello hello", tempFolder.getRoot());
		// The XML must be on disk at root/workflowname/workflow.xml before the load constructor
		// runs, which is only given the parent folder.
		File xmlFile = new File(new File(tempFolder.getRoot(), "workflowname"), "workflow.xml");
		new FileWithStringContent(xmlString).writtenTo(xmlFile);
		forLoad = new Workflow(xmlFile.getParentFile());
	}
	
	@Test
	public void shouldSaveXmlInCorrectDirectoryWithCorrectFilename(){
		forSave.save();
		assertThat("workflow xml file exists", forSave.getXml().exists());
		assertValidXmlFile(forSave.getXml());
	}
	
	@Test
	public void shouldSaveUidInXmlFile(){
		forSave.save();
		// The true flag makes the parse ignore namespaces, so the unprefixed XPath /workflow still
		// matches a root element that declares a default namespace.
		XMLTag xmlDoc = XMLDoc.from(forSave.getXml(), true);
		assertThat(xmlDoc.getAttribute("id", "/workflow"), equalTo(forSave.getUid()));
	}
	
	@Test
	public void shouldSetUidFromXmlFile() throws Exception{ 
		// The expected value is the id attribute on the root element of xmlString.
		assertThat("workflow uid was read from xml",forLoad.getUid(), equalTo("33761b19"));
	}
	
	@Test
	public void shouldSetNameFromFolder() throws Exception{ 
		// The name comes from the folder made in setup, not from any attribute in the XML.
		assertThat("workflow name was read from folder",forLoad.getName(), equalTo("workflowname"));
	}
	
	@Test
	public void shouldRenameFolderAndChangeNameTrimmingSpaces() throws IOException{
		// A separate instance is saved first, so a folder named originalname exists on disk before
		// the rename.
		Workflow workflow = new Workflow("originalname", tempFolder.getRoot());
		workflow.save();
		
		// Leading and trailing spaces are passed here, so both checks below test the trimmed form
		// "new name".
		workflow.rename(" new name ");
		
		assertThat("folder is renamed without spaces", new File(tempFolder.getRoot(), "new name").exists());
		assertThat("analyse is renamed without spaces", workflow.getName(), is("new name"));
	}

	/**
	 * Root element carries the id attribute read as the uid by the load test; the rest of the
	 * content is only parsed by the Workflow load constructor in setup.
	 */
	private static final String xmlString = 
	"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + 
	"<workflow xmlns=\"Telsatia.XML.WorkflowXml\" createdby=\"Administrator \" createddate=\"20170210113740\" id=\"33761b19\">\r\n" + 
	"  <settings>\r\n" + 
	"    <keyword>\r\n" + 
	"      <customer/>\r\n" + 
	"      <field/>\r\n" + 
	"      <application/>\r\n" + 
	"      <project/>\r\n" + 
	"    </keyword>\r\n" + 
	"    <measure>\r\n" + 
	"      <maxlines>10000</maxlines>\r\n" + 
	"    </measure>\r\n" + 
	"  </settings>\r\n" + 
	"  <comments/>\r\n" + 
	"  <identifiers>\r\n" + 
	"    <identifier>Name</identifier>\r\n" + 
	"  </identifiers>\r\n" + 
	"  <variables>\r\n" + 
	"    <qualitative id=\"e02f2b46\" name=\"Type\">\r\n" + 
	"      <class name=\"-\">\r\n" + 
	"        <color>red</color>\r\n" + 
	"      </class>\r\n" + 
	"      <class name=\"B\">\r\n" + 
	"        <color>#3ad23a</color>\r\n" + 
	"      </class>\r\n" + 
	"      <class name=\"V\">\r\n" + 
	"        <color>#4664be</color>\r\n" + 
	"      </class>\r\n" + 
	"      <class name=\"P\">\r\n" + 
	"        <color>#f6f76d</color>\r\n" + 
	"      </class>\r\n" + 
	"    </qualitative>\r\n" + 
	"    <quantitative id=\"abff2563\" name=\"B\" unit=\"%\">\r\n" + 
	"      <low>0.0</low>\r\n" + 
	"      <high>100.0</high>\r\n" + 
	"      <levels>2</levels>\r\n" + 
	"      <default/>\r\n" + 
	"    </quantitative>\r\n" + 
	"    <quantitative id=\"7d7fdb77\" name=\"V\" unit=\"%\">\r\n" + 
	"      <low>0.0</low>\r\n" + 
	"      <high>100.0</high>\r\n" + 
	"      <levels>2</levels>\r\n" + 
	"      <default/>\r\n" + 
	"    </quantitative>\r\n" + 
	"    <quantitative id=\"2ef49ecf\" name=\"P\" unit=\"%\">\r\n" + 
	"      <low>0.0</low>\r\n" + 
	"      <high>100.0</high>\r\n" + 
	"      <levels>2</levels>\r\n" + 
	"      <default/>\r\n" + 
	"    </quantitative>\r\n" + 
	"  </variables>\r\n" + 
	"  <descriptors>\r\n" + 
	"    <context name=\"workflow\">\r\n" + 
	"      <graph name=\"workflow\" type=\"evaluation\">\r\n" + 
	"        <function type=\"None\">\r\n" + 
	"          <function addsamples=\"true\" type=\"ModelSegmentation\">\r\n" + 
	"            <param name=\"analyse\">f7053a6c</param>\r\n" + 
	"            <param name=\"minarea\">5</param>\r\n" + 
	"            <param name=\"shrink\">0</param>\r\n" + 
	"            <param name=\"object\" type=\"NORMAL\"/>\r\n" + 
	"            <function alias=\"-\" type=\"Port\"/>\r\n" + 
	"            <function alias=\"Sample\" type=\"Port\"/>\r\n" + 
	"          </function>\r\n" + 
	"        </function>\r\n" + 
	"      </graph>\r\n" + 
	"    </context>\r\n" + 
	"  </descriptors>\r\n" + 
	"  <visualisation/>\r\n" + 
	"</workflow>\r\n" + 
	"";
}
