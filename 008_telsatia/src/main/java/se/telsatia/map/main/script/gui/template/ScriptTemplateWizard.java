/*
 * Declares an empty class with no fields or methods.
 */
package se.telsatia.map.main.script.gui.template;

public class ScriptTemplateWizard {
}
