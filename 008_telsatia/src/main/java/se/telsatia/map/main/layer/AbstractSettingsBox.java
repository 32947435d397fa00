/*
 * Lets a combo-box cell choose which part of a data matrix feeds a plot axis, with a side button
 * that opens an advanced-settings frame. The combo model stores fixed main items and follows them
 * with a virtual tail of secondary items. The tail's length comes from getDataSize for the current
 * type, and its names are built on demand. An inner adapter listens to the matrix and its group
 * columns, so the items are refreshed and Calculate is rerun when they change; a dropped tree node
 * swaps in a new matrix. setCreated must run with a window before any listeners are attached, and
 * cleanUpChild detaches them and nulls the shared state. isRowPrimary decides how every index
 * accessor maps onto the matrix's rows and columns.
 */
package se.telsatia.map.main.layer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.ComboBoxRenderer;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.common.swing.JComboButtonCell;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.TransferNode;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.datainfo.DataImage;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoListener;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnBooleanIncExc;
import se.telsatia.map.datasetcontainer.event.DataGroupListener;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.NormalizedModelMatrix;
import se.telsatia.map.datasetcontainer.matrix.ReferenceMatrix;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixListener;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.axisplot.settings.ComboBoxComment;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescription;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxInterface;

public abstract class AbstractSettingsBox extends JComboButtonCell implements SettingsBoxInterface, DropTargetListener, DataInfoListener {
    /**
     * Current data source, replaced by setMatrix, drops and LoadProperty; most accessors below
     * dereference it without a null check.
     */
    protected AbstractDataMatrix matrix = null;

    /**
     * Set only by the first successful setCreated; drop uses it to resolve a dropped node ID to a
     * tree object.
     */
    protected AbstractWindow_GUI window_gui;

    /**
     * Turned on by addItem when any item's type is 100 or above and never turned off here; it lets
     * drop accept a matrix whose tag does not match initType.
     */
    private boolean hassecondaryitem = false;

    /**
     * False while setMatrix is applying a selection; ItemSelected forwards a new selection to
     * setSelected only when this is true, so programmatic selection does not call back into
     * setSelected.
     */
    protected boolean isfinish = false;

    /**
     * When true, matrix rows are the plotted points and the K columns are the selectable items;
     * when false the roles swap, and every coordinate, description, size and reference accessor
     * switches accordingly.
     */
    protected boolean isRowPrimary = false;

    /**
     * True only while setCreated runs with load set; it makes setMatrix restore loadIndex instead
     * of reselecting, and it is passed on to setComboItems.
     */
    protected boolean createbyLoad = false;

    /**
     * True while setCreated or nodeReplaced run setMatrix, forcing it to rebuild everything even
     * when the matrix is equal to the current one.
     */
    private boolean creation = false;

    /**
     * Set once by setCreated and cleared by cleanUpChild; building the advanced frame and
     * synchronising it both require it.
     */
    private boolean created = false;

    /**
     * Guard that stops a nested call from building a second advanced frame while one is already
     * being built.
     */
    private boolean creatingadvancesettings = false;

    /**
     * True only for the duration of DataMatrixAdapter.matrixChanged, so code reached from there
     * can tell it runs inside a matrix event.
     */
    protected boolean matrixevent = false;

    /**
     * Index of the selected secondary item within the current type; dataGroupChanged clamps it
     * when the tail shrinks, and negative values make isFilter and isMissing report true.
     */
    protected int axisIndex = 0;

    /**
     * Type code of the current selection; -1 until a selection or a load sets it, and it decides
     * which group column backs the secondary tail.
     */
    protected int curType = -1;

    /**
     * Bit mask ANDed with a dropped matrix's tag to test compatibility; the value 1 also keeps,
     * rather than inverts, the orientation in isRowPrimary.
     */
    protected int initType = 1;

    /**
     * Combo index read from "lI" on load; setMatrix applies it once, during the load-time creation
     * pass.
     */
    private int loadIndex;

    /**
     * One shared listener registered on the matrix, transformations, prediction classes and
     * description column; the same instance is needed for removal, and it is nulled on cleanup, so
     * updateClasses checks for null.
     */
    private DataMatrixAdapter dataMatrixAdapter = new DataMatrixAdapter();

    /**
     * Last item reported by ItemSelected; it drives reselection, the bold rendering of its main
     * type and the synchronisation with the advanced frame.
     */
    private ComboItem item = null;

    /**
     * Built lazily by getAdvanceSettings and dropped by cleanUpAdvanceSettings.
     */
    private AbstractAdvancedFrame advanceSettings;

    /**
     * Properties kept from LoadProperty until the advanced frame is built or saved; after that it
     * is set to null so that the old state is applied only once.
     */
    protected MapProperty mapProperty;

    /**
     * Property prefix captured on load and reapplied before "adv" is read, since the property
     * object may have moved to another prefix by then.
     */
    protected String prefix;

    /**
     * Nulled by cleanUpChild; many methods check it before use.
     */
    protected SettingsBoxModel settingsBoxModel;

    /**
     * Lowered bevel border shown while a drag hovers over the cell.
     */
    private final BevelBorder dragBorder = new BevelBorder(BevelBorder.LOWERED, Color.green, Color.green);

    /**
     * Border the cell had at the end of construction, restored when a drag leaves or a drop
     * happens.
     */
    private final Border normalBorder;

    /**
     * When true, names of type 0 and type 100 items get a 1-based index prefix such as "5: ".
     */
    protected boolean indexWithDescription = false;

    protected int docalculate = 0;

    public AbstractSettingsBox(AbstractDataMatrix matrix, int initType) {
        this.matrix = matrix;
        this.initType = initType;

        // The button is wired only when the subclass offers advanced settings; otherwise it is
        // disabled.
        if (hasAdvanceSettings()) {
            button.setToolTipText("Show advanced settings");
            addActionListener(event -> {
                // The frame is built on the first click and reused after that.
                getAdvanceSettings().showModal();
            });
        }
        else {
            button.setEnabled(false);
        }

        // The model comes from an overridable factory and is stored in the field in the same
        // statement, so the item listener and renderer added next already work against the
        // subclass's model.
        setModel(settingsBoxModel = createSettingsBoxModel());
        addItemListener(new ItemSelected());
        getComboBox().setRenderer(new SettingsBoxRenderer());
        // set drag and drop
        new DropTarget(this, this);
        // Read after the constructor's other setup so that dragExit and drop restore the border
        // the cell actually started with.
        normalBorder = getBorder();
    }

