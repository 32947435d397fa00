package se.telsatia.breeze.frontend.main.record.edit.common;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;

import org.junit.Test;

import se.telsatia.breeze.frontend.main.record.edit.common.EditBreezeList.BreezeListType;

/**
 * Project options' lists (Identifiers, Properties, ...): the add button shows only its icon, so it
 * has a size on the screen, and can be clicked, only when its icon is found.
 */
public class EditBreezeListTest {

    @Test
    public void addButtonHasTheSizeOfItsIcon() {
        EditBreezeList list = new EditBreezeList(BreezeListType.Identifier, 400);
        // The list is filled, with no entries, before its buttons are looked up.
        list.setList(null, new ArrayList<>());

        Dimension size = null;
        for (Component c : list.getComponents()) {
            // The button is found by its component name. If no name matches, size stays null and
            // the assertion throws instead of reporting a size.
            if ("addIdentifier".equals(c.getName())) {
                size = c.getPreferredSize();
            }
        }
        assertTrue("add button size " + size, size.width > 0 && size.height > 0);
    }
}
