/*
 * Builds the data matrices the visualization asks for, selected by a type string, from a
 * measurement's raw data or from its dark and white references. getInmatrix resolves the
 * measurement and reuses a cached data set or builds one. Building reads frames with a reduce
 * factor, imports them into the primary case, excludes edge wavelengths and transforms the data,
 * marks training pixels from samples, and sets the resolution. It then returns the original
 * matrix, training matrix, descriptors, PCA output or prediction output. Reference matrices skip
 * the data set and go through a static single-entry cache, which clearSpectralMatrixCache empties.
 */
package se.telsatia.breeze.evince.data;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.IntHolder;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.image.RtPixel;
import se.telsatia.breeze.common.util.image.RtSpatialObject;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.CachedRawFile;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.entry.MeasurementOrSample;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.ReduceFromFileSize;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.evince.matrix.FrameMatrix;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailImage;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.mda.model.ModelException;

public class SampleDataHelper {

  public static class RawFileNotFoundException extends ErrorHandler.InformationMessageException {
    public RawFileNotFoundException(String message) {
      super(message);
    }    
  }
  
  /**
   * Shared by all callers, and holds the dark and white matrices of only the last measurement
   * requested.
   */
  private static final SpectralMatrixCache matrixCache = new SpectralMatrixCache();

  public static AbstractDataMatrix getInmatrix(Project_GUI project_GUI, BreezeProgressManager pManager,
      UpdateVisualizationJob visualizationJob, Analyse analyse, final String matrixType) {
    
    return getInmatrix(project_GUI, pManager, analyse, matrixType, (MeasurementOrSample) visualizationJob.getEntryData());
  }

  /**
   * A Sample entry is replaced by its measurement for building and caching, and a new data set is
   * stored under the measurement.
   */
  public static AbstractDataMatrix getInmatrix(Project_GUI project_GUI, BreezeProgressManager pManager, Analyse analyse,
      String matrixType, MeasurementOrSample entrydata) {
    DataSet dataSet = DataSetCache.get(entrydata);
    Measurement measurement = null;
    if (entrydata instanceof Sample) {
      measurement = ((Sample) entrydata).measurement();
    } else {
      measurement = (Measurement)entrydata;
    }
    
    
    // Reference types are served before any data set is looked up or built, so they need no raw
    // data set.
    if (matrixType.startsWith("reference")) {         
      return getReferenceMatrixByReflectance(measurement, matrixType);
    }
    
    // A missing data set, or one whose hasX is zero, is rebuilt from raw data. Without raw data
    // this throws the information exception instead.
    if (dataSet == null || dataSet.hasX().doubleValue() == 0.0) {   
      if (!measurement.hasData()) {
        throw new RawFileNotFoundException("Measurement has no data");      
      }
      
      dataSet = createDataSet(project_GUI, measurement, pManager, calcReduce(measurement));
   
      DataSetCache.set(measurement, dataSet);
    }

    // Exact names pick a matrix, and names starting with prediction or classification carry a
    // workflow id. Any other type throws.
    if (matrixType.equals("origmatrix")) {
      return dataSet.getOriginalMatrix();
    } else if (matrixType.equals("xtraining")) {
      return dataSet.getMatrix(0);

    } else if (matrixType.equals("descriptors")) {
      final DataSet descDataSet = DataTemplatesHelper.getDescriptorsDataSet(pManager, dataSet);
      return descDataSet.getMatrix(0);
    } else if (matrixType.equals("model")) {
      return createPcaModelMatrix(pManager, dataSet);


    } else if (matrixType.equals("model_xres")) {
      // A PCA built with argument 0 supplies its xres matrix. A null model gives a null result.
      final AbstractModel model = DataTemplatesHelper.createPCA(pManager, dataSet, 0);
      if (model == null) {
        return null;
      }
      return model.getMatrixByName("xres");
    } else if (matrixType.startsWith("prediction") || matrixType.startsWith("classification")) {
      return createPredictionAndGetYpredMatrix(pManager, matrixType, dataSet, analyse);
    } else {
      throw new RuntimeException("SampleDataHelper: No such matrix type " + matrixType);
    }


  }

