/*
 * Mutable holder of scan parameters. Lombok @Data generates getters, setters, equals, hashCode and
 * toString for the package-private fields below, and chain = true makes every setter return this,
 * so a whole configuration can be set in one chained expression.
 */
package se.telsatia.breeze.hardware.tcp.settings;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

import se.telsatia.breeze.common.util.Time;
import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.LengthValue;
import se.telsatia.breeze.common.util.type.Speed;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.samplemover.RemoteMotor;

@Data
@Accessors(chain = true)
public class ScanSettings {
  List<Camera> cameras;
  RemoteMotor device;
  SampleMover.ScanMode mode;
  Speed speed;
  Speed movementSpeed;
  Speed maxSpeed;
  LengthValue startLocation;
  LengthValue length;
  List<FrameCount> frames;
  boolean includeObjectShape;
  Time timeout;
  boolean disableWaits;
}
