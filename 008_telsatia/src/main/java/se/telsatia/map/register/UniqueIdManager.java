/*
 * Gathers machine identifiers used to tie a license to a computer. These are a device id from a
 * bundled helper program, Windows board and drive serials read through VBScript, the first MAC
 * address from getmac, and a code kept in an id file. generateUniqueId assembles them with license
 * data into a cached text report, and generateOneUniqueId caches the first usable one as a single
 * code. matchAllSerial tests a serial against all of them. Results live in static fields for the
 * life of the process. Unrecoverable failures surface as the private unchecked LicenseException.
 */
package se.telsatia.map.register;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.json.JSONObject;

import se.telsatia.map.common.error.Logg;
import se.telsatia.map.common.swing.filechooser.StringTools;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.RESTInvoker;

public class UniqueIdManager {
	/**
	 * Selector values for getHardwareSerial; any other value runs an empty script.
	 */
	public static final byte MOTHERBOARD = 0;

	public static final byte DRIVE = 1;
	/**
	 * When false, generateOneUniqueId goes straight to the id file; it must be set before that
	 * method's first call, because the result is cached.
	 */
	public static boolean useHardwareUacs = true;
	/**
	 * Per-process caches; null means not yet computed, while an empty oneUAC means nothing usable
	 * was found and stays cached.
	 */
	private static String allUAC, oneUAC, deviceID;
	private static Path exePath;

	/**
	 * Built once and cached. A LicenseException from getDeviceId propagates, and no report is
	 * cached in that case.
	 */
	public static String generateUniqueId() {

		if (allUAC == null) {
			StringBuilder sb = new StringBuilder();
			sb.append("Breeze and Evince Activation Codes\n");
			String deviceID = getDeviceId();
			sb.append("DeviceId: ").append(deviceID).append("\n");
			sb.append("UAC: ").append(UniqueIdManager.getHardwareSerial(MOTHERBOARD)).append("\n");
			sb.append("UDC: ").append(UniqueIdManager.getHardwareSerial(DRIVE)).append("\n");
			String[] fileFolder = UniqueIdManager.getFileNumber();
			assert fileFolder != null;
			// The first entry is regenerated from the id file's timestamp and the second is the
			// file's stored line; a single UFC line appears when they agree.
			if (fileFolder[0].equals(fileFolder[1])) {
				sb.append("UFC: ").append(fileFolder[0]).append("\n");
			} else {
				sb.append("UFC1: ").append(fileFolder[0]).append("\n");
				sb.append("UFC2: ").append(fileFolder[1] != null ? fileFolder[1] : "N/A").append("\n");
			}
			String mac = UniqueIdManager.getMacAddress();
			sb.append("UMC: ").append(mac != null ? mac : "N/A").append("\n");

			// getRegInfo never returns null, so the ID and LID reads below have a license to use.
			RegInfo regInfo = RegisterKeyManager.getRegInfo();

			String token = RegInfo.getPassiveClaimToken(regInfo, deviceID);

			sb.append("TOKEN: ").append(token).append("\n");
			sb.append("USER_ID: ").append(regInfo.ID).append("\n");
			sb.append("LICENSE_ID: ").append(regInfo.LID).append("\n");

			String ip = UniqueIdManager.getIpNumber();
			sb.append("IP: ").append(ip != null ? ip.trim() : "N/A").append("\n");
			sb.append("OS: ").append(System.getProperty("os.name")).append("\n");
			sb.append("Version: ").append(System.getProperty("os.version"));
			allUAC = sb.toString();
		}
		return allUAC;
	}

	/**
	 * Precedence is device id, then motherboard serial, drive serial and MAC, then the id-file
	 * entries; the first value passing validUAC wins.
	 */
	public static String generateOneUniqueId() {

		if (oneUAC == null) {
			if (useHardwareUacs) {
				String deviceId = getDeviceId();
				if (validUAC(deviceId)) {
					oneUAC = deviceId;
					return oneUAC;
				}

				// getHardwareSerial never returns null, so trim is always applicable; its "N/A"
				// fallback fails validUAC by length.
				String hardwareSerial = getHardwareSerial(MOTHERBOARD).trim();
				if (validUAC(hardwareSerial)) {
					oneUAC = hardwareSerial;
					return oneUAC;
				}
				hardwareSerial = getHardwareSerial(DRIVE).trim();
				if (validUAC(hardwareSerial)) {
					oneUAC = hardwareSerial;
					return oneUAC;
				}

				String mac = UniqueIdManager.getMacAddress();
				if (validUAC(mac)) {
					oneUAC = mac;
					return oneUAC;
				}
			}
			String[] fileFolder = UniqueIdManager.getFileNumber();
			if (fileFolder != null) {
				for (String
						s : fileFolder) {
					if (validUAC(s)) {
						oneUAC = s;
						return oneUAC;
					}
				}
			}
			// An empty result is cached, so later calls do not rerun the helpers.
			oneUAC = "";
		}
		return oneUAC;
	}

