package se.telsatia.map.datasetcontainer.transform;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import se.telsatia.map.common.CMenu;
import se.telsatia.map.common.CMenuItem;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.BasicMatrixInterface;
import se.telsatia.map.datasetcontainer.matrix.MVmatrix;
import se.telsatia.map.history.HistoryInterface;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.Main_GUI;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.layer.AbstractLayer;

/**
 * <p>
 * Abstract layer for transformations of data.
 */
public abstract class AbstractTransform<type> extends AbstractLayer implements InteractionInterface,
    HistoryInterface, BasicMatrixInterface {

    /**
     * Enumeration class for Transformation types.
     */
    public static enum Type {

        /**
         * Adds a new variable to the data (Local change).
         */
        localAdd,

        /**
         * Adds a new variable to the data (Global change).
         */
        globalAdd,

        /**
         * Modifies a variable in the data (Local change).
         */
        localUpdate
    }

    /**
     * Shared by every transform instance; getIcon returns this one icon whatever size is asked
     * for.
     */
    private static ImageIcon transformIcon = AbstractPaint.createIcon(2);

    /**
     * Derived once, from the first popup menu built, and reused for all later menus.
     */
    private static Font menuFont = null;

    /**
     * The inner column of this transformation.
     */
    protected AbstractInnerColumn<type> ic = null;

    /**
     * Main panel
     */
    protected JPanel mainPanel;

    /**
     * True if this transform is for observations data.
     */
    protected boolean isObs;

    /**
     * The Info object
     */
    protected AbstractDataInfo dataInfo;

    private Project_GUI project;

    private Transformations icParent = null;

    private long duration;

    private final long timestamp;

    private final String username;

    /**
     * Holds the results for this transformation.
     */
    protected MVmatrix results;

    /**
     * Calls an overridable method during field initialization, so a subclass override runs before
     * the subclass's own fields are set and must not depend on them.
     */
    private int priority = getDefaultPriority();

    /**
     * The constructor for AbstractTransform.
     * 
     * @param dataInfo the data info object.
     * @param isObs true if this transformation is for observation data else
     *        for variable data.
     * @see AbstractDataInfo
     */
    public AbstractTransform(AbstractDataInfo dataInfo, boolean isObs) {
        // Every new-object constructor passes 0 to the layer base class; only the load constructor
        // takes its state from the stream.
        super(0);
        this.dataInfo = dataInfo;
        this.isObs = isObs;
        // getTitleName calls the abstract getName, so subclass fields used for the name are still
        // unset at this point.
        setLayerName(getTitleName());
        // The inner column parent is taken from the data info now, so dataInfo must not be null
        // for these constructors.
        icParent = dataInfo.getTransformationNode();
        timestamp = System.currentTimeMillis();
        username = IniManager.getUsername();
    }

    /**
     * The constructor for AbstractTransform.
     * 
     * @param dataInfo the data info object.
     * @param isObs true if this transformation is for observation data else
     *        for variable data.
     * @param name The name of this transformation displayed to the user.
     * @see AbstractDataInfo
     */
    public AbstractTransform(AbstractDataInfo dataInfo, boolean isObs, String name) {
        super(0);
        this.dataInfo = dataInfo;
        this.isObs = isObs;
        setLayerName(name);
        icParent = dataInfo.getTransformationNode();
        timestamp = System.currentTimeMillis();
        username = IniManager.getUsername();
    }

    /**
     * This is the load constructor
     * 
     * @param ris the input stream
     * @param prop the stored properties
     * @throws IOException is thrown if something was wrong.
     */
    public AbstractTransform(RandomInputStream ris, MapProperty prop) throws IOException {
        super(ris, prop);
        // isObs is read only when the "col" property was stored; otherwise it keeps the default
        // false.
        if (prop.hasProperty("col")) {
            isObs = prop.getLVBoolean();
        }
        // These properties are read back under the same keys that SaveProperty writes; the keys
        // and the meaning of each value must stay in step with that method.
        dataInfo = (AbstractDataInfo) prop.resolveNodeFromName(ris, "dInfo");
        icParent = (Transformations) prop.resolveNodeFromName(ris, "icp");
        duration = prop.getPropertyLong("dur");
        timestamp = prop.getPropertyLong("ts");
        username = prop.getPropertyStringUTF("un");
        results = (MVmatrix) prop.resolveNodeFromName(ris, "res");
        // Files saved without "prio" fall back to the default priority of the concrete transform.
        priority = prop.getPropertyInt("prio", getDefaultPriority());
    }

    /**
     * Clone constructor.
     */
    public AbstractTransform(Transformations icParent, AbstractTransform<type> ic) {
        // The clone gets its own timestamp and username, so its history shows when it was copied,
        // not when the source was made.
        super(0);
        this.dataInfo = ic.dataInfo;
        this.project = ic.project;
        this.isObs = ic.isObs;
        setLayerName(ic.layerName);
        setLayerVisible(ic.isLayerVisible());
        // The inner column is cloned against the new parent, not the source's parent, so the copy
        // is tied to its own transformation node.
        this.ic = ic.ic == null ? null : ic.ic.clone(icParent);
        this.icParent = icParent;
        timestamp = System.currentTimeMillis();
        username = IniManager.getUsername();
        // The result matrix is copied, and each description is copied as well and attached to the
        // new matrix, so the clone shares no description nodes with the source.
        if (ic.results != null) {
            results = (MVmatrix) ic.results.clone();
            if (ic.results.getRowDescription() != null) {
                Description desc = (Description) ic.results.getRowDescription().cloneThis(null);
                results.addTreeNode(desc);
                results.setRowDescription(desc);
            }
            if (ic.results.getColumnDescription() != null) {
                Description desc = (Description) ic.results.getColumnDescription().cloneThis(null);
                results.addTreeNode(desc);
                results.setColumnDescription(desc);
            }
            // Results are kept as a hidden child node, as in createResults.
            results.setVisibleInTree(false);
            addTreeNode(results);
        }
    }

    @Override
    public boolean addToPopup(Project_GUI project, DataTreeInterface dataTree, Point point, JPopupMenu mainMenu,
        boolean isAllButtons) {
        // The submenu is built and styled even if no items end up in it; it is only added to the
        // popup when the protected addToPopup reports that it added something.
        CMenu menu = new CMenu(toString(), false);
        if (menuFont == null) {
            menuFont = menu.getFont().deriveFont(Font.ITALIC | menu.getFont().getStyle());
        }
        menu.setFont(menuFont);
        if (addToPopup(dataTree, menu)) {
            menu.setIcon(AbstractPaint.createIcon(2));
            mainMenu.add(menu);
        }
        // Always reports that the popup was handled, even when no submenu was added.
        return true;
    }

    /**
     * If they applies to a y vector.
     * 
     * @return true if they applies to a y vector.
     */
    public boolean appliesToY() {
        return true;
    }

    /**
     * Applies this transformation to the data matrix.
     * 
     * @param data the input matrix and output matrix.
     * @param manager the progress manager.
     * @return the transformed matrix.
     */
    public AbstractDataMatrix applyTransformation(AbstractDataMatrix data, ProgressManager manager) {
        if (manager != null) {
            manager.setInfoText("Applying transformation (" + getTitleName() + ")");
        }
        // The two-argument form is the primary call, so isPrimary is always true here.
        return applyTransformation(data, manager, true);
    }

    /**
     * Applies this transformation to the data matrix.
     * 
     * @param data the input matrix and output matrix.
     * @param manager the progress manager.
     * @param isPrimary true then this is a primary call otherwise a quick
     *        transformation call.
     * @return the transformed matrix.
     */
    public abstract AbstractDataMatrix applyTransformation(AbstractDataMatrix data, ProgressManager manager,
        boolean isPrimary);

    @Override
    public void beginCalculations() {
        super.beginCalculations();
        if (results != null) {
            results.beginCalculations();
        }
    }

    /**
     * Clone this transformation object, using the parent of the inner column
     * if it is a Transformations node, else the stored ic parent.
     * 
     * @return a cloned of this transformation object.
     */
    public AbstractTransform<type> cloneThis() {
        // Prefers the parent the inner column currently has, since getInnerColumn(Transformations)
        // can move the column to another node after construction.
        DataGroupValues dte = ic == null ? null : ic.getParent();
        if (dte instanceof Transformations) {
            return cloneThis((Transformations) dte);
        } else {
            return cloneThis(icParent);
        }
    }

    /**
     * Clone this transformation object.
     * 
     * @param icParent the ic parent. If this is null then the cloned
     *        transformation object will not be initialized.
     * @return a cloned of this transformation object.
     */
    public abstract AbstractTransform<type> cloneThis(Transformations icParent);

    /**
     * Create an inner column if needed.
     * 
     * @param name this inner column display name
     * @param icParent the inner colum parent node.
     * @return a new inner column if needed.
     * @see Transformations
     */
    public abstract AbstractInnerColumn<type> createInnerColumn(String name, Transformations icParent);

    /**
     * Delete this transformation
     */
    public void delete() {
        // The data set is fetched before remove(), because cleanup sets dataInfo to null.
        DataSet dataset = dataInfo.getDataSet();
        remove();
        dataset.setTransformationResults();
    }

    /**
     * Deletes this modification if user is sure.
     */
    public void deleteModification() {
        // remove() as written always returns true, so the "in use" message only appears when a
        // subclass override returns false.
        if (JOptionPane.showConfirmDialog(null, "Are you really sure you want to delete"
            + "\nthis modification (" + this + ")?", "Confirm delete", JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE, null) == JOptionPane.YES_OPTION) {
            if (!remove()) {
                JOptionPane.showMessageDialog(null, "This transformation is currently being used"
                    + " by one or more models", "Delete failed", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    public boolean doInteraction(InteractionInterface interaction) {
        return false;
    }

    public void doQuickInteraction(InteractionInterface interaction, int active, int type, int x, int y) {
    }

    @Override
    public void endCalculations() {
        super.endCalculations();
        if (results != null) {
            results.endCalculations();
        }
    }

    /**
     * Fills the column. Default this function does nothing.
     * 
     * @param lateProject true then finish the transformation directly.
     */
    public void fillColumn(boolean lateProject) {
    }

    public void finishInteraction() {
    }

    /**
     * get a specefic variable.
     * 
     * @param field name of variable
     * @return Object of variable "name"
     */
    public Object get(String field) {
        // Field names are matched ignoring case; any other name gives null.
        if (field.equalsIgnoreCase("column"))
            return getInnerColumn();
        else if (field.equalsIgnoreCase("name"))
            return layerName;
        return null;
    }

    /**
     * Return the column count of the results.
     * 
     * @return the column count of the results.
     */
    public int getColumnCount() {
        if (results == null)
            return 0;
        return results.getK();
    }

    @Override
    public Description getColumnDescription() {
        if (results != null)
            return results.getColumnDescription();
        return null;
    }

    @Override
    public String getColumnDescription(int expID, int row) {
        // Unlike the no-argument overload, this throws when no results have been made yet.
        return results.getColumnDescription(expID, row);
    }

    /**
     * Get the data info object.
     * 
     * @return the data info object.
     */
    public AbstractDataInfo getDataInfo() {
        return dataInfo;
    }

    @Override
    public String getDescription() {
        return "Transformation";
    }

    @Override
    public long getDuration() {
        return duration;
    }

    public List getHistory() {
        return null;
    }

    @Override
    public ImageIcon getIcon(byte iconSize) {
        return transformIcon;
    }

    /**
     * Get the included data, or null if all data is included.
     * 
     * @return the included data or null.
     */
    public byte[] getIncludedData() {
        return null;
    }

    @Override
    public String getInformation() {
        if (ic == null)
            return super.getInformation();
        return super.getInformation() + "<tr><td>Rows:</td><td>" + ic.getSize() + "</td></tr>";
    }

    /**
     * Get the inner column if used.
     * 
     * @return the inner column.
     * @see #createInnerColumn(String, Transformations)
     */
    public AbstractInnerColumn getInnerColumn() {
        return ic;
    }

    /**
     * Sync and get the inner column. Creates it if missing, else adjusts its
     * size and parent to the given parent.
     * 
     * @param icParent the inner column parent node.
     * @return the inner column.
     */
    public AbstractInnerColumn<type> getInnerColumn(Transformations icParent) {
        // The parent row count is read first, so an existing column is resized to match the
        // current parent before it is re-parented.
        int parentSize = icParent.getRows();
        if (ic == null) {
            // A new column is named after toString() and then gets subclass defaults through
            // setIcDefault.
            ic = createInnerColumn(toString(), icParent);
            setIcDefault();
        } else {
            if (ic.getSize() != parentSize) {
                ic.setSize(parentSize);
            }
            if (ic.getParent() != icParent) {
                ic.setParent(icParent);
            }
        }
        return ic;
    }

    /**
     * Get the project interaction array.
     * 
     * @param type the interaction enumaration value.
     * @return the project interaction array .
     */
    public InteractionArray getInteractionArray(int type) {
        // Read as type == 1 equal to isObs: type 1 is served only to observation transforms and
        // any other type only to variable transforms. Both need a project, which setCreated sets.
        if (project != null && type == 1 == isObs) {
            return project.getInteractionArray(type, dataInfo.getGroupID());
        }
        return null;
    }

    /**
     * Maybe be used to get extract values.
     * 
     * @return the intermediate data or null.
     */
    public double[] getIntermediateData() {
        return null;
    }

    @Override
    public int getK() {
        return getColumnCount();
    }

    @Override
    public int getMissingCountForColumn(int expID) {
        if (results == null)
            return 0;
        return results.getMissingCountForColumn(expID);
    }

    @Override
    public int getMissingCountForRow(int row) {
        if (results == null)
            return 0;
        return results.getMissingCountForRow(row);
    }

    @Override
    public int getN() {
        return getRowCount();
    }

    /**
     * Get the name of the transformation with long description.
     * 
     * @return the name with a long description.
     */
    @Override
    public abstract String getName();

    @Override
    public byte getNodeType() {
        // Node type code used to identify transforms in the data tree.
        return 7;
    }

    /**
     * Get ObsValue Description of the results or return null.
     * 
     * @return ObsValue Description or null.
     */
    public String[] getObsDescriptionArray() {
        if (results == null)
            return null;
        Description desc = results.getRowDescription();
        if (desc != null && desc.getPrimaryColumn() != null) {
            return desc.getPrimaryColumn().getArray();
        }
        return null;
    }

    /**
     * Get the originating row that has turn into don't know indexing. Default
     * is 1 to 1, i.e orgRow = doknw
     * 
     * @param doknw the downcounted don't know row.
     * @return the orgin indexing of the don't know row.
     */
    public int getOriginatingRow(int doknw) {
        // Example: with the default mapping, row 5 maps back to row 5.
        return doknw;
    }

    /**
     * Get the priority for this transformation.
     * 
     * @return the priority.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Set the priority for this transformation.
     * 
     * @param priority the priority.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Get the default priority for this transform object.
     * 
     * @return the default priority.
     */
    public int getDefaultPriority() {
        return 100;
    }

    /**
     * Get the result matrix of this transformation.
     * 
     * @return the result matrix.
     */
    public MVmatrix getResults() {
        return results;
    }

    /**
     * Return the row count of the results.
     * 
     * @return the row count of the results.
     */
    public int getRowCount() {
        if (results == null)
            return 0;
        return results.getN();
    }

    @Override
    public Description getRowDescription() {
        if (results != null)
            return results.getRowDescription();
        return null;
    }

    @Override
    public String getRowDescription(int expID, int row) {
        // Throws when results is null, like getColumnDescription(int, int).
        return results.getRowDescription(expID, row);
    }

    @Override
    public String getScript() {
        return null;
    }

    /**
     * Get the short name.
     * 
     * @return the short name.
     */
    public abstract String getShortName();

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Get the title of the transformation without additional information.
     * 
     * @return the title with no extra long descriptions.
     */
    public String getTitleName() {
        return getName();
    }

    /**
     * Get this transformation type.
     * 
     * @return the transformation type.
     */
    public abstract Type getTransformationType();

    @Override
    public String getUsername() {
        return username;
    }

    /**
     * Get the value.
     * 
     * @param data the main input matrix used for this type of transforms.
     * @param expID the row index of value.
     * @param column the column index of value.
     * @return the value.
     */
    public double getValue(AbstractDataMatrix data, int expID, int column) {
        return getValue(expID, column);
    }

    @Override
    public double getValue(int expID, int column) {
        // 0 is returned, not NaN, when there are no results, so callers cannot tell an empty
        // result from a real zero.
        if (results == null)
            return 0;
        return results.getValue(expID, column);
    }

    /**
     * Get VarValue Description of the results or return null.
     * 
     * @return VarValue Description or null.
     */
    public String[] getVarDescriptionArray() {
        if (results == null)
            return null;
        Description desc = results.getColumnDescription();
        if (desc != null && desc.getPrimaryColumn() != null) {
            return desc.getPrimaryColumn().getArray();
        }
        return null;
    }

    public final boolean hasMissing() {
        if (results == null) return false;
        return results.hasMissing();
    }

    public void removeMissing(int expID, int column) {
        if (results != null) {
            results.removeMissing(expID, column);
        }
    }

    @Override
    public void initiateGUI() {
        // Built only once; later calls keep the existing panel and do not run initiateGUILocal
        // again.
        if (mainPanel == null) {
            setLayout(new BorderLayout());
            mainPanel = new JPanel();
            mainPanel.setLayout(new GridBagLayout());
            mainPanel.setBorder(EvinceBorderFactory.createEvinceBorder(getTitleName()));
            add(mainPanel, BorderLayout.CENTER);
            initiateGUILocal();
        }
    }

    public boolean isLayerReady() {
        return isCreated;
    }

    public boolean isMissing(int expID, int column) {
        if (results == null)
            return false;
        return results.isMissing(expID, column);
    }

    public boolean isObservation() {
        return isObs;
    }

    /**
     * True if this transformation is scale dependence.
     */
    public boolean isScale() {
        return false;
    }

    /**
     * True if this transforms is transformed into the data matrix.
     * 
     * @return true if this transform is enabled.
     */
    public boolean isTransformationEnabled() {
        return true;
    }

    public boolean isVisibleInTree() {
        return true;
    }

    public void LoadData(RandomInputStream ris) throws IOException {
        ris.beginDataBlock("Loading transformations into memory", false);
        // The count written by SaveData: 0 means there is no inner column, so none is created.
        if (ris.ReadBlockInt() > 0) {
            // The parent may come from the tree, because the stored "icp" node can be null.
            icParent = getIcParent();
            if (icParent != null) {
                ic = createInnerColumn(null, icParent);
                // The parent's save version is used, the same value getSaveVersion uses when
                // saving, so the layout matches.
                ic.Load(ris, icParent.getSaveVersion());
                setIcDefault();
            }
        }
        // Subclass data always follows the inner column block, both when loading and when saving.
        loadDataLocal(ris);
        ris.endDataBlock();
    }

    public void prepareInteraction() {
    }

    /**
     * Remove the transformation from the transformation tree.
     * 
     * @return true if this transformation is removed.
     */
    public boolean remove() {
        // A local copy is kept because cleanUp() sets the field to null, and the removal event
        // still has to be sent for this data info.
        AbstractDataInfo dataInfo = this.dataInfo;
        cleanUp();
        DataInfoEvent dataEvent = new DataInfoEvent(dataInfo, (byte) 1, this);
        if (dataInfo != null) {
            // Global-add transforms announce changes to every data info; the other types only
            // notify their own.
            if (getTransformationType() == AbstractTransform.Type.globalAdd) {
                dataInfo.triggerGlobalEvent(dataEvent);
            } else {
                dataInfo.triggerEvent(dataEvent);
            }
        }
        return true;
    }

    /**
     * Renames this modification.
     */
    public void renameModification() {
        String newName = JOptionPane.showInputDialog(IniManager.getMainFrame(),
            "Enter the new name for the modification", toString());
        // Null means the dialog was cancelled, so the name is left as it was. An empty string is
        // still applied.
        if (newName != null) {
            setName(newName);
        }
    }

    /**
     * Reverse the transformation from the data matrix.
     * 
     * @param data the input matrix and output matrix.
     */
    public abstract void reverseTransformation(AbstractDataMatrix data, boolean isPrimary);

    public void SaveData(RandomOutputStream ros) throws IOException {
        ros.beginDataBlock();
        if (ic == null) {
            // Writes 0 so LoadData skips creating an inner column.
            ros.WriteBlockInt(0);
        } else {
            ros.WriteBlockInt(ic.getSize());
            // The size is written before the column data; LoadData only checks that it is positive
            // and leaves the real size to ic.Load.
            ic.Save(ros, getSaveVersion());
        }
        saveDataLocal(ros);
        ros.endDataBlock();
    }

    @Override
    public void SaveProperty(RandomOutputStream ros) throws IOException {
        // Each key here is read back by the load constructor; adding or renaming one means
        // changing both places.
        ros.writePropertyBoolean("col", isObs);
        ros.writePropertyNode("dInfo", dataInfo);
        ros.writePropertyNode("icp", icParent);
        ros.writePropertyLong("ts", timestamp);
        ros.writePropertyStringUTF("un", username);
        ros.writePropertyLong("dur", duration);
        ros.writePropertyNode("res", results);
        ros.writePropertyInt("prio", priority);
    }

    /**
     * Get the value as if this transform did not exist.
     * 
     * @param data the main input matrix used for this type of transforms.
     * @param expID the row index of value.
     * @param column the column index of value.
     * @param value the orginal value.
     * @return the scale value as if this transform did not exist.
     */
    public double scaleValue(AbstractDataMatrix data, int expID, int column, double value) {
        return value;
    }

    /**
     * Set the modified new values to the inner column. Default this function
     * does nothing.
     * 
     * @param value the value have to contain one modfied value.
     */
    public void set(Object value[]) {
    }

    public boolean setCreated(Project_GUI project, AbstractDataInfo dataInfo) {
        // A cleaned transform cannot be activated again. cleanUpChild also sets isCreated, so such
        // a transform never runs the setup below.
        if (isCleaned())
            return false;
        if (!isCreated) {
            isCreated = true;
            this.project = project;
            if (dataInfo != null) {
                this.dataInfo = dataInfo;
            }
            // Makes sure an inner column exists and is sized and parented to the data info's
            // transformation node.
            getInnerColumn(this.dataInfo.getTransformationNode());
        }
        return true;
    }

    /**
     * Set the duration in ms.
     * 
     * @param duration the duration in ms.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Spreads the enabled state to every child component, recursing through nested containers.
        for (int i = 0; i < getComponentCount(); i++) {
            setEnabled(getComponent(i), enabled);
        }
    }

    /**
     * Set extra arguments for this transformation object. No properties are
     * supported, so a non-empty argument throws an exception.
     * 
     * @param prop the properties arguments
     */
    public void setExtraArgument(Properties prop) {
        if (prop != null && prop.size() > 0) {
            // Any non-empty set of properties is rejected; null or empty is accepted and ignored.
            throw new RuntimeException("Properties is not supported");
        }
    }

    /**
     * Set the inner column. Does not need to be used.
     * 
     * @param ic the inner column.
     */
    public void setInnerColumn(AbstractInnerColumn ic) {
        this.ic = ic;
    }

    /**
     * Sets the interaction flag for this layer.
     * 
     * @param flag the diffrent paint flags.
     */
    public void setInteractionFlag(byte flag) {
    }

    @Override
    public void setLayerName(String name) {
        super.setLayerName(name);
        // Before the inner column exists, only the layer name changes and no rename event is sent.
        if (ic != null) {
            ic.setName(name);
            if (isCreated) {
                // Event code 3 is sent only once the transform has been created, so renames made
                // during construction do not fire events.
                DataInfoEvent dataEvent = new DataInfoEvent(dataInfo, (byte) 3, this);
                if (getTransformationType() == AbstractTransform.Type.globalAdd) {
                    dataInfo.triggerGlobalEvent(dataEvent);
                } else {
                    dataInfo.triggerEvent(dataEvent);
                }
            }
        }
    }

    /**
     * Set the name for display.
     * 
     * @param name the display name.
     */
    public void setName(String name) {
        setLayerName(name);
        if (mainPanel != null) {
            // The border is rebuilt because it holds the title text set in initiateGUI.
            mainPanel.setBorder(EvinceBorderFactory.createEvinceBorder(getTitleName()));
        }
        if (project != null) {
            project.renameSignal();
        }
    }

    /**
     * Set value. Default this function does nothing.
     * 
     * @param expID the row index of value.
     * @param column the column index of value.
     * @param value the orginal value.
     */
    public void setValue(int expID, int column, double value) {
    }

    /**
     * Set value. Default this function does nothing.
     * 
     * @param expID the row index of value.
     * @param column the column index of value.
     * @param value the orginal value.
     * @param add true if this is an add value.
     */
    public void setValue(int expID, int column, double value, boolean add) {
    }

    /**
     * Maybe used to create a workflow from this transform object.
     * 
     * @param script the script buffer.
     * @param args the argument string.
     * @param applyTransform true and create apply command else do nothing.
     * @return the transform variable.
     */
    public String setWorkflow(StringBuffer script, String args, boolean applyTransform) {
        return null;
    }

    /**
     * The work done after project has been transformed.
     * 
     * @param manager the progress manager.
     */
    public void workDone(ProgressManager manager) {
    }

    /**
     * Adds transformation specific menu items.
     * 
     * @param dataTree the data tree.
     * @param menu the current menu.
     * @return true if any menu item was added.
     */
    protected boolean addToPopup(DataTreeInterface dataTree, CMenu menu) {
        menu.addSeparator();

        menu.add(new CMenuItem("Delete modification", new ImageIcon(Main_GUI.class.getResource("gif/"
            + "delete.png"))) {
            public void actionPerformed(ActionEvent ae) {
                deleteModification();
            }
        });
        // Data transforms can be deleted but are never offered a rename item.
        if (!(this instanceof AbstractDataTransform)) {
            menu.add(new CMenuItem("Rename modification", new ImageIcon(Main_GUI.class.getResource("gif/"
                + "rename.png"))) {
                public void actionPerformed(ActionEvent ae) {
                    renameModification();
                }
            });
        }
        return true;
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        if (ic != null) {
            ic.cleanUp();
            ic = null;
        }
        if (results != null) {
            results.cleanUp();
            results = null;
        }
        dataInfo = null;
        project = null;
        results = null;
        icParent = null;
        // Marks the transform as created so setCreated will not set it up again after cleanup.
        isCreated = true;
    }

    /**
     * Create results
     * 
     * @param n The number of rows.
     * @param k The number of colums.
     */
    protected void createResults(int n, int k) {
        if (results == null) {
            // Results are named after toString() and kept hidden in the tree. If they already
            // exist they are resized, not replaced.
            results = new MVmatrix(n, k, toString());
            results.setVisibleInTree(false);
            addTreeNode(results);
        } else {
            results.resize(n, k);
        }
    }

    protected int getColumnSize() {
        if (ic == null)
            return 0;
        return ic.getSize();
    }

    protected Transformations getIcParent() {
        if (icParent != null) {
            return icParent;
        }
        // Falls back to the grandparent tree node when no parent was stored. Any DataGroupValues
        // found there is cast to Transformations.
        if (getTreeParent().getTreeParent() instanceof DataGroupValues) {
            return (Transformations) getTreeParent().getTreeParent();
        }
        return icParent;
    }

    protected Project_GUI getProject() {
        return project;
    }

    /**
     * Get the save version.
     * 
     * @return the save version
     */
    protected int getSaveVersion() {
        Transformations parent = getIcParent();
        if (parent != null)
            return parent.getSaveVersion();
        // Version used when no inner column parent can be found.
        return 3;
    }

    /**
     * Must return the workflow name.
     */
    protected String getWorkflowName() {
        return "N/A";
    }

    /**
     * Must return the workflow transform name.
     */
    protected String getWorkflowTransformName() {
        return "N/A";
    }

    /**
     * Adds the GUI.
     */
    protected void initiateGUILocal() {
    }

    /**
     * Loads transformation specific data.
     * 
     * @throws IOException
     */
    protected void loadDataLocal(RandomInputStream ris) throws IOException {
    }

    /**
     * Saves transformation specific data.
     * 
     * @throws IOException
     */
    protected void saveDataLocal(RandomOutputStream ros) throws IOException {
    }

    protected void setIcDefault() {
    }

    /**
     * Set the Description
     * 
     * @param data the input data matrix
     * @param array the description array
     */
    protected void setObsDescription(AbstractDataMatrix data, String array[]) {
        data.setRowDescription(createDescription(data, array));
    }

    /**
     * Set the Description
     * 
     * @param data the input data matrix
     * @param array the description array
     */
    protected void setVarDescription(AbstractDataMatrix data, String array[]) {
        data.setColumnDescription(createDescription(data, array));
    }

    /**
     * The description has one string column named after this transform, holding one entry per
     * array element in order, and it is attached to the data matrix's tree.
     */
    private Description createDescription(AbstractDataMatrix data, String array[]) {
        int len = array.length;
        Description desc = new Description(len);
        InnerColumnString ic = desc.addStringColumn(toString());
        desc.addColumn(ic);
        for (int i = 0; i < len; i++) {
            desc.addValue(ic, i, array[i], false);
        }
        data.addTreeNode(desc);
        return desc;
    }

    private void setEnabled(Component comp, boolean enabled) {
        // Stops at a component that already has the wanted state, so its children are not visited.
        if (comp.isEnabled() == enabled)
            return;
        comp.setEnabled(enabled);
        if (comp instanceof Container) {
            Container container = (Container) comp;
            for (int i = 0; i < container.getComponentCount(); i++) {
                setEnabled(container.getComponent(i), enabled);
            }
        }
    }

    /**
     * Get the properties of the transform.
     * 
     * @return the properties of the transform.
     */
    public Properties getProperties() {
        return null;
    }
}