    public void addItem(Object obj) {
        // Types of 100 and above are treated as secondary-axis items; seeing one enables the
        // mismatched-matrix path in drop.
        if (((ComboItem) obj).getType() >= 100) {
            hassecondaryitem = true;
        }
        settingsBoxModel.addElement(obj);
    }

    /**
     * does the calculation of the selected item
     */
    abstract public void Calculate();

    /**
     * does the calculation of the selected item
     */
    public void Calculate(DataMatrixEvent e) {
        // The event itself is ignored here; subclasses can override this to use it.
        Calculate();
    }

    public void cleanUpAdvanceSettings() {
        if (advanceSettings != null) {
            // Releases the frame's resources first, so the next getAdvanceSettings builds a fresh
            // frame.
            advanceSettings.cleanUp();
            advanceSettings = null;
        }
    }

    /**
     * Returns false once the cell is cleaned. Events of type 11 or 12 are acknowledged without a
     * refresh; any other type rebuilds the items and renames the selected secondary item.
     */
    public boolean dataInfoEvent(DataInfoEvent e) {
        if (isCleaned()) {
            return false;
        }

        byte type = e.getType();

        if (type == 11 || type == 12) {
            return true;
        }

        updateComboItems(true, false);
        settingsBoxModel.updateSelectedItem();

        return true;
    }

    public void dragEnter(DropTargetDragEvent evt) {
        // Protected cells get no highlight, which matches drop rejecting them.
        if (!isProtected()) {
            setBorder(dragBorder);
        }
    }

    public void dragExit(DropTargetEvent evt) {
        setBorder(normalBorder);
    }

    public void dragOver(DropTargetDragEvent evt) {
        // Every drag is accepted here; the flavor and protection checks happen only in drop.
        evt.acceptDrag(DnDConstants.ACTION_COPY_OR_MOVE);
    }

    /**
     * event that is fired when tree node is dropped
     */
    public void drop(DropTargetDropEvent evt) {
        try {
            // The highlight is cleared first so it goes away on every exit path, including
            // rejection and exceptions.
            setBorder(normalBorder);
            Transferable tr = evt.getTransferable();

            // Only tree-node transfers are accepted; a protected cell rejects any drop, but the
            // dialog is shown only for the protected case.
            if (!tr.isDataFlavorSupported(TransferNode.INFO_FLAVOR) || isProtected()) {
                evt.rejectDrop();
                if (isProtected()) {
                    JOptionPane.showConfirmDialog(this, "Cannot drag new data to this layer", "Cannot drop", JOptionPane.DEFAULT_OPTION,
                            JOptionPane.INFORMATION_MESSAGE, null);
                }
                return;
            }

            TransferNode info = (TransferNode) tr.getTransferData(TransferNode.INFO_FLAVOR);
            // The transfer carries only a node ID, which the project's tree manager turns back
            // into a tree object.
            DataTreeInterface dataTreeInterface = window_gui.getProject_GUI().dataTreeManager.getDataTreeInterface(info.getNodeID());

            // Accept the drop
            evt.acceptDrop(DnDConstants.ACTION_COPY);
            // The drop is completed before the matrix check, so a node of the wrong kind or tag
            // finishes the gesture and at most shows a message.
            evt.getDropTargetContext().dropComplete(true);

            if (dataTreeInterface instanceof AbstractDataMatrix) {
                AbstractDataMatrix newmatrix = (AbstractDataMatrix) dataTreeInterface;
                final int matrixTag = newmatrix.getMatrixTag();
                // Example: initType 1 with tag 2 gives 1 & 2 = 0, so without a secondary item the
                // drop is refused; with one, the matrix is taken and the first type 100 item is
                // selected.
                if ((initType & matrixTag) == 0 && !hassecondaryitem) {
                    JOptionPane.showConfirmDialog(getParent(), "Cannot set matrix of different type", "Cannot drop", JOptionPane.DEFAULT_OPTION,
                            JOptionPane.INFORMATION_MESSAGE, null);
                }
                else {
                    setMatrix(newmatrix, true);
                    // N times K is zero for an empty matrix, which then falls back to the first of
                    // types 5, 1 and 2 present as main items instead of a data item.
                    int items = newmatrix.getN() * newmatrix.getK();
                    if (items > 0) {
                        if ((initType & matrixTag) == 0) {
                            setSelected(100, 0);
                        }
                        else {
                            setSelected(0, 0);
                        }
                    }
                    else {
                        // default to select something that is not empty!
                        if (hasMainType(5)) {
                            setSelected(5, 0);
                        }
                        else if (hasMainType(1)) {
                            setSelected(1, 0);
                        }
                        else if (hasMainType(2)) {
                            setSelected(2, 0);
                        }
                    }

                    // update plot
                    Object secitem = getItemAt(this.getSelectedIndex());
                    // Clearing the selection and then setting the same item again makes the model
                    // see a change and notify listeners, because DefaultComboBoxModel stays silent
                    // when the same object is selected twice.
                    settingsBoxModel.setSelectedItem(null);
                    settingsBoxModel.setSelectedItem(secitem);
                }
            }

        }
        catch (IOException | UnsupportedFlavorException ioe) {
            // Read failures are reported and the drop is rejected.
            ErrorHandler.logAndReportException(ioe);
            evt.rejectDrop();
        }
    }

    public void dropActionChanged(DropTargetDragEvent evt) {
    }

    public void forceUpdate() {
        // Rebuilds the virtual tail and item states, then reselects the stored item; it requires
        // item to be non-null.
        setComboBoxWithData();
        updateComboItems(true, false);
        int i = item.getIndex();
        int type = item.getType();
        // find index
        while (i > getItemCount()) {
            if (--i < 0)
                break;
        }

        setSelected(type, i < 0 ? 0 : i);
    }

