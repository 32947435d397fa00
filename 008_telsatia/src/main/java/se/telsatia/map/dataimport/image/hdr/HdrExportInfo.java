/*
 * Writes a foldable data matrix as an ENVI image: a text header with the data file's base name and
 * .hdr, then a raw binary data file. saveHdr wraps the model's matrix in a FoldMatrix when needed,
 * takes a default value type from the first layer of the underlying data, lets script properties
 * override type and interleave, and then calls saveHdrHeaderFile before writeFoldMatrix.
 * writeFoldMatrix picks a DataTypeWriter and one of three loop orders. Each loop fills a byte
 * buffer with little-endian values and writes it one line or one band at a time while stepping the
 * progress manager. The interleave and datatype fields are the shared state: the settings combos
 * feed them through script properties, and both the header and the data writers read them.
 */
package se.telsatia.map.dataimport.image.hdr;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.data.SimpleTableModel;
import se.telsatia.map.dataexport.AbstractExportInfo;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.FoldMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrixByte;
import se.telsatia.map.datasetcontainer.matrix.MVmatrixFloat;
import se.telsatia.map.datasetcontainer.matrix.MVmatrixShort;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.script.ScriptHelper;

public class HdrExportInfo extends AbstractExportInfo {
  /**
   * Text placed inside the braces of the header's description line; when null the header gets
   * empty braces.
   */
  String decription;

  /**
   * Encodes one double into a fixed number of bytes at a buffer offset; the writers advance their
   * position by getNumberOfBytes after each call, so the two methods must agree.
   */
  interface DataTypeWriter{
    int getNumberOfBytes();
    void putTypeInBuffert(byte[] buffert,int pos,double val);
  }

  /**
   * Writes the full IEEE 754 bit pattern of the value, low byte first; for example 1.0 has bits
   * 0x3FF0000000000000 and becomes 00 00 00 00 00 00 F0 3F.
   */
  static class DoubleType implements DataTypeWriter {

    @Override
    public int getNumberOfBytes() {
      return 8;
    }

    @Override
    public void putTypeInBuffert(byte[] buffer,int pos,double val) {
      long bits = Double.doubleToLongBits(val);
      // LSB first
      buffer[7 + pos] = (byte)((bits >> 56) & 0xff);
      buffer[6 + pos] = (byte)((bits >> 48) &0xff);
      buffer[5 + pos] = (byte)((bits >> 40) &0xff);
      buffer[4 + pos] = (byte)((bits>> 32) &0xff);
      buffer[3 + pos] = (byte)((bits>> 24) &0xff);
      buffer[2 + pos] = (byte)((bits>> 16) &0xff);
      buffer[1 + pos] = (byte)((bits>> 8) &0xff);
      buffer[pos] = (byte)((bits) &0xff);
    }

  }

  /**
   * Narrows to float before taking the bits, so precision beyond float is lost; 1.0 becomes 00 00
   * 80 3F.
   */
  static class FloatType implements DataTypeWriter {

    @Override
    public int getNumberOfBytes() {
      return 4;
    }

    @Override
    public void putTypeInBuffert(byte[] buffer,int pos,double v) {
      int bits = Float.floatToIntBits((float)v);
      // LSB first
      buffer[3 + pos] = (byte)((bits >> 24) & 0xff);
      buffer[2 + pos] = (byte)((bits >> 16) &0xff);
      buffer[1 + pos] = (byte)((bits >> 8) &0xff);
      buffer[pos] = (byte)((bits) &0xff);
    }

  }

  /**
   * Truncates toward zero to int, then keeps the low 16 bits; 70000.9 becomes 70000 = 0x11170,
   * kept as 0x1170 = 4464 and written as 70 11.
   */
  static class ShortType implements DataTypeWriter {

    @Override
    public int getNumberOfBytes() {
      return 2;
    }


    @Override
    public void putTypeInBuffert(byte[] buffer,int pos,double val) {
      short bits = (short)((int)val);
      // LSB first
      buffer[1 + pos] = (byte)((bits >> 8) &0xff);
      buffer[pos] = (byte)((bits) &0xff);
    }

  }

  /**
   * Truncates to int and keeps the low 8 bits, so 200 is stored as the byte 0xC8 and 300 as 0x2C;
   * NaN becomes 0 through the int cast.
   */
  static class ByteType implements DataTypeWriter {

