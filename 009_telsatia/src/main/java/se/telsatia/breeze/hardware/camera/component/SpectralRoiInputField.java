/*
 * Builds a settings row that shows a camera's spectral ROI as a one-line summary and offers two
 * ways to change it: an Edit dialog with per-band include/exclude controls, and an Import box for
 * a raw string. An ROI string is either "1" for every band or a semicolon list of "1"/"0" tokens,
 * one per band. getIncluded turns such a string into one flag per band name, and summarizeBands
 * turns those flags into the label text. Changes go out through
 * WavelengthSelectionListener.updateInformation, whose reply is taken as the ROI the camera
 * actually applied. SpectralROIInputPanel owns the per-band WavelengthClass list that its table
 * edits in place.
 */
package se.telsatia.breeze.hardware.camera.component;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.WindowConstants;

import lombok.Getter;

import org.apache.commons.lang3.BooleanUtils;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.entry.EntryMainHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeButton;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeSplitPane;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog.MessageType;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.table.BreezeIntervalClass;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectInformationPanel;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.SelectWavelengthPanelStep;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.WavelenghtPreviewPanel.WavelengthBreezeTable;
import se.telsatia.breeze.frontend.wizard.model.panel.selectstep.WavelenghtPreviewPanel.WavelengthSpectralPlot;
import se.telsatia.breeze.hardware.camera.RemoteCamera;
import se.telsatia.breeze.hardware.camera.RemoteCameraTypeSettings;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.map.plot.spectral.DataWrapper;

@Getter
public class SpectralRoiInputField extends JPanel {

	/**
	 * Kept as a field so the Edit action can rewrite it once the camera has answered.
	 */
	private final BreezeLabel infoOnCurrentSelectionLabel;

	public SpectralRoiInputField(BreezeFrame frame, RemoteCamera<? extends RemoteCameraTypeSettings<?>> remoteCamera,
			WavelengthSelectionListener wavelengthSelectionListener) {
		super(new GridBagLayout());
		setOpaque(false);

		BreezeLabel titleLabel = new BreezeLabel("Spectral ROI", false, 14);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.VERTICAL;

		c.insets = new Insets(2, 0, 0, 180);
		add(titleLabel, c);

		c = new GridBagConstraints();
		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(0, 15, 0, 20);

		// The initial text comes from the camera's current ROI string, measured against the
		// camera's own band names.
		infoOnCurrentSelectionLabel = new BreezeLabel(summarizeBands(remoteCamera.getSpectralROI(),
				remoteCamera.getSettings().getAllBandNames()), false, 14);
		infoOnCurrentSelectionLabel.setFontStyle(Font.ITALIC);
		infoOnCurrentSelectionLabel.setFontSize(12);
		add(infoOnCurrentSelectionLabel, c);

		c = new GridBagConstraints();
		c.gridx = 2;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 5, 0, 20);
		add(EntryMainHelper.createSmallTextButton("Edit", () -> {
			BandNames allBandNames = remoteCamera.getSettings().getAllBandNames();
			BreezeOptionDialog.showDialog(frame, MessageType.CONFIRM_OPTION.createConfig()
					.setColor(BreezeType.Settings.getColor())
					.setTitle("Spectral ROI")
					.setCustomPanel(new SpectralROIInputPanel(allBandNames, getIncluded(remoteCamera.getSpectralROI(), allBandNames), null))
					.setActionListener(event -> {
						// This cast holds because the dialog's custom panel is the
						// SpectralROIInputPanel created a few lines above.
						SpectralROIInputPanel breezeCustomPanel = (SpectralROIInputPanel) event.getBreezeCustomPanel();
                        // Builds the request as one "1" or "0" per band in wList order, joined by
                        // ";". For example, three bands with only the last included give "0;0;1".
                        // The request always lists every band; it is never shortened to "1".
                        StringBuilder stringBuilder = new StringBuilder();
						for (SelectWavelengthPanelStep.WavelengthClass wc : breezeCustomPanel.getWList()) {
							if (!stringBuilder.isEmpty()) {
								stringBuilder.append(";");
							}
							stringBuilder.append(wc.isIncluded() ?  "1" : "0");
						}
						String request = stringBuilder.toString();
						// The listener's return value stands for what the camera really uses, and
						// the rest of this action works from it rather than from the request.
						String actual = wavelengthSelectionListener.updateInformation(request);
						// A null result means the two strings are exactly equal. Otherwise both
						// are summarized in a warning dialog.
						String s = compareActualAndRequested(request, actual, allBandNames);
						if (s != null) {
							BreezeOptionDialog.showDialog(frame, MessageType.WARNING_OPTION.createConfig()
									.setTitle("Mismatch detected")
									.setColor(BreezeType.Settings.getColor())
									.setText(s));
						}
						// The label shows the camera's reply even after a mismatch, so it reflects
						// the camera and not the request.
						infoOnCurrentSelectionLabel.setText(summarizeBands(actual, allBandNames));
						infoOnCurrentSelectionLabel.repaint();
					}));
		}), c);

