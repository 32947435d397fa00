/*
 * Shows a one-row strip of items on top and, below it, a wrapping grid of the values that belong
 * to the selected item. Picking a strip item that is a category factor loads its classes into the
 * value grid and preselects the current value of the source sample. Picking a value writes it to
 * the source sample, or to each sample in a source list, then notifies the registered action
 * listeners. The updating flag is set only inside setModel, and it keeps model swaps from writing
 * values back.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.entry.LabelEntry;

public class BreezeTabList extends JPanel {

    /**
     * Renders the strip items; it becomes the strip's cell renderer at the end of the constructor.
     */
    private final TabEntry tabEntry = new TabEntry(this);
    /**
     * Default renderer for the value grid; setListCellRenderer can replace it.
     */
    private final LabelEntry labelEntry = new LabelEntry(150, 30, 16, false);
    private final List<ActionListener> actionListenerList = new ArrayList<>();
    private final JList list;        //Current list
    private final BreezeScrollPane listScrollPane;
    private final BreezeListScrollButton tabList;    //list of factors in a sample
    /**
     * Either a single sample or a list of samples, set by setList. With any other type, value
     * picks write nothing and no value is preselected.
     */
    private Object source;
    private boolean updating = false;

    public BreezeTabList() {
        super(new GridBagLayout());
        tabList = new BreezeListScrollButton();
        list = new JList();
        listScrollPane = new BreezeScrollPane();

        BreezeTheme theme = BreezeTheme.getInstance();
        setBackground(theme.getPanelBackground());

        tabList.setModel(new ArrayListModel(new ArrayList<>()));
        tabList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        tabList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        tabList.setMinimumSize(new Dimension(27, 30));
        tabList.setPreferredSize(new Dimension(27, 30));
        tabList.setSelectionBackground(new Color(210, 210, 210));
        tabList.setSelectionForeground(new Color(30, 30, 30));
        // One visible row with horizontal wrap keeps the strip to a single line.
        tabList.setVisibleRowCount(1);

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        add(tabList, c);

        listScrollPane.setBorder(null);
        listScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        list.setModel(new ArrayListModel(new ArrayList<>()));
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.setSelectionBackground(new Color(150, 150, 150));

        // With horizontal wrap, a visible row count of zero lets JList fit as many cells per row
        // as the width allows.
        list.setVisibleRowCount(0);
        list.addListSelectionListener(this::listValueChanged);

        list.setCellRenderer(labelEntry);

        list.setBackground(theme.getPanelBackground());
        list.setForeground(theme.getLabelForeground());
        listScrollPane.setViewportView(list);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        // Row 1 with both weights at 1.0 gives the value grid all extra space; the strip above
        // only fills its own cell.
        add(listScrollPane, c);

        setTabCellRenderer(tabEntry);
        tabList.addListSelectionListener(this::tabListValueChanged);
    }

    public void addChangeListener(ActionListener arg) {
        actionListenerList.add(arg);
    }

    public ListModel getModel() {
        return tabList.getModel();
    }

    public Object getSource() {
        return source;
    }

    public void removeChangeListener(ActionListener arg) {
        actionListenerList.remove(arg);
    }

    @Override
    public void setBackground(Color bg) {
        super.setBackground(bg);
        // The null checks cover calls made before these fields are assigned, such as from the
        // superclass constructor.
        if (tabList != null) {
            tabList.setBackground(bg);
        }
        if (tabEntry != null) {
            tabEntry.setBackground(bg);
        }
    }

    public BreezeListScrollButton getTabList() {
        return tabList;
    }

    public JList getList() {
        return list;
    }

    public void setSelectionBackground(Color c) {
        if (tabList != null) {
            tabList.setSelectionBackground(c);
        }
        list.setSelectionBackground(c);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        list.setEnabled(enabled);
    }

    /**
     * Keeps the strip selection across a model swap: setModel selects index 0, then the value that
     * was selected before, if non-null, is selected again by equality.
     */
    public void setList(List l, Object src) {
        source = src;

        Object o = tabList.getSelectedValue();
        setModel(new ArrayListModel(l));
        if (o != null) {
            tabList.setSelectedValue(o, true);
        }
    }

    public void setListCellRenderer(ListCellRenderer arg) {
        list.setCellRenderer(arg);
    }

    public void setModel(ListModel arg) {
        // Raised so that value-grid selection events fired by the swap, including the one caused
        // by selecting index 0, return early in listValueChanged.
        updating = true;

        tabList.setModel(arg);

        if (arg.getSize() > 0) {
            tabList.setVisible(true);
            tabList.setSelectedIndex(0);
            listScrollPane.setVisible(true);
        } else {
            tabList.setVisible(false);
            // An empty model clears the value grid too, so no stale classes remain once the strip
            // is hidden.
            list.setModel(new ArrayListModel(new ArrayList<>()));
            listScrollPane.setVisible(false);
        }
        updating = false;
    }

    public void setTabCellRenderer(ListCellRenderer arg) {
        tabList.setCellRenderer(arg);
    }

    private void listValueChanged(ListSelectionEvent evt) {
        // Skips events while a selection is still adjusting, so each pick writes once.
        if (updating || evt.getValueIsAdjusting()) {
            return;
        }

        Object o = tabList.getSelectedValue();

        if (o instanceof CategoryFactor f) {
            Object value = list.getSelectedValue();
            if (value != null) {
                // The source is either a single Sample or a List of samples; each sample gets the
                // chosen value.
                if (source instanceof Sample s) {
                    // Writes the value's string form, not the object itself.
                    f.setValue(value.toString(), s);
                } else if (source instanceof List l) {
                    for (Object e : l) {
                        if (e instanceof Sample s) {
                            f.setValue(value.toString(), s);
                        }
                    }
                }
                tabList.repaint();
                // Listeners run only after a non-null value was written; clearing the selection
                // notifies nobody.
                triggerChange("valuechanged");
            }
        }
    }

    /**
     * Unlike listValueChanged, this runs even during setModel, so the value grid always tracks the
     * strip selection.
     */
    private void tabListValueChanged(ListSelectionEvent evt) {
        Object o = tabList.getSelectedValue();
        if (o instanceof CategoryFactor f) {
            CatClass cc = null;
            if (source instanceof Sample s) {
                // Wraps the sample's current entry as a class object so setSelectedValue can find
                // the matching grid entry by equality.
                cc = new CatClass(f.getEntryString(s), f);
            } else if (source instanceof List l) {
                // Only a one-sample list gets a preselection; with several samples, no current
                // value is chosen.
                if (l.size() == 1 && l.get(0) instanceof Sample s) {
                    cc = new CatClass(f.getEntryString(s), f);
                }
            }
            list.setModel(new ArrayListModel(f.getClasses()));
            if (cc != null) {
                list.setSelectedValue(cc, true);
            }
        } else {
            // Any selection other than a category factor, including no selection, empties the
            // value grid.
            list.setModel(new ArrayListModel(new ArrayList<>()));
        }
    }

    private void triggerChange(String command) {
        // The event id is 0 and the command names the change, for example "valuechanged".
        // Listeners are called in registration order on the calling thread.
        ActionEvent evt = new ActionEvent(this, 0, command);
        for (ActionListener arg : actionListenerList) {
            arg.actionPerformed(evt);
        }
    }


}
