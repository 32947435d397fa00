/*
 * Describes the trigger parameters a camera settings object exposes. Only trigger mode and the two
 * option lists must be implemented. The other getters default to null or 0, and their setters do
 * nothing, so a camera without a given feature ignores writes to it and reports the default.
 * fillArgumentsWithTrigger turns the current values into command arguments.
 */
package se.telsatia.breeze.hardware.camera.component;

import java.util.List;

import se.telsatia.breeze.hardware.tcp.Command;

public interface TriggerSettings {

	/**
	 * Appends five arguments in a fixed order: selector, activation, source, delay and mode.
	 * Default getters mean null strings and a 0 delay can be sent. The two exposure time limits
	 * are not included.
	 */
	default void fillArgumentsWithTrigger(List<Command.Argument> arguments) {
		arguments.add(new Command.Argument("TriggerSelector", getTriggerSelector()));
		arguments.add(new Command.Argument("TriggerActivation", getTriggerActivation()));
		arguments.add(new Command.Argument("TriggerSource", getTriggerSource()));
		arguments.add(new Command.Argument("TriggerDelay", getTriggerDelay()));
		arguments.add(new Command.Argument("TriggerMode", getTriggerMode()));
	}

	default String getTriggerSource() {
		return null;
	}

	default void setTriggerSource(String value) {
	}

	default String getTriggerSelector() {
		return null;
	}

	default void setTriggerSelector(String value) {
	}

	default String getTriggerActivation() {
		return null;
	}

	default void setTriggerActivation(String value) {
	}

	default double getTriggerDelay() {
		return 0;
	}

	default void setTriggerDelay(double delay) {
	}

	default double getTriggerControlledExposureTimeMax() {
		return 0;
	}

	default void setTriggerControlledExposureTimeMax(double value) {
	}

	default double getTriggerControlledExposureTimeMin() {
		return 0;
	}

	default void setTriggerControlledExposureTimeMin(double value) {
	}

	/**
	 * Abstract, so every implementation has to hold a real mode value. The panel's checkbox and
	 * the command arguments both read it.
	 */
	boolean getTriggerMode();

	void setTriggerMode(boolean isTriggerMode);

	List<String> getTriggerSelectorsAvailable();

	List<String> getTriggerSourcesAvailable();

}
