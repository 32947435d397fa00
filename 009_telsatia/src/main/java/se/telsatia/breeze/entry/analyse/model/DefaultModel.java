/*
 * Ties an Analyse to a DataSet loaded for one segmentation level and hash id, plus an
 * AbstractModel built on it. setSegmentationLevel does the loading: it builds a
 * MeasurementDataSource, loads it into a fresh project, applies the default modifications and then
 * rebuilds the CommonModelSettings and ModelIncludedSamplesSettings objects. Transformation and
 * wavelength queries then delegate to the first of these, and sample inclusion queries to the
 * second. The nested BalanceModel rewrites the include flags of observations so that each group of
 * rows contributes a similar number of included rows.
 */
package se.telsatia.breeze.entry.analyse.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.Random;

import org.w3c.dom.Element;

import se.telsatia.breeze.common.entry.factor.FactorList;
import se.telsatia.breeze.common.entry.factor.FactorOrDescriptor;
import se.telsatia.breeze.common.entry.tree.analysistree.SegmentationIdentifier;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.evince.data.DataTemplatesHelper;
import se.telsatia.breeze.evince.datasource.MeasurementDataSource;
import se.telsatia.breeze.evince.datasource.MeasurementImportInfo;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.map.common.BooleanArray;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.LoadHelper;
import se.telsatia.map.model.AbstractModel;

public abstract class DefaultModel implements Model.ModelWithSample {
    protected final Analyse analyse;
    /**
     * Starts at -1 so that the first setSegmentationLevel call with any other level counts as a
     * change and loads data.
     */
    protected int segmentationLevel = -1;
    protected String segmentationHashId = null;

    protected List<FactorOrDescriptor> selectedProperties = new ArrayList<>();

    protected DataSet dataSet;
    protected CommonModelSettings commonModelSettings;
    protected ModelIncludedSamplesSettings includedSamplesSettings;
    protected AbstractModel model;

    public DefaultModel(BreezeProgress pManager, Analyse analyse, List<FactorOrDescriptor> variables) {
        this.analyse = analyse;
        // These locals shadow the fields; the fields are only set inside setSegmentationLevel.
        Integer segmentationLevel = analyse.getSegmentationIdentifier().Level;
        String segmentationHashId = analyse.getSegmentationIdentifier().HashId;
        FactorList factorList = analyse.getFactorList();
        if (factorList != null)
            for (Object factor : factorList)
                selectedProperties.add((FactorOrDescriptor) factor);
        int lastSegmentationLevel = analyse.getWorkflow().getVisualisationNode().getLastSegmentationLevel();
        // Out-of-range requests fall back to the last level, e.g. a stored level of 5 or -1 with a
        // last level of 3 both become 3.
        if (segmentationLevel < 0 || segmentationLevel > lastSegmentationLevel)
            segmentationLevel = lastSegmentationLevel;
        // pManager must really be a BreezeProgressManager, since it is cast here before the first
        // load.
        setSegmentationLevel((BreezeProgressManager) pManager, segmentationLevel, segmentationHashId,
                ModelStatus.Normal);
    }

    /**
     * Wraps an already built model instead of loading data: the level is fixed at 0, the hash id
     * stays null and both settings objects are built from the model's own DataSet.
     */
    public DefaultModel(BreezeProgress pManager, Analyse analyse, AbstractModel model) {
        this.analyse = analyse;
        this.model = model;
        dataSet = model.getDataSet();
        commonModelSettings = new CommonModelSettings(analyse, dataSet, model);
        segmentationLevel = 0;
        includedSamplesSettings = new ModelIncludedSamplesSettings(analyse, dataSet, segmentationLevel,
                segmentationHashId);
    }

