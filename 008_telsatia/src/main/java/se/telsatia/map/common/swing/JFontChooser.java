/*
 * Lets the user pick a font from three lists (installed family, style, size) and shows the result
 * live in a preview label. Each list selection and the size field's return key call updatePreview,
 * which builds the font through getSelectedFont, so the preview follows the same rules as the
 * returned font. The size list only writes into the caller's text field, whose text decides the
 * size. selectFont pushes a font into the controls, and showDialog wraps a new chooser in an
 * OK/Cancel dialog.
 */
package se.telsatia.map.common.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

/**
 * Panel for choosing a font by family, style and size, with a preview of the selected font. The
 * size is typed in the given text field or picked from the size list.
 */
public class JFontChooser extends JPanel {
    /**
     * The order matches the Font style values (PLAIN 0, BOLD 1, ITALIC 2, BOLD|ITALIC 3), so a
     * list index is used as the style value directly and back.
     */
    private static final String[] STYLES = { "Plain", "Bold", "Italic", "Bold Italic" };
    private static final Integer[] SIZES = { 8, 9, 10, 11, 12, 14, 16, 18, 20, 22, 24, 28, 32, 36, 48, 72 };

    private final JList<String> familyList = new JList<>(
            GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
    private final JList<String> styleList = new JList<>(STYLES);
    private final JList<Integer> sizeList = new JList<>(SIZES);
    /**
     * Given by the caller and placed in the layout here; its text, not the size list, decides the
     * size.
     */
    private final JTextField sizeField;
    private final JLabel styleLabel = new JLabel("Style:");
    private final JScrollPane styleScroll = new JScrollPane(styleList);
    private final JLabel preview = new JLabel("AaBbYyZz", JLabel.CENTER);

    public JFontChooser(JTextField sizeField) {
        super(new GridBagLayout());
        this.sizeField = sizeField;
        familyList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        styleList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        sizeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        familyList.addListSelectionListener(e -> updatePreview());
        styleList.addListSelectionListener(e -> updatePreview());
        // Copying into the field first lets getSelectedFont see the picked size; the null check
        // skips events where the selection becomes empty, leaving the typed text as it is.
        sizeList.addListSelectionListener(e -> {
            if (sizeList.getSelectedValue() != null) {
                sizeField.setText(String.valueOf(sizeList.getSelectedValue()));
                updatePreview();
            }
        });
        // Action events come on return only, so a typed size shows in the preview after return is
        // pressed.
        sizeField.addActionListener(e -> updatePreview());

        JScrollPane familyScroll = new JScrollPane(familyList);
        familyScroll.setPreferredSize(new Dimension(160, 120));
        styleScroll.setPreferredSize(new Dimension(90, 120));
        JScrollPane sizeScroll = new JScrollPane(sizeList);
        sizeScroll.setPreferredSize(new Dimension(50, 96));
        preview.setPreferredSize(new Dimension(300, 50));
        preview.setBorder(EvinceBorderFactory.createEvinceBorder("Preview"));

        add(new JLabel("Font:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
        add(styleLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 6, 0, 0), 0, 0));
        add(new JLabel("Size:"), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(0, 6, 0, 6), 0, 0));
        add(familyScroll, new GridBagConstraints(0, 1, 1, 2, 1, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 6, 0, 0), 0, 0));
        add(styleScroll, new GridBagConstraints(1, 1, 1, 2, 0, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 6, 0, 0), 0, 0));
        add(sizeField, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 6, 0, 6), 0, 0));
        add(sizeScroll, new GridBagConstraints(2, 2, 1, 1, 0, 1, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 6, 0, 6), 0, 0));
        add(preview, new GridBagConstraints(0, 3, 3, 1, 1, 0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(6, 6, 0, 6), 0, 0));

        // Starts every chooser at SansSerif plain 12, which also fills the size field with "12".
        selectFont(new Font("SansSerif", Font.PLAIN, 12));
    }

    /**
     * @return the font of the selected family, style and size; a size that is no number keeps 12
     */
    public Font getSelectedFont() {
        String family = familyList.getSelectedValue();
        if (family == null) {
            family = "SansSerif";
        }
        // No selection gives index -1, which falls back to 0, plain; "Bold Italic" at index 3
        // gives BOLD|ITALIC.
        int style = Math.max(styleList.getSelectedIndex(), 0);
        // Hidden styles force plain while the list keeps its selection for when it is shown again.
        if (!styleList.isVisible()) {
            style = Font.PLAIN;
        }
        int size;
        try {
            // Surrounding spaces are ignored, so " 14 " gives 14, while "" or "abc" fall back to
            // 12.
            size = Integer.parseInt(sizeField.getText().trim());
        } catch (NumberFormatException e) {
            size = 12;
        }
        return new Font(family, style, size);
    }

    public void selectFont(Font font) {
        if (font == null) {
            return;
        }
        familyList.setSelectedValue(font.getFamily(), true);
        // Works because the style values 0 to 3 are the list indexes.
        styleList.setSelectedIndex(font.getStyle());
        sizeField.setText(String.valueOf(font.getSize()));
        // The int is boxed to an Integer to match the list's elements; a size not in the list,
        // e.g. 13, stays only in the field.
        sizeList.setSelectedValue(font.getSize(), true);
        updatePreview();
    }

    /**
     * @param show false to offer plain fonts only
     */
    public void setShowFontStyles(boolean show) {
        styleLabel.setVisible(show);
        styleScroll.setVisible(show);
        styleList.setVisible(show);
        updatePreview();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        familyList.setEnabled(enabled);
        styleList.setEnabled(enabled);
        sizeList.setEnabled(enabled);
        sizeField.setEnabled(enabled);
    }

    private void updatePreview() {
        preview.setFont(getSelectedFont());
    }

    /**
     * Shows a chooser in a dialog with the given text as preview.
     *
     * @return the chosen font, or the given font when the dialog is cancelled
     */
    public static Font showDialog(Component parent, String title, Font font, String text) {
        // Each dialog gets its own two-column size field.
        JFontChooser chooser = new JFontChooser(new JTextField(2));
        if (text != null && !text.isEmpty()) {
            chooser.preview.setText(text);
        }
        // A null font is ignored, so the dialog then opens at SansSerif plain 12.
        chooser.selectFont(font);
        int result = JOptionPane.showConfirmDialog(parent, chooser, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE);
        // Cancel or closing the dialog hands back the given font, even when that is null.
        return result == JOptionPane.OK_OPTION ? chooser.getSelectedFont() : font;
    }
}
