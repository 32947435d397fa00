/*
 * Sets up virtual HySpex cameras for tests in a temporary directory. The constructor moves
 * clallserial.dll out of the runtime directory when present, then writes an auxiliary JSON stage
 * file and one .set file per camera. It then connects anonymous camera subclasses whose settings
 * point at that directory. disconnect undoes both: it disconnects every camera and moves the DLL
 * back, so it should be called once the cameras are no longer needed.
 */
package se.telsatia.breeze.util.raw;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.util.BreezeProgressImpl;
import se.telsatia.breeze.common.util.ClasspathResourceFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.hardware.camera.CameraType;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexCamera;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexSettings;
import se.telsatia.breeze.hardware.runtime.BreezeRuntimeHelper;
import se.telsatia.breeze.hardware.tcp.Command;

public class HySpexTestManager {

	private final File clallserialdllfile;
	/**
	 * Non-null only when the DLL was moved; disconnect uses this to decide whether to restore it.
	 */
	private File clallserialdlltmpfile;
	private final List<HySpexCamera> cameras = new ArrayList<>();

	public HySpexTestManager(File tmpDataDirectory, int cameraCount, int[] badPixels, String[] controlModes) {
		clallserialdllfile = new File(BreezeRuntimeHelper.getBreezeRuntimePathForTest().getParentFile(),
				"clallserial.dll");
		if (clallserialdllfile.exists()) {
			clallserialdlltmpfile = new File(tmpDataDirectory, "clallserial.dll");
			clallserialdllfile.renameTo(clallserialdlltmpfile);
		}
		ClasspathResourceFile testDataFile = new ClasspathResourceFile("realtime/fileReaderData/HySpex/testData.hyspex");
		writeJsonFile(testDataFile, tmpDataDirectory);
		// All .set files are written before any camera connects; camera i gets serial 12340 + i.
		for (int i = 0; i < cameraCount; i++) {
			writeSetFile(testDataFile, tmpDataDirectory, i, badPixels);
		}
		for (int i = 0; i < cameraCount; i++) {
			HySpexCamera camera = new HySpexCamera() {
				@Override
				protected HySpexSettings createSettings() {
					return new HySpexSettings(this) {

						@Override
						protected List<Command.Argument> getListCameraNamesArguments() {							
							// Points the camera-name listing at the temporary directory holding
							// the generated .set files.
							return List.of(new Command.Argument("SetFilePath", tmpDataDirectory.getAbsolutePath()));
						}

						@Override
						public File getSettingsFile() {
							return tmpDataDirectory;
						}

						@Override
						public File getWhiteReferenceTargetFile() {
							return new ClasspathResourceFile(
									"realtime/fileReaderData/HySpex/reference_target.txt");
						}

						@Override
						public CameraType getCameraType() {
							// Reads getId() each time it is called, so the type reflects the id
							// set below.
							return new CameraType("_OVERRIDE_1234" + getId());
						}

					};
				}

				@Override
				public boolean takeDarkAfterMeasurement() {
					return true;
				}
			};
			camera.setId(i);
			// When controlModes is given it needs at least cameraCount entries, indexed by camera
			// position.
			if (controlModes != null) {
				camera.getSettings().setControlMode(controlModes[i]);
			}
			camera.connect(BreezeProgressImpl.createEmpty(), null);
			camera.setFrameRate(new FrameRate(500));
			cameras.add(camera);
		}
	}

	/**
	 * badPixels must be non-null, because its length is written. The background is all zeros,
	 * sized pixelWidth * bandCount from the raw header.
	 */
	public static File writeSetFile(File rawFile, File directory, int camera, int[] badPixels) {
		RawHeader rawHeader = RawHeader.findByRaw(rawFile);
		HySpexHeader header = new HySpexHeader(rawFile);
		header.serialNumber = 12340 + camera;
		header.pixelSizeX = 0.2;
		header.pixelSizeY = 0.2;
		header.background = new double[rawHeader.pixelWidth().value * rawHeader.bandCount().value];
		header.badPixels = badPixels;
		return writeSetFile(rawFile, directory, header);
	}
	
	public static File writeSetFile(File rawFile, File directory, HySpexHeader header) {
		// Camera 0 yields VirtualCam_12340.set.
		File setFile = new File(directory, "VirtualCam_" + header.serialNumber + ".set");
		try (PrintWriter out = new PrintWriter(setFile)) {
			out.println("filename = " + rawFile.getAbsolutePath());
			out.println("serialnumber = " + header.serialNumber);
			out.println("pixelsize_x = " + header.pixelSizeX);
			out.println("pixelsize_y = " + header.pixelSizeY);
			out.println("supplier = PF");
			out.println("comsettings_electronics = 19200");
			out.println("working_distance = 2");
			out.println("nobp = " + header.badPixels.length);
			out.println("shutter = 1");
			// Background values follow one per line. The bad_pixels block appears only when the
			// list is non-empty, and the nobp line above always matches its count.
			out.println("background_end =");
			for (int i = 0; i < header.background.length; i++) {
				out.println(header.background[i]);
			}
			if (header.badPixels.length > 0) {
				out.println("bad_pixels =");
				for (int bp : header.badPixels) {
					out.println(bp);
				}
			}
		} catch (Exception e) {
			// Write failures are rethrown unchecked so test setup stops at once.
			throw new RuntimeException(e);
		}
		return setFile;
	}

	private static void writeJsonFile(File testDataFile, File directory) {
		// Describes one virtual translation stage, from 0 to 200 with the unit written as cm.
		File json = new File(directory, "hyspex_auxiliary.json");
		try (PrintWriter out = new PrintWriter(json)) {	
			out.println("{");
			out.println("\t\"hyspex_version\": 1,");
			out.println("\t\"stages\":");
			out.println("\t{");
			out.println("\t\t\"Virtual stage Translation\":");
			out.println("\t\t{");
			out.println("\t\t\t\"driver\": \"virtual\",");
			out.println("\t\t\t\"type\": \"translation\",");
			out.println("\t\t\t\"serialnumber\": \"1\",");
			out.println("\t\t\t\"units\": \"cm\",");
			out.println("\t\t\t\"maxspeed\": 100.0,");
			out.println("\t\t\t\"start_position\": 0.0,");
			out.println("\t\t\t\"end_position\": 200.0,");
			out.println("\t\t\t\"movement_speed\": 5.0,");
			out.println("\t\t\t\"acceleration\": 16.0,");
			out.println("\t\t\t\"deceleration\": 20.0,");
			out.println("\t\t\t\"description\": \"Virtual Stage, HySpex implementation.\"");
			out.println("\t\t}");
			out.println("\t}");
			out.println("}");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public HySpexCamera getCamera(int index) {
		// The index follows creation order and equals the id given to the camera.
		return cameras.get(index);
	}

	public void disconnect() {
		for (HySpexCamera camera : cameras) {
			camera.disconnect(BreezeProgressManager.createEmpty());
		}
		if (clallserialdlltmpfile != null) {
			clallserialdlltmpfile.renameTo(clallserialdllfile);
		}
	}

}
