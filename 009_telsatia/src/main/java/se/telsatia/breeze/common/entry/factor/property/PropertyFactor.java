/*
 * Models a quantitative factor with a unit, a min/max range inherited as minMax, and an optional
 * default value. Text input is parsed with RtDataFormat and stored per sample in its SampleValues,
 * or removed when it cannot be parsed. Stored values are normalised through minMax and then drive
 * a colour-table lookup and a filled-bar rendering. appendXMLSettings writes the unit, range and
 * default, and a LimitConfiguration may supply a different range through getMinMax.
 */
package se.telsatia.breeze.common.entry.factor.property;

import java.awt.Color;
import java.awt.Graphics;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.entry.sample.SampleValues;
import se.telsatia.breeze.common.entry.tree.functiontree.AbstractBreezeFunction;
import se.telsatia.breeze.common.entry.tree.functiontree.ThumbnailDescriptor;
import se.telsatia.breeze.common.util.BreezeColor;
import se.telsatia.breeze.common.util.MinMax;
import se.telsatia.breeze.common.util.RtDataFormat;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.LimitConfiguration;
import se.telsatia.breeze.entry.workflow.PropertyLimit;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.Thumbnail;
import se.telsatia.breeze.frontend.common.swing.table.thumbnail.ThumbnailProperty;

public class PropertyFactor extends Factor<PropertyFactor> {
	
	public final static String XML_NODENAME = "quantitative";
	
	/**
	 * Stays null when built from XML attributes; the name-based constructors default it to "%".
	 */
	private String unit = null;
	/**
	 * Null means no default, which appendXMLSettings writes as an empty "default" element.
	 */
	private Float defaultValue = null;

	public PropertyFactor(NamedNodeMap attributes)
	{
		super(attributes);
	}

	/**
	 * Each call gets a freshly generated uid.
	 */
	public PropertyFactor(String name) {
		this(name, UniqueUID.getUniqueId());
	}

	public PropertyFactor(String name, String uid) {
		this(name, uid, "%");
	}

	public PropertyFactor(String name, String uid, String unit) {
		super(name, uid);
		this.unit = unit;
	}
	
	@Override
	public void appendXMLSettings(Element node)
	{
		node.setAttribute("unit", getUnit());
		// The low and high elements appear only when a range is set, but the default element is
		// always written.
		if(minMax != null) {
		 	XmlParserHelper.addElement(node, "low", Float.toString(minMax.min()));
		 	XmlParserHelper.addElement(node, "high", Float.toString(minMax.max()));
		}
		
		XmlParserHelper.addElement(node, "default", defaultValue!=null ? RtDataFormat.toString(defaultValue) : "");
	}
	
	@Override
	public PropertyFactor clone()
	{
		// The clone is built from the name alone, so it gets a new uid. It copies the unit, both
		// range bounds and the default.
		PropertyFactor clone = new PropertyFactor(getName());
		clone.setUnit(unit);
		clone.setMin(minMax.min());
		clone.setMax(minMax.max());
        clone.setDefaultValue(defaultValue);
		return clone;
	}
	
	public Float getDefaultValue() {
        return defaultValue;
    }


	@Override
    public String getEntryString(BasicSample sample) {
		// The value and unit are joined with no space between them, as in "Fat 12.5%".
		return getName() + " " + getStringValue(sample) + getUnit(); 
	}


	@Override
	public float getFloatValue(String rtStr) {
		// Null and unparsable text (NaN) both give 0, so here a missing value cannot be told apart
		// from zero.
		if(rtStr != null) {
		    double result = RtDataFormat.toNumber(rtStr);
		    
		    if(Double.isNaN(result)) {
		        return 0;
		    } else {
		        return (float) result;
		    }
		}
		
		return 0;
	}
    
	/**
	 * Return the normalised float value of the property in the sample.
	 * 
	 * @param sample
	 * @return
	 */
	public Float getNormalisedFloatValue( BasicSample sample ) {
	    // A sample without a value yields null, which the overload passes through unchanged.
	    return getNormalisedFloatValue(sample.getVariableValue(this));
    }

	/**
	 * Return the normalised float value of the property.
	 * 
	 * @param value
	 * @return
	 */
	public Float getNormalisedFloatValue( Float value) {
        if(value != null) {
            // Uses this factor's own minMax, not a range from a LimitConfiguration.
            return minMax.normalise(value);
        } else {
            return null;
        }
    }

	
	@Override
	protected String getStringValue(BasicSample sample, int fractionDigits) {
		Float val = sample.getSampleValues().getValue(this);
		// An absent value becomes an empty string, not "0".
		return val != null ? RtDataFormat.toString(val, fractionDigits) : "";
	}
	
