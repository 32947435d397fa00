/*
 * Shows coordinates, sample name, a value and an extra text for the pointer position in an image
 * preview, in either a stacked layout or a single-row layout. setValue clamps the point to the
 * measurement's raw file size and picks its value source by the object's type: a descriptor
 * thumbnail, a factor, a custom tooltip value, or otherwise the raw frame. In row layout, a resize
 * listener hides fields from right to left as the panel narrows.
 */
package se.telsatia.breeze.frontend.common.view.preview;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;
import java.util.List;

import javax.swing.JPanel;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.frame.RawFrame;
import se.telsatia.breeze.common.realtime.descriptor.MwlDescriptor;
import se.telsatia.breeze.common.util.FileHelper;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.average.AveragePlotPanel;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;

/**
 * Display value at current image position.
 */
public class PreviewValuePanel extends JPanel {
	
	/**
	 * These static sizes are passed in the same order to each of the four label fields below.
	 */
	private static int nw = 40;

	private static int vo = 20;

	private static int vw = 500;

	private static int h = 16;

	private static int fs = 12;

	private final BreezeLabelField xyValue = new BreezeLabelField("X,Y", nw, vo, "", vw, h, fs);

	private final BreezeLabelField sampleValue = new BreezeLabelField("Sample", nw, vo, "", vw, h, fs);

	private final BreezeLabelField valueValue = new BreezeLabelField("Value", nw, vo, "", vw, h, fs);

	private final BreezeLabelField nameValue = new BreezeLabelField("", nw, vo, "", vw, h, fs);
	
	/**
	 * Set by update and read by the resize listener; only row layout hides fields.
	 */
	private boolean vertcial;

	/**
	 * Create panel.
	 */
	public PreviewValuePanel() {
		super(new GridBagLayout());

		// The panel starts in the stacked layout.
		update(true);
		
		setBackground(BreezeTheme.getInstance().getPanelBackground());

		addComponentListener(new ComponentAdapter() {

			public void componentResized(ComponentEvent e) {
				// Everything is shown first so that widening the panel restores fields; at width
				// 350, for example, the sample stays visible while the value and name fields are
				// hidden.
				setAllVisible();
				if (!vertcial) {
					int w = getWidth();
					if (w < 200) {
						sampleValue.setVisible(false);
					}
					if (w < 400) {
						valueValue.setVisible(false);
					}
					if (w < 600) {
						nameValue.setVisible(false);
					}
				}
			}
		});
	}

	/**
	 * Adds the four fields again with new constraints; Swing's add moves a component that is
	 * already in this container, so calling update twice does not duplicate fields.
	 */
	public void update(boolean vertical) {
		this.vertcial = vertical;
		if (vertical) {
			setPreferredSize(new Dimension(20, 85));
			setMinimumSize(new Dimension(20, 85));

			// Labels get 40 pixels in the stacked layout and none in the row layout.
			setLabelWidth(40);

			add(xyValue, GridBagHelper.create(0, new Insets(4, 5, 0, 2)));
			add(sampleValue, GridBagHelper.create(1, new Insets(4, 5, 0, 2)));
			add(valueValue, GridBagHelper.create(2, new Insets(4, 5, 0, 2)));
			add(nameValue, GridBagHelper.createLast(3, new Insets(4, 5, 4, 2)));
		}
		else {
			setPreferredSize(new Dimension(85, 18));
			setMinimumSize(new Dimension(85, 18));

			setLabelWidth(0);
			
			add(xyValue, GridBagHelper.create(0, new Insets(2,2,0, 2), true));
			add(sampleValue, GridBagHelper.create(1, new Insets(2,2,0, 2), true));
			add(valueValue, GridBagHelper.create(2, new Insets(2,2,0, 2), true));
			add(nameValue, GridBagHelper.create(3, new Insets(2,2,0, 2), true));
		}
	}
	
	public void setLabelWidth(int width) {
		BreezeLabelField[] lbls = new BreezeLabelField[] {xyValue, sampleValue, valueValue, nameValue};
		for (BreezeLabelField lbl : lbls) {
			lbl.setLabelWidth(width);
		}
	}
	
