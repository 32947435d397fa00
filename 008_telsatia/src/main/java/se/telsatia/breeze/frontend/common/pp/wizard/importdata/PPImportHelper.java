/*
 * Imports one chosen file or folder as a new Measurement under a parent Group.
 * importIntoMeasurement dispatches on the ImportFile type. Breeze and Specim folders are copied
 * file by file; raw files are copied with their header and optional dark and white reference
 * files; anything else goes through the SAC extractor or an Evince conversion. The copy paths and
 * the Evince path stamp the source path into the copied header as OrigFile and derive metadata
 * from the header and the user's ImportInputValues. That metadata is written into measurement.xml,
 * which is created when absent. Copies report to a BreezeProgress, and an abort surfaces as
 * ProgressActionCancelledException.
 */
package se.telsatia.breeze.frontend.common.pp.wizard.importdata;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.telsatia.breeze.common.entry.measurement.MeasurementFileLocation;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.raw.ExtraHeaderValues;
import se.telsatia.breeze.common.util.raw.RawFileImpl;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.Description;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.Resolution;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.EntryData;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.legacy.LegacyFileFormat;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.measurement.metadata.MetaDataProperties;
import se.telsatia.breeze.evince.EvinceHelper;
import se.telsatia.breeze.frontend.common.pp.wizard.helper.DescriptorToPropertiesHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.util.xmlproperties.DefaultXmlProperties;
import se.telsatia.breeze.frontend.common.util.xmlproperties.XmlProperties;
import se.telsatia.breeze.test.stubs.GroupWithoutIO;
import se.telsatia.breeze.util.raw.HySpexHelper;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.dataimport.image.hdr.HdrImageImportInfo;
import se.telsatia.map.dataimport.image.hdr.HdrParser;

public class PPImportHelper {
    /**
     * One shared formatter for the Time property; its output is fourteen digits running from year
     * down to seconds.
     */
    private final static SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

    public static Measurement importIntoMeasurement(BreezeProgressManager progressManager, ImportFile f, Group parent,
                                                    PPImportData.ImportInputValues infoData) throws IOException {
        Measurement m;
        // BreezeFolder and SpecimFolder share the folder-copy path, and every type not listed,
        // including SAC files, goes to importWithEvince.
        switch (f.type) {
            case BreezeFolder:
            case SpecimFolder:
                m = copyBreezeFolder(progressManager, f, parent, infoData);
                break;
            case RawFile:
                m = copyRawFiles(progressManager, f, parent, infoData);
                break;
            default:
                m = importWithEvince(progressManager, f, parent, infoData);
                break;
        }
        return m;
    }

    private static Measurement importWithEvince(BreezeProgressManager p, ImportFile f, Group parent,
                                                PPImportData.ImportInputValues infoData) {
        File file = f.fileOrFolder;
        File destination = new File(parent.getFolder(), FileHelper.getFileName(file));
        destination = FileHelper.getFirstEnumerateFolder(destination);
        Measurement m;
        // The measurement is named after the final destination folder returned by
        // getFirstEnumerateFolder, not after the source file.
        m = new Measurement(FileHelper.getFileName(destination), parent);
        // The SAC branch passes the measurement's own name as the header base name, while the
        // Evince branch uses the fixed name measurement. Only the Evince branch explicitly adds
        // the measurement to the parent, stamps OrigFile and reads extra header metadata.
        if (FileHelper.getFileExtension(file).equalsIgnoreCase("sac")) {
            new PPImportDataHelper.SacFileExtractUtility(file, m);
            addMetaProperties(m.getMetaProperties(), m.getFolder(), m.getName(), infoData);
        } else {
            // Evince writes its converted output to the measurement's raw file location.
            EvinceHelper.importUsingEvince(p, file, new MeasurementFileLocation.Raw().file(m));
            parent.addChild(m);
            addMetaProperties(m.getMetaProperties(), m.getFolder(), "measurement", infoData);
            addOrigFile(file, m.rawFile().header().file());
            additional(p, m.getFolder(), infoData);
        }
        m.save();
        return m;
    }

