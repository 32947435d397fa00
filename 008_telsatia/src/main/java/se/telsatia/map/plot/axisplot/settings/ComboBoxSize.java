/*
 * Gives each plot leaf a size taken from two number fields, minimum and maximum, according to the
 * selected type. Calculate first refreshes the axis min/max for types that read it, updates which
 * fields are enabled and the 3D perspective, then runs initLeaf on every leaf. initLeaf places a
 * leaf between the two fields in proportion to its primary coordinate (type 0) or its primary
 * index (type 4). Type 1 uses the minimum field alone, and types 7, 19 and 101 take a per-class
 * size from the advanced frame; the result is stored as a byte. Editing either field runs
 * NumberMinMax, which fires a change event, recalculates, synchronizes the combo and repaints.
 */
package se.telsatia.map.plot.axisplot.settings;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.main.layer.AbstractAdvancedFrame;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot3D.scatter3D.Scatter3DLayer;
import se.telsatia.map.plot.axisplot.settings.Size.ContinuousSize;
import se.telsatia.map.plot.axisplot.settings.Size.SizeAdvanceFrame;
import se.telsatia.map.plot.axisplot.settings.Size.SizeSettings;

public class ComboBoxSize extends AbstractPlotSettingsBox {
	/**
	 * Both fields share this handler. Its order is change event, recalculation, combo
	 * synchronization, then repaint with code 7.
	 */
	class NumberMinMax implements JValidateNumberField.NumberChangedInterface {
		@Override
		public void NumberChanged(int vsize, double nr) {
			ComboBoxSize.this.layer.SettingsBoxChangeEvent(ComboBoxSize.this, true);
			ComboBoxSize.this.Calculate();
			ComboBoxSize.this.SyncronizeComboBox();
			ComboBoxSize.this.getAxisPlot().contentPaint((byte) 7);
		}
	}

	private final JValidateNumberField boxMaxSize = new JValidateNumberField(1, 120, false);
	private final JValidateNumberField boxMinSize = new JValidateNumberField(1, 120, false);
	
	public ComboBoxSize(AbstractAxisLayer vsettings, byte axisi) {
		super(vsettings.getPlotInit().getMatrix(axisi), vsettings);
		// The maximum field starts disabled at 30. The minimum field starts at the plot's
		// initsize, or 7 when initsize is negative.
		this.boxMaxSize.setEnabled(false);
		this.boxMaxSize.setNumber(30.0);
		this.boxMinSize.setupAutoChange();
		this.boxMaxSize.setupAutoChange();

		int initsize = this.getPlotInit().initsize;
		this.boxMinSize.setNumber(initsize < 0 ? 7 : (double) initsize);
		// Handlers are attached only after the starting values are set.
		this.boxMaxSize.setNumberChangedInterface(new NumberMinMax());
		this.boxMinSize.setNumberChangedInterface(new NumberMinMax());
	}
	
