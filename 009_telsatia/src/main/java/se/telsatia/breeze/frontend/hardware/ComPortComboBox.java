/*
 * A panel with a loading combo box of COM ports, optionally preceded by Auto, and an Update button
 * beside it. The port list is cached in a static field shared by every instance and is fetched
 * from TcpManager only when that cache is null. Update clears the cache and reloads, so the next
 * load queries the ports again.
 */
package se.telsatia.breeze.frontend.hardware;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JPanel;

import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.hardware.tcp.TcpManager;

public class ComPortComboBox extends JPanel {

    /**
     * Null until the first load. Because it is static, one fetch serves all combo boxes until an
     * Update clears it.
     */
    private static List<ComPort> comPorts;

    public ComPortComboBox(String caption, ComPort selected, boolean withAutoValue,
            BreezeComboBoxInputField.SelectionChangedListener<ComPort> listener) {
        super(new GridBagLayout());

        BreezeComboBoxInputField.Loading<ComPort> panel = new BreezeComboBoxInputField.Loading<>(caption, listener, "ports", new BreezeComboBox.LoadingCallback<ComPort>() {

            @Override
            public void loadItems(List<ComPort> items) {
                if (withAutoValue) {
                    // Added before the ports so Auto is the first entry.
                    items.add(ComPort.Auto);
                }
                if (comPorts == null) {
                    comPorts = TcpManager.getInstance().getComPorts();
                }
                items.addAll(comPorts);
            }

            @Override
            public Object getSelectedItem() {
                // The same initial selection is returned on every reload, including reloads
                // started by Update.
                return selected;
            }
        });
        // Fills the list immediately so the box is populated when it is first shown.
        panel.reload();
        add(panel, GridBagHelper.createWithWeigthX1(0, new Insets(0, 0, 0, 0)));

        JPanel panel2 = new JPanel(new BorderLayout());
        panel2.setOpaque(false);
        // A fixed-size slot in column 1, bottom-anchored with a 5 pixel left gap, so the button
        // lines up with the bottom of the input field.
        panel2.setPreferredSize(new Dimension(70, 25));
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 1;
        constraints.insets = new Insets(0, 5, 0, 0);
        constraints.anchor = GridBagConstraints.SOUTH;
        add(panel2, constraints);

        panel2.add(EntryMainHelper.createSmallTextButton("Update", () -> {
            // Clearing the cache before reloading makes loadItems query TcpManager again.
            comPorts = null;
            panel.reload();
        }), BorderLayout.WEST);
    }
}
