/*
 * Presents a view of a data set matrix's underlying values, with each cell passed in order through
 * the transform nodes of a transformation matrix. Row and column indexes are mapped through the
 * reference matrix's nref and kref arrays before the raw value is read. Sizes, missing counts and
 * descriptions come from the reference matrix. The data set and transformation matrices are saved
 * as the property nodes "trfPar" and "tfm" and resolved again by the stream constructor.
 */
package se.telsatia.map.datasetcontainer.matrix;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.dataset.DataSetMatrix;
import se.telsatia.map.datasetcontainer.event.DataTreeListener;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;
import se.telsatia.map.datasetcontainer.transform.AbstractDataTransform;

/**
 * Reference matrix whose values are read from a data set matrix and passed
 * through the transforms of a transformation matrix.
 */
public class TransformedReferenceMatrix extends ReferenceMatrix {

    private AbstractDataMatrix dataSetMatrix;

    private AbstractDataMatrix transformationMatrix;

    public TransformedReferenceMatrix(AbstractDataMatrix deepdata, AbstractDataMatrix dataSetMatrix, AbstractDataMatrix transformationMatrix) {
	// The second argument becomes the reference matrix, while the first is kept as dataSetMatrix.
	// That first argument must be a DataSetMatrix, because value reads cast it.
	super(dataSetMatrix);
	this.dataSetMatrix = deepdata;
	this.transformationMatrix = transformationMatrix;
    }

  
    public TransformedReferenceMatrix(RandomInputStream in, MapProperty reader) throws IOException {
	super(in, reader);
	this.dataSetMatrix = (AbstractDataMatrix) reader.resolveNodeFromName(in, "trfPar");
	// When the loaded reference is itself a DataSetMatrix, it is treated as the data set, and the
	// reference is reset through setReferenceMatrix.
	if(this.referenceMatrix instanceof DataSetMatrix){
		this.dataSetMatrix =  this.referenceMatrix;
		this.setReferenceMatrix(null, this.dataSetMatrix);
     }

	this.transformationMatrix = (AbstractDataMatrix) reader.resolveNodeFromName(in, "tfm");
	// If no transformation node was saved, the reference matrix supplies the transforms.
	if(this.transformationMatrix == null)
       this.transformationMatrix = this.referenceMatrix;
    }

    public void addDataTreeChangeListener(DataTreeListener l) {
	// Listeners are registered on the reference as well, so they also hear about changes made
	// there.
	if (referenceMatrix != null)
	    referenceMatrix.addDataTreeChangeListener(l);
	super.addDataTreeChangeListener(l);
    }

 
    public SimpleTableModel createTableModel(boolean expertMode) {
	
	return new SimpleTableModel(this, getN(), getK(), false) {
	    public void setValueAt_Sort(Object aValue, int row, int col) {
		super.setValueAt_Sort(aValue, row, col);
		// An edit made through the table fires a change on this matrix only when the reference is
		// not protected.
		if (referenceMatrix.isProtected())
		   return;

		DataMatrixEvent e = new DataMatrixEvent(this, TransformedReferenceMatrix.this, row, col);
		TransformedReferenceMatrix.this.triggerEvent(e);
		e.cleanUp();
	    }

	  
	    protected int getColumnDescriptionCountInternal() {
	   	if (referenceMatrix != null)
		    return referenceMatrix.getColumnDescription().getColumnCount();
		return 0;
	     }

	   
	    protected int getRowDescriptionCountInternal() {
	    	if (referenceMatrix != null)
	    	    return referenceMatrix.getRowDescription().getColumnCount();
	    	return 0;
	    }

	};
    }

    public void endUpdate() {
	// Clears the update flag directly and fires a single whole-matrix event rather than going
	// through the superclass.
	doupdate = false;
	if (!isCleaned()) {
	    DataMatrixEvent e = new DataMatrixEvent(TransformedReferenceMatrix.this, TransformedReferenceMatrix.this, 0, 0);
	    TransformedReferenceMatrix.this.triggerEvent(e);
	    e.cleanUp();
	}

    }

