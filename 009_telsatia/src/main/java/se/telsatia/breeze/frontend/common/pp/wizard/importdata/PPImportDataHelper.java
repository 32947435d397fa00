/*
 * Sorts chosen files and folders into import entries, finds the raw and preview image files for
 * each entry, reads saturation masks into lists of bad pixels, unpacks SAC archives into a
 * measurement folder, and rewrites raw data from header gain values or to a shared pixel range.
 * getImportFiles picks an ImportType for each input. ImportFile then derives its source folder,
 * raw file and image file from that type. Its load method builds a preview from a stored image, or
 * from the raw file read as an image, or else from a thumbnail requested through TcpManager. The
 * other static helpers stand alone and share no state.
 */
package se.telsatia.breeze.frontend.common.pp.wizard.importdata;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;

import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.frame.FloatFrame;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.raw.FrameListFromRaw;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawFileWriter;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.evince.datasource.image.BreezeImportInfo;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.view.preview.CropImagePanel;
import se.telsatia.breeze.frontend.main.settings.measurement.ImportReferenceManager;
import se.telsatia.breeze.frontend.main.settings.sensor.InsetsPanel;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.util.raw.RawHelper;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import se.telsatia.map.dataimport.image.hdr.HdrImageImportInfo;
import se.telsatia.map.dataimport.image.hdr.HySpexImageImportInfo;
import se.telsatia.map.dataimport.image.sac.SacDataSource;
import se.telsatia.map.dataimport.image.sac.SacXMLImageImportInfo;

public class PPImportDataHelper {
    /**
     * Holds saturated pixel indices grouped by frame; totalCount is the number of indices across
     * all frames, kept up to date by getSaturatedPixels.
     */
    public static class BadPixels {
        public static class BadFramePixels {
            public int index;
            public List<Integer> list = new ArrayList<>();

            public BadFramePixels(int index) {
                this.index = index;
            }

            public void add(int i) {
                list.add(i);
            }
        }

        /**
         * getSaturatedPixels adds a frame here only when that frame has at least one saturated
         * pixel, so frames are sparse and in ascending index order.
         */
        public List<BadFramePixels> list = new ArrayList<>();
        public int totalCount;

        public void add(BadFramePixels badFramePixels) {
            list.add(badFramePixels);
        }

        /**
         * Flattens all frames into pixel;frame pairs joined by semicolons, so frame 2 with pixels
         * 5 and 7 gives "5;2;7;2", and an empty list gives an empty string.
         */
        public String toCommaSeparated() {
            StringBuilder sb = new StringBuilder();
            for (BadFramePixels frame : list) {
                for (int i : frame.list) {
                    // The separator goes only between pairs, so the result never starts or ends
                    // with a semicolon.
                    if (sb.length() > 0) {
                        sb.append(";");
                    }
                    sb.append(i);
                    sb.append(";");
                    sb.append(frame.index);
                }
            }
            return sb.toString();
        }
    }

    /**
     * All work happens in the constructor, which unpacks the capture, white reference and dark
     * reference raw and header entries of a SAC zip archive into the measurement's file locations.
     */
    public static class SacFileExtractUtility {
        private static final int BUFFER_SIZE = 4096;