    @Override
    public int getNumberOfBytes() {
      return 1;
    }


    @Override
    public void putTypeInBuffert(byte[] buffer,int pos,double val) {
      byte bits = (byte)((int)val);
      buffer[pos] = bits;
    }

  }

  @Override
  public String getDescription() {
     return "ENVI File (*.raw)";
  }

  @Override
  public String getExt() {
    // Extension of the data file only; saveHdrHeaderFile writes the header beside it with the same
    // base name and .hdr.
    return "raw";
  }

  /**
   * BSQ_COL is offered in the settings and in the "dataorder" property, but writeFoldMatrix writes
   * it as BIP and the header names it "bip".
   */
  private enum Interleaves{BSQ,BIL,BIP,BSQ_COL};
  private enum Datatype{BYTE,SHORT,FLOAT,DOUBLE};

  /**
   * Interleave survives between exports: saveHdr changes it only when a recognised dataorder
   * property is present, so it starts as BIL and otherwise keeps the last value.
   */
  Interleaves interleave=Interleaves.BIL;
  /**
   * Unlike interleave, saveHdr resets this on every call from the source data before any datatype
   * property is applied.
   */
  Datatype datatype=Datatype.FLOAT;

  @Override
  public boolean isImageSave() {
    return true;
  }

  /**
   * Returns true only when the header and the data file were both written; an IOException is
   * reported, while an OutOfMemoryError returns false without a report.
   */
  public boolean saveHdr(String filename,ProgressManager progressMgr,Properties properties) {

    try {
      AbstractDataMatrix matrix = model.getMatrix();
      boolean foldcreated = false;
      FoldMatrix foldMatrix = null;
      // A non-fold matrix is wrapped here and the wrapper is cleaned up after the data is written,
      // but a FoldMatrix from the model is left as is.
      if (matrix instanceof FoldMatrix) {
        foldMatrix = (FoldMatrix) matrix;
      } else {
        foldMatrix = new FoldMatrix(matrix);
        foldcreated = true;
      }
      // Default data type follows the first layer of the original data
      AbstractDataMatrix orgDataMatrix = foldMatrix.getRootReferencedMatrix();
      AbstractDataMatrix tmp = null;
      // When the root is not a non-empty LayerMatrix, tmp stays null and the chain below falls
      // through to DOUBLE.
      if (orgDataMatrix != null && orgDataMatrix.size() > 0 && orgDataMatrix instanceof LayerMatrix) {
        LayerMatrix layerM = (LayerMatrix) orgDataMatrix;
        tmp = layerM.getMatrixAt(0);
      }
      if (tmp instanceof MVmatrixByte) {
        datatype = Datatype.BYTE;
      } else if (tmp instanceof MVmatrixShort) {
        datatype = Datatype.SHORT;
      } else if (tmp instanceof MVmatrixFloat) {
        datatype = Datatype.FLOAT;
      } else {
        datatype = Datatype.DOUBLE;
      }
      // A failure while reading properties is reported but does not stop the export; the types
      // already chosen are kept.
      try {
        // read the properties
        if (properties != null) {
          String value;
          // Matching ignores case, and any datatype value other than byte, short or float selects
          // DOUBLE.
          if (ScriptHelper.hasKey(properties, "datatype")) {
            value = ScriptHelper.getProperty(properties, "datatype");
            if (value.equalsIgnoreCase("byte")) {
              datatype = Datatype.BYTE;
            } else if (value.equalsIgnoreCase("short")) {
              datatype = Datatype.SHORT;
            } else if (value.equalsIgnoreCase("float")) {
              datatype = Datatype.FLOAT;
            } else {
              datatype = Datatype.DOUBLE;
            }
          }
          // An unrecognised dataorder value leaves interleave unchanged.
          if (ScriptHelper.hasKey(properties, "dataorder")) {
            value = ScriptHelper.getProperty(properties, "dataorder");
            if (value.equalsIgnoreCase("bsq")) {
              interleave = Interleaves.BSQ;
            } else if (value.equalsIgnoreCase("bil")) {
              interleave = Interleaves.BIL;
            } else if (value.equalsIgnoreCase("bip")) {
              interleave = Interleaves.BIP;
            } else if (value.equalsIgnoreCase("bsq_col")) {
              interleave = Interleaves.BSQ_COL;
            }
          }
        }
      } catch (Exception err) {
        ErrorHandler.logAndReportException(err);
      }
      // The header goes first and reads the same interleave and datatype fields that
      // writeFoldMatrix uses; a failing data write does not remove it.
      saveHdrHeaderFile(matrix);
      boolean ok = writeFoldMatrix(foldMatrix, progressMgr);
      if (foldcreated) {
        foldMatrix.cleanUp();
      }
      if (ok) {
        return true;
      }
    } catch (IOException e) {
      ErrorHandler.logAndReportException(e);
    } catch (OutOfMemoryError e) {
      return false;
    }
    return false;
  }