    public AbstractAdvancedFrame getAdvanceSettings() {
        // The frame is built only after setCreated, only once, and not from inside its own
        // construction.
        if (created && advanceSettings == null && !creatingadvancesettings) {
            try {
                creatingadvancesettings = true;
                if (mapProperty != null) {
                    mapProperty.setPrefix(prefix);
                    // A loaded layout that saved no frame passes null properties, so the frame is
                    // created with its defaults rather than from the saved data.
                    boolean adv = mapProperty.getPropertyBoolean("adv");
                    if (!adv) {
                        // if no adv for load, don't create it
                        mapProperty = null;
                    }
                }
                advanceSettings = createAdvanceSettings(mapProperty);
                // Loaded properties are consumed once, so a later rebuild after
                // cleanUpAdvanceSettings starts from defaults.
                mapProperty = null;

                if (advanceSettings != null) {
                    // A new frame is aligned with the matrix, type and axis index already in
                    // effect.
                    advanceSettings.SyncronizeComboBox(matrix, curType, axisIndex);
                }
            }
            catch (IOException ex) {
                // On a read error the error is shown, and null is returned if the frame was not
                // built.
                ErrorHandler.logAndShowEvinceErrorDialogForException(ex);
            }
            finally {
                creatingadvancesettings = false;
            }
        }
        return advanceSettings;
    }

    public int getAxisIndex() {
        return axisIndex;
    }

    public final InnerColumnClass getClassColumn() {
        // For type 19 the class column is the prediction column at axisIndex; otherwise it is the
        // kind-4 inner column of the primary transformations when curType is 7, else of the
        // secondary ones.
        if (curType == 19) {
            PredictionClasses pcs = getPredictionColumn();
            if (pcs != null)
                return pcs.getInnerColumn(axisIndex);
            return null;
        }

        Transformations transformations = getTransformations(curType == 7);
        if (transformations == null) {
            return null;
        }
        return (InnerColumnClass) transformations.getInnerColumn(axisIndex, 4);
    }

    /**
     * gets the coordinate, that is the matrix value. index1 is the axis index
     */
    public final double getCoord(int index1, int index2) {
        // A negative second index returns the first index itself as the value, e.g.
        // getCoordSecondary(-1) with axisIndex 3 gives 3.0. Otherwise the pair is swapped when
        // columns are the points.
        if (index2 < 0)
            return index1;
        if (isRowPrimary) {
            return matrix.getValue(index1, index2);
        }
        return matrix.getValue(index2, index1);
    }

    /**
     * gets the coordinate on primary axis, that is the matrix value
     */
    public final double getCoordPrimary(int index1) {
        // Value of point index1 for the selected item axisIndex.
        return getCoord(index1, axisIndex);
    }

    /**
     * gets the coordinate on secondary axis, that is the matrix value
     */
    public final double getCoordSecondary(int index2) {
        // Value at the selected axis item for point index2.
        return getCoord(axisIndex, index2);
    }

    public final int getCoordSizePrimary() {
        // The sizes cross over because the number of points on one side equals the number of items
        // on the other; with rows as points, N 50 and K 4 give 50 here.
        return getDescriptionSizeSecondary();
    }

    public final int getCoordSizeSecondary() {
        return getDescriptionSizePrimary();
    }

    public final int getCoordSizeThirdly() {
        return getDescriptionSizeThirdly();
    }

    public int getCurType() {
        return curType;
    }

    public DataImage getDataImage() {
        return (DataImage) getGroupColumnByType(12, true);
    }

    /**
     * null by default
     */
    public AbstractDataInfo getDataInfoFromAxis(int axis) {
        return null;
    }

    public final String getDescriptionPrimary(int index) {
        return getDescriptionPrimary(index, 0);
    }

    public final String getDescriptionPrimary(int index, int thirdly) {
        // An absent matrix yields an empty label; thirdly selects the fold layer and is 0 through
        // the one-argument form.
        if (matrix == null)
            return "";
        if (isRowPrimary) {
            return matrix.getColumnDescription(index, thirdly);
        }
        else {
            return matrix.getRowDescription(index, thirdly);
        }
    }

    public final String getDescriptionSecondary(int index) {
        return getDescriptionSecondary(index, 0);
    }

    /**
     * Same mapping as the primary form with rows and columns swapped; unlike it, there is no null
     * check on the matrix.
     */
    public final String getDescriptionSecondary(int index, int thirdly) {
        if (isRowPrimary) {
            return matrix.getRowDescription(index, thirdly);
        }
        else {
            return matrix.getColumnDescription(index, thirdly);
        }
    }

    /**
     * columns for isMatrix, folds/groups for isModel
     */
    public final int getDescriptionSizePrimary() {
        // The count of selectable items in the type 0 list: columns when rows are points, rows
        // otherwise.
        if (isRowPrimary) {
            return matrix.getK();
        }
        else {
            return matrix.getN();
        }
    }

    /**
     * rows for isMatrix, inner fold size for isModel
     */
    public final int getDescriptionSizeSecondary() {
        // The count of plotted points; getDataSize uses it for the type 100 list.
        if (isRowPrimary) {
            return matrix.getN();
        }
        else {
            return matrix.getK();
        }
    }

    public final int getDescriptionSizeThirdly() {
        // Fold matrices have a third dimension of fold size; any other matrix has a single layer.
        if (matrix instanceof FoldMatrix) {
            return matrix.getFoldsize();
        }
        else {
            return 1;
        }
    }

    public final int getFoldN() {
        // Non-fold matrices report 0 folds.
        if (matrix instanceof FoldMatrix) {
            return matrix.getFoldN();
        }
        else {
            return 0;
        }
    }

    public final String getFoldName(int index) {
        return matrix.getFoldName(index);
    }

    public final int getFoldsize() {
        // Unlike getDescriptionSizeThirdly, non-fold matrices give 0 here instead of 1.
        if (matrix instanceof FoldMatrix) {
            return matrix.getFoldsize();
        }
        else {
            return 0;
        }
    }

    /**
     * override! Used to name the evince script command for the combo box i.e plot,
     * included, etc
     */
    public String getMainString(int index) {
        // String.valueOf turns a missing main item into the text "null".
        return String.valueOf(getMainItem(index));
    }

    public AbstractDataMatrix getMatrix() {
        return matrix;
    }

    public String getNiceMainString(int type) {
        // Null when the box has no main item of that type.
        ComboItem item = getMainItem(type);
        if (item == null)
            return null;
        return item.toNiceString();
    }

    /**
     * if observation front row
     */
    public boolean getObservationTag() {
        return isRowPrimary;
    }

