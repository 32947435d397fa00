/*
 * Builds a Swing panel where the user picks spectral pretreatments (Savitzky-Golay, continuum
 * removal, derivative, SNV, logarithm, center, UV scaling) and turns the choices into
 * transformation properties and runtime modules. The constructor lays out one control per grid
 * row, with optional blocks controlled by its three flags. setValues loads stored properties into
 * the controls. getTransformations reads the controls back into a fixed-order list that
 * getTransformationModules turns into modules. validateFields checks the Savitzky-Golay numbers
 * before they are used and reports the first problem found in an error dialog.
 */
package se.telsatia.breeze.frontend.wizard.model.panel.selectstep;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.entry.analyse.model.Model;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.entry.analyse.model.ModelProperties.TransformationProperties;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeRadioButton;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinner;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.map.main.script.ScriptHelper;

public class TransformationPanel extends JPanel {
    /**
     * Spinner fields for the Savitzky-Golay polynomial order and the points left and right of the
     * centre; all three feed getSavitzkyProperties, validateFields and the collapsed title of
     * savGolAdvancedPanel.
     */
    private final AdvancedInputField savGolPolyOrder = new AdvancedInputField("Polynomial order");
    private final AdvancedInputField savGolLeft = new AdvancedInputField("Left window");
    private final AdvancedInputField savGolRight = new AdvancedInputField("Right window");
    private final BreezeCheckBox logarithmCheckBox = new BreezeCheckBox();
    private final BreezeCheckBox centerCheckBox = new BreezeCheckBox();
    private final BreezeCheckBox derivativeCheckBox = new BreezeCheckBox();
    private final BreezeCheckBox uvScaleCheckBox = new BreezeCheckBox();
    /**
     * Collapsible holder for the continuum removal offsets; it is only added to the layout when
     * smoothing-only mode is off.
     */
    private final CollapsePanel crAdvancedPanel = new CollapsePanel();
    private final AdvancedInputField crStart = new AdvancedInputField("Left offset");
    private final AdvancedInputField crEnd = new AdvancedInputField("Right offset");
    private final BreezeCheckBox continuumRemovalCheckBox = new BreezeCheckBox();
    private final BreezeLabel derivativeEndLabel = new BreezeLabel();
    private final JPanel derivativeOrderPanel = new JPanel();
    private final JPanel derivativeOrderPanel1 = new JPanel();
    private final JPanel derivativeSettingsPanel = new JPanel();
    private final BreezeLabel derivativeStartLabel = new BreezeLabel();
    private final BreezeRadioButton zeroOrderRadioButton = new BreezeRadioButton();
    private final BreezeRadioButton firstOrderRadioButton = new BreezeRadioButton();
    private final BreezeRadioButton thirdOrderRadioButton = new BreezeRadioButton();
    /**
     * Makes the four Savitzky-Golay order buttons mutually exclusive, so getOrder sees at most one
     * of them selected.
     */
    private final ButtonGroup orderButtonGroup = new ButtonGroup();
    private final CollapsePanel savGolAdvancedPanel = new CollapsePanel();
    private final BreezeCheckBox savGolCheckBox = new BreezeCheckBox();
    private final JPanel savGolSettingsPanel = new JPanel();
    private final BreezeRadioButton secondOrderRadioButton = new BreezeRadioButton();
    private final BreezeCheckBox snvCheckBox = new BreezeCheckBox();
    private final BreezeRadioButton type1RadioButton = new BreezeRadioButton();
    private final BreezeRadioButton type2RadioButton = new BreezeRadioButton();
    /**
     * Makes Type 1 and Type 2 exclusive, so getDerivativeType only has to test Type 2 and fall
     * back to 1.
     */
    private final ButtonGroup typeButtonGroup = new ButtonGroup();

    /**
     * Next free grid row, shared by the constructor and both add...Settings helpers; each added
     * row post-increments it, so the order of add calls is the on-screen top-down order.
     */
    private int preTreatmentIndex = 0;

