/*
 * Writes the table model as an HTML table to the chosen file. SaveNow passes "MV" as the
 * missing-value text to saveHTML. saveHTML walks one grid: header rows above the data rows, and
 * description columns left of the data columns. It escapes all text and reports one progress step
 * per written row.
 */
package se.telsatia.map.dataexport;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.data.sparsetable.SparseModel;

/**
 * Writes the model as an HTML table, laid out as the Excel export: header rows on top, description
 * columns on the left.
 */
public class ExportHTML extends AbstractExportInfo {

  @Override
  public String getDescription() {
    return "HTML files (*.html)";
  }

  @Override
  public String getExt() {
    return "html";
  }

  public boolean saveHTML(String missingValue, ProgressManager progress) {
    // Header rows are counted from the column description count and description columns from the
    // row description count.
    int rowDescLength = model.getColumnDescriptionCount();
    int colDescLength = model.getRowDescriptionCount();
    int rowCount = model.getRowCount();
    int colCount = model.getColumnCount();

    // Sparse models take their size from the matrix, as in the other exports.
    if (model instanceof SparseModel) {
      rowCount = model.getMatrix().getN();
      colCount = model.getMatrix().getK();
    }

    // One step per grid row, header rows included, to match incStep below; 2 header rows and 10
    // data rows give a maximum of 12.
    progress.setMaximumAndReset(rowCount + rowDescLength);

    // UTF-8 here matches the charset declared in the meta tag. Try-with-resources closes the
    // writer whether writing succeeds or fails.
    try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
      out.write("<html><head><meta charset=\"UTF-8\"><title>");
      out.write(escape(String.valueOf(model.getMatrix())));
      out.write("</title></head><body>");
      out.newLine();
      out.write("<table border=\"1\" cellspacing=\"0\" cellpadding=\"2\">");
      out.newLine();
      for (int r = 0; r < rowCount + rowDescLength; r++) {
        out.write("<tr>");
        for (int c = 0; c < colCount + colDescLength; c++) {
          // Grid cell (r, c) shows data cell (r - rowDescLength, c - colDescLength); with 2 header
          // rows and 1 description column, grid cell (3, 4) shows data (1, 3).
          if (r >= rowDescLength && c >= colDescLength) {
            Object o = model.getRenderedTableValue(r - rowDescLength, c - colDescLength);
            Double d = SimpleTableModel.parseObject(o);
            out.write("<td>");
            // Values that parse as numbers are written through Double.toString, so 5 becomes
            // "5.0". Other strings are escaped as text, and anything else gets the missing-value
            // text.
            if (d != null) {
              out.write(d.toString());
            } else if (o instanceof String) {
              out.write(escape((String) o));
            } else {
              out.write(escape(missingValue));
            }
            out.write("</td>");
          } else if (r < rowDescLength) {
            // header rows; the corner cells hold the titles of the description columns
            String desc = c >= colDescLength ? model.getRowDescription(r, c - colDescLength) : model.getRowDescriptionTitle(c);
            out.write("<th>" + escape(desc) + "</th>");
          } else {
            // description columns
            out.write("<th>" + escape(model.getColumnDescriptionSorted(r - rowDescLength, c)) + "</th>");
          }
        }
        out.write("</tr>");
        out.newLine();
        progress.incStep();
      }
      out.write("</table></body></html>");
      out.newLine();
      return true;
    } catch (Exception e) {
      // Failures are reported here and turn into false, so SaveNow never throws for I/O errors.
      ErrorHandler.logAndShowEvinceErrorDialogForException(e);
      return false;
    }
  }

  @Override
  protected void SaveNow(ProgressManager progress) {
    saveHTML("MV", progress);
  }

  /**
   * The & is replaced first so that the & inside &lt; and &gt; is not escaped again. Null becomes
   * an empty cell.
   */
  private static String escape(String text) {
    if (text == null) {
      return "";
    }
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
