/*
 * Builds a collapsible panel of trigger fields for a remote camera. Each field is seeded from
 * TriggerSettings and wired to a private setter. Every setter writes to the settings object first.
 * Only when the camera is connected does it then send the matching property through TcpManager and
 * ask the callback to reload. While offline, a change therefore lives only in the settings object.
 * The selector and source options come from the settings' lists, and activation uses a fixed list
 * of five values.
 */
package se.telsatia.breeze.hardware.camera.component;

import java.util.Arrays;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.frontend.TextActionEvent;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class TriggerCollapsePanel extends CollapsePanel {
	private final Hardware.SettingsPanelCallback callback;
	private final TriggerSettings settings;
	private final RemoteCamera camera;
	/**
	 * The shared TcpManager instance is looked up once, when the panel is created.
	 */
	private final TcpManager tcpManager = TcpManager.getInstance();

	public TriggerCollapsePanel(RemoteCamera remoteCamera, Hardware.SettingsPanelCallback callback, TriggerSettings settings) {
		super("Trigger settings", true, true);
		this.callback = callback;
		this.settings = settings;
		camera = remoteCamera;
		// Runs after the fields are assigned, because the inner field classes read settings in
		// their constructors.
		fillPanel();

	}

	private void fillPanel() {

		addPanel(new TriggerSourceInputField(settings.getTriggerSource(), this::setTriggerSource));
		addPanel(new TriggerSelectorInputField(settings.getTriggerSelector(), this::setTriggerSelector));
		addPanel(new TriggerActivationInputField(settings.getTriggerActivation(), this::setTriggerActivation));
		// The number fields are seeded from the double getters. Edits come back through the event
		// as a float, which is widened to double when stored in settings.
		BreezeInputField.Number trigControlMax = new BreezeInputField.Number("Trigger Exposure Max", settings.getTriggerControlledExposureTimeMax(), "µs", this::setTriggerControlMax);
		trigControlMax.setUsage("Trigger Controlled Exposure Time Max");
		addPanel(trigControlMax);
		BreezeInputField.Number trigControlMin = new BreezeInputField.Number("Trigger Exposure Min", settings.getTriggerControlledExposureTimeMin(), "µs", this::setTriggerControlMin);
		trigControlMin.setUsage("Trigger Controlled Exposure Time Min");
		addPanel(trigControlMin);
		addPanel(new BreezeInputField.Number("Trigger delay", settings.getTriggerDelay(), "µs", this::setTriggerDelay));

		// Trigger mode is the only checkbox. Its setter sends the flag to the camera as the string
		// "true" or "false", while the numeric setters send floats.
		addPanel(new BreezeCheckBoxInputField("Trigger mode", settings.getTriggerMode(), this::setTriggerMode));

	}

	/**
	 * A non-static inner class, so its constructor can read the outer panel's settings for the
	 * option list.
	 */
	private class TriggerSelectorInputField extends BreezeComboBoxInputField<String> {
		public TriggerSelectorInputField(final String value, final SelectionChangedListener<String> listener) {
			super("Trigger Selector", settings.getTriggerSelectorsAvailable(), value, listener);

			setFormat(BreezeInputFieldHelper.Format.TwoRows);
			setUnit(" ");
			setUsage("AcquisitionStart is the trigger which starts the acquisition process.");
		}
	}

	private class TriggerSourceInputField extends BreezeComboBoxInputField<String> {
		public TriggerSourceInputField(final String value, final SelectionChangedListener<String> listener) {
			super("Trigger Source", settings.getTriggerSourcesAvailable(), value, listener);

			setFormat(BreezeInputFieldHelper.Format.TwoRows);
			setUnit(" ");
			setUsage("Source of trigger, when TriggerMode is On.");
		}
	}

	private class TriggerActivationInputField extends BreezeComboBoxInputField<String> {

		public TriggerActivationInputField(final String value, final SelectionChangedListener<String> listener) {
			// Activation choices are fixed here instead of coming from settings, unlike the
			// selector and source lists.
			super("Trigger Activation", Arrays.asList("RisingEdge", "FallingEdge", "AnyEdge", "LevelHigh", "LevelLow"), value, listener);

			setFormat(BreezeInputFieldHelper.Format.TwoRows);
			setUnit(" ");
			setUsage("Type of activation, for hardware triggers. This controls edge/level and polarity sensitivities");
		}
	}

	/**
	 * The same sequence as every other setter: store the value locally, then push it to the camera
	 * and reload only while connected.
	 */
	private void setTriggerControlMax(TextActionEvent e) {
		float value = e.getValueFloat();
		settings.setTriggerControlledExposureTimeMax(value);
		// Without a connection, nothing is sent and no reload is requested.
		if (camera.isConnected()) {
			tcpManager.setCameraProperty(camera, "TriggerControlledExposureTimeMax", value);
			// The reload comes after the property is sent, so the callback can pick up whatever
			// the camera now reports.
			callback.reloadInformation();
		}
	}

	private void setTriggerControlMin(TextActionEvent e) {
		float value = e.getValueFloat();
		settings.setTriggerControlledExposureTimeMin(value);
		if (camera.isConnected()) {
			tcpManager.setCameraProperty(camera, "TriggerControlledExposureTimeMin", value);
			callback.reloadInformation();
		}
	}


	/**
	 * The camera property is sent as text, while settings keep the boolean.
	 */
	private void setTriggerMode(boolean b) {
		settings.setTriggerMode(b);
		if (camera.isConnected()) {
			tcpManager.setCameraProperty(camera, "TriggerMode", Boolean.toString(b));
			callback.reloadInformation();
		}
	}

	private void setTriggerSelector(String value) {
		settings.setTriggerSelector(value);
		if (camera.isConnected()) {
			tcpManager.setCameraProperty(camera, "TriggerSelector", value);
			callback.reloadInformation();
		}
	}

	private void setTriggerActivation(String value) {
		settings.setTriggerActivation(value);
		if (camera.isConnected()) {
			tcpManager.setCameraProperty(camera, "TriggerActivation", value);
			callback.reloadInformation();
		}
	}

	private void setTriggerSource(String value) {
		settings.setTriggerSource(value);
		if (camera.isConnected()) {
			tcpManager.setCameraProperty(camera, "TriggerSource", value);
			callback.reloadInformation();
		}
	}

	/**
	 * The property name sent here matches the argument name used for the delay in TriggerSettings.
	 */
	private void setTriggerDelay(TextActionEvent e) {
		float value = e.getValueFloat();
		settings.setTriggerDelay(value);
		if (camera.isConnected()) {
			tcpManager.setCameraProperty(camera, "TriggerDelay", value);
			callback.reloadInformation();
		}
	}

}
