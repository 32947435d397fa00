/*
 * Color settings box of a table description layer. It builds no combo items and does no
 * calculation, and every selection, update or matrix event only repaints the layer. Its own state
 * is an optional fixed color, which setCellBackground applies to unselected cells while the fixed
 * items type, or a negative type, is current. The color is saved and loaded as the fixcol
 * property.
 */
package se.telsatia.map.data.settings;

import java.awt.Color;
import java.awt.Component;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.data.DescriptionLayer;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.main.layer.AbstractAdvancedFrame;
import se.telsatia.map.main.layer.AbstractSettingsBox;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxInterface;

/**
 * Color box of a description layer of a table: with the "[FIXED]" item selected the cells of the
 * description are painted in the fixed color.
 */
public class DataComboBoxColor extends AbstractSettingsBox {
	private final DescriptionLayer layer;
	private Color fixedColor;

	public DataComboBoxColor(AbstractDataMatrix matrix, DescriptionLayer layer) {
		super(matrix, 1);
		this.layer = layer;
	}

	/**
	 * Paints the background of an unselected cell in the fixed color.
	 */
	public void setCellBackground(Component c, Object value, boolean isSelected) {
		// A negative curType counts like the fixed items type; selected cells, and a null color,
		// leave the background as the caller set it.
		if (!isSelected && fixedColor != null && (curType == SettingsBoxInterface.FIXEDITEMS || curType < 0)) {
			c.setBackground(fixedColor);
		}
	}

	public Color getFixedColor() {
		return fixedColor;
	}

	public void setFixedColor(Color color) {
		// Every cell the layer paints may change color, so the whole layer is repainted.
		fixedColor = color;
		fullRepaint();
	}

	@Override
	public void Calculate() {
	}

	@Override
	public byte getType() {
		return SettingsBoxInterface.COLOR;
	}

	@Override
	public boolean hasAdvanceSettings() {
		return false;
	}

	@Override
	public void LoadProperty(RandomInputStream in, MapProperty p) throws IOException {
		super.LoadProperty(in, p);
		if (p.hasProperty("fixcol")) {
			// The color is rebuilt with its alpha, matching getRGB in SaveProperty, which keeps
			// alpha in the top byte; without the property the color stays as it was.
			fixedColor = new Color(p.getLVInt(), true);
		}
	}

	@Override
	public void SaveProperty(RandomOutputStream out) throws IOException {
		super.SaveProperty(out);
		// A null color writes no property, so a later load leaves the color unchanged.
		if (fixedColor != null) {
			out.writePropertyInt("fixcol", fixedColor.getRGB());
		}
	}

	@Override
	public void setSelected(int type, int index, boolean mainItemsOnly) {
		// The type and index are stored even when getMainItem finds no item for the type, so
		// setCellBackground follows the new type.
		curType = type;
		axisIndex = index;
		ComboItem main = getMainItem(type);
		if (main != null) {
			setSelectedItem(main);
		}
		fullRepaint();
	}

	@Override
	public void updateCalculation(boolean userUpdate) {
		fullRepaint();
	}

	@Override
	protected AbstractAdvancedFrame createAdvanceSettings(MapProperty p) throws IOException {
		return null;
	}

	@Override
	protected void fullRepaint() {
		// With no layer there is nothing to repaint, and every repaint path here ends in this
		// check.
		if (layer != null) {
			layer.repaint();
		}
	}

	@Override
	protected void matrixEventFinished(int eventid) {
		fullRepaint();
	}

	@Override
	protected boolean setComboItems(boolean load, boolean refresh, boolean mainItemsOnly) {
		// The items are the ones the layer adds; nothing here depends on the matrix.
		return false;
	}

	@Override
	protected void setSelectedChild() {
		fullRepaint();
	}
}
