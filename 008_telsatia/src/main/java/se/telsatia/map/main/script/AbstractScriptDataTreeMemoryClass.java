/*
 * Script data node based on DataTreeMemoryClass, built from a stream plus properties or from a
 * name string, that resolves names to nodes.
 */
package se.telsatia.map.main.script;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeMemoryClass;

public abstract class AbstractScriptDataTreeMemoryClass extends DataTreeMemoryClass {

  public AbstractScriptDataTreeMemoryClass( RandomInputStream randomInputStream, MapProperty p ) throws IOException {
    super( randomInputStream, p );
  }

  public AbstractScriptDataTreeMemoryClass( String string ) {
    super( string );
  }

  /**
   * The lookup matches the DataTreeClass variant: the found node is returned itself, and an
   * unknown name throws an exception naming it instead of returning null.
   */
  public Object get( String string ) throws Exception {
    DataTreeInterface node = getNodeByName( string );

    if ( node == null ) {
      throw new Exception( "No such data: " + string );
    }

    return node;
  }

}
