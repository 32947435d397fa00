/*
 * Renders a short string into a 16-by-16 transparent image and serves it as an ImageIcon, so text
 * labels can sit on toolbar buttons like picture icons. Every other constructor calls the
 * five-argument one, filling in a 12-point bold SansSerif font, black as the default colour, and
 * no border. The scale is fitted to a second string, full, so several icons built with the same
 * full text draw their glyphs at one shared size. The main method opens a frame with a toolbar of
 * four such buttons.
 */
package se.telsatia.map.common.swing.flat;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JToolBar;

public class TextIcon extends ImageIcon
{
    private static final int size = 16;

    public static void main(String args[]) throws Exception
    {
        JFrame frame = new JFrame();
        
        JToolBar toolBar = new JToolBar();
        
        JFlatButton btn1 = new JFlatButton();
        btn1.setIcon(new TextIcon("Inc","Exc", Color.black));
        toolBar.add(btn1);
        
        JFlatButton btn2 = new JFlatButton();
        btn2.setIcon(new TextIcon("Exc","Exc", new Color(125,125,125)));
        toolBar.add(btn2);
        
        JFlatButton btn3 = new JFlatButton();
        btn3.setIcon(new TextIcon("X",Color.blue));
        toolBar.add(btn3);
        
        JFlatButton btn4 = new JFlatButton();
        btn4.setIcon(new TextIcon("Y",Color.red));
        toolBar.add(btn4);

        frame.getContentPane().add(toolBar);
        frame.pack();
        frame.setLocationRelativeTo( null );
        frame.setVisible(true);
    }

    public TextIcon(String text)
    {
        this(text, text, new Font("SansSerif", Font.BOLD, 12), Color.black, 0);
    }

    public TextIcon(String text, Color color)
    {
        this(text, text, new Font("SansSerif", Font.BOLD, 12), color, 0);
    }
    
    public TextIcon(String text, String full, Color color)
    {
        this(text, full, new Font("SansSerif", Font.BOLD, 12), color, 0 );
    }
    
    public TextIcon(String text, String full, Color color, int wth)
    {
        this(text, full, new Font("SansSerif", Font.BOLD, 12), color, wth );
    }
    
    public TextIcon(String text, String full, Font font, Color color, int wth)
    {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = (Graphics2D) image.getGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        // draw border:
        if( wth > 0 )
        {
            // Any positive wth draws the same one-pixel black rectangle, inset by one pixel; the
            // value of wth is not used beyond that test.
            graphics.setColor(Color.black);
            graphics.drawRect(1, 1, size-2, size-2);
        }
        
        graphics.setColor(color);
        graphics.setFont( font );
        
        FontMetrics fm = graphics.getFontMetrics( graphics.getFont() );
        
        // Widths and height are measured at the unscaled font; the scale fits the larger of the
        // full string's width and the line height into size, so a full width of 24 and height 15
        // gives 16/24, about 0.67.
        double wdh = fm.stringWidth( full );
        double hight = fm.getHeight();
        double wd  = fm.stringWidth( text );
        double scale;
        
        if( wdh > hight )
            scale = (double)size/wdh;
        else
            scale = (double)size/hight;
        
        // center text:
        graphics.translate(8.0-wd/3.0, 8.0+hight/3.0 );

        // Translation happens before scaling, so the offset is in unscaled pixels and only the
        // glyphs shrink: with a text width of 12 and height 15 the baseline origin lands at (4,
        // 13).
        graphics.scale(scale, scale);
        graphics.drawString(text, 0,0);
        
        // The Graphics is released before the finished image is handed to setImage.
        graphics.dispose();
        
        // set it:
        setImage(image);
    }
}
