/*
 * Picks which data column, if any, feeds the X, Y or Z axis of an axis plot, and derives per-row
 * axis values for selections that are not read straight from the matrix. Calculate writes the
 * choice into the shared PlotInit (axisPos and matrix). For averaged, summed or distance types it
 * fills valueArray, rebuilds the root leaf on a top-level layer and refreshes min/max/missing. The
 * plot reads values through getAxisValueDataIndex, which fills valueArray on demand when it is
 * null. valueArray is saved under the vA property and restored on load.
 */
package se.telsatia.map.plot.axisplot.settings;

import java.awt.Color;
import java.io.IOException;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.mtj.DenseMatrixFloat;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.datasetcontainer.classes.InnerColumnClass;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.matrix.MVmatrixFloat;
import se.telsatia.map.datasetcontainer.matrix.event.DataMatrixEvent;
import se.telsatia.map.main.layer.AbstractAdvancedFrame;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.settings.Axis.AxisAdvanceFrame;

public class ComboBoxAxis extends AbstractPlotSettingsBox {
    /**
     * One value per primary row, filled by calculateAverageOrSum or calculateProfile; null means
     * it must be rebuilt, and Calculate clears it first so a new selection never reuses old
     * values.
     */
    private double[] valueArray;
    /**
     * Id of the data-matrix event behind the current recalculation, handed to createRootLeaf; -1
     * when the selection came through setSelected instead of a matrix event.
     */
    private int currentEventId = -1;
    
	/**
	 * The axis slot (0, 1 or 2, as named by toString) picks both the starting matrix and the entry
	 * in pi.axisPos this box writes.
	 */
	public ComboBoxAxis(AbstractAxisLayer layer, byte type) {
		super(layer.getPlotInit().getMatrix(type), layer);
		axis = type;
	}

	@Override
    public void Calculate() {
        valueArray = null;
        PlotInit pi = getPlotInit();
        // With type 4 no column is used: axisIndex -1 and axisPos -2 record that, and
        // getAxisValueDataIndex then returns row ordinals.
        if (curType == 4) {
        	axisIndex = -1;
        	pi.axisPos[axis] = -2;
        } else if (curType == 0) {
        	pi.axisPos[axis] = axisIndex;
            pi.setMatrix(axis, matrix);
        }
        if (curType == 12 || curType == 13 || curType == 101)
			calculateAverageOrSum();
		if (curType == 23)
            calculateProfile();

        // Sub-layers skip building the root leaf; only a top-level layer creates it.
        if (!layer.isSubLayer())
        	layer.createRootLeaf(currentEventId);
        calculateMinMaxMissing();
    }

	/**
	 * Converts a display-order row to its original data index through getOrigIndexPrimary before
	 * the lookup.
	 */
	public double getAxisValue(int secondA, int index) {
		return getAxisValueDataIndex(getOrigIndexPrimary(secondA), index);
	}
	
	@Override
	public double getAxisValueDataIndex(int secondA, int index) {
    	// Row-ordinal axis: row 0 plots at 1 and row 5 at 6, whatever the data holds.
    	if (curType == 4)
    		return secondA + 1;
    	// Plots the referenced primary index plus one, so reference index 9 gives 10.
    	if (curType == 27)
    		return super.getReferenceIndexPrimary(secondA) + 1;
        // Negative indices give 0 instead of reaching valueArray or the matrix.
        if (secondA < 0)
            return 0;
        if (curType == 12 || curType == 13 || curType == 101) {
            // valueArray is null after construction or after a load without vA, so it is built
            // here on first use.
            if (valueArray == null)
                calculateAverageOrSum();
            return valueArray[secondA];
        } else if (curType == 23) {
            if (valueArray == null)
                calculateProfile();
            return valueArray[secondA];
        } else {
        	return super.getAxisValueDataIndex(secondA, index);
        }

	}
	
	/**
	 * Reference index of the last primary row, or -1 when there are no rows.
	 */
	public int getMaxIndex() {
        int v = getCoordSizePrimary();
        if (v > 0)
        	return getReferenceIndexPrimary(v - 1);
        return -1;
    }

	public int getMinIndex() {
	    return getReferenceIndexPrimary(0);
	}

    @Override
	public String getScript(boolean showScript) {
    	if (showScript)
    		return null;
        StringBuilder sb = new StringBuilder();

        sb.append("setDataRange(\"");
        sb.append(toString().substring(0, 1).toLowerCase());
        sb.append("\", \"");
        sb.append(getTypeName());
        sb.append("\", ");
        sb.append(axisIndex + 1);
        sb.append(");");
        return sb.toString();
    }

