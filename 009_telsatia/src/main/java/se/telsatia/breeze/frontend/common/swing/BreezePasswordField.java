/*
 * Password input made of a borderless JPasswordField and a clickable glyph label inside a bordered
 * wrapper. Clicking the glyph flips the showing flag, which switches the field between masked and
 * plain display and swaps the glyph and its tooltip. Text leaves through getText, getPassword or
 * getValue; getValue returns the result of BreezeUserManager.md5.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import se.telsatia.breeze.frontend.common.util.BreezeUserManager;

public class BreezePasswordField extends JPanel {
    private final JPasswordField field = new JPasswordField();
    private final JLabel toggle = new JLabel();
    private boolean showing = false;

    /**
     * Picks a font for the toggle glyph at the base size plus 2, never below 16: size 14 gives 16
     * and size 20 gives 22. A Font built from a family that is not installed reports a different
     * family name, so the equality test keeps the first listed family that is actually present. If
     * none match, the base font is resized instead.
     */
    private static Font resolveSymbolFont(Font base) {
        int size = Math.max(16, base.getSize() + 2);
        for (String family : new String[]{"Segoe UI Symbol", "Noto Sans Symbols2", "Noto Sans Symbols", "Apple Symbols", "DejaVu Sans"}) {
            Font f = new Font(family, Font.PLAIN, size);
            if (f.getFamily().equals(family)) return f;
        }
        return base.deriveFont((float) size);
    }

    public BreezePasswordField() {
        super(new GridBagLayout());
        setOpaque(false);

        final BreezeTheme theme = BreezeTheme.getInstance();

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.insets = new Insets(0,0,0,0);

        JPanel wrapper = new JPanel(new BorderLayout());
        add(wrapper, gridBagConstraints);

        // The 8-pixel side padding inside the line border keeps the text and the glyph off the
        // frame.
        final Border defaultBorder = BorderFactory.createEmptyBorder(0, 8, 0, 8);
        wrapper.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(theme.getLabelForegroundMoreDifuse()), defaultBorder));
        wrapper.setOpaque(false);

        field.setFont(new Font("Tahoma", Font.PLAIN, 14));
        field.setForeground(theme.getLabelForeground());
        field.setBackground(theme.getPanelBackground());
        field.setCaretColor(theme.getLabelForeground());
        field.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
        initToggle(field.getFont());
        toggle.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        toggle.setOpaque(false);
        toggle.setForeground(theme.getLabelForeground());
        toggle.setBorder(BorderFactory.createEmptyBorder(0,6,2,0));
        toggle.setToolTipText("Show password");
        toggle.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The flag changes first, so both update methods read the new state.
                showing = !showing;
                updateEchoChar();
                updateToggleGlyph();
            }
        });

        wrapper.add(field, BorderLayout.CENTER);
        wrapper.add(toggle, BorderLayout.EAST);
    }

    private void initToggle(Font base) {
        toggle.setText("\uD83D\uDC41");
        toggle.setFont(resolveSymbolFont(base));
        toggle.putClientProperty("SwingRenderingHints", RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }


    /**
     * An echo character of 0 makes the field display the typed text; otherwise each character is
     * masked with a bullet.
     */
    private void updateEchoChar() {
        field.setEchoChar(showing ? (char) 0 : '•');
    }

    private void updateToggleGlyph() {
        toggle.setText(showing ? "\uD83D\uDE48" : "\uD83D\uDC41");
        toggle.setToolTipText(showing ? "Hide password" : "Show password");
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        field.setEnabled(enabled);
        toggle.setEnabled(enabled);

    }

    /**
     * Focus goes to the inner field, not to the panel, on a later turn of the event queue.
     */
    @Override
    public void requestFocus() {
        SwingUtilities.invokeLater(field::requestFocus);
    }

    public void selectAll() {
        field.selectAll();
    }

    public void setText(String text) {
        field.setText(text);
    }

    public String getText() {
        return new String(field.getPassword());
    }

    public char[] getPassword() {
        return field.getPassword();
    }

    /**
     * An empty field yields an empty string instead of being passed to md5.
     */
    public String getValue() {
        char[] password = field.getPassword();
        if(password.length > 0) {
            return BreezeUserManager.md5(new String(password));
        }
        return "";
    }

    public boolean isEmpty() {
        return field.getPassword().length == 0;
    }

    /**
     * Tooltips are put on the inner field, so the panel itself keeps none.
     */
    @Override
    public void setToolTipText(String toolTipText) {
        field.setToolTipText(toolTipText);
    }

    public JPasswordField getInnerField() {
        return field;
    }
}
