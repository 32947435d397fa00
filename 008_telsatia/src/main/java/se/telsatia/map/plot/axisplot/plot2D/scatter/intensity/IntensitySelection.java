/*
 * Builds a selection page with a density histogram and two numeric fields for the minimum and
 * maximum threshold in percent. The fields and the histogram lines mirror each other: field
 * changes go to `histogramPlot.setThreshold`, and line drags come back through `setThreshold`.
 * `initPage` must fill the histogram first, because `prepareInteraction` converts the percent
 * thresholds using the density range found there. `prepareInteraction` then marks every point
 * inside that density range in the project's observation interaction array.
 */
package se.telsatia.map.plot.axisplot.plot2D.scatter.intensity;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JLabel;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.interaction.InteractionArray;
import se.telsatia.map.common.selection.AbstractSelectionPage;
import se.telsatia.map.datasetcontainer.datainfo.ObservationInfo;
import se.telsatia.map.datasetcontainer.dataset.DataSet;
import se.telsatia.map.main.Project_GUI;
import se.telsatia.map.main.window.AbstractWindow;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.AbstractDensityField;
import se.telsatia.map.plot.axisplot.ZoneLeaf;

public class IntensitySelection extends AbstractSelectionPage {

	private final JTextFieldButtonUppDown minThresTextField = new JTextFieldButtonUppDown();
	private final JTextFieldButtonUppDown maxThresTextField = new JTextFieldButtonUppDown();
	private final IntensityHistogramPlot histogramPlot;
	private final AbstractAxisPlot axisPlot;

	public IntensitySelection(AbstractWindow parent, AbstractAxisPlot plot2d) {
		super(parent);
		axisPlot = plot2d;

		setLayout(new GridBagLayout());

		histogramPlot = new IntensityHistogramPlot(this);

		// Both fields use the 0..100 range of the histogram axis, and their starting values match
		// the histogram's initial thresholds of 0 and 100.
		minThresTextField.setMinMax(0.0, 100.0);
		minThresTextField.setStepSize(1.0);
		minThresTextField.setNumber(0.0);

		maxThresTextField.setMinMax(0.0, 100.0);
		maxThresTextField.setStepSize(1.0);
		maxThresTextField.setNumber(100.0);

		// Each callback sends the changed value together with the other field's current value, so
		// the histogram always gets a complete pair.
		minThresTextField.setNumberChangedInterface((index, value) -> histogramPlot
				.setThreshold(value, maxThresTextField.getNumber()));
		maxThresTextField
				.setNumberChangedInterface((index, value) -> histogramPlot.setThreshold(minThresTextField.getNumber(), value));

		add(histogramPlot, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(6, 6, 0, 6), 0, 0));

		add(new JLabel("Min value"), new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		add(minThresTextField, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));

		add(new JLabel("Max value"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(6, 6, 0, 6), 0, 0));
		add(maxThresTextField, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));
	}

	@Override
	public void prepareInteraction() {
		// These are densities, not percents; before `initPage` has run both are 0.
		double minThreshold = histogramPlot.getMinThresholdReal();
		double maxThreshold = histogramPlot.getMaxThresholdReal();

		Project_GUI pg = window.getProject_GUI();
		DataSet dataSet = axisPlot.getDataSet();
		ObservationInfo oi = dataSet.getObsDataInfo();
		// The observation array is sized to the dataset's original observation count, and each
		// point is marked at its primary index.
		InteractionArray ia = pg.getInteractionArray(dataSet.getCase(), 1, oi.getOriginalSize(), oi.getGroupID());
		int len = axisPlot.getLayerCount();
		for (int p = 0, pp = len; p < pp; p++) {
			AbstractAxisLayer layer = axisPlot.getLayer(p);
			AbstractDensityField df = layer.calcDensity();
			List l = layer.getRootList();
			for (int d = 0; d < l.size(); d++) {
				ZoneLeaf zl = (ZoneLeaf) l.get(d);
				double value = df.getDensityAt(zl);
				// Bounds are inclusive, matching `IntensityAnalysisInfo`; points outside the range
				// are left as they are, not cleared.
				if (value >= minThreshold && value <= maxThreshold) {
					ia.set(zl.getPrimaryIndex());
				}
			}
		}
	}

	public void setThreshold(double minValue, double maxValue) {
		minThresTextField.setNumber(minValue);
		maxThresTextField.setNumber(maxValue);
	}

	@Override
	protected void doSelection(int type) {
		// type is not used
		window.getProject_GUI().doInteraction(this);
	}

	@Override
	protected void initPage(AbstractWindow window) {
		// Bucketing stores the density range that the threshold conversion in `prepareInteraction`
		// relies on.
		histogramPlot.doBucketing(axisPlot);
		histogramPlot.contentPaint();
	}
}
