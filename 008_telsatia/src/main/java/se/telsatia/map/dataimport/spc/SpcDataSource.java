/*
 * Presents SpcObservations as a table: row 0 holds wavelength headers and each later row holds one
 * observation's variables, optionally preceded by a filename column. Cell reads subtract one from
 * the row to skip the header and, when filenames are included, one from the column to skip that
 * column. Numeric reads return an error value for both header cells and filenames.
 */
package se.telsatia.map.dataimport.spc;

import java.io.IOException;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * A table-model for SPC files.
 * 
 */
public class SpcDataSource extends CellIdentifierModel {
	private final boolean includeFileNames;

	private final SpcObservations values;

	/**
	 * @param values
	 * @param includeFileNames
	 * @throws IOException
	 * @throws IndexOutOfBoundsException
	 */
	public SpcDataSource(final SpcObservations values,
			final boolean includeFileNames) throws IOException,
			IndexOutOfBoundsException {
		// With no observations, getLastObservation throws IndexOutOfBoundsException. The column
		// count comes from the last observation alone, so a shorter observation would fail on
		// read.
		super(values.getObservationCount() + 1, values.getLastObservation()
				.getVariableCount()
				+ (includeFileNames ? 1 : 0));
		this.values = values;
		this.includeFileNames = includeFileNames;
	}

	@Override
	public void autoIdentifyData(ProgressManager progressManager, int layer) {
		setPrimaryRow(0);

		addInterval(0, 0, (byte) 0);
		if (includeFileNames) {
			addInterval(1, 0, (byte) 1);
		}
	}

	@Override
	public final FastDecimal getDoubleAt_Transpose(int row, int column, FastDecimal buffer) {
		if (row == 0) {
			// first row - header
			return buffer.error();
		} else {
			SpcObservations.Observation obv = values.getObservationAt(row - 1);
			if (includeFileNames) {
				if (column == 0) {
					return buffer.error();
				} else {
					// Example: with filenames on, column 3 reads variables[2].
					column--;
				}
			}
			return buffer.setValue(obv.getVariables()[column]);
		}
	}

	@Override
	public Object getValueAt_Transpose(final int row, final int column) {
		if (row == 0) {
			// first row - header
			if (includeFileNames) {
				if (column == 0) {
					return "";
				} else {
					return values.getWavelength(column - 1);
				}
			} else {
				return values.getWavelength(column);
			}
		} else {
			SpcObservations.Observation obv = values.getObservationAt(row - 1);
			if (includeFileNames) {
				if (column == 0) {
					return obv.getFilename();
				} else {
					return String.valueOf(obv.getVariables()[column - 1]);
				}
			} else {
				return String.valueOf(obv.getVariables()[column]);
			}
		}

	}

}
