/*
 * Lays out a caption with an add button, a prompt shown when there are no items, and a tab list
 * whose strip shows the items. The inner tab list's value grid is disabled, so only strip items
 * can be picked. setList switches between the prompt and the tab list, and the add button and the
 * prompt both fire the same callback.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.ListModel;

import se.telsatia.breeze.frontend.common.ArrayListModel;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.entry.LabelEntry;

public class BreezeTabListField extends JPanel {

    private final BreezeLabel label;
    private final BreezeTabList tabList;
    private final BreezeButton addLabel;
    private final BreezeLabelButton emptyListLabel;

    public BreezeTabListField(String labelText, Color overlapBackground, EntryMainHelper.ClickCallBack callback) {
        label = new BreezeLabel();
        tabList = new BreezeTabList();
        setOpaque(false);
        setLayout(new GridBagLayout());
        label.setFontSize(16);
        label.setForeground(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
        // Placeholder only; setLabelText, called later in the constructor, replaces it with
        // labelText.
        label.setText("Label");
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        add(label, c);

        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1.0;
        c.gridx = 1;
        c.gridy = 0;
        c.insets = new Insets(0, 5, 0, 0);
        // Weight 1.0 on this column with a west anchor puts the spare width to the right of the
        // button, so the caption and the button stay together on the left.
        addLabel = EntryMainHelper.createButton("", "material/add", callback);
        addLabel.setToolTipText("Add new " + labelText);
        add(addLabel, c);
        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 2;
        c.fill = GridBagConstraints.BOTH;
        c.gridwidth = GridBagConstraints.REMAINDER;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(10, 0, 0, 0);
        add(tabList, c);

        BreezeTheme theme = BreezeTheme.getInstance();

        tabList.setTabCellRenderer(new LabelEntry(200, 28, 14, false));
        tabList.getList().setEnabled(false);
        BreezeListScrollButton breezeListScrollButton = tabList.getTabList();

        setBackground(theme.getPanelBackground());
        breezeListScrollButton.setListForeground(theme.getLabelForeground());
        // A selection background equal to the panel background leaves the foreground,
        // overlapBackground, as the only mark of the selected item.
        breezeListScrollButton.setSelectionBackground(theme.getPanelBackground());
        breezeListScrollButton.setSelectionForeground(overlapBackground);

        tabList.setBackground(theme.getPanelBackground());

        setLabelText(labelText);
        emptyListLabel = new BreezeLabelButton("Add new Category ", "material/add", callback);
        emptyListLabel.setFontSize(13);
        emptyListLabel.setFontStyle(Font.ITALIC);
        emptyListLabel.setForeground(BreezeTheme.getInstance().getLabelForegroundLittleMoreDifuse());

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 1;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(5, 10, 0, 10);
        // Row 1 sits between the caption row and the tab list in row 2, so the prompt appears
        // where the list would be.
        add(emptyListLabel, c);
    }

    public void setList(List l) {
        tabList.setModel(new ArrayListModel(l));
        // For an empty list, the prompt is shown and the tab list and add button are hidden; a
        // non-empty list gives the reverse, so after setList exactly one add action is visible.
        tabList.setVisible(!l.isEmpty());
        emptyListLabel.setVisible(l.isEmpty());
        addLabel.setVisible(!emptyListLabel.isVisible());
    }

    public void setLabelText(String label) {
        this.label.setText(label);
    }

    public void setVisibleIfItems() {
        ListModel m = tabList.getModel();
        // Visible only when the model is an ArrayListModel with at least one item; any other model
        // type hides the field.
        this.setVisible(m instanceof ArrayListModel aLM && aLM.getSize() > 0);
    }
}
