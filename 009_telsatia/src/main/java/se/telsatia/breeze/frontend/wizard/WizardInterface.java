/*
 * Declares no members; Wizard implements it, so it serves only as a type.
 */
package se.telsatia.breeze.frontend.wizard;

public interface WizardInterface {
}