	@Override
	public boolean isMissing(BasicSample sample) {
		// setValue removes the stored value for empty or unparsable text, so such input also
		// counts as missing.
		return sample.getSampleValues().getValue(this) == null;
	}

	@Override
	public String getType() {
		return "Property";
	}

	public String getUnit() {
		return unit;
	}
	
    public void setDefaultValue(Float defaultValue) {
        this.defaultValue = defaultValue;
    }


	public void setUnit(String unit) {this.unit = unit;}
	
	@Override
    public void setValue(String val, BasicSample sample) {
	    SampleValues values = sample.getSampleValues();
		
		// Unlike getFloatValue, empty or non-numeric input removes the stored value instead of
		// storing 0.
		if(val != null && val.length() > 0) {
			double resVal = RtDataFormat.toNumber(val);
			
			if(Double.isNaN(resVal)) {
				values.removeValue(this);	
			} else {
				values.setValue(this, (float)resVal);
			}
		} else {
			values.removeValue(this);
		}
	}

	@Override
	public String toString() {
	    // For example, name "Fat" with unit "%" gives "Fat (%)", while a null or empty unit gives
	    // just the name.
	    if(unit != null && unit.length() > 0) {
	        return getName() + " (" + unit + ")";
	    } else {
	        return getName();
	    }
	}

	/**
	 * Return a theme color of the property in a sample based on a color table.
	 * 
	 * @param sample
	 * @param colorTable
	 * @return
	 */
	public Color getColor( BasicSample sample, int[][] colorTable ) {
		return getColor(getNormalisedFloatValue(sample), colorTable);
	}

	/**
	 * Return a theme color based on the value and color table.
	 * 
	 * @param normalisedFloatValue
	 * @param colorTable
	 * @return
	 */
	public static Color getColor( Float normalisedFloatValue, int[][] colorTable ) {
        // A null value falls back to row 0. Each table row must hold at least three entries, used
        // as red, green and blue.
        int colorIndex = normalisedFloatValue != null ? BreezeColor.toRGB(normalisedFloatValue) : 0;
        int[] rgb = colorTable[colorIndex];
        return new Color(rgb[0], rgb[1], rgb[2]);
    }

	public MinMax getMinMax( LimitConfiguration conf ) {
		if(conf != null) {
			// A limit configured for this factor overrides the factor's own range. Without a
			// configuration or a matching limit, the own range is used.
			PropertyLimit limit = conf.getWrapper(this);
			
			if(limit != null) {
				return limit.getMinMax();
			} else {
				return getMinMax();
			}
		} else {
			return getMinMax();
		}
	}
	
    @Override
    public Thumbnail createThumbnail(Measurement measurement, Sample sample, AbstractBreezeFunction fun,
            BasicAnalyse an, boolean selected, boolean clickable) {
        // fun must be a ThumbnailQuantificationDescriptor, or the cast throws ClassCastException.
        return new ThumbnailProperty(measurement, sample, an, fun, this, ((ThumbnailDescriptor.ThumbnailQuantificationDescriptor)fun).getSmooth(), selected, clickable);
    }

    public static PropertyFactor createConfidence() {
		// The uid is fixed as "confidence" and the unit is the default "%". Only the maximum is
		// set, to 1.
		PropertyFactor conf = new PropertyFactor("Confidence", "confidence");
		conf.setMax(1.0f);
		
		return conf;
	}
    
    
    /**
     * Render a property value as a filled bar.
     * 
     * @param g
     *          The graphics to render on. 
     * @param normalizedValue
     *          Normalised value to be rendered.
     * @param color
     *          Color for the rendering.
     * @param w
     *          The width of the rendering area
     * @param h
     *          The height of the rendering area
     */
    public static void render(Graphics g, Float normalizedValue, Color color, int w, int h) {
        // A null value draws nothing.
        if(normalizedValue != null) {
            final int hMargin = 10;
            final int vMargin = 10; 
    
            final int width = w - 2*hMargin;
            final int height = h - 2*vMargin;
            final int x = hMargin;
            final int y = vMargin;
            
         // Render indicator
            g.setColor(color);
            // Math.min caps the bar at the full inner width. For example, w=120 with value 0.5
            // gives width 100, and a 50-pixel bar starts at x=10.
            g.fillRect(x, y, (int) (width * Math.min(normalizedValue, 1)), height);
        }
    }

}
