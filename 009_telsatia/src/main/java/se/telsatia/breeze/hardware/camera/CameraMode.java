/*
 * Models a camera mode parsed from "id#name[#default]" strings and picks the active mode.
 * getCameraMode combines the modes that the settings list with the mode remembered in
 * BreezeProperties. It returns the Empty placeholder when no modes are listed. It returns the
 * stored mode when its id is still listed, and otherwise the default mode, which it also stores.
 * CameraModeInputField wraps a loading combo box that fills only when the runtime is on the local
 * host. Choosing an item changes the mode through the settings and asks the panel callback to
 * reload information.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.JPanel;

import lombok.Getter;
import lombok.Setter;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.map.main.script.EvinceScriptCommands;

@Getter
public class CameraMode {
	/**
	 * Shared placeholder with id "0", returned by getCameraMode when the settings list no modes.
	 */
	public static CameraMode Empty = new CameraMode("0", "N/A");
	private final String id;
	@Setter
	private String name;
	private boolean def;

	public CameraMode(String id, String name) {
		this.id = id;
		this.name = name;
	}

	// Parses "id#name[#default]"; a string without '#' is used as both id and name
	public CameraMode(final String string) {
		// Limit 3 keeps any later '#' inside the third part: "2#Fast#default" gives id "2", name
		// "Fast" and def true, while "2#Fast#x#default" leaves def false because its third part is
		// "x#default".
		final String[] parts = string.split("#", 3);
		if (parts.length > 1) {
			this.id = parts[0];
			this.name = parts[1];
			if (parts.length > 2)
				this.def = parts[2].equals("default");
		} else {
			this.id = this.name = parts[0];
		}
	}

	/**
	 * Derived from the current name, so a later setName also changes the node name.
	 */
	public String getXmlNodeName() {
		return EvinceScriptCommands.removeSpace(this.name);
	}

	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CameraMode) {
			// Two modes are equal when their ids match, whatever their names.
			return ((CameraMode) obj).getId().equals(this.getId());
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return this.id.hashCode() + name.hashCode();
	}

	public static class CameraModeList extends ArrayList<CameraMode> {
		public CameraModeList(final List<String> paramList) {
			for (final String param : paramList) {
				add(new CameraMode(param));
			}
		}
	}

	public interface CameraModeSettings extends CameraType.CameraTypeSettings
	{
		CameraModeList listCameraModes();

		void clearCameraModeList();

		void changeCameraMode(CameraMode mode);

		CameraMode getCameraMode();
	}

	public static CameraMode getCameraMode(final Camera camera, final CameraModeSettings setting) {
		final CameraModeList modes = setting.listCameraModes();
		if (modes.isEmpty()) { return Empty; }
		final CameraMode defMode = getDefaultMode(modes);
		// The stored mode may carry an old name; the listed mode with the same id supplies the
		// current name before it is returned.
		final CameraMode mode = BreezeProperties.getInstance().getCameraMode(camera, setting.getCameraType(), defMode);
		final Optional<CameraMode> find = modes.stream().filter(m -> m.getId().equals(mode.getId())).findFirst();
		if (find.isPresent()) {
			mode.setName(find.get().getName());
			return mode;
		}
		// The remembered mode is no longer offered, so the default replaces it in the properties
		// and the next call finds a listed mode.
		BreezeProperties.getInstance().setCameraMode(camera, setting.getCameraType(), defMode);
		return defMode;
	}

	/**
	 * Returns the first mode flagged "default", or else the first in the list; the caller has
	 * already returned on an empty list, so getFirst has an element.
	 */
	private static CameraMode getDefaultMode(final CameraModeList modes) {
		for (final CameraMode mode : modes) {
			if (mode.isDef())
				return mode;
		}
		return modes.getFirst();
	}


	public static class CameraModeInputField extends JPanel {
		private final BreezeComboBoxInputField.Loading<CameraMode> modeInputField;
		private JPanel emptyPanel;

		public CameraModeInputField(final String key, final String settingsKey,
				   final Hardware.SettingsPanelCallback panelCallback,
				   final CameraModeSettings setting) {
			super(new GridBagLayout());
			setOpaque(false);

			// The panel stays disabled until loading; in this class it is re-enabled only after
			// items load on the local host.
			panelCallback.setEnabled(false);

			modeInputField = new BreezeComboBoxInputField.Loading<>(key, (mode) -> {
				setting.changeCameraMode(mode);
				panelCallback.reloadInformation();
			}, settingsKey, new BreezeComboBox.LoadingCallback<CameraMode>() {
				@Override
				public void loadItems(List<CameraMode> items) {
					if (BreezeProperties.getInstance().isBreezeRuntimeLocalHost()) {
						for (final CameraMode mode : setting.listCameraModes()) {
							// Modes with an empty name are left out of the combo box.
							if (!mode.getName().isEmpty())
								items.add(mode);
						}
						panelCallback.setEnabled(true);
					}
				}

				@Override
				public Object getSelectedItem() {
					return setting.getCameraMode();
				}
			});
			add(modeInputField, GridBagHelper.createWithWeigthX1(0, new Insets(0,0,0,0)));
			// Reserves a 70x34 cell in column 1, anchored to the bottom; hideEmptyPanel gives that
			// space back.
			emptyPanel = new JPanel();
			emptyPanel.setOpaque(false);
			emptyPanel.setPreferredSize(new Dimension(70, 34));
			final GridBagConstraints c = new GridBagConstraints();
			c.gridx = 1;
			c.anchor = GridBagConstraints.SOUTH;
			add(emptyPanel, c);
		}

		public void reload() {
			modeInputField.reload();
		}

		public void hideEmptyPanel() {
			emptyPanel.setVisible(false);
		}

		@Override
		public void setEnabled(boolean enabled) {
			super.setEnabled(enabled);
			if (modeInputField != null)
				modeInputField.setEnabled(enabled);
		}
	}

	public static class CameraModeInputFieldReload extends CameraModeInputField {
		public CameraModeInputFieldReload(final String key, final String settingsKey,
				   final Hardware.SettingsPanelCallback panelCallback,
				   final CameraModeSettings setting) {
			super(key, settingsKey, panelCallback, setting);
			// Unlike the base field, this variant loads its items at once instead of waiting for a
			// reload call.
			reload();
		}
	}
}
