/*
 * Implements the remote-camera contract with no device behind it: connecting does nothing, the
 * camera always reports itself connected, and most properties come from plain fields or fixed
 * values. Capture goes through a TcpStreamCaptureSession over the injected FakeStream, whose start
 * and stop callbacks toggle isCapturing and fire an optional start hook. Setters for frame rate,
 * integration time, frames to average and readout time store what they get, with frame rate capped
 * at maxFrameRate. Nested subclasses take values from a Measurement, accept a field of view, or
 * keep a measure length.
 */
package se.telsatia.breeze.hardware.camera;

import javax.swing.JComponent;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.BreezeInterface;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.IFramesToAverage;
import se.telsatia.breeze.common.util.measure.SpectralReference;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.thread.ThreadUtil;
import se.telsatia.breeze.common.util.type.BandCount;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.DataSize;
import se.telsatia.breeze.common.util.type.FieldOfView;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.FrameRate;
import se.telsatia.breeze.common.util.type.IntegrationTime;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.MaxSignal;
import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.common.util.type.PixelWidth;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.common.util.type.Temperature;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.camera.capture.TcpStream;
import se.telsatia.breeze.hardware.camera.capture.TcpStreamCaptureSession;

public class FakeCamera extends RemoteCamera<FakeCamera.FakeRemoteCameraTypeSettings>
		implements IFramesToAverage {

	/**
	 * Every constructor ends up assigning this, either to the caller's stream or to a new
	 * FakeStream, and startCapture reads it for each session.
	 */
	private final TcpStream.FakeStream stream;
	/**
	 * Only the capture session callbacks in startCapture change this; it starts false and becomes
	 * false again once the session reports stop.
	 */
	@Getter
	private boolean isCapturing = false;
	/**
	 * Both openShutter and closeShutter set it to true and nothing resets it, so it records that
	 * some shutter call happened, not whether the shutter is open.
	 */
	private boolean shutterCalled = false;
	/**
	 * Null until onStart is given one; startCapture checks for null before calling it.
	 */
	private ThreadUtil.SimpleCallback onStartCallback;

	/**
	 * Public and also writable through the generated setter; getWidth returns it as is.
	 */
	@Setter
	public PixelWidth width = new PixelWidth(256);
	/**
	 * These public fields are what the matching getters return, so code can overwrite them
	 * directly, as FakeCameraFromMeasurement does for maxSignal and integrationTime.
	 */
	public MaxSignal maxSignal = new MaxSignal(16383.0f);
	public FieldOfView fieldOfView = new FieldOfView(320.0f);
	public FrameRate frameRate = new FrameRate(100.0f);
	public IntegrationTime integrationTime = new IntegrationTime(1000.0f);
	public Temperature temperature = new Temperature(20.0f);

	public boolean useReferencesWhenRecordingWithThisCamera = true;

	private String deviceName = "FakeCamera";
	private int framesToAverage = 1;
	/**
	 * Upper bound applied by setFrameRate and reported by getMaxFrameRate.
	 */
	private final FrameRate maxFrameRate = new FrameRate(1000.0f);

	@Setter
	private Integer readoutTime = 0;

    public FakeCamera(TcpStream.FakeStream stream)
	{
		this.stream = stream;
	}
    
	public FakeCamera()
	{
		this(new TcpStream.FakeStream());
	}
	

	/**
	 * Chains to the no-argument constructor, so this camera also gets a fresh FakeStream before
	 * the name is replaced.
	 */
	public FakeCamera(String deviceName)
	{
		this();
		this.deviceName = deviceName;
	}
	
	@Override
	public void closeShutter() {
		shutterCalled = true;
		
	}

	@Override
	public void openShutter() {
		shutterCalled = true;
		
	}

	@Override
	public void connect(BreezeProgress progress, BreezeInterface bi) {
		
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	@Override
	public PixelWidth getWidth()
	{
		return width;
	}

	@Override
	public MaxSignal getMaxSignal()
	{
		return maxSignal;
	}
	
	/**
	 * Registers a hook run each time a capture session signals start; a later call replaces the
	 * earlier hook, and registering after a session has started does not fire it for that session.
	 */
	public void onStart(ThreadUtil.SimpleCallback simpleCallback) {
		onStartCallback = simpleCallback; 
	}

	@Override
	public boolean useReferencesWhenRecordingWithThisCamera() {
		return useReferencesWhenRecordingWithThisCamera;
	}

	@Override
	public BandCount getBandCount() {
		return new BandCount(1);
	}

	/**
	 * Calls getBandCount through dynamic dispatch, so a subclass that overrides the band count
	 * also changes the bands returned here.
	 */
	@Override
	public RgbBands getRgbBands() {
		return getBandCount().getRgbBands(null);
	}

	@Override
	public DataSize getDataSize() {
		return DataSize.FLOAT_4;
	}

	@Override
	public BandNames getBandNames() {
		// Builds names from the current band count, one band by default, and the fixed bounds
		// 400.0 and 1000.0.
		return new BandNames(getBandCount(), 400.0, 1000.0);
	}

	@Override
	public MeasurementLength getMeasurementLength() {
		return new MeasurementLength(1f);
	}

	@Override
	public void setFrameRate(FrameRate rate) 
	{
		// Clamps to maxFrameRate: asking for 2000 stores 1000, while asking for 50 stores 50. A
		// new FrameRate is stored rather than the argument itself.
		frameRate = new FrameRate(Math.min(maxFrameRate.value, rate.value));
	}

	@Override
	public void setIntegrationTime(IntegrationTime time) 
	{
		integrationTime = time;
	}

	@Override
	public FieldOfView getFieldOfView()
	{
		return fieldOfView;
	}

	@Override
	public FrameRate getFrameRate() {
		return frameRate;
	}

	@Override
	public boolean hasShutter() {
		return false;
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public IntegrationTime getIntegrationTime() {
		return integrationTime;
	}

	@Override
	public Temperature getTemperature() {
		return temperature;
	}

	@Override
	public Integer getReadoutTime() {
		return readoutTime;
	}

	@Override
	public FrameRate getMaxFrameRate() {
		return maxFrameRate;
	}

	@Override
	public final Camera.CameraCaptureType getCaptureType() {
		return Camera.CameraCaptureType.Linescan;
	}
	
	@Override
	public void disconnect(BreezeProgressManager net) {}

	/**
	 * Wraps the FakeStream in a new session on each call and runs it with runBlocking; the
	 * session's CameraCallbacks report start and stop back into this camera.
	 */
	@Override
	public void startCapture(FrameCount activityFrameCount, Camera.CaptureCallback callback, Camera.StartCaptureOptions options) {
		
		new TcpStreamCaptureSession(stream, activityFrameCount, new TcpStreamCaptureSession.CameraCallbacks() {

			@Override
			public void startCapture(FrameCount frameCount) {
				isCapturing = true;
				if(onStartCallback != null)
					onStartCallback.callback();
			}


			@Override
			public void stopCapture() {
				isCapturing = false;
			}
			
		}, callback).runBlocking();
	
	}

	@Override
	public JComponent getCameraSettingsPanel(BreezeFrame breezeFrame, Hardware.SettingsPanelCallback settingsPanelCallback) {
		return null;
	}

	@Override
	public boolean canChangeView() {
		return false;
	}

	@Override
	protected FakeRemoteCameraTypeSettings createSettings() {
		return null;
	}

	@Override
	public CameraType getCameraType() {
		return new CameraType("Fake");
	}

	@Override
	public LengthValue getOffset() {
		return new LengthValue(0.0f);
	}

	@Override
	public int getFramesToAverage() {
		return framesToAverage;
	}

	@Override
	public void setFramesToAverage(int framesToAverage) {
		this.framesToAverage = framesToAverage;
	}

	public static class FakeCameraFromMeasurement extends FakeCamera {
		private SpectralReference.DarkReference darkReference;
		private SpectralReference.WhiteReference whiteReference;
		private final CameraType cameraType;
		private final RawHeader header;
	
		/**
		 * Starts from the parent defaults, then overwrites the signal ceiling, the integration
		 * time and both references with the measurement's values.
		 */
		public FakeCameraFromMeasurement(Measurement measurement) {
			super();
			maxSignal = measurement.getMaxSignal();
			integrationTime = measurement.getIntegrationTime();
			darkReference = measurement.darkReference();
			whiteReference = measurement.whiteReference();
			// header is null when the measurement has no data, and the header-backed getters below
			// then fall back to the parent's defaults.
			header = measurement.hasData() ? measurement.rawFile().header() : null;
		
			// The camera type is named after the measurement, so getCameraType reports that name
			// instead of the parent's Fake type.
			cameraType = new CameraType(measurement.getName());
		}

		@Override
		public SpectralReference.DarkReference getDarkReference() {
			return darkReference;
		}

		@Override
		public SpectralReference.WhiteReference getWhiteReference() {
			return whiteReference;
		}
		
		@Override
		public BandNames getBandNames() {
			return header != null ? header.bandNames() : super.getBandNames();
		}

		@Override
		public BandCount getBandCount() {
			// Without a header this falls back to one band, and the inherited getRgbBands path
			// then also sees that count through dispatch.
			return header != null ? header.bandCount() : super.getBandCount();
		}

		@Override
		public PixelWidth getWidth() {
			return header != null ? header.pixelWidth() : super.getWidth();
		}

		@Override
		public RgbBands getRgbBands() {
			return header != null ? header.rgbBands() : super.getRgbBands();
		}

		@Override
		public CameraType getCameraType() {
			return cameraType;
		}

		/**
		 * Replaces the reference copied from the measurement; getDarkReference returns whatever
		 * was set last.
		 */
		public void setDarkReference(SpectralReference.DarkReference darkReference) {
			this.darkReference = darkReference;
		}

		public void setWhiteReference(SpectralReference.WhiteReference whiteReference) {
			this.whiteReference = whiteReference;
		}
	}

	public static class FakeRemoteCameraTypeSettings extends RemoteCameraTypeSettings<FakeRemoteCameraTypeSettings>{
		public FakeRemoteCameraTypeSettings(RemoteCamera<FakeRemoteCameraTypeSettings> camera) {
			super(camera);
		}
	}

	public static class FakeCameraWithSetFieldOfView extends FakeCamera {

		/**
		 * Writes the inherited public field, so getFieldOfView returns the new value afterwards.
		 */
		@Override
		public void setFieldOfView(FieldOfView fieldOfView) {
			this.fieldOfView = fieldOfView;
		}

		@Override
		public boolean canChangeView() {
			// Returns true where the base returns false, matching the settable field of view.
			return true;
		}
		
	}

	/**
	 * Variant that keeps the measure length set on it, so it can be read back.
	 */
	public static class FakeCameraWithSetMeasureLength extends FakeCamera {
		/**
		 * Only this field holds the stored length; getMeasurementLength is not overridden here and
		 * still returns the base value of 1.
		 */
		public MeasurementLength measureLength;

		@Override
		public void setMeasureLength(MeasurementLength length) {
			this.measureLength = length;
		}
	}

}
