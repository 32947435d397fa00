/*
 * A data properties dialog with an optional "Propagation" tab. setPropagationInterface cleans up
 * any earlier propagation panel, adds a new one as a tab and re-packs and centres the dialog;
 * applying changes runs the base changes first, then the propagation changes, and cleanup releases
 * the panel.
 */
package se.telsatia.map.data.datasettable;

import se.telsatia.map.common.propagation.PropagationInterface;
import se.telsatia.map.common.propagation.PropagationProperties;
import se.telsatia.map.common.propagation.PropagationToolbar;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.data.properties.DataProperties;
import se.telsatia.map.main.window.AbstractWindow;

public class DataSetProperties extends DataProperties {
    private PropagationProperties propProperties;

    public DataSetProperties(AbstractTable table) {
        super(table);
    }

    public void applyChanges(AbstractWindow window) {
        super.applyChanges(window);
        if (propProperties != null)
            propProperties.applyChanges();
    }

    public PropagationToolbar getPropagationToolbar() {
        // Null until setPropagationInterface has been called.
        if (propProperties != null)
            return propProperties.getToolbar();
        return null;
    }

    public void setPropagationInterface(PropagationInterface prop) {
        if (propProperties != null)
            propProperties.cleanUp();
        // Each call builds a new panel for the given interface and adds another tab.
        propProperties = new PropagationProperties(prop);
        PropertiesTabbedPane1.add(propProperties, "Propagation");
        pack();
        setLocationRelativeTo(null);
    }

    protected void cleanUpChild() {
        super.cleanUpChild();
        if (propProperties != null)
            propProperties.cleanUp();
        propProperties = null;
    }
}
