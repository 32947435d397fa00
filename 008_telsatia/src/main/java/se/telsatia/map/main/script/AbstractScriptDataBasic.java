/*
 * Base for script data with no named members, so every get or set by name throws until a subclass
 * overrides it.
 */
package se.telsatia.map.main.script;

import se.telsatia.map.datasetcontainer.BasicTreeInterface;

public abstract class AbstractScriptDataBasic implements BasicTreeInterface {

  public Object get( String string ) throws Exception {
    throw new Exception( "No such name" );
  }

  public void set( String string, Object object ) throws Exception {
    throw new Exception( "No such name" );
  }
}