    /**
     * Copies the analysis-local cross-validation settings into properties as strings, with
     * defaults of true, false, "EvenlySpread", "7" and an empty category; dmodx is always written
     * as "false".
     */
    protected void modelSettings(Properties properties) {
        XmlProperties prop = analyse.getProperties();
        properties.put("crossvalidation", prop.getPropertyBoolLocal("modelling/crossvalidation", true) ? "true" : "false");
        properties.put("cvfull", prop.getPropertyBoolLocal("modelling/cvFull", false) ? "true" : "false");
        properties.put("cvtype", prop.getPropertyLocal("modelling/cvType", "EvenlySpread"));
        properties.put("cvgroups", prop.getPropertyLocal("modelling/cvGroups", "7"));
        properties.put("cvcategory", prop.getPropertyLocal("modelling/cvCategory", ""));
        properties.put("dmodx", "false");
    }

    @Override
    public final void setVariables(List<? extends FactorOrDescriptor> variables) {
        // Stores the caller's list itself through a raw cast, so later changes the caller makes to
        // that list are seen here.
        selectedProperties = (List) variables;
    }

    @Override
    public boolean setSegmentationLevel(BreezeProgressManager pManager, int inSegmentationLevel, String segmentationHashId, ModelStatus status) {
        // Reloads when the level or hash id differs, or whenever status is not Normal, which
        // forces a reload for the same identifier; otherwise it returns false and leaves
        // everything as is.
        if (segmentationLevel != inSegmentationLevel || !Objects.equals(this.segmentationHashId, segmentationHashId) || !status.equals(ModelStatus.Normal)) {
            boolean segmentationLevelChanged = segmentationLevel != inSegmentationLevel;
            segmentationLevel = inSegmentationLevel;
            this.segmentationHashId = segmentationHashId;

            // The old DataSet is closed before it is replaced, and the clearModel hook runs only
            // when there was one to clear.
            if (dataSet != null) {
                dataSet.close();
                clearModel(status, segmentationLevelChanged);
            }

            MeasurementDataSource measurementDataSource = new MeasurementDataSource(analyse, this, new SegmentationIdentifier(segmentationLevel, this.segmentationHashId));

            measurementDataSource.autoIdentifyData(pManager, Integer.MAX_VALUE);

            // Each reload creates a new project keyed by the analysis uid; close() later closes
            // the project of whichever DataSet is current.
            Project_GUI pGUI = Project_GUI.createNewProject(false, analyse.getUid());

            dataSet = LoadHelper.loadDataSource(pGUI, pManager, new MeasurementImportInfo(), measurementDataSource, new Properties());

            // If loading yields null, the dataSet field stays null, the previous settings objects
            // are kept and the method returns false.
            if (dataSet != null) {
                addDefaultModifications(pManager);

                commonModelSettings = new CommonModelSettings(analyse, dataSet);
                // The last flag is true only when the status is not Reset and the level being
                // loaded equals the level stored in the analysis's segmentation identifier.
                includedSamplesSettings = new ModelIncludedSamplesSettings(analyse, measurementDataSource, dataSet, segmentationLevel, this.segmentationHashId,
                        !status.equals(ModelStatus.Reset) && analyse.getSegmentationIdentifier().Level == segmentationLevel);
                return true;
            }
        }
        return false;
    }

    /**
     * Hook for subclasses, empty here; it is told whether the level itself changed or only the
     * hash id or status.
     */
    protected void clearModel(ModelStatus status, boolean segmentationLevelChanged) {}

    /**
     * Runs after every successful load and before the settings objects are built from the DataSet;
     * subclasses can override it to apply other modifications.
     */
    protected void addDefaultModifications(BreezeProgressManager pManager) {
        dataSet.createModification(pManager, "var", "center");
    }

    @Override
    public void saveXml(Element rootNode) {
        // Writes the segmentation identifier, then the sample settings, then the common settings,
        // all into the same root element.
        ModelVariableSettings.saveSegmentationIdentifier(rootNode, segmentationLevel, segmentationHashId);
        includedSamplesSettings.saveXml(rootNode);
        commonModelSettings.saveXml(rootNode, model);
        boolean saveParameters = false;
    }

    @Override
    public Analyse getAnalyse() {
        return analyse;
    }

    @Override
    public AbstractModel getModel() {
        return model;
    }

    public void setModel(AbstractModel model) {
        this.model = model;
    }

