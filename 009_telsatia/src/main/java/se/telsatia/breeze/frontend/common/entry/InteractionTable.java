package se.telsatia.breeze.frontend.common.entry;

import se.telsatia.breeze.frontend.common.pp.PPEntryMainInterface;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.interaction.InteractionGroup;
import se.telsatia.map.common.interaction.InteractionGroupInterface;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.main.Project_GUI;

/**
 * Joins a Breeze view to the interaction of the analysis project of its page: the rows the view
 * selects become the observation selection of the project, and a selection made in the plots of
 * the project is handed to the view.
 */
public class InteractionTable implements InteractionGroupInterface {
    /**
     * A view whose rows are the observations of the project.
     */
    public interface InteractionObject {
        void doInteraction(InteractionArray interactionArray);

        int[] getSelectionRows();

        int getRowCount();
    }

    private static final int OBSERVATIONS = 1;
    private final Project_GUI project;
    private final InteractionObject object;

    private InteractionTable(Project_GUI project, InteractionObject object) {
        this.project = project;
        this.object = object;
    }

    public static InteractionTable create(BreezeProgressManager progress, PPEntryMainInterface pmi, InteractionObject object) {
        return new InteractionTable(pmi.getOrCreateEvinceProject(), object);
    }

    public Project_GUI getProject_GUI() {
        return project;
    }

    /**
     * Writes the rows selected in the view into the observation selection of the project.
     */
    @Override
    public void prepareInteraction() {
        InteractionArray array = project.getInteractionArray(project.getPrimaryCase(), OBSERVATIONS, object.getRowCount(), getGroupID());
        for (int row : object.getSelectionRows()) {
            // Rows the view could not find are -1.
            if (row >= 0 && row < array.size()) {
                array.set(row);
            }
        }
    }

    /**
     * Another part of the project changed the selection; the view shows the observations now
     * selected.
     */
    @Override
    public boolean doInteraction(InteractionInterface imi) {
        if (imi == this) {
            return false;
        }
        InteractionArray array = project.getInteractionArray(OBSERVATIONS, getGroupID());
        if (array != null) {
            object.doInteraction(array);
            return true;
        }
        return false;
    }

    @Override
    public void doInteractionGroup(InteractionArray selection) {
        object.doInteraction(selection);
    }

    @Override
    public int getGroupID() {
        return InteractionGroup.BASEGROUP;
    }

    @Override
    public void doQuickInteraction(InteractionInterface imi, int xpixel1, int ypixel1, int xpixel2, int ypixel2) {
    }

    @Override
    public void finishInteraction() {
    }

    @Override
    public void setInteractionFlag(byte flag) {
    }
}
