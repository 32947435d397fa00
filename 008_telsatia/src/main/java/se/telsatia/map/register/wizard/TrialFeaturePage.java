/*
 * Second trial page, where the user picks optional modules from checkboxes that each have a
 * description below. The runtime checkbox is always selected and cannot be changed. Next and
 * Finish both collect the chosen modules into a feature list and pass it to the shared trial
 * page's activateLicense, whose result they return. The layout reuses one GridBagConstraints
 * object and changes its fields row by row.
 */
package se.telsatia.map.register.wizard;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.JTextPane;

import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.register.RegInfo;
import se.telsatia.map.register.wizard.swing.BreezeFeatureCheckBox;
import se.telsatia.map.register.wizard.swing.RegisterPage;

public class TrialFeaturePage extends RegisterPage {

	private final BreezeFeatureCheckBox geologicalAnalysisFeatureCheckBox;
	private final BreezeFeatureCheckBox coreScannerFeatureCheckBox;
	/**
	 * The shared trial page does the actual activation; this page only collects features for it.
	 */
	private final CreateTrialPage createTrialPage;
	
	private static final Color GEO_COLOR = new Color(196, 103, 64);
	private static final Color CORESCANNER_COLOR = new Color(196, 154, 64);
	/**
	 * Public, unlike the other two module colours.
	 */
	public static final Color RUNTIME_COLOR = new Color(246, 209, 0);

	public TrialFeaturePage(RegisterWizard wizard, CreateTrialPage createTrialPage) {
		super(wizard, "Activate 30 days Free Trial (2 of 2)");
		this.createTrialPage = createTrialPage;

		// GridBagLayout copies the constraints on each add, so later changes to c do not affect
		// rows already added. Fields that are never reset, such as fill and anchor, carry over to
		// every row.
		GridBagConstraints c = new GridBagConstraints();
		c.gridy = 0;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.gridx = 0;
		c.gridwidth = 2;
		c.insets = new Insets(32, 12, 0, 12);
		add(createInformationText("Select modules to include in the Breeze Trial"), c);
		int y = 1;

		c.gridwidth = 1;
		c.gridy = y++;
		c.gridx = 0;
		c.weightx = 1.0;
		c.insets = new Insets(10, 20, 0, 0);
		BreezeFeatureCheckBox runtimeApiFeatureCheckBox = new BreezeFeatureCheckBox("Runtime API", RUNTIME_COLOR,
				"https://examplesoft.example/breeze-suite/modules-and-features/modules/runtime-api/");
		runtimeApiFeatureCheckBox.setSelected(true);
		// Locked as selected and never read in finishedPressed, so it adds nothing to the feature
		// list.
		runtimeApiFeatureCheckBox.setAllowSelection(false);
		add(runtimeApiFeatureCheckBox, c);
		c.gridy = y++;
		c.gridx = 0;
		c.gridwidth = 2;
		c.weightx = 1.0;
		c.insets = new Insets(2, 32, 0, 12);
		add(makeDesc("Provides programmatic access to the Breeze processing engine."), c);

		c.gridwidth = 1;
		c.gridy = y++;
		c.gridx = 0;
		c.weightx = 1.0;
		c.insets = new Insets(10, 20, 0, 0);
		geologicalAnalysisFeatureCheckBox = new BreezeFeatureCheckBox("Geological analysis", GEO_COLOR,
				"https://examplesoft.example/breeze-suite/modules-and-features/modules/geology/");
		add(geologicalAnalysisFeatureCheckBox, c);

		c.gridy = y++;
		c.gridx = 0;
		c.gridwidth = 2;
		c.insets = new Insets(2, 32, 0, 12);
		add(makeDesc("Adds mineral classification, spectral tools and geology-focused workflows."), c);

		c.gridwidth = 1;
		c.gridy = y++;
		c.gridx = 0;
		c.weightx = 1.0;
		c.insets = new Insets(10, 20, 0, 0);
		coreScannerFeatureCheckBox = new BreezeFeatureCheckBox("Core scanning", CORESCANNER_COLOR,
				"https://examplesoft.example/breeze-suite/modules-and-features/modules/geology/");
		add(coreScannerFeatureCheckBox, c);

		// y is not incremented here because this is the last row. Its weighty of 1 takes the spare
		// height, keeping the rows above packed at the top.
		c.gridy = y;
		c.gridx = 0;
		c.gridwidth = 2;
		c.weightx = 1.0;
		c.weighty = 1.0;
		c.insets = new Insets(2, 32, 12, 12);
		add(makeDesc("Enables depth logging and core scanning."), c);
	}

	/**
	 * Not opaque, not editable and not focusable, so the pane reads as label text and is skipped
	 * when tabbing.
	 */
	private JTextPane makeDesc(String text) {
		final JTextPane textPane = new JTextPane();
		textPane.setOpaque(false);
		textPane.setEditable(false);
		textPane.setFocusable(false);
		textPane.setText(text);
		textPane.setFont(textPane.getFont().deriveFont(14f));
		return textPane;
	}

	public boolean handleFocus() {
		return true;
	}

	@Override
	public boolean nextPressed(AbstractWizard.WizardControlCallback callback) {
		// Next does the same as Finish, so either button starts the activation.
		return finishedPressed(callback);
	}

	@Override
	public boolean finishedPressed(AbstractWizard.WizardControlCallback callback) {
		// Geo is added at most once. Examples: only core scanning checked gives [Geo,
		// CoreScanner]; both checked gives [Geo, CoreScanner]; neither checked gives an empty
		// list.
		final ArrayList<RegInfo.LicenseFeature> features = new ArrayList<RegInfo.LicenseFeature>();
		if (geologicalAnalysisFeatureCheckBox.isSelected()) {
			features.add(RegInfo.LicenseFeature.Geo);
		}
		if (coreScannerFeatureCheckBox.isSelected()) {
			// Core scanning requires geology
			if (!geologicalAnalysisFeatureCheckBox.isSelected()) {
				features.add(RegInfo.LicenseFeature.Geo);
			}
			features.add(RegInfo.LicenseFeature.CoreScanner);
		}
		return createTrialPage.activateLicense(features);
	}

}
