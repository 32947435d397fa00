/*
 * Shared base for the statistical models in the data tree: it links a model to its training data
 * set and keeps its critical limits, which are the DModX/DModY distance limit (Dcrit) and the
 * Hotelling T2 limit. It also builds predictions on other data sets, serves a script interface
 * through get, set and list, and saves the model or its whole case to a file. Subclasses supply
 * the matrices, results and predictions through the abstract methods. The limits start at
 * Double.MAX_VALUE, meaning unset, and are derived lazily from stored matrices: a t-quantile for
 * Dcrit and an F-quantile for T2. Every limit change goes through modelCutoffChanged or
 * statisticSignal so listeners and history stay in step. Saving sets isSavingModel around a
 * recursive tree write, and SavePropertyLocal then also writes min/max summaries and a fresh
 * included-array.
 */
package se.telsatia.map.model;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;

import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.distribution.TDistribution;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.CRadioButtonMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.TreeHeader;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.swing.JLabelArea;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.wizard.WizardInfoInterface;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.data.modeltable.AbstractTModel;
import se.telsatia.map.dataimport.ImportHelper;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.MemoryInterface;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.InnerColumnPredClass;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBoolean;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.Evince;
import se.telsatia.map.main.Graph_GUI;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.script.FileDataClass;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.main.script.StringDataClass;
import se.telsatia.map.model.modelgenerator.AbstractModelInfo;
import se.telsatia.map.model.output.OutputClass;
import se.telsatia.map.register.RegisterKeyManager;

