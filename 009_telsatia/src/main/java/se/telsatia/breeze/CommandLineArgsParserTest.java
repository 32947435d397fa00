package se.telsatia.breeze;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.CoreMatchers.sameInstance;
import static org.hamcrest.MatcherAssert.assertThat;

import org.junit.Test;

/**
 * Unit tests for {@link CommandLineArgsParser}.
 *
 * Design goals verified:
 * - Dash-prefixed flags, '--no-' negation, key=value, key VALUE, and boolean literal values
 * - Case-insensitive lookups and name normalization
 * - Last-occurrence-wins
 * - Typed parsing with defaults, has-key detection, and aliasing
 * - Defensive handling of invalid numbers and missing values
 */
public class CommandLineArgsParserTest {

    // ---------- presence / boolean semantics ----------

    /**
     * Plain dash flag means TRUE when no value token follows.
     * Verifies basic parse -> canonical key -> boolean true.
     */
    @Test
    public void parsesSimpleFlag() {
        CommandLineArgsParser p = new CommandLineArgsParser(new String[]{"-fullscreen"});
        // "fullscreen" is the last token, so no value can follow it and it is marked on.
        assertThat(p.getFlag("fullscreen", false), is(true));
    }

    /**
     * Flag not present should return the provided default exactly.
     * Ensures no accidental heuristics.
     */
    @Test
    public void defaultFlagWhenMissing() {
        CommandLineArgsParser p = new CommandLineArgsParser(new String[0]);
        assertThat(p.getFlag("fullscreen", false), is(false));
        assertThat(p.getFlag("fullscreen", true), is(true));
    }

    /**
     * '--no-' prefix negates a flag.
     * Confirms negation is recognized and beats the default.
     */
    @Test
    public void parsesNoPrefixedNegation() {
        CommandLineArgsParser p = new CommandLineArgsParser(new String[]{"--no-fullscreen"});
        // The off mark beats the default of true because getFlag checks off before it falls back
        // to the default.
        assertThat(p.getFlag("fullscreen", true), is(false));
    }

    /**
     * Last write wins for contradictory ON/OFF/ON sequence.
     * Ensures later ON overrides earlier OFF/ON.
     */
    @Test
    public void lastOneWinsForFlags() {
        // Last occurrence decides on several positions: ON -> OFF -> ON
        CommandLineArgsParser p = new CommandLineArgsParser(new String[]{"-fullscreen", "--no-fullscreen", "-fullscreen"});
        // Each markOn or markOff call clears the opposite set, so the final token alone decides
        // the result.
        assertThat(p.getFlag("fullscreen", false), is(true));
    }

    // ---------- key/value handling ----------

    /**
     * key=value captured as string.
     * Verifies the '=' form for string values.
     */
    @Test
    public void parsesKeyEqualsValue() {
        // The value keeps its original case and backslashes; only the key part is normalized.
        CommandLineArgsParser p = new CommandLineArgsParser(new String[]{"-workspace=C:\\data"});
        assertThat(p.getString("workspace", null), equalTo("C:\\data"));
    }

    /**
     * key then value as the next non-dash token.
     * Confirms the 'key VALUE' form is consumed correctly.
     */
    @Test
    public void parsesKeyThenValueAsNextToken() {
        CommandLineArgsParser p = new CommandLineArgsParser(new String[]{"-workspace", "/tmp/ws"});
        assertThat(p.getString("workspace", null), equalTo("/tmp/ws"));
    }

    /**
     * Next token begins with '-', so it must not be consumed as value.
     * Verifies tokenization rule and that the string value is absent.
     */
    @Test
    public void doesNotConsumeNextOptionAsValue() {
        // A next token starting with '-' is not taken as a value, so "workspace" becomes an on
        // flag with no kv entry.
        CommandLineArgsParser p = new CommandLineArgsParser(new String[]{"-workspace", "-fullscreen"});
        // Since the next token starts with '-', we should NOT consume it as the value
        assertThat(p.getString("workspace", "default"), equalTo("default"));
        assertThat(p.getFlag("fullscreen", false), is(true));
    }

    /**
     * Case-insensitive keys across flags and key=value forms.
     * Normalization collapses case and separators (e.g., 'WorkSPACE' == 'workspace').
     */
    @Test
    public void caseInsensitiveKeys() {
        // The whole token is trimmed but only the key is lowercased, so the value "C:/x" comes
        // back unchanged.
        CommandLineArgsParser p = new CommandLineArgsParser(new String[]{"-FULLSCREEN", "-WorkSPACE=C:/x"});
        assertThat(p.getFlag("fullscreen", false), is(true));
        assertThat(p.getString("workspace", null), equalTo("C:/x"));
    }

