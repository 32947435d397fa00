/*
 * Provides a settings dialog, owned by the main frame, with a tabbed pane in the center and OK,
 * Apply and Cancel buttons at the bottom right. Subclasses fill the tabs, implement saving and
 * combo syncing, and supply applyChanges, which both OK and Apply call. showModal packs and
 * centers the dialog only on its first call. On every call it returns to the first tab, enables
 * the card panel types that the settings box marks as main items, and tells the selected page it
 * is shown before making the dialog visible. Both tab changes and showModal end in pageShown on a
 * selected tab that is a PageInterface.
 */
package se.telsatia.map.main.layer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;

import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.cleanup.CleanUpDialog;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.common.wizard.PageInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.plot.axisplot.settings.Axis.DataSearchPanel;
import se.telsatia.map.plot.axisplot.settings.DefaultSettingsCardPanel;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxInterface;

public abstract class AbstractAdvancedFrame extends CleanUpDialog implements SettingsBoxInterface {
    protected JTabbedPane settingsTabbed = new JTabbedPane();

    protected AbstractSettingsBox settingsBox;
    /**
     * Built with this dialog passed as its SettingsBoxInterface owner, during field initialization
     * and so before the constructor body runs jbInit.
     */
    protected DefaultSettingsCardPanel settingsCardPanel = new DefaultSettingsCardPanel(this);

    /**
     * Stays null unless a subclass sets it, and while it is null radioButtonChanged does nothing.
     */
    protected DataSearchPanel dataSearchPanel;
    /**
     * Set by the first showModal, so pack and centering happen once and later openings keep the
     * current size and position.
     */
    private boolean packit = false;

    public AbstractAdvancedFrame(String title, AbstractSettingsBox settingsBox) {
        super(IniManager.getMainFrame(), title, true);
        this.settingsBox = settingsBox;

        jbInit();
    }

    /**
     * Acts only when a data search panel exists, exactly two tabs are present and a button is
     * given. The second tab is enabled when the lowercased button text contains value or data: a
     * button labeled Data Values enables it, one labeled Color disables it.
     */
    public void radioButtonChanged(JRadioButton change) {
        if (dataSearchPanel != null && settingsTabbed.getTabCount() == 2 && change != null) {
            String name = change.getText().toLowerCase();
            settingsTabbed.setEnabledAt(1, name.contains("value") || name.contains("data"));
        }
    }

    public abstract void Save(RandomOutputStream os) throws IOException;

    public void showModal() {
        if (!packit) {
            pack();
            setLocationRelativeTo(null);
            packit = true;
        }
        settingsTabbed.setSelectedIndex(0);
        // Brings the second tab's enabled state in line with the card panel's current radio button
        // each time the dialog opens.
        radioButtonChanged(settingsCardPanel.getCurrentRadioButton());
        for (int i = 0; i < settingsBox.getItemCount(); i++) {
            // Casts every settings box item to ComboItem; only main items switch the card for
            // their type on or off.
            ComboItem ci = (ComboItem) settingsBox.getItemAt(i);
            if (ci.isMainitem()) {
                settingsCardPanel.setEnabled(ci.getType(), ci.isEnabled());
            }
        }
        selectedPageShow();
        super.setVisible(true);
    }

    public abstract void SyncronizeComboBox(AbstractDataMatrix dm, int xAxis, int yAxis);

    protected abstract void applyChanges();

    @Override
    protected void cleanUpChild() {
        // Releases the tabs and the card panel; the null check lets a repeated cleanup skip the
        // card panel already released.
        settingsTabbed.removeAll();
        settingsBox = null;
        if (settingsCardPanel != null) {
            settingsCardPanel.cleanUp();
            settingsCardPanel = null;
        }
    }

    private void jbInit() {
        JPanel pane = (JPanel) this.getContentPane();
        pane.setLayout(new BorderLayout());

        JButton cancelButton = new JButton("Cancel");
        cancelButton.setPreferredSize(new Dimension(73, 27));
        cancelButton.addActionListener(evt -> dispose());
        cancelButton.setMnemonic('C');
        
        JButton okButton = new JButton("OK");
        // applyChanges runs before dispose, so if it throws, the dialog stays open.
        okButton.addActionListener(evt -> {
            applyChanges();
            dispose();
        });
        okButton.setPreferredSize(new Dimension(73, 27));
        okButton.setMnemonic('O');

        JPanel southPanel = new JPanel(new BorderLayout());
        pane.add(southPanel, BorderLayout.SOUTH);

        JButton applyButton = new JButton("Apply");
        applyButton.setPreferredSize(new Dimension(73, 27));
        applyButton.setMnemonic('A');
        applyButton.addActionListener(evt -> applyChanges());

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(okButton, null);
        buttonPanel.add(applyButton, null);
        buttonPanel.add(cancelButton, null);
        okButton.requestFocus();

        pane.add(settingsTabbed, BorderLayout.CENTER);

        southPanel.add(buttonPanel, BorderLayout.EAST);
        
        // Each tab switch tells the newly selected page that it is shown.
        settingsTabbed.addChangeListener(evt -> selectedPageShow());

        setMinimumSize(new Dimension(400, 400));
    }

    private void selectedPageShow() {
        Component comp = settingsTabbed.getSelectedComponent();
        if (comp instanceof PageInterface) {
            ((PageInterface) comp).pageShown();
        }
    }

}