  @Override
  public boolean supportTableModel(SimpleTableModel model) {
    // Only matrices that exist and report themselves foldable can be exported, since both the
    // header and the writers read them through a FoldMatrix.
    return model.getMatrix()!=null && model.getMatrix().isFoldable();
  }

  /**
   * Band-interleaved-by-line writer. As saveHdrHeaderFile labels a wrapped matrix, getN is lines,
   * getK is samples (named bands here) and getFoldsize is bands (named cols here), so each line
   * holds every header band in turn with its samples inside. With FLOAT, foldsize 3 and K 4 the
   * line buffer is 3*4*4 = 48 bytes, and one progress step is taken per line.
   */
  public void writeFoldMatrixBIL(ProgressManager progressMgr,RandomOutputStream fileOutputStream,
      FoldMatrix foldMatrix,DataTypeWriter dataTypeWriter) throws IOException {
    int rows = foldMatrix.getN();
    int cols = foldMatrix.getFoldsize();
    int bands = foldMatrix.getK();
    byte[] buffer = new byte[cols * bands * dataTypeWriter.getNumberOfBytes()];
    int[] fNref = foldMatrix.getFNref();
    int ymax = foldMatrix.getYmax();
    AbstractDataMatrix orgDataMatrix = foldMatrix.getReferencedMatrix();
    progressMgr.setMaximumAndReset(rows);

    for (int row = 0; row < rows; row++) {
      int y = row;
      int buffpos = 0;
      for (int col = 0; col < cols; col++) {
        for (int b = 0; b < bands; b++) {
          // Row index into the referenced data for sample b of line y; with ymax 100, b 2 and y 5
          // it is 205.
          int index = b * ymax + y; // index in band mode
          if (fNref != null) {
            // When the fold has a reference table the computed index is looked up in it; a
            // negative result means no data and writes 0.
            index = fNref[index];
          }
          double val = 0;
          if (index >= 0) {
            val = orgDataMatrix.getFoldValue(index, col);
          }
          dataTypeWriter.putTypeInBuffert(buffer,buffpos, val);
          buffpos += dataTypeWriter.getNumberOfBytes();
        }
      }
      fileOutputStream.write(buffer);
      progressMgr.incStep();
    }
  }

  /**
   * Band-interleaved-by-pixel writer: the same line buffer as writeFoldMatrixBIL, but each sample
   * (b) carries all its header bands (col) together, so the index lookup happens once per sample
   * rather than once per value.
   */
  public void writeFoldMatrixBIP(ProgressManager progressMgr,RandomOutputStream fileOutputStream,
      FoldMatrix foldMatrix,DataTypeWriter dataTypeWriter) throws IOException {
    int rows = foldMatrix.getN();
    int cols = foldMatrix.getFoldsize();
    int bands = foldMatrix.getK();
    int[] fNref = foldMatrix.getFNref();
    int ymax = foldMatrix.getYmax();
    AbstractDataMatrix orgDataMatrix = foldMatrix.getReferencedMatrix();
    progressMgr.setMaximumAndReset(rows);
    byte[] buffer = new byte[cols * bands * dataTypeWriter.getNumberOfBytes()];
    for (int row = 0; row < rows; row++) {
      int y = row;
      int buffpos = 0;
      for (int b = 0; b < bands; b++) {
        int index = b * ymax + y; // index in band mode
        if (fNref != null) {
          index = fNref[index];
        }
        for (int col = 0; col < cols; col++) {
          double val = 0;
          if (index >= 0) {
            val = orgDataMatrix.getFoldValue(index, col);
          }
          dataTypeWriter.putTypeInBuffert(buffer,buffpos, val);
          buffpos += dataTypeWriter.getNumberOfBytes();
        }
      }
      fileOutputStream.write(buffer);
      progressMgr.incStep();
    }
  }

