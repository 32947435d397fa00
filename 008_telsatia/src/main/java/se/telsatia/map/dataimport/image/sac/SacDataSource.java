package se.telsatia.map.dataimport.image.sac;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import se.telsatia.image.InitClass;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.dataimport.image.hdr.HdrDataSource;

/**
 * Data source of a SAC archive: a zipped Specim capture folder whose "capture" folder holds the
 * capture and its white and dark references as ENVI raw and header files. The chosen image is
 * unpacked to a temporary folder and read as an ENVI image.
 */
public class SacDataSource extends HdrDataSource {
	/** the capture */
	public static final byte CAPTURE = 0;
	/** the white reference */
	public static final byte WHITE_REFERENCE = 1;
	/** the dark reference */
	public static final byte DARK_REFERENCE = 2;

	/**
	 * Both arrays are indexed by the SAC type constants, so sacType must be 0 to 2. Keys are
	 * matched exactly, case included.
	 */
	private static final String[] RAW_KEYS = { "captraw", "wrefraw", "drefraw" };
	private static final String[] HEADER_KEYS = { "capthdr", "wrefHDR", "drefHDR" };

	private File sacFile;
	private byte sacType;

	public SacDataSource(File[] files, byte flags, byte sacType) throws IOException {
		// Unpacking runs before the superclass reads the header, so the raw and header files
		// already exist. files[0] is the archive and is kept as the data source file.
		super(extract(files[0], sacType), flags);
		this.sacFile = files[0];
		this.sacType = sacType;
	}

	public SacDataSource(RandomInputStream in, MapProperty property) throws IOException {
		super(in, property);
		String sacPath = property.getPropertyStringUTF("sacfile");
		sacType = property.getPropertyByte("sactype");
		if (sacPath != null) {
			sacFile = new File(sacPath);
			// The unpacked image lives in a temporary folder, so it is unpacked again when gone.
			if ((file == null || !file.exists()) && sacFile.exists()) {
				file = extract(sacFile, sacType)[0];
				headerFile = getHeaderFile(file);
			}
		}
	}

	/**
	 * Sorts the files of the capture folder of the archive by key: "captraw", "capthdr" for the
	 * capture, "wrefraw", "wrefHDR" for the white reference and "drefraw", "drefHDR" for the dark
	 * reference.
	 */
	public static void fillFileEntriesFromZipFile(ZipFile zipFile, Map<String, ZipEntry> entries) {
		Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
		while (zipEntries.hasMoreElements()) {
			ZipEntry entry = zipEntries.nextElement();
			// Separators are turned to "/" and the path is lowercased, so any entry with
			// "capture/" anywhere in its path counts. Names without a whiteref or darkref prefix
			// count as the capture. A later match replaces an earlier one.
			String path = entry.getName().replace('\\', '/').toLowerCase();
			if (entry.isDirectory() || !path.contains("capture/")) {
				continue;
			}
			String name = path.substring(path.lastIndexOf('/') + 1);
			int type = name.startsWith("whiteref") ? WHITE_REFERENCE : name.startsWith("darkref") ? DARK_REFERENCE : CAPTURE;
			if (name.endsWith(".raw")) {
				entries.put(RAW_KEYS[type], entry);
			} else if (name.endsWith(".hdr")) {
				entries.put(HEADER_KEYS[type], entry);
			}
		}
	}

	/**
	 * Unpacks the raw and header file of the image type to a temporary folder.
	 *
	 * @return the unpacked raw file
	 */
	private static File[] extract(File sac, byte sacType) throws IOException {
		try (ZipFile zipFile = new ZipFile(sac)) {
			HashMap<String, ZipEntry> entries = new HashMap<String, ZipEntry>();
			fillFileEntriesFromZipFile(zipFile, entries);
			ZipEntry rawEntry = entries.get(RAW_KEYS[sacType]);
			ZipEntry headerEntry = entries.get(HEADER_KEYS[sacType]);
			if (rawEntry == null || headerEntry == null) {
				throw new IOException("No image of type " + sacType + " in " + sac.getName());
			}
			File folder = Files.createTempDirectory("sac").toFile();
			// deleteOnExit deletes in reverse order of registration, so the files registered later
			// in copy go first and the folder is empty when its turn comes.
			folder.deleteOnExit();
			String rawName = rawEntry.getName().substring(rawEntry.getName().replace('\\', '/').lastIndexOf('/') + 1);
			// The header is stored under the raw base name, so getHeaderFile finds "base.hdr"
			// beside the raw file.
			String baseName = rawName.substring(0, rawName.length() - 4);
			File raw = new File(folder, baseName + ".raw");
			File header = new File(folder, baseName + ".hdr");
			copy(zipFile, rawEntry, raw);
			copy(zipFile, headerEntry, header);
			return new File[] { raw };
		}
	}

	private static void copy(ZipFile zipFile, ZipEntry entry, File target) throws IOException {
		try (InputStream in = zipFile.getInputStream(entry)) {
			Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		target.deleteOnExit();
	}

	@Override
	public File getDataSourceFile() {
		// The archive, not the temporary raw file, is reported and saved as the source.
		return sacFile != null ? sacFile : super.getDataSourceFile();
	}

	@Override
	public String getName() {
		return "SAC";
	}

	@Override
	public byte getTreeType() {
		return InitClass.SACDATASOURCE;
	}

	@Override
	public void SavePropertyLocal(RandomOutputStream out) throws IOException {
		super.SavePropertyLocal(out);
		if (sacFile != null) {
			out.writePropertyStringUTF("sacfile", sacFile.getAbsolutePath());
		}
		out.writePropertyByte("sactype", sacType);
	}
}
