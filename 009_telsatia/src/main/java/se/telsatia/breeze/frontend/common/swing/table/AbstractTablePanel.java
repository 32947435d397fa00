/*
 * Keeps the column headers, header colours and current row list for a table panel, with flags that
 * subclasses use to allow adding and removing rows. initTable has to run first, because it stores
 * the BreezeTablePanelInterface that supplies the headers. Each later setTableList call stores the
 * list and then rebuilds both header vectors from that interface. The button getters, setEditMode,
 * updateNewButton and cleanUpChild do nothing here and are meant to be overridden.
 */
package se.telsatia.breeze.frontend.common.swing.table;

import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JTable;

import lombok.Getter;

import se.telsatia.map.common.cleanup.CleanUpPanel;

public abstract class AbstractTablePanel extends CleanUpPanel {

    /**
     * Set only by initTable; updateHeaderVec dereferences it, so it must be set before any list is
     * assigned.
     */
    protected BreezeTablePanelInterface tablePanel;
    @Getter
    protected Vector headerVec = new Vector();
    @Getter
    protected Vector headerColor = new Vector();
    @Getter
    protected List tableList;
    /**
     * Returned by getSelectedVO; it stays null unless a subclass assigns it.
     */
    protected Object voToChange = null;
    protected boolean addnew;
    protected boolean isAdd = true;
    protected boolean isRemove = true;
    protected boolean isclearing = false;

    public JButton getEditButton() {
        return null;
    }

    public JButton getNewButton() {
        return null;
    }

    public JButton getRemoveButton() {
        return null;
    }

    public Object getSelectedVO() {
        return voToChange;
    }

    public abstract JTable getTable();

    /**
     * The newButton argument is not stored or used here.
     */
    public void initTable(BreezeTablePanelInterface muvTablePanelInterface, JButton newButton, boolean addnew) {
        this.tablePanel = muvTablePanelInterface;
        this.addnew = addnew;
    }

    public boolean isAdd() {
        return isAdd;
    }

    public boolean isAddNew() {
        return addnew;
    }

    public boolean isClearing() {
        return isclearing;
    }

    public boolean isRemove() {
        return isRemove;
    }

    public void setEditMode(boolean enabled) {
        //does nothing by default
    }

    /**
     * Headers are rebuilt right after the list changes, because getTableHeader receives the list
     * and may return different headers for it.
     */
    protected void setTableList(List vos) {
        this.tableList = vos;
        updateHeaderVec();
    }

    public BreezeTablePanelInterface getTablePanel() {
        return tablePanel;
    }

    /**
     * Clears both vectors and refills them in one pass. For example, the items [HeaderInfo(a,
     * red), "b"] give headerVec [a, b] and headerColor [red].
     */
    public void updateHeaderVec() {
        headerVec.clear();
        headerColor.clear();
        for (Object object : tablePanel.getTableHeader(tableList)) {
            if (object instanceof BreezeTablePanelInterface.HeaderInfo) {
                BreezeTablePanelInterface.HeaderInfo header = (BreezeTablePanelInterface.HeaderInfo) object;
                headerVec.add(header.name);
                headerColor.add(header.color);
            } else {
                headerVec.add(object);
            }
        }
    }

    public void updateNewButton(boolean enabled) {
        //does nothing by default
    }

    protected void cleanUpChild() {
        //does nothing by default
    }
}
