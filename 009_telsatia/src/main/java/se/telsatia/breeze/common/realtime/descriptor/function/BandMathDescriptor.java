/*
 * Specialises the expression descriptor for per-pixel band expressions. It reuses
 * FunctionDescriptor's parameters and evaluation but defaults the type to Pixels, labels the node
 * "Band math", and sets the visualisation maximum default to 1 instead of 100. Its Info entry
 * places it in the Expression group beside the general function.
 */
package se.telsatia.breeze.common.realtime.descriptor.function;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.realtime.descriptor.AbstractDescriptorInfo;

@SuppressWarnings("serial")
public class BandMathDescriptor extends FunctionDescriptor
{
	public BandMathDescriptor(AbstractDescriptorInfo info) {
		super(info);
		// The expression parameter is created in the superclass field initialiser, so it already
		// exists when this runs after super(info).
		parameter.setUsage("Example: (w1700 / w2200) > w1200");
	}

	@Override
	protected String getDefaultName() {
		return "Band math";
	}

	@Override
	protected String getDefaultObjectOrPixels() {
		return "Pixels";
	}

	@Override
	protected int getMaxValue() {
		// Called from the superclass constructor, so it must return a constant rather than read
		// fields of this class.
		return 1;
	}

	public static class Info extends AbstractDescriptorInfo {
		@Override
		public String getImageIcon() {
			return "math";
		}

		@Override
		public FunctionDescriptor createFunction() {
			return new BandMathDescriptor(this);
		}

		@Override
		public String toString() {
			return "BandMath";
		}

		@Override
		public String getDescription() {
			return "Band Math";
		}

		@Override
		public AbstractCardInfo.GroupType getGroup() {
			return AbstractCardInfo.GroupType.Expression;
		}

		@Override
		public String getHelp() {
			return "band-math";
		}
	}
}
