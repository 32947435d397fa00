/*
 * JUnit tests for Measurement: saving to XML, renaming, loading from an XML fixture, finding image
 * files and keeping the thumbnail cache in step with a rename. Before each test, setup builds a
 * Workflow rooted in a fresh temporary folder with one Group under it. It also creates an unsaved
 * Measurement, forSave, and writes the fixture XML to measurementname/measurement.xml under the
 * group folder. Save tests work on forSave, while load tests build new Measurement objects from
 * that fixture folder and check the uid, name, samples and variable values parsed from it.
 */
package se.telsatia.breeze.entry.measurement;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.notNullValue;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mycila.xmltool.XMLDoc;
import com.mycila.xmltool.XMLTag;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.rules.TemporaryFolder;

import se.telsatia.breeze.common.entry.factor.FactorHolder;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.test.MockBreezeTestProperties;
import se.telsatia.breeze.test.SlowTestCategory;
import se.telsatia.breeze.util.FileWithStringContent;

/**
 * Marks the class with the slow-test category so a JUnit categories run can include or exclude it.
 */
@Category(SlowTestCategory.class)
public class MeasurementTest extends MockBreezeTestProperties {


  /**
   * Gives each test a new temporary folder that JUnit deletes afterwards; the workflow is rooted
   * there, so tests share no files.
   */
  @Rule
  public TemporaryFolder tempFolder = new TemporaryFolder();
  /**
   * Parent of every measurement in a test; its folder holds both forSave's folder and the fixture
   * folder.
   */
  private Group group;
  /**
   * Built in memory only; nothing is on disk until a test calls save.
   */
  private Measurement forSave;
  /**
   * Folder named measurementname that holds the fixture measurement.xml; the load tests read from
   * here.
   */
  private File existingXmlFileFolder;
  /**
   * Fixture XML with a root sample id A000002, a settings block and one nested sample whose
   * variables are a qualitative AF000005 with class V and quantitative AF000002, AF000003 and
   * AF000004 valued 0, 100 and 0. The CRLF line ends and indentation must stay exactly as written,
   * because shouldReloadXmlFileWithoutSettings removes the settings block by matching the string
   * literally.
   */
  private static final String xmlString = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" + 
      "<sample xmlns=\"UmBio.XML.MeasurementXml\" id=\"A000002\">\r\n" + 
      "  <files>\r\n" + 
      "    <samplefile file=\"A000002.raw\" header=\"A000002.hdr\"/>\r\n" + 
      "    <references>\r\n" + 
      "      <reference file=\"darkref_A000002.raw\" header=\"darkref_A000002.hdr\" reflectance=\"0\"/>\r\n" + 
      "      <reference file=\"whiteref_A000002.raw\" header=\"whiteref_A000002.hdr\" reflectance=\"100\"/>\r\n" + 
      "    </references>\r\n" + 
      "  </files>\r\n" + 
      "  <metadata>\r\n" + 
      "    <data name=\"Time\">20161013085235</data>\r\n" + 
      "    <data name=\"DoE\">spectral</data>\r\n" + 
      "    <data name=\"CreatedBy\">Administrator </data>\r\n" + 
      "    <data name=\"Instrument\"/>\r\n" + 
      "    <data name=\"FieldOfView\">10.0</data>\r\n" + 
      "    <data name=\"Length\">10.0</data>\r\n" + 
      "    <data name=\"Resolution\">1</data>\r\n" + 
      "    <data name=\"Speed\">100</data>\r\n" + 
      "    <data name=\"CameraType\">PowderSmall</data>\r\n" + 
      "    <data name=\"CameraName\">FileReader</data>\r\n" + 
      "    <data name=\"FrameRate\">100</data>\r\n" + 
      "    <data name=\"Frames\">10</data>\r\n" + 
      "    <data name=\"MaxSignal\">16383</data>\r\n" + 
      "    <data name=\"PixelsPerLine\">10</data>\r\n" + 
      "    <data name=\"Wavelength\">10</data>\r\n" + 
      "    <data name=\"IntegrationTime\">1000</data>\r\n" + 
      "  </metadata>\r\n" + 
      "  <comments/>\r\n" + 
      "  <settings>\r\n" + 
      "    <dimension>\r\n" + 
      "      <insets/>\r\n" + 
      "    </dimension>\r\n" + 
      "    <changed>false</changed>\r\n" + 
      "  </settings>\r\n" + 
      "  <samples>\r\n" + 
      "    <sample>\r\n" + 
      "      <identifiers/>\r\n" + 
      "      <settings>\r\n" + 
      "        <path>[11,2]1,2,8,2,8,7,9,7,9,9,3,9,3,6,2,6,2,3,1,3,1,2</path>\r\n" + 
      "        <average>[26,10]0.23276459,0.19670933,0.2096425,0.31896836,0.30023545,0.32607913,0.30764243,0.4341675,0.52953523,0.6642564,0.6688117,0.67803305,0.69460136,0.72067535,0.72359794,0.7782286,0.7800489,0.77736676,0.8936969,1.0438027,0.74642456,0.74368405,0.7648808,0.79564667,0.79394627,0.8527288,0.85105205,0.8383655,0.9891999,1.1299181,0.16740616,0.12805888,0.1437552,0.26870784,0.24530314,0.2564957,0.23900336,0.39053684,0.46663854,0.60039204,0.3894282,0.37366477,0.37979105,0.48772928,0.47263438,0.5068892,0.48069057,0.60343456,0.6966268,0.83227515,0.6910175,0.686059,0.6977968,0.7189257,0.71880066,0.77453303,0.7690991,0.75441575,0.88760614,1.0459505,0.10904664,0.06504679,0.08430423,0.23636091,0.215965,0.22353055,0.20230669,0.38654193,0.46149412,0.59468096,0.18926759,0.10716328,0.11427363,0.2435244,0.21994708,0.24345669,0.21815777,0.37999207,0.47424665,0.6141311,0.41935438,0.40506962,0.41737652,0.5059206,0.49238157,0.56808805,0.5359175,0.61405605,0.78407705,0.93518275,0.11678785,0.06441767,0.07765764,0.21939254,0.1944074,0.20174517,0.17997861,0.35906762,0.43719342,0.56561315,0.08170906,0.030915527,0.04545118,0.17234065,0.1538281,0.16378416,0.14478745,0.30790693,0.37842909,0.5217496,0.07998422,0.04036532,0.053024832,0.1782828,0.1604522,0.19034603,0.16757604,0.32464424,0.4234732,0.54417187,0.0945517,0.047773913,0.06526679,0.21370369,0.19430277,0.20562838,0.18656914,0.3595434,0.4447459,0.5625983,0.6193782,0.58265287,0.6016086,0.63228446,0.64058197,0.6923692,0.6994828,0.69038475,0.8227984,0.95502144,0.09307158,0.03804953,0.05272414,0.18533762,0.16719548,0.18079245,0.16163142,0.32609022,0.39996964,0.53145623,0.14503664,0.07092763,0.073542304,0.22753014,0.19574878,0.20472842,0.18059164,0.37566322,0.45809764,0.60517025,0.06393184,0.022197772,0.03856609,0.1729417,0.15073971,0.1630085,0.14491293,0.32027057,0.3886368,0.52574146,0.05052997,0.005888823,0.01863585,0.15148759,0.13254371,0.14401288,0.12797375,0.30069485,0.37332815,0.512576,0.68598944,0.7095402,0.7176748,0.7440958,0.73719543,0.8005246,0.78376544,0.7694029,0.9229011,1.0576347,0.13882716,0.08495017,0.10044705,0.23840515,0.21647088,0.22815393,0.21148518,0.39325008,0.47376156,0.6053032,0.1535868,0.10891603,0.12216868,0.2756086,0.24953789,0.27371627,0.24897817,0.42555317,0.52027357,0.64622414,0.054213934,0.024355922,0.040306702,0.17115392,0.1502754,0.16091242,0.14280626,0.30723765,0.3836285,0.5113365,0.013953292,-0.033140164,-0.028788345,0.076261334,0.05175971,0.05939238,0.031280354,0.15627837,0.2516949,0.3553212,0.073678136,0.027750865,0.039942782,0.17198429,0.1531182,0.16514966,0.14734316,0.30947965,0.3889366,0.53134996,0.12673114,0.08369874,0.098387495,0.2279175,0.20594576,0.2198772,0.2007877,0.37194636,0.4492447,0.6037867,0.16934077,0.13913517,0.15768225,0.2898369,0.26371267,0.2764015,0.25298926,0.42012042,0.5020481,0.6594805</average>\r\n" + 
      "      </settings>\r\n" + 
      "      <variables>\r\n" + 
      "        <qualitative id=\"AF000005\" index=\"3\" name=\"Type\">\r\n" + 
      "          <class>V</class>\r\n" + 
      "        </qualitative>\r\n" + 
      "        <quantitative id=\"AF000002\" index=\"0\" name=\"B\" unit=\"%\">\r\n" + 
      "          <value>0</value>\r\n" + 
      "        </quantitative>\r\n" + 
      "        <quantitative id=\"AF000003\" index=\"1\" name=\"V\" unit=\"%\">\r\n" + 
      "          <value>100</value>\r\n" + 
      "        </quantitative>\r\n" + 
      "        <quantitative id=\"AF000004\" index=\"2\" name=\"P\" unit=\"%\">\r\n" + 
      "          <value>0</value>\r\n" + 
      "        </quantitative>\r\n" + 
      "      </variables>\r\n" + 
      "      <descriptors>\r\n" + 
      "        <values/>\r\n" + 
      "      </descriptors>\r\n" + 
      "    </sample>\r\n" + 
      "  </samples>\r\n" + 
      "</sample>";