  /**
   * A positive workflow default is used as is. Zero or a negative value falls back to a factor
   * derived from the file size.
   */
  private static int calcReduce(Measurement measurement) {
    int reduce = measurement.getWorkflow().getDefaultReduce();
    if (reduce > 0) {
      return reduce;
    }
    return ReduceFromFileSize.fromMeasurement(measurement).value();
  }

  /**
   * The Resolution meta value, when present, becomes the cell area with unit mm. Without it the
   * case is left unchanged.
   */
  private static void setResolution(DataSet dataSet, Measurement measurement) {
    String resolutionStr = measurement.getMetaValue("Resolution");
    if (resolutionStr != null) {
      final Case dataCase = dataSet.getCase();
      dataCase.setCellArea(NiceDataFormat.toNumber(resolutionStr));
      dataCase.setCellUnit("mm");
    }
  }

  /**
   * Returns the score matrix T of a PCA built with argument 2. A ModelNoDataException is rethrown
   * as a RuntimeException with a plain message.
   */
  private static AbstractDataMatrix createPcaModelMatrix(BreezeProgressManager pManager, DataSet dataSet) {
    AbstractDataMatrix matrix = null;
    try {
      final AbstractModel model = DataTemplatesHelper.createPCA(pManager, dataSet, 2);
      if (model == null) {
        return null;
      }

      matrix = model.getMatrixByName("T");
    } catch (ModelException.ModelNoDataException e) {
      throw new RuntimeException("Not enough data to create model");
    }
    return matrix;
  }

  /**
   * Example: "prediction_abc" gives workflow id "abc". With no underscore, indexOf returns -1 and
   * the whole string becomes the id. An existing prediction under Predictions is reused; otherwise
   * one is created from the model. The result is the last matrix of the Ypred container.
   */
  private static AbstractDataMatrix createPredictionAndGetYpredMatrix(BreezeProgressManager pManager, final String matrixType,
      DataSet dataSet, Analyse analyse) {
    AbstractPrediction prediction = null;
    int pos = matrixType.indexOf("_");
    final String workflowId = matrixType.substring(pos + 1);
    DataSet predDataSet = dataSet;
    // "average" must appear after the first character to switch to the averaged data set.
    if (matrixType.indexOf("average") > 0) {
      predDataSet = DataTemplatesHelper.getAverageDataSet(pManager, dataSet);
    }

    final DataTreeClass predictions = (DataTreeClass) predDataSet.getNodeByName("Predictions");
    if (predictions != null) {
      prediction = (AbstractPrediction) predictions.getNodeByName(workflowId);
    }

    if (prediction == null) {
      final DataTreeClass root = (DataTreeClass) predDataSet.getRoot();
      AbstractModel model = (AbstractModel) root.getNodeByName(workflowId);
      if (model == null) {
        // When the root has no model with this id, only the first model loaded from the project
        // file is used. It is renamed to the id and added to the root, so the next call finds it
        // there.
        final Object[] models = EvinceScriptCommands.loadModels(pManager, analyse.getProjectFile().getAbsolutePath());
        model = (AbstractModel) models[0];
        model.setName(workflowId);
        root.addTreeNode(model);
      }

      final Properties properties = new Properties();
      prediction = (AbstractPrediction) model.createPrediction(pManager, predDataSet, properties);
    }

    final MatrixContainer ypred = (MatrixContainer) prediction.getNodeByName("Ypred");
    return ypred.getLastAbstractMatrix();
  }

  /**
   * Example: "reference_1_line" gives reflectance 1 and type "line", while "reference" alone gives
   * 0 and an empty type. Returns null when the measurement has no references.
   */
  private static AbstractDataMatrix getReferenceMatrixByReflectance(Measurement measurement, String matrixType) {
    AbstractDataMatrix inmatrix;
    if (measurement.hasReferences()) {
      String[] split = matrixType.split("_");
      int reflectance = 0;
      if (split.length>1) {
        reflectance = RtDataFormat.toNumberInt(split[1]);
      }
      String type = "";
      if (split.length>2) {
        type = split[2];
      }      
      inmatrix = matrixCache.getMatrix(measurement, reflectance, type);
    } else {
      inmatrix = null;
    }
    return inmatrix;
  }