  /**
   * Band-sequential writer: the outer loop runs over header bands (col), and each pass fills one
   * whole band plane of lines times samples, so the buffer holds getN*getK values and progress
   * counts bands, not lines.
   */
  public void writeFoldMatrixBSQ(ProgressManager progressMgr,RandomOutputStream fileOutputStream,FoldMatrix foldMatrix,DataTypeWriter dataTypeWriter) throws IOException {
    int rows = foldMatrix.getN();
    int cols = foldMatrix.getFoldsize();
    int bands = foldMatrix.getK();
    byte[] buffer = new byte[bands * rows * dataTypeWriter.getNumberOfBytes()];

    int[] fNref = foldMatrix.getFNref();
    int ymax = foldMatrix.getYmax();
    AbstractDataMatrix orgDataMatrix = foldMatrix.getReferencedMatrix();
    progressMgr.setMaximumAndReset(cols);

    for (int col = 0; col < cols; col++) {
      int buffpos = 0;
      for (int row = 0; row < rows; row++) {
        int y = row;
        for (int b = 0; b < bands; b++) {
          int index = b * ymax + y; // index in band mode
          if (fNref != null) {
            index = fNref[index];
          }
          double val = 0;
          if (index >= 0) {
            val = orgDataMatrix.getFoldValue(index, col);
          }
          dataTypeWriter.putTypeInBuffert(buffer,buffpos, val);
          buffpos += dataTypeWriter.getNumberOfBytes();
        }
      }
      fileOutputStream.write(buffer);
      progressMgr.incStep();
    }
  }

