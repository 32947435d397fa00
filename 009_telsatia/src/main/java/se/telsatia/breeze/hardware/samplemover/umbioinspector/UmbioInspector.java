/*
 * Runs a conveyor sample mover together with two extra motors: a white-reference arm and a
 * camera-height motor. connect() attaches all three motors to their configured ports. The focus
 * and white-reference states both extend the arm to the stored reference location, and both are
 * detected through the arm's extended flag. Scans and continuous runs retract the arm first.
 * Settings reads and writes every value through BreezeProperties, keyed by this instance.
 * SettingsPanel edits those values and, after a confirmation dialog, moves the camera to a height
 * clamped between MIN_HEIGHT and MAX_HEIGHT.
 */
package se.telsatia.breeze.hardware.samplemover.umbioinspector;

import java.awt.GridBagLayout;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.BreezeInterface;
import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeActionListener;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.hardware.ComPort;
import se.telsatia.breeze.frontend.hardware.ComPortComboBox;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.Conveyor;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.samplemover.RemoteMotor;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMover;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMoverSettings;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.NiceDataFormat;

/**
 * Implements Conveyor and SettingsPanelSampleMover. The conveyor motor lives in the inherited
 * remoteMotor field, and the two extra motors live in the whiteReference and height fields.
 */
public class UmbioInspector extends RemoteSampleMover<UmbioInspector.Settings> implements SampleMover.SettingsPanelSampleMover, Conveyor {

	/**
	 * Height bounds in millimetres used to clamp a requested camera height. MAX_HEIGHT is also the
	 * zero point the height motor's position counts down from.
	 */
	private static final float MIN_HEIGHT = 27.0f;
	private static final float MAX_HEIGHT = 262.0f;

	private final UmbioInspectorWhiteReference whiteReference = new UmbioInspectorWhiteReference();
	private final UmbioInspectorHeight height = new UmbioInspectorHeight();

	/**
	 * Set to true only at the end of connect(). It is set to false by the disconnect callback
	 * shared by all three motors.
	 */
	private boolean connected;
	/**
	 * Conveyor travel left after a scan. With the default start of 120, the default end of 800 and
	 * a scan length of 300, it is 800 - 120 - 300 = 380.
	 */
	private float moveOutLength;
	private Settings settings;

	public UmbioInspector() {
		super("UmBioInspector");
	}

	/**
	 * Returns a CDE3000 whatever type is passed. connect() then replaces remoteMotor with the
	 * motor matching the configured conveyor type.
	 */
	@Override
	protected RemoteMotor createRemoteMotor(String conveyorType) {
		return new RemoteCDE3000();
	}

	/**
	 * Creates one Settings bound to this instance on first use and returns that same object on
	 * every later call.
	 */
	@Override
	protected Settings createSettings() {
		if (settings == null) {
			settings = new Settings(this);
		}
		return settings;
	}

	@Override
	public void connect(BreezeProgress progress, BreezeInterface map) {
		// One callback is shared by the reference, height and conveyor motors, so a dropped link
		// on any of them marks the whole device as disconnected.
		TcpManager.OnDisconnectCallback onDisconnectCallback = () -> connected = false;
		// Connecting the white reference also homes its arm, so the arm starts retracted.
		whiteReference.connect(progress, getSettings().referencePort(), onDisconnectCallback,
				getSettings().getReferenceHomingDirection());
		height.connect(progress, getSettings().heightPort(), onDisconnectCallback);

		// The conveyor motor is created fresh on every connect, based on the stored type. If any
		// earlier connect or the type lookup throws, connected stays false.
		remoteMotor = getConveyorFromType(getSettings().conveyorType());
		remoteMotor.connect(progress, getSettings().conveyorPort(), onDisconnectCallback);
		connected = true;
	}