    /**
     * defaultCenter preselects Center and, when showAll is set, also locks it. showAll adds the
     * Center and UV rows and tightens the vertical gap. allowSmoothingOnly reduces the panel to
     * Savitzky-Golay smoothing alone.
     */
    public TransformationPanel(boolean defaultCenter, boolean showAll, boolean allowSmoothingOnly) {
        super(new GridBagLayout());
        setOpaque(false);

        int anchor = GridBagConstraints.NORTHWEST;
        int fill = GridBagConstraints.NONE;
        int gridX = 0;
        // Gap above each pretreatment row: 6 px when all seven rows are shown, 18 px when fewer
        // rows need to fill the same height.
        int spaceY = showAll ? 6 : 18;
        int weightX = 0;
        int weightY = 0;
        int padX = 0;
        int padY = 0;
        Insets insets = new Insets(0, 0, 0, 0);
        GridBagConstraints gridBagConstraints;

        BreezeLabel label2 = new BreezeLabel("Pretreatments (applied in top-down order)");
        label2.setFont(new Font("Tahoma", Font.PLAIN, 18));
        label2.setForeground(new Color(150, 150, 150));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = gridX;
        gridBagConstraints.gridy = preTreatmentIndex++;
        gridBagConstraints.anchor = anchor;
        gridBagConstraints.fill = fill;
        gridBagConstraints.weightx = weightX;
        gridBagConstraints.weighty = weightY;
        gridBagConstraints.ipadx = padX;
        gridBagConstraints.ipady = padY;
        gridBagConstraints.insets = insets;
        add(label2, gridBagConstraints);

        // SNV starts selected and Center follows defaultCenter, before any setValues call
        // overrides them.
        snvCheckBox.setSelected(true);
        centerCheckBox.setSelected(defaultCenter);

        savGolAdvancedPanel.getLabel().setFontSize(BreezeLabel.FontSize.H3);
        // In smoothing-only mode the settings start expanded, because the order selector shows
        // just one button and the spinners are the only real choice.
        savGolAdvancedPanel.setCollapsed(!allowSmoothingOnly);

        savGolAdvancedPanel.getPanel().add(savGolPolyOrder, GridBagHelper.createWithWeigthX1(0, new Insets(5, 0, 0, 0)));
        savGolAdvancedPanel.getPanel().add(savGolLeft, GridBagHelper.createWithWeigthX1(1, new Insets(5, 0, 0, 0)));
        savGolAdvancedPanel.getPanel().add(savGolRight, GridBagHelper.createWithWeigthX1(2, new Insets(5, 0, 0, 0)));
        // When the callback receives false, the title carries the current values, for example
        // "Settings (2, 3, 3)" for order 2 with three points on each side; when it receives true,
        // the title is plain "Settings".
        savGolAdvancedPanel.setCollapseCallback((v) -> savGolAdvancedPanel.setTitle("Settings" + (v ? "" : (" (" + savGolPolyOrder.getValueInt() + ", " + savGolLeft.getValueInt() + ", " + savGolRight.getValueInt() + ")"))));

        // Must run right after the header, because it takes the next two rows (checkbox and
        // settings panel) from preTreatmentIndex.
        addSavGolSettings(spaceY, allowSmoothingOnly);

        // Everything in this branch is skipped in smoothing-only mode, leaving header,
        // Savitzky-Golay rows and the filler row.
        if (!allowSmoothingOnly) {
            continuumRemovalCheckBox.setText("Continuum Removal");
            continuumRemovalCheckBox.setName("continummremoval");
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = gridX;
            gridBagConstraints.gridy = preTreatmentIndex++;
            gridBagConstraints.anchor = anchor;
            gridBagConstraints.fill = fill;
            gridBagConstraints.weightx = weightX;
            gridBagConstraints.weighty = weightY;
            gridBagConstraints.ipadx = padX;
            gridBagConstraints.ipady = padY;
            gridBagConstraints.insets = new Insets(spaceY, 20, 0, 0);
            add(continuumRemovalCheckBox, gridBagConstraints);

            crAdvancedPanel.getLabel().setFontSize(BreezeLabel.FontSize.H3);
            crAdvancedPanel.getPanel().add(crStart, GridBagHelper.createWithWeigthX1(0, new Insets(5, 0, 0, 0)));
            crAdvancedPanel.getPanel().add(crEnd, GridBagHelper.createWithWeigthX1(1, new Insets(5, 0, 0, 0)));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = gridX;
            gridBagConstraints.gridy = preTreatmentIndex++;
            gridBagConstraints.anchor = anchor;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.weightx = weightX;
            gridBagConstraints.weighty = weightY;
            gridBagConstraints.ipadx = padX;
            gridBagConstraints.ipady = padY;
            // Indented 40 px, twice the checkbox indent, so the settings sit under their checkbox.
            gridBagConstraints.insets = new Insets(2, 40, 0, 0);
            add(crAdvancedPanel, gridBagConstraints);
            // Same title scheme as the Savitzky-Golay panel, for example "Settings (0, 0)" for
            // zero offsets.
            crAdvancedPanel.setCollapseCallback((v) -> crAdvancedPanel.setTitle("Settings" + (v ? "" : (" (" + crStart.getValueInt() + ", " + crEnd.getValueInt() + ")"))));

            // Takes the next two rows, so Derivative appears between continuum removal and SNV,
            // matching the order in getTransformations.
            addDerivativeSettings(spaceY);

            snvCheckBox.setText("SNV (Standard Normal Variate correction)");
            snvCheckBox.setName("snv");
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = gridX;
            gridBagConstraints.gridy = preTreatmentIndex++;
            gridBagConstraints.anchor = anchor;
            gridBagConstraints.fill = fill;
            gridBagConstraints.weightx = weightX;
            gridBagConstraints.weighty = weightY;
            gridBagConstraints.ipadx = padX;
            gridBagConstraints.ipady = padY;
            gridBagConstraints.insets = new Insets(spaceY, 20, 0, 0);
            add(snvCheckBox, gridBagConstraints);

            logarithmCheckBox.setText("Logarithm");
            logarithmCheckBox.setName("logarithm");
            // Any change of this box re-syncs the derivative type buttons to the Derivative
            // checkbox state.
            logarithmCheckBox.addItemListener(this::derivativeCheckBoxItemStateChanged);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = gridX;
            gridBagConstraints.gridy = preTreatmentIndex++;
            gridBagConstraints.anchor = anchor;
            gridBagConstraints.fill = fill;
            gridBagConstraints.weightx = weightX;
            gridBagConstraints.weighty = weightY;
            gridBagConstraints.ipadx = padX;
            gridBagConstraints.ipady = padY;
            gridBagConstraints.insets = new Insets(spaceY, 20, 0, 0);
            add(logarithmCheckBox, gridBagConstraints);

            if (showAll) {

                // With defaultCenter the box stays selected and disabled so the user cannot turn
                // it off; it gets no component name in that case.
                if (defaultCenter) {
                    centerCheckBox.setText("Center (Always applied)");
                    centerCheckBox.setEnabled(false);
                } else {
                    centerCheckBox.setText("Center");
                    centerCheckBox.setName("center");
                }
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = gridX;
                gridBagConstraints.gridy = preTreatmentIndex++;
                gridBagConstraints.anchor = anchor;
                gridBagConstraints.fill = fill;
                gridBagConstraints.weightx = weightX;
                gridBagConstraints.weighty = weightY;
                gridBagConstraints.ipadx = padX;
                gridBagConstraints.ipady = padY;
                gridBagConstraints.insets = new Insets(spaceY, 20, 0, 0);
                add(centerCheckBox, gridBagConstraints);

                uvScaleCheckBox.setText("UV (Unit Variance) scaling");
                uvScaleCheckBox.setName("uvscale");
                uvScaleCheckBox.addItemListener(this::derivativeCheckBoxItemStateChanged);
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridx = gridX;
                gridBagConstraints.gridy = preTreatmentIndex++;
                gridBagConstraints.anchor = anchor;
                gridBagConstraints.fill = fill;
                gridBagConstraints.weightx = weightX;
                gridBagConstraints.weighty = weightY;
                gridBagConstraints.ipadx = padX;
                gridBagConstraints.ipady = padY;
                gridBagConstraints.insets = new Insets(spaceY, 20, 0, 0);
                add(uvScaleCheckBox, gridBagConstraints);
            }
        }

        // add very last, one extra row, filling out rest of area
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = gridX;
        gridBagConstraints.gridy = preTreatmentIndex++;
        gridBagConstraints.fill = fill;
        // Weights of 1 make this empty row take all spare width and height, which keeps the real
        // rows packed at the top left.
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.ipadx = padX;
        gridBagConstraints.ipady = padY;
        gridBagConstraints.insets = insets;
        add(new BreezeLabel(""), gridBagConstraints);
    }

