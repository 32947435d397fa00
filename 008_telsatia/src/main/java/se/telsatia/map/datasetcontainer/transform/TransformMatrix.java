/*
 * Presents a reference matrix plus extra matrices and transforms as one combined grid. The
 * reference block sits at the top left, children of the column container add columns to its right
 * and children of the row container add rows below it. Most index-based queries subtract the
 * reference extent and then walk the container's children in order, subtracting each child's
 * extent until the index falls inside one, which answers with its local index. updateReferences
 * recomputes N, K and nrMV from the reference and all children and clears the missing-value
 * caches, so it has to run after the children change. Row and column descriptions are built lazily
 * and cached, and are dropped whenever children are added or a listened description group changes.
 */
package se.telsatia.map.datasetcontainer.transform;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.datasetcontainer.DataContainer;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.datainfo.AbstractInnerColumn;
import se.telsatia.map.datasetcontainer.datainfo.Description;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnString;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.datainfo.VariablesInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.event.DataGroupListener;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.BasicMatrixInterface;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.matrix.ReferenceMatrix;

/**
 * It registers itself as a listener on the parent data set's description groups in
 * getRowDescription and getColumnDescription, and answers every change by dropping both cached
 * descriptions.
 */
public class TransformMatrix extends ReferenceMatrix implements DataGroupListener {
	/**
	 * Sticky flag set by hasMatrixChildren once a matrix child is found; only setReferenceMatrix
	 * resets it to false.
	 */
	private boolean hasMatrixChildren = false;
	/**
	 * Cached row description built by getRowDescription; null means the next call rebuilds it.
	 */
	private Description obsDesc = null;
	/**
	 * Cached column description built by getColumnDescription and cleared by
	 * varDescriptionUpdated.
	 */
	private Description varDesc = null;

	/**
	 * Default constructor for creating a TransformMatrix
	 * 
	 * @param source Matrix to transform
	 */
	public TransformMatrix(AbstractDataMatrix source) {
		super(source);
		// The row container is added before the column container because getExtraRows reads tree
		// node 0 and getExtraColumns reads node 1.
		DataContainer obsContainer = new DataContainer("Rows", (byte) 6);
		obsContainer.setVisibleInTree(true);
		this.addTreeNode(obsContainer);
		DataContainer varContainer = new DataContainer("Columns", (byte) 6);
		varContainer.setVisibleInTree(true);
		this.addTreeNode(varContainer);
	}

	/**
	 * Inherited constructor for reading from file
	 * 
	 * @param raFile stream to read from
	 * @param prop   Property to use for reading the file
	 * @throws IOException if any read error
	 */
	public TransformMatrix(RandomInputStream raFile, MapProperty prop) throws IOException {
		// Unlike the other constructor, no containers are added here; if node 0 or 1 is not a
		// DataContainer afterwards, the getters fall back to empty containers and the instance
		// behaves like its reference alone.
		super(raFile, prop);
	}

	/**
	 * Adds a matrix to either the column or row containers of the TransformMatrix
	 * 
	 * @param matrix   matrix to add
	 * @param isColumn true if the matrix should be added as a column
	 */
	public final void addToMatrix(AbstractDataMatrix matrix, boolean isColumn) {
		// Matrix children are added without a duplicate check, unlike the transform overload; the
		// cached description for the affected axis is dropped before updateReferences recomputes
		// the sizes.
		if (isColumn) {
			getExtraColumns().addTreeNode(matrix);
			this.varDescriptionUpdated();
		} else {
			getExtraRows().addTreeNode(matrix);
			this.obsDescriptionUpdated();
		}

		updateReferences(true);
	}

	/**
	 * Adds a transformation to either the column or row containers of the
	 * TransformMatrix
	 * 
	 * @param transform transformation to add
	 * @param isColumn  true if the matrix should be added as a column
	 * @return true if the transformation was not already present and was added
	 */
	public final boolean addToMatrix(AbstractTransform transform, boolean isColumn) {
		DataContainer box;
		// The cached description is cleared even when the transform turns out to be a duplicate
		// and nothing is added.
		if (isColumn) {
			box = getExtraColumns();
			this.varDescriptionUpdated();
		} else {
			box = getExtraRows();
			this.obsDescriptionUpdated();
		}

		// hasChild guards against adding the same transform twice; on a duplicate the sizes are
		// not recomputed and false is returned.
		if (!box.hasChild(transform)) {
			box.addShortcut(transform);
			updateReferences(true);
			return true;
		}

		return false;
	}

	@Override
	public final void beginCalculations() {
		// The reference side is prepared first through super, then each extra column child and
		// each extra row child that is a BasicMatrixInterface; other nodes are skipped.
		super.beginCalculations();

		for (DataTreeInterface col : getExtraColumns()) {
			if (col instanceof BasicMatrixInterface) {
				((BasicMatrixInterface) col).beginCalculations();
			}
		}

		for (DataTreeInterface row : getExtraRows()) {
			if (row instanceof BasicMatrixInterface) {
				((BasicMatrixInterface) row).beginCalculations();
			}
		}
	}