    /**
     * Copies a raw file and its header into a new folder as measurement.raw and measurement.hdr.
     * It copies element 0 of the reference files as darkref_measurement and element 1 as
     * whiteref_measurement when the user asked for each. On cancel, the partly filled folder is
     * deleted and the exception is rethrown; other failures leave the folder in place.
     */
    private static Measurement copyRawFiles(BreezeProgress progress, ImportFile f, Group parent,
                                            PPImportData.ImportInputValues infoData) throws IOException {
        File rawFile = f.fileOrFolder;
        String fName = FileHelper.getFileName(rawFile);
        File destination = new File(parent.getFolder(), fName);
        destination = FileHelper.getFirstEnumerateFolder(destination);

        try {
            destination.mkdirs();
            Measurement m;
            copyRawFile(progress, rawFile, destination, "measurement");

            File[] ref = HdrImageImportInfo.getReferenceFiles(rawFile);
            if (ref != null) {
                if (infoData.copyDark()) {
                    copyRawFile(progress, ref[0], destination, "darkref_measurement");
                }
                if (infoData.copyWhite()) {
                    copyRawFile(progress, ref[1], destination, "whiteref_measurement");
                }
            }

            // Metadata and measurement.xml are written before the Measurement object is built from
            // the folder.
            additional(progress, destination, infoData);
            m = new Measurement(destination, parent);
            return m;

        } catch (BreezeProgress.ProgressActionCancelledException e) {
            FileUtils.deleteDirectory(destination);
            throw e;
        }
    }

    /**
     * The raw file is copied whether or not a header exists. OrigFile is stamped only when a
     * header was found and copied under the new name.
     */
    private static void copyRawFile(BreezeProgress progress, File src, File destination, String fileName) {
        File hdr = RawHeader.findHeaderFileByRaw(src);
        if (hdr.exists()) {
            copyIfExist(progress, src, destination, fileName + ".raw");
            copyIfExist(progress, hdr, destination, fileName + ".hdr");
            addOrigFile(src, new File(destination, fileName + ".hdr"));
        } else {
            copyIfExist(progress, src, destination, fileName + ".raw");
        }
    }

    /**
     * Adds the absolute source path under OrigFile to the header's description, and leaves the
     * header unchanged when the description already has an origfile key. A missing destination
     * header is a no-op. Extra values from the parser are gathered before the description changes
     * and are handed to save with it. Any failure is rethrown as a RuntimeException.
     */
    public static void addOrigFile(File src, File destHdr) {
        if (destHdr.exists()) {
            try {
                RawHeader header = new RawHeader(destHdr);
                final String description = header.getDescription();
                Description hd = new Description(description);
                var extraHeaderValues = new ExtraHeaderValues();
                extraHeaderValues.addValues(header.getParser());
                if (!hd.hasKey("origfile")) {
                    hd.set("OrigFile", src.getAbsolutePath());
                    header.setDescription(hd.toString());
                    header.save(extraHeaderValues);
                }
            } catch (Exception e) {
                throw new RuntimeException("Cannot add orig file to header", e);
            }
        }
    }


    /**
     * Resets the progress range to the file's chunk count for each file, so the bar restarts per
     * file. An abort is checked after the copy and turned into ProgressActionCancelledException. A
     * missing source is skipped, and the target path is still returned.
     */
    private static File copyIfExist(BreezeProgress p, File src, File destination, String fName) {
        File dst = new File(destination, fName);
        if (src.exists()) {
            p.setMaximumAndReset(FileHelper.getFileChunkSize(src));
            FileHelper.copyFile(p, src, dst);
            if (p.isAborted()) {
                throw new BreezeProgress.ProgressActionCancelledException();
            }
        }
        return dst;
    }

