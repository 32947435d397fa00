/*
 * Presents several child matrices, held as tree nodes, as one matrix whose columns are the
 * children's columns placed side by side in child order. Reads and writes find the child holding a
 * column by walking the children and summing their K values. Row and column labels come from two
 * Description objects, mapped through the Nref and Kref index arrays. The nr_cache counter marks
 * trailing children kept for reuse by addMatrix(DenseMatrix), and getLastAbstractMatrix skips
 * them. SaveChild and LoadChild store and restore the Kref and Nref arrays in the same order.
 */
package se.telsatia.map.datasetcontainer.matrix;

import java.io.IOException;

import javax.swing.ImageIcon;

import no.uib.cipr.matrix.DenseMatrix;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.datasetcontainer.Case;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeMemoryClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.main.Main_GUI;

public class MatrixContainer extends AbstractDataMatrix 
{

	/**
	 * Static, so every instance shares it; getIcon returns it for any tag.
	 */
	private static ImageIcon matrixIcon_stacked = new ImageIcon(Main_GUI.class.getResource("gif/stackedtableidentified.gif"));
	
	/**
	 * Row-side data info. ClearChild and cleanUpChild drop it and LoadChild sets it again from the
	 * case; while it is null, getDataInfo asks the last non-cached child.
	 */
	private AbstractDataInfo dataInfo;

	/**
	 * Saved as the "ismodel" property and read back by the stream constructor.
	 */
	private boolean ismodel;
	/**
	 * Count of trailing children kept as reusable slots; they still count in getMatrixCount.
	 */
	private int nr_cache = 0;
	
	public MatrixContainer(String name) 
	{
		super(name);
	}

	/**
	 * A rowInfo data type of 0 gives row type 1 and any other gives 2. With no columnInfo the
	 * column type is 3. resize may replace the descriptions taken here with those of rowMatrix and
	 * columnMatrix.
	 */
	public MatrixContainer(String name, Case dataSetContainer, AbstractDataInfo rowInfo, AbstractDataMatrix rowMatrix, AbstractDataInfo columnInfo, AbstractDataMatrix columnMatrix, boolean ismodel) 
	{
		super(name);
		this.dataInfo = rowInfo;
		this.dataSetContainer = dataSetContainer;
		this.ismodel = ismodel;

		if (dataInfo != null)
		{
			rowDescription = (Description)dataInfo.getGroupColumnByType(0);
			if (dataInfo.getDataType() == 0)
				setRowType(1);
			else
				setRowType(2);
		}

		if (columnInfo == null)
			setColumnType(3);
		else
		{
			colDescription = (Description)columnInfo.getGroupColumnByType(0);		
			if (columnInfo.getDataType() == 0)
				setColumnType(1);
			else
				setColumnType(2);
		}


		resize(rowMatrix, columnMatrix);
	}

	/**
	 * Both matrices are passed as null, so the first resize sets no descriptions. The second
	 * resize then copies Nref and Kref from orig; no children are copied.
	 */
	public MatrixContainer(String name, MatrixContainer orig) throws IOException 
	{
		this(name, orig.getCase(), orig.getDataInfo(0), null, orig.getDataInfo(1), null, orig.isModel());
		resize(orig);
	}

	/**
	 * The column type is read with getLVInt only when the "typek" property is present.
	 */
	public MatrixContainer(RandomInputStream in, MapProperty imp) throws IOException 
	{
		super(in, imp);
		ismodel = imp.getPropertyBoolean("ismodel", false);
		if (imp.hasProperty("typek"))
			setColumnType(imp.getLVInt());		
	}




