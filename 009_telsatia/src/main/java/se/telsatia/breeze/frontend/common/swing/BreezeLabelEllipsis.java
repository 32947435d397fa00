/*
 * Draws a label whose visible text is computed at paint time from a separately stored full text.
 * If the full text is wider than the space inside the insets, characters are dropped from the end
 * until the rest plus "..." fits. BreezeLabelFieldEllipsis pairs a plain name label with such a
 * label in a BreezeLabelFieldPanel, so long values end in an ellipsis. main shows one such row in
 * a window.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JFrame;

import se.telsatia.map.common.NiceDataFormat;

/**
 * Draws an ellipsis at the end of the label text,
 * depending on the size of the component.
 */
public class BreezeLabelEllipsis extends BreezeLabel {
    /**
     * Holds the real text. The inherited text holds only the truncated copy from the last paint,
     * so getText does not return this value.
     */
    private String fullText;

    public BreezeLabelEllipsis(String text) {
        super("");
        this.fullText = text;
    }

    public BreezeLabelEllipsis(String text, int fontSize) {
        this(text, false, fontSize);
    }

    public BreezeLabelEllipsis(String text, boolean bold, int fontSize) {
        this(text);
        // Replaces the font completely with Tahoma in the given style and size.
        setFont(new Font("Tahoma", bold ? Font.BOLD : Font.PLAIN, fontSize));
    }

    @Override
    public void setText(String text) {
        this.fullText = text;
        // Clears the drawn text. The next paint recomputes it from fullText.
        super.setText("");
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        FontMetrics metrics = graphics.getFontMetrics();
        // Only the space inside the left and right insets is available for text.
        int availableWidth = getWidth() - getInsets().left - getInsets().right;
        String textToDraw = fullText;
        // Example: available width 50, text width 80 and "..." width 10. Characters are removed
        // until the prefix is at most 40 wide. If no prefix fits, leftCharCount reaches 0 and only
        // "..." is drawn.
        if (metrics.stringWidth(textToDraw) > availableWidth) {
            int ellipsisWidth = metrics.stringWidth("...");
            int leftCharCount = textToDraw.length();
            // Each character removed costs one more stringWidth measurement of the remaining
            // prefix.
            while (leftCharCount > 0 && metrics.stringWidth(textToDraw.substring(0, leftCharCount)) + ellipsisWidth > availableWidth) {
                leftCharCount--;
            }
            textToDraw = textToDraw.substring(0, leftCharCount) + "...";
        }
        // The truncated text must be set before super.paintComponent, so that the inherited
        // painting draws it.
        super.setText(textToDraw);
        super.paintComponent(graphics);
    }

    /**
     * Same name and value row as BreezeLabelField, except that the value label ends long text with
     * an ellipsis.
     */
    public static class BreezeLabelFieldEllipsis extends BreezeLabelFieldPanel {
        private final BreezeLabel nameLabel = new BreezeLabel("Name");
        private final BreezeLabelEllipsis valueLabel = new BreezeLabelEllipsis("Value");

        public BreezeLabelFieldEllipsis() {
            // A value width of 0 leaves the value label without a fixed size.
            this("Name", 140, "Value", 0);
        }

        public BreezeLabelFieldEllipsis(String name, int widthName, String value, int widthValue) {
            // Defaults are inset 20, height 20 and font size 14 for both labels.
            this(name, widthName, 20, value, widthValue, 20, 14);
        }

        public BreezeLabelFieldEllipsis(String name, int widthName, int insetField, String value, int widthValue, int height, int fontSize) {
            this(name, widthName, insetField, value, widthValue, height, fontSize, fontSize);
        }

        public BreezeLabelFieldEllipsis(String name, int widthName, int insetField, String value, int widthValue, int height, int fontSizeName, int fontSizeValue) {
            super(height);
            // Both components must be registered before the width setters run, because those
            // setters size the stored components.
            setLabel(nameLabel);
            setField(valueLabel, insetField);
            setLabelWidth(widthName);
            nameLabel.setFontSize(fontSizeName);
            nameLabel.setText(name);
            setValueWidth(widthValue);
            valueLabel.setText(value);
            valueLabel.setFontSize(fontSizeValue);

            final BreezeTheme theme = BreezeTheme.getInstance();
            nameLabel.setForeground(theme.getLabelForeground());
            valueLabel.setForeground(theme.getLabelForeground());
        }

        /**
         * Sets the name label. The value is changed through setValue.
         */
        public void setText(String name) {
            nameLabel.setText(name);
        }

        public String getText() {
            return nameLabel.getText();
        }


        public void setValue(String value) {
            valueLabel.setText(value);
        }

        public void setValue(double value) {
            valueLabel.setText(NiceDataFormat.toString(value));
        }

        public String getValue() {
            // Reads fullText, because the inherited text is empty or truncated.
            return valueLabel.fullText;
        }

        public BreezeLabelEllipsis getValueLabel() {
            return valueLabel;
        }

        public void setNameHorizontalAlignment(int align) {
            nameLabel.setHorizontalAlignment(align);
        }

        public void setFontStyle(int val) {
            nameLabel.setFontStyle(val);
            valueLabel.setFontStyle(val);
        }
    }

    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.setTitle("Breeze label ellipsis");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // Name width 35, inset 5, value width 0 (unfixed), height 20, and font sizes 12 for the
        // name and 14 for the value.
        frame.getContentPane().add(new BreezeLabelFieldEllipsis("Type:", 35, 5, "Camera very long name that will be clipped", 0, 20, 12, 14), BorderLayout.CENTER);
        frame.setSize(1000, 500);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }
}
