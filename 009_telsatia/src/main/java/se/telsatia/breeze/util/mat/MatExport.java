/*
 * Exports a list of frames as a MATLAB file made of a MATLAB header followed by HDF5 data. export
 * first writes the whole cube into a temporary HDF5 file through writeMatrix. It then writes the
 * header to the target channel, updates the temporary file's base address and appends its HDF5
 * content after the header. writeMatrix takes the dimensions from the first frame as rows by
 * columns by frame count, fills a typed array in createMdArray according to that frame's data
 * type, and stores it compressed with a MATLAB_class attribute. writeBandNames is separate and
 * writes band names with the jmatio writer.
 */
package se.telsatia.breeze.util.mat;

import ch.systemsx.cisd.base.mdarray.MDAbstractArray;
import ch.systemsx.cisd.base.mdarray.MDByteArray;
import ch.systemsx.cisd.base.mdarray.MDDoubleArray;
import ch.systemsx.cisd.base.mdarray.MDFloatArray;
import ch.systemsx.cisd.base.mdarray.MDShortArray;
import ch.systemsx.cisd.hdf5.HDF5FloatStorageFeatures;
import ch.systemsx.cisd.hdf5.HDF5IntStorageFeatures;
import ch.systemsx.cisd.hdf5.IHDF5Writer;

import com.jmatio.io.MatFileWriter;
import com.jmatio.types.MLChar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;

import se.telsatia.breeze.common.frame.ByteFrame;
import se.telsatia.breeze.common.frame.Frame;
import se.telsatia.breeze.common.frame.ShortFrame;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.map.dataexport.matlab.ExportMAT;
import se.telsatia.map.dataexport.matlab.Mat73FileWriterCustom;

public class MatExport {

  /**
   * Target file. Each export opens it with a plain FileOutputStream, which truncates any earlier
   * content.
   */
  private final File file;

  public MatExport(final File file) {
    this.file = file;
  }

  public void export(
      final BreezeProgress progress,
      final List<? extends Frame> list,
      final String variableName) {

    try (FileOutputStream fos = new FileOutputStream(file)) {
      final FileChannel spectrumChannel = fos.getChannel();

      // The HDF5 content is complete in this file before any of it is copied, so the target ends
      // up as header first, then data.
      File t_spectraFile = File.createTempFile("temp", ".tmp");
      writeMatrix(progress, t_spectraFile, list, variableName, 0);
      Mat73FileWriterCustom.writeMatlabHeader(spectrumChannel);
      Mat73FileWriterCustom.updateBaseAddress(t_spectraFile);
      Mat73FileWriterCustom.appendHDFData(t_spectraFile, spectrumChannel);
      t_spectraFile.delete();
    } catch (IOException ex) {
      // I/O failures are rethrown unchecked, so callers declare no IOException.
      throw new RuntimeException(ex);
    }
  }

  private void writeMatrix(
      final BreezeProgress progress,
      final File fileToWriteTo,
      final List<? extends Frame> set,
      final String variableName,
      int fulldimensionProblem) {
    IHDF5Writer writer = Mat73FileWriterCustom.getHDFWriter(fileToWriteTo);

    // The leading slash puts the dataset at the HDF5 root. For example, "0.25.mat" becomes
    // "X_0_25_mat" (see the test), which gives the path "/X_0_25_mat".
    String validVariableName = "/" + ExportMAT.getCorrectVariableName(variableName);
    // Removes the /__DATA_TYPES__ object before the variable is written, so only the dataset
    // written below is added here.
    writer.object().delete("/__DATA_TYPES__");

    long[] dimensions = getDimensions(set);

    // Cubes at or above this element count are not written
    if (dimensions[0] * dimensions[1] * dimensions[2] < 250000000L) {
      MDAbstractArray<?> array = createMdArray(progress, set, dimensions);

      writeObjectPathAndArray(writer, validVariableName, array);
    }

    writer.close();
  }