    /**
     * Expects an entry for each of SNV, Center, Logarithm, UvScale, SavitzkyGolay, Derivative and
     * ContinuumRemoval, since every lookup result is dereferenced. columns is only used for the
     * default window sizes.
     */
    public void setValues(HashMap<Model.Transformation, ModelProperties.TransformationProperties> map, int columns) {
        snvCheckBox.setSelected(map.get(Model.Transformation.SNV).enabled());
        centerCheckBox.setSelected(map.get(Model.Transformation.Center).enabled());
        logarithmCheckBox.setSelected(map.get(Model.Transformation.Logarithm).enabled());
        uvScaleCheckBox.setSelected(map.get(Model.Transformation.UvScale).enabled());

        ModelProperties.TransformationProperties savGolProperties = map.get(Model.Transformation.SavitzkyGolay);
        savGolCheckBox.setSelected(savGolProperties.enabled());
        Properties p = savGolProperties.getProperties();
        // Any stored order other than 0, 1 or 2, including negative numbers or 4 and above,
        // selects the 3rd order button. A missing key selects Smoothing.
        if (ScriptHelper.hasKey(p, "derivativeOrder")) {
            int derOrder = ScriptHelper.getPropertyInt(p, "derivativeOrder");
            if (derOrder == 0) {
                zeroOrderRadioButton.setSelected(true);
            } else if (derOrder == 1) {
                firstOrderRadioButton.setSelected(true);
            } else if (derOrder == 2) {
                secondOrderRadioButton.setSelected(true);
            } else {
                thirdOrderRadioButton.setSelected(true);
            }
        } else {
            zeroOrderRadioButton.setSelected(true);
        }
        if (ScriptHelper.hasKey(p, "polynomialorder")) {
            savGolPolyOrder.setValue(ScriptHelper.getPropertyInt(p, "polynomialorder"));
        } else {
            savGolPolyOrder.setValue(2);
        }
        if (ScriptHelper.hasKey(p, "leftpoints")) {
            savGolLeft.setValue(ScriptHelper.getPropertyInt(p, "leftpoints"));
        } else {
            // Default window is at most three points per side, shrunk for short spectra: 100
            // columns gives 3, 7 columns gives 2, 2 columns gives 0.
            savGolLeft.setValue(Math.min(3, columns / 3));
        }
        if (ScriptHelper.hasKey(p, "rightpoints")) {
            savGolRight.setValue(ScriptHelper.getPropertyInt(p, "rightpoints"));
        } else {
            savGolRight.setValue(Math.min(3, columns / 3));
        }
        // Enables the order buttons to match the loaded checkbox, then re-runs the collapse
        // callback so the title shows the loaded numbers.
        enableOrder(savGolCheckBox.isSelected());
        savGolAdvancedPanel.triggerCollapseCallback();

        // Uses the Derivative checkbox state as it is before the stored value is applied a few
        // lines below.
        enableDerivative(derivativeCheckBox.isSelected());

        ModelProperties.TransformationProperties derivativeProperties = map.get(Model.Transformation.Derivative);
        derivativeCheckBox.setSelected(derivativeProperties.enabled());
        p = derivativeProperties.getProperties();
        // Stored type 2 selects Type 2; any other number or a missing key selects Type 1.
        if (ScriptHelper.hasKey(p, "type")) {
            int type = ScriptHelper.getPropertyInt(p, "type");
            if (type == 2) {
                type2RadioButton.setSelected(true);
            } else {
                type1RadioButton.setSelected(true);
            }
        } else {
            type1RadioButton.setSelected(true);
        }

        ModelProperties.TransformationProperties crProperties = map.get(Model.Transformation.ContinuumRemoval);
        continuumRemovalCheckBox.setSelected(crProperties.enabled());
        p = crProperties.getProperties();
        // Missing offsets default to 0 on both sides.
        if (ScriptHelper.hasKey(p, "leftoffset")) {
            crStart.setValue(ScriptHelper.getPropertyInt(p, "leftoffset"));
        } else {
            crStart.setValue(0);
        }
        if (ScriptHelper.hasKey(p, "rightoffset")) {
            crEnd.setValue(ScriptHelper.getPropertyInt(p, "rightoffset"));
        } else {
            crEnd.setValue(0);
        }
        // Refreshes the continuum removal title with the loaded offsets.
        crAdvancedPanel.triggerCollapseCallback();
    }