	/**
	 * Matches "CDE" or "CDA" exactly, case-sensitively. Any other stored value throws, which
	 * aborts connect() before the conveyor motor is connected.
	 */
	private RemoteMotor getConveyorFromType(String conveyorType) {
		if (conveyorType.equals("CDE")) {
			return new RemoteCDE3000();
		} else if (conveyorType.equals("CDA")) {
			return new RemoteCDA3000();
		}
		throw new RuntimeException("No such conveyor type : " + conveyorType);
	}

	@Override
	public boolean isConnected() {
		return connected;
	}

	@Override
	public void disconnect(BreezeProgressManager manager) {
	}

	/**
	 * Focus state and white-reference state are the same physical state: the arm is extended. The
	 * camera argument is ignored.
	 */
	@Override
	public boolean inFocusState(Camera camera) {
		return whiteReference.isExtended();
	}

	@Override
	public void exitFocusState() {
		whiteReference.retract();
	}

	@Override
	public void enterFocusState(Camera cam) {
		// Extends the arm by the stored reference location, measured from home because extend()
		// homes first.
		whiteReference.extend(getSettings().referenceLocation());
	}

	@Override
	public boolean hasWhiteRefState() {
		return true;
	}

	@Override
	public boolean inWhiteRefState(Camera camera) {
		return whiteReference.isExtended();
	}

	@Override
	public void exitWhiteRefState() {
		whiteReference.retract();
	}

	/**
	 * Always reports zero length.
	 */
	@Override
	public LengthValue whiteRefScanLength() {
		return new LengthValue(0);
	}

	@Override
	public void enterWhiteRefState(Camera camera) {
		whiteReference.extend(getSettings().referenceLocation());
	}

	@Override
	public void moveToReturnPosition(Camera camera) {
	}

	@Override
	public void moveToScanStartPosition(Camera camera) {
	}

	@Override
	public void runScan(LengthValue length, ScanMode scanMode, ScanEventListener scanEventListener,
			Camera camera) {
	}

	/**
	 * Retracts the arm before the inherited scan runs, so the arm is homed before the conveyor
	 * scan starts. moveOutLength is computed afterwards from the scan length.
	 */
	@Override
	public Map<String, String> remoteScan(LengthValue length, ScanMode mode, Camera camera, FrameCount frameDelay, boolean whiteDarkEnabled, boolean maximizeGain) {
		whiteReference.retract();
		Map<String, String> scan = super.remoteScan(length, mode, camera, frameDelay, whiteDarkEnabled, maximizeGain);
		moveOutLength = getSettings().endLocation() - getSettings().scanStartLocation() - length.value;
		return scan;
	}

	/**
	 * Moves the conveyor to the configured end location.
	 */
	@Override
	public void moveToEndScanPosition() {
		// Uses an absolute move, so the target is the stored end location (default 800) whatever
		// the current conveyor position.
		remoteMotor.move(getSettings().movementSpeed(), getSettings().endLocation(),
				RemoteMotor.MotorDirection.Forward, RemoteMotor.MotorDriveMode.Absolute);
	}

	@Override
	public void runContinuously(Speed speed) {
		// Retracts the arm before the conveyor starts running.
		whiteReference.retract();
		remoteMotor.runContinuously(speed);
	}

	@Override
	public boolean isConveyor() {
		return true;
	}

	@Override
	public boolean isBusy() {
		// The device counts as busy while the conveyor, the reference arm or the height motor is
		// busy.
		return super.isBusy() || whiteReference.isBusy() || height.isBusy();
	}

	@Override
	public String toString() {
		return "UmBio Inspector";
	}

	@Override
	public String getXmlNodeName() {
		return "UmbioInspector";
	}

