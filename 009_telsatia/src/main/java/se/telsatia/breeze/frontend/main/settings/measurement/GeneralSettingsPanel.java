/*
 * Builds the general settings page as one column of input rows, each backed by a value in the
 * BreezeProperties singleton. Every field reads its starting value from the properties when it is
 * built, and its listener writes each change straight back, with no separate save step. Rows are
 * placed by using the current component count as the grid row, so their order in the constructor
 * is their order on screen. The helper create spaces the rows apart, and an empty label added last
 * takes up the remaining space.
 */
package se.telsatia.breeze.frontend.main.settings.measurement;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import org.apache.commons.lang3.SystemUtils;

import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.frontend.common.swing.BreezeCheckBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeExternalLinkPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeSpinnerInputPanel;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.recorder.BreezeRecorder;

public class GeneralSettingsPanel extends JPanel {

    /**
     * Combo box over every SiUnit value, with the given unit preselected; its renderer shows each
     * unit's description instead of the enum name.
     */
    public static class UnitComoBoxInputField extends BreezeComboBoxInputField<SpatialDescriptor.SiUnit> {

        public UnitComoBoxInputField(SpatialDescriptor.SiUnit unit, final BreezeComboBoxInputField.SelectionChangedListener<SpatialDescriptor.SiUnit> listener) {
            super("Depth registration unit", Arrays.asList(SpatialDescriptor.SiUnit.values()), unit, listener, BreezeInputFieldHelper.Format.OneRow);
            setRenderer(new UnitCellRenderer());
        }
    }

    public static class UnitCellRenderer extends BreezeComboBox.ComboBoxListCellRenderer {

        @Override
        public Component getListCellRendererComponent(final JList list, Object value, final int index, final boolean isSelected, final boolean cellHasFocus) {
            // Assumes each list entry is a SiUnit; the description replaces the value before the
            // base renderer draws it.
            value = ((SpatialDescriptor.SiUnit) value).getDescription();
            return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        }
    }