	@Override
	// Updates the size of one leaf
	public void initLeaf(ZoneLeaf l){
		// Stays 7 for any type not matched below, and for class types when the frame, size table
		// or class column is missing.
		double calculcatedDefaultSize = 7;
		// A Scatter3D layer with type 9 gives every leaf size 1. For that case setPerspective
		// passes the two field values to the layer instead.
		if(this.layer instanceof Scatter3DLayer && this.curType == 9){
			calculcatedDefaultSize = 1;
		}
		else if (this.curType == 0) {
			// The variable named min holds the axis range, max minus min.
			double min = this.minmaxAxis[1] - this.minmaxAxis[0];
			double s0 = this.boxMinSize.getNumber();
			double s2 = this.boxMaxSize.getNumber();
			// A disabled maximum field makes the span zero, so every leaf gets the minimum size.
			double s1 = this.boxMaxSize.isEnabled() ? s2 : s0;
			s2 = s1 - s0;
			final int org_leafSize = this.getCoordSizePrimary();
			int idx = this.getOrigIndexPrimary(l.getPrimaryIndex());
			// A primary index that is missing, out of range or marked missing uses the axis
			// minimum, which gives the minimum size.
			double calc_y = idx < 0 || idx >= org_leafSize || this.isMissingPrimary(idx) ? this.minmaxAxis[0] : this.getCoordPrimary(idx);
			// Worked example: axis 0..10, fields 5 and 25 (span 20), coordinate 5 gives
			// (5-0)/10*20+5 = 15. A zero axis range gives the minimum.
			calculcatedDefaultSize = Double.compare(min, 0) == 0 ? s0 : (calc_y - this.minmaxAxis[0]) / min * s2 + s0;
		}
		else if(this.curType == 1){
			calculcatedDefaultSize = this.boxMinSize.getNumber();
		}
		else if (this.curType == 7 || this.curType == 101 || this.curType == 19) {
			final SizeAdvanceFrame af = (SizeAdvanceFrame) this.getAdvanceSettings();
			if (af != null) {
				final ContinuousSize s = af.getContinuousSize();
				if (s != null) {
					final InnerColumnClass shapeClass = this.getClassColumn();
					if (shapeClass != null) {
						// getIndex receives true for types 7 and 19 and false for type 101.
						final short c = shapeClass.getValueShort(l.getIndex(this.curType != 101));
						calculcatedDefaultSize = s.getSize(c);
		
					}
				}
			}
		}
		else if(this.curType == 4){
			double s0 = this.boxMinSize.getNumber();
			// Kept as a double so the division below is not integer division.
			double org_leafSize = this.getCoordSizePrimary();
			if(Double.compare(org_leafSize, 0) == 0){
				calculcatedDefaultSize = s0;
			}
			else{
				double s1 = this.boxMaxSize.getNumber();
				s1 = this.boxMaxSize.isEnabled() ? s1 : s0;
				// Worked example: 10 coordinates, fields 5 and 25, index 4 gives 5 + 4/10*20 = 13.
				calculcatedDefaultSize = s0 + this.getOrigIndexPrimary(l.getPrimaryIndex()) / org_leafSize * (s1 - s0);
			}
		}
		// Type 1 keeps the raw minimum value. Other types are raised to at least 1. The cast
		// truncates, so 14.9 becomes 14.
		l.setSize(( byte) (int) (this.curType == 1 ? calculcatedDefaultSize : Math.max(1, calculcatedDefaultSize)));		
	}

	@Override
	public void Calculate() {
		// Types 9, 1, 7 and 19 skip the min/max refresh. Type 0 reads minmaxAxis in initLeaf.
		if (this.curType != 9 && this.curType != 1 && this.curType != 7 && this.curType != 19)
			this.calculateMinMaxMissing();
		// Re-applies enabling so the field states follow the current type before leaves read
		// boxMaxSize.isEnabled.
		this.setEnabled(this.isEnabled());
		this.setPerspective();
		
		Iterator<ZoneLeaf> iter = this.layer.getLeafIterator();
		while(iter.hasNext()){
			this.initLeaf(iter.next());
		}
	}

	@Override
	public void copySettingsFrom(AbstractPlotSettingsBox fr) {
		if (fr != null) {
			super.copySettingsFrom(fr);
			// The maximum is always copied from the source. The minimum comes from the source only
			// when the plot's initsize is negative; otherwise initsize is used.
			this.boxMaxSize.setNumberIntern((double) ((ComboBoxSize) fr).getMaxValue());
			int initsize = this.getPlotInit().initsize;
			this.boxMinSize.setNumberIntern(initsize < 0 ? ((ComboBoxSize) fr).getMinValue() : initsize);
		}
	}
	
	public JValidateNumberField getBoxMaxSize() {
		return this.boxMaxSize;
	}

	public JValidateNumberField getBoxMinSize() {
		return this.boxMinSize;
	}

	public int getMaxValue() {
		return (int) this.boxMaxSize.getNumber();
	}

	public int getMinValue() {
		return (int) this.boxMinSize.getNumber();
	}

	@Override
	public String getScript(boolean onlyThisLeaf) {
		StringBuilder buff = new StringBuilder();
		// Values are truncated to int. Minimum 7 and maximum 30 give setSize("<type name>", 7,
		// 30);
		buff.append("setSize(\"").append(this.getTypeName()).append("\", ").append((int) this.boxMinSize.getNumber()).append(", ").append((int) this.boxMaxSize.getNumber()).append(");");
		return buff.toString();
	}
	
	@Override
	public AbstractSettings getSettings() {
		return new SizeSettings();
	}
	
