/*
 * Copies the model's rendered values into values[column][row]. Cells that do not parse as numbers
 * become NaN. The array is written as one float64 dataset with the HDF5 library, named from the
 * matrix, or from the model when there is no matrix, through ExportMAT.getCorrectVariableName.
 * SaveNow ignores the boolean result.
 */
package se.telsatia.map.dataexport;

import ch.systemsx.cisd.hdf5.HDF5Factory;
import ch.systemsx.cisd.hdf5.IHDF5Writer;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.dataexport.matlab.ExportMAT;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;

/**
 * Writes the values of the model to an HDF5 file as one two-dimensional dataset of dimension
 * [columns, rows], the layout the HDF import reads; missing values are written as NaN.
 */
public class ExportHdf extends AbstractExportInfo {

  @Override
  public String getDescription() {
    return "HDF5 files (*.h5)";
  }

  @Override
  public String getExt() {
    return "h5";
  }

  public boolean saveHdf(ProgressManager progress) {
    int rowCount = model.getRowCount();
    int colCount = model.getColumnCount();
    AbstractDataMatrix matrix = model.getMatrix();

    // The outer loop runs over columns, so progress counts columns, not rows.
    progress.setMaximumAndReset(colCount);
    double[][] values = new double[colCount][rowCount];
    for (int c = 0; c < colCount; c++) {
      for (int r = 0; r < rowCount; r++) {
        Double d = SimpleTableModel.parseObject(model.getRenderedTableValue(r, c));
        values[c][r] = d != null ? d : Double.NaN;
      }
      progress.incStep();
    }

    // Stays null when open fails, so finally only closes a writer that was opened; a failing
    // writeMatrix still gets its writer closed.
    IHDF5Writer writer = null;
    try {
      writer = HDF5Factory.open(file);
      writer.float64().writeMatrix(ExportMAT.getCorrectVariableName(String.valueOf(matrix != null ? matrix : model)), values);
      return true;
    } catch (Exception e) {
      ErrorHandler.logAndShowEvinceErrorDialogForException(e);
      return false;
    } finally {
      if (writer != null) {
        writer.close();
      }
    }
  }

  @Override
  protected void SaveNow(ProgressManager progress) {
    saveHdf(progress);
  }
}
