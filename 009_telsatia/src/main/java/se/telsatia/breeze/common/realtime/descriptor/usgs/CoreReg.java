/*
 * Models a depth registration laid over an image as a list of lines, each carrying marked areas in
 * pixel coordinates: core, loss and rubble spans, composite spans, true-depth markers and notes.
 * CoreReg holds the lines and their layout and reads and writes them as XML. CoreLine keeps its
 * areas sorted and merges overlapping spans after each addition. The CoreType subclasses do hit
 * tests with a 5-pixel tolerance and move themselves. getEndDepth walks the lines in accumulation
 * order, adds span lengths to a start depth and resets it at true-depth markers.
 * updateStartEndDepth chains measurements so that each one starts where the previous one ended.
 */
package se.telsatia.breeze.common.realtime.descriptor.usgs;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.realtime.descriptor.spatial.SpatialDescriptor;
import se.telsatia.breeze.common.realtime.descriptor.usgs.DepthRegistrationPanel.DepthMode;
import se.telsatia.breeze.common.realtime.descriptor.usgs.DepthRegistrationPanel.EdgePos;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.measurement.Measurement;

public class CoreReg {
	
	public enum AccumulationOrder {
		TopToBottom("Top to Bottom"), BottomToTop("Bottom to Top");
		private final String label;
		
		private AccumulationOrder(String label) {
			this.label = label;
		}
		
		@Override
		public String toString() {
			return label;
		}
		
		/**
		 * Only BottomToTop is inverted; getOrderedLines then walks the lines in reverse.
		 */
		public boolean inverted() {
			return !equals(TopToBottom);
		}
		
		/**
		 * Matches the enum constant name ignoring case; an unknown or null string falls back to
		 * TopToBottom.
		 */
		public static AccumulationOrder parse(String str) {
			for (AccumulationOrder ao: values()) {
				if (ao.name().equalsIgnoreCase(str)) {
					return ao;
				}
			}
			return TopToBottom;
		}
	}
	
	/**
	 * position is the line's coordinate across the image, which getLine compares against; areas
	 * lie along the line.
	 */
	public static class CoreLine {
		
		public List<CoreType> areas = new ArrayList<>();
		public int position;
		
		public CoreLine(int position) {
			this.position = position;
		}
		
		public void setPosition(int position) {
			this.position = position;
		}
		
		/**
		 * Uses only its arguments: true when position is within 5 pixels of 0 or of height, e.g. 3
		 * with height 100.
		 */
		public boolean isEdge(int position, int height) {
			return position + 5 >= 0 && position - 5 <= 0 || position + 5 >= height && position - 5 <= height;
		}
		
		/**
		 * Returns the first area in list order whose hit range contains the position, or null.
		 */
		public final CoreType getArea(int position) {
			for (CoreType coreType: areas) {
				if (coreType.inside(position)) {
					return coreType;
				}
			}
			return null;
		}
		
		public CoreLine(Node mainNode) {
			// areas is still empty here, so a missing position attribute becomes 0.
			position = XmlParserHelper.getIntAttribute(mainNode, "position", areas.size());
			List<Node> xmlAreas = XmlParserHelper.getNodeList(mainNode, "area");
			for (Node c: xmlAreas) {
				DepthMode mode = DepthMode.parse(XmlParserHelper.getAttribute(c, "type"));
				// The switch has no default, so a mode not listed here is not added.
				switch (mode) {
					case Core:
					case Loss:
					case Rubble:
						areas.add(new CoreArea(mode, this, c));
						break;
					case True:
						areas.add(new TrueDepth(this, c));
						break;
					case Comp:
						areas.add(new CompArea(this, c));
						break;
					case Note:
						areas.add(new DepthNote(this, c));
						break;
				}
			}
		}
		
		public void writeXml(Element parent) {
			Element child = XmlParserHelper.addElement(parent, "line");
			XmlParserHelper.setAttribute(child, "position", position);
			for (CoreType at: areas) {
				at.writeXml(child);
			}
		}
		