    public int getK() {
	if (referenceMatrix == null)
	    return 0;
	return referenceMatrix.getK();
    }

    public int[] getKref() {
	if (referenceMatrix == null)
	    return null;
	return referenceMatrix.getKref();
    }

    public int[] getMissingCountForColumns(boolean excludeExcluded) {
    	if (referenceMatrix == null)
    		   return null;
    	return referenceMatrix.getMissingCountForColumns(excludeExcluded);
    }

    public int getN() {
	if (referenceMatrix == null)
	    return 0;
	return referenceMatrix.getN();
    }

    public int[] getNref() {
	if (referenceMatrix == null)
	    return null;
	return referenceMatrix.getNref();
    }

    public int getNrMV() {
	if (referenceMatrix == null)
	    return 0;
	return referenceMatrix.getNrMV();
    }

   
    public double getOrigValue(int row, int col) {
	// Reads the raw value at the given indexes, with no nref or kref mapping and no transforms.
	return ((DataSetMatrix)dataSetMatrix).getReferencedMatrix().getValue(row, col);
    }

    public String getTransformationInfo() {
	if (referenceMatrix != null)
	    return referenceMatrix.getTransformationInfo();
	return "";
    }

    public byte getTreeType() {
	return 10;
    }

    public double getValue(int row, int col) {
   	return getValueBefore(null, row, col);
    }

  
    public double getValueBefore(AbstractDataTransform dataTransform, int row, int col) {
	// Negative indexes read as 0 without touching the data.
	if(row < 0 || col < 0) 
	  return 0.;
    	AbstractDataMatrix orig = ((DataSetMatrix)dataSetMatrix).getReferencedMatrix();
	int[] nref = getNref();
	int[] kref = getKref();

	// An index is mapped only when it falls inside the map array. For example, with nref =
	// {4,7,9}, row 1 reads source row 7 and row 5 reads row 5.
	int rowRef = (nref != null && row < nref.length) ? nref[row] : row;
	int colRef = (kref != null && col < kref.length) ? kref[col] : col;
	double dvalue = orig.getValue(rowRef, colRef);
	if (row < 0 || col < 0)
	    return dvalue;
	AbstractDataTransform dtf;
	DataTreeInterface data;
	int size = transformationMatrix.getTreeNodeCount();
	// Transforms are applied in tree-node order, and nodes that are not transforms are skipped.
	// When dataTransform is given, the loop stops before it, so the result is the input that
	// transform would receive. When it is null, every transform is applied.
	for (int index = 0; index < size; index++) {
	    data = transformationMatrix.getTreeNodeAt(index);
	    if (dataTransform != null && data == dataTransform)
		break;
	    if (data instanceof AbstractDataTransform) {
		dtf = (AbstractDataTransform) data;
		dvalue = dtf.transformValue(this, row, col, rowRef, colRef, dvalue);

	    }
	}
	return dvalue;
    }

    public void removeDataTreeChangeListener(DataTreeListener l) {
	if (referenceMatrix != null)
	    referenceMatrix.removeDataTreeChangeListener(l);
	super.removeDataTreeChangeListener(l);
    }

  
    public void SavePropertyLocal(RandomOutputStream out) throws IOException {
	super.SavePropertyLocal(out);
	out.writePropertyNode("trfPar", dataSetMatrix);
	out.writePropertyNode("tfm", transformationMatrix);

    }

   
    public String toHtmlString() {
	return toString();
    }

    public String toString() {
    	if (dataSetMatrix != null) {
		String name = dataSetMatrix.toString();
		if (referenceMatrix == null)
			return name;
		// Marked as transformed only while a reference matrix is set.
		return name + "  (transformed)";
    	}
	return "N/A";
    }

    protected void cleanUpChild() {
	super.cleanUpChild();
	dataSetMatrix = null;
	transformationMatrix = null;

    }

    protected int getReferenceK(int k) {
	// Indexes pass through unchanged. The mapping is done with nref and kref in getValueBefore.
	return k;
    }

    protected int getReferenceN(int n) {
	return n;
    }

}
