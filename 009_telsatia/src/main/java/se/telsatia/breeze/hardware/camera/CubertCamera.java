/*
 * A remote camera with fixed names: "Cubert" for display and XML, and "CubertCamera" as the device
 * name. It reports no shutter and asks for references when recording. Its settings panel holds
 * only a bottom filler. RGB bands come from the comma-separated string in the settings, with the
 * inherited bands as fallback. The arguments used to list camera names come from
 * getCameraNamesArguments, which returns an empty list here.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.InputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.information.InformationPanel;
import se.telsatia.breeze.hardware.tcp.Command;

public class CubertCamera extends RemoteCamera<CubertCamera.CubertCameraSettings> {
	@Override
	protected CubertCameraSettings createSettings() {
		return new CubertCameraSettings(this);
	}

	public class CubertCameraSettings extends RemoteCameraTypeSettings<CubertCameraSettings> {
		public CubertCameraSettings(final RemoteCamera<CubertCameraSettings> c) {
			super(c);
		}

		@Override
		protected List<Command.Argument> getListCameraNamesArguments() {
			// Delegates to the outer camera, so a subclass of CubertCamera can supply the
			// name-listing arguments by overriding getCameraNamesArguments.
			return getCameraNamesArguments();
		}

		@Override
		public List<Command.Argument> getArguments() {
			return super.getArguments();
		}
	}

	@Override
	public boolean hasShutter() {
		return false;
	}

	@Override
	public boolean useReferencesWhenRecordingWithThisCamera() {
		return true;
	}

	private class SettingsPanel extends JPanel {
		public SettingsPanel(final BreezeFrame frame, final Hardware.SettingsPanelCallback panelCallback) {
			super();
			setLayout(new GridBagLayout());
			if (!isConnected()) {
			}
			// The panel has no input fields, only the filler that pushes content to the top.
			InputFieldHelper.addBottomFillPanel(this);
			setOpaque(false);
		}
	}
	@Override
	public JComponent getCameraSettingsPanel(BreezeFrame frame, Hardware.SettingsPanelCallback panelCallback) {
		return new SettingsPanel(frame, panelCallback);
	}

	@Override
	public String toString() {
		return "Cubert";
	}

	@Override
	public String getXmlNodeName() {
		return "Cubert";
	}

	@Override
	public String getDeviceName() {
		return "CubertCamera";
	}

	@Override
	public RgbBands getRgbBands() {
		// A setting such as "10,20,30" is parsed into bands and used; if parsing yields no bands,
		// for example from an empty setting, the inherited bands are returned.
		final RgbBands bands = RgbBands.fromCommaSeparatedString(this.settings.getRgbBands());
		if (bands.size() > 0)
			return bands;
		return super.getRgbBands();
	}

	@Override
	public void add(InformationPanel.InformationList list) {
		super.add(list);
	}

	/**
	 * Builds a new empty list on each call, so a caller may add to it without affecting later
	 * calls.
	 */
	protected List<Command.Argument> getCameraNamesArguments() { return new ArrayList<>(); }
}