    public GeneralSettingsPanel(final MaintenancePanel parent) {
        super(new GridBagLayout());
        setOpaque(false);

        // Each new frame rate unit choice is saved to the properties at once.
        final BreezeComboBoxInputField.SelectionChangedListener<Camera.FpsUnit> fpsUnitListener = selectedItem -> {
            BreezeProperties.getInstance().setFrameRateDisplayMode(selectedItem);
        };

        BreezeComboBoxInputField<Camera.FpsUnit> fpsUnitField = new BreezeComboBoxInputField<>("Camera frame rate unit", Arrays.asList(Camera.FpsUnit.values()),
                BreezeProperties.getInstance().getFrameRateDisplayUnit(),
                fpsUnitListener, BreezeInputFieldHelper.Format.OneRow);


        fpsUnitField.setRenderer(new BreezeComboBox.FormatStringCellRenderer());
        // All rows share this label width and a value width of 200, so the value columns line up;
        // the label column is 350 px on Windows and 380 px on other systems.
        final int width = SystemUtils.IS_OS_WINDOWS ? 350 : 380;
        fpsUnitField.setLabelWidth(width);
        fpsUnitField.setValueWidth(200);
        fpsUnitField.setUsage("Used in camera control panels");
        // Called after the setters above, so the field is laid out again with the new widths and
        // usage text.
        fpsUnitField.reformat();

        // The component count before this add is 0, so this becomes row 0 with no top inset.
        add(fpsUnitField, create(getComponentCount()));

        // name template
        {
            final BreezeInputField template = new BreezeInputField("Core box measurement name template",
                    BreezeProperties.getInstance().getNameTemplate(),
                    "",
                    event -> BreezeProperties.getInstance().setNameTemplate(event.getText()),
                    BreezeInputFieldHelper.Format.OneRow);
            template.setLabelWidth(width);
            template.setValueWidth(200);
            // The 10 px right border keeps the field clear of the link part added by
            // BreezeExternalLinkPanel.
            template.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 10));
            // The field is wrapped in BreezeExternalLinkPanel with the key
            // "measurement-name-template"; the wrapper, not the field, is what is added to the
            // grid.
            add(new BreezeExternalLinkPanel(template, "measurement-name-template"), create(getComponentCount()));
        }

        // Float spinner from 0 to 25000 in steps of 1; its value is truncated to int before it is
        // stored.
        final BreezeSpinnerInputPanel histogram = new BreezeSpinnerInputPanel("Minimum number of bands for histogram smoothing",
                "", 0F, 25_000F, 1.0F, (float) BreezeProperties.getInstance().getMinBandsCountForHistogram(),
                    "", value -> BreezeProperties.getInstance().setMinBandsCountForHistogram(value.intValue()));
        histogram.setFormat(BreezeInputFieldHelper.Format.OneRow);
        histogram.setLabelWidth(width);
        histogram.setValueWidth(200);
        add(new BreezeExternalLinkPanel(histogram, "histogram-smoothing"), create(getComponentCount()));

        // Upper bound written as 100000_0000F is 1,000,000,000; the value is stored as a double.
        final BreezeSpinnerInputPanel toleranceField = new BreezeSpinnerInputPanel("Spectral wavelength matching tolerance (nm)",
                    "", 0.0F, 100000_0000F, 1.0F, (float)BreezeProperties.getInstance().getWavelengthMatchingTolerance(), "",
                    t -> BreezeProperties.getInstance().setWavelengthMatchingTolerance(t.doubleValue()));
        toleranceField.setFormat(BreezeInputFieldHelper.Format.OneRow);
        toleranceField.setLabelWidth(width);
        toleranceField.setValueWidth(200);
        add(new BreezeExternalLinkPanel(toleranceField, "wavelength-matching"), create(getComponentCount()));

        BreezeInputField defaultValue = new BreezeInputField("Default display name for unclassified data",
                BreezeProperties.getInstance().getDefaultNonClassifiedValue(),
                "",
                event -> BreezeProperties.getInstance().setDefaultNonClassifiedValue(event.getText()),
                BreezeInputFieldHelper.Format.OneRow);
        // Requires at least one character, and "-" is set as the field's default value.
        defaultValue.setMinlength(1);
        defaultValue.setDefaultValue("-");
        defaultValue.setLabelWidth(width);
        defaultValue.setValueWidth(200);

        add(defaultValue, create(getComponentCount()));

        // record analyse mode
        final BreezeComboBoxInputField.SelectionChangedListener<BreezeRecorder.RecordAnalyseMode> analyseModeListener = selectedItem -> {
            BreezeProperties.getInstance().setRecordAnalyseMode(selectedItem);
        };
        // Offers only the modes returned by valuesForSettingsUx, not every RecordAnalyseMode
        // constant.
        final BreezeComboBoxInputField<BreezeRecorder.RecordAnalyseMode> analyseMode = new BreezeComboBoxInputField<>("Recorder data analysis (for fixed length mode)",
                List.of(BreezeRecorder.RecordAnalyseMode.valuesForSettingsUx()),
                BreezeProperties.getInstance().getRecordAnalyseMode(),
                analyseModeListener, BreezeInputFieldHelper.Format.OneRow);
        analyseMode.setLabelWidth(width);
        analyseMode.setValueWidth(200);
        add(analyseMode, create(getComponentCount()));


        // update dialog check
        final BreezeCheckBoxInputField showUpdateDialog = new BreezeCheckBoxInputField("Prompt when new updates are available",
                BreezeProperties.getInstance().isShowUpdateDialog(),
                BreezeProperties.getInstance()::setShowUpdateDialog);
        showUpdateDialog.setLabelWidth(width);
        showUpdateDialog.setValueWidth(200);
        add(showUpdateDialog, create(getComponentCount()));

        // spacer filling the remaining space below the fields
        add(new JLabel(""), GridBagHelper.createLast(getComponentCount(), new Insets(0, 0, 0, 0)));
    }

    /**
     * Rows after the first get a 12 px top gap; with NONE fill and WEST anchor, each row keeps its
     * preferred size and sits at the left edge.
     */
    private GridBagConstraints create(final int y) {
        GridBagConstraints gbc = GridBagHelper.create(y, new Insets((y > 0) ? 12 : 0, 0, 0, 0));
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        return gbc;
    }
}
