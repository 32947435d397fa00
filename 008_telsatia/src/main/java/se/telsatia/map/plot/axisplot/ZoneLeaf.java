/*
 * Holds one plotted data point: a reference into an AbstractAxisLayer by primary and secondary
 * index, plus display attributes (size, packed RGB color, shape type, description) and a byte of
 * state flags. Axis values are not stored but read from the layer on demand, giving 0 when no
 * layer is set. The stream constructor reads the layout written by Save and converts older save
 * versions, rebuilding the flags from separate booleans and the missing bits from the layer. The
 * int-parameter overloads ignore their argument, so a single leaf answers indexed calls with its
 * one value.
 */
package se.telsatia.map.plot.axisplot;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.IOException;

import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.plot.ColorCache;

public class ZoneLeaf {

	public static final byte			LEAF			= 0;
	public static final byte			ARRAY			= 1;
	public static final byte			SURFACE			= 2;
	public static final byte			CUBE			= 3;

	/**
	 * Flag bit layout: 1 invisible, 2 selected, 4/8/16 missing for axes 0/1/2 (MISSING shifted
	 * left by the axis), 32 excluded, 64 tagged.
	 */
	private static final byte			INVISIBLE		= 1;
	private static final byte			SELECTED		= 2;
	private static final byte			MISSING			= 4;
	/**
	 * ALLMISSING covers all three per-axis missing bits, so isMissing is true if any axis is
	 * missing; INVISIBLEORALLMISSING adds the invisible bit so that one mask test checks both
	 * conditions.
	 */
	private static final byte			ALLMISSING		= 4 | 8 | 16;
	private static final byte			INVISIBLEORALLMISSING = 4 | 8 | 16 | 1;
	private static final byte			EXCLUDED		= 32;
	private static final byte			TAGGED			= 64;

	protected static final boolean isExcluded(final byte flags) {
		return (flags & EXCLUDED) != 0;
	}

	protected static final boolean isMissing(final byte flags) {
		return (flags & ALLMISSING) != 0;
	}

	protected static final boolean isSelected(final byte flags) {
		return (flags & SELECTED) != 0;
	}

	protected static final boolean isTagged(final byte flags) {
		return (flags & TAGGED) != 0;
	}

	protected static final boolean isVisible(final byte flags) {
		return (flags & INVISIBLE) == 0;
	}
	
	protected static final boolean isVisibleAndNotMissing(final byte flags) {
		return (flags & INVISIBLEORALLMISSING) == 0;
	}
	


	protected static final byte setExcluded(final byte flags, final boolean b) {
		return b ? (byte) (flags | EXCLUDED) : (byte) (flags & ~EXCLUDED);

	}

	/**
	 * Shifts MISSING by the axis number: axis 1 gives 4 << 1 = 8, so setMissing(0, 1, true)
	 * returns 8 and isMissing(8) is true. Only axes 0 to 2 fall inside ALLMISSING.
	 */
	protected static final byte setMissing(final byte flags, final byte axis, final boolean b) {
		return b ? (byte) (flags | (MISSING << axis)) : (byte) (flags & ~(MISSING << axis));
	}

	protected static final byte setSelected(final byte flags, final boolean b) {
		return b ? (byte) (flags | SELECTED) : (byte) (flags & ~SELECTED);
	}

	protected static final byte setTagged(final byte flags, final boolean b) {
		return b ? (byte) (flags | TAGGED) : (byte) (flags & ~TAGGED);
	}

	/**
	 * Visibility is stored inverted as INVISIBLE, so a zeroed flags byte means visible; true
	 * clears the bit and false sets it.
	 */
	protected static final byte setVisible(final byte flags, final boolean b) {
		return b ? (byte) (flags & ~INVISIBLE) : (byte) (flags | INVISIBLE);
	}

	
	
	private byte		flags			= 0;

	
	
	private byte		size;			// point size
	private int			color;

	private byte shapeType; // sphere,
								// cube, ..

	private AbstractAxisLayer		layer;			// the data
	private String		description		= "";
	private int			primaryIndex;
	private int			secondaryIndex;

