/*
 * Decides how files and folders chosen for import should be treated, and prepares their data on
 * disk. getImportFiles sorts each selection into a Breeze or legacy measurement folder, a Specim
 * folder, single raw files, or a generic import, using the folder and extension checks below. The
 * list predicates then test that result for raw or HySpex content. SacFileExtractUtility unpacks a
 * zipped capture and its references into a measurement's file locations.
 * adjustMeasurementAndWhiteReference crops a raw measurement and its white reference in place so
 * both cover the same pixel columns.
 */
package se.telsatia.breeze.frontend.common.pp.wizard.importdata;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;

import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.common.pp.wizard.importdata.ImportFile.ImportType;
import se.telsatia.breeze.util.raw.HySpexHelper;
import se.telsatia.breeze.util.raw.RawHelper;
import se.telsatia.map.common.org.apache.tools.zip.ZipEntry;
import se.telsatia.map.common.org.apache.tools.zip.ZipFile;
import se.telsatia.map.dataimport.image.hdr.HdrImageImportInfo;
import se.telsatia.map.dataimport.image.hdr.HySpexImageImportInfo;
import se.telsatia.map.dataimport.image.sac.SacDataSource;
import se.telsatia.map.dataimport.image.sac.SacXMLImageImportInfo;

public class PPImportDataHelper {

  
  /**
   * The checks run in order. A directory is first tried as a Breeze or legacy folder, then as a
   * Specim folder, and otherwise adds its own raw files. A plain file maps to its enclosing
   * measurement folder, or to a Specim folder one level above that, before falling back to a raw
   * file or a generic import. A null list yields an empty result.
   */
  public static List<ImportFile> getImportFiles(List<File> files) {
    List<ImportFile> importFiles = new ArrayList<ImportFile>();
    if (files == null) return importFiles;
    for (File file : files) {
      if (file.isDirectory()) {
        if (isBreezeOrLegacyFolder(file)) {
          importFiles.add(new ImportFile(file, ImportType.BreezeFolder));
        } else if (SacXMLImageImportInfo.isSpecimFolder(file)) {
          importFiles.add(new ImportFile(file, ImportType.SpecimFolder));
        } else {
          // Only the folder's direct children are scanned, and reference and prediction files are
          // left out, so a folder with neither kind of raw file adds nothing.
          List<File> rawFiles = getRawFilesInFolder(file);
          for (File rawFile : rawFiles) {
            importFiles.add(new ImportFile(rawFile, ImportType.RawFile));
          }
        }
      } else {
        File parentFile = file.getParentFile();
        // Passing the file means the folder matches only if the file's name fits that folder type,
        // for example measurement.hdr inside a folder that holds measurement.xml.
        if (isBreezeOrLegacyFolder(parentFile, file)) {
          importFiles.add(new ImportFile(parentFile, ImportType.BreezeFolder));
        } else  {
          File parFile = parentFile.getParentFile(); // the file may lie in a subfolder of a Specim folder
          if (parFile != null && SacXMLImageImportInfo.isSpecimFolder(parFile)) {
            importFiles.add(new ImportFile(parFile, ImportType.SpecimFolder));
          } else if (isRawFile(file)) {
            importFiles.add(new ImportFile(file, ImportType.RawFile));
          } else {
            importFiles.add(new ImportFile(file, ImportType.EvinceImport));
          }
        }
      }
    }
    return importFiles;
  }

  /**
   * True if at least one entry's raw file has a raw extension; an empty list gives false.
   */
  public static boolean isRawFiles(List<ImportFile> importFiles) {
    for (ImportFile importFile : importFiles) {
      if (isRawFile(importFile.getRawFile())) return true;
    }
    return false;
  }
  
  
  /**
   * The match is exact and case-sensitive, against the extension lists of the HDR and HySpex
   * import infos, and a directory never counts.
   */
  public static boolean isRawFile(File rawFile) {
    String ext = FileHelper.getFileExtension(rawFile);
    
    if (rawFile.isDirectory()) return false;
    
    String[] hdrExts = new HdrImageImportInfo().getExt();
    for (String hdrExt : hdrExts) {
      if (hdrExt.equals(ext)) {
        return true;
      }
    }
    String[] hyspexExts = new HySpexImageImportInfo().getExt();
    for (String hyspexExt : hyspexExts) {
      if (hyspexExt.equals(ext)) {
        return true;
      }
    }
    return false;

  }
  
