/*
 * Shows a titled list of key/value information rows, and offers a helper that builds a panel of
 * warning rows that can hide itself. An InformationList stores values in a map and records the
 * order in which add was called. setInformation or setInformationShowIfHasItems copies that order
 * into a new list model, hands the list's entry object to the InformationEntry renderer, and keeps
 * the list for addValues, which writes the same rows as tab-separated text. Rows added after the
 * list is set appear only when it is set again, because model() builds a new list on each call.
 */
package se.telsatia.breeze.frontend.common.swing.information;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeList;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;

public class InformationPanel extends JPanel {
    private final InformationEntry informationEntry;
    private final BreezeList informationList = new BreezeList();
    private BreezeLabel informationLabel;
    private InformationList list;

    public InformationPanel() {
        this("Information", true);
    }

    /**
     * Returns null for an empty string, so callers must check the result. Each ';'-separated item
     * is split on '=', and the two parts go to a warning BreezeInfoPanel on its own row: the text
     * after '=' first, then the text before it. For "a=x;b=y", panels go on rows 1 and 2 and the
     * counter starts at 2. Once the callbacks have run twice, the whole panel hides.
     */
    public static JPanel createWarningsPanel(String warnings) {
        JPanel panel = null;
        if (!warnings.isEmpty()) {
            panel = new JPanel(new GridBagLayout());
            panel.add(new BreezeLabel("Warnings"),
                    GridBagHelper.createWithWeigthX1(0, new Insets(0, 0, 0, 0)));
            String[] values = warnings.split(";");
            int row = 1;
            // A mutable holder that every callback lambda can count down without reassigning a
            // captured variable.
            AtomicInteger toDisplayCount = new AtomicInteger(values.length);
            JPanel finalPanel = panel;
            for (String message : values) {
                String[] tmp = message.split("=");
                finalPanel.add(new BreezeInfoPanel(BreezeInfoPanel.InfoType.Warning,
                                tmp[1],
                                tmp[0],
                                () -> {
                            if (toDisplayCount.decrementAndGet() == 0) {
                                finalPanel.setVisible(false);
                            }
                        }),
                        GridBagHelper.createWithWeigthX1(row++,
                                new Insets(2, 0, 2, 0)));
            }
        }
        return panel;
    }

    /**
     * A null label text leaves out the heading, and getInformationLabel then returns null. The
     * heading spans two columns on row 0, and the list fills row 1 and takes all extra space.
     */
    public InformationPanel(String informationLabelText, boolean sortInformation) {
        setBackground(BreezeTheme.getInstance().getPanelBackground());
        setLayout(new GridBagLayout());
        BreezeTheme breezeTheme = BreezeTheme.getInstance();
        {
            if (informationLabelText != null) {
                informationLabel = new BreezeLabel(informationLabelText);
                informationLabel.setForeground(breezeTheme.getLabelForegroundDifuse());
                informationLabel.setFontSize(BreezeLabel.FontSize.H2);

                GridBagConstraints gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = 0;
                gridBagConstraints.gridy = 0;
                gridBagConstraints.gridwidth = 2;
                gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
                add(informationLabel,
                        gridBagConstraints);
            }
        }
        informationList.setForeground(new Color(0, 0, 0));
        // Disabled so rows are display-only and cannot be selected.
        informationList.setEnabled(false);
        informationList.setVisibleRowCount(0);

        {
            GridBagConstraints gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 1;
            gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
            gridBagConstraints.fill = GridBagConstraints.BOTH;
            gridBagConstraints.weightx = 1;
            gridBagConstraints.weighty = 1;
            gridBagConstraints.insets = new Insets(5, 5, 0, 0);
            add(informationList, gridBagConstraints);
        }
        // One InformationEntry renders every row and also supplies the format that addValues uses.
        InformationEntry informationEntry = new InformationEntry(sortInformation);
        this.informationEntry = informationEntry;
        informationList.setCellRenderer(informationEntry);
        informationList.setForeground(breezeTheme.getLabelForeground());
    }

    /**
     * list must not be null. The model is a new snapshot in the list's recorded key order.
     */
    public void setInformation(InformationList list) {
        this.list = list;
        informationList.setModel(list.model());
        informationEntry.setEntry(list.getEntry());
    }

    /**
     * Hides the whole panel when the list has no rows.
     */
    public void setInformationShowIfHasItems(InformationList list) {
        this.list = list;
        ArrayListModel model = list.model();
        informationList.setModel(model);
        informationEntry.setEntry(list.getEntry());
        setVisible(model.getSize() > 0);
    }

    public InformationList getList() {
        return list;
    }

    public InformationEntry getInformationEntry() {
        return informationEntry;
    }

    public BreezeLabel getInformationLabel() {
        return informationLabel;
    }

    /**
     * Needs a list set first. Writes each row as name, tab, formatted value, adding a newline
     * before a row whenever sb already holds text. A non-null format name replaces the key. Rows
     * a=1 and b=2 in an empty sb give "a", tab, formatted 1, newline, "b", tab, formatted 2.
     */
    public void addValues(StringBuilder sb) {
        InformationFormat format = informationEntry.getInformationFormat();
        for (Map.Entry<String, String> entry : list.getList()) {
            if (!sb.isEmpty()) {
                sb.append("\n");
            }
            String key = entry.getKey().toString();
            InformationFormat.FormatText formatText = format.get(key);
            if (formatText.getName() != null) {
                key = formatText.getName();
            }
            sb.append(key);
            sb.append("\t");
            sb.append(formatText.format(entry.getValue().toString()));
        }
    }

    /**
     * Only keys stored through add appear in getList, model and addValues, in call order. Adding
     * an existing key overwrites its value but appends the key again, so it is listed twice, both
     * times with the latest value.
     */
    public static class InformationList extends HashMap<String, String> {
        private final Object entry;
        private final List<String> orderedKeys = new ArrayList<>();

        public InformationList() {
            this(null);
        }

        public InformationList(Object entry) {
            this.entry = entry;
        }

        public ArrayListModel model() {
            return new ArrayListModel(getList());
        }

        public void add(String key, double value) {
            add(key, RtDataFormat.toString(value));
        }

        public void add(String key, String value) {
            put(key, value);
            orderedKeys.add(key);
        }

        public void add(String key, Object value) {
            add(key, value.toString());
        }

        /**
         * Builds a new list on each call, pairing each recorded key with its current map value.
         */
        public ArrayList<Entry<String, String>> getList() {
            ArrayList<Entry<String, String>> list = new ArrayList<>();
            for (String key : orderedKeys) {
                list.add(new SimpleEntry<>(key, get(key)));
            }
            return list;
        }

        public Object getEntry() {
            return entry;
        }

        public List<String> getOrderedKeys() {
            return orderedKeys;
        }

        /**
         * Orders keys by their InformationGroups group ordinal, then by name ignoring case. For
         * "b" and "A" in the same group, the result is "A", "b".
         */
        public void sortKeys() {
            InformationGroups groups = InformationGroups.getInstance();
            orderedKeys.sort(new Comparator<>() {
                @Override
                public int compare(String o1, String o2) {
                    InformationGroups.InformationGroup class1 = groups.get(o1);
                    InformationGroups.InformationGroup class2 = groups.get(o2);
                    if (class1 != class2) {
                        return Integer.compare(class1.ordinal(), class2.ordinal());
                    }
                    return o1.compareToIgnoreCase(o2);
                }
            });
        }
    }
}
