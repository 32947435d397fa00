/*
 * Pairs a segmentation uid with a level and reads or writes both as attributes of a "segmentation"
 * XML element. A level of -1 means unset, and setLevel drops the uid. Equality compares uids when
 * both sides have one, and levels otherwise.
 */
package se.telsatia.breeze.common.entry.tree.analysistree;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

/**
 * Holds both level and uid for a segmentation
 * to understand when the level is changed in
 * an analysis
 */
public class SegmentationUid {
	public String uid;
	public int level;

	public SegmentationUid(String uid, int level) {
		this.uid = null;
		this.level = -1;
		this.uid = uid;
		this.level = level;
	}

	public SegmentationUid() {
		this.uid = null;
		this.level = -1;
	}

	public SegmentationUid(Node node) {
		this.uid = null;
		this.level = -1;
		uid = XmlParserHelper.getAttribute(node, "uid");
		final var levelAttribute = XmlParserHelper.getAttribute(node, "level");
		if (levelAttribute != null) {
			// A non-numeric level attribute makes parseInt throw NumberFormatException.
			level = Integer.parseInt(levelAttribute);
		}
	}

	public void save(Node node) {
		final Element element = XmlParserHelper.addElement(node, "segmentation");
		if (uid != null) {
			element.setAttribute("uid", uid);
		}
		// The level is written even when it is -1, so reading the element back restores it.
		element.setAttribute("level", String.valueOf(level));
	}

	/**
	 * Example: a stored level of 3 gives true for a new level of 2 and false for 4.
	 */
	public boolean levelChanged(int newLevel) {
		return this.level < 0 || this.level > newLevel;
	}

	public void setLevel(int level) {
		this.level = level;
		this.uid = null;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SegmentationUid o2) {
			if (o2.uid != null && uid != null) {
				return o2.uid.equals(uid);
			}
			return o2.level == level;
		}
		return super.equals(o);
	}

}
