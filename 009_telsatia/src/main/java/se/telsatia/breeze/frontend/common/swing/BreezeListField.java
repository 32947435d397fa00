/*
 * A titled panel that lists items under a heading and shows a placeholder line instead when the
 * list is empty. The constructor lays the panel out on a grid. The heading sits in row 0, with an
 * optional add button in column 1 when a click callback is given. The placeholder is in row 1 and
 * the list fills row 2. setList swaps in a new model and toggles which of these rows show, and
 * setVisibleIfItems can hide the whole panel when nothing is listed.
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

public class BreezeListField extends JPanel
{
    private final BreezeLabelButton emptyListLabel;
    private final JLabel label;
    private final BreezeList list = new BreezeList();
    private BreezeButton addLabel;

    public BreezeListField()
    {
        // With a null callback no add button is created, and the placeholder shows the static
        // segmentation hint rather than an add action.
        this("Label", null);
    }

    public BreezeListField(String labelText)
    {
        // A renderer width of 250 is the default used by the shorter constructors.
        this(labelText, 250, null);
    }

    public BreezeListField(String labelText, EntryMainHelper.ClickCallBack listener)
    {
        this(labelText, 250, listener);
    }

    public BreezeListField(String labelText, int labelWidth, EntryMainHelper.ClickCallBack listener)
    {
        label = new JLabel();

        setOpaque(false);
        setLayout(new GridBagLayout());

        list.setForeground(new Color(0, 0, 0));
        // With HORIZONTAL_WRAP, the visible row count of 0 set below lets JList wrap cells across
        // the available width instead of fixing a row count.
        list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        list.setMinimumSize(new Dimension(0, 150));
        list.setOpaque(false);
        list.setVisibleRowCount(0);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.anchor = GridBagConstraints.NORTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        add(list, gridBagConstraints);

        label.setFont(new Font("Tahoma", Font.PLAIN, 16)); // NOI18N
        label.setForeground(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
        label.setText("Label");

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        add(label, gridBagConstraints);

        // addLabel is created only here and otherwise stays null, which is why setList checks it
        // before use.
        if (listener != null)
        {
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.insets = new Insets(0, 5, 0, 0);
            addLabel = EntryMainHelper.createButton("", "material/add", listener);
            addLabel.setToolTipText("Add new " + labelText);
            add(addLabel, gridBagConstraints);
        }

        // setWidth later casts this renderer back to LabelEntry, so replacing it with another
        // renderer type breaks that method.
        list.setCellRenderer(new LabelEntry(labelWidth, 28, 14, false));

        list.addScroll();
        list.setEnabled(false);

        setLabelText(labelText);

        // The same callback drives both the header button and the clickable placeholder, so either
        // one starts the same add action.
        if (listener != null)
        {
            emptyListLabel = new BreezeLabelButton("Add new " + labelText + " ", "material/add", listener);
            emptyListLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        }
        else
        {
            emptyListLabel = new BreezeLabelButton("Add segmentations in \"Analyse Tree\" tab ");
        }

        emptyListLabel.setFontSize(12);
        emptyListLabel.setFontStyle(Font.ITALIC);
        emptyListLabel.setForeground(BreezeTheme.getInstance().getLabelForegroundLittleMoreDifuse());

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(4, 8, 6, 0);
        add(emptyListLabel, gridBagConstraints);

        list.setForeground(BreezeTheme.getInstance().getLabelForeground());
    }

    /**
     * Throws ClassCastException if the cell renderer is no longer a LabelEntry.
     */
    public void setWidth(int width)
    {
        ((LabelEntry) list.getCellRenderer()).setWidth(width);
    }

    /**
     * listModel must not be null, since isEmpty is called on it. For an empty list, the list
     * hides, the placeholder shows and the add button hides. For one or more items, the list shows
     * and the placeholder hides.
     */
    public void setList(List listModel)
    {
        this.list.setModel(new ArrayListModel(listModel));

        list.setVisible(!listModel.isEmpty());
        emptyListLabel.setVisible(listModel.isEmpty());
        if (addLabel != null)
        {
            // The add button is shown exactly when the placeholder is hidden, so only one add
            // control appears at a time.
            addLabel.setVisible(!emptyListLabel.isVisible());
        }
    }

    public void setListShowIfItems(List listModel)
    {
        // setList must run first so that the item count checked next reflects the new model.
        setList(listModel);
        setVisibleIfItems();
    }

    public void setEmptyList()
    {
        setList(new ArrayList());
    }

    public void setLabelText(String text)
    {
        label.setText(text);
    }

    public String getLabelText()
    {
        return label.getText();
    }

    public void setLayoutOrientation(int layoutOrientation)
    {
        list.setLayoutOrientation(layoutOrientation);
    }

    public int getLayoutOrientation()
    {
        return list.getLayoutOrientation();
    }

    public void setVisibleIfItems()
    {
        // Hides the entire panel, heading included, when the list reports zero items.
        setVisible(list.getItemCount() > 0);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[])
    {
        // Fills the field with 100 sample strings inside a scroll pane to show the wrapping layout
        // in a standalone window.
        ArrayList<Object> listModel = new ArrayList<>();

        for (int i = 0; i < 100; i++)
        {
            listModel.add("String " + i);
        }

        BreezeListField list = new BreezeListField("Test");

        list.setList(listModel);

        JFrame frame = new JFrame("Foo001");

        frame.getContentPane().add(new JScrollPane(list));
        frame.getContentPane().setPreferredSize(new Dimension(800, 600));
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.pack();
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
