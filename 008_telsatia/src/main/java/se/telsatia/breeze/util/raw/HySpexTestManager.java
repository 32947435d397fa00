/*
 * Sets up a virtual HySpex test rig in a directory. If clallserial.dll sits beside the Breeze
 * runtime, it is moved into the directory. A stage JSON file and one .set file per camera are
 * written from a bundled test raw file, and then cameras are created whose settings point at that
 * directory, are connected, and run at a frame rate of 500. Index i in the cameras list is the
 * camera with id i. disconnect moves the DLL back, and reconnect disconnects and then reconnects
 * all cameras.
 */
package se.telsatia.breeze.util.raw;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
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
	 * Stays null when no DLL existed, which tells disconnect whether there is anything to move
	 * back.
	 */
	private File clallserialdlltmpfile; 	
	private final List<HySpexCamera> cameras = new ArrayList<>();
	
  /**
   * Defaults to a single translation stage.
   */
  public HySpexTestManager(File dir, int nCameras, int[] badPixels, String[] controlMode) {
	  this(dir, nCameras, badPixels, controlMode, StageType.TRANSLATION);
  }
	public HySpexTestManager(File dir, int nCameras, int[] badPixels, String[] controlMode, StageType... stageTypes) {
		clallserialdllfile = new File(BreezeRuntimeHelper.getBreezeRuntimePathForTest().getParentFile(), "clallserial.dll");		
		if(clallserialdllfile.exists()) {
			clallserialdllfile.renameTo(clallserialdlltmpfile=new File(dir, "clallserial.dll"));
		}
		File rawFile = new ClasspathResourceFile("realtime/fileReaderData/HySpex/testData.hyspex");
		// The JSON file and every .set file are written before any camera is created and
		// connected.
		writeJsonFile(rawFile, dir, stageTypes);
		for (int i=0; i<nCameras; ++i) {
			 // Each camera gets serial 12340+i, so the files are VirtualCam_12340.set,
			 // VirtualCam_12341.set and so on.
			 writeSetFile(rawFile, dir, i, badPixels);
		}
		
		for(int i=0;i<nCameras;++i) {
			final File settingsDir = dir;
			// The anonymous subclass makes the settings point at the test directory, takes the
			// white reference from the classpath, and always requests a dark frame after a
			// measurement.
			HySpexCamera camera = new HySpexCamera() {
				@Override
				protected HySpexSettings createSettings() {
					return new HySpexSettings(this) {
						@Override
						protected List<Command.Argument> getListCameraNamesArguments() {
							return List.of(new Command.Argument("SetFilePath", settingsDir.getAbsolutePath()));
						}
						@Override
						public File getSettingsFile() {							
							return settingsDir;
						}						
						@Override
						public File getWhiteReferenceTargetFile() {
							File file = new ClasspathResourceFile("realtime/fileReaderData/HySpex/reference_target.txt");
							return file;
						}
						@Override
						public CameraType getCameraType() {
							// getId is read at call time, so after setId(1) this gives
							// "_OVERRIDE_12341".
							return new CameraType("_OVERRIDE_1234" + getId());
						}
					};
				}
				
				@Override
				public boolean takeDarkAfterMeasurement() {
					return true;
				}
			};
			camera.getSettings().setSettingsFile(dir);
			camera.setId(i);
			// When controlMode is not null, it needs at least nCameras entries, one per camera
			// index.
			if(controlMode!=null) {
				camera.getSettings().setControlMode(controlMode[i]);
			}

			camera.connect(BreezeProgressImpl.createEmpty(), null);
			camera.setFrameRate(new FrameRate(500));
			
			cameras.add(camera);
		}
		
	}
	
	/**
	 * badPixels must be non-null, since its length is written. The background is zero-filled with
	 * width*bands values, one per line in the file.
	 */
	public static File writeSetFile(File rawFile, File dir, int i, int[] badPixels) {
		RawHeader headerOrg = RawHeader.findByRaw(rawFile);
		
		HySpexHeader header = new HySpexHeader(rawFile);
		header.serialNumber=12340+i;
		header.pixelSizeX=0.200d;
		header.pixelSizeY=header.pixelSizeX;		
		header.background=new double[headerOrg.pixelWidth().value*headerOrg.bandCount().value];
		
		
		header.badPixels=badPixels;
		
		return writeSetFile(rawFile, dir, header);
	}
	public static File writeSetFile(File rawFile, File dir, HySpexHeader header) {
		File setFile = new File(dir, "VirtualCam_" + header.serialNumber + ".set");
		try(PrintWriter out = new PrintWriter(setFile)){
			out.println("filename = " + rawFile.getAbsolutePath());
			out.println("serialnumber = " + header.serialNumber);
			out.println("pixelsize_x = " + header.pixelSizeX);
			out.println("pixelsize_y = " + header.pixelSizeX);			
			out.println("supplier = PF");
			out.println("comsettings_electronics = 19200");
			out.println("working_distance = 2");
			// The bad_pixels section is written only when there is at least one bad pixel.
			out.println("nobp = " + header.badPixels.length);
			out.println("shutter = 1");			
			out.println("background_end =");
			for(int j=0; j<header.background.length; ++j) {out.println(header.background[j]);}
			if(header.badPixels.length>0) {
				out.println("bad_pixels =");
				for(int pixel : header.badPixels) {out.println(pixel);}
			}
			
			return setFile;
		} catch(Exception e) {
			// Any write failure, such as a missing directory, is rethrown unchecked.
			throw new RuntimeException(e);
		}
		
	}
	/**
	 * Each constant holds a display name, type, serial, speeds and positions in cm, and
	 * accelerations, all written as one stage entry in the JSON file.
	 */
	public static enum StageType {
		TRANSLATION(
			"Virtual stage Translation",
			"translation",
			"1",
			100, 0,200, 5,  //max-speed, start, end, movement-speed
			16, 20, //acceleration, deceleration
			"Virtual Stage, HySpex implementation."
		),
		WHITE_REFERENCE(
			"Virtual stage White Reference",
			"white_reference_translation",
			"2",
			50, 0,30,  5, 
			10, 10, 
			"Virtual White Reference Stage, HySpex implementation."
		),
		LIFT(
			"Virtual stage Lift",
			"lift",
			"3",
			20, 0, 50,  2, 
			5,  5, 
			"Virtual Camera Lift Stage, HySpex implementation."
		),
		FOCUS(
			"Virtual stage Focus",
			"focus",
			"4",
			10, 0, 20,  1, 
			5,  5, 
			"Virtual Focus Stage, HySpex implementation."
		);
		/**
		 * Used as the JSON key for the stage; this is the display string, not the constant name.
		 */
		final String name;
		final String type;
		final String serialNumber;
		final double maxSpeed, startPos, endPos, moveSpeed, accel, decel;
		final String description;
		private StageType(String name, String type, String serialNumber,   double maxSpeed, double startPos, double endPos, double moveSpeed,   double accel, double decel,  
				String description) {
			this.name = name;
			this.type = type;
			this.serialNumber = serialNumber;
			this.maxSpeed = maxSpeed;
			this.startPos = startPos;
			this.endPos = endPos;
			this.moveSpeed = moveSpeed;
			this.accel = accel;
			this.decel = decel;
			this.description = description;
		}		
	}
	public static void writeJsonFile(File rawFile, File dir) {
		writeJsonFile(rawFile, dir, StageType.values());
	}
	public static void writeJsonFile(File rawFile, File dir, StageType... stageTypes) {
		// A null or empty argument means all stages.
		if(stageTypes==null || stageTypes.length==0) {
			stageTypes = StageType.values();
		}
		// The EnumSet drops duplicates and iterates in declaration order, so the output order does
		// not depend on argument order.
		EnumSet<StageType> stageTypesSet= EnumSet.noneOf(StageType.class);
		Collections.addAll(stageTypesSet, stageTypes);
		try{
			try(PrintWriter out = new PrintWriter(new File(dir, "hyspex_auxiliary.json"))){
				out.println("{");
				out.println("\t\"hyspex_version\": 1,");
				out.println("\t\"stages\":");
				out.println("\t{");
				List<StageType> stageTypeList = new ArrayList<>(stageTypesSet);
				for(int i=0; i<stageTypeList.size(); ++i) {
					StageType st = stageTypeList.get(i);
					// Every stage except the last is followed by a comma, which keeps the JSON
					// valid.
					boolean last = i==stageTypeList.size()-1;
					out.println("\t\t\""+st.name+"\":");
					out.println("\t\t{");
					out.println("\t\t\t\"driver\": \"virtual\",");
					out.println("\t\t\t\"type\": \""+st.type+"\",");
					out.println("\t\t\t\"serialnumber\": \""+st.serialNumber+"\",");
					out.println("\t\t\t\"units\": \"cm\",");
					// Doubles print in Java form, so a max speed of 100 is written as 100.0.
					out.println("\t\t\t\"maxspeed\": "+st.maxSpeed+",");
					out.println("\t\t\t\"start_position\": "+st.startPos+",");
					out.println("\t\t\t\"end_position\": "+st.endPos+",");
					out.println("\t\t\t\"movement_speed\": "+st.moveSpeed+",");
					out.println("\t\t\t\"acceleration\": "+st.accel+",");
					out.println("\t\t\t\"deceleration\": "+st.decel+",");
					out.println("\t\t\t\"description\": \""+st.description+"\"");
					out.println("\t\t}"+(last ? "" : ","));											
				}
				out.println("\t}");
				out.println("}");
			}
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	public HySpexCamera getCamera(int i) {
		return cameras.get(i);
	}
	/**
	 * The same camera instances are reused, keeping their ids and settings.
	 */
	public void reconnect() {
		disconnectCameras();
		for(HySpexCamera camera : cameras) {
			camera.connect(BreezeProgressImpl.createEmpty(), null);
		}
	}
	/**
	 * Cameras are disconnected before the DLL is moved back to the runtime folder.
	 */
	public void disconnect() {
		disconnectCameras();
		if(clallserialdlltmpfile!=null) {
			clallserialdlltmpfile.renameTo(clallserialdllfile);
		}
	}
	private void disconnectCameras() {
		for(HySpexCamera camera : cameras) {
			camera.disconnect(BreezeProgressManager.createEmpty());
		}
	}
	
}
