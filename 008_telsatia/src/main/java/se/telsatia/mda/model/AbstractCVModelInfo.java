/*
 * Base for model-info classes that build cross-validated multivariate models, either from the
 * wizard panel or from script properties. The script path createModel(pm, dataSet, opt, rp) copies
 * property keys into a fresh ModelInit, builds the model, applies cutoffs and limits, then
 * calculates it and adds it to the data set. The wizard path createModel(pm, mc) reads settings
 * from commonPanel, frees matrix memory around the build, calculates, selects the result in a
 * window and may run an attached script. Both paths build through the private createNewModel,
 * which adds one model per Y column when singleY is set, and createModel(pm, mc, yIndx, i), which
 * adds one model per category class when categoryName is set. Subclasses supply the actual model
 * through the abstract createNewModel. createWizard must run before the wizard path, because that
 * path reads commonPanel and then sets it to null.
 */
package se.telsatia.mda.model;

import java.util.Properties;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBooleanIncExc;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBooleanXY;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnType;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.transform.category.EqualSizeAnalysisInfo;
import se.telsatia.map.main.script.AbstractScriptInfo;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractModelContainerWindow;
import se.telsatia.map.model.ModelHelper;
import se.telsatia.map.model.modelgenerator.AbstractModelInfo;
import se.telsatia.map.model.modelgenerator.ModelInit;
import se.telsatia.mda.model.PCA.PCAModelInformation;
import se.telsatia.mda.model.PLS.PLSModel;
import se.telsatia.mda.model.PLS.PLSModelInformation;

/**
 * Concrete subclasses decide the model kind; getType() returning "pca" selects the PCA result
 * window, and any other type selects the PLS one.
 */
public abstract class AbstractCVModelInfo extends AbstractModelInfo {

    /**
     * Set by createWizard and set to null at the end of the wizard-path createModel; after that,
     * getNumberOfComponents returns -1 until a new wizard is built.
     */
    protected CommonPanel commonPanel;

    /**
     * build the windows that are needed for the model creation
     */
    @Override
    public void beginWizard(AbstractInit imc)
    {
        // The init must be a ModelInit, or the cast throws ClassCastException.
        ModelInit mc = (ModelInit) imc;
        mc.setModelName(toString());
        mc.setModelType(getType());

        Vector mcw = getSupportedModelWindows(mc.getDataContainer());

        // Without a panel, only the name and type are stored on mc and no wizard page is started.
        if (commonPanel != null)
            commonPanel.beginWizard(mc, mcw, baseModel);
    }


    @Override
	public boolean checkModel(ModelInit mc)
    {
        // Validity depends only on the data set held by the init.
        return checkCurrentDataSet(mc.getDataSet());
    }

