/*
 * Turns a MultiPointGradient paint into an SVG linearGradient definition for the Batik SVG
 * generator, so the gradient is kept when drawing is exported to SVG. Each gradient point becomes
 * one stop, in list order. A stop's offset is its coordinate rescaled to a percentage of the span
 * between the first and last point. Any other paint gets null.
 */
package se.telsatia.map.common.awt;

import java.awt.Paint;
import java.util.Iterator;

import org.apache.batik.svggen.DefaultExtensionHandler;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGPaintDescriptor;
import org.apache.batik.svggen.SVGSyntax;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SVGExtensionHandler extends DefaultExtensionHandler
{
	public SVGPaintDescriptor handlePaint(Paint paint, SVGGeneratorContext gc)
	{
		if(paint instanceof MultiPointGradient) {
			MultiPointGradient grad = (MultiPointGradient)paint;
			// Create graddient
			String id = gc.getIDGenerator().generateID("gradient");
			Document domFac = gc.getDOMFactory();
			Element def = domFac.createElementNS(SVGSyntax.SVG_NAMESPACE_URI, SVGSyntax.SVG_LINEAR_GRADIENT_TAG);
			// With bounding-box units, the percent endpoints set below are relative to the filled
			// shape rather than to the points' user-space coordinates.
			def.setAttributeNS(null, SVGSyntax.SVG_GRADIENT_UNITS_ATTRIBUTE, SVGSyntax.SVG_OBJECT_BOUNDING_BOX_VALUE);
			def.setAttributeNS(null, SVGSyntax.SVG_ID_ATTRIBUTE, id);
			// Set orientation
			def.setAttributeNS(null, SVGSyntax.SVG_X1_ATTRIBUTE, "0%");
			def.setAttributeNS(null, SVGSyntax.SVG_Y1_ATTRIBUTE, "0%");
			// A horizontal gradient varies along x, so its vector runs from left to right;
			// otherwise it runs from top to bottom.
			if(grad.isHorizontal()) {
				def.setAttributeNS(null, SVGSyntax.SVG_X2_ATTRIBUTE, "100%");
				def.setAttributeNS(null, SVGSyntax.SVG_Y2_ATTRIBUTE, "0%");
			} else {
				def.setAttributeNS(null, SVGSyntax.SVG_X2_ATTRIBUTE, "0%");
				def.setAttributeNS(null, SVGSyntax.SVG_Y2_ATTRIBUTE, "100%");
			}
			// Add points
			double x0 = grad.getStartCoord();
			// Example: points at 10, 30 and 50 give x0 = 10 and dx = 40, so the offsets are 0%,
			// 50% and 100%.
			double dx = grad.getEndCoord() - x0;
			Iterator iter = grad.pointIterator();
			while(iter.hasNext()) {
				MultiPointGradient.ColoredPoint point = (MultiPointGradient.ColoredPoint)iter.next();
				Element stop = domFac.createElementNS(SVGSyntax.SVG_NAMESPACE_URI, SVGSyntax.SVG_STOP_TAG);
				// Offset
				if(dx > 0) {
					stop.setAttributeNS(null, "offset", (100.0 * (point.coord - x0) / dx) + "%");
				} else {
					stop.setAttributeNS(null, "offset", "0%");
				}
				// Stop color
				stop.setAttributeNS(null, "stop-color", "rgb(" + point.color.getRed() + "," + point.color.getGreen() + "," + point.color.getBlue() + ")");
				def.appendChild(stop);
			}
			// The "1" is the opacity value, and def is the gradient element that the generator
			// places among its definitions.
			return new SVGPaintDescriptor("url(#" + id + ")", "1", def);
		}
    	// Null tells the generator that this handler does not handle the paint.
    	return null;
	}
}