	/**
	 * Exact, case-sensitive comparison against every identifier; nulls and empty strings are
	 * removed first so they never match.
	 */
	public static boolean matchAllSerial(String sn) {
		ArrayList<String> addresses = new ArrayList<>();
		addresses.add(getDeviceId());
		addresses.add(getHardwareSerial(MOTHERBOARD));
		addresses.add(getHardwareSerial(DRIVE));
		addresses.add(getMacAddress());
		String[] fileFolder = UniqueIdManager.getFileNumber();
		if (fileFolder != null) {
			addresses.addAll(Arrays.asList(fileFolder));
		}
		addresses.removeIf(StringUtils::isEmpty);
		return addresses.stream().anyMatch(a -> a.equals(sn));
	}

	/**
	 * Requires more than 5 characters and no space; for example "N/A" fails by length and "a b c d
	 * e" fails for its spaces.
	 */
	private static boolean validUAC(String string) {
		return string != null && string.length() > 5 && !string.contains(" ");
	}

	/**
	 * Returns [code derived from the file's last-modified time, first line of the file], or null
	 * on any error or if the file cannot be created.
	 */
	public static String[] getFileNumber()
	{
		try {
			File file = new File(IniManager.getIdFile());
			if (file.exists()) {
				long dt = file.lastModified();
				// The timestamp seeds Random, so the same timestamp always yields the same int.
				// That int's decimal text bytes go through convertKeyToText and are uppercased.
				Random rnd = new Random(dt);
				int id = rnd.nextInt();

				String strid = String.valueOf(id);
				strid = RegisterKeyManager.convertKeyToText(strid.getBytes()).toUpperCase();
				BufferedReader br = new BufferedReader(new FileReader(file));
				// Only the first line is read; an empty file gives null as the second entry.
				String line = br.readLine();
				br.close();

				String[] h = new String[2];
				h[0] = strid;
				h[1] = line;
				return h;
			} else {
				// createNewFile returns false if the file appeared meanwhile, which falls through
				// to the final null.
				if (file.createNewFile()) {
					long dt = file.lastModified();
					Random rnd = new Random(dt);

					int id = rnd.nextInt();

					String strid = String.valueOf(id);
					strid = RegisterKeyManager.convertKeyToText(strid.getBytes()).toUpperCase();

					BufferedWriter output = new BufferedWriter(new FileWriter(file));

					String strid2 = strid;

					output.write(strid2);
					output.flush();
					output.close();

					String[] h = new String[2];
					h[0] = strid;
					h[1] = strid;

					return h;
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	/**
	 * Returns normally only when the file's SHA-256 matches the constant for the current OS. An
	 * unknown OS, a mismatch or an IO failure throws LicenseException.
	 */
	public static void doCheckSumValidation(File fileToValidate) {
		try {

			String truth;
			if (SystemUtils.IS_OS_WINDOWS) {
				truth = "8E5F4C5D039BE8A98A9F389340CF2A8C8E25C5F6121B53FDEFCE6B4C098F405F";
			} else if (SystemUtils.IS_OS_LINUX) {
				truth = "9E5CEDC1192B7981D8217A2DE023E80D059B5198A79ED75BB613986D9A186C2F";
			} else if (SystemUtils.IS_OS_MAC_OSX) {
				truth = "C4A9CA953939DE80E772813CB44E49477681EC1B7AF917B53E12B264B1180100";
			} else {
				throw new LicenseException("Failed to identify OS");
			}
			try (FileInputStream fis = new FileInputStream(fileToValidate)) {
				String checksum = DigestUtils.sha256Hex(fis);
				// sha256Hex yields lowercase hex while the constants are uppercase, hence the
				// case-insensitive comparison.
				if (!checksum.equalsIgnoreCase(truth)) {
					throw new LicenseException("Checksum validation failed");
				}
			}
		} catch (IOException e) {
			throw new LicenseException(e);
		}

	}

	/**
	 * Runs the helper executable and caches its identity. A missing executable throws, while a
	 * failed process start returns null without caching, so the next call retries.
	 */
	public static String getDeviceId() {

		if (deviceID != null) {
			return deviceID;
		}

		StringBuilder sb = new StringBuilder();
		Process process;

		Path p = getExePath();
		if (p == null || !p.toFile().exists()) {
			Logg.error("Device Id not found: " + p);
			throw new LicenseException("Device Id could not be determined");
		} else {
			try {
				process = new ProcessBuilder(p.toAbsolutePath().toString()).start();

			} catch (IOException e) {
				Logg.error("Failed to create DeviceId", e);
				return null;
			}

			try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = br.readLine()) != null) {
					// Output lines are joined without separators.
					sb.append(line);
				}
			} catch (IOException e) {
				Logg.error("Failed to create DeviceId", e);
			}

			String did = sb.toString();
			// JSON is recognized only by its enclosing braces; missing hardwareId or signature
			// keys make getString throw.
			if (StringTools.startsWith(did, "{") && StringTools.endsWith(did, "}")) {
				JSONObject jSONObject = new JSONObject(did);
				String hardwareId = jSONObject.getString("hardwareId");
				String hardwareId2 = "";
				if (jSONObject.has("hardwareId2")) {
					hardwareId2 = jSONObject.getString("hardwareId2");
				}
				String signature = jSONObject.getString("signature");
				// The signature covers hardwareId followed by the optional hardwareId2, but only
				// hardwareId becomes the device id.
				if (!VerifyDeviceIdHelper.verifyData(hardwareId + hardwareId2, signature)) {
					throw new LicenseException("Device Id could not be verified");
				}
				deviceID = hardwareId;
				return deviceID;
			} else {
				// Any non-JSON output, including empty output, is cached as the device id as it
				// stands.
				Logg.warn("Legacy Device Id format");
				deviceID = did;
				return did;
			}
		}

	}

	/**
	 * Derived from the directory holding this class's code source and cached; on an unknown OS or
	 * an error it stays null, and the next call tries again.
	 */
	private static synchronized Path getExePath() {
		if (exePath != null) {
			return exePath;
		}

		try {
			Path rootPath = Paths.get(UniqueIdManager.class.getProtectionDomain().getCodeSource().getLocation().toURI())
					.getParent();
			Logg.trace("rootPath: " + rootPath);
			// If the code sits in a "Lib" folder, the sibling "Runtime" folder is used; otherwise
			// a "Lib" subfolder.
			Path libPath = rootPath.endsWith("Lib") ? rootPath.resolveSibling("Runtime") : rootPath.resolve("Lib");

			if (SystemUtils.IS_OS_WINDOWS) {
				exePath = libPath.resolve("TelsatiaDeviceId.exe");
			} else if (SystemUtils.IS_OS_LINUX) {
				exePath = libPath.resolve("TelsatiaDeviceId");
			} else if (SystemUtils.IS_OS_MAC_OSX) {
				// On macOS the helper sits in a "Runtime" subfolder if one exists, else beside the
				// code, and libPath is not used.
				Path runtimePath = rootPath.resolve("Runtime");
				if (Files.exists(runtimePath)) {
					rootPath = runtimePath;
				}
				exePath = rootPath.resolve("TelsatiaDeviceId");
			}
		} catch (Exception e1) {
			Logg.error("Cannot resolve file:", e1);
		}
		return exePath;
	}

	/**
	 * Writes a VBScript to a temp file and runs it with cscript, so any failure, such as cscript
	 * being unavailable, returns "N/A". Output lines are concatenated and trimmed.
	 */
	public static String getHardwareSerial(byte type) {
		String result = "";
		try {
			File file = File.createTempFile("realhowto", ".vbs");
			file.deleteOnExit();
			FileWriter fw = new java.io.FileWriter(file);

			String vbscript;
			if (type == MOTHERBOARD) {
				// Prints the SerialNumber of the first Win32_BaseBoard entry only.
				vbscript = "Set objWMIService = GetObject(\"winmgmts:\\\\.\\root\\cimv2\")\nSet colItems = objWMIService.ExecQuery _ \n   (\"Select * from Win32_BaseBoard\") \nFor Each objItem in colItems \n    Wscript.Echo objItem.SerialNumber \n    exit for  ' do the first cpu only! \nNext \n";
			} else if (type == DRIVE) {
				// Prints the volume serial number of drive C.
				vbscript = "Set objFSO = CreateObject(\"Scripting.FileSystemObject\")\nSet colDrives = objFSO.Drives\nSet objDrive = colDrives.item(\"C\")\nWscript.Echo objDrive.SerialNumber";
			} else {
				vbscript = "";
			}

			fw.write(vbscript);

			fw.close();

			Process p = new ProcessBuilder("cscript", "//NoLogo", file.getPath()).start();
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			StringBuilder sb = new StringBuilder();
			while ((line = input.readLine()) != null) {
				sb.append(line);
			}
			input.close();

			result = sb.toString().trim();
		} catch (Exception e) {
			return "N/A";
		}

		return result;
	}

	/**
	 * Any failure, including a non-String reply, leaves "N/A"; a null reply passes through as
	 * null.
	 */
	public static String getIpNumber() {
		String ipNumber = "N/A";
		try {
			Object obj = RESTInvoker.getInstance().getIPrequest();
			ipNumber = (String) obj;
		} catch (Exception exception) {
		}
		return ipNumber;
	}

	/**
	 * Takes the first field of the first CSV line with quotes and dashes removed, so
	 * "00-11-22-33-44-55" becomes "001122334455". Any failure, including no output, returns null.
	 */
	public static String getMacAddress() {
		String address;
		try {
			Process p = new ProcessBuilder("getmac /fo csv /nh").start();
			BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line = input.readLine();
			address = line.split(",")[0].replace("\"", "").replace("-", "").trim();
		} catch (Exception e) {
			address = null;
		}
		return address;
	}


	/**
	 * Only static members are used, so no instances are made.
	 */
	private UniqueIdManager() {
	}

	/**
	 * Unchecked, so it propagates through callers without throws clauses.
	 */
	private static class LicenseException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		LicenseException(String message) {
			super(message);
		}

		LicenseException(Exception e) {
			super(e);
		}
	}

	/**
	 * Prints the device id for a standalone check of the helper executable.
	 */
	public static void main(String[] args) {
		System.out.println("DeviceId: " + getDeviceId());
	}
}