		/**
		 * Sorts by sort position, which is end for spans and position for markers. It then walks
		 * backwards so that removing element n never shifts an element not yet visited. Only
		 * neighbouring spans of the same mode merge, and never composites, e.g. Core 10..30 and
		 * 25..50 become 10..50.
		 */
		public void sortAndMerge() {
			areas.sort((p1, p2) -> Float.compare(p1.getSortPosition(), p2.getSortPosition()));
			for (int n = areas.size() - 1; n > 0; n--) {
				CoreType ct1 = areas.get(n - 1);
				CoreType ct2 = areas.get(n);
				if (ct1.getMode().equals(ct2.getMode()) && ct1 instanceof CoreArea && !(ct1 instanceof CompArea) && !(ct2 instanceof CompArea)) {
					CoreArea ca1 = (CoreArea) ct1;
					CoreArea ca2 = (CoreArea) ct2;
					// Both directions are checked because overlap tests only the other span's
					// endpoints; a span lying entirely inside another is caught by only one of the
					// two calls.
					if (ca1.overlap(ca2) || ca2.overlap(ca1)) {
						ca1.merge(ca2);
						areas.remove(ct2);
					}
				}
			}
		}
		
		public void addTrue(int y, double depth) {
			areas.add(new TrueDepth(this, y, depth));
			sortAndMerge();
		}
		
		public void addNote(int y, String note) {
			areas.add(new DepthNote(this, y, note));
			sortAndMerge();
		}
		
		public void addOrMerge(CoreArea area) {
			// Spans of zero or negative length are dropped.
			if (area.length() > 0) {
				areas.add(area);
				sortAndMerge();
			}
		}
		
		/**
		 * Cuts the dialog span out of srcArea, e.g. src 10..100 and dialog 40..60 leave 10..40
		 * plus a new 60..100; no sort or merge follows.
		 */
		public void split(CoreArea srcArea, CoreArea dialogArea) {
			areas.add(new CoreArea(srcArea.mode, this, dialogArea.end, srcArea.end));
			srcArea.end = dialogArea.start;
		}
	}
	
	/**
	 * Base for every item on a line; mode and owning line are fixed. Subclasses decide hit tests,
	 * dragging and the key used by sortAndMerge.
	 */
	public static abstract class CoreType {
		
		public final DepthMode mode;
		public final CoreLine line;
		
		public CoreType(DepthMode mode, CoreLine line) {
			this.mode = mode;
			this.line = line;
		}
		
		public Element writeXml(Element coreRegXml) {
			Element areaXml = XmlParserHelper.addElement(coreRegXml, "area");
			areaXml.setAttribute("type", mode.toString());
			return areaXml;
		}
		
		protected abstract void moveEdge(EdgePos edgePos, int y);
		
		protected abstract void move(int deltaY);
		
		protected abstract EdgePos getEdge(int pos);
		
		protected abstract boolean inside(int y);
		
		abstract int getSortPosition();
		
		public DepthMode getMode() {
			return mode;
		}
	}
	
	public static class CoreArea extends CoreType {
		
		public int start;
		public int end;
		
		public CoreArea(DepthMode mode, CoreLine line, int start, int end) {
			super(mode, line);
			this.start = start;
			this.end = end;
		}
		
		public CoreArea(DepthMode mode, CoreLine line, Node lineNode) {
			super(mode, line);
			start = XmlParserHelper.getIntAttribute(lineNode, "start", 0);
			end = XmlParserHelper.getIntAttribute(lineNode, "end", 0);
		}
		
		@Override
		public Element writeXml(Element coreRegXml) {
			Element areaXml = super.writeXml(coreRegXml);
			XmlParserHelper.setAttribute(areaXml, "start", start);
			XmlParserHelper.setAttribute(areaXml, "end", end);
			return areaXml;
		}
		
		@Override
		public void moveEdge(EdgePos edgePos, int y) {
			switch (edgePos) {
				case Start:
					start = y;
					break;
				case End:
					end = y;
					break;
				case None:
					break;
			}
		}
		
		@Override
		protected void move(int deltaY) {
			start += deltaY;
			end += deltaY;
		}
		
