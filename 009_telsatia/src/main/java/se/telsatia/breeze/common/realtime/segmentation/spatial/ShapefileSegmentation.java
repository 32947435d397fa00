/*
 * Declares a spatial segmentation function that takes a user-chosen shapefile and a point radius
 * and has one output named "value". Its node label shows the chosen file's name when one is set,
 * and falls back to the inherited label otherwise. The nested Info class supplies the catalog
 * name, icon, group and help key, and acts as the factory.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import se.telsatia.breeze.common.entry.tree.AbstractCardInfo;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FileParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.NumberParameter;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentation;
import se.telsatia.breeze.common.realtime.segmentation.AbstractSegmentationInfo;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.map.common.swing.filechooser.jopensaveDialog;

public class ShapefileSegmentation extends AbstractSegmentation {

	private final FileParameter parameter;

	public ShapefileSegmentation(AbstractSegmentationInfo info) {
		super(info);
		addParameter(parameter = new FileParameter("file", "Shape file", "", "Select shape file") {
			@Override
			public void customizeDialog(jopensaveDialog dialog) {
				dialog.setAcceptAllFileFilterUsed(true);
				var filter = new ExtensionFilter("shp", "Shape format (*.shp)");
				dialog.addChoosableFileFilter(filter);
				dialog.setFileFilter(filter);
			}
		});
		// The radius is given in pixels and defaults to 10.
		addParameter(new NumberParameter("radius", "Point radius", 10, "Point radius in pixels"));
		addOutput("value");
	}

	@Override
	public String getNodeString(FunctionTreeNode node, int selectedImageBandIndex, FunctionTreeNode.TextType textType) {
		var file = parameter.getFile(this.getWorkflow());
		// Both a null file and a file with an empty name fall back to the default label, so an
		// unset path never yields a blank node.
		if (file != null && file.getName().length() > 0) {
			return FileHelper.getFileName(file);
		}
		return super.getNodeString(node, selectedImageBandIndex, textType);
	}

	public static class Info extends AbstractSegmentationInfo {

		@Override
		public String getImageIcon() {
			return "layers";
		}

		@Override
		public ShapefileSegmentation createFunction() {
			return new ShapefileSegmentation(this);
		}

		@Override
		public String toString() {
			return "ShapefileSegmentation";
		}

		@Override
		public String getName() {
			return "Shapefile";
		}

		@Override
		public String getShortDescription() {
			return "Shape file";
		}

		@Override
		public AbstractCardInfo.GroupType getGroup() {
			return AbstractCardInfo.GroupType.Spatial;
		}

		@Override
		public String getDescription() {
			return "GIS Shape file";
		}

		@Override
		public String getHelp() {
			return "shapefile";
		}
	}
}
