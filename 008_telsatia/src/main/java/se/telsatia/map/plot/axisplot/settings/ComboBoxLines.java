/*
 * A settings box for how the lines of one plot axis are drawn, with a dash style chosen from a
 * combo box and a width typed into a number field. Both controls feed one shared LineStyle object.
 * Each user edit updates that object, reports the change to the owning layer and repaints with
 * code 7. The same two values can also arrive from a copied box, a saved property stream or a
 * script option, and SaveProperty writes them back under the keys "lsI" and "lwi".
 */
package se.telsatia.map.plot.axisplot.settings;

import java.awt.event.ItemEvent;
import java.io.IOException;
import java.util.Collections;
import java.util.Properties;

import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.swing.JComboBoxCell;
import se.telsatia.map.main.layer.AbstractAdvancedFrame;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.SortZoneItems;
import se.telsatia.map.plot.axisplot.settings.Lines.LineRenderingBox;
import se.telsatia.map.plot.axisplot.settings.Lines.LineStyle;
import se.telsatia.map.plot.axisplot.settings.Lines.LinesAdvanceFrame;

public class ComboBoxLines extends AbstractPlotSettingsBox {
	/**
	 * Starts at style index 0. It is kept in step with the combo box and width field by the
	 * listeners, copySettingsFrom, LoadProperty and setOption.
	 */
	private final LineStyle drawLineStyle = new LineStyle(0);
	private final LineRenderingBox boxLineStyle = new LineRenderingBox();
	private final JValidateNumberField boxLineWidth;
	
	public ComboBoxLines(AbstractAxisLayer layer, byte axis) {
		// The box is bound to the layer's matrix for this axis.
		super(layer.getPlotInit().getMatrix(axis), layer);
		this.axis = axis;
		// Width input is limited to the range 0.1 to 10.0.
		boxLineWidth = new JValidateNumberField(0.1,10.0,true);
		boxLineWidth.setupAutoChange();

		boxLineStyle.addItemListener(e -> {
			// Only the newly selected item is handled, so the deselect event of the old item does
			// nothing. Events raised while createbyLoad is set are also ignored.
			if (e.getStateChange() != ItemEvent.SELECTED||createbyLoad) return;
			int changedIndex = boxLineStyle.getSelectedIndex();

			// The index is read before SyncronizeComboBox runs, so the style applied is the one
			// the user picked.
			SyncronizeComboBox();
			
			drawLineStyle.setLineStyle(changedIndex);
			ComboBoxLines.this.layer.SettingsBoxChangeEvent(ComboBoxLines.this,true);
			getAxisPlot().contentPaint((byte) 7);
		});
		// The default width of 1.0 is set before the change callback is attached, so it does not
		// fire a layer change event.
		boxLineWidth.setNumber(1.0);
		boxLineWidth.setNumberChangedInterface((index, newValue) -> {
			drawLineStyle.setLineWidth((float) newValue);
			ComboBoxLines.this.layer.SettingsBoxChangeEvent(ComboBoxLines.this,true);
			getAxisPlot().contentPaint((byte) 7);
		});
	}
	
	public void Calculate() {
		// Type 7 is this box's own type (see getType), so the style chosen in the style box is
		// applied; any other type toggles line visibility and re-sorts the zones.
		if (curType == 7) {
			drawLineStyle.setLineStyle(boxLineStyle.getSelectedIndex());
		} else {
			layer.setShowLines((curType != 2));
			if ((curType != 2)&&layer.getZoneList()!=null)
				Collections.sort(layer.getZoneList(),new SortZoneItems(this,curType)); //Sort
		}
	}
	/**
	 * A null source is ignored. Any other source must be a ComboBoxLines, or the cast throws. The
	 * width comes from the source's number field and the style from the source's LineStyle object.
	 */
	public void copySettingsFrom(AbstractPlotSettingsBox rhs) {
		if (rhs == null) return;
		super.copySettingsFrom(rhs);
		ComboBoxLines rhi = (ComboBoxLines)rhs;
		float width = (float)rhi.getLineWidthBox().getNumber();
		boxLineWidth.setNumber(width);
		drawLineStyle.setLineWidth(width);
	
		boxLineStyle.setSelectedIndex(rhi.getLineType());
		drawLineStyle.setLineStyle(rhi.drawLineStyle);
	}
	public LineStyle getDrawLineStyle() { return drawLineStyle; }
	public JComboBoxCell getLineStyleBox() {return boxLineStyle;}
	public int getLineType() { return boxLineStyle.getSelectedIndex(); }
	public JValidateNumberField getLineWidthBox() { return boxLineWidth; }
	@Override
	public String getScript(boolean AreaShadow) {
		StringBuilder sb = new StringBuilder();
		sb.append("setLine(\"");
		sb.append(getTypeName());
		sb.append("\", ");
		sb.append(axisIndex+1);
		sb.append(");");
		return sb.toString();
	}
	