  @Before
  public void setup() throws IOException {
    Workflow workflow = new Workflow("workflowuid", tempFolder.getRoot());
    group = new Group("MUxID", workflow);
    // The name includes spaces and capitals so the save test can check that the folder name is
    // kept exactly.
    forSave = new Measurement("Measurement THEONEANDONLY", group);
    workflow.addChild(group);
    // The folder name matters: shouldSetNameFromFolder expects a loaded measurement's name to be
    // this folder's name.
    existingXmlFileFolder = new File(group.getFolder(), "measurementname");
    new FileWithStringContent(xmlString).writtenTo(new File(existingXmlFileFolder, "measurement.xml"));
  }

  /**
   * Saving must create a folder named exactly after the measurement and write the file as
   * measurement.xml inside it.
   */
  @Test
  public void shouldSaveXmlInCorrectDirectoryWithCorrectFilename() {
    forSave.save();
    assertThat(forSave.getFolder().getName(), is("Measurement THEONEANDONLY"));
    assertThat(forSave.getXml().getName(), is("measurement.xml"));
  }

  /**
   * Renaming with leading and trailing spaces must trim them from both the folder on disk and the
   * measurement name.
   */
  @Test
  public void shouldRenameFolderAndChangeNameTrimmingSpaces() throws IOException {
    // Saved first so a folder exists on disk for the rename to move.
    forSave.save();
    forSave.rename(" new name ");
    assertThat("folder is renamed without spaces", new File(group.getFolder(), "new name").exists());
    assertThat("analyse is renamed without spaces", forSave.getName(), is("new name"));
  }

