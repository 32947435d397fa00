/*
 * Builds a titled section whose body panel can be shown or hidden with an arrow button or by
 * clicking the title. setCollapsed is where body and separator visibility change, the arrow icon
 * is swapped and the callback is told. The expanded state has no field of its own: isExpanded
 * reads the body panel's visibility. The addPanel overloads apply this section's label and unit
 * widths to Breeze input fields and place them in the body through InputFieldHelper. Sections
 * built without a separator get no arrow button and no clickable title.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.frontend.TextActionEvent;

public class CollapsePanel extends JPanel {
    /**
     * Static defaults copied into each instance's labelWidth and unitWidth when it is created;
     * changing them affects only panels created afterwards.
     */
    public static int DefaultLabelWidth = 250;
    public static int DefaultUnitWidth = 80;
    @Getter
    protected final BreezeButton expandButton = new BreezeButton() {
        @Override
        protected void mouseEnteredLocal() {
            super.mouseEnteredLocal();
            if (label.isEnabled()) {
                label.setUnderline(true);
            }
        }

        @Override
        protected void mouseExitedLocal() {
            super.mouseExitedLocal();
            label.setUnderline(false);
        }
    };
    @Getter
    protected final BreezeLabel label = new BreezeLabel();
    @Getter
    private final JPanel panel = new JPanel();
    @Getter
    private final BreezeSeparator separator = new BreezeSeparator();
    @Setter
    private CollapseCallback collapseCallback;

    @Setter
    public int labelWidth = DefaultLabelWidth;
    @Setter
    public int unitWidth = DefaultUnitWidth;

    public CollapsePanel() {
        this("Advanced");
    }

    public CollapsePanel(String text) {
        this(text, true);
    }

    public CollapsePanel(String text, boolean hasSeparator) {
        // hasSeparator also sets the starting state: sections with a separator start collapsed,
        // and those without start expanded.
        this(text, hasSeparator, hasSeparator);
    }

    public CollapsePanel(String text, boolean hasSeparator, boolean collapsed) {
        this(text, hasSeparator, collapsed, 10);
    }

    /**
     * leftInset indents the body panel relative to the header row.
     */
    public CollapsePanel(String text, boolean hasSeparator, boolean collapsed, int leftInset) {
        setLayout(new GridBagLayout());

        // Panel setup
        panel.setOpaque(false);
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        // The body sits in row 1 under the header in row 0, and its weights give it all the extra
        // space.
        c.gridy = 1;
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        c.insets = new Insets(0, leftInset, 0, 0);
        add(panel, c);

        // Expand button
        expandButton.setResourceIcon("keyboard_arrow_right");
        expandButton.addClickCallBack(() -> {
            // Toggles: a visible body is collapsed and a hidden one is expanded.
            setCollapsed(panel.isVisible());
        });
        // Without a separator the arrow is never added, so the section cannot be toggled from the
        // UI, though setCollapsed still works.
        if (hasSeparator) {
            c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.insets = new Insets(3, 0, 0, 0);
            add(expandButton, c);
        }

        // Label
        label.setForeground(BreezeTheme.getInstance().getLabelForegroundDifuse());
        label.setFontSize(15);

        c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 1.0;
        // The label shares cell (0,0) with the arrow; the 16 px left inset places it to the right
        // of the arrow.
        c.insets = new Insets(0, hasSeparator ? 16 : 0, 0, 0);
        add(label, c);
        setTitle(text);

        // Runs during construction before any callback can be set, so no callback is notified
        // here.
        setCollapsed(collapsed);

        if (hasSeparator) {
            // Add mouse listener to label to toggle collapse on label press
            label.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // Enter and exit are passed to the arrow's hover handlers, so hovering the title gives
            // the same feedback as hovering the arrow.
            label.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    if (label.isEnabled()) {
                        setCollapsed(panel.isVisible());
                    }
                }

                @Override
                public void mouseEntered(MouseEvent e) {
                    expandButton.mouseEnteredLocal();
                }

                @Override
                public void mouseExited(MouseEvent e) {
                    expandButton.mouseExitedLocal();
                }
            });
        }

        setOpaque(false);
    }

    public void setTitle(String text) {
        label.setText(text);
    }

    public void setFont(Font font) {
        // The JPanel constructor sets a font through the look and feel before this subclass's
        // fields are initialised, so label can still be null at that point.
        if (label != null) {
            label.setFont(font);
        }
        super.setFont(font);
    }

    public void setLabelFontSize(int size) {
        if (label != null) {
            label.setFontSize(size);
        }
    }

    public String getTitle() {
        return label.getText();
    }

    public void triggerCollapseCallback() {
        if (collapseCallback != null) {
            // Passes the body's current visibility, so true means expanded.
            collapseCallback.onChange(panel.isVisible());
        }
    }

    public void updateTheme(BreezeTheme theme) {
        // Reapplies the arrow icon that matches the current state along with the theme colours.
        expandButton.setResourceIcon(isCollapsed() ? "keyboard_arrow_right" : "expand_more");
        separator.setColor(theme.getPanelBackground150());
        label.setForeground(theme.getLabelForegroundDifuse());
    }

    /**
     * The callback fires on every call, even when the state does not change.
     */
    public void setCollapsed(boolean collapsed) {
        separator.setVisible(!collapsed);
        panel.setVisible(!collapsed);
        expandButton.setResourceIcon(collapsed ? "keyboard_arrow_right" : "expand_more");
        triggerCollapseCallback();
    }

    public boolean isCollapsed() {
       return !isExpanded();
    }

    public boolean isExpanded() {
        return panel.isVisible();
    }

    public void refresh() {
        this.panel.revalidate();
        this.panel.repaint();
    }

    // Add components to panel
    public void addPanel(BreezeInputField breezeInputField) {
        addPanel(breezeInputField, (TextActionEvent.TextActionListener) null);
    }

    public void addPanel(BreezeInputField breezeInputField, TextActionEvent.TextActionListener textActionListener) {
        addPanel(breezeInputField, textActionListener, labelWidth);
    }

    /**
     * Forces one-row format and applies the widths before adding; the labelWidth argument
     * overrides the section's width for this field only.
     */
    public void addPanel(BreezeInputField breezeInputField, TextActionEvent.TextActionListener textActionListener, int labelWidth) {
        breezeInputField.setFormat(BreezeInputFieldHelper.Format.OneRow);
        breezeInputField.setLabelWidth(labelWidth);
        breezeInputField.setUnitLabelWidth(unitWidth);
        InputFieldHelper.addPanel(this.panel, breezeInputField, textActionListener);
    }

    public void addPanel(BreezeComboBoxInputField<?> comboBoxField) {
        addPanel(comboBoxField, labelWidth);
    }

    public void addPanel(BreezeComboBoxInputField<?> comboBoxField, int labelWidth) {
        comboBoxField.setFormat(BreezeInputFieldHelper.Format.OneRow);
        comboBoxField.setLabelWidth(labelWidth);
        comboBoxField.setUnitLabelWidth(unitWidth);
        InputFieldHelper.addPanel(this.panel, comboBoxField);
    }

    public void addPanel(BreezeSpinnerInputPanel spinnerPanel) {
        spinnerPanel.setLabelWidth(labelWidth);
        spinnerPanel.setUnitLabelWidth(unitWidth);
        InputFieldHelper.addPanel(this.panel, spinnerPanel);
    }

    public void addPanel(BreezeCheckBoxInputField checkBoxField) {
        checkBoxField.setFormat(BreezeInputFieldHelper.Format.OneRow);
        checkBoxField.setLabelWidth(labelWidth);
        InputFieldHelper.addPanel(this.panel, checkBoxField);
    }

    /**
     * Adds to the panel passed in, not to this section's body.
     */
    public void addPanel(JPanel panel, JComponent component) {
        InputFieldHelper.addPanel(panel, component);
    }

    public void addPanel(JComponent component) {
        if (component != null) {
            InputFieldHelper.addPanel(this.panel, component);
        }
    }

    public void addPanel(JComponent component, Insets insets) {
        InputFieldHelper.addPanel(this.panel, component, true, insets);
    }

    public void addPanel(JComponent component, GridBagConstraints gridBagConstraints) {
        // Skips InputFieldHelper, so the caller's constraints go straight into the body's
        // GridBagLayout.
        this.panel.add(component, gridBagConstraints);
    }

    public void addPanelNoFillHorizontal(JComponent component) {
        InputFieldHelper.addPanel(this.panel, component, false, null);
    }

    public void setExpandEnabled(boolean enabled) {
        expandButton.setEnabled(enabled);
        // With the label disabled, its click handler ignores clicks and hovering no longer
        // underlines it.
        label.setEnabled(enabled);
    }

    public void setEnabled(boolean enabled) {
        // Only the body's direct children are changed; the header and this panel's own enabled
        // flag stay as they are.
        Arrays.stream(panel.getComponents()).forEach(c -> {
            c.setEnabled(enabled);
        });
    }

    public void hideIfEmpty() {
        // Hides the whole section when the body shows nothing.
        setVisible(hasVisibleComponents(panel));
    }

    /**
     * Checks direct children only. An empty JPanel does not count, but a visible JPanel with
     * children counts even if all of those children are hidden.
     */
    public static boolean hasVisibleComponents(JComponent container) {
        return Arrays.stream(container.getComponents())
                .anyMatch(component -> {
                    // An empty JPanel does not count as visible content
                    if (component instanceof JPanel) {
                        return (((JPanel) component).getComponentCount() != 0) && component.isVisible();
                    }
                    // For other components, just check visibility
                    return component.isVisible();
                });
    }

    /**
     * Demo frame with one section that starts expanded and has no left inset, holding a padded
     * label added with explicit constraints.
     */
    public static void main() {
        // Ensure this runs on the Swing Event Dispatch Thread (EDT)
        SwingUtilities.invokeLater(() -> {
            // Create the main JFrame
            JFrame frame = new JFrame("CollapsePanel");
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setLayout(new BorderLayout());

            // Set overall appearance
            frame.getContentPane().setBackground(new Color(248, 250, 252));  // Clean light blue-grey background

            // Create the CollapsePanel
            CollapsePanel collapsePanel = new CollapsePanel("Advanced Settings", true, false, 0);

            // Add some content inside the panel
            JLabel infoLabel = new JLabel("Configuration options go here...");
            infoLabel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));  // Padding
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.weightx = 1.0;
            gbc.weighty = 1.0;
            gbc.fill = GridBagConstraints.BOTH;
            collapsePanel.addPanel(infoLabel, gbc);

            // Add panel to frame
            frame.add(collapsePanel, BorderLayout.NORTH);

            // Frame settings
            frame.setSize(400, 250);
            frame.setLocationRelativeTo(null);  // Center the window
            frame.setVisible(true);
        });
    }

    /**
     * Receives true when the body has just been made visible and false when it has been hidden.
     */
    public interface CollapseCallback {
        void onChange(boolean expanded);
    }

    /**
     * Section without an arrow or clickable title, which therefore starts expanded.
     */
    public static class NoExpandCollapsePanel extends CollapsePanel {
        public NoExpandCollapsePanel(String title) {
            super(title, false);
        }
    }
}