    @Override
    public void applyChanges(ProgressManager pManager) {
        // Requires a loaded DataSet; the field is null if the last load failed.
        dataSet.applyChanges(pManager);
    }

    @Override
    public int getSegmentationLevel() {
        return segmentationLevel;
    }

    @Override
    public String getSegmentationHashId() {
        return segmentationHashId;
    }

    @Override
    public void updateTransformation(ModelProperties.TransformationProperties transformationProperties) {
        commonModelSettings.updateTransformation(transformationProperties);
    }

    @Override
    public HashMap<Transformation, ModelProperties.TransformationProperties> getTransformations() {
        return commonModelSettings.getTransformations();
    }

    @Override
    public boolean isWavelengthIndexIncluded(int wavelengthIndex) {
        return commonModelSettings.isWavelengthIndexIncluded(wavelengthIndex);
    }

    @Override
    public float getWavelengthImportance(int wavelengthIndex) {
        return commonModelSettings.getWavelengthImportance(model, wavelengthIndex);
    }

    @Override
    public void updateIncludedWavelengths(boolean[] wavelengthIndex) {
        commonModelSettings.updateIncludedWavelengths(wavelengthIndex);
    }

    @Override
    public List<String> getModelVariables() {
        return includedSamplesSettings.getModelVariables();
    }

    @Override
    public boolean sampleIsIncluded(int sampleIndex) {
        return includedSamplesSettings.sampleIsIncluded(sampleIndex);
    }

    @Override
    public boolean sampleIsIncludedForTest(int sampleIndex) {
        return includedSamplesSettings.sampleIsIncludedForTest(sampleIndex);
    }

    @Override
    public List<Sample> getIncludedSampleList() {
        return includedSamplesSettings.getIncludedSampleList();
    }

    @Override
    public void updateSampleInclusionAndTestFlags(ProgressManager pManager, boolean[] sampleIndex, boolean[] testIndex) {
        includedSamplesSettings.updateSampleInclusionAndTestFlags(pManager, sampleIndex, testIndex);
    }

    @Override
    public void updateSampleInclusionAndTestFlags(ProgressManager pManager, List<Sample> samples, boolean included, boolean test) {
        includedSamplesSettings.updateSampleInclusionAndTestFlags(pManager, samples, included, test);
    }

