/*
 * Checks the combo box string renderer: a separator item gets the renderer's own separator
 * component, and a null value at index -1 gets a label with empty text.
 */
package se.telsatia.breeze.frontend.common.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.Test;

public class BreezeComboBoxTest {

    @Test
    public void formatStringCellRendererDrawsSeparatorsAndNoSelection() {
        BreezeComboBox.FormatStringCellRenderer renderer = new BreezeComboBox.FormatStringCellRenderer();
        // A plain empty list is enough as the list argument.
        JList<Object> list = new JList<>();

        assertSame(renderer.separator, renderer.getListCellRendererComponent(list, new BreezeComboBox.SeparatorClass(), 1, false, false));
        assertEquals("", ((JLabel) renderer.getListCellRendererComponent(list, null, -1, false, false)).getText());
    }
}
