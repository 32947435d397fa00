/*
 * Wraps a CommandLineArgsParser over the raw arguments and exposes typed settings with defaults.
 * The factories give either no arguments or a single "-startserver" argument. Construction has one
 * side effect: the projectFeature flag sets a static field on BreezeFrame.
 */
package se.telsatia.breeze;

import se.telsatia.breeze.frontend.BreezeFrame;

public class CommandLineArgs {

    protected final CommandLineArgsParser parser;
    private final String[] args;

    public static CommandLineArgs defaults() {
        return new CommandLineArgs(new String[0]);
    }

    public static CommandLineArgs hardwareDefaults() {
        return new CommandLineArgs(new String[]{"-startserver"});
    }

    public CommandLineArgs(String[] args) {
        this.args = args;
        parser = new CommandLineArgsParser(args);

        // Once any instance sees the flag, the static field stays true; nothing here sets it back
        // to false.
        if (parser.getFlag("projectFeature", false)) {
            BreezeFrame.projectFeature = true;
        }
    }

    public boolean isFullscreen() {
        return parser.getFlag("fullscreen", false);
    }

    /**
     * Defaults to true. hidecursor overrides showcursor, so passing both flags gives false.
     */
    public boolean showCursor() {
        boolean showCursor = parser.getFlag("showcursor", true);

        if (parser.getFlag("hidecursor", false)) {
            showCursor = false;
        }

        return showCursor;
    }

    public boolean isTouchScreen() {
        return parser.getFlag("touchscreen", false);
    }

    public boolean isDevelopment() {
        return parser.getFlag("development", false);
    }

    public String workspacePath() {
        return parser.getString("workspace", null);
    }

    /**
     * Returns the same array that was passed in, not a copy.
     */
    public String[] getArgs() {
        return args;
    }

    public int getInt(String key, int defaultValue) {
        return parser.getInt(key, defaultValue);
    }
}