    /**
     * Builds the copy list from the source folder. Each raw file brings the header that
     * RawFileImpl resolves for it, .hdr files are skipped on their own, and all other files are
     * copied as they are. After the copy, headers are stamped with OrigFile, extra files are
     * renamed for the measurement name, and only then is an abort checked.
     */
    private static Measurement copyBreezeFolder(BreezeProgress p, ImportFile f, Group parent,
                                                PPImportData.ImportInputValues infoData) {
        File folder = f.getFromFolder();
        String name = getFolderName(folder, f.getGroupName());
        File destination = new File(parent.getFolder(), name);
        destination = FileHelper.getFirstEnumerateFolder(destination);
        List<File> fromFiles = new ArrayList<>();
        List<File[]> origFiles = new ArrayList<>();
        // Raw files bring their own header, whichever header name RawHeader resolves.
        var subFiles = FileHelper.getFiles(folder, false);
        for (File file : subFiles) {
            var extension = FileHelper.getFileExtension(file);
            if (extension.equalsIgnoreCase("raw")) {
                RawFileImpl rawFile = new RawFileImpl(file);
                RawHeader header = rawFile.header();
                fromFiles.add(rawFile.file());
                fromFiles.add(header.file());
                origFiles.add(new File[] {file, header.file()});
            } else if (extension.equalsIgnoreCase("hdr")) {
                // header files are added together with their raw file
            } else {
                fromFiles.add(file);
            }
        }
        // One progress range spans all the files, unlike the per-file reset in copyIfExist.
        p.setMaximumAndReset(FileHelper.getFolderChunkSize(fromFiles));
        FileHelper.copyFiles(p, fromFiles, destination);
        // OrigFile goes into the copied headers before they are renamed; a cancelled copy has
        // already removed them.
        for (File[] origFile : origFiles) {
            // The copied header is found under its source file name inside the destination.
            addOrigFile(origFile[0], new File(destination, origFile[1].getName()));
        }
        new LegacyFileFormat.MeasurementLegacyFileFormat().renameAdditionalFiles(destination, name);
        if (p.isAborted()) {
            throw new BreezeProgress.ProgressActionCancelledException();
        }
        additional(p, destination, infoData);
        // Descriptor data from the source folder is converted after the metadata pass and before
        // the Measurement is built.
        DescriptorToPropertiesHelper.perform(folder, parent, destination);
        return new Measurement(destination, parent);
    }


    /**
     * Breeze and legacy folders use the given group name. Otherwise the .hdr file with the
     * shortest name wins: between a.hdr and a_dark.hdr, a.hdr (5 characters) beats a_dark.hdr
     * (10). Ties keep the first one listed, and a folder with no .hdr falls back to the default
     * name.
     */
    private static String getFolderName(File folder, String defaultName) {
        if (PPImportDataHelper.isBreezeFolder(folder) || PPImportDataHelper.isLegacyFolder(folder)) {
            return defaultName;
        }
        File rn = null;
        for (File f2 : folder.listFiles()) {
            if ("hdr".equalsIgnoreCase(FileHelper.getFileExtension(f2))) {
                if (rn == null || f2.getName().length() < rn.getName().length()) {
                    rn = f2;
                }
            }
        }
        if (rn != null) {
            return FileHelper.getFileName(rn);
        }
        return defaultName;
    }

    /**
     * Reads measurement.hdr in the folder, if present, and parses its description. Lens, lens
     * degree and field of view need both pixelsize x and lens keys, and the field of view is
     * stored only when positive. The user's input values are added afterwards under the same
     * property names, and the result goes to createXmlFileIfMissing.
     */
    private static void additional(BreezeProgress p, File folder, PPImportData.ImportInputValues infoData) {
        MetaDataProperties properties = new MetaDataProperties();
        File file = new File(folder, "measurement.hdr");
        if (file.exists()) {
            RawHeader header = new RawHeader(file);
            String string = header.getDescription();
            if (string != null) {
                HdrParser parser = new HdrParser(string);
                if (parser.contains("pixelsize x") && parser.contains("lens")) {
                    final HySpexHelper.LensInfo lensInfo = HySpexHelper.getLensInfo(parser.getInt("lens"));
                    double fov = HySpexHelper.getFieldOfView(lensInfo,
                            parser.getNumber("pixelsize x"),
                            header.pixelWidth().value, parser.getNumberOrNull("working distance"));
                    properties.addProperty("LensWorkDistance", lensInfo.name());
                    properties.addProperty("LensDegree", RtDataFormat.toString(lensInfo.degree()));
                    if (fov > 0) {
                        properties.addProperty("FieldOfView", RtDataFormat.toString(fov));
                    }
                }
                if (parser.contains("integration time")) {
                    properties.addProperty("IntegrationTime", parser.get("integration time"));
                }
                if (parser.contains("camera name")) {
                    properties.addProperty("CameraName", parser.get("camera name"));
                }
                if (parser.contains("id")) {
                    properties.addProperty("Type", parser.get("id"));
                }
                if (parser.contains("serialnumber")) {
                    properties.addProperty("SerialNumber", parser.get("serialnumber"));
                }
            }
        }
        addMetaProperties(properties, infoData);
        createXmlFileIfMissing(folder, properties, infoData);
    }

