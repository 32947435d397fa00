/*
 * Builds a settings page with two parts: a column of mutually exclusive radio buttons on the left,
 * and on the right a card area that shows the settings panel tied to the chosen button, with an
 * optional global panel below it. Each button carries a text key made from an int. Registering a
 * panel that an earlier button already uses maps the new key to the earlier key, so both buttons
 * show the same card. Selecting a button tells its panel which key was chosen, switches the card
 * and notifies the owning frame. The outer class forwards int-keyed calls to the inner radio panel
 * as strings.
 */
package se.telsatia.map.plot.axisplot.settings;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import se.telsatia.map.common.cleanup.CleanUpPanel;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.wizard.PageInterface;
import se.telsatia.map.main.layer.AbstractAdvancedFrame;

public class DefaultSettingsCardPanel extends CleanUpPanel implements PageInterface {
    private class RadioButtonPanel extends CleanUpPanel {
	private class JExtendedRadioButton extends JRadioButton {
	    /**
	     * Key of this button as text, made from an int by the outer class. It is also the card
	     * name unless eqconstrainsMap redirects it.
	     */
	    private final String constrains;
	    private AbstractSettingsPanel panel;
	    
	    public JExtendedRadioButton(String constrains) {
		this.constrains = constrains;
	    }
	    
	    public AbstractSettingsPanel getAbstractPanel() {
		return panel;
	    }

	    public String getConstrains() {
		return constrains;
	    }
	    
	    /**
	     * Lets the attached panel adapt to the key of the button just chosen. A button with no
	     * panel does nothing here.
	     */
	    public void pageShown() {
		if(panel != null) {
		    panel.pageShown(constrains);
		}
	    }
	    
	    public void setAbstractPanel(AbstractSettingsPanel panel) {
		this.panel = panel;
	    }
	}
	
	private class RadioButtonListener implements ItemListener {
	    @Override
	    public void itemStateChanged(ItemEvent evt) {
		// Only selection is handled. The deselect event that the ButtonGroup fires for the
		// previously chosen button is ignored.
		if (evt.getStateChange() == ItemEvent.SELECTED) {
		    currentRadioButton = (JExtendedRadioButton) evt.getItem();
		    currentRadioButton.pageShown();
		    if (settingsCardPanel != null) {
			try {
			    String constrains = currentRadioButton.constrains;
			    // A key whose panel was first registered under another key is redirected to that
			    // key's card. For example, if key "3" was added with the same panel as "1", the
			    // map holds 3→1, and choosing button 3 shows card "1".
			    String newconstrains = eqconstrainsMap.get(constrains);
			    if (newconstrains == null) {
				newconstrains = constrains;
			    }
			    cardLayout.show(settingsCardPanel, newconstrains);
			} catch (Exception e) {
			}
		    }
		    // Runs on every selection, including the automatic one made when the first button is
		    // added.
		    advanceFrame.radioButtonChanged(currentRadioButton);
		}
	    }
        }
	
	private RadioButtonListener radioButtonListener = new RadioButtonListener();
	/**
	 * Number of buttons added. The loops below read components 0 to radiocount-1 and cast them, so
	 * only buttons may be added to this panel.
	 */
	private int radiocount = 0;
	private final ButtonGroup radioButtonGroup = new ButtonGroup();
	private JExtendedRadioButton currentRadioButton;
	
	public RadioButtonPanel() {
	    super("RadioButtonPanel", new GridBagLayout());
	    setBorder(EvinceBorderFactory.createEvinceBorder("Options"));
	}
	