    @Override
    public AbstractModel createModel(ProgressManager pm, DataSet dataSet, int opt, Properties rp)
    {
        ModelInit mc = new ModelInit(dataSet);
        // The default name is made unique within this data set; a "name" property below replaces
        // it as given.
        mc.setModelName(dataSet.getUniqueName(toString()));
        // Setting the default name which is the name of the type of model
        if (rp != null) {
            // Cross-validation keys are read only when "crossvalidation" is "true"; otherwise the
            // ModelInit defaults stay in place.
            if (ScriptHelper.hasKeyValue(rp, "crossvalidation", "true")) {
                //Sets the crossvalidation
                if (ScriptHelper.hasKey(rp, "cvfull"))
                    mc.typeisfull = (ScriptHelper.getPropertyBool(rp, "cvfull"));

                if (ScriptHelper.hasKey(rp, "cvgroups"))
                    mc.nr_groups = (ScriptHelper.getPropertyInt(rp, "cvgroups"));

                // Type 1 is the fallback when cvtype is absent or matches no entry of CV_NAME.
                mc.crossvalidationType = 1;

                if (ScriptHelper.hasKey(rp, "cvtype"))
                {
                    // Spaces are removed from both sides and case is ignored, so a cvtype written
                    // with different spacing still matches a CV_NAME entry.
                    String cvtype = EvinceScriptCommands.removeSpace(ScriptHelper.getProperty(rp, "cvtype"));
                    for (int i = 0; i < AbstractMDAModel.CV_NAME.length; i++)
                    {
                        if (cvtype.equalsIgnoreCase(EvinceScriptCommands.removeSpace(AbstractMDAModel.CV_NAME[i])))
                        {
                            // The matching index is stored as a byte, and the first match wins.
                            mc.crossvalidationType = (byte) i;
                            break;
                        }
                    }
                }
            }

            if (ScriptHelper.hasKey(rp, "randomseed"))
                mc.randomSeed = (long) ScriptHelper.getPropertyDouble(rp, "randomseed");

            if (ScriptHelper.hasKey(rp, "calcci"))
            {
                mc.calc_ci = ScriptHelper.getPropertyBool(rp, "calcci");
                // The same flag sets both the field and the confidence-interval setting.
                mc.setConfidenceInterval(mc.calc_ci);
            }

            if (ScriptHelper.hasKey(rp, "cvcategory"))
                mc.cvCategoryName = (ScriptHelper.getProperty(rp, "cvcategory"));

            if (ScriptHelper.hasKey(rp, "category"))
                mc.categoryName = (ScriptHelper.getProperty(rp, "category"));

            if (ScriptHelper.hasKey(rp, "singley"))
                mc.singleY = ScriptHelper.getPropertyBool(rp, "singley");

            if (ScriptHelper.hasKey(rp, "ycategory"))
                mc.yCategoryName = ScriptHelper.getProperty(rp, "ycategory");

            if (ScriptHelper.hasKey(rp, "name"))
                mc.setModelName(ScriptHelper.getProperty(rp, "name"));

            if (ScriptHelper.hasKey(rp, "rethrowexceptions"))
                mc.rethrowExceptions = ScriptHelper.getPropertyBool(rp, "rethrowexceptions");

            if (ScriptHelper.hasKey(rp, "removezerovariance"))
                mc.removeZeroVariance = ScriptHelper.getPropertyBool(rp, "removezerovariance");

            if (ScriptHelper.hasKey(rp, "calcdmodx"))
                mc.calcDmodx  = ScriptHelper.getPropertyBool(rp, "calcdmodx");
        }

        // All ModelInit settings must be in place before the build, because createNewModel reads
        // them; the settings below need a built model and are skipped when the build returns null.
        AbstractMDAModel model = createNewModel(pm, mc);
        if (rp != null && model != null)
        {
            // Concentration applies only to PLS models; for other models the key is ignored.
            if (ScriptHelper.hasKey(rp, "concentration") && model instanceof PLSModel)
                ((PLSModel)model).setConcentration(ScriptHelper.getPropertyBool(rp, "concentration"));

            if (ScriptHelper.hasKey(rp, "cutofflow"))
                model.setCutOffLow(ScriptHelper.getPropertyDouble(rp, "cutofflow"));

            if (ScriptHelper.hasKey(rp, "cutoffhigh"))
                model.setCutOffHigh(ScriptHelper.getPropertyDouble(rp, "cutoffhigh"));

            if (ScriptHelper.hasKey(rp, "dcrit"))
                model.setDcritX(ScriptHelper.getPropertyDouble(rp, "dcrit"));

            if (ScriptHelper.hasKey(rp, "min_variance"))
                model.setMinvariance(ScriptHelper.getPropertyInt(rp, "min_variance"));

            // A percentage is converted to a row count of the original matrix; 10 percent of N =
            // 250 gives 25. If both min_variance keys are given, this one is applied last and so
            // takes effect.
            if (ScriptHelper.hasKey(rp, "min_variance_percent"))
                model.setMinvariance((int) (ScriptHelper.getPropertyDouble(rp, "min_variance_percent") / 100.0 * dataSet.getOriginalMatrix().getN()));

            if (ScriptHelper.hasKey(rp, "maxcomponents"))
                model.setMaxComponents(ScriptHelper.getPropertyInt(rp, "maxcomponents"));
        }

        // A negative opt means the component count comes from the panel. getNumberOfComponents
        // returns -1 when there is no panel, and 3 when the count is unset and the matrix is a
        // LayerMatrix.
        if (opt < 0)
        {
            beginWizard(mc);
            opt = getNumberOfComponents(dataSet);
        }

        calcModel(pm, model, dataSet, opt);

        dataSet.addTreeNode(model);
        return model;
    }