	@Override
	public final Object clone() {
		// The copy starts from the same reference matrix; transform children are handed to
		// addToMatrix again as the same objects, while matrix children are added as clones.
		TransformMatrix matrix = new TransformMatrix(referenceMatrix);
		matrix.setName(this.toString());
		matrix.setVisibleInTree(this.isVisibleInTree());
		for (DataTreeInterface col : getExtraColumns()) {
			if (col instanceof AbstractTransform) {
				matrix.addToMatrix((AbstractTransform) col, true);
			} else if (col instanceof AbstractDataMatrix) {
				matrix.addToMatrix((AbstractDataMatrix) ((AbstractDataMatrix) col).clone(), true);
			}
		}

		for (DataTreeInterface row : getExtraRows()) {
			if (row instanceof AbstractTransform) {
				matrix.addToMatrix((AbstractTransform) row, false);
			} else if (row instanceof AbstractDataMatrix) {
				matrix.addToMatrix((AbstractDataMatrix) ((AbstractDataMatrix) row).clone(), false);
			}
		}

		// Transforms attached directly to this node, outside the two containers, are carried over
		// through addTransformation.
		for (int i = 0; i < getTreeNodeCount(); i++) {
			if (getTreeNodeAt(i) instanceof AbstractTransform) {
				matrix.addTransformation((AbstractTransform) getTreeNodeAt(i));
			}
		}

		return matrix;
	}

	@Override
	public final void dataGroupChanged(AbstractInnerColumn event, byte eventID) {
		// Any change in a listened description group drops both cached descriptions, so the next
		// getter rebuilds them.
		varDescriptionUpdated();
		obsDescriptionUpdated();
	}

	@Override
	public final void endCalculations() {
		// Ends calculations in the same order as beginCalculations: super first, then extra
		// columns, then extra rows.
		super.endCalculations();

		for (DataTreeInterface col : getExtraColumns()) {
			if (col instanceof BasicMatrixInterface) {
				((BasicMatrixInterface) col).endCalculations();
			}
		}

		for (DataTreeInterface row : getExtraRows()) {
			if (row instanceof BasicMatrixInterface) {
				((BasicMatrixInterface) row).endCalculations();
			}
		}
	}

	@Override
	public final Description getColumnDescription() {
		// The cache is reused only when it has at least one column and its first inner column
		// exists; an emptied description is rebuilt.
		if (varDesc != null && varDesc.getColumnCount() > 0 && varDesc.getInnerColumn(0) != null) {
			return varDesc;
		}

		// Needs a DataSet parent; without one, or without a reference matrix, null is returned and
		// nothing is cached. The cast throws if the parent is another kind of node.
		DataSet parent = (DataSet) getTreeParent();
		if (referenceMatrix != null && parent != null) {
			Description parDesc = (Description) parent.getVarDataInfo().getGroupColumnByType(0);

			// updateReferences runs first so K already covers all extra columns when the
			// description is sized.
			updateReferences(true);
			varDesc = new Description(K);
			// Listening to the parent group makes later changes call dataGroupChanged and clear
			// this cache.
			parDesc.addListener(this);

			int counter = 0;
			int num = referenceMatrix.getK();

			// Add description from reference matrix
			int col = parDesc.getColumnCount();
			// Each inner column of the parent group is copied by name, but only for the first
			// getK() entries of the reference matrix.
			for (int i = 0; i < col; i++) {
				InnerColumnString tmp = parDesc.getInnerColumn(i);
				InnerColumnString temp = varDesc.addColumn(tmp.toString());

				for (int k = 0; k < num; k++) {
					varDesc.addValue(temp, k, tmp.getValueLocal(k), true);
				}
			}

			// Set counter to the number of variables in the reference matrix
			counter = num;
			// Extra column names go only into the primary column, starting right after the
			// reference columns and stopping at K. Example: reference getK() 3, a transform with
			// header {a, b}, then a matrix with two names: positions 3 and 4 get a and b,
			// positions 5 and 6 the matrix names. A null header adds no names, so later children's
			// names start earlier.
			for (DataTreeInterface transform : getExtraColumns()) {
				String[] header = null;

				if (transform instanceof AbstractDataMatrix) {
					header = ((AbstractDataMatrix) transform).getColumnDescription().getPrimaryColumn().getArray();
				} else if (transform instanceof AbstractTransform) {
					header = ((AbstractTransform) transform).getVarDescriptionArray();
				} else {
					continue;
				}

				if (header != null) {
					for (int i = 0; i < header.length && counter < K; i++) {
						varDesc.addValue(varDesc.getPrimaryColumn(), counter++, header[i], true);
					}
				}
			}

			return varDesc;
		} else {
			return null;
		}
	}

	@Override
	public final String getColumnDescription(int col, int row) {
		// Returns an empty string for a missing reference, a cleaned matrix or a negative index;
		// row selects the description inner column, col the variable.
		if (referenceMatrix == null || isCleaned() || col < 0 || row < 0) {
			return "";
		}

		int K = referenceMatrix.getK();
		// Reference columns read the parent DataSet's group description directly, the same object
		// setColumnDescription writes to.
		if (col < K) {
			Description parDesc = (Description) ((DataSet) getTreeParent()).getVarDataInfo()
					.getGroupColumnByType(0);

			if (parDesc == null) {
				return "";
			}

			return parDesc.getInnerColumn(row).getValueLocal(col);
		}

		// Example: reference getK() 3 and extra column children with getK() 2 and 4; col 6 becomes
		// 3, passes the first child (3 is not below 2) to become 1, and is answered by the second
		// child as its local column 1.
		col -= K;
		for (DataTreeInterface transform : getExtraColumns()) {
			if (transform instanceof BasicMatrixInterface) {
				BasicMatrixInterface tColumn = (BasicMatrixInterface) transform;
				if (col < tColumn.getK()) {
					return tColumn.getColumnDescription(col, row);
				} else {
					col -= tColumn.getK();
				}
			}
		}

		// An index beyond every child gives an empty string.
		return "";
	}