    /**
     * Builds one runtime module per enabled transformation, in pretreatment order. Center has no
     * module here and is left out, so the returned list can be shorter than the enabled set. Any
     * other failure to create a module, e.g. invalid Savitzky Golay settings, is thrown to the
     * caller.
     */
    public List<RtModule> getTransformationModules(int numberOfXVariables, List<Sample> dataPoints) {
        ArrayList<RtModule> modules = new ArrayList<>();

        // Iterates in the fixed order of getTransformations, so enabled modules come out in the
        // same top-down order as the rows.
        for (TransformationProperties prop : getTransformations()) {
            if (prop.enabled()) {
                try {
                    modules.add(TransformationParameter.createModule(prop, numberOfXVariables, dataPoints));
                } catch (RuntimeException ex) {
                    // The exception is swallowed only for Center; for every other transformation
                    // it is rethrown and no list is returned.
                    if (prop.getTransformation() != Model.Transformation.Center)
                        throw ex;
                }
            }
        }
        return modules;
    }

    /**
     * Always returns seven entries in row order, including disabled ones with enabled set to
     * false. Only Savitzky-Golay, continuum removal and derivative carry properties, read from the
     * controls at call time.
     */
    public List<TransformationProperties> getTransformations() {
        ArrayList<TransformationProperties> list = new ArrayList<>();

        list.add(new TransformationProperties(Model.Transformation.SavitzkyGolay, savGolCheckBox.isSelected(),
                getSavitzkyProperties()));
        list.add(new TransformationProperties(Model.Transformation.ContinuumRemoval, continuumRemovalCheckBox.isSelected(),
                getContinuumRemovalProperties()));
        list.add(new TransformationProperties(Model.Transformation.Derivative, derivativeCheckBox.isSelected(),
                getDerivativeProperties()));
        list.add(new TransformationProperties(Model.Transformation.SNV, snvCheckBox.isSelected()));
        list.add(new TransformationProperties(Model.Transformation.Logarithm, logarithmCheckBox.isSelected()));
        list.add(new TransformationProperties(Model.Transformation.Center, centerCheckBox.isSelected()));
        list.add(new TransformationProperties(Model.Transformation.UvScale, uvScaleCheckBox.isSelected()));

        return list;
    }

