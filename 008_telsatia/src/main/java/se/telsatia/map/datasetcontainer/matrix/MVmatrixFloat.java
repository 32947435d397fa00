/*
 * Holds a matrix of float cells in a DenseMatrixFloat and reads or writes those cells on
 * random-access streams as floats. The base class builds the storage through createInternalMatrix.
 * Loading and saving both walk rows in the outer loop and columns in the inner loop, so the cell
 * order matches between the two.
 */
package se.telsatia.map.datasetcontainer.matrix;

import java.io.IOException;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.mtj.DenseMatrixFloat;

public class MVmatrixFloat extends AbstractMVmatrix
{

	public MVmatrixFloat(int n, int k)
	{
		// Float storage takes no signedness option, so the flag is fixed to true.
		super(n, k, true);
	}

	public MVmatrixFloat(int n, int k, String name)
	{
		super(n, k, true, name);
	}

	public MVmatrixFloat(RandomInputStream rb, MapProperty property)
			throws IOException
	{
		super(rb, property);
	}
	
	public MVmatrixFloat(Matrix matrix, boolean isTransposed)
	{
		super(matrix, isTransposed);
	}

	public MVmatrixFloat(Matrix matrix, boolean isTransposed, String name) 
	{
		super(matrix, isTransposed, name);
	}
	
	public MVmatrixFloat(String identifier)
	{
		super(identifier);
	}
	

	public void LoadDataMatrixLocal(RandomInputStream rb) throws IOException
	{
		// The cast needs the internal matrix to be a DenseMatrixFloat, or ClassCastException is
		// thrown.
		DenseMatrixFloat md = (DenseMatrixFloat) getInternalMatrix();
		for(int i = 0; i < N; i++)
		{
			for(int j = 0; j < K; j++)
			{
				md.set(i, j, rb.ReadBlockFloat());
			}
		}
	}

	protected Matrix createInternalMatrix(int n, int k)
	{
		return new DenseMatrixFloat(n, k);
	}

	public int getDataByteSize()
	{
		// Four bytes per cell, so a matrix size of 6 gives 24.
		return 4 * getMatrixSize();
	}

	public int getPrimitiveDataType()
	{
		return 4;
	}

	public byte getTreeType()
	{
		return 13;
	}

	public void SaveDataMatrixLocal(RandomOutputStream ds) throws IOException
	{
		// Rows are written in the outer loop and columns in the inner loop, matching the read
		// order above.
		DenseMatrixFloat md = (DenseMatrixFloat) getInternalMatrix();
		for(int i = 0; i < getN(); i++)
		{
			for(int j = 0; j < getK(); j++)
			{
				ds.WriteBlockFloat(md.getFloat(i, j));
			}
		}
	}

}
