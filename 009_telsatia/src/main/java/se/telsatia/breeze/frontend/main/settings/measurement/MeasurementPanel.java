/*
 * Builds the measurement settings view as a scrollable column of sections: measurement length,
 * reference frame count, a client-only record limit, reference valid times and general settings,
 * with a hardware panel on the right. Each field's change listener writes the edit straight into
 * BreezeProperties or the first camera, then repaints the parent's entry list. showEntry pulls
 * current values back into the fields each time the view is shown. leaveEntry hands off to the
 * reference cache panel.
 */
package se.telsatia.breeze.frontend.main.settings.measurement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.util.type.FrameCount;
import se.telsatia.breeze.common.util.type.MeasurementLength;
import se.telsatia.breeze.frontend.common.BreezeTextComponentAncestor;
import se.telsatia.breeze.frontend.common.entry.EntryMainPanel;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeScrollPane;
import se.telsatia.breeze.frontend.common.swing.BreezeTextField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.SectionPanel;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.frontend.common.view.AbstractViewPanel;
import se.telsatia.breeze.frontend.main.settings.MaintenancePanel;
import se.telsatia.breeze.frontend.main.settings.focus.HardwareRightPanel;
import se.telsatia.breeze.frontend.wizard.measure.step.WizardStep;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.breeze.hardware.tcp.TcpManager;
import se.telsatia.map.common.update.UpdateHelper;

public class MeasurementPanel extends AbstractViewPanel implements BreezeTextComponentAncestor {

	private final MeasurementLengthPanel measurementLengthPanel;
	private final BreezeInputField numberOfReferenceFramesInputField;
	/**
	 * Null unless the product is BreezeClient, so showEntry checks it before use.
	 */
	private final BreezeInputField runtimeRecordMaxFramesInputField;
	private final ReferenceCachePanel referenceCachePanel;
	/**
	 * Created during field initialization with this panel as owner. The constructor installs it as
	 * the right settings panel, and showEntry gives it the selected camera and the sample mover.
	 */
	private final HardwareRightPanel hardwareRightPanel = new HardwareRightPanel(this, HardwareRightPanel.HardwareType.Measurement, null);

	public MeasurementPanel(MaintenancePanel parent) {
		super(parent);

		setLayout(new BorderLayout());

		JPanel centerPanel = new JPanel(new GridBagLayout());
		centerPanel.setBackground(BreezeTheme.getInstance().getPanelBackground());
		add(new BreezeScrollPane(centerPanel), BorderLayout.CENTER);
		
		addPanel(centerPanel, measurementLengthPanel = new MeasurementLengthPanel(parent), false);
		addPanel(centerPanel, numberOfReferenceFramesInputField = new BreezeInputField.Number("Reference frames", "", "frames"), false);
		numberOfReferenceFramesInputField.setUsageReFormat("Number of frames recorded for white and dark reference");
		numberOfReferenceFramesInputField.setUnitLabelWidth(100);
		// One field drives both reference counts: the value is stored as both the white and the
		// dark frame count, the TCP manager is told the settings changed, and the entry list is
		// repainted.
		numberOfReferenceFramesInputField.addChangeListener(e -> {
			BreezeProperties.getInstance().setWhiteReferenceFrames(new FrameCount(e.getValueInt()));
			BreezeProperties.getInstance().setDarkReferenceFrames(new FrameCount(e.getValueInt()));
			TcpManager.getInstance().measurementSettingsChanged();
			parent.repaintEntryList();
		});
		numberOfReferenceFramesInputField.setMinlength(1);
		numberOfReferenceFramesInputField.addValidator(new NumericMinMaxValidator(1, Integer.MAX_VALUE, "max frames"));
		numberOfReferenceFramesInputField.setName("referenceframes");

		// The else branch assigns null so the final field is definitely assigned on every path.
		if (getFrame().getProduct().equals(UpdateHelper.Product.BreezeClient)) {
			addPanel(centerPanel, runtimeRecordMaxFramesInputField = new BreezeInputField.Number("Breeze Client - Record max length", "", "frames"), false);
			runtimeRecordMaxFramesInputField.setUnitLabelWidth(100);
			runtimeRecordMaxFramesInputField.addChangeListener(e -> {
				BreezeProperties.getInstance().setMaxFrameCount(new FrameCount(e.getValueInt()));
				parent.repaintEntryList();
			});
			runtimeRecordMaxFramesInputField.setMinlength(1);
			runtimeRecordMaxFramesInputField.addValidator(new NumericMinMaxValidator(1, Integer.MAX_VALUE, "max frames"));
			runtimeRecordMaxFramesInputField.getTextField().setName("maxframecount");
		}
		else
			runtimeRecordMaxFramesInputField = null;


		SectionPanel referenceCacheTimePanel = new SectionPanel("Reference valid time");
		referenceCacheTimePanel.addPanel(referenceCachePanel = new ReferenceCachePanel(parent, new ReferenceCachePanel.ReferenceDelayInputField.White(parent), new ReferenceCachePanel.ReferenceDelayInputField.Dark(parent)));
		addPanel(centerPanel, referenceCacheTimePanel, false);

		SectionPanel generalSettingsPanel = new SectionPanel("General settings");
		generalSettingsPanel.addPanel(new GeneralSettingsPanel(parent));
		addPanel(centerPanel, generalSettingsPanel, false);

		// This empty panel is the only row given vertical weight, so it takes the leftover height
		// and keeps the sections packed at the top.
		addPanel(centerPanel, new JPanel(), true);

		setRightSettingsPanel(hardwareRightPanel);
	}