    @Override
    public byte getType() {
        // The settings type equals the axis slot, so the X, Y and Z boxes report 0, 1 and 2.
        return (byte) (0 + axis);
    }

	@Override
	public boolean hasMultiUpdate() {
		// True makes a selection also run layer.updateCalculations, as
		// ComboBoxAxisModel.setSelected shows.
		return true;
	}

	@Override
	public boolean isFilterPrimary(int firstA) {
		// Row-ordinal axes carry no data values, so no row counts as filtered.
		if (curType == 4)
    		return false;
		return super.isFilterPrimary(firstA);
	}

	@Override
	public boolean isMissingPrimary(int firstA) {
		// Likewise no row counts as missing on a row-ordinal axis.
		if (curType == 4)
    		return false;
		return super.isMissingPrimary(firstA);
	}

	@Override
    public boolean isProtected() {
        // Protection follows the owning plot; with no plot the box reports itself unprotected.
        AbstractAxisPlot ap = getAxisPlot();
        if (ap != null)
            return ap.isProtected();
        return false;
    }

	@Override
	public void LoadProperty(RandomInputStream in, MapProperty mapProperty)
			throws IOException {
		super.LoadProperty(in, mapProperty);
		// valueArray is replaced only when vA was saved; otherwise it is rebuilt lazily when first
		// read.
		if (mapProperty.hasProperty("vA"))
			valueArray = mapProperty.getLVDoubleArray();
	}

	public ZoneLeaf newLeaf(int groupIndex) {
		return new ZoneLeaf(Color.red, (byte) 0, groupIndex, -1,
				layer);
	}

	@Override
	public void SaveProperty(RandomOutputStream out) throws IOException {
		super.SaveProperty(out);
		// Saves the derived values under vA, the key LoadProperty checks for.
		out.writePropertyDoubleArray("vA", valueArray);
	}

	@Override
	public void setAllCreated() {
		// Row-ordinal axes skip the min/max/missing scan once all data is created.
		if (curType == 4)
			return;
		calculateMinMaxMissing();
	}

    @Override
	public void setSelected(int type, int index) {    	
    	// A direct selection has no matrix event behind it, so the event id is cleared before
    	// delegating with dispatching on.
    	currentEventId = -1;
    	setSelected(type, index, true);
    }

    @Override
    public void setSelectedChild() {
        // Top-level layers then rebuild global ticks for this axis with forced rescale and
        // repaint; sub-layers only recalculate.
        Calculate();
        if (!layer.isSubLayer()) {
            AbstractAxisPlot ap = getAxisPlot();
            ap.calculateAxisTicksGlobal(axis, true, true);
            ap.repaintPlot((byte) 7);
        }
    }

    @Override
	public String toString() {
        String returnString = "";
        switch (axis) {
            case 0:
                returnString = "X Axis";
                break;
            case 1:
                returnString = "Y Axis";
                break;
            case 2:
                returnString = "Z Axis";
                break;

            default:
                break;
        }
        return returnString;
    }

	@Override
	public void updateCalculation(boolean looksSelected) {
	}

	@Override
	protected AbstractAdvancedFrame createAdvanceSettings(MapProperty mp) throws IOException {
		return new AxisAdvanceFrame(this, getPlotInit());
	}

