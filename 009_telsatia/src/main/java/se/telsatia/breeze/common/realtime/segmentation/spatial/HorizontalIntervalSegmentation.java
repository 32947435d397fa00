/*
 * Declares a spatial segmentation over horizontal pixel intervals, written as text such as
 * "0;3-5;10-20". The interval parameter opens a dialog that takes the first measurement with data,
 * parses the current text against that measurement's pixel width, and seeds a crop panel on its
 * thumbnail from the first interval. Confirming the dialog writes a single "left-right" interval
 * back into the field. createIntervals parses the text and checkInterval rejects negative or
 * reversed bounds by throwing.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextEditParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeTextEditButtonField;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.view.preview.CropImagePanel;
import se.telsatia.breeze.frontend.main.settings.sensor.InsetsPanel;
import se.telsatia.map.common.error.Logg;

public class HorizontalIntervalSegmentation extends AbstractSegmentation {

	/**
	 * Catalog metadata for this segmentation; createFunction builds a fresh instance bound to this
	 * info.
	 */
	public static class Info extends AbstractSegmentationInfo {

		@Override
		public String getImageIcon() {
			return "horizon";
		}

		@Override
		public AbstractBreezeFunction createFunction() {
			return new HorizontalIntervalSegmentation(this);
		}

		@Override
		public String toString() {
			return "SpatialSegmentation";
		}

		@Override
		public String getName() {
			return "Horizontal interval";
		}

		@Override
		public String getDescription() {
			return "Horizontal interval";
		}

		@Override
		public AbstractCardInfo.GroupType getGroup() {
			return AbstractCardInfo.GroupType.Spatial;
		}

		@Override
		public String getHelp() {
			return "horizontal-interval";
		}
	}

	private final TextParameter xParameter;

	public HorizontalIntervalSegmentation(AbstractSegmentationInfo info) {
		super(info);
		// Anonymous subclass so the text field gets a visual picker; the text itself remains the
		// stored value.
		addParameter(xParameter = new TextEditParameter("x", "Interval", "", "Example: 0;3-5;10-20") {
			@Override
			public void showDialog(BreezeFrame breezeFrame, Workflow workflow, Object mainFrame, BreezeTextEditButtonField field) {
				// Both stay 0 if parsing fails or yields no interval, so the crop panel then opens
				// without any cropping.
				int left = 0;
				int right = 0;
				Measurement measurement = Measurement.getFirstMeasurementWithData(mainFrame);
				// Without a measurement there is no thumbnail or width to crop against, so the
				// user gets an information dialog and nothing else happens.
				if(measurement == null) {
					BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION.createConfig()
							.setColor(BreezeType.Project.getColor()).setTitle("No measurement")
							.setText("No measurement in this Project to use as reference for horizontal interval"));
					return;
				}

				// Parse errors are only logged, and the dialog still opens with the zero defaults.
				try {
					int width = HorizontalIntervalSegmentation.this.getWidth(measurement);
					int[][] positions = HorizontalIntervalSegmentation.this.createIntervals(width);
					// Only the first interval seeds the panel; right is a distance from the right
					// edge. With width 100 and text "10-60": left 10, right 100-60=40. With "10"
					// the end becomes 100, so right is 0. With "10-150", max clamps -50 to 0.
					if(positions.length > 0) {
						left = positions[0][0]; // from
						right = Math.max(width - positions[0][1], 0); // right
					}
				}
				catch(Exception e) {
					Logg.error("Interval error", e);
				}
				BreezeOptionDialog.showDialog(breezeFrame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
						.setColor(BreezeType.Project.getColor()).setTitle("Horizontal Interval")
						.setCustomPanel(new CropImagePanel(CropImagePanel.readImage(measurement.getThumbnailFile()),
								-2147483647, left, Integer.MAX_VALUE, right, InsetsPanel.InsetsType.WidthOnly))
						.setActionListener(breezeActionEvent -> {
							// The event's panel is the crop panel set above, so the cast holds;
							// the field is overwritten with one interval, discarding any other
							// intervals in the text.
							CropImagePanel customPanel = (CropImagePanel) breezeActionEvent.getBreezeCustomPanel();
							field.setValue(customPanel.left() + "-" + customPanel.rightPos());
						}));
			}
		});
		addOutput("value");
	}

	private int getWidth(Measurement measurement) {
		// Width comes from the raw file header; a null measurement yields 1.
		return measurement != null ? measurement.rawFile().header().pixelWidth().value : 1;
	}

	/**
	 * Each ';' part becomes {from, to}, and a bare number runs to totalWidth. With width 100,
	 * "0;3-5" gives {{0,100},{3,5}}. A part that splits into three or more pieces leaves its row
	 * null.
	 */
	private int[][] createIntervals(int totalWidth) {
		String x = xParameter.getText();
		String[] intervals = x.split(";");
		int[][] result = new int[intervals.length][];
		for(int i = 0; i < intervals.length; i++) {
			String part = intervals[i];
			String[] split = part.split("-");
			if(split.length >= 1) {
				int from = RtDataFormat.toNumberInt(split[0]);
				// Checking from against itself only rejects a negative start; the ordering check
				// waits until an end value exists.
				checkInterval(from, from, x);
				if(split.length == 1)
					result[i] = new int[]{from, totalWidth};
				else if(split.length == 2) {
					int to = RtDataFormat.toNumberInt(split[1]);
					checkInterval(from, to, x);
					result[i] = new int[]{from, to};
				}
			}
		}
		return result;
	}

	/**
	 * Throws a RuntimeException for a negative bound or for to below from; equal bounds such as
	 * 5-5 pass.
	 */
	private static void checkInterval(int from, int to, String x) {
		if(from < 0 || to < 0)
			throw new RuntimeException("Interval must be greater or equal to 1 (" + x + ")");
		if(to < from)
			throw new RuntimeException("To value must be greater than from value (" + from + " - " + to + ")");
	}

	@Override
	public String getOutputName(int i) {
		return "Segmentation";
	}
}