	/**
	 * Returns the extra-column child that owns a combined column, or null for reference columns,
	 * indices past the end or a missing reference matrix, using the same offset walk as
	 * getColumnDescription.
	 */
	public final BasicMatrixInterface getColumnMatrixAt(int col) {
		if (referenceMatrix != null) {
			int nrRefCols = referenceMatrix.getK();
			if (col < nrRefCols) {
				return null;
			}
			col -= nrRefCols;

			for (DataTreeInterface transform : getExtraColumns()) {
				if (transform instanceof BasicMatrixInterface) {
					BasicMatrixInterface column = (BasicMatrixInterface) transform;
					if (col < column.getK()) {
						return column;
					} else {
						col -= column.getK();
					}
				}
			}
		}

		return null;
	}

	@Override
	public final byte getColumnType(int col) {
		// Without a reference matrix every column reports type 4; an index past the last child
		// reports 12.
		if (referenceMatrix == null) {
			return 4;
		}

		int K = referenceMatrix.getK();
		if (col < K) {
			return referenceMatrix.getColumnType(col);
		}

		col -= K;
		for (DataTreeInterface transform : getExtraColumns()) {
			if (transform instanceof BasicMatrixInterface) {
				BasicMatrixInterface tColumn = (BasicMatrixInterface) transform;
				if (col < tColumn.getK()) {
					return tColumn.getColumnType(col);
				} else {
					col -= tColumn.getK();
				}
			}
		}

		return 12;
	}

	/**
	 * Looks up a transform by tree type and case-insensitive name and returns the start and
	 * exclusive end of its combined column range; matrix children and unmatched transforms only
	 * move the start. Example: reference getK() 3, a matrix child with two names, then a matching
	 * transform with a four-name header gives {5, 9}. Null when nothing matches.
	 */
	public final int[] getIndecies(int treeType, String childName) {
		int counter = referenceMatrix.getK();
		for (DataTreeInterface transform : getExtraColumns()) {
			String[] header = null;

			if (transform instanceof AbstractDataMatrix) {
				header = ((AbstractDataMatrix) transform).getColumnDescription().getPrimaryColumn().getArray();
			} else if (transform instanceof AbstractTransform) {
				AbstractTransform abstractTransform = (AbstractTransform) transform;
				header = abstractTransform.getVarDescriptionArray();

				if (abstractTransform.getTreeType() == treeType && abstractTransform.getName().equalsIgnoreCase(childName)) {
					return new int[] { counter, counter + ((header != null) ? header.length : 0) };
				}
			} else {
				continue;
			}

			if (header != null) {
				counter += header.length;
			}
		}

		return null;
	}

	/**
	 * Returns each combined index the transform covers, rows when isRow is true and columns
	 * otherwise, with offsets built from the reference size through earlier children. Example:
	 * reference getN() 10, an earlier row child with getN() 2, then the transform with getN() 3
	 * gives {12, 13, 14}. Null when the transform is not in that container.
	 */
	public final int[] getIndexForTransformation(boolean isRow, AbstractTransform transform) {
		if (isRow) {
			int counter = referenceMatrix.getN();
			for (DataTreeInterface row : getExtraRows()) {
				if (row instanceof BasicMatrixInterface) {
					BasicMatrixInterface tRow = (BasicMatrixInterface) row;

					if (tRow.equals(transform)) {
						int[] index = new int[tRow.getN()];
						for (int i = 0; i < tRow.getN(); i++) {
							index[i] = counter + i;
						}

						return index;
					} else {
						counter += tRow.getN();
					}
				}
			}
		} else {
			int counter = referenceMatrix.getK();
			for (DataTreeInterface col : getExtraColumns()) {
				if (col instanceof BasicMatrixInterface) {
					BasicMatrixInterface tCol = (BasicMatrixInterface) col;

					if (tCol.equals(transform)) {
						int[] index = new int[tCol.getK()];
						for (int i = 0; i < tCol.getK(); i++) {
							index[i] = counter + i;
						}

						return index;
					} else {
						counter += tCol.getK();
					}
				}
			}
		}

		return null;
	}

	/**
	 * Shifts each index up by one into doubles, so {12, 13, 14} becomes {13.0, 14.0, 15.0}; an
	 * absent transform raises a RuntimeException instead of returning null.
	 */
	public final Double[] getIndexForTransformationDouble(boolean onX, AbstractTransform transform) {
		int[] index = getIndexForTransformation(onX, transform);

		if (index != null) {
			Double[] output = new Double[index.length];
			for (int i = 0; i < index.length; i++) {
				output[i] = index[i] + 1.0;
			}
			return output;
		}

		throw new RuntimeException("No such modification: " + transform.toString());
	}

	@Override
	public final int[] getKref() {
		return referenceMatrix.getKref();
	}

