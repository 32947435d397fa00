/*
 * Builds the settings panel for a spectral plot layer and computes averaged spectra over the
 * current zone selection. The constructors run the superclass setup and then jbinit, which places
 * the label, color, lines, Y-axis and spectra-option controls; the stream constructor then
 * restores their state from the same property keys that SaveProperty writes. addAverageSpectra
 * samples zone entries evenly and sums each channel's value into an AverageSpectra, then divides
 * by the sample count. averageList holds averages of the live selection and pinnedList holds
 * frozen copies made by pinAverages. getSpectraIterator and getSpectraSize switch between the
 * plain leaves and these lists depending on the average checkbox.
 */
package se.telsatia.map.plot.axisplot.plot2D.quickspectral;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import se.telsatia.map.common.JTextFieldButtonUppDown;
import se.telsatia.map.common.JValidateNumberField;
import se.telsatia.map.common.MapProperty;
import se.telsatia.map.common.RandomInputStream;
import se.telsatia.map.common.RandomOutputStream;
import se.telsatia.map.common.swing.ComboItem;
import se.telsatia.map.common.swing.EvinceBorderFactory;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.datasetcontainer.dataset.DataSetMatrix;
import se.telsatia.map.datasetcontainer.matrix.AbstractDataMatrix;
import se.telsatia.map.datasetcontainer.matrix.LayerMatrix;
import se.telsatia.map.datasetcontainer.transform.TransformMatrix;
import se.telsatia.map.plot.PlotInit;
import se.telsatia.map.plot.axisplot.AbstractAxisLayer;
import se.telsatia.map.plot.axisplot.AbstractAxisPlot;
import se.telsatia.map.plot.axisplot.LeafList;
import se.telsatia.map.plot.axisplot.ZoneArray;
import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;
import se.telsatia.map.plot.axisplot.settings.ComboBoxColor;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescription;
import se.telsatia.map.plot.axisplot.settings.ComboBoxDescriptionSpectral;
import se.telsatia.map.plot.axisplot.settings.ComboBoxLines;
import se.telsatia.map.plot.axisplot.settings.Lines.LineStyle;
import se.telsatia.map.plot.axisplot.settings.SettingsBoxHelper;

/**
 * QuickSpectralLayer class
 */
public class QuickSpectralLayer extends AbstractAxisLayer {

	// GUI variables
	private ComboBoxDescription boxLabelX;
	private ComboBoxLines boxLines;
	/**
	 * True while the Y axis follows the data range; the radio-button listener updates it and
	 * forceDynamicX reports it.
	 */
	private boolean dynamicX = true;
	private JRadioButton dynamicButton;
	private JRadioButton staticButton;
	private JCheckBox quickSpectraCheckBox;
	private JCheckBox avarageCheckBox;
	private ButtonGroup buttonGroup;
	private final JTextFieldButtonUppDown fixedFieldMax = new JTextFieldButtonUppDown(true);
	private final JTextFieldButtonUppDown fixedFieldMin = new JTextFieldButtonUppDown(true);
	/**
	 * Averages built from the current selection; cleared on every toggle of the average checkbox
	 * and whenever addAverageSpectra finds nothing new to add.
	 */
	private final List<AverageSpectra> averageList = new ArrayList<>();
	/**
	 * Frozen copies of earlier averages; only clearAverageList(true) empties it.
	 */
	private final List<AverageSpectra> pinnedList = new ArrayList<>();
	private final JButton exportSpectraButton = new JButton("Save spectral data...");
	/**
	 * Upper bound on how many zone entries are sampled in the general averaging path.
	 */
	private final int maxspectra = 1000;
	/**
	 * Run after addAverageSpectra has added an average or cleared the list, so a listener can
	 * refresh; null means no notification.
	 */
	private Runnable averageCallback;

	/**
	 * Creates a <code>QuickSpectralLayer</code>
	 * 
	 * @param init
	 *            initiate plot arguments
	 * @param axisPlot
	 *            <code>AxisPlot</code>
	 * @param leafList
	 *            thee leafs in layer
	 * @param aLayerIndex
	 *            index of the layer
	 */
	public QuickSpectralLayer(PlotInit init, AbstractAxisPlot axisPlot, LeafList leafList, LeafList zoneList,
			int aLayerIndex) {
		super(init, axisPlot, leafList, zoneList, aLayerIndex);
		jbinit();
	}

