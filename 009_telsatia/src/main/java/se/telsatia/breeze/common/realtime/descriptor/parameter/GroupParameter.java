package se.telsatia.breeze.common.realtime.descriptor.parameter;

/**
 * The name of the measurement group that a group segmentation switches on.
 */
public class GroupParameter extends TextParameter {
	public GroupParameter(String name) {
		// Label "Group", an empty default value and no description.
		super(name, "Group", "", null);
	}
}
