/*
 * Wraps a text area in a vertical-only scroll pane, with a small cross panel beside it that clears
 * the text when clicked. Most getters and setters go straight to the inner text area. Enabled and
 * editable state are read from it rather than from the panel, and they also decide whether the
 * cross is shown. The background depends on whether the field sits on an overlapping panel, and
 * setTextBackground keeps the panel, the cross and the text area in one colour.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class BreezeTextArea extends AbstractBreezeTextPanel {

    private final CrossPanel crossPanel;
    private final JTextArea textArea;
    private final BreezeScrollPane scrollPane;

    public BreezeTextArea(String text, boolean overlapPanel) {
        // Starts with 10 rows.
        this(10, overlapPanel);
        textArea.setText(text);
    }

    public BreezeTextArea() {
        this(10, false);
    }

    public BreezeTextArea(int rows, boolean overlapPanel) {
        textArea = new JTextArea();
        crossPanel = new CrossPanel();
        setBorder(BorderFactory.createEtchedBorder());
        setLayout(new GridBagLayout());
        textArea.setColumns(20);
        textArea.setFont(new Font("Tahoma", Font.PLAIN, 16));
        // Provisional row count, replaced by the rows argument once the layout is built.
        textArea.setRows(5);
        textArea.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Any mouse press calls the inherited showKeyboard.
                textAreaMousePressed(e);
            }
        });
        textArea.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                textAreaFocusGained(e);
            }
        });

        scrollPane = new BreezeScrollPane.VerticalOnly(textArea);
        scrollPane.setBorder(null);

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        add(scrollPane, c);

        BreezeTheme theme = BreezeTheme.getInstance();

        crossPanel.setForeground(theme.getLabelForegroundDifuse());
        crossPanel.setMinimumSize(new Dimension(20, 20));
        crossPanel.setPreferredSize(new Dimension(20, 20));
        crossPanel.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                crossPanelMouseClicked(evt);
            }
        });
        crossPanel.setLayout(new GridBagLayout());
        c = new GridBagConstraints();
        c.anchor = GridBagConstraints.NORTHWEST;
        // The default gridx puts the cross in the column after the scroll pane, at the top-left of
        // its cell, with no weight, so it keeps its 20 by 20 size.
        add(crossPanel, c);
        textArea.setRows(rows);
        // Wraps only when there is more than one row: with rows 1, the text stays on a single
        // unwrapped line.
        textArea.setLineWrap(rows > 1);
        textArea.setWrapStyleWord(true);
        textArea.setForeground(theme.getLabelForeground());
        textArea.setCaretColor(theme.getLabelForeground());

        Color bg = theme.getSettingPanelBackground();
        if (overlapPanel) {
            // On an overlapping panel, the dialog background replaces the setting-panel
            // background.
            bg = theme.getDialogBackground();
        }
        crossPanel.setBackground(bg);
        this.setBackground(bg);
        textArea.setBackground(bg);
    }

    public void addDocumentListener(DocumentListener arg) {
        textArea.getDocument().addDocumentListener(arg);
    }

    @Override
    public synchronized void addKeyListener(KeyListener l) {
        super.addKeyListener(l);
        // Also registers on the inner text area, since typing reaches the focused text area, not
        // the surrounding panel.
        textArea.addKeyListener(l);
    }

    public int getCaretPosition() {
        return textArea.getCaretPosition();
    }

    public void setTextBackground(Color color) {
        textArea.setBackground(color);
        crossPanel.setBackground(color);
        setBackground(color);
    }

    public void setTextForeground(Color color) {
        textArea.setForeground(color);
    }

    public Document getDocument() {
        return textArea.getDocument();
    }

    public Object getSelectedText() {
        return textArea.getSelectedText();
    }

    public String getText() {
        return textArea.getText();
    }

    /**
     * Reports the inner text area's state, not the panel's own enabled flag.
     */
    public boolean isEnabled() {
        return textArea.isEnabled();
    }

    public void removeDocumentListener(DocumentListener arg) {
        textArea.getDocument().removeDocumentListener(arg);
    }

    public void replaceSelection(String content) {
        textArea.replaceSelection(content);
    }

    public void requestFocusAndSelectAll() {
        // Read-only text is neither focused nor selected.
        if (textArea.isEditable()) {
            textArea.requestFocus();
            textArea.selectAll();
        }
    }

    public void setLineWrap(boolean wrap) {
        textArea.setLineWrap(wrap);
    }

    public void setCaretPosition(int position) {
        textArea.setCaretPosition(position);
    }

    public void hideCaret() {
        // Hides the caret by painting it in the panel background, so it stays hidden only while
        // the text area shares that colour, which setTextBackground keeps true.
        textArea.setCaretColor(this.getBackground());
    }

    public void setColumns(int columns) {
        textArea.setColumns(columns);
    }

    public void setEnabled(boolean enabled) {
        textArea.setEnabled(enabled);
        // The cross is shown only when the area is both enabled and editable.
        crossPanel.setVisible(enabled && isEditable());
    }

    public void setRows(int arg) {
        textArea.setRows(arg);
    }

    public void setFontSize(int arg) {
        // Keeps Tahoma plain and changes only the size.
        textArea.setFont(new Font("Tahoma", Font.PLAIN, arg));
    }

    protected void setTextInComponent(String input) {
        textArea.setText(input);
    }

    public void hideVerticalScrollBar() {
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
    }

    public boolean supportMultipleLines() {
        return true;
    }

    public boolean isEditable() {
        return textArea.isEditable();
    }

    public void setEditable(boolean arg) {
        textArea.setEditable(arg);
        // Unlike setEnabled, this shows the cross whenever the area is editable, even when it is
        // disabled.
        crossPanel.setVisible(arg);
    }

    private void crossPanelMouseClicked(MouseEvent evt) {
        // Clears through setText, so registered document listeners see the removal.
        textArea.setText("");
    }

    private void textAreaFocusGained(FocusEvent evt) {
        // Selecting all on focus lets typing replace the whole text.
        if (textArea.isEditable()) {
            textArea.selectAll();
        }
    }

    private void textAreaMousePressed(MouseEvent evt) {
        showKeyboard();
    }


}
