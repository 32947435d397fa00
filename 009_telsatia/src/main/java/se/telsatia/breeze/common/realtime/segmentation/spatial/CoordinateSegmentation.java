/*
 * Defines a spatial segmentation function whose settings are an origin choice, a polygon of pixel
 * coordinates given as text, and a flag for centring the polygon on that origin. The coordinate
 * setting has its own editor dialog: it uses the first measurement's thumbnail as a backdrop,
 * draws the current text parsed into points, and writes the edited points back into the field. The
 * nested Info class creates instances and supplies the card's name, icon, group and help key.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.realtime.descriptor.parameter.BooleanParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.OptionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TextEditParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.workflow.Workflow;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.swing.BreezeTextEditButtonField;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.view.preview.CoordinateImagePanel;
import se.telsatia.breeze.frontend.common.view.preview.CropImagePanel;
import se.telsatia.map.common.error.Logg;

public class CoordinateSegmentation extends AbstractSegmentation {

	public CoordinateSegmentation(AbstractSegmentationInfo info) {
		super(info);

		// The three origin choices come from OrigoParameter, defined at the end of this class.
		addParameter(new OrigoParameter("origo", "Origo", "", ""));
		// The default is a square of four corners; points are separated by semicolons and x from y
		// by a comma.
		addParameter(new TextEditParameter("coordinate", "Coordinates", "0,0;50,0;50,50;0,50",
				"Example: x1,y1;x2,y2...") {
			@Override
			public void showDialog(final BreezeFrame frame, final Workflow workflow, final Object owner,
					BreezeTextEditButtonField button) {
				// The editor needs a thumbnail to draw on, so with no measurement it shows a
				// notice and leaves the text untouched.
				Measurement measurement = Measurement.getFirstMeasurementWithData(owner);

				if (measurement == null) {
					BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.INFORMATION_OPTION
							.createConfig().setColor(BreezeType.Project.getColor()).setTitle("No measurement")
							.setText("No measurement in this Project to use as reference for edit coordinates"));
					return;
				}
				try {
					// The listener reads the points back from the panel as a string and stores it
					// in the field.
					BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig()
							.setColor(BreezeType.Project.getColor()).setTitle("Coordinates").setCustomPanel(
									new CoordinateImagePanel(CropImagePanel.readImage(measurement.getThumbnailFile()),
											createCoordinates(button.getValue())))
							.setActionListener(event -> button.setValue(
									((CoordinateImagePanel) event.getBreezeCustomPanel()).getCoordinateString())));
				} catch (final Exception e) {
					// Any failure while reading the thumbnail or building the dialog is only
					// logged, and the field keeps its text.
					Logg.error("Interval error", e);
				}
			}
		});
		addParameter(new BooleanParameter("center", "Center around origo", "Center coordinate object around origo",
				false));

		// Only one output is registered, and getOutputName reports "Segmentation" for it.
		addOutput("value");
	}

	// Parses "x1,y1;x2,y2..."; pairs that are not two numbers are left as null
	private double[][] createCoordinates(String textCoordinates) {
		// An empty string still yields one empty pair, so the result then has a single null entry.
		String[] pairs = textCoordinates.split(";");
		double[][] coordinates = new double[pairs.length][];
		String[] items;
		for (int i = 0; i < pairs.length; i++) {
			// The limit of 2 keeps any extra commas in the second item, so "1,2,3" gives "1" and
			// "2,3"; that pair fails the number check and stays null.
			items = pairs[i].split(",", 2);
			if (items.length == 2 && RtDataFormat.isNumber(items[0]) && RtDataFormat.isNumber(items[1])) {
				coordinates[i] = new double[] { RtDataFormat.toNumber(items[0]), RtDataFormat.toNumber(items[1]) };
			}
		}
		return coordinates;
	}

	/**
	 * Info is the factory for this segmentation; each createFunction call returns a new instance
	 * bound to this info.
	 */
	public static class Info extends AbstractSegmentationInfo {

		@Override
		public String getImageIcon() {
			return "crosshair";
		}

		@Override
		public AbstractBreezeFunction createFunction() {
			return new CoordinateSegmentation(this);
		}

		@Override
		public String toString() {
			return "CoordinateSegmentation";
		}

		@Override
		public String getName() {
			return "Coordinate";
		}

		@Override
		public String getDescription() {
			return "Pixel coordinates";
		}

		@Override
		public AbstractCardInfo.GroupType getGroup() {
			return AbstractCardInfo.GroupType.Spatial;
		}

		@Override
		public String getHelp() {
			return "pixel-coordinates";
		}

	}

	/**
	 * The index is ignored.
	 */
	@Override
	public String getOutputName(int index) {
		return "Segmentation";
	}

	/**
	 * The option ids are "upperleft", "center" and "mass".
	 */
	private class OrigoParameter extends OptionParameter {

		public OrigoParameter(final String id, final String name, final String value, final String description) {
			super(id, name, value, description);
			add(new Option("upperleft", "Upper left corner"));
			add(new Option("center", "Parent object center"));
			add(new Option("mass", "Parent object mass center"));
		}

	}

}
