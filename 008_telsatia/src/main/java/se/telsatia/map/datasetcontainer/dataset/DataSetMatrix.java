/*
 * Presents a data set's view of an underlying matrix, with row and column references taken from
 * the data set's data info. updateReferences reads the data info and picks, by the data set type
 * byte, which reference flag to use for rows and for columns. It then sets N and K from the
 * lengths of the chosen arrays and hands the old sizes to the base class. Values read through
 * getScaledValue pass through every scaling transform attached to the reference matrix. The data
 * set, type byte and fitted flag are written as named properties and read back by name in the
 * stream constructor.
 */
package se.telsatia.map.datasetcontainer.dataset;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.ReferenceMatrix;
import se.telsatia.map.datasetcontainer.transform.AbstractTransform;

public class DataSetMatrix extends ReferenceMatrix
{

    //<editor-fold defaultstate="collapsed" desc="Private variables">
    private final DataSet dataSet;
    
    /**
     * Chooses the getRef flags in updateReferences: 0 uses true for rows and columns, 1 uses false
     * for rows, 2 uses false for columns, 3 uses false for both; any other value keeps the current
     * reference arrays.
     */
    private final byte datasettype;
    
    /**
     * Only stored, saved and loaded here.
     */
    private final boolean fitted;
    
    //</editor-fold>

    public DataSetMatrix(DataSet dataSet, byte datasettype, boolean fitted)
    {
        // The data set's parent matrix becomes the starting reference matrix.
        super(dataSet.getParentMatrix());
        this.dataSet = dataSet;
        this.datasettype = datasettype;
        this.fitted = fitted;
    }

    public DataSetMatrix(RandomInputStream io, MapProperty property) throws IOException
    {
        super(io, property);

        // The property names must match those in SavePropertyLocal; a missing type reads as 0 and
        // a missing fitted flag as false.
        dataSet = (DataSet) property.resolveNodeFromName(io, "dataset");
        datasettype = property.getPropertyByte("dstype", (byte) 0);
        fitted = property.getPropertyBoolean("fitted", false);
    }

    @Override
    public AbstractDataInfo getDataInfo(int dim)
    {
        // Returns null when there is no data set or no data info, otherwise the entry for dim,
        // where index 0 gives row references and 1 gives column references in updateReferences.
        if (dataSet == null) {
            return null;
        }
        if (dataSet.getDataInfo() == null) {
            return null;
        }
        return dataSet.getDataInfo()[dim];
    }

    @Override
    public String getFoldName(int k)
    {
        // Inside the column reference array the name comes from the result matrix column at the
        // mapped index; past its end, or with no array, the reference matrix is asked, and "N/A"
        // is returned when there is none.
        int[] kref = getKref();
        if (kref != null && k < kref.length) {
            return dataSet.getResultMatrix().getColumnDescription(kref[k], 0);
        } else {
            if (referenceMatrix != null) {
                return referenceMatrix.getFoldName(k);
            } else {
                return "N/A";
            }
        }
    }

    @Override
    public int getFoldsize()
    {
        // The fold size is the current column count set by updateReferences.
        return K;
    }

    @Override
    public double getScaledValue(int nref, int kref)
    {
        // View indices are mapped back to the original matrix before reading; each scaling
        // transform then receives the previous result, so with two scaling transforms the second
        // scales the output of the first.
        int orignref = getNrefOrig(nref);
        int origkref = getKrefOrig(kref);
        double value = getValue(orignref, origkref);
        int treeNodeCount = referenceMatrix.getTreeNodeCount();
        //This is only performed on first level
        for (int i = 0; i < treeNodeCount; i++) {
            Object treeNodeAt = referenceMatrix.getTreeNodeAt(i);
            if (treeNodeAt instanceof AbstractTransform
                    && ((AbstractTransform) treeNodeAt).isScale()) {
                value = ((AbstractTransform) treeNodeAt).scaleValue(this, orignref, origkref, value);
            }
        }
        return value;
    }

    @Override
    public byte getTreeType()
    {
        return 5;
    }

    @Override
    public void SavePropertyLocal(RandomOutputStream io) throws IOException
    {
        // Base properties are written first, then the three names the stream constructor looks up.
        super.SavePropertyLocal(io);

        io.writePropertyNode("dataset", dataSet);
        io.writePropertyByte("dstype", datasettype);
        io.writePropertyBoolean("fitted", fitted);
    }

    /**
     * Recomputes the row and column references from the data info of the data set.
     * @param pmanager - progressmanager used to monitor progress
     * @param dataset_recommended - if true, the data set is marked as changed afterwards
     */
    @Override
    public void updateReferences(ProgressManager pmanager, boolean dataset_recommended)
    {
        // The matrix is loaded into memory before N and K are read, and the old sizes are kept so
        // the base update can compare them.
        checkAndLoadIntoMemory();
        int orign = N;
        int origk = K;
        // Without this fallback the base update would have no matrix to map references into.
        if (referenceMatrix == null) {
            referenceMatrix = dataSet.getOriginalMatrix();
        }
        AbstractDataInfo[] datainfo = dataSet.getDataInfo();
        if (datainfo != null) {
            switch (datasettype) {
                case 0: {
                    Nref_cs = datainfo[0].getRef(true);
                    Kref_cs = datainfo[1].getRef(true);
                    break;
                }
                case 1: {
                    Nref_cs = datainfo[0].getRef(false);
                    Kref_cs = datainfo[1].getRef(true);
                    break;
                }
                case 2: {
                    Nref_cs = datainfo[0].getRef(true);
                    Kref_cs = datainfo[1].getRef(false);
                    break;
                }
                case 3: {
                    Nref_cs = datainfo[0].getRef(false);
                    Kref_cs = datainfo[1].getRef(false);
                    break;
                }
                // An unknown type leaves the arrays as they were, but N and K are still recomputed
                // from them below.
                default: {
                    break;
                }
            }

            // If either array is missing both sizes become zero; otherwise, for example, 5 row
            // references and 3 column references give N = 5 and K = 3.
            if (Nref_cs == null || Kref_cs == null) {
                N = 0;
                K = 0;
            } else {
                N = Nref_cs.length;
                K = Kref_cs.length;
            }
        }
        
        // The base update receives the sizes from before this call.
        updateReferences(orign, origk);

        // The data set is marked as changed only when the caller asks for it.
        if (dataset_recommended) {
            dataSet.setChanged(pmanager);
        }
    }

    @Override
    protected void updateReferenceCoord(int nref, int kref)
    {
        //For loaded projects, the referenceMatrix equals null.
        if (referenceMatrix == null) {
            referenceMatrix = dataSet.getOriginalMatrix();
        }
        // The fallback above has to be in place before the base class uses the reference matrix.
        super.updateReferenceCoord(nref, kref);
    }
}