  /**
   * Matching ignores case and accepts the marker anywhere in the name, so Sample_WhiteRef_1.raw
   * counts as a reference.
   */
  public static boolean isReferenceFile(File file) {
    String lowerName = file.getName().toLowerCase();
    return lowerName.contains("darkref_") || lowerName.contains("whiteref_");
  }
  
  public static boolean isPredictionFile(File file) {
    String name = file.getName().toLowerCase();
    return name.contains("_prediction");
  }
  
  /**
   * For a folder scan1 holding scan1.raw, a sub file named scan1.hdr matches. In a folder holding
   * measurement.xml, only names starting with measurement match. A folder that does not exist
   * gives false.
   */
  public static boolean isBreezeOrLegacyFolder(File file, File subFile) {
    if (!file.exists()) {
      return false;
    }
    String name = FileHelper.getFileName(subFile);
    if (isBreezeFolder(file)) {
      return name.startsWith("measurement");
    } else if (isLegacyFolder(file)) {
      return name.startsWith(file.getName());
    }
    return false;
  }
  
  public static boolean isBreezeOrLegacyFolder(File folder) {
    // Unlike the two-argument form, this accepts the folder whatever file inside it was chosen.
    return folder.exists() && (isBreezeFolder(folder) || isLegacyFolder(folder));
  }
  
  public static boolean isBreezeFolder(File folder) {
    return new File(folder, "measurement.xml").exists();
  }
  
  public static boolean isLegacyFolder(File folder) {
    return new File(folder, folder.getName() + ".raw").exists();
  }
  
  public static boolean isHySpexFile(List<ImportFile> importFiles) {
    for (ImportFile importFile : importFiles) {
      if (HySpexHelper.isHySpexFile(importFile.getRawFile())) return true;
    }
    return false;
  }

  /**
   * An empty list returns true because no entry fails the check; isAllRawDataFormat behaves the
   * same way.
   */
  public static boolean isAllHySpexFiles(List<ImportFile> importFiles) {
    for (ImportFile importFile : importFiles) {
      if (!HySpexHelper.isHySpexFile(importFile.getRawFile())) return false;
    }
    return true;
  }
  
  public static boolean isAllRawDataFormat(List<ImportFile> importFiles) {
    for (ImportFile importFile : importFiles) {
      if (!HySpexHelper.getDataFormat(importFile.getRawFile()).isRaw()) return false;
    }
    return true;
  }
  

  /**
   * Returns an empty list when the folder does not exist.
   */
  public static List<File> getRawFilesInFolder(File folder) {
    List<File> rawFiles = new ArrayList<File>();
    if (folder.exists()) {
      File[] subFiles = folder.listFiles();
      for (File subFile : subFiles) {
        if (isRawFile(subFile) && !isReferenceFile(subFile) && !isPredictionFile(subFile)) {
          rawFiles.add(subFile);
        }
      }
    }

    return rawFiles;
  }
  