	public JRadioButton addRadioButton(String label, String constrains, AbstractSettingsPanel panel) {
	    JExtendedRadioButton rb = new JExtendedRadioButton(constrains);
	    rb.setText(label);
	    rb.setAbstractPanel(panel);
	    // Each button gets its own grid row, in the order it was added, aligned left.
	    add(rb, new GridBagConstraints(0, radiocount, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	    rb.addItemListener(radioButtonListener);
	    radioButtonGroup.add(rb);
	    radiocount++;
	    // The first button added becomes selected, and its item event runs the listener at once.
	    // From the outer add, this happens before that button's card exists, so no card switch
	    // occurs then, and the card layout shows its first card by default.
	    if (currentRadioButton == null) {
		setSelected(constrains);
	    }
	    return rb;
	}
		
	/**
	 * Returns the key of the first button whose panel equals the argument, or null if there is
	 * none. A null argument also gives null, because buttons without a panel are skipped.
	 */
	public String getConstrains(AbstractSettingsPanel panel) {
	    Enumeration<AbstractButton> enumeration = radioButtonGroup.getElements();
	    while (enumeration.hasMoreElements()) {
		JExtendedRadioButton component = (JExtendedRadioButton) enumeration.nextElement();
		if (component.getAbstractPanel() != null && component.getAbstractPanel().equals(panel)) {
		    return component.getConstrains();
		}
	    }
	    return null;
	}
	
	public JRadioButton getCurrentRadioButton() {
	    return currentRadioButton;
	}
	
	/**
	 * Keys are built with String.valueOf(int), so parsing returns the original int. A result of -1
	 * means nothing is selected yet.
	 */
	public int getSelected() {
	    if(currentRadioButton != null) {
		return Integer.parseInt(currentRadioButton.getConstrains());
	    }
	    return -1;
	}
	
	public JPanel getSelectedPanel() {
	    if(currentRadioButton != null) {
		return currentRadioButton.getAbstractPanel();
	    }
	    return null;
	}
	
	public boolean isEnabled(String constrains) {
	    for (int i = 0; i < radiocount; i++) {
		JExtendedRadioButton component = (JExtendedRadioButton) getComponent(i);
		if (component.getConstrains().equals(constrains)) {
		    return component.isEnabled();
		}
	    }
	    return false;
	}
	
	/**
	 * Changes every button with a matching key. An unknown key changes nothing.
	 */
	public void setEnabled(String constrains, boolean enabled) {
        	for (int i = 0; i < radiocount; i++) {
        	    JExtendedRadioButton component = (JExtendedRadioButton) getComponent(i);
        	    if (component.getConstrains().equals(constrains)) {
        		component.setEnabled(enabled);
        	    }
        	}
	}

	/**
	 * Stops at the first match, and an unknown key leaves the selection as it was. Selecting a
	 * button fires the listener only if it was not already selected.
	 */
	public void setSelected(String constrains) {
	    for (int i = 0; i < radiocount; i++) {
		JExtendedRadioButton component = (JExtendedRadioButton) getComponent(i);
		if (component.getConstrains().equals(constrains)) {
		    component.setSelected(true);
		    currentRadioButton = component;
		    break;
		}
	    }
	}

	@Override
	protected void cleanUpChild() {
	    Enumeration<AbstractButton> enumeration = radioButtonGroup.getElements();
	    while(enumeration.hasMoreElements()) {
		JExtendedRadioButton rb = (JExtendedRadioButton) enumeration.nextElement();
		if(rb.getAbstractPanel() != null) {
		    rb.getAbstractPanel().cleanUp();
		    rb.setAbstractPanel(null);
		    rb.removeItemListener(radioButtonListener);
		}
	    }
	    radioButtonListener = null;
	}
    }

    private RadioButtonPanel radioButtonPanel = new RadioButtonPanel();
    private final JPanel settingsPanel = new JPanel(new BorderLayout());
    /**
     * Stays null until getSettingsCardPanel first creates it.
     */
    private JPanel settingsCardPanel = null;
    private final CardLayout cardLayout = new CardLayout();
    /**
     * Maps a key whose panel was already registered to the key that registered it first. That
     * first key is the card name.
     */
    private final Map<String, String> eqconstrainsMap = new HashMap<String, String>();
    private AbstractAdvancedFrame advanceFrame;
    
    public DefaultSettingsCardPanel(AbstractAdvancedFrame advanceFrame) {
	super("DefaultSettingsCardPanel");
	this.advanceFrame = advanceFrame;
	setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
	add(radioButtonPanel);
	add(settingsPanel);
    }
    
    /**
     * The panel goes under the card area. A second call replaces it, because BorderLayout holds
     * one component per slot.
     */
    public void addGlobalSettingsPanel(JPanel panel) {
	settingsPanel.add(panel, BorderLayout.SOUTH);
    }
    
    public JRadioButton addRadioButton(String label, int constrains, AbstractSettingsPanel panel) {
	return addRadioButtonGlobal(label, constrains, panel, label);
    }
    
    /**
     * Example: adding ("A", 1, p) registers card "1" showing p. Adding ("B", 2, p) then finds "1",
     * stores 2→1 and adds only a button. The border title is applied only on a panel's first
     * registration.
     */
    public JRadioButton addRadioButtonGlobal(String label, int constrains, AbstractSettingsPanel panel, String border) {
	String c = String.valueOf(constrains);
	String eqc = radioButtonPanel.getConstrains(panel);
	JRadioButton rb;

	// A null panel always gives a null key, so a button without a panel takes this branch and gets
	// no card.
	if (eqc == null) {
	    rb = radioButtonPanel.addRadioButton(label, c, panel);
	    if (panel != null) {
		// Add the pane to the card panel.
		getSettingsCardPanel().add(panel, c);
		panel.setBorder(EvinceBorderFactory.createEvinceBorder(border));
	    }
	} else {
	    eqconstrainsMap.put(c, eqc);
	    rb = radioButtonPanel.addRadioButton(label, c, panel);
	}
	return rb;
    }
    
    public JRadioButton getCurrentRadioButton() {
	return radioButtonPanel.getCurrentRadioButton();
    }
    
    public int getSelected() {
	return radioButtonPanel.getSelected();
    }
    
    public JPanel getSelectedPanel() {
	return radioButtonPanel.getSelectedPanel();
    }
    
    public boolean isEnabled(int constrains) {
	return radioButtonPanel.isEnabled(String.valueOf(constrains));
    }
    
    @Override
    public void pageShown() {
        // A null selection fails the instanceof test, so nothing is forwarded.
        JPanel panel = getSelectedPanel();
        if(panel instanceof PageInterface) {
            ((PageInterface) panel).pageShown();
        }
    }

    public void setEnabled(int constrains, boolean enabled) {
	radioButtonPanel.setEnabled(String.valueOf(constrains), enabled);
    }
    
    /**
     * Sets the selected button.
     * 
     * @param constrains
     *            The value for the button to be selected.
     */
    public void setSelected(int constrains) {
	radioButtonPanel.setSelected(String.valueOf(constrains));
    }
    
    @Override
    protected void cleanUpChild() {
	// The null check lets a repeated cleanup pass over the already released radio panel.
	if (radioButtonPanel != null) {
	    radioButtonPanel.cleanUp();
	    radioButtonPanel = null;
	}
	advanceFrame = null;

    }
    
    /**
     * The card area enters the CENTER slot only when the first real panel is added.
     */
    private JPanel getSettingsCardPanel() {
	if (settingsCardPanel == null) {
	    settingsCardPanel = new JPanel(cardLayout);
	    settingsPanel.add(settingsCardPanel, BorderLayout.CENTER);
	}
	return settingsCardPanel;
    }
}
