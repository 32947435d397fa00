/*
 * Represents a named sample-mover mode and keeps each mover's chosen mode in the application
 * properties. Modes compare by their XML node name, which is the name passed through
 * EvinceScriptCommands.removeSpace. MoverModeSettings reads the mode under the "mode" key with a
 * fallback and writes back the plain name. MoverModeInputField shows a list of modes, such as the
 * one from list(), in a combo box labelled Mode.
 */
package se.telsatia.breeze.hardware.samplemover.tray;

import java.util.ArrayList;
import java.util.List;

import se.telsatia.breeze.frontend.common.swing.BreezeComboBoxInputField;
import se.telsatia.breeze.frontend.common.util.BreezeProperties;
import se.telsatia.breeze.hardware.SampleMover;
import se.telsatia.map.main.script.EvinceScriptCommands;

public class MoverMode {
	
	private final String name;
	
	public MoverMode(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public String getXmlNodeName() {
		return EvinceScriptCommands.removeSpace(name);
	}

	@Override
	public String toString() {
		return name;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof MoverMode) {
			// Two modes are equal when their XML node names match, even if their display names
			// differ.
			return ((MoverMode)obj).getXmlNodeName().equals(getXmlNodeName());
		}
		// Any non-MoverMode argument falls through to identity comparison, which yields false.
		return super.equals(obj);
	}
	
	public static MoverMode fromXml(String xml) {
		// The stored string becomes the name unchanged, so a name written by setMode is read back
		// by getMode as the same name.
		return new MoverMode(xml);
	}
	
	@SuppressWarnings("SerializableHasSerializationMethods")
	public static class MoverModeList extends ArrayList<MoverMode> {
	}
	
	public static class MoverModeSettings {

		protected SampleMover mover;
		
		public MoverModeSettings(SampleMover mover) {
			this.mover = mover;
		}

		public String getName() {
			return mover.toString();
		}

		public MoverMode getMode() {
			// Reads this mover's "mode" property and falls back to "mode1" when none is stored.
			return MoverMode.fromXml(BreezeProperties.getInstance().getSampleMoverProperty(mover, PROPERTY, DEFAULT_VALUE));
		}
		
		public void setMode(MoverMode mode) {
			BreezeProperties.getInstance().setSampleMoverProperty(mover, PROPERTY, mode.getName());
			// Runs after every store and is empty in this class, so any effect comes from an
			// override.
			clear();
		}
		
		public void clear() {
		}
		
		private static final String DEFAULT_VALUE = "mode1";
		private static final String PROPERTY = "mode";
	}
	
	public static class MoverModeInputField extends BreezeComboBoxInputField<MoverMode> {
		public MoverModeInputField(List<MoverMode> items, MoverMode selected, BreezeComboBoxInputField.SelectionChangedListener<MoverMode> changedListener) {
			super("Mode", items, selected, changedListener);
		}
	}
	
	public static MoverModeList list() {
		// Each call builds a new mutable list holding Reflectance then Transmittance.
		MoverModeList list = new MoverModeList();
		list.add(new MoverMode("Reflectance"));
		list.add(new MoverMode("Transmittance"));
		return list;
	}
	
}
