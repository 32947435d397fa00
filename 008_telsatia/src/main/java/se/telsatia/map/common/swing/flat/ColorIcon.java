package se.telsatia.map.common.swing.flat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * A filled rectangle of one color with a dark outline, used as tab and list icon.
 */
public class ColorIcon extends ImageIcon {

    private ColorIcon(BufferedImage image) {
        super(image);
    }

    public static ColorIcon createIcon(Color color, int width, int height) {
        BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2d = bi.createGraphics();
        g2d.setColor(color);
        g2d.fillRect(0, 0, width, height);
        g2d.setColor(Color.darkGray);
        // drawRect covers one pixel more than its width and height, so the outline uses width - 1
        // and height - 1 to stay inside the image. A 16 wide icon gets its outline on columns 0 to
        // 15.
        g2d.drawRect(0, 0, width - 1, height - 1);
        g2d.dispose();
        return new ColorIcon(bi);
    }
}