        public SacFileExtractUtility(File sacFile, Measurement measurement) {
            try {
                // The measurement folder must exist before FileOutputStream can create files in
                // it; the boolean result is ignored.
                measurement.getFolder().mkdirs();
                ZipFile archive = new ZipFile(sacFile);
                HashMap<String, ZipEntry> hashZipEntryList = new HashMap<>();
                SacDataSource.fillFileEntriesFromZipFile(archive, hashZipEntryList);
                // Keys are looked up exactly as written and must match those SacDataSource put in
                // the map; an absent key yields null, which writeFile skips, so archives without
                // references still unpack the capture.
                writeFile(archive, new MeasurementFileLocation.Raw().file(measurement), hashZipEntryList.get("captraw"));
                writeFile(archive, new MeasurementFileLocation.Raw().header(measurement), hashZipEntryList.get("capthdr"));
                writeFile(archive, new MeasurementFileLocation.WhiteRef().file(measurement), hashZipEntryList.get("wrefraw"));
                writeFile(archive, new MeasurementFileLocation.WhiteRef().header(measurement), hashZipEntryList.get("wrefHDR"));
                writeFile(archive, new MeasurementFileLocation.DarkRef().file(measurement), hashZipEntryList.get("drefraw"));
                writeFile(archive, new MeasurementFileLocation.DarkRef().header(measurement), hashZipEntryList.get("drefHDR"));
                archive.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }


        /**
         * Copies one zip entry to the target in 4096-byte chunks, replacing any existing file; a
         * null entry writes nothing.
         */
        private void writeFile(ZipFile archive, File file, ZipEntry zipEntry) throws IOException {
            if (zipEntry != null) {
                InputStream input = archive.getInputStream(zipEntry);
                BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(file));
                byte[] bytesIn = new byte[BUFFER_SIZE];
                int read;
                while ((read = input.read(bytesIn)) != -1) {
                    output.write(bytesIn, 0, read);
                }
                input.close();
                output.close();
            }
        }
    }