  /**
   * The saved file's root tag is measurement, and its id attribute must hold the measurement's
   * uid.
   */
  @Test
  public void shouldSaveUidInXmlFile() {
    forSave.save();
    assertThat(XMLDoc.from(forSave.getXml(), true).getAttribute("id", "/measurement"), equalTo(forSave.getUid()));
  }

  /**
   * Replacing the root sample before saving must produce a samples/sample element in the XML.
   */
  @Test
  public void shouldSaveSampleInXmlFile() {
    forSave.replaceRootSample(new RootSample());
    forSave.save();
    assertThat("xml has sample tag", XMLDoc.from(forSave.getXml(), true).hasTag("/measurement/samples/sample"));
  }

  /**
   * The factor is registered with the workflow's property factors before the sample gets a value
   * for it; the test then expects the saved quantitative element to carry the factor's uid and
   * name.
   */
  @Test
  public void shouldSaveSampleVariablesInXmlFile() {
    RootSample sample = new RootSample();
    PropertyFactor factor = new PropertyFactor("testfactor");
    forSave.getWorkflow().getPropertyFactors().add(factor);
    sample.getSampleValues().setValue(factor, 15f);
    forSave.replaceRootSample(sample);

    forSave.save();


    // The file is read back from disk, so the test checks what save wrote rather than the state
    // held in memory.
    XMLTag tag = XMLDoc.from(forSave.getXml(), true);

    // An absolute path from the root to the first quantitative variable; the gotoTag on "value"
    // below is resolved relative to this tag.
    tag.gotoTag("/measurement/samples/sample/variables/quantitative");
    assertThat(tag.getAttribute("id"), is(factor.getUid()));
    assertThat(tag.getAttribute("name"), is("testfactor"));

    tag.gotoTag("value");
    // The float 15f must be written as "15" with no decimal part.
    assertThat(tag.getText(), is("15"));
  }

  @Test
  public void shouldLoadFromXmlFile() throws Exception {
    // Only checks that the constructor reads the fixture without throwing and returns an object.
    assertThat("measurement was parsed somewhat", new Measurement(existingXmlFileFolder, group), notNullValue());
  }

  @Test
  public void shouldSetUidFromXmlFile() throws Exception {
    // The uid comes from the id attribute on the fixture's root element.
    assertThat("measurement uid was read from xml", new Measurement(existingXmlFileFolder, group).getUid(), equalTo("A000002"));
  }

  @Test
  public void shouldSetNameFromFolder() throws Exception {
    assertThat("measurement name is folder name", new Measurement(existingXmlFileFolder, group).getName(), equalTo("measurementname"));
  }

