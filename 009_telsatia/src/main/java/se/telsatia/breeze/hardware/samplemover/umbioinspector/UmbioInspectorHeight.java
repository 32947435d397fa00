/*
 * Moves the camera-height motor and keeps its position as a software counter rather than reading
 * it back. The first relative move homes the motor and resets the counter to zero. Each relative
 * move then adds its distance when moving forward and subtracts it when moving in reverse.
 */
package se.telsatia.breeze.hardware.samplemover.umbioinspector;

import se.telsatia.breeze.common.util.BreezeProgress;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.frontend.hardware.ComPort;
import se.telsatia.breeze.hardware.samplemover.RemoteMotor;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class UmbioInspectorHeight {

	/**
	 * Becomes true after the first homing, so homing happens at most once per instance.
	 */
	private boolean homing = false;
	private final RemoteMotor motor;
	private double currentposition = 0;

	public UmbioInspectorHeight() {
		motor = new RemoteMotor("UmbioInspectorHeightMotor");
	}

	public void connect(BreezeProgress progress, ComPort port, TcpManager.OnDisconnectCallback onDisconnectCallback) {
		motor.connect(progress, port, onDisconnectCallback);
	}

	/**
	 * The sign of pos picks the direction and its absolute value is the distance. A zero request
	 * becomes a reverse move of zero.
	 */
	public void changeRelativePos(double pos) {
		double posAbs = Math.abs(pos);
		RemoteMotor.MotorDirection direction;
		if (pos > 0) {
			direction = RemoteMotor.MotorDirection.Forward;
		} else {
			direction = RemoteMotor.MotorDirection.Reverse;
		}

		if (!homing) {
			// Homes slowly in reverse and zeroes the counter, so later relative moves are counted
			// from the home position.
			motor.move(new Speed(5), 5, RemoteMotor.MotorDirection.Reverse, RemoteMotor.MotorDriveMode.Homing);
			currentposition = 0;
			homing = true;
		}

		motor.move(new Speed(50), posAbs, direction, RemoteMotor.MotorDriveMode.Relative);
		// Keeps the counter in step with the signed distance just requested.
		if (direction == RemoteMotor.MotorDirection.Forward) {
			currentposition += posAbs;
		} else {
			currentposition -= posAbs;
		}
	}

	public double getCurrentposition() {
		return currentposition;
	}

	public boolean isBusy() {
		return motor.isBusy();
	}
}