    /**
     * This is the main model calculations where all the basic settings from the wizard are set up for the correct model
     */
    @Override
    public AbstractWindow createModel(ProgressManager pm, ModelInit mc)
    {
        // An existing model as the tree node means that model is being recalculated rather than
        // created.
        boolean update = mc.getDataTreeInterface() instanceof AbstractModel;
        AbstractModelContainerWindow mcw;
        // The panel's current window is preferred; otherwise the first supported window is used.
        if (commonPanel.getCurrentMcw() != null)
            mcw = commonPanel.getCurrentMcw();
        else
            mcw = getSupportedModelWindows(mc.getDataContainer()).get(0);

        DataSet dataSet = mc.getDataSet();

        pm.setInfoText("Preparing model");

        DataTreeManager treeManager = dataSet.getDataTreeManager();

        AbstractDataMatrix originalMatrix = dataSet.getOriginalMatrix();
        // Memory is cleared before the build, sized by the original matrix's byte count.
        treeManager.ClearDataFromMemoryIfExceedPercent(originalMatrix, pm, originalMatrix.getDataByteSize(), 0.5);

        // Panel settings must be copied into mc first, because the equal-size analysis and the
        // model build read them.
        setModelInitFromPanel(mc, dataSet);

        if (mc.isEqualsize())
            EqualSizeAnalysisInfo.performAnalysis(pm, dataSet, mc.getIcClass());


        AbstractMDAModel model = createNewModel(pm, mc);

        DataContainer dc = mcw.getDataContainer();

        if (model != null)
        {
            // Release memory by clearing the memory
            if (originalMatrix.isLoaded())
                treeManager.ClearDataFromMemoryIfExceedPercent(originalMatrix, pm, 0L, 0.5);

            System.gc();

            // Only new models are added to the data set and given a shortcut; a recalculated model
            // is already in the tree.
            if (!(mc.getDataTreeInterface() instanceof AbstractModel))
            {
                dataSet.addTreeNode(model);
                dc.addShortcut(model);
            }

            int opt = getNumberOfComponents(dataSet);

            if (update) {
                // For an update, changeComponent receives the negative of the current count, for
                // example -4 for a four-component model, before calcModel runs with opt.
                int opt_diff = -model.getComponentsInt();
                model.changeComponent(pm, opt_diff);
            }

            calcModel(pm, model, dataSet, opt);

            // Release memory by clearing the memory
            treeManager.ClearDataFromMemoryIfExceedPercent(model, pm, 0L, 0.5);

            System.gc();

            // just make sure everything is updated
            model.updateModelContainer((byte) -1);

            // Selection is posted to the Swing event thread so the window is updated there.
            SwingUtilities.invokeLater(() -> mcw.selectInformation(model));

            AbstractScriptInfo si = commonPanel.getScriptInfo(mc);
            // An attached script runs only for new models, with the model bound to the variable
            // "model". Script errors are logged and reported but not rethrown, so the window is
            // still returned.
            if (si != null)
            {
                String s = si.getScript();
                if (s.length() > 0)
                    try
                    {
                        if (!(mc.getDataTreeInterface() instanceof AbstractModel)) {
                            ScriptManager sm = new ScriptManager(null);
                            sm.addVariable(model, "model");
                            sm.evaluteScript(pm, s);
                        }
                    }
                    catch (Exception exception)
                    {
                        ErrorHandler.logAndReportException(exception);
                    }
            }
        }

        // The panel is cleaned up and released on every pass, including when the build returned
        // null.
        if (commonPanel != null)
        {
            commonPanel.cleanUp();
            commonPanel = null;
        }

        // Disk mode is left even when no model was built.
        originalMatrix.exitDiskMode();
        return mcw;
    }

