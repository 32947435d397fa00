package se.telsatia.breeze.frontend.main.record.edit;

import java.util.List;

import se.telsatia.breeze.frontend.common.swing.validator.AbstractValidator;
import se.telsatia.breeze.frontend.common.swing.validator.ValidatorResult;

/**
 * Validating a value given a set of fixed values.
 */
public class DuplicateStringContentValidator extends AbstractValidator {
  private final List<String> existingStrings;

  /**
   * 
   * @param existingStrings of the existing categories for all categorical factors of a
   *        measurement.
   */
  public DuplicateStringContentValidator(List<String> existingStrings) {
    this.existingStrings = existingStrings;
  }

  @Override
  public ValidatorResult validate(String newCategory) {
    // The match is exact and case-sensitive, unlike DuplicateValidator. Null means the value is
    // accepted.
    if (existingStrings.contains(newCategory))
      return ValidatorResult.of("\"" + newCategory + "\" already exists");
    return null;
  }
}
