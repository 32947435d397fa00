/*
 * Builds a page with an optional read-only description at the top and a scrolling settings column
 * below it. Every add method goes through addOptionLocal, which stacks a component in column 0 at
 * a grid row equal to the settings panel's current component count. An optional spacer at row 100
 * takes the leftover height so options stay at the top, while addBottomOption adds 100 to the row
 * to place a component below that spacer. The choice between the add methods decides only fill and
 * insets.
 */
package se.telsatia.breeze.frontend.common.pp;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;

/**
 * Standard layout for import panels
 */
public class PPDescriptionPanel extends AbstractViewPanel {

    /**
     * Wraps settingsPanel; it is protected so subclasses can reach the scroll pane.
     */
    protected final BreezeScrollPane scrollPane;
    private final JTextArea infoText = new JTextArea();
    private final JPanel settingsPanel = new JPanel(new GridBagLayout());

    public PPDescriptionPanel() {
        this("");
    }

    public PPDescriptionPanel(String description) {
        this(description, true);
    }

    public PPDescriptionPanel(String description, boolean addSpacer) {
        this(description, addSpacer, null);
    }

    public PPDescriptionPanel(String description, boolean addSpacer, Insets textFieldInsets) {
        Color backgroundColor = BreezeTheme.getInstance().getPanelBackground();
        this.setLayout(new GridBagLayout());
        this.setOpaque(true);

        // An empty description never adds the text area, so a later setDescription changes only
        // what getDescription returns.
        if (!description.isEmpty()) {
            infoText.setEditable(false);
            infoText.setColumns(20);
            infoText.setFont(new Font("Tahoma", 0, 16)); // NOI18N
            infoText.setLineWrap(true);
            infoText.setRows(1);
            setDescription(description);
            infoText.setWrapStyleWord(true);
            infoText.setCaretColor(backgroundColor);
            infoText.setBackground(BreezeTheme.getInstance().getDialogBackground());
            infoText.setForeground(BreezeTheme.getInstance().getLabelForeground());

            GridBagConstraints infoTextConstraints = new GridBagConstraints();
            infoTextConstraints.gridy = 0;
            infoTextConstraints.fill = GridBagConstraints.BOTH;
            // Caller insets replace the default of 10 pixels at top, left and bottom.
            infoTextConstraints.insets = textFieldInsets != null ? textFieldInsets : new Insets(10, 10, 10, 0);
            this.add(infoText, infoTextConstraints);
        }

        GridBagConstraints settingsConstraints = new GridBagConstraints();
        settingsConstraints.gridx = 0;
        // Row 3 with both weights at 1 gives the scroll pane all the space the description does
        // not use.
        settingsConstraints.gridy = 3;
        settingsConstraints.weightx = 1;
        settingsConstraints.weighty = 1;
        settingsConstraints.fill = GridBagConstraints.BOTH;
        settingsConstraints.insets = new Insets(0, 20, 0, 0); // left padding
        
        settingsPanel.setBackground(backgroundColor);
        scrollPane = new BreezeScrollPane(settingsPanel);
        this.add(scrollPane, settingsConstraints);

        // A spacer below the options that takes up the remaining height
        if (addSpacer) {
            JPanel spacer = new JPanel(new BorderLayout());
            GridBagConstraints svdPanelConstraints = new GridBagConstraints();
            svdPanelConstraints.gridx = 0;
            // Row 100 keeps the spacer below options added at lower counts, and its weighty of 1
            // absorbs spare height.
            svdPanelConstraints.gridy = 100;
            svdPanelConstraints.weighty = 1;
            settingsPanel.add(spacer, svdPanelConstraints);
        }        
    }

    public void setDescription(String text) {
        infoText.setText(text);
    }

    public String getDescription() { return infoText.getText(); }

    public void addOption(JComponent component) {
        addOptionLocal(component, settingsPanel.getComponentCount(), GridBagConstraints.HORIZONTAL, null);
    }
    
    public void addOptionIndent(JComponent component) {
        int countNow = settingsPanel.getComponentCount();
        // The top gap follows the same rule as the default insets, with a 10 pixel left indent
        // added.
        addOptionLocal(component, countNow, GridBagConstraints.HORIZONTAL, new Insets(countNow>1?10:0, 10, 0, 0));
    }

    public void addOptionIndentNoFill(JComponent component) {
        int countNow = settingsPanel.getComponentCount();
        addOptionLocal(component, countNow, GridBagConstraints.NONE, new Insets(countNow>1?10:0, 10, 0, 0));
    }       
    /**
     * Lays the components out in a transparent FlowLayout panel that is added without fill or
     * insets, so the row keeps its natural width.
     */
    public void addHorizontalSiblings(ArrayList<JComponent> components) {
        JPanel compPanel = new JPanel();
        compPanel.setLayout(new FlowLayout());
        compPanel.setOpaque(false);
        for (JComponent comp: components) {
            comp.setAlignmentX(Component.LEFT_ALIGNMENT);
            compPanel.add(comp);
        }
        addOptionLocal(compPanel, settingsPanel.getComponentCount(), GridBagConstraints.NONE, new Insets(0, 0, 0, 0));        
    }
    public void addOption(JComponent component, Insets insets) {
        addOptionLocal(component, settingsPanel.getComponentCount(), GridBagConstraints.HORIZONTAL, insets);
    }

    public void addOptionNoFill(JComponent component) {
        addOptionLocal(component, settingsPanel.getComponentCount(), GridBagConstraints.NONE, null);
    }

    public void addBottomOption(JComponent component) {
        // Adding 100 to the count places the component below the spacer row.
        addOptionLocal(component, settingsPanel.getComponentCount()+100, GridBagConstraints.HORIZONTAL, null);
    }

    public void addOptionFillBoth(JComponent component) {
        addOptionLocal(component, settingsPanel.getComponentCount(), GridBagConstraints.BOTH, null);
    }

    private void addOptionLocal(JComponent component, int count, int fill, Insets insets) {
        GridBagConstraints settingsPanelConstraints = new GridBagConstraints();
        settingsPanelConstraints.gridx = 0;
        settingsPanelConstraints.gridy = count;
        settingsPanelConstraints.fill = fill;
        settingsPanelConstraints.weightx = 1;
        // Only fill-both options take a share of spare height, competing with the spacer for it.
        if(fill == GridBagConstraints.BOTH)
            settingsPanelConstraints.weighty = 1;
        settingsPanelConstraints.anchor = GridBagConstraints.WEST;
        // Without explicit insets, only rows with a count above 1 get a 10 pixel top gap.
        settingsPanelConstraints.insets = insets != null ? insets : new Insets(count>1?10:0, 0, 0, 0);
        settingsPanel.add(component, settingsPanelConstraints);
    }

    /**
     * Despite its name, this adds a plain text label, not a separator line.
     */
    public void addSeparator(String title) {
        BreezeLabel breezeLabel = new BreezeLabel(title);
        this.addOption(breezeLabel);
    }

    public void addSeparator() {
        this.addOption(new BreezeSeparator());
    }

    @Override
    public String getType() {
        return "PPDescriptionPanel";
    }

    @Override
    public void showEntry(Object entry, Object data) {
        
    }
}
