/*
 * Shows interaction settings as check boxes and turns them into an InteractionInterface flag:
 * unchecked interaction gives I_NONE, checked with "show only selected" gives I_VISIBLE, and
 * checked alone gives I_SELECTION. The starting state comes from an AbstractWindow at construction
 * or from an AbstractInit through beginWizard. The state goes back to a window through
 * applyChanges. While a wizard is attached, every change of either main box is written into its
 * interactionFlag by InteractivityChangedListener.
 */
package se.telsatia.map.common.interaction;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.wizard.AbstractInit;
import se.telsatia.map.main.window.AbstractWindow;

/**
 * A panel for changing interaction properties of a window or of an
 * AbstractInit.
 */
public class InteractionProperties extends CleanUpPanel {

    private final JCheckBox checkInteractive = new JCheckBox("Activate interaction");
    private final JCheckBox checkInteractiveVisible = new JCheckBox("Show only selected data");
    private final JCheckBox checkInteractionByAncestor = new JCheckBox("Interaction is only between related data");
    /**
     * Set by beginWizard and cleared by cleanUpChild; while null, box changes are not copied
     * anywhere.
     */
    private AbstractInit abstractInit;

    public InteractionProperties() {
        this(null);
    }

    public InteractionProperties(AbstractWindow aw) {
        super(new BorderLayout());
        JPanel backPanel = new JPanel(new GridBagLayout());
        backPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Options"));
        checkInteractive.setFont(new Font("Dialog", Font.PLAIN, 10));
        checkInteractionByAncestor.setFont(new Font("Dialog", Font.PLAIN, 10));
        checkInteractionByAncestor.setMargin(new Insets(2, 2, 2, 2));
        checkInteractionByAncestor.setSelected(true);
        checkInteractiveVisible.setFont(new Font("Dialog", Font.PLAIN, 10));

        add(backPanel, BorderLayout.CENTER);

        InteractivityChangedListener icl = new InteractivityChangedListener();

        // Keeps the dependent boxes enabled exactly when interaction is checked, so toggling the
        // main box greys them out or back in.
        checkInteractive.addItemListener(a -> {
            checkInteractiveVisible.setEnabled(checkInteractive.isSelected());
            checkInteractionByAncestor.setEnabled(checkInteractive.isSelected());
        });

        checkInteractive.addItemListener(icl);

        checkInteractiveVisible.setToolTipText(null);
        checkInteractiveVisible.addItemListener(icl);

        // Listeners are registered first, so this selection already runs them; abstractInit is
        // still null here, so only the enabling listener has an effect.
        if (aw == null) {
            checkInteractive.setSelected(true);
        } else {
            checkInteractive.setSelected(aw.hasInteractivity());
            checkInteractiveVisible.setSelected(aw.showOnlySelected());
        }
        backPanel.add(checkInteractive, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
        backPanel.add(checkInteractiveVisible, new GridBagConstraints(0, 1, 1, 1, 0, 1, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 5), 0, 0));
    }

    public void applyChanges(AbstractWindow window) {
        // A null window is ignored, and the window is only told when its flag actually differs.
        if (window != null && window.getInteractionFlag() != getInteractionFlag()) {
            window.setInteractionFlag(getInteractionFlag());
        }
    }

    public void beginWizard(AbstractInit abstractInit) {
        // Assigned before setInteractionFlag so that the resulting item events write the flag
        // straight back into this same AbstractInit.
        this.abstractInit = abstractInit;
        setInteractionFlag(abstractInit.interactionFlag);
    }

    public byte getInteractionFlag() {
        // Example: interaction checked and "show only selected" unchecked gives I_SELECTION (1).
        if (!checkInteractive.isSelected()) {
            return InteractionInterface.I_NONE;
        }
        if (checkInteractiveVisible.isSelected()) {
            return InteractionInterface.I_VISIBLE;
        }
        return InteractionInterface.I_SELECTION;
    }

    public boolean hasInteractionByAncestor() {
        return checkInteractionByAncestor.isSelected();
    }

    public boolean hasInteractivity() {
        return checkInteractive.isSelected();
    }

    public void setInteractionFlag(byte ivflag) {
        switch (ivflag) {
            case InteractionInterface.I_SELECTION:
                checkInteractive.setSelected(true);
                checkInteractiveVisible.setSelected(false);
                break;
            case InteractionInterface.I_VISIBLE:
                checkInteractive.setSelected(true);
                checkInteractiveVisible.setSelected(true);
                break;
            // Any value other than I_SELECTION or I_VISIBLE, I_NONE included, lands here and
            // leaves the visible box as it was.
            default:
                checkInteractive.setSelected(false);
        }
    }

    @Override
    protected void cleanUpChild() {
        // Dropping the wizard reference stops later box changes from writing into it.
        abstractInit = null;
    }

    class InteractivityChangedListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent ie) {
            if (abstractInit == null) {
                return;
            }

            // Runs for changes of the interaction box and of the visible box.
            abstractInit.interactionFlag = getInteractionFlag();
        }
    }
}
