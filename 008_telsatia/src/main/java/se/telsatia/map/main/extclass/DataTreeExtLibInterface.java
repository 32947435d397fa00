/*
 * A data tree node that also reports which licensed external library it belongs to.
 */
package se.telsatia.map.main.extclass;

import se.telsatia.map.datasetcontainer.DataTreeInterface;

public interface DataTreeExtLibInterface extends DataTreeInterface {

   public ExtClassLoader.LicenseLibrary getLibrary();

}