	/**
	 * Counts every current child as a cached slot before the size is cleared.
	 */
	public void resize(AbstractDataMatrix rowMatrix, AbstractDataMatrix colMatrix) 
	{
		nr_cache = getMatrixCount();
		super.resize(0, 0);

		if (rowMatrix != null)
		{
			if (getRowType() == 2)
				rowDescription = rowMatrix.getColumnDescription();
			else
				rowDescription = rowMatrix.getRowDescription();
		}

		if (colMatrix != null)
		{
			// A ModelMatrix gives its row description. Any other matrix goes through
			// getColumnInternalType, which returns 2, so its column description is used.
			if (colMatrix instanceof ModelMatrix)
				colDescription = colMatrix.getRowDescription();
			else
			{
				if (getColumnInternalType() == 2)
					colDescription = colMatrix.getColumnDescription();
				else
					colDescription = colMatrix.getRowDescription();
			}
		}

		// With row type 2 the source's Kref becomes this Nref, because rows here come from the
		// source's columns; otherwise Nref and the fold are copied.
		if (rowMatrix != null && rowDescription != null)
		{
			if (getRowType() == 2)
				setNref(rowMatrix.getKref());
			else
			{
				setNref(rowMatrix.getNref());
				setFoldN(rowMatrix.getFoldN());
			}
		}
		if (colMatrix != null && colDescription != null)
		{
			if (getColumnInternalType() == 2)
				setKref(colMatrix.getKref());
			else
				setKref(colMatrix.getNref());
		}
	}

	/**
	 * Leaves nr_cache as it is.
	 */
	public void resize(MatrixContainer orig) 
	{
		super.resize(0, 0);

		if (orig != null)
		{
			setNref(orig.getNref());		
			setKref(orig.getKref());
		}
	}

	
	/**
	 * Keeps N and K before the data goes, so getN and getK can still return them while not loaded.
	 */
	@Override
	protected void ClearChild() throws IOException
	{
		N = getN();
		K = getK();
		dataInfo = null;
	}

	@Override
	public void LoadChild(RandomInputStream in) throws IOException 
	{
		// The data info, which ClearChild drops, is taken from the case: index 1 for row type 2,
		// index 0 otherwise; without a row description, row type 2 takes the column description.
		if (getRowType() == 2)
		{
			if (rowDescription == null)
				rowDescription = colDescription;
			if (dataSetContainer != null)
				dataInfo = dataSetContainer.getDataInfo(1);
		}
		else
		{
			if (dataSetContainer != null)
				dataInfo = dataSetContainer.getDataInfo(0);
		}

		
		
		// Kref
		int nr = in.ReadBlockInt();
		// A count of zero leaves the existing array unchanged.
		if (nr > 0)
		{
			Kref_cs = new int[nr];
			for (int i = 0; i < Kref_cs.length; i++)
				Kref_cs[i] = in.ReadBlockInt();
		}

		// Nref
		nr = in.ReadBlockInt();
		if (nr > 0)
		{
			Nref_cs = new int[nr];
			for (int i = 0; i < Nref_cs.length; i++)
				Nref_cs[i] = in.ReadBlockInt();
		}

		// Reads past the trailing zero that SaveChild writes.
		in.ReadBlockInt();
	}

	/**
	 * Gives this matrix its own case through setMatrixDataSetContainer before reading.
	 */
	@Override
	public void LoadDataLocal(RandomInputStream in) throws IOException 
	{
		setMatrixDataSetContainer(dataSetContainer);
		LoadChild(in);
	}

	/**
	 * A null array is written as count 0, which LoadChild reads back without changing its array.
	 */
	@Override
	public void SaveChild(RandomOutputStream out) throws IOException 
	{
		// Kref
		if (Kref_cs == null)
			out.WriteBlockInt(0);
		else
		{
			out.WriteBlockInt(Kref_cs.length);
			for (int k : Kref_cs)
				out.WriteBlockInt(k);
		}

		// Nref
		if (Nref_cs == null)
			out.WriteBlockInt(0);
		else
		{
			out.WriteBlockInt(Nref_cs.length);
			for (int n : Nref_cs)
				out.WriteBlockInt(n);
		}

		// A trailing zero ends the block; LoadChild reads it past.
		out.WriteBlockInt(0);
	}

	@Override
	public void SaveDataLocal(RandomOutputStream out) throws IOException 
	{
		SaveChild(out);
	}

	@Override
	public void SavePropertyLocal(RandomOutputStream out) throws IOException 
	{
		super.SavePropertyLocal(out);
		out.writePropertyBoolean("ismodel", ismodel);
	}

	@Override
	protected void cleanUpChild()
	{
		super.cleanUpChild();
		dataInfo = null;
	}

	@Override
	public boolean isModel() {
		return ismodel;
	}

	@Override
	public boolean isVisibleInTree()
	{
		// Hidden from the tree while it has no children.
		if (getMatrixCount() == 0)
			return false;
		
		return super.isVisibleInTree();
	}

