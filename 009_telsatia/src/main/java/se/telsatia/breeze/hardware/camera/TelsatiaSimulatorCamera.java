/*
 * Sets up a simulated camera that is driven over TCP and replays stored data instead of recording
 * it. Its settings are held as per-camera or per-camera-type properties. getArguments turns them
 * into command arguments, and addFileArguments picks one data source: a project folder, a raw file
 * with optional dark and white references, or empty paths. The Swing SettingsPanel edits these
 * properties only while the camera is disconnected. ListItem entries represent folder sources, and
 * RawFileInputField picks raw files, sharing one remembered directory across all its instances.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.Component;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import org.apache.commons.lang3.tuple.Pair;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.entry.workflow.BasicWorkflow;
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.measure.SpectralReferenceHelper;
import se.telsatia.breeze.common.util.raw.RtReferenceTarget;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.entry.cache.BreezeMasterCache;
import se.telsatia.breeze.entry.cache.StudyList;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.pp.FileChooserPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.FileInputField;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.component.RgbBandsInputField;
import se.telsatia.breeze.hardware.camera.hyspex.HySpexCamera;
import se.telsatia.breeze.hardware.camera.rgb.RgbUsbCamera;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.breeze.util.FileFromAbsolutePath;
import se.telsatia.breeze.util.FilePathString;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.script.EvinceScriptCommands;

public class TelsatiaSimulatorCamera extends RemoteCamera<TelsatiaSimulatorCamera.TelsatiaSimulatorSettings> implements StateCamera, Camera.WhiteReferenceIntensity {

	public TelsatiaSimulatorCamera(TcpManager tcpManager)
	{
	}

	public TelsatiaSimulatorCamera()
	{
		// Uses the process-wide TcpManager, so cameras made with this constructor share one
		// connection manager.
		this(TcpManager.getInstance());
	}

	@Override
	protected TelsatiaSimulatorSettings createSettings()
	{
		return new TelsatiaSimulatorSettings(this);
	}

	@Override
	public boolean hasShutter()
	{
		return settings.hasShutter();
	}

	@Override
	public SettingsPanel getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback)
	{
		return new SettingsPanel(frame, callback);
	}

	@Override
	public String toString()
	{
		return "Telsatia Simulator Camera";
	}

	@Override
	public String getXmlNodeName()
	{
		return "TelsatiaTest";
	}

	@Override
	public String getDeviceName()
	{
		return "SimulatorCamera";
	}

	@Override
	public boolean useReferencesWhenRecordingWithThisCamera()
	{
		return settings.hasReference();
	}

	@Override
	public boolean autoChangeState()
	{
		return true;
	}

	@Override
	public boolean hasWhiteReference()
	{
		return settings.hasWhiteReference();
	}

	@Override
	public RgbBands getRgbBands()
	{
		// An empty or missing band string parses to zero bands, and that case falls back to the
		// base class's default bands.
		RgbBands rgbBands = RgbBands.fromCommaSeparatedString(settings.getRgbBands());
		if (rgbBands.size() > 0)
		{
			return rgbBands;
		}
		else
		{
			return super.getRgbBands();
		}
	}

	@Override
	public void add(InformationPanel.InformationList informationList)
	{
		// Folder mode and raw-file mode show different source rows. The rows after this branch are
		// listed in both modes.
		if (settings.isDirectoryData())
		{
			informationList.add("Using selection data", StringHelper.formatLabel("" + settings.getDirectory().isAutomatic));
			informationList.add("Data from project", settings.getDirectory().name);
		}
		else
		{
			informationList.add("Raw file", settings.getRawFile());
			String darkRefFile = settings.getDarkRefFile();
			// The reference getters default to an empty string, so a reference that was never set
			// adds no row.
			if (!darkRefFile.isEmpty())
			{
				informationList.add("Dark reference file", darkRefFile);
			}
			String whiteRefFile = settings.getWhiteRefFile();
			if (!whiteRefFile.isEmpty())
			{
				informationList.add("White reference file", whiteRefFile);
			}
		}
		File whiteReferenceTarget = settings.getWhiteReferenceTargetFile();
		if (whiteReferenceTarget != null)
		{
			informationList.add("Calibrated reflectance target", whiteReferenceTarget.getAbsolutePath());
		}
		File badPixelsFile = settings.getBadPixelsFile();
		// Lists "N/A" when no bad-pixel file is stored, so the row is always present.
		informationList.add("Bad pixel file", badPixelsFile != null ? badPixelsFile.getAbsolutePath() : "N/A");
		informationList.add("Capture type", settings.getCaptureType());
		// Height is listed only for snapshot capture.
		if (getCaptureType() == Camera.CameraCaptureType.Snapshot)
		{
			informationList.add("CameraHeight", getHeight().value);
		}
		super.add(informationList);
	}

	@Override
	public RtReferenceTarget getReferenceTarget()
	{
		return settings.getReferenceTarget();
	}

	@Override
	public File getWhiteReferenceTargetFile()
	{
		return settings.getWhiteReferenceTargetFile();
	}

	@Override
	public void setWhiteReferenceTargetFile(File file)
	{
		settings.setWhiteReferenceTargetFile(file);
	}

	@Override
	public boolean takeDarkAfterMeasurement()
	{
		return settings.getTakeDarkAfterMeasurement();
	}

	@Override
	public String getFormattedCameraType()
	{
		String customName = settings.getCustomCameraTypeName();
		if (!StringHelper.isNullOrEmpty(customName))
		{
			return customName;
		}
		return super.getFormattedCameraType();
	}

	public static class TelsatiaSimulatorSettings extends RemoteCameraTypeSettings<TelsatiaSimulatorSettings>
	{
		/**
		 * Null means "not yet asked". It is filled from the connected camera by hasReference and
		 * reset by clear.
		 */
		private Boolean hasReference;

		/**
		 * Caches the stored custom name. Because a missing property also reads back as null, that
		 * case is looked up again on every call.
		 */
		private String customCameraTypeName = null;

		public TelsatiaSimulatorSettings(TelsatiaSimulatorCamera camera)
		{
			super(camera);
		}

		@Override
		public List<Command.Argument> getArguments()
		{
			// Extends the base argument list in place. The same list, with file arguments
			// appended, is what gets returned.
			List<Command.Argument> arguments = super.getArguments();
			arguments.add(new Command.Argument("BaseLineOffset", getBaseLineOffset()));
			arguments.add(new Command.Argument("BpFilePath", getBadPixelsFile() != null ? getBadPixelsFile().getAbsolutePath() : null));
			arguments.add(new Command.Argument("InitiationTime", 0));
			String customName = getCustomCameraTypeName();
			// The CameraType argument is sent only when a custom name is stored. Otherwise the
			// base arguments decide the type.
			if (customName != null)
			{
				setCustomCameraTypeName(customName);
				arguments.add(new Command.Argument("CameraType", customName));
			}
			File whiteReferenceTargetFile = getWhiteReferenceTargetFile();
			if (whiteReferenceTargetFile != null)
			{
				arguments.add(new Command.Argument("ReferenceTargetFile", whiteReferenceTargetFile.getAbsoluteFile()));
			}
			// The "Binary header" check box in the settings panel writes this same takeDarkAfter
			// property, so ticking it adds this argument.
			if (camera.takeDarkAfterMeasurement())
			{
				arguments.add(new Command.Argument("BinaryHeader", "true"));
			}
			arguments.add(new Command.Argument("CaptureType", getCaptureType()));
			arguments.add(new Command.Argument("ImageLines", getImageLines()));
			// The serial number is the literal "1234" followed by the camera id. For example, id 7
			// gives "12347".
			arguments.add(new Command.Argument("SerialNumber", "1234" + camera.getId()));
			// Passes a folder path only in folder mode. addFileArguments checks the folder first,
			// so the raw-file strings are ignored whenever a path is passed. Outside folder mode,
			// an empty stored raw file makes it throw "No raw file path specified".
			return addFileArguments(arguments, getRawFile(), getDarkRefFile(), getWhiteRefFile(), isDirectoryData() ? getDirectory().path : null);
		}

		public boolean hasWhiteReference()
		{
			// A white reference counts as present only when its stored path has a value. Whether
			// the file exists is not checked.
			return StringHelper.hasValue(getWhiteRefFile());
		}

		@Override
		protected List<Command.Argument> getListCameraNamesArguments()
		{
			List<Command.Argument> result = new ArrayList<>();
			result.add(new Command.Argument("InitiateAvailableDevicesTime", 0));
			return result;
		}

		public boolean hasShutter()
		{
			// Defaults to true, so a camera type with no stored value is treated as having a
			// shutter.
			return BreezeProperties.getInstance().getCameraTypePropertyBool(camera, getCameraType(), "shutter", true);
		}

		public void setShutter(boolean shutter)
		{
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "shutter", String.valueOf(shutter));
		}

		public String getRawFile()
		{
			return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "rawFile", "");
		}

		public void setRawFile(String file)
		{
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "rawFile", file);
		}

		public String getCustomCameraTypeName()
		{
			if (customCameraTypeName == null)
			{
				customCameraTypeName = BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "customName", null);
			}
			return customCameraTypeName;
		}

		public void setCustomCameraTypeName(String customName)
		{
			this.customCameraTypeName = customName;
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "customName", customName);
		}

		/**
		 * Shared by every settings instance and created on first automatic lookup. Inside Breeze
		 * it is the application's singleton. Any other running product gets a separate new cache.
		 */
		private static BreezeMasterCache masterCache;

		public ListItem getDirectory()
		{
			BreezeProperties.SimulatorDirectorySettings simulatorDirectoryData = BreezeProperties.getInstance().getSimulatorDirectoryData(camera, getCameraType());
			boolean automatic = simulatorDirectoryData.isAutomatic();
			String path = simulatorDirectoryData.getPath();
			// This label is kept only in non-automatic mode. Automatic mode replaces both name and
			// path with the chosen study's.
			String name = "From directory: " + path;
			if (automatic)
			{
				// Automatic mode uses the current study, or the first study in the workspace
				if (masterCache == null)
				{
					if (UpdateHelper.Product.getRunningProduct().equals(UpdateHelper.Product.Breeze))
					{
						masterCache = BreezeMasterCache.getInstance();
					}
					else
					{
						masterCache = new BreezeMasterCache();
					}
				}
				// With no open study, the first study of the workspace is used. Having no
				// workspace at all is an error.
				if (BreezeFrame.getInstance().getViewStack().getStudyContext() == null)
				{
					if (WorkspaceManager.getInstance().getWorkspace() == null)
					{
						throw new RuntimeException("Failed to find any studies, cannot load camera");
					}
					StudyList list = masterCache.getStudyList();
					if (list.isEmpty())
					{
						// An empty study list yields the shared Automatic item, whose path is
						// empty. In folder mode, addFileArguments then rejects that empty path
						// with "Failed to find any studies".
						return ListItem.Automatic;
					}
					BasicWorkflow study = list.getFirst();
					path = study.getFolder().getPath();
					name = study.getName();
				}
				else
				{
					Workflow study = BreezeFrame.getInstance().getViewStack().getStudyContext();
					path = study.getFolder().getPath();
					name = study.getName();
				}
			}
			return new ListItem(name, path, automatic);
		}

		public void setDirectory(ListItem item)
		{
			// Stores the path together with the automatic flag as an attribute of the "directory"
			// property.
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "directory", item.path, Collections.singletonMap("isAutomatic", Boolean.toString(item.isAutomatic)));
		}

		public boolean isDirectoryData()
		{
			return BreezeProperties.getInstance().getSimulatorDirectoryData(camera, getCameraType()).isUsingDirectoryData();
		}

		public void setDirectoryData(boolean isDirectoryData)
		{
			// Reads the current directory first so the rewritten property keeps its path and
			// automatic flag. In automatic mode, item.path is the resolved study folder rather
			// than an empty path. This call can also throw when automatic mode finds no workspace.
			ListItem item = getDirectory();
			Map<String, String> attributes = new HashMap<>();
			attributes.put("usingDirectoryData", Boolean.toString(isDirectoryData));
			attributes.put("isAutomatic", Boolean.toString(item.isAutomatic));
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "directory", item.path, attributes);
		}

		public String getDarkRefFile()
		{
			return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "darkRefFile", "");
		}

		public void setDarkRefFile(String file)
		{
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "darkRefFile", file);
		}

		public String getWhiteRefFile()
		{
			return BreezeProperties.getInstance().getCameraTypeProperty(camera, getCameraType(), "whiteRefFile", "");
		}

		public void setWhiteRefFile(String file)
		{
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "whiteRefFile", file);
		}

		public File getBadPixelsFile()
		{
			return BreezeProperties.getInstance().getCameraTypeFile(camera, getCameraType(), "badPixelsFile");
		}

		public void setBadPixelsFile(File file)
		{
			BreezeProperties.getInstance().setCameraTypeFile(camera, getCameraType(), "badPixelsFile", file);
			// Unlike the other setters, this one also clears camera.remoteSettings after storing
			// the file.
			camera.remoteSettings.clear();
		}

		public boolean getTakeDarkAfterMeasurement()
		{
			// Stored per camera rather than per camera type, so it survives switching the camera
			// type. The same holds for image lines below.
			return BreezeProperties.getInstance().getCameraPropertyBool(camera, "takeDarkAfter", false);
		}

		public void setTakeDarkAfterMeasurement(boolean takeDarkAfterMeasurement)
		{
			BreezeProperties.getInstance().setCameraProperty(camera, "takeDarkAfter", String.valueOf(takeDarkAfterMeasurement));
		}

		public int getImageLines()
		{
			// Defaults to 10 lines when the camera has no stored value.
			return BreezeProperties.getInstance().getCameraPropertyInt(camera, "imageLines", 10);
		}

		public void setImageLines(int size)
		{
			BreezeProperties.getInstance().setCameraProperty(camera, "imageLines", String.valueOf(size));
		}

		public boolean hasReference()
		{
			// Asks the camera only once, and only while connected. Boolean.parseBoolean returns
			// false for a missing or non-"true" reply. Before the first successful query the
			// result is false.
			if (hasReference == null && isConnected())
			{
				String valueText = TcpManager.getInstance().getCameraProperty(camera, "HasReference");
				hasReference = Boolean.parseBoolean(valueText);
			}
			return hasReference != null ? hasReference.booleanValue() : false;
		}

		public int getBaseLineOffset()
		{
			return BreezeProperties.getInstance().getCameraTypePropertyInt(camera, getCameraType(), "baseLineOffset", 0);
		}

		public void setBaseLineOffset(int offset)
		{
			BreezeProperties.getInstance().setCameraTypeProperty(camera, getCameraType(), "baseLineOffset", "" + offset);
		}

		@Override
		public void clear()
		{
			super.clear();
			// Dropping the cached answer makes the next hasReference call query the camera again.
			hasReference = null;
		}

	}

	/**
	 * A selectable data source for folder mode, holding a display name and a folder path.
	 */
	public static class ListItem
	{
		public boolean isAutomatic;
		private final String path;
		private final String name;
		/**
		 * Its empty path makes it equal to any ListItem whose path is empty, including the one
		 * getDirectory returns for an empty study list.
		 */
		public static ListItem Automatic = new ListItem("Automatic - Selected Project group", "", true);

		public ListItem(String name, String path)
		{
			this(name, path, false);
		}

		ListItem(String name, String path, boolean automatic)
		{
			this.name = name;
			this.path = path;
			this.isAutomatic = automatic;
		}

		@Override
		public String toString()
		{
			return name;
		}

		// Items are identified by their path only
		@Override
		public boolean equals(Object other)
		{
			// The name is ignored, so new ListItem(null, path) matches the listed entry with that
			// path. getSelectedItem relies on this to preselect the stored folder.
			return other instanceof ListItem && ((ListItem) other).path.equals(path);
		}

		public boolean isAutomatic()
		{
			return isAutomatic;
		}

		public String getPath()
		{
			return path;
		}

	}

	/**
	 * Editable settings form for the outer camera. It writes through the shared settings object on
	 * each change.
	 */
	public class SettingsPanel extends JPanel
	{
		private final JPanel optionsPanel = new JPanel(new GridBagLayout());

		public SettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback)
		{
			setLayout(new GridBagLayout());

			// Every editing control is built only while disconnected. A connected camera shows
			// just the bottom filler.
			if (!isConnected())
			{
				InputFieldHelper.addPanel(this, new CameraType.CameraTypeInputField(callback, settings, e -> {
				}));
			}

			if (!isConnected())
			{
				// Toggling saves the mode and rebuilds the options area, swapping between the
				// folder picker and the raw-file fields.
				BreezeCheckBox directoryCheckBox = new BreezeCheckBox("Cycle measurements from project group folder", settings.isDirectoryData(), (checked) -> {
					settings.setDirectoryData(checked);
					updateOptionPanel(frame, callback);
				});
				directoryCheckBox.setName("usedirectorymeasurements");
				InputFieldHelper.addPanel(this, directoryCheckBox);

				// The options panel is added before it is filled, and each later updateOptionPanel
				// call refills this same panel in place.
				InputFieldHelper.addPanel(this, optionsPanel);

				updateOptionPanel(frame, callback);
			}

			if (!isConnected())
			{
				InputFieldHelper.addPanel(this, new AdvancedPanel(frame, callback));
			}

			InputFieldHelper.addBottomFillPanel(this);
			setOpaque(false);

		}

		private class AdvancedPanel extends CollapsePanel
		{
			public AdvancedPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback callback)
			{
				super("Advanced");
				setName("advanced");

				addPanel(new Camera.MirrorLineInputField(settings));

				addPanel(new RgbBandsInputField(frame, settings.getRgbBands(), (event) -> {
					settings.setRgbBands(event.getText());
				}));

				// Goes through the outer camera's setter, which forwards to
				// settings.setWhiteReferenceTargetFile.
				addPanel(new HySpexCamera.CalibratedReflectanceTargetInputField(frame, settings.getWhiteReferenceTargetFile(),
						(event) -> setWhiteReferenceTargetFile(new FileFromAbsolutePath(event.getText()).fileOrNull()),
						BreezeInputFieldHelper.Format.OneRow));

				CollapsePanel morePanel = new CollapsePanel("More settings");

				// The stored offset is sent as BaseLineOffset by getArguments.
				morePanel.addPanel(new BreezeInputField.Number("Base line offset", "Reflectance base line offset. Note. Only for testing of X-ray camera", settings.getBaseLineOffset(), ""),
						(event) -> settings.setBaseLineOffset(event.getValueInt()));

				morePanel.addPanel(new SpecimCamera.SettingsPanel.BadPixelsFileInputFile(frame, settings
						.getBadPixelsFile(), (event) -> settings.setBadPixelsFile(new FileFromAbsolutePath(event.getText()).fileOrNull())));

				morePanel.addPanel(new BreezeCheckBoxInputField("Binary header", settings.getTakeDarkAfterMeasurement(),
						(checked) -> settings.setTakeDarkAfterMeasurement(checked)));

				morePanel.addPanel(new RgbUsbCamera.CaptureTypeInputField(TelsatiaSimulatorCamera.this, settings, callback));
				morePanel.addPanel(new BreezeCheckBoxInputField("Automatic shutter", settings.hasShutter(),
						(checked) -> settings.setShutter(checked)));

				addPanel(morePanel);
			}
		}

		private void updateOptionPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback)
		{
			// Emptying the panel first avoids stacking a second set of fields on each mode toggle.
			optionsPanel.removeAll();
			if (settings.isDirectoryData())
			{
				// Selecting an item runs in a progress dialog. runAction stores the folder and
				// clears cached references, then actionComplete refreshes the information list.
				BreezeComboBoxInputField.Loading<ListItem> sourceInputField = new BreezeComboBoxInputField.Loading<>("Source",
						(item) -> BreezeProgressDialog.startProgress(frame, new ProgressAction()
						{
							@Override
							public void actionComplete()
							{
								callback.reloadInformation();
							}

							@Override
							public void runAction()
							{
								settings.setDirectory(item);
								callback.clearReferenceCache();
							}
						}, "Loading source"),
						"sources", new BreezeComboBox.LoadingCallback<ListItem>()
						{
							@Override
							public void loadItems(List<ListItem> result)
							{
								// Automatic is always the first choice, ahead of the studies and
								// groups.
								result.add(ListItem.Automatic);
								addSourcesToList(result);
							}

							@Override
							public Object getSelectedItem()
							{
								ListItem directory = settings.getDirectory();
								// Because ListItem equality uses only the path, the nameless item
								// here selects the matching listed entry.
								return directory.isAutomatic ? ListItem.Automatic : new ListItem(null, directory.path);
							}
						});
				sourceInputField.reload();
				sourceInputField.setFormat(BreezeInputFieldHelper.Format.TwoRows);
				InputFieldHelper.addPanel(optionsPanel, sourceInputField);
			}
			else
			{
				// The reference fields are created before the raw-file field so its listener can
				// update them.
				RawFileInputField darkRefField = new RawFileInputField(this, "Dark Reference File", settings.getDarkRefFile(),
						(event) -> settings.setDarkRefFile(event.getText()));

				RawFileInputField whiteRefField = new RawFileInputField(this, "White Reference File", settings.getWhiteRefFile(),
						(event) -> settings.setWhiteRefFile(event.getText()));

				InputFieldHelper.addPanel(optionsPanel, new RawFileInputField(this, "Raw File", settings.getRawFile(), (event) -> {
					settings.setRawFile(event.getText());
					File file = new File(event.getText());
					// Looks for reference files derived from the chosen raw file. Each one is
					// stored and shown if it exists, and is cleared to an empty path otherwise.
					File darkReferenceFile = SpectralReferenceHelper.getDarkReferenceFile(file);
					File whiteReferenceFile = SpectralReferenceHelper.getWhiteReferenceFile(file);
					if (FileHelper.exists(darkReferenceFile))
					{
						settings.setDarkRefFile(darkReferenceFile.getAbsolutePath());
						darkRefField.setFile(darkReferenceFile);
					}
					else
					{
						settings.setDarkRefFile("");
						darkRefField.setFile(null);
					}
					if (FileHelper.exists(whiteReferenceFile))
					{
						settings.setWhiteRefFile(whiteReferenceFile.getAbsolutePath());
						whiteRefField.setFile(whiteReferenceFile);
					}
					else
					{
						settings.setWhiteRefFile("");
						whiteRefField.setFile(null);
					}
					// Refreshes the information list so the new raw and reference paths show up.
					callback.reloadInformation();
				}));
				InputFieldHelper.addPanel(optionsPanel, darkRefField);
				InputFieldHelper.addPanel(optionsPanel, whiteRefField);
			}
			// Components changed after the panel may already be on screen, so layout and painting
			// are redone.
			optionsPanel.revalidate();
			optionsPanel.repaint();
		}

		public void addSourcesToList(List<ListItem> result)
		{
			// Adds nothing without an open workspace and an existing master cache instance. The
			// list then holds only Automatic.
			if (WorkspaceManager.getInstance().getWorkspace() != null && BreezeMasterCache.isInstanceMasterCache())
			{
				BreezeMasterCache masterCache = BreezeMasterCache.getInstance();
				for (BasicWorkflow study : masterCache.getStudyList())
				{
					String studyName = study.getName();
					int measurementsCount = 0;
					int groupCount = 0;
					// Every study from the cache is cast to Workflow to read its groups.
					for (Group group : ((Workflow) study).getChildList())
					{
						Pair<String, Double> pathAndReferences = sourcePath(studyName, group);
						result.add(new ListItem(pathAndReferences.getLeft(), group.getFolder().getPath()));
						// The compound += narrows each running sum back to int. For example, 3 +
						// 2.5 gives 5.
						measurementsCount += pathAndReferences.getRight();
						groupCount++;
					}
					StringBuilder studyText = new StringBuilder();
					studyText.append(study.getName());
					if (measurementsCount > 0)
					{
						studyText.append(" - ");
						studyText.append(NiceDataFormat.toString(measurementsCount));
						studyText.append(" measurements");
					}
					// The study entry goes before its groups
					result.add(result.size() - groupCount, new ListItem(studyText.toString(), study.getFolder().getPath()));
				}
			}
		}

		public Pair<String, Double> sourcePath(String studyName, Group group)
		{
			// The group's "Measurements" descriptor is both appended to the label and returned, so
			// the caller can total it per study.
			double measurementsCount = group.getFirstDescriptorValueByName("Measurements");
			StringBuilder groupText = new StringBuilder();
			groupText.append(studyName);
			groupText.append(" / ");
			groupText.append(group.getName());
			// A count of zero or less leaves the label as just "study / group".
			if (measurementsCount > 0)
			{
				groupText.append(" - ");
				groupText.append(NiceDataFormat.toString(measurementsCount));
				groupText.append(" measurements");
			}
			return Pair.of(groupText.toString(), measurementsCount);
		}

	}

	/**
	 * Builds raw-file arguments from File objects. No folder is passed, so the folder branch of
	 * addFileArguments is never taken here.
	 */
	public static List<Command.Argument> getFileArguments(File rawFile, File darkRefFile, File whiteRefFile)
	{
		List<Command.Argument> arguments = new ArrayList<>();
		addFileArguments(arguments, rawFile, darkRefFile, whiteRefFile);
		return arguments;
	}

	public static void addFileArguments(List<Command.Argument> arguments, File rawFile, File darkRefFile, File whiteRefFile)
	{
		// FilePathString turns each File into the path strings the string overload checks.
		String rawFileName = new FilePathString(rawFile).toString();
		String darkRefFileName = new FilePathString(darkRefFile).toString();
		String whiteRefFileName = new FilePathString(whiteRefFile).toString();
		addFileArguments(arguments, rawFileName, darkRefFileName, whiteRefFileName, null);
	}

	public static List<Command.Argument> addFileArguments(List<Command.Argument> arguments, String rawFileName, String darkRefFileName, String whiteRefFileName, String directory)
	{
		// A folder wins over a raw file. In folder mode only DirectoryPath is added, with no
		// reference paths and no Type argument.
		if (directory != null)
		{
			if (directory.isEmpty())
			{
				throw new ErrorHandler.InformationMessageException("Failed to find any studies, cannot load camera");
			}
			arguments.add(new Command.Argument("DirectoryPath", directory));
		}
		else if (rawFileName != null)
		{
			if (rawFileName.isEmpty())
			{
				throw new ErrorHandler.InformationMessageException("No raw file path specified, cannot load camera");
			}
			arguments.add(new Command.Argument("RawDataFilePath", rawFileName));

			// With at least one reference, only the references that have values are sent. With
			// neither, both are sent empty and UseReferences is false.
			if (StringHelper.hasValue(darkRefFileName) || StringHelper.hasValue(whiteRefFileName))
			{
				if (StringHelper.hasValue(darkRefFileName))
				{
					arguments.add(new Command.Argument("DarkReferenceFilePath", darkRefFileName));
				}
				if (StringHelper.hasValue(whiteRefFileName))
				{
					arguments.add(new Command.Argument("WhiteReferenceFilePath", whiteRefFileName));
				}
			}
			else
			{
				arguments.add(new Command.Argument("DarkReferenceFilePath", ""));
				arguments.add(new Command.Argument("WhiteReferenceFilePath", ""));
				arguments.add(new Command.Argument("UseReferences", false));
			}
			// Type CustomFile is added only on the raw-file branch.
			arguments.add(new Command.Argument("Type", "CustomFile"));
		}
		else
		{
			// When neither a folder nor a raw file name is given, all three paths are sent empty
			// instead of throwing.
			arguments.add(new Command.Argument("RawDataFilePath", ""));
			arguments.add(new Command.Argument("DarkReferenceFilePath", ""));
			arguments.add(new Command.Argument("WhiteReferenceFilePath", ""));
		}
		return arguments;
	}

	public static class RawFileInputField extends FileInputField
	{
		public RawFileInputField(Component parent, String name, String value, TextActionEvent.TextActionListener listener)
		{
			super(parent, name, value, listener);
			// The component name is the label with spaces removed, in lower case. For example,
			// "Dark Reference File" becomes "darkreferencefile".
			setName(EvinceScriptCommands.removeSpace(name).toLowerCase());
			getInputField().setLabelWidth(150);
		}

		@Override
		protected void customizeDialog(jopensaveDialog openDialog)
		{
			FileChooserPanel.addDataFileFilters(openDialog, FileChooserPanel.FilterType.HS);
			// The dialog opens at the remembered directory, or at the parent of its current file
			// when that file exists.
			openDialog.setCurrentDirectory(getCachedOrDefaultImportDirectory(openDialog.getSelectedFile()));
			openDialog.addAllSupported();
		}

		@Override
		protected void fileSelected(File selectedFile)
		{
			super.fileSelected(selectedFile);
			// Remembers the chosen file itself. Because the field is static, the next dialog in
			// any RawFileInputField starts from it.
			cachedPath = selectedFile;
		}

		/**
		 * Shared by all raw-file fields. It can hold either a chosen file or a directory.
		 */
		private static File cachedPath;

		private File getCachedOrDefaultImportDirectory(File selectedFile)
		{
			if (selectedFile != null && selectedFile.exists())
			{
				return cachedPath = selectedFile.getParentFile();
			}
			else if (cachedPath == null || !cachedPath.exists())
			{
				// Falls back to the workspace folder when nothing is remembered or the remembered
				// path no longer exists.
				cachedPath = WorkspaceManager.getInstance().getWorkspace().getPath().toFile();
			}
			return cachedPath;
		}

	}
}
