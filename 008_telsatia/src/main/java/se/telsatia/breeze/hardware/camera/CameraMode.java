package se.telsatia.breeze.hardware.camera;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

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

/**
 * Camera mode is a selectable mode of the camera, identified by an id and shown by its name.
 * A mode can be marked as the default mode, which is then used when no other mode has been stored.
 */
public class CameraMode {
	public static CameraMode Empty = new CameraMode("0", "N/A");

	public CameraMode(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * The row is split into at most three parts on "#", as id#name#default, so a name may not
	 * contain "#" but anything after the second "#" stays in the third part. "3#Fast#default"
	 * gives id "3", name "Fast" and the default flag; "Fast" alone gives id and name both "Fast".
	 */
	public CameraMode(String csvRow) {
		var split = csvRow.split("#", 3);

		if (split.length > 1) {
			id = split[0];
			name = split[1];

			if (split.length > 2)
				def = split[2].equals("default");
		}
		else
			id = name = split[0];

	}

	@Getter
	private final String id;
	@Getter
	@Setter
	private String name;
	@Getter
	private boolean def;

	public String getXmlNodeName() {
		return EvinceScriptCommands.removeSpace(name);
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		// Two modes are equal when their ids match, whatever their names are.
		if (obj instanceof CameraMode)
			return ((CameraMode) obj).getId().equals(getId());

		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// The hash also includes the name, so two modes that are equal by id but carry different
		// names can get different hashes.
		return id.hashCode() + name.hashCode();
	}

	public static class CameraModeList extends ArrayList<CameraMode> {
		public CameraModeList(List<String> list) {
			for (String string : list) {
				add(new CameraMode(string));
			}
		}
	}

	public interface CameraModeSettings extends CameraType.CameraTypeSettings {
		/**
		 * Will load the list of all camera modes that is available to choose from.
		 *
		 * @return list of modes
		 */
		CameraModeList listCameraModes();

		/**
		 * Clears the camera mode list so that when next time the list is loaded its from the actual hardware.
		 */
		void clearCameraModeList();

		/**
		 * Will change the mode of the camera. This depends on the implementation, but most of time also store the mode in the XML file,
		 * Making sure it is used next time.
		 *
		 * @param mode the mode to change to
		 */
		void changeCameraMode(CameraMode mode);

		/**
		 * Will return the current active camera mode.
		 *
		 * @return the current active camera mode
		 */
		CameraMode getCameraMode();
	}

	/**
	 * Returns the stored mode when its id is still in the camera's list, else stores and returns
	 * the default mode. An empty list returns Empty and stores nothing.
	 */
	public static CameraMode getCameraMode(Camera camera, CameraModeSettings settings) {
		var list = settings.listCameraModes();

		if (list.isEmpty())
			return Empty;

		var defaultMode = getDefaultMode(list);
		var cameraMode = BreezeProperties.getInstance().getCameraMode(camera, settings.getCameraType(), defaultMode);
		var modeExists = list.stream().filter(m -> m.getId().equals(cameraMode.getId())).findFirst();

		if (modeExists.isPresent()) {
			// The stored name may be out of date, so the name from the current list is copied onto
			// the stored mode.
			cameraMode.setName(modeExists.get().getName());

			return cameraMode;
		}
		else {
			// A stored id the camera no longer offers is replaced in the properties, so the next
			// lookup finds a valid mode.
			BreezeProperties.getInstance().setCameraMode(camera, settings.getCameraType(), defaultMode);

			return defaultMode;
		}
	}

	/**
	 * The first mode flagged as default wins; without a flag the first mode is used. The list must
	 * not be empty.
	 */
	private static CameraMode getDefaultMode(CameraModeList modeList) {
		for (CameraMode cameraMode : modeList) {
			if (cameraMode.isDef())
				return cameraMode;
		}

		return modeList.getFirst();
	}

	/**
	 * Input field that is used to show and set up different camera Modes.
	 * The field uses the supplied CameraModeSettings interface to setup and store the information about the camera.
	 */
	public static class CameraModeInputField extends JPanel {
		private final BreezeComboBoxInputField.Loading<CameraMode> modeInputField;
		private JPanel emptyPanel;

		public CameraModeInputField(String fieldLabel, String contextName, Hardware.SettingsPanelCallback callback, CameraModeSettings setting) {
			super(new GridBagLayout());

			setOpaque(false);

			// Disabled until the modes have been loaded; loadItems enables it again.
			callback.setEnabled(false);

			modeInputField = new BreezeComboBoxInputField.Loading<CameraMode>(fieldLabel, mode -> {
				setting.changeCameraMode(mode);
				callback.reloadInformation();
			}, contextName, new BreezeComboBox.LoadingCallback<>() {
				@Override
				public void loadItems(List<CameraMode> list) {
					if (BreezeProperties.getInstance().isBreezeRuntimeLocalHost()) {
						callback.setEnabled(false);

						// Modes with an empty name are left out of the combo box.
						for (var actualMode : setting.listCameraModes())
							if (!actualMode.getName().isEmpty()) list.add(actualMode);

						// A hidden field never keeps the panel disabled, even when no modes were
						// found.
						callback.setEnabled(!list.isEmpty() || !CameraModeInputField.this.isVisible());
					}
				}

				@Override
				public Object getSelectedItem() {
					return setting.getCameraMode();
				}
			});
			add(modeInputField, GridBagHelper.createWithWeigthX1(0, new Insets(0, 0, 0, 0)));

			//add a empty panel that will be used to separate the combo box with other fields.
			{
				emptyPanel = new JPanel();
				emptyPanel.setOpaque(false);
				emptyPanel.setPreferredSize(new Dimension(70, 34));

				GridBagConstraints gbc0_Custom = new GridBagConstraints();
				gbc0_Custom.gridx = 1;
				gbc0_Custom.anchor = GridBagConstraints.SOUTH;

				add(emptyPanel, gbc0_Custom);
			}
		}

		/**
		 * Will reload the information of the field (it will only show modes that have a name)
		 */
		public void reload() {
			modeInputField.reload();
		}

		/**
		 * Will hide the empty panel that is used to separate the combo box with other fields.
		 */
		public void hideEmptyPanel() {
			emptyPanel.setVisible(false);
		}

		@Override
		public void setEnabled(boolean b) {
			super.setEnabled(b);

			// This is called from the JPanel constructor before the field has been assigned, so
			// the null check is needed.
			if (modeInputField != null)
				modeInputField.setEnabled(b);
		}
	}

	/**
	 * Same as CameraModeInputField but will make sure to reload the camera modes once created.
	 */
	public static class CameraModeInputFieldReload extends CameraModeInputField {

		public CameraModeInputFieldReload(String fieldLabel, String contextName, Hardware.SettingsPanelCallback callback, CameraModeSettings setting) {
			super(fieldLabel, contextName, callback, setting);

			// Must run after the parent constructor, because the combo box only exists once it has
			// finished.
			reload();
		}
	}
}
