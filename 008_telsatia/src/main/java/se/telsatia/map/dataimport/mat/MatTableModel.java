/*
 * Adapts a MatReaderInterface whose variables are already selected to the CellIdentifierModel used
 * by the import, reading every cell from the reader on demand for the current layer.
 */
package se.telsatia.map.dataimport.mat;

import java.io.File;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

public class MatTableModel extends CellIdentifierModel {

	final MatReaderInterface	fileReader;
	boolean						variablesAsLayers;
	/**
	 * Layer read by both cell getters; it starts at 0 and changes only through setCurrentLayer.
	 */
	int							layer	= 0;

	public MatTableModel(final MatReaderInterface reader, final boolean variablesAsLayers) {
		// Size is fixed from the reader here, so selectVariables must already have run.
		super(reader.getRowCount(), reader.getColumnCount());

		this.variablesAsLayers = variablesAsLayers;
		fileReader = reader;
		dataType = reader.getDataType();

	}

	@Override
	public void autoIdentifyData(ProgressManager pm, final int startindex) {

		// Each of the reader's extra columns, then extra rows, is registered with addInterval, and
		// the first of each is made primary; with zero extras nothing is marked.
		for (int i = 0; i < fileReader.getExtraColsCount(); i++) {
			addInterval(1, i, (byte) 1);
			if (i == 0) {
				setPrimaryCol(0);
			}
		}

		for (int i = 0; i < fileReader.getExtraRowsCount(); i++) {
			addInterval(0, i, (byte) 0);
			if (i == 0) {
				setPrimaryRow(0);
			}
		}
	}

	@Override
	public final int[] getDataOrder() {
		if (transpose) {
			return new int[] { 1, 0, 2 };
		} else {
			return new int[] { 0, 1, 2 };
		}
	}

	@Override
	public final FastDecimal getDoubleAt_Transpose(final int row, final int column, final FastDecimal buffer) {
		return fileReader.getDouble(row, column, layer, buffer);
	}

	@Override
	public final int getLayerCount() {
		return fileReader.getLayerCount();
	}

	@Override
	public final String getLayerName(final int layer) {
		return fileReader.getLayerName(layer);
	}

	@Override
	public File getRootFolder() {
		File firstFile = new File(fileReader.getPath());
		// A path naming a directory, or one that does not exist, is returned as it is.
		if (firstFile.isFile()) {
			firstFile = firstFile.getParentFile();
		}
		return firstFile;
	}

	@Override
	public final Object getValueAt_Transpose(final int row, final int column) {
		return fileReader.getString(row, column, layer);
	}

	@Override
	public final void setCurrentLayer(final int index) {
		layer = index;
	}

}
