/*
 * Pie plot axis options whose Calculate rebuilds the layer's leaves from the primary coordinate.
 * Only present, strictly positive values become leaves, and the total of their values is stored on
 * the PieLayer before the layer recalculates.
 */
package se.telsatia.map.plot.axisplot.plot2D.pie;

import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.settings.ComboBoxAxis;

/**
* 2D combobox options.
*/
public class ComboBoxPie extends ComboBoxAxis {

    public ComboBoxPie(AbstractAxisLayer l) {
        super(l,(byte)0);
    }


    /**
    * Calculate the current selected value types.<p>
    * Default behaviour is to regenerate all range values.
    * This implementation compute index and Y value.
    */
    public void Calculate() {

        calculateMinMaxMissing();

        PlotInit init = getPlotInit();
        init.axisPos[axis] = axisIndex;
        init.setMatrix(axis,matrix);


        LeafList list = layer.setZoneList(new LeafList());
        final int sz = getCoordSizePrimary();
        double sum = 0;
        for (int i = 0; i < sz; i++) {
            // The !(x > 0) test skips zero, negative and NaN values alike.
            if (isMissingPrimary(i) || !(getCoordPrimary(i) > 0)) {
                continue;
            }

            ZoneLeaf zone = newLeaf(getReferenceIndexPrimary(i));
            // Accumulates each kept leaf's value; for example, values 2, 3 and 5 give a sum of 10.
            sum += zone.getValue((byte) 0);
            list.add(zone);
        }

        ((PieLayer)layer).setSum(sum);

        // Runs only after the sum has been stored on the PieLayer.
        layer.updateCalculations(this,true);
    }
}
