/*
 * Maps an icon name, ignoring case, to an image. Seven fixed names return painted icons, and other
 * names are looked up in a resource table. A null or unknown name returns null.
 */
package se.telsatia.map.main;

import javax.swing.ImageIcon;

import se.telsatia.map.components.paint.AbstractPaint;

/**
 * Class that centralizes icon lookup by name
 */
public class IconManager {
	/**
	 * Each row is a name, a class to load the resource relative to, and a resource path.
	 */
	private static Object[][] iconResources = new Object[][]{
		{"include", Main_GUI.class, "gif/inc.png"},
		{"exclude", Main_GUI.class, "gif/exc.png"},
		{"delete", Main_GUI.class, "gif/delete.png"},
		{"save", Main_GUI.class, "icons/common/saveFile.png"},
		{"applychanges", Main_GUI.class, "gif/update.png"}
	};
	public static void createIcon(String name) {};
	
	public static ImageIcon getIcon(String name) {
		if (name != null) {
			if (name.equalsIgnoreCase("model")) {
				return AbstractPaint.createIcon(3);
			} else if (name.equalsIgnoreCase("dataset")) {
				return AbstractPaint.createIcon(1);				
			} else if (name.equalsIgnoreCase("modification")) {
				return AbstractPaint.createIcon(2);				
			} else if (name.equalsIgnoreCase("plot")) {
				return AbstractPaint.createIcon(6);				
			} else if (name.equalsIgnoreCase("table")) {
				return AbstractPaint.createIcon(9);				
			} else if (name.equalsIgnoreCase("input")) {
				return AbstractPaint.createIcon(0);				
			} else if (name.equalsIgnoreCase("output")) {
				return AbstractPaint.createIcon(4);								
			}
			
			// Example: "Save" matches the "save" row and loads its resource through
			// Main_GUI.class.
			for (Object[] o: iconResources) {
				if (name.equalsIgnoreCase((String)o[0])) {
					// Builds a new ImageIcon on every call; icons are not cached.
					return new ImageIcon(((Class)o[1]).getResource((String)o[2]));
				}
			}
		}

		return null;
	}
}