		@Override
		public EdgePos getEdge(int y) {
			// Start is tested first, so when both edges lie within 5 pixels of y, e.g. start 10,
			// end 14 and y 12, Start wins.
			if (y - 5 <= start && y + 5 >= start) {
				return EdgePos.Start;
			}
			else if (y - 5 <= end && y + 5 >= end) {
				return EdgePos.End;
			}
			else {
				return EdgePos.None;
			}
		}
		
		public boolean overlap(CoreArea timeSpan) {
			// True when either endpoint of the argument lies inside this span, endpoints included.
			return timeSpan.start >= start && timeSpan.start <= end || timeSpan.end >= start && timeSpan.end <= end;
		}
		
		public void merge(CoreArea timeSpan) {
			this.start = Math.min(start, timeSpan.start);
			this.end = Math.max(end, timeSpan.end);
		}
		
		/**
		 * Moves the nearer edge: for 10..30 the midpoint is 20, so y 15 sets start and y 20 sets
		 * end.
		 */
		public void update(int y) {
			int middley = start + (end - start) / 2;
			if (y < middley) {
				start = y;
			}
			else {
				end = y;
			}
		}
		
		public int length() {
			return end - start;
		}
		
		public Color getColor() {
			return mode.color;
		}
		
		@Override
		public int getSortPosition() {
			return end;
		}
		
		@Override
		protected boolean inside(int y) {
			// Accepts y up to 5 pixels outside either edge.
			return y + 5 >= start && y - 5 <= end;
		}
	}
	
	/**
	 * A composite span; getEndDepth adds number times stepLength for it instead of its pixel
	 * length, and gap and depth are only stored and written.
	 */
	public static class CompArea extends CoreArea {
		
		public double depth;
		public int number;
		public double stepLength;
		public double gap;
		
		public CompArea(CoreLine line, int start, int end) {
			super(DepthMode.Comp, line, start, end);
		}
		
		public CompArea(CoreLine line, Node lineNode) {
			super(DepthMode.Comp, line, lineNode);
			depth = XmlParserHelper.getDoubleAttribute(lineNode, "depth", 0);
			number = XmlParserHelper.getIntAttribute(lineNode, "number", 0);
			stepLength = XmlParserHelper.getDoubleAttribute(lineNode, "stepLength", 0);
			gap = XmlParserHelper.getDoubleAttribute(lineNode, "gap", 0);
		}
		
		@Override
		public Element writeXml(Element coreRegXml) {
			Element areaXml = super.writeXml(coreRegXml);
			XmlParserHelper.setAttribute(areaXml, "depth", depth);
			XmlParserHelper.setAttribute(areaXml, "number", number);
			XmlParserHelper.setAttribute(areaXml, "stepLength", stepLength);
			XmlParserHelper.setAttribute(areaXml, "gap", gap);
			return areaXml;
		}
	}
	
	public static class TrueDepth extends CoreType {
		
		public int position;
		public double depth;
		
		public TrueDepth(CoreLine line, int position, double depth) {
			super(DepthMode.True, line);
			this.position = position;
			this.depth = depth;
		}
		
		public TrueDepth(CoreLine line, Node lineNode) {
			super(DepthMode.True, line);
			position = XmlParserHelper.getIntAttribute(lineNode, "position", 0);
			depth = XmlParserHelper.getDoubleAttribute(lineNode, "depth", 0);
		}
		
		@Override
		public Element writeXml(Element coreRegXml) {
			Element areaXml = super.writeXml(coreRegXml);
			XmlParserHelper.setAttribute(areaXml, "position", position);
			XmlParserHelper.setAttribute(areaXml, "depth", depth);
			return areaXml;
		}
		
		@Override
		public int getSortPosition() {
			return position;
		}
		
		@Override
		protected EdgePos getEdge(int pos) {
			// Point markers have only one edge, reported as Start whenever the point is hit.
			return inside(pos) ?  EdgePos.Start : EdgePos.None;
		}
		
		@Override
		protected boolean inside(int y) {
			return y + 5 >= position && y - 5 <= position;
		}
		
		@Override
		protected void moveEdge(EdgePos edgePos, int y) {
			position = y;
		}
		
		@Override
		protected void move(int deltaY) {
			position += deltaY;
		}
	}
	
	public static class DepthNote extends CoreType {
		
