/*
 * Reuses the Hotelling T2 limit line for histogram plots, placing the limit and its included flag
 * on the first axis and reporting the x axis as the base.
 */
package se.telsatia.mda.model.info.statistics;

import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.plot.axisplot.plot2D.serie.histogram.FloatWindowHistogram;

public class HotellingT2HistogramInfo extends HotellingT2Info {

  public HotellingT2HistogramInfo() {
    super(new boolean[] {true, false, false});
  }

  @Override
  protected byte getComboAxisIndex() {
    return 0;
  }

  @Override
  protected boolean isBaseX() {
    return true;
  }

  @Override
  protected boolean supportDti(DataTreeInterface dti) {
    return dti instanceof FloatWindowHistogram;
  }
}
