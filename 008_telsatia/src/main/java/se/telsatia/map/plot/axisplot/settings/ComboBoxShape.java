/*
 * Gives every plot leaf a marker shape based on the selected setting type, and keeps the
 * fixed-shape picker, the advanced shape frame and the saved state in step. Calculate sends each
 * leaf through initLeaf. initLeaf either clears the shape, looks it up from the leaf's class value
 * in the advanced frame's ContinuesShape table, or copies the picker's current shape. Calculate
 * then enables the picker only for the fixed type. A selection in the picker reaches
 * itemStateChanged, which passes the shape to the advanced frame and reselects the current type
 * and axis. A saved picker index waits in fixedStartIndex until setCreated applies it.
 */
package se.telsatia.map.plot.axisplot.settings;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.main.layer.AbstractAdvancedFrame;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.settings.Shape.ContinuesShape;
import se.telsatia.map.plot.axisplot.settings.Shape.ShapeAdvanceFrame;
import se.telsatia.map.plot.axisplot.settings.Shape.ShapeRenderingBox;
import se.telsatia.map.plot.axisplot.settings.Shape.ShapeSettings;

public class ComboBoxShape extends AbstractPlotSettingsBox implements ItemListener {
	/**
	 * cleanUpChild removes this box's listener and then sets this field to null, so any later call
	 * that uses the picker throws NullPointerException.
	 */
	private ShapeRenderingBox boxShapeFixed = new ShapeRenderingBox(null);

	/**
	 * Default shape table given to a new advanced frame when no saved property exists.
	 */
	private final ContinuesShape continuesShape = new ContinuesShape((byte) 1);
	/**
	 * Picker index read by LoadProperty and applied in setCreated. The value -1 means no index was
	 * loaded.
	 */
	private int fixedStartIndex = -1;
	/**
	 * Set while Calculate runs when any leaf's class value is 0. SaveProperty writes it only when
	 * it is true.
	 */
	private boolean hasClassless = false;

	public ComboBoxShape(AbstractAxisLayer daxisLayer, byte axisi) {
		super(daxisLayer.getPlotInit().getMatrix(axisi),  daxisLayer);
		this.axis = axisi;
		// The picker and entry 0 of the default table both start from the plot's initial shape.
		// For example, initshape 3 selects item 3 and makes getShape(0) return 3.
		int initshape = this.getPlotInit().initshape;
		this.boxShapeFixed.setSelectedIndex(initshape);
		this.continuesShape.setShape(0, (byte)initshape);
		// The listener is added after the initial selection, so setting that index does not call
		// itemStateChanged.
		this.boxShapeFixed.addItemListener(this);
	}

	@Override
	public void Calculate() {
		// Reset before the leaf pass, so the flag describes only this run.
		this.hasClassless = false;
		// type 2: no shape
		if (this.curType != 2) {
			// Every type except 2 needs the advanced frame. If it is null, both the leaf pass and
			// the picker enabling are skipped.
			final ShapeAdvanceFrame shapeSettings = this.getShapeAdvanceSettings();
			if (shapeSettings == null) return;
		}
		
		Iterator<ZoneLeaf> iter = this.layer.getLeafIterator();
		while(iter.hasNext()){
			this.initLeaf(iter.next());
		}
		
		// type 1: fixed shape
		this.boxShapeFixed.setEnabled(this.curType == 1);
	}


	@Override
	public void copySettingsFrom(AbstractPlotSettingsBox fr) {
		if (fr != null) {
			super.copySettingsFrom(fr);
			// The cast requires fr to be a ComboBoxShape; any other settings box throws
			// ClassCastException.
			this.boxShapeFixed.setCurrentShape(((ComboBoxShape) fr).getBoxShapeFixed().getCurrentShape());
			if (fr.isAdvanceSettingsCreated()) {
				// Calling this getter builds this box's advanced frame if it does not exist yet.
				// The copy happens only when the source already created its own frame.
				ShapeAdvanceFrame thiss = this.getShapeAdvanceSettings();
				if (thiss == null) return;
				thiss.copySettings(fr.getAdvanceSettings());
			}
		}
	}

	public ShapeRenderingBox getBoxShapeFixed() {
		return this.boxShapeFixed;
	}
	
	public int getFixedShape() {
		return this.boxShapeFixed.getSelectedIndex();
	}

	public Properties getProperties() {
		ShapeAdvanceFrame thiss = this.getShapeAdvanceSettings();
		// Returns null when no advanced frame can be obtained. getScript passes that null on to
		// ScriptHelper.generateString.
		if (thiss == null) return null;
		return thiss.getProperties();
	}

	@Override
	public String getScript(boolean onlyThisLeaf) {
		StringBuilder buff = new StringBuilder();
		buff.append("setShape(\"").append(this.getTypeName()).append("\", ");
		// For the fixed type, the script names the selected shape's description in lower case. For
		// other types it writes axisIndex plus one, so axisIndex 0 is written as 1, followed by
		// the generated properties text.
		if (this.curType == 1) {
			buff.append('\"').append(this.boxShapeFixed.getSelectedShape().getDescription().toLowerCase()).append('\"');
		} else {
			buff.append(this.axisIndex + 1).append(ScriptHelper.generateString(this.getProperties()));
		}
		buff.append(");");
		return buff.toString();
	}

	@Override
	public AbstractSettings getSettings() {
		return new ShapeSettings();
	}

	public ShapeAdvanceFrame getShapeAdvanceSettings() {
		return (ShapeAdvanceFrame) this.getAdvanceSettings();
	}

	@Override
	public byte getType() {
		return 5;
	}

	@Override
	public boolean hasMultiUpdate() {
		return false;
	}
	