  /**
   * The steps run in order: read frames, import the matrix into the case, link matrix and data
   * set, transform, select training pixels, then set resolution.
   */
  private static DataSet createDataSet(Project_GUI project_GUI, Measurement measurement, BreezeProgressManager pManager, int reduce) {
    Workflow workflow = measurement.getWorkflow();
    Case newCase = project_GUI.getOrCreatePrimaryCase();

    // The reduce from calcReduce overrides the one in the reference settings, so frames are read
    // at the same reduction used later for pixel indexing.
    RtFramePredictor.RefSettings refSettings = measurement.getRefSettings(null);
    refSettings.reduce = new FrameListFromRaw.Reduce(reduce);
    final FrameMatrix matrix = FrameMatrix.readReferenceOrRawFrameMatrix(pManager, measurement, refSettings);
    DataSet dataSet = newCase.importCaseFromMatrix(matrix, project_GUI, pManager, reduce);
    // Runs after the import because it needs the data set that the import returns.
    matrix.initiateCaseAndDataSet(newCase, dataSet, refSettings);
    dataSet.setName(measurement.getName() + "(" + measurement.getUid() + ")");

    transformData(pManager, dataSet, workflow);
    includeOnlySamplePixels(pManager, measurement, dataSet, reduce);
  
    setResolution(dataSet, measurement);
    return dataSet;
  }
  
  
  /**
   * First drops the given percentages of wavelengths at the start and end. X-ray data then gets a
   * logarithm modification with log10 set to false. Other data is centered, and SNV correction is
   * added only when the workflow enables it and there are more than 3 variables.
   */
  private static void transformData(BreezeProgressManager pManager, DataSet dataSet, Workflow workflow) {
    //DEFAULT TRANSFORM
	  double numStartPercent = workflow.getModellingDefaultExcludeWavelengthsBeginningPercent();
	  double numEndPercent = workflow.getModellingDefaultExcludeWavelengthsEndPercent();
	  DataTemplatesHelper.excludeWavelength(pManager, dataSet, numStartPercent, numEndPercent);
	  if (workflow.isXrayData()) {
	    Properties properties = new Properties();
	    properties.put("log10", false);
	    dataSet.createModification(pManager, "var", "logarithm", (Double[])null, properties);
	  }
	  else {
	    dataSet.createModification(pManager, "var", "center");
  	  if (workflow.getModellingExplorePixelSnv() && dataSet.getOriginalMatrix().getK() > 3) {
  	    dataSet.createModification(pManager, "var", "snvcorrection");
  	  }
	  }
  }
  