	@Override
	public final int getMissingCountForColumn(int col) {
		// Columns at or beyond the reference width are answered by the owning extra-column child,
		// or 0 past the end.
		if (col < 0 || col >= referenceMatrix.getK()) {
			col -= referenceMatrix.getK();

			for (DataTreeInterface transform : getExtraColumns()) {
				if (transform instanceof BasicMatrixInterface) {
					BasicMatrixInterface tColumn = (BasicMatrixInterface) transform;
					if (col < tColumn.getK()) {
						return tColumn.getMissingCountForColumn(col);
					} else {
						col -= tColumn.getK();
					}
				}
			}

			return 0;
		}

		// A reference column's count adds each extra row child's count for the same column to the
		// reference's own, since those rows extend that column downward.
		int counter = referenceMatrix.getMissingCountForColumn(col);
		for (DataTreeInterface transform : getExtraRows()) {
			if (transform instanceof BasicMatrixInterface) {
				BasicMatrixInterface tRow = (BasicMatrixInterface) transform;
				counter += tRow.getMissingCountForColumn(col);
			}
		}

		return counter;
	}

	@Override
	public final int[] getMissingCountForColumns(boolean observations) {
		// MV_Knr_cs is filled only by getMissingMatrix and cleared by updateReferences; until it
		// is rebuilt the inherited counts are used.
		if (MV_Knr_cs != null) {
			return MV_Knr_cs;
		}
		return super.getMissingCountForColumns(observations);
	}

	@Override
	public final int getMissingCountForRow(int row) {
		// Rows below the reference are answered by their extra-row child; a reference row sums the
		// reference count with each extra column child's count for that row.
		if (row < 0 || row >= referenceMatrix.getN()) {
			row -= referenceMatrix.getN();
			for (DataTreeInterface transform : getExtraRows()) {
				if (transform instanceof BasicMatrixInterface) {
					BasicMatrixInterface tRow = (BasicMatrixInterface) transform;
					if (row < tRow.getN()) {
						return tRow.getMissingCountForRow(row);
					} else {
						row -= tRow.getN();
					}
				}
			}

			return 0;
		}

		int counter = referenceMatrix.getMissingCountForRow(row);
		for (DataTreeInterface transform : getExtraColumns()) {
			if (transform instanceof BasicMatrixInterface) {
				BasicMatrixInterface tColumn = (BasicMatrixInterface) transform;
				counter += tColumn.getMissingCountForRow(row);
			}
		}

		return counter;
	}

	@Override
	public final int[] getMissingCountForRows(boolean observations) {
		// Same cache rule as getMissingCountForColumns, with MV_Nnr_cs.
		if (MV_Nnr_cs != null) {
			return MV_Nnr_cs;
		}
		return super.getMissingCountForRows(observations);
	}

	@Override
	public final boolean[][] getMissingMatrix() {
		// The combined grid is rebuilt only when some value is missing and either nrMV differs
		// from the reference's count, which happens once updateReferences has counted missing
		// cells in the children, or the reference is a LayerMatrix; otherwise the reference's own
		// grid is returned.
		if (nrMV > 0 && (nrMV != referenceMatrix.getNrMV() || referenceMatrix instanceof LayerMatrix)) {
			// The grid is filled through isMissing for each cell, and per-column and per-row
			// counts are tallied in the same pass; all three are cached for the count getters.
			missingMatrix_cs = new boolean[N][K];
			MV_Knr_cs = new int[K];
			MV_Nnr_cs = new int[N];

			for (int i = 0; i < N; i++) {
				for (int j = 0; j < K; j++) {
					missingMatrix_cs[i][j] = isMissing(i, j);
					if (missingMatrix_cs[i][j]) {
						MV_Knr_cs[j]++;
						MV_Nnr_cs[i]++;
					}
				}
			}

			return missingMatrix_cs;
		}

		return referenceMatrix.getMissingMatrix();
	}

	@Override
	public final int[] getNref() {
		return referenceMatrix.getNref();
	}

	/**
	 * Gets the originating reference column
	 * 
	 * @param col column in the transformMatrix
	 * @return column in the referenceMatrix
	 */
	public final int getOriginatingColumn(int col) {
		// Reference columns and a missing reference map to themselves. For an extra column, an
		// owning AbstractTransform is asked with the local offset, and a matrix child returns the
		// combined index unchanged.
		if (referenceMatrix == null) {
			return col;
		}

		int K = referenceMatrix.getK();
		if (col < K) {
			return col;
		}

		int offset = col - K;
		for (DataTreeInterface transform : getExtraColumns()) {
			if (transform instanceof BasicMatrixInterface) {
				BasicMatrixInterface tCol = (BasicMatrixInterface) transform;
				if (offset < tCol.getK()) {
					if (tCol instanceof AbstractTransform) {
						return ((AbstractTransform) tCol).getOriginatingRow(offset);
					}
					return col;
				} else {
					offset -= tCol.getK();
				}
			}
		}

		return col;
	}

	/**
	 * Gets the originating reference row
	 * 
	 * @param row row in the transformMatrix
	 * @return row in the referenceMatrix
	 */
	public final int getOriginatingRow(int row) {
		// Same mapping on the row side, walking extra row children with getN().
		if (referenceMatrix == null) {
			return row;
		}

		int N = referenceMatrix.getN();
		if (row < N) {
			return row;
		}

		int offset = row - N;
		for (DataTreeInterface transform : getExtraRows()) {
			if (transform instanceof BasicMatrixInterface) {
				BasicMatrixInterface tRow = (BasicMatrixInterface) transform;
				if (offset < tRow.getN()) {
					if (tRow instanceof AbstractTransform) {
						return ((AbstractTransform) tRow).getOriginatingRow(offset);
					}
					return row;
				} else {
					offset -= tRow.getN();
				}
			}
		}

		return row;
	}

