/*
 * Base class for multivariate models fitted to a DataSet, with X and Y column index arrays and a
 * results object whose round count is used as the number of fitted components. changeComponent,
 * doUpdateLocal and doUpdateLocalFast run the abstract calcModel and removeComponentLocal inside
 * the begin/end update and calculation brackets. Afterwards they tell the parent ModelContainer,
 * an enclosing SIMCA model and the prediction nodes. SavePropertyLocal writes the shared fields
 * under fixed names that the stream constructor reads back, and then hands off to the subclass
 * SaveModel. A listener registered on the dataset marks the model changed, and the static NIPALS
 * helpers scale scores or weights by sums of squares taken over non-missing entries only.
 */
package se.telsatia.mda.model;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.Threader;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.datasettable.DataSetTableInfo;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.dataset.event.DataSetEvent;
import se.telsatia.map.datasetcontainer.dataset.event.DataSetListener;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractMVmatrix;
import se.telsatia.map.datasetcontainer.matrix.DataTypeInterface;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.datasetcontainer.matrix.TransformedReferenceMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;
import se.telsatia.map.main.Data_GUI;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.extclass.DataTreeExtLibInterface;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractModelResults;
import se.telsatia.map.model.ModelParameterExport;
import se.telsatia.map.model.output.OutputClass;
import se.telsatia.map.model.output.OutputDialog;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.mda.model.PLS.PLSModel;
import se.telsatia.mda.model.SIMCA.SIMCAModel;

public abstract class AbstractMDAModel extends AbstractModel implements DataTreeExtLibInterface, DataTypeInterface {
    // Result
    protected AbstractMDAResults res;
    protected double itmean = 4;

    /**
     * Pairs a model with a zero-based component index; toString shows it one-based, so index 0
     * prints as "comp[1]".
     */
    public static class ComponentResult {
        private final AbstractMDAModel model;
        private final int comp;

        public ComponentResult(AbstractMDAModel model, int comp) {
            this.model = model;
            this.comp = comp;
        }

        public AbstractMDAModel getModel() {
            return model;
        }

        @Override
        public String toString() {
            return "comp[" + (comp + 1) + "]";
        }

    }

    protected static final double CONVCRITSQ = 1e-12;
    /**
     * Serves as a per-component progress budget: adding three components sets the progress maximum
     * to 3 * 200 = 600.
     */
    protected static final int NITMAX = 200;
    protected int minNK;
    protected MDAModelListener modelListener = new MDAModelListener(this);
    /**
     * Byte codes for cross-validation schemes; CV_NAME holds seven labels, covering codes 0 to 6
     * only.
     */
    public static final byte CV_NONE = 0;
    public static final byte CV_EVEN = 1;
    public static final byte CV_GROUP = 2;
    public static final byte CV_CLASS = 3;
    public static final byte CV_RANDOM = 4;
    public static final byte CV_LOOCV = 5;
    public static final byte CV_STRATIFIED = 6;
    public static final byte CV_TRUE_RANDOM = 7;
    public static final String[] CV_NAME = {
            "None",
            "Evenly spread",
            "Group",
            "Category",
            "Random",
            "Leave-one-out",
            "Stratified"};
    /**
     * Column index arrays for X and Y; getYindex treats an entry of -1 as an unused position.
     */
    protected int[] Xindx;
    protected int[] Yindx;
    /**
     * When true, removing a component also removes one prediction step from every prediction node
     * that can calculate.
     */
    protected boolean calcPred = false;
    protected boolean calcDmodX = true;
    protected AbstractMVmatrix X;
    protected AbstractMVmatrix Y;
    protected ModelMatrix[] mr;
    /**
     * Holds the transformed reference matrices, which getTransformedMatrix looks up by child
     * position; the stream constructor replaces this instance with the one stored in the session.
     */
    protected DataContainer transformedContainer = new DataContainer("Transformed X and Y", (byte) 6, false);
    protected int minvariance = 1;
    /**
     * Filled by subclasses through the setCVrules hook, which init calls; the default hook adds
     * nothing.
     */
    protected List<CVrule> cvRules = new ArrayList<>();
    /**
     * Cap on the component count; Integer.MAX_VALUE means no cap beyond the size of X.
     */
    private int maxcomponents = Integer.MAX_VALUE;

    /**
     * init registers the change listener on the dataset, so the dataset must already be set by the
     * superclass constructor for registration to happen. Subclass overrides of setCVrules run
     * here, before the subclass's own field initializers.
     */
    public AbstractMDAModel(DataSet dataSet, int[] Xindx, int[] Yindx, boolean calcPred) {
        super(dataSet);
        this.calcPred = calcPred;
        this.Xindx = Xindx;
        this.Yindx = Yindx;
        init();
        addTreeNode(transformedContainer);
    }

