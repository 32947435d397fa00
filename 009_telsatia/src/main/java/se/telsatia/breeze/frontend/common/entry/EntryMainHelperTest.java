package se.telsatia.breeze.frontend.common.entry;

import java.util.Arrays;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;

public class EntryMainHelperTest {

    /**
     * The cases below fix how getUniqueName picks a suffix: an unused name is returned as is,
     * otherwise the lowest free number in " (n)" is used.
     */
    @Test
    public void uniqueNameTest() {
        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("", Arrays.asList()), CoreMatchers.is(""));

        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("name", Arrays.asList()), CoreMatchers.is("name"));
        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("name", Arrays.asList("name")), CoreMatchers.is("name (1)"));
        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("name", Arrays.asList("name", "name (1)")), CoreMatchers.is("name (2)"));

        // A name that already ends in " (n)" counts up from n rather than getting a second suffix.
        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("name (1)", Arrays.asList()), CoreMatchers.is("name (1)"));
        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("name (1)", Arrays.asList("name (1)")), CoreMatchers.is("name (2)"));
        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("name (2)", Arrays.asList("name", "name (1)", "name (2)")), CoreMatchers.is("name (3)"));

        // Gaps are filled: with (1) and (3) taken, (2) is chosen before (4).
        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("name", Arrays.asList("name", "name (1)", "name (3)")), CoreMatchers.is("name (2)"));

        // Only the last " (n)" group is treated as the counter; earlier ones stay part of the base
        // name.
        MatcherAssert.assertThat(EntryMainHelper.getUniqueName("name (1) (1)", Arrays.asList("name (1) (1)")), CoreMatchers.is("name (1) (2)"));
    }

}