  @Override
  protected void addExportSettings(JPanel optionPanel, Properties scriptProperties) {
    super.addExportSettings(optionPanel, scriptProperties);

    // Items are added before the listener, and the listener is attached before setSelectedItem, so
    // selecting the current interleave fires a SELECTED event and stores it in the properties when
    // it differs from the first entry.
    JComboBox<Interleaves> dataOrderCombo = new JComboBox<>();

    Interleaves values[] = Interleaves.values();
    for (Interleaves v : values) {
      dataOrderCombo.addItem(v);
    }

    dataOrderCombo.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        // Stores the lowercase enum name, which is exactly the spelling saveHdr matches, including
        // bsq_col.
        scriptProperties.setProperty("dataorder", e.getItem().toString().toLowerCase());
      }
    });

    dataOrderCombo.setSelectedItem(interleave);

    // Label in grid column 0 and combo in column 1, filling horizontally, on grid row 1; the data
    // type pair uses row 2.
    optionPanel.add(new JLabel("Data order"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
    optionPanel.add(dataOrderCombo, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));

    JComboBox<Datatype> datatypeCombo = new JComboBox<>();


    Datatype datatypes[] = Datatype.values();
    for (Datatype v : datatypes) {
      datatypeCombo.addItem(v);
    }

    datatypeCombo.addItemListener(e -> {
      if (e.getStateChange() == ItemEvent.SELECTED) {
        scriptProperties.setProperty("datatype", e.getItem().toString().toLowerCase());
      }
    });

    // Same ordering as the data order combo; datatype holds whatever the last saveHdr chose, or
    // FLOAT before any export.
    datatypeCombo.setSelectedItem(datatype);

    optionPanel.add(new JLabel("Data type"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 0, 0), 0, 0));
    optionPanel.add(datatypeCombo, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
  }

  /**
   * Without properties, datatype follows the source data and interleave keeps its current value.
   */
  @Override
  protected void SaveNow(ProgressManager progressMgr) {
    saveHdr("MV",progressMgr,null);
  }

  @Override
  protected void SaveNow(ProgressManager progressMgr, Properties properties) {
    saveHdr("MV",progressMgr,properties);
  }

  /**
   * Writes the header text to the data file's folder, named by the data file's name cut at its
   * last dot plus .hdr, so data.raw pairs with data.hdr. Samples, lines and bands come from the
   * matrix's fold getters when it is a FoldMatrix, otherwise from a temporary wrapper that is
   * cleaned up afterwards.
   */
  private void saveHdrHeaderFile(AbstractDataMatrix matrix) throws IOException {
    String filename = file.getName();
    int point = filename.lastIndexOf(".");
    if (point >= 0) {
      filename = filename.substring(0, point);
    }
    FileWriter fstream = new FileWriter(file.getParentFile().getAbsolutePath() + IniManager.getFileSeparator() + filename + ".hdr");
    BufferedWriter out = new BufferedWriter(fstream);
    out.write("ENVI");
    out.newLine();
    if (decription != null) {
      out.write("description = { " + decription + " }");
    } else {
      out.write("description = {}");
    }
    out.newLine();
    out.write("file type = ENVI");
    out.newLine();
    out.newLine();
    out.write("interleave = " + (interleave == Interleaves.BSQ_COL ? Interleaves.BIP : interleave).toString().toLowerCase());
    out.newLine();
    if (matrix instanceof FoldMatrix) {
      out.write("samples = " + matrix.getFoldK());
      out.newLine();
      out.write("lines   = " + matrix.getFoldN());
      out.newLine();
      out.write("bands   = " + matrix.getFoldsize());
      out.newLine();
    } else {
      // must be a foldmatrix
      FoldMatrix foldmatrix = new FoldMatrix(matrix);
      out.write("samples = " + foldmatrix.getK());
      out.newLine();
      out.write("lines   = " + foldmatrix.getN());
      out.newLine();
      out.write("bands   = " + foldmatrix.getFoldsize());
      out.newLine();
      foldmatrix.cleanUp();
    }

    // The default bands line appears only for a LayerMatrix; a null band array still writes empty
    // braces.
    if (matrix instanceof LayerMatrix) {
      int[] defaultBand = ((LayerMatrix) matrix).getDefaultBand();
      out.write("default bands = {");
      if (defaultBand != null) {
        for (int i = 0; i < defaultBand.length; i++) {
          out.write(String.valueOf(defaultBand[i]));
          if (i != defaultBand.length - 1) {
            out.write(", ");
          }
        }
      }
      out.write("}");
      out.newLine();
    }
    out.write("header offset = 0");
    out.newLine();
    out.write("data type = ");
    // Codes 1, 12, 4 and 5 are the ENVI data type numbers for the 8-bit, 16-bit, float and double
    // values that the matching DataTypeWriter produces.
    if (datatype == Datatype.BYTE) {
      out.write("1");
    } else if (datatype == Datatype.SHORT) {
      out.write("12");
    } else if (datatype == Datatype.FLOAT) {
      out.write("4");
    } else {
      out.write("5");
    }

    out.newLine();
    // Byte order 0 declares little-endian, the LSB-first order of every DataTypeWriter.
    out.write("byte order = 0");
    out.newLine();
    out.write("Wavelength = { ");
    // One fold name per header band, separated by commas; with no folds the braces hold only
    // spaces.
    for (int i = 0; i < matrix.getFoldsize(); i++) {
      out.write(matrix.getFoldName(i) + (i != matrix.getFoldsize() - 1 ? ", " : ""));
    }
    out.write(" }");
    out.newLine();
    out.close();
    fstream.close();
  }

  private boolean writeFoldMatrix(FoldMatrix foldMatrix, ProgressManager progressMgr) {
    // With no header bands nothing is written and false is returned, although saveHdr has already
    // written the header file.
    if (foldMatrix.getFoldsize() <= 0) {
      return false;
    }
    // The writer is chosen once per export, so every value in the file has the width the header
    // declared.
    DataTypeWriter w;
    if (datatype == Datatype.BYTE) {
      w = new ByteType();
    } else if (datatype == Datatype.SHORT) {
      w = new ShortType();
    } else if (datatype == Datatype.FLOAT) {
      w = new FloatType();
    } else {
      w = new DoubleType();
    }

    try {
      RandomOutputStream fileOutputStream = new RandomOutputStream(file, false,progressMgr);
      if (interleave == Interleaves.BSQ) {
        writeFoldMatrixBSQ(progressMgr, fileOutputStream, foldMatrix, w);
      } else if (interleave == Interleaves.BIL) {
        writeFoldMatrixBIL(progressMgr, fileOutputStream, foldMatrix, w);
      } else {
        writeFoldMatrixBIP(progressMgr, fileOutputStream, foldMatrix, w);
      }
      fileOutputStream.close();
      return true;
    } catch (IOException e) {
      // Errors from opening or writing are reported here, so saveHdr sees only the false result.
      ErrorHandler.logAndReportException(e);
      return false;
    }
  }

}
