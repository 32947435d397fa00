/*
 * Shows a titled list of key/value rows and lets the user copy them. InformationList stores the
 * values in a HashMap plus a separate list of keys in insertion order. sortKeys can regroup that
 * key order by InformationGroups. setInformation turns the list into a model for the list widget
 * and passes its entry object to the InformationEntry renderer, which also supplies per-key
 * formatting. Hovering selects a row. Pressing its copy icon area copies that row's formatted
 * value, or its whole section, to the system clipboard, and addValues exports all rows as
 * tab-separated text.
 */
package se.telsatia.breeze.frontend.common.swing.information;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JPanel;

import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.frontend.ToastHandler;
import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.swing.BreezeInfoPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeList;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;

public class InformationPanel extends JPanel {
    private final BreezeList informationList = new BreezeList();
    private BreezeLabel informationLabel;
    private final InformationEntry informationEntry;
    /**
     * Last list passed to setInformation or setInformationShowIfHasItems. getInformationString and
     * addValues read it, so one of those setters must run first.
     */
    private InformationList list;

    public static class InformationList extends HashMap<String, String> {
        /**
         * HashMap keeps no order, so display order comes from this list alone.
         */
        private final List<String> orderedKeys = new ArrayList<>();
        /**
         * Any object the caller attaches. setInformation hands it to the renderer via setEntry.
         */
        private final Object entry;

        public InformationList() {
            this(null);
        }

        public InformationList(Object entry) {
            this.entry = entry;
        }

        /**
         * Built from a fresh getList snapshot, so keys added afterwards are not in it.
         */
        public ArrayListModel model() {
            return new ArrayListModel(getList());
        }

        /**
         * Adding an existing key again lists it twice, and both rows then show the newest value.
         */
        public void add(String key, String value) {
            super.put(key, value);
            orderedKeys.add(key);
        }

        public void add(String key, Object value) {
            add(key, value.toString());
        }

        public void add(String key, double value) {
            add(key, RtDataFormat.toString(value));
        }

        /**
         * Pairs each ordered key with its current map value, repeating a key once per occurrence
         * in orderedKeys.
         */
        public ArrayList<Map.Entry<String, String>> getList() {
            ArrayList<Map.Entry<String, String>> list = new ArrayList<>();
            for (String key : orderedKeys) {
                list.add(new AbstractMap.SimpleEntry<>(key, super.get(key)));
            }

            return list;
        }

        public Object getEntry() {
            return entry;
        }

        /**
         * Returns the live list, so edits by the caller change later getList and model results.
         */
        public List<String> getOrderedKeys() {
            return orderedKeys;
        }