    // ---------- boolean literals in =form ----------

    /**
     * Boolean literal values (true/false/1/0) control flags like switches.
     * Confirms '=' form with booleans sets/clears the flag as expected.
     */
    @Test
    public void booleanLiteralValuesInfluenceFlags() {
        CommandLineArgsParser p1 = new CommandLineArgsParser(new String[]{"-fullscreen=false"});
        CommandLineArgsParser p2 = new CommandLineArgsParser(new String[]{"-fullscreen=true"});
        CommandLineArgsParser p3 = new CommandLineArgsParser(new String[]{"-fullscreen=0"});
        CommandLineArgsParser p4 = new CommandLineArgsParser(new String[]{"-fullscreen=1"});
        // Each default is the opposite of the expected result, so a pass proves the literal was
        // read and the default was not used.
        assertThat(p1.getFlag("fullscreen", true), is(false));
        assertThat(p2.getFlag("fullscreen", false), is(true));
        assertThat(p3.getFlag("fullscreen", true), is(false));
        assertThat(p4.getFlag("fullscreen", false), is(true));
    }

    // ---------- typed getters with defaults & errors ----------

    /**
     * Invalid numeric strings must fall back to defaults without throwing.
     * Covers int, long, and double parsing failures.
     */
    @Test
    public void typedGettersReturnDefaultsOnMissingOrInvalid() {
        // These values are not boolean literals, so they go only into kv and each typed getter
        // falls back after its parse fails.
        CommandLineArgsParser p = new CommandLineArgsParser(new String[]{
                "-intv=abc",
                "-longv=xyz",
                "-doublev=???"
        });
        assertThat(p.getInt("intv", 42), is(42));
        assertThat(p.getLong("longv", 7L), is(7L));
        assertThat(p.getDouble("doublev", 3.14), is(3.14));
    }

    /**
     * Valid numeric strings should parse to their typed values.
     * Sanity check for int, long, and double.
     */
    @Test
    public void typedGettersParseValues() {
        CommandLineArgsParser p = new CommandLineArgsParser(new String[]{
                "-intv=123",
                "-longv=9999999999",
                "-doublev=2.5"
        });
        assertThat(p.getInt("intv", 0), is(123));
        // This value is larger than Integer.MAX_VALUE, so it can only be read with getLong.
        assertThat(p.getLong("longv", 0L), is(9_999_999_999L));
        assertThat(p.getDouble("doublev", 0.0), is(2.5));
    }

    // ---------- hasKey semantics ----------

    /**
     * hasKey should report true for flags and key=value entries, false otherwise.
     * Confirms presence detection independent of boolean value.
     */
    @Test
    public void hasKeyDetectsPresence() {
        // The three entries reach hasKey three ways: the on set for "a", kv plus on for "b=1", and
        // the off set for "c".
        CommandLineArgsParser p = new CommandLineArgsParser(new String[]{"-a", "-b=1", "--no-c"});
        assertThat(p.hasKey("a"), is(true));
        assertThat(p.hasKey("b"), is(true));
        assertThat(p.hasKey("c"), is(true));
        assertThat(p.hasKey("d"), is(false));
    }

    // ---------- aliases ----------

    /**
     * Aliases resolve to canonical keys for flags and values.
     * Example: -fs for fullscreen, -wrk for workspace.
     */
    @Test
    public void aliasesWorkForFlagsAndValues() {
        CommandLineArgsParser p = new CommandLineArgsParser(new String[]{"-fs", "-wrk=/ws"});
        // The flag is stored under "fs". The lookup misses on "fullscreen" and then matches on the
        // alias.
        assertThat(p.getFlag("fullscreen", false, "fs"), is(true));
        assertThat(p.getString("workspace", null, "wrk"), equalTo("/ws"));
    }

    // ---------- robustness & behaviors ----------

    /**
     * Non-dash token with '=' is accepted as key=value.
     * Example: path=/data/in captured as string.
     */
    @Test
    public void bareKeyEqualsWithoutDashesIsAccepted() {
        // This form goes through the bare-assignment branch and is never added to the positional
        // list.
        CommandLineArgsParser p = new CommandLineArgsParser(new String[]{"path=/data/in"});
        assertThat(p.getString("path", null), equalTo("/data/in"));
    }

