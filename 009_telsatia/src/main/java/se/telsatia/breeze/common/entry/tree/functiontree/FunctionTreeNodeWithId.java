/*
 * Gives function tree nodes a string id. The id is read from and written to the id attribute of
 * the node's XML element, and a unique one is generated when none is supplied. Lookups such as
 * getNodeById and FunctionResult.equalTo match nodes on this id.
 */
package se.telsatia.breeze.common.entry.tree.functiontree;

import java.util.Optional;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.UniqueUID;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

public abstract class FunctionTreeNodeWithId extends FunctionTreeNode {

	public FunctionTreeNodeWithId(String id) {
		this.id = id;
	}

	public FunctionTreeNodeWithId() {
		this(UniqueUID.getUniqueId());
	}

	public FunctionTreeNodeWithId clone(boolean allNewId) {
		FunctionTreeNodeWithId r = (FunctionTreeNodeWithId) super.clone(allNewId);
		if (!allNewId)
			r.id = UniqueUID.getUniqueId();
		return r;
	}

	/**
	 * After the shared attributes, the node takes its id attribute or, if that is absent, a new
	 * unique id.
	 */
	public void parse(Node node) {
		super.parse(node);
		String idFromFile = XmlParserHelper.getAttribute(node, "id");
		if (idFromFile != null)
			id = idFromFile;
		else
			id = UniqueUID.getUniqueId();
	}

	/**
	 * Adds the id attribute to the element that the superclass creates and fills.
	 */
	public Node save(Node root) {
		Node r = super.save(root);
		XmlParserHelper.setAttribute(r, "id", id);
		return r;
	}

	public void setUid(String newId) {
		id = newId;
	}

	public String getUid() {
		return id;
	}

	/**
	 * Hashes the id together with the function's name, using an empty name when the node has no
	 * function.
	 */
	public String getIdDerivedHash() {
		return StringHelper.hash(id, Optional.ofNullable(getFunction()).map(AbstractBreezeFunction::getName).orElse(""));
	}

	private String id;

	/**
	 * Runtime exception that carries the node it concerns, alongside the message and cause.
	 */
	public static class MethodException extends RuntimeException {
		public MethodException(String message, Exception e, FunctionTreeNodeWithId node) {
			super(message, e);
			this.node = node;
		}

		public FunctionTreeNodeWithId getNode() {
			return node;
		}

		private final FunctionTreeNodeWithId node;
	}

}
