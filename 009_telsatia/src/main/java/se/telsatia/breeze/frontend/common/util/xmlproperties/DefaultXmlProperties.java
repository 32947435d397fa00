/*
 * Concrete XmlProperties whose file is set after construction; until setPropertyFile is called
 * getPropertyFile returns null, so changes stay in memory and saves write nothing.
 */
package se.telsatia.breeze.frontend.common.util.xmlproperties;

import java.io.File;

public class DefaultXmlProperties extends XmlProperties {
    private File propertyFile = null;

    public DefaultXmlProperties() {
        super();
    }

    public DefaultXmlProperties(String rootName) {
        super(rootName, null);
    }

    public void setPropertyFile(File propertyFile) {
        this.propertyFile = propertyFile;
    }

    @Override
    public File getPropertyFile() {
        return propertyFile;
    }

}
