/*
 * Builds the selection dialog for a table as a set of tabs. Control tables get no pages at all.
 * Other tables always get a relationship search page over their simple table. A wildcard search
 * page is added in front of it only for a simple table over a data matrix that can be tied to a
 * data set, and whose row type is 1 or 2. Both pages are kept in fields so that cleanUpChild can
 * release them.
 */
package se.telsatia.map.data;

import javax.help.CSH;

import se.telsatia.map.common.error.ErrorHandler;
import se.telsatia.map.common.selection.AbstractSelectionDialog;
import se.telsatia.map.data.datasettable.WildcardSelectionPage;
import se.telsatia.map.data.datasettable.table.AbstractControlTable;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.simpletableeditor.TableSelectionPage;

/**
 * Dialog for selecting columns and rows.
 */

public class DataSelectionDialog
        extends
        AbstractSelectionDialog {
    private WildcardSelectionPage wcPage;
    private TableSelectionPage sPage;

    /**
     * Create dialog
     * @param parent table
     */

    public DataSelectionDialog(AbstractTable parent) {
        super(parent);

        if (!(parent instanceof AbstractControlTable)) {
            DataTreeInterface dti = parent.getDataInit()
                    .getDataTreeInterface();

            // create the wildcards page

            if (parent instanceof AbstractSimpleTable) {
                AbstractSimpleTable st = (AbstractSimpleTable) parent;

                if (dti instanceof AbstractDataMatrix) {
                    AbstractDataMatrix m = (AbstractDataMatrix) dti;
                    // Looks first for a DataSet ancestor of the matrix. If there is none and the
                    // matrix is the original one, the case's original data set is used instead.
                    DataSet ds = (DataSet) DataTreeManager.getAncestorNull(m,
                            DataSet.class);
                    if (ds == null) {

                        if (m.isOrigMatrix()) {
                            ds = m.getCase().getOriginalDataSet();
                        }
                    }

                    if (ds != null) {
                        int t = st.getRowType();

                        // row type 1 searches observations, 2 variables
                        if ((t == 1) ||
                                (t == 2)) {
                            // Row type 1 passes true and row type 2 passes false.
                            wcPage = new WildcardSelectionPage(parent, ds,
                                    t == 1);
                            addTab("Search", wcPage);
                        }
                    }
                }
            }

            // getSimpleTable may give null for tables that have none; the page receives it as it
            // is.
            sPage = new TableSelectionPage(parent, parent.getSimpleTable());
            addTab("Relationship Search", sPage);
        }

        // A failure while setting the help ID, sizing or placing the dialog is logged and
        // reported, not thrown, so the dialog is still constructed.
        try {
            CSH.setHelpIDString(this, "evinceSelections");

            pack();
            // A null reference centres the dialog on the screen.
            setLocationRelativeTo(null);
        } catch (Exception exc) {
            ErrorHandler.logAndReportException(exc);
        }
    }

    /**
     * cleaning and freeing memory.
     */

    protected void cleanUpChild() {
        super.cleanUpChild();

        // Each page may never have been created, so each is checked before it is cleaned up and
        // released.
        if (wcPage != null) {
            wcPage.cleanUp();
            wcPage = null;
        }

        if (sPage != null) {
            sPage.cleanUp();
            sPage = null;
        }
    }
}
