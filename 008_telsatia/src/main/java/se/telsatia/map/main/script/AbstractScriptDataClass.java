/*
 * Data tree node for scripts, built either from a stream plus properties or from a name string,
 * that resolves names to child nodes.
 */
package se.telsatia.map.main.script;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.DataTreeClass;
import se.telsatia.map.datasetcontainer.DataTreeInterface;

public abstract class AbstractScriptDataClass extends DataTreeClass {

  public AbstractScriptDataClass( RandomInputStream randomInputStream, MapProperty p ) throws IOException {
    super( randomInputStream, p );
  }

  public AbstractScriptDataClass( String string ) {
    super( string );
  }

  /**
   * Returns the node found by getNodeByName itself rather than its value, and throws an exception
   * naming the missing entry instead of returning null.
   */
  public Object get( String string ) throws Exception {
    DataTreeInterface node = getNodeByName( string );

    if ( node == null ) {
      throw new Exception( "No such data: " + string );
    }

    return node;
  }

}