	@Override
	public final Description getRowDescription() {
		// Same build as getColumnDescription on the observation side: parent inner columns are
		// copied for the reference rows, then extra row names are appended to the primary column
		// up to N.
		if (obsDesc != null && obsDesc.getColumnCount() > 0 && obsDesc.getInnerColumn(0) != null) {
			return obsDesc;
		}

		DataSet parent = (DataSet) getTreeParent();
		if (referenceMatrix != null && parent != null) {
			Description parDesc = (Description) parent.getObsDataInfo().getGroupColumnByType(0);

			updateReferences(true);
			parDesc.addListener(this);
			obsDesc = new Description(N);

			int counter = 0;
			int num = referenceMatrix.getN();

			// Add description from reference matrix
			int col = parDesc.getColumnCount();
			for (int i = 0; i < col; i++) {
				InnerColumnString tmp = parDesc.getInnerColumn(i);
				InnerColumnString temp = obsDesc.addColumn(tmp.toString());

				for (int k = 0; k < num; k++) {
					obsDesc.addValue(temp, k, tmp.getValueLocal(k), true);
				}
			}

			// Set counter to the number of observations in the reference matrix
			counter = num;
			for (DataTreeInterface transform : getExtraRows()) {
				String[] header = null;

				if (transform instanceof AbstractDataMatrix) {
					header = ((AbstractDataMatrix) transform).getRowDescription().getPrimaryColumn().getArray();
				} else if (transform instanceof AbstractTransform) {
					header = ((AbstractTransform) transform).getObsDescriptionArray();
				} else {
					continue;
				}

				if (header != null) {
					for (int i = 0; i < header.length && counter < N; i++) {
						obsDesc.addValue(obsDesc.getPrimaryColumn(), counter++, header[i], true);
					}
				}
			}

			return obsDesc;
		} else {
			return null;
		}
	}

	@Override
	public final String getRowDescription(int row, int col) {
		// Here row selects the observation and col the description inner column.
		if (referenceMatrix == null || isCleaned() || row < 0 || col < 0) {
			return "";
		}

		int N = referenceMatrix.getN();
		if (row < N) {
			Description parDesc = (Description) ((DataSet) getTreeParent()).getObsDataInfo()
					.getGroupColumnByType(0);

			// Reads straight from the parent DataSet's observation group, so rows inside the
			// reference need a DataSet parent.
			return parDesc.getInnerColumn(col).getValueLocal(row);
		}

		row -= N;
		for (DataTreeInterface transform : getExtraRows()) {
			if (transform instanceof BasicMatrixInterface) {
				BasicMatrixInterface tRow = (BasicMatrixInterface) transform;
				if (row < tRow.getN()) {
					return tRow.getRowDescription(row, col);
				} else {
					row -= tRow.getN();
				}
			}
		}

		return "";
	}

	@Override
	public final String getRowDescriptionTitle(int col) {
		// Titles come from the inner column names of the parent's observation group; a col past
		// its last column gets a generated title, for example col 3 with two inner columns gives
		// "ID 3".
		Description parDesc = (Description) ((DataSet) getTreeParent()).getObsDataInfo()
				.getGroupColumnByType(0);

		if (col < parDesc.getColumnCount()) {
			return parDesc.getInnerColumn(col).toString();
		}

		return "ID " + col;
	}

	/**
	 * Owner lookup for rows, mirroring getColumnMatrixAt with getN().
	 */
	public final BasicMatrixInterface getRowMatrixAt(int row) {
		if (referenceMatrix != null) {
			int nrRefRows = referenceMatrix.getN();
			if (row < nrRefRows) {
				return null;
			}
			row -= nrRefRows;

			for (DataTreeInterface transform : getExtraRows()) {
				if (transform instanceof BasicMatrixInterface) {
					BasicMatrixInterface rows = (BasicMatrixInterface) transform;
					if (row < rows.getN()) {
						return rows;
					} else {
						row -= rows.getN();
					}
				}
			}
		}

		return null;
	}

	/**
	 * Row types follow the same walk as getColumnType, with getN() in place of getK().
	 */
	@Override
	public final byte getRowType(int row) {
		if (referenceMatrix == null) {
			return 4;
		}

		int N = referenceMatrix.getN();
		if (row < N) {
			return referenceMatrix.getRowType(row);
		}

		row -= N;
		for (DataTreeInterface transform : getExtraRows()) {
			if (transform instanceof BasicMatrixInterface) {
				BasicMatrixInterface tRow = (BasicMatrixInterface) transform;
				if (row < tRow.getN()) {
					return tRow.getRowType(row);
				} else {
					row -= tRow.getN();
				}
			}
		}

		return 12;
	}

	@Override
	public final byte getTreeType() {
		return 6;
	}

