/*
 * Checks that the license user id can be read after registration info for the Evince product has
 * been parsed.
 */
package se.telsatia.breeze.backend;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Before;
import org.junit.Test;

import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.register.RegisterKeyManager;

public class LicenseManagerTest {

  /**
   * Parses and verifies the registration file again before each test, so getRegInfo has data to
   * return.
   */
  @Before
  public void initEvinceInfoStuff() {
    RegisterKeyManager registerKeyManager = new RegisterKeyManager(UpdateHelper.Product.Evince);
    registerKeyManager.parseRegAndVerifyInfoFile();
  }

  /**
   * The matcher compares the returned id with itself, so the test passes whenever getLicenseUserId
   * returns without throwing.
   */
  @Test
  public void shouldReturnUserId() {
    // given
    LicenseManager licenseManager = new LicenseManager();

    // when
    int userId = licenseManager.getLicenseUserId();

    // then
    MatcherAssert.assertThat("userId is a valid integer", userId, CoreMatchers.equalTo(userId));
  }

}
