/*
 * Exercises EntryMainHelper through its observable results: getUniqueName is checked against lists
 * of names already taken, and registerKeyAction is checked through the panel's input map and
 * action map. Each test builds its own inputs, so no state is shared between them.
 */
package se.telsatia.breeze.frontend.common.entry;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;

public class EntryMainHelperTest {

    @Test
    public void uniqueNameTest() {
        // An empty name with nothing taken comes back unchanged, as does any name that is not
        // already in the list.
        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("", Arrays.asList()), CoreMatchers.is(""));

        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("name", Arrays.asList()), CoreMatchers.is("name"));
        // A taken name gets a " (n)" suffix, using the lowest number not yet taken: with "name"
        // and "name (1)" taken, the result is "name (2)".
        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("name", Arrays.asList("name")), CoreMatchers.is("name (1)"));
        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("name", Arrays.asList("name", "name (1)")), CoreMatchers.is("name (2)"));

        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("name (1)", Arrays.asList()), CoreMatchers.is("name (1)"));
        // A name that already ends in " (n)" has that number raised, rather than gaining a second
        // suffix.
        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("name (1)", Arrays.asList("name (1)")), CoreMatchers.is("name (2)"));
        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("name (2)", Arrays.asList("name", "name (1)", "name (2)")), CoreMatchers.is("name (3)"));

        // Numbering fills gaps: "name (2)" is free between "(1)" and "(3)", so it is chosen over
        // "name (4)".
        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("name", Arrays.asList("name", "name (1)", "name (3)")), CoreMatchers.is("name (2)"));

        // Only the last suffix is treated as a counter; the earlier " (1)" stays part of the base
        // name.
        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("name (1) (1)", Arrays.asList("name (1) (1)")), CoreMatchers.is("name (1) (2)"));
    }

    /**
     * A key registered again on a page keeps its own action when another key is registered after it.
     */
    @Test
    public void keyRegisteredAgainKeepsItsActionAfterAnotherKey() {
        JPanel panel = new JPanel();
        KeyStroke delete = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
        Action remove = action();
        EntryMainHelper.registerKeyAction(panel, delete, action());
        // Delete is registered twice, and the second action must replace the first; the F5
        // registration afterwards must not disturb that mapping.
        EntryMainHelper.registerKeyAction(panel, delete, remove);
        EntryMainHelper.registerKeyAction(panel, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), action());

        // The lookup goes through the WHEN_ANCESTOR_OF_FOCUSED_COMPONENT input map, so
        // registerKeyAction has to bind keys in that map for this test to pass.
        Object key = panel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).get(delete);
        MatcherAssert.assertThat(panel.getActionMap().get(key), CoreMatchers.sameInstance(remove));
    }

    /**
     * A no-op action, used where only the identity of the object matters.
     */
    private static Action action() {
        return new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
            }
        };
    }

}
