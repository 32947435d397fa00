/*
 * Lists category class types in a combo box and keeps that list in step with an AbstractDataInfo
 * through a registered listener. A rebuild reads the transformation node's columns of type 4,
 * then, after a separator, the prediction classes narrowed to the subclass's data tree. It then
 * restores a selection and lets subclasses refresh their items through updateComboItems and
 * updateItemsLocal. Subclasses supply getSpecificDti and the two update hooks, and attach their
 * item listener with setItemSelector, which also triggers a rebuild. The selected index is saved
 * as property "indx" and restored when the panel is built from a MapProperty.
 */
package se.telsatia.map.plot.axisplot.settings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemListener;
import java.io.IOException;

import javax.swing.JLabel;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.common.wizard.PageInterface;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.classes.ClassTypes;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.classes.prediction.PredictionClasses;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoEvent;
import se.telsatia.map.datasetcontainer.datainfo.DataInfoListener;
import se.telsatia.map.datasetcontainer.transform.Transformations;
import se.telsatia.map.datasetcontainer.transform.category.Category;
import se.telsatia.map.datasetcontainer.transform.category.DataInfoClassEvent;

public abstract class AbstractClassPanel extends AbstractSettingsPanel implements PageInterface {

    /**
     * Acts only while the panel is not cleaned and the event reports a class change, carries a
     * Category, or comes from this panel's data set; it returns true exactly when it acted.
     */
    private class InfoListener implements DataInfoListener {
        @Override
        public boolean dataInfoEvent(DataInfoEvent event) {
            if (!isCleaned() && (event.hasClassChanged() || event.getT1() instanceof Category || event.getSource().getDataSet() == info.getDataSet())) {
                if (event instanceof DataInfoClassEvent) {
                    DataInfoClassEvent classEvent = (DataInfoClassEvent) event;
                    ClassTypes classType = getClassType();
                    // Change type 5 only sets the color flag and triggers no rebuild.
                    if (classEvent.getChangeType() == 5) {
                        updatecolorexplicitly = true;
                    } else if (classType != null && classType.equals(classEvent.getClassType())) {
                        if (classEvent.getPrevOrder() != null && classEvent.getCurOrder() != null) {
                            changeOrder(classEvent.isUp(), classEvent.getPrevOrder(), classEvent.getCurOrder());
                        } else if (classEvent.getChangeType() == 2) {
                            updateComboItems();
                            updateItems(false);
                        } else {
                            if (classEvent.getChangeType() == 4) {
                                updatecolorexplicitly = true;
                            }
                            updateClasses(event.getType());
                        }
                    } else {
                        // Events for other class types rebuild the list unless their change type
                        // is 3 or 4.
                        if ((classEvent.getChangeType() != 3 && classEvent.getChangeType() != 4)) {
                            updateClasses(event.getType());
                        }
                    }
                } else {
                    updateClasses(event.getType());
                }
                return true;
            }
            return false;
        }
    }

    protected JComboBoxCell comboClassTypes = new JComboBoxCell();

    /**
     * Next GridBag row in northPanel; jbinit uses row 0 and leaves it at 1, so later rows go below
     * the combo box.
     */
    protected int row = 0;
    
    /**
     * Set by the listener for change types 4 and 5; nothing in this class clears it.
     */
    protected boolean updatecolorexplicitly = false;

    private AbstractDataInfo info;
    private ItemListener itemSelector;
    private DataInfoListener infoListener = new InfoListener();
    /**
     * False only during a rebuild that has a data info, so updateItems calls made while the combo
     * box is refilled do not reach updateItemsLocal.
     */
    private boolean doupdateitemslocal = true;

    /**
     * jbinit runs before info is assigned; the listener is registered only when info is not null.
     */
    public AbstractClassPanel(AbstractDataInfo info) {
        super();
        jbinit();
        this.info = info;
        if (info != null) {
            info.addListener(infoListener);
        }
    }

    public AbstractClassPanel(MapProperty prop, AbstractDataInfo info) throws IOException {
        this(info);
        // The saved index is restored with mode 2 and keepItems true, so updateComboItems is
        // skipped for this rebuild.
        if (prop.hasProperty("indx")) {
            updateClasses(prop.getLVInt(), (byte) 2, true);
        }
    }

    public int getClassIndex() {
        return comboClassTypes.getSelectedIndex();
    }
    
    public ClassTypes getClassType() {
        Object sel = comboClassTypes.getSelectedItem();
        if (sel instanceof ClassTypes) {
            return (ClassTypes) sel;
        }
        return null;
    }

    public void Save(RandomOutputStream out) throws IOException {
        out.writePropertyInt("indx", comboClassTypes.getSelectedIndex());
    }

    public void setClassIndex(int classType, int indx) {
        // For class type 19 the index counts from just after the separator: with the separator at
        // 3, indx 1 selects item 5.
        if (classType == 19) {
            indx += comboClassTypes.getSeparatorIndex() + 1;
        }
        // An index at or beyond the item count leaves the selection unchanged.
        if (comboClassTypes.getItemCount() > 0 && indx < comboClassTypes.getItemCount()) {
            comboClassTypes.setSelectedIndex(indx);
        }
    }

