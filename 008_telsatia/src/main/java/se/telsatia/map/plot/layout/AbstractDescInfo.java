/*
 * Base for pluggable description providers: each builds a PlotZone for a data tree and index, or
 * returns null.
 */
package se.telsatia.map.plot.layout;

import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.main.extclass.AbstractInfo;
import se.telsatia.map.plot.axisplot.windows.PlotZone;

public abstract class AbstractDescInfo extends AbstractInfo {

    public abstract PlotZone createDesc(DataTreeInterface dTree, int index);

}
