/*
 * Builds and holds a calibration data set and a PCA model for an analyse from a list of
 * measurements. It stores the chosen measurements, the included pixels and the reduce factor in
 * the analyse's setup XML so they can be restored. loadDatasetWithMeasurements is the entry point:
 * it rebuilds the data set only when the current one is missing or cleaned, or when the
 * measurement uids have changed. It restores the saved pixel selection only when both the
 * measurement list and the reduce factor match the setup, and then finds or creates the model by
 * the analyse uid. Matrix lookups, wavelength queries, saveXml and finishAndSave rely on the data
 * set, model and common settings set there. The included measurements can also be filled lazily
 * from the analyse's record groups, filtered by the sample uids in the setup.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.realtime.segmentation.SegmentationMatrix;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.image.RtObjectIdentificationHelper;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.AnalyseSpectralGroup;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.evince.data.DataTemplatesHelper;
import se.telsatia.breeze.evince.datasource.MeasurementDataSource;
import se.telsatia.breeze.evince.matrix.FrameMatrix;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.util.CompactIntegerList;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.model.AbstractModel;

public class SampleModel implements Model {

  private final ModelXmlFormat format = new ModelXmlFormat();
  private final Analyse analyse;
  /**
   * Created on the first data set build and then reused by later rebuilds.
   */
  private Project_GUI project_GUI;
  private DataSet dataSet; // calibration data set
  /**
   * A clone taken right after preprocessing and before any model is made; it is served as the
   * "background" matrix.
   */
  private DataSet backgroundDataSet; // background data set with no model
  private AbstractModel model;
  private CommonModelSettings commonModelSettings;
  /**
   * Null until a load, or until the lazy parse from record groups fills it.
   */
  private List<Measurement> includedMeasurements;
  /**
   * Replaced on every data set build and saved under "reduce", so the next load can tell whether
   * the saved pixel indexes still fit.
   */
  private int reduce = 1;

  public SampleModel(Analyse analyse) {
    this.analyse = analyse;
  }

  public void loadDatasetWithMeasurements(BreezeProgress progress, List<Measurement> measurements) {
    // Compared against the previous list before that list is overwritten. On the first call the
    // old list is null unless a lazy parse has already filled it, so the result counts as changed.
    boolean isChanged = measurementListHasChanged(includedMeasurements, measurements);

    // Either load from file if something is missing or just recreate
    if(!hasValidDataSet() || isChanged) {
      this.includedMeasurements = measurements;

      // The old data set is closed before it is replaced.
      if(dataSet != null) dataSet.close();
      dataSet = createDatasetFromMeasurements((BreezeProgressManager) progress, measurements);

      // Set up the common model settings
      commonModelSettings = new CommonModelSettings(analyse, dataSet);

      // Check if reduce has changed
      int reduceFromSetup = parseSetupReduced();

      // Fetch from file if measurements are the same and reduce is the same
      if(!isChanged && reduceFromSetup == reduce) {
        parsePixels(analyse.getSetupXmlNode(), dataSet);
      }

      // Get or create a model from the file. Also sets the properties from the setup xml
      // NOTE:  Must be after dataset creation.
      model = getOrCreateModel(progress);
    }
  }
  
  /**
   * Returns the setup's reduce value only when there is exactly one "reduce" element; otherwise it
   * returns -1.
   */
  private int parseSetupReduced() {
    if(analyse.getSetupXmlNode() != null) {
      List<Node> nodes = XmlParserHelper.parseChildNodes(analyse.getSetupXmlNode(), "reduce");
      if(nodes.size() == 1) {
        return RtDataFormat.toNumberInt(nodes.get(0).getTextContent());
      }
    }
    return -1;
  }

  private boolean hasValidDataSet() {
    return (dataSet != null && !dataSet.isCleaned());
  }

  /**
   * When there is a single "pixels" element, every observation is first set to false and then only
   * the listed indexes are set to true. Without it, the column is left unchanged. The same column
   * is the one that savePixels writes.
   */
  private void parsePixels(Node setupXmlNode, DataSet set) {
    CompactIntegerList pixels = new ModelXmlFormat().parsePixels(setupXmlNode);
    if(pixels != null) {
      InnerColumnBoolean column = (InnerColumnBoolean) set.getObsDataInfo().getPrimaryColumnByType(4);
      column.fillColumn(false);
      for(int pix : pixels) {
        column.setValueBool(pix, true);
      }
    }
  }

  /**
   * Steps run in this order: import, data set setup, centering, test with the properties,
   * exclusion of zero-variance observations, then the background clone. This way the background
   * shares every preprocessing step. The same reduce is applied to rows and columns. The
   * measurement list must not be empty, because the reference settings are taken from its first
   * entry.
   */
  private DataSet createDatasetFromMeasurements(BreezeProgressManager progress, List<Measurement> measurementList) {
    reduce = calculateReduceFromFileSize(analyse, measurementList);
    Properties pts = new Properties();
    pts.put("reducerows", String.valueOf(reduce));
    pts.put("reducecolumns", String.valueOf(reduce));
    pts.put("replacemissing", "true");
    pts.put("spikeremoval", String.valueOf(false));
    pts.put("stdev_pvalue", String.valueOf(0.01));
    pts.put("wl_pvalue", String.valueOf(0.0001));
    pts.put("alignment", "square");
    pts.put("recursive", String.valueOf(true));
    pts.put("includerootfolder", String.valueOf(false));
    pts.put("forceinclude", String.valueOf(false)); 

    if(project_GUI == null) {
      project_GUI = Project_GUI.createNewProject(false, analyse.getUid());
    }

    Case _case = project_GUI.getOrCreatePrimaryCase();
    FrameMatrix matrix =  FrameMatrix.readReferenceOrRawFrameMatrix(progress, measurementList, new FrameListFromRaw.Reduce(reduce));

    DataSet set = _case.importCaseFromMatrix(matrix, project_GUI, progress, reduce);
    matrix.initiateCaseAndDataSet(_case, set, measurementList.get(0).getRefSettings(null));
    set.createModification(progress, "var", "center");
    // doTest for column information and preprocessing.
    set.setTest(1.0, null, pts);

    // And we want to hide the clearly zerovariance ones from the beginning
    set.excludeZeroObservationVariances();

    // Create a background dataset
    backgroundDataSet = set.cloneDataSet();

    return set;
  }

  public int getReduce() {
    return reduce;
  }

  @Override
  public AbstractModel getModel() {
    return model;
  }

  /**
   * Compares uids position by position, so the same uids in a different order count as a change.
   * For example, [A,B] against [B,A] returns true.
   */
  private boolean measurementListHasChanged(List<Measurement> oldList, List<Measurement> newList) {
    if(oldList == null || oldList.size() != newList.size()) return true;
    for(int i = 0; i < oldList.size(); i++) {
      if(!oldList.get(i).getUid().equals(newList.get(i).getUid())) return true;
    }
    return false;
  }

  /**
   * A positive default reduce on the analyse takes priority; otherwise the value is derived from
   * the measurements' file sizes.
   */
  private static int calculateReduceFromFileSize(Analyse analyse, List<Measurement> measurementList) {
    int reduce = analyse.getDefaultReduce();
    if(reduce > 0) return reduce;

    return (ReduceFromFileSize.fromMeasurements(measurementList)).value();
  }

  /**
   * Fills the list lazily from the record groups on first use. Membership uses the list's
   * contains.
   */
  public boolean isMeasurementIncluded(Measurement measurement) {
    if(includedMeasurements == null) {
      parseMeasurementsFromRecordGroups();
    }
    return includedMeasurements.contains(measurement);
  }

  /**
   * On the first call, returns whether the setup filter matched any measurement; the list is then
   * filled in either case.
   */
  public boolean hasIncludedMeasurements() {
    if(includedMeasurements == null) {
      return parseMeasurementsFromRecordGroups();
    }
    return (includedMeasurements != null);
  }

  @Override
  public void applyChanges(ProgressManager manager) {
    dataSet.applyChanges(manager);
  }

  @Override
  public ModelProperties.CriticalValues getCriticalValues() {
    return new ModelProperties.CriticalValues(model, analyse);
  }

  public DataSet getDataSet() {
    return dataSet;
  }

  /**
   * Requires the included list to be set already. Only measurements that have at least one child
   * contribute, and each one contributes its root sample.
   */
  @Override
  public List<Sample> getIncludedSampleList() {
    List<Sample> samples = new ArrayList<>();
    for(Measurement m : includedMeasurements) {
      if(this.isMeasurementIncluded(m) && m.getChildCount() > 0) {
        samples.add(m.getRootSample());
      }
    }
    return samples;
  }

  /**
   * Measurements are gathered group by group in sorted order. If the setup keeps none of them, or
   * there is no setup, all of them are used and false is returned. Example: the groups give A,B,C
   * and the setup lists B; the list becomes [B] and the result is true.
   */
  private boolean parseMeasurementsFromRecordGroups() {
    // Collect the measurements of the sorted record groups
    List<Measurement> list = new ArrayList<>();
    for(AnalyseSpectralGroup group : MeasurementDataSource.getSortedGroups(analyse.getGroups())) {
      list.addAll(MeasurementDataSource.getSortedMeasurements(group));
    }
    
    // Filter measurements
    if(analyse.getSetupXmlNode() != null) {
      includedMeasurements = new ModelXmlFormat().filterMeasurements(list, analyse.getSetupXmlNode());
    }
    
    // Is the filtered measurement list empty?
    if(includedMeasurements == null || includedMeasurements.isEmpty()) {
      includedMeasurements = list;  
      return false;
    }

    return true;
  }

  /**
   * Requires a prior load, because the common settings, data set and included list are set there.
   * The saved reduce is what the next load compares against before it reuses the pixels.
   */
  @Override
  public void saveXml(Element element) {
    format.saveIncludedMeasurements(element, includedMeasurements);
    commonModelSettings.saveXml(element, model);
    format.savePixels(element, dataSet);
    // Save the reduce
    XmlParserHelper.addElement(element, "reduce", String.valueOf(reduce));
  }

  /**
   * Names that start with "model" build the model on demand; "Xres" and "Xres Test" need an
   * existing model. Any unknown name throws.
   */
  @Override
  public AbstractDataMatrix getEvinceMatrix(BreezeProgress progress, String matrixType) {
    if(matrixType.equals("origmatrix")) {
      return dataSet.getOriginalMatrix();
    } else if(matrixType.equals("xtraining")){
      return dataSet.getMatrix(0);
    } else if(matrixType.startsWith("model")) {
      // THe model matrix must then be created.
      return getOrCreateModelMatrix(progress, matrixType);
    } else if(matrixType.equals("background")) {
      return backgroundDataSet.getMatrix(0);
    } else if(matrixType.equals("Xres")) {
      // Return the predicted residual
      return model.getMatrixByName("Xres");
    } else if(matrixType.equals("Xres Test")) {
      // Return the predicted residual for test
      return model.getLocalPredictionNode().getMatrixByName("Xres Test");
    } else {
      throw new RuntimeException("SampleModelDataHelper: No such matrix type " + matrixType);
    }
  }

  /**
   * Finds the model as the node named after the analyse uid; returns null without a data set or
   * analyse.
   */
  protected AbstractModel getAbstractModel() {
    if(dataSet != null && analyse != null) {
      return (AbstractModel) dataSet.getNodeByName(analyse.getUid());
    } else return null;
  }

  private AbstractDataMatrix getOrCreateModelMatrix(BreezeProgress progress, String matrixType) {
    AbstractModel localModel = getOrCreateModel(progress);

    return DataTemplatesHelper.getMatrix(localModel, matrixType);
  }

  /**
   * Reuses the named node when it exists. Otherwise it creates a "pca" model, names it with the
   * analyse uid so getAbstractModel finds it later, and applies the setup properties once at
   * creation. The result stays null without a data set.
   */
  private AbstractModel getOrCreateModel(BreezeProgress progress) {
    String sampleId = analyse.getUid();

    model = getAbstractModel();
    if(model == null && dataSet != null) {
      model = dataSet.createModel((BreezeProgressManager) progress, "pca", 2.0);

      if(model != null) {
        model.setName(sampleId);
        
        // Set the properties from the xml
        ModelProperties.setFromProperties((BreezeProgressManager) progress, model, analyse, true);

        model.setEnabled(true);

      }
    }
    return model;
  }

  /**
   * Reads and writes setup XML where a "samples" element holds "sample" children with a uid
   * attribute and text of integer indexes, and a "pixels" element holds the text of the included
   * pixel indexes.
   */
  private static class ModelXmlFormat {
    /**
     * @param unfilteredMeasurements The list of sorted measurements
     */
    public List<Measurement> filterMeasurements(List<Measurement> unfilteredMeasurements, Node xmlSetup) {
      List<UidIndex> uidListFromFile = new ArrayList<>();
      parse(xmlSetup, uidListFromFile, "sample");
      return filter(unfilteredMeasurements, uidListFromFile);
    }

    /**
     * Returns measurements matching the entries in excludeMeasurements 
     */
    private List<Measurement> filter(List<Measurement> unfilteredMeasurements, List<UidIndex> excludeMeasurements) {
      List<Measurement> filteredList = new ArrayList<>();
      for(Measurement m : unfilteredMeasurements) {
        if(hasUid(excludeMeasurements, m.getUid()) ) {
          filteredList.add(m);
        }
      }
      return filteredList;
    }

    private boolean hasUid(List<UidIndex> uidList, String uid) {
      for(UidIndex uidIndex : uidList) {
        if(uidIndex.getUid().equals(uid)) return true;
      }
      return false;
    }

    private boolean hasUidIndex(List<UidIndex> uidList, String uid, int index) {
      for(UidIndex uidIndex : uidList) {
        if(uidIndex.getUid().equals(uid)) {
          if(uidIndex.hasIndex(index)) return true;
        }
      }
      return false;
    }

    /**
     * Looks for containers named elementName plus "s", for example "samples" holding "sample". It
     * adds one entry per child with no segment, whose text is parsed as a list of integers.
     */
    private void parse(Node xmlSetup, List<UidIndex> uidIndexList, String elementName) {
      List<Node> nodeList = XmlParserHelper.getNodeList(xmlSetup, elementName + "s", null);
      for(Node node : nodeList) {
        List<Node> nodeSampleList = XmlParserHelper.getNodeList(node, elementName, null);
        for(Node nodeSample : nodeSampleList) {
          // Add the uid
          String blob = XmlParserHelper.getAttribute(nodeSample, "uid");
          
          // Create and add the blob
          UidIndex uidIndex = new UidIndex(blob, null);
          uidIndexList.add(uidIndex);

          // And the excluded indexes
          for(Integer index : new CompactIntegerList(nodeSample.getTextContent())) {
            uidIndex.addIndex(index);
          }
        }
      }
    }

    private CompactIntegerList parsePixels(Node xmlSetup) {
      List<Node> nodeList = XmlParserHelper.getNodeList(xmlSetup, "pixels", null);
      if(nodeList.size() == 1) {
        return new CompactIntegerList(nodeList.get(0).getTextContent());
      }
      return null;
    }

    /**
     * The "number" attribute records the count. For example, 3 measurements give number="3" with
     * three uid-only sample children.
     */
    private void saveIncludedMeasurements(Node xmlSetupNode, List<Measurement> measurementList) {
      Element nodeSamples = XmlParserHelper.addElement(xmlSetupNode, "samples");
      for(Measurement measurement : measurementList) {
        Element nodeSample = XmlParserHelper.addElement(nodeSamples, "sample");
        
        // Add the sample id
        nodeSample.setAttribute("uid", measurement.getUid());
      }
      XmlParserHelper.setAttribute(nodeSamples, "number", measurementList.size());
    }

    /**
     * Collects every index whose flag is true. For example, flags true at 0, 1, 2 and 5 store the
     * list 0, 1, 2, 5, which parsePixels reads back.
     */
    public void savePixels(Element xmlSetup, DataSet dataSet) {
      Element pixelNode = XmlParserHelper.addElement(xmlSetup, "pixels");

      InnerColumnBoolean column = (InnerColumnBoolean) dataSet.getObsDataInfo().getPrimaryColumnByType(4);

      CompactIntegerList pixels = new CompactIntegerList();
      for(int i=0; i<column.getSize(); i++) {
        if(column.getValueBool(i)) pixels.add(i);
      }

      pixelNode.setTextContent(pixels.toString());      
    }
  }

  @Override
  public void updateTransformation(ModelProperties.TransformationProperties transformation) {
    commonModelSettings.updateTransformation(transformation);
  }

  @Override
  public void updateIncludedWavelengths(boolean[] includedWavelength) {
    commonModelSettings.updateIncludedWavelengths(includedWavelength);
  }

  @Override
  public HashMap<Transformation, ModelProperties.TransformationProperties> getTransformations() {
    return commonModelSettings.getTransformations();
  }

  /**
   * The row count of the first matrix in the data set.
   */
  public int getPixelCount() {
    return dataSet.getMatrix(0).getN();
  }

  public RtObjectIdentificationHelper.RtIdentifiedObjectList getObjects() {
    return RtObjectIdentificationHelper.identifyAreas(createBinaryMatrix(), 0, 10, 0);
  }

  /**
   * Creates a binary image for objects
   */
  private SegmentationMatrix createBinaryMatrix() {
    FoldMatrix matrix = new FoldMatrix(dataSet.getMatrix(0));
    int N = matrix.getN();
    int K = matrix.getK();
    SegmentationMatrix segMatrix = new SegmentationMatrix(N, K);
    int[] fNref = matrix.getFNref();

    for(int k=0; k<K; k++) {
      for(int i=0; i<N; i++) {
        if(fNref[k*N+i] >= 0) segMatrix.setValue(i, k, 1);
      }
    }

    return segMatrix;
  }

  @Override
  public boolean isWavelengthIndexIncluded(int index) {
    return commonModelSettings.isWavelengthIndexIncluded(index);
  }

  @Override
  public float getWavelengthImportance(int index) {
    return commonModelSettings.getWavelengthImportance(model, index);
  }

  public int getWavelengthCount() {
    return commonModelSettings.getWavelengthCount();
  }

  /**
   * Requires a loaded model.
   */
  public void setDcrit(boolean isDcrit) {
    model.setUseDcrit(isDcrit);
  }

  public void setHotellingT2(boolean isHotellingT2) {
    model.setUseHotelling(isHotellingT2);
  }

  /**
   * Closes the project through the data set and clears the data set field, so hasValidDataSet is
   * false and the next load rebuilds.
   */
  @Override
  public void close() {
    if(dataSet != null) {
      dataSet.getProject_GUI().closeProjectNow();
      dataSet = null;
    }
  }

  /**
   * Replaces all category factors with a single "SampleCategory" factor holding the class
   * "Sample", adds the model properties to the analyse, saves the model, and then saves the
   * analyse setup through this object.
   */
  @Override
  public void finishAndSave(BreezeProgressManager progress) {
    // Set a temporary category
    analyse.getCategoryFactors().clear();
    CategoryFactor categoryFactor = analyse.getCategoryFactors().add(new CategoryFactor("SampleCategory"));
    categoryFactor.addClass("Sample");

    // Add the model to the analyse
    analyse.addModelPropertiesToAnalyse(model);

    // Do some general model saving
    commonModelSettings.saveEvinceModel(progress);

    // Save the setup
    analyse.save(this);
  }

  @Override
  public Analyse getAnalyse() {
    return analyse;
  }
}