    @Override
    public void close() {
        // Only the project behind the current DataSet is closed, and only if it has one.
        if (dataSet != null) {
            Project_GUI project_GUI = dataSet.getProject_GUI();
            if (project_GUI != null)
                project_GUI.closeProject(false);
        }
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    @Override
    public AbstractDataMatrix getEvinceMatrix(BreezeProgress pManager, String matrixType) {
        // "origmatrix" gives the original matrix, "xtraining" or "xtr" gives matrix 0, any name
        // starting with "model" is resolved through the model, and anything else throws.
        if (matrixType.equals("origmatrix"))
            return dataSet.getOriginalMatrix();
        else if (matrixType.equals("xtraining") || matrixType.equals("xtr"))
            return dataSet.getMatrix(0);
        else if (matrixType.startsWith("model"))
            return DataTemplatesHelper.getMatrix(model, matrixType);
        else
            throw new RuntimeException("Model: No such matrix type " + matrixType);
    }

    @Override
    public ModelProperties.CriticalValues getCriticalValues() {
        // Builds a new CriticalValues object on every call rather than caching one.
        return new ModelProperties.CriticalValues(model, analyse);
    }

    /**
     * Subclasses sort observation indices into buckets; performAnalysis then keeps roughly the
     * same number of included rows from each bucket.
     */
    protected static abstract class BalanceModel {
        protected final DataSet dataSet;
        protected final ObservationInfo dataInfo;

        public BalanceModel(DataSet dataSet) {
            this.dataSet = dataSet;
            this.dataInfo = dataSet.getObsDataInfo();
        }

        /**
         * Rows flagged as test keep their include flag; every other row gets its flag from the
         * picked set, so rows that are not picked lose their inclusion.
         */
        public void performAnalysis(BreezeProgress pManager, boolean includedOnly, boolean shuffle) {
            // Column type 1 holds include/exclude flags, type 5 holds test flags
            InnerColumnBoolean incExlColumn = (InnerColumnBoolean) dataInfo.getPrimaryColumnByType(1);
            InnerColumnBoolean testColumn = (InnerColumnBoolean) dataInfo.getPrimaryColumnByType(5);
            BooleanArray booleanArray = new BooleanArray(incExlColumn.getSize());
            createBooleanArray(booleanArray, createIndexList(includedOnly), shuffle);
            // All writes go between beginUpdate and endUpdate, and triggerObsVarIncExc is only
            // called once every row is written.
            incExlColumn.beginUpdate();
            for (int i = 0; i < incExlColumn.getSize(); i++)
                if (!testColumn.getValueBool(i))
                    incExlColumn.setValueBool(i, booleanArray.get(i));
            incExlColumn.endUpdate();
            dataInfo.triggerObsVarIncExc();
        }

        /**
         * Each array element is one bucket of row indices into the observation columns.
         */
        protected abstract ArrayList<Integer>[] createIndexList(boolean includedOnly);

        protected ArrayList<Integer>[] allocateIndexList(int size) {
            ArrayList<Integer>[] indexList = new ArrayList[size];
            for (int i = 0; i < indexList.length; i++)
                indexList[i] = new ArrayList<>();
            return indexList;
        }

        protected void createBooleanArray(BooleanArray booleanArray, ArrayList<Integer>[] indexList, boolean shuffleData) {
            // What is smallest number
            int smallest = Integer.MAX_VALUE;
            // The scan starts at index 1, so bucket 0 never sets the minimum but is still sampled
            // below; if every counted bucket is empty, smallest stays Integer.MAX_VALUE and each
            // bucket is then taken whole.
            for (int i = 1; i < indexList.length; i++)
                if (indexList[i].size() > 0 && smallest > indexList[i].size())
                    smallest = indexList[i].size();

            double referenceSize = smallest;
            if (useMedian())
                referenceSize = calculateMedian(indexList);
            for (ArrayList<Integer> element : indexList) {
                // Use random order!
                if (shuffleData)
                    Collections.shuffle(element, new Random(0));
                // Build boolean list
                double indexRefSize = Math.min(element.size(), referenceSize);
                // Picks evenly spaced rows: a bucket of 10 with reference 4 gives step 2.5 and
                // positions 0, 2.5, 5, 7.5, i.e. elements 0, 2, 5, 7; with a median of 3.5 the
                // loop runs for j = 0 to 3, so four rows are still picked.
                double step = element.size() / indexRefSize;
                double pos = 0.0;
                for (int j = 0; j < indexRefSize; j++, pos += step)
                    if (pos < element.size())
                        booleanArray.set(element.get((int) pos));
            }
        }

        /**
         * Takes the median of the non-empty bucket sizes, bucket 0 included: sizes 2, 4, 6, 8 give
         * (4+6)/2 = 5, and sizes 3, 5, 9 give 5; with no non-empty buckets, get(0) throws
         * IndexOutOfBoundsException.
         */
        private double calculateMedian(ArrayList<Integer>[] indexList) {
            List<Integer> bucketsSorted = new ArrayList<>();
            for (ArrayList<Integer> element : indexList)
                if (element.size() > 0)
                    bucketsSorted.add(element.size());
            Collections.sort(bucketsSorted);
            if (bucketsSorted.size() > 1 && bucketsSorted.size() % 2 == 0) {
                double sumOfMiddleElements = (double) bucketsSorted.get(bucketsSorted.size() / 2) + bucketsSorted.get(bucketsSorted.size() / 2 - 1);
                return sumOfMiddleElements / 2;
            } else
                return bucketsSorted.get(bucketsSorted.size() / 2);
        }

        /**
         * Subclasses return true to balance towards the median bucket size instead of the smallest
         * one.
         */
        protected boolean useMedian() {
            return false;
        }

    }

}
