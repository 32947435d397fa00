/*
 * Checks how BreezeComboBoxInputField picks its first selection. A default that is in the item
 * list is selected as given. A default that is missing makes the first item selected and the
 * change callback run.
 */
package se.telsatia.breeze.frontend.common.swing;

import java.util.Arrays;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

import se.telsatia.breeze.common.util.BoolHolder;
import se.telsatia.breeze.test.SlowTestCategory;

@Category(SlowTestCategory.class)
public class BreezeComboBoxInputFieldTest {
	@Test
	public void testDefaultItemExist() {
		// The callback throws, so this test also fails if building with an existing default fires
		// it.
		MatcherAssert.assertThat (new BreezeComboBoxInputField ("Test", Arrays.asList(new String[] {"item1", "item2", "item3"}), "item2", o -> {throw new RuntimeException ("Should not happen");}).getSelectedItem(), CoreMatchers.is("item2"));
	}
	@Test
	public void testDefaultItemDoesNotExist() {

		//default item does not exist in the list of items, set first item as default
		
		final BoolHolder out = new BoolHolder (false);
		MatcherAssert.assertThat (new BreezeComboBoxInputField ("Test", Arrays.asList(new String[] {"item1", "item2", "item3"}), "item0", o -> {
			out.setTrue();
		}, BreezeInputFieldHelper.Format.TwoRows, true).getSelectedItem(), CoreMatchers.is("item1"));
		MatcherAssert.assertThat(out.getValue(), CoreMatchers.is(true));
	}
}