	/**
	 * Creates a <code>QuickSpectralLayer</code>
	 * 
	 * @param in
	 *            <code>RandomInputStream</code>
	 * @param aProp
	 *            <code>MapProperty</code>
	 * @throws IOException
	 */
	public QuickSpectralLayer(RandomInputStream in, MapProperty aProp) throws IOException {
		super(in, aProp);
		jbinit();
		// Missing keys fall back to dynamic Y axis, interaction spectra shown, and a fixed range
		// of 0.0 to 1.0.
		if (aProp.getPropertyBoolean("di", true)) {
			dynamicButton.setSelected(true);
		} else {
			staticButton.setSelected(true);
		}
		quickSpectraCheckBox.setSelected(aProp.getPropertyBoolean("qs", true));
		// Only the checkbox state is restored here; addAverageSpectra is not called.
		avarageCheckBox.setSelected(aProp.getPropertyBoolean("as"));
		fixedFieldMin.setNumber(aProp.getPropertyDouble("ffmin", 0.0));
		fixedFieldMax.setNumber(aProp.getPropertyDouble("ffmax", 1.0));

	}

	/**
	 * Adds one average over the zone selection, or clears all averages when the selection is empty
	 * or an average of exactly this selection already exists.
	 */
	public void addAverageSpectra() {

		final LeafList list = getZoneList();
		final int allSpectra = list.size();
		if (allSpectra != 0 && !hasAverageSpectra(list, allSpectra)) {
			// The channel count is taken from the first zone, and every sampled zone is read with
			// that many channels.
			final int noChild = ((ZoneArray) list.get(0)).getNoChildren();
			final AverageSpectra spectra = new AverageSpectra(this, noChild, allSpectra);
			// The color index counts all spectra already present, so each new average takes the
			// next color in the spread.
			spectra.setColor(PerfectSpread.generateColor(pinnedList.size() + averageList.size()));
			averageList.add(spectra);
			// Numbering uses the size after the add, so the first average is labelled "Average
			// (1)".
			spectra.setDescription("Average (" + averageList.size() + ")");
			FloatWindowQuickSpectral axisPlot = (FloatWindowQuickSpectral) getAxisPlot();
			final int[] primaryIndex = ((ZoneArray) list.get(0)).getPrimaryIndexArray();

			// Fast path: when the running-product check passes and the matrix chain is
			// DataSetMatrix, then TransformMatrix, then LayerMatrix, values are read straight from
			// the layer matrices instead of through the plot.
			if (UpdateHelper.Product.isRunningProductBreezeSuite()
					&& axisPlot.getMatrix() instanceof DataSetMatrix) {
				final DataSetMatrix dataSetMatrix = (DataSetMatrix) axisPlot.getMatrix();
				if (dataSetMatrix.getReferencedMatrix() instanceof TransformMatrix) {
					final TransformMatrix transformReferencedMatrix = (TransformMatrix) dataSetMatrix
							.getReferencedMatrix();
					if (transformReferencedMatrix.getReferencedMatrix() instanceof LayerMatrix) {
						final LayerMatrix layerMatrix = (LayerMatrix) transformReferencedMatrix
								.getReferencedMatrix();
						final AbstractDataMatrix[] abm = layerMatrix.getMatrixArray();
						if (abm.length > 0) {
							// n is the first layer matrix's width; it splits a secondary index
							// into column and row, e.g. n=200 and index 450 give x=50, y=2.
							final int n = abm[0].getN();
							// Sample evenly spread spectra from the selection
							final int thisManyAverages = Math.min(100000, allSpectra);
							final double norm = (double) allSpectra / thisManyAverages;

							for (int i = 0; i < thisManyAverages; i++) {
								final int idx = (int) (i * norm);
								if (idx < list.size()) {
									final int secondaryIdx = ((ZoneArray) list.get(idx)).getSecondaryIndex();
									final int coordX = secondaryIdx % n;
									final int coordY = secondaryIdx / n;
									for (int p = 0; p < noChild; p++) {
										// Channel p is read from the layer matrix chosen by the
										// zone's primary index for p.
										spectra.addValue(p, abm[primaryIndex[p]].getValue(coordX, coordY));
									}
									// Records which zone fed sample slot i so that
									// hasAverageSpectra can recognise this selection later.
									spectra.setSecondaryIndex(i, secondaryIdx);
								}
							}
							// Divides the sums by the sample count; the return skips the general
							// path below.
							spectra.calcAverage(thisManyAverages);
							if (averageCallback != null) {
								averageCallback.run();
							}
							return;
						}
					}
				}
			}

			// With the cap of 1000, a selection of 2500 gives norm 2.5 and samples 0, 2, 5, 7, 10
			// and so on, while 300 entries give norm 1.0 and every entry is used.
			final int thisManyAverages = Math.min(maxspectra, allSpectra);
			final double norm = (double) allSpectra / thisManyAverages;

			for (int i = 0; i < thisManyAverages; i++) {
				final int idx = (int) (i * norm);
				if (idx < list.size()) {
					final int secondaryIdx = ((ZoneArray) list.get(idx)).getSecondaryIndex();
					// Secondary and primary indices are mapped to the plot's original indices
					// before getCoord is read.
					final int origIdx = axisPlot.getOrigIndexSecondary(secondaryIdx);

					for (int p = 0; p < noChild; p++) {
						spectra.addValue(p, axisPlot.getCoord(axisPlot.getOrigIndexPrimary(primaryIndex[p]), origIdx));
					}
					spectra.setSecondaryIndex(i, secondaryIdx);
				}
			}
			spectra.calcAverage(thisManyAverages);
			if (averageCallback != null) {
				averageCallback.run();
			}
		} else {
			// Removes every average, including an existing one that matches this selection.
			averageList.clear();
			if (averageCallback != null) {
				averageCallback.run();
			}
		}
	}