	@Override
	public SimpleTableModel createTableModel(boolean isModelInfo) 
	{
		// Uses rowDescription's column count as the number of row labels, or 1 if it is null.
		// There is one column label, and sorted edits are ignored.
		return new SimpleTableModel(this, getN(), getK(), false)
		{
			@Override
			protected int getRowDescriptionCountInternal() 
			{
				return ((MatrixContainer.this.rowDescription == null) ? (1) : (MatrixContainer.this.rowDescription.getColumnCount()));
			}

			@Override
			protected int getColumnDescriptionCountInternal() 
			{
				return 1;
			}

			@Override
			public void setValueAt_Sort(Object aValue, int rowIndex, int columnIndex) 
			{
			}
		};
	}

	@Override
	public int getMissingCountForColumn(int k) 
	{
		// Example with child widths 3 and 4 and k = 5: 0+3 > 5 fails, off becomes 3, then 3+4 > 5,
		// so child 1 gets column 2. A k past the total goes to super.
		int off = 0;
		for (int i = 0, s = getMatrixCount(); i < s; i++)
		{
			AbstractDataMatrix matrix = getMatrixAt(i);
			if (off + matrix.getK() > k)
				return matrix.getMissingCountForColumn(k - off);
			off += matrix.getK();
		}

		return super.getMissingCountForColumn(k);
	}

	@Override
	public boolean isMissing(int n, int k) {
		return false;
	}

	@Override
	public AbstractDataInfo getDataInfo(int type) 
	{
		if (dataInfo == null)
		{
			AbstractDataMatrix matrix = getLastAbstractMatrix();
			if (matrix != null)
				return matrix.getDataInfo(type);
		}
		return dataInfo;
	}

	/**
	 * The index is the matrix's 1-based position among the children. A matrix that is not a child
	 * gives its own toString.
	 */
	public String getColumnDescription(AbstractDataMatrix matrix, int k, int size) 
	{
		int index = 0;
		
		for (int i = 0, s = getMatrixCount(); i < s; i++)
			if (matrix == getMatrixAt(i))
			{
				index = i + 1;
				break;
			}

		if (index == 0)
			return matrix.toString();

		return getColumnDescription(k, size, matrix.getK(), index);
	}

	@Override
	public void setNInfo(int column, int n_ind, String text)
	{
		int[] nref = getNref();
		// Without Nref the column index goes straight to the description. With Nref it is mapped,
		// and columns past its length are ignored.
		if (rowDescription != null && nref == null)
			rowDescription.setValue(column, n_ind, text);
		else if (rowDescription != null && column < nref.length)
			rowDescription.setValue(nref[column], n_ind, text);
	}

	@Override
	public void setKInfo(int k, int size, String text) 
	{
		if (colDescription != null && getMatrixCount() > 0)
		{
			int[] kref = getKref();
			// Wraps k into the first child's width. For example, a width of 4 and k = 9 gives 1.
			k = k % getMatrixAt(0).getK();
			colDescription.setValue(kref[k], size,text);
		}
	}

	/**
	 * Produces "<container>.<label>.[index]". The label is "null" when Kref or colDescription is
	 * missing or the index is out of range.
	 */
	private String getColumnDescription(int k, int size, int pcs, int index) 
	{
		// position of the column within one stacked matrix
		int ind = k % pcs;
		int[] kref = getKref();

		String name= "null";

		if (kref != null && 0 <= ind && ind < kref.length && colDescription != null)
			name = String.valueOf(colDescription.getValue(kref[ind], size));

		return toString() + "." + name + ".[" + index + "]";
	}


	private int getColumnInternalType() 
	{
		return 2;
	}

	@Override
	public double getValue(int dataN, int ind) 
	{
		// Uses the same offset walk as getMissingCountForColumn and returns 0 when ind is past the
		// total K.
		int k = 0;

		for (int i = 0, s = getMatrixCount(); i < s; i++)
		{
			AbstractDataMatrix matrix = getMatrixAt(i);

			if (k + matrix.getK() > ind)
				return matrix.getValue(dataN, ind - k);

			k += matrix.getK();
		}

		return 0;
	}

	@Override
	public void setValue(int dataN, int ind, double value) 
	{
		// Flags the container as changed even when ind is out of range and nothing is written.
		needupdate = true;

		int k = 0;

		for (int i = 0, s = getMatrixCount(); i < s; i++)
		{
			AbstractDataMatrix matrix = getMatrixAt(i);

			if (k + matrix.getK() > ind)
			{
				matrix.setValue(dataN, ind - k, value);
				return;
			}

			k += matrix.getK();
		}
	}

