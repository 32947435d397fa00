package se.telsatia.breeze;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Test;
import org.slf4j.LoggerFactory;

public class ReleaseVerificationTest {

    /**
     * Verify that we don't accidentally leave TRACE logging enabled
     * during a release.
     */
    @Test
    public void shouldNotHaveTraceLoggingEnabled() {
        // The logger named "test" reflects whatever root or default level the logging
        // configuration sets, so this fails if that config enables TRACE.
        MatcherAssert.assertThat(LoggerFactory.getLogger("test").isTraceEnabled(),
            CoreMatchers.is(false));
    }
}
