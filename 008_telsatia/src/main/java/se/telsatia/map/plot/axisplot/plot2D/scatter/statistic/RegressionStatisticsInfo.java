/*
 * Fits an ordinary least-squares line y = k*x + m to the first two values of every leaf in a plot
 * layer, and computes R^2 and RMSE for that fit. It draws the line on FloatWindowScatter plots.
 * The fields k, m, r2 and rmse are shared state: calculate writes them and draw reads them, so
 * calculate must run before draw shows a current line. drawInBg draws a dashed y = x reference
 * line. When showstatistics is on, draw also writes a text block. That block shows model
 * statistics if the plot layout has a model, and otherwise the fitted equation with its R^2 and
 * RMSE. The settings checkbox, setProperties and load set the flag, and save and load persist k, m
 * and the flag.
 */
package se.telsatia.map.plot.axisplot.plot2D.scatter.statistic;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import javax.swing.JCheckBox;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.Vector;

import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.NiceDataFormat;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.jama.MatrixExtensions;
import se.telsatia.map.components.paint.AbstractPaint;
import se.telsatia.map.datasetcontainer.DataTreeInterface;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.ModelMatrix;
import se.telsatia.map.main.script.ScriptHelper;
import se.telsatia.map.model.AbstractModel;
import se.telsatia.map.model.AbstractPrediction;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AxisRange;
import se.telsatia.map.plot.axisplot.ZoneLeaf;
import se.telsatia.map.plot.axisplot.plot2D.scatter.FloatWindowScatter;
import se.telsatia.map.plot.axisplot.settings.AbstractSettingsPanel;
import se.telsatia.map.plot.axisplot.settings.Statistics.AbstractStatisticsInfo;

public class RegressionStatisticsInfo extends AbstractStatisticsInfo {

	/**
	 * These two limits are read only by calcRegressionWithPCA. Its loop stops once the relative
	 * squared change of the scores is at most 1e-12, or after 200 iterations.
	 */
	private static final double CONVCRITSQ = 1.e-12;
	private static final int NITMAX = 200;

	/**
	 * Slope and intercept of the current line. calculate or calcRegressionWithPCA writes them,
	 * draw reads them, and save and load persist them.
	 */
	private double k;
	private double m;

	/**
	 * These are written only by calculate and are not saved, so after load they keep whatever they
	 * held until calculate runs again.
	 */
	private double r2, rmse;
	/**
	 * Column means of the mean-centered data; only calcRegressionWithPCA sets them.
	 */
	double xMean, yMean;
	
	/**
	 * Reused buffers that translateToScreenInt fills with pixel coordinates. Each drawing step
	 * overwrites them, so their values are valid only right after the call.
	 */
	private final int[] screenmin=new int[2];
	private final int[] screenmax=new int[2];

    private boolean showstatistics;

	public RegressionStatisticsInfo() {
		super();
		showstatistics=false;
	}
	