	@Override
	//This method called on update of one leaf
	public void initLeaf(ZoneLeaf l){
		
		// Type 21 below also clears the shape with -1.
		if(this.curType == 2){
			l.setShapeType((byte) -1);
		}
		else if(this.curType == 7 || this.curType == 101 || this.curType == 19){
			final ShapeAdvanceFrame shapeSettings = this.getShapeAdvanceSettings();
			if (shapeSettings == null) return;
			final ContinuesShape continueSettings = shapeSettings.getContinuesShape();
			final InnerColumnClass shapeClass = this.getClassColumn();

			if (shapeClass != null) {
				// getIndex receives true for types 7 and 19 and false for type 101. When there is
				// no class column, the leaf keeps its previous shape.
				final short c = shapeClass.getValueShort(l.getIndex(this.curType == 7 || this.curType == 19));
				if (c == 0) this.hasClassless = true;
				l.setShapeType(continueSettings.getShape(c));
			}
		
		}
		else if(this.curType == 1){
			l.setShapeType(this.getBoxShapeFixed().getSelectedShape().getShapeType());
		}
		else if(this.curType == 21){ 
			l.setShapeType((byte) -1);
		}
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == 1) { // 1 Selected, 2 Deselected
			final byte shape = this.boxShapeFixed.getCurrentShape();
			// Negative shapes are ignored. Nothing happens while the advanced frame is showing, so
			// only picker changes made with the frame hidden reach it.
			if (shape >= 0 && !this.isAdvanceSettingsShowing()) {
				final ShapeAdvanceFrame advanceSettings = this.getShapeAdvanceSettings();
				if (advanceSettings != null) {
					// The change event is fired first, then the frame gets the new shape, then the
					// current type and axis are reselected.
					this.layer.SettingsBoxChangeEvent(this, true);
					advanceSettings.setFixedShape(shape);
					this.setSelected(this.curType, this.axisIndex);
				}
			}
		}
	}
	
	@Override
	public void LoadProperty(RandomInputStream stream, MapProperty p) throws IOException {
		super.LoadProperty(stream, p);
		if (p.hasProperty("sfI")) {
			// The loaded index is only stored here; setCreated applies it once the picker has its
			// resource node.
			this.fixedStartIndex = p.getLVInt();
		}
		this.hasClassless = p.getPropertyBoolean("hCl");
	}
	
	@Override
	public void SaveProperty(RandomOutputStream fos) throws IOException {
		super.SaveProperty(fos);
		// The picker index is always written. The classless flag is written only when true.
		fos.writePropertyInt("sfI", this.boxShapeFixed.getSelectedIndex());
		if (this.hasClassless) {
			fos.writePropertyBoolean("hCl", this.hasClassless);
		}
	}

	@Override
	public void setCreated(AbstractWindow_GUI owner, boolean addListener) {
		super.setCreated(owner, addListener);
		this.boxShapeFixed.setResourceNode(this.getRootResourceNode());
		// The listener is already attached from the constructor, so changing the index here can
		// call itemStateChanged.
		if (this.fixedStartIndex != -1) {
			this.boxShapeFixed.setSelectedIndex(this.fixedStartIndex);
		}
	}

	public void setFixedShape(int i) {
		// Takes a shape value, not a list position. setFixedOption converts a position to a shape
		// before calling this.
		this.boxShapeFixed.setCurrentShape(i);
	}
	
	@Override
	public void setOption(Object[] o, Properties p) {
		AbstractAxisPlot plot = this.getAxisPlot();
		// beginUpdate and endUpdate wrap the base option handling and the property transfer, so
		// both are applied as one plot update.
		plot.beginUpdate();
		super.setOption(o, p);
		if (p != null) {
			this.getShapeAdvanceSettings().setProperties(p);
		}
		plot.endUpdate((byte) 7);
	}

	@Override
	public void setSelectedChild() {
		this.Calculate();
		this.repaintLegends();
	}

	@Override
	public String toString() {
		return "by Shape";
	}

	@Override
	public void updateCalculation(boolean single) {
	}

	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		// The null check lets cleanup run more than once without failing.
		if (this.boxShapeFixed != null) {
			this.boxShapeFixed.removeItemListener(this);
			this.boxShapeFixed = null;
		}
	}
	
	@Override
	protected AbstractAdvancedFrame createAdvanceSettings(MapProperty p) throws IOException {
		PlotInit init = this.getPlotInit();
		// With a saved property the frame is rebuilt from it. Otherwise the frame uses this box's
		// own continuesShape table, so the entry seeded in the constructor reaches the frame.
		return p != null ? new ShapeAdvanceFrame(p, this, init) : new ShapeAdvanceFrame(this.continuesShape, this, init);
	}
	
	@Override
	protected boolean setComboItems(boolean onlyOne, boolean isScatter, boolean is3D) {
		this.setComboBoxWithData();
		return false;
	}

	@Override
	protected void setFixedOption(Object o) {
		int max = this.boxShapeFixed.getItemCount();
		// A number is a one-based picker position. For example, 2.0 selects item 1 and uses that
		// item's shape type; positions outside the list are ignored.
		if (o instanceof Double) {
			int i = ((Double) o).intValue() - 1;
			if (0 <= i && i < max) {
				final ZoneLeaf n = (ZoneLeaf) this.boxShapeFixed.getItemAt(i);
				this.setFixedShape(n.getShapeType());
			}
		} else {
			// Any other value is matched by shape name. An unknown name throws RuntimeException.
			String s = String.valueOf(o);
			int ii = this.boxShapeFixed.getShapeByName(s);
			if (ii >= 0) {
				this.setFixedShape(ii);
			} else {
				throw new RuntimeException("Illegal shape option: " + o);
			}
		}
	}
}
