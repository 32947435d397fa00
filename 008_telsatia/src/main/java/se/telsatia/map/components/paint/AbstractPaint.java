/*
 * Draws workflow-component shapes with Java2D and turns them into icons. A subclass supplies the
 * body shape, base color, selection outline and a horizontal text offset. This class adds a
 * beveled, gradient-lit "locked" look over that body and draws the centred label. Static
 * getPaintMethod maps an int category code to a new painter, and createIcon renders that painter
 * into a square ARGB image. Per-instance state (componentstate, islocked, switchto, dim) is only
 * read while painting, so the setters must be called before paintComponent or paintText for the
 * change to show.
 */
package se.telsatia.map.components.paint;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public abstract class AbstractPaint {
	
	/**
	 * Category codes for getPaintMethod; NONE, OTHER and any value without a case there map to
	 * null.
	 */
	public static final int NONE = -1;
	public static final int INPUT = 0;
	public static final int DATACONTROL = 1;
	public static final int TRANSFORM = 2;
	public static final int MODEL = 3;
	public static final int OUTPUT = 4;
	public static final int COMPOSITE = 5;
	public static final int VISUALIZATION = 6;
	public static final int CUSTOMEXTLIB = 7;
	public static final int OTHER = 8;
	public static final int TABLE = 9;
	public static final int EVINCE = 10;
	public static final int HISTORY = 11;
	public static final int DATASOURCE = 12;
	public static final int GRAPH = 13;
	public static final int MODELEXTERNAL = 14;
	public static final int PREDICTION = 15;
	public static final int INPUTEXTERNAL = 16;
	public static final int STATISTICS = 17;
	public static final int INPUTMODEL = 18;
	public static final int DOT = 19;
	public static final int DATACONTROLGROUP = 20;
	
    public static final int PORTWIDTH = 10;
    public static final int PORTWIDTH2 = 100;
    
	/**
	 * Values for componentstate. MOUSEOVER enlarges locked label text and MOUSEDOWN inverts the
	 * bevel in paintComponent.
	 */
	public static final byte NORMAL = 0;
	public static final byte MOUSEOVER = 1;
	public static final byte MOUSEDOWN = 2;
	
	/**
	 * One element means dashes and gaps alternate at equal 10-unit length in both dashed strokes
	 * below.
	 */
	public static final float dash1[] = {10.0f};
	
	public static final BasicStroke stroke = new BasicStroke(1.0f,
			BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f);
	
	public static final BasicStroke stroke2 = new BasicStroke(2.0f,
			BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f);
	
	public static final BasicStroke stroke4 = new BasicStroke(4.0f,
			BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER, 10.0f);
	
	public static final BasicStroke dashed2 = new BasicStroke(2.0f,
			BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, 
			dash1, 0.0f);
	
	/**
	 * Three-pixel dashed stroke; every subclass here uses it for its yellow selection outline.
	 */
	public static final BasicStroke dashed = new BasicStroke(3.0f,
			BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, 
			dash1, 0.0f);
	
	/**
	 * Icons default to 16x16 pixels.
	 */
	public static ImageIcon createIcon(int paint) {
		return createIcon(paint, 16);
	}
	
	/**
	 * getPaintMethod returns null for unmapped codes, in which case the getDimension call below
	 * throws NullPointerException.
	 */
	public static ImageIcon createIcon(int paint, int sideLength) {
		AbstractPaint rrp = getPaintMethod(paint);
		Dimension orgSize = rrp.getDimension();
		BufferedImage bi  = new BufferedImage(sideLength, sideLength, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = (Graphics2D) bi.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		AffineTransform init = g2.getTransform();
		// Painters that lay out from dim are simply resized to the icon side. Others keep their
		// own size, and the graphics are scaled down by the longer side so the whole shape fits.
		if (rrp.handleDimensionChange())
			rrp.setDimension(new Dimension(sideLength, sideLength));
		else
			{
				// Example: PaintComposite is 70x65, so at side 16 the scale is 16/70 ≈ 0.229 and
				// the 65-pixel height becomes about 14.9.
				double scale = orgSize.width > orgSize.height ? (double) sideLength / (double) orgSize.width : (double) sideLength / (double) orgSize.height;
				g2.scale(scale, scale);}
		rrp.paintComponent(g2);
		g2.setTransform(init);
		ImageIcon icon = new ImageIcon(bi);
		return icon;
	}
	
	/**
	 * Returns a new painter with empty text for each call. INPUT, INPUTEXTERNAL and INPUTMODEL
	 * share PaintInput with byte variants 0 (implicit), 1 and 2, and MODEL and MODELEXTERNAL
	 * differ only in PaintModel's boolean.
	 */
	public static AbstractPaint getPaintMethod(int compClass) {
		AbstractPaint rrp;
		switch (compClass) {
		case INPUT:
			rrp = new PaintInput("");
			break;
		case INPUTEXTERNAL:
			rrp = new PaintInput("", (byte) 1);
			break;
		case INPUTMODEL:
			rrp = new PaintInput("", (byte) 2);
			break;
		case DATACONTROL:
			rrp = new PaintDataControl("");
			break;
		case DATACONTROLGROUP:
			rrp = new PaintDataControlGroup("");
			break;
		case TRANSFORM:
			rrp = new PaintTransform("");
			break;
		case MODEL:
			rrp = new PaintModel("", false);
			break;
		case MODELEXTERNAL:
			rrp = new PaintModel("", true);
			break;
		case OUTPUT:
			rrp = new PaintOutput("");
			break;
		case COMPOSITE:
			rrp = new PaintComposite("");
			break;
		case VISUALIZATION:
			rrp = new PaintVisualization("");
			break;
		case CUSTOMEXTLIB:
			rrp = new PaintCustomExtLib("");
			break;
		case TABLE:
			rrp = new PaintTable("");
			break;
		case EVINCE:
			rrp = new PaintEvince("");
			break;
		case HISTORY:
			rrp = new PaintHistory("");
			break;
		case DATASOURCE:
			rrp = new PaintDataSource("");
			break;
		case GRAPH:
			rrp = new PaintGraph("");
			break;
		case DOT:
			rrp = new PaintDot("");
			break;
		case PREDICTION:
			rrp = new PaintPrediction("");
			break;
		case STATISTICS:
			rrp = new PaintStatistics("", true);
			break;
		default:
			rrp = null;
		}
		return rrp;
	}

	protected byte componentstate = NORMAL;
	
	private final String text;

	private boolean islocked = false;
	
	private boolean switchto = false;
	
	protected Dimension dim;
	
	/**
	 * Stores the given Dimension reference as is; subclasses pass their fixed size or a new
	 * Dimension.
	 */
	public AbstractPaint(Dimension dim, String text) {
		this.dim = dim;
		this.text = text;
	}
	
	/**
	 * Channels are divided by fracInc, so a value below 1 brightens. Pure black becomes grey i,
	 * and nonzero channels below i are first raised to i so division can lift them. Example:
	 * fracInc 0.7 gives i = (int) 3.33 = 3, and (100, 0, 200) becomes (142, 0, 255), with blue
	 * clamped at 255.
	 */
	public Color brighter(Color rgb, double fracInc) { 
		int r=rgb.getRed();
		int g=rgb.getGreen();
		int b=rgb.getBlue();
		int i= (int) (1.0 / (1.0-fracInc));
		if ( r == 0 && g == 0 && b == 0) {
			return new Color(i, i, i);
		}
		if ( r > 0 && r < i ) r = i;
		if ( g > 0 && g < i ) g = i;
		if ( b > 0 && b < i ) b = i;

		return new Color(Math.min((int) (r/fracInc), 255),
                        Math.min((int) (g/fracInc), 255),
                        Math.min((int) (b/fracInc),255));
	}
	
	/**
	 * Scales each channel by fracDecr and floors the result. Example: 255 * 0.85 = 216.75 becomes
	 * 216. A factor above 1 can push a channel past 255, which the Color constructor rejects with
	 * IllegalArgumentException.
	 */
	public Color darker(Color rgb, double fracDecr) { 
		return new Color(Math.max((int) (rgb.getRed()*fracDecr), 0),
                Math.max((int) (rgb.getGreen()*fracDecr), 0),
                Math.max((int) (rgb.getBlue()*fracDecr), 0));
	}
	
	public abstract Color getColor();
	
	public Dimension getDimension() {
		return dim;
	}
	
	/**
	 * paintComponent calls this with fill true for a full, self-colored pass, and with fill false
	 * after setting its own color or gradient on g2 for the bevel layers.
	 */
	protected  abstract void drawBody(Graphics2D g2, boolean getShapePath, boolean fill);
	
	/**
	 * Shrink factor for each bevel layer. Because g2.scale compounds, layer i ends up at 0.95^i of
	 * full size.
	 */
	protected double getButtonCorr() {
		return 0.95;
	}
	
	protected int getGradientEnd() {
		return 15;
	}
	
	protected int getGradientStart() {
		return 15;
	}

	/**
	 * Horizontal pixel shift added to the centred label x position.
	 */
	protected abstract int getTextCorr();
	
	/**
	 * True makes createIcon resize via setDimension instead of scaling the graphics, so it only
	 * suits painters whose drawing reads dim.
	 */
	public boolean handleDimensionChange() {
		return false;
	}
	
	public void paintComponent(Graphics2D g2) {
		// Locked rendering draws the full body, then five nested, shrinking body layers in graded
		// colors, then a translucent white gradient on top.
		if (islocked) {
			AffineTransform init = g2.getTransform();
			this.drawBody(g2, false, true);
			Color[] col = new Color[5];
			// omg picks which end of the color array holds the base color. Pressed or switched-to
			// components put it first, so the drawing order of shades is reversed and the bevel
			// looks sunken.
			int omg = componentstate == MOUSEDOWN || switchto ? 0 : 4;
			col[omg] = getColor();
			// Each shade is 0.85 of its neighbour. From 255 that gives 255, 216, 183, 155, 131, so
			// unpressed layers run from darkest (outer) to base (inner).
			for (int i = 1; i < 5; i++)
				if (omg > 0) col[omg-i] = darker(col[omg-(i-1)], 0.85);
				else         col[i]     = darker(col[i-1], 0.85);
			double scale = 1.0;
			for (int i = 0; i < 5; i++) {
				if (i == 4 && omg == 0) g2.translate(1,1);
				g2.scale(scale, scale);
				// Re-centres the shrunken layer inside the full size, in the current
				// already-scaled coordinates.
				g2.translate((dim.width-dim.width*scale)/2.0, (dim.height-dim.height*scale)/2.0);
				g2.setColor(col[i]);
				this.drawBody(g2, false, false);
				scale = getButtonCorr();
				// One-pixel shifts (after the first layer, plus before the last layer when
				// pressed) offset the inner layers for the raised or sunken look.
				if (i == 0) g2.translate(1,1);
			}
			GradientPaint gradient = null;
			// Unpressed: white fades out from the top-left toward the centre. Pressed: white grows
			// from the centre toward the bottom-right, mirroring the light.
			if (omg > 0)
				gradient = new GradientPaint(getGradientStart(), getGradientStart(),
						new Color(255, 255, 255, 200),
						dim.width/2+getGradientStart(), dim.height/2+getGradientStart(),
						new Color(0, 0, 0, 0));
			else
				gradient = new GradientPaint(dim.width/2-getGradientEnd(), dim.height/2-getGradientEnd(),
						new Color(0, 0, 0, 0),
						dim.width-getGradientEnd(), dim.height-getGradientEnd(),
						new Color(255, 255, 255, 200));
			g2.setPaint(gradient);
			this.drawBody(g2, false, false);
			// Restores the transform so the text and selection drawn afterwards are not shrunk or
			// shifted.
			g2.setTransform(init);
		} else
			drawBody(g2, false, true);
	}
	


	public abstract void paintSelection(Graphics2D g2);

	public void paintText(Graphics2D g2) {
		
		// Label font is 10 points, enlarged to 16 only when locked and hovered.
		int fontSize = 10;
		if (islocked && (componentstate == MOUSEOVER))
			fontSize = 16;
		g2.setStroke(stroke);
		Font myFont = new Font ("SansSerif", Font.BOLD, fontSize);
		// Locked labels get a white copy one pixel down-right under the black text, giving an
		// embossed edge.
		if (islocked) {
			g2.setColor(Color.white);
			g2.setFont(myFont);
			drawText(g2, text, 1, 1);
		}
		g2.setColor(Color.black);
		g2.setFont(myFont);
		drawText(g2, text, 0, 0);
	}
	
    /**
     * Centres horizontally as width/2 - textWidth/2 + getTextCorr() + dx. The baseline sits at
     * height/2 + fontHeight/3, which places the glyphs roughly at mid height. Example: dim width
     * 80, text width 30 and correction 2 give x = 27.
     */
    private void drawText(Graphics2D g2, String text, int dx, int dy) {
		FontMetrics metr = g2.getFontMetrics(g2.getFont());
		int w = metr.stringWidth(text);
		int h = metr.getHeight();
		g2.drawString(text, dim.width/2-w/2+getTextCorr()+dx, dim.height/2+h/3+dy);
    }

	/**
	 * Does nothing in this class.
	 */
	public void setActive(boolean b) {
	}

	/**
	 * Does nothing in this class.
	 */
	public void setArrowVisible(boolean b) {
	}

	public void setComponentState(byte componentstate) {
		this.componentstate = componentstate;
	}

	public void setDimension(Dimension dim) {
		this.dim = dim;
	}

	/**
	 * Switches paintComponent and paintText between plain and beveled rendering.
	 */
	public void setLocked(boolean b) {
		this.islocked = b;
	}

	/**
	 * When true, the component draws pressed, like MOUSEDOWN, whatever componentstate holds.
	 */
	public void setSwitchTo(boolean switchto) {
		this.switchto = switchto;
	}
}