	@Override
	public final double getValue(AbstractDataMatrix origin, int row, int col) {
		// Splits the combined grid into four regions: the reference block, extra columns beside
		// it, extra rows below it, and the corner where both extend. Any index no child covers
		// reads 0, as does every cell when there is no reference.
		if (referenceMatrix != null) {
			int nrRefRows = referenceMatrix.getN();
			int nrRefCols = referenceMatrix.getK();

			// original part of the reference matrix
			if (row < nrRefRows && col < nrRefCols) {
				return referenceMatrix.getValue(row, col);
			}

			// extra cols
			if (row < nrRefRows) {
				col -= nrRefCols;

				for (DataTreeInterface transform : getExtraColumns()) {
					if (transform instanceof BasicMatrixInterface) {
						BasicMatrixInterface column = (BasicMatrixInterface) transform;
						if (col < column.getK()) {
							// AbstractTransform children are called with origin passed along;
							// other children are called through plain getValue with the local
							// index.
							if (column instanceof AbstractTransform) {
								return ((AbstractTransform) column).getValue(origin, row, col);
							} else {
								return column.getValue(row, col);
							}
						} else {
							col -= column.getK();
						}
					}
				}

				return 0;
			}

			// extra rows
			else if (col < nrRefCols) {
				row -= nrRefRows;

				for (DataTreeInterface transform : getExtraRows()) {
					if (transform instanceof BasicMatrixInterface) {
						BasicMatrixInterface matrixRow = (BasicMatrixInterface) transform;
						if (row < matrixRow.getN()) {
							if (matrixRow instanceof AbstractTransform) {
								return ((AbstractTransform) matrixRow).getValue(origin, row, col);
							}
							return matrixRow.getValue(row, col);
						} else {
							row -= matrixRow.getN();
						}
					}
				}

				return 0;
			}

			// extra part
			else {
				// In the corner, extra column children are tried first against the full row index,
				// then extra row children with the row offset below the reference; a child answers
				// only when both indices fit inside it.
				col -= nrRefCols;
				for (DataTreeInterface transform : getExtraColumns()) {
					if (transform instanceof BasicMatrixInterface) {
						BasicMatrixInterface column = (BasicMatrixInterface) transform;
						if (col >= 0 && col < column.getK() && row < column.getN()) {
							if (column instanceof AbstractTransform) {
								return ((AbstractTransform) column).getValue(origin, row, col);
							} else {
								return column.getValue(row, col);
							}
						} else {
							col -= column.getK();
						}
					}
				}

				row -= nrRefRows;
				for (DataTreeInterface transform : getExtraRows()) {
					if (transform instanceof BasicMatrixInterface) {
						BasicMatrixInterface matrixRow = (BasicMatrixInterface) transform;
						if (col < matrixRow.getK() && row >= 0 && row < matrixRow.getN()) {
							if (matrixRow instanceof AbstractTransform) {
								return ((AbstractTransform) matrixRow).getValue(origin, row, col);
							} else {
								return matrixRow.getValue(row, col);
							}
						} else {
							row -= matrixRow.getN();
						}
					}
				}

				return 0;
			}
		}

		return 0;
	}

	@Override
	public final double getValue(int row, int col) {
		// Plain reads use this matrix as the origin.
		return getValue(this, row, col);
	}

	public final boolean hasMatrixChildren() {
		// Scans the DataContainer nodes for an AbstractDataMatrix child and stops at the first
		// one; once found, the field stays true on later calls without rescanning.
		for (int i = 0, iS = getTreeNodeCount(); i < iS && !hasMatrixChildren; i++) {
			if (getTreeNodeAt(i) instanceof DataContainer) {
				DataContainer container = (DataContainer) getTreeNodeAt(i);
				for (int j = 0, jS = container.getTreeNodeCount(); j < jS && !hasMatrixChildren; j++) {
					hasMatrixChildren = container.getTreeNodeAt(j) instanceof AbstractDataMatrix;
				}
			}
		}

		return hasMatrixChildren;
	}

	@Override
	public final boolean hasMissing() {
		// Short-circuits on the reference, then each extra column child, then each extra row
		// child.
		if (referenceMatrix.hasMissing()) {
			return true;
		}

		for (DataTreeInterface transform : getExtraColumns()) {
			if (transform instanceof BasicMatrixInterface && ((BasicMatrixInterface) transform).hasMissing()) {
				return true;
			}
		}

		for (DataTreeInterface transform : getExtraRows()) {
			if (transform instanceof BasicMatrixInterface && ((BasicMatrixInterface) transform).hasMissing()) {
				return true;
			}
		}

		return false;
	}

	public final boolean isIncluded(int row, int col) {
		// getDataInfo(0) is the observation side and getDataInfo(1) the variable side, as the
		// casts in isTest and isX also assume; a cell counts only when both are included.
		return getDataInfo(0).isIncluded(row) && getDataInfo(1).isIncluded(col);
	}

