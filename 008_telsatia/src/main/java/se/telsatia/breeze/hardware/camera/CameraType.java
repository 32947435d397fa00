package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.text.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;

/**
 * Class that can make some simple operations about the camera type.
 * A type has an id and a display name, and the available types can be populated in the combo box when selecting the type.
 */
public final class CameraType {
	@Getter
	private final String id;
	@Getter
	private final String displayName;

	public CameraType(String id) {
		this(id, id);
	}

	public CameraType(String id, String displayName) {
		this.id = id;
		this.displayName = displayName;
	}

	/**
	 * Will return the id without all characters that are not allowed in tags.
	 *
	 * @return id (without all characters that are not allowed in tags)
	 */
	public String getXmlNodeName() {
		// Equality uses this form, so ids that differ only in characters not allowed in tags count
		// as the same type.
		return StringHelper.removeAllNonXmlTagCharacters(id);
	}

	@Override
	public String toString() {
		return displayName;
	}

	/**
	 * The display name with the XML special characters escaped so that the name can be used when writing to the XML.
	 *
	 * @return the escaped value
	 */
	public String getEscapedDisplayName() {
		return StringEscapeUtils.escapeXml11(displayName);
	}

	@Override
	public boolean equals(Object obj) {
		// Types are compared by cleaned id alone; the display name plays no part.
		if (obj instanceof CameraType)
			return ((CameraType) obj).getXmlNodeName().equals(getXmlNodeName());

		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return getXmlNodeName().hashCode();
	}

	public static CameraType fromXml(Pair<String, Map<String, String>> map) {
		var key = map.getLeft();
		var values = map.getRight();

		// The display name is stored escaped in the XML and is unescaped here; without it the id
		// is also used as the name.
		if (values.containsKey("DisplayName"))
			return new CameraType(key, StringEscapeUtils.unescapeXml(values.get("DisplayName")));
		else
			return new CameraType(key);
	}

	public static CameraType fromXml(String id) {
		return new CameraType(id);
	}

	public static class CameraTypeList extends ArrayList<CameraType> {
		public CameraTypeList(String csvRow) {
			// A blank or null row gives an empty list.
			if (StringUtils.isBlank(csvRow)) {
				return;
			}

			// A row starting with "[" is read as a JSON array of objects with Id and optional
			// DisplayName; a missing Id becomes "" and a missing DisplayName falls back to the id.
			// Otherwise the row is split on ";", so "A;B" gives two types whose id and name are
			// both the text.
			if (csvRow.trim().startsWith("[")) {
				var json = new JSONArray(csvRow);

				for (int i = 0; i < json.length(); i++) {
					var jsonObj = json.getJSONObject(i);
					var id = jsonObj.optString("Id", "");

					var displayName = jsonObj.optString("DisplayName", id);

					add(new CameraType(id, displayName));
				}
			}
			else {
				for (String value : csvRow.split(";")) {
					add(new CameraType(value));
				}
			}
		}
	}

	public interface CameraTypeSettings {
		/**
		 * Will load the list of all camera types that is available to choose from.
		 *
		 * @return list of types
		 */
		CameraTypeList listCameraNames();

		/**
		 * Clears the camera type list so that when next time the list is loaded its from the actual hardware.
		 */
		void clearCameraList();

		/**
		 * Will change the type of the camera. This depends on the implementation, but most of time also store the type in the XML file,
		 * Making sure it is used next time.
		 *
		 * @param type type
		 */
		void changeCameraType(CameraType type);

		/**
		 * Will return the current active camera type.
		 *
		 * @return the current active camera type
		 */
		CameraType getCameraType();
	}

	/**
	 * Input field that is used to show and set up different camera types.
	 * The field uses the supplied CameraTypeSettings interface to setup and store the information about the camera.
	 */
	public static class CameraTypeInputField extends JPanel {
		private final BreezeComboBoxInputField.Loading<CameraType> typeInputField;

		public CameraTypeInputField(Hardware.SettingsPanelCallback callback, CameraTypeSettings setting) {
			this(callback, setting, null);
		}

		public CameraTypeInputField(Hardware.SettingsPanelCallback callback, CameraTypeSettings setting, CameraTypeCallback typeCallback) {
			this(callback, setting, typeCallback, true);
		}

		public CameraTypeInputField(Hardware.SettingsPanelCallback callback, CameraTypeSettings setting, CameraTypeCallback typeCallback, boolean enableCallback) {
			super(new GridBagLayout());

			// When enableCallback is false, the caller keeps control of the panel's enabled state
			// and this field never changes it.
			if (enableCallback)
				callback.setEnabled(false);

			typeInputField = new BreezeComboBoxInputField.Loading<CameraType>("Type", type -> {
				setting.changeCameraType(type);

				// reloadInformation runs only when a typeCallback is supplied; a plain type change
				// does not reload the panel.
				if (typeCallback != null) {
					typeCallback.OnChange(type);

					callback.reloadInformation();
				}

			}, "sensors", new BreezeComboBox.LoadingCallback<>() {
				@Override
				public void loadItems(List<CameraType> list) {
					if (BreezeProperties.getInstance().isBreezeRuntimeLocalHost()) {
						// This disable runs only when enableCallback is true, and the panel is
						// enabled again below.
						if (enableCallback)
							callback.setEnabled(false);

						for (CameraType actualType : setting.listCameraNames()) {
							// Types with an empty id, such as JSON entries without Id, are left
							// out of the combo box.
							if (!actualType.getId().isEmpty())
								list.add(actualType);
						}

						if (enableCallback)
							callback.setEnabled(list != null && !list.isEmpty());

						// The callback gets the current type only when it is among the loaded
						// types or nothing was loaded, so it never gets a type the camera does not
						// offer.
						if (typeCallback != null && (list.isEmpty() || list.contains(setting.getCameraType())))
							typeCallback.OnChange(setting.getCameraType());
					}
				}

				@Override
				public Object getSelectedItem() {
					return setting.getCameraType();
				}
			});
			typeInputField.reload();

			add(typeInputField, GridBagHelper.createWithWeigthX1(0, new Insets(0, 0, 0, 0)));

			GridBagConstraints gbc0_Custom = new GridBagConstraints();
			gbc0_Custom.gridx = 1;
			gbc0_Custom.insets = new Insets(0, 5, 0, 0);
			gbc0_Custom.anchor = GridBagConstraints.SOUTH;

			// Clears the cached list before reloading, so the types are read from the hardware
			// again.
			add(EntryMainHelper.createSmallTextButton("Update", () -> {
				setting.clearCameraList();

				typeInputField.reload();
			}), gbc0_Custom);
		}

		/**
		 * Reload will clear the camera types and then reload once more.
		 *
		 * @param setting the setting that controls the loading.
		 */
		public void reload(CameraTypeSettings setting) {
			setting.clearCameraList();

			typeInputField.reload();
		}

		public interface CameraTypeCallback {
			void OnChange(CameraType mode);
		}
	}
}