  /**
   * Picks the HDF5 writer that matches the array's element type, then records the MATLAB class
   * name as an attribute. For example, an MDFloatArray is stored as 32-bit float with class
   * "single". Every branch uses deflate level 3.
   */
  private void writeObjectPathAndArray(
      IHDF5Writer writer, String validVariableName, MDAbstractArray<?> array) {
    String matlabClass = "";

    if (array instanceof MDDoubleArray) {
      writer
          .float64()
          .writeMDArray(
              validVariableName, (MDDoubleArray) array, HDF5FloatStorageFeatures.createDeflation(3));
      matlabClass = "double";
    } else if (array instanceof MDFloatArray) {
      writer
          .float32()
          .writeMDArray(
              validVariableName, (MDFloatArray) array, HDF5FloatStorageFeatures.createDeflation(3));
      matlabClass = "single";
    } else if (array instanceof MDShortArray) {
      writer
          .int16()
          .writeMDArray(
              validVariableName, (MDShortArray) array, HDF5IntStorageFeatures.createDeflation(3));
      matlabClass = "int16";
    } else if (array instanceof MDByteArray) {
      writer
          .int8()
          .writeMDArray(
              validVariableName, (MDByteArray) array, HDF5IntStorageFeatures.createDeflation(3));
      matlabClass = "int8";
    }

    writer.string().setAttr(validVariableName, "MATLAB_class", matlabClass);
  }

  /**
   * All sizes come from the first frame, so every frame must share its rows and columns. An empty
   * list fails at get(0). The frame index is the last dimension.
   */
  private long[] getDimensions(final List<? extends Frame> set) {
    final Frame first = set.get(0);
    final long frameCount = set.size();
    final long rows = first.getRows().value;
    final long columns = first.getColumns().value;
    return new long[] {rows, columns, frameCount};
  }

  /**
   * The element type comes from the first frame only. In the BYTE_1 and SHORT_2 cases, each frame
   * is cast to ByteFrame or ShortFrame, so a frame of another class fails with ClassCastException.
   * Values go to index {row, column, frame}, and progress advances once per frame.
   */
  private MDAbstractArray<?> createMdArray(
      final BreezeProgress progress, final List<? extends Frame> set, final long[] dimensions) {
    Frame t;

    t = set.get(0);

    switch (t.getType()) {
      case BYTE_1:
        {
          MDByteArray dataMat = new MDByteArray(dimensions);
          for (int k = 0; k < set.size(); k++) {
            ByteFrame frame = (ByteFrame) set.get(k);
            for (int c = 0; c < frame.getColumns().value; c++) {
              for (int r = 0; r < frame.getRows().value; r++) {
                // The native byte value is stored directly, so integer data keeps its raw values
                // instead of going through getFrameValue.
                dataMat.set(frame.getFrameValueNative(r, c), new int[] {r, c, k});
              }
            }
            progress.incStep();
          }
          return dataMat;
        }
      case SHORT_2:
        {
          MDShortArray dataMat = new MDShortArray(dimensions);
          for (int k = 0; k < set.size(); k++) {
            ShortFrame frame = (ShortFrame) set.get(k);
            for (int c = 0; c < frame.getColumns().value; c++) {
              for (int r = 0; r < frame.getRows().value; r++) {
                dataMat.set(frame.getFrameValueNative(r, c), new int[] {r, c, k});
              }
            }
            progress.incStep();
          }
          return dataMat;
        }
      case FLOAT_4:
        {
          MDFloatArray dataMat = new MDFloatArray(dimensions);
          for (int k = 0; k < set.size(); k++) {
            Frame frame = set.get(k);
            for (int c = 0; c < frame.getColumns().value; c++) {
              for (int r = 0; r < frame.getRows().value; r++) {
                dataMat.set(frame.getFrameValue(r, c), new int[] {r, c, k});
              }
            }
            progress.incStep();
          }
          return dataMat;
        }
      case DOUBLE_8:
        {
          MDDoubleArray dataMat = new MDDoubleArray(dimensions);
          for (int k = 0; k < set.size(); k++) {
            Frame frame = set.get(k);
            for (int c = 0; c < frame.getColumns().value; c++) {
              for (int r = 0; r < frame.getRows().value; r++) {
                // For DOUBLE_8 the value from getFrameValue is cast to double before it is stored.
                dataMat.set((double) frame.getFrameValue(r, c), new int[] {r, c, k});
              }
            }
            progress.incStep();
          }
          return dataMat;
        }
      default:
        // Any other type fails here, after the HDF5 writer was opened but before any dataset is
        // written.
        throw new RuntimeException("Data type not supported: " + t.getType());
    }
  }

  /**
   * Writes the band names to their own MAT file as a char variable named "Wavelength", passing 30
   * as the MLChar length argument.
   */
  public static void writeBandNames(final BandNames bandNames, final File file) {
    try {
      final MLChar mlArray = new MLChar("Wavelength", bandNames.toArray(), 30);
      new MatFileWriter().write(file, List.of(mlArray));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
