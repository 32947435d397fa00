/*
 * Wizard page that collects the t-SNE settings: model name, output dimensions, perplexity, data
 * source and a template script. TSNEModelInfo calls beginWizard to fill it. It then reads the page
 * through getModelName, getDimensions, getPerplexity, usePca and getScriptInfo when it creates the
 * model. Perplexity is entered through the inner SliderInputPanel, which keeps a 1 to 100 slider
 * and a text field in step.
 */
package se.telsatia.mda.model.tSNE;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;

import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.common.wizard.AbstractWizard;
import se.telsatia.map.common.wizard.WizardPageClass;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.IniManager;
import se.telsatia.map.main.script.AbstractScriptInfo;
import se.telsatia.map.main.script.ScriptManager;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.modelgenerator.ModelInit;

public class TSNEPanel extends WizardPageClass {

	private final JTextField textModelName = new JTextField();

	private final JLabel dataSetLabel = new JLabel();

	private final JComboBoxCell comboBoxDimensions = new JComboBoxCell(false);
	private final SliderInputPanel perplexityInputPanel = new SliderInputPanel();
	private final JComboBoxCell comboBoxSource = new JComboBoxCell(false);
	private DataSet lastDataSet = null;
	private String defaultModelName;

	private final JComboBoxCell scriptComboBox = new JComboBoxCell();

	/**
	 * Index returned by addScriptInfoComboBox when the template combo is filled; getScriptInfo
	 * uses it as the suffix of the ini key that records the chosen template.
	 */
	private int maxdefaultindex = 0;

	public TSNEPanel(TSNEModelInfo modelInfo) {
		JLabel label1 = new JLabel("Model settings");

		label1.setFont(new Font("Dialog", Font.BOLD, 12));
		setLayout(new GridBagLayout());

		add(label1, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 12, 0), 0, 0));

		add(new JLabel("Model Name:"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 18, 0, 0), 0, 0));
		add(textModelName, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 12), 0, 0));

		add(new JLabel("DataSet:"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 18, 0, 0), 0, 0));
		add(dataSetLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 12), 0, 0));

		comboBoxDimensions.addItem("2");
		comboBoxDimensions.addItem("3");
		add(new JLabel("Dimensions:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 18, 0, 0), 0, 0));
		add(comboBoxDimensions, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 12), 0, 0));

		// Setting 30 moves the slider off its default, so the change listener fires and the text
		// field starts as 30.
		perplexityInputPanel.setValue(30);
		add(new JLabel("Peplexity:"), new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 18, 0, 0), 0, 0));
		add(perplexityInputPanel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 12), 0, 0));

		comboBoxSource.addItem("X-train");
		// Order matters, because usePca treats index 1 as PCA.
		comboBoxSource.addItem("PCA");
		add(new JLabel("Data source:"), new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 18, 0, 0), 0, 0));
		add(comboBoxSource, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 12), 0, 0));

		JLabel label3 = new JLabel("Templates");
		label3.setFont(new Font("Dialog", Font.BOLD, 12));
		add(label3, new GridBagConstraints(0, 11, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(6, 6, 12, 0), 0, 0));

		add(new JLabel("Template:"), new GridBagConstraints(0, 12, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 18, 0, 0), 0, 0));
		add(scriptComboBox, new GridBagConstraints(1, 12, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 12), 0, 0));

		// This empty label at row 20 has vertical weight 1.0, so it takes the spare height and
		// keeps the rows above pinned to the top.
		add(new JLabel(""), new GridBagConstraints(0, 20, 1, 1, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

	}

	/**
	 * Must run before the getters are used. The data set label shows the data set's toString, and
	 * the name field starts with the ModelInit's model name.
	 */
	public void beginWizard(ModelInit modelInit, Vector v, AbstractModel model) {
		lastDataSet = modelInit.getDataSet();
		defaultModelName = modelInit.getModelName();

		maxdefaultindex = ScriptManager.addScriptInfoComboBox(scriptComboBox, "model", modelInit.getModelType(), modelInit);
		dataSetLabel.setText(lastDataSet.toString());

		textModelName.setText(defaultModelName);
	}

	/**
	 * Only an empty field falls back to defaultName; whitespace-only text is returned as typed.
	 */
	public String getModelName(String defaultName) {
		String name = textModelName.getText();
		if (name.length() == 0)
			return defaultName;
		return name;
	}

	/**
	 * Returns the selected template only when it is a script info, and records its name in the ini
	 * settings first. The key is SCRIPT_MODEL_, the upper-cased model type, _DEFAULT_ and
	 * maxdefaultindex, so type tsne with index 2 gives SCRIPT_MODEL_TSNE_DEFAULT_2. Any other
	 * selection returns null.
	 */
	public AbstractScriptInfo getScriptInfo(ModelInit modelInit) {
		Object o = scriptComboBox.getSelectedItem();
		if (o instanceof AbstractScriptInfo) {
			AbstractScriptInfo s = (AbstractScriptInfo) o;

			String userSettings = ("SCRIPT_MODEL_" + modelInit.getModelType() + "_DEFAULT_").toUpperCase();
			IniManager.setScriptSettings(userSettings + maxdefaultindex, s.toString());

			return s;
		}
		return null;
	}

	@Override
	public void setWizard(AbstractWizard wizard) {
		super.setWizard(wizard);
		wizard.addNextListener(textModelName);
	}

	/**
	 * Parses the selected item, which is "2" or "3".
	 */
	public int getDimensions() {
		return Integer.parseInt((String) comboBoxDimensions.getSelectedItem());
	}

	public int getPerplexity() {
		return perplexityInputPanel.getValue();
	}

	public boolean usePca() {
		return comboBoxSource.getSelectedIndex() == 1;
	}

	@Override
	protected void cleanUpChild() {
		lastDataSet = null;
	}

	/**
	 * Keeps the slider and the text field in step. Every slider change rewrites the text, and the
	 * text is pushed back to the slider on focus loss or on Enter.
	 */
	private class SliderInputPanel extends JPanel {
		private final JSlider slider = new JSlider(1, 100);

		private final JTextField textField = new JTextField();

		public SliderInputPanel() {
			super(new BorderLayout());

			add(slider, BorderLayout.CENTER);
			add(textField, BorderLayout.EAST);

			textField.setPreferredSize(new Dimension(50, 15));

			textField.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					setSliderValueFromTextField();
				}
			});
			textField.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					if (e.getKeyCode() == KeyEvent.VK_ENTER)
						setSliderValueFromTextField();
				}
			});
							
			slider.addChangeListener(e -> textField.setText(String.valueOf(slider.getValue())));
		}

		public void setValue(int value) {
			slider.setValue(value);
		}

		public int getValue() {
			return slider.getValue();
		}

		/**
		 * Numeric text is cast to int and set on the slider, which clamps it to 1..100: 12.7
		 * becomes 12 and 250 becomes 100. When the slider value changes, the listener rewrites the
		 * field with it. Non-numeric text is replaced by the current slider value.
		 */
		private void setSliderValueFromTextField() {
			if (NiceDataFormat.isNumber(textField.getText()))
				slider.setValue((int) NiceDataFormat.toNumber(textField.getText()));
			else
				textField.setText(String.valueOf(slider.getValue()));
		}
	}
}
