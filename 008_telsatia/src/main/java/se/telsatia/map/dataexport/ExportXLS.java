/*
 * Writes the table model into a single-sheet Excel workbook through the jxl library, with header
 * rows on top, row-description columns on the left and data in the rest. saveXLS creates the
 * workbook at the inherited file, names the sheet after the matrix's toString, fills it with
 * writeSheet, then writes and closes it; any exception is logged and shown and false is returned.
 * writeSheet colours header cells light green, description columns light turquoise and missing or
 * unparsable data red.
 */
package se.telsatia.map.dataexport;

import java.util.Locale;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.data.sparsetable.SparseModel;

public class ExportXLS extends AbstractExportInfo {

  @Override
  public String getDescription() {
    return "Excel files (*.xls)";
  }

  @Override
  public String getExt() {
    return "xls";
  }

  public boolean saveXLS(String missingValue, ProgressManager progress) {
    try {
      WorkbookSettings wbSettings = new WorkbookSettings();
      // The workbook locale is fixed instead of taken from the system default.
      wbSettings.setLocale(Locale.of("en", "EN"));
      //create workbook
      WritableWorkbook workbook = Workbook.createWorkbook(file, wbSettings);
      writeSheet(workbook.createSheet(model.getMatrix().toString(), 0), missingValue, progress);
      // Cells reach the file only when the workbook is written, so write must come before close.
      workbook.write();
      workbook.close();
      return true;
    } catch (Exception e1) {
      ErrorHandler.logAndShowEvinceErrorDialogForException(e1);
      return false;
    }


  }

  @Override
  protected void SaveNow(ProgressManager progress) {
    saveXLS("MV", progress);
  }




  /**
   * jxl cells take column first and then row, so each cell is placed at sheet column c, row r of
   * the combined grid.
   */
  private void writeSheet(WritableSheet s, String missingValue, ProgressManager progress) throws WriteException {

    int rowDescLength = model.getColumnDescriptionCount();
    int colDescLength = model.getRowDescriptionCount();
    int rowCount = model.getRowCount();
    int colCount = model.getColumnCount();

    if (model instanceof SparseModel) {
      rowCount = model.getMatrix().getN();
      colCount = model.getMatrix().getK();
    }

    // Create cell formats
    WritableCellFormat normalFormat = new WritableCellFormat(WritableWorkbook.ARIAL_10_PT);
    WritableCellFormat errorFormat = new WritableCellFormat(WritableWorkbook.ARIAL_10_PT);
    errorFormat.setBackground(Colour.RED);
    WritableCellFormat rowDescFormat = new WritableCellFormat(WritableWorkbook.ARIAL_10_PT);
    rowDescFormat.setBackground(Colour.LIGHT_TURQUOISE);
    WritableCellFormat colDescFormat = new WritableCellFormat(WritableWorkbook.ARIAL_10_PT);
    colDescFormat.setBackground(Colour.LIGHT_GREEN);

    // Progress advances once per sheet row, header rows included.
    progress.setMaximumAndReset(rowCount + rowDescLength);

    for (int r = 0; r < rowCount + rowDescLength; r++) {
      for (int c = 0; c < colCount + colDescLength; c++) {
        if (r >= rowDescLength && c >= colDescLength) {
          // normal data
          boolean error = model.getMatrix().isMissing(r - rowDescLength, c - colDescLength);
          Object o = model.getRenderedTableValue(r - rowDescLength, c - colDescLength);
          Double d = SimpleTableModel.parseObject(o);
          if (d != null) {
            s.addCell(new jxl.write.Number(c, r, d));
          } else {
            if (o instanceof String) {
              if (error) {
                s.addCell(new Label(c, r, (String) o, errorFormat));
              } else {
                s.addCell(new Label(c, r, (String) o, normalFormat));
              }
            } else {
              s.addCell(new Label(c, r, missingValue, errorFormat));
            }
          }
        } else if (r < rowDescLength) {
          // header rows
          if (c >= colDescLength) {
            String desc = model.getRowDescription(r, c - colDescLength);
            s.addCell(new Label(c, r, desc, colDescFormat));
          } else {
            // The top-left corner cells carry the description titles in the header colour.
            s.addCell(new Label(c, r, model.getRowDescriptionTitle(c), colDescFormat));
          }
        } else {
          // description columns
          String desc = model.getColumnDescriptionSorted(r - rowDescLength, c);
          // Description cells use the sorted row index so they line up with the rendered data
          // beside them.
          s.addCell(new Label(c, r, desc, rowDescFormat));
        }
      }
      progress.incStep();
    }
  }


}