    /**
     * When measurement.xml is missing, it writes a new document with a measurement root, the entry
     * attributes, a settings block with changed set to true, and the metadata. When the file
     * exists and properties are empty, nothing is written. Otherwise the measurement is loaded
     * through a parent placed at the folder's parent, and the properties are merged and saved.
     */
    public static void createXmlFileIfMissing(File folder, MetaDataProperties properties,
                                              PPImportData.ImportInputValues infoData) {
        File xmlFile = new File(folder, "measurement.xml");
        if (!xmlFile.exists()) {
            Document doc = XmlParserHelper.createXMLdoc();
            Element root = XmlParserHelper.addRoot("measurement", doc);
            new EntryData(null, "measurement", folder).writeXmlAttributes(root, "Measurement");

            DefaultXmlProperties settings = new DefaultXmlProperties("settings");
            settings.setPropertyBoolLocal("changed", true);
            XmlProperties.addProperties(settings, doc, root);

            addMetaProperties(properties, folder, "measurement", infoData);
            properties.writeMetadataToXml(root);

            XmlProperties.createDirectoriesAndOutputXML(xmlFile, doc);
        } else {
            if (properties.size() > 0) {
                GroupWithoutIO g = new GroupWithoutIO();
                g.setFolder(folder.getParentFile());
                Measurement m = new Measurement(folder, g);
                MetaDataProperties prop = m.getMetaProperties();
                prop.addProperties(properties);
                addMetaProperties(prop, folder, "measurement", infoData);
                m.save();
            }
        }
    }

    private static void addMetaProperties(MetaDataProperties properties, File folder, String rawFileName,
                                          PPImportData.ImportInputValues infoData) {
        // Time comes from the folder's last-modified stamp, not from the header.
        properties.addProperty("Time", format.format(new Date(folder.lastModified())));
        // User values are added before the header is read, so a field of view the user typed is
        // the one calcResolution uses.
        addMetaProperties(properties, infoData);
        File rawFile = new File(folder, rawFileName + ".hdr");
        if (rawFile.exists()) {
            RawHeader header = new RawHeader(rawFile);
            Resolution res = calcResolution(properties.getMetaValueNullIfMissing("FieldOfView"), header);
            properties.addProperty("Resolution", String.valueOf(res.value));
            // Length is derived from the resolution and the frame count of the header.
            properties.addProperty("Length", String.valueOf(new LengthValue(res, header.frameCount()).value));
            properties.addProperty("Frames", String.valueOf(header.frameCount().value));
            properties.addProperty("PixelsPerLine", String.valueOf(header.pixelWidth().value));
            properties.addProperty("Wavelength", String.valueOf(header.bandCount().value));
        }
    }

    /**
     * Only non-null user inputs are added; the reflectance target is stored as its absolute path.
     */
    private static void addMetaProperties(MetaDataProperties properties,
                                          PPImportData.ImportInputValues infoData) {
        if (infoData.maxSignal() != null) {
            properties.addProperty("MaxSignal", infoData.maxSignal());
        }
        if (infoData.fieldOfView() != null) {
            properties.addProperty("FieldOfView", infoData.fieldOfView());
        }
        if (infoData.integrationTime() != null) {
            properties.addProperty("IntegrationTime", infoData.integrationTime());
        }
        File ref = infoData.reflectanceTarget();
        if (ref != null) {
            properties.addProperty("ReflectanceTarget", ref.getAbsolutePath());
        }
    }

    /**
     * A numeric field of view gives a resolution from that view and the header's pixel width. A
     * null or non-numeric value, such as "n/a", gives a fixed resolution of 1.0.
     */
    private static Resolution calcResolution(String fov, RawHeader header) {
        Resolution res;
        if (fov != null && (NiceDataFormat.isNumber(fov))) {
            FieldOfView view = new FieldOfView((float) NiceDataFormat.toNumber(fov));
            res = new Resolution(view, header.pixelWidth());
        } else {
            res = new Resolution(1.0F);
        }
        return res;
    }
}