	@Override
	public void setValue(int n, int k, double value,boolean limit) {}

	@Override
	public Double getValue() 
	{
		// Asks the last non-cached child; returns NaN when there is none.
		AbstractDataMatrix matrix = getLastAbstractMatrix();
		if (matrix != null)
			return matrix.getValue();				

		return Double.NaN;
	}


	@Override
	public byte getTreeType() 
	{
		return 2;
	}

	@Override
	public Object clone() 
	{
		return null;
	}

	@Override
	public int getN() 
	{
		// When loaded, N is the largest child N. Children with N 10 and 12 give 12, and no
		// children give 0.
		if (!isLoaded())
			return N;

		int maxN = 0;
		for (int i = 0, s = getMatrixCount(); i < s; i++)
		{
			AbstractDataMatrix matrix = getMatrixAt(i);
			int t_n = matrix.getN();
			if (maxN < t_n)
				maxN = t_n;
		}
		return maxN;
	}

	@Override
	public int getK() 
	{
		// When loaded, K is the sum of the children's K values.
		if (!isLoaded())
			return K;		

		int k = 0;
		for (int i = 0, s = getMatrixCount(); i < s; i++)
		{
			AbstractDataMatrix matrix = getMatrixAt(i);
			k += matrix.getK();
		}
		return k;
	}

	@Override
	public AbstractDataMatrix getMatrixAt(int k) 
	{
		return (AbstractDataMatrix)getTreeNodeAt(k);
	}



	@Override
	public final int getMatrixCount() 
	{		
		return getTreeNodeCount();
	}

	@Override
	public void resetMinMax() 
	{
		for (int i = 0, s = getMatrixCount(); i < s; i++)
		{
			AbstractDataMatrix matrix = getMatrixAt(i);
			matrix.resetMinMax();
		}
	}


	@Override
	public void enterDiskMode()
	{
		// Only AbstractMVmatrix children change disk mode.
		for (int i = 0; i < getMatrixCount(); i++)
		{
			AbstractDataMatrix matrix = getMatrixAt(i);
			if (matrix instanceof AbstractMVmatrix)
				((AbstractMVmatrix)matrix).enterDiskMode();
		}
	}


	@Override
	public void exitDiskMode()
	{
		for (int i = 0; i < getMatrixCount(); i++)
		{
			AbstractDataMatrix matrix = getMatrixAt(i);
			if (matrix instanceof AbstractMVmatrix)
				((AbstractMVmatrix)matrix).exitDiskMode();
		}
	}

	@Override
	public String getRowDescription(int nref, int m2)
	{
		int[] NRef = getNref();

		if (rowDescription != null)
		{
			// The index is mapped through Nref when it exists. If it falls outside Nref, or there
			// is no description, the result is "N[nref+1]"; nref 0 gives "N[1]".
			if (NRef != null && nref >= 0 && nref < NRef.length)
				return String.valueOf(rowDescription.getValue(NRef[nref], m2));
			else if (NRef == null)
				return String.valueOf(rowDescription.getValue(nref, m2));
		}

		return "N[" + (nref + 1) + "]";
	}

	@Override
	public String getColumnDescription(int k, int size) 
	{
		if (colDescription == null || getMatrixCount() <= 0)
			return "K[" + (k+1) + "]";

		int pcs = getMatrixAt(0).getK();
		// The first child's width sets the block size. With pcs 4 and k 9, index is 3 and the
		// position inside the block is 1.
		int index = k / pcs + 1;

		return getColumnDescription(k, size, pcs, index);
	}

	public DenseMatrix getLastMatrix() 
	{	
		AbstractDataMatrix matrix = getLastAbstractMatrix();		
		if (matrix != null)
			return ((MVmatrix)matrix).getDoubleMatrix();

		return null;
	}

	public AbstractDataMatrix getLastAbstractMatrix() 
	{
		// With 5 children of which 2 are cached, index is 3 and child 2 is returned; it is null
		// when every child is cached.
		int index = getTreeNodeCount() - nr_cache;

		if (index > 0)
			return getMatrixAt(index - 1);		

		return null;
	}

