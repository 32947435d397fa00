package se.telsatia.breeze.frontend.common.swing;

import java.awt.Container;

import javax.swing.JComboBox;

import se.telsatia.breeze.frontend.common.util.BreezeProperties;

/**
 * Remembers the item chosen in a combo box under the name of the box, so the next dialog with a
 * box of that name opens with the same choice. Items are known by their text, since the objects
 * themselves are new each time a dialog is built. The panel the box sits in is not part of the
 * key: boxes of the same name in different dialogs share one choice.
 */
public class SelectionMemory {
    /**
     * Keeps these keys apart from the other export options in the same properties.
     */
    private static final String PREFIX = "selection.";

    private SelectionMemory() {
    }

    public static void rememberIdentity(Container parent, String name, Object selected) {
        // A null selection stores nothing, so the earlier choice is kept.
        if (selected != null) {
            BreezeProperties.getInstance().setExportOption(PREFIX + name, selected.toString());
        }
    }

    /**
     * Selects the remembered item when the box holds it, otherwise the given item.
     */
    public static <T> void applyComboBoxIdentity(Container parent, JComboBox<?> comboBox, String name, T fallback) {
        String remembered = BreezeProperties.getInstance().getExportOption(PREFIX + name, null);
        if (remembered != null) {
            for (int i = 0; i < comboBox.getItemCount(); i++) {
                Object item = comboBox.getItemAt(i);
                // The first item whose text matches is chosen when several share a text.
                if (item != null && remembered.equals(item.toString())) {
                    comboBox.setSelectedIndex(i);
                    return;
                }
            }
        }
        // Used when nothing is remembered or no item has the remembered text.
        comboBox.setSelectedItem(fallback);
    }
}
