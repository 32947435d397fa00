package se.telsatia.map.common.selection;

import java.awt.GridLayout;
import java.awt.Point;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.interaction.InteractionInterface;
import se.telsatia.map.main.window.AbstractWindow;

/**
 * The part of the selection dialog every window shares: which data of the window the other
 * windows are shown (the selected, all, the unselected or none). Changing it runs the window's
 * interaction again. The same choice is offered as radio buttons, a toolbar and in the window's
 * popup menu.
 */
public class CommonSelection extends CleanUpPanel implements InteractionInterface {

    /**
     * These values index NAMES and both button arrays, so their order must match NAMES.
     */
    public static final byte SELECTED = 0;
    public static final byte ALL = 1;
    public static final byte UNSELECTED = 2;
    public static final byte NONE = 3;

    private static final String[] NAMES = { "Selected", "All", "Unselected", "None" };

    private AbstractWindow window;
    private byte selectionType = SELECTED;
    private final AbstractButton[] radioButtons = new AbstractButton[NAMES.length];
    private final AbstractButton[] toolButtons = new AbstractButton[NAMES.length];
    private final JToolBar selectionToolBar = new JToolBar();

    public CommonSelection(AbstractWindow window) {
        // One row per choice.
        super(new GridLayout(NAMES.length, 1));
        this.window = window;
        setBorder(BorderFactory.createTitledBorder("Interaction"));
        ButtonGroup radioGroup = new ButtonGroup();
        ButtonGroup toolGroup = new ButtonGroup();
        selectionToolBar.setFloatable(false);
        for (byte type = 0; type < NAMES.length; type++) {
            // A per-iteration copy, so each listener keeps its own type.
            final byte buttonType = type;
            // Only the button of the starting type, SELECTED, begins selected.
            radioButtons[type] = new JRadioButton(NAMES[type], type == selectionType);
            radioButtons[type].addActionListener(e -> setSelectionType(buttonType));
            radioGroup.add(radioButtons[type]);
            add(radioButtons[type]);

            toolButtons[type] = new JToggleButton(NAMES[type], type == selectionType);
            toolButtons[type].setToolTipText("Interaction with " + NAMES[type].toLowerCase() + " data");
            toolButtons[type].addActionListener(e -> setSelectionType(buttonType));
            toolGroup.add(toolButtons[type]);
            selectionToolBar.add(toolButtons[type]);
        }
    }

    public AbstractWindow getWindow() {
        return window;
    }

    /**
     * @return {@link #SELECTED}, {@link #ALL}, {@link #UNSELECTED} or {@link #NONE}
     */
    public byte getSelectionType() {
        return selectionType;
    }

    public JToolBar getSelectionToolBar() {
        return selectionToolBar;
    }

    /**
     * Shows the other windows the data of the given type and updates all buttons.
     */
    public void setSelectionType(byte type) {
        // Both button groups are updated before the equality check, so a popup or code call brings
        // them in line. setSelected fires no action event, so this does not call back here.
        radioButtons[type].setSelected(true);
        toolButtons[type].setSelected(true);
        // Choosing the current type again does not run the interaction again.
        if (selectionType == type) {
            return;
        }
        selectionType = type;
        // After cleanup the window is null, and only the buttons change.
        if (window != null && window.getProject_GUI() != null) {
            window.getProject_GUI().doInteraction(this);
        }
    }

    /**
     * Adds the interaction choice to the popup menu of the window.
     *
     * @param p     where the popup was opened
     * @param popup the popup menu of the window
     * @return true when items were added
     */
    public boolean addToWindowPopup(Point p, JPopupMenu popup) {
        // The menu is rebuilt on each call from the current type. Its group is separate;
        // setSelectionType updates the panel's buttons.
        JMenu menu = new JMenu("Interaction");
        ButtonGroup group = new ButtonGroup();
        for (byte type = 0; type < NAMES.length; type++) {
            final byte itemType = type;
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(NAMES[type], type == selectionType);
            item.addActionListener(e -> setSelectionType(itemType));
            group.add(item);
            menu.add(item);
        }
        popup.add(menu);
        // Always true.
        return true;
    }

    @Override
    public boolean doInteraction(InteractionInterface imi) {
        // This panel reacts to no other window's interaction.
        return false;
    }

    @Override
    public void doQuickInteraction(InteractionInterface imi, int xpixel1, int ypixel1, int xpixel2, int ypixel2) {
    }

    /**
     * The window prepares its interaction arrays for the new type.
     */
    @Override
    public void prepareInteraction() {
        if (window != null) {
            window.prepareInteraction();
        }
    }

    @Override
    public void finishInteraction() {
    }

    @Override
    public void setInteractionFlag(byte flag) {
    }

    @Override
    protected void cleanUpChild() {
        // Drops the window; later calls skip it.
        window = null;
    }
}