	@Override
	public final boolean isMissing(int row, int col) {
		// A missing reference, or any index no child covers, counts as missing, so
		// getMissingMatrix marks such cells true. The reference block goes through the inherited
		// isMissing rather than the reference matrix directly.
		if (referenceMatrix == null) {
			return true;
		}

		int nrRefRows = referenceMatrix.getN();
		int nrRefCols = referenceMatrix.getK();

		// original part of the reference matrix
		if (row < nrRefRows && col < nrRefCols) {
			return super.isMissing(row, col);
		}

		// extra cols
		if (row < nrRefRows) {
			col -= nrRefCols;
			for (DataTreeInterface transform : getExtraColumns()) {
				if (transform instanceof BasicMatrixInterface) {
					BasicMatrixInterface column = (BasicMatrixInterface) transform;
					if (col < column.getK()) {
						return column.isMissing(row, col);
					} else {
						col -= column.getK();
					}
				}
			}
		}

		// extra rows
		else if (col < nrRefCols) {
			row -= nrRefRows;
			for (DataTreeInterface transform : getExtraRows()) {
				if (transform instanceof BasicMatrixInterface) {
					BasicMatrixInterface tRow = (BasicMatrixInterface) transform;
					if (row < tRow.getN()) {
						return tRow.isMissing(row, col);
					} else {
						row -= tRow.getN();
					}
				}
			}
		}

		// extra part
		else {
			col -= nrRefCols;
			for (DataTreeInterface transform : getExtraColumns()) {
				if (transform instanceof BasicMatrixInterface) {
					BasicMatrixInterface column = (BasicMatrixInterface) transform;
					if (col >= 0 && col < column.getK() && row < column.getN()) {
						return column.isMissing(row, col);
					} else {
						col -= column.getK();
					}
				}
			}

			row -= nrRefRows;
			for (DataTreeInterface transform : getExtraRows()) {
				if (transform instanceof BasicMatrixInterface) {
					BasicMatrixInterface tRow = (BasicMatrixInterface) transform;
					if (col < tRow.getK() && row >= 0 && row < tRow.getN()) {
						return tRow.isMissing(row, col);
					} else {
						row -= tRow.getN();
					}
				}
			}

			return true;
		}

		return true;
	}

	public final boolean isTest(int row) {
		return ((ObservationInfo) getDataInfo(0)).isTest(row);
	}

	public final boolean isTrain(int row) {
		return ((ObservationInfo) getDataInfo(0)).isTrain(row);
	}

	public final boolean isX(int col) {
		return ((VariablesInfo) getDataInfo(1)).isX(col);
	}

	public final boolean isY(int col) {
		return ((VariablesInfo) getDataInfo(1)).isY(col);
	}

	public final void obsDescriptionUpdated() {
		// Only drops the cache; the next getRowDescription call rebuilds it.
		obsDesc = null;
	}

	/**
	 * Changes the description value of a variable
	 * 
	 * @param col     Column that should be renamed
	 * @param row     Description column to change
	 * @param newName New name for the column
	 */
	public void setColumnDescription(int col, int row, String newName) {
		// Returns early on a cleaned matrix or a negative index. Reference columns are renamed in
		// the parent DataSet's group and extra columns in the owning child's own column
		// description; nothing changes if that inner column is absent.
		if (isCleaned() || col < 0 || row < 0) {
			return;
		}

		int K = referenceMatrix.getK();
		if (col < K) {
			Description parDesc = (Description) ((DataSet) getTreeParent()).getVarDataInfo()
					.getGroupColumnByType(0);

			InnerColumnString ic = parDesc.getInnerColumn(row);
			if (ic != null) {
				ic.setValueLocal(col, newName);
			}
		} else {
			col -= K;
			for (DataTreeInterface child : getExtraColumns()) {
				if (child instanceof BasicMatrixInterface) {
					BasicMatrixInterface matrixColumn = (BasicMatrixInterface) child;
					if (col < matrixColumn.getK()) {
						InnerColumnString ic = matrixColumn.getColumnDescription().getInnerColumn(row);
						if (ic != null) {
							ic.setValueLocal(col, newName);
						}
						return;
					} else {
						col -= matrixColumn.getK();
					}
				}
			}
		}
	}

	@Override
	public final void setReferenceMatrix(ProgressManager inter, AbstractDataMatrix child) {
		// Nodes and their children are walked from the end so that removeTreeNodeAt does not shift
		// entries still to be visited. Matrix children stay but are cleaned up, other container
		// entries are removed, and transforms attached directly are cleaned up.
		for (int i = getTreeNodeCount() - 1; i >= 0; i--) {
			DataTreeInterface node = getTreeNodeAt(i);

			if (node instanceof DataContainer) {
				DataContainer container = (DataContainer) node;
				for (int j = container.getTreeNodeCount() - 1; j >= 0; j--) {
					if (container.getTreeNodeAt(j) instanceof AbstractDataMatrix) {
						container.getTreeNodeAt(j).cleanUp();
					} else {
						container.removeTreeNodeAt(j);
					}
				}
			} else if (node instanceof AbstractTransform) {
				((AbstractTransform) node).cleanUp();
			}
		}

		hasMatrixChildren = false;
		// Sizes are zeroed before the inherited setReferenceMatrix runs.
		N = K = 0;
		super.setReferenceMatrix(inter, child);
	}

	@Override
	public final void setValue(int row, int col, double value) {
		// Writes follow the same regions as getValue for the reference block, extra columns and
		// extra rows; indices in the corner match none of the branches.
		int nrRefRows = referenceMatrix.getN();
		int nrRefCols = referenceMatrix.getK();

		// original part of the reference matrix
		if (row < nrRefRows && col < nrRefCols) {
			referenceMatrix.setValue(row, col, value);
		}

		// extra cols
		else if (row < nrRefRows) {
			col -= nrRefCols;

			for (DataTreeInterface transform : getExtraColumns()) {
				if (transform instanceof BasicMatrixInterface) {
					BasicMatrixInterface column = (BasicMatrixInterface) transform;
					if (col < column.getK()) {
						column.setValue(row, col, value);
						return;
					} else {
						col -= column.getK();
					}
				}
			}
		}

		// extra rows
		else if (col < nrRefCols) {
			row -= nrRefRows;

			for (DataTreeInterface transform : getExtraRows()) {
				if (transform instanceof BasicMatrixInterface) {
					BasicMatrixInterface matrixRow = (BasicMatrixInterface) transform;
					if (row < matrixRow.getN()) {
						matrixRow.setValue(row, col, value);
						return;
					} else {
						row -= matrixRow.getN();
					}
				}
			}
		}
	}

