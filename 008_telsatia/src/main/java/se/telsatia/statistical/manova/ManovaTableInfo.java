/*
 * Offers a Manova table for a Manova node. createWindow runs the base window setup, builds a
 * ModelTable from the init data, which must be a DataInit, and passes it to applySettings before
 * returning it.
 */
package se.telsatia.statistical.manova;

import javax.swing.ImageIcon;

import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.data.modeltable.ModelTable;
import se.telsatia.map.data.tablegenerator.AbstractTableInfo;
import se.telsatia.map.data.tablegenerator.TableGeneratorWizard;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.main.window.AbstractWindow_GUI;

public class ManovaTableInfo extends AbstractTableInfo {

    /**
     * The icon is resolved relative to TableGeneratorWizard's package, not this class's, and
     * loaded once per instance.
     */
    private final ImageIcon imageIcon = new ImageIcon(TableGeneratorWizard.class.getResource("images/quicktable.gif"));

    @Override
    public AbstractWindow createWindow(AbstractWindow_GUI tableGUI, AbstractInit initData) {
        super.createWindow(tableGUI, initData);
        // Any init data that is not a DataInit fails this cast with a ClassCastException, which
        // this method does not catch.
        ModelTable modeltable = new ModelTable((DataInit) initData);
        applySettings(modeltable);
        return modeltable;
    }

    @Override
    public ImageIcon getWizardImage() {
        return imageIcon;
    }

    @Override
    public String getWizardInfo() {
        return "Creates a table of the Manova statistics";
    }

    @Override
    public boolean supportData(DataTreeInterface dti) {
        return dti instanceof Manova;
    }

    @Override
    public String toString() {
        return "Manova Table";
    }
}