	/**
	 * An average matches when its recorded slot count equals the selection size and every selected
	 * secondary index occurs in it; each lookup is a linear scan, so the cost grows with the
	 * square of the selection size.
	 */
	private boolean hasAverageSpectra(LeafList list, int allSpectra) {
		for (AverageSpectra testSpectra : averageList) {
			if (testSpectra.getSecondarySize() == allSpectra) {
				boolean test2 = true;
				for (int i = 0; i < list.size(); i++) {
					int idx = list.get(i).getSecondaryIndex();
					if (!testSpectra.hasSecondaryIndex(idx)) {
						test2 = false;
						break;
					}
				}
				if (test2) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void beginCalculations() {
		((FloatWindowQuickSpectral) axisPlot).beginCalculations();
	}

	/**
	 * Pinned spectra survive unless clearPinned is true; the live averages are always dropped.
	 */
	public void clearAverageList(boolean clearPinned) {
		if (clearPinned) {
			pinnedList.clear();
		}
		averageList.clear();
	}

	public void setAverageCallback(Runnable callback) {
		averageCallback = callback;
	}

	/**
	 * Each copy is created with a single secondary slot and receives the finished averages through
	 * addValue on zeroed sums, so its values equal the source averages without any further
	 * division.
	 */
	public void pinAverages() {
		for (AverageSpectra testSpectra : averageList) {
			final double[] values = testSpectra.getValues();
			final AverageSpectra spectra = new AverageSpectra(this, values.length, 1);
			spectra.setColor(testSpectra.getColor());
			spectra.setDescription(testSpectra.getDescription());
			for (int i = 0; i < values.length; i++)
				spectra.addValue(i, values[i]);
			pinnedList.add(spectra);
		}
		averageList.clear();
	}

	public boolean hasPinnedData() {
		return pinnedList.size() > 0;
	}

	/**
	 * Returns null, so this layer creates no sub-layers.
	 */
	@Override
	public AbstractAxisLayer createSubLayer(LeafList leafList, int aLayerIndex, PlotInit initPlot) {
		return null;
	}

	@Override
	public void endCalculations() {
		((FloatWindowQuickSpectral) axisPlot).endCalculations();
	}

	public boolean forceDynamicX() {
		return dynamicX;
	}

	/**
	 * Uses the sub-index selected in the spectral description box, so boxLabelX must be the
	 * ComboBoxDescriptionSpectral that InitLayer creates.
	 */
	public String getDescription(int index) {
		final int secIdx = ((ComboBoxDescriptionSpectral) boxLabelX).getSelectedSubIndex();
		return boxLabelX.getDescription(boxLabelX.getReferenceIndexPrimary(index), secIdx);
	}

	@Override
	public int getDescriptionCount() {
		return boxLabelX.getCoordSizePrimary();
	}

	@Override
	public Font getDescriptionFont() {
		return null;
	}

	public LineStyle getDrawLineStyle() {
		return boxLines.getDrawLineStyle();
	}

	public Font getLabelFont() {
		return boxLabelX.getLabelFont();
	}

	@Override
	public double[] getMinmax(int axisIndex) {
		// Always asks the plot for depth 0.
		return axisPlot.getMinmax(axisIndex, 0);
	}

	@Override
	public double getRangeValue(final byte aType, final int coord, final int depth, final int number) {
		// The number argument is not passed on; the plot resolves the value from type, coordinate
		// and depth alone.
		return ((FloatWindowQuickSpectral) axisPlot).getRangeValue(aType, coord, depth);
	}

	/**
	 * While averages are shown, the pinned and average spectra, which are ZoneArrays, replace the
	 * layer's leaves; the raw casts bridge the differing element types.
	 */
	public Iterator<ZoneArray> getSpectraIterator() {
		final Iterator it = super.getLeafIterator();
		if (avarageCheckBox.isSelected()) {
			return (Iterator) getPinnedAndAverage().iterator();
		} else {
			return it;
		}

	}

	/**
	 * With nothing pinned, this returns the live averageList itself, so changes a caller makes
	 * reach the layer; otherwise it returns a new list with the pinned spectra first.
	 */
	public List<AverageSpectra> getPinnedAndAverage() {
		if (pinnedList.size() > 0) {
			final List<AverageSpectra> list = new ArrayList<>(pinnedList);
			list.addAll(averageList);
			return list;
		} else {
			return averageList;
		}
	}

	public List<AverageSpectra> getPinnedList() {
		return pinnedList;
	}

	public List<AverageSpectra> getAverageList() {
		return averageList;
	}

	/**
	 * Counts the same collection that getSpectraIterator walks, so the two agree.
	 */
	public int getSpectraSize() {
		if (avarageCheckBox.isSelected()) {
			return getPinnedAndAverage().size();
		} else {
			return getListSize();
		}
	}

	@Override
	public byte getTreeType() {
		return 12;
	}

	public double getYAxisMax() {
		return fixedFieldMax.getNumber();
	}

	public double getYAxisMin() {
		return fixedFieldMin.getNumber();
	}

	@Override
	public boolean isRangeMissing(final byte aType, final int coord, final int depth, final int number) {
		return ((FloatWindowQuickSpectral) axisPlot).isMissing(aType, coord, depth);
	}

	/**
	 * The keys and order here must match those read in the stream constructor.
	 */
	@Override
	public void SaveProperty(RandomOutputStream out) throws IOException {
		super.SaveProperty(out);
		out.writePropertyBoolean("di", dynamicButton.isSelected());
		out.writePropertyBoolean("qs", quickSpectraCheckBox.isSelected());
		out.writePropertyBoolean("as", avarageCheckBox.isSelected());
		out.writePropertyDouble("ffmin", getYAxisMin());
		out.writePropertyDouble("ffmax", getYAxisMax());
	}

	public void setShowAverageSpectra(boolean aBool) {
		avarageCheckBox.setSelected(aBool);
	}

	@Override
	public void setShowLines(boolean aBool) {
	}

	public boolean showAverageSpectra() {
		return avarageCheckBox.isSelected();
	}

	public boolean showInteractionSpectra() {
		return quickSpectraCheckBox.isSelected();
	}

	/**
	 * Methods that use these boxes, such as getDescription or getDrawLineStyle, must not run after
	 * cleanup.
	 */
	@Override
	protected void cleanUpChild() {
		super.cleanUpChild();
		boxLabelX = null;
		boxLines = null;
	}

	@Override
	protected void InitLayer() {
		// The third item added, DESCRIPTIONSTRING, is the one selected by setSelectedIndex(2)
		// below.
		boxLabelX = new ComboBoxDescriptionSpectral(this, (byte) 0);
		boxLabelX.addItem(new ComboItem(NONESTRING, 2));
		boxLabelX.addItem(new ComboItem(INDEXSTRING, 4));
		boxLabelX.addItem(new ComboItem(DESCRIPTIONSTRING, 5));
		boxLabelX.addItem(new ComboItem("%SEPARATOR#", 3));
		settingsBoxMap.put(boxLabelX.getType(), boxLabelX);
		boxLabelX.setSelectedIndex(2);

		// The color box is bound to the first matrix of the plot's init data.
		final AbstractDataMatrix matrix = getPlotInit().getMatrix(0);
		boxColor = new ComboBoxColor(matrix, this);
		boxColor.addItem(new ComboItem(FIXEDSTRING, 1));
		boxColor.addItem(new ComboItem(CATEGORYSTRING, 101));
		boxColor.addItem(new ComboItem(PREDICTIONCATEGORYSTRING, 19));
		settingsBoxMap.put(boxColor.getType(), boxColor);

		boxLines = new ComboBoxLines(this, (byte) 0);
		boxLines.addItem(new ComboItem(INDEXSTRING, 4));
		settingsBoxMap.put(boxLines.getType(), boxLines);

	}

	@Override
	protected void InitLayerChild() {
	}

	/**
	 * Builds the Dynamic/Fixed radio pair; choosing one sets dynamicX from the action command,
	 * enables the fixed fields only in fixed mode and recalculates the axis.
	 */
	private void initYFields() {
		dynamicButton = new JRadioButton("Dynamic");
		dynamicButton.setActionCommand("dynamic");
		staticButton = new JRadioButton("Fixed");
		staticButton.setActionCommand("fixed");

		buttonGroup = new ButtonGroup();
		buttonGroup.add(dynamicButton);
		buttonGroup.add(staticButton);

		final ActionListener actionListener = e -> {
			if (e.getActionCommand().equals("dynamic")) {
				dynamicX = true;
			} else {
				dynamicX = false;
			}
			fixedFieldMax.setEnabled(!dynamicX);
			fixedFieldMin.setEnabled(!dynamicX);
			axisPlot.calculateAndRepaintSetAxis(true, true);
		};
		dynamicButton.addActionListener(actionListener);
		staticButton.addActionListener(actionListener);

		fixedFieldMax.setEnabled(!dynamicX);
		fixedFieldMin.setEnabled(!dynamicX);

		// Any edit of either bound recalculates and repaints the axis at once.
		final JValidateNumberField.NumberChangedInterface fixedFieldChangeListener = (source, value) -> {
			axisPlot.calculateAndRepaintSetAxis(true, true);
		};

		fixedFieldMin.setNumberChangedInterface(fixedFieldChangeListener);
		fixedFieldMax.setNumberChangedInterface(fixedFieldChangeListener);

		// The fixed fields start from the first matrix's layer range, index 0 being the minimum
		// and index 1 the maximum.
		final double aMax = axisPlot.getPlotInit().getMatrix(0).getLayerMinMax()[1];
		final double aMin = axisPlot.getPlotInit().getMatrix(0).getLayerMinMax()[0];

		fixedFieldMax.setNumber(aMax);
		fixedFieldMin.setNumber(aMin);

		// Dynamic is chosen when both bounds are -1 or dynamicX is already set; otherwise Fixed is
		// selected.
		if ((aMin == -1.0f && aMax == -1.0f) || dynamicX) {
			dynamicButton.setSelected(true);

		} else {
			staticButton.setSelected(true);
		}

	}

	/**
	 * GUI initiation
	 */
	private void jbinit() {

		// Uses boxLabelX, boxColor and boxLines, so they must already exist when jbinit runs.
		this.add(SettingsBoxHelper.createAxisLabelPanel(boxLabelX, "X"));

		this.add(SettingsBoxHelper.createColorPanel(boxColor));

		this.add(SettingsBoxHelper.createLinesPanel(boxLines));

		final JPanel myPanel = new JPanel(new GridBagLayout());
		myPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Y axis"));
		this.add(myPanel, null);

		// Must run before the radio buttons are added to myPanel below, because it creates them.
		initYFields();

		myPanel.add(dynamicButton,
				new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(6, 6, 0, 6), 0, 0));
		myPanel.add(staticButton,
				new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(6, 6, 0, 6), 0, 0));
		fixedFieldMax.setStepSize(0.10);
		fixedFieldMin.setStepSize(0.10);

		myPanel.add(new JLabel("Max:"), new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(6, 18, 0, 6), 0, 0));
		myPanel.add(fixedFieldMax, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 0, 6), 0, 0));
		myPanel.add(new JLabel("Min:"), new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(6, 18, 6, 6), 0, 0));
		myPanel.add(fixedFieldMin, new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(6, 6, 6, 6), 0, 0));

		final JPanel serverOptionsPanel = new JPanel(new GridBagLayout());
		serverOptionsPanel.setBorder(EvinceBorderFactory.createEvinceBorder("Spectra option"));
		this.add(serverOptionsPanel, null);

		quickSpectraCheckBox = new JCheckBox("Show interaction spectra", true);
		// Toggling only recalculates; showInteractionSpectra reads the box when drawing.
		quickSpectraCheckBox.addActionListener(e -> getAxisPlot().calculateAndRepaintSetAxis(true, true));
		serverOptionsPanel.add(quickSpectraCheckBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(6, 6, 0, 6), 0, 0));

		avarageCheckBox = new JCheckBox("Add average from selection");
		// Every toggle discards the current averages; turning it on computes a fresh average from
		// the current selection before the repaint.
		avarageCheckBox.addActionListener(e -> {
			averageList.clear();
			if (avarageCheckBox.isSelected()) {
				addAverageSpectra();
			}
			getAxisPlot().calculateAndRepaintSetAxis(true, true);
		});
		serverOptionsPanel.add(avarageCheckBox, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(6, 6, 0, 6), 0, 0));

		// Export is handled by the plot, which must be a FloatWindowQuickSpectral.
		exportSpectraButton.addActionListener(e -> ((FloatWindowQuickSpectral) getAxisPlot()).exportSpectra());
		serverOptionsPanel.add(exportSpectraButton, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(6, 6, 6, 6), 0, 0));
		serverOptionsPanel.add(new JLabel("(Contains max 50 spectrum)"), new GridBagConstraints(0, 3, 1, 1, 1.0,
				1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 12, 6, 6), 0, 0));
	}

	/**
	 * Synthetic spectrum holding a running sum, minimum and maximum for each channel, plus the
	 * secondary index of each zone that contributed.
	 */
	public static class AverageSpectra extends ZoneArray {
		private final int[] secondaryArray;
		private double[] min;
		private double[] max;
		private double[] values;

		public AverageSpectra(AbstractAxisLayer layer, int numberOfSecondary, int allSpectra) {
			super(layer, numberOfSecondary);
			// One slot per sample; addAverageSpectra fills slot i for sample i.
			secondaryArray = new int[allSpectra];
			setSize(numberOfSecondary);
		}

		public void update() {
		}

		/**
		 * The minimum starts at 2147483647 and the maximum at 0.0, so the first addValue sets the
		 * minimum to the value given.
		 */
		public void setSize(int numberOfSecondary) {
			min = new double[numberOfSecondary];
			Arrays.fill(min, 2147483647);
			max = new double[numberOfSecondary];
			values = new double[numberOfSecondary];
		}

		/**
		 * Adds to the sum; calcAverage later turns the sum into a mean.
		 */
		public void addValue(int index, double value) {
			min[index] = Math.min(min[index], value);
			max[index] = Math.max(max[index], value);
			values[index] += value;

		}

		/**
		 * Overwrites the value rather than adding, but still widens min and max.
		 */
		public void setValue(int index, double value) {
			min[index] = Math.min(min[index], value);
			max[index] = Math.max(max[index], value);
			values[index] = value;
		}

		/**
		 * Divides every sum by d, e.g. sums 10 and 20 with d=2 become 5 and 10; with zero slots
		 * the values stay as they are.
		 */
		public void calcAverage(double d) {
			if (secondaryArray.length > 0) {
				for (int i = 0; i < values.length; i++) {
					values[i] /= d;
				}
			}
		}

		/**
		 * Returns -1 because an average belongs to no single zone.
		 */
		@Override
		public int getSecondaryIndex() {
			return -1;
		}

		public int getSecondarySize() {
			return secondaryArray.length;
		}

		public double[] getMin() {
			return min;
		}

		public double[] getMax() {
			return max;
		}

		public double[] getValues() {
			return values;
		}

		/**
		 * Only the secondary index selects a channel; depth, x and type are ignored, and an
		 * out-of-range index yields 0.
		 */
		@Override
		public double getValue(final int secondaryIndex, final int depth, final int x, final byte aType) {
			if (secondaryIndex < values.length) {
				return values[secondaryIndex];
			} else {
				return 0;
			}
		}

		/**
		 * Linear search over the recorded slots.
		 */
		public boolean hasSecondaryIndex(int secondaryIndex) {
			for (int i : secondaryArray) {
				if (i == secondaryIndex) {
					return true;
				}
			}
			return false;
		}

		public void setSecondaryIndex(int index, int secondaryIndex) {
			secondaryArray[index] = secondaryIndex;
		}

	}
}
