/*
 * Holds image identifiers, finds them by name ignoring case, and converts the list to and from
 * XML. addImages writes each entry as an "image" child of a new "images" element. parseImages
 * reads "image" children back, using their text or else their "name" attribute.
 */
package se.telsatia.breeze.entry.identifier;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

public class IdentifierImageList extends IdentifierList {
	
	/**
	 * Scans in order and returns the first entry whose name matches ignoring case, so "Logo" finds
	 * "logo"; returns null when none does.
	 */
	public Identifier getImage(String string) {
		for (Identifier image : this) {
			if (image.getName().equalsIgnoreCase(string)) return image;
		}
		return null;
	}
	
	public Identifier addImage(String name) {
        Identifier image = getImage(name);
        // Returning the existing entry keeps names unique ignoring case.
        if (image != null) return image;
        image = new Identifier(name);
        add(image);
        return image;
	}	
	
    public void addImages(Element groupRoot) {
    	Element imagesElement = XmlParserHelper.addElement(groupRoot, "images");
        for (Identifier id : this) {
            XmlParserHelper.addElement(imagesElement, "image", id.getName());
        }
    }
    
	
    public void parseImages(Node node) {
        NodeList nodeList = node.getChildNodes();
        for (int i = 0; i < nodeList.getLength(); i++) {
            // The tag name is also matched ignoring case; text nodes and other children are
            // skipped.
            if (nodeList.item(i).getNodeName().equalsIgnoreCase("image")) {
            	String imageType;
            	if (nodeList.item(i).getTextContent() != null && !nodeList.item(i).getTextContent().isEmpty()) {
            		imageType = nodeList.item(i).getTextContent();
            	}
            	else {
            		// Reached for an empty element such as one carrying only a name attribute.
            		imageType = nodeList.item(i).getAttributes().getNamedItem("name").getNodeValue();
            	}
                // Unlike addImage, this adds without checking for an existing name, so repeated
                // entries are kept.
                add(new Identifier(imageType));
            }
        }
    }
	
}
