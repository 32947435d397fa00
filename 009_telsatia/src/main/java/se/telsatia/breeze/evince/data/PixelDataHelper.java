/*
 * Resolves a matrix name requested for a measurement or sample into a data matrix for
 * visualization. Names starting with "reference" are served from a static cache shared by all
 * callers. Any other name first makes sure a data set is cached for the measurement, rebuilding it
 * when it is absent, empty or flagged for reload. It then derives the requested matrix from that
 * data set: the original matrix, the first matrix, PCA output, a model prediction or a descriptor
 * data set. Building a data set reads frames, imports them into the project's primary case, labels
 * variable types and applies workflow transforms. It then sets which observations are used,
 * carrying earlier flags over on a reload.
 */
package se.telsatia.breeze.evince.data;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.BitSet;
import java.util.List;
import java.util.Properties;

import se.telsatia.breeze.backend.realtime.RtFramePredictor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.entry.tree.analysistree.DescriptorTreeNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNode;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationNodeList;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.segmentation.model.ModelExpressionSegmentation;
import se.telsatia.breeze.common.util.IntHolder;
import se.telsatia.breeze.common.util.image.RtPixel2D;
import se.telsatia.breeze.common.util.image.RtSpatialObject;
import se.telsatia.breeze.common.util.raw.CachedRawFile;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.entry.MeasurementOrSample;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.analyse.model.ReduceFromFileSize;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.sample.SampleSegmentationColumn;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.evince.DataSetCache;
import se.telsatia.breeze.evince.data.queue.UpdateVisualizationJob;
import se.telsatia.breeze.evince.matrix.FrameMatrix;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailImage;
import se.telsatia.breeze.frontend.main.record.measurement.panel.PixelExplorePanel;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.classes.ClassSettings;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.InnerColumnPredClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBooleanIncExc;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnType;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.MatrixContainer;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;
import se.telsatia.mda.model.ModelException;

/**
 * This class is an abstraction between the Data retrieval and the data utilization. The cache in
 * this class is static and therefore shared among all callers. Think of this class as more of a factory
 */
public class PixelDataHelper {

    /**
     * Cache for all spectral references
     */
    private static final SpectralMatrixCache matrixCache = new SpectralMatrixCache();

    /**
     * Variant for queued visualization jobs. The job's entry data must be a Measurement or Sample,
     * otherwise the cast fails with a ClassCastException.
     */
    public static AbstractDataMatrix getInmatrix(Project_GUI projectGUI, BreezeProgressManager pm,
            UpdateVisualizationJob job, Analyse analyse, String matrixName) {
        Object entryData = job.getEntryData();
        return getInmatrix(projectGUI, pm, analyse, matrixName, (MeasurementOrSample) entryData);

    }