public abstract class AbstractModel extends AbstractBasicModel implements
        ModelInterface {
    /**
     * Shared icons; getIcon picks the external one for models flagged external.
     */
    public static final ImageIcon modelIcon = AbstractPaint.createIcon(3);
    public static final ImageIcon modelViewIcon = new ImageIcon(Main_GUI.class
            .getResource("gif/model_layout_button.png"));
    public static final ImageIcon modelExternalIcon = AbstractPaint
            .createIcon(14);
    /**
     * Global switch read by calcDModXY: when true, distances get an extra sqrt(N/(N-a-1)) factor
     * on top of the 1/S0 scaling.
     */
    public static boolean CALCV = false;

    /**
     * How much of the tree a model file holds; COMPLETE and COMPLETE_NO_ORIGINALDATA make
     * saveModel start from the Case and write a different header.
     */
    public static enum SaveType {
        NORMAL, REDUCED, COMPLETE, COMPLETE_NO_ORIGINALDATA;
        
        public boolean isComplete() {
            return this.equals(COMPLETE) || this.equals(COMPLETE_NO_ORIGINALDATA);
        }
    }

    /**
     * Hook set through setCutOffCallback and invoked last in modelCutoffChanged, after history and
     * statistics have been refreshed.
     */
    public interface CutOffCallback {
        void valueChanged();
    }

    /**
     * Training data set; null before binding or after cleanUpChild, and many accessors such as
     * get, getDatatypeNIRCount and supportInterface dereference it without a check.
     */
    protected DataSet dataSet;
    private final ArrayList<ModelListener> listeners =
            new ArrayList<ModelListener>();
    private boolean usedcrit = false;
    /**
     * Two-sided t-quantile for dcritP; 1.96 matches p = 0.05 and is overwritten each time
     * calculateDcritFromTvalue runs.
     */
    private double tValue = 1.96;
    private double dcritP = 0.05;
    private double hotellingt2P = 0.05;
    /**
     * Double.MAX_VALUE is the "not yet set" sentinel tested by hasDcritX/hasDcritY/hasHotellingT2;
     * the getters replace it lazily from the stored distance matrices.
     */
    private double dcritX = Double.MAX_VALUE;
    private double dcritY = Double.MAX_VALUE;
    private boolean usehotellingt2 = false;
    private double hotellingt2 = Double.MAX_VALUE;
    private boolean external;
    /**
     * Running sum of squared residuals filled by the private calcDModXY, then turned into S0 in
     * place by the public one; resetModel zeroes it so a fresh fit does not add to old sums.
     */
    private double calculatedS0;
    /**
     * True only while saveModel writes a file, so SavePropertyLocal adds min/max values and
     * recomputes includedArray only for model files.
     */
    private boolean isSavingModel = false;
    /**
     * Per-case included flags, rebuilt by createIncludedArray and persisted under "includedArray";
     * null until first built or loaded.
     */
    private boolean[] includedArray = null;
    private String description;
    private AbstractModel replaceModel;
    private int replaceModelID;
    private String replaceClassName;
    private double cutOffLow;
    private boolean datasetchanged = false;
    private boolean enabled = false;
    private DataContainer outputContainer = null;
    private OutputClass outputClass = null;
    /**
     * One-shot flag: applyChanges sets it from the "autofit" property for a single setChanged and
     * clears it afterwards.
     */
    protected boolean recalcautofit = false;
    /**
     * Manual flags are raised by the setters whenever a limit changes, and cleared by
     * recalculateDcrit/recalculateHotellingT2 after they set a computed value.
     */
    private boolean dcritXmanually = false;
    private boolean dcritYmanually = false;
    private boolean hotellingT2manually = false;

    public AbstractModel() {
        super("AbstractModel", false);
    }

    /**
     * Binds the model to its data set and immediately creates the hidden output container with its
     * default OutputClass.
     */
    public AbstractModel(DataSet set) {
        super("AbstractModel", false);
        dataSet = set;
        createOutputContainer();
    }

    /**
     * Restores state written by SavePropertyLocal; each property key here must match the key
     * written there, and defaults apply for files that lack a key (usedcrit and enabled default to
     * true).
     */
    public AbstractModel(RandomInputStream stream, MapProperty mapProperty)
            throws IOException {
        super(stream, mapProperty);
        dataSet =
                (DataSet) mapProperty.resolveNodeFromName(stream, "dataSet");
        usedcrit = mapProperty.getPropertyBoolean("usedcrit", true);
        dcritX = mapProperty.getPropertyDouble("dcrit", Double.MAX_VALUE);
        dcritY = mapProperty.getPropertyDouble("dcritY", Double.MAX_VALUE);
        usehotellingt2 =
                mapProperty.getPropertyBoolean("usehotelling", false);
        hotellingt2 =
                mapProperty.getPropertyDouble("hotellingt2", Double.MAX_VALUE);
        // Files without a "manual" property are switched to non-manual mode through the stream's
        // progress manager.
        if (!mapProperty.hasProperty("manual")) {
            setManual(stream.getProgressManager(), false);
        }

        external = mapProperty.getPropertyBoolean("external");
        description = mapProperty.getPropertyStringUTF("description");
        includedArray = mapProperty.getPropertyBooleanArray("includedArray");
        outputContainer =
                (DataContainer) mapProperty.resolveNodeFromName(stream,
                        "outputc");
        outputClass =
                (OutputClass) mapProperty.resolveNodeFromName(stream, "output");
        replaceModel =
                (AbstractModel) mapProperty.resolveNodeFromName(stream,
                        "rcmodel");
        replaceModelID = mapProperty.getPropertyInt("rcid");
        replaceClassName = mapProperty.getPropertyStringUTF("rcname");
        datasetchanged = mapProperty.getPropertyBoolean("dchanged");
        enabled = mapProperty.getPropertyBoolean("enabled", true);
    }

    /**
     * Appends one DModX/DModY row for a fit with n components to m, then appends the matching
     * Dcrit limit row to a hidden "Dcrit" side matrix, creating it on first use; the two matrices
     * therefore grow in step.
     */
    public void addDModXYandDcrit(ModelMatrix m, AbstractMVmatrix rv,
            int n) throws Exception {
        DenseVector vec = calcDModXY(rv, n);
        m.addRow(vec);
        ModelMatrix additionalMatrix = m.getAdditionalMatrix();
        if (additionalMatrix == null) {
            additionalMatrix = new ModelMatrix(m.getDataInfo(0), m);
            additionalMatrix.setName("Dcrit");
            additionalMatrix.setVisibleInTree(false);
            m.addTreeNode(additionalMatrix);
        }
        // The limit comes from the same vector just added, so each row of the side matrix is mean
        // plus tValue times the sample standard deviation of that row.
        additionalMatrix.addRow(calculateDcritFromTvalue(vec));
    }

    /**
     * Same pattern as addDModXYandDcrit for Hotelling T2: the statistic row goes into m and the
     * critical value into a hidden "Value" side matrix; a null m does nothing.
     */
    public void addHotellingT2(ModelMatrix m, ModelMatrix t, ModelMatrix ev)
            throws Exception {
        if (m != null) {
            calculateHotellingT2(m, t, ev);
            ModelMatrix additionalMatrix = m.getAdditionalMatrix();
            if (additionalMatrix == null) {
                additionalMatrix = new ModelMatrix(m.getDataInfo(0), m);
                additionalMatrix.setName("Value");
                additionalMatrix.setVisibleInTree(false);
                m.addTreeNode(additionalMatrix);
            }
            // calculateHotellingT2FromPValue reads the "T" matrix through getMatrixByName, so the
            // subclass must expose it before this is called.
            additionalMatrix.addRow(calculateHotellingT2FromPValue());
        }
    }

    /**
     * Builds one T2 row of length t.getK(): for every j it sums t(i,j)^2 / ev(i) over rows i of t,
     * so each row of t is weighted by its own scalar from ev. Example: two rows with ev 4 and 1
     * and values 2 and 1 in column j give 4/4 + 1/1 = 2.
     */
    public void calculateHotellingT2(ModelMatrix m, ModelMatrix t,
            ModelMatrix ev) {
        if (m != null) {
            // Visibility in the tree follows the Hotelling T2 feature flag; the matrix is still
            // filled when hidden.
            m.setVisibleInTree(Evince.isHotellingT2Feature());
            DenseVector vec = new DenseVector(t.getK());
            for (int i = 0; i < t.getN(); i++) {
                double v = ev.getScalar(i);
                for (int j = 0; j < vec.size(); j++) {
                    double value = t.getValue(i, j);
                    vec.set(j, vec.get(j) + Math.pow(value, 2) / v);
                }
            }
            m.addRow(vec);
        }
    }

    public void addModelListener(ModelListener l) {
        listeners.add(l);
    }

    /**
     * Predicts on the prediction's data set and pushes the result into that prediction's class
     * column, under this model's replace-class name.
     */
    public void addPrediction(ProgressManager m, AbstractPrediction pred) {
        InnerColumnPredClass cc = pred.getPredictionCategory(false);
        addPrediction(m, pred.getDataSet(), cc, getReplaceClassName());
    }

    public void addPrediction(ProgressManager m, DataSet pDataSet,
            InnerColumnPredClass cc, String target_column) {
        addPrediction(m, pDataSet, cc, target_column, null);
    }
    
    /**
     * Creates a new prediction (added to the tree by createPrediction) and, if it has a class
     * column, replaces target_column in cc with it; a prediction without classes leaves cc
     * untouched.
     */
    public void addPrediction(ProgressManager m, DataSet pDataSet,
            InnerColumnPredClass cc, String target_column, Properties p) {
        AbstractPrediction pred = (AbstractPrediction) createPrediction(m, pDataSet, p);
        InnerColumnPredClass predictionCategory = pred.getPredictionCategory(false);
        if (predictionCategory != null) {
            cc.replaceClassWithPrediction(target_column, predictionCategory);
        }
    }

    public void addToPopupMenu(final Project_GUI project_GUI, CMenu menu) {

    }

    /**
     * Builds the model's context menu; without a project GUI nothing is added, and the table, plot
     * and template entries appear only when a data set is bound.
     */
    public void addToPopupMenu(final Project_GUI project_GUI,
            JPopupMenu popupMenu) {
        if (project_GUI == null) {
            return;
        }
        if (dataSet != null) {
            popupMenu.add(project_GUI.getData_GUI().getTableMenu(this));
            popupMenu.add(project_GUI.getPlot_GUI().getPlotMenu(this));

            popupMenu.addSeparator();
            
            CMenu m = new CMenu("Apply Template", true);
            ScriptManager.addScriptToMenu(m, this, dataSet, "model", getModelName());
            popupMenu.add(m);
            popupMenu.addSeparator();
        }
        // Save As is offered only for models that support prediction, and opens the file dialog of
        // saveModel(Project_GUI).
        if (supportPrediction()) {
            CMenuItem jmiExport =
                    new CMenuItem(project_GUI, true);
            jmiExport.setText("Save As...");
            jmiExport.setIcon(new ImageIcon(Main_GUI.class
                    .getResource("icons/common/saveFile.png")));
            jmiExport.addActionListener(e -> {
                saveModel(project_GUI);
            });
            popupMenu.add(jmiExport);
        }
        popupMenu.add(new CMenuItem("Delete",
                new ImageIcon(Main_GUI.class.getResource("gif/delete.png"))) {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // A result of 0 is JOptionPane.OK_OPTION, so only an explicit OK deletes.
                if (JOptionPane.showConfirmDialog(IniManager.getMainFrame(),
                        "Really delete \"" + AbstractModel.this + "\"?",
                        "Really delete?", JOptionPane.OK_CANCEL_OPTION) == 0) {
                    // The manager is taken before cleanUp so the history update afterwards does
                    // not depend on what cleanUp leaves in place.
                    DataTreeManager datanMngr = getDataTreeManager();
                    cleanUp();
                    if (project_GUI != null) {
                        project_GUI.purgeSignal();
                        datanMngr.updateHistory();
                    }
                }
            }
        });

        CMenuItem jmi =
                new CMenuItem("Rename", true);
        jmi.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/rename.png")));
        jmi.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String name = JOptionPane
                        .showInputDialog(IniManager.getMainFrame(),
                                "Enter the new name for the model:",
                                AbstractModel.this.toString());
                // A cancelled dialog returns null and keeps the old name; an empty string is
                // accepted as a name.
                if (name != null) {
                    setName(name);
                    triggerPropertyEvent(new DataTreeEvent(this,
                            AbstractModel.this, name));
                }
            }
        });
        popupMenu.add(jmi);
    }

    public void applyChanges(ProgressManager m) {
        applyChanges(m, null);
    }
    
    /**
     * Runs one refit with optional script overrides: "deciseconds" replaces the time setting only
     * for this setChanged call, and "autofit" enables automatic fitting for it. Afterwards
     * deciseconds is restored and recalcautofit is cleared, so a value set earlier through
     * setRecalcautofit does not survive either.
     */
    public void applyChanges(ProgressManager m, Properties p) {
        int old = getDeciseconds();
        if (ScriptHelper.hasKey(p, "deciseconds")) {
            setDeciseconds(ScriptHelper.getPropertyInt(p, "deciseconds"));
        }
        if (ScriptHelper.hasKey(p, "autofit")) {
            recalcautofit = ScriptHelper.getPropertyBool(p, "autofit");
        }
        setChanged(m);
        setDeciseconds(old);
        recalcautofit = false;
    }

    public abstract void applyTransformationX(AbstractDataMatrix m);

    public abstract void applyTransformationY(AbstractDataMatrix m);

    /**
     * Public DModX/DModY for a fit with a components over the residual matrix: the private
     * overload gives per-row RMS residuals and adds the total sum of squares to calculatedS0; this
     * method then turns that sum into S0 and scales all distances by it. Example: N=10 rows, K=5
     * columns, a=2 gives df_1=3; with a total SS of 54, S0 = sqrt(54/(7*3)) ≈ 1.60.
     */
    public DenseVector calcDModXY(AbstractMVmatrix matrix, int a)
            throws Exception {
        int totalRowCount = matrix.getN();
        int totalColumnCount = matrix.getK();
        double df_1 = totalColumnCount - a;
        DenseVector dModXY =
                calcDModXY(matrix, totalRowCount, totalColumnCount, df_1);
        // The denominator (N-a-1)*df_1 goes to zero or below when N <= a+1, giving an infinite or
        // NaN S0.
        calculatedS0 = Math.sqrt(calculatedS0 / ((totalRowCount - a - 1)
                * df_1));
        // With CALCV on, the N=10, a=2 example scales by sqrt(10/7)/S0 instead of 1/S0, making
        // every distance about 1.195 times larger.
        if (CALCV) {
            dModXY.scale(Math.sqrt(((double) totalRowCount)
                    / (totalRowCount - a - 1))
                    / calculatedS0);
        } else {
            dModXY.scale(1.0 / calculatedS0);
        }
        return dModXY;
    }

    /**
     * Moves the model to comp components by passing the signed difference to changeComponent;
     * equal counts return at once. This class's changeComponent does nothing, so subclasses carry
     * the actual change.
     */
    public void setComponents(final ProgressManager m, final int comp) {
        final int diff = comp - getComponentsInt();
        if (diff == 0) {
            return;
        }
        changeComponent(m, diff);
    }

    public void changeComponent(ProgressManager m, int diff) {
        
    }

    /**
     * Lists the row positions whose trainingSetCol and includedCol flags are both true, in
     * ascending order; returns null when no data set is bound. Example: training [T,F,T,T] and
     * included [T,T,F,T] give {0,3}.
     */
    public int[] createIncIdxArray() {
        final List<Integer> doubleList = new ArrayList<Integer>();
        int[] array = null;
        if (dataSet != null) {
            final VariablesInfo info = dataSet.getVarDataInfo();
            final InnerColumnBoolean includedCol =
                    (InnerColumnBoolean) info.getPrimaryColumnByType(1);
            final InnerColumnBoolean trainingSetCol =
                    (InnerColumnBoolean) info.getPrimaryColumnByType(3);

            for (int i = 0; i < includedCol.getSize(); i++) {
                boolean trainSet = trainingSetCol.getValueBool(i);

                if (trainSet && includedCol.getValueBool(i)) {
                    doubleList.add(i);
                }
            }
            array = new int[doubleList.size()];
            for (int i = 0; i < doubleList.size(); i++) {
                array[i] = doubleList.get(i);
            }
        }
        return array;
    }

    /**
     * Same row selection as createIncIdxArray, but returns the descriptionCol texts with every
     * comma turned into a dot; null without a data set.
     */
    public String[] createIncDescriptionArray() {
        final List<String> doubleList = new ArrayList<String>();
        String[] array = null;
        if (dataSet != null) {
            final VariablesInfo info = dataSet.getVarDataInfo();
            final InnerColumnBoolean includedCol =
                    (InnerColumnBoolean) info.getPrimaryColumnByType(1);
            final InnerColumnBoolean trainingSetCol =
                    (InnerColumnBoolean) info.getPrimaryColumnByType(3);

            final InnerColumnString descriptionCol =
                    (InnerColumnString) info.getPrimaryColumnByType(0);
            for (int i = 0; i < includedCol.getSize(); i++) {
                boolean trainSet = trainingSetCol.getValueBool(i);

                if (trainSet && includedCol.getValueBool(i)) {
                    // A description "1,5" becomes "1.5", so comma-decimal labels read as
                    // dot-decimal ones.
                    doubleList.add(descriptionCol.getValueLocal(i).replace(',', '.'));
                }
            }
            array = new String[doubleList.size()];
            for (int i = 0; i < doubleList.size(); i++) {
                array[i] = doubleList.get(i);
            }
        }
        return array;
    }

    /**
     * Rebuilds and stores includedArray: it takes the includedCol flags of the rows marked in
     * trainingSetCol, in order. If the Case has its own included array, that array is cloned and
     * only its true slots are overwritten, one by one, from that list. Example: list [T,F,T] with
     * case array [T,F,T,T] gives [T,F,F,T]. With no data set the stored array is returned
     * unchanged.
     */
    public boolean[] createIncludedArray() {
        if (dataSet != null) {
            VariablesInfo info = dataSet.getVarDataInfo();
            InnerColumnBoolean includedCol =
                    (InnerColumnBoolean) info.getPrimaryColumnByType(1);
            InnerColumnBoolean trainingSetCol =
                    (InnerColumnBoolean) info.getPrimaryColumnByType(3);

            ArrayList<Boolean> boolList = new ArrayList<Boolean>();
            
            for (int i = 0; i < includedCol.getSize(); i++) {
                if (trainingSetCol.getValueBool(i)) {
                    boolList.add(includedCol.getValueBool(i));
                }
            }
            
            boolean[] caseIncluded = null;
            
            Case case1 = getCase();
            if (case1 != null) {
                caseIncluded = case1.getIncludedArray();
            }
            
            if (caseIncluded != null) {
                includedArray = caseIncluded.clone();
            } else {
                includedArray = new boolean[boolList.size()];
            }
            
            int c = 0;
            for (int i = 0; i < includedArray.length; i++) {
                // The case array may hold no more true slots than the list has entries; one more
                // makes boolList.get throw IndexOutOfBoundsException.
                if (caseIncluded == null || caseIncluded[i]) {
                    includedArray[i] = boolList.get(c);
                    c++;
                }
            }
        }
        return includedArray;
    }

    public DataTreeInterface createPrediction(ProgressManager m, DataSet set) {
        return createPrediction(m, set, (Properties)null);
    }

    /**
     * Runs the subclass prediction on set after making sure set has training rows, and attaches
     * the result to the tree. A prediction on the model's own data set becomes a direct child of
     * the model. A prediction on any other set is linked twice: under that set's "Predictions"
     * container and under this model's "External predictions" container, each created on first
     * use.
     */
    public DataTreeInterface createPrediction(ProgressManager m, DataSet set, Properties p) {
        AbstractPrediction pred;
        if (m != null) {
            m.setInfoText("Predicting with model: " + this);
        }
        checkTrainSet(set);
        pred = createPredictionLocal(m, set, p);
        if (set != dataSet) {
            DataContainer pc =
                    (DataContainer) set.getNodeByName("Predictions");
            if (pc == null) {
                pc = new DataContainer("Predictions", (byte) 14);
                set.addTreeNode(pc);
            }
            pc.addTreeNode(pred);
            DataContainer ec =
                    (DataContainer) getNodeByName("External predictions");
            if (ec == null) {
                ec =
                        new DataContainer("External predictions",
                                (byte) 13);
                addTreeNode(ec);
            }
            // The two-argument addTreeNode records the foreign data set alongside the prediction;
            // getExternalPredictions later finds this container by its type 13.
            ec.addTreeNode(pred, set);
        } else {
            addTreeNode(pred);
        }
        return pred;
    }

    public abstract AbstractPrediction createPredictionLocal(ProgressManager m,
            DataSet set, Properties p);

    @Override
	public abstract AbstractTModel createTableModel();

    /**
     * An external Case is purged as a whole, since it exists only for this model's predictions;
     * otherwise only the model is cleaned up. The project GUI is signalled only when
     * Project_GUI.getMode() is 0.
     */
    public void delete() {
        Case c = getCase();
        Project_GUI pGui = getProject_GUI();
        if (c != null && c.isExternal()) {
            c.purge();
        } else {
            cleanUp();
        }
        if (pGui != null
                && Project_GUI.getMode() == 0) {
            pGui.purgeSignal();
        }
    }

    /**
     * Base reset only clears the S0 accumulator so the next calcDModXY starts from zero; it
     * returns false, and subclasses may return otherwise.
     */
    protected boolean resetModel(ProgressManager m, boolean init) {
        calculatedS0 = 0;
        return false;
    }

    @Override
    public void doUpdate(ProgressManager m) {
        // The dataset-changed flag is cleared only after the superclass update completes, so a
        // failure in the update leaves it set.
        super.doUpdate(m);
        setDatasetchanged(false);
    }

    @Override
    public void endUpdateRecursive() {
        super.endUpdateRecursive();
        // Listeners are notified once the whole recursive update is finished, not per node.
        fireUpdatedEvent();
    }

    /**
     * Script read access: fixed keys are matched case-insensitively first, and any other name is
     * looked up as a matrix through getMatrixByName; unknown names throw RuntimeException. The
     * data-set keys assume a bound data set. "components" is returned as a double, and
     * "variablenames" is joined with semicolons.
     */
    public Object get(String name) {
        if (name.equalsIgnoreCase("type")) {
            return new StringDataClass(getModelName());
        } else if (name.equalsIgnoreCase("name")) {
            return this.toString();
        } else if (name.equalsIgnoreCase("dataset")) {
            return dataSet;
        } else if (name.equalsIgnoreCase("xtraining")) {
            return dataSet.getMatrix(0);
        } else if (name.equalsIgnoreCase("originalmatrix")) {
            return dataSet.getOriginalMatrix();
        } else if (name.equalsIgnoreCase("case")) {
            return dataSet.getCase();
        } else if (name.equalsIgnoreCase("prediction")) {
            return getLocalPredictionNode();
        } else if (name.equalsIgnoreCase("dcrit")) {
            return getDcritX();
        } else if (name.equalsIgnoreCase("components")) {
            return (double)getComponentsInt();
        } else if (name.equalsIgnoreCase("variablenames")) {
            return String.join(";", getVariableArray());
        } else if (name.equalsIgnoreCase("id")) {
            return String.valueOf(getID());
        }
        
        AbstractDataMatrix matrixByName = getMatrixByName(name);
        if (matrixByName != null) {
            return matrixByName;
        } else {
            throw new RuntimeException("No such data matrix: " + name);
        }
    }
    
    public double getCalculatedS0() {
        return calculatedS0;
    }

    public InnerColumnClass getClassByName(String name) {
        return null;
    }

    public String getClassName() {
        return null;
    }

    /**
     * Resolves the class types of the default class column; null whenever getClassByName finds
     * nothing, which in this class is always.
     */
    public ClassTypes getClassTypes() {
        return getClassTypesByName(getClassName());
    }

    public ClassTypes getClassTypesByName(String className) {
        InnerColumnClass c = getClassByName(className);
        if (c != null) {
            return c.getObject();
        }
        return null;
    }

    public String getComponentDescription(int i) {
        AbstractModelResults r = getResults();
        if (r != null) {
            return r.getComponentDescription(i);
        } else {
            return "N/A";
        }
    }
    
    /**
     * Boxed double of getComponentsInt for the script layer, which passes numbers as Double.
     */
    public Double getComponents() {
        return (double)getComponentsInt();
    }
    
    /**
     * The component count is the results' round; 0 before any results exist.
     */
    public int getComponentsInt() {
        if (getResults() != null) {
            return getResults().getRound();
        } else {
            return 0;
        }
    }

    public double getCutOffHigh() {
        return Integer.MAX_VALUE;
    }

    public double getCutOffLow() {
        return cutOffLow;
    }

    public DataSet getDataSet() {
        return dataSet;
    }

    public boolean getDatasetchanged() {
        return datasetchanged;
    }

    /**
     * Finds the first variable whose Datatype category equals the "NIR" type index, for use as an
     * offset into variable positions. Returns 0 when no data set is bound, when there is no
     * Datatype category, or when no variable matches, so "starts at 0" and "not found" look the
     * same.
     */
    public int getDatatypeNIRStartIndex() {
        int idx = 0;
        if (dataSet != null) {
            try {
                VariablesInfo varInfo = dataSet.getVarDataInfo();
                InnerColumnClass category = dataSet.getCategory(varInfo, "Datatype");
                short findIndex = category.getObject()
                        .getTypeDescriptionIndex("NIR");
                for (int i = 0; i < category.getSize(); i++) {
                    if (category.getValueLocal(i).intValue() == findIndex) {
                        idx = i;
                        break;
                    }
                }
            } catch (DataSet.NoSuchCategoryException nsce) {
                idx = 0;
            }
        }
        return idx;
    }

    public int getDatatypeNIRCount() {
        return getDatatypeNIRCount(false);
    }

    /**
     * Counts the variables of the "NIR" datatype, or only those also flagged in the column of type
     * 1 when considerInclude is set. Without a Datatype category it counts the variables flagged
     * in the type-3 column instead, with the same include filter.
     */
    public int getDatatypeNIRCount(boolean considerInclude) {
        int len = 0;
        VariablesInfo varInfo = dataSet.getVarDataInfo();
        InnerColumnBoolean clm =
                (InnerColumnBoolean) varInfo.getPrimaryColumnByType(1);
        try {
            InnerColumnClass category = dataSet.getCategory(varInfo, "Datatype");
            short findIndex = category.getObject()
                    .getTypeDescriptionIndex("NIR");
            for (int i = 0; i < category.getSize(); i++) {
                if (category.getValueLocal(i).intValue() == findIndex
                        && (!considerInclude || clm.getValueBool(i))) {
                    len++;
                }
            }
        } catch (DataSet.NoSuchCategoryException nsce) {
            len = 0;
            InnerColumnBoolean tcol = (InnerColumnBoolean) varInfo.getPrimaryColumnByType(3);
            for (int i = 0; i < clm.getSize(); i++) {
                if (tcol.getValueBool(i)
                        && (!considerInclude || clm.getValueBool(i))) {
                    len++;
                }
            }
        }
        return len;
    }

    /**
     * Lazy Dcrit for X: while unset it is computed from the last row of "ObsDMX" and cached
     * without setting the manual flag. If the matrix is absent, the sentinel Double.MAX_VALUE
     * comes back.
     */
    public double getDcritX() {
        ModelMatrix m = (ModelMatrix) getMatrixByName("ObsDMX");
        if (!hasDcritX() && m != null) {
            dcritX = calculateDcritFromTvalue(m);
        }
        return dcritX;
    }

    public boolean isDcriXmanually() {
        return dcritXmanually;
    }

    /**
     * Same lazy pattern as getDcritX, using the last row of "ObsDMY".
     */
    public double getDcritY() {
        ModelMatrix m = (ModelMatrix) getMatrixByName("ObsDMY");
        if (!hasDcritY() && m != null) {
            dcritY = calculateDcritFromTvalue(m);
        }
        return dcritY;
    }

    public boolean isDcriYmanually() {
        return dcritYmanually;
    }

    /**
     * Checks for the "Hotelling T2" matrix, but computes the limit from the "T" matrix through
     * calculateHotellingT2FromPValue; the value stays cached until changed.
     */
    public double getHotellingt2() {
        ModelMatrix m = (ModelMatrix) getMatrixByName("Hotelling T2");
        if (!hasHotellingT2() && m != null) {
            hotellingt2 = calculateHotellingT2FromPValue();
        }
        return hotellingt2;
    }
    
    public boolean isHotellingT2manually() {
        return hotellingT2manually;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the first direct child container of type 13, the one createPrediction creates as
     * "External predictions"; null if no prediction on another data set has been made.
     */
    public DataContainer getExternalPredictions() {
        for (int i = 0; i < getTreeNodeCount(); i++) {
            DataTreeInterface node = getTreeNodeAt(i);
            if (node instanceof DataContainer
                    && ((DataContainer) node).getType() == 13) {
                return (DataContainer) node;
            }
        }
        return null;
    }

    @Override
    public ImageIcon getIcon(byte type) {
        if (isExternal()) {
            return modelExternalIcon;
        }
        return modelIcon;
    }

    public boolean[] getIncludedArray() {
        return includedArray;
    }

    /**
     * Looks up the registered model-info plugin whose type equals getModelName()
     * case-insensitively; null if none matches.
     */
    public WizardInfoInterface getInfo() {
        for (AbstractInfo info : ExtClassLoader
                .getAbstractInfoFromType(AbstractInfo.MODEL_INFO.byteValue())) {
            if (((AbstractModelInfo) info).getType().equalsIgnoreCase(
                    getModelName())) {
                return (WizardInfoInterface) info;
            }
        }
        return null;
    }

    public abstract AbstractPrediction getLocalPredictionNode();
    
    public AbstractPrediction getLocalTrainingPredictionNode() {
        return null;
    }

    public abstract AbstractDataMatrix getMatrixByName(String name);

    public abstract String getModelName();

    /**
     * The output container is created lazily; outputClass is the default OutputClass made together
     * with it, or whatever setOutput stored later.
     */
    public OutputClass getOutput() {
        if (outputContainer == null) {
            createOutputContainer();
        }
        return outputClass;
    }

    public DataContainer getOutputContainer() {
        if (outputContainer == null) {
            createOutputContainer();
        }
        return outputContainer;
    }

    /**
     * Both overloads ignore vars and return the local prediction node; subclasses with several
     * predictions override them.
     */
    public AbstractPrediction getPrediction(Double vars) {
        return getLocalPredictionNode();
    }

    public AbstractPrediction getPrediction(String vars) {
        return getLocalPredictionNode();
    }

    public double[] getRating() {
        return null;
    }

    public String getReplaceClassName() {
        return replaceClassName;
    }

    public AbstractModel getReplaceModel() {
        return replaceModel;
    }

    public int getReplaceModelID() {
        return replaceModelID;
    }

    public abstract AbstractModelResults getResults();

    /**
     * Walks up through parents that are models, so for a model held in a model container this
     * returns the outermost model.
     */
    public AbstractModel getRootModel() {
        DataTreeInterface p = getTreeParent();
        if (p instanceof AbstractModel) {
            return ((AbstractModel) p).getRootModel();
        } else {
            return this;
        }
    }

    public ModelMatrix getScores() {
        return null;
    }
    
    public ModelMatrix getR2X() {
        return null;
    }

    /**
     * Emits a script line that recreates the model. Example: with unique name m1, data set d1,
     * model name PLS, round 3 and display name Fit it yields m1 = d1.createModel("pls",
     * 3);m1.setName("Fit"); An empty string comes back when the model has no data set or no
     * results.
     */
    public String getScript() {
        if (dataSet == null || getResults() == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(this.getUniqueName());
        builder.append(" = ");
        builder.append(dataSet.getUniqueName());
        builder.append(".createModel(\"");
        builder.append(this.getModelName().toLowerCase());
        builder.append("\", ");
        builder.append(getResults().getRound());
        builder.append(");");
        builder.append(this.getUniqueName());
        builder.append(".setName(\"");
        builder.append(this);
        builder.append("\");");
        return builder.toString();
    }

    public String getScriptName() {
        return this.getModelName().toLowerCase() + "model";
    }

    /**
     * Returns the first non-negative position.
     */
    public int getSingeYindx() {
        // Returns -1 when getYindx is null or holds only negative entries.
        int[] yindx = getYindx();
        if (yindx != null) {
            for (int i = 0; i < yindx.length; i++) {
                if (yindx[i] >= 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    public AbstractModel getSubModel(Double vars) {
        return null;
    }

    public AbstractModel getSubModel(String vars) {
        return null;
    }
    
    public AbstractModel getSubModel(StringDataClass sdc) {
        return getSubModel(sdc.getValue());
    }

    public byte getTreeType() {
        return 0;
    }

    public double getTValue() {
        return tValue;
    }

    public byte getType() {
        return 10;
    }
    

    /**
     * Variable names come from the column descriptions of matrix "c", with two strips: text up to
     * ": " is removed, then everything from the last dot. Example: "PC 1: Temp.X" becomes
     * "Temp.X", then "Temp". Without a "c" matrix, PCA returns fixed in/out labels, SIMCA the
     * names of its child models, and other models null.
     */
    public String[] getVariableArray() {
        ModelMatrix matrixByName = (ModelMatrix)getMatrixByName("c");
        if (matrixByName != null) {
            String[] vars = new String[matrixByName.getK()];
            for (int i = 0; i < matrixByName.getK(); i++) {
                String description = matrixByName.getColumnDescription(i, 0);
                //Remove PC 1:, 2:,
                if (description.indexOf(":") > 0) {
                    // Skips two characters after the colon, so the code expects a single space
                    // after it.
                    description = description.substring(description.indexOf(":") + 2);
                }
                //Remove postfix if existing
                if (description.lastIndexOf(".") > 0) {
                    // Only the last dot is cut, so "pH.7.raw" keeps "pH.7".
                    description = description.substring(0, description.lastIndexOf("."));
                }
                vars[i] = description;
            }
            return vars;
        } else if (getModelName().equals("PCA")) {
            return new String[]{"In Model", "Out Model"};
        } else if (getModelName().equals("SIMCA")) {
            List<String> vl = new ArrayList<>();
            for (int i = 0; i < getTreeNodeCount(); i++) {
                if (getTreeNodeAt(i) instanceof AbstractModel) {
                    vl.add(getTreeNodeAt(i).toString());
                }
            }
            return vl.toArray(new String[vl.size()]);
        }
        return null;
    }

    public abstract int[] getYindx();

    public double[] getYmax() {
        if (outputContainer == null) {
            createOutputContainer();
        }
        return outputClass.getYmax();
    }

    public Double getYmax(Double[] vars) {
        return getYmax(vars, null);
    }

    /**
     * The script passes a 1-based component number, so vars[0] = 1 selects output index 0.
     */
    public Double getYmax(Double[] vars, Properties p) {
        if (outputContainer == null) {
            createOutputContainer();
        }
        return outputClass.getYmax(vars[0].intValue() - 1, p);
    }

    public double[] getYmin() {
        if (outputContainer == null) {
            createOutputContainer();
        }
        return outputClass.getYmin();
    }

    public Double getYmin(Double[] vars) {
        return getYmin(vars, null);
    }

    public Double getYmin(Double[] vars, Properties p) {
        if (outputContainer == null) {
            createOutputContainer();
        }
        return outputClass.getYmin(vars[0].intValue() - 1, p);
    }

    /**
     * Indices past the end of the output's minimum array yield 0 instead of an exception;
     * getYmax(int) below does the same.
     */
    public double getYmin(int i) {
        double[] yMininum = getOutput().getYmin();
        if (i < yMininum.length) {
            return yMininum[i];
        }
        return 0;
    }

    public double getYmax(int i) {
        double[] yMaximum = getOutput().getYmax();
        if (i < yMaximum.length) {
            return yMaximum[i];
        }
        return 0;
    }

    public boolean isConcentration() {
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isExternal() {
        return external;
    }

    public boolean isModelContainer() {
        return false;
    }

    /**
     * A model without a "T" child counts as reduced; saveModel(Project_GUI) then disables the
     * "Save additional data" box.
     */
    public boolean isReduced() {
        return getNodeByName("T") == null;
    }

    public boolean isSingleY() {
        return getYindx() != null;
    }

    public boolean isUnfolded() {
        AbstractDataMatrix tScores = getMatrixByName("T");
        if (tScores != null) {
            return tScores.isUnFolded();
        } else {
            return false;
        }
    }

    public boolean isUseDcrit() {
        return usedcrit;
    }

    public boolean isUseHotelling() {
        return usehotellingt2;
    }

    /**
     * Script listing: "variablenames" and "model" have their own answers, and every other key
     * yields the component numbers "1" to round, e.g. round 3 gives {"1","2","3"}.
     */
    public Object[] list(String var) {
        if (var.equalsIgnoreCase("variablenames")) {
            return getVariableArray();
        } else if (var.equalsIgnoreCase("model")) {
            return new Object[]{this};
        }
        AbstractModelResults results = getResults();
        String[] t = new String[results.getRound()];
        for (int i = 0; i < results.getRound(); i++) {
            t[i] = String.valueOf(i + 1);
        }
        return t;
    }

    public void modelChanged(AbstractModel model) {

    }

    /**
     * Same distances as calcDModXY, but scaled by the S0 from training, so new observations are
     * measured against the model's residual level. The shared calcDModXY adds this matrix's sum
     * of squares to calculatedS0, so the stored value is restored after the call.
     */
    public DenseVector predictDModXY(final AbstractMVmatrix matrix, int a,
            double earlierCalculatedS0) {
        int totalRowCount = matrix.getN();
        int totalColumnCount = matrix.getK();
        int df_1 = totalColumnCount - a;
        double storedS0 = calculatedS0;
        DenseVector dModXY =
                calcDModXY(matrix, totalRowCount, totalColumnCount, df_1);
        calculatedS0 = storedS0;
        // Example: a raw row distance of 3.2 with a training S0 of 1.6 gives 2.0, comparable to
        // the training Dcrit.
        dModXY.scale(1.0 / earlierCalculatedS0);
        return dModXY;
    }

    /**
     * Resets both limits to computed values and then signals the statistics once more for any
     * views that depend on them.
     */
    public void recalculateCriticalValues() {
        recalculateDcrit();
        recalculateHotellingT2();
        statisticSignal();
    }

    public void recalculateDcrit() {
        // setDcritX raises the manual flag, so the flag must be cleared after it and not before.
        setDcritX(calculateDcritFromTvalue((ModelMatrix) getMatrixByName("ObsDMX")));
        dcritXmanually = false;
    }
    
    public void recalculateHotellingT2() {
        setHotellingt2(calculateHotellingT2FromPValue());
        hotellingT2manually = false;
    }

    /**
     * Hotelling T2 limit from the F distribution: with df1 = rows and df2 = columns of "T", it
     * returns F(df1, df2-df1) at 1-hotellingt2P times df1(df2-1)/(df2-df1). Example: df1=2,
     * df2=30, p=0.05 gives about 3.34 * 58/28 ≈ 6.92. When df2 <= df1 it returns the
     * Double.MAX_VALUE sentinel, which reads as "no limit".
     */
    public double calculateHotellingT2FromPValue() {
        ModelMatrix m = (ModelMatrix) getMatrixByName("T");
        double df1 = m.getN();
        double df2 = m.getK();
        int df22 = (int) (df2 - df1);
        if (df22 > 0) {
            FDistribution dist = new FDistribution((int) df1, df22);
            double cumulativeProbability =
                    dist.inverseCumulativeProbability(1 - hotellingt2P);
            cumulativeProbability *= df1 * (df2 - 1) / (df2 - df1);
            return cumulativeProbability;
        }
        return Double.MAX_VALUE;
    }
    
    public void removeModelListener(ModelListener l) {
        listeners.remove(l);
    }

    public abstract void reverseTransformationsX(DenseMatrix data, int[] incidx,
            boolean includeOutliers);

    public abstract void reverseTransformationsY(DenseMatrix data, int[] incidx,
            boolean includeOutliers);

    public DataTreeInterface save(ProgressManager m, FileDataClass f) throws Exception {
        return save(m, f, null);
    }
    
    /**
     * Saves the model to the supplied fileName.
     * 
     * CAN BE CALLED FROM SCRIPT
     * 
     * @param f
     *          FileDataClass File object on which the model should be saved to.
     * @throws Exception
     *           If an I/O error occured when saving.
     * @script(Saves the model with given name)
     * @scriptSyntax(save(destination))
     * @scriptSyntax(
     *   Saves the model with given name.
     *   <p>
     *   destination: String. Path to destination where model should be saved.
     *   </p>
     * )
     * @scriptReturn(None)
     * @scriptExample(model.save("plsmodel.mdl");)
     */
    public DataTreeInterface save(ProgressManager m, FileDataClass f, Properties p)
            throws Exception {
        return save(m, f.getAbsolutePath(), p);
    }
    
    /**
     * Saves the model with given name.
     * 
     * CAN BE CALLED FROM SCRIPT
     * 
     * @param destination
     *          String Path to destination where model should be saved.
     * @throws RuntimeException
     *           If an I/O error occured when saving.
     * @script(Saves the model with given name)
     * @scriptSyntax(save(destination))
     * @scriptSyntax(
     *   Saves the model with given name.
     *   <p>
     *   destination: String. Path to destination where model should be saved.
     *   </p>
     * )
     * @scriptReturn(None)
     * @scriptExample(model.save("plsmodel.mdl");)
     */
    public DataTreeInterface save(ProgressManager m, String destination) {
        return save(m, destination, null);
    }
    
    /**
     * Saves the model with given name.
     * 
     * CAN BE CALLED FROM SCRIPT
     * 
     * @param destination
     *          String Path to destination where model should be saved.
     * @param p
     *          Properties Extra propertys for saving, such as 'savetype' which
     *          can have values 'model', 'reduced', 'complete' or
     *          'complete_no_originaldata'.
     * @throws RuntimeException
     *           If an I/O error occured when saving.
     * @script(Saves the model with given name)
     * @scriptSyntax(save(destination, [propertys]))
     * @scriptSyntax(
     *   Saves the model with given name.
     *   <p>
     *   destination: String. Path to destination where model should be saved.
     *   </p>
     *   <p>
     *   propertys: Properties. Extra propertys for saving, such as 'savetype' which
     *   can have values 'model', 'reduced', 'complete' or
     *   'complete_no_originaldata'.
     *   </p>
     * )
     * @scriptReturn(None)
     * @scriptExample(model.save("plsmodel.mdl", new Properties("savetype", "complete"));)
     */
    public DataTreeInterface save(ProgressManager m, String destination, Properties p) {
        // REDUCED is the default when no "savetype" property is given; the script name "model"
        // maps to NORMAL, and any unknown value throws before anything is written.
        SaveType savetype = SaveType.REDUCED;
        if (p != null && ScriptHelper.hasKey(p, "savetype")) {
            String property =
                    ScriptHelper.getProperty(p, "savetype");
            if (property.equalsIgnoreCase("model")) {
                savetype = SaveType.NORMAL;
            } else if (property.equalsIgnoreCase("reduced")) {
                savetype = SaveType.REDUCED;
            } else if (property.equalsIgnoreCase("complete")) {
                savetype = SaveType.COMPLETE;
            } else if (property
                    .equalsIgnoreCase("complete_no_originaldata")) {
                savetype = SaveType.COMPLETE_NO_ORIGINALDATA;
            } else {
                throw new RuntimeException("No such savetype: " + property);
            }
        } 
        // No Project_GUI is passed, so script saves never write the graph and GUI properties
        // section, and the same-destination check in saveModel is skipped.
        saveModel(m, null, new File(destination), savetype);
        return null;
    }

    /**
     * Interactive save: a file dialog with a settings accessory, then the write runs on a progress
     * manager. The returned file is the one chosen, or null when the dialog is cancelled; save
     * errors are logged and shown rather than thrown.
     */
    public File saveModel(final Project_GUI project_GUI) {
        final jopensaveDialog dialog =
                new jopensaveDialog("Choose name for model", IniManager.getMainFrame());
        dialog.addExtension("mdl", "Evince Model Files (*.mdl)");
        File workDir = IniManager
                .getWorkDir((byte) 5);
        if (workDir != null) {
            // Suggests a file named after the model's display name inside the remembered model
            // work directory.
            File starredModel =
                    new File(workDir.getAbsolutePath()
                            + IniManager.getFileSeparator() + this);
            dialog.setCurrentDirectory(workDir);
            dialog.setSelectedFile(starredModel);
        }

        JPanel accessory = new JPanel(new GridBagLayout());
      	accessory.setBorder(EvinceBorderFactory.createEvinceBorder("Model settings"));
        
        final JCheckBox completeCheckBox = new JCheckBox("Save additional data");
        completeCheckBox.setSelected(true);
        // The box starts selected even when disabled for reduced models, so by the mapping in
        // doWork such models are saved as REDUCED.
        completeCheckBox.setEnabled(!isReduced());

        final JRadioButton reducedRatioButton = new JRadioButton("Reduced");
        reducedRatioButton.setEnabled(completeCheckBox.isSelected());
        reducedRatioButton.setSelected(true);
        final JRadioButton completeButton = new JRadioButton("Complete");
        completeButton.setEnabled(completeCheckBox.isSelected());

        ButtonGroup group = new ButtonGroup();
        group.add(reducedRatioButton);
        group.add(completeButton);
        // Both radio buttons follow the check box, so a save type can be picked only while
        // additional data is requested.
        completeCheckBox.addItemListener(e ->{
            reducedRatioButton.setEnabled(completeCheckBox.isSelected());
            completeButton.setEnabled(completeCheckBox.isSelected());
        });

        int p = 0;
        accessory.add(completeCheckBox, new GridBagConstraints(
                0, p++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
                        6, 6, 0, 6), 0, 0));
        accessory.add(reducedRatioButton, new GridBagConstraints(
                0, p++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
                        6, 18, 0, 6), 0, 0));
        accessory.add(
                new JLabelArea(
                        "Select Reduced to include additional model related data (T and DmodX)"),
                new GridBagConstraints(0, p++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.BOTH, new Insets(6, 18, 6, 6), 0, 0));
        accessory.add(completeButton, new GridBagConstraints(
                0, p++, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(
                        6, 18, 0, 6), 0, 0));
        accessory.add(
                new JLabelArea("Select Complete for the possibility to update your saved model"),
                new GridBagConstraints(0, p++, 1, 1, 1, 1, GridBagConstraints.NORTHWEST,
                        GridBagConstraints.BOTH, new Insets(6, 18, 6, 6), 0, 0));
        dialog.setAccessory(accessory);

        if (dialog.saveshow()) {
            final File modelFile = dialog.getSelectedFile();

            ProgressManager m = new ProgressManagerImpl() {
                @Override
                public Object doWork() {
                    // Mapping: box off gives NORMAL, box on with Reduced gives REDUCED, box on
                    // with Complete gives COMPLETE; COMPLETE_NO_ORIGINALDATA cannot be chosen
                    // here.
                    SaveType saveType;
                    try {
                        saveType = SaveType.NORMAL;
                        if (completeCheckBox.isSelected()) {
                            if (reducedRatioButton.isSelected()) {
                                saveType = SaveType.REDUCED;
                            } else {
                                saveType = SaveType.COMPLETE;
                            }
                        }
                        AbstractModel.this.saveModel(this, project_GUI, modelFile, saveType);
                    } catch (Exception ex) {
                        ErrorHandler.logAndShowEvinceErrorDialogForException(ex);
                    }
                    return null;
                }
            };
            // The chosen directory is remembered before the save runs, so it is kept even when the
            // save fails.
            IniManager.setWorkDir(
                    (byte) 5,
                    dialog.getCurrentDirectory());
            m.invokeNow();
            return modelFile;
        }
        return null;
    }

    /**
     * Writes the properties the stream constructor reads back, using the same keys. The
     * replace-model ID is taken from the live replace model when it has an ID, otherwise the
     * stored ID is kept.
     */
    @Override
    public void SavePropertyLocal(RandomOutputStream stream) throws IOException {
        super.SavePropertyLocal(stream);
        stream.writePropertyNode("dataSet", dataSet);
        stream.writePropertyBoolean("usedcrit", usedcrit);
        stream.writePropertyDouble("dcrit", dcritX);
        stream.writePropertyDouble("dcritY", dcritY);
        stream.writePropertyBoolean("usehotelling", usehotellingt2);
        stream.writePropertyDouble("hotellingt2", hotellingt2);
        stream.writePropertyBoolean("external", external);
        stream.writePropertyStringUTF("description", description);
        stream.writePropertyNode("outputc", outputContainer);
        stream.writePropertyNode("output", outputClass);
        stream.writePropertyNode("rcmodel", replaceModel);
        if (replaceModel != null && replaceModel.getID() != null) {
            stream.writePropertyInt("rcid", replaceModel.getID());
        } else {
            stream.writePropertyInt("rcid", replaceModelID);
        }
        stream.writePropertyBoolean("dchanged", datasetchanged);
        stream.writePropertyBoolean("enabled", enabled);
        stream.writePropertyStringUTF("rcname", replaceClassName);

        // During a model save only: the included array is rebuilt, a non-zero calibration type of
        // the case is written, and min/max of key matrices are stored under lowercased names such
        // as "obsdmx_min" and "xtraining_max".
        if (isSavingModel && dataSet != null) {
            includedArray = createIncludedArray();
            Case case1 = getCase();
            if (case1 != null && case1.getCalibrationType() != 0) {
                stream.writePropertyByte("calibrationType", case1.getCalibrationType());
                stream.writePropertyBoolean("calibrationCap", case1.getCalibrationCap());
            }
            String[] valArr = new String[] {"T", "Ycalc", "ObsDMX", "ObsDMY", "Xtraining"};
            for (String name : valArr) {
                name = EvinceScriptCommands.removeSpace(name.toString()
                        .toLowerCase());
                DataTreeInterface matrix = null;
                // Xtraining is not a child of the model, so it is taken from matrix 0 of the data
                // set.
                if (name.equals("xtraining")) {
                    DataSet d = getDataSet();
                    if (d != null) {
                        matrix = d.getMatrix(0);
                    }
                } else {
                    matrix = getNodeByName(name);
                }
                if (matrix instanceof AbstractDataMatrix) {
                    double[] minMax =
                        ((AbstractDataMatrix) matrix).calculateMinMax();
                    if (minMax != null) {
                        stream.writePropertyDouble(name + "_min", minMax[0]);
                        stream.writePropertyDouble(name + "_max", minMax[1]);
                    }
                }
            }
        }
        // Written on every save, including a null array when none was ever built.
        stream.writePropertyBooleanArray("includedArray", includedArray);
    }

    /**
     * Script write access: flags count as true for values above 0. "pvalue" changes the Dcrit
     * probability and immediately recomputes dcritX from it, whereas "dcrit" sets the limit
     * directly and marks it manual. Unknown names throw RuntimeException.
     */
    public void set(String variable, Double value) {
        if (variable.equalsIgnoreCase("usedcrit")) {
            setUseDcrit(value > 0);
        } else if (variable.equalsIgnoreCase("usehotelling")) {
            setUseHotelling(value > 0);
        } else if (variable.equalsIgnoreCase("dcrit")) {
            setDcritX(value);
        } else if (variable.equalsIgnoreCase("enabled")) {
            setEnabled(value > 0);
        } else if (variable.equalsIgnoreCase("pvalue")) {
            setDcritP(value);
            recalculateDcrit();
        } else {
            throw new RuntimeException("No such name: " + variable);
        }
    }

    public void setCutOffHigh(double cutOffHigh2) {

    }

    public void setCutOffLow(double cutOffLow2) {
        this.cutOffLow = cutOffLow2;
    }

    /**
     * Fires a property event only on a real change, so repeated calls with the same value stay
     * silent.
     */
    public void setDatasetchanged(boolean b) {
        if (datasetchanged != b) {
            datasetchanged = b;
            triggerPropertyEvent(new DataTreeEvent(this, this,
                    (byte) 2));
        }
    }

    public void setDcritP(double p) {
        dcritP = p;
    }
    
    public double getHotellingt2P() {
        return hotellingt2P;
    }

    public void setHotellingt2P(double p) {
        hotellingt2P = p;
    }

    /**
     * Only a value that differs triggers the cutoff notification and marks the limit manual;
     * setting the current value again keeps the flag as it was.
     */
    public void setDcritX(double d) {
        if (dcritX != d) {
            dcritX = d;
            modelCutoffChanged();
            dcritXmanually = true;
        }
    }

    public void setDcritXmanually(boolean dcritXmanually) {
        this.dcritXmanually = dcritXmanually;
    }

    /**
     * Unlike X, the Y limit only signals statistics; it does not mark the project changed, update
     * history or call the cut-off callback.
     */
    public void setDcritY(double d) {
        if (dcritY != d) {
            dcritY = d;
            statisticSignal();
            dcritYmanually = true;
        }
    }

    public void setDcritYmanually(boolean dcritYmanually) {
        this.dcritYmanually = dcritYmanually;
    }

    public void setHotellingt2(double d) {
        if (hotellingt2 != d) {
            hotellingt2 = d;
            modelCutoffChanged();
            hotellingT2manually = true;
        }
    }
    
    public void setHotellingT2manually(boolean hotellingT2manually) {
        this.hotellingT2manually = hotellingT2manually;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * History is updated only when the node has a tree manager.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (dataTreeManager != null) {
            dataTreeManager.updateHistory();
        }
    }

    public void setExternal() {
        external = true;
    }

    public void setOutput(OutputClass outputClass) {
        this.outputClass = outputClass;
    }

    public void setProtected(ProgressManager m) throws Exception {
        setProtected(m, null);
    }
    
    /**
     * Protects the model, and with the script property slim=true also shrinks the "Xres" matrix to
     * 0 by 0 to save space.
     */
    public void setProtected(ProgressManager m, Properties p) throws Exception {
        boolean slim = false;
        if (p != null && ScriptHelper.hasKey(p, "slim")) {
            slim = ScriptHelper.getPropertyBool(p, "slim");
        }
        setProtected(true, m);
        if (slim) {
            AbstractDataMatrix m1 = getMatrixByName("Xres");
            if (m1 != null) {
                m1.resize(0, 0);
            }
        }
    }

    public void setRecalcautofit(boolean recalcautofit) {
        this.recalcautofit = recalcautofit;
    }
    
    public void setReplaceClassName(String s) {
        this.replaceClassName = s;
    }

    public void setReplaceModel(AbstractModel replaceModel) {
        this.replaceModel = replaceModel;
    }

    public void setTValue(double value) {
        this.tValue = value;
    }

    public void setUseDcrit(boolean b) {
        this.usedcrit = b;
        modelCutoffChanged();
    }

    public void setUseHotelling(boolean b) {
        this.usehotellingt2 = b;
        modelCutoffChanged();
    }

    public boolean supportPrediction() {
        return true;
    }

    /**
     * Refreshes every OutputClass in the container; only the first is passed true.
     */
    public void updateOutput() {
        if (outputContainer == null) {
            createOutputContainer();
        }
        for (int i = 0; i < outputContainer.getTreeNodeCount(); i++) {
            OutputClass oc = (OutputClass) outputContainer.getTreeNodeAt(i);
            oc.updateOutput(i == 0);
        }
    }

    /**
     * Adds the cut-off submenu and a Properties entry to main, and returns the submenu. The
     * Hotelling items appear only when the T2 feature flag is on. Typed values that are not
     * numbers are ignored without a message.
     */
    protected CMenu addCommonToMenu(final Project_GUI parent,
            JPopupMenu main) {
        CMenu popupMenu = new CMenu("Prediction Cut-off", true);
        // The label is fixed when the menu is built ("Disable" while on), so it reflects the state
        // at opening, not after toggling.
        final CRadioButtonMenuItem dcrit = new CRadioButtonMenuItem((isUseDcrit() ? "Disable" : "Enable") + " - X Model Distance (Dcrit)", false);
        dcrit.setSelected(isUseDcrit());
        dcrit.addItemListener(e -> {setUseDcrit(dcrit.isSelected());});
        popupMenu.add(dcrit);

        CMenuItem setdcrit = new CMenuItem("Set X Model Distance (Dcrit) value", false);
        setdcrit.addActionListener(e ->{
            String dcrit_value = (String) JOptionPane.showInputDialog(parent, "Set X Model Distance (Dcrit):", "X Model distance (Dcrit)",
                    JOptionPane.QUESTION_MESSAGE, null, null,
                    NiceDataFormat.toString(getDcritX()));
            if (dcrit_value != null) {
                if (NiceDataFormat.isNumber(dcrit_value)) {
                    setDcritX(NiceDataFormat.toNumber(dcrit_value));
                }
            }
        });
        popupMenu.add(setdcrit);
        
        if (Evince.isHotellingT2Feature()) {
            popupMenu.addSeparator();
            final CRadioButtonMenuItem hotelling = new CRadioButtonMenuItem((isUseHotelling() ? "Disable" : "Enable") + " - Hotelling T2", false);
            hotelling.setSelected(isUseHotelling());
            hotelling.addItemListener(e -> {setUseHotelling(hotelling.isSelected());});
            popupMenu.add(hotelling);
    
            CMenuItem sethotelling = new CMenuItem("Set Hotelling T2 value", false);
            sethotelling.addActionListener(e ->{
                String hotelling_value = (String) JOptionPane.showInputDialog(parent, "Set Hotelling T2 value:", "Hotelling T2 value",
                        JOptionPane.QUESTION_MESSAGE, null, null,
                        NiceDataFormat.toString(getHotellingt2()));
                if (hotelling_value != null) {
                    if (NiceDataFormat.isNumber(hotelling_value)) {
                        setHotellingt2(NiceDataFormat.toNumber(hotelling_value));
                    }
                }
            });
           popupMenu.add(sethotelling);
        }
        
        main.add(popupMenu);
        
        JMenuItem jmi = new JMenuItem("Properties");
        
        jmi.addActionListener(e -> {createPropertiesWindow(parent, getDataSet());});
        main.add(jmi);
        
        return popupMenu;
    }
    
    /**
     * Drops references to the data set, replace model and included array, cleans both output nodes
     * and forgets all listeners so none fires after disposal.
     */
    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        dataSet = null;
        replaceModel = null;
        includedArray = null;
        if (outputContainer != null) {
            outputContainer.cleanUp();
            outputContainer = null;
        }
        if (outputClass != null) {
            outputClass.cleanUp();
            outputClass = null;
        }
        listeners.clear();
    }

    /**
     * Imports external data into a new Case tied to this model; only a successful import marks the
     * case external and adds it under the project root.
     */
    protected void createPredictionOnFile(Project_GUI project_GUI) {
        Case case1 = new Case(0, 0);
        if (ImportHelper.importData(project_GUI, case1, this, null)) {
            case1.setExternal();
            project_GUI.getRootNode().addTreeNode(case1);
        }
    }

    /**
     * Project changes are flagged after the listeners run, so listener reactions are included in
     * the same change.
     */
    protected void fireUpdatedEvent() {
        for (ModelListener l : listeners) {
            l.modelUpdated();
        }
        setProjectChanged();
    }
    
    
    private CutOffCallback cutOffCallback;
    public void setCutOffCallback(CutOffCallback callback) {
        this.cutOffCallback = callback;
    }

    /**
     * Needs a tree manager, since updateHistory is called without a null check; the callback runs
     * last, after statistics and history.
     */
    protected void modelCutoffChanged() {
        setProjectChanged();
        statisticSignal();
        dataTreeManager.updateHistory();
        if (cutOffCallback != null) {
            cutOffCallback.valueChanged();
        }
    }

    /**
     * Writes one node and, recursively, its permitted descendants. A node is written only when its
     * save index is below this pass's index: header, the list of kept child references, its own
     * properties, memory data if any, then a CRC. The child list and the recursion use the same
     * supportInterface filter, so written references match written nodes.
     */
    protected void saveModel(DataTreeInterface child,
            RandomOutputStream outStream, int saveIndex, SaveType saveType)
            throws IOException {
        if (child.getSaveIndex() < saveIndex) {
            TreeHeader header;
            header = new TreeHeader(child);
            header.save(outStream);
            outStream.beginNodeProperty();
            int n = 0;
            for (int i = 0; i < child.getTreeNodeCount(); i++) {
                DataTreeInterface subNode = child.getTreeNodeAt(i);
                if (supportInterface(subNode, saveType)) {
                    outStream.writePropertyNode("childs" + n++, subNode);
                }
            }
            // The child count comes after the numbered "childs" entries because it is known only
            // once the filter has run.
            outStream.writePropertyInt("childs", n);
            child.SaveProperty(outStream, saveIndex);
            outStream.endProperty();
            if (child instanceof MemoryInterface) {
                DataTreeManager.SaveMemoryInterface((MemoryInterface) child,
                        outStream, saveIndex);
            }
            header.writeCRC(outStream);
        }
        if (child.isNode()) {
            for (int i = 0; i < child.getTreeNodeCount(); i++) {
                DataTreeInterface subNode = child.getTreeNodeAt(i);
                if (supportInterface(subNode, saveType)) {
                    saveModel(subNode, outStream, saveIndex, saveType);
                }
            }
        }
    }

    // Should only save the needed: DataSet, original dataset, transforms,
    protected boolean supportInterface(DataTreeInterface node, SaveType saveType) {
        // Decides what a model file carries: the model's data set and its case's original data
        // set, this model (or, for a container, its descendants) plus any container holding it,
        // and every other node except predictions and the two prediction containers (types 13 and
        // 14).
        if (node instanceof DataSet) {
            // Reaching a DataSet node assumes the model has a data set with a case, as both are
            // dereferenced here.
            Case c = dataSet.getCase();
            return ((DataSet) node).equals(dataSet)
                    || ((DataSet) node).equals(c.getOriginalDataSet());
        } else if (node instanceof AbstractModel) {
            if (isModelContainer()) {
                return DataTreeManager.isParentTo(this, node);
            } else  {
                if (((AbstractModel) node).isModelContainer() && ((AbstractModel) node).hasChild(this)) {
                    // Always save the model container holding this model
                    return true;
                }
                return equals(node);
            }
        } else if (node instanceof AbstractPrediction) {
            return false;
        } else if (node instanceof DataContainer) {
            if (((DataContainer) node).getType() == 14
                    || ((DataContainer) node).getType() == 13) {
                return false;
            }
        }
        return true;
    }

    /**
     * Per-row RMS residual: each row's squared values are summed and divided by df_1 minus the
     * row's missing-value count before the square root. Example: df_1=3 with one missing value
     * divides by 2. The work is split across threads by row range; each range writes only its own
     * entries of dModXY and reports its sum to a synchronized list. A row whose missing count
     * equals df_1 divides by zero.
     */
    private DenseVector calcDModXY(final AbstractMVmatrix XY,
            final int totalRowCount, final int totalColumnCount,
            final double df_1) {
        final DenseVector dModXY =
                new DenseVector(totalRowCount);
        final List<Double> dList = Collections.synchronizedList(new ArrayList<>());
        new Threader() {
            @Override
            protected void doOp(boolean top, int p1, int p2) {
                double stotal = 0.0;
                for (int i = p1; i < p2; i++) {
                    double dTotal = 0;
                    for (int j = 0; j < totalColumnCount; j++) {
                        double val = XY.getValue(i, j);
                        dTotal += val * val;
                    }
                    stotal += dTotal;
                    dTotal = Math.sqrt(dTotal / (df_1 - XY.getMissingCountForRow(i)));
                    dModXY.set(i, dTotal);
                }
                dList.add(stotal);
            }
        }.execute(totalRowCount);
        // The partial sums are added into calculatedS0 once the threaded loop has run, so this
        // method adds to the field rather than replacing it.
        for (Double val : dList) {
            calculatedS0 += val;
        }

        return dModXY;
    }

    /**
     * Dcrit = mean + tValue * sample standard deviation of the given distances, with tValue
     * refreshed from dcritP. Example: mean 1.0, sd 0.3, p 0.05 gives 1.0 + 1.96*0.3 = 1.588. A
     * one-element vector divides 0 by 0 and yields NaN; null yields the unset sentinel.
     */
    private double calculateDcritFromTvalue(DenseVector lastOccurance) {
        tValue = calculateTvalue(dcritP);
        if (lastOccurance != null) {
            double sum = 0;
            for (int i = 0; i < lastOccurance.size(); i++) {
                sum += lastOccurance.get(i);
            }
            sum = sum / lastOccurance.size();
            double sumSq = 0;
            for (int i = 0; i < lastOccurance.size(); i++) {
                sumSq += Math.pow(lastOccurance.get(i) - sum, 2);
            }
            double sdCrit = Math.sqrt(sumSq / (lastOccurance.size() - 1));
            return sum + tValue * sdCrit;
        }
        return Double.MAX_VALUE;
    }

    private double calculateDcritFromTvalue(ModelMatrix m) {
        if (m != null) {
            return calculateDcritFromTvalue(m.getLastRM());
        }
        return Double.MAX_VALUE;
    }

    /**
     * Returns {mean, sample standard deviation} of the distances, or two sentinels for null; used
     * by the p-value back-calculation.
     */
    private double[] calculateDcritMeanVariance(DenseVector lastOccurance) {
        if (lastOccurance != null) {
            double sum = 0;
            for (int i = 0; i < lastOccurance.size(); i++) {
                sum += lastOccurance.get(i);
            }
            sum = sum / lastOccurance.size();
            double sumSq = 0;
            for (int i = 0; i < lastOccurance.size(); i++) {
                sumSq += Math.pow(lastOccurance.get(i) - sum, 2);
            }
            double sdCrit = Math.sqrt(sumSq / (lastOccurance.size() - 1));
            return new double[] {sum, sdCrit};
        }
        return new double[] {Double.MAX_VALUE, Double.MAX_VALUE};
    }

    /**
     * One-sided upper tail of a t distribution with Integer.MAX_VALUE degrees of freedom,
     * effectively the normal; 1.96 gives about 0.025, half the two-sided p that calculateTvalue
     * uses.
     */
    private static double calculatePvalue(double tValue) {
        TDistribution tDist = new TDistribution(Integer.MAX_VALUE);
        return 1 - tDist.cumulativeProbability(tValue);
    }

    /**
     * Converts a limit back to a p-value by standardising it against the distances: (dcrit - mean)
     * / sd.
     */
    private double calculatePvalueFromDcrit(double dcrit, DenseVector lastOccurance) {
        double[] d = calculateDcritMeanVariance(lastOccurance);
        double tValue = (dcrit - d[0]) / d[1];
        return calculatePvalue(tValue);
    }

    private double calculatePvalueFromDcrit(double dcrit, double[] dcritMV) {
        double tValue = (dcrit - dcritMV[0]) / dcritMV[1];
        return calculatePvalue(tValue);
    }

    private double calculatePvalueFromDcrit(double dcrit, ModelMatrix m) {
        if (m != null) {
            return calculatePvalueFromDcrit(dcrit, m.getLastRM());
        }
        return Double.MAX_VALUE;
    }

    private double calculateT2() {
        ModelMatrix t = (ModelMatrix) getMatrixByName("T");
        int rowCount = t.getN();
        double[] std = new double[t.getK()];
        Arrays.fill(std, 0.0);
        for (int i = 0; i < rowCount; i++) {
            DenseVector row = t.getRM(i);
            for (int k = 0; k < std.length; k++) {
                std[k] += Math.pow(row.get(k), 2.0);
            }
        }
        return 0.0;
    }

    /**
     * Two-sided quantile with near-infinite degrees of freedom: p = 0.05 gives about 1.96 and p =
     * 0.01 about 2.576.
     */
    public static double calculateTvalue(double pvalue) {
        TDistribution tDist = new TDistribution(Integer.MAX_VALUE);
        return tDist.inverseCumulativeProbability(1 - pvalue/2.0);
    }

    /**
     * If the given data set has no row flagged in its training column, every row is flagged and
     * references are updated, so a prediction set without flags is used as a whole.
     */
    private void checkTrainSet(DataSet set) {
        InnerColumnBoolean casetrainSet =
                (InnerColumnBoolean) set.getObsDataInfo().getGroupColumnByType(4)
                        .getPrimaryColumn();
        boolean exportSet = false;
        for (int i = 0; i < casetrainSet.getSize(); i++) {
            if (casetrainSet.getValueBool(i)) {
                exportSet = true;
                break;
            }
        }
        if (!exportSet) {
            for (int i = 0; i < casetrainSet.getSize(); i++) {
                casetrainSet.setValueBool(i, true);
            }
            set.updateReferences();
        }
    }

    /**
     * The output container is visible in the tree only under a development licence check; the
     * default OutputClass is added as its first child.
     */
    private void createOutputContainer() {
        outputContainer = new DataContainer("Output Container", (byte) -1);
        outputContainer.setVisibleInTree(RegisterKeyManager.isTelsatiaDevelopmentLicense());
        addTreeNode(outputContainer);
        outputClass = new OutputClass(this, "Default");
        outputContainer.addTreeNode(outputClass);
    }
    
    private void createPropertiesWindow(Project_GUI parent, DataTreeInterface pNode) {
        parent.getModel_GUI().createWindowFromWizard(getDataSet(), this);
    }

    private boolean hasDcritX() {
        return dcritX != Double.MAX_VALUE;
    }

    private boolean hasDcritY() {
        return dcritY != Double.MAX_VALUE;
    }
    
    public boolean hasHotellingT2() {
        return hotellingt2 != Double.MAX_VALUE;
    }

    /**
     * Writes the model, or with a complete save type its whole Case, to f. Limits are forced out
     * of their lazy state first so real values are stored. The data goes to a temporary file in
     * the target folder, and f is deleted and replaced by it only after the stream is closed. I/O
     * errors become RuntimeException, and isSavingModel is always reset.
     */
    public void saveModel(ProgressManager m, Project_GUI parentgui, File f, SaveType savetype) {
        m.setInfoText("Saving model into file...");

        if (isModelContainer()) {
            // A model container computes the limits of each child model, since the children's
            // properties are written in the same pass.
            for (int i = 0; i < getTreeNodeCount(); i++) {
                if (getTreeNodeAt(i) instanceof AbstractModel) {
                    AbstractModel amod = (AbstractModel) getTreeNodeAt(i);
                    amod.getDcritX();
                    amod.getDcritY();
                }
            }
        } else {
            getDcritX();
            getDcritY();
        }
        
        File saveFile = dataTreeManager.getFirstSaveFile(this);
        
        // A full-model project may not be overwritten by a model save to the file it was loaded
        // from; the user is told and nothing is written.
        if (parentgui != null
                && parentgui.isFullmodel()
                && f.equals(saveFile)) {
            m.Finish();
            JOptionPane
                    .showConfirmDialog(parentgui,
                            "Cannot save model to same destination without first saving model as project",
                            "Cannot save model", JOptionPane.DEFAULT_OPTION,
                            JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        
        RandomOutputStream outStream;
        try {
            isSavingModel = true;
            boolean saveOriginal = savetype.isComplete();

            File parentFolder = f.getAbsoluteFile().getParentFile();
            parentFolder.mkdirs();
            File tempFile = File.createTempFile("temp", "save", parentFolder);

            outStream =
                    new RandomOutputStream(tempFile,
                            true, m);
            outStream.setStorePosition(false);

            outStream.setDatabaseID(1);
            // The header and the index table mark whether a complete save follows; writeIndexTable
            // is called again at the end to record the final section positions.
            outStream.writeHeader(saveOriginal ? 8 : 1);
            outStream.writeIndexTable();
            outStream.setStartIndex(
                    (byte) 2,
                    outStream.getFilePointer());
            outStream.writeUTF("N/A");
            outStream.setEndIndex((byte) 2,
                    outStream.getFilePointer());
            outStream.setStartIndex((byte) 1,
                    outStream.getFilePointer());

            DataTreeInterface startNode = this;
            if (saveOriginal) {
                startNode = getCase();
            }

            // Each save pass gets a fresh index from DataTreeManager, so the recursive write can
            // tell nodes not yet written in this pass.
            int saveIndex = DataTreeManager.incSaveIndex();

            saveModel(startNode, outStream, saveIndex, savetype);
            outStream.setRootID(getID());
            outStream.setEndIndex((byte) 1,
                    outStream.getFilePointer());

            // The graph and project GUI properties go into their own section only for complete
            // saves with a GUI.
            if (saveOriginal && parentgui != null) {
                Graph_GUI graph_GUI = parentgui.getGraph_GUI();
                outStream.setStartIndex((byte) 8,
                        outStream.getFilePointer());
                graph_GUI.Save(outStream);
                parentgui.saveProperties(outStream);
                outStream.setEndIndex(
                        (byte) 8,
                        outStream.getFilePointer());
            }
            outStream.writeIndexTable();
            outStream.close();
            f.delete();
            tempFile.renameTo(f);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } finally {
            isSavingModel = false;
        }
    }

    @SuppressWarnings("javadoc")
    public int[] createIncludedIndexArray() {
        int start = getDatatypeNIRStartIndex();
        int[] incIdxA = createIncIdxArray();
        for (int i = 0; i < incIdxA.length; i++) {
            incIdxA[i] -= start;
        }

        return incIdxA;
    }

    /**
     * Lists the type descriptions of the default class column; it needs a subclass whose
     * getClassByName returns a column, because a null column throws NullPointerException here.
     */
    public String[] getClassNames() {
        String[] classNames;
        ClassTypes types = getClassByName(getClassName()).getObject();
        classNames = new String[types.size()];
        for (int i = 0; i < types.size(); i++) {
            classNames[i] = types.getTypeDescription(i);
        }
        return classNames;
    }

    /**
     * Prints the two-sided t-values for p = 0.01 (about 2.576) and p = 0.000001.
     */
    public static void main(String[] args) {
        System.out.println(calculateTvalue(0.01));
        System.out.println(calculateTvalue(0.000001));
    }

}
