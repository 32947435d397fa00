/*
 * Unit tests for UserFriendlyExceptionString. They fix how an exception's class and message are
 * turned into readable text and cut to a length limit.
 */
package se.telsatia.breeze.util;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

public class UserFriendlyExceptionStringTest {
    
    @Test
    public void testMessageEmpty() {
        // The class name is expected to be split into words, and an empty message still keeps the
        // trailing colon and space.
        assertThat("Message is empty",
                new UserFriendlyExceptionString(new ArithmeticException("")).getFirst(300),
                is("Arithmetic Exception: "));
    }

    @Test
    public void testMessageNull() {
        // With a null message the colon is dropped as well as the message.
        assertThat("Message is null",
                new UserFriendlyExceptionString(new ArithmeticException(null)).getFirst(300),
                is("Arithmetic Exception"));
    }

    @Test
    public void testMessageNormal() {
        assertThat("Message is normal",
                new UserFriendlyExceptionString(new ArithmeticException("2 == 2 != 3")).getFirst(300),
                is("Arithmetic Exception: 2 == 2 != 3"));
    }

    @Test
    public void runtimeExceptionShouldNotBePrinted() {
        // A plain RuntimeException shows only its message, without a class label.
        assertThat("Message is normal",
                new UserFriendlyExceptionString(new RuntimeException("normal", null)).getFirst(300),
                is("normal"));
    }

    @Test
    public void testRuntimeExceptionWithoutMessage() {
        // With no message at all, a fixed fallback text is expected instead of an empty string.
        assertThat("Message is null",
                new UserFriendlyExceptionString(new RuntimeException(null, null)).getFirst(300),
                is("Runtime exception without message"));
    }

    @Test
    public void testMessageToLong() {
        // The limit of 30 exactly covers "Arithmetic Exception: message " (22 plus 8 characters),
        // so the text is cut there and "..." is appended.
        assertThat("Message is to long",
                new UserFriendlyExceptionString(new ArithmeticException("message is to long")).getFirst(30),
                is("Arithmetic Exception: message ..."));
    }
}
