/*
 * Tells the importer which files are ENVI images and how to present them: the extensions and
 * header files the chooser accepts, an HTML preview built from the header, which image to show as
 * preview, and calibration settings built from dark and white reference files lying beside the
 * data file. Reading goes through HdrDataSource, both for the preview and in the HdrImportPanel
 * this class creates, and getReferenceFiles is the lookup behind setCalibrationProperties.
 */
package se.telsatia.map.dataimport.image.hdr;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import se.telsatia.map.common.HtmlBuilder;
import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.dataimport.AbstractImportInfo;
import se.telsatia.map.dataimport.AbstractImportPanel;
import se.telsatia.map.dataimport.ImportInterface;
import se.telsatia.map.datasetcontainer.matrix.DataTypeInterface;
import se.telsatia.map.main.script.ScriptHelper;

public class HdrImageImportInfo extends AbstractImportInfo {

  /**
   * Compared exactly against the chooser's extension by isHdrFile; the empty entry lets files
   * reported with no extension match, and hdr itself is absent because accepts adds it separately.
   */
  public static final String[] hdrExtArray = new String[] {"bil", "bip", "bsq", "raw", "img", "wrw", "drw", "bin", "dat", "envi", "hsi", "spe", "bpr", ""};

  public static final String DESCRIPTION = "ENVI Files (*.bil, *.bip, *.bsq, *.raw, *.img, *.bin, *.dat, *.envi, *.hsi, *)";

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public String[] getExt() {
    return hdrExtArray;
  }

  /**
   * A header file given instead of its data file is read by HdrDataSource from the data file.
   */
  @Override
  public boolean accepts(File f) {
    return super.accepts(f) || (!f.isDirectory() && jopensaveDialog.getFileExtension(f).equals("hdr"));
  }

  @Override
  public boolean requireHeaderFile() {
    return true;
  }

  /**
   * When a dark and white reference pair sits beside the selected file, sets up a two-image unit
   * conversion to absorbance: file1 is the dark reference at 0 percent, file2 the white at 100.
   * apply and nrimages are always set; the other keys are replaced only when overWrite is true or
   * the key is missing. Without a pair the properties are left untouched.
   */
  @Override
  public void setCalibrationProperties(Properties properties, boolean overWrite) {
    if (supportCalibration()) {

      File[] whiteReferenceFiles = getReferenceFiles(importPanel.getFile());
      if (whiteReferenceFiles != null) {
        properties.put("apply", "unitconversion");
        properties.put("nrimages", "2");
        if (overWrite == true || !ScriptHelper.hasKey(properties, "file1")) {
          properties.put("file1", whiteReferenceFiles[0].getAbsolutePath());
        }
        if (overWrite == true || !ScriptHelper.hasKey(properties, "percentage1")) {
          properties.put("percentage1", "0");
        }
        if (overWrite == true || !ScriptHelper.hasKey(properties, "file2")) {
          properties.put("file2", whiteReferenceFiles[1].getAbsolutePath());
        }
        if (overWrite == true || !ScriptHelper.hasKey(properties, "percentage2")) {
          properties.put("percentage2", "100");
        }
        if (overWrite == true || !ScriptHelper.hasKey(properties, "convertto")) {
          properties.put("convertto", "absorbance");
        }
        if (overWrite == true || !ScriptHelper.hasKey(properties, "type")) {
          properties.put("type", "line");
        }
      }
    }
  }

  @Override
  public boolean supportCalibration() {
    return true;
  }

  @Override
  public boolean supportDataSource() {
    return true;
  }

  @Override
  public String toString() {
    return "Hdr";
  }

  @Override
  protected AbstractImportPanel createImportPanel(ProgressManager progressMgr, ImportInterface importInterface) throws Exception {
    return new HdrImportPanel(importInterface);
  }

  @Override
  public boolean isMultiLayer() {
    return true;
  }