	@Override
	public boolean showRightSettingsPanel() {
		return BreezeProperties.getInstance().isShowHardwareSettings();
	}

	@Override
	public String getType() {
		return "Measurement";
	}
	
	@Override
	public void setBgColor(Color bg) {
		super.setBgColor(bg);
	}
	


	/**
	 * Casts mainpanel to MaintenancePanel, the parent type this view's constructor receives.
	 */
	private Camera getSelectedCamera() {
		return ((MaintenancePanel)mainpanel).getSelectedCamera();
	}

	/**
	 * Refreshes every field from hardware and properties each time the entry is shown. The
	 * reference frames field shows only the white count, which the change listener keeps equal to
	 * the dark count.
	 */
	@Override
	public void showEntry(Object entrydata, Object viewdata) {
		measurementLengthPanel.updateValueFromCurrentHardware();
		numberOfReferenceFramesInputField.setValue(BreezeProperties.getInstance().getWhiteReferenceFrames().value);
		if (runtimeRecordMaxFramesInputField != null)
			runtimeRecordMaxFramesInputField.setValue(BreezeProperties.getInstance().getMaxFrameCount().value);
		referenceCachePanel.showEntry();
		hardwareRightPanel.setCamera(getSelectedCamera());
		hardwareRightPanel.setSampleMover(HardwareRegistry.getInstance().getSampleMover());
	}

	/**
	 * Always returns Ok, so this view never blocks navigation away from it.
	 */
	@Override
	public WizardStep.LeaveResult leaveEntry(WizardStep.LeaveControlCallback callback) {
		referenceCachePanel.leaveEntry();
		return WizardStep.LeaveResult.Ok;
	}

	/**
	 * Produces a summary of the form "<length>, white ref <delay>, dark ref <delay>" from the
	 * first camera and the compact reference delays.
	 */
	@Override
	public String toString() {
		return String.format("%s, white ref %s, dark ref %s",
				HardwareRegistry.getInstance().getFirstCamera().getMeasurementLength(),
				BreezeProperties.getInstance().getWhiteReferenceDelay().toCompactNiceString(),
				BreezeProperties.getInstance().getDarkReferenceDelay().toCompactNiceString());
	}

	/**
	 * Appends the component as the next row, because gridy equals the current child count. The
	 * first call gets row 0 with no top inset, and later calls get rows 1, 2 and so on, each with
	 * a 20-pixel top gap. Each row fills horizontally, and only fillY rows take vertical weight.
	 */
	public static void addPanel(JPanel panel, JComponent component, boolean fillY) {
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 1;
		if (fillY)
			gridBagConstraints.weighty = 1;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = panel.getComponentCount();
		gridBagConstraints.insets = new Insets(panel.getComponentCount() > 0 ? 20 : 0, 0, 0, 0);
		component.setOpaque(false);
		panel.add(component, gridBagConstraints);
	}

	public BreezeTextField getMeasureLengthTextField() {
		return measurementLengthPanel.getMeasurementLengthInputField().getTextField();
	}

	public ReferenceCachePanel getReferenceCachePanel() {
		return referenceCachePanel;
	}

	public static class MeasurementLengthPanel extends JPanel {

