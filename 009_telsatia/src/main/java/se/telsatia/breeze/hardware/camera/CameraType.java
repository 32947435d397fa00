/*
 * Names a camera sensor type and compares types by the XML-safe form of the name, so names that
 * reduce to the same tag text count as one type. CameraTypeInputField shows a loading combo box
 * labelled "Type" next to an "Update" button. The settings object supplies the list of names and
 * the current selection, and receives the chosen type. The field loads once at construction.
 * Update, or reload with a settings object, clears the settings' list and loads again.
 */
package se.telsatia.breeze.hardware.camera;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import lombok.Getter;

import se.telsatia.breeze.common.hardware.Hardware;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBox;
import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;

@Getter
public class CameraType {
	private final String name;

	public CameraType(String name) {
		this.name = name;
	}

	public String getXmlNodeName() {
		return StringHelper.removeAllNonXmlTagCharacters(this.name);
	}

	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CameraType) {
			// Equality uses the stripped XML node name, and hashCode uses the same text, so types
			// that are equal here also hash alike.
			return ((CameraType) obj).getXmlNodeName().equals(this.getXmlNodeName());
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return this.getXmlNodeName().hashCode();
	}

	/**
	 * Wraps the node name as given; the stripped text becomes the type's name.
	 */
	public static CameraType fromXml(String xmlNodeName) {
		return new CameraType(xmlNodeName);
	}

	public static class CameraTypeList extends ArrayList<CameraType>
	{
		public CameraTypeList(final List<String> paramList) {
			for (final String param : paramList) {
				add(new CameraType(param));
			}
		}
	}

	public interface CameraTypeSettings {
		CameraTypeList listCameraNames();

		void clearCameraList();

		void changeCameraType(CameraType cameraType);

		CameraType getCameraType();
	}

	public static class CameraTypeInputField extends JPanel {
		private final BreezeComboBoxInputField.Loading typeInputField;

		public CameraTypeInputField(final Hardware.SettingsPanelCallback panelCallback, final CameraTypeSettings setting) {
			this(panelCallback, setting, null);
		}

		public interface CameraTypeCallback {
			void OnChange(CameraType type);
		}

		public CameraTypeInputField(final Hardware.SettingsPanelCallback panelCallback,
									final CameraTypeSettings setting,
									final CameraTypeCallback cameraTypeCallback) {
			super(new GridBagLayout());

			// Disables the panel until loading; loadItems re-enables it only on the local host and
			// only when at least one non-empty type name was listed.
			panelCallback.setEnabled(false);

			typeInputField = new BreezeComboBoxInputField.Loading<CameraType>("Type", (type) -> {
				setting.changeCameraType(type);
				// With the two-argument constructor the callback is null, so a selection only
				// updates the settings and panelCallback.reloadInformation is not called.
				if (cameraTypeCallback != null) {
					cameraTypeCallback.OnChange(type);
					panelCallback.reloadInformation();
				}
			}, "sensors", new BreezeComboBox.LoadingCallback<CameraType>() {
				@Override
				public void loadItems(List<CameraType> cameraTypeList) {
					if (BreezeProperties.getInstance().isBreezeRuntimeLocalHost()) {
						for (CameraType type : setting.listCameraNames()) {
							if (!type.getName().isEmpty())
								cameraTypeList.add(type);
						}
						panelCallback.setEnabled(cameraTypeList != null && !cameraTypeList.isEmpty());
						if (cameraTypeCallback != null) {
							// Reports the settings' current type after every load, even when the
							// user has made no new choice.
							cameraTypeCallback.OnChange(setting.getCameraType());
						}
					}
				}

				@Override
				public Object getSelectedItem() {
					return setting.getCameraType();
				}
			});

			// Fills the combo box right away, before the field is added to the panel.
			typeInputField.reload();
			add(typeInputField, GridBagHelper.createWithWeigthX1(0, new Insets(0,0,0,0)));

			final GridBagConstraints c = new GridBagConstraints();
			c.gridx = 1;
			c.insets = new Insets(0,5,0,0);
			c.anchor = GridBagConstraints.SOUTH;
			add(EntryMainHelper.createSmallTextButton("Update", () -> {
				// Clears the settings' list before reloading, so loadItems asks the settings for
				// names again.
				setting.clearCameraList();
				typeInputField.reload();
			}), c);
		}

		public void reload(CameraTypeSettings setting) {
			setting.clearCameraList();
			typeInputField.reload();
		}
	}
}