    @Override
    public AbstractModelContainerWindow createModelContainerWindow(Case ca, DataContainer dc)
    {
        if (getType().equals("pca"))
            return (new PCAModelInformation(ca, dc));
        else
            return (new PLSModelInformation(ca, dc));
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Vector<JComponent> createWizard()
    {
        // The wizard holds exactly one page; commonPanel is set in the same step.
        wizard.removeAllElements();

        wizard.add(commonPanel = createCommonPanel());

        return wizard;
    }

    @Override
    public boolean supportData(DataTreeInterface dti)
    {
        if (!super.supportData(dti))
            return false;

        DataSet ds = getDataSet(dti);
        // At least two rows and one column are needed in the first matrix; a data set with N = 1
        // is rejected.
        return ds != null && ds.getMatrix(0).getN() > 1 && ds.getMatrix(0).getK() > 0;
    }

    @Override
    protected void cleanUpChild()
    {
    }

    /**
     * This is a hook that subclasses may override to supply their own container for per-class
     * models.
     */
    protected ModelContainer createClassContainer(DataSet dataSet, String name, String className, int i)
    {
        return new ModelContainer(dataSet, name, className, i);
    }

    protected CommonPanel createCommonPanel()
    {
        return new CommonPanel(this);
    }

    /**
     * cl holds the selection for one class, or null when there is no category split; yIndx is null
     * unless singleY is set; i is the Y index, or -1.
     */
    protected abstract AbstractMDAModel createNewModel(ProgressManager pm, ModelInit mc, int[] cl, int[] yIndx, int i, String className);

    /**
     * Any node that is neither a data set nor a model gives null.
     */
    protected DataSet getDataSet(DataTreeInterface dti)
    {
        DataSet dataSet = null;
        if (dti instanceof DataSet)
            dataSet = (DataSet) dti;
        else if (dti instanceof AbstractModel)
            dataSet = ((AbstractModel) dti).getDataSet();
        return dataSet;
    }

    protected String getDefaultName(ModelInit mc)
    {
        AbstractModelContainerWindow mcw = commonPanel.getCurrentMcw();
        if (mcw == null)
            mcw = getSupportedModelWindows(mc.getDataContainer()).get(0);
        // Uniqueness is checked against the window's data container, unlike the script path, which
        // checks against the data set.
        return mcw.getDataContainer().getUniqueName(toString());
    }

    protected int getNumberOfComponents(DataSet dataSet)
    {
        if (commonPanel == null)
            return -1;
        int opt = commonPanel.getNumberOfComponents();
        // A LayerMatrix without a count from the panel falls back to three components.
        if (opt < 0 && dataSet.getOriginalMatrix() instanceof LayerMatrix)
            opt = 3;
        return opt;
    }

    protected boolean hasYClass(DataSet dataSet)
    {
        // Looks for an included Y variable whose type is "Category".
        return hasYWithType(dataSet, "Category");
    }


    protected boolean hasYData(DataSet dataSet)
    {
        // Both "Data" and "Added data" types count as Y data.
        return hasYWithType(dataSet, "Data") || hasYWithType(dataSet, "Added data");
    }

    protected void setModelInitFromPanel(ModelInit mc, DataSet dataSet)
    {
        CrossvalidationPanel cvPanel = commonPanel.getCvPanel();
        mc.calc_ci = cvPanel.isCI();

        mc.typeisfull = cvPanel.isFullCV();

        // The group count changes only when the panel has a group setting; otherwise the earlier
        // value is kept.
        if (cvPanel.hasGroup())
            mc.nr_groups = cvPanel.getNumberGroups();

        mc.crossvalidationType = cvPanel.getCrossvalidationType(dataSet.getOriginalMatrix());

        Object temp = cvPanel.getCrossvalidationClass();
        // A category is stored only when the selection is an InnerColumnClass; any other selection
        // keeps the previous name.
        if (temp instanceof InnerColumnClass)
            mc.cvCategoryName = ((InnerColumnClass) temp).toString();

        mc.setConfidenceInterval(cvPanel.calculateConfidenceInterval());

        if (commonPanel.hasIncludeXBy())
            mc.categoryName = (((InnerColumnClass) commonPanel.getIncludeXByItem()).toString());

        // The panel returns its own name, falling back to the unique default.
        mc.setModelName(commonPanel.getModelName(getDefaultName(mc)));
    }

    private void calcModel(ProgressManager pm, AbstractMDAModel model, DataSet dataSet, int opt)
    {
        if (model != null)
        {
            long start = System.currentTimeMillis();

            // The begin and end update calls bracket the whole calculation, so the end call runs
            // after the duration has been stored.
            model.beginUpdateRecursive();

            // The progress range is the iteration limit times the component count; for example,
            // 100 iterations and 3 components give 300.
            pm.setMaximumAndReset(model.getNitmax() * opt);

            pm.setInfoText("Loading data into memory");

            model.beginCalculations();

            model.calcModel(pm, opt);

            model.endCalculations();

            model.setDuration(System.currentTimeMillis() - start);

            model.endUpdateRecursive();
        }
    }

    private AbstractMDAModel createModel(ProgressManager pm, ModelInit mc, int[] yIndx, int i)
    {
        // With a category, one child model is built per class, starting at class index 1, so index
        // 0 never gets a model. The container is returned even if every class is skipped.
        if (mc.categoryName != null)
        {
            InnerColumnClass icc = mc.getClassColumn(mc.categoryName);
            ClassTypes classTypes = icc.getObject();
            AbstractDataMatrix original = mc.getDataSet().getMatrix(0);

            ModelContainer root = createClassContainer(mc.getDataSet(), mc.getModelName(), icc.toString(), i);

            for (int j = 1; j < classTypes.size(); j++)
            {
                int[] cl = root.getXindxByClass(original, icc, j);

                // A class is built only when the last entry of cl is below cl.length - 1; for
                // length 5, a last value of 3 passes and a last value of 4 is skipped.
                if (cl[cl.length - 1] < cl.length - 1)
                {
                    AbstractMDAModel model = createNewModel(pm, mc, cl, yIndx, i, classTypes.getTypeDescription(j));
                    // Null builds are skipped, so the container may hold fewer models than there
                    // are classes.
                    if (model != null)
                        root.addTreeNode(model);
                }
            }

            return root;
        }
        // Without a category, a single model is built with no class selection.
        return createNewModel(pm, mc, null, yIndx, i, "");
    }

    // Creates one or many models depending on if a single Y should be used
    private AbstractMDAModel createNewModel(ProgressManager pm, ModelInit mc)
    {
        if (mc.singleY)
        {

            DataSet dataset = mc.getDataSet();
            // Non-varying columns are excluded before the Y count is taken, so the count reflects
            // the remaining columns of matrix 2.
            dataset.excludeNonVarying(pm, true);
            int number_of_Y = dataset.getMatrix(2).getK();
            ModelContainer root = new ModelContainer(dataset, mc.getModelName(), true, mc.categoryName);
            // Each Y index gets its own model, which may itself be a per-class container.
            for (int i = 0; i < number_of_Y; i++)
            {
                int[] yIndex = ModelHelper.createYindx(dataset, i);
                AbstractMDAModel model = createModel(pm, mc, yIndex, i);
                root.addTreeNode(model);
            }
            return root;
        } else
        {
            // -1 marks a model that uses all Y columns together.
            return createModel(pm, mc, null, -1);
        }
    }

    private boolean hasYWithType(DataSet dataSet, String type)
    {
        // Without variable info, no Y of any type can be found.
        VariablesInfo variablesInfo = dataSet.getVarDataInfo();
        if (variablesInfo == null)
            return false;

        InnerColumnBooleanXY xY = null;
        InnerColumnType innerColumnType = null;
        InnerColumnBooleanIncExc iIncExc = null;

        for (int i = 0; i < variablesInfo.getAllColumnCount(); i++)
        {
            AbstractInnerColumn inc = variablesInfo.getAllInnerColumn(i);
            // X/Y and Inc/Exc columns are found by their string form; the type column is found by
            // its class. If several columns match, the last one wins.
            if (inc != null && inc.toString().equals("X/Y"))
                xY = (InnerColumnBooleanXY) variablesInfo.getAllInnerColumn(i);
            else if (inc instanceof InnerColumnType)
                innerColumnType = (InnerColumnType) variablesInfo.getAllInnerColumn(i);
            else if (inc != null && inc.toString().equals("Inc/Exc"))
                iIncExc = (InnerColumnBooleanIncExc) variablesInfo.getAllInnerColumn(i);
        }

        // All three columns must exist and have equal sizes, or the answer is false.
        if (xY == null || innerColumnType == null || iIncExc == null)
            return false;

        if (!(xY.getSize() == innerColumnType.getSize() && xY.getSize() == iIncExc.getSize()))
            return false;

        // True for the first variable that is included, has an X/Y value of false, and has a type
        // equal to the requested string.
        for (int i = 0; i < xY.getSize(); i++)
            if (iIncExc.getValueBool(i) && !(Boolean) xY.getValue(i))
                if (((String) innerColumnType.getValue(i)).equals(type))
                    return true;

        return false;
    }
}