    public final int getOrigIndexPrimary(int index) {
        // Maps a displayed primary index back to its position in the source data, using the row or
        // column table according to orientation.
        if (isRowPrimary) {
            return matrix.getNrefOrig(index);
        }
        return matrix.getKrefOrig(index);
    }

    /**
     * Array form; the row and column arrays are passed through unchanged and only the choice of
     * table depends on orientation.
     */
    public final int[] getOrigIndexPrimary(int[] row, int[] col) {
        if (isRowPrimary) {
            return matrix.getNrefOrig(row, col);
        }
        return matrix.getKrefOrig(row, col);
    }

    public final int getOrigIndexSecondary(int index) {
        if (isRowPrimary) {
            return matrix.getKrefOrig(index);
        }
        return matrix.getNrefOrig(index);
    }

    public final int[] getOrigIndexSecondary(int[] row, int[] col) {
        if (isRowPrimary) {
            return matrix.getKrefOrig(row, col);
        }
        return matrix.getNrefOrig(row, col);
    }

    public final int getReferenceIndexPrimary(int index) {
        // With refs {4, 7, 9}: index 1 gives 7, index 5 clamps to 9, and -1 or an empty or null
        // table returns the index unchanged.
        int[] refs = getReferencePrimary();
        if (refs == null || refs.length == 0 || index < 0)
            return index;
        if (index < refs.length) {
            return refs[index];
        }
        return refs[refs.length - 1];
    }

    public final int getReferenceIndexSecondary(int index) {
        // Same lookup and clamping against the secondary reference table.
        int[] refs = getReferenceSecondary();
        if (refs == null || refs.length == 0 || index < 0)
            return index;
        if (index < refs.length) {
            return refs[index];
        }
        return refs[refs.length - 1];
    }

    public ComboItem getSelectedComboItem() {
        return item;
    }

    /**
     * The type of the current selection, as setSelected(type, index) takes it.
     */
    public int getSelectedType() {
        return curType;
    }

    abstract public byte getType();

    public AbstractWindow_GUI getWindow_GUI() {
        return window_gui;
    }

    public boolean hasAdvanceSettings() {
        return true;
    }

    public boolean hasMainType(int type) {
        // Looks only at the leading main items; see getMainItem.
        return getMainItem(type) != null;
    }

    public final boolean hasMissing() {
        // Needs a matrix; no null check.
        return matrix.hasMissing();
    }

    /**
     * Tell if secondary list was affected or not
     */
    public boolean hasSecondaryItem() {
        return hassecondaryitem;
    }

    public final boolean isAdvanceSettingsCreated() {
        // True once the frame has been built, even if it is hidden.
        return advanceSettings != null;
    }

    public final boolean isAdvanceSettingsShowing() {
        if (advanceSettings != null)
            return advanceSettings.isShowing();
        return false;
    }

    public boolean isCreated() {
        return created;
    }

    public final boolean isFilter(int index1, int index2) {
        // A negative axisIndex reports every point as filtered; otherwise the matrix is asked with
        // the indices in the order given.
        if (axisIndex < 0)
            return true;

        if (isRowPrimary) {

        }
        return matrix.isFilterAt(index1, index2);
    }

    /**
     * is removed (Filter) here, since it is an observation based settings box
     */
    public boolean isFilterPrimary(int index) {
        return isFilter(index, axisIndex);
    }

    /**
     * is removed (Filter) here, since it is an observation based settings box
     */
    public final boolean isFilterSecondary(int index) {
        return isFilter(axisIndex, index);
    }

    public boolean isFinished() {
        return isfinish;
    }

    public final boolean isMissing(int index1, int index2) {
        // A negative axisIndex reports every point as missing.
        if (axisIndex < 0)
            return true;

        // When getFoldN is negative and the matrix reports no missing values, the per-cell check
        // is skipped and false is returned.
        if (matrix.getFoldN() < 0) {
            if (!matrix.hasMissing())
                return false;
        }

        // Otherwise the indices are swapped by orientation, as in getCoord.
        if (isRowPrimary) {
            return matrix.isMissing(index1, index2);
        }
        return matrix.isMissing(index2, index1);
    }

    /**
     * is missing here, since it is an observation based settings box
     */
    public boolean isMissingPrimary(int index) {
        return isMissing(index, axisIndex);
    }

    /**
     * is missing here, since it is an observation based settings box
     */
    public final boolean isMissingSecondary(int index) {
        return isMissing(axisIndex, index);
    }

    public boolean isProtected() {
        return false;
    }

    public void LoadProperty(RandomInputStream in, MapProperty p) throws IOException {
        // The properties are kept, not consumed, so getAdvanceSettings or SaveProperty can build
        // the frame later from them.
        prefix = p.getPrefix();
        mapProperty = p;

        // The matrix is replaced only when the stored name resolves to a node; otherwise the
        // constructor's matrix stays.
        AbstractDataMatrix tmp = (AbstractDataMatrix) p.resolveNodeFromName(in, "matrix");
        if (tmp != null) {
            matrix = tmp;
        }

        // Either key supplies initType, read through getLVInt right after the hasProperty check
        // that found it.
        if (p.hasProperty("mtag") || p.hasProperty("ptag")) {
            initType = p.getLVInt();
        }

        // Orientation is read here or recomputed after the matrix and initType are set, because
        // isRowPrimary depends on both.
        if (p.hasProperty("istag")) {
            isRowPrimary = p.getLVBoolean();
        }
        else {
            isRowPrimary = isRowPrimary();
        }
        // Applied later by setMatrix during setCreated with load set.
        loadIndex = p.getPropertyInt("lI");

        if (p.hasProperty("aI")) {
            axisIndex = p.getLVInt();
        }
        if (p.hasProperty("cT")) {
            curType = p.getLVInt();
        }
    }