        /**
         * Orders by group ordinal, then by key ignoring case. For example, "Lens", "Time" and
         * "Foo" become Time (Measurement), Lens (Camera), Foo (Other).
         */
        public void sortKeys() {
            InformationGroups groups = InformationGroups.getInstance();
            orderedKeys.sort(new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    InformationGroups.InformationGroup group1 = groups.get(o1);
                    InformationGroups.InformationGroup group2 = groups.get(o2);
                    if (group1 != group2) {
                        return Integer.compare(group1.ordinal(), group2.ordinal());
                    }

                    return o1.compareToIgnoreCase(o2);
                }
            });
        }
    }

    /**
     * Expects "text=text" pairs joined by ';'. Row 0 holds the "Warnings" label and each pair
     * takes the next row. The part after '=' is passed as the second constructor argument and the
     * part before it as the third. An empty string returns null instead of a panel.
     */
    public static JPanel createWarningsPanel(String warnings) {
        if (warnings.isEmpty()) {
            return null;
        }

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new BreezeLabel("Warnings"), GridBagHelper.createWithWeigthX1(0, new Insets(0, 0, 0, 0)));

        int i = 1;
        String[] messages = warnings.split(";");
        // Counts callbacks still to come: with two messages, the second callback invocation brings
        // it to 0 and hides the whole panel.
        AtomicInteger remaining = new AtomicInteger(messages.length);
        for (String message : messages) {
            String[] values = message.split("=");
            panel.add(new BreezeInfoPanel(BreezeInfoPanel.InfoType.Warning, values[1], values[0],
                    () -> {
                        if (remaining.decrementAndGet() == 0) {
                            panel.setVisible(false);
                        }
                    }),
                    GridBagHelper.createWithWeigthX1(i++, new Insets(2, 0, 2, 0)));
        }

        return panel;
    }

    /**
     * Titled "Information" with the copy button enabled.
     */
    public InformationPanel() {
        this("Information", true);
    }

    public InformationPanel(String name, boolean clipboardCopyButton) {
        setBackground(BreezeTheme.getInstance().getPanelBackground());
        this.setLayout(new GridBagLayout());
        BreezeTheme theme = BreezeTheme.getInstance();

        // A null name leaves informationLabel null, and getInformationLabel then returns null.
        if (name != null) {
            informationLabel = new BreezeLabel(name);
            informationLabel.setForeground(theme.getLabelForegroundDifuse());
            informationLabel.setFontSize(BreezeLabel.FontSize.H2);
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.gridwidth = 2;
            c.anchor = GridBagConstraints.SOUTHWEST;
            this.add(informationLabel, c);
        }

        informationList.setForeground(new Color(0, 0, 0));
        informationList.setEnabled(false);
        informationList.setVisibleRowCount(0);

        // The list sits on row 1 below the optional title and takes all extra space.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0d;
        c.weighty = 1.0d;
        c.insets = new Insets(5, 5, 0, 0);
        this.add(informationList, c);

        // The same InformationEntry renders every row and supplies the InformationFormat used for
        // copying and export.
        informationEntry = new InformationEntry(clipboardCopyButton);
        informationList.setCellRenderer(informationEntry);
        informationList.setForeground(theme.getLabelForeground());

        informationList.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                Object selectedObject = informationList.getMouseOverObject();
                // Hover drives the selection, which mousePressed and getInformationString then
                // read. False means the list does not scroll to the row.
                informationList.setSelectedValue(selectedObject, false);
            }
        });

        informationList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                informationList.clearSelection();
            }

            @Override
            public void mousePressed(MouseEvent evt) {
                int index = informationList.getSelectedIndex();

                Rectangle bounds = informationList.getCellBounds(index, index);
                // An 18x18 square 4 px from the cell's right edge and 3 px from its top. For a
                // cell at x=0, y=40, width 300, it covers x 278–296 and y 43–61.
                Rectangle copy = new Rectangle(bounds.x + bounds.width - 18 - 4, bounds.y + 3, 18, 18);

                if (copy.contains(evt.getPoint())) {
                    String valueString = getInformationString();

                    Toolkit.getDefaultToolkit()
                            .getSystemClipboard()
                            .setContents(new StringSelection(valueString), new StringSelection(valueString));
                    ToastHandler.getInstance().showToast("Copied to clipboard");
                }
            }
        });
    }

    /**
     * A row with an empty value acts as a heading. Copying it gathers the rows after it up to the
     * next empty-valued row, one "name - value" line each, using the format's name when it is
     * non-null. Any other row copies only its formatted value.
     */
    private String getInformationString() {
        int index = informationList.getSelectedIndex();
        String key = list.getList().get(index).getKey();
        String value = list.get(key);

        StringBuilder sb = new StringBuilder();
        InformationFormat.FormatText formatEntry = informationEntry.getInformationFormat().get(key);
        if (value.isEmpty()) {
            for (Map.Entry<String, String> entry : list.getList().subList(index + 1, list.getList().size())) {
                if (entry.getValue().isEmpty()) {
                    // Stops at the next empty-valued row, which starts another section.
                    break;
                } else {
                    if (!sb.isEmpty()) {
                        sb.append("\n");
                    }

                    key = entry.getKey();
                    InformationFormat.FormatText formatText = informationEntry.getInformationFormat().get(key);
                    if (formatText.getName() != null) {
                        key = formatText.getName();
                    }

                    sb.append(key).append(" - ");
                    sb.append(formatText.format(entry.getValue()));
                }
            }
        } else {
            sb.append(formatEntry.format(value));
        }

        return sb.toString();
    }

    public void setInformation(InformationList information) {
        this.list = information;
        informationList.setModel(information.model());
        informationEntry.setEntry(information.getEntry());
    }

    /**
     * Same as setInformation, but hides the panel when the list has no rows.
     */
    public void setInformationShowIfHasItems(InformationList information) {
        this.list = information;
        ArrayListModel model = information.model();
        informationList.setModel(model);
        informationEntry.setEntry(information.getEntry());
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
     * Appends to the caller's builder, so several panels can add to one text. Each row becomes
     * "name<TAB>formatted value", with a newline before it unless the builder is still empty.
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

            sb.append(key).append("\t")
                    .append(formatText.format(entry.getValue().toString()));
        }
    }
}
