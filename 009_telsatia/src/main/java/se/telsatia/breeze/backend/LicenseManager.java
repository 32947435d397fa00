/*
 * Answers license checks from registration data and from which license libraries are loaded, and
 * requests trial licenses over REST. The instance getters read the current registration info from
 * RegisterKeyManager on every call and keep no state of their own.
 */
package se.telsatia.breeze.backend;

import java.util.List;
import java.util.stream.Collectors;

import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.main.RESTInvoker;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.RegisterKeyManager;
import se.telsatia.map.register.UniqueIdManager;

public class LicenseManager {

  /**
   * @return true if there is a trial or real license
   */
  public boolean checkLicense(UpdateHelper.Product product) {
    // For Breeze, the record feature in the registration info counts as a license on its own.
    // Otherwise the BREEZE library must be loaded.
    if (product.equals(UpdateHelper.Product.Breeze)) {
      if (RegInfo.isRecordFeature()) {
        return true;
      } else {
        return ExtClassLoader.isLibraryLoaded(ExtClassLoader.LicenseLibrary.BREEZE);
      }
    } else {
      // Any other product is accepted when either the BREEZE or the BREEZEAPI library is loaded.
      return ExtClassLoader.isLibraryLoaded(ExtClassLoader.LicenseLibrary.BREEZE)
          || ExtClassLoader.isLibraryLoaded(ExtClassLoader.LicenseLibrary.BREEZEAPI);
    }
  }

  public String getLicenseUserEmail() {
    return RegisterKeyManager.getRegInfo().email;
  }

  public int getLicenseUserId() {
    return RegisterKeyManager.getRegInfo().ID;
  }

  public String getLicenseUac() {
    return RegisterKeyManager.getRegInfo().serialUAC;
  }

  public static String createTrialUser(TrialRegistrationData trialRegistrationData, List<RegInfo.LicenseFeature> features) {
    // Creates a trial user with a freshly generated unique id on each call, always for the Breeze
    // product. Feature codes are joined with semicolons, so codes 3 and 7 are sent as "3;7".
    return RESTInvoker.getInstance()
        .createLicense(trialRegistrationData.firstName,
                       trialRegistrationData.lastName,
                       trialRegistrationData.email,
                       trialRegistrationData.organisation,
                       trialRegistrationData.password,
                       UniqueIdManager.generateOneUniqueId(),
                       features.stream()
                           .map(RegInfo.LicenseFeature::getCode)
                           .map(Object::toString)
                           .collect(Collectors.joining(";")),
                       trialRegistrationData.interests,
                       trialRegistrationData.camera,
                       UpdateHelper.Product.Breeze);
  }

  /**
   * Form data for trial registration. Email comes first here, while createTrialUser passes first
   * and last name before email.
   */
  public record TrialRegistrationData(
      String email,
      String firstName,
      String lastName,
      String organisation,
      String password,
      String[] interests,
      String[] camera
  ) {}
}
