/*
 * Presents an in-memory matrix as a data source, copying its row count, column count and name from
 * the matrix and reading cell values straight from it. It can be saved to a property stream and
 * rebuilt from one, with the matrix stored under a property node.
 */
package se.telsatia.map.dataimport.merge;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.AbstractDataSource;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

public class OriginalDataSource extends AbstractDataSource{

	private AbstractDataMatrix originalMatrix;

	public OriginalDataSource(AbstractDataMatrix source){
		// Rows, columns and name are set from the matrix here, because this constructor has no
		// stream to read them from.
		super((byte) 0);
		this.originalMatrix = source;
		rows = source.getN();
		columns = source.getK();
		dataSetName = source.toString();
	}
	
	public OriginalDataSource(RandomInputStream randomInputStream,
			MapProperty mainProp) throws IOException {
		super(randomInputStream, mainProp);
		// The node name must match the one written in SavePropertyLocal for the matrix to be
		// restored.
		Object origMatrix = mainProp.resolveNodeFromName(randomInputStream,
				"origmatrix");
		originalMatrix = (AbstractDataMatrix) origMatrix;

	}
	
	@Override
	public void closeConnections() {
		
	}

	@Override
	public FastDecimal getDoubleAt_Transpose(int row, int col, FastDecimal fd) {
		// Missing cells come back as an error value instead of a number.
		if (originalMatrix.isMissing(row, col))
			return fd.error();
		else
			return fd.setValue(originalMatrix.getValue(row, col));
	}

	@Override
	public String getInformation() {
		return "Original Matrix";
	}

	@Override
	public String getName() {
		return "Original Matrix";
	}

	@Override
	public byte getTreeType() {
		return 4;
	}

	@Override
	public Object getValueAt_Transpose(int row, int col) {
		// Reads the value without checking whether the cell is missing.
		return String.valueOf(originalMatrix.getValue(row, col));
	}

	@Override
	public void refreshDataSourceLocal(ProgressManager pwin) throws IOException {
		
	}
	
	@Override
	public void SavePropertyLocal(RandomOutputStream randomOutputStream)
			throws IOException {
		super.SavePropertyLocal(randomOutputStream);
		randomOutputStream.writePropertyNode("origmatrix", originalMatrix);
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		originalMatrix=null;
	}

}