    /**
     * Decides by file name only: true when the extension, ignoring case, matches a trimmed suffix
     * of any ImageIO reader installed in the default registry; an empty extension gives false
     * without scanning readers.
     */
    public static boolean isImageFile(File file) {
        String ext = FileHelper.getFileExtension(file);
        if (ext.length() > 0) {
            Iterator<ImageReaderSpi> it = IIORegistry.getDefaultInstance().getServiceProviders(ImageReaderSpi.class, false);
            while (it.hasNext()) {
                ImageReaderSpi reader = it.next();
                String[] fileSuffixes = reader.getFileSuffixes();
                for (String fileSuffix : fileSuffixes) {
                    String s = fileSuffix.trim();
                    if (s.equalsIgnoreCase(ext)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns null when no mask file sits beside the given file, otherwise a BadPixels that may
     * still be empty.
     */
    public static BadPixels getSatMask(File file) {
        File satmaskFile = getSatMaskFile(file);
        if (satmaskFile != null && satmaskFile.exists()) {
            return getSaturatedPixels(satmaskFile);
        }
        return null;
    }

    /**
     * Tries three sibling names built from FileHelper.getFileName of the file, in the order .sat,
     * _satmask, _sat.img, and returns the first that exists.
     */
    private static File getSatMaskFile(File file) {
        String filename = FileHelper.getFileName(file);
        File satmaskFile = new File(file.getParentFile(), filename + ".sat");
        if (satmaskFile.exists()) {
            return satmaskFile;
        }
        satmaskFile = new File(file.getParentFile(), filename + "_satmask");
        if (satmaskFile.exists()) {
            return satmaskFile;
        }
        satmaskFile = new File(file.getParentFile(), filename + "_sat.img");
        if (satmaskFile.exists()) {
            return satmaskFile;
        }
        return null;
    }

    /**
     * Reads the mask as a raw cube through its own header and checks band 0 of every frame,
     * treating any value above zero as a saturated pixel; with no header found it returns an empty
     * BadPixels, not null.
     */
    public static BadPixels getSaturatedPixels(File file) {
        File headerFile = RawHeader.findHeaderFileByRaw(file);
        BadPixels badPixels = new BadPixels();
        if (headerFile != null) {
            RawHeader header = new RawHeader(headerFile);
            int pixelWidth = header.pixelWidth().value;
            FrameListFromRaw frameList = new FrameListFromRaw(file, header);
            for (int f = 0; f < frameList.size(); f++) {
                // Created lazily so that frames without saturated pixels get no entry.
                BadPixels.BadFramePixels framePixels = null;
                RawFrame frame = frameList.get(f);
                for (int pixel = 0; pixel < pixelWidth; pixel++) {
                    float val = frame.getFrameValue(0, pixel);
                    if (val > 0) {
                        if (framePixels == null) {
                            framePixels = new BadPixels.BadFramePixels(f);
                            badPixels.add(framePixels);
                        }
                        framePixels.add(pixel);
                        badPixels.totalCount++;
                    }
                }
            }
        }
        return badPixels;
    }

    public enum ImportType {
        BreezeFolder,
        SpecimFolder,
        RawFile,
        EvinceImport
    }

    /**
     * Maps each input to one or more entries: a measurement folder becomes BreezeFolder, a Specim
     * folder becomes SpecimFolder, and any other folder adds one RawFile entry per raw file
     * directly inside it. A plain file is mapped by its surroundings before its extension, and a
     * null list gives an empty result.
     */
    public static List<ImportFile> getImportFiles(List<File> fileList) {
        ArrayList<ImportFile> importFileList = new ArrayList<>();
        if (fileList == null) {
            return importFileList;
        }
        for (File file : fileList) {
            if (file.isDirectory()) {
                if (isBreezeOrLegacyFolder(file)) {
                    importFileList.add(new ImportFile(file, PPImportDataHelper.ImportType.BreezeFolder));
                } else if (SacXMLImageImportInfo.isSpecimFolder(file)) {
                    importFileList.add(new ImportFile(file, PPImportDataHelper.ImportType.SpecimFolder));
                } else {
                    List<File> rawFiles = getRawFilesInFolder(file);
                    for (File rawFile : rawFiles) {
                        importFileList.add(new ImportFile(rawFile, PPImportDataHelper.ImportType.RawFile));
                    }
                }
            } else {
                // A file inside a measurement folder imports the whole folder; choosing two files
                // from one folder yields two BreezeFolder entries, since no duplicates are
                // removed.
                File capFolder = file.getParentFile();
                if (isBreezeOrLegacyFolder(capFolder, file)) {
                    importFileList.add(new ImportFile(capFolder, PPImportDataHelper.ImportType.BreezeFolder));
                } else {
                    // The grandparent is checked because getFromFolder expects Specim data in a
                    // capture subfolder, so a file picked from there maps back to the Specim
                    // folder.
                    File parentFolder = capFolder.getParentFile();
                    if (parentFolder != null && SacXMLImageImportInfo.isSpecimFolder(parentFolder)) {
                        importFileList.add(new ImportFile(parentFolder, PPImportDataHelper.ImportType.SpecimFolder));
                    } else if (isRawFile(file)) {
                        importFileList.add(new ImportFile(file, PPImportDataHelper.ImportType.RawFile));
                    } else {
                        // Anything not recognised as raw falls through to EvinceImport, whose
                        // getImageFile returns null.
                        importFileList.add(new ImportFile(file, PPImportDataHelper.ImportType.EvinceImport));
                    }
                }
            }
        }
        return importFileList;
    }

    /**
     * True as soon as any entry's raw file has a raw extension; an empty list gives false.
     */
    public static boolean isRawFiles(List<PPImportDataHelper.ImportFile> fileList) {
        for (PPImportDataHelper.ImportFile file : fileList) {
            if (isRawFile(file.getRawFile())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The extension is compared case-sensitively against the extensions of the HDR and HySpex
     * import infos; directories are never raw files.
     */
    public static boolean isRawFile(File file) {
        String extension = FileHelper.getFileExtension(file);
        if (file.isDirectory()) {
            return false;
        }
        HdrImageImportInfo breezeImportInfo = new HdrImageImportInfo();
        String[] ext = breezeImportInfo.getExt();
        for (String e : ext) {
            if (e.equals(extension)) {
                return true;
            }
        }
        HySpexImageImportInfo hySpexImportInfo = new HySpexImageImportInfo();
        ext = hySpexImportInfo.getExt();
        for (String e : ext) {
            if (e.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches on the lower-cased name, so DarkRef_ and WHITEREF_ count too.
     */
    public static boolean isReferenceFile(File file) {
        String name = file.getName().toLowerCase();
        return name.contains("darkref_") || name.contains("whiteref_");
    }

    public static boolean isPredictionFile(File file) {
        String name = file.getName().toLowerCase();
        return name.contains("_prediction");
    }

    /**
     * For a measurement folder (one holding measurement.xml), the file name must start with
     * "measurement". For a legacy folder, it must start with the folder name, so folder scan1
     * holding scan1.raw accepts scan1.hdr.
     */
    public static boolean isBreezeOrLegacyFolder(File folder, File file) {
        if (!folder.exists()) {
            return false;
        }
        String fileName = FileHelper.getFileName(file);
        if (isBreezeFolder(folder)) {
            return fileName.startsWith("measurement");
        } else if (isLegacyFolder(folder)) {
            return fileName.startsWith(folder.getName());
        }
        return false;
    }

    public static boolean isBreezeOrLegacyFolder(File folder) {
        if (!folder.exists()) {
            return false;
        }
        if (isBreezeFolder(folder)) {
            return true;
        } else if (isLegacyFolder(folder)) {
            return true;
        }
        return false;
    }

    /**
     * Marks a measurement folder by the presence of measurement.xml.
     */
    public static boolean isBreezeFolder(File file) {
        File logFile = new File(file, "measurement.xml");
        return logFile.exists();
    }

    /**
     * Marks a legacy folder by a raw file named after the folder, as in scan1/scan1.raw.
     */
    public static boolean isLegacyFolder(File file) {
        File rawFile = new File(file, file.getName() + ".raw");
        return rawFile.exists();
    }

    public static boolean isHySpexFileExtension(List<PPImportDataHelper.ImportFile> fileList) {
        for (PPImportDataHelper.ImportFile file : fileList) {
            if (isHySpexFileExtension(file.getRawFile())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores case, so .HySpex and .hyspex both match.
     */
    public static boolean isHySpexFileExtension(File file) {
        String extension = FileHelper.getFileExtension(file);
        return extension.equalsIgnoreCase("hyspex");
    }

    /**
     * Looks only at the folder's direct children and skips reference and prediction files, so
     * these are never imported as separate scans.
     */
    public static List<File> getRawFilesInFolder(File folder) {
        List<File> returnList = new ArrayList<>();
        if (folder.exists()) {
            for (File file : folder.listFiles()) {
                if (PPImportDataHelper.isRawFile(file) && !isReferenceFile(file) && !isPredictionFile(file)) {
                    returnList.add(file);
                }
            }
        }
        return returnList;
    }

    /**
     * One import entry, holding a settings panel created on first use, a crop preview panel set
     * once an image loads, a measurement assigned later, and the message from the most recent
     * failed load.
     */
    public static class ImportFile {
        public File fileOrFolder;
        public ImportType type;
        private CollapsePanel panel;
        private CropImagePanel cropImagePanel;
        private Measurement measurement;
        private String lastErrorMessage;

        public ImportFile(File fileOrFolder, ImportType type) {
            this.fileOrFolder = fileOrFolder;
            this.type = type;
        }

        /**
         * Folder types are grouped by folder name, while file types use FileHelper.getFileName of
         * the file.
         */
        public String getGroupName() {
            return switch (type) {
                case BreezeFolder, SpecimFolder -> getName();
                case RawFile, EvinceImport -> FileHelper.getFileName(fileOrFolder);
            };
        }

        /**
         * Specim data is read from the capture subfolder, and single files from their parent
         * folder.
         */
        public File getFromFolder() {
            return switch (type) {
                case BreezeFolder -> fileOrFolder;
                case SpecimFolder -> new File(fileOrFolder, "capture");
                case RawFile, EvinceImport -> fileOrFolder.getParentFile();
            };
        }


        /**
         * Measurement folders prefer measurement.raw and fall back to the legacy <folder>.raw;
         * Specim folders use capture/<folder>.raw; file entries are their own raw file.
         */
        public File getRawFile() {
            switch (type) {
                case BreezeFolder: {
                    File file = new File(getFromFolder(), "measurement.raw");
                    if (file.exists()) {
                        return file;
                    }
                    return new File(getFromFolder(), getName() + ".raw");
                }
                case SpecimFolder:
                    return new File(getFromFolder(), getName() + ".raw");
                case RawFile:
                case EvinceImport:
                    return fileOrFolder;
            }
            return null;
        }

        /**
         * EvinceImport and any unmatched type return null, which makes getImage go straight to the
         * raw file.
         */
        public File getImageFile() {
            switch (type) {
                case BreezeFolder: {
                    return BreezeImportInfo.getImageFile(getFromFolder());
                }
                case SpecimFolder:
                    return new File(fileOrFolder, fileOrFolder.getName() + ".png");
                case RawFile:
                    return BreezeImportInfo.getImageFile(getRawFile());
            }
            return null;
        }

        public String getName() {
            return fileOrFolder.getName();
        }

        public CollapsePanel getSettingsPanel() {
            if (panel == null) {
                panel = new CollapsePanel(getName());
            }
            return panel;
        }

        public CropImagePanel getCropImagePanel() {
            return cropImagePanel;
        }

        /**
         * Stays false after a failed first load, because only setImage assigns the panel.
         */
        public boolean isLoaded() {
            return cropImagePanel != null;
        }

        public void setImage(BufferedImage image) {
            // Each call replaces the panel with one at zero insets, discarding earlier crop
            // settings.
            cropImagePanel = new CropImagePanel(image, 0, 0, 0, 0, InsetsPanel.InsetsType.Import);
        }

        /**
         * Never throws: errors go to lastErrorMessage, which is cleared first so that it always
         * reflects the latest attempt. Command errors take their text from the reply instead of
         * the exception.
         */
        public void load(BreezeProgressManager progressManager) {
            try {
                lastErrorMessage = null;
                setImage(getImage(progressManager));
            } catch (TcpManager.CommandErrorException ex) {
                lastErrorMessage = ex.getReply().getMessage();
            } catch (Exception ex) {
                lastErrorMessage = ex.getMessage();
            }
        }

        public String getLastErrorMessage() {
            return lastErrorMessage;
        }

        /**
         * Tries, in order, an existing preview image, the raw file when its extension is an image
         * format, and finally a thumbnail generated from the raw file through TcpManager.
         */
        private BufferedImage getImage(BreezeProgressManager progressManager) throws IOException {
            File imageFile = getImageFile();
            if (imageFile != null && imageFile.exists()) {
                return ImageIO.read(imageFile);
            }
            File rawFile = getRawFile();
            if (isImageFile(rawFile)) {
                return ImageIO.read(rawFile);
            }
            return TcpManager.getInstance().generateThumbnailFromRaw(progressManager, null, rawFile);
        }

        public void setMeasurement(Measurement measurement) {
            this.measurement = measurement;
        }

        public Measurement getMeasurement() {
            return measurement;
        }

        /**
         * Copies file, type, image and crop insets into a new entry; the settings panel,
         * measurement and error message are not carried over.
         */
        public ImportFile duplicate() {
            ImportFile importFile = new ImportFile(fileOrFolder, type);
            if (cropImagePanel != null) {
                importFile.setImage(cropImagePanel.getImage());
                cropImagePanel.getInsetsPanel().copyInsets(importFile.cropImagePanel.getInsetsPanel());
            }
            return importFile;
        }
    }

    /**
     * Only measurements with data are touched, and the cache is cleared after a rewrite so that
     * later reads see the new file.
     */
    public static void applyGainValues(Measurement measurement, ImportReferenceManager.AuditTrail audit) {
        if (measurement.hasData()) {
            if (applyGainValues(measurement.rawFile(), audit)) {
                measurement.clearCache();
            }
        }
    }

    /**
     * Replaces the raw file with a gain frame built from the header's data gain values.
     * Returns true if the file was rewritten.
     */
    public static boolean applyGainValues(RawFile rawFile, ImportReferenceManager.AuditTrail audit) {
        RawHeader rawHeader = rawFile.header();
        // Null means the header carries no gain values, and the file is left as it is.
        float[] values = rawHeader.dataGainValues();
        if (values != null) {
            audit.audit("Applied data gain values from RAW header");
            PixelWidth pixelWidth = rawHeader.pixelWidth();
            // The frame count is one and the band count equals the number of gain values, and the
            // data is always stored as 4-byte floats whatever the source size.
            RawHeader header = new RawHeader(new FrameCount(1), new BandCount(values.length), pixelWidth, DataSize.FLOAT_4);
            header.setBandNames(rawHeader.bandNames());

            // Every pixel of a band gets that band's gain, so values {1.5, 2.0} with width 3 give
            // rows 1.5,1.5,1.5 and 2,2,2.
            FloatFrame frame = new FloatFrame(new BandCount(values.length), pixelWidth, rawHeader.bandNames());
            for (int b = 0; b < values.length; b++) {
                float value = values[b];
                for (int pixel = 0; pixel < pixelWidth.value; pixel++) {
                    frame.setFrameValue(b, pixel, value);
                }
            }
            // Overwrites the original raw file path with this single frame and its header.
            RawFileWriter.writeFramesAndHeader(rawFile.file(), List.of(frame), header, "Created by Breeze");
            return true;
        }
        return false;
    }

    /**
     * Aligns the measurement and white reference by their xstart offsets and crops both in place
     * to the pixel range they share. It returns early when both start at or below zero and have
     * equal widths.
     */
    public static void adjustMeasurementAndWhiteReference(File measurementRaw, File whiteRefRaw) {
        RawHeader header = RawHeader.findByRaw(measurementRaw);
        int xstart1 = header.getXstart();
        int width1 = header.pixelWidth().value;
        RawHeader headerWhiteRef = RawHeader.findByRaw(whiteRefRaw);
        int xstart2 = headerWhiteRef.getXstart();
        int width2 = headerWhiteRef.pixelWidth().value;
        if (xstart1 <= 0 && xstart2 <= 0 && width1 == width2) {
            return;
        }
        if (xstart1 > xstart2) {
            // Measurement xstart 10 width 100 against white reference xstart 0 width 200 gives
            // xpos 10 and newWidth min(100, 190) = 100, so only the white reference is cropped, to
            // pixels 10 to 110.
            int xpos = xstart1 - xstart2;
            int newWidth = Math.min(header.pixelWidth().value, headerWhiteRef.pixelWidth().value - xpos);
            if (newWidth < width2) {
                RawHelper.crop(whiteRefRaw, 0, headerWhiteRef.frameCount().value, xpos, xpos + newWidth, whiteRefRaw, false, false);
            }
            if (newWidth < width1) {
                RawHelper.crop(measurementRaw, 0, header.frameCount().value, 0, newWidth, measurementRaw, false, true);
            }
        } else {
            // Measurement xstart 0 width 300 against white reference xstart 20 width 100 gives
            // xpos 20 and newWidth min(280, 100) = 100, so only the measurement is cropped, to
            // pixels 20 to 120.
            int xpos = xstart2 - xstart1;
            int newWidth = Math.min(header.pixelWidth().value - xpos, headerWhiteRef.pixelWidth().value);
            if (newWidth < width1) {
                RawHelper.crop(measurementRaw, 0, header.frameCount().value, xpos, xpos + newWidth, measurementRaw, false, true);
            }
            if (newWidth < width2) {
                RawHelper.crop(whiteRefRaw, 0, headerWhiteRef.frameCount().value, 0, newWidth, whiteRefRaw, false, false);
            }
        }
    }
}