    public static AbstractDataMatrix getInmatrix(Project_GUI projectGUI, BreezeProgressManager pm,
            Analyse analyse, String matrixName, MeasurementOrSample ms) {
        DataSet dataSet = DataSetCache.get(ms);
        // A sample resolves to its parent measurement, and the frame data, the reduce factor and
        // the cache store below all use that measurement.
        Measurement measurement;
        if (ms instanceof Sample) {
            measurement = ((Sample) ms).measurement();
        } else {
            measurement = (Measurement) ms;
        }
        // Reference matrices bypass the data set entirely and are fetched from the shared cache by
        // measurement and name.
        if (matrixName.startsWith("reference")) {
            return matrixCache.getMatrix(measurement, matrixName);
        } else {
            //For all others, make sure we have original matrix
            if (dataSet == null || dataSet.hasX().doubleValue() == 0 || dataSet.isReload()) {
                // Reached when no data set is cached, the cached one has no X data, or it is
                // flagged for reload. Without stored data there is nothing to build from, so an
                // informational RawFileNotFoundException is thrown.
                if (!measurement.hasData()) {
                    throw new RawFileNotFoundException("Measurement has no data");
                }
                BitSet obsInfo = null;
                BitSet varInfo = null;
                if (dataSet != null) {
                    // On reload, the type-1 boolean columns of observations and variables are
                    // captured before the close so the rebuilt set can restore them. A data set
                    // that is merely empty is closed without keeping its flags, so sample pixels
                    // are computed afresh.
                    if (dataSet.isReload()) {
                        obsInfo = ((InnerColumnBoolean) dataSet.getObsDataInfo().getPrimaryColumnByType(1))
                                .getValues();
                        varInfo = ((InnerColumnBoolean) dataSet.getVarDataInfo().getPrimaryColumnByType(1))
                                .getValues();
                    }
                    dataSet.close();
                }
                // This reduce factor is passed on to frame reading, pixel mapping and prediction
                // file reading.
                int reduce = calcReduce(measurement);
                dataSet = createDataSet(projectGUI, measurement, pm, reduce, obsInfo, varInfo);
                DataSetCache.set(measurement, dataSet);
            }
            // Each branch can rely on dataSet being non-null here. "model" and "model_p" take the
            // T and P matrices of a PCA built with argument 2, while "model_xres" builds its PCA
            // with argument 0 and returns "xres".
            if (matrixName.equals("origmatrix")) {
                return dataSet.getOriginalMatrix();
            } else if (matrixName.equals("xtraining")) {
                return dataSet.getMatrix(0);
            } else if (matrixName.equals("model")) {
                return createPcaModelMatrix(pm, dataSet, "T");
            } else if (matrixName.equals("model_p")) {
                return createPcaModelMatrix(pm, dataSet, "P");
            } else if (matrixName.equals("model_xres")) {
                AbstractModel pca = DataTemplatesHelper.createPCA(pm, dataSet, 0);
                return pca.getMatrixByName("xres");
            } else if (matrixName.startsWith("prediction") || matrixName.startsWith("classification")) {
                // For example, "prediction_M" predicts with model "M"; see
                // createPredictionAndGetYpredMatrix for how names are split.
                return createPredictionAndGetYpredMatrix(pm, matrixName, dataSet, analyse);
            } else if (matrixName.equals("descriptors")) {
                DataSet set = createDescriptorDataSet(pm, dataSet, measurement);
                return set.getMatrix(0);
            } else {
                // Any other name fails loudly instead of returning null.
                throw new RuntimeException("PixelDataHelper: No such matrix type " + matrixName);
            }
        }
    }

    /**
     * Returns the case's "Descriptors" data set, building it only on first request. Building
     * appends the measurement's prediction matrices to the frame matrix at the case's reduce
     * factor. Each variable from the returned start index onward is then flagged false, named
     * after its matrix and classed "Descriptor" in the Datatype category. Finally, every
     * category-factor descriptor of the workflow gets a prediction class column with classes
     * copied from the factor.
     */
    private static DataSet createDescriptorDataSet(BreezeProgressManager pm, DataSet dataSet,
            Measurement measurement) {
        DataSet ds;
        Case casteObj = dataSet.getCase();
        ds = (DataSet) casteObj.getDsContainer().getNodeByName("Descriptors");
        if (ds == null) {
            FrameMatrix frameMatrix = (FrameMatrix) casteObj.getOriginalMatrix();
            int startIndex =
                    frameMatrix.addPredictionMatrix(measurement,
                            new FrameListFromRaw.Reduce(casteObj.getReduce()));
            // The references are refreshed and the event fired before the variable columns are
            // fetched, so the loop below works on the variable info after the new matrices were
            // added.
            dataSet.updateReferences();
            dataSet.triggetDataInfoEvent(
                    new DataInfoEvent(dataSet.getVarDataInfo(), (byte) 10));
            InnerColumnBooleanIncExc bools =
                    (InnerColumnBooleanIncExc) dataSet.getVarDataInfo()
                            .getPrimaryColumnByType(1);
            InnerColumnString strings =
                    (InnerColumnString) dataSet.getVarDataInfo()
                            .getPrimaryColumnByType(0);
            InnerColumnClass type =
                    dataSet.getCategory(dataSet.getVarDataInfo(), "Datatype");
            // Covers the appended variables only: from startIndex up to the size of the Datatype
            // column created by createTypeCategory.
            for (int i = startIndex; i < type.getSize(); i++) {
                bools.setValueLocal(i, false);
                strings.setValueLocal(i, frameMatrix.getMatrixAt(i).getName());
                type.setValueShort(i, type.getHoldObject().addString("Descriptor", true));
            }
            // Refreshed again after the labels are written and before the descriptors data set is
            // derived from dataSet.
            dataSet.updateReferences();
            ds = DataTemplatesHelper.getDescriptorsDataSet(pm, dataSet);
            List<DescriptorTreeNode> descriptors =
                    PixelExplorePanel.getDescriptors(measurement.getWorkflow());
            for (DescriptorTreeNode node : descriptors) {
                if (node.getFactor() instanceof CategoryFactor) {
                    CategoryFactor f = (CategoryFactor) node.getFactor();
                    // The frame matrix column holding this descriptor is looked up by analyse uid,
                    // "_" and factor uid, for example "A1_F2".
                    int index =
                            frameMatrix.getMatrixIndex(node.getAnalyseUid() + "_" + node
                                    .getFactorUid());
                    ObservationInfo oi = ds.getObsDataInfo();
                    PredictionClasses pc = (PredictionClasses) oi.getGroupColumnByType(11);
                    // The type-11 group is created once, on the first category descriptor. Its
                    // inner columns store no values: each row's value is read from the frame
                    // matrix at the captured index and truncated to int.
                    if (pc == null) {
                        pc = new PredictionClasses(oi.getRowCount()) {
                            @Override
                            public InnerColumnClass createInnerColumn(String name,
                                    CellIdentifierModel ds, int maxsize) {
                                return new InnerColumnPredClass(name, this, ds, maxsize) {
                                    @Override
                                    public Object getValue(int row) {
                                        return (int) frameMatrix.getValue(row, index);
                                    }
                                };
                            }
                        };
                        oi.addTreeNode(pc);
                    }
                    // This is the column for this factor's uid inside the shared group; its class
                    // types are filled next.
                    InnerColumnPredClass ipc = pc.getPredictionClass(ds, f.getUid());
                    ClassTypes types = ipc.getHoldObject();
                    for (CatClass clazz : f.getAllClasses()) {
                        // The factor's no-class entry renames and recolours the existing first
                        // class setting. Every other class is appended with index types.size(), so
                        // class numbers follow the factor's class order, for example 1, 2, 3 after
                        // the no-class entry at 0.
                        if (clazz.isNoClass()) {
                            ClassSettings cs = types.get(0);
                            cs.setName(clazz.getName());
                            cs.setColor(clazz.getColor());
                        } else {
                            types.add(
                                    new ClassSettings(clazz.getName(), types.size(), clazz.getColor()));
                        }
                    }
                }
            }
        }
        return ds;
    }

