/*
 * Contract each add-on library fulfils, so ExtClassLoader can initialise it, identify it by
 * library, name and version, build data-tree nodes from a stream, and supply info items per type
 * byte.
 */
package se.telsatia.map.main.extclass;

import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;

public interface InitInterface {

    public void Init();
    public DataTreeExtLibInterface createExtLibNodeFromStream(Byte type, RandomInputStream randomInputStream, MapProperty property)  throws IOException, ExtLibException;

    public ExtClassLoader.LicenseLibrary getLibrary();
    public String getName();
    public Integer getVersion();
    public String getVersionString();

    public AbstractInfo[] getInfo(Byte type);


}