    /**
     * getRawArgs returns a detached clone that preserves the input array.
     * Mutating the clone must not affect subsequent calls.
     */
    @Test
    public void getRawArgsReturnsCloneAndIsStable() {
        String[] in = new String[]{"-a", "-b=2"};
        CommandLineArgsParser p = new CommandLineArgsParser(in);

        String[] out1 = p.getRawArgs();
        String[] out2 = p.getRawArgs();

        // Each call clones the array, so two calls return different instances with equal contents.
        assertThat(out1, not(sameInstance(out2))); // distinct clones
        assertThat(out1.length, is(in.length));
        assertThat(out1[0], equalTo("-a"));

        // Mutating the returned array shouldn't affect future calls
        out1[0] = "mutated";
        assertThat(p.getRawArgs()[0], equalTo("-a"));
    }

    /**
     * Last occurrence wins when ON is followed later by OFF.
     * Confirms override semantics.
     */
    @Test
    public void negationBeatsPriorEnable() {
        // Enable first, then negate later -> last occurrence wins
        CommandLineArgsParser p = new CommandLineArgsParser(new String[]{"-feature", "--no-feature"});
        // The default here is true, so returning false proves the later negation took effect.
        assertThat(p.getFlag("feature", true), is(false));
    }

    /**
     * Last occurrence wins when OFF is followed later by ON.
     * Confirms override semantics.
     */
    @Test
    public void enableBeatsPriorNegation() {
        CommandLineArgsParser p = new CommandLineArgsParser(new String[]{"--no-feature", "-feature"});
        assertThat(p.getFlag("feature", false), is(true));
    }

    /**
     * Any tokens that don't start with '-' are positional (e.g., file names).
     * Should preserve order while also honoring flags.
     */
    @Test
    public void positionalArgumentsAreCollected_withExplicitFlagValue() {
        // The key is followed by '=', so its value is not taken from the next token, and
        // "anotherfile.raw" stays positional.
        CommandLineArgsParser p = new CommandLineArgsParser(
                new String[]{"C:\\data\\measurement.raw", "-fullscreen=true", "anotherfile.raw"}
        );
        assertThat(p.getPositional().size(), is(2));
        assertThat(p.getPositional().get(0), equalTo("C:\\data\\measurement.raw"));
        assertThat(p.getPositional().get(1), equalTo("anotherfile.raw"));

        assertThat(p.getFlag("fullscreen", false), is(true));
    }

    /**
     * Tokens after '--' are always treated as positional.
     * This mirrors POSIX behavior to terminate options parsing.
     */
    @Test
    public void positionalArgumentsAfterDoubleDashAreCollected() {
        // "--" stops option parsing, so "-fullscreen" before it is still a flag.
        CommandLineArgsParser p = new CommandLineArgsParser(
                new String[]{"-fullscreen", "--", "C:\\data\\a.raw", "b.raw"}
        );
        assertThat(p.getFlag("fullscreen", false), is(true));
        assertThat(p.getPositional().size(), is(2));
        assertThat(p.getPositional().get(0), equalTo("C:\\data\\a.raw"));
        assertThat(p.getPositional().get(1), equalTo("b.raw"));
    }

    /**
     * camelCase keys normalize to the same canonical key.
     * Verifies '-numberOfCameras=NUM' is read back via 'numberOfCameras'.
     */
    @Test
    public void shouldParseNumberOfCamerasWithCamelCaseEquals() {
        for (int i = 0; i <= 10; i++) {
            // normalizing makes "numberOfCameras" and "numberofcameras" the same key. The range
            // includes 0 and 1, which also set the flag on or off as boolean literals, and the int
            // still reads correctly.
            CommandLineArgsParser v1 = new CommandLineArgsParser(new String[]{"-numberOfCameras=" + i});
            assertThat(v1.getInt("numberOfCameras", 0), equalTo(i));
        }
    }

    /**
     * key=true sets boolean true.
     * Covers '=' form with boolean literal for visibility switches like tray/fullscreen.
     */
    @Test
    public void shouldParseShowTrayEqualsTrue() {
        CommandLineArgsParser v2 = new CommandLineArgsParser(new String[]{"-showTray=true"});
        // The key is stored lowercased, as "showtray", and the lookup normalizes "showTray" to
        // that same key.
        assertThat(v2.getFlag("showTray", false), equalTo(true));
    }

    /**
     * key=false clears boolean.
     * Mirrors the positive case with explicit false.
     */
    @Test
    public void shouldParseShowTrayEqualsFalse() {
        CommandLineArgsParser v2 = new CommandLineArgsParser(new String[]{"-showTray=false"});
        assertThat(v2.getFlag("showTray", true), equalTo(false));
    }
}
