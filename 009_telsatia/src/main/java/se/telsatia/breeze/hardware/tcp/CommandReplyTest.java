/*
 * Unit test that builds a JSON string holding a single key with JSONObjectWith, parses it with
 * CommandReply, and asserts that the matching getter returns the value.
 */
package se.telsatia.breeze.hardware.tcp;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Test;

import se.telsatia.breeze.util.JSONObjectWith;

public class CommandReplyTest {

    @Test
    public void checkParsedCorrect() {
        // Two different Id values are checked, so a getter returning a fixed string would fail.
        MatcherAssert.assertThat(new CommandReply(new JSONObjectWith("Id", "123").toString()).getId(), Matchers.is("123"));
        MatcherAssert.assertThat(new CommandReply(new JSONObjectWith("Id", "1234").toString()).getId(), Matchers.is("1234"));
        MatcherAssert.assertThat(new CommandReply(new JSONObjectWith("Message", "Test").toString()).getMessage(), Matchers.is("Test"));
        // Only a true Success value is exercised here.
        MatcherAssert.assertThat(new CommandReply(new JSONObjectWith("Success", true).toString()).hasSucceded(), Matchers.is(true));
    }

}