		c = new GridBagConstraints();
		c.gridx = 3;
		c.weightx = 1;
		c.anchor = GridBagConstraints.NORTHWEST;
		c.insets = new Insets(0, 5, 0, 0);
		// Sends the typed text to the listener unchanged. Unlike Edit, this path neither compares
		// the reply nor changes the summary label.
		BreezeButton importAsCsvButton = EntryMainHelper.createSmallTextButton("Import as CSV", () -> BreezeOptionDialog.showDialog(frame, MessageType.INPUT_OPTION.createConfig()
				.setColor(BreezeType.Settings.getColor())
				.setTitle("Enter CSV ROI")
				.setText("Spectral region of interest per wavelength as csv (example: 0;0;1) - or 1 for all bands")
				.setInputObject(remoteCamera.getSpectralROI())
				.setActionListener(event -> wavelengthSelectionListener.updateInformation(event.result().toString()))));
		// Fixes the button width at 120 while keeping its natural height.
		importAsCsvButton.setPreferredAndMinimumSize(120, importAsCsvButton.getPreferredSize().height);
		add(importAsCsvButton, c);
	}

	/**
	 * Yields exactly one flag per band. The lone string "1" means all bands. Otherwise the string
	 * is split on ";", and band i counts as included only when its trimmed token is exactly "1".
	 * Missing tokens count as excluded and extra tokens are ignored. For example, "1; 0" with
	 * three bands gives [true, false, false], and an empty string gives all false.
	 */
	private static List<Boolean> getIncluded(String s, BandNames allBandNames) {
		int noOfBands = allBandNames.size();
		if ("1".equals(s)) {
			return Collections.nCopies(noOfBands, true);
		}
		String[] split = s.split(";");
		return IntStream.range(0, noOfBands).mapToObj(i -> i < split.length && split[i].trim().equals("1")).toList();
	}

	/**
	 * Returns null when the strings are equal (Objects.equals, so two nulls also match). Otherwise
	 * it returns the warning text with both sides summarized.
	 */
	private static String compareActualAndRequested(String expected, String returned, BandNames allBandNames) {
		if (Objects.equals(expected, returned)) {
			return null;
		}
		return "Mismatch detected. Camera reported different band settings than requested.\n\n" +
				"Expected: " + summarizeBands(expected, allBandNames) + "\n" +
				"Actual: " + summarizeBands(returned, allBandNames);
	}

	/**
	 * Produces one of three forms. The first is "All included " when every flag is set, which also
	 * covers zero bands, since allMatch on an empty list is true. The second is "Included: first -
	 * last nm (k of n) " for a single unbroken run. The third is "k of n included ". For example,
	 * with six bands, "0;1;1;1;0;0" gives a run over bands 1 to 3 and "(3 of 6)". With three
	 * bands, "1;0;1" finds a gap at index 2 and gives "2 of 3 included ".
	 */
	private static String summarizeBands(String request, BandNames allBandNames) {
		List<Boolean> includedCollection = getIncluded(request, allBandNames);
		boolean allIncluded = includedCollection.stream().allMatch(b -> b);
		if (allIncluded) {
			return "All included ";
		}
		boolean contiguous = true;
		int prevIndex = -1;
		int firstIncluded = includedCollection.size();
		int lastIncluded = -1;
		// The loop stops at the first gap. firstIncluded and lastIncluded are therefore only
		// complete when contiguous is still true, which is the only case that reads them.
		for (int i = 0; i < includedCollection.size(); i++) {
			if (includedCollection.get(i)) {
				if (i < firstIncluded) {
					firstIncluded = i;
				}
				if (i > lastIncluded) {
					lastIncluded = i;
				}
				// An included band that does not directly follow the previous included one breaks
				// the run.
				if (prevIndex >= 0 && prevIndex != i - 1) {
					contiguous = false;
					break;
				} else {
					prevIndex = i;
				}
			}
		}
		// The excluded count walks the whole list separately, so the early break above does not
		// affect it.
		int excluded = 0;
		for (Boolean b : includedCollection) {
			if (!b) {
				excluded++;
			}
		}
		// When nothing is included, contiguous stays true while firstIncluded equals the list size
		// and lastIncluded is -1, so the count form is used instead of getFormated.
		return contiguous && lastIncluded >= 0 ? "Included: " + allBandNames.getFormated(firstIncluded) + " - " + allBandNames.getFormated(lastIncluded) + " nm (" +
				(includedCollection.size() - excluded) + " of " + includedCollection.size() + ") " :
				(includedCollection.size() - excluded) + " of " + includedCollection.size() + " included ";
	}

	/**
	 * Shows the input panel in its own frame with six dummy bands and no camera. A sample is
	 * passed, so the spectral plot branch is built as well.
	 */
	static void main() {
		JFrame jf = new JFrame();
		jf.setTitle("Spectrum selection");
		jf.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		BandNames bandNames = new BandNames("1", "2", "3", "4", "5", "6");
		// The anonymous subclass supplies the same band names, so the plot's x values line up with
		// the table rows.
		final MeasurementWithoutIO iioMeas = new MeasurementWithoutIO() {
			@Override
			public BandNames getBandNames() {
				return bandNames;
			}
		};
		RootSample rootSample = new RootSample();

		iioMeas.replaceRootSample(rootSample);
		// Six profile values, one per dummy band, give the plot a visible zigzag line.
		rootSample.getSamplePath().setAverageProfile(new float[]{1f, 2f, 1f, 2f, 1f, 2f});
		jf.getContentPane().add(new SpectralROIInputPanel(bandNames, getIncluded("1", bandNames), rootSample), BorderLayout.CENTER);
		jf.setSize(1000, 500);
		jf.setLocationRelativeTo(null);
		jf.setVisible(true);

	}

	/**
	 * Callback contract: it receives an ROI string and returns the ROI string the camera reports
	 * after applying it.
	 */
	public interface WavelengthSelectionListener {
		String updateInformation(String request);
	}

	/**
	 * Dialog content for editing the ROI: a wavelength table, an information panel and, when a
	 * sample is given, a spectral plot.
	 */
	public static class SpectralROIInputPanel extends AbstractBreezeCustomPanel {

		private final WavelengthBreezeTable wavelengthTablePanel = new WavelengthBreezeTable();
		private final SelectInformationPanel selectInformationPanel = new SelectInformationPanel();
		/**
		 * The same WavelengthClass objects are handed to the table. Table edits therefore change
		 * these entries directly, and getResult and the Edit action read them back.
		 */
		@Getter
		private final ArrayList<SelectWavelengthPanelStep.WavelengthClass> wList = new ArrayList<>();
		/**
		 * Stays null when no sample is given, which is why every repaint of it is guarded.
		 */
		private WavelengthSpectralPlot spectralPlot;

		/**
		 * Converts the array to a List<Boolean> and delegates, so both constructors share one
		 * setup path.
		 */
		public SpectralROIInputPanel(BandNames bandNames, boolean[] actualInitialValues, Sample sample) {
			this(bandNames, IntStream.range(0, actualInitialValues.length).mapToObj( i -> BooleanUtils.toBoolean(actualInitialValues[i])).toList(), sample);
		}

		public SpectralROIInputPanel(BandNames bandNames, List<Boolean> includedInitialValues, Sample sample) {
			super();
			setLayout(new GridBagLayout());
			setOpaque(false);

			int y = 0;

			JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			buttonPanel.setOpaque(false);
			GridBagConstraints c = new GridBagConstraints();
			c.gridy = y++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.anchor = GridBagConstraints.WEST;
			c.insets = new Insets(10, 20, 0, 0);
			add(buttonPanel, c);

			buttonPanel.add(EntryMainHelper.createButton("Include", "include", () -> changeIncluded(true, false)));
			buttonPanel.add(EntryMainHelper.createButton("Include Only", "include_only", () -> changeIncluded(true, true)));
			buttonPanel.add(EntryMainHelper.createButton("Exclude", "exclude", () -> changeIncluded(false, false)));


			// The table gets its model here, before any rows are set on it further down.
			wavelengthTablePanel.initTable(new SelectWavelengthPanelStep.WavelengthTableModel(false, index -> 0), null, false);


			// After table changes, refreshes the information panel and the plot so both match the
			// current flags.
			wavelengthTablePanel.addIntervalListener(new int[]{0}, () -> {
				selectInformationPanel.updateInformation(wavelengthTablePanel);
				if (spectralPlot != null) {
					spectralPlot.repaint();
				}
			});
			// Creates one entry per band name, indexed by position. Initial flags are applied only
			// where the given list is long enough; other entries keep the WavelengthClass default.
			for (int i = 0; i < bandNames.size(); i++) {
				SelectWavelengthPanelStep.WavelengthClass wc = new SelectWavelengthPanelStep.WavelengthClass(bandNames.getFormated(i), wList.size());
				if (wc.index < includedInitialValues.size()) {
					wc.setIncluded(includedInitialValues.get(wc.index));
				}
				wList.add(wc);
			}
			// Passes the first entry as the initial one, or null when there are no bands.
			wavelengthTablePanel.setTableList(wList, wList.isEmpty() ? null : wList.getFirst());

			selectInformationPanel.updateInformation(wavelengthTablePanel);

			BreezeSplitPane pane = new BreezeSplitPane();
			pane.setLeftComponent(wavelengthTablePanel);
			// With a sample, the right side stacks the information panel above the plot. Without
			// one, it shows only the information panel.
			if (sample != null) {
				spectralPlot = new WavelengthSpectralPlot(BreezeFrame.getInstance(), wavelengthTablePanel, wavelengthTablePanel.getBackground(), null);
				wavelengthTablePanel.addSpectralPlotInteraction(spectralPlot);

				Measurement meas = sample.measurement();
				float[] spectrum = sample.getPath().getAverageProfile();

				ArrayList<DataWrapper> data = new ArrayList<>();

				// The x values are the measurement's band names as floats and the y values are the
				// average profile. A null profile leaves the plot with an empty data list.
				if (spectrum != null) {
					final DataWrapper wrapper = new DataWrapper(meas.getBandNames().toFloatArray(), spectrum, "");
					wrapper.setColor(RtPerfectSpread.generateColor(0));

					wrapper.setStroke(new BasicStroke(4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f));

					data.add(wrapper);

				}

				spectralPlot.setData(data);


				BreezeSplitPane spectrumPanel = new BreezeSplitPane(JSplitPane.VERTICAL_SPLIT);
				spectrumPanel.setTopComponent(selectInformationPanel);
				spectrumPanel.setBottomComponent(spectralPlot);
				pane.setRightComponent(spectrumPanel);
			} else {
				pane.setRightComponent(selectInformationPanel);
			}

			c = new GridBagConstraints();
			c.gridy = y;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			c.weighty = 1;
			c.insets = new Insets(10, 20, 10, 20);
			add(pane, c);


			// The dialog is wider (0.85 of the frame rather than 0.5) when it has to fit the plot.
			BreezeFrame.setRelativeSize(this, sample != null ? 0.85 : 0.5, 0.85);
		}

		/**
		 * Used by the three buttons. With excludeFirst, every row is cleared before the selected
		 * rows are set, which gives "Include Only". Without it, only the selected rows change. The
		 * table, information panel and plot are then refreshed.
		 */
		private void changeIncluded(boolean included, boolean excludeFirst) {
			JTable table = wavelengthTablePanel.getTable();
			if (excludeFirst) {
				for (int i = 0; i < table.getRowCount(); i++) {
					((BreezeIntervalClass) table.getValueAt(i, 0)).setIncluded(false);
				}
			}
			for (BreezeIntervalClass bic : (List<BreezeIntervalClass>) wavelengthTablePanel.getSelectedValues()) {
				bic.setIncluded(included);
			}

			wavelengthTablePanel.repaint();
			selectInformationPanel.updateInformation(wavelengthTablePanel);
			if (spectralPlot != null) {
				spectralPlot.repaint();
			}
		}

		@Override
		public boolean[] getResult() {
			boolean[] ret = new boolean[wList.size()];
			for (int i = 0; i < wList.size(); i++) {
				ret[i] = wList.get(i).isIncluded();
			}
			return ret;
		}

		@Override
		public boolean usePreferredSize() {
			return true;
		}
	}
}
