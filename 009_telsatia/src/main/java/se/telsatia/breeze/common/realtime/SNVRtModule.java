/*
 * Applies standard normal variate scaling to each column of the matrix in place: it subtracts the
 * column mean and divides by the sample standard deviation. The block argument is not used.
 */
package se.telsatia.breeze.common.realtime;

import org.jblas.FloatMatrix;

public class SNVRtModule implements RtModule {

  @Override
  public void apply(FloatMatrix in, int block) {

    // The factor 1/(n-1) makes the variance below the sample variance.
    float rows = 1f/(in.rows - 1);

    // Calculate std dev and mean, then apply snv
    int w;
    for (int p = 0; p < in.columns; p++) {
      // The data is column-major, so column p starts at rows * p.
      int od = in.rows * p;
      float mean = 0;
      for (w = 0; w < in.rows; w++) {
        mean += +in.data[w + od];
      }
      mean /= in.rows;
      float diffmClist;
      float stdDev = 0;
      for (w = 0; w < in.rows; w++) {
        diffmClist = mean - in.data[w + od];
        stdDev += diffmClist * diffmClist;
      }

      stdDev = stdDev * rows;

      // Columns with zero spread are left unchanged rather than divided by zero.
      if (stdDev != 0) {
        stdDev = (float) (1.0 / Math.sqrt(stdDev));
        for (w = 0; w < in.rows; w++) {
          diffmClist = in.data[w + od] - mean;
          in.put(w, p, diffmClist * stdDev);
        }
      }
    }
  }

  @Override
  public String toString() {
    return "SNV";
  }

}
