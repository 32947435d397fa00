/*
 * Declares four outputs for an object's track (start line, end line, start time, end time) and
 * formats them for display. Outputs 0 and 1 use the default string form. Outputs 2 and 3 are read
 * as nanosecond times and shown as date and time. The nested Info supplies the catalogue entry.
 */
package se.telsatia.breeze.common.realtime.descriptor.summary;

import java.text.SimpleDateFormat;

import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunctionInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.hardware.camera.capture.BufferedTcpStream;

public class ObjectDescriptor extends AbstractDescriptor {

	public static class Info extends AbstractDescriptorInfo {

		@Override
		public String getImageIcon() {
			return "crosshair";
		}

		@Override
		public AbstractBreezeFunction createFunction() {
			return new ObjectDescriptor(this);
		}

		@Override
		public String toString() {
			return "Object";
		}

		@Override
		public String getShortDescription() {
			return "Object information";
		}

		@Override
		public String getDescription() {
			return "Object track information";
		}

		@Override
		public String getHelp() {
			return "object-track-information";
		}
	}

	public ObjectDescriptor(AbstractBreezeFunctionInfo info) {
		super(info);
		this.addOutput("StartLine");
		this.addOutput("EndLine");
		this.addOutput("StartTime");
		this.addOutput("EndTime");
	}

	@Override
	public String getNodeString(FunctionTreeNode node, int outputIndex, FunctionTreeNode.TextType textType) {
		// Labels each output with its formatted output name.
		return StringHelper.formatLabel(getOutputString(outputIndex));
	}

	/**
	 * The pattern stops at seconds, so any sub-second part of a time is not shown.
	 */
	private final SimpleDateFormat timestampFormatter = new SimpleDateFormat("yyyy-MM-dd - HH:mm:ss");

	@Override
	public String getStringValue(float value, int outputIndex, int subscript) {
		// Given the output order in the constructor, index above 1 selects StartTime (2) and
		// EndTime (3); any output added after these would also be formatted as a time.
		if (outputIndex > 1) { // Time stamp has (approximately) nanosecond precision. Display as string.
			return timestampFormatter.format(new BufferedTcpStream.NanoTime((long) value).toTimestamp());
		} else {
			return super.getStringValue(value, outputIndex, subscript);
		}
	}

	@Override
	public ResultType getResultType(int index) {
		// Every output is numeric regardless of index.
		return ResultType.Numeric;
	}

}