    /**
     * Shared item listener. It ignores the event and only mirrors the Derivative checkbox onto the
     * type buttons.
     */
    private void derivativeCheckBoxItemStateChanged(ItemEvent e) {
        enableDerivative(derivativeCheckBox.isSelected());
    }

    /**
     * Greys out or enables both derivative type buttons together.
     */
    private void enableDerivative(boolean v) {
        type1RadioButton.setEnabled(v);
        type2RadioButton.setEnabled(v);
    }

    /**
     * Adds the Savitzky-Golay checkbox row and a settings row below it, advancing
     * preTreatmentIndex twice. The settings row holds the order selector on top and the
     * collapsible spinners beneath.
     */
    private void addSavGolSettings(int spaceY, boolean allowSmoothingOnly) {
        GridBagConstraints gridBagConstraints;

        savGolCheckBox.setText("Savitzky-Golay");
        savGolCheckBox.setName("savitzky");
        // Toggling the checkbox enables or disables the order selector through enableOrder.
        savGolCheckBox.addItemListener(this::savGolCheckBoxItemStateChanged);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = preTreatmentIndex++;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.ipadx = 0;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.insets = new Insets(spaceY, 20, 0, 0);
        add(savGolCheckBox, gridBagConstraints);

        savGolSettingsPanel.setOpaque(false);
        savGolSettingsPanel.setLayout(new GridBagLayout());

        derivativeOrderPanel.setOpaque(false);
        derivativeOrderPanel.setLayout(new GridBagLayout());

        orderButtonGroup.add(zeroOrderRadioButton);
        zeroOrderRadioButton.setText("Smoothing");
        zeroOrderRadioButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
        // In smoothing-only mode Smoothing is the only button; a horizontal weight of 1 lets it
        // take the row and stay left-aligned.
        if (allowSmoothingOnly) {
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.weightx = 1;
            derivativeOrderPanel.add(zeroOrderRadioButton, gridBagConstraints);
        } else {
            derivativeOrderPanel.add(zeroOrderRadioButton, new GridBagConstraints());
        }

        // The order selector reads "Smoothing ( 1st 2nd 3rd derivative)". The closing label gets a
        // weight of 1 so the extra width goes after it.
        if (!allowSmoothingOnly) {
            derivativeStartLabel.setText("(");
            derivativeStartLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
            derivativeOrderPanel.add(derivativeStartLabel, new GridBagConstraints());

            orderButtonGroup.add(firstOrderRadioButton);
            firstOrderRadioButton.setText("1st");
            firstOrderRadioButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
            derivativeOrderPanel.add(firstOrderRadioButton, new GridBagConstraints());

            orderButtonGroup.add(secondOrderRadioButton);
            secondOrderRadioButton.setText("2nd");
            secondOrderRadioButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
            derivativeOrderPanel.add(secondOrderRadioButton, new GridBagConstraints());

            orderButtonGroup.add(thirdOrderRadioButton);
            thirdOrderRadioButton.setText("3rd");
            thirdOrderRadioButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
            derivativeOrderPanel.add(thirdOrderRadioButton, new GridBagConstraints());

            derivativeEndLabel.setText("derivative)");
            derivativeEndLabel.setFont(new Font("Tahoma", Font.PLAIN, 12));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.weightx = 1;
            derivativeOrderPanel.add(derivativeEndLabel, gridBagConstraints);
        }

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 40, 0, 0);
        // The order selector goes in row 0 of the settings panel, indented to line up under the
        // checkbox text.
        savGolSettingsPanel.add(derivativeOrderPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;
        gridBagConstraints.insets = new Insets(2, 40, 0, 0);
        // The collapsible spinners go in row 1 and stretch in both directions to fill the settings
        // panel.
        savGolSettingsPanel.add(savGolAdvancedPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = preTreatmentIndex++;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // The settings panel takes the row after the checkbox.
        add(savGolSettingsPanel, gridBagConstraints);
    }

    /**
     * Item listener for the Savitzky-Golay checkbox; only the checkbox state matters, not the
     * event.
     */
    private void savGolCheckBoxItemStateChanged(ItemEvent e) {
        enableOrder(savGolCheckBox.isSelected());
    }

    /**
     * Adds the Derivative checkbox row and a row of two type buttons below it, advancing
     * preTreatmentIndex twice.
     */
    private void addDerivativeSettings(int spaceY) {
        GridBagConstraints gridBagConstraints;

        derivativeCheckBox.setText("Derivative");
        derivativeCheckBox.setName("derivative");
        derivativeCheckBox.addItemListener(this::derivativeCheckBoxItemStateChanged);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = preTreatmentIndex++;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 0;
        gridBagConstraints.ipadx = 0;
        gridBagConstraints.ipady = 0;
        gridBagConstraints.insets = new Insets(spaceY, 20, 0, 0);
        add(derivativeCheckBox, gridBagConstraints);

        derivativeSettingsPanel.setOpaque(false);
        derivativeSettingsPanel.setLayout(new GridBagLayout());

        derivativeOrderPanel1.setOpaque(false);
        derivativeOrderPanel1.setLayout(new GridBagLayout());

        typeButtonGroup.add(type1RadioButton);
        // Type 1 is preselected so the group always has a selection before setValues runs.
        type1RadioButton.setSelected(true);
        type1RadioButton.setText("Type 1");
        // The tooltip shows the forward difference; Type 2 below shows the central difference
        // averaged over two steps.
        type1RadioButton.setToolTipText("X(i)=X(i + 1) - X(i)");
        type1RadioButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
        derivativeOrderPanel1.add(type1RadioButton, new GridBagConstraints());

        typeButtonGroup.add(type2RadioButton);
        type2RadioButton.setText("Type 2");
        type2RadioButton.setToolTipText("X(i)=(X(i + 1) - X(i - 1)) / 2");
        type2RadioButton.setFont(new Font("Tahoma", Font.PLAIN, 12));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1;
        derivativeOrderPanel1.add(type2RadioButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(0, 40, 0, 0);
        // The type buttons are indented 40 px like the other settings rows; the weight on Type 2
        // keeps both buttons at the left.
        derivativeSettingsPanel.add(derivativeOrderPanel1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = preTreatmentIndex++;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(derivativeSettingsPanel, gridBagConstraints);
    }

    /**
     * Also toggles the two bracket labels, so the whole order selector greys out together; the
     * spinners are not affected.
     */
    public void enableOrder(boolean v) {
        zeroOrderRadioButton.setEnabled(v);
        derivativeStartLabel.setEnabled(v);
        firstOrderRadioButton.setEnabled(v);
        secondOrderRadioButton.setEnabled(v);
        thirdOrderRadioButton.setEnabled(v);
        derivativeEndLabel.setEnabled(v);
    }

    /**
     * Reports only the checkbox state, whether or not the SNV row was laid out.
     */
    public boolean hasSNV() {
        return snvCheckBox.isSelected();
    }

    /**
     * Values are stored as strings, the form Properties lookups by string key expect. The
     * derivative order comes from getOrder, so it is 0 when no order button is selected.
     */
    public Properties getSavitzkyProperties() {
        Properties properties = new Properties();
        properties.put("polynomialorder", String.valueOf(savGolPolyOrder.getValueInt()));
        properties.put("derivativeorder", String.valueOf(getOrder()));
        properties.put("leftpoints", String.valueOf(savGolLeft.getValueInt()));
        properties.put("rightpoints", String.valueOf(savGolRight.getValueInt()));
        properties.put("version", "2");
        return properties;
    }

    /**
     * Holds only the selected type, 1 or 2.
     */
    public Properties getDerivativeProperties() {
        Properties properties = new Properties();
        properties.put("type", String.valueOf(getDerivativeType()));
        return properties;
    }

    /**
     * Holds both continuum removal offsets as read from the spinners at call time.
     */
    public Properties getContinuumRemovalProperties() {
        Properties properties = new Properties();
        properties.put("leftoffset", String.valueOf(crStart.getValueInt()));
        properties.put("rightoffset", String.valueOf(crEnd.getValueInt()));
        return properties;
    }

    /**
     * Returns 2 only when Type 2 is selected; any other state, including no selection, gives 1.
     */
    private int getDerivativeType() {
        if (type2RadioButton.isSelected()) {
            return 2;
        }
        return 1;
    }

    /**
     * Checks the buttons from lowest to highest order and falls back to 0 (smoothing) when none is
     * selected.
     */
    private int getOrder() {
        if (zeroOrderRadioButton.isSelected()) {
            return 0;
        }
        if (firstOrderRadioButton.isSelected()) {
            return 1;
        }
        if (secondOrderRadioButton.isSelected()) {
            return 2;
        }
        if (thirdOrderRadioButton.isSelected()) {
            return 3;
        }
        return 0;
    }

    /**
     * Spinner with a label that is used for every numeric Savitzky-Golay and continuum removal
     * setting.
     */
    private static class AdvancedInputField extends BreezeSpinnerInputPanel {
        public AdvancedInputField(String label) {
            // Range 0 to Integer.MAX_VALUE with step 1, on one row with the number box on the
            // left.
            super(label, "", 0f, (float) Integer.MAX_VALUE, 1f, 1f, BreezeInputFieldHelper.Format.OneRow, BreezeSpinner.NumberInputLocation.LEFT, "");
            setLabelWidth(150);
            setValueWidth(200);
        }
    }

    /**
     * Validates the transformation settings.
     * Checks the Savitzky-Golay settings for logical consistency.
     *
     * @return true if valid, false otherwise.
     */
    public boolean validateFields() {
        // Runs only when Savitzky-Golay is enabled; otherwise the settings are not checked and the
        // result is true.
        if (savGolCheckBox.isSelected()) {
            int polyOrder = savGolPolyOrder.getValueInt();
            int left = savGolLeft.getValueInt();
            int right = savGolRight.getValueInt();
            int derivativeOrder = getOrder();
            // The window is the left points plus the right points plus the centre point, for
            // example 3 + 3 + 1 = 7.
            int kernelSize = left + right + 1;

            // The checks run in a fixed order and stop at the first failure, so the user sees a
            // single dialog per call.
            if (left < 0 || right < 0) {
                showValidationError("Left and right window points must be non-negative.");
                return false;
            }

            if (polyOrder < 0) {
                showValidationError("Polynomial order must be greater than or equal to 0.");
                return false;
            }

            // Example: order 3 with polynomial order 2 fails here, while order 2 with polynomial
            // order 2 passes.
            if (derivativeOrder > polyOrder) {
                showValidationError(
                        "Derivative order (" + derivativeOrder + ") cannot exceed polynomial order (" + polyOrder
                                + ").");
                return false;
            }

            // Kernel size must be strictly greater than polynomial order
            if (kernelSize <= polyOrder) {
                showValidationError(
                        "Window size (left + right + 1 = " + kernelSize
                                + ") must be strictly greater than polynomial order ("
                                + polyOrder + ").");
                return false;
            }
        }
        return true;
    }

    /**
     * Shows a modal error dialog over the main frame, coloured with the project colour, titled
     * "Validation Error" and showing the given message.
     */
    private void showValidationError(String message) {
        BreezeOptionDialog.showDialog(BreezeFrame.getInstance(),
                AbstractBreezeDialog.MessageType.ERROR_OPTION.createConfig()
                        .setColor(BreezeType.Project.getColor())
                        .setTitle("Validation Error")
                        .setText(message));
    }

}