	public byte getType() { return 7; }
	public boolean hasMultiUpdate() { return false; }
	/**
	 * Each key is optional, and a missing key keeps the current value. The style index is read
	 * back from the combo box so the LineStyle gets the index the box actually accepted.
	 */
	public void LoadProperty(RandomInputStream stream,MapProperty property) throws IOException {
		super.LoadProperty(stream,property);		
		if (property.hasProperty("lwi")) {
			float w = (float)property.getLVDouble();
			boxLineWidth.setNumber(w); 
			drawLineStyle.setLineWidth(w);
		}
		if (property.hasProperty("lsI")) {
			boxLineStyle.setSelectedIndex(property.getLVInt());
			drawLineStyle.setLineStyle(boxLineStyle.getSelectedIndex());
		}
	}
	public void SaveProperty(RandomOutputStream stream) throws IOException {
		super.SaveProperty(stream);
		
		// These keys match the ones LoadProperty looks for.
		stream.writePropertyInt("lsI",boxLineStyle.getSelectedIndex());
		stream.writePropertyDouble("lwi",boxLineWidth.getNumber());
	}


	public void setLineType(int ind) { boxLineStyle.setSelectedIndex(ind); }
	/**
	 * From JavaScript plot x width=1.5 style=dotted
	 */
	@Override
	public void setOption(Object[] optionNames,Properties options) {
		// Updates are batched between beginUpdate and endUpdate so the plot repaints once. If an
		// unknown style throws, endUpdate is still reached.
		AbstractAxisPlot plot = getAxisPlot();
		plot.beginUpdate();
		try {

		super.setOption(optionNames, options);
		if (options!=null) {
			if (ScriptHelper.hasKey(options, "width")) {
				// Width is kept as given, so 1.5 stays 1.5.
				// setNumberIntern is used rather than setNumber, so the change callback is not
				// fired.
				double width = ScriptHelper.getPropertyDouble(options,"width");
				boxLineWidth.setNumberIntern(width);
				drawLineStyle.setLineWidth((float) width);
			}
			if (ScriptHelper.hasKey(options, "style")) {
				// The position in this array is the combo index, so "dotted" selects 3. The match
				// ignores case, and any other name throws after the loop.
				String[] style_names = {"solid", "dashed", "dashed2", "dotted"};
				String sVal = ScriptHelper.getProperty(options, "style");
				boolean found = false;
				for (int l = 0; l < style_names.length; l++) {
					if (sVal.equalsIgnoreCase(style_names[l])) {
						boxLineStyle.setSelectedIndex(l);
						found = true;
						break;
					}
				}
				if (!found)
					throw new RuntimeException("No such style property: "+sVal);
			}
		}
		} finally {
		plot.endUpdate((byte) 7);
		}
	}

	/**
	 * Recalculates first. A repaint follows only when the current type is this box's own type.
	 */
	public void setSelectedChild() {
		Calculate();
		if (curType==7)
			getAxisPlot().contentPaint((byte) 7);
	}
	public String toString() { return "Lines"; }
	public void updateCalculation(boolean forRemove) {}
	
	@Override
	protected AbstractAdvancedFrame createAdvanceSettings(MapProperty property) throws IOException {
		return new LinesAdvanceFrame(this,getPlotInit());
	}
	/**
	 * Fills the combo box with data and always returns false.
	 */
	protected boolean setComboItems(boolean createbyLoad, boolean lastCombo,boolean calculate) {
		setComboBoxWithData();
		return false;
	}

	protected void ShowSettings() {}


}
