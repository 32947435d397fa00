/*
 * Holds the display data for one entry type: its name, description, three shades of its colour and
 * a large icon read from the classpath. The constructor takes the name from the type, loads the
 * icon image next to BreezeFrame's resources, and darkens the type colour twice. getIcon scales
 * that image lazily and caches the result for the last requested size. setType replaces only the
 * stored type; the name, colours and image stay those computed in the constructor.
 */
package se.telsatia.breeze.frontend.main;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import se.telsatia.breeze.common.entry.BreezeType;
import se.telsatia.breeze.frontend.BreezeFrame;
import se.telsatia.breeze.frontend.common.util.ImageHelper;

public class MainClass {

	private BreezeType type;
	private String name, description;
	private final Color color, dcolor, ddcolor;
	private BufferedImage image;
	
	private ImageIcon imageIcon;
	
	public MainClass(BreezeType type, String description) {
		this.type = type;
		this.name = type.getDesc();
		this.description = description;
		
		// If the resource is missing or cannot be read, image stays null and getIcon returns an
		// empty icon.
		URL url = BreezeFrame.class.getResource("/images/" + type + "IconLarge.png");
		if(url != null) {
			try {
				image = ImageIO.read(url);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		color = type.getColor();
		// dcolor is one darker step from the type colour, and ddcolor is two steps.
		dcolor = color.darker();
		ddcolor = dcolor.darker();
	}

	public Color getColor() {
		return color;
	}

	public Color getDColor() {
		return dcolor;
	}
	
	public Color getDdColor() {
		return ddcolor;
	}
	
	public String getDescription() {
		return description;
	}
	
	public ImageIcon getIcon(int size) {
		// The cache is keyed only on width, so alternating between two sizes rescales the image on
		// every call. A missing image or a size of 0 or less yields an empty ImageIcon.
		if(imageIcon == null || imageIcon.getIconWidth() != size) {
			if(image != null && size > 0) {
				imageIcon = new ImageIcon(ImageHelper.getScaledImage(image, size, size, null));
			} else {
				imageIcon = new ImageIcon();
			}
		}
		return imageIcon;
	}
	
	public String getName() {
		return name;
	}
	
	public BreezeType getType() {
		return type;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public void setType(BreezeType type) {
		this.type = type;
	}

}