	public void addMatrix(AbstractDataMatrix matrix) 
	{
		addMatrix(matrix, false);
	}

	/**
	 * The name comes from the current count plus one. With onlyJoin the matrix is added even if it
	 * is already a child. Its missing-value count adds to nrMV either way.
	 */
	public void addMatrix(AbstractDataMatrix matrix, boolean onlyJoin) 
	{
		needupdate = true;

		matrix.setName(this + "[" + (getMatrixCount() + 1) + "]");

		matrix.setFoldN(getFoldN());

		int[] nref = getNref();
		if (nref != null)
			matrix.setNref(nref);

		if (onlyJoin || !hasChild(matrix))
			addTreeNode(matrix);

		nrMV += matrix.getNrMV();
	}

	public MVmatrix addMatrix(DenseMatrix mA) 
	{
		needupdate = true;
		
		// reuse a cached matrix slot before creating a new one
		if (nr_cache > 0)
		{
			// Refills the first cached child, which sits at count minus nr_cache, with a copy of
			// Nref, then uses up that slot.
			MVmatrix mv = (MVmatrix)getMatrixAt(getMatrixCount() - nr_cache);
			mv.init(mA);
			int[] nref = getNref();
			if (nref != null)
				mv.setNref(cloneArray(nref));
			mv.setUpdated();
			nr_cache--;
			return mv;
		}

		// A new child gets this row type, column type 2, the case and this parent before it is
		// added.
		MVmatrix matrix = new MVmatrix(mA,true, this + "[" + (getMatrixCount() + 1) + "]");

		matrix.setRowType(getRowType());
		matrix.setColumnType(getColumnInternalType());

		matrix.setMatrixDataSetContainer(dataSetContainer);
		matrix.setTreeParent(this);

		addMatrix(matrix);
		return matrix;
	}

	public void removeLastMatrix() 
	{
		// Calls cleanUp on the last non-cached child and does nothing when there is none.
		AbstractDataMatrix matrix = getLastAbstractMatrix();
		if (matrix != null)
		{
			needupdate = true;
			matrix.cleanUp();
		}
	}

	@Override
	public ImageIcon getIcon(byte tag) 
	{
		if (getMatrixTag() == 3)
		{
		}
		return matrixIcon_stacked;
	}

	@Override
	public void addMemoryState(byte mState)
	{
		super.addMemoryState(mState);

		// Only state 2 is passed on to every child.
		if (mState == 2)
		{
			for (int i = 0, ic = getMatrixCount(); i < ic; i++) 
				getMatrixAt(i).addMemoryState(mState);
		}
	}

	@Override
	public void removeMemoryState(byte mState)
	{
		super.removeMemoryState(mState);

		if (mState == 2)
		{
			for (int i = 0, ic = getMatrixCount(); i < ic; i++) 
				getMatrixAt(i).removeMemoryState(mState);
		}
	}

	@Override
	public void purge() 
	{
		// Purging is skipped while any cached slots remain.
		if (nr_cache <= 0)
			super.purge();
	}
	
	@Override
	public void endCalculations()
	{
		super.endCalculations();
		// Each child that is a DataTreeMemoryClass is ended, last child first, after the
		// container's own call.
		for (int i = getTreeNodeCount() - 1; i >= 0; i--) 
		{
			DataTreeInterface o = getTreeNodeAt(i);
			if (o instanceof DataTreeMemoryClass)
				((DataTreeMemoryClass)o).endCalculations();
		}
	}

	@Override
	public void beginCalculations()
	{
		super.beginCalculations();
		for (int i = getTreeNodeCount() - 1; i >= 0; i--) 
		{
			DataTreeInterface o = getTreeNodeAt(i);
			if (o instanceof DataTreeMemoryClass)
				((DataTreeMemoryClass)o).beginCalculations();
		}
	}

	public void setSize(int nextState) 
	{
		// Cleans children from the last down to index nextState, using up one cached slot per
		// cleaned child while any remain. With 5 children and nextState 3, children 4 and 3 are
		// cleaned.
		for (int i = getMatrixCount() - 1; i >= nextState; i--) 
		{
			AbstractDataMatrix matrix = getMatrixAt(i);

			if (matrix != null)
			{
				needupdate = true;
				matrix.cleanUp();
				if (nr_cache > 0)
					nr_cache--;
			}
		}
	}
}
