package se.telsatia.map.dataimport.identifier;

import se.telsatia.map.common.progress.ProgressManager;
import se.telsatia.map.dataimport.FastDecimal;
import se.telsatia.map.simpletableeditor.CellIdentifier;
import se.telsatia.map.simpletableeditor.CellIdentifierModel;

/**
 * Finds the minimum and maximum of one channel's values, skipping missing values and values at or
 * above the saturation limit.
 */
public class ImageIdentifierHelper implements CellIdentifier
{
    private double min, max;
    private double saturatedValue;
    private boolean first=true;

    public void calcHistogram(ProgressManager pManager, CellIdentifierModel ciModel, int channelIndex) {
        FastDecimal currentValue = new FastDecimal();
        int maxDepth = ciModel.getColumnCount();
        int heightSize = ciModel.getResolution(1);
        int widthSize = ciModel.getRowCount();
        int depthSize = ciModel.getResolution(0);
        // Values within 1 of the saturated value count as saturated.
        saturatedValue = ciModel.getSaturatedValue()-1E0;
        pManager.setMaximumAndReset(widthSize*maxDepth/(depthSize*heightSize));
        pManager.setInfoText("Rendering image");
        // Walks the three axes in the given order, outermost order[2] and innermost order[0],
        // stepping each by its resolution.
        int[] order = ciModel.getDataOrder();
        int[] ind = new int[3];
        int index = order[2];
        int maxIndex = count(ciModel, index);
        int increment = ciModel.getResolution(index);
        for (int i0=0; i0<maxIndex; i0+=increment) {
            ind[index] = i0;
            int index1 = order[1];
            int maxIndex1 = count(ciModel, index1);
            int increment1 = ciModel.getResolution(index1);
            for (int i1=0; i1<maxIndex1; i1+=increment1) {
                ind[index1] = i1;
                int index2 = order[0];
                int maxIndex2 = count(ciModel, index2);
                int increment2 = ciModel.getResolution(index2);
                for (int i2=0; i2<maxIndex2; i2+=increment2) {
                    ind[index2] = i2;
                    setMinMax(channelIndex, ciModel.getDirectDoubleAt(ind[0], ind[1], channelIndex, currentValue));
                    pManager.incStep();
                }
            }
        }
    }

    /**
     * Axis 2 is the channel axis, fixed by channelIndex, so its loop runs once.
     */
    private int count(CellIdentifierModel ciModel, int index) {
        if (index == 2) return 1;
        return ciModel.getCount(index);
    }

    private void setMinMax(int c, FastDecimal value) {
        if (value.isMissing()) return;
        final double v=value.getValue();
        if (v>=this.saturatedValue) return;
        // The first usable value sets both bounds, so values that are all missing or all saturated
        // leave min and max unset.
        if (first) {
            min = v; max = v; first = false;
        }    
        else {
            if (min>v) min = v;
            if (max<v) max = v;
        }
    }
}