	@Override
	public void setProperties(Properties prop) {
		try {
			// The flag is overwritten only when the key is present; otherwise the current value
			// stays. If parsing throws, the trace is printed and the flag is left unchanged.
			showstatistics = (ScriptHelper.hasKey(prop, "showstatistics"))
					? ScriptHelper.getPropertyBool(prop, "showstatistics")
					: showstatistics;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected int getType() {
		return 24;
	}

	@Override
	public void calculate(AbstractAxisLayer layer,
			AbstractDataMatrix matrix, int segmentsize) {

		// Value indices passed to ZoneLeaf.getValue: index 0 is the horizontal value and index 1
		// the vertical one.
		final byte xaxis = 0;
		final byte yaxis = 1;

		double meanX = 0;
		double meanY = 0;
		double length = 0;

		Iterator<ZoneLeaf> it = layer.getLeafIterator();

		while (it.hasNext()) {

			ZoneLeaf leaf = it.next();

			double x = leaf.getValue(xaxis);
			double y = leaf.getValue(yaxis);

			meanX += x;
			meanY += y;

			length++;
		}

		// With no leaves, length is 0 and both means become NaN, which then carries through to k,
		// m, r2 and rmse.
		meanX /= length;
		meanY /= length;

		// least squares regression y = k*x + m
		double sxy=0,sxx=0;
		// The second pass sums centered products. Example: for points (0,1),(1,3),(2,5) the means
		// are 1 and 3, the centered x values are -1,0,1 and the centered y values are -2,0,2. That
		// gives sxy=4 and sxx=2, so k=2 and m=3-2*1=1.
		it = layer.getLeafIterator();
		while (it.hasNext()) {
			final ZoneLeaf leaf = it.next();
			double x = leaf.getValue(xaxis);
			double y = leaf.getValue(yaxis);
			x-=meanX;
			y-=meanY;
			sxy+=x*y;
			sxx+=x*x;
		}
		// If every x is equal, sxx is 0 and k becomes infinite or NaN.
		k = sxy/sxx;
		m = meanY - k * meanX;
		
		// fit calculated

		// calculate R2 and RMSE
		double ssReg=0,ssRes=0,e=0;
		// The third pass sums squared deviations of y about its mean (stored in ssReg) and squared
		// residuals from the fitted line (ssRes). For the example points every residual is 0, so
		// r2=1 and rmse=0.
		it = layer.getLeafIterator();

		while (it.hasNext()) {
			final ZoneLeaf leaf = it.next();
			double x = leaf.getValue(xaxis);
			double y = leaf.getValue(yaxis);
			ssReg += ((y - meanY) * (y - meanY));
			e = y - (k * x + m);
			ssRes += e * e;
		}

		r2 = 1 - (ssRes / ssReg);
		// RMSE divides by the point count n, not by n-2.
		rmse=Math.sqrt(ssRes/length);

	}

	@Override
	public AbstractSettingsPanel createSettingsPanel() {
		return new RegressionSettingsPanel();
	}

	@Override
	public void drawInBg(Graphics2D textgraph, AbstractAxisPlot plot, AbstractAxisLayer layer, AbstractDataMatrix matrix, int segmentsize,
	                     double plotratio, double plotzoom) {
		if (plot instanceof FloatWindowScatter) {
			FloatWindowScatter scatter = (FloatWindowScatter)plot;

			// The caller's color is restored at the end; the stroke set below is not restored.
			final Color c = textgraph.getColor();
			textgraph.setColor(Color.black);
			final AxisRange r = scatter.getRange(0, 0);
			double minX = r.getMin();
			double maxX = r.getMax();
			// The y endpoints reuse the x range, so the line runs along y = x across the visible
			// horizontal range.
			double minY=minX;
			double maxY=maxX;

			scatter.translateToScreenInt(screenmin, minX, minY);
			scatter.translateToScreenInt(screenmax, maxX, maxY);

			textgraph.setStroke(AbstractPaint.dashed);
			textgraph.setColor(Color.darkGray);
			textgraph.drawLine(screenmin[0], screenmin[1], screenmax[0], screenmax[1]);


			textgraph.setColor(c);
		}
	}
	
	@Override
	public void draw(Graphics2D textgraph, AbstractAxisPlot plot, AbstractAxisLayer layer, AbstractDataMatrix matrix, int segmentsize,
			double plotratio, double plotzoom) {
		if (plot instanceof FloatWindowScatter) {

			FloatWindowScatter scatter = (FloatWindowScatter)plot;

			final Color c = textgraph.getColor();
			textgraph.setColor(plot.getAxisColor());

			final AxisRange r = scatter.getRange(0, 0);
			double minX = r.getMin();
			double maxX = r.getMax();
			// The fitted line is evaluated at both ends of the horizontal range. Example: with
			// range 0..10, k=2 and m=1 it runs from (0,1) to (10,21).
			double minY=k*minX+m;
			double maxY=k*maxX+m;

			scatter.translateToScreenInt(screenmin, minX, minY);
			scatter.translateToScreenInt(screenmax, maxX, maxY);

			textgraph.setStroke(AbstractPaint.stroke2);
			textgraph.setColor(plot.getAxisColor());
			textgraph.drawLine(screenmin[0], screenmin[1], screenmax[0], screenmax[1]);


            if(showstatistics) {
                // The buffers are refilled with the screen corners of the vertical range. Each
                // text line is placed at 1.1 times screenmin[0] horizontally, and vertically at
                // screenmin[1] times a factor that grows by 0.05 before every line: 0.10, then
                // 0.15, and so on.
                final AxisRange ra = scatter.getRange(1, 0);
                scatter.translateToScreenInt(screenmin, minX, ra.getMin());
                scatter.translateToScreenInt(screenmax, maxX, ra.getMax());
                double mody = 0.05;
                final double cy = 0.05;
                final Font font = textgraph.getFont();
                // The font is scaled by plotzoom*0.6 and the caller's font is restored after the
                // text block.
                textgraph.setFont(new Font(font.getName(), font.getStyle(), (int) (font.getSize() * plotzoom * 0.6)));
                // This local m hides the intercept field, which is why the equation below uses
                // this.m.
                AbstractModel m = scatter.getPlotLayout().getModel();
                if (m != null) {

                    // axis is the column that the first layer's vertical axis selector points to.
                    // Row ncomp-1 picks the value for the model's current number of components.
                    final int axis = plot.getLayer(0).getComboBox((byte) 1).getAxisIndex();
                    final int ncomp = m.getComponentsInt();
                    textgraph.drawString("Components = " + ncomp, (int) (screenmin[0] * 1.1), (int) (screenmin[1] * (mody += cy)));
                    // If the model has no rmse_var matrix, the RMSE of this plot's own fit is
                    // shown instead.
                    ModelMatrix mm = (ModelMatrix) m.getMatrixByName("rmse_var");
                    if(mm!=null){
                        textgraph.drawString("RMSEC = " + NiceDataFormat.toString(mm.getValue(ncomp - 1, axis), 5), (int) (screenmin[0] * 1.1), (int) (screenmin[1] * (mody+=cy)));
                    }else{
                    	textgraph.drawString("RMSEC = " + NiceDataFormat.toString(rmse, 5), (int) (screenmin[0] * 1.1), (int) (screenmin[1] * (mody+=cy)));
                    }
                    mm = (ModelMatrix) m.getMatrixByName("rmsecv_var");
                    // Cross-validation and prediction figures are shown only when their matrix
                    // exists and is visible in the tree.
                    if (mm!=null && mm.isVisibleInTree()) {
                        textgraph.drawString("RMSECV = " + NiceDataFormat.toString(mm.getValue(ncomp - 1, axis), 5), (int) (screenmin[0] * 1.1), (int) (screenmin[1] * (mody+=cy)));
                    }
                    AbstractPrediction p = m.getLocalPredictionNode();
                    if (p != null) {
                        AbstractDataMatrix atm = p.getMatrixByName("RMSEP_var");
                        if (atm!=null && atm.isVisibleInTree()) {
                            textgraph.drawString("RMSEP = " + NiceDataFormat.toString(atm.getValue(ncomp - 1, axis), 5), (int) (screenmin[0] * 1.1), (int) (screenmin[1] * (mody+=cy)));
                        }
                    }
                    mm = (ModelMatrix) m.getMatrixByName("r2y_var_cum");
                    if (mm != null) {
                        textgraph.drawString("R^2 = " + NiceDataFormat.toString(mm.getValue(ncomp - 1, axis), 5), (int) (screenmin[0] * 1.1), (int) (screenmin[1] * (mody+=cy)));
                    }
                    mm = (ModelMatrix) m.getMatrixByName("q2y_var_cum");
                    if (mm != null) {
                        textgraph.drawString("Q^2 = " + NiceDataFormat.toString(mm.getValue(ncomp - 1, axis), 5), (int) (screenmin[0] * 1.1), (int) (screenmin[1] * (mody+=cy)));
                    }
                    if (p != null) {
                        mm = (ModelMatrix) p.getMatrixByName("R2YP_var_cum");
                        if (mm != null && mm.isVisibleInTree()) {
                            textgraph.drawString("R^2 Test = " + NiceDataFormat.toString(mm.getValue(ncomp - 1, axis), 5), (int) (screenmin[0] * 1.1), (int) (screenmin[1] * (mody+=cy)));
                        }
                    }
                } else {

                    // The sign is taken from this.m and its absolute value is printed, so an
                    // intercept of -3 reads "Y = 2X - 3" rather than "+ -3".
                    textgraph.drawString("Y = " + NiceDataFormat.toString(k, 5) + "X" + (this.m < 0 ? " - " : " + ") + NiceDataFormat.toString(Math.abs(this.m), 5), (int) (screenmin[0] * 1.1), (int) (screenmin[1] * (mody+=cy)));

                    textgraph.drawString("R^2 = " + NiceDataFormat.toString(r2, 5), (int) (screenmin[0] * 1.1), (int) (screenmin[1] * (mody+=cy)));

                    textgraph.drawString("RMSE = " + NiceDataFormat.toString(rmse, 5), (int) (screenmin[0] * 1.1), (int) (screenmin[1] * (mody+=cy)));
                }
                textgraph.setFont(font);
            }
			textgraph.setColor(c);
		}
	}

	@Override
	public void load(MapProperty property) throws IOException {

		// setProperties uses the key showstatistics, while load and save use showstat; a missing
		// flag loads as false.
		k=property.getPropertyDouble("k");
		m=property.getPropertyDouble("m");
		showstatistics = property.getPropertyBoolean("showstat", false);
	}

	@Override
	public void save(RandomOutputStream output) throws IOException {
		output.writePropertyDouble("k", k);
		output.writePropertyDouble("m", m);
		output.writePropertyBoolean("showstat", showstatistics);
	}

	@Override
	public boolean supportData(DataTreeInterface dti) {

		// This info applies only to FloatWindowScatter data.
		if (dti instanceof FloatWindowScatter)
			return true;
		return false;
	}

	@Override
	public String toString() {
		return "[LINEAR REGRESSION]";
	}

	@Override
	public String toNiceString() {
		return "Linear Regression";
	}

	private class RegressionSettingsPanel extends AbstractSettingsPanel {

		public RegressionSettingsPanel() {
			final GridBagConstraints northconstraints = new GridBagConstraints(0, 0, 0, 1, 1, 1, GridBagConstraints.NORTHWEST,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
			final JCheckBox jcbshow = new JCheckBox();
			jcbshow.setText("Show linear regression statistics in plot");
			jcbshow.setSelected(showstatistics);
			// The listener writes the outer flag directly, so draw picks up the change on its next
			// call.
			jcbshow.addItemListener(ie -> {
                showstatistics = jcbshow.isSelected();

			});

			northPanel.add(jcbshow, northconstraints);

		}

	}

	// Orthogonal fit through the first principal component of the mean centered data; not used by calculate.
	private void calcRegressionWithPCA(AbstractAxisLayer layer) {
		final byte xaxis =0;
		final byte yaxis = 1;

		Iterator<?> it = layer.getLeafIterator();


		//NIPALS algorithm used for 'fitting' the first principal component

		final int size = layer.getListSize();
		// Rows are filled in leaf-iterator order, with one row per leaf, while the row count comes
		// from getListSize.
		DenseMatrix data = new DenseMatrix(size,2);

		int counter=0;

		xMean= 0;
		yMean = 0;

		/*
		 * First calculate the mean of each variable in the layer
		 */
		it = layer.getLeafIterator();

		while(it.hasNext())
		{
			ZoneLeaf leaf = (ZoneLeaf) it.next();
			xMean += leaf.getValue(xaxis);
			yMean += leaf.getValue(yaxis);

			counter++;
		}
		xMean /= counter;
		yMean /= counter;


		/*
		 * Then create a data matrix and column mean center in one step
		 */
		counter = 0;
		it = layer.getLeafIterator();
		while(it.hasNext())
		{
			ZoneLeaf leaf = (ZoneLeaf) it.next();
			double x = leaf.getValue(xaxis);
			double y = leaf.getValue(yaxis);
			data.set(counter, 0,x-xMean);
			data.set(counter, 1,y-yMean);

			counter++;
		}

		int rowsize = data.numRows();
		DenseVector ta = new DenseVector(rowsize);
		DenseVector tb = new DenseVector(rowsize);

		// start scores: mean of the two centered columns
		for(int i = 0;i < rowsize;i++)
		{
			ta.set(i, (data.get(i, 0) + data.get(i, 1))/2);
		}

		DenseVector t;
		DenseVector ws = new DenseVector(data.numColumns());

		// Starting at NITMAX only guarantees the first loop test passes, since 200 exceeds the
		// criterion.
		double sqrerr = (double)NITMAX;
		int it_num = 0;

		while((it_num < NITMAX) && (sqrerr>CONVCRITSQ))
		{
			// Swapping the buffers keeps the previous scores in tb and lets ta receive the new
			// ones without allocating.
			t = tb;
			tb = ta;
			ta = t;

			//NIPALS: w = Xt*t
			MatrixExtensions.transMult(ws, data, tb);

			//NIPALS: scale ws to unit length
			double scale=1.0/ws.norm(Vector.Norm.Two);
			ws.scale(scale);

			//NIPALS: t = X*w
			MatrixExtensions.mult(ta, data, ws);


			// sum of the variance between t vectors in order to  calculate the convergence criteria
			double ss = 0;
			double r2 = 0;
			double[] d_t = tb.getData();
			double[] _t = ta.getData();
			for (int i = 0; i < rowsize; i++) {
				double X = _t[i];
				r2 += X * X;
				double d = _t[i] - d_t[i];
				ss += d * d;
			}

			// The convergence measure is the squared change of the scores divided by the squared
			// length of the new scores.
			sqrerr = ss / r2;
			it_num++;
		}

		// ws is the unit loading vector (w0, w1) of the first principal component, and the slope
		// of that direction is w1/w0. Example: ws=(0.6,0.8) gives k=0.8/0.6, about 1.333. Flipping
		// both signs together leaves this ratio unchanged.
		double kk = ws.get(0);
		double mm = ws.get(1);
		if(kk<0){
			kk*=-1;
			mm*=-1;
		}
		if(mm<0){
			kk*=-1;
			mm*=-1;
		}
		k = mm/kk;
		// The intercept makes the line pass through the point (xMean, yMean).
		m = yMean - (k) * (xMean);



	}
}
