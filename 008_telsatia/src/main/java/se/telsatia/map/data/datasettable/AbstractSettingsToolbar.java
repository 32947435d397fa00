/*
 * A toolbar with two buttons that mark the control table's selected rows as included or excluded.
 * handleStatus enables both only when the data set is unprotected and at least one row is
 * selected, and returns that state.
 */
package se.telsatia.map.data.datasettable;

import javax.swing.ImageIcon;

import se.telsatia.map.common.cleanup.CleanUpToolBar;
import se.telsatia.map.common.swing.flat.JFlatButton;
import se.telsatia.map.data.datasettable.table.AbstractControlTable;
import se.telsatia.map.data.datasettable.table.DataControlTable;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.GlobalMessageInterface;
import se.telsatia.map.main.Main_GUI;

public class AbstractSettingsToolbar extends CleanUpToolBar implements GlobalMessageInterface {
    private final JFlatButton buttonInclude = new JFlatButton();
    private final JFlatButton buttonExclude = new JFlatButton();
    protected DataControlTable curTable = null;
    protected DataSet dataSet;

    public AbstractSettingsToolbar(DataControlTable table, DataSet set) {
        curTable = table;
        dataSet = set;
        buttonInclude.setToolTipText("Include Selected Rows");
        // Icons are loaded relative to the Main_GUI class, so the images must sit in a gif folder
        // next to it on the class path.
        buttonInclude.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/inc.png")));
        buttonInclude.addActionListener(event -> includeExclude(true));
        buttonExclude.setToolTipText("Exclude Selected Rows");
        buttonExclude.setIcon(new ImageIcon(Main_GUI.class.getResource("gif/exc.png")));
        buttonExclude.addActionListener(event -> includeExclude(false));
        setBorder(null);
        setFloatable(false);
        addSeparator();
        add(buttonInclude);
        add(buttonExclude);
    }

    public boolean handleStatus() {
        boolean status = !dataSet.isProtected() && (curTable.getSelectedRowCount() > 0);
        buttonInclude.setEnabled(status);
        buttonExclude.setEnabled(status);
        return status;
    }

    public void PostGlobalMessage(byte arg) {}

    /**
     * Always answers 1 to global messages; posted messages are ignored.
     */
    public byte SendGlobalMessage(byte arg) {
        return 1;
    }

    protected void cleanUpChild() {
        curTable = null;
        dataSet = null;
    }

    /**
     * The control table's inner table does the marking; true includes the selected rows, false
     * excludes them.
     */
    private void includeExclude(boolean include) {
        ((AbstractControlTable) curTable.getAbstractTable()).setIncludeExclude(include);
    }
}
