/*
 * Lets the user pick the three spectral bands shown as red, green and blue. Each colour has a
 * slider group that pairs a one-based number field with a zero-based slider. When a measurement is
 * given, a spectral plot above the sliders marks the chosen bands with dashed lines and is redrawn
 * on each slider change. The static setRgbBands opens this panel as a confirm dialog for the first
 * measurement's header. On confirm it writes the chosen bands into every listed measurement's
 * header, rebuilds thumbnails and reloads under a cancellable progress dialog, then runs the
 * caller's callback. main shows the panel in a frame with in-memory data.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import se.telsatia.breeze.common.util.RtPerfectSpread;
import se.telsatia.breeze.common.util.average.AveragePlotPanel;
import se.telsatia.breeze.common.util.average.BreezeSpectralPlot;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.common.util.type.BandNames;
import se.telsatia.breeze.common.util.type.RgbBands;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.RootSample;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.BreezeMainPanel;
import se.telsatia.breeze.frontend.common.entry.ThumbnailManager;
import se.telsatia.breeze.frontend.common.swing.BreezeInputField;
import se.telsatia.breeze.frontend.common.swing.BreezeInputFieldHelper;
import se.telsatia.breeze.frontend.common.swing.BreezeLabel;
import se.telsatia.breeze.frontend.common.swing.BreezeSlider;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeCustomPanel;
import se.telsatia.breeze.frontend.common.swing.dialog.AbstractBreezeDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeOptionDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressDialog;
import se.telsatia.breeze.frontend.common.swing.dialog.BreezeProgressManager;
import se.telsatia.breeze.frontend.common.swing.dialog.ProgressAction;
import se.telsatia.breeze.frontend.common.swing.validator.NumericMinMaxValidator;
import se.telsatia.breeze.test.stubs.MeasurementWithoutIO;
import se.telsatia.map.common.update.UpdateHelper;
import se.telsatia.map.plot.spectral.AbstractPlotPanel;
import se.telsatia.map.plot.spectral.DataWrapper;

public class RgbBandPanel extends AbstractBreezeCustomPanel{

	private final RgbBandSlider redSlider;
	private final RgbBandSlider greenSlider;
	private final RgbBandSlider blueSlider;
	/**
	 * Null when no measurement was given, which is why the slider callback checks it before
	 * redrawing.
	 */
	private SpectrumRgbBandsPlot rgbBandsPlot;
	
	public RgbBandPanel(BreezeFrame frame, RgbBands rgbBands, BandNames bandNames, Measurement measurement) {
		setLayout(new GridBagLayout());
		setOpaque(false);
	
		int pos = 0;
		// Without a measurement there is no plot, so the panel is shorter and the sliders start at
		// row 0.
		if(measurement != null) {
			setPreferredSize(new Dimension(650, 650));
			add(rgbBandsPlot = new SpectrumRgbBandsPlot(frame, bandNames, rgbBands, measurement), GridBagHelper.create(0, pos++, 1.0, 1.0, 1, new Insets(5, 0, 0, 0)));
		}else {
			setPreferredSize(new Dimension(650, 550));
		}
		// Run by each slider's change listener, it reads all three current bands so the plot
		// markers follow whichever slider moved.
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if(rgbBandsPlot != null) {
					rgbBandsPlot.setRgbBands(getRgbBands());
				}
			}
		};
		// rgbBands holds zero-based band indices in red, green, blue order.
		add(redSlider = new RgbBandSlider("Red", Color.red, rgbBands.get(0), bandNames, runnable), GridBagHelper.createWithWeigthX1(pos++, new Insets(5, 0, 0, 0)));
		add(greenSlider = new RgbBandSlider("Green", Color.green, rgbBands.get(1), bandNames, runnable), GridBagHelper.createWithWeigthX1(pos++, new Insets(5, 0, 0, 0)));
		add(blueSlider = new RgbBandSlider("Blue", Color.blue, rgbBands.get(2), bandNames, runnable), GridBagHelper.createWithWeigthX1(pos++, new Insets(5, 0, 0, 0)));
		
		
		
	}
	
	
	@Override
	public Object getResult() {
		// Makes each band field fire its change handling so the sliders follow the typed numbers.
		// The result itself is null, and callers read getRgbBands instead.
		redSlider.triggerChange();
		greenSlider.triggerChange();
		blueSlider.triggerChange();
		return null;
	}
	
	@Override
	public boolean registerEnterAction() {
		return false;
	}

	@Override
	public boolean usePreferredSize() {
		return true;
	}
	
	public RgbBands getRgbBands() {
		// Each band comes from its number field, converted from one-based to zero-based.
		return new RgbBands(redSlider.getBand(), greenSlider.getBand(), blueSlider.getBand());
	}
	
	
	public static void setRgbBands(BreezeMainPanel mainPanel, List<Measurement> measurements, Runnable runnable) {

		// List.getFirst throws on an empty list, so at least one measurement is required. Its
		// header alone supplies the starting bands and band names.
		Measurement measurement = measurements.getFirst();
		
		RawHeader header = measurement.rawFileThrowIfNotExists().header();
		
		BreezeFrame frame = mainPanel.getFrame();
		BreezeOptionDialog.showDialog(frame, AbstractBreezeDialog.MessageType.CONFIRM_OPTION.createConfig().setColor(mainPanel.getPageColor()).setTitle("Set RGB bands")
				.setCustomPanel(new RgbBandPanel(frame, header.rgbBands(), header.bandNames(), measurement)).setActionListener(e -> {
					RgbBandPanel panel = (RgbBandPanel) e.getBreezeCustomPanel();
					RgbBands updateRgbBands = panel.getRgbBands();
					// The chosen bands are captured before the progress action starts, so every
					// measurement gets the same bands.
					BreezeProgressDialog.startProgressWithCancel(frame, new ProgressAction() {
						@Override
						public void runAction() {
							BreezeProgressManager progressManager = getProgressManager();
							int groupIdx = progressManager.setGroupMaximumAndReset(measurements.size());
							for(Measurement measurement : measurements) {
								
								// The cached image is dropped before the header changes so the
								// thumbnail rebuilt below uses the new bands. The measurement is
								// then reloaded to pick up the saved header.
								ThumbnailManager.deleteAndRemoveMeasurementImageFromCache(measurement);
							
								RawHeader header = measurement.rawFile().header();
								header.setRgbBands(updateRgbBands);
								header.save();
								
								measurement.updateThumbnail(progressManager);
								
								measurement.reload(true);
								
								progressManager.incStepGroup(groupIdx);
								
							}
							// The callback runs inside the progress action, after the loop over
							// all measurements.
							runnable.run();
						}
					}, "Updating image");
				}));
		
	}

	
	/**
	 * One colour's band chooser. The number field is the source of getBand, and the slider and
	 * wavelength label only exist when band names are known.
	 */
	private static class RgbBandSlider extends JPanel {

		private final BreezeInputField bandTextField = new BreezeInputField.Number("Band", "", "");
		private final BreezeLabel wavelengthLabel = new BreezeLabel("", false, 14);
		private final BreezeSlider bandSlider = new BreezeSlider();
		
		public RgbBandSlider(String text, Color c, int band, BandNames bandNames, Runnable action) {
			super(new GridBagLayout());
			setOpaque(false);
			
			setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForegroundMoreDifuse()), text, TitledBorder.LEADING,TitledBorder.DEFAULT_POSITION, new Font("Tahoma", Font.PLAIN, 14), BreezeTheme.getInstance().getLabelForeground()));
			
			JPanel cPanel = new JPanel();
			cPanel.setPreferredSize(new Dimension(20, 20));
			cPanel.setBorder(BorderFactory.createLineBorder(BreezeTheme.getInstance().getLabelForeground()));
			cPanel.setBackground(c);
			GridBagConstraints cPanelConstraints = GridBagHelper.create(0, new Insets(5, 5, 0, 0));
			cPanelConstraints.gridx=0;
			cPanelConstraints.fill = GridBagConstraints.NONE;
			cPanelConstraints.anchor = GridBagConstraints.NORTHWEST;
			add(cPanel, cPanelConstraints);
			
			
			bandTextField.setFormat(BreezeInputFieldHelper.Format.OneRow);
			bandTextField.setPreferredSize(new Dimension(150, 30));
			
			// Shown one-based, so band index 0 displays as 1.
			bandTextField.setValue(band + 1);
			if(bandNames != null) {
				// Typed values are limited to 1..band count, and each change moves the slider to
				// value-1. The slider's own listener then rewrites the field and runs the action.
				bandTextField.addValidator(new NumericMinMaxValidator(1.0, bandNames.size()));
				bandTextField.addChangeListener(e -> {
					bandSlider.setValue(e.getValueInt() - 1);
				});
			}
			
			
			GridBagConstraints bandTextFieldConstraints = GridBagHelper.create(0, new Insets(0, 10, 0, 0));
			bandTextFieldConstraints.gridx=1;

			// Without band names there is no slider or label, so the number field takes the free
			// width.
			if(bandNames != null) {
				bandTextFieldConstraints.fill = GridBagConstraints.NONE;
				
			}else {
				bandTextFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
				bandTextFieldConstraints.weightx = 1;
			}
			bandTextFieldConstraints.anchor = GridBagConstraints.NORTHWEST;
			add(bandTextField, bandTextFieldConstraints);

			if(bandNames != null) {
				
				wavelengthLabel.setPreferredSize(new Dimension(80, 25));
				wavelengthLabel.setText(" "+bandNames.getFormated(band));
				
				GridBagConstraints wavelengthLabelConstraints = GridBagHelper.create(0, new Insets(0, 0, 0, 10));
				wavelengthLabelConstraints.gridx=2;
				wavelengthLabelConstraints.fill = GridBagConstraints.NONE;
				wavelengthLabelConstraints.anchor = GridBagConstraints.NORTHEAST;
				add(wavelengthLabel, wavelengthLabelConstraints);
				
				bandSlider.setFocusable(false);
				Hashtable<Integer, JLabel> labelTable = new Hashtable<>();
				// About five labels are spread over the slider. For example, 12 bands give a step
				// of ceil(2.4)=3 with labels at 0, 3, 6 and 9, while 5 bands label every band.
				int labelSteps = (int) Math.ceil(bandNames.size() / 5d);
				for(int i = 0; i < bandNames.size(); i+=labelSteps) {
					JLabel label = new JLabel(bandNames.getFormated(i));
					label.setFont(new Font("Tahoma", Font.PLAIN, 12));
					label.setForeground(BreezeTheme.getInstance().getLabelForeground());
					labelTable.put(i, label);
				}
				bandSlider.setOpaque(false);
				bandSlider.setLabelTable(labelTable);
				bandSlider.setPaintLabels(true);
				
				// The slider range is the zero-based band index 0..size-1.
				bandSlider.setMaximum((bandNames.size() - 1));
				bandSlider.setMinorTickSpacing(1);
				bandSlider.setMajorTickSpacing(labelSteps);
				
				// The start value is set before the listener is added, so building the slider does
				// not run the action while the other sliders are still unassigned.
				bandSlider.setValue(band);
				bandSlider.addChangeListener(e -> {
					bandTextField.getTextField().setFormatedNumber(bandSlider.getValue() + 1);

					wavelengthLabel.setText(" "+bandNames.getFormated(bandSlider.getValue()));

					action.run();
				});
				
				bandSlider.setPreferredSize(new Dimension(0, 30));
				
				GridBagConstraints labelConstraints = GridBagHelper.createWithWeigthX1(1, new Insets(10, 0, 10, 0));
				labelConstraints.gridwidth = GridBagConstraints.REMAINDER;
				add(bandSlider, labelConstraints);
			}
			
		}


		public void triggerChange() {
			bandTextField.triggerChange(true);
		}
		
		public int getBand() {
			return bandTextField.getValueInt() - 1;
		}

	}
	
	/**
	 * Plots the average spectrum of each sample area, or of the root sample when there are none,
	 * with band names as x values and dashed markers at the RGB bands.
	 */
	public static class SpectrumRgbBandsPlot extends BreezeSpectralPlot{

		private final BandNames bandNames;
		private RgbBands rgbBands;
		
		public SpectrumRgbBandsPlot(BreezeFrame frame, BandNames bandNames, RgbBands rgbBands, Measurement measurement){
			super(frame);
			
			this.bandNames = bandNames;
			this.rgbBands = rgbBands;
			
			setXdesc("Wavelength");
			
			// Non-numeric band names are handed over as the axis value names; numeric ones pass
			// null.
			setValues(bandNames.isNumber() ? null : bandNames.toArray());
			
			// one average curve per sample area, or the root sample when there are none
			ArrayList<DataWrapper> list = new ArrayList<>();
			
			float[] fr = bandNames.toFloatArray();
			
			if(measurement.sampleAreas.size() > 0) {
				for(Sample sample : measurement.sampleAreas) {
					list.add(createWrapper(fr, sample));
				}	
			}else {
				list.add(createWrapper(fr, measurement.getRootSample()));
			}
			setData(list);
		}

		/**
		 * Pairs the band x values with the sample's average profile. Area samples get their own
		 * colour and name, and others get the theme's label colour.
		 */
		public static DataWrapper createWrapper(float[] fr, Sample sample) {
			float[] range = sample.getSamplePath().getAverageProfile(); // return the corresponding spec value at each wavelength

			DataWrapper wr = new DataWrapper(fr, range, "Average");
			
			if(sample instanceof AveragePlotPanel.SampleArea area) {
				wr.setColor(area.getColor());
				wr.setName(area.getName());
			}else {
				wr.setColor(BreezeTheme.getInstance().getLabelForeground());
			}
			
			return wr;
		}
		
		public void setRgbBands(RgbBands rgbBands) {
			this.rgbBands = rgbBands;
			// Stores the new bands and redraws so paintLocal moves the markers.
			contentPaint();
		}
		
		// draws a dashed vertical marker at each selected RGB band
		public void paintLocal(Graphics2D g2d, AbstractPlotPanel.PlotArea pa) {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
	                RenderingHints.VALUE_ANTIALIAS_ON);
			g2d.setRenderingHint(RenderingHints.KEY_RENDERING,
	                RenderingHints.VALUE_RENDER_QUALITY);
			g2d.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
	                RenderingHints.VALUE_STROKE_PURE);
			double[] point = new double[2];
			if(hasData()) {
				// The three selected bands are turned into x values using the band names; markers
				// are drawn only when the plot has data.
				float[] valueArray = rgbBands.getValueArray(bandNames, 3);
				g2d.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10, new float[] {5, 5} , 0));
				for(int i = 0; i < valueArray.length; i++) {
					// Each marker uses the matching RGB colour at alpha 128, so the curves stay
					// visible beneath it.
					g2d.setColor(RtPerfectSpread.withAlpha(RgbBands.RgbColors[i], 128));
					// Only the screen x is used, and the line spans from sy down the full plot
					// area height.
					Real2Screen(point, valueArray[i], 0);
					g2d.drawLine((int) point[0], sy, (int) point[0], sy + pa.height);
				}
			}
		}
		
	}
	
	/**
	 * Runs the panel on its own with five bands named 100 to 500, a five-point average profile and
	 * bands 1, 2 and 3, which the fields show as 2, 3 and 4.
	 */
	public static void main(String[] args) {
		BreezeFrame frame = new BreezeFrame(UpdateHelper.Product.Unknown);
		frame.setTitle("Set RGB bands");
		frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

		MeasurementWithoutIO measurement = new MeasurementWithoutIO();
		RootSample sample = new RootSample();
		sample.getSamplePath().setAverageProfile(new float[] {.1f, .2f, .1f, .4f, .1f});
		measurement.replaceRootSample(sample);
		RgbBandPanel content = new RgbBandPanel(frame, new RgbBands(1, 2, 3), new BandNames("100", "200", "300", "400", "500"), measurement);
		frame.add(content);
		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}
	
}