	@Override
	public byte getType() {
		return 4;
	}

	@Override
	public boolean hasMultiUpdate() {
		return false;
	}

	@Override
	public void LoadProperty(RandomInputStream fp, MapProperty p) throws IOException {
		super.LoadProperty(fp, p);
		// Each field changes only when its key is present. The enabling refresh afterwards matches
		// the fields to the loaded type.
		if (p.hasProperty("bmaxs")) {
			this.boxMaxSize.setNumber(p.getLVInt());
		}
		if (p.hasProperty("bmins")) {
			this.boxMinSize.setNumber(p.getLVInt());
		}
		this.setEnabled(this.isEnabled());
	}

	@Override
	public void SaveProperty(RandomOutputStream fos) throws IOException {
		super.SaveProperty(fos);
		fos.writePropertyInt("bmaxs", (int) this.boxMaxSize.getNumber());
		fos.writePropertyInt("bmins", (int) this.boxMinSize.getNumber());
	}
	
	@Override
	public void setCreated(AbstractWindow_GUI owner, boolean addListener) {
		super.setCreated(owner, addListener); 
		this.setPerspective();
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Class types 7, 101 and 19 disable both fields. Type 1 also disables the maximum, because
		// a fixed size reads only the minimum.
		this.boxMinSize.setEnabled(enabled && this.curType != 7 && this.curType != 101 && this.curType != 19);
		this.boxMaxSize.setEnabled(enabled && this.curType != 1 && this.curType != 7 && this.curType != 101 && this.curType != 19);
	}

	public void setMaxValue(int i) {
		this.boxMaxSize.setNumber(i);
	}

	public void setMinValue(int i) {
		this.boxMinSize.setNumber(i);
	}

	
	@Override
	public void setOption(Object[] tokens, Properties p) {
		Double[] f = null;
		// Only the two-token form sets the fields. A Double sets the minimum; a Double array sets
		// the minimum and, if it has a second entry, the maximum. For example, {x, [5.0, 40.0]}
		// gives 5 and 40.
		if (tokens.length == 2) {
			if (tokens[1] instanceof Double[]) {
				f = (Double[]) tokens[1];
			} else if (tokens[1] instanceof Double) {
				f = new Double[] { (Double) tokens[1] };
			}
			if (f != null) {
				this.boxMinSize.setNumber(f[0].intValue());
				if (f.length > 1) {
					this.boxMaxSize.setNumber(f[1].intValue());
				}
			}
		}
		// Runs after the fields are set, so the base handling sees the new values.
		super.setOption(tokens, p);
	}

	@Override
	public void setSelectedChild() {
		this.Calculate();
	}

	@Override
	public String toString() {
		return "Size";
	}

	@Override
	public void updateCalculation(boolean single) {
		if (single) {
			this.Calculate();
		}
	}

	@Override
	protected AbstractAdvancedFrame createAdvanceSettings(MapProperty p) throws IOException {
		PlotInit init = this.getPlotInit();
		return p != null ? new SizeAdvanceFrame(p, this, init) : new SizeAdvanceFrame(this, init);
	}
	
	@Override
	protected boolean setComboItems(boolean onlyOne, boolean isScatter, boolean is3D) {
		this.setComboBoxWithData();
		return false;
	}

	@Override
	protected void setFixedOption(Object o) {
		// Changes only the minimum field. Text that is not a number throws NumberFormatException.
		if (o instanceof Double) {
			this.boxMinSize.setNumber((Double) o);
		} else if (o instanceof Double[]) {
			this.boxMinSize.setNumber(((Double[]) o)[0]);
		} else {
			this.boxMinSize.setNumber(Double.parseDouble(o.toString()));
		}
	}

	/**
	 * Affects only Scatter3D layers. Type 9 turns perspective on with the two field values; every
	 * other type turns it off with zeros.
	 */
	private void setPerspective() {
		if (this.layer instanceof Scatter3DLayer) {
			if (this.curType == 9) {
				double min = this.boxMinSize.getNumber();
				double max = this.boxMaxSize.getNumber();
				((Scatter3DLayer) this.layer).setPerspective(true, min, max);
			}
			else{
				((Scatter3DLayer) this.layer).setPerspective(false, 0, 0);
			}
		}
	}
}
