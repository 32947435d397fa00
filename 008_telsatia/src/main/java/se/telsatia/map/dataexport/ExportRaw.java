/*
 * Writes the table model to a delimited text file, one line per row, with optional header rows,
 * row-description columns, category columns and script-supplied variable and description columns
 * placed before the data. saveRaw reads its options from the inherited properties and the shared
 * check box, works out the column layout, then walks every cell of the combined grid row by row,
 * writing a separator between cells and stepping the progress manager once per line.
 * addExportSettings puts the check box on the settings panel, and SaveNow runs the export with a
 * tab separator and "MV" for missing cells.
 */
package se.telsatia.map.dataexport;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.data.sparsetable.SparseModel;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.main.script.ScriptHelper;

public class ExportRaw extends AbstractExportInfo {
  /**
   * Static, so one check box is shared by every ExportRaw and its selection carries over between
   * exports; when ticked and no classname property is set, every category column is exported.
   */
  private static final JCheckBox includeClassesCheckBox = new JCheckBox("Include categories", false);

  @Override
  public String getDescription() {
    return "Ascii files (*.txt)";
  }

  @Override
  public String getExt() {
    return "txt";
  }

  /**
   * Returns true once the file is written and false after any exception, which is shown in an
   * error dialog and logged; missingString replaces cells whose rendered value is neither a number
   * nor a string.
   */
  public boolean saveRaw(char separator, String missingString, ProgressManager progress) {
    try {
      boolean append = false;
      boolean header = true;
      boolean obsheader = true;
      DecimalFormat decimalFormat = null;
      String[] desc = null;
      String[] variable = null;
      String className = null;
      HashMap<String, Short> classIndex = null;

      // Without properties every option keeps its default: overwrite, header rows and row
      // descriptions written, no extra columns, numbers printed with Double.toString.
      if (properties != null) {
        if (ScriptHelper.hasKey(properties, "append")) {
          append = ScriptHelper.getPropertyBool(properties, "append");
        }
        if (ScriptHelper.hasKey(properties, "description")) {
          desc = ScriptHelper.getProperty(properties, "description").split(";");
        }
        if (ScriptHelper.hasKey(properties, "variable")) {
          // The first variable entry is the header text and entry row+1 belongs to data row row,
          // so the list needs at least rowCount+1 entries.
          variable = ScriptHelper.getProperty(properties, "variable").split(";");
        }
        if (ScriptHelper.hasKey(properties, "header")) {
          header = ScriptHelper.getPropertyBool(properties, "header");
        }
        if (ScriptHelper.hasKey(properties, "obsheader")) {
          obsheader = ScriptHelper.getPropertyBool(properties, "obsheader");
        }
        if (ScriptHelper.hasKey(properties, "classname")) {
          className = ScriptHelper.getProperty(properties, "classname");
        }
        if (ScriptHelper.hasKey(properties, "classindex")) {
          classIndex = (HashMap<String, Short>) properties.get("classindex");
        }

        if (ScriptHelper.hasKey(properties, "decimalseparator")) {
          // Only the first character is used; grouping is off and fraction digits are not cut
          // short, so with ',' the value 3.25 prints as "3,25" and 2.0 as "2", where
          // Double.toString would give "2.0".
          char c = ScriptHelper.getProperty(properties, "decimalseparator").charAt(0);
          decimalFormat = new DecimalFormat();
          decimalFormat.setGroupingUsed(false);
          decimalFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
          DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
          symbols.setDecimalSeparator(c);
          decimalFormat.setDecimalFormatSymbols(symbols);
        }
      }

      // Appending to an existing file drops the header rows so they are not repeated inside the
      // file; obsheader still decides the leading columns.
      if (append && file.exists()) {
        header = false;
      }
      boolean includeClasses = includeClassesCheckBox.isSelected();
      List<InnerColumnClass> clsCols = new ArrayList<>();
      if (includeClasses || className != null) {
        AbstractDataInfo primaryDM = model.getPrimaryDataInfo();
        if (primaryDM != null) {
          Transformations transNode = primaryDM.getTransformationNode();
          int col1 = transNode.getColumnCount();
          for (int i = 0; i < col1; i++) {
            // column type 4 holds a class column
            if (transNode.getColumnType(i) == 4) {
              InnerColumnClass col = (InnerColumnClass) transNode.getInnerColumn(i);
              // With no classname every class column is taken in column order; with one, only the
              // first column of that name is kept and later ones with the same name are ignored.
              if (className == null) {
                clsCols.add(col);
              } else if ((col).getName().equals(className)) {
                if (clsCols.size() <= 0) {
                  clsCols.add(col);
                }
              }
            }
          }
        }
      }
      int startRow = 0;
      if (header) {
        startRow = model.getColumnDescriptionCount();
      }
      int descCols = 0;
      if (obsheader) {
        descCols = model.getRowDescriptionCount();
      }
      // Layout from the left: descCols row-description columns, the class columns, one variable
      // column if given, the desc columns, then the data. Example: 2 row descriptions, 1 class
      // column, a variable and 3 desc entries give startCol 2+1+3+1 = 7.
      int startCol = descCols + clsCols.size();
      if (desc != null) {
        startCol += desc.length;
      }
      if (variable != null) {
        startCol++;
      }
      int[] ref = model.getPrimaryRef();

      int rowCount = model.getRowCount();
      int colCount = model.getColumnCount();

      // A sparse model takes its dimensions from the matrix instead of the table model.
      if (model instanceof SparseModel) {
        rowCount = model.getMatrix().getN();
        colCount = model.getMatrix().getK();
      }

      progress.setMaximumAndReset(rowCount + startRow);

      try (BufferedWriter out = new BufferedWriter(new FileWriter(file, append))) {
        AbstractDataMatrix matrix = model.getMatrix();

        // This shortcut applies only with no header rows or leading columns and a matrix matching
        // the table size; it writes matrix.getValue directly, skipping rendered values, the
        // decimal format and missingString, and returns early.
        if (UpdateHelper.Product.isRunningProductBreezeSuite()) {
          // no row or col description
          if (startRow==0 && startCol==0 && matrix!=null && matrix.getN()==rowCount && matrix.getK()==colCount) {
            StringBuilder sb = new StringBuilder();
            for (int i=0; i<rowCount; i++ ) {
              for (int j=0; j<colCount; j++) {
                if (j > 0) {
                  sb.append(separator);
                }
                sb.append(matrix.getValue(i, j));
              }

              out.write(sb.toString());
              out.newLine();
              sb.setLength(0);
              progress.incStep();
            }
            return true;
          }
        }

        for (int r = 0; r < rowCount + startRow; r++) {
          for (int c = 0; c < colCount + startCol; c++) {
            if (r >= startRow && c >= startCol) {
              Object o = model.getRenderedTableValue(r - startRow, c - startCol);
              // Rendered values that parse to a number are reformatted; other strings are written
              // as shown, and anything else becomes missingString.
              Double d = SimpleTableModel.parseObject(o);
              if (d != null) {
                if (decimalFormat != null) {
                  out.write((decimalFormat.format(d)));
                } else {
                  out.write(d.toString());
                }
              } else {
                if (o instanceof String) {
                  out.write((String) o);
                } else {
                  out.write(missingString);
                }
              }
            } else if (r < startRow) {
              // In header rows class columns get the class name, data columns the row descriptions
              // and leading columns their titles, while desc columns stay empty.
              if (c >= descCols && c < descCols + clsCols.size()) {
                out.write((clsCols.get(c - descCols)).getName());
              } else {
                // In header rows only the variable column takes variable[0]; it follows the row
                // description and class columns.
                if (variable != null && c == descCols + clsCols.size()) {
                  out.write(variable[0]);
                } else if (c >= startCol) {
                  out.write(model.getRowDescription(r, c - startCol));
                } else if (c < descCols) {
                  String columnTitle = model.getRowDescriptionTitle(c);
                  out.write(columnTitle);
                }
              }
            } else {
              int row = r - startRow;
              if (c < descCols) {
                String desc1 = model.getColumnDescriptionSorted(row, c);
                if (desc1 != null) {
                  out.write(desc1);
                }
              } else {
                int col = c - descCols;
                if (col < clsCols.size()) {
                  InnerColumnClass info = clsCols.get(col);
                  // Class values are read by underlying row: the sorted position becomes a model
                  // row and, when a primary reference exists, is mapped through it to the primary
                  // data row.
                  int rowIndex = model.getSortIndexForRow(row);
                  if (ref != null) {
                    rowIndex = ref[rowIndex];
                  }

                  short value = info.getValueShort(rowIndex);
                  String classString = info.getObject().getTypeDescription(value);

                  // classindex swaps each category description for its mapped number.
                  if (classIndex != null) {
                    out.write(classIndex.get(classString).toString());
                  } else {
                    out.write(classString);
                  }
                } else {
                  if (variable != null && col == clsCols.size()) {
                    out.write(variable[row + 1]);
                  } else {
                    // Desc entries are one value per column, so every data row repeats the same
                    // text.
                    out.write((desc[col - clsCols.size() - (variable != null ? 1 : 0)]));
                  }
                }
              }
            }

            // Example: 5 cells in a line get separators after cells 0 to 3 and none after cell 4.
            if ((c + 1) != colCount + startCol) {
              out.write(separator);
            }
          }

          out.newLine();
          progress.incStep();
        }
      }
      return true;
    } catch (Exception ex) {
      // The dialog is parented to the progress window when a progress manager is given.
      JOptionPane.showConfirmDialog(
          progress != null ? progress.getWindow() : null, ex.getMessage(),
          "Cannot save file", JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE);
      ErrorHandler.logAndReportException(ex);
      return false;
    }
  }

  @Override
  protected void addExportSettings(JPanel configPanel, Properties properties) {
    super.addExportSettings(configPanel, properties);
    // The check box is placed at grid cell (0,1) of the panel's GridBag layout.
    configPanel.add(includeClassesCheckBox,
        new GridBagConstraints(0, 1, 0, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0)
    );
  }

  @Override
  protected void SaveNow(ProgressManager progress) {
    saveRaw('\t', "MV", progress);
  }
}
