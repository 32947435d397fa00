package se.telsatia.breeze.frontend.common.swing.dialog;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeTogglePanel.ToggleItem;

/**
 * The New Project dialog's toggle panel: its first tab ("New") has no types to pick from.
 */
public class BreezeTogglePanelTest {

    @Test
    public void tabWithoutTypesIsSelectedWithEmptyTypeList() {
        ToggleItem newItem = new ToggleItem("New", "Create new empty Project", "material/add_circle");
        // The only item, which has no types, is selected from the start. The result is that item,
        // and the type list stays empty.
        BreezeTogglePanel panel = new BreezeTogglePanel(List.of(newItem), BreezeType.Project, "Project", (p, item) -> {
        }, 0);

        assertEquals(newItem, panel.getResult());
        assertEquals(0, panel.getTypeComboBox().getItemCount());
    }
}