    protected void setCVrules() {
    }

    /**
     * Restores the fields under the same property names SavePropertyLocal writes; the flags fall
     * back to false and true when absent, and the transformed container is resolved by the node
     * name "trfC".
     */
    public AbstractMDAModel(RandomInputStream sessionstream, MapProperty p) throws IOException {
        super(sessionstream, p);
        minNK = p.getPropertyInt("minNK");
        Xindx = p.getPropertyIntArray("Xindx", null);
        Yindx = p.getPropertyIntArray("Yindx", null);
        calcPred = p.getPropertyBoolean("calcPred", false);
        calcDmodX = p.getPropertyBoolean("calcDmodX", true);
        transformedContainer = (DataContainer) p.resolveNodeFromName(sessionstream, "trfC");
        init();
    }

    /**
     * The add and remove items post a ComponentHistoryNode with +1 or -1 to the history manager
     * instead of changing the model directly, so component changes go through the history.
     */
    public void addRemoveAddComponentPopupMenu(JPopupMenu popMenu) {
        ImageIcon icon = new ImageIcon(Main_GUI.class.getResource("gif/compplus.gif"));
        CMenuItem plusMenuItem = new CMenuItem("Add One Component", icon) {
            public void actionPerformed(ActionEvent e) {
                historyManager.postEdit(new ComponentHistoryNode(AbstractMDAModel.this, 1));
            }
        };
        plusMenuItem.setEnabled(canAddComponent());
        popMenu.add(plusMenuItem);
        ImageIcon icon2 = new ImageIcon(Main_GUI.class.getResource("gif/compminus.gif"));
        CMenuItem minusMenuItem = new CMenuItem("Remove One Component", icon2) {
            public void actionPerformed(ActionEvent e) {
                historyManager.postEdit(new ComponentHistoryNode(AbstractMDAModel.this, -1));
            }
        };
        minusMenuItem.setEnabled(canRemoveComponent());
        popMenu.add(minusMenuItem);

        CMenuItem setCompItem = new CMenuItem("Set Component", true) {
            public void actionPerformed(ActionEvent e) {
                String s = JOptionPane.showInputDialog(IniManager.getMainFrame(), "Set number of components", String.valueOf(res.getRound()));
                if (s != null) {
                    try {
                        // The entry is clamped only from above: with 2 components, a maximum of 4
                        // and an entry of 5, comp becomes 4 and the posted change is +2. No lower
                        // bound is applied here.
                        int comp = Math.min(Integer.parseInt(s), getMaxComponentCount());
                        historyManager.postEdit(new ComponentHistoryNode(AbstractMDAModel.this, comp - res.getRound()));
                    } catch (NumberFormatException nfe) {
                        JOptionPane.showConfirmDialog(IniManager.getMainFrame(), "\"" + s + "\" is an illigal number", "Illigal number", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            }
        };
        setCompItem.setEnabled(!isProtected());
        popMenu.add(setCompItem);
        popMenu.addSeparator();
        CMenu flipMenu = new CMenu("Flip Component", true);
        if (res != null) {
            // One item per fitted component, each storing its zero-based index as the item's
            // object, which the action reads back.
            for (int i = 0; i < res.getRound(); i++) {
                CMenuItem menuItem = new CMenuItem(String.valueOf(i + 1)) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        int component = (Integer) getObject();
                        // The flip is not added to the history.
                        AbstractMDAModel.this.res.flipComponent(component);
                    }
                };
                menuItem.setObject(i);
                flipMenu.add(menuItem);
            }
        }
        popMenu.add(flipMenu);
    }

    @Override
    public void addToPopupMenu(final Project_GUI pgui, JPopupMenu popMenu) {
        if (pgui != null) {
            super.addToPopupMenu(pgui, popMenu);

            ModelConnection.addToPopupMenu(pgui, popMenu, this);

            if (dataSet != null) {
                CMenuItem item = new CMenuItem(pgui.getData_GUI(), DataSet.icon);
                item.setText("View DataSet");
                item.addActionListener(e -> {
                    // The Data_GUI handed to the item's constructor is read back as the item's
                    // object.
                    Data_GUI data_GUI = (Data_GUI) ((CMenuItem) e.getSource()).getObject();
                    DataSetTableInfo info = new DataSetTableInfo();
                    data_GUI.createWindowFromWizard(dataSet, info);
                });
                popMenu.add(item);

                ImageIcon icon = new ImageIcon(Main_GUI.class.getResource("gif/update.png"));
                CMenuItem updateItem = new CMenuItem("Apply DataSet Changes", icon) {
                    public void actionPerformed(ActionEvent e) {
                        // The model is marked changed before the dataset checks whether changes
                        // must be applied. The item is enabled only while the dataset-changed flag
                        // is set.
                        AbstractMDAModel.this.setChanged();
                        AbstractMDAModel.this.dataSet.checkApplyChangesNeeded();
                    }
                };
                updateItem.setEnabled(getDatasetchanged());
                popMenu.add(updateItem);
            }
            if (supportPrediction()) {
                popMenu.addSeparator();
                CMenuItem item = new CMenuItem(true);
                item.setText("Predict Data from File");
                item.addActionListener(e -> {
                    createPredictionOnFile(pgui);
                });
                popMenu.add(item);

                item = new CMenuItem(true);
                item.setText("Export model parameters");
                item.addActionListener(e -> {
                    ModelParameterExport.export(pgui, AbstractMDAModel.this);
                });
                popMenu.add(item);

            }
        }
        if (dataSet != null && !isModelContainer()) {
            popMenu.addSeparator();
            addRemoveAddComponentPopupMenu(popMenu);
        }
        if (!isModelContainer() && RegisterKeyManager.isTelsatiaDevelopmentLicense()) {
            CMenuItem item = new CMenuItem("Show output dialog", true);
            item.addActionListener(e -> {
                OutputDialog.showDialog(IniManager.getMainFrame(), AbstractMDAModel.this);
                dataTreeManager.updateHistory();
            });
            popMenu.add(item);
        }
    }

    @Override
    public void applyTransformationX(AbstractDataMatrix data) {
        if (X != null) {
            X.applyTransformations(data, null, false);
        }
    }

    @Override
    public void applyTransformationY(AbstractDataMatrix data) {
        if (Y != null) {
            Y.applyTransformations(data, null, false);
        }
    }

    /**
     * numberOfComp is the count of components to add; update paths pass -1 when recalcautofit is
     * set.
     */
    public abstract boolean calcModel(ProgressManager pManager, int numberOfComp);

    /**
     * With X of 10 rows by 3 columns and no cap, the maximum is 3, so a model with 3 rounds cannot
     * grow.
     */
    public boolean canAddComponent() {
        return !isProtected() && res != null && res.getRound() < getMaxComponentCount();
    }

    public boolean canRemoveComponent() {
        return !isProtected() && hasComponents();
    }

    /**
     * A removal larger than the current count is cut down. With 3 components and change -5, start
     * would be -2, so change becomes -3 and start 0, and every component is removed.
     */
    @Override
    public void changeComponent(ProgressManager pManager, int change) {
        int nit = res.getRound();
        int start = nit + change;
        if (start < 0) {
            // Cannot remove more components than exist
            change = -nit;
            start = 0;
        }
        if (change == 0) {
            return;
        }
        try {
            beginUpdateRecursive();
            beginCalculations();
            try {
            if (change > 0) {
                if (pManager != null) {
                    pManager.setMaximumAndReset(change * NITMAX);
                }
                calcModel(pManager, change);
            } else {
                // Components are removed from the highest index down, matching removeLastRow on
                // the results. For each one, prediction steps are dropped first (when calcPred is
                // set), then the subclass data, then the result row.
                for (int i = res.getRound() - 1; i >= start; i--) {
                    if (calcPred) {
                        calcPrediction(pManager, false, true);
                    }
                    removeComponentLocal(i);
                    res.removeLastRow();
                }
            }
            } finally {
                // The calculation and update brackets are closed also when an exception is
                // thrown; the exception is then shown to the user.
                endCalculations();
                endUpdateRecursive();
            }
            // These run only after the brackets are closed: the SIMCA parent finishes its
            // prediction, the parent container is told, the container window refreshes with type
            // 3, and a removal also sends purgeSignal to the project.
            checkForSimcaPrediction(pManager);
            modelChanged(this);
            updateModelContainer((byte) 3);
            //If number of components are removed.
            if (change < 0) {
                Project_GUI pgui = getProject_GUI();
                if (pgui != null) {
                    pgui.purgeSignal();
                }
            }
        } catch (Exception e) {
            // Any failure, including one rethrown from inside the brackets, is logged and shown;
            // the components already added or removed stay as they are.
            ErrorHandler.logAndShowEvinceErrorDialogForException(e);
        }
    }

    /**
     * Only a SIMCAModel parent is affected; its exceptions are reported and not passed on to the
     * caller.
     */
    public void checkForSimcaPrediction(ProgressManager pManager) {
        if (getTreeParent() instanceof SIMCAModel) {
            try {
                ((SIMCAModel) getTreeParent()).finishPrediction(pManager);
            } catch (Exception e) {
                ErrorHandler.logAndReportException(e);
            }
        }
    }

    /**
     * Rejects a matrix with zero rows or columns, for example "X matrix dimension cannot be Zero".
     * The listener is attached to the source matrix so later edits to it reach the model, and only
     * the renamed clone is returned.
     */
    public MVmatrix cloneDataSetMatrix(AbstractDataMatrix mrClone, String name) throws Exception {
        if (mrClone.getN() == 0 || mrClone.getK() == 0) {
            throw new Exception(name + " matrix dimension cannot be Zero");
        }
        mrClone.addDataTreeChangeListener(modelListener);
        MVmatrix data = (MVmatrix) mrClone.clone();
        data.setName(name);
        return data;
    }

    public boolean doUpdateLocalFast(ProgressManager pManager) throws Exception {
        // Keeps the current component count, or -1 for an automatic refit. Unlike doUpdateLocal,
        // exceptions propagate to the caller, and false means resetModel declined and nothing was
        // calculated.
        int nit = (recalcautofit ? -1 : res.getRound());
        if (resetModel(pManager, true)) {
            calcModel(pManager, nit);
            return true;
        } else {
            return false;
        }
    }

    public Case getCase() {
        if (dataSet == null) {
            return super.getCase();
        }
        return dataSet.getCase();
    }

    /**
     * Returns one child entry per fitted component, taken from the results; with no results the
     * array is empty.
     */
    public Object[] getChildren(boolean flag) {
        if (res == null) {
            return new Object[0];
        }
        int j = res.getRound();
        Object[] oa = new Object[j];
        for (int i = 0; i < j; i++) {
            oa[i] = res.getCompData(i, flag);
        }
        return oa;
    }

    /**
     * Exceptions from the dataset lookup are reported and null is returned.
     */
    public InnerColumnClass getClassByName(String name) {
        if (dataSet != null) {
            try {
                return dataSet.getCategory(name);
            } catch (Exception e) {
                ErrorHandler.logAndReportException(e);
            }
        }
        return null;
    }

    public abstract String[] getComponentNamesLocal();

    @Override
    public ExtClassLoader.LicenseLibrary getLibrary() {
        return ExtClassLoader.LicenseLibrary.MDA;
    }

    /**
     * Returns the first direct child that is a prediction node, or null when there is none.
     */
    public AnalysPredictionNode getLocalPredictionNode() {
        for (int i = 0; i < getTreeNodeCount(); i++) {
            if (getTreeNodeAt(i) instanceof AnalysPredictionNode) {
                return (AnalysPredictionNode) getTreeNodeAt(i);
            }
        }
        return null;
    }

    /**
     * Lookup order is the model matrices by case-insensitive name, then the model's own child
     * nodes, then the transformed container; the first match wins.
     */
    public AbstractDataMatrix getMatrixByName(String name) {

        if (mr != null) {
            for (ModelMatrix mr1 : mr) {
                if (mr1 != null && mr1.toString().equalsIgnoreCase(name)) {
                    return mr1;
                }
            }
        }
        DataTreeInterface ret = getNodeByName(name);
        if (ret instanceof AbstractDataMatrix) {
            return (AbstractDataMatrix) ret;
        } else {
            if (transformedContainer != null) {
                ret = transformedContainer.getNodeByName(name);
                if (ret instanceof AbstractDataMatrix) {
                    return (AbstractDataMatrix) ret;
                }
            }
        }
        return null;
    }

    public int getMaxComponentCount() {
        if (X == null) {
            return 0;
        } else {
            // The smaller of the row count, column count and cap: X with 50 rows, 8 columns and a
            // cap of 5 gives 5.
            return Math.min(Math.min(X.getN(), X.getK()), maxcomponents);
        }
    }

    /**
     * Scans column 0 only. The first row seeds the maximum, so all-negative values work; ties keep
     * the earliest row, and an empty matrix returns 0.
     */
    public int getMaxPos(MVmatrix mr1) {
        double max = 0;
        int maxpos = 0;
        int j = mr1.getN();
        mr1.beginCalculations();
        for (int i = 0; i < j; i++) {
            double dtmp = mr1.getValue(i, 0);
            if (i == 0) {
                max = dtmp;
            } else {
                if (dtmp > max) {
                    max = dtmp;
                    maxpos = i;
                }
            }
        }
        mr1.endCalculations();
        return maxpos;
    }

    public int getNitmax() {
        return NITMAX;
    }

    public byte getNodeType() {
        return 5;
    }

    /**
     * When Y references exactly one source column, that referenced index is returned; otherwise
     * the position from getYindex is used.
     */
    public int getRealYindex() {
        if (Y != null && Y.getKref() != null && Y.getKref().length == 1) {
            return Y.getKref()[0];
        } else {
            return getYindex();
        }
    }

    public AbstractModelResults getResults() {
        return res;
    }

    /**
     * type is used as the child position inside the transformed container.
     */
    public TransformedReferenceMatrix getTransformedMatrix(byte type) {
        if (transformedContainer != null && type <= transformedContainer.getTreeNodeCount()) {
            return (TransformedReferenceMatrix) transformedContainer.getTreeNodeAt(type);
        } else {
            return null;
        }
    }

    /**
     * Takes the data row of the last component and puts the model itself in slot 0 before indexing
     * by col.
     */
    public Object getValueAt(int col) {
        if (res != null) {
            Object[] ret = res.getCompData(res.getRound() - 1, true);
            ret[0] = this;
            return ret[col];
        }
        return null;
    }

    public String getWhatIsHappenIfDelete() {
        return "What is happening if delete";
    }

    public int[] getXindx() {
        return Xindx;
    }

    public abstract AbstractMVmatrix getXMatrix();

    /**
     * Returns the position of the first entry that is not -1: {-1, -1, 4} gives 2, while null or
     * all -1 gives -1.
     */
    public int getYindex() {
        if (Yindx != null) {
            for (int i = 0; i < Yindx.length; i++) {
                if (Yindx[i] != -1) {
                    return i;
                }
            }
        }
        return -1;
    }

    public int[] getYindx() {
        return Yindx;
    }

    public abstract AbstractMVmatrix getYMatrix();

    public boolean hasComponents() {
        return res != null && res.hasRounds();
    }

    public boolean isCalcDmodX() {
        return calcDmodX;
    }

    /**
     * Only a ModelContainer parent is notified; any other parent is left alone.
     */
    public void modelChanged(AbstractModel sender) {
        DataTreeInterface parent = sender.getTreeParent();
        if (parent instanceof ModelContainer) {
            ((ModelContainer) parent).modelChanged(sender);
        }
    }

    /**
     * Removes every component through changeComponent, so the same prediction and notification
     * steps run.
     */
    public void removeAllComp(ProgressManager pManager) {
        int nit = res.getRound();
        changeComponent(pManager, -nit);
    }

    @Override
    public void reverseTransformationsX(DenseMatrix data, int[] kref, boolean silent) {
        MVmatrix ex_mvmatrix = new MVmatrix(data, true);
        ex_mvmatrix.setKref(kref);
        X.reverseTransformations(ex_mvmatrix, null, silent);
        ex_mvmatrix.cleanUp();
    }

    @Override
    public void reverseTransformationsY(DenseMatrix data, int[] kref, boolean silent) {
        MVmatrix ex_mvmatrix = new MVmatrix(data, true);
        ex_mvmatrix.setKref(kref);
        ex_mvmatrix.beginCalculations();
        Y.reverseTransformations(ex_mvmatrix, null, silent);
        ex_mvmatrix.endCalculations();
        ex_mvmatrix.cleanUp();
    }

    protected abstract void SaveModel(RandomOutputStream sessionstream) throws IOException;

    @Override
    public void SavePropertyLocal(RandomOutputStream sessionstream) throws IOException {
        super.SavePropertyLocal(sessionstream);
        sessionstream.writePropertyInt("minNK", minNK);
        sessionstream.writePropertyIntArray("Xindx", Xindx);
        sessionstream.writePropertyIntArray("Yindx", Yindx);
        sessionstream.writePropertyBoolean("calcPred", calcPred);
        sessionstream.writePropertyBoolean("calcDmodX", calcDmodX);
        sessionstream.writePropertyNode("trfC", transformedContainer);

        SaveModel(sessionstream);
    }

    public void setCalcDmodX(boolean calcDmodX) {
        this.calcDmodX = calcDmodX;
    }

    /**
     * A negative value removes the cap. Zero sets a cap of zero, so getMaxComponentCount returns 0
     * and no component can be added.
     */
    public void setMaxComponents(int comp) {
        if (comp < 0) {
            maxcomponents = Integer.MAX_VALUE;
        } else {
            maxcomponents = comp;
        }
    }

    public void setMinvariance(int minvariance) {
        this.minvariance = minvariance;
    }

    /**
     * Only a DataSet or a ModelContainer is accepted as parent, and any other node is ignored. A
     * DataSet parent also becomes the model's dataset.
     */
    public void setTreeParent(DataTreeInterface node) {
        if (node instanceof DataSet) {
            dataSet = (DataSet) node;
            super.setTreeParent(node);
        } else {
            if (node instanceof ModelContainer) {
                super.setTreeParent(node);
            }
        }
    }

    public void setXindx(int[] i) {
        Xindx = i;
    }

    public void setYindx(int[] i) {
        Yindx = i;
    }

    /**
     * Bridges dataset events to the model. A content change acts only while the model's
     * dataset-changed flag is set: a standalone model is marked changed, a model inside a
     * ModelContainer is not, and an MDA model also refreshes its container window with -1. Purge
     * and replace events always mark the model changed.
     */
    public static class MDAModelListener implements DataSetListener {
        private final AbstractModel model;

        public MDAModelListener(AbstractModel model) {
            this.model = model;
        }

        public void dataSetChanged(DataSetEvent e) {
            if (model.getDatasetchanged()) {
                if (!(model.getTreeParent() instanceof ModelContainer)) {
                    model.setChanged(e.getProgressManager());
                }
                if (model instanceof AbstractMDAModel) {
                    ((AbstractMDAModel) model).updateModelContainer((byte) -1);
                }
            }
        }

        public void dataSetPurged(DataSetEvent e) {
            model.setChanged(e.getProgressManager());
        }

        public void propertyChanged(DataTreeEvent e) {
        }

        public void nodeReplaced(DataTreeEvent e) {
            model.setChanged(e.getProgressManager());
        }

        public void eventFinished(DataTreeEvent e) {
        }
    }

    /**
     * Refreshes the table only when a container window for this model is open.
     */
    public void updateModelContainer(byte refresh_type) {
        Project_GUI pgui = getProject_GUI();
        if (pgui != null && pgui.getModel_GUI().getContainerWindow(this) != null) {
            pgui.getModel_GUI().getContainerWindow(this).updateTable(this, refresh_type);
        }
    }

    /**
     * For each prediction node that can calculate, either adds or removes one prediction step, and
     * finishes the node when removeRound is set. changeComponent passes false and true, removing
     * and finishing per component.
     */
    protected void calcPrediction(ProgressManager pManager, boolean calc, boolean removeRound)
            throws Exception {
        for (AnalysPredictionNode node : getAllPredictionNodes()) {
            if (node.canCalculate()) {
                if (calc) {
                    node.calcOnePrediction(pManager);
                } else {
                    node.removeOnePrediction();
                }
                if (removeRound) {
                    node.finishPrediction(pManager);
                }
            }
        }
    }

    /**
     * Releases results and references, and unregisters the listener from dataset matrices 0 and 2
     * and from the dataset itself. Afterwards the model holds no data and cannot be recalculated.
     */
    protected void cleanUpChild() {
        super.cleanUpChild();
        mr = null;
        if (res != null) {
            res.cleanUp();
            res = null;
        }
        if (dataSet != null) {
            AbstractDataMatrix dm = dataSet.getMatrix(0);
            if (dm != null) {
                dm.removeDataTreeChangeListener(modelListener);
            }
            dm = dataSet.getMatrix(2);
            if (dm != null) {
                dm.removeDataTreeChangeListener(modelListener);
            }
            dataSet.removeDataTreeChangeListener(modelListener);
            dataSet = null;
        }
        modelListener = null;
        Xindx = null;
        Yindx = null;
        X = null;
        Y = null;
        transformedContainer = null;
    }

    protected abstract AbstractMDAModel createModel(ProgressManager pManager, DataSet newDataSet, int[] Xindx, int[] Yindx, boolean calcPred) throws Exception;

    /**
     * Types 0 and 2 transform X or Y against themselves. Types 1 and 3 pair the local prediction
     * node's X or Y with the model's matrix and give null without a prediction node; any other
     * type gives null.
     */
    protected TransformedReferenceMatrix createTransformed(byte type) {
        AnalysPredictionNode pnode = getLocalPredictionNode();
        switch (type) {
            case 0:
                return dataSet.createTransformed(type, X, X);
            case 1:
                return pnode != null ? dataSet.createTransformed(type, pnode.getXMatrix(), X) : null;
            case 2:
                return dataSet.createTransformed(type, Y, Y);
            case 3:
                return pnode != null ? dataSet.createTransformed(type, pnode.getYMatrix(), Y) : null;
            default:
                return null;

        }
    }

    /**
     * Synchronized, and a model with no results is left untouched. If resetModel declines, the
     * update bracket is closed and nothing is recalculated, while a ModelException from it is only
     * reported and the update continues.
     */
    protected synchronized void doUpdateLocal(ProgressManager pManager) {
        if (res == null) {
            return;
        }
        try {
            beginUpdateRecursive();
            int nit = (recalcautofit ? -1 : res.getRound());
            try {
                if (!resetModel(pManager, true)) {
                    endUpdateRecursive();
                    return;
                }
            } catch (ModelException e) {
                ErrorHandler.logAndReportException(e);
            }
            // Cross-validation and every prediction node are reset before refitting, so no stale
            // predictions are kept against the new model.
            resetCrossvalidation();
            for (AnalysPredictionNode pnode : getAllPredictionNodes()) {
                pnode.resetPrediction();
            }
            beginCalculations();
            // Shrinks the results when the data no longer supports the old count: with 5 rounds
            // and X now 20 by 3, the results are cut to 3 rows before calcModel runs.
            int st = getMaxComponentCount();
            if (st < nit) {
                res.setSize(st);
            }
            calcModel(pManager, nit);
            endCalculations();
            endUpdateRecursive();
            if (dataTreeManager != null) {
                dataTreeManager.updateHistory();
            }
            return;
        } catch (Exception e) {
            // Failures are logged and shown to the user instead of being rethrown.
            ErrorHandler.logAndShowEvinceErrorDialogForException(e);
        }
    }

    protected void finishPrediction(ProgressManager pManager) throws Exception {
        for (AnalysPredictionNode pnode : getAllPredictionNodes()) {
            pnode.finishPrediction(pManager);
        }
    }

    /**
     * Collects prediction nodes that are direct children of this model or of the external
     * predictions container; deeper nodes are not searched.
     */
    protected List<AnalysPredictionNode> getAllPredictionNodes() {
        ArrayList<AnalysPredictionNode> nodes = new ArrayList<AnalysPredictionNode>();
        addAllPredictionNodes(nodes, this);
        DataContainer dc = getExternalPredictions();
        if (dc != null) {
            addAllPredictionNodes(nodes, dc);
        }
        return nodes;
    }

    /**
     * Returns null when there are no model matrices or when the index is out of range.
     */
    public ModelMatrix getMatrix(int i) {
        if (mr != null && i >= 0 && i < mr.length) {
            return mr[i];
        } else {
            return null;
        }
    }

    protected abstract void removeComponentLocal(int nrComp) throws Exception;

    protected void resetCrossvalidation() {

    }

    protected void saveModel(DataTreeInterface node, RandomOutputStream os, int compall, AbstractModel.SaveType st)
            throws IOException {
        // In an incomplete save the residual matrices are replaced by empty
        // matrices that keep the ID, children and descriptions
        if (!st.isComplete()) {
            if (node.toString().equals("Xres") || node.toString().equals("Yres")) {
                AbstractDataMatrix mrt = (AbstractDataMatrix) node;
                MVmatrix mr1 = new MVmatrix(0, 0, mrt.toString());
                mr1.setVisibleInTree(false);
                mr1.setID(((DataTreeClass) node).getID());
                // Children and the row and column descriptions are moved onto the empty
                // substitute, and super then writes the substitute instead of the residual data.
                for (int i = 0; i < node.getTreeNodeCount(); i++) {
                    mr1.add(node.getTreeNodeAt(i));
                }
                if (mrt.getRowDescription() != null && !mr1.contains(mrt.getRowDescription())) {
                    mr1.add(mrt.getRowDescription());
                }
                if (mrt.getColumnDescription() != null && !mr1.contains(mrt.getColumnDescription())) {
                    mr1.add(mrt.getColumnDescription());
                }
                node = mr1;
            }
        }
        super.saveModel(node, os, compall, st);
    }

    /**
     * Removing protection marks the model changed so it recalculates; setting protection does
     * nothing here.
     */
    protected void setProtectedLocal(ProgressManager pManager, boolean arg) {
        if (!arg) {
            setChanged(pManager);
        }
    }

    protected boolean supportInterface(DataTreeInterface dataTree, AbstractModel.SaveType st) {

        // In an incomplete save only the listed node kinds pass, and anything else is rejected
        // without asking the superclass. A complete save defers entirely to the superclass.
        if (!st.isComplete()) {
            if ((dataTree instanceof DataContainer
                        && (dataTree.toString().equals("Explained variances") || dataTree.toString().equals("Output Container")))
                    || dataTree instanceof AbstractDataTransform
                    || dataTree instanceof Description) {
                return true;
            }
            if (dataTree instanceof OutputClass
                    || (dataTree instanceof AbstractDataMatrix
                            && ((AbstractDataMatrix) dataTree).getTreeParent() instanceof AbstractDataTransform)) {
                return true;
            }

            if (dataTree instanceof AbstractDataMatrix
                    && ((AbstractDataMatrix) dataTree).getTreeParent() instanceof ModelMatrix) {
                return true;
            }
            if (dataTree instanceof ModelMatrix &&
                    ((ModelMatrix) dataTree).getColumnType() == 4) {
                return true;
            }

            if (dataTree.equals(X) || dataTree.equals(Y))
                {
               return true;
            }
            return false;
        }
        return super.supportInterface(dataTree, st);
    }

    /**
     * Looks at direct children only.
     */
    private void addAllPredictionNodes(List<AnalysPredictionNode> nodes,
                                       DataTreeInterface node2) {
        for (int i = 0; i < node2.getTreeNodeCount(); i++) {
            DataTreeInterface node = node2.getTreeNodeAt(i);
            if (node instanceof AnalysPredictionNode) {
                nodes.add((AnalysPredictionNode) node);
            }
        }
    }

    /**
     * The dataset is null when the stream constructor runs before a parent is set, and then no
     * listener is registered here.
     */
    private void init() {
        if (dataSet != null) {
            dataSet.addDataTreeChangeListener(modelListener);
        }
        setCVrules();
    }

    /**
     * Maps a result key to a minimum value; the name argument is not stored. test passes only when
     * every known result reaches its threshold. With q2y set to 0.5 and a last Q2Y of 0.42 the
     * rule fails, and with no properties it passes.
     */
    public static class CVrule {
        protected HashMap<String, Double> properties = new HashMap<>();

        public CVrule(String name) {
        }

        public boolean test(PLSModel.PLSresults res) {
            for (String key : properties.keySet()) {
                double cvres = getCVresult(key, res);
                if (cvres < properties.get(key)) {
                    return false;
                }
            }
            return true;
        }

        public void addProperty(String key, double value) {
            properties.put(key, value);
        }

        /**
         * Keys other than "q2y" and "r2" yield 1, so such a rule passes whenever its threshold is
         * 1 or less.
         */
        private double getCVresult(String key, PLSModel.PLSresults res) {
            if (key.equals("q2y")) {
                return res.getQ2Y().getLastScalar();
            }
            if (key.equals("r2")) {
                return res.getSSXY().getLastScalar();
            }
            return 1;
        }
    }
    /**
     * Uses the full dot product of W with itself as the normalizer for complete rows.
     */
    public static final void nipalsRowMv(AbstractDataMatrix X, DenseVector W, DenseVector T) {
        nipalsRowMv(X, W, W.dot(W), T);
    }

    /**
     * Divides each score already in T by a normalizer. A complete row uses wtw, while a row with
     * missing values uses the sum of squared weights over its present columns, for example W = (1,
     * 2, 2) with column 2 missing gives 1 + 4 = 5 instead of 9. A sum of exactly 0 falls back to
     * wtw, and rows are processed in the ranges ti to tN handed out by Threader.
     */
    public static final void nipalsRowMv(AbstractDataMatrix X, DenseVector W, double wtw, DenseVector T) {
        final int K = X.getK();
        final int N = X.getN();
        final double[] wd = W.getData();
        final double[] td = T.getData();
        final boolean[][] mdm = X.getMissingMatrix();
        final int[] mdat = X.getMissingCountForRows(true);
        new Threader() {
            protected void doOp(boolean lock, int ti, int tN) {
                boolean[] md;
                double sum, tmp;
                for (int k = ti; k < tN; k++) {
                    if (mdat[k] == 0) {
                        td[k] /= wtw;
                    } else {
                        sum = 0;
                        md = mdm[k];
                        for (int w = 0; w < K; w++) {
                            if (!md[w]) {
                                tmp = wd[w];
                                sum += (tmp * tmp);
                            }
                        }
                        if (Double.compare(sum, 0) == 0) {
                            td[k] /= wtw;
                        } else {
                            td[k] /= sum;
                        }
                    }
                }
            }
        }.execute(N);
    }

    /**
     * Uses the full dot product of T with itself as the normalizer for complete columns.
     */
    protected static final void nipalsColMv(AbstractDataMatrix X, DenseVector T, DenseVector W) {
        nipalsColMv(X, T, T.dot(T), W);
    }

    /**
     * Column counterpart of nipalsRowMv. Each weight is divided by tt when its column is complete,
     * otherwise by the sum of squared scores over rows present in that column, for example T = (1,
     * 3) with row 1 missing gives 1 instead of 10. A zero sum falls back to tt.
     */
    protected static final void nipalsColMv(AbstractDataMatrix X, DenseVector T, double tt, DenseVector W) {
        final int K = X.getK();
        final int N = X.getN();
        final double[] wd = W.getData();
        final double[] td = T.getData();
        final boolean[][] mdm = X.getMissingMatrix();
        final int[] mdat = X.getMissingCountForColumns(true);
        new Threader() {
            protected void doOp(boolean lock, int ti, int tN) {
                double sum, tmp;
                for (int k = ti; k < tN; k++) {
                    if (mdat[k] == 0) {
                        wd[k] /= tt;
                    } else {
                        sum = 0;
                        for (int i = 0; i < N; i++) {
                            if (!mdm[i][k]) {
                                tmp = td[i];
                                sum += (tmp * tmp);
                            }
                        }
                        if (Double.compare(sum, 0) == 0) {
                            wd[k] /= tt;
                        } else {
                            wd[k] /= sum;
                        }
                    }
                }
            }
        }.execute(K);
    }
}
