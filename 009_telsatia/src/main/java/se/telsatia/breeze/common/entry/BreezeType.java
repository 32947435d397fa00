/*
 * Enumerates the application's sections, each with a display text and a theme colour, and derives
 * icon, title and folder names per section. getNext and getPrev step only through the first three
 * constants, Project, Analyse and Workflow, in declaration order, so reordering the constants
 * changes that navigation. toString returns the display text, so Analyse shows as "Model".
 */
package se.telsatia.breeze.common.entry;

import java.awt.Color;

import lombok.Getter;

import se.telsatia.breeze.frontend.common.swing.BreezeTheme;

@Getter
public enum BreezeType {
    Project("Project", BreezeTheme.PROJECT_COLOR),
    Analyse("Model", BreezeTheme.MODEL_COLOR),
    Workflow("Workflow", BreezeTheme.PLAY_COLOR),
    Settings("Settings", BreezeTheme.SETTINGS_COLOR),
    Connect("Connect", BreezeTheme.CONNECT_COLOR),
    Recordings("Recordings", BreezeTheme.RECORDINGS_COLOR),
    Recorder("Recorder", BreezeTheme.RECORDER_COLOR);
    
    private final String desc;
    private final Color color;

    private BreezeType(final String desc, final Color color) {
        this.desc = desc;
        this.color = color;
    }

    /**
     * Gives a lighter shade of the section colour, for example as the start of a gradient.
     */
    public Color getFromColor() {
        return color.brighter();
    }
    
    @Override
    public String toString() {
        return desc;
    }

    /**
     * Adds an "s" unless the text already ends with one, so "Model" becomes "Models" while
     * "Recordings" stays unchanged.
     */
    public String getDescs() {
        if (desc.endsWith("s")) {
            return desc;
        }
        return desc + "s";
    }

    /**
     * Project counts as a workflow section as well as Workflow itself.
     */
    public boolean isWorkflow() {
        return equals(Project) || equals(Workflow);
    }

    /**
     * Moves Project to Analyse and Analyse to Workflow; Workflow and every later constant return
     * null.
     */
    public BreezeType getNext() {
        int ordinal = ordinal();
        if (ordinal < BreezeType.Workflow.ordinal()) {
            return BreezeType.values()[ordinal + 1];
        }
        return null;
    }

    /**
     * Moves Workflow to Analyse and Analyse to Project; Project and every constant from Settings
     * on return null.
     */
    public BreezeType getPrev() {
        int ordinal = ordinal();
        if (ordinal > BreezeType.Project.ordinal() && ordinal < Settings.ordinal()) {
            return BreezeType.values()[ordinal - 1];
        }
        return null;
    }

    /**
     * Settings, Connect and Recordings have no icon and return null.
     */
    public String getIcon() {
        switch (this) {
        case Project:
            return "material/folder_open";
        case Analyse:
            return "material/analytics";
        case Workflow:
            return "Workflow_small";
        case Recorder:
            return "material/videocam";
        default:
            return null;
        }
    }

    public String getTitle() {
        switch (this) {
        case Project:
            return "Analyzer";
        case Analyse:
            return "Model";
        case Workflow:
            return "Workflow";
        case Recorder:
            return "Recorder";
        default:
            return null;
        }
    }

    /**
     * Only the first three sections map to a folder; any other section returns null.
     */
    public String getFolderName() {
        switch (this) {
        case Project:
            return "Record";
        case Analyse:
            return "Model";
        case Workflow:
            return "Play";
        default:
            return null;
        }
    }
}
