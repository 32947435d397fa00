/*
 * Holds a matrix of short cells in a DenseMatrixShort and reads or writes those cells on
 * random-access streams as shorts. The base class builds the storage through createInternalMatrix.
 * Loading and saving both walk rows in the outer loop and columns in the inner loop, so cells come
 * back in the order they were written.
 */
package se.telsatia.map.datasetcontainer.matrix;

import java.io.IOException;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.mtj.DenseMatrixShort;

public class MVmatrixShort extends AbstractMVmatrix
{

	public MVmatrixShort(int n, int k, boolean unsigned)
	{
		super(n, k, unsigned);
	}

	public MVmatrixShort(int n, int k, boolean unsigned, String name)
	{
		super(n, k, unsigned, name);
	}

	public MVmatrixShort(RandomInputStream rb, MapProperty property)
			throws IOException
	{
		super(rb, property);
	}
	
	public MVmatrixShort(Matrix matrix, boolean isTransposed)
	{
		super(matrix, isTransposed);
	}

	public MVmatrixShort(Matrix matrix, boolean isTransposed, String name) 
	{
		super(matrix, isTransposed, name);
	}
	
	public MVmatrixShort(String identifier)
	{
		super(identifier);
	}
	
	public Object clone()
	{
		// The copy wraps the matrix this object returns, not transposed, and gets this object's
		// container before set(this) is applied.
		MVmatrixShort mc = new MVmatrixShort(getInternalMatrix(), false);
		mc.setMatrixDataSetContainer(getCase());
		mc.set(this);
		return mc;
	}

	public void LoadDataMatrixLocal(RandomInputStream rb) throws IOException
	{
		// The cast needs the internal matrix to be a DenseMatrixShort, or ClassCastException is
		// thrown.
		DenseMatrixShort md = (DenseMatrixShort) getInternalMatrix();
		for(int i = 0; i < N; i++)
		{
			for(int j = 0; j < K; j++)
			{
				md.set(i, j, rb.ReadBlockShort());
			}
		}
	}

	protected Matrix createInternalMatrix(int n, int k)
	{
		// The unsigned flag from construction is handed to the storage.
		return new DenseMatrixShort(n, k, unsigned);
	}

	public int getDataByteSize()
	{
		// Two bytes per cell, so a matrix size of 6 gives 12.
		return 2 * getMatrixSize();
	}

	public int getPrimitiveDataType()
	{
		return 1;
	}

	public byte getTreeType()
	{
		return 12;
	}

	public void SaveDataMatrixLocal(RandomOutputStream ds) throws IOException
	{
		// Rows are written in the outer loop and columns in the inner loop, matching the read
		// order in LoadDataMatrixLocal.
		DenseMatrixShort md = (DenseMatrixShort) getInternalMatrix();
		for(int i = 0; i < getN(); i++)
		{
			for(int j = 0; j < getK(); j++)
			{
				ds.WriteBlockShort(md.getShort(i, j));
			}
		}
	}

	public void SavePropertyLocal(RandomOutputStream ds) throws IOException
	{
		super.SavePropertyLocal(ds);
	}

}
