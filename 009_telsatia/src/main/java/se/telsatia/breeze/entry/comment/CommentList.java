/*
 * Keeps comments in list order and moves them between DOM nodes and Comment objects, writing the
 * same element names that Comment(Node) reads back.
 */
package se.telsatia.breeze.entry.comment;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

/**
 * List of Comments
 */
public class CommentList extends ArrayList<Comment> {

	/**
	 * Reads comments from an XML Document
	 */
	public void parseComments(Node comments) {
		// Only direct children named comment, in any case, are read. Entries are appended, so
		// parsing into a non-empty list keeps the old ones.
		NodeList nodes = comments.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeName().equalsIgnoreCase("comment")) {
				this.add(new Comment(nodes.item(i)));
			}
		}
	}

	public void removeAll() {
		this.clear();
	}

	public void addComments(Node xNode) {
		// One comments element is added even when the list is empty; null entries produce no
		// comment child.
		Element commentsNode = XmlParserHelper.addElement(xNode, "comments");
		for (Comment comment : this) {
			if (comment == null) {
				continue;
			}
			Element cNode = XmlParserHelper.addElement(commentsNode, "comment");

			XmlParserHelper.addElement(cNode, "value", comment.getTextContent());
			XmlParserHelper.addElement(cNode, "createdby", comment.getCreatedBy());
			XmlParserHelper.addElement(cNode, "createddate", comment.getSimpleCreatedDate());
			XmlParserHelper.addElement(cNode, "type", comment.getSourceType().formatXml());
		}
	}
}
