/*
 * Sample-mover driver whose concrete subclasses provide the motor-specific parts. Its settings
 * panel adds a Reprogram button and a steps-per-mm field to the shared sample-mover panel. The
 * nested settings class keeps its values in BreezeProperties under this mover, falling back to
 * caller-supplied or fixed defaults. getArguments packs those values into command arguments.
 * Reprogramming sets an in-memory flag and then reconnects; getArguments reports the flag once and
 * clears it.
 */
package se.telsatia.breeze.hardware.samplemover.tray.schneidermotor;

import java.util.List;

import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.hardware.ComPort;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMover;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMoverSettings;
import se.telsatia.breeze.hardware.samplemover.tray.RemoteSampleMoverSettingsPanel;
import se.telsatia.breeze.hardware.tcp.Command;

public abstract class SchneiderMotorTrayRemote extends RemoteSampleMover<SchneiderMotorTrayRemote.SchneiderMotorTrayRemoteSettings> {

	public SchneiderMotorTrayRemote() {
		super("SchneiderMotorTray");
	}

	@Override
	public JPanel getSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
		RemoteSampleMoverSettingsPanel settingsPanel = new RemoteSampleMoverSettingsPanel(this, callback, false);

		// Collapsed "More" section appended after the shared advanced section; steps-per-mm edits
		// are stored at once through changeTrayStepsPerMillimeter.
		CollapsePanel advanced = new CollapsePanel("More");
		advanced.addPanelNoFillHorizontal(
				EntryMainHelper.createTextButton("Reprogram", () -> reprogramMotor(frame, callback)));
		advanced.addPanel(new BreezeInputField.Number("Tray steps per mm", getSettings().trayStepsPerMillimeter(), "steps/mm",
				e -> getSettings().changeTrayStepsPerMillimeter(e.getValueInt())));

		settingsPanel.addAdvancedAndFill(callback)
				.addPanel(advanced);

		return settingsPanel;
	}

	/**
	 * Runs inside a progress dialog: it disconnects if connected, sets the reprogram flag,
	 * reconnects and finally asks the callback to reload the shown information.
	 */
	private void reprogramMotor(BreezeFrame frame, Hardware.SettingsPanelCallback callback) {
		BreezeProgressDialog.startProgress(frame, new ProgressAction() {
			@Override
			public void runAction() {
				if (isConnected()) {
					disconnect(this.getProgressManager());
				}
				// Set before connect; getArguments reads the flag and resets it to false.
				getSettings().setReprogram(true);
				connect(this.getProgressManager(), frame);
				callback.reloadInformation();
			}
		}, "Reprogramming");
	}

	/**
	 * Apart from the in-memory reprogram flag, every value is read from or written to
	 * BreezeProperties under the owning mover, so changes persist beyond this object.
	 */
	public static class SchneiderMotorTrayRemoteSettings extends RemoteSampleMoverSettings {
		private final int defaultTrayStepsPerMillimeter;
		private final int defaultAcceleration;
		private final int defaultSwitchpolarity;
		/**
		 * Currents have fixed defaults, while steps per mm, acceleration, speed and switch
		 * polarity defaults come from the constructor's caller.
		 */
		private final int defaultMotorRunCurrent = 50;
		private final int defaultMotorHoldingCurrent = 40;
		private boolean reprogram;
		private final int defaultMovementSpeed;

		public SchneiderMotorTrayRemoteSettings(RemoteSampleMover mover, int defaultTrayStepsPerMillimeter,
												int defaultAcceleration, int defaultMovementSpeed, int defaultSwitchpolarity) {
			super(mover);
			this.defaultTrayStepsPerMillimeter = defaultTrayStepsPerMillimeter;
			this.defaultAcceleration = defaultAcceleration;
			this.defaultMovementSpeed = defaultMovementSpeed;
			this.defaultSwitchpolarity = defaultSwitchpolarity;
		}

		@Override
		protected float getDefaultMovementSpeed() {
			return defaultMovementSpeed;
		}

		public int acceleration() {
			return BreezeProperties.getInstance().getSampleMoverPropertyInt(mover, "acceleration", defaultAcceleration);
		}

		public int getIM() {
			// With nothing stored this returns -1, which getArguments sends as is.
			return BreezeProperties.getInstance().getSampleMoverPropertyInt(mover, "im", -1);
		}


		public int getSwitchPolarity() {
			return BreezeProperties.getInstance().getSampleMoverPropertyInt(mover, "switchpolarity",
					defaultSwitchpolarity);
		}

		public int getMotorRunCurrent() {
			return BreezeProperties.getInstance().getSampleMoverPropertyInt(mover, "motorRunCurrent",
					defaultMotorRunCurrent);
		}

		public int getMotorHoldingCurrent() {
			return BreezeProperties.getInstance().getSampleMoverPropertyInt(mover, "motorHoldingCurrent",
					defaultMotorHoldingCurrent);
		}

		public int trayStepsPerMillimeter() {
			return BreezeProperties.getInstance().getSampleMoverPropertyInt(mover, "trayStepsPerMillimeter",
					defaultTrayStepsPerMillimeter);
		}

		@Override
		public ComPort port() {
			// Stored as the ComPort XML string; with no stored value the port is Auto.
			return ComPort.fromXmlValue(
					BreezeProperties.getInstance().getSampleMoverProperty(mover, "port", ComPort.Auto.toXmlValue()));
		}

		@Override
		public void changePort(ComPort port) {
			BreezeProperties.getInstance().setSampleMoverProperty(mover, "port", port.toXmlValue());
		}

		public void changeMaxLength(float maxLength) {
			BreezeProperties.getInstance().setSampleMoverPropertyFloat(mover, "maxLength", maxLength);
		}

		public void changeTrayStepsPerMillimeter(int trayStepsPerMillimeter) {
			BreezeProperties.getInstance().setSampleMoverPropertyInt(mover, "trayStepsPerMillimeter",
					trayStepsPerMillimeter);
		}

		public void setReprogram(boolean reprogram) {
			this.reprogram = reprogram;
		}

		@Override
		public List<Command.Argument> getArguments() {
			// Appends to the list from the base class; every value is read fresh at call time, so
			// panel edits apply on the next call.
			List<Command.Argument> args = super.getArguments();
			args.add(new Command.Argument("Name", getName()));
			args.add(new Command.Argument("TrayStepsPerMillimeter", trayStepsPerMillimeter()));
			args.add(new Command.Argument("SwitchPolarity", getSwitchPolarity()));
			args.add(new Command.Argument("IM", getIM()));
			args.add(new Command.Argument("Acceleration", acceleration()));
			args.add(new Command.Argument("MotorRunCurrent", getMotorRunCurrent()));
			args.add(new Command.Argument("MotorHoldingCurrent", getMotorHoldingCurrent()));
			args.add(new Command.Argument("Reprogram", reprogram));
			// the reprogram request applies to a single connect only
			this.reprogram = false;
			return args;
		}
	}
}