    /**
     * A positive workflow default wins. Zero or a negative value falls back to a value computed
     * from the measurement's file size, so default 3 gives 3 and default 0 uses
     * ReduceFromFileSize.
     */
    public static int calcReduce(Measurement measurement) {
        int reduce;
        Workflow workflow = measurement.getWorkflow();
        int defaultReduce = workflow.getDefaultReduce();
        if (defaultReduce > 0) {
            reduce = defaultReduce;
        } else {
            reduce = ReduceFromFileSize.fromMeasurement(measurement).value();
        }
        return reduce;
    }

    private static void setCaseInformation(DataSet ds, Measurement measurement,
            RtFramePredictor.RefSettings refSettings) {
        // The "Resolution" metadata is optional. When present it is parsed into the case's cell
        // area with the unit "mm". The convert-to name from the reference settings is stored in
        // every case.
        Case dataCase = ds.getCase();
        String res = measurement.getMetaValue("Resolution");
        if (res != null) {
            double number = NiceDataFormat.toNumber(res);
            dataCase.setCellArea(number);
            dataCase.setCellUnit("mm");
        }
        dataCase.setConvertTo(refSettings.convertTo.name());
    }


    private static AbstractDataMatrix createPcaModelMatrix(BreezeProgressManager pm, DataSet dataset, String name) {
        try {
            // Builds a PCA with argument 2 and returns its matrix with the given name, or null
            // when no model is produced. Too little data is rethrown as a RuntimeException with a
            // readable message.
            final AbstractModel pca = DataTemplatesHelper.createPCA(pm, dataset, 2);
            if (pca == null) {
                return null;
            }
            return pca.getMatrixByName(name);
        } catch (ModelException.ModelNoDataException e) {
            throw new RuntimeException("Not enough data to create model");
        }
    }

