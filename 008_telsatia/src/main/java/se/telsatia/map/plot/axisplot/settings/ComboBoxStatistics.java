/*
 * Runs a pluggable statistics overlay. The work is done by the AbstractStatisticsInfo object
 * behind the selected combo item: calculation, drawing, min/max adjustment, options and saving. At
 * creation the combo is filled with each externally loaded statistics info that supports the
 * current plot, followed by a separator. Calculate, draw, adjustMinMax, setFixedOption and
 * setOption find that object through getStatisticInfo and do nothing when the selection has none.
 */
package se.telsatia.map.plot.axisplot.settings;

import java.awt.Graphics2D;
import java.io.IOException;
import java.util.Properties;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.main.extclass.ExtClassLoader;
import se.telsatia.map.main.layer.AbstractAdvancedFrame;
import se.telsatia.map.main.window.AbstractWindow_GUI;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.settings.Statistics.AbstractStatisticsInfo;
import se.telsatia.map.plot.axisplot.settings.Statistics.StatisticsAdvanceFrame;

public class ComboBoxStatistics extends AbstractPlotSettingsBox {
	
	public ComboBoxStatistics(AbstractAxisLayer daxisLayer, byte axisi) {
		super(daxisLayer.getPlotInit().getMatrix(axisi),  daxisLayer);
	}
	
	public void addExternStatistics() {
		final AbstractAxisPlot daxes = this.layer.getAxisPlot();
		// Only infos whose supportData accepts this layer's axis plot are offered.
		for (AbstractInfo info : ExtClassLoader.getAbstractInfoFromType(AbstractInfo.STATISTICS_INFO.byteValue())) {
			final AbstractStatisticsInfo abs =  (AbstractStatisticsInfo) info;
			if (abs.supportData(daxes)) {
				this.addItem(abs.createComboItem());
			}
		}
		// The separator always follows the external items, even when none were added.
		this.addItem(new ComboItem("%SEPARATOR#", 3));
	}
	
	public double[] adjustMinMax(int idx, double[] cminmax) {
		AbstractStatisticsInfo vst = this.getStatisticInfo();
		if (vst != null && vst.isAutoAdjustMinMax()) {
			// The array is cloned before adjusting, so the caller's array is left unchanged. When
			// no adjustment applies, the same array is returned.
			cminmax = cminmax.clone();
			vst.adjustMinMax(this.layer, idx, cminmax);
		}
		return cminmax;
	}

	@Override
	public void Calculate() {
		AbstractStatisticsInfo vst = this.getStatisticInfo();
		if (vst != null) {
			vst.calculate(this.layer, this.getMatrix(), this.getAxisIndex());
		}
	}

	public void draw(Graphics2D g2, double start, double end, boolean inBG) {
		AbstractStatisticsInfo vst = this.getStatisticInfo();
		if (vst != null) {
			// The inBG flag chooses between the background pass and the normal pass.
			if (inBG) {
				vst.drawInBg(g2, this.getAxisPlot(), this.layer, this.getMatrix(), this.getAxisIndex(), start, end);
			} else {
				vst.draw(g2, this.getAxisPlot(), this.layer, this.getMatrix(), this.getAxisIndex(), start, end);
			}
		}
	}

	@Override
	public byte getType() {
		return 13;
	}

	@Override
	public boolean hasMultiUpdate() {
		return false;
	}

	@Override
	public void SaveProperty(RandomOutputStream fos) throws IOException {
		super.SaveProperty(fos);
		// Saving reads the selected item's own object, while getStatisticInfo looks up the main
		// item for the selected type.
		final Object o = this.getSelectedComboItem().getObject();
		if (o instanceof AbstractStatisticsInfo) {
			((AbstractStatisticsInfo) o).save(fos);
		}
	}

	@Override
	public void setCreated(AbstractWindow_GUI owner, boolean addListener) {
		// The guard keeps the external items from being added twice.
		if (this.isCreated()) {
			return;
		}
		this.addExternStatistics();
		super.setCreated(owner, addListener);
		// When a saved property exists and listeners are being added, the loaded statistic is
		// calculated right away.
		if (addListener && this.mapProperty != null) {
			AbstractStatisticsInfo vst = this.getStatisticInfo();
			if (vst != null) {
				vst.calculate(this.layer, this.matrix, this.axisIndex);
			}
		}
	}

	@Override
	public void setSelectedChild() {
		this.Calculate();
	}

	@Override
	public String toString() {
		return "Statistics";
	}

	@Override
	public void updateCalculation(boolean single) {
		// Recalculates whether or not the update is single.
		this.Calculate();
	}

	@Override
	protected AbstractAdvancedFrame createAdvanceSettings(MapProperty p) throws IOException {
		return new StatisticsAdvanceFrame(this, this.getPlotInit());
	}

	
	@Override
	protected boolean setComboItems(boolean onlyOne, boolean isScatter, boolean is3D) {
		this.setComboBoxWithData();
		return false;
	}

	@Override
	protected void setFixedOption(Object o) {
		AbstractStatisticsInfo vst = this.getStatisticInfo();
		if (vst != null) {
			vst.setOption(o);
		}
	}
	
	private AbstractStatisticsInfo getStatisticInfo() {
		// Resolves the main item for the selected item's type. Returns null when that item carries
		// no statistics info.
		ComboItem ss = this.getMainItem(this.getSelectedComboItem().getType());
		if (ss != null) {
			Object o = ss.getObject();
			if (o instanceof AbstractStatisticsInfo) {
				return (AbstractStatisticsInfo) o;
			}
		}
		return null;
	}
	
	@Override
	public void setOption(Object[] o, Properties p) {
		super.setOption(o, p);
		// Properties go to the statistics info only after the base option handling has run, and
		// only when they are non-null.
		if (p != null) {
			AbstractStatisticsInfo vst = this.getStatisticInfo();
			if (vst != null) {
				vst.setProperties(p);
			}
		}
	}
}