	/**
	 * Reads fields in the order Save writes them, with branches for older save versions. The layer
	 * argument is used only below version 67 and for rebuilding the missing flags below version
	 * 78.
	 */
	public ZoneLeaf(final AbstractAxisLayer	layer, final RandomInputStream in) throws IOException {
		flags = 0;

		size = in.ReadBlockByte();
		color = in.ReadBlockInt();
		shapeType = in.ReadBlockByte();

		// Before version 78, visibility and selection were two booleans; they are folded into the
		// flag byte here.
		if (in.getSaveVersion() < 78) {

			final boolean isVisible = in.ReadBlockBoolean();
			if (!isVisible) {
				flags |= INVISIBLE;
			}
			if (in.ReadBlockBoolean()) {
				flags |= SELECTED;
			}

			
		} else {
			flags = in.ReadBlockByte();
			if (in.getSaveVersion() < 98) {
				//fel sparade vi visible som nisible före v98
				flags = setVisible(flags, !isVisible(flags));
			}

		}

		description = in.ReadBlockUTF();
		primaryIndex = in.ReadBlockInt();
		secondaryIndex = in.ReadBlockInt();

		int axis1Index = 0;
		int axis2Index = 0;

		// Before version 89, two axis indices follow; they are used only by the pre-78 missing
		// lookup below.
		if (in.getSaveVersion() < 89) {
			axis1Index = in.ReadBlockInt();
			axis2Index = in.ReadBlockInt();
		}

		if (in.getSaveVersion() < 67) {
			setLayer(layer);
		} else {
			// From version 67, the layer is resolved from its saved ID through the stream's data
			// tree manager.
			setLayer((AbstractAxisLayer) in.getDataTreeManager().getDataTreeInterface(in.ReadBlockInt()));
		}

		if (in.getSaveVersion() < 78) {
			// Uses the layer argument, not the field just set; with a null argument, as ZoneTree
			// passes, no missing bits are set.
			if (layer != null) {
				setMissing((byte) 0, layer.isMissing((byte) 0, axis1Index, axis2Index));
				setMissing((byte) 1, layer.isMissing((byte) 1, axis1Index, axis2Index));
				setMissing((byte) 2, layer.isMissing((byte) 2, axis1Index, axis2Index));
			}
		}
	}
	
	

	/**
	 * Starts with size 7 and no flags set. A null color leaves the packed RGB at 0, unlike
	 * setColor(null), which uses red, and the description stays empty.
	 */
	public ZoneLeaf(final Color c, final byte shapeType2,
			final int primaryIndex2, final int secondaryIndex2, final AbstractAxisLayer layer) {
		flags = 0;
		if (c != null) {
			color = c.getRGB();
		}
		shapeType = shapeType2;
		size = 7;

		primaryIndex = primaryIndex2;
		secondaryIndex = secondaryIndex2;
		setLayer(layer);
	}

	/**
	 * Drops the layer reference; afterwards getValue returns 0 and isVisible has no layer to ask.
	 */
	public void cleanUp() {
		layer = null;
	}

	/**
	 * Converts the stored packed ARGB int to a Color through ColorCache.
	 */
	public final Color getColor() {
		return ColorCache.getColor(color);

	}

	/**
	 * The index is ignored and the leaf's single color is returned; the other int-argument
	 * overloads below treat their index the same way.
	 */
	public Color getColor(final int i) {
		return getColor();
	}

	public String getDescription() {
		return description;
	}

	public int getIndex(final boolean firstIndex) {
		if (firstIndex) {
			return getPrimaryIndex();
		} else {
			return getSecondaryIndex();
		}
	}

	/**
	 * @return the layer
	 */
	public final AbstractAxisLayer getLayer() {
		return layer;
	}

	public AbstractAxisLayer getLayer(final int i) {
		return getLayer();
	}

	/**
	 * A leaf always counts as exactly one child.
	 */
	public int getNoChildren() {
		return 1;
	}

	/**
	 * @return the primary index
	 */
	public int getPrimaryIndex() {
		return primaryIndex;
	}

	public int getPrimaryIndex(final int i) {
		return getPrimaryIndex();
	}


	public int getRGB() {
		return color;

	}

	/**
	 * @return the secondary index
	 */
	public int getSecondaryIndex() {
		return secondaryIndex;
	}

	public byte getShapeType() {
		return shapeType;

	}

	public byte getSize() {
		return size;
	}

	public byte getType() {
		return LEAF;
	}

	/**
	 * Reads the value from the layer at this leaf's two indices on each call, so it reflects the
	 * layer's current data; returns 0 without a layer.
	 */
	public double getValue(final byte axis) {
		if (layer != null) {
			return layer.getAxisValue(axis, primaryIndex, secondaryIndex);
		} else {
			return 0;
		}
	}

	public double getValue(final int nr, final byte axis) {
		return getValue(axis);
	}

	public double getValue(final int axis1Index, final int axis2Index, final int sampleIndex, final byte axis) {
		return getValue(axis);
	}

	public boolean isExcluded() {
		return isExcluded(flags);
	}

	/**
	 * @return whether any axis value is missing
	 */
	public boolean isMissing() {
		return isMissing(flags);

	}

	public boolean isMissing(final int i) {
		return isMissing();
	}

	public boolean isSelected() {
		return isSelected(flags);
	}

	public boolean isTagged() {
		return isTagged(flags);
	}

