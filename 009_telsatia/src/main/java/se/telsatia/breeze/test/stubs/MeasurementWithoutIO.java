/*
 * Measurement for tests that always reports data and existence, does nothing on save and answers
 * true to noIO.
 */
package se.telsatia.breeze.test.stubs;

import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;

public class MeasurementWithoutIO extends Measurement {

  public MeasurementWithoutIO(String name, Group group) {
    super(name, group);
  }

  public MeasurementWithoutIO(Group group) {
    this("MeasurementWithoutIO", group);
  }

  /**
   * Chains through the Group constructor with a new GroupWithoutIO, which in turn gets the name
   * "MeasurementWithoutIO".
   */
  public MeasurementWithoutIO() {
    this(new GroupWithoutIO());
  }

  @Override
  public boolean hasData() {
    return true;
  }

  @Override
  public void save() {
  }

  @Override
  public boolean exists() {
    return true;
  }

  @Override
  public boolean noIO() {
    return true;
  }

}