  /**
   * Checks that reload still reads samples after the settings block is removed from the file. If
   * the fixture's whitespace changed, the replace would match nothing, the file would keep its
   * settings and this case would no longer be tested.
   */
  @Test
  public void shouldReloadXmlFileWithoutSettings() throws Exception {
    // Loaded from the full fixture first, so reload runs against an existing object whose file has
    // since been rewritten.
    Measurement measurement = new Measurement(existingXmlFileFolder, group);
    new FileWithStringContent(xmlString.replace("  <settings>\r\n    <dimension>\r\n      <insets/>\r\n    </dimension>\r\n    <changed>false</changed>\r\n  </settings>\r\n", ""))
        .writtenTo(new File(existingXmlFileFolder, "measurement.xml"));
    measurement.reload(false);
    // The single nested sample from the fixture must still be present after the reload.
    assertThat(measurement.getSamples(0).size(), equalTo(1));
  }

  @Test
  public void shouldLoadSampleFromXmlFile() throws Exception {
    // The fixture holds one nested sample, so getSamples(0) is expected to return one.
    assertThat("measurement has 1 sample from xml", new Measurement(existingXmlFileFolder, group).getSamples(0).size(), equalTo(1));
  }

  /**
   * Loading must register the fixture's variables in the workflow's FactorHolder by uid and set
   * them on the root sample.
   */
  @Test
  public void shouldLoadSampleVariablesFromXmlFile() throws Exception {
    Measurement measurement = new Measurement(existingXmlFileFolder, group);
    Sample rootSample = measurement.getRootSample();

    FactorHolder factorHolder = measurement.getWorkflow().getFactorHolder();

    // Quantitative values are expected to match the XML text: 0, 100 and 0.
    assertThat("sample has value for factor id 0", rootSample.getVariableValue(factorHolder.getFactorByUid("AF000002")), equalTo(0f));
    assertThat("sample has value for factor id 1", rootSample.getVariableValue(factorHolder.getFactorByUid("AF000003")), equalTo(100f));
    assertThat("sample has value for factor id 2", rootSample.getVariableValue(factorHolder.getFactorByUid("AF000004")), equalTo(0f));
    // The qualitative variable with class V is expected to read back as 1f, not as its class text.
    assertThat("sample has value for factor id 3", rootSample.getVariableValue(factorHolder.getFactorByUid("AF000005")), equalTo(1f));

  }

  /**
   * Empty files are enough because only their existence is checked. The names follow the
   * measurement base name, with darkref_ and whiteref_ prefixes for the references and a
   * _prediction suffix for the prediction pair.
   */
  @Test
  public void shouldFindImageFiles() throws IOException {
    new File(existingXmlFileFolder, "measurement.raw").createNewFile();
    new File(existingXmlFileFolder, "measurement.hdr").createNewFile();
    new File(existingXmlFileFolder, "measurement.jpg").createNewFile();
    new File(existingXmlFileFolder, "darkref_measurement.raw").createNewFile();
    new File(existingXmlFileFolder, "darkref_measurement.hdr").createNewFile();
    new File(existingXmlFileFolder, "whiteref_measurement.raw").createNewFile();
    new File(existingXmlFileFolder, "whiteref_measurement.hdr").createNewFile();
    new File(existingXmlFileFolder, "measurement_prediction.raw").createNewFile();
    new File(existingXmlFileFolder, "measurement_prediction.hdr").createNewFile();

    // Built after the files exist, so any file discovery the constructor does can see them.
    Measurement measurement = new Measurement(existingXmlFileFolder, group);

    assertThat("measurement finds all files", new MeasurementFileLocation.Raw().file(measurement).exists());
    assertThat("measurement finds all files", new MeasurementFileLocation.Raw().header(measurement).exists());
    assertThat("measurement finds all files", measurement.getThumbnailFile().exists());
    assertThat("measurement finds all files", measurement.hasReferences());
    assertThat("measurement finds all files", measurement.getPredictionRawFile().exists());
    assertThat("measurement finds all files", measurement.getPredictionHdrFile().exists());
  }

  /**
   * Writes a real 100x100 JPEG because the thumbnail manager has to decode the image before it can
   * cache it.
   */
  @Test
  public void shouldChangePreviewWhenRenamed() throws IOException {
    File file = new File(existingXmlFileFolder, "measurement.jpg");
    ImageIO.write(new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB), "jpg", file);
    // Taken before the measurement is loaded so the cache can be checked both before and after the
    // rename.
    ThumbnailManager instance = ThumbnailManager.getInstance(100);

    Measurement measurement = new Measurement(existingXmlFileFolder, group);

    assertNotNull(instance.getCustomIconImage(measurement.getCustomImageFile(), null));
    // Loading the custom image must put the file's path into the cache.
    assertTrue(instance.hasFile(file));

    measurement.rename("newname");
    // After the rename the old path must no longer be cached, so the preview is not shown from a
    // file that has been moved.
    assertFalse(instance.hasFile(file));

  }


}