	public void setAllVisible() {
		BreezeLabelField[] lbls = new BreezeLabelField[] {xyValue, sampleValue, valueValue, nameValue};
		for (BreezeLabelField lbl : lbls) {
			lbl.setVisible(true);
		}
	}

	/**
	 * Set panel value for the given point.
	 */
	public void setValue(Measurement m, Point2D pos, Sample sample, Object object) {
		// Negative positions are clamped to 0 before the upper bound is applied.
		int x = (int) Math.max(0, pos.getX());
		int y = (int) Math.max(0, pos.getY());

		if (m != null) {
			// Get measurement file
			RawFile file = m.rawFile();
			if (FileHelper.exists(file)) {
				RawHeader header = file.header();

				// Limit 'x' and 'y'
				x = Math.min(x, header.pixelWidth().value - 1);
				y = Math.min(y, header.frameCount().value - 1);
			}
		}

		// Update value
		xyValue.setValue((x + 1) + ", " + (y + 1));
		nameValue.setValue("");

		// Active descriptor
		if (object instanceof ThumbnailComboBox.ThumbnailWithDescriptor desc) {
			// Set sample name
			sampleValue.setValue(getName(sample));

			// When a sample is under the pointer, the descriptor value comes from the sample;
			// otherwise it comes from prediction data.
			if (sample != null && desc.isObject()) {

				// Get value
				var node = desc.getNode();
				Factor factor = node.getFactor();
				float value = sample.getDescriptorValue(node);

				// Category factor?
				if (factor instanceof CategoryFactor) {
					CategoryFactor cf = (CategoryFactor) factor;

					// Get category
					CatClass cc = cf.getClassByValueIdx((int) value);
					if (cc != null) {
						valueValue.setValue(cc.getName());
					}
					else {
						valueValue.setValue("");
					}
				}
				else {
					// Set value
					valueValue.setValue(RtDataFormat.toString(value, 8));
				}
			}
			else if (m != null && m.hasPrediction()) {
				PredictionValues pv = new PredictionValues(m);

				if (desc.getNode().getFunction() instanceof MwlDescriptor) {
					pv.setBandLayer(desc.getNode(), desc.getAdditionalFactor());

					float value = pv.getValue(x, y);
					// Negative values show "N/A".
					if (value >= 0) {
						nameValue.setValue(value);
					} else {
						nameValue.setValue("N/A");
					}
				}

				// The band layer is read first for the name field, then the plain layer supplies
				// the main value.
				pv.setLayer(desc.getNode(), desc.getAdditionalFactor());

				valueValue.setValue(pv.formatValue(x, y));
			}
			else {
				valueValue.setValue("");
			}
		}
		else if (object instanceof Factor factor) {
			// Value is a factor
			sampleValue.setValue(getName(sample));
			valueValue.setValue(factor.getStringValue(sample));
		}
		else if (object instanceof BasicPreviewPanel.TooltipCustomValue) {
			BasicPreviewPanel.TooltipCustomValue data = (BasicPreviewPanel.TooltipCustomValue) object;

			// Convert to correct range
			xyValue.setValue(((int) (x * data.getScaleX() + 1)) + ", " + RtDataFormat.toString(y * data.getScaleY() + 1));
			sampleValue.setValue(data.getSample(x, y));
			valueValue.setValue(data.getValue(x, y));
		} else {

			// Set sample name
			sampleValue.setValue(getName(sample));
			valueValue.setValue("");

			if (m != null && m.hasData()) {

				// Get measurement file
				RawFile file = m.rawFile();

				// Single band?
				if (file.header().bandCount().value == 1) {
					List<RawFrame> frames = file.readFrames();
					valueValue.setValue(frames.get(y).getFrameValue(0, x));
				}
			}
		}
	}

	/**
	 * Returns "" for null; sample areas use their own name, and any other sample uses its
	 * recursive name.
	 */
	private String getName(Sample sample) {
		if (sample == null) {
			return "";
		}
		else if (sample instanceof AveragePlotPanel.SampleArea area) {
			return area.getName();
		}
		else {
			return sample.getRecursiveName(Sample.DefaultSampleLabel.IDX_SAMPLE);
		}
	}
}
