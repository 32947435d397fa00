/*
 * Drives a camera that is run by a separate runtime over TCP, keeping type-specific settings in T
 * and values read from the runtime in RemoteCameraSettings. connect asks TcpManager to start the
 * camera, marks it connected, pushes frame rate and integration time, prepares an optional
 * memory-mapped file and opens the shutter; disconnect clears both settings objects before the TCP
 * disconnect. A capture builds a BufferedTcpStream whose frame decoder is configured from the
 * current remote settings, runs a blocking capture session on it, then disconnects the stream.
 * Most getters delegate to remoteSettings, and the nested HardwareIcon draws and caches a small
 * two-letter badge for each hardware instance.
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

import se.telsatia.breeze.backend.WorkspaceManager;
import se.telsatia.breeze.common.frame.DrReMatrix;
import se.telsatia.breeze.common.hardware.Hardware;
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

public abstract class RemoteCamera<T extends RemoteCameraTypeSettings> extends AbstractCamera {

	/**
	 * createSettings runs during this superclass's field initialization, before any subclass field
	 * initializer or constructor body, so an override must not depend on subclass instance fields.
	 * remoteSettings likewise receives this before construction has finished.
	 */
	protected final T settings = createSettings();
	protected final RemoteCameraSettings remoteSettings = new RemoteCameraSettings(this);
	private File memoryMappedFile;
	private boolean shutterOpened;

	abstract protected T createSettings();

	@Override
	public void connect(BreezeProgress pManager, BreezeInterface frame) {
		settings.listCameraNames();
		// The lambda lets TcpManager mark this camera disconnected later. setConnected(true) is
		// called only after initializeCamera returns.
		TcpManager.getInstance().initializeCamera(pManager, this, settings.getCameraType(), settings.getArguments(), () -> setConnected(false));
		setConnected(true);
		// Passes false unless a subclass overrides isFrameRateAndIntegrationTimeConnected.
		remoteSettings.updateCameraWithConfiguredFrameRateAndIntegrationTime(isFrameRateAndIntegrationTimeConnected());
		// A new temp file is created on each connect; it stays null unless getMemoryMappedFile
		// succeeds, and null is then passed through to the capture stream.
		memoryMappedFile = getMemoryMappedFile();
		if (hasShutter()) {
			openShutter();
		}
		BreezeProperties.getInstance().increaseSaveIndex();
	}
	
	@Override
	public boolean isFrameRateAndIntegrationTimeConnected() {
		return false;
	}

	@Override
	public void disconnect(BreezeProgressManager progressManager) {
		// Cached remote values are dropped before the TCP disconnect, so the next connect reads
		// fresh values instead of reusing stale ones.
		remoteSettings.clear();
		settings.clear();
		TcpManager.getInstance().disconnect(progressManager, this);
		setConnected(false);
		BreezeProperties.getInstance().increaseSaveIndex();
	}

	public abstract JComponent getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback settingsPanelCallback);

	@Override
	public void startCapture(FrameCount frameCount, Camera.CaptureCallback callback, Camera.StartCaptureOptions startCaptureOptions) {
		// Uses the file prepared by connect, and passes no output folder.
		startCapture(frameCount, callback, memoryMappedFile, null, startCaptureOptions);
	}

	/**
	 * Returns null in three cases: the runtime is not local or the feature is off, there is no
	 * workspace path, or the temp file cannot be created.
	 */
	private File getMemoryMappedFile() {
		if (BreezeProperties.getInstance().isBreezeRuntimeLocal() && BreezeProperties.getInstance().useMemoryMappedFile()) {
			String rootPath = WorkspaceManager.getInstance().getCurrentOrDefaultWorkspacePath();
			if (rootPath != null) {
				File tempPath = new File(rootPath, "Data/Temp/");
				try {
					// Create a temporary file that is handed to the
					// BufferedTcpStream. Enabled only when Breeze is
					// connecting to a local instance of BreezeRuntime (same
					// computer).
					return File.createTempFile("mmf", "data", tempPath);
				} catch (IOException e) {
					Logg.error("Cannot create memory mapped file", e);
				}
			}
		}
		return null;
	}
	
	public void startCapture(FrameCount frameCount, Camera.CaptureCallback callback, File memoryMappedFile, File folder, Camera.StartCaptureOptions startCaptureOptions) {
		// The decoder copies size, band count, width, band names, interleave, byte order and flip
		// from the settings at this moment, so those values must be known before capture starts.
		BufferedTcpStream tcpStream = new BufferedTcpStream(new RawHandleFrame(getDataSize(), getBandCount(), getWidth(), getBandNames(), getInterleave(), getByteOrder(), settings.isFlipPixels()), 
				BreezeProperties.getInstance().getBreezeRuntimeConnectHost(), BreezeProperties.getInstance().getDataStreamPort(), new BufferedTcpStream.StreamCallback() {

			@Override
			public void onStop() {
			}
			
			@Override
			public void onStart() {
			}
		}, memoryMappedFile);
		tcpStream.connect();
		// Blocks until the session ends; the stream is disconnected only after runBlocking
		// returns.
		new RemoteCameraCaptureSession(TcpManager.getInstance(), tcpStream, callback, getId(), frameCount, folder, false, startCaptureOptions).runBlocking();		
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

	public RtInterleave getInterleave() {
		return remoteSettings.getInterleave();
	}

	public RtByteOrder getByteOrder() {
		return remoteSettings.getByteOrder();
	}

	@Override
	public boolean canChangeLength() {
		return true;
	}

	@Override
	public boolean canChangeView() {
		return true;
	}

	@Override
	public void openShutter() {
		// TODO wait, delay or not
		shutterOpened = true;
		TcpManager.getInstance().openShutter(getId());
	}

	@Override
	public void closeShutter() {
		// TODO wait, delay or not
		shutterOpened = false;
		TcpManager.getInstance().closeShutter(getId());
		// After closing, waits the per-camera shutterDelay property, 200 when unset, so the closed
		// shutter can settle before callers continue.
		ThreadUtil.sleep(BreezeProperties.getInstance().getCameraPropertyInt(this, "shutterDelay", 200));
	}

	@Override
	public boolean isShutterOpened() {
		return shutterOpened;
	}

	// ACCESS TO REMOTE SETTINGS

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
	 * Returns the value read back from remoteSettings after the set, so the caller sees what is
	 * stored rather than what was requested.
	 */
	public String setSpectralROI(String spectralROI) {
		remoteSettings.setSpectralROI(spectralROI);
		return remoteSettings.getSpectralROI();
	}
	
	public String getSpectralROI() {
		return remoteSettings.getSpectralROI();
	}
	
	public void setSpatialRoi(String values) {
		remoteSettings.setSpatialRoi(values);
	}
	
	public String getSpatialRoi() {
		return remoteSettings.getSpatialRoi();
	}

	@Override
	public void setIntegrationTime(IntegrationTime integrationTime) {
		remoteSettings.setIntegrationTime(integrationTime);
	}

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
		// The matrix depends on the flip flag, so it agrees with frames decoded using the same
		// flag.
		return remoteSettings.getReMatrix(settings.isFlipPixels());
	}

	@Override
	public boolean isFlipped() {
		return settings.isFlipPixels();
	}

	@Override
	public FrameCount getHeight() {
		return settings.getHeight();
	}

	@Override
	public BadPixels getBadPixels() {
		return remoteSettings.getBadPixels();
	}

	public RemoteCameraSettings getRemoteSettings() {
		return remoteSettings;
	}

	@Override
	public LengthValue getOffset() {
		return new LengthValue(settings.getOffset());
	}
	
	@Override
	public boolean useReferencesWhenRecordingWithThisCamera() {
		return true;
	}

	public void add(InformationPanel.InformationList list) {
		list.add("Type", getFormattedCameraType());
	}

	@Override
	public CameraType getCameraType() {
		return settings.getCameraType();
	}

	@Override
	public Camera.CameraCaptureType getCaptureType() {
		return settings.getCaptureType();
	}

	public T getSettings() {
		return settings;
	}
	
	/**
	 * False here, so both changeState methods do nothing unless a subclass overrides this.
	 */
	public boolean autoChangeState() {
		return false;
	}
	
	public void changeStateToWhiteReference() {
		if (autoChangeState()) {
			TcpManager.getInstance().setCameraProperty(this, "State", "WhiteReference");
			// Cached values are cleared because switching the camera state can change them on the
			// runtime side.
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
	public void setFieldOfView(FieldOfView fieldOfView) {
		// The field of view is always stored locally, but it is sent to the runtime only while
		// connected.
		super.setFieldOfView(fieldOfView);
		if (isConnected()) {
			TcpManager.getInstance().setCameraProperty(this, "FieldOfView", fieldOfView.value);
		}
	}
	
	/**
	 * How long the runtime may take to answer the connect command; a camera program that starts
	 * slowly needs a longer time.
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
		return getCameraType().getName();
	}

	/**
	 * Draws a 20-pixel rounded badge showing the first two letters of the hardware name, with a
	 * background colour chosen by that prefix.
	 */
	public static class HardwareIcon extends ImageIcon {
		/**
		 * Holds one icon per Hardware key, filled lazily by create, so each badge is drawn only
		 * once.
		 */
		private static final HashMap<Hardware, HardwareIcon> hashMap = new HashMap<>();

		/**
		 * Maps an uppercase two-letter prefix to a hex colour; prefixes that are not listed are
		 * added at runtime by the constructor.
		 */
		public static HashMap<String, String> colorHashMap = new HashMap<String, String>();
		static {
			colorHashMap.put("PR", "#1ab884");
			colorHashMap.put("HY", "#de1248");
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
		};

		private HardwareIcon(Hardware hardware) {
			// Requires toString to have at least two characters; for example, a name starting with
			// "Hy" becomes "HY" and picks #de1248.
			String text = hardware.toString().substring(0, 2).toUpperCase();
			int size = 20;
			String bgColorStr = colorHashMap.get(text);
			Color bgColor;
			if (bgColorStr == null) {
				// For an unknown prefix, a colour is derived from its hash and stored so that
				// later icons with that prefix reuse it. The put statement printed to stderr can
				// be copied into the static table.
				bgColor = RtPerfectSpread.generateColor(text.hashCode() * 6);
				colorHashMap.put(text, RtPerfectSpread.getColorToString(bgColor));
				System.err.println("colorHashMap.put(\"" + text + "\", \"" + RtPerfectSpread.getColorToString(bgColor) + "\"); // " + hardware);
			} else {
				bgColor = RtPerfectSpread.getColorFromString(bgColorStr);
			}
			Color textColor = Color.white;
			BufferedImage bufferdImage = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = (Graphics2D) bufferdImage.getGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// Clipping to the rounded rectangle keeps the fill inside the corners. The clip is
			// removed before the outline so that the edge stroke is not cut off.
			g2.setClip(new RoundRectangle2D.Float(0, 0, size, size, 6, 6));

			// background
			if (bgColor != null) {
				g2.setColor(bgColor);
				g2.fillRoundRect(0, 0, size - 1, size - 1, 6, 6);
				g2.setClip(null);
				g2.setColor(BreezeTheme.getInstance().getLabelForeground());
				g2.drawRoundRect(0, 0, size - 1, size - 1, 6, 6);
			}
			g2.setColor(textColor);

			// text
			Font font = g2.getFont();
			g2.setFont(new Font(font.getName(), Font.BOLD, 10));
			FontMetrics fm = g2.getFontMetrics();
			int width = fm.stringWidth(text);
			// Centres the text: with a text width of 12, x is 10 - 6 = 4; with a font height of
			// 12, the baseline y is 10 + 3 = 13.
			g2.drawString(text, size / 2 - width / 2, size / 2 + fm.getHeight() / 4);
			g2.dispose();

			setImage(bufferdImage);
		}

		/**
		 * Returns the cached icon for this hardware, building and storing one on the first call.
		 */
		public static HardwareIcon create(Hardware hardware) {
			HardwareIcon icon = hashMap.get(hardware);
			if (icon == null) {
				hashMap.put(hardware, icon = new HardwareIcon(hardware));
			}
			return icon;
		}
	}
}
