/*
 * Supplies image descriptions for data rows. It finds the image column of the DataSet that owns a
 * data tree node, and wraps the image at a given row in a new image plot zone. supportData reports
 * whether such a column exists, so callers can check it before calling createDesc.
 */
package se.telsatia.map.plot.axisplot.windows;

import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.DataTreeManager;
import se.telsatia.map.datasetcontainer.datainfo.DataImage;
import se.telsatia.map.datasetcontainer.datainfo.InnerColumnImageResource;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.plot.layout.AbstractDescInfo;

public class ImageDescInfo extends AbstractDescInfo {
    @Override
    public PlotZone createDesc(DataTreeInterface dti, int index) {
        PlotZoneImage pzt = new PlotZoneImage(null, 0, 0.5, 0.5, false);
        pzt.setImage(getInnerColumn(dti).getValueLocal(index));
        return pzt;
    }

    @Override
    public boolean supportData(DataTreeInterface dti) {
        return getInnerColumn(dti) != null;
    }

    @Override
    protected void cleanUpChild() {
    }

    private InnerColumnImageResource getInnerColumn(DataTreeInterface dti) {
        // Returns null when the node has no DataSet ancestor or that DataSet has no image group
        // column.
        DataSet ds = (DataSet)DataTreeManager.getAncestorNull(dti, DataSet.class);

        if (ds != null) {
            // 12 is the image column type
            DataImage temp = (DataImage)ds.getObsDataInfo().getGroupColumnByType(12);

            if (temp != null) {
                return temp.getPrimaryColumn();
            }
        }

        return null;
    }

}
