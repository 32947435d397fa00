/*
 * Provides a lightweight tab control: a row with a fixed "Frame " prefix followed by clickable
 * text labels, with a CardLayout holder below it that has one content panel per tab. addTab
 * appends a label and its content, inserting a separator before every label except the first, and
 * keeps tabButtons and tabContents index-aligned. Clicking a label calls setSelectedTabIndex,
 * which recolours the labels and shows the card named by the label text. selectedIndex records
 * that choice for getContentAtSelectedTab.
 */
package se.telsatia.breeze.frontend.main.settings.focus;

import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeSeparator;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;

public class CustomTabPanel extends JPanel
{
    private final JPanel tabPanel;
    private final JPanel contentHolder;
    private final BreezeLabel prefixLabel = new BreezeLabel("Frame ", false, 12);
    /**
     * Parallel to tabContents: index i in both lists belongs to the same tab.
     */
    private final List<BreezeLabel> tabButtons;
    private final List<JPanel> tabContents;
    /**
     * Stays -1 until setSelectedTabIndex succeeds, even though CardLayout already shows the first
     * card added.
     */
    private int selectedIndex;

    public CustomTabPanel()
    {
        super(new GridBagLayout());

        tabButtons = new ArrayList<>();
        tabContents = new ArrayList<>();

        tabPanel = new JPanel(new GridBagLayout());
        tabPanel.setOpaque(false);

        contentHolder = new JPanel(new CardLayout());
        contentHolder.setOpaque(false);

        selectedIndex = -1;

        // Layout the components
        GridBagConstraints gbc = GridBagHelper.create(0, new Insets(0, 0, 0, 0));
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        add(prefixLabel, gbc);
        gbc.gridx = 1;
        add(tabPanel, gbc);
        // Content goes on row 1 and spans every column, under both the prefix and the tabs.
        gbc = GridBagHelper.createLast(1, new Insets(0, 0, 0, 0));
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        add(contentHolder, gbc);
    }

    /**
     * The title also serves as the CardLayout card name, so titles must be distinct; with a
     * repeated title, both labels would show the content added last under it.
     */
    public void addTab(String title, JPanel content)
    {
        // Add a separator to the tab panel except for the first tab
        if (tabPanel.getComponentCount() > 0)
        {
            BreezeSeparator separator = new BreezeSeparator(SwingConstants.VERTICAL);
            separator.setPreferredSize(new Dimension(5, 15));
            // The grid column is the current component count, so labels and separators alternate:
            // first tab at 0, separator at 1, second tab at 2.
            tabPanel.add(separator, GridBagHelper.create(tabPanel.getComponentCount(), new Insets(0, 5, 0, 2), false));
        }
        // Create the tab button
        BreezeLabel button = new BreezeLabel(title, false, 12);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        button.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                // The index is looked up at click time rather than captured when the tab is added.
                setSelectedTabIndex(tabButtons.indexOf(button), true);
            }
        });

        // Add the tab button to the tab panel
        tabPanel.add(button, GridBagHelper.create(tabPanel.getComponentCount(), new Insets(0, 0, 0, 0), false));

        // Add the content panel to the content holder
        contentHolder.add(content, title);

        // Add the tab button and content panel to the lists
        tabButtons.add(button);
        tabContents.add(content);
    }

    /**
     * Out-of-range indices are ignored, leaving colours, the shown card and selectedIndex
     * unchanged. The card is found by the label's current text, so that text must still match the
     * title given to addTab.
     */
    public void setSelectedTabIndex(int index, boolean animate)
    {
        // Check if the index is valid
        if (index >= 0 && index < tabButtons.size())
        {
            // Reset the color of all tab buttons
            for (BreezeLabel button : tabButtons)
            {
                button.setForeground(BreezeTheme.getInstance().getLabelForegroundMoreDifuse());
            }

            // Highlight the selected tab button
            BreezeLabel selectedButton = tabButtons.get(index);
            selectedButton.setForeground(BreezeTheme.getInstance().getLabelForeground());

            // Show the selected content panel
            String selectedTitle = selectedButton.getText();
            CardLayout cardLayout = (CardLayout) contentHolder.getLayout();
            cardLayout.show(contentHolder, selectedTitle);

            selectedIndex = index;
        }
    }

    /**
     * Null before any successful selection.
     */
    public JPanel getContentAtSelectedTab()
    {
        if (selectedIndex >= 0 && selectedIndex < tabContents.size())
        {
            return tabContents.get(selectedIndex);
        }
        else
        {
            return null;
        }
    }

    /**
     * Only the content panels are switched; the tab labels stay clickable, and the enabled state
     * of this panel itself is not changed.
     */
    public void setEnabled(boolean enabled)
    {
        // Enable or disable all content panels
        for (JPanel content : tabContents)
        {
            content.setEnabled(enabled);
        }
    }

    /**
     * Standalone demo: two tabs in a frame, with the first tab selected.
     */
    public static void main(String[] args)
    {
        // Demonstration
        JFrame frame = new JFrame("Custom Tab Panel");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(400, 300);

        CustomTabPanel tabPanel = new CustomTabPanel();
        JPanel content1 = new JPanel();
        content1.add(new JLabel("Content 1"));

        JPanel content2 = new JPanel();
        content2.add(new JLabel("Content 2"));

        tabPanel.addTab("Tab 1", content1);
        tabPanel.addTab("Tab 2", content2);

        tabPanel.setSelectedTabIndex(0, false); // Select first tab

        frame.add(tabPanel);
        frame.setVisible(true);
    }
}
