/*
 * A tree layer bound to one data object. That object is either a data tree node itself or, when a
 * column index is given for a DataGroupValues node, one inner column of it. Only a layer bound to
 * an inner column is enabled, and only then do renaming and removal reach the data: setLayerName
 * renames the column and remove deletes it from its parent. Persistence goes through properties:
 * SaveProperty writes the bound node, the column's parent and index, and the axis flag, and the
 * loading constructor reads them back in that order of preference. Cell backgrounds are delegated
 * by row to DescriptionLayer children.
 */
package se.telsatia.map.data;

import java.awt.Component;
import java.io.IOException;

import javax.swing.tree.DefaultMutableTreeNode;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.DataGroupValues;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * this is a class for a tree layer showing a set of data
 */

public class DataGroupLayer
        extends TableLayer {
    /**
     * the links to the data object
     */

    private Object userObject = null;

    /**
     * Compared with isObs() in setCellBackground to choose between the observation and the
     * variable row index. It defaults to true when a loaded file has no obsc entry.
     */
    private boolean isObsColumn = true;

    public DataGroupLayer(DataTreeInterface uobj, boolean obsc) {
        // An index of -1 means no inner column, so the node itself is bound.
        this(uobj, -1, obsc);
    }

    /**
     * create a new header layer for a data object
     * @param uobj
     */

    public DataGroupLayer(DataTreeInterface uobj, int indx, boolean obsc) {
        super(0);

        isObsColumn = obsc;
        // The index is only honoured for DataGroupValues nodes; for any other node it is ignored.
        if ((indx >= 0) && (uobj instanceof DataGroupValues)) {
            userObject = ((DataGroupValues) uobj).getInnerColumn(indx);
        } else {
            userObject = uobj;
        }

        setLayerVisible(true);
        // Enabled only when bound to a single inner column.
        setEnabled(userObject instanceof AbstractInnerColumn);

        DefaultMutableTreeNode dmt = new DefaultMutableTreeNode(this);
        setLayerNode(dmt);
    }

    public DataGroupLayer(RandomInputStream rmi, MapProperty mpi)
            throws IOException {
        super(rmi, mpi);

        // The node is looked up under "uo" first and under "cparent" second.
        userObject = mpi.resolveNodeFromName(rmi, "uo");
        /*
         * failed? use the old name
         */

        if (userObject == null) {
            userObject = mpi.resolveNodeFromName(rmi, "cparent");
        }

        if ((userObject instanceof DataGroupValues) &&
                mpi.hasProperty("cindx")) {
            // The column index is read with getLVInt directly after the hasProperty check for
            // cindx; the obsc flag below uses the same pairing.
            int cindx = mpi.getLVInt();

            userObject = ((DataGroupValues) userObject).getInnerColumn(cindx);
        }

        if (mpi.hasProperty("obsc")) {
            isObsColumn = mpi.getLVBoolean();
        }
    }

    /**
     * find the tree type.
     */

    public byte getTreeType() {
        // header tree type
        return 0;
    }

    /**
     * get the object that this layer represents.
     */

    public Object getUserObject() {
        return userObject;
    }

    public void LoadData(RandomInputStream dis) throws IOException {
    }

    /**
     * remove the column from its parent and clean up this layer
     */

    public void remove() {
        // Only an inner column is deleted from its parent data; any other bound object is left
        // alone, and the layer is cleaned up in every case.
        if (userObject instanceof AbstractInnerColumn) {
            AbstractInnerColumn obiter = (AbstractInnerColumn) userObject;

            obiter.getParent().removeColumn(obiter);
        }

        cleanUp();
    }

    /**
     * Layers are not saved as data; MapProperty is used instead.
     */

    public void SaveData(RandomOutputStream osi) throws IOException {
    }

    /**
     * save property
     * @param osi main output stream
     */

    public void SaveProperty(RandomOutputStream osi) throws IOException {

        if (userObject instanceof DataTreeInterface) {
            osi.writePropertyNode("uo", (DataTreeInterface) userObject);
        }
        // This may run together with the branch above. The parent and the index written here are
        // what the loading constructor uses to find the same column again through getInnerColumn.
        if (userObject instanceof AbstractInnerColumn) {
            AbstractInnerColumn aoi = (AbstractInnerColumn) userObject;

            osi.writePropertyNode("cparent", aoi.getParent());
            osi.writePropertyInt("cindx", aoi.getParentIndexOf());
        }

        osi.writePropertyBoolean("obsc", isObsColumn);
    }

    public void setCellBackground(Component comp, Object value,
                                  int col, int rowObs, int rowVar, boolean selected) {
        // When the flag matches the data's axis, the variable row index replaces the observation
        // index. For example, with isObsColumn true, isObs() true, rowObs 3 and rowVar 7, child 7
        // is used.
        if (isObsColumn && isObs() || !isObsColumn && !isObs()) {
            rowObs = rowVar;
        }

        // -2 is the colour type of a cell that is not valid
        if ((rowObs < 0) || (rowObs >= getTreeNodeCount())) {
            // Rows outside the child range, including negative ones, get the invalid-cell colour.
            comp.setBackground(CellIdentifierModel.getColorByType(-2));
            return;
        }

        DataTreeInterface dti = getTreeNodeAt(rowObs);
        // Only DescriptionLayer children colour their own cells; any other child gets the
        // invalid-cell colour.
        if (dti instanceof DescriptionLayer) {
            DescriptionLayer dl = (DescriptionLayer) dti;

            dl.setCellBackground(comp, value, selected);
            return;
        }

        comp.setBackground(CellIdentifierModel.getColorByType(-2));
    }

    public void setLayerName(String title) {
        super.setLayerName(title);

        if ((userObject != null) &&
                (userObject instanceof AbstractInnerColumn)) {
            AbstractInnerColumn aoi = (AbstractInnerColumn) userObject;

            // Renaming the layer also renames the bound column, so the tree label and the data
            // stay in step.
            aoi.setName(title);
        }
    }

    public String toString() {
        if (userObject != null) {
            if (userObject instanceof AbstractInnerColumn) {
                return ((AbstractInnerColumn) userObject).toString();
            }

            return userObject.toString();
        }

        // Used once userObject is null, for example after clean-up.
        return super.toString();
    }

    /**
     * clean up all references.
     */

    protected void cleanUpChild() {
        super.cleanUpChild();

        userObject = null;
    }

    protected boolean isObs() {
        // A DataGroupValues node answers for itself. Otherwise the result is true only for an
        // ObservationInfo, and false when nothing is bound.
        if (userObject instanceof DataGroupValues) {
            return ((DataGroupValues) userObject).isObs();
        }

        return userObject instanceof ObservationInfo;
    }

}
