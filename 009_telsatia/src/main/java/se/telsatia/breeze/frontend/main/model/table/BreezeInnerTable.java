/*
 * Base for table windows that wrap a BreezeTablePanel in a border layout; subclasses provide the
 * table model and may rename the save file, while the interaction and data hooks here do nothing
 * unless overridden.
 */
package se.telsatia.breeze.frontend.main.model.table;

import java.awt.BorderLayout;
import java.util.List;

import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanel;
import se.telsatia.breeze.frontend.common.swing.table.BreezeTablePanelInterface;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.data.AbstractTable;
import se.telsatia.map.data.DataInit;
import se.telsatia.map.datasetcontainer.event.DataTreeEvent;

public abstract class BreezeInnerTable extends AbstractTable {

    protected final BreezeTablePanel innerTable;

    public BreezeInnerTable(DataInit dataInit, final boolean sortable,
                            final boolean filterable) {

        super(dataInit);

        setLayout(new BorderLayout());

        innerTable = new BreezeTablePanel(sortable, filterable);

        // createTableModel runs here, inside the superclass constructor, so subclass constructor
        // bodies have not run yet when it is called.
        innerTable.initTable(createTableModel(), null, false);

        add(innerTable, BorderLayout.CENTER);
    }

    protected abstract BreezeTablePanelInterface createTableModel();

    public void setData(Object data) {
    }

    public String getInformation() {
        return null;
    }

    /**
     * Subclasses can rewrite the proposed file name through getSaveFilename before the panel
     * saves.
     */
    public void save(String proposedFilename) {
        innerTable.save(getSaveFilename(proposedFilename));
    }

    protected String getSaveFilename(String proposedFilename) {
        return proposedFilename;
    }

    public BreezeTablePanel getInnerTable() {
        return innerTable;
    }

    public List getSelectedValues() {
        return innerTable.getSelectedValues();
    }

    public byte getTreeType() {
        return 0;
    }

    public void prepareInteraction() {

    }

    public boolean doInteraction(InteractionInterface ii) {

        return false;
    }

    public void finishInteraction() {

    }

    public byte SendGlobalMessage(byte message, byte argument) {
        return(0);
    }

    /**
     * Empty by default; subclasses override it to reload their rows when the data tree node
     * changes.
     */
    public void nodeReplaced(DataTreeEvent event) {
    }

}