  /**
   * Compares the extension, ignoring case and spaces around each suffix, with every suffix of the
   * ImageIO reader providers in the default registry. A file without an extension is never an
   * image.
   */
  public static boolean isImageFile(File file) {
    String ext = FileHelper.getFileExtension(file);
    if (ext.length() > 0) {
    
      IIORegistry iioRegistry = IIORegistry.getDefaultInstance();
  
      Iterator<ImageReaderSpi> spis = iioRegistry.getServiceProviders(ImageReaderSpi.class, false);
  
      while(spis.hasNext()) {
        ImageReaderSpi imageReaderSpi = spis.next();
        for (String imageExt : imageReaderSpi.getFileSuffixes()) {
          if (imageExt.trim().equalsIgnoreCase(ext)) return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Unpacks a zipped SAC capture into a measurement; constructing it does all the work, and no
   * further call is needed.
   */
  public static class SacFileExtractUtility {
    private static final int BUFFER_SIZE = 4096;
    /**
     * Creates the measurement folder first so the output streams can open. It then indexes the zip
     * entries under the keys SacDataSource assigns and writes the capture, white reference and
     * dark reference data and headers to the measurement's locations. A key missing from the map
     * is skipped, and an IOException is rethrown unchecked.
     */
    public SacFileExtractUtility(File importedFile, Measurement measurement) {
      try {
        measurement.getFolder().mkdirs();
        
        ZipFile zipFile = new ZipFile(importedFile);
        HashMap<String, ZipEntry> entries = new HashMap<>();
        SacDataSource.fillFileEntriesFromZipFile(zipFile, entries);
        writeFile(zipFile, new MeasurementFileLocation.Raw().file(measurement), entries.get("captraw"));
        writeFile(zipFile, new MeasurementFileLocation.Raw().header(measurement), entries.get("capthdr"));
        writeFile(zipFile, new MeasurementFileLocation.WhiteRef().file(measurement), entries.get("wrefraw"));
        writeFile(zipFile, new MeasurementFileLocation.WhiteRef().header(measurement), entries.get("wrefHDR"));
        writeFile(zipFile, new MeasurementFileLocation.DarkRef().file(measurement), entries.get("drefraw"));
        writeFile(zipFile, new MeasurementFileLocation.DarkRef().header(measurement), entries.get("drefHDR"));
        zipFile.close();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }

    /**
     * Streams the entry into the target file in 4096-byte chunks, replacing any existing content;
     * a null entry writes nothing.
     */
    private void writeFile(ZipFile zipFile, File file, ZipEntry entryName) throws IOException {
      if (entryName != null) {
        InputStream sacIn = zipFile.getInputStream(entryName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
        int bytesRead;
        byte[] buffer = new byte[BUFFER_SIZE];
        while ((bytesRead = sacIn.read(buffer)) != -1) {
          bos.write(buffer, 0, bytesRead);
        }
        sacIn.close();
        bos.close();
      }
    }
  }
  
  /**
   * Reads each file's start column and pixel width from its header. rawHeaderWhite holds the
   * measurement's header and rawHeaderMeasurement the white reference's. Nothing changes when both
   * start at column 0 with equal widths. Otherwise the file that starts earlier is cropped from
   * the offset, and either file is cut to the shared width when it is wider. Each crop passes that
   * file's own frame count as the row bound and writes the result back over the same file.
   */
  public static void adjustMeasurementAndWhiteReference(File measurement, File whiteReference) {
    RawHeader rawHeaderWhite = RawHeader.findByRaw(measurement);
    int xstartMeasurement = rawHeaderWhite.getXstart();
    int widthMeasurement = rawHeaderWhite.pixelWidth().value;

    RawHeader rawHeaderMeasurement = RawHeader.findByRaw(whiteReference);
    int xstartWhiteReference = rawHeaderMeasurement.getXstart();
    int widthWhiteReference = rawHeaderMeasurement.pixelWidth().value;

    if (xstartMeasurement > 0 || xstartWhiteReference > 0 || widthMeasurement != widthWhiteReference) {

      // Example: the measurement starts at column 10 with width 100, and the white reference
      // starts at 0 with width 120. The offset is 10 and the shared width is min(100, 110) = 100,
      // so the white reference is cut to columns 10 to 110 and the measurement stays as it is.
      if (xstartMeasurement > xstartWhiteReference) {
        int offset = xstartMeasurement - xstartWhiteReference;
        int adjustedMeasurementWidth = Math.min(rawHeaderWhite.pixelWidth().value, rawHeaderMeasurement.pixelWidth().value - offset);
        if (adjustedMeasurementWidth <  widthWhiteReference) {
          // update white reference and measurement to be equal in size
          RawHelper.crop(whiteReference, offset, 0, offset + adjustedMeasurementWidth, rawHeaderMeasurement.frameCount().value,
              whiteReference, false, false); 
        }
        if (adjustedMeasurementWidth < widthMeasurement) {
          // update measurement to be equal to white reference
          RawHelper.crop(measurement, 0, 0, adjustedMeasurementWidth, rawHeaderWhite.frameCount().value, measurement, false,
              true); 
          
        }
      } else {
        // Example: the measurement starts at column 0 with width 120, and the white reference
        // starts at 10 with width 100. The offset is 10 and the shared width is min(110, 100) =
        // 100, so the measurement is cut to columns 10 to 110 and the white reference stays whole.
        // Equal starts give offset 0 and only trim the wider file.
        int offset = xstartWhiteReference - xstartMeasurement;
        int adjustedMeasurementWidth = Math.min(rawHeaderWhite.pixelWidth().value - offset, rawHeaderMeasurement.pixelWidth().value);
        if (adjustedMeasurementWidth <  widthMeasurement) {
          // update measurement and white reference to be equal in size
          RawHelper.crop(measurement, offset, 0, offset + adjustedMeasurementWidth, rawHeaderWhite.frameCount().value,
              measurement, false, true); 
        }
        if (adjustedMeasurementWidth < widthWhiteReference) {
          // update white reference to be equal to measurement
            RawHelper.crop(whiteReference, 0, 0, adjustedMeasurementWidth, rawHeaderMeasurement.frameCount().value, whiteReference, false,
                false); 
        }
      }
    }
  }
}