    /**
     * Reuses an existing prediction found under "Predictions". Otherwise it takes the model from
     * the data set's root, or loads it from the analysis's project file, and predicts with it. The
     * result is the last matrix of the prediction's "Ypred" container.
     */
    private static AbstractDataMatrix createPredictionAndGetYpredMatrix(BreezeProgressManager pm, String name,
            DataSet dataset, Analyse analyse) {
        AbstractPrediction prediction = null;
        // The model name is everything after the first underscore, so "prediction_M" gives "M" and
        // a name without an underscore is used whole.
        String modelName = name.substring(name.indexOf('_') + 1);
        //Use the averaged data set when requested
        DataSet dataSetToUse = dataset;
        // The test is indexOf > 0, so "average" only counts after the first character. For
        // example, "prediction_average_M" predicts on the averaged set with the model name
        // "average_M".
        if (name.indexOf("average") > 0) {
            dataSetToUse = DataTemplatesHelper.getAverageDataSet(pm, dataset);
        }
        DataTreeClass predictions = (DataTreeClass) dataSetToUse.getNodeByName("Predictions");
        if (predictions != null) {
            prediction = (AbstractPrediction) predictions.getNodeByName(modelName);
        }
        if (prediction == null) {
            //Load the model (or use existing)
            DataTreeClass modelRoot =
                    (DataTreeClass) dataSetToUse.getRoot();
            AbstractModel model = (AbstractModel) modelRoot.getNodeByName(modelName);
            if (model == null) {
                // Only the first model loaded from the project file is used. It is renamed and
                // added under the root so later requests with this name find it there.
                model =
                        EvinceScriptCommands.loadModels(pm,
                                analyse.getProjectFile().getAbsolutePath())[0];
                model.setName(modelName);
                modelRoot.addTreeNode(model);
            }
            //Creation of a prediction with this dataset
            prediction = (AbstractPrediction) model.createPrediction(pm, dataSetToUse, new Properties());
        }
        return ((MatrixContainer) prediction.getNodeByName("Ypred")).getLastAbstractMatrix();
    }

    /**
     * The order matters: frames are read, imported into the primary case, typed and transformed
     * before observation flags are set. References are then updated before the case information is
     * written. Saved flags are restored only when both the observation and variable sets exist;
     * otherwise usage is computed from sample pixels.
     */
    private static DataSet createDataSet(Project_GUI projectGUI, Measurement measurement,
            BreezeProgressManager pm, int reduce, BitSet obs, BitSet vars) {
        Workflow workflow = measurement.getWorkflow();

        Case aCase = projectGUI.getOrCreatePrimaryCase();

        //Read the reference or raw frames
        RtFramePredictor.RefSettings refSettings =
                measurement.getRefSettings(workflow.getPixelExploreReferenceConvertTo());
        // The reduce factor must be on the settings before frames are read so the frame matrix is
        // built at that reduction.
        refSettings.reduce = new FrameListFromRaw.Reduce(reduce);
        FrameMatrix frameMatrix = FrameMatrix.readReferenceOrRawFrameMatrix(pm, measurement, refSettings);
        DataSet data = aCase.importCaseFromMatrix(frameMatrix, projectGUI, pm, reduce);
        frameMatrix.initiateCaseAndDataSet(aCase, data, refSettings);
        createTypeCategory(pm, data);
        // For example, a measurement named "Scan" with uid 42 gives the data set the name
        // "Scan(42)".
        data.setName(measurement.getName() + "(" + measurement.getUid() + ")");
        transformData(pm, data, workflow);

        if (obs != null && vars != null) {
            ((InnerColumnBoolean) data.getObsDataInfo().getPrimaryColumnByType(1))
                    .setValues(obs);
            ((InnerColumnBoolean) data.getVarDataInfo().getPrimaryColumnByType(1))
                    .setValues(vars);
        } else {
            includeOnlySamplePixels(pm, measurement, data, reduce);
        }
        data.updateReferences(pm, true);
        setCaseInformation(data, measurement, refSettings);
        return data;
    }

    /**
     * Label Datatype categories with readable names instead of type numbers
     */
    private static void createTypeCategory(final ProgressManager pm, DataSet dataSet) {
        //Create categories
        try {
            // Adds a category modification on variables and fills it from the type-6 column: type
            // 4 becomes "NIR", 10 "Property", 16 "Descriptor" and anything else "N/A". Any failure
            // is logged and reported but not rethrown, so the data set is still built without this
            // category.
            final Category category = (Category) dataSet.createModification(pm, "var", "category");

            final InnerColumnClass inner = category.getInnerColumn();
            final ClassTypes classTypes = inner.getHoldObject();
            InnerColumnType pc =
                    (InnerColumnType) dataSet.getVarDataInfo().getPrimaryColumnByType(6);
            for (int i = 0; i < pc.getSize(); i++) {
                final int row = i;
                String catName;
                switch (pc.getType(row)) {
                    case 4:
                        catName = "NIR";
                        break;
                    case 10:
                        catName = "Property";
                        break;
                    case 16:
                        catName = "Descriptor";
                        break;
                    default: catName = "N/A";
                        break;
                }
                // addString returns the class index that is stored as this variable's short value.
                inner.setValueShort(row, classTypes
                        .addString(catName, true));
            }
            // createDescriptorDataSet looks this layer up by the name "Datatype" via getCategory.
            category.setLayerName("Datatype");
            category.updateClasses();
        } catch (Exception e) {
            ErrorHandler.logAndReportException(e);
        }
    }