		private final BreezeComboBox unitComboBox = new BreezeComboBox();
		private final BreezeInputField.Number measurementLengthInputField;
		/**
		 * Kept as a field so updateValueFromCurrentHardware can replace its maximum after
		 * construction.
		 */
		private NumericMinMaxValidator validator;

		public MeasurementLengthPanel(EntryMainPanel parent) {
			super(new GridBagLayout());
			setOpaque(false);
			measurementLengthInputField = new BreezeInputField.Number("Measurement length", "", "");
			// Units are added in enum order, so a combo index equals the unit's ordinal.
			// updateValueFromCurrentHardware relies on this when it selects the unit.
			for (MeasurementLength.LengthUnit unit : MeasurementLength.LengthUnit.values()) {
				unitComboBox.addItem(unit);
			}
			unitComboBox.setPreferredSize(new Dimension(100, 25));
			// When a new unit is selected, the camera's current length is converted to that unit.
			// The converted value is shown in the field, written back to the camera, and the entry
			// list is repainted.
			unitComboBox.addItemListener(e -> {
				if (e.getStateChange() == ItemEvent.SELECTED
						&& HardwareRegistry.getInstance().getFirstCamera() instanceof Camera.SetMeasureLengthCamera) {
					// Only a SetMeasureLengthCamera is converted. The field is disabled for other
					// cameras, but the combo box is not, so the listener skips them.
					Camera.SetMeasureLengthCamera camera = (Camera.SetMeasureLengthCamera) HardwareRegistry.getInstance()
							.getFirstCamera();
					MeasurementLength currentValue = camera.getMeasurementLength();
					MeasurementLength convertedValue = MeasurementLength.convertTo(currentValue,
							(MeasurementLength.LengthUnit) unitComboBox.getSelectedItem(), camera);
					measurementLengthInputField.setValue(convertedValue.value);
					camera.setMeasureLength(convertedValue);
					parent.repaintEntryList();
				}
			});

			GridBagConstraints c1 = GridBagHelper.create(0, new Insets(0, 0, 0, 0), true);
			c1.fill = GridBagConstraints.HORIZONTAL;
			add(measurementLengthInputField, c1);
			GridBagConstraints c2 = GridBagHelper.create(1, new Insets(0, 5, 0, 0), false);
			c2.anchor = GridBagConstraints.SOUTH;
			add(unitComboBox, c2);
			// Each edit builds a MeasurementLength from the typed float and whichever unit the
			// combo box shows, then stores it on the first camera.
			measurementLengthInputField.addChangeListener(e -> {
				((Camera.SetMeasureLengthCamera) HardwareRegistry.getInstance()
						.getFirstCamera())
						.setMeasureLength(new MeasurementLength(e.getValueFloat(), (MeasurementLength.LengthUnit) unitComboBox.getSelectedItem()));
				parent.repaintEntryList();
			});
			measurementLengthInputField.setMinlength(1);
			// Starts at 0 to Integer.MAX_VALUE, and the upper bound is replaced each time values
			// are loaded from hardware.
			measurementLengthInputField.addValidator(validator = new NumericMinMaxValidator(0, Integer.MAX_VALUE, "max length"));
			measurementLengthInputField.getTextField().setName("measurementlength");
		}

		/**
		 * The field is editable only for a SetMeasureLengthCamera whose canChangeLength returns
		 * true. The value and unit come from the camera's current length, and the maximum comes
		 * from SampleMover.getValidatorMaxLength with Integer.MAX_VALUE as its second argument.
		 */
		public void updateValueFromCurrentHardware() {
			HardwareRegistry hardwareRegistry = HardwareRegistry.getInstance();
			Camera camera = hardwareRegistry.getFirstCamera();
			measurementLengthInputField.setEnabled(camera instanceof Camera.SetMeasureLengthCamera && ((Camera.SetMeasureLengthCamera) camera).canChangeLength());
			MeasurementLength measurementLength = camera.getMeasurementLength();
			measurementLengthInputField.setValue(measurementLength.value);
			// Selecting by ordinal without listeners shows the unit without triggering the
			// conversion listener, which would rewrite the camera's length.
			unitComboBox.setSelectedIndexWithoutListeners(measurementLength.getUnit().ordinal());
			validator.setMinMax(0, SampleMover.getValidatorMaxLength(hardwareRegistry.getSampleMover(), Integer.MAX_VALUE).value);
		}

		public BreezeInputField.Number getMeasurementLengthInputField() {
			return measurementLengthInputField;
		}
	}
}