    public void SaveProperty(RandomOutputStream out) throws IOException {
        // The write order is matrix, orientation, frame flag, frame data, combo index, initType,
        // axis index and type.
        out.writePropertyNode("matrix", matrix);
        out.writePropertyBoolean("istag", isRowPrimary);

        // If the layout was loaded and the frame never opened, the frame is built from the kept
        // properties, so its saved settings are written again instead of being replaced by a false
        // "adv".
        if (advanceSettings == null && mapProperty != null) {
            // if load and adv hasn't been clicked then advanceSettings is null
            mapProperty.setPrefix(prefix);
            boolean adv = mapProperty.getPropertyBoolean("adv");
            if (adv) {
                // then recreate the advanceSettings
                getAdvanceSettings();
            }
        }

        out.writePropertyBoolean("adv", advanceSettings != null);
        if (advanceSettings != null) {
            advanceSettings.Save(out);
        }
        // The raw combo index, counting main items, is what setMatrix restores through
        // super.setSelectedIndex on load.
        out.writePropertyInt("lI", super.getSelectedIndex());
        // Saved under "mtag"; LoadProperty also accepts "ptag".
        out.writePropertyInt("mtag", initType);
        out.writePropertyInt("aI", axisIndex);
        out.writePropertyInt("cT", curType);
    }

    /**
     * Override to tell that objects are ready to be shown, as when adding plot to the
     * main.
     */
    public void setContentReady(boolean ready) {
    }

    public void setCreated(AbstractWindow_GUI gui, boolean load) {
        // Only the first call with a window has any effect, so listeners are not registered twice.
        if (!created && gui != null) {
            this.window_gui = gui;

            if (!created) { // only create once

                // Transformation and data-info listeners are attached only when a main item of
                // type 7 or 101 exists; type 7 ties to axis 0 and type 101 to axis 1.
                if (hasMainType(7) || hasMainType(101)) {
                    Transformations primaryTransform = getTransformations(true);
                    if (primaryTransform != null) {
                        primaryTransform.addListener(dataMatrixAdapter);
                    }

                    Transformations secondaryTransform = getTransformations(false);
                    if (secondaryTransform != null) {
                        secondaryTransform.addListener(dataMatrixAdapter);
                    }

                    if (hasMainType(7)) {
                        AbstractDataInfo adi = getDataInfoFromAxis(0);
                        if (adi != null)
                            adi.addListener(this);
                    }

                    if (hasMainType(101)) {
                        AbstractDataInfo adi = getDataInfoFromAxis(1);
                        if (adi != null)
                            adi.addListener(this);
                    }
                }
                if (hasMainType(19)) {
                    PredictionClasses classes = getPredictionColumn();

                    if (classes != null)
                        classes.addListener(dataMatrixAdapter);
                }
                if (hasMainType(5)) {
                    Description comm = getDescriptionColumn();

                    if (comm != null)
                        comm.addListener(dataMatrixAdapter);
                }
                // created is set before the forced setMatrix, so code reached during that pass
                // sees the cell as created.
                created = true;
                createbyLoad = load;
                // Forcing creation makes setMatrix rebuild the items for the unchanged matrix;
                // createbyLoad makes it restore the saved combo index.
                creation = true;
                setMatrix(matrix, true, false);
                creation = false;
                createbyLoad = false;
            }
        }
    }

    public void setMatrix(AbstractDataMatrix new_matrix, boolean reselect) {
        setMatrix(new_matrix, reselect, false);
    }

    public void setMatrix(AbstractDataMatrix new_matrix, boolean reselect, boolean mainItemsOnly) {
        // Proceeds when creation is forced or the matrix differs; the adapter is moved from the
        // old matrix to the new one.
        if (creation || !new_matrix.equals(matrix)) {
            // is a new matrix
            if (matrix != null) {
                matrix.removeDataTreeChangeListener(dataMatrixAdapter);
            }

            matrix = new_matrix;
            if (new_matrix != null) {

                // Recomputed for every new matrix because isRowPrimary depends on the matrix's
                // model flag and tag.
                isRowPrimary = isRowPrimary();

                new_matrix.addDataTreeChangeListener(dataMatrixAdapter);

                // When the subclass reports that rebuilding the items already finished the
                // selection, no reselection follows.
                if (updateComboItems(true, mainItemsOnly))
                    reselect = false;
                // The tooltip shows the matrix's file path.
                String file = new_matrix.getAbsolutePath();
                getComboBox().setToolTipText(file);
            }
        }

        // isfinish stays false while the saved index is applied, so ItemSelected records the item
        // without calling setSelected.
        isfinish = false;
        if (createbyLoad) {
            super.setSelectedIndex(loadIndex);
            isfinish = true;
        }
        else {
            // isfinish is set before reselecting, so selection events fired from here reach
            // setSelected as usual.
            isfinish = true;
            if (reselect && item != null) {
                setSelected(item.getType(), item.getIndex(), mainItemsOnly);
            }
        }
    }

    public void setSelected(int type, int index) {
        setSelected(type, index, true);
    }

    abstract public void setSelected(int type, int index, boolean mainItemsOnly);

    abstract public void updateCalculation(boolean userUpdate);

    /**
     * Called when class names have changed, some boxes need it, some not
     */
    public void updateClasses() {
        // Simulates a group change with no source, rebuilding the items and recalculating for
        // group-backed types.
        if (dataMatrixAdapter != null)
            dataMatrixAdapter.dataGroupChanged(null, (byte) 0);
    }

    protected void cleanUpChild() {
        super.cleanUpChild();
        // Listeners are removed before the matrix and adapter are nulled, because removal needs
        // the same instances and the group lookups still go through the matrix.
        created = false;

        if (matrix != null)
            matrix.removeDataTreeChangeListener(dataMatrixAdapter);

        {
            // Removes the listeners from every possible source regardless of which main types
            // registered them in setCreated.
            Transformations primaryTransform = getTransformations(true);
            if (primaryTransform != null) {
                primaryTransform.removeListener(dataMatrixAdapter);
            }

            Transformations secondaryTransform = getTransformations(false);
            if (secondaryTransform != null) {
                secondaryTransform.removeListener(dataMatrixAdapter);
            }

            Description comm = getDescriptionColumn();

            if (comm != null)
                comm.removeListener(dataMatrixAdapter);

            AbstractDataInfo adi = getDataInfoFromAxis(0);
            if (adi != null)
                adi.removeListener(this);

            adi = getDataInfoFromAxis(1);
            if (adi != null)
                adi.removeListener(this);
        }

        // Dropping these references leaves the cell unusable; setCreated cannot re-run without a
        // new adapter.
        matrix = null;
        dataMatrixAdapter = null;
        item = null;
        window_gui = null;

        cleanUpAdvanceSettings();

        if (settingsBoxModel != null) {
            // The tail is cleared before the stored items, through the model's override.
            settingsBoxModel.removeAllElements();
            settingsBoxModel = null;
        }
    }

