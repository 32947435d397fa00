/*
 * Drives the white-reference arm motor. The arm is homed on connect, on retract and before every
 * extend, so each extension is measured from home. The extended flag is tracked in software and is
 * cleared on every homing.
 */
package se.telsatia.breeze.hardware.samplemover.umbioinspector;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.frontend.hardware.ComPort;
import se.telsatia.breeze.hardware.samplemover.RemoteMotor;
import se.telsatia.breeze.hardware.tcp.Command;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class UmbioInspectorWhiteReference {

	/**
	 * Set in connect(). It is used for every homing move, so connect must come before extend or
	 * retract.
	 */
	private RemoteMotor.MotorDirection homingDirection;
	private final RemoteMotor motor;
	private boolean extended = false;

	public UmbioInspectorWhiteReference() {
		motor = new RemoteMotor("UmbioInspectorWhiteRefMotor");
	}

	public void connect(BreezeProgress progress, ComPort port, TcpManager.OnDisconnectCallback onDisconnectCallback,
						RemoteMotor.MotorDirection direction) {
		homingDirection = direction;
		// The homing direction is also sent to the motor as a connection argument.
		List<Command.Argument> arguments = new ArrayList<>();
		arguments.add(new Command.Argument("Direction", direction));
		motor.connect(progress, port, onDisconnectCallback, arguments);
		homeMotor();
	}

	/**
	 * Homes first and then moves forward by the given distance. The relative move therefore ends
	 * at that distance from home, wherever the arm was before.
	 */
	public void extend(double distance) {
		homeMotor();
		motor.move(new Speed(5), distance, RemoteMotor.MotorDirection.Forward, RemoteMotor.MotorDriveMode.Relative);
		extended = true;
	}

	public void retract() {
		homeMotor();
	}

	/**
	 * Homing always ends in the retracted state, so the extended flag is cleared here for every
	 * caller.
	 */
	private void homeMotor() {
		motor.move(new Speed(5), 5, homingDirection, RemoteMotor.MotorDriveMode.Homing);
		extended = false;
	}

	public boolean isExtended() {
		return extended;
	}

	public boolean isBusy() {
		return motor.isBusy();
	}
}
