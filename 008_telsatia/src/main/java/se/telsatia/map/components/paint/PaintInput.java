/*
 * Draws a right-pointing triangle for an input block at a fixed 80 by 80 size, filled in a colour
 * picked by the type byte. The triangle is built once in the constructor as a GeneralPath. Both
 * drawBody and paintSelection reuse it, so they trace the same outline.
 */
package se.telsatia.map.components.paint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

import se.telsatia.map.plot.axisplot.settings.Color.PerfectSpread;

/**
 * Paints for INPUTBLOCK implementation.
 *
 */

public class PaintInput extends AbstractPaint {

    static final Dimension dim = new Dimension(80, 80);
    static final Color color = PerfectSpread.generateColor(0);
    private boolean paintArrow = true;
    
    private final GeneralPath path, arrow;
    /**
     * middleY is 40, the vertical centre of the 80-high block. beginleft is the x of the
     * triangle's flat left side.
     */
    private final int beginleft = 15, middleY = dim.height / 2, arrowheight = 4;
    private byte type = 0;
    
    public PaintInput(String name) {
    	// Defaults to type 0, which fills with the class colour.
    	this(name, (byte)0);
    }

    public PaintInput(String name, byte type) {
        super(dim, name);
        this.type = type;
        
        // Triangle corners are (15, 5), (75, 40) and (15, 75): a flat left edge with the point at
        // the right middle.
        path = new GeneralPath();
        path.moveTo(beginleft, 5);
        path.lineTo(dim.width - 5, middleY);
        path.lineTo(beginleft, dim.height - 5);
        path.lineTo(beginleft, 5);
        path.closePath();
        
        // The arrow runs from x 5 to a tip at (23, 40). Its shaft spans y 36 to 44 and its head
        // spans y 32 to 48.
        arrow = new GeneralPath();
        arrow.moveTo(5, middleY - arrowheight);
        arrow.lineTo(beginleft - 2, middleY - arrowheight);
        arrow.lineTo(beginleft - 2, middleY - arrowheight - arrowheight);
        arrow.lineTo(beginleft + 8, middleY);
        arrow.lineTo(beginleft - 2, middleY + arrowheight + arrowheight);
        arrow.lineTo(beginleft - 2, middleY + arrowheight);
        arrow.lineTo(5, middleY + arrowheight);
        arrow.closePath();
    }
    
    @Override
    public Color getColor() {
        return color;
    }

    @Override
    public void paintSelection(Graphics2D g) {
        g.setStroke(dashed);
        g.setColor(Color.yellow);
        g.draw(path);
    }
    
    @Override
    public void setArrowVisible(boolean paintArrow) {
        this.paintArrow = paintArrow;
    }

    @Override
    protected void drawBody(Graphics2D g, boolean selected, boolean outlined) {
        if (outlined) {
            if (selected) {
                g.setStroke(stroke);
                g.setColor(Color.green);
            } else {
                g.setStroke(stroke2);
                // Type 1 gives the same orange as PaintPrediction, and type 2 gives the same
                // colour as PaintModel. Any other value leaves g's current colour in place.
                switch (type) {
                	case 0: {
                        g.setColor(getColor());
                        break;
                    }
                    case 1: {
                        g.setColor(new Color(255, 162, 0));
                        break;
                    }              	
                    case 2: {
                    	g.setColor(PerfectSpread.generateColor(1));
                    	break;
                    }	                	
                }
            }
        }
        g.fill(path);
        if (outlined) {        	
            g.setColor(Color.black);
            g.draw(path);
        }
        if (!selected && paintArrow) {
        }
    }

    @Override
    protected double getButtonCorr() {
        return 0.92;
    }

    @Override
    protected int getGradientEnd() {
        return 25;
    }

    @Override
    protected int getTextCorr() {
        return -2;
    }
}