  /**
   * Does nothing when there are no samples. Otherwise it clears the type-1 primary observation
   * column and sets it true for each sample pixel. Background exclusion then unmarks some of those
   * pixels, and references are updated at the end.
   */
  private static void includeOnlySamplePixels(BreezeProgressManager pManager, Measurement measurement, DataSet dataSet, int reduce) {
    AbstractDataMatrix originalMatrix = dataSet.getOriginalMatrix();
    final FoldMatrix foldMatrix = new FoldMatrix(originalMatrix);
    ObservationInfo obsDataInfo = dataSet.getObsDataInfo();
    InnerColumnBoolean trainColumn = (InnerColumnBoolean)(Object)obsDataInfo.getPrimaryColumnByType(1);

    List<Sample> samples = getSamples(measurement);      
    SegmentationNodeList segmentations = measurement.getSegmentationsForCurrentLevel(null);

    File predictionRawFile = measurement.getPredictionRawFile();
    
    CachedRawFile predictions = null;
    // A prediction file that cannot be opened leaves predictions null, which skips background
    // exclusion.
    if (predictionRawFile.exists()) {
      try {
        predictions = new CachedRawFile(measurement, new MeasurementFileLocation.Prediction(), new FrameListFromRaw.Reduce(reduce));
      } catch (FileNotFoundException e) {
      }
    }
    if(samples.isEmpty() == false) {
      trainColumn.fillColumn(false);
      IntHolder numberOfPixelsIncluded = new IntHolder();
      for (Sample s : samples) {
        RtSpatialObject spatialObject = s.getCachedSpatialObject();
        if (spatialObject != null) {
          // Pixel coordinates are divided by reduce to reach the matrix grid. Example: with reduce
          // 4, pixel x=10, y=7 maps to row 1, column 2.
          spatialObject.forEveryPixel((x,y,v)->{
            trainColumn.setValueBool(foldMatrix.getIndex(y/reduce, x/reduce), true);
            // The counter counts every visited pixel, including several that map to the same cell.
            // It counts before background exclusion.
            numberOfPixelsIncluded.increase();
          });
        } else {
          for (RtPixel pixel : s.getObjectPixels()) {
            trainColumn.setValueBool(foldMatrix.getIndex(pixel.y/reduce, pixel.x/reduce), true);
            numberOfPixelsIncluded.increase();          
          }
        }
        
        // Exclude pixels that the segmentation prediction classifies as background (class 0)
        if (predictions!=null && segmentations.size()>0) {
          // This runs inside the sample loop, so every segmentation scan covers all rows once per
          // sample.
          for (SegmentationNode seg : segmentations) {
            final BasicAnalyse analyse = seg.getAnalyse();
            final Factor factor = seg.getFactor();
            // A negative layer means no band matches this analysis and factor, so that
            // segmentation is skipped.
            int layer = ThumbnailImage.getBandLayer(predictions.header().bandNames(), analyse, factor);
            if (layer>=0) {
              List<RawFrame> frames = predictions.readFrames();
              // Matrix row y is read from frame y and column x from position x of the chosen
              // layer. Only cells still marked true are checked.
              for (int y=0;y<foldMatrix.getN();y++) {
                Frame frame = frames.get(y);
                for (int x=0;x<foldMatrix.getK();x++) {
                  int i = foldMatrix.getIndex(y, x);
                  if (trainColumn.getValueBool(i)) {
                    int classIndex = (int)frame.getFrameValue(layer, x);
                    if (classIndex == 0) {
                      trainColumn.setValueBool(i, false);
                    }
                  }
                }
              }              
            }
          }
        }

        
      }
      if (numberOfPixelsIncluded.getValue()<5) { //in case too few pixels are selected, include back everything!
        trainColumn.fillColumn(true);
      }

      // Called after the training column has changed, so the data set's references reflect the new
      // selection.
      dataSet.updateReferences(pManager, true);
    }
    
  }

  /**
   * An explicit segmentation id wins. Otherwise samples come from the workflow level, falling back
   * one level when none are found. Example: level 3 empty gives level 2, while an empty level 1
   * stays empty.
   */
  private static List<Sample> getSamples(Measurement measurement) {
    Workflow workflow = measurement.getWorkflow();
    final int segmentationLevel = workflow.getSegmentationLevel();
    String segmentationId = workflow.getSegmentationId();
    if (segmentationId != null) {
      return measurement.getSamples(segmentationId);
    }
    
    List<Sample> samples = measurement.getSamples(segmentationLevel);
    if (samples.isEmpty() && segmentationLevel>1) {
      samples = measurement.getSamples(segmentationLevel-1);      
    }
    
    return samples;
  }
  
  
  /**
   * Single-entry cache keyed by measurement equality. A different measurement replaces both
   * matrices.
   */
  public static class SpectralMatrixCache {
    private Measurement measurement; 
    private FrameMatrix darkMatrix;
    private FrameMatrix whiteMatrix;
    
    public AbstractDataMatrix getMatrix(Measurement measurement, int reflectance, final String type) {
      // On the first call the stored measurement is null, and equals(null) is false, so the
      // matrices are built.
      if (!measurement.equals(this.measurement)) {
        this.measurement = measurement;
        RawHeader header = measurement.rawFile().header();
        darkMatrix = createMatrix(measurement.darkReference(), header);
        whiteMatrix = createWhiteMatrix(measurement.whiteReference(), header);
      }
      // For X-ray data and type "line", the per-pixel average row is returned instead of the full
      // matrix.
      boolean showPixels = measurement.isXrayData();
      FrameMatrix matrix = getMatrix(reflectance);
      if (showPixels && type.equals("line") && matrix != null) {
        return getAverageForAllPixels(matrix);
      } else {
        return matrix;  
      }      
    }
    
