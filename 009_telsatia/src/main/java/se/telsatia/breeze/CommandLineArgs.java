/*
 * Turns raw command-line arguments into named options through CommandLineArgsParser, with a
 * default for each flag and string.
 */
package se.telsatia.breeze;

import se.telsatia.breeze.frontend.BreezeFrame;

public class CommandLineArgs  {

	protected final CommandLineArgsParser parser;
	private final String[] args;
	
	public static CommandLineArgs defaults() {
		String[] args = {};
		return new CommandLineArgs(args);
	}
	
	/**
	 * Same as defaults, except that the startserver flag is set.
	 */
	public static CommandLineArgs hardwareDefaults() {
		String[] args = {"-startserver"};
		return new CommandLineArgs(args);
	}
	
	public CommandLineArgs(String[] args)  {
		this.args = args;
		parser = new CommandLineArgsParser(args);
		// Only ever sets the static projectFeature to true, and never clears it.
		if (parser.getFlag("projectFeature", false)) {
			BreezeFrame.projectFeature = true;
		}
	}
	
	public boolean isFullscreen() {
		return parser.getFlag("fullscreen", false);
	}
	
	/**
	 * Shown by default; hidecursor overrides showcursor whenever both are given.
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
	
	/**
	 * If launched for development
	 */
	public boolean isDevelopment() {
		return parser.getFlag("development", false);
	}

	/**
	 * Null when no workspace option was passed.
	 */
	public String workspacePath() {
		return parser.getString("workspace", null);
	}

	public String[] getArgs() {
		return args;
	}
	
}