    abstract protected AbstractAdvancedFrame createAdvanceSettings(MapProperty p) throws IOException;

    /**
     * Override this to get a different model
     */
    protected SettingsBoxModel createSettingsBoxModel() {
        // Default model; subclasses may return a subclass of SettingsBoxModel.
        return new SettingsBoxModel();
    }

    protected boolean creation() {
        // Lets subclasses tell whether setMatrix is running in a forced creation pass.
        return creation;
    }

    /**
     * Override to react on a changed matrix
     */
    protected void dataMatrixChanged() {
    }

    abstract protected void fullRepaint();

    protected final ClassTypes getClasses() {
        // Null when there is no class column.
        InnerColumnClass classcol = getClassColumn();

        if (classcol == null)
            return null;

        return classcol.getObject();
    }

    /**
     * number of secondary items for the given combo item type
     */
    protected int getDataSize(int type) {
        // Returns -1 for unlisted types; shouldEnable treats only 0 as empty, so such types stay
        // enabled.
        int selectedIndexSize = -1;
        switch (type) {
            case 0:
                selectedIndexSize = getDescriptionSizePrimary();
                break;
            case 5:
                Description commentCol = getDescriptionColumn();
                if (commentCol != null) {
                    selectedIndexSize = commentCol.getColumnCount();
                }
                else {
                    // Without a description column the size is 0 unless the matrix tag has bit 4
                    // set; the single item then takes its name from the matrix in getNameByIndex.
                    if (matrix == null || (matrix.getMatrixTag() & 4) == 0) {
                        selectedIndexSize = 0;
                    }
                    else {
                        // this part is strange since a item should never be added if the commentcol == null
                        selectedIndexSize = 1;
                    }
                }
                break;
            case 7:
            case 101:
                // Type 7 reads the primary transformations and type 101 the secondary ones.
                Transformations otherTransform = getTransformations(type == 7);
                selectedIndexSize = otherTransform != null ? otherTransform.getColumns(4) : 0;
                break;
            case 10:
                // Fold count per layer; 0 for a non-fold matrix, which disables type 10.
                selectedIndexSize = getFoldsize();
                break;
            case 19:
                PredictionClasses cdg = getPredictionColumn();
                selectedIndexSize = cdg != null ? cdg.getColumnCount() : 0;
                break;
            case 21:
                DataImage image = getDataImage();
                selectedIndexSize = image != null ? image.getColumnCount() : 0;
                break;
            case 100:
                selectedIndexSize = getDescriptionSizeSecondary();
                break;
            default:
                break;
        }
        return selectedIndexSize;
    }

    protected Description getDescriptionColumn() {
        return (Description) getGroupColumnByType(0, true);
    }

    protected final DataGroupValues getGroupColumnByType(int type, boolean primary) {
        // Axis 0 is primary and axis 1 secondary; with the default getDataInfoFromAxis this is
        // always null.
        AbstractDataInfo dt = getDataInfoFromAxis(primary ? 0 : 1);
        if (dt != null)
            return dt.getGroupColumnByType(type);
        return null;
    }

    protected final InnerColumnBooleanIncExc getIncExcColumn() {
        // Primary only when initType is 1, but fold matrices always use the primary axis; the cast
        // assumes a type 1 column exists there.
        boolean primary = initType == 1;
        if (matrix instanceof FoldMatrix)
            primary = true;
        return (InnerColumnBooleanIncExc) getGroupColumnByType(1, primary).getPrimaryColumn();
    }

    protected int getIndexByString(String in) {
        in = EvinceScriptCommands.removeSpace(in);
        JComboBoxCell box = getComboBox();
        for (int i = 0; i < box.getItemCount(); i++) {
            ComboItem item = (ComboItem) box.getItemAt(i);
            if (item.isMainitem())
                continue;
            String name = EvinceScriptCommands.removeSpace(item.toString());
            if (name.equalsIgnoreCase(in)) {
                // The result is relative to the first secondary item, e.g. a match at combo
                // position 5 with 3 main items gives 2; -1 means no match.
                return i - getMainItemCount();
            }
        }
        return -1;
    }

    protected AbstractDataMatrix getInitMatrix() {
        return matrix;
    }

    protected ComboItem getMainItem(int type) {
        JComboBoxCell box = getComboBox();
        // Without a model every combo item is scanned; otherwise only the main part is.
        int size = settingsBoxModel == null ? box.getItemCount() : getMainItemCount();

        for (int i = 0; i < size; i++) {
            ComboItem curitem = (ComboItem) box.getItemAt(i);
            // Main items are expected to come first, so the scan stops at the first secondary
            // item.
            if (!curitem.isMainitem()) {
                return null;
            }
            if (curitem.getType() == type) {
                return curitem;
            }
        }
        return null;
    }

    protected int getMainItemCount() {
        if (settingsBoxModel != null) {
            // Stored elements minus the virtual tail; 0 once the model is gone.
            return settingsBoxModel.getSize() - settingsBoxModel.indexSize;
        }
        return 0;
    }

    protected PredictionClasses getPredictionColumn() {
        PredictionClasses vec = (PredictionClasses) getGroupColumnByType(11, true);
        if (vec != null) {
            // Narrows the group column to the classes for the current matrix.
            return vec.getSpecificPredictionClasses(matrix);
        }
        return null;
    }

    protected final int[] getReferencePrimary() {
        if (isRowPrimary) {
            return matrix.getNref();
        }
        else {
            return matrix.getKref();
        }
    }

    protected final int[] getReferenceSecondary() {
        if (isRowPrimary) {
            return matrix.getKref();
        }
        else {
            return matrix.getNref();
        }
    }

    protected Transformations getTransformations(boolean primary) {
        // Group type 10 on the requested axis holds the transformations.
        return (Transformations) getGroupColumnByType(10, primary);
    }

    protected void matrixEventFinished(DataTreeEvent e) {
        matrixEventFinished(e.getID());
    }

    abstract protected void matrixEventFinished(int eventid);

    /**
     * This function can be overloaded, but don't forget to call this if box is
     * emphasized, since the AbstractSettingsBox is using settingsBoxModel in combo box
     */
    protected void setComboBoxWithData() {
        if (settingsBoxModel != null) {
            // Sizes the virtual tail from the current type; override this method only if the
            // override still calls it.
            int newsize = getDataSize(curType);
            settingsBoxModel.setIndexSize(newsize);
        }
    }

