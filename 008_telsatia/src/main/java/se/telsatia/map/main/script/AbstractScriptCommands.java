/*
 * Registry of script classes keyed by canonical Java class name. Subclasses call addClass, which
 * appends the name to names in insertion order and maps it to a new ScriptClass built from the
 * given label. getClass and getNames read this registry, and printInfo asks each registered
 * ScriptClass to print itself in hash map order.
 */
package se.telsatia.map.main.script;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import se.telsatia.map.main.extclass.AbstractInfo;

public abstract class AbstractScriptCommands extends AbstractInfo {

  Vector names;

  private final Map<String,ScriptClass> classInfo = new HashMap<String,ScriptClass>();

  public AbstractScriptCommands() {
    names = new Vector();
  }

  public ScriptClass getClass( String string ) {
    return classInfo.get( string );
  }

  public Object[] getNames() {
    return names.toArray();
  }

  public void printInfo() {
    for ( Map.Entry<String,ScriptClass> entry : classInfo.entrySet() ) {
      entry.getValue().printInfo();
    }
  }

  protected ScriptClass addClass( String string, Class cls ) {

    ScriptClass sc = new ScriptClass( string );
    // A null class is registered under the empty string, and adding the same class twice leaves a
    // duplicate in names while the map keeps only the newer ScriptClass.
    final String canonicalName = cls != null ? cls.getCanonicalName() : "";
    names.add( canonicalName );
    classInfo.put( canonicalName, sc );

    return sc;
  }

  @Override
  protected void cleanUpChild() {
  }

}
