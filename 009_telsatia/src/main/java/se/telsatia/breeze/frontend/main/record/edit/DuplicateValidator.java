/*
 * Rejects a new name that would clash with an existing identifier or factor in the same root
 * entry. setElement must be called first to give the root entry and the item being renamed. A null
 * item, or a name equal to the current one ignoring case, always passes. Identifiers are checked
 * only under a Workflow; factors are checked in the factor holder of an Analyse, Workflow or
 * Group. A null result means the name is accepted.
 */
package se.telsatia.breeze.frontend.main.record.edit;

import se.telsatia.breeze.common.entry.ThingWithName;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.FactorHolder;
import se.telsatia.breeze.entry.Entry;
import se.telsatia.breeze.entry.analyse.Analyse;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.common.swing.validator.AbstractValidator;
import se.telsatia.breeze.frontend.common.swing.validator.ValidatorResult;

/**
 * Validating a name to be unique
 * 
 */
public class DuplicateValidator extends AbstractValidator {
  /**
   * Entry whose identifiers or factor holder are searched; set through setElement.
   */
  private Entry rootEntry;
  /**
   * Item being renamed; its type picks which check runs.
   */
  private ThingWithName entrydata;

  public void setElement(Entry rootEntry, ThingWithName entrydata) {
    this.rootEntry = rootEntry;
    this.entrydata = entrydata;
  }

  @Override
  public ValidatorResult validate(String newName) {
    // Keeping the current name, including a change of case only, is never reported as a duplicate.
    if (entrydata == null || entrydata.getName().equalsIgnoreCase(newName))
      return null;
    // Identifier clashes are looked up only when the root is a Workflow; other roots skip this
    // check.
    if (rootEntry instanceof Workflow && entrydata instanceof Identifier)
      if (((Workflow) rootEntry).getIdentifiers().identifierExists(newName))
        return ValidatorResult.of("Identifier name already exists");

    // The message names the type of the factor found, for example "<type> name already exists".
    if (entrydata instanceof Factor) {
      FactorHolder root = getFactorHolder(rootEntry);
      if (root != null) {
        Factor factor = root.getFactorByName(newName);
        if (factor != null) {
          return ValidatorResult.of(factor.getType() + " name already exists");
        }
      }
    }
    return null;
  }

  /**
   * Returns null for any other entry type or for null, and validate then skips the factor check.
   */
  public static FactorHolder getFactorHolder(Entry rootEntry) {
    if (rootEntry instanceof Analyse)
      return ((Analyse) rootEntry).getFactorHolder();

    if (rootEntry instanceof Workflow)
      return ((Workflow) rootEntry).getFactorHolder();

    if (rootEntry instanceof Group)
      return ((Group) rootEntry).getFactorHolder();

    return null;
  }
}
