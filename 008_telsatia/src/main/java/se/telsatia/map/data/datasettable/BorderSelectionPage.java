/*
 * Selects observations lying within a user-given distance of the outer edge of the data set's
 * observations. doSelection records the selection type and hands the page to the project GUI,
 * while prepareInteraction runs the "shrink" script command with distance number + 1 and merges
 * the returned row numbers into the observation interaction array. Type 1 adds to the old
 * selection, type 2 keeps only returned rows that were already selected, and type 0 simply marks
 * the returned rows.
 */
package se.telsatia.map.data.datasettable;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JTextField;

import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.progress.ProgressManagerImpl;
import se.telsatia.map.common.selection.AbstractSelectionPage;
import se.telsatia.map.datasetcontainer.datainfo.AbstractDataInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.script.EvinceScriptCommands;
import se.telsatia.map.main.window.AbstractWindow;

/**
 * Selection page that selects observations within a given distance of the outer edge
 */

public class BorderSelectionPage extends AbstractSelectionPage {
    private final JTextField numberTextField = new JTextField();
    private AbstractDataInfo dataInfo;
    /**
     * 0 marks the returned rows, 1 adds them to the old selection and 2 keeps only rows that were
     * already selected.
     */
    private int selectionType = 0;

    public BorderSelectionPage(AbstractWindow win, DataSet dataSet) {
        super(win);
        // Without a data set dataInfo stays null, and prepareInteraction would then fail on it.
        if (dataSet != null)
            dataInfo = dataSet.getObsDataInfo();
        setLayout(new GridBagLayout());
        add(new JLabel("Number:"),
                new GridBagConstraints(0, 4, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 12, 0, 12), 0, 0));
        add(numberTextField, new GridBagConstraints(0, 5, 1, 1, 1, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(12, 12, 12, 12), 0, 0));
        numberTextField.setText(String.valueOf(2));
    }

    public AbstractWindow getWindow() {
        return window;
    }

    public void prepareInteraction() {
        Project_GUI gui = window.getProject_GUI();
        int groupID = dataInfo.getGroupID();
        final InteractionArray oldInteraction = gui.getInteractionArray(1, groupID);
        InteractionArray interactionToClone = null;
        // Types 1 and 2 read the old selection while the new array is filled, so they read from a
        // clone taken before any writes.
        if ((oldInteraction != null) && (selectionType != 0))
            interactionToClone = oldInteraction.cloneArray();
        else
            interactionToClone = oldInteraction;
        final InteractionArray interaction = gui.getInteractionArray(dataInfo.getCase(), 1,
                dataInfo.getRowCount(), groupID);
        // With no earlier selection, intersecting (type 2) can select nothing, so it returns
        // early; the other types use the new array as the old one.
        if ((oldInteraction == null) || (oldInteraction.size() == 0)) {
            if (selectionType == 2)
                return;
            interactionToClone = interaction;
        }
        final InteractionArray oldInteractionFinal = interactionToClone;
        ProgressManagerImpl progressManager = new ProgressManagerImpl() {
            public Object doWork() {
                // parseInt throws NumberFormatException when the field does not hold a whole
                // number.
                int number = Integer.parseInt(numberTextField.getText());
                Properties properties = new Properties();
                // The entered number is passed plus one, so the default 2 becomes a distance of
                // "3".
                properties.put("distance", String.valueOf(number + 1));
                properties.put("index", "true");
                properties.put("outeredge", "true");
                Double[] indices = (Double[]) EvinceScriptCommands.apply(getProgressManager(),
                        new Object[]{"shrink", dataInfo.getDataSet(), properties});
                int index;
                // Type 1 keeps every row that was already selected.
                if (selectionType == 1)
                    for (int i = 0; i < oldInteractionFinal.size(); i++)
                        if (oldInteractionFinal.get(i))
                            interaction.set(i);
                for (Double aDouble : indices) {
                    // The script returns one-based row numbers as doubles; 5.0 becomes index 4.
                    index = aDouble.intValue() - 1;
                    if (selectionType == 2)
                        interaction.set(index, ((index < oldInteractionFinal.size()) &&
                                oldInteractionFinal.get(index)));
                    else
                        interaction.set(index);
                }
                return null;
            }
        };
        // Runs doWork through the progress manager.
        progressManager.invokeNow();
    }

    protected void cleanUpChild() {
        super.cleanUpChild();
        window = null;
        dataInfo = null;
    }

    protected void doSelection(int type) {
        selectionType = type;
        window.getProject_GUI().doInteraction(this);
    }

    protected void initPage(AbstractWindow abstractWindow) {}
}
