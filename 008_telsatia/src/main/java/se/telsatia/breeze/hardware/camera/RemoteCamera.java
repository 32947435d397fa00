/*
 * Drives a camera that is controlled through TcpManager. Its state is split between type settings
 * `T`, built by the subclass, and a `RemoteCameraSettings` that answers most getters. `connect`
 * lists the available camera types, sends the stored arguments over TCP, marks the camera
 * connected, pushes frame rate and integration time, prepares an optional memory-mapped temp file
 * and opens the shutter. A capture opens a `BufferedTcpStream` to the runtime's data port, runs a
 * blocking `RemoteCameraCaptureSession`, then closes the stream. The nested `HardwareIcon` draws a
 * 20x20 badge for each hardware and caches it.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import lombok.Getter;

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.frame.DrReMatrix;
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.common.util.BreezeInterface;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.type.BadPixels;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.common.util.type.RtByteOrder;
import se.telsatia.breeze.common.util.type.RtInterleave;
import se.telsatia.breeze.common.util.type.Temperature;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.AbstractCamera;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream;
import se.telsatia.breeze.hardware.camera.capture.RawHandleFrame;
import se.telsatia.breeze.hardware.camera.capture.RemoteCameraCaptureSession;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.error.Logg;

/**
 *
 * Classes extending this one, should also implement: public JComponent
 * getCameraSettingsPanel(BreezeFrame, SettingsPanelCallback); This
 * implementation method should return a JComponent containing camera settings
 * controls to display in Breeze as a settings panel.
 *
 */
@Getter
public abstract class RemoteCamera<T extends RemoteCameraTypeSettings<T>> extends AbstractCamera {
	/**
	 * Set once in the constructor by `createSettings()`. `connect`, `disconnect` and the flip,
	 * height, offset and type getters all read through it.
	 */
	protected final T settings;
	protected final RemoteCameraSettings remoteSettings;

	public RemoteCamera() {
		// `createSettings()` runs inside this constructor, before the subclass's own field
		// initializers and constructor body, so overrides must not rely on subclass fields.
		this.settings = createSettings();
		// Built after `settings`, so for a moment `remoteSettings` is null;
		// `RemoteCameraTypeSettings.clear` checks for that.
		this.remoteSettings = new RemoteCameraSettings(this);
	}

	/**
	 * Create a settings class for this camera type.
	 */
	protected abstract T createSettings();

	@Override
	public void connect(BreezeProgress progress, BreezeInterface bi) {
		// The first call asks TcpManager for the camera types and caches the list. Later connects
		// reuse the cached list until `clearCameraList` is called.
		settings.listCameraNames();
		// Send all arguments that are in the settings file for this installation
		TcpManager.getInstance().initializeCamera(progress, this, settings.getCameraType(),
				settings.getArguments(), () -> setConnected(false));
		// Set only after `initializeCamera` returns. The lambda passed above is a separate path
		// that sets the flag back to false.
		setConnected(true);
		// The boolean says whether frame rate and integration time are linked; the default
		// override below returns false.
		remoteSettings.updateCameraWithConfiguredFrameRateAndIntegrationTime(isFrameRateAndIntegrationTimeConnected());
		// Creates a new temp file on each connect, or null when the runtime is remote or
		// memory-mapped files are off.
		memoryMappedFile = getMemoryMappedFile();
		// `openShutter` also records `shutterOpened = true`.
		if (hasShutter())
			openShutter();

		BreezeProperties.getInstance().increaseSaveIndex();
	}

	/**
	 * Returns false by default; override in cameras where frame rate and
	 * integration time are connected.
	 */
	@Override
	public boolean isFrameRateAndIntegrationTimeConnected() {
		return false;
	}

	@Override
	public void disconnect(BreezeProgressManager breezeProgressManager) {
		// Clears the cached camera values before the TCP disconnect. `settings.clear()` also
		// clears `remoteSettings` a second time.
		remoteSettings.clear();
		settings.clear();
		TcpManager.getInstance().disconnect(breezeProgressManager, this);
		setConnected(false);
		BreezeProperties.getInstance().increaseSaveIndex();
	}