		public int position;
		public String value;
		
		public DepthNote(CoreLine line, int position, String value) {
			super(DepthMode.Note, line);
			this.position = position;
			this.value = value;
		}
		
		public DepthNote(CoreLine line, Node lineNode) {
			super(DepthMode.Note, line);
			position = XmlParserHelper.getIntAttribute(lineNode, "position", 0);
			value = XmlParserHelper.getAttribute(lineNode, "value", "");
		}
		
		@Override
		public Element writeXml(Element coreRegXml) {
			Element areaXml = super.writeXml(coreRegXml);
			XmlParserHelper.setAttribute(areaXml, "position", position);
			XmlParserHelper.setAttribute(areaXml, "value", value);
			return areaXml;
		}
		
		@Override
		public int getSortPosition() {
			return position;
		}
		
		@Override
		protected EdgePos getEdge(int pos) {
			return inside(pos) ?  EdgePos.Start : EdgePos.None;
		}
		
		@Override
		protected boolean inside(int y) {
			// Hit when y is within 5 pixels of the marker position.
			return y + 5 >= position && y - 5 <= position;
		}
		
		@Override
		protected void moveEdge(EdgePos edgePos, int y) {
			position = y;
		}
		
		@Override
		protected void move(int deltaY) {
			position += deltaY;
		}
	}
	
	public List<CoreLine> lines = new ArrayList<>();
	/**
	 * Width in pixels of each line's hit window in getLine.
	 */
	public int lineWidth = 50;
	/**
	 * Null after the default constructor, which isVertical treats as vertical.
	 */
	public String direction;
	public AccumulationOrder order = AccumulationOrder.TopToBottom;
	/**
	 * New objects start at 1, while XML without the attribute reads as 0, which
	 * updateStartEndDepth upgrades.
	 */
	public int version;
	
	public CoreReg() {
		version = 1;
	}
	
	public CoreReg(Node xml) {
		lineWidth = XmlParserHelper.getIntAttribute(xml, "width", 50);
		direction = XmlParserHelper.getAttribute(xml, "direction", "vertical");
		order = AccumulationOrder.parse(XmlParserHelper.getAttribute(xml, "order"));
		version = XmlParserHelper.getIntAttribute(xml, "version", 0);
		List<Node> linesXml = XmlParserHelper.getNodeList(xml, "line");
		for (Node e2: linesXml) {
			lines.add(new CoreLine(e2));
		}
	}
	
	public void writeXml(Element pointsXml) {
		Element coreRegXml = XmlParserHelper.addElement(pointsXml, "depth");
		XmlParserHelper.setAttribute(coreRegXml, "width", lineWidth);
		XmlParserHelper.setAttribute(coreRegXml, "direction", direction);
		XmlParserHelper.setAttribute(coreRegXml, "order", order.name());
		XmlParserHelper.setAttribute(coreRegXml, "version", version);
		for (CoreLine line: lines) {
			line.writeXml(coreRegXml);
		}
	}
	
	/**
	 * Adds or removes lines at the end, then spreads all of them evenly; existing areas stay with
	 * their lines. For example, height 300 and 3 lines give ylen 100 and positions 50, 150 and
	 * 250. With no lines the division is skipped.
	 */
	public void setLines(int numLines, int imageHeight) {
		if (numLines > lines.size()) {
			for (int n = lines.size(); n < numLines; n++) {
				lines.add(new CoreLine(0));
			}
		}
		else {
			while (lines.size() > numLines) {
				lines.remove(numLines);
			}
		}
		if (lines.size() > 0) {
			int ylen = imageHeight / numLines;
			int ypos = ylen / 2;
			for (int n = 0; n < lines.size(); n++) {
				lines.get(n).setPosition(ypos + n * ylen);
			}
		}
	}
	
	public boolean isVertical() {
		return !"horizontal".equalsIgnoreCase(direction);
	}
	
	public void sort() {
		lines.sort((c1, c2) -> Float.compare(c1.position, c2.position));
	}
	
