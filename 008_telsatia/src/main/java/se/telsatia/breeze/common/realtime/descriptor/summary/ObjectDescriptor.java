/*
 * Describes a summary descriptor for object track information with four outputs: start line, end
 * line, start time and end time. Values arrive as floats. getStringValue treats the two time
 * outputs as nano times and formats them as a date and time, while the two line outputs use the
 * inherited formatting.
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

		public String getImageIcon() {
			return "crosshair";
		}

		public AbstractBreezeFunction createFunction() {
			return new ObjectDescriptor(this);
		}

		public String toString() {
			return "Object";
		}

		public String getShortDescription() {
			return "Object information";
		}

		public String getDescription() {
			return "Object track information";
		}

		@Override
		public String getHelp() {
			return "object-information";
		}

	}

	/**
	 * Formats a date, then a literal " - " separator, then a 24-hour time to the second.
	 */
	private final SimpleDateFormat timestampFormatter = new SimpleDateFormat("yyyy-MM-dd - HH:mm:ss");

	public ObjectDescriptor(AbstractBreezeFunctionInfo info) {
		super(info);
		// The order matters: indexes 0 and 1 are the lines and 2 and 3 are the times, and the
		// index > 1 test in getStringValue depends on it.
		addOutput("StartLine");
		addOutput("EndLine");
		addOutput("StartTime");
		addOutput("EndTime");
	}

	@Override
	public String getNodeString(FunctionTreeNode node, int index, FunctionTreeNode.TextType type) {
		// The label comes from the output name alone; the node and the text type are ignored.
		return StringHelper.formatLabel(getOutputString(index));
	}

	@Override
	public String getStringValue(float value, int index, int digits) {
		// Outputs after the two line numbers are nano timestamps
		if (index > 1) {
			// For index 2 or 3 the float is cast to a long, dropping any fraction, and wrapped as
			// a NanoTime whose timestamp is then formatted.
			return timestampFormatter.format(new BufferedTcpStream.NanoTime((long) value).toTimestamp());
		}
		return super.getStringValue(value, index, digits);
	}

	@Override
	public AbstractBreezeFunction.ResultType getResultType(int index) {
		return AbstractBreezeFunction.ResultType.Numeric;
	}
}
