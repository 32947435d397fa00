/*
 * Shows where the cursor is in a preview image and what lies under it, as four label fields:
 * coordinates, sample name, value and an extra field. update lays the fields out either stacked or
 * in one row. In the one-row layout, a resize listener hides fields from the right as the panel
 * narrows. setValue clamps the point to the measurement's raw size and then chooses how to fill
 * the fields from the kind of image object passed in: a thumbnail with a descriptor, a Factor, a
 * custom tooltip value, or anything else, which reads the raw frame data directly.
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
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.average.AveragePlotPanel;
import se.telsatia.breeze.common.util.raw.RawFile;
import se.telsatia.breeze.common.util.raw.RawHeader;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.frontend.common.swing.BreezeLabelField;
import se.telsatia.breeze.frontend.common.swing.BreezeTheme;
import se.telsatia.breeze.frontend.common.swing.GridBagHelper;

public class PreviewValuePanel extends JPanel {

	/**
	 * Label width, gap, value width, row height and font size given to each of the four fields
	 * when it is built.
	 */
	private static int labelWidth = 40;
	private static int valueOffset = 20;
	private static int valueWidth = 500;
	private static int height = 16;
	private static int fontSize = 12;
	
	private final BreezeLabelField xyValue = new BreezeLabelField("X,Y", labelWidth, valueOffset, "", valueWidth, height, fontSize);
	private final BreezeLabelField sampleValue = new BreezeLabelField("Sample", labelWidth, valueOffset, "", valueWidth, height, fontSize);
	private final BreezeLabelField valueValue = new BreezeLabelField("Value", labelWidth, valueOffset, "", valueWidth, height, fontSize);
	private final BreezeLabelField nameValue = new BreezeLabelField("", labelWidth, valueOffset, "", valueWidth, height, fontSize);
	/**
	 * The layout mode last passed to update; the resize listener only hides fields while this is
	 * false.
	 */
	private boolean vertcial;
	
	public PreviewValuePanel() {
		super(new GridBagLayout());
		
		update(true);
		
		setBackground(BreezeTheme.getInstance().getPanelBackground());
		
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Showing every field first lets a panel that grows wider bring back fields hidden
				// earlier. For example, at width 350 only the value and name fields are hidden,
				// and at 650 all four show.
				setAllVisible();
				if(!vertcial) {
					int width = getWidth();
					if(width < 200) {
						sampleValue.setVisible(false);
					}
					if(width < 400) {
						valueValue.setVisible(false);
					}
					if(width < 600) {
						nameValue.setVisible(false);
					}
				}
			}
		});
	}
	
	/**
	 * Adds the same four fields again with new constraints, so a later call with the other mode
	 * moves them within this panel rather than adding copies.
	 */
	public void update(boolean vertical) {
		this.vertcial = vertical;
		if(vertical) {
			// The stacked layout needs 85 px of height for four rows, and only the last field gets
			// a bottom inset.
			setPreferredSize(new Dimension(20, 85));
			setMinimumSize(new Dimension(20, 85));
			setLabelWidth(40);
			add(xyValue, GridBagHelper.create(0, new Insets(4, 5, 0, 2)));
			add(sampleValue, GridBagHelper.create(1, new Insets(4, 5, 0, 2)));
			add(valueValue, GridBagHelper.create(2, new Insets(4, 5, 0, 2)));
			add(nameValue, GridBagHelper.createLast(3, new Insets(4, 5, 4, 2)));
		}else {
			setPreferredSize(new Dimension(85, 18));
			setMinimumSize(new Dimension(85, 18));
			setLabelWidth(0);
			add(xyValue, GridBagHelper.create(0, new Insets(2, 2, 0, 2), true));
			add(sampleValue, GridBagHelper.create(1, new Insets(2, 2, 0, 2), true));
			add(valueValue, GridBagHelper.create(2, new Insets(2, 2, 0, 2), true));
			add(nameValue, GridBagHelper.create(3, new Insets(2, 2, 0, 2), true));
		}
	}
	
	public void setLabelWidth(int labelWidth) {
		for(BreezeLabelField label : new BreezeLabelField[] {xyValue, sampleValue, valueValue, nameValue}) {
			label.setLabelWidth(labelWidth);
		}
	}
	
	public void setAllVisible() {
		for(BreezeLabelField label : new BreezeLabelField[] {xyValue, sampleValue, valueValue, nameValue}) {
			label.setVisible(true);
		}
	}
	
	public void setValue(Measurement measurement, Point2D p, Sample sample, Object image) {
		// The point is clamped below at 0 and, when raw data exists, above at the last pixel
		// column and last frame. For example, p=(-3, 700) with width 640 and 500 frames gives x=0,
		// y=499, which is shown as "1, 500".
		int x = (int) Math.max(0, p.getX());
		int y = (int) Math.max(0, p.getY());
		if(measurement != null && measurement.hasData()) {
			RawHeader header = measurement.rawFile().header();
			x = Math.min(x, header.pixelWidth().value - 1);
			y = Math.min(y, header.frameCount().value - 1);
		}
		xyValue.setValue((x + 1) + ", " + (y + 1));
		// The name field is cleared up front because only the prediction branch fills it.
		nameValue.setValue("");
		
		if(image instanceof ThumbnailComboBox.ThumbnailWithDescriptor ti) {
			sampleValue.setValue(getName(sample));
			if(sample != null && ti.isObject()) {
				Factor factor = ti.getNode().getFactor();
				// For a sample-level descriptor the stored float is shown directly, or, for a
				// category factor, it is truncated to a class index and shown as that class's
				// name, with an empty value when no class matches.
				float value  = sample.getDescriptorValue(ti.getNode());
				if(factor instanceof CategoryFactor c) {
					CatClass catClass = c.getClassByValueIdx((int) value);
					if(catClass != null) {
						valueValue.setValue(catClass.getName());
					}else {
						valueValue.setValue("");
					}
					
				}else {
					valueValue.setValue(RtDataFormat.toString(value, 8));
				}
			}else if(measurement != null && measurement.hasPrediction()){
				// Without per-sample values, predictions are read at the pixel. For an MWL
				// descriptor the band layer value goes to the name field, where a negative value
				// shows as N/A, and then the main layer value is formatted into the value field.
				PredictionValues values = new PredictionValues(measurement);
				if(ti.getNode().getFunction() instanceof MwlDescriptor) {
					values.setBandLayer(ti.getNode(), ti.getAdditionalFactor());
					float value = values.getValue(x, y);
					if(value >= 0) {
						nameValue.setValue(value);
					}else {
						nameValue.setValue("N/A");
					}
				}
				values.setLayer(ti.getNode(), ti.getAdditionalFactor());
				valueValue.setValue(values.formatValue(x, y));
			}else {
				valueValue.setValue("");
			}
		}else if(image instanceof Factor factor) {
			sampleValue.setValue(getName(sample));
			valueValue.setValue(factor.getStringValue(sample));
		}else if (image instanceof BasicPreviewPanel.TooltipCustomValue tv){
			// A custom tooltip rescales the coordinates: x is truncated to an int while y keeps
			// its fraction. For example, x=10 with scaleX 0.5 shows 6.
			xyValue.setValue(((int) (x * tv.getScaleX() + 1) + ", " + RtDataFormat.toString(y * tv.getScaleY() + 1)));
			sampleValue.setValue(tv.getSample(x, y));
			valueValue.setValue(tv.getValue(x, y));
		}else {
			sampleValue.setValue(getName(sample));
			valueValue.setValue("");
			if(measurement != null && measurement.hasData()) {
				RawFile rawFile = measurement.rawFile();
				// Only single-band raw files show a pixel value. All frames are read, frame y is
				// taken and column x is shown.
				if(rawFile.header().bandCount().value == 1) {
					List<RawFrame> outFrames = rawFile.readFrames();
					valueValue.setValue(outFrames.get(y).getFrameValue(0, x));
				}
			}
			
		}
		
	}
	
	/**
	 * Area samples use their own name; other samples use their recursive name with the sample
	 * label index; null gives an empty string.
	 */
	private String getName(Sample sample) {
		if(sample == null) {
			return "";
		}else if(sample instanceof AveragePlotPanel.SampleArea area) {
			return area.getName();
		}else {
			return sample.getRecursiveName(Sample.DefaultSampleLabel.IDX_SAMPLE);
		}
		
	}
	
}
