/*
 * Builds the Swing panel where a user picks spectral pretreatments and their settings, and
 * converts those choices to and from TransformationProperties. The constructor stacks one row per
 * control, top to bottom, and uses preTreatmentIndex as the next free grid row. addSavGolSettings
 * and addDerivativeSettings advance that same counter, so the order of calls in the constructor is
 * the on-screen order. The onlySmoothing flag limits the panel to the Savitzky Golay row with its
 * smoothing option, and appliedInModel adds the Center and UV rows. setValues loads a saved map
 * into the controls, getTransformations reads them back as a fixed-order list, and
 * getTransformationModules turns the enabled entries into RtModules.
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

import se.telsatia.breeze.common.realtime.RtModule;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;
import se.telsatia.breeze.entry.analyse.model.Model.Transformation;
import se.telsatia.breeze.entry.analyse.model.ModelProperties;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeRadioButton;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinner;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.swing.CollapsePanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.map.main.script.ScriptHelper;

public class TransformationPanel extends JPanel {

    private final AdvancedInputField savGolPolyOrder = new AdvancedInputField("Polynomial Order");
    private final AdvancedInputField savGolLeft = new AdvancedInputField("Left Window");
    private final AdvancedInputField savGolRight = new AdvancedInputField("Right Window");
    private final BreezeCheckBox logarithmCheckBox = new BreezeCheckBox();
    private final BreezeCheckBox centerCheckBox = new BreezeCheckBox();
    private final BreezeCheckBox derivativeCheckBox = new BreezeCheckBox();
    private final BreezeCheckBox uvScaleCheckBox = new BreezeCheckBox();
    private final CollapsePanel crAdvancedPanel = new CollapsePanel();
    private final AdvancedInputField crStart = new AdvancedInputField("Left Offset");
    private final AdvancedInputField crEnd = new AdvancedInputField("Right Offset");
    private final BreezeCheckBox continuumRemovalCheckBox = new BreezeCheckBox();
    private final BreezeLabel derivativeEndLabel = new BreezeLabel();
    private final JPanel derivativeOrderPanel = new JPanel();
    private final JPanel derivativeOrderPanel1 = new JPanel();
    private final JPanel derivativeSettingsPanel = new JPanel();
    private final BreezeLabel derivativeStartLabel = new BreezeLabel();
    private final BreezeRadioButton zeroOrderRadioButton = new BreezeRadioButton();
    private final BreezeRadioButton firstOrderRadioButton = new BreezeRadioButton();
    private final BreezeRadioButton thirdOrderRadioButton = new BreezeRadioButton();
    private final ButtonGroup orderButtonGroup = new ButtonGroup();
    private final CollapsePanel savGolAdvancedPanel = new CollapsePanel();
    private final BreezeCheckBox savGolCheckBox = new BreezeCheckBox();
    private final JPanel savGolSettingsPanel = new JPanel();
    private final BreezeRadioButton secondOrderRadioButton = new BreezeRadioButton();
    private final BreezeCheckBox snvCheckBox = new BreezeCheckBox();
    private final BreezeRadioButton type1RadioButton = new BreezeRadioButton();
    private final BreezeRadioButton type2RadioButton = new BreezeRadioButton();
    private final ButtonGroup typeButtonGroup = new ButtonGroup();
    /**
     * Next free gridy row of this panel. Every row added by the constructor or the two add helpers
     * reads it and then increments it, so rows never overlap.
     */
    private int preTreatmentIndex = 0;

    /**
     * alwaysApplyCenter preselects Center and, when appliedInModel is also true, shows it as a
     * disabled box. appliedInModel decides whether the Center and UV rows exist at all.
     * onlySmoothing hides every row except Savitzky Golay and removes the derivative-order radios.
     */
    public TransformationPanel(boolean alwaysApplyCenter, boolean appliedInModel, boolean onlySmoothing) {
        super(new GridBagLayout());
        setOpaque(false);

        // Vertical gap above each top-level checkbox row: 6 px when appliedInModel adds the two
        // extra rows, 18 px otherwise.
        int topInsets = appliedInModel ? 6 : 18;
        BreezeLabel propertiesLabel1 = new BreezeLabel("Pretreatments (In top-down applied order)");
        propertiesLabel1.setFont(new java.awt.Font("Tahoma", 0, 18));
        propertiesLabel1.setForeground(new java.awt.Color(150, 150, 150));
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = preTreatmentIndex++;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        add(propertiesLabel1, gridBagConstraints);

        // SNV starts checked. Center starts checked only when alwaysApplyCenter is true. setValues
        // can override both later.
        snvCheckBox.setSelected(true);
        centerCheckBox.setSelected(alwaysApplyCenter);

        savGolAdvancedPanel.getLabel().setFontSize(BreezeLabel.FontSize.H3);
        // The advanced Savitzky Golay fields start expanded only in smoothing-only mode. Otherwise
        // they start collapsed.
        savGolAdvancedPanel.setCollapsed(!onlySmoothing);
        savGolAdvancedPanel.getPanel().add(savGolPolyOrder, GridBagHelper.createWithWeigthX1(0, new Insets(5, 0, 0, 0)));
        savGolAdvancedPanel.getPanel().add(savGolLeft, GridBagHelper.createWithWeigthX1(1, new Insets(5, 0, 0, 0)));
        savGolAdvancedPanel.getPanel().add(savGolRight, GridBagHelper.createWithWeigthX1(2, new Insets(5, 0, 0, 0)));
        // When the panel is collapsed, the title shows the current values, e.g. polynomial order 4
        // and windows 2 and 2 give "Advanced (4, 2, 2)". When it is expanded, the title is just
        // "Advanced". The values are read when the callback runs, so setValues triggers it again
        // after loading new numbers.
        savGolAdvancedPanel.setCollapseCallback(expanded -> savGolAdvancedPanel.setTitle("Advanced" +
                (expanded ? "" :
                        " (" +
                                savGolPolyOrder.getValueInt() + ", " +
                                savGolLeft.getValueInt() + ", " +
                                savGolRight.getValueInt() +
                                ")"
                )
        ));

        addSavGolSettings(topInsets, onlySmoothing);

        // Continuum removal, derivative, SNV, logarithm and the optional Center and UV rows are
        // added only when the panel is not smoothing-only. Their checkboxes still exist and are
        // still reported by getTransformations.
        if (!onlySmoothing) {
            continuumRemovalCheckBox.setText("Continuum Removal");
            continuumRemovalCheckBox.setName("continummremoval");
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = preTreatmentIndex++;
            gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints.insets = new Insets(topInsets, 20, 0, 0);
            add(continuumRemovalCheckBox, gridBagConstraints);

            // The offset fields sit in a collapsible panel indented 40 px, one row below the
            // continuum removal checkbox.
            crAdvancedPanel.getLabel().setFontSize(BreezeLabel.FontSize.H3);
            crAdvancedPanel.getPanel().add(crStart, GridBagHelper.createWithWeigthX1(0, new Insets(5, 0, 0, 0)));
            crAdvancedPanel.getPanel().add(crEnd, GridBagHelper.createWithWeigthX1(1, new Insets(5, 0, 0, 0)));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = preTreatmentIndex++;
            gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.insets = new Insets(2, 40, 0, 0);
            add(crAdvancedPanel, gridBagConstraints);
            // Same title scheme as the Savitzky Golay panel, e.g. offsets 0 and 0 give "Advanced
            // (0, 0)" when collapsed.
            crAdvancedPanel.setCollapseCallback(expanded -> crAdvancedPanel.setTitle("Advanced" +
                    (expanded ? "" :
                            " (" +
                                    crStart.getValueInt() + ", " +
                                    crEnd.getValueInt() +
                                    ")"
                    )
            ));

            addDerivativeSettings(topInsets);

            snvCheckBox.setText("SNV (Standard Normal Variate correction)");
            snvCheckBox.setName("snv");
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = preTreatmentIndex++;
            gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints.insets = new Insets(topInsets, 20, 0, 0);
            add(snvCheckBox, gridBagConstraints);

            logarithmCheckBox.setText("Logarithm");
            logarithmCheckBox.setName("logarithm");
            logarithmCheckBox.addItemListener(this::derivativeCheckBoxItemStateChanged);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = preTreatmentIndex++;
            gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
            gridBagConstraints.insets = new Insets(topInsets, 20, 0, 0);
            add(logarithmCheckBox, gridBagConstraints);

            if (appliedInModel) {
                // When Center is always applied, the box is disabled but stays selected from the
                // earlier setSelected(alwaysApplyCenter), so getTransformations still reports
                // Center as enabled.
                if (alwaysApplyCenter) {
                    centerCheckBox.setText("Center (Always applied)");
                    centerCheckBox.setEnabled(false);
                } else {
                    centerCheckBox.setText("Center");
                    centerCheckBox.setName("center");
                }
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridy = preTreatmentIndex++;
                gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
                gridBagConstraints.insets = new Insets(topInsets, 20, 0, 0);
                add(centerCheckBox, gridBagConstraints);

                uvScaleCheckBox.setText("UV (Unit Variance) scaling");
                uvScaleCheckBox.setName("uvscale");
                uvScaleCheckBox.addItemListener(this::derivativeCheckBoxItemStateChanged);
                gridBagConstraints = new GridBagConstraints();
                gridBagConstraints.gridy = preTreatmentIndex++;
                gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
                gridBagConstraints.insets = new Insets(topInsets, 20, 0, 0);
                add(uvScaleCheckBox, gridBagConstraints);
            }
        }

        // An empty label in the last row takes all spare width and height, so the real rows stay
        // packed at the top-left.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = preTreatmentIndex++;
        gridBagConstraints.weightx = 1f;
        gridBagConstraints.weighty = 1f;
        add(new BreezeLabel(""), gridBagConstraints);
    }

    /**
     * Copies a saved pretreatment map into the controls. The map must hold entries for SNV,
     * Center, Logarithm, UvScale, SavitzkyGolay, Derivative and ContinuumRemoval, because a
     * missing key makes get return null and the enabled() call then throws. wavelength is used
     * only to default the Savitzky Golay window sizes.
     */
    public void setValues(HashMap<Transformation, ModelProperties.TransformationProperties> transformations, int wavelength) {
        snvCheckBox.setSelected(transformations.get(Transformation.SNV).enabled());
        centerCheckBox.setSelected(transformations.get(Transformation.Center).enabled());
        logarithmCheckBox.setSelected(transformations.get(Transformation.Logarithm).enabled());
        uvScaleCheckBox.setSelected(transformations.get(Transformation.UvScale).enabled());

        ModelProperties.TransformationProperties savitzky = transformations.get(Transformation.SavitzkyGolay);
        savGolCheckBox.setSelected(savitzky.enabled());
        Properties savprop = savitzky.getProperties();

        // Any stored order other than 0, 1 or 2 selects the 3rd-order radio, e.g. 5 maps to 3rd. A
        // missing key falls back to Smoothing.
        if (ScriptHelper.hasKey(savprop, "derivativeOrder")) {
            int order = ScriptHelper.getPropertyInt(savprop, "derivativeOrder");
            if (order == 0)
                zeroOrderRadioButton.setSelected(true);
            else if (order == 1)
                firstOrderRadioButton.setSelected(true);
            else if (order == 2)
                secondOrderRadioButton.setSelected(true);
            else
                thirdOrderRadioButton.setSelected(true);
        } else {
            zeroOrderRadioButton.setSelected(true);
        }

        // A missing polynomial order defaults to 4.
        if (ScriptHelper.hasKey(savprop, "polynomialorder")) {
            savGolPolyOrder.setValue(ScriptHelper.getPropertyInt(savprop, "polynomialorder"));
        } else {
            savGolPolyOrder.setValue(4);
        }

        if (ScriptHelper.hasKey(savprop, "leftpoints")) {
            savGolLeft.setValue(ScriptHelper.getPropertyInt(savprop, "leftpoints"));
        } else {
            // Default window of min(2, wavelength / 3) with integer division, e.g. wavelength 30
            // gives 2, 5 gives 1, and 2 gives 0.
            savGolLeft.setValue(Math.min(2, wavelength / 3));
        }

        if (ScriptHelper.hasKey(savprop, "rightpoints")) {
            savGolRight.setValue(ScriptHelper.getPropertyInt(savprop, "rightpoints"));
        } else {
            savGolRight.setValue(Math.min(2, wavelength / 3));
        }

        // A checkbox setSelected fires its item listener only when the state actually changes, so
        // the order radios are synced explicitly here for the case where the state stays the same.
        enableOrder(savGolCheckBox.isSelected());
        // Rebuilds the collapsed title from the values just loaded.
        savGolAdvancedPanel.triggerCollapseCallback();

        // This uses the derivative checkbox state from before the load. The setSelected call that
        // follows fires the item listener, and so calls enableDerivative again, only if that state
        // changes.
        enableDerivative(derivativeCheckBox.isSelected());
        ModelProperties.TransformationProperties derivative = transformations.get(Transformation.Derivative);
        derivativeCheckBox.setSelected(derivative.enabled());
        Properties devprop = derivative.getProperties();
        if (ScriptHelper.hasKey(devprop, "type")) {
            int type = ScriptHelper.getPropertyInt(devprop, "type");
            // Only a stored type of exactly 2 selects Type 2. Any other value, or a missing key,
            // selects Type 1.
            if (type == 2)
                type2RadioButton.setSelected(true);
            else
                type1RadioButton.setSelected(true);
        } else {
            type1RadioButton.setSelected(true);
        }

        ModelProperties.TransformationProperties continuumRemoval = transformations.get(Transformation.ContinuumRemoval);
        continuumRemovalCheckBox.setSelected(continuumRemoval.enabled());
        Properties crprop = continuumRemoval.getProperties();
        // Missing left or right offsets default to 0.
        if (ScriptHelper.hasKey(crprop, "leftoffset")) {
            crStart.setValue(ScriptHelper.getPropertyInt(crprop, "leftoffset"));
        } else {
            crStart.setValue(0);
        }

        if (ScriptHelper.hasKey(crprop, "rightoffset")) {
            crEnd.setValue(ScriptHelper.getPropertyInt(crprop, "rightoffset"));
        } else {
            crEnd.setValue(0);
        }
        // Rebuilds the continuum removal title from the loaded offsets.
        crAdvancedPanel.triggerCollapseCallback();
    }

    /**
     * Builds one module per enabled pretreatment, in the order given by getTransformations. Center
     * and UV scaling have no module here and are left out, so the list can be shorter than the
     * number of checked boxes, and it is empty when nothing is enabled. Any other failure to
     * create a module, e.g. invalid Savitzky Golay settings, is thrown to the caller.
     */
    public List<RtModule> getTransformationModules(int blocks) {
        ArrayList<RtModule> list = new ArrayList<>();

        for (ModelProperties.TransformationProperties transformation : getTransformations()) {
            if (transformation.enabled()) {
                try {
                    list.add(TransformationParameter.createModule(transformation, blocks));
                } catch(RuntimeException ex) {
                    if (transformation.getTransformation() != Transformation.Center && transformation.getTransformation() != Transformation.UvScale)
                        throw ex;
                }
            }
        }
        return list;
    }

    /**
     * Always returns seven entries in this fixed order, whatever rows were shown: Savitzky Golay,
     * continuum removal, derivative, SNV, logarithm, Center, UV scaling. Only the first three
     * carry a Properties object built from the current control values. A new list and new
     * Properties are made on each call.
     */
    public List<ModelProperties.TransformationProperties> getTransformations() {
        ArrayList<ModelProperties.TransformationProperties> list = new ArrayList<>();
        list.add(new ModelProperties.TransformationProperties(Transformation.SavitzkyGolay, savGolCheckBox.isSelected(), getSavitzkyProperties()));
        list.add(new ModelProperties.TransformationProperties(Transformation.ContinuumRemoval, continuumRemovalCheckBox.isSelected(), getContinuumRemovalProperties()));
        list.add(new ModelProperties.TransformationProperties(Transformation.Derivative, derivativeCheckBox.isSelected(), getDerivativeProperties()));
        list.add(new ModelProperties.TransformationProperties(Transformation.SNV, snvCheckBox.isSelected()));
        list.add(new ModelProperties.TransformationProperties(Transformation.Logarithm, logarithmCheckBox.isSelected()));
        list.add(new ModelProperties.TransformationProperties(Transformation.Center, centerCheckBox.isSelected()));
        list.add(new ModelProperties.TransformationProperties(Transformation.UvScale, uvScaleCheckBox.isSelected()));
        return list;
    }

    /**
     * Shared item handler for the derivative, logarithm and UV checkboxes. It reads only the
     * derivative box, so toggling any of the three re-applies the derivative box's state to the
     * type radios.
     */
    private void derivativeCheckBoxItemStateChanged(ItemEvent evt) {
        enableDerivative(derivativeCheckBox.isSelected());
    }

    /**
     * Enables or disables the Type 1 and Type 2 radios. It does not change which one is selected.
     */
    private void enableDerivative(boolean selected) {
        type1RadioButton.setEnabled(selected);
        type2RadioButton.setEnabled(selected);
    }

    /**
     * Adds the Savitzky Golay checkbox row and then a settings panel. Inside that panel, grid row
     * 0 holds the order radios and row 1 holds the collapsible advanced fields. The settings panel
     * takes the next row of this panel, so this method uses two rows of preTreatmentIndex.
     */
    private void addSavGolSettings(int topInsets, boolean onlySmoothing) {
        savGolCheckBox.setText("Savitzky Golay");
        savGolCheckBox.setName("savitzky");
        savGolCheckBox.addItemListener(this::savGolCheckBoxItemStateChanged);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = preTreatmentIndex++;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(topInsets, 20, 0, 0);
        add(savGolCheckBox, gridBagConstraints);

        savGolSettingsPanel.setOpaque(false);
        savGolSettingsPanel.setLayout(new GridBagLayout());

        derivativeOrderPanel.setOpaque(false);
        derivativeOrderPanel.setLayout(new GridBagLayout());

        orderButtonGroup.add(zeroOrderRadioButton);
        zeroOrderRadioButton.setText("Smoothing");
        zeroOrderRadioButton.setFont(new java.awt.Font("Tahoma", 0, 12));
        // In smoothing-only mode the lone Smoothing radio gets weightx 1 and a west anchor so it
        // stays at the left. In full mode the trailing "Derivative)" label takes the spare width
        // instead.
        if (onlySmoothing) {
            GridBagConstraints contraints = new GridBagConstraints();
            contraints.anchor = GridBagConstraints.WEST;
            contraints.weightx = 1.0d;
            derivativeOrderPanel.add(zeroOrderRadioButton, contraints);
        } else {
            derivativeOrderPanel.add(zeroOrderRadioButton, new GridBagConstraints());
        }

        // The order row reads "Smoothing ( 1st 2nd 3rd Derivative)". All four radios share
        // orderButtonGroup, so at most one is selected.
        if (!onlySmoothing) {
            derivativeStartLabel.setText("(");
            derivativeStartLabel.setFont(new java.awt.Font("Tahoma", 0, 12));
            derivativeOrderPanel.add(derivativeStartLabel, new GridBagConstraints());

            orderButtonGroup.add(firstOrderRadioButton);
            firstOrderRadioButton.setText("1st");
            firstOrderRadioButton.setFont(new java.awt.Font("Tahoma", 0, 12));
            derivativeOrderPanel.add(firstOrderRadioButton, new GridBagConstraints());

            orderButtonGroup.add(secondOrderRadioButton);
            secondOrderRadioButton.setText("2nd");
            secondOrderRadioButton.setFont(new java.awt.Font("Tahoma", 0, 12));
            derivativeOrderPanel.add(secondOrderRadioButton, new GridBagConstraints());

            orderButtonGroup.add(thirdOrderRadioButton);
            thirdOrderRadioButton.setText("3rd");
            thirdOrderRadioButton.setFont(new java.awt.Font("Tahoma", 0, 12));
            derivativeOrderPanel.add(thirdOrderRadioButton, new GridBagConstraints());

            derivativeEndLabel.setText("Derivative)");
            derivativeEndLabel.setFont(new java.awt.Font("Tahoma", 0, 12));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.anchor = GridBagConstraints.WEST;
            gridBagConstraints.weightx = 1.0d;
            derivativeOrderPanel.add(derivativeEndLabel, gridBagConstraints);
        }

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(0, 40, 0, 0);
        savGolSettingsPanel.add(derivativeOrderPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.weighty = 1d;
        gridBagConstraints.insets = new Insets(2, 40, 0, 0);
        // Fill BOTH with weights lets the advanced fields stretch when the collapsible panel
        // expands.
        savGolSettingsPanel.add(savGolAdvancedPanel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = preTreatmentIndex++;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(savGolSettingsPanel, gridBagConstraints);
    }

    /**
     * Keeps the order radios enabled only while Savitzky Golay is checked.
     */
    private void savGolCheckBoxItemStateChanged(ItemEvent evt) {
        enableOrder(savGolCheckBox.isSelected());
    }

    /**
     * Adds the derivative checkbox row and, in the next row, the Type 1 / Type 2 radios indented
     * 40 px. This uses two rows of preTreatmentIndex. Type 1 is preselected, so the type group
     * starts with a selection.
     */
    private void addDerivativeSettings(int topInsets) {
        derivativeCheckBox.setText("Derivative");
        derivativeCheckBox.setName("derivative");
        derivativeCheckBox.addItemListener(this::derivativeCheckBoxItemStateChanged);
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = preTreatmentIndex++;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new Insets(topInsets, 20, 0, 0);
        add(derivativeCheckBox, gridBagConstraints);

        derivativeSettingsPanel.setOpaque(false);
        derivativeSettingsPanel.setLayout(new GridBagLayout());

        derivativeOrderPanel1.setOpaque(false);
        derivativeOrderPanel1.setLayout(new GridBagLayout());

        typeButtonGroup.add(type1RadioButton);
        type1RadioButton.setSelected(true);
        type1RadioButton.setText("Type 1");
        type1RadioButton.setToolTipText("X(i)=X(i + 1) - X(i)");
        type1RadioButton.setFont(new java.awt.Font("Tahoma", 0, 12));
        derivativeOrderPanel1.add(type1RadioButton, new GridBagConstraints());

        typeButtonGroup.add(type2RadioButton);
        type2RadioButton.setText("Type 2");
        type2RadioButton.setToolTipText("X(i)=(X(i + 1) - X(i - 1)) / 2");
        type2RadioButton.setFont(new java.awt.Font("Tahoma", 0, 12));
        // weightx on the last radio absorbs the spare width, keeping both radios at the left.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0d;
        derivativeOrderPanel1.add(type2RadioButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0d;
        gridBagConstraints.insets = new Insets(0, 40, 0, 0);
        derivativeSettingsPanel.add(derivativeOrderPanel1, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = preTreatmentIndex++;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        add(derivativeSettingsPanel, gridBagConstraints);
    }

    /**
     * Also toggles the two bracket labels. In smoothing-only mode those labels and the 1st to 3rd
     * radios are never added to the panel, so toggling them has no visible effect.
     */
    public void enableOrder(boolean enabled) {
        zeroOrderRadioButton.setEnabled(enabled);
        derivativeStartLabel.setEnabled(enabled);
        firstOrderRadioButton.setEnabled(enabled);
        secondOrderRadioButton.setEnabled(enabled);
        thirdOrderRadioButton.setEnabled(enabled);
        derivativeEndLabel.setEnabled(enabled);
    }

    public boolean hasSNV() {
        return snvCheckBox.isSelected();
    }

    /**
     * All values are stored as strings. Order is 0 to 3 from getOrder, and the version entry is
     * always "2".
     */
    public Properties getSavitzkyProperties() {
        Properties savprop = new Properties();
        savprop.put("polynomialorder", String.valueOf(savGolPolyOrder.getValueInt()));
        savprop.put("derivativeorder", String.valueOf(getOrder()));
        savprop.put("leftpoints", String.valueOf(savGolLeft.getValueInt()));
        savprop.put("rightpoints", String.valueOf(savGolRight.getValueInt()));
        savprop.put("version", "2");
        return savprop;
    }

    /**
     * Type is 1 or 2 from getDerivativeType.
     */
    public Properties getDerivativeProperties() {
        Properties devprop = new Properties();
        devprop.put("type", String.valueOf(getDerivativeType()));
        return devprop;
    }

    /**
     * Stores the two offset spinner values as strings.
     */
    public Properties getContinuumRemovalProperties() {
        Properties crprop = new Properties();
        crprop.put("leftoffset", String.valueOf(crStart.getValueInt()));
        crprop.put("rightoffset", String.valueOf(crEnd.getValueInt()));
        return crprop;
    }

    /**
     * Returns 2 only when Type 2 is selected. Every other case returns 1.
     */
    private int getDerivativeType() {
        if (type2RadioButton.isSelected()) {
            return 2;
        }
        return 1;
    }

    /**
     * Returns 0 when no radio in the group is selected, the same as Smoothing.
     */
    private int getOrder() {
        if (zeroOrderRadioButton.isSelected()) {
            return 0;
        } else if (firstOrderRadioButton.isSelected()) {
            return 1;
        } else if (secondOrderRadioButton.isSelected()) {
            return 2;
        } else if (thirdOrderRadioButton.isSelected()) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * Spinner row shared by the Savitzky Golay and continuum removal integer settings. Its fixed
     * label width of 150 and value width of 200 make the stacked rows line up.
     */
    private static class AdvancedInputField extends BreezeSpinnerInputPanel {
        public AdvancedInputField(String name) {
            super(name, "", 0f, (float) Integer.MAX_VALUE, 1f, 1f, BreezeInputFieldHelper.Format.OneRow, BreezeSpinner.NumberInputLocation.LEFT, "");
            setLabelWidth(150);
            setValueWidth(200);
        }
    }
}
