/*
 * Identifies a segmentation by a level and an optional hash id, and round-trips both through a
 * "segmentation" XML element with "uid" and "level" attributes. Equality compares hash ids when
 * both sides have one and otherwise falls back to comparing levels.
 */
package se.telsatia.breeze.common.entry.tree.analysistree;

import java.util.Objects;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.frontend.common.swing.table.ISegmentationLevelHashId;

public class SegmentationIdentifier implements ISegmentationLevelHashId {

	/**
	 * -1 marks an unset level, which levelChanged reports as out of range.
	 */
	public Integer Level = -1;

	public String HashId = null;
	
	@Override
	public int hashCode() {
		return Objects.hash(Level, HashId);
	}

	public SegmentationIdentifier() {

    }

	public SegmentationIdentifier(int level, String hashId) {
		Level = level;
        HashId = hashId;
	}

	/**
	 * A missing level attribute keeps -1. A non-numeric value makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public SegmentationIdentifier(Node xml) {	
		HashId = XmlParserHelper.getAttribute(xml, "uid");
		String value = XmlParserHelper.getAttribute(xml, "level");
		if (value != null) {
			Level = Integer.parseInt(value);
		}
	}

    public void save(Node parent) {
        Element node = XmlParserHelper.addElement(parent, "segmentation");
		if (HashId != null) {
			node.setAttribute("uid", HashId);
		}
		node.setAttribute("level", String.valueOf(Level));
    }

	/**
	 * True when the level lies outside 0..maxLevel. With maxLevel 2, a level of 3 or -1 gives true
	 * and a level of 2 gives false.
	 */
	public boolean levelChanged(int maxLevel) {
		return Level < 0 || Level > maxLevel;
	}

	/**
	 * Clearing the hash id makes equals fall back to comparing levels.
	 */
	public void setLevel(int value) {
		Level = value;
		HashId = null;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Hash ids "a" and "b" are unequal even when the levels match. If either hash id is null,
		// only the levels are compared.
		if(obj instanceof SegmentationIdentifier segmentationNode) {
			if(segmentationNode.HashId != null && HashId != null)
				return segmentationNode.HashId.equals(HashId);
			return Objects.equals(segmentationNode.Level, Level);
		}
		return super.equals(obj);
	}

	@Override
	public int getSegmentationLevel() {
		// A null Level is reported as 0.
		return Level != null ? Level : 0;
	}

	@Override
	public String getSegmentationHashId() {
		return HashId;
	}	
}