	/**
	 * Combines the layer's visibility with the leaf's own bit; the layer must be set, because it
	 * is dereferenced first.
	 */
	public boolean isVisible() {
		return layer.isLayerVisible() && isVisible(flags);
	}

	/**
	 * Unlike isVisible, checks only this leaf's flags and ignores the layer's visibility: true
	 * only when the invisible bit and all three missing bits are clear.
	 */
	public final  boolean isVisibleAndNotMissing(){
		return isVisibleAndNotMissing(flags);
	}


	

	public boolean isVisibleAndNotMissing(final int i) {
		return isVisibleAndNotMissing();
	}


	/**
	 * Draws nothing for an empty description. The switch selector is the constant 0, so the text
	 * goes at x and halfPoint above y; with size 7 and d = 1, halfPoint is (int) 4.2 = 4. The text
	 * is scaled by d, and the saved transform is then restored so callers see the graphics
	 * unchanged.
	 */
	public final void paintDescription(final Graphics2D g2d, final int x, final int y, final double d, final Color color) {
		if (description.length() > 0) {
			g2d.setColor(color);
			final AffineTransform at = g2d.getTransform();
			final int halfPoint = (int) (getSize() * 0.6 * d);
			final FontMetrics fm = g2d.getFontMetrics();

			final String s = getDescription();
			switch (0) {
				// writing over the datapoint , beween bars.
				case 0:
					g2d.translate(x, y - halfPoint);
					break;
				case 1:
					g2d.translate(x - fm.stringWidth(s) * d * 1.1, y - halfPoint);
					break;
				case 2:
					g2d.translate(x - fm.stringWidth(s) * d * 1.1, y + halfPoint * 2.1d);
					break;
				case 3:
					g2d.translate(x, y + halfPoint * 2.1d);
					break;
				default:
					break;
			}
			g2d.scale(d, d);

			g2d.drawString(s, 0, 0);
			g2d.setTransform(at);
		}

	}

	/**
	 * Writes the current layout read by the stream constructor, so the field order must match it;
	 * a null layer is written as ID -1.
	 */
	public void Save(final RandomOutputStream os) throws IOException {
		os.WriteBlockByte(size);
		os.WriteBlockInt(color);

		os.WriteBlockByte(shapeType);

		os.WriteBlockByte(flags);
		os.WriteBlockUTF(description);
		os.WriteBlockInt(primaryIndex);
		os.WriteBlockInt(secondaryIndex);
		if (layer == null) {
			os.WriteBlockInt(-1);
		} else {
			os.WriteBlockInt(layer.getID());
		}
	}

	/**
	 * A null color falls back to red.
	 */
	public void setColor(final Color color2) {
		if (color2 != null) {
			color = color2.getRGB();
		} else {
			color = Color.red.getRGB();
		}
	}

	public void setColor(final int color2) {
		color = color2;
	}

	public void setDescription(final String s) {
		if (s == null) {
			description = "";// we can never store null as string
		} else {
			description = s;
		}
	}

	public void setExcluded(final boolean b) {
		flags = setExcluded(flags, b);
	}

	public void setIndex(final int firstIndex, final int secondIndex) {
		primaryIndex = firstIndex;
		secondaryIndex = secondIndex;
	}

	/**
	 * @param dataTable
	 *            the layer to set
	 */
	public void setLayer(final AbstractAxisLayer dataTable) {
		this.layer = dataTable;
	}

	public void setMissing(final byte axis, final boolean b) {
		flags = setMissing(flags, axis, b);
	}

	/**
	 * Changes selection only when the given table is the same instance as this leaf's layer;
	 * otherwise the flags are untouched.
	 */
	public void setSelected(final AbstractAxisLayer table, final boolean b) {
		if (table == layer) {
			setSelected(b);
		}
	}

	public void setSelected(final boolean b) {
		flags = setSelected(flags, b);
	}

	public void setShapeType(final byte type) {
		shapeType = type;
	}

	public void setSize(final byte size2) {
		size = size2;
	}

	public void setTagged(final boolean tagged) {
		flags = setTagged(flags, tagged);
	}

	public void setTagged(final int i, final boolean b) {
		setTagged(b);
	}

	public void setVisible(final boolean b) {
		flags = setVisible(flags, b);
	}

	/**
	 * set tagged if this leaf belongs to the layer
	 * 
	 * @param layer
	 */
	public void tagByLayer(final AbstractAxisLayer	layer) {
		// Sets the tag when the given layer is this leaf's layer and clears it otherwise, so
		// calling it on every leaf leaves only that layer's leaves tagged.
		setTagged(layer == this.layer);

	}

	@Override
	public String toString() {
		// Falls back to Object.toString when the description is empty.
		if (description.length() == 0) {
			return super.toString();
		} else {
			return description;
		}
	}
}
