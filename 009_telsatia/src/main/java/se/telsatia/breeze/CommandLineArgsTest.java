package se.telsatia.breeze;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.nullValue;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

/**
 * Unit tests for {@link CommandLineArgs}.
 *
 * These tests document expected behavior for turning raw JVM command-line args
 * (String[]) into a typed {@link CommandLineArgs} instance.
 */
public class CommandLineArgsTest {

    /**
     * Boolean switches like -fullscreen should set the flag to true.
     * Verifies that the 'fullscreen' option is detected with a simple style arg.
     */
    @Test
    public void shouldSetFullscreenFromCommandLine() {
        // CommandLineArgs is expected to read "fullscreen" as a boolean flag of the parser, with a
        // default of false.
        CommandLineArgs args = new CommandLineArgs(new String[]{"-fullscreen"});
        assertThat(args.isFullscreen(), equalTo(true));
    }

    /**
     * Absence of -fullscreen must keep the default value false.
     * Guards against accidental sticky defaults.
     */
    @Test
    public void shouldDefaultToFullscreenFalse() {
        CommandLineArgs args = new CommandLineArgs(new String[]{});
        assertThat(args.isFullscreen(), equalTo(false));
    }

    // ---- defaults for string paths ----

    /**
     * If -workspace is not provided, the path must be null.
     * Ensures we don't invent a default workspace location.
     */
    @Test
    public void shouldDefaultToWorkspacePathNull() {
        CommandLineArgs args = new CommandLineArgs(new String[]{});
        // A missing workspace yields null, not an empty string or a made-up path.
        assertThat(args.workspacePath(), is(nullValue()));
    }

    /**
     * -workspace=VALUE (Windows-style path) must map to the exact string.
     * Verifies that ':' and '\\' are not mangled during parsing.
     */
    @Test
    public void shouldSetWorkspacePath() {
        // Backslashes and the drive colon must pass through unchanged, because only keys are
        // normalized.
        CommandLineArgs args = new CommandLineArgs(new String[]{"-workspace=C:\\thework"});
        assertThat(args.workspacePath(), equalTo("C:\\thework"));
    }

    // ---- multiple flags at once ----

    /**
     * Combined flags in one command should each be detected independently.
     * Sanity-checks the parser with a realistic mixed input.
     */
    @Test
    public void shouldSetSeveralArguments() {
        // Each token here is a flag or has '=', so no token is taken as another token's value.
        CommandLineArgs args = new CommandLineArgs(new String[]{"-fullscreen", "-development", "-workspace=C:\\thework"});
        assertThat(args.isFullscreen(), equalTo(true));
        assertThat(args.isDevelopment(), equalTo(true));
        assertThat(args.workspacePath(), equalTo("C:\\thework"));
    }

    // ---- cursor and touchscreen ----

    /**
     * Default behavior: cursor should be visible unless explicitly hidden
     * with -hidecursor.
     */
    @Test
    public void shouldDefaultToShowCursorTrue() {
        CommandLineArgs args = new CommandLineArgs(new String[]{});
        // showCursor defaults to true, unlike the other switches here, which default to false.
        assertThat(args.showCursor(), equalTo(true));
    }

    /**
     * -hidecursor must set showCursor=false, overriding the default.
     * Validates the negative flag path.
     */
    @Test
    public void shouldHideCursorWhenHideCursorFlagIsUsed() {
        // A separate "hidecursor" key drives showCursor to false. This is not the same as a
        // --no-showcursor negation.
        CommandLineArgs args = new CommandLineArgs(new String[]{"-hidecursor"});
        assertThat(args.showCursor(), equalTo(false));
    }

    /**
     * Even with -showcursor provided, the flag remains true.
     */
    @Test
    public void shouldAllowShowCursorExplicitly() {
        // Passing "showcursor" explicitly must not flip the result. It stays true, as with the
        // default.
        CommandLineArgs args = new CommandLineArgs(new String[]{"-showcursor"});
        assertThat(args.showCursor(), equalTo(true));
    }

    /**
     * -touchscreen must turn the touch flag on.
     * Quick check for the touch-optimized UI switch.
     */
    @Test
    public void shouldSetTouchscreenTrue() {
        CommandLineArgs args = new CommandLineArgs(new String[]{"-touchscreen"});
        assertThat(args.isTouchScreen(), equalTo(true));
    }

    /**
     * Absence of -touchscreen must keep the default false.
     * Prevents implicit activation of touch-specific behavior.
     */
    @Test
    public void shouldDefaultToTouchscreenFalse() {
        CommandLineArgs args = new CommandLineArgs(new String[]{});
        assertThat(args.isTouchScreen(), equalTo(false));
    }

    // ---- development ----

    /**
     * -development must turn development mode on.
     */
    @Test
    public void shouldSetDevelopmentTrue() {
        CommandLineArgs args = new CommandLineArgs(new String[]{"-development"});
        assertThat(args.isDevelopment(), equalTo(true));
    }

    /**
     * Absence of -development must keep the default false.
     */
    @Test
    public void shouldDefaultToDevelopmentFalse() {
        CommandLineArgs args = new CommandLineArgs(new String[]{});
        assertThat(args.isDevelopment(), equalTo(false));
    }

    // ---- value forms ----

    /**
     * -workspace with the value in the next argument should work (no '=' required).
     * Confirms the parser supports the "separate value" form.
     */
    @Test
    public void shouldSupportWorkspaceWithEqualsAndSpace() {
        // "C:\\thework" does not start with '-', so the parser takes it as the value of
        // "-workspace".
        CommandLineArgs args = new CommandLineArgs(new String[]{"-workspace", "C:\\thework"});
        assertThat(args.workspacePath(), equalTo("C:\\thework"));
    }

    // ---- case-insensitive keys ----

    /**
     * Keys should be matched case-insensitively.
     * Mixes upper/lower case and '-workspace=' with mixed casing.
     */
    @Test
    public void shouldBeCaseInsensitive() {
        // Key case is folded, but the case of the value "C:\\abc" must be kept.
        CommandLineArgs args = new CommandLineArgs(new String[]{"-FULLSCREEN", "-WorkSpace=C:\\abc"});
        assertThat(args.isFullscreen(), equalTo(true));
        assertThat(args.workspacePath(), equalTo("C:\\abc"));
    }
}