	@Override
	public final void setValue(int row, int col, double value, boolean include) {
		// Same routing as the three-argument setValue, with include passed down to whichever
		// matrix owns the cell.
		int nrRefRows = referenceMatrix.getN();
		int nrRefCols = referenceMatrix.getK();

		// original part of the reference matrix
		if (row < nrRefRows && col < nrRefCols) {
			referenceMatrix.setValue(row, col, value, include);
		}

		// extra cols
		else if (row < nrRefRows) {
			col -= nrRefCols;

			for (DataTreeInterface transform : getExtraColumns()) {
				if (transform instanceof BasicMatrixInterface) {
					BasicMatrixInterface column = (BasicMatrixInterface) transform;
					if (col < column.getK()) {
						column.setValue(row, col, value, include);
						return;
					} else {
						col -= column.getK();
					}
				}
			}
		}

		// extra rows
		else if (col < nrRefCols) {
			row -= nrRefRows;

			for (DataTreeInterface transform : getExtraRows()) {
				if (transform instanceof BasicMatrixInterface) {
					BasicMatrixInterface matrixRow = (BasicMatrixInterface) transform;
					if (row < matrixRow.getN()) {
						matrixRow.setValue(row, col, value, include);
						return;
					} else {
						row -= matrixRow.getN();
					}
				}
			}
		}
	}

	/**
	 * Recomputes K as the reference getK() plus each extra column child's getK(), and N likewise
	 * from the getN() of extra row children. nrMV becomes the reference count plus each missing
	 * cell found by scanning every child cell by cell. Example: reference getK() 3 with children
	 * of getK() 2 and 4 gives K 9.
	 */
	public final void updateReferences(boolean includeTransforms) {
		if (referenceMatrix == null) {
			return;
		}

		nrMV = referenceMatrix.getNrMV();
		K = referenceMatrix.getK();

		for (DataTreeInterface transform : getExtraColumns()) {
			if (transform instanceof BasicMatrixInterface) {
				BasicMatrixInterface column = (BasicMatrixInterface) transform;
				K += column.getK();

				for (int j = 0; j < column.getN(); j++) {
					for (int k = 0; k < column.getK(); k++) {
						if (column.isMissing(j, k)) {
							nrMV++;
						}
					}
				}
			}
		}

		N = referenceMatrix.getN();
		for (DataTreeInterface transform : getExtraRows()) {
			if (transform instanceof BasicMatrixInterface) {
				BasicMatrixInterface row = (BasicMatrixInterface) transform;
				N += row.getN();

				for (int i = 0; i < row.getN(); i++) {
					for (int j = 0; j < row.getK(); j++) {
						if (row.isMissing(i, j)) {
							nrMV++;
						}
					}
				}
			}
		}

		// Clear buffers
		missingMatrix_cs = null;
		MV_Knr_cs = null;
		MV_Nnr_cs = null;
	}

	public final void varDescriptionUpdated() {
		varDesc = null;
	}

	@Override
	protected void cleanUpChild() {
		// Detaches this listener from the reference matrix's row and column descriptions before
		// the cached descriptions are cleaned up.
		if (referenceMatrix != null) {
			Description tmpDesc = referenceMatrix.getRowDescription();
			if (tmpDesc != null) {
				tmpDesc.removeListener(this);
			}

			tmpDesc = referenceMatrix.getColumnDescription();
			if (tmpDesc != null) {
				tmpDesc.removeListener(this);
			}
		}

		if (varDesc != null) {
			varDesc.cleanUp();
		}
		if (obsDesc != null) {
			obsDesc.cleanUp();
		}

		// The containers are emptied before the tree nodes themselves are cleaned in reverse
		// order, and the inherited cleanup runs last.
		getExtraColumns().clear();
		getExtraRows().clear();
		for (int i = getTreeNodeCount() - 1; i >= 0; i--) {
			getTreeNodeAt(i).cleanUp();
		}

		super.cleanUpChild();
	}

	/**
	 * Returns the container holding the matrices and transforms that make up the
	 * extra columns, or an empty container if there is none
	 * 
	 * @return the container for the added columns
	 */
	private final DataContainer getExtraColumns() {
		// Reads tree node 1. A fresh empty container is returned when it is absent, so loops run
		// zero times, but anything added to that fallback is not kept in the tree.
		if (getTreeNodeCount() > 1 && getTreeNodeAt(1) instanceof DataContainer) {
			return (DataContainer) getTreeNodeAt(1);
		}

		return new DataContainer("Cleaned", (byte) 0);
	}

	/**
	 * Returns the container holding the matrices and transforms that make up the
	 * extra rows, or an empty container if there is none
	 * 
	 * @return the container for the added rows
	 */
	private final DataContainer getExtraRows() {
		// Same lookup on tree node 0 for the row container.
		if (getTreeNodeCount() > 0 && getTreeNodeAt(0) instanceof DataContainer) {
			return (DataContainer) getTreeNodeAt(0);
		}

		return new DataContainer("Cleaned", (byte) 0);
	}
}
