/*
 * Stores a camera type name chosen from a list that begins with the supplied default and then
 * names each camera HardwareRegistry reports for recording. getCamera maps the stored name back to
 * the first camera whose type name matches.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.util.List;

import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.hardware.Camera;
import se.telsatia.breeze.hardware.HardwareRegistry;

/**
 * Parameter used for storing the camera names
 */
public class CameraParameter extends TextParameter {

	private final String defaultValue;

	public CameraParameter(final String name, final String defaultValue) {
		super(name, "Camera", "id", "");
		this.defaultValue = defaultValue;
	}

	@Override
	public Object[] getOptions(final Workflow workflow, final FunctionTreeNode currentNode) {
		final List<Camera> sl = HardwareRegistry.getInstance().getCamerasForRecord();
		// One extra slot holds the default at index 0. For example, two cameras give three
		// options.
		final String[] options = new String[sl.size() + 1];
		options[0] = this.defaultValue;
		for (int i = 0; i < sl.size(); i++) {
			options[i + 1] = Camera.getCameraTypeName(sl.get(i));
		}
		return options;
	}

	public Camera getCamera() {
		final String s = getValueStr();
		for (final Camera c : HardwareRegistry.getInstance().getCamerasForRecord()) {
			if (Camera.getCameraTypeName(c).equals(s)) {
				return c;
			}
		}
		// Returns null when the value is the default or no recording camera has that type name.
		return null;
	}
}
