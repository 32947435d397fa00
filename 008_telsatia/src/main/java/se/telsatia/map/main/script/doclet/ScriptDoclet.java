/*
 * Declares no members. MethodDescription uses this class only to locate the ScriptDoclet.xml
 * resource relative to this package.
 */
package se.telsatia.map.main.script.doclet;

public class ScriptDoclet {
}
