/*
 * Holds the bin count for an axis plot, starting at 50 and at least 1, plus an optional manual
 * range set by a checkbox and min/max fields. Any edit to these controls runs the plot's
 * calculateBuildAndRepaint. The values are saved and loaded under nr, manual, min and max. The box
 * fills no combo list, does no calculation of its own and offers no advanced frame.
 */
package se.telsatia.map.plot.axisplot.settings;

import java.io.IOException;

import javax.swing.JCheckBox;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.main.layer.AbstractAdvancedFrame;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;

public class ComboBoxBins extends AbstractPlotSettingsBox {
    /**
     * Bin count field, bounded below by 1 and above by Integer.MAX_VALUE.
     */
    private final JTextFieldButtonUppDown boxBins = 
            new JTextFieldButtonUppDown(1.0, Integer.MAX_VALUE, false);
    private final JCheckBox rangeCheckBox = new JCheckBox("Range Limits", false);
    private final JTextFieldButtonUppDown minField = new JTextFieldButtonUppDown(true);
    private final JTextFieldButtonUppDown maxField = new JTextFieldButtonUppDown(true);

	public ComboBoxBins(AbstractAxisLayer layer, byte indx) {
		super(layer.getPlotInit().getMatrix(indx), layer);
		boxBins.setNumber(50d);
		// Each control rebuilds and repaints the whole plot on change, which is why Calculate here
		// is empty.
		boxBins.setNumberChangedInterface((oldValue, newNumber) -> getAxisPlot().calculateBuildAndRepaint());
		rangeCheckBox.addItemListener((ae) -> getAxisPlot().calculateBuildAndRepaint());

		minField.setNumberChangedInterface((oldValue, newNumber) -> getAxisPlot().calculateBuildAndRepaint());
		maxField.setNumberChangedInterface((oldValue, newNumber) -> getAxisPlot().calculateBuildAndRepaint());
	}

	@Override
	public void Calculate() {
	}

    public int getBinSize() {
        // Truncates the field's double, so 12.7 gives 12 bins.
        return (int) boxBins.getNumber();
    }

    public JTextFieldButtonUppDown getBoxBins() {
        return boxBins;
    }

    public JTextFieldButtonUppDown getMaxField() {
        return maxField;
    }

    public double getMaxRange() {
        return maxField.getNumber();
    }
    
    public JTextFieldButtonUppDown getMinField() {
        return minField;
    }

    public double getMinRange() {
        return minField.getNumber();
    }

    public JCheckBox getRangeCheckBox() {
        return rangeCheckBox;
    }

    @Override
    public byte getType() {
        return 8;
    }

    @Override
    public boolean hasAdvanceSettings() {
    	return false;
    }
    
    @Override
    public boolean hasMultiUpdate() {
    	return false;
    }
    
    public boolean hasManualRange() {
        return rangeCheckBox.isSelected();
    }

    @Override
    public void LoadProperty(RandomInputStream in, MapProperty mapProperty)
        throws IOException {
        super.LoadProperty(in, mapProperty);

        // Falls back to 50 bins when nr is absent; the other keys use the property reader's own
        // defaults.
        boxBins.setNumber(mapProperty.getPropertyInt("nr", 50));
        rangeCheckBox.setSelected(mapProperty.getPropertyBoolean("manual"));
        minField.setNumber(mapProperty.getPropertyDouble("min"));
        maxField.setNumber(mapProperty.getPropertyDouble("max"));
    }

    @Override
    public void SaveProperty(RandomOutputStream out) throws IOException {
        super.SaveProperty(out);

        // Stored as an int, so any fraction is dropped.
        out.writePropertyInt("nr", (int) boxBins.getNumber());
        out.writePropertyBoolean("manual", hasManualRange());
        out.writePropertyDouble("min", getMinRange());
        out.writePropertyDouble("max", getMaxRange());
    }

    public void setBinSize(int value) {
        boxBins.setNumber(value);
    }

    public void setManualRange(boolean value) {
        rangeCheckBox.setSelected(value);
    }
    
    public void setMaxRange(double value) {
        maxField.setNumberIntern(value);
    }
    
    public void setMinRange(double value) {
        minField.setNumberIntern(value);
    }

	@Override
	public void setSelectedChild() {
	}

	@Override
	public void updateCalculation(boolean looksSelected) {
		// Recalculation reselects the current type and column.
		setSelected(curType, axisIndex);
	}

	@Override
	protected AbstractAdvancedFrame createAdvanceSettings(MapProperty mapProperty)
			throws IOException {
		return null;
	}

	protected void ShowSettings() {
	}

	@Override
   protected boolean setComboItems(boolean newVector, boolean isFinish, boolean dispatchEvent) {
		// There is no list to fill, so this always reports false.
		return false;
	}
}