    private static void transformData(BreezeProgressManager pm, DataSet dataSet,
            Workflow workflow) {
        //Exclude the configured wavelength ranges at the beginning and end
        DataTemplatesHelper.excludeWavelength(pm, dataSet,
                workflow.getModellingDefaultExcludeWavelengthsBeginningPercent(),
                workflow.getModellingDefaultExcludeWavelengthsEndPercent());
        if (workflow.isXrayData()) {
            Properties param = new Properties();
            param.put("log10", false);
            dataSet.createModification(pm, "var", "logarithm", (Double[]) null, param);
        } else {
            dataSet.createModification(pm, "var", "center");
            if (workflow.getModellingExplorePixelSnv()) {
                if (dataSet.getOriginalMatrix().getK() > 3) {
                    dataSet.createModification(pm, "var", "snv");
                }
            }
        }
    }

    /**
     * Sets which pixel rows are used. When samples exist, only pixels inside sample objects are
     * turned on, and segmentation nodes readable in the prediction file may turn some off again.
     * Fewer than 5 counted pixels re-include every row. With more than 5 variables, rows whose
     * values are all identical are then excluded. The final flags are saved as originalObs.
     */
    private static void includeOnlySamplePixels(BreezeProgressManager pm, Measurement measurement, DataSet data,
            int reduce) {
        AbstractDataMatrix matrix = data.getOriginalMatrix();
        // fm.getIndex maps a reduced (row, col) image position to an observation index. For
        // example, pixel x 10, y 7 at reduce 2 goes to row 3, column 5.
        FoldMatrix fm = new FoldMatrix(matrix);

        InnerColumnBoolean use =
                (InnerColumnBoolean) data.getObsDataInfo().getPrimaryColumnByType(1);
        List<Sample> samples = getSamples(measurement);

        SegmentationNodeList nodes = measurement.getSegmentationsForCurrentLevel(null);
        File predictionRawFile = measurement.getPredictionRawFile();
        CachedRawFile raw = null;
        // Prediction frames are optional. If the file is missing or cannot be opened, raw stays
        // null and segmentation filtering is skipped.
        if (predictionRawFile.exists()) {
            try {
                raw =
                        new CachedRawFile(measurement, new MeasurementFileLocation.Prediction(),
                                new FrameListFromRaw.Reduce(reduce));
            } catch (FileNotFoundException ignore) {
                //Local predictions is not available
            }
        }
        if (!samples.isEmpty()) {
            // Everything starts excluded; only sample pixels are switched on below.
            use.fillColumn(false);
            IntHolder selectedPixelsCount = new IntHolder();
            for (Sample sample : samples) {
                // The cached spatial object is used when present, otherwise the sample's pixel
                // list. Every pixel is counted, even several that land on the same reduced cell,
                // so the count can exceed the number of flagged rows.
                RtSpatialObject obj = sample.getCachedSpatialObject();
                if (obj != null) {
                    obj.forEveryPixel((x, y, index) -> {
                        use.setValueBool(fm.getIndex(y / reduce, x / reduce), true);
                        selectedPixelsCount.increase();
                    });
                } else {
                    List<RtPixel2D> pixels = sample.getObjectPixels();
                    for (RtPixel2D pixel : pixels) {
                        use.setValueBool(fm.getIndex(pixel.y / reduce, pixel.x / reduce), true);
                        selectedPixelsCount.increase();
                    }
                }
                // This filtering runs once per sample, after that sample's pixels are added, and
                // it checks every used pixel, not only this sample's.
                if (raw != null && nodes.size() > 0) {
                    for (SegmentationNode node : nodes) {
                        // Finds this node's analyse and factor among the prediction file's band
                        // names. A negative value means the band is absent and the node is
                        // skipped.
                        final int bandLayer = ThumbnailImage.getBandLayer(raw.header().bandNames(), node.getAnalyse(),
                                node.getFactor());
                        if (bandLayer >= 0) {
                            List<RawFrame> frames = raw.readFrames();
                            // For expression segmentations, a used pixel stays only if its band
                            // value lies inside any of the expression's ranges. An empty list of
                            // expression values leaves the pixels unchanged.
                            if (node.getFunction() instanceof ModelExpressionSegmentation) {
                                ModelExpressionSegmentation function = (ModelExpressionSegmentation) node.getFunction();
                                final ModelExpressionSegmentation.ExpInsideList expressionValues =
                                        function.getExpression().getModelExpression().getSimpleExpressionValues(
                                                        node.getAnalyse());
                                if (expressionValues.size() > 0) {
                                    // Each fold matrix row is read from the frame with the same
                                    // index, and each column is a position within that frame.
                                    for (int row = 0; row < fm.getN(); row++) {
                                        RawFrame frame = frames.get(row);
                                        for (int col = 0; col < fm.getK(); col++) {
                                            int index = fm.getIndex(row, col);
                                            if (use.getValueBool(index)) {
                                                float frameVal = frame.getFrameValue(bandLayer, col);
                                                boolean inside = expressionValues.anyInside(frameVal);
                                                if (!inside) {
                                                    use.setValueBool(index, false);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Other segmentations treat the band as integer labels. A used
                                // pixel is excluded when its truncated value equals find, which is
                                // 0, or 1 when the function is inverse.
                                boolean inverse = node.getFunction().isInverse();
                                int find = inverse ? 1 : 0;
                                for (int row = 0; row < fm.getN(); row++) {
                                    RawFrame frame = frames.get(row);
                                    for (int col = 0; col < fm.getK(); col++) {
                                        int index = fm.getIndex(row, col);
                                        if (use.getValueBool(index)) {
                                            int frameVal = (int) frame.getFrameValue(bandLayer, col);
                                            boolean inside = frameVal == find;
                                            if (inside) {
                                                use.setValueBool(index, false);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Fewer than 5 counted pixels, for example a 2-pixel sample, fall back to using every
            // pixel.
            if (selectedPixelsCount.getValue() < 5) {
                use.fillColumn(true);
            }
        }
        int variableCount = matrix.getK();
        // Constant rows are only checked when there are more than 5 variables, so short spectra
        // skip this step.
        if (variableCount > 5) {
            //Remove pixels with _ALL_ identical values
            matrix.beginCalculations();
            for (int row = 0; row < matrix.getN(); row++) {
                if (use.getValueBool(row)) {
                    // Each value is compared with the previous one and the loop breaks at the
                    // first difference. A row [3,3,3,3,3,3] is excluded, while [3,3,4,...] is
                    // kept.
                    double prev = 0;
                    boolean equal = true;
                    for (int col = 0; col < variableCount; col++) {
                        double val = matrix.getValue(row, col);
                        if (col > 0 && val != prev) {
                            equal = false;
                            break;
                        }
                        prev = val;
                    }
                    if (equal) {
                        use.setValueBool(row, false);
                    }
                }
            }
            matrix.endCalculations();
        }
        //Save state as "original" state
        data.originalObs =
                ((InnerColumnBoolean) data.getObsDataInfo().getPrimaryColumnByType(1))
                        .getValues();
    }

    /**
     * A workflow segmentation hash id selects its samples directly. Otherwise the samples of the
     * segmentation level are used, falling back one level when that level is empty and above 1. So
     * an empty level 3 uses level 2, while an empty level 1 stays empty.
     */
    private static List<Sample> getSamples(Measurement measurement) {
        Workflow wf = measurement.getWorkflow();
        int level = wf.getSegmentationLevel();
        String uid = wf.getSegmentationHashId();
        List<Sample> samples;
        if (uid != null) {
            samples = measurement.getSamples(uid);
        } else {
            SampleSegmentationColumn allSamples = measurement.getSamples(level);
            if (allSamples.isEmpty() && level > 1) {
                samples = measurement.getSamples(level - 1);
            } else {
                samples = allSamples;
            }
        }
        return samples;
    }

    /**
     * Informational error raised by getInmatrix when a measurement has no stored data to build a
     * data set from.
     */
    public static class RawFileNotFoundException extends ErrorHandler.InformationMessageException {
        public RawFileNotFoundException(String message) {
            super(message);

        }
    }

    /**
     * Empties the reference matrix cache shared by all callers.
     */
    public static void clearSpectralMatrixCache() {
        matrixCache.clear();
    }
}
