/*
 * Checks AbsorbanceToReflectance against known values, and checks that it undoes the mlog10 step
 * of ReflectanceToAbsorbance.
 */
package se.telsatia.breeze.util;

import static se.telsatia.breeze.common.util.test.asserts.AssertCloseTo.assertThatNumberIsCloseTo;

import org.junit.Test;

import se.telsatia.breeze.backend.realtime.module.AbsorbanceRtModule;
import se.telsatia.breeze.common.util.AbsorbanceToReflectance;

public class AbsorbanceToReflectanceTest {

  @Test
  public void shouldConvertAbsorbanceToReflectance() {
    AbsorbanceToReflectance converter = new AbsorbanceToReflectance();
    // Expected values follow reflectance = 10^(-absorbance): 10 gives 1e-10, within 0.0001 of 0; 0
    // gives 1; -0.30103 gives about 2 since log10(2) ≈ 0.30103; -1 gives 10.
    assertThatNumberIsCloseTo(converter.convert(10), 0, 0.0001);
    assertThatNumberIsCloseTo(converter.convert(0), 1, 0.0001);
    assertThatNumberIsCloseTo(converter.convert(-0.30103f), 2, 0.0001);
    assertThatNumberIsCloseTo(converter.convert(-0.47712f), 3, 0.0001);
    assertThatNumberIsCloseTo(converter.convert(-0.60206f), 4, 0.0001);
    assertThatNumberIsCloseTo(converter.convert(-1), 10, 0.0001);
  }

  @Test
  public void shouldConvertRefToAbsAndViceVersa() {
    AbsorbanceRtModule.ReflectanceToAbsorbance refConverter = new AbsorbanceRtModule.ReflectanceToAbsorbance();
    AbsorbanceToReflectance absConverter = new AbsorbanceToReflectance();

    // Steps from 0.1 to just under 10; float addition drifts slightly, so each round trip is
    // compared with the drifted refIn itself, within 0.0001.
    for (float refIn = 0.1f; refIn < 10; refIn += 0.1f) {
      assertThatNumberIsCloseTo(absConverter.convert(refConverter.mlog10(refIn)), refIn, 0.0001);
    }
  }

}