	/**
	 * On a finished reload of an existing setup, curType is inferred from PlotInit: a negative
	 * axisPos gives type 4, otherwise type 0. After the list is refilled, a nonnegative position
	 * reselects that column and returns true; otherwise item 0 is selected and false returned.
	 */
	@Override
	protected boolean setComboItems(boolean newVector, boolean isFinish, boolean dispatchEvent) {
		PlotInit pi = getPlotInit();
		// Without a PlotInit the list cannot be filled, so nothing is selected.
		if (pi == null)
            return false;
		if (!newVector && isFinish) {
			if (pi.axisPos[axis] < 0) {
				curType = 4;
			} else {
				curType = 0;
			}
		}
		setComboBoxWithData();
		if (!newVector && isFinish) {
			if (pi.axisPos[axis] >= 0) {
				setSelected(0, pi.axisPos[axis], dispatchEvent);
				return true;
			}
			setSelectedIndex(0);
		}
		return false;
	}
    @Override
	protected void setMatrix(DataMatrixEvent dataEvent) {
    	// The id is stored before the superclass handles the event, so a Calculate run during it
    	// passes this id to createRootLeaf.
    	currentEventId = dataEvent.getID();
		super.setMatrix(dataEvent);
	}
	@Override
	protected void setSelectedLocal(int type, int index) {
        // Values are computed before ChangeEvent notifies listeners, and isfinish is set before
        // ticks are rebuilt; the rebuild and repaint happen only outside matrix events on a
        // top-level layer, rescaling as the plot's auto-rescale setting says.
        Calculate();
        ChangeEvent(type, index);
        isfinish = true;
        if (!matrixevent && !layer.isSubLayer()) {
        	AbstractAxisPlot ap = getAxisPlot();
        	ap.calculateAxisTicksGlobal(axis, true, ap.isAutoRescale());
        	ap.repaintPlot((byte) 7);
        }
	}
    /**
     * Gives each primary row the sum of its secondary columns for type 13, or their mean for types
     * 12 and 101, where 101 counts only columns whose class value is 1. Example: a row 2, 4, 9
     * gives 15 for type 13, 5 for type 12, and 3 for type 101 when only the first two columns are
     * flagged.
     */
    private void calculateAverageOrSum() {
        InnerColumnClass icc = null;

        // Only type 101 filters columns; for the others icc stays null and every column counts.
        if (curType == 101)
            icc = (InnerColumnClass) settingsBoxModel
                .getDataGroupValues().getInnerColumn(axisIndex);
        int rows = getCoordSizePrimary();
        int cols = getCoordSizeSecondary();
        PlotInit pi = getPlotInit();
        pi.axisPos[axis] = axisIndex;
        pi.setMatrix(axis, matrix);
        valueArray = new double[rows];
        // For a LayerMatrix that is not row-primary, row i is read from the layer's i-th
        // sub-matrix.
        if (matrix instanceof LayerMatrix && !isRowPrimary) {
            LayerMatrix lm = (LayerMatrix) matrix;
            // When the product check passes, there is no class filter and sub-matrix 0 is
            // float-backed, the first cols entries of each raw float array are summed directly.
            if (UpdateHelper.Product.isRunningProductBreezeSuite() 
            		&& icc == null && lm.getMatrixCount() > 0 
            		&& lm.getMatrixAt(0) instanceof MVmatrixFloat) {                
                // Multiplying by the reciprocal averages: with 4 columns the sum is scaled by
                // 0.25.
                double norm = 1.0 / cols;
                for (int i = 0; i < rows; i++) {
                    double value = 0;                    
                    MVmatrixFloat mmf = (MVmatrixFloat) lm.getMatrixAt(i);
                    DenseMatrixFloat internalMatrixPublic = 
                    		(DenseMatrixFloat) mmf.getInternalMatrixPublic();
                    float[] d = internalMatrixPublic.data;
                    for (int j = 0; j < cols; j++) {
                        value += d[j];
                    }
                    valueArray[i] = value;
                    if (curType == 12 || curType == 101)
                        valueArray[i] *= norm;

                }
            } else {                
            	for (int i = 0; i < rows; i++) {
            		double value = 0;
            		int num = 0;                
            		AbstractDataMatrix abm = lm.getMatrixAt(i);
            		// The sub-matrix is read as a grid of height n: column j maps to (j % n, j /
            		// n), so with n = 3 column 7 reads (1, 2).
            		int n = abm.getN();
            		for (int j = 0; j < cols; j++) {
            			if (icc == null || icc.getValueShort(getReferenceIndexSecondary(j)) == 1) {
            				value += abm.getValue(j % n, j / n);
            				num++;
            			}
            		}
            		valueArray[i] = value;
            		if (curType == 12 || curType == 101)
            			valueArray[i] /= num;//NaN if num == 0
            		
            	}
            }
        } else {                
        	// Other matrices are read cell by cell through getCoord, with the same class filter.
        	for (int i = 0; i < rows; i++) {
        		double value = 0;
        		int num = 0;
        		for (int j = 0; j < cols; j++) {
        			if (icc == null || icc.getValueShort(getReferenceIndexSecondary(j)) == 1) {
        				value += getCoord(i, j);
        				num++;
        			}
        		}
        		valueArray[i] = value;
        		if (curType == 12 || curType == 101)
        			valueArray[i] /= num;//NaN if num == 0                
        	}
        }
    }

    /**
     * Each row's value is the length of its (x, y) position after folding the reference index into
     * rows of width getFoldN; edge 10 and index 34 give x 4, y 3 and value 5.
     */
    private void calculateProfile() {
        getAxisPlot().getRubberband().getStart();
        int rows = getCoordSizePrimary();
        valueArray = new double[rows];
        int edge = getFoldN();
        for (int i = 0; i < rows; i++) {
        	int indx = getReferenceIndexPrimary(i);
        	int y = indx / edge;
        	int x = indx % edge;
        	// distance from the origin of the folded grid
        	double dx = x;
        	double dy = y;
       	
        	valueArray[i] = Math.sqrt(dx * dx + dy * dy);        
        }
    }
}