	public abstract JComponent getCameraSettingsPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback settingsChanged);

	@Override
	public void startCapture(FrameCount height, Camera.CaptureCallback captureCallback, Camera.StartCaptureOptions options) {
		// Uses the file prepared by the last `connect`, which may be null, and no trigger file.
		startCapture(height, captureCallback, memoryMappedFile, null, options);
	}

	/**
	 * Written only by `connect`. It stays null until then, or when the preconditions in
	 * `getMemoryMappedFile` fail.
	 */
	private File memoryMappedFile;

	/**
	 * Returns a new file under `<workspace>/Data/Temp/`. Because the suffix has no dot, it is
	 * named like `mmf<random>data`. Returns null if the runtime is not local, memory mapping is
	 * off, no workspace path exists, or `createTempFile` throws, for example when the folder is
	 * missing; that last case is logged.
	 */
	private File getMemoryMappedFile() {
		if (BreezeProperties.getInstance().isBreezeRuntimeLocal()
				&& BreezeProperties.getInstance().useMemoryMappedFile()) {
			String workspacePath = WorkspaceManager.getInstance().getCurrentOrDefaultWorkspacePath();
			if (workspacePath != null) {
				File workspaceFolder = new File(workspacePath, "Data/Temp/");
				try {
					return File.createTempFile("mmf", "data", workspaceFolder);
				} catch (IOException e) {
					Logg.error("Cannot create memory mapped file", e);
				}
			}
		}
		return null;
	}

	public void startCapture(FrameCount height, Camera.CaptureCallback captureCallback, File memoryMappedFile,
			File triggerFile, Camera.StartCaptureOptions options) {

		// The frame layout comes from the current data size, band count, width, band names,
		// interleave, byte order and flip setting. These values must be readable from
		// `remoteSettings` before capture starts. Both stream callbacks do nothing.
		BufferedTcpStream tcpStream = new BufferedTcpStream(
				new RawHandleFrame(this.getDataSize(), this.getBandCount(), this.getWidth(), this.getBandNames(),
						this.getInterleave(), this.getByteOrder(), settings.isFlipPixels()),
				BreezeProperties.getInstance().getBreezeRuntimeConnectHost(),
				BreezeProperties.getInstance().getDataStreamPort(), new BufferedTcpStream.StreamCallback() {
					@Override
					public void onStart() {
					}

					@Override
					public void onStop() {
					}
				}, memoryMappedFile);

		// The stream must be connected before the session reads from it. `runBlocking` returns
		// only when the session ends, and then the stream is disconnected.
		tcpStream.connect();
		new RemoteCameraCaptureSession(TcpManager.getInstance(), tcpStream, captureCallback, getId(), height,
				triggerFile, false, options).runBlocking();
		tcpStream.disconnect();
	}

	@Override
	public void preCaptureWarmup() {
		TcpManager.getInstance().preCaptureWarmup();
	}

	@Override
	public BandNames getBandNames() {
		return remoteSettings.getBandNames();
	}

	/**
	 * This defines how the camera software SENDS the data to Breeze If it is
	 * possible to set the interleave, the camera could override here and check the
	 * selected item in a combo.
	 */
	public RtInterleave getInterleave() {
		return remoteSettings.getInterleave();
	}

	/**
	 * This defines how the camera software SENDS the data to Breeze If it is
	 * possible to set the byte order, the camera could override here and check the
	 * selected item in a combo.
	 */
	public RtByteOrder getByteOrder() {
		return remoteSettings.getByteOrder();
	}

	@Override
	public boolean canChangeView() {
		return true;
	}

	/**
	 * Records the last shutter command sent, not a state read back from the camera.
	 */
	private boolean shutterOpened;

	@Override
	public void openShutter() {
		this.shutterOpened = true;
		TcpManager.getInstance().openShutter(this.getId());
	}

	@Override
	public void closeShutter() {
		this.shutterOpened = false;
		TcpManager.getInstance().closeShutter(this.getId());
		// After the close command, waits for the per-camera `shutterDelay` property, 200 by
		// default, before returning.
		ThreadUtil.sleep(BreezeProperties.getInstance().getCameraPropertyInt(this, "shutterDelay", 200)); // wait for camera to respond
	}

	@Override
	public boolean isShutterOpened() {
		return this.shutterOpened;
	}

	@Override
	public void setFrameRate(FrameRate frameRate) {
		remoteSettings.setFrameRate(frameRate);
	}

	@Override
	public FrameRate getFrameRate() {
		return remoteSettings.getFrameRate();
	}
	@Override
	public FrameRate getMaxFrameRate() {
		return remoteSettings.getMaxFrameRate();
	}

	/**
	 * Returns the value `remoteSettings` reports after the set, not the string passed in.
	 */
	public String setSpectralROI(String regionSpec) {
		remoteSettings.setSpectralROI(regionSpec);
		return remoteSettings.getSpectralROI();
	}
	public String getSpectralROI() {
		return remoteSettings.getSpectralROI();
	}

	public void setSpatialRoi(String regionSpec) {
		remoteSettings.setSpatialRoi(regionSpec);
	}

	public String getSpatialRoi() {
		return remoteSettings.getSpatialRoi();
	}

	@Override
	public void setIntegrationTime(IntegrationTime integrationTime) {
		remoteSettings.setIntegrationTime(integrationTime);
	}

	/**
	 * Return the current integration time that is set in the camera
	 */
	@Override
	public IntegrationTime getIntegrationTime() {
		return remoteSettings.getIntegrationTime();
	}

	@Override
	public Temperature getTemperature() {
		return remoteSettings.getTemperature();
	}

	@Override
	public PixelWidth getWidth() {
		return remoteSettings.getWidth();
	}

	@Override
	public BandCount getBandCount() {
		return remoteSettings.getBandCount();
	}

	@Override
	public RgbBands getRgbBands() {
		return remoteSettings.getRgbBands();
	}

	@Override
	public Integer getReadoutTime() {
		return remoteSettings.getReadoutTime();
	}

	@Override
	public MaxSignal getMaxSignal() {
		return remoteSettings.getMaxSignal();
	}

	@Override
	public DataSize getDataSize() {
		return remoteSettings.getDataSize();
	}

	@Override
	public DrReMatrix getDrReMatrix() {
		// The matrix depends on the flip setting, so changing `flipPixels` changes the matrix
		// returned.
		return remoteSettings.getReMatrix(settings.isFlipPixels());
	}

	@Override
	public boolean isFlipped() {
		return settings.isFlipPixels();
	}

	@Override
	public FrameCount getHeight() {
		// The height is queried once as `ImageLines` and cached in the type settings until
		// `clear`.
		return settings.getHeight();
	}

	@Override
	public LengthValue getOffset() {
		return new LengthValue(settings.getOffset());
	}

	@Override
	public boolean useReferencesWhenRecordingWithThisCamera() {
		return true;
	}

	/**
	 * Override this and add more details.
	 */
	public void add(InformationPanel.InformationList infoList) {
		infoList.add("Type", this.getFormattedCameraType());
	}

	@Override
	public CameraType getCameraType() {
		return settings.getCameraType();
	}

	@Override
	public Camera.CameraCaptureType getCaptureType() {
		return settings.getCaptureType();
	}

	/**
	 * With this default, both state-change methods below do nothing; a subclass must return true
	 * to enable them.
	 */
	public boolean autoChangeState() {
		return false;
	}

	public void changeStateToWhiteReference() {
		if (autoChangeState()) {
			// Clears the cached remote settings after changing state, so later getters read fresh
			// values from the camera.
			TcpManager.getInstance().setCameraProperty(this, "State", "WhiteReference");
			remoteSettings.clear();
		}
	}

	public void changeStateToNormal() {
		if (autoChangeState()) {
			TcpManager.getInstance().setCameraProperty(this, "State", "Normal");
			remoteSettings.clear();
		}
	}

	@Override
	public void setFieldOfView(FieldOfView newFOV) {
		super.setFieldOfView(newFOV);
		// `super` stores the new view first. It is sent to the camera only while connected;
		// otherwise it reaches the camera at the next `connect` through the `FieldOfView` argument
		// in `getArguments`.
		if (this.isConnected()) TcpManager.getInstance().setCameraProperty(this, "FieldOfView", newFOV.value);
	}

	/**
	 * Define the timeout if the TCP sending of Capture Command, etc. From the camera
	 * program should wait for a reply. If the camera program is never invoked
	 * or starts very slowly, please increase this value.
	 */
	public Time getConnectionTimeout() {
		return new Time.Minutes(5);
	}

	@Override
	public ImageIcon getIcon() {
		return HardwareIcon.create(this);
	}

	@Override
	public String getFormattedCameraType() {
		return getCameraType().getDisplayName();
	}

	/**
	 * A 20x20 rounded badge holding the first two letters of the hardware's `toString`, cached per
	 * hardware.
	 */
	public static class HardwareIcon extends ImageIcon {
		/**
		 * One icon per `Hardware` key, looked up through its `equals` and `hashCode`.
		 */
		private static final HashMap<Hardware, HardwareIcon> hashMap = new HashMap<>();

		/**
		 * Colours keyed by two-letter uppercase tag. The constructor adds entries at run time for
		 * tags not listed here.
		 */
		public static HashMap<String, String> colorHashMap = new HashMap<>();

		static {
			colorHashMap.put("PR", BreezeColor.colorToHex(BreezeTheme.TELSATIA_COLOR));
			colorHashMap.put("HY", BreezeColor.colorToHex(BreezeTheme.HYSPEX_COLOR));
			colorHashMap.put("SP", "#ff4d00");
			colorHashMap.put("IN", "#f49712");
			colorHashMap.put("RE", "#a60037");
			colorHashMap.put("ID", "#008a96");
			colorHashMap.put("DE", "#ff16bc");
			colorHashMap.put("GE", "#54bfda");
			colorHashMap.put("BA", "#0a4981");
			colorHashMap.put("UN", "#982fc0");
			colorHashMap.put("RG", "#1ed79b");
			colorHashMap.put("HA", "#000000");
			colorHashMap.put("VI", "#82c443");
			colorHashMap.put("UM", "#1ed79b");
			colorHashMap.put("QT", "#7bae4e");
			colorHashMap.put("SO", "#2b2a28");
			colorHashMap.put("TE", "#3391cd");

		}

		private HardwareIcon(Hardware hardware) {
			super();
			// `hardware.toString()` must have at least two characters, or `substring` throws.
			String tag = hardware.toString().substring(0, 2).toUpperCase();
			String colorStr = colorHashMap.get(tag);
			Color color;
			if (colorStr == null) {
				// An unlisted tag gets a colour generated from its hash code. The colour is stored
				// so later icons with the same tag match, and a ready-to-paste `put` line is
				// printed to stderr.
				color = RtPerfectSpread.generateColor(tag.hashCode() * 6); // unique color
				colorHashMap.put(tag, RtPerfectSpread.getColorToString(color));
				System.err.println(
						"colorHashMap.put(\"" + tag + "\", \"" + RtPerfectSpread.getColorToString(color) + "\"); "+"// " + hardware);
			} else
				color = RtPerfectSpread.getColorFromString(colorStr);
			Color textColor = Color.white;

			// The clip rounds the corners with arcs of 6. The fill and border use 19x19 so the
			// one-pixel outline stays inside the 20x20 image.
			BufferedImage buffImg = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) buffImg.getGraphics();
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setClip(new RoundRectangle2D.Float(0, 0, 20, 20, 6, 6));
			if (color != null) {
				g.setColor(color);
				g.fillRoundRect(0, 0, 19, 19, 6, 6);
				g.setClip(null);
				// draw border
				g.setColor(BreezeTheme.getInstance().getLabelForeground());
				g.drawRoundRect(0, 0, 19, 19, 6, 6);
			}
			g.setColor(textColor);
			Font font = g.getFont();
			g.setFont(new Font(font.getName(), Font.BOLD, 10));
			FontMetrics fontMetrics = g.getFontMetrics();
			// Centres the text by integer arithmetic. For example, a string width of 12 and a font
			// height of 12 put the baseline start at x = 10 - 6 = 4 and y = 10 + 3 = 13.
			g.drawString(tag, 10 - fontMetrics.stringWidth(tag) / 2, 10 + fontMetrics.getHeight() / 4);

			g.dispose();
			setImage(buffImg);
		}

		/**
		 * Builds an icon on the first request for each hardware and returns the same instance
		 * afterwards.
		 */
		public static HardwareIcon create(Hardware hardware) {
			HardwareIcon hardwareIcon = hashMap.get(hardware);
			if (hardwareIcon == null)
				hashMap.put(hardware, hardwareIcon = new HardwareIcon(hardware));
			return hardwareIcon;
		}
	}

	@Override
	public BadPixels getBadPixels() {
		return remoteSettings.getBadPixels();
	}
}
