/*
 * Builds the first wizard page: a column of radio buttons in one button group, arranged under
 * online and offline headings, each with a smaller explanatory label beneath it. Every button
 * shares one item listener, which calls the wizard's pageChanged(0) whenever a button becomes
 * selected, so the wizard rebuilds the pages that follow. The wizard then calls createWizardType
 * to map the selected button to a RegisterOption. The trial button starts selected, and
 * setDefaultPage moves the selection to the activation-code button.
 */
package se.telsatia.map.register.wizard;

import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

import se.telsatia.map.register.wizard.swing.RegisterLabel;
import se.telsatia.map.register.wizard.swing.RegisterPage;

public class RegisterFirstPage extends RegisterPage {
	
	/**
	 * None is returned only when no button is selected, and the wizard adds no follow-up page for
	 * it.
	 */
	public static enum RegisterOption {
		None, Trial, Login, ActivationCode, Text, GenerateId
	}
	
	private final ButtonGroup buttonGroup = new ButtonGroup();
	/**
	 * One listener instance is shared by every button, so any selection takes the same
	 * pageChanged(0) path.
	 */
	private final RegisterItemClass itemClass = new RegisterItemClass();
	private final RegisterRadioButton radioTrial = new RegisterRadioButton("Activate 30 days Free Trial", itemClass, buttonGroup);
	private final RegisterRadioButton radioActivateCode = new RegisterRadioButton("Activate license by activation code", itemClass, buttonGroup);
	private final RegisterRadioButton radioLogin = new RegisterRadioButton("Activate license by login", itemClass, buttonGroup);
	private final RegisterRadioButton radioText = new RegisterRadioButton("Activate license from text", itemClass, buttonGroup);
	private final RegisterRadioButton radioGenerateId = new RegisterRadioButton("Generate license information", itemClass, buttonGroup);
	
	/**
	 * Static, and read both during construction and in createWizardType. While it is false, the
	 * login button is never added to the page and is never reported as selected.
	 */
	private static boolean loginEnabled = false;

	public RegisterFirstPage(RegisterWizard wizard) {
		super(wizard, "License Wizard");
		
		// Replaces the plain 14pt font that the RegisterRadioButton constructor set, making the
		// trial option bold.
		radioTrial.setFont(new Font(getFont().getFontName(), Font.BOLD, 14));
		// This selection fires the shared listener while the wizard is still constructing this
		// page; pageChangedLocal ignores it because the wizard's page1 field is still null.
		radioTrial.setSelected(true);
		
		// Each add uses y++, so rows stack in insertion order. When the login block is included,
		// every later row moves down by two.
		int y = 0;
		add(createInformationText("Manage the license on this PC."),
				new GridBagConstraints(0, y++, 1, 1, 0, 0, 
						GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, 
						new Insets(12, 12, 0, 0), 0, 0));
		
		add(new RegisterLabel("Online"),
				new GridBagConstraints(0, y++, 1, 1, 
						0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, 
				new Insets(36, 12, 0, 0), 0, 0));

		add(radioTrial, new GridBagConstraints(0, y++, 1, 1, 
				0, 0,
				GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 
				new Insets(6, 18, 0, 0), 0, 0));
		add(radioActivateCode, new GridBagConstraints(0, y++, 1, 1, 
				0, 0,
				GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 
				new Insets(12, 18, 0, 0), 0, 0));
		// Descriptions are indented 42 px, against 18 px for the buttons, so each one sits under
		// its button's text.
		add(new RegisterLabel("Examplesoft has provided you with the activation code", 12), 
				new GridBagConstraints(0, y++, 1, 1, 
				0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, 
				new Insets(6, 42, 0, 0), 0, 0));
		if (loginEnabled) {
			add(radioLogin, new GridBagConstraints(0, y++, 1, 1, 
					0, 0,
					GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 
					new Insets(12, 18, 0, 0), 0, 0));
			add(new RegisterLabel("Username or email and password for an existing account", 12), 
					new GridBagConstraints(0, y++, 1, 1, 
							0, 0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, 
							new Insets(6, 42, 0, 0), 0, 0));
		}
		add(new RegisterLabel("Offline - cannot reach the license server"),
				new GridBagConstraints(0, y++, 1, 1, 
						0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, 
				new Insets(36, 12, 0, 0), 0, 0));

		add(radioText, new GridBagConstraints(0, y++, 1, 1, 
				0, 0,
				GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 
				new Insets(6, 18, 0, 0), 0, 0));
		add(new RegisterLabel("Examplesoft has provided you with the activation code", 12), 
				new GridBagConstraints(0, y++, 1, 1, 
				0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, 
				new Insets(6, 42, 0, 0), 0, 0));
		
		add(radioGenerateId, new GridBagConstraints(0, y++, 1, 1, 
				0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, 
				new Insets(12, 18, 0, 0), 0, 0));
		add(new RegisterLabel("Gather information about the PC to send to Examplesoft for offline activation", 12), 
				new GridBagConstraints(0, y++, 1, 1, 
				0, 0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, 
				new Insets(6, 42, 0, 0), 0, 0));
		
		// Only this row has weights 1,1. It takes all spare space, and its SOUTHWEST anchor pins
		// the prompt to the bottom-left while the rows above stay packed at the top.
		add(new RegisterLabel("Click Next to continue"),
				new GridBagConstraints(0, y++, 1, 1, 
						1, 1,
				GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, 
				new Insets(12, 12, 12, 0), 0, 0));
	}
	
	/**
	 * Returns the first selected button in a fixed order. The buttons share one ButtonGroup, so at
	 * most one is selected. Example: with the activation-code button selected, the trial test
	 * fails, login is skipped, and ActivationCode is returned.
	 */
	public RegisterOption createWizardType() {
		if (radioTrial.isSelected())
			return RegisterOption.Trial;
		if (loginEnabled && radioLogin.isSelected())
			return RegisterOption.Login;
		if (radioActivateCode.isSelected())
			return RegisterOption.ActivationCode;
		if (radioText.isSelected())
			return RegisterOption.Text;
		if (radioGenerateId.isSelected()) {
			return RegisterOption.GenerateId;
		}
		return RegisterOption.None;
	}

	/**
	 * The wizard calls this from beginWizard when registration info already exists, so activation
	 * by code is preselected instead of the trial.
	 */
	public void setDefaultPage() {
		radioActivateCode.setSelected(true);
	}

	private class RegisterRadioButton extends JRadioButton {
		public RegisterRadioButton(String name, ItemListener itemClass, ButtonGroup buttonGroup) {
			super(name);
			// The component name is set to the same text as the visible label.
			setName(name);
			setFont(new Font(getFont().getFontName(), Font.PLAIN, 14));
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			addItemListener(itemClass);
			buttonGroup.add(this);
		}
	}
	
	private class RegisterItemClass implements ItemListener {
		@Override
		public void itemStateChanged(ItemEvent event) {
			// Switching buttons fires DESELECTED on the old button and SELECTED on the new one.
			// Reacting only to SELECTED rebuilds the pages once per switch instead of twice.
			if (event.getStateChange() == ItemEvent.SELECTED) {
				RegisterFirstPage.this.wizard.pageChanged(0);
			}
		}
	}

}