    /* Adds all the combo boxes, Add boxes here as new ones are created! */
    /**
     * @params load If object was loaded
     * @params refresh Force reset
     */
    abstract protected boolean setComboItems(boolean load, boolean refresh, boolean mainItemsOnly);

    protected void setMatrix(DataMatrixEvent e) {
        // Adopts the event's matrix without reselecting.
        setMatrix(e.getMatrix(), false, false);
    }

    /**
     * When it is selected, but before it renders.
     */
    abstract protected void setSelectedChild();

    /**
     * called when combobox content is changing, to reflect a change in advancesetting
     */
    protected void SyncronizeComboBox() {
        if (created) {
            // A local copy is used for the null check and the call.
            AbstractAdvancedFrame temp = advanceSettings;
            if (temp != null && item != null)
                temp.SyncronizeComboBox(matrix, item.getType(), item.getIndex());
        }
    }

    protected boolean updateComboItems(boolean init, boolean mainItemsOnly) {
        // If the current type has no data, selection falls back to type 1 (not for comment boxes)
        // or else type 2.
        if (!shouldEnable(curType)) {
            if (hasMainType(1) && !(this instanceof ComboBoxComment)) {
                setSelected(1, 0);
            }
            else if (hasMainType(2)) {
                setSelected(2, 0);
            }
        }
        JComboBoxCell box = getComboBox();

        if (settingsBoxModel != null) {
            // The old tail is removed before the main items are enabled or disabled by whether
            // their type has data.
            settingsBoxModel.removeIndexSize();

            for (int i = 0; i < box.getItemCount(); i++) {
                ComboItem curitem = (ComboItem) box.getItemAt(i);
                if (!curitem.isMainitem()) {
                    break;
                }

                curitem.setEnabled(shouldEnable(curitem.getType()));
            }
        }

        boolean done = setComboItems(createbyLoad, init, mainItemsOnly);
        // With at most one item there is nothing to choose, so the box is disabled; the subclass's
        // done flag is returned to setMatrix.
        setEnabledComboBox(getItemCount() > 1);
        return done;
    }

    private int getOriginalIndex(ReferenceMatrix matrix, int i) throws Exception {
        try {
            // Any failure of the table lookup, such as a null table or an index past its end,
            // falls back to the reference row; a zero reference row ends in an exception.
            return matrix.getReferenceNref()[i];
        }
        catch (Exception iobe) {
            if (matrix.getRefRow() != 0) {
                return matrix.getRefRow();
            }
            else {
                throw new Exception("Could not find original index");
            }
        }
    }

    private final boolean isRowPrimary() {
        boolean isrow = true;
        // Non-model matrices default to rows; model matrices take the flag from tag bit 2.
        if (matrix != null && matrix.isModel()) {
            isrow = (matrix.getMatrixTag() & 2) != 0;
        }
        // A normalized model matrix with a box type above 2 always uses columns as points.
        if (getInitMatrix() instanceof NormalizedModelMatrix && getType() > 2) {
            return false;
        }
        // initType 1 keeps the result, any other value inverts it, e.g. a model tag with bit 2 set
        // and initType 4 gives false.
        if (initType == 1)
            return isrow;
        return !isrow;
    }

    private boolean shouldEnable(int type) {
        // An empty list (size 0) disables a type; -1 and positive sizes enable it.
        return getDataSize(type) != 0;
    }

    /**
     * Stores only the main items; the indexSize secondary items after them are made on each
     * getElementAt and are never stored.
     */
    public class SettingsBoxModel extends DefaultComboBoxModel {

        protected SettingsBoxModel() {
            super();
        }

        protected int indexSize = 0;

        private DataGroupValues groupValues = null;

        public DataGroupValues getDataGroupValues() {
            return groupValues;
        }

        public Object getElementAt(int index) {
            // If the group backing the tail has been cleaned, the tail is rebuilt before anything
            // is read.
            if (groupValues != null && groupValues.isCleaned()) {
                // getting the names now will also clean it out of list
                setComboBoxWithData();
            }

            int mainItemsSize = getSize() - indexSize;

            if (index < mainItemsSize) {
                return super.getElementAt(index);
            }
            else {
                // With 3 stored items and a tail of 4, index 5 gives a new item of the current
                // type with index 2.
                int actualindex = index - mainItemsSize;
                String text = getNameByIndex(actualindex);
                return new ComboItem(text, curType, actualindex, actualindex, false);
            }
        }

        public int getIndexSize() {
            return indexSize;
        }

        public int getSize() {
            if (groupValues != null && groupValues.isCleaned()) {
                // getting the names now will also clean it out of list
                setComboBoxWithData();
            }
            // The reported size includes the virtual tail, which is why the list code sees
            // secondary items.
            return super.getSize() + indexSize;
        }

        /**
         * remove all items from model
         */
        public void removeAllElements() {
            // The tail is removed first, so its removal event fires before the stored items are
            // cleared.
            removeIndexSize();
            super.removeAllElements();
        }

        /**
         * remove only the secondary features
         */
        public void removeIndexSize() {
            // The event range is computed from the sizes before indexSize is zeroed.
            fireIntervalRemoved(this, getSize() - indexSize, getSize());
            indexSize = 0;
            groupValues = null;
        }

        /**
         * add secondary features, the ones that is created by the transformations (or
         * similar)
         */
        public void setIndexSize(int size) {
            if (size > 0) {
                indexSize = size;

                // Picks the group values that name the tail for the current type; types 0, 10 and
                // 100 are named from the matrix and need none.
                switch (curType) {
                    case 5:
                        groupValues = getDescriptionColumn();
                        break;
                    case 7:
                    case 101:
                        groupValues = getTransformations(curType == 7);
                        break;
                    case 19:
                        groupValues = getPredictionColumn();
                        break;
                    case 21:
                        groupValues = getDataImage();
                        break;
                }

                // A group already cleaned leaves an empty tail and no event.
                if (groupValues != null && groupValues.isCleaned()) {
                    // the script language make this happen sometimes when comment
                    // column was quickly deleted after creating data gridbox, very
                    // strange
                    groupValues = null;
                    indexSize = 0;
                    return;
                }

                // indexSize is set before the event, so the announced range covers the new tail.
                fireIntervalAdded(this, getSize() - indexSize, getSize());
            }
            else {
                indexSize = 0;
            }
        }