    /**
     * Produces one row of pixels·wavelengths values in wavelength-major order, index = w·pixels +
     * x. Example: with 3 pixels and 2 wavelengths, index 4 is wavelength 1, pixel 1. Each value is
     * the mean over the rows of that band's matrix. Row and column share one description object.
     */
    public static AbstractDataMatrix getAverageForAllPixels(FrameMatrix matrix) {
      int pixels = matrix.getFoldK();
      int wavelength = matrix.getK();
      AbstractDataMatrix average = new MVmatrix(1, pixels * wavelength);
      Description spectraDescription = new Description(average.getK());
      spectraDescription.addStringColumn("Wavelength");
      average.setRowDescription(spectraDescription);
      average.setColumnDescription(spectraDescription);
      int index = 0;
      for (int w=0;w<wavelength;w++) {
        AbstractDataMatrix wm = matrix.getMatrixAt(w);
        for (int x=0;x<pixels;x++) {
          spectraDescription.setValue(index, 0, wm.getName()+":"+wm.getColumnDescription(x, 0));        
          int number = wm.getN();
          // A band matrix with no rows leaves zeros and avoids dividing by zero.
          if (number > 0) {
            for (int i=0;i<number;i++) {
              double v = average.getValue(0, index);
              average.setValue(0, index, v + wm.getValue(i, x));    
            }
            double v = average.getValue(0, index);
            average.setValue(0, index, v / number);
          }
          index++;
        }
      }
      return average;
    }

    /**
     * Reflectance 0 selects the dark matrix, and any other value selects the white one.
     */
    private FrameMatrix getMatrix(int reflectance) {
      if (reflectance==0) {
        return darkMatrix;
      }
      return whiteMatrix;
    }

    public void clear() {
      measurement = null;
      darkMatrix = null;
      whiteMatrix = null;
    }
    
  }
  
  public static void clearSpectralMatrixCache() {
    matrixCache.clear();
  }
  
  public static FrameMatrix createMatrix(RawFile file) {
    return createMatrix(file, file.header());
  }
  
  /**
   * Each column k of the white matrix is multiplied by valuesInv[k] of the reference target. A
   * missing target or a missing matrix leaves the result unscaled.
   */
  public static FrameMatrix createWhiteMatrix(SpectralReference.WhiteReference whiteReference, RawHeader header) {
    FrameMatrix matrix = createMatrix(whiteReference, header);
    RtReferenceTarget referenceTarget = whiteReference.getReferenceTarget();
    if (referenceTarget!=null && matrix!=null) {
      float[] valuesInv = referenceTarget.getValuesInv();
      for (int n=0;n<matrix.getN();n++) {
        for (int k=0;k<matrix.getK();k++) {
          double v = matrix.getValue(n, k);
          matrix.setValue(n, k, v * valuesInv[k]);
        }
      }
    }
    return matrix;
  }
  
  /**
   * Returns null when the file is absent. Frames are padded to at least 25, and each band matrix
   * and description row gets its band name in header order.
   */
  public static FrameMatrix createMatrix(RawFile file, RawHeader header) {
    if (file.file()==null || !file.file().exists()) {
      return null;
    }
    
    List<RawFrame> frames = getFrames(file, 25);
    FrameMatrix matrix = new FrameMatrix(frames);
    
    Description description = new Description(header.bandCount().value);
    description.setID(0);
    matrix.setColumnDescription(description);

    InnerColumnString column = description.addStringColumn("Wavelength");
    
    int index = 0;
    for (String name : header.bandNames()) {      
      matrix.getMatrixAt(index).setName(name);
      column.setValue(index++, name);
    }

    return matrix;
  }

  // Repeats frames so that at least minNumber frames are returned
  private static List<RawFrame> getFrames(RawFile file, int minNumber) {
    List<RawFrame> frames = file.readFrames();
    if (frames.size()>=minNumber) {
      return frames;
    }
    List<RawFrame> framesAdded = new ArrayList<>();
    // Example: 10 frames with minimum 25 gives factor 3, so each frame appears 3 times in a row,
    // 30 frames in all.
    int factor = (int)Math.ceil((float)minNumber / frames.size());
    for (RawFrame frame : frames) {
      for (int i=0;i<factor;i++) {
        framesAdded.add(frame);
      }
    }
    return framesAdded;
  }

}
