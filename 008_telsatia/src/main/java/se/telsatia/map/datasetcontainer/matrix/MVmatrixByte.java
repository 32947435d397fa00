/*
 * Holds a matrix of byte cells in a DenseMatrixByte and reads or writes those cells on
 * random-access streams, one byte each. The base class builds the storage through
 * createInternalMatrix. The load and save methods both walk rows in the outer loop and columns in
 * the inner loop, so cells come back in the order they were written.
 */
package se.telsatia.map.datasetcontainer.matrix;

import java.io.IOException;

import no.uib.cipr.matrix.Matrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.mtj.DenseMatrixByte;

public class MVmatrixByte extends AbstractMVmatrix
{
	public MVmatrixByte(int n, int k, boolean unsigned)
	{
		super(n, k, unsigned);
	}

	public MVmatrixByte(int n, int k, boolean unsigned, String name)
	{
		super(n, k, unsigned, name);
	}

	public MVmatrixByte(RandomInputStream rb, MapProperty property)
			throws IOException
	{
		super(rb, property);
	}
	
	public MVmatrixByte(Matrix matrix, boolean isTransposed)
	{
		super(matrix, isTransposed);
	}

	public MVmatrixByte(Matrix matrix, boolean isTransposed, String name) 
	{
		super(matrix, isTransposed, name);
	}

	public MVmatrixByte(String identifier)
	{
		super(identifier);
	}

	public Object clone()
	{
		// The copy wraps the matrix this object returns, not transposed, and gets this object's
		// container before set(this) is applied.
		MVmatrixByte mc = new MVmatrixByte(getInternalMatrix(), false);
		mc.setMatrixDataSetContainer(getCase());
		mc.set(this);
		return mc;
	}

	public void LoadDataMatrixLocal(RandomInputStream rb) throws IOException
	{
		// The cast needs the internal matrix to be a DenseMatrixByte; one of another type given at
		// construction throws ClassCastException here.
		DenseMatrixByte md = (DenseMatrixByte) getInternalMatrix();
		for(int i = 0; i < N; i++)
		{
			for(int j = 0; j < K; j++)
			{
				md.set(i, j, rb.ReadBlockByte());
			}
		}
	}

	protected Matrix createInternalMatrix(int n, int k)
	{
		// The unsigned flag from construction is handed to the storage.
		return new DenseMatrixByte(n, k, unsigned);
	}

	public int getDataByteSize()
	{
		// One byte per cell, so the byte size equals the matrix size.
		return getMatrixSize();
	}

	public int getPrimitiveDataType()
	{
		return 0;
	}

	public byte getTreeType()
	{
		return 14;
	}
	
	public DenseMatrixByte getByteMatrix()
	{
		return (DenseMatrixByte) getInternalMatrix();
	}

	public void SaveDataMatrixLocal(RandomOutputStream ds) throws IOException
	{
		DenseMatrixByte md = (DenseMatrixByte) getInternalMatrix();
		for(int i = 0; i < getN(); i++)
		{
			for(int j = 0; j < getK(); j++)
			{
				ds.WriteBlockByte(md.getByte(i, j));
			}
		}
	}

	public void SavePropertyLocal(RandomOutputStream ds) throws IOException
	{
		super.SavePropertyLocal(ds);
	}

	public boolean getValueBool(int row, int column)
	{
		// True only for a stored value of exactly 1, so 2 or -1 read as false.
		return super.getValue(row, column)==1d;
	}
	
	public void setValueBool(int row, int column, boolean value)
	{
		// Booleans are stored as 1 for true and 0 for false.
		super.setValue(row, column, value ? 1d : 0d);
	}

}