	@Override
	public SettingsPanel getSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
		return new SettingsPanel(frame);
	}

	@Override
	public Speed movementSpeed() {
		return getSettings().movementSpeed();
	}

	@Override
	public Speed maxSpeed() {
		return getSettings().maxSpeed();
	}

	@Override
	public ComPort getComPort() {
		return getSettings().conveyorPort();
	}

	@Override
	public LengthValue maxLength() {
		return new LengthValue(2.1474836E9f);
	}

	/**
	 * Settings keeps no values of its own. Each getter reads the current stored property for this
	 * instance and falls back to a default, so changes made through the change methods are seen on
	 * the next read.
	 */
	public class Settings extends RemoteSampleMoverSettings {

		public Settings(RemoteSampleMover hardware) {
			super(hardware);
		}

		@Override
		public Speed movementSpeed() {
			return new Speed(BreezeProperties.getInstance().getSampleMoverPropertyFloat(UmbioInspector.this,
					SampleMover.Property.movementSpeed.name(), 200));
		}

		@Override
		public Speed maxSpeed() {
			return new Speed(BreezeProperties.getInstance().getSampleMoverPropertyFloat(UmbioInspector.this,
					SampleMover.Property.maximumSpeed.name(), 200));
		}

		public String conveyorType() {
			return BreezeProperties.getInstance().getSampleMoverProperty(UmbioInspector.this,
					"conveyorType", "CDE");
		}

		/**
		 * Ports are stored as the port name string and parsed back with ComPort.fromXmlValue. The
		 * defaults differ per motor: COM1, COM2 and COM3.
		 */
		public ComPort conveyorPort() {
			return ComPort
					.fromXmlValue(BreezeProperties.getInstance().getSampleMoverProperty(UmbioInspector.this,
					"conveyorPort", "COM1"));
		}

		public ComPort heightPort() {
			return ComPort
					.fromXmlValue(BreezeProperties.getInstance().getSampleMoverProperty(UmbioInspector.this,
					"heightPort", "COM2"));
		}


		public ComPort referencePort() {
			return ComPort
					.fromXmlValue(BreezeProperties.getInstance().getSampleMoverProperty(UmbioInspector.this,
					"referencePort", "COM3"));
		}

		/**
		 * Stored under "referenceLocation" and written by changeFocusLocation. It is used as the
		 * arm's extension distance for both the focus state and the white-reference state.
		 */
		public float referenceLocation() {
			return BreezeProperties.getInstance().getSampleMoverPropertyFloat(UmbioInspector.this,
					"referenceLocation", 35);
		}

		@Override
		public float scanStartLocation() {
			return BreezeProperties.getInstance().getSampleMoverPropertyFloat(UmbioInspector.this, "startLocation",
					120);
		}

		/**
		 * Stored under "endLocation" and written by changeReturnLocation. It is the absolute
		 * conveyor target in moveToEndScanPosition.
		 */
		public float endLocation() {
			return BreezeProperties.getInstance().getSampleMoverPropertyFloat(UmbioInspector.this,
					"endLocation", 800);
		}

		public void changeConveyorPort(ComPort port) {
			BreezeProperties.getInstance().setSampleMoverProperty(UmbioInspector.this,
					"conveyorPort", port.name);
		}

		public void changeHeightPort(ComPort port) {
			BreezeProperties.getInstance().setSampleMoverProperty(UmbioInspector.this,
					"heightPort", port.name);
		}

		public void changeWhiteReferencePort(ComPort port) {
			BreezeProperties.getInstance().setSampleMoverProperty(UmbioInspector.this,
					"referencePort", port.name);
		}

		/**
		 * The stored string must match a MotorDirection constant name, otherwise valueOf throws
		 * IllegalArgumentException. The default is Reverse.
		 */
		public RemoteMotor.MotorDirection getReferenceHomingDirection() {
			return RemoteMotor.MotorDirection.valueOf(BreezeProperties.getInstance().getSampleMoverProperty(UmbioInspector.this,
					"referenceHomingDirection", RemoteMotor.MotorDirection.Reverse.name()));
		}

		@Override
		public void changeFocusLocation(float position) {
			BreezeProperties.getInstance().setSampleMoverPropertyFloat(UmbioInspector.this,
					"referenceLocation",
					position);
		}

		@Override
		public void changeScanStartLocation(float position) {
			BreezeProperties.getInstance().setSampleMoverPropertyFloat(UmbioInspector.this,
					"startLocation",
					position);
		}

		@Override
		public void changeReturnLocation(float position) {
			BreezeProperties.getInstance().setSampleMoverPropertyFloat(UmbioInspector.this,
					"endLocation",
					position);
		}

		/**
		 * The stored height excludes the offset. changeHeightWithProgress saves the clamped height
		 * minus the offset.
		 */
		public float getHeight() {
			return BreezeProperties.getInstance().getSampleMoverPropertyFloat(UmbioInspector.this, "height", 40f);
		}

		public float getHeightOffset() {
			return BreezeProperties.getInstance().getSampleMoverPropertyFloat(UmbioInspector.this, "heightOffset", 0f);
		}

		public void setHeight(float height) {
			BreezeProperties.getInstance().setSampleMoverPropertyFloat(UmbioInspector.this, "height", height);
		}

		@Override
		public void changeMovementSpeed(float speed) {
			BreezeProperties.getInstance().setSampleMoverPropertyFloat(UmbioInspector.this,
					"movementSpeed",
					speed);
		}

		public void changeMaxSpeed(float speed) {
			BreezeProperties.getInstance().setSampleMoverPropertyFloat(UmbioInspector.this,
					SampleMover.Property.maximumSpeed.name(),
					speed);
		}
	}

	/**
	 * Builds the settings form. Every field writes straight to Settings when committed, except the
	 * height field, which moves the hardware.
	 */
	public class SettingsPanel extends JPanel {

		private final BreezeInputField.Number heightInputField;

		public SettingsPanel(BreezeFrame frame) {
			setLayout(new GridBagLayout());

			// Shows the stored height, so a value saved without the offset is shown without it
			// too.
			heightInputField = new BreezeInputField.Number("Height",
					getSettings().getHeight(), "mm");
			InputFieldHelper.addPanel(this, heightInputField,
					e -> setHeight(frame, (BreezeTextField) e.getSource(), e.getValueFloat()));

			// Before connecting, height changes are blocked and the three port pickers are
			// offered. After connecting, the pickers are not added, so ports cannot be changed
			// while connected.
			if (!isConnected()) {
				heightInputField.setEnabled(false);
				heightInputField.setDescription("Height (Press Connect to change height)");
				InputFieldHelper.addPanel(this,
						new ComPortComboBox("Conveyor port", getSettings().conveyorPort(), false,
								port -> getSettings().changeConveyorPort(port)));

				InputFieldHelper.addPanel(this,
						new ComPortComboBox("Height port", getSettings().heightPort(), false,
								port -> getSettings().changeHeightPort(port)));

				InputFieldHelper.addPanel(this,
						new ComPortComboBox("Reference port", getSettings().referencePort(), false,
								port -> getSettings().changeWhiteReferencePort(port)));
			}

			// These fields only store new values. Nothing moves until the values are next read,
			// for example on connect, on a state change or on a scan.
			CollapsePanel advancedCollapsePanel = new CollapsePanel("Advanced");
			advancedCollapsePanel.addPanel(new MovementInputField(getSettings().movementSpeed(),
					UmbioInspector.this),
					e -> getSettings().changeMovementSpeed(e.getValueFloat()));
			advancedCollapsePanel.addPanel(new BreezeInputField.Number("Max speed",
					NiceDataFormat.toString(getSettings().maxSpeed().value), "mm/s"),
					e -> getSettings().changeMaxSpeed(e.getValueFloat()));
			advancedCollapsePanel.addPanel(new BreezeInputField.Number("Reference location",
					getSettings().referenceLocation(),
					"mm"), e -> getSettings().changeFocusLocation(e.getValueFloat()));
			advancedCollapsePanel.addPanel(new BreezeInputField.Number("Sample start location",
					getSettings().scanStartLocation(),
					"mm"), e -> getSettings().changeScanStartLocation(e.getValueFloat()));
			advancedCollapsePanel.addPanel(new BreezeInputField.Number("Sample end location",
					getSettings().endLocation(),
					"mm"), e -> getSettings().changeReturnLocation(e.getValueFloat()));
			InputFieldHelper.addPanel(this, advancedCollapsePanel);

			InputFieldHelper.addBottomFillPanel(this);
			setOpaque(false);
		}

		/**
		 * Shows a confirmation dialog later on the Swing event thread. Confirming runs the height
		 * change, and any exception is shown in an error dialog. Cancelling resets the text field
		 * to the stored height.
		 */
		private void setHeight(BreezeFrame frame, BreezeTextField textField, float height) {
			BreezeActionListener listener = new BreezeActionListener() {
				@Override
				public void actionPerformed(BreezeActionEvent e) {
					try {
						changeHeightWithProgress(frame, height, getSettings().getHeightOffset());
					} catch (Exception ex) {
						BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.ERROR_OPTION
								.createConfig()
								.setColor(BreezeType.Project.getColor())
								.setTitle("Cannot change height")
								.setText(ex.getMessage()));
					}
				}

				@Override
				public boolean cancelPerformed(BreezeActionEvent e) {
					textField.setFormatedNumber(getSettings().getHeight());
					return false;
				}
			};

			SwingUtilities.invokeLater(() -> {
				// The maximum height quoted in the warning comes from a separate property, not
				// from MAX_HEIGHT.
				double breezeMicroViewerMaximumHeight = BreezeProperties.getInstance()
						.getUmbioInspectorMaximumHeight();

				BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
						.setColor(BreezeType.Project.getColor())
						.setTitle("Warning, the instrument will move.")
						.setText("The camera is about to move vertically\n\n" +
								"Ensure that there is sufficient room above the " +
								"camera for it to extend to a height of " +
								"approximately " + NiceDataFormat.toString(breezeMicroViewerMaximumHeight) +
								" millimeter.\n\n" +
								"Keep any hands or other objects outside of the " +
								"camera cage.").setActionListener(listener));
			});
		}

		/**
		 * Runs inside a progress dialog. It clamps the offset-adjusted target, converts it into a
		 * relative motor move and then stores the user-facing height.
		 */
		private void changeHeightWithProgress(BreezeFrame frame, float newHeight, float offset) {
			BreezeProgressDialog.startProgress(frame, new ProgressAction() {
				@Override
				public void runAction() throws Exception {
					// Example with no offset: a request of 300 is clamped to 262. A request of 10
					// with an offset of 5 gives 15, which is clamped to 27.
					float height = ensureHeightWithinMinMax(newHeight + offset);
					// The motor position counts downwards from the maximum height
					double relativeDistance = MAX_HEIGHT - UmbioInspector.this.height.getCurrentposition() - height;
					getProgressManager().setInfoText("Changing height to " + NiceDataFormat.toString(height) + " mm" +
							(offset > 0 ? " (Offset " + offset + " mm)" : ""));
					UmbioInspector.this.height.changeRelativePos(relativeDistance);
					// Stores the clamped value without the offset. A request of 300 with no offset
					// therefore saves 262, not 300.
					getSettings().setHeight(height - offset);
				}

				// Limits the value to the range MIN_HEIGHT to MAX_HEIGHT, inclusive.
				private float ensureHeightWithinMinMax(float height) {
					if (height < MIN_HEIGHT) {
						return MIN_HEIGHT;
					}

					if (height > MAX_HEIGHT) {
						return MAX_HEIGHT;
					}

					return height;
				}
			}, "Changing height, please wait");
		}

		public BreezeInputField.Number getHeightField() {
			return heightInputField;
		}
	}
}