        public void updateSelectedItem() {
            ComboItem ci = getSelectedComboItem();
            // Only secondary items are renamed; main items keep fixed text.
            if (ci == null || ci.isMainitem())
                return;

            String newname = getNameByIndex(ci.getIndex());
            // A null or empty new name keeps the old one.
            if (newname == null || newname.equals(""))
                return;

            ci.setName(newname);
            repaint();
        }

        private String getNameByIndex(int index) {
            // Types not listed keep the empty name.
            String key = "";
            switch (curType) {
                case 0:
                    key = getDescriptionPrimary(index);
                    int origIndex = index;

                    // For reference matrices the label number is the source index; if the lookup
                    // fails, the displayed index is kept.
                    if (matrix instanceof ReferenceMatrix) {
                        try {
                            origIndex = getOriginalIndex((ReferenceMatrix) matrix, index);
                        }
                        catch (Exception iobe) {
                        }
                    }
                    if (indexWithDescription) {
                        // Example: original index 4 gives "5: " followed by the description.
                        key = (origIndex + 1) + ": " + key;
                    }

                    break;
                case 5:
                    if (groupValues != null) {
                        key = String.valueOf(groupValues.getInnerColumn(index));
                    }
                    else {
                        if (matrix != null && (matrix.getMatrixTag() & 4) != 0) {
                            key = matrix.toString();
                        }
                    }
                    break;
                case 7:
                case 101:
                    if (groupValues instanceof Transformations) {
                        AbstractInnerColumn in = ((Transformations) groupValues).getInnerColumn(index, 4);
                        if (in != null)
                            key = in.toString();
                    }
                    break;
                case 10:
                    key = getFoldName(index);
                    break;
                case 19:
                    if (groupValues != null) {
                        key = String.valueOf(groupValues.getInnerColumn(index));
                    }
                    break;
                case 21:
                    if (groupValues != null) {
                        key = String.valueOf(groupValues.getInnerColumn(index));
                    }
                    break;
                case 100:
                    key = getDescriptionSecondary(index);
                    if (indexWithDescription) {
                        key = (index + 1) + ": " + key;
                    }
                    break;
            }

            return key;
        }
    }

    /**
     * Shows in bold the main item whose type matches the current selection, marking the group the
     * selected secondary item belongs to.
     */
    class SettingsBoxRenderer extends ComboBoxRenderer {

        private Font boldfont = null;

        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            Component comp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            ComboItem ci = (ComboItem) value;

            // this item markup
            if (item != null && ci != null && ci.isMainitem() && ci.getType() == item.getType()) {
                if (boldfont == null) {
                    // The bold font is derived once from the list font and cached.
                    boldfont = list.getFont().deriveFont(Font.BOLD);
                }
                comp.setFont(boldfont);
            }
            else {
                // The renderer component is reused for every row, so the font must be reset for
                // rows that are not highlighted.
                comp.setFont(list.getFont());
            }
            return comp;
        }
    }

    /**
     * Routes matrix and group-column events back into the enclosing cell.
     */
    private class DataMatrixAdapter implements DataMatrixListener, DataGroupListener {

        public void dataGroupChanged(AbstractInnerColumn source, byte action) {
            // Only cells with a group-backed main type react.
            if (hasMainType(7) || hasMainType(101) || hasMainType(19) || hasMainType(5)) {
                // update to not set as creation
                updateComboItems(true, false);

                // The axis index is clamped to the new tail, e.g. a tail shrinking to 3 while the
                // index is 5 gives 2, and an empty tail gives 0.
                if (settingsBoxModel != null && axisIndex >= settingsBoxModel.getIndexSize()) {
                    axisIndex = Math.max(0, settingsBoxModel.getIndexSize() - 1);
                }

                // Recalculation and a full repaint happen only when the current selection is of a
                // group-backed type.
                if (curType == 7 || curType == 101 || curType == 19 || curType == 5) {
                    Calculate();
                    fullRepaint();
                }
            }
        }

        public void eventFinished(DataTreeEvent e) {
            matrixEventFinished(e);
        }

        public void matrixChanged(DataMatrixEvent e) {
            // The flag brackets the whole handling, so calls reached from here can tell they run
            // inside a matrix event.
            matrixevent = true;
            AbstractSettingsBox.this.setMatrix(e);

            // Items are rebuilt only when the structure changed, except for description boxes,
            // which always rebuild.
            if (e.hasStructureChanged() || (AbstractSettingsBox.this instanceof ComboBoxDescription)) {
                updateComboItems(true, false);
                dataMatrixChanged();
            }

            if (settingsBoxModel != null)
                settingsBoxModel.updateSelectedItem();

            // Calculate runs after the items and the selected name are updated.
            Calculate(e);

            matrixevent = false;
        }

        public void nodeReplaced(DataTreeEvent e) {
            if (e.getReplaceDataTreeInterface() instanceof AbstractDataMatrix) {
                AbstractDataMatrix newMatrix = (AbstractDataMatrix) e.getReplaceDataTreeInterface();
                // Replacements that are still updating are ignored until they are final.
                if (newMatrix.isUpdating()) {
                    return;
                }
                // Forced creation makes setMatrix rebuild even if the replacement counts as equal
                // to the old matrix.
                creation = true;
                AbstractSettingsBox.this.setMatrix(newMatrix, true);
                creation = false;

                SyncronizeComboBox();

                dataMatrixChanged();
            }
        }

        public void propertyChanged(DataTreeEvent e) {
        }
    }

    private class ItemSelected implements ItemListener {

        public void itemStateChanged(ItemEvent event) {
            // Deselection events are ignored.
            if (event.getStateChange() != ItemEvent.SELECTED)
                return;
            // The item is recorded even for separators and disabled entries, though only valid
            // ones are acted on.
            item = (ComboItem) event.getItem();
            if (!"%SEPARATOR#".equals(item.toString()) && item.isEnabled()) {
                if (advanceSettings != null) {
                    SyncronizeComboBox();
                }
                // event on finishing selecting an item
                if (isfinish) {
                    // Selection is forwarded only once setMatrix has finished, so the load-time
                    // restore does not trigger it.
                    setSelected(item.getType(), item.getIndex());
                }
            }
        }
    }
}