	/**
	 * The window runs from position minus half the width to that point plus the full width, e.g.
	 * width 50 and position 100 give 75..125; the first matching line wins.
	 */
	public CoreLine getLine(int x) {
		for (CoreLine line: lines) {
			int start = line.position - lineWidth / 2;
			if (x >= start && x <= start + lineWidth) {
				return line;
			}
		}
		return null;
	}
	
	public boolean hasData() {
		return lines.size() > 0;
	}
	
	/**
	 * Inverted order returns a reversed copy; otherwise the live list is returned, so changes to
	 * it reach lines.
	 */
	public List<CoreLine> getOrderedLines() {
		if (order.inverted()) {
			List<CoreLine> list2 = new ArrayList<>(lines);
			Collections.reverse(list2);
			return list2;
		}
		else {
			return lines;
		}
	}
	
	public double getEndDepth(Measurement measurement) {
		return getEndDepth(measurement.getProperties().getPropertyDoubleLocal("logging/startDepth", 0));
	}
	
	/**
	 * Areas are visited in list order within each line. Composites are tested before CoreArea
	 * because they are a subclass of it, and notes add nothing. For example, start 100, a Core
	 * span 10..30 (+20) and a composite with number 3 and stepLength 2 (+6) give 126; a later
	 * TrueDepth of 500 resets the running value to 500.
	 */
	public double getEndDepth(double startDepth) {
		final double endDepth;
		{
			double depth1 = startDepth;
			for (CoreLine line: getOrderedLines()) {
				for (CoreType area: line.areas) {
					if (area instanceof CompArea) {
						CompArea carea = (CompArea) area;
						depth1 += carea.number * carea.stepLength;
					}
					else if (area instanceof CoreArea) {
						CoreArea carea = (CoreArea) area;
						depth1 += carea.length();
					}
					else if (area instanceof TrueDepth) {
						TrueDepth td = (TrueDepth) area;
						depth1 = td.depth;
					}
				}
			}
			endDepth = depth1;
		}
		return endDepth;
	}
	
	/**
	 * The first measurement's stored start depth seeds the chain; every later measurement has its
	 * start overwritten with the previous end, and each one is saved.
	 */
	public static void updateStartEndDepth(List<Measurement> measurements) {
		double startDepth = 0;
		for (int n = 0; n < measurements.size(); n++) {
			Measurement m = measurements.get(n);
			CoreReg coreReg = m.getCoreReg();
			final double startDepth1;
			if (n == 0) {
				startDepth = m.getProperties().getPropertyDoubleLocal("logging/startDepth", 0);
			}
			// Version-0 data is upgraded once; true-depth values are rescaled only when the unit
			// reports an old factor.
			if (coreReg.version == 0) {
				float resolution = RtDataFormat.toNumberFloat(m.getMetaProperties().getMetaValue("Resolution", "1"));
				SpatialDescriptor.SiUnit siUnit = m.getWorkflow().getDefaultUnit();
				// Rescale depths stored with the old unit factor to the current one.
				if (coreReg.version == 0 && siUnit.checkOldFactor()) {
					double correction = resolution * siUnit.getOldFactor();
					double newCorrection = resolution * siUnit.getFactor();
					// Converts the start depth read from the first measurement from the old unit
					// factor to the current one; resolution cancels, leaving oldFactor / factor.
					if (n == 0) {
						startDepth = startDepth * correction / newCorrection;
					}
					// Only true-depth values hold depths; span endpoints are pixels and are left
					// unchanged.
					for (CoreLine line: coreReg.lines) {
						for (CoreType ct: line.areas) {
							if (ct instanceof TrueDepth) {
								TrueDepth td = (TrueDepth) ct;
								td.depth = td.depth * correction / newCorrection;
							}
						}
					}
				}
				// Set even when no rescale was needed, so the upgrade does not run again for this
				// registration.
				coreReg.version = 1;
			}
			startDepth1 = startDepth;
			double endDepth = coreReg.getEndDepth(startDepth1);
			m.getProperties().setPropertyLocal("logging/startDepth", RtDataFormat.toStringAll(startDepth1));
			m.getProperties().setPropertyLocal("logging/endDepth", RtDataFormat.toStringAll(endDepth));
			m.save();
			// This end depth becomes the next measurement's start.
			startDepth = endDepth;
		}
	}
}
