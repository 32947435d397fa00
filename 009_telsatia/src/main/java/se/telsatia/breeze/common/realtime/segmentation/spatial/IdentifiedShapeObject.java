/*
 * Builds an identified object from a polygon or any AWT Shape by rasterising it into a one-bit
 * image sized to its bounds, adding each set pixel as a point in the shape's own coordinates, then
 * running the inherited object analysis. Constructors that take no mode set pass all object modes.
 */
package se.telsatia.breeze.common.realtime.segmentation.spatial;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Set;

import se.telsatia.breeze.common.util.image.RtIdentifiedObject;
import se.telsatia.breeze.common.util.image.RtObjectValues;
import se.telsatia.breeze.common.util.image.RtPixel3D;

public class IdentifiedShapeObject extends RtIdentifiedObject {

	public IdentifiedShapeObject(int[][] xy) {
		this(xy, RtObjectValues.ObjectMode.all());
	}

	/**
	 * Each xy row is an {x, y} vertex; the polygon is closed back to its first vertex before
	 * rasterising.
	 */
	public IdentifiedShapeObject(int[][] xy, Set<RtObjectValues.ObjectMode> objectModes) {
		super(0);
		addShapeToPointListAndAnalyse(createGeneralPath(xy), objectModes);
	}

	public IdentifiedShapeObject(Shape generalPath) {
		this(generalPath, RtObjectValues.ObjectMode.all());
	}

	public IdentifiedShapeObject(Shape generalPath, Set<RtObjectValues.ObjectMode> objectModes) {
		super(0);
		addShapeToPointListAndAnalyse(generalPath, objectModes);
	}

	private GeneralPath createGeneralPath(int[][] xy) {
		GeneralPath path = new GeneralPath();
		for(int i = 0; i < xy.length; i++) {
			if(i == 0)
				path.moveTo(xy[i][0], xy[i][1]);
			else
				path.lineTo(xy[i][0], xy[i][1]);
		}
		path.closePath();
		return path;
	}

	private void addShapeToPointListAndAnalyse(Shape generalPath, Set<RtObjectValues.ObjectMode> objectModes) {
		// Integer bounds set the image size; a shape whose bounds have zero width or height makes
		// the BufferedImage constructor throw IllegalArgumentException.
		Rectangle bounds = generalPath.getBounds();
		BufferedImage bi = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g2 = (Graphics2D) bi.getGraphics();
		// Shifting by the bounds origin puts the shape's top-left corner at image pixel (0,0),
		// which keeps the image no larger than the shape.
		g2.translate(-bounds.x, -bounds.y);
		g2.fill(generalPath);
		g2.dispose();
		int[] out = new int[1];
		WritableRaster raster = bi.getRaster();
		SampleModel sampleModel = raster.getSampleModel();
		DataBuffer dataBuffer = raster.getDataBuffer();
		// Points are added column by column, and adding the bounds origin back maps them to the
		// shape's coordinates; with bounds at (10,20), image pixel (0,0) becomes point (10,20).
		for(int x = 0; x < bounds.width; x++) {
			for(int y = 0; y < bounds.height; y++) {
				sampleModel.getPixel(x, y, out, dataBuffer);
				if(out[0] > 0)
					pointList.add(new RtPixel3D(bounds.x + x, bounds.y + y));
			}
		}
		// Analysis runs only after every filled pixel is in pointList.
		analyseObject(objectModes);
	}

}
