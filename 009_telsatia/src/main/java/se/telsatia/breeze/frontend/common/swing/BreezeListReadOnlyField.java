/*
 * Shows a heading, an optional add button, and a disabled BreezeList that wraps entries
 * horizontally through a LabelEntry renderer. A placeholder link-button appears when there are no
 * entries. Row 0 holds the heading (with the button in column 1), row 1 the placeholder and row 2
 * the list. setList switches visibility between the list and the placeholder, and hides the add
 * button while the placeholder is showing.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.LabelEntry;

public class BreezeListReadOnlyField extends JPanel {
    /**
     * With a callback the placeholder is a clickable "Add new" link. Without one it only shows a
     * hint text.
     */
    private final BreezeLabelButton emptyListLabel;

    private final JLabel label;

    private final BreezeList list = new BreezeList();

    /**
     * Null when no callback is given, so users must check for null.
     */
    private BreezeButton addLabel;

    public BreezeListReadOnlyField(String listName) {
        // Cells default to a width of 250.
        this(listName, 250, null);
    }

    public BreezeListReadOnlyField(String listName, EntryMainHelper.ClickCallBack addCallback) {
        this(listName, 250, addCallback);
    }

    public BreezeListReadOnlyField(String listName, int width, EntryMainHelper.ClickCallBack addCallback) {
        label = new JLabel();

        setOpaque(false);
        setLayout(new GridBagLayout());

        // Temporary color, replaced by the theme foreground at the end of the constructor.
        list.setForeground(new Color(0, 0, 0));
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        final GridBagConstraints gbc_list = new GridBagConstraints();
        // The 150-pixel minimum height keeps the list area from collapsing in the GridBagLayout.
        list.setMinimumSize(new Dimension(0, 150));
        list.setOpaque(false);
        // With HORIZONTAL_WRAP, a visible row count of zero or less makes the list wrap cells to
        // fit the available width.
        list.setVisibleRowCount(0);
        gbc_list.gridx = 0;
        gbc_list.gridy = 2;
        // Spans every column, including the add button's column.
        gbc_list.gridwidth = GridBagConstraints.REMAINDER;
        gbc_list.fill = GridBagConstraints.BOTH;
        gbc_list.anchor = GridBagConstraints.NORTH;
        gbc_list.weightx = 1.0;
        gbc_list.weighty = 1.0;
        add(list, gbc_list);

        label.setFont(new Font("Tahoma", Font.PLAIN, 16));
        label.setForeground(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
        label.setText("Label");
        final GridBagConstraints gbc_mainLabel = new GridBagConstraints();
        gbc_mainLabel.gridx = 0;
        gbc_mainLabel.gridy = 0;
        gbc_mainLabel.anchor = GridBagConstraints.NORTHWEST;
        add(label, gbc_mainLabel);
        if (addCallback != null) {
            final GridBagConstraints gbc_addButton = new GridBagConstraints();
            gbc_addButton.anchor = GridBagConstraints.WEST;
            gbc_addButton.weightx = 1.0;
            gbc_addButton.gridx = 1;
            gbc_addButton.gridy = 0;
            gbc_addButton.insets = new Insets(0, 5, 0, 0);
            // Shows the icon only, with no text. The tooltip names the list.
            addLabel = EntryMainHelper.createButton("", "material/add", addCallback);
            addLabel.setToolTipText("Add new " + listName);
            add(addLabel, gbc_addButton);
        }

        // setWidth casts the renderer back to LabelEntry, so any replacement renderer must also be
        // a LabelEntry.
        final LabelEntry cellRenderer = new LabelEntry(width, 28, 14, false);
        list.setCellRenderer(cellRenderer);
        list.addScroll();
        // Disabled so the user cannot change the selection in this read-only view.
        list.setEnabled(false);
        // Replaces the "Label" text set above.
        setLabelText(listName);

        if (addCallback != null) {
            emptyListLabel = new BreezeLabelButton("Add new " + listName + " ", "material/add", addCallback);
            emptyListLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        } else {
            emptyListLabel = new BreezeLabelButton("Add segmentations in \"Analyse Tree\" tab ");

        }
        emptyListLabel.setFontSize(12);
        emptyListLabel.setFontStyle(Font.ITALIC);
        // The placeholder uses small italic text in a lighter theme color than the heading.
        emptyListLabel.setForeground(BreezeTheme.getInstance().getLabelForegroundLittleMoreDifuse());
        final GridBagConstraints emptyLabelGbc = new GridBagConstraints();
        emptyLabelGbc.gridx = 0;
        emptyLabelGbc.gridy = 1;
        emptyLabelGbc.anchor = GridBagConstraints.NORTHWEST;
        emptyLabelGbc.weightx = 1.0;
        emptyLabelGbc.weighty = 1.0;
        emptyLabelGbc.insets = new Insets(4, 8, 6, 0);
        add(emptyListLabel, emptyLabelGbc);

        list.setForeground(BreezeTheme.getInstance().getLabelForeground());
    }

    public void setWidth(int width) {
        // Works only while the renderer set in the constructor is in place.
        final LabelEntry entryRenderer = (LabelEntry) list.getCellRenderer();
        entryRenderer.setWidth(width);
    }

    /**
     * entries must be non-null. An empty list shows the placeholder in place of the list.
     */
    public void setList(List entries) {
        list.setModel(new ArrayListModel(entries));
        list.setVisible(!entries.isEmpty());
        emptyListLabel.setVisible(entries.isEmpty());
        if (addLabel != null) {
            // Reads the visibility flag set just above. Where both exist, the add button and the
            // placeholder are never visible together.
            addLabel.setVisible(!emptyListLabel.isVisible());
        }
    }

    public void setEmptyList() {
        // A new empty list shows the placeholder and hides the list.
        setList(new ArrayList());
    }

    public void setLabelText(String text) {
        label.setText(text);
    }

    public void setLayoutOrientation(int layout) {
        list.setLayoutOrientation(layout);
    }

    public void setVisibleIfItems() {
        // Counts items in the model set by the last setList call.
        setVisible(list.getItemCount() > 0);
    }

    public static void main(String[] args) {
        final ArrayList list = new ArrayList();
        // Builds 100 sample strings, enough to wrap across rows inside the scroll pane.
        for (int i = 0; i < 100; i++) {
            list.add("String " + i);
        }
        final BreezeListReadOnlyField breezeListField = new BreezeListReadOnlyField("Test");
        breezeListField.setList(list);

        JFrame frame = new JFrame("Foo001");
        frame.getContentPane().add(new JScrollPane(breezeListField));
        frame.getContentPane().setPreferredSize(new Dimension(800, 600));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