    final public void setDataInfo(AbstractDataInfo info) {
        // Setting the same instance does nothing; otherwise the listener moves to the new info and
        // the list is rebuilt with the first item selected.
        if (this.info == info) {
            return;
        }
        if (this.info != null) {
            if (infoListener != null) {
                this.info.removeListener(infoListener);
            }
        }
        this.info = info;
        if (info != null) {
            info.addListener(infoListener);
        }
        updateClasses(0, (byte) 0, false);
    }

    /**
     * Rebuilds while trying to keep the current selection index.
     */
    public void updateClasses(byte mode) {
        updateClasses(comboClassTypes.getSelectedIndex(), mode, false);
    }

    // Item updates are suppressed while the combo box is rebuilt.
    public void updateClasses(int indx, byte mode, boolean keepItems) {
        // Mode 3 skips the rebuild and only refreshes the items.
        if (mode != 3) {
            comboClassTypes.removeAllItems();
            // With no data info the combo box stays empty.
            if (info != null) {
                doupdateitemslocal = false;
                Transformations transNode = info.getTransformationNode();
                for (int i = 0; i < transNode.getColumnCount(); i++) {
                    if (transNode.getColumnType(i) == 4) {
                        comboClassTypes.addItem(((InnerColumnClass) transNode.getInnerColumn(i)).getObject());
                    }
                }
                // The group column of type 11 is cast to PredictionClasses and, when the subclass
                // gives a data tree, replaced by that tree's specific set.
                PredictionClasses predTransNode = (PredictionClasses) info.getGroupColumnByType(11);
                DataTreeInterface dti = getSpecificDti();
                if(predTransNode != null && dti != null) {
                    predTransNode = predTransNode.getSpecificPredictionClasses(dti);
                }
                
                if (predTransNode != null && predTransNode.getColumnCount() > 0) {
                    // A separator is added only when column classes come before it;
                    // setClassIndex's offset for type 19 relies on this layout.
                    if (comboClassTypes.getItemCount() > 0) {
                        comboClassTypes.addSeparator();
                    }
                    for (int i = 0; i < predTransNode.getColumnCount(); i++) {
                        comboClassTypes.addItem(predTransNode.getInnerColumn(i).getObject());
                    }
                }
                if (comboClassTypes.getItemCount() > 0) {
                    // An out-of-range index falls back to the first item; for example, index 7
                    // with 4 items selects 0.
                    if (indx >= 0 && indx < comboClassTypes.getItemCount()) {
                        comboClassTypes.setSelectedIndex(indx);
                    } else {
                        comboClassTypes.setSelectedIndex(0);
                    }
                }
                if (!keepItems) {
                    updateComboItems();
                }
                doupdateitemslocal = true;
            }
        }
        // Runs only once a selector is attached, and after the flag is restored, so the update
        // does reach updateItemsLocal.
        if (itemSelector != null) {
            updateItems(false);
        }
    }

    /**
     * By default order changes are ignored.
     */
    protected void changeOrder(boolean up, int[] prevOrder, int[] curOrder) {
    }

    @Override
    protected void cleanUpChild() {
        super.cleanUpChild();
        // Removing the listener and nulling info means the data info no longer notifies this
        // panel.
        if (info != null) {
            if (infoListener != null) {
                info.removeListener(infoListener);
            }
            info = null;
        }
        infoListener = null;
        comboClassTypes.removeItemListener(itemSelector);
    }

    abstract protected DataTreeInterface getSpecificDti();

    protected void jbinit() {
        northPanel.add(new JLabel("Category:"), new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 6, 6, 0), 0, 0));
        // A gridwidth of 0 (REMAINDER) lets the combo box fill the rest of the row.
        northPanel.add(comboClassTypes, new GridBagConstraints(1, row++, 0, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 12), 0, 0));
        comboClassTypes.setPreferredSize(new Dimension(125, 21));
    }

    // Adds group item listener and updates group box.
    protected void setItemSelector(ItemListener itemSelector) {
        setItemSelector(itemSelector, false);
    }

    /**
     * doUpdateItem is passed as keepItems, so true skips updateComboItems during the rebuild this
     * triggers.
     */
    protected void setItemSelector(ItemListener itemSelector, boolean doUpdateItem) {
        this.itemSelector = itemSelector;
        comboClassTypes.addItemListener(this.itemSelector);
        updateClasses(comboClassTypes.getSelectedIndex(), (byte) 2, doUpdateItem);
    }

    protected abstract void updateComboItems();

    protected void updateItems(boolean force) {
        // Skipped while a rebuild is in progress.
        if (doupdateitemslocal) {
            updateItemsLocal(force);
        }
    }

    protected abstract void updateItemsLocal(boolean force);

}