  @Override
  public String getPreviewDescription(File file) {
    // The header is read from a data source opened just for the preview and closed by
    // try-with-resources; any exception, including a data type outside TYPE_DESCR, falls back to
    // the inherited preview text.
    try (HdrDataSource model = new HdrDataSource(new File[] {file}, (byte) 0)){
      model.readHeader();
      HtmlBuilder htmlBuilder = new HtmlBuilder();
      htmlBuilder.addBold(jopensaveDialog.getFileName(file));
      htmlBuilder.addBreak();
      htmlBuilder.startTable();
      String value = model.getDescription();
      if (value != null) {
        htmlBuilder.addDataRow("Description", value);
      }
      value = String.valueOf(model.getOrigColumnCount());
      htmlBuilder.addDataRow("Samples", value);

      value = String.valueOf(model.getOrigRowCount());
      htmlBuilder.addDataRow("Lines", value);

      value = String.valueOf(model.getLayerCount());
      htmlBuilder.addDataRow("Bands", value);

      value = model.getInterleave().toString();
      htmlBuilder.addDataRow("Interleave", value);

      int[] defaultband = model.getDefaultBand();
      if (defaultband != null) {
        StringBuilder builder = new StringBuilder("{");
        for (int i = 0; i < defaultband.length; i++) {
          if (i > 0) {
            builder.append(", ");
          }
          builder.append(defaultband[i]);
        }
        builder.append("}");
        value = builder.toString();
        htmlBuilder.addDataRow("Default band", value);
      }
      // Data type of the file, used as index into the type descriptions
      int type = model.getFileDataType();
      value = DataTypeInterface.TYPE_DESCR[type];
      htmlBuilder.addDataRow("Data type", value);
      htmlBuilder.endTable();
      return htmlBuilder.toString();
    } catch (Exception e) {
      return super.getPreviewDescription(file);
    }
  }

  /**
   * Prefers name_raw.png, then name.png, and otherwise returns name.jpg without checking that it
   * exists.
   */
  @Override
  public File getPreviewFile(File file) {
    String filename = jopensaveDialog.getFileName(file);
    File rawFile = new File(file.getParentFile(), filename + "_raw.png");
    if (rawFile.exists()) {
      return rawFile;
    } else {
      File pngFile = new File(file.getParentFile(), filename + ".png");
      if (pngFile.exists()) {
        return pngFile;
      } else {
        return new File(file.getParentFile(), filename + ".jpg");
      }
    }
  }

  public static boolean isHdrFile(File selectedFile) {
    if(selectedFile!=null) {
      String ext = jopensaveDialog.getFileExtension(selectedFile);
      for (String s : hdrExtArray) {
        if (s.equals(ext)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Tries four naming patterns in order, each pairing a white and a dark reference in the file's
   * folder; for name N and extension E they are N.wrw/N.drw, whiteref_N.E/darkref_N.E,
   * N_whiteref.E/N_darkref.E and N_white.E/N_dark.E. The first pattern with both files present
   * wins, and null means none matched.
   */
  public static File[] getReferenceFiles(File file) {
    Path parent = file.toPath().getParent();
    String filename = jopensaveDialog.getFileName(file);
    // Lowercased, so reference files are probed with a lowercase extension even when the data
    // file's extension is upper case.
    String ext = jopensaveDialog.getFileExtension(file).toLowerCase();

    //           White , Dark  (prefix, suffix, extension)
    String [][][] patterns = new String[][][]{
        {{"","","wrw"},{"","","drw"}},
        {{"whiteref_","",ext},{"darkref_","",ext}},
        {{"","_whiteref",ext},{"","_darkref",ext}},
        {{"","_white",ext},{"","_dark",ext}},
    };

    for(String[][] pattern : patterns) {

      Path p = parent.resolve(pattern[1][0] + filename + pattern[1][1] + "." + pattern[1][2]);
      Path r = parent.resolve(pattern[0][0] + filename + pattern[0][1] + "." + pattern[0][2]);
      if (Files.exists(r) && Files.exists(p)) {
        // dark reference first, white reference second
        return new File[]{p.toFile(), r.toFile()};
      }
    }
    return null;
  }
}
