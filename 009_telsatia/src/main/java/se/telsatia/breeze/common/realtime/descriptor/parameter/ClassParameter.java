/*
 * Stores a category class by display name, plus a separate class id used to identify it. The
 * category factor comes from either an IDClassifcationParameter or a descriptor, and catFactor is
 * checked first. Options are built from the factor's grouped classes. Each option carries a
 * display name and an id, which is the actual class name for Mica and group classes and the uid
 * otherwise. setValue, save, parse and copy all keep the class id alongside the text value, and it
 * is saved as the "classParameterId" attribute.
 */
package se.telsatia.breeze.common.realtime.descriptor.parameter;

import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.tree.functiontree.FunctionTreeNode;
import se.telsatia.breeze.common.realtime.descriptor.ClassParameterDescriptorInterface;
import se.telsatia.breeze.common.realtime.descriptor.spectralLibraries.GroupCatClass;
import se.telsatia.breeze.common.realtime.descriptor.usgs.groups.MicaGroups;
import se.telsatia.breeze.entry.workflow.Workflow;

/**
 * Parameter used for storing the class name
 */
public class ClassParameter extends TextParameter {

	private final ClassParameterDescriptorInterface descriptor;
	/**
	 * Each constructor sets exactly one of descriptor and catFactor; the other stays null.
	 */
	private final IDParameter.IDClassifcationParameter catFactor;
	private String classId;

	public ClassParameter(final String name, final String label, final ClassParameterDescriptorInterface descriptor) {
		// Passes an empty category.
		this(name, "", label, descriptor);
	}

	public ClassParameter(final String name, final String category, final String label, final ClassParameterDescriptorInterface descriptor) {
		super(name, label, category, "");
		this.descriptor = descriptor;
		this.catFactor = null;
	}

	public ClassParameter(final String name, final String category, final String label, final IDParameter.IDClassifcationParameter catFactor) {
		super(name, label, category, "");
		this.descriptor = null;
		this.catFactor = catFactor;
	}

	@Override
	public boolean setValue(final Object value) {
		setValueStr(value.toString());
		// Plain values such as strings clear classId to null. Only an option object carries an id.
		this.classId = value instanceof ClassParameterOption clps ? clps.id : null;
		return true;
	}

	@Override
	public Element save(final Element parentNode) {
		final Element me = super.save(parentNode);
		// Written onto the element that super.save created.
		me.setAttribute("classParameterId", this.classId);
		return me;
	}

	/**
	 * Looks up the class by the display value, not by classId. This version passes the node to
	 * getFactor, while getOptions uses the overload that takes no node.
	 */
	public CatClass getCatClass(final FunctionTreeNode currentNode) {
		if (catFactor != null) {
			final CategoryFactor cf = catFactor.getFactor(currentNode);
			return cf.getClass(getValueStr());
		}
		if (descriptor != null) {
			final CategoryFactor categoryFactor = this.descriptor.getCategoryFactor(currentNode);
			if (categoryFactor != null) {
				return categoryFactor.getClass(getValueStr());
			}
		}
		return null;
	}

	@Override
	public void copy(final FunctionParameter p) {
		super.copy(p);
		// p must be a ClassParameter, otherwise the cast throws.
		this.classId = ((ClassParameter) p).classId;
	}

	@Override
	public Object[] getOptions(final Workflow workflow, final FunctionTreeNode currentNode) {

		// Uses catFactor if it is set, otherwise the descriptor. If neither gives a factor, there
		// are no options.
		final CategoryFactor cf = catFactor != null
				? catFactor.getFactor()
				: descriptor != null
					? this.descriptor.getCategoryFactor(currentNode)
					: null;
		if (cf != null) {
			final List<CatClass> l = cf.getGroupedClasses();
			final ClassParameterOption[] properties = new ClassParameterOption[l.size()];
			for (int i = 0; i < properties.length; i++) {
				final CatClass cc = l.get(i);
				String id = cc.getUid();
				// For Mica and group classes, the id is the actual class name instead of the uid.
				if (cc instanceof final MicaGroups.MicaCatClass mcc) {
					id = mcc.getActualClassName();
				} else if (cc instanceof final GroupCatClass gcc) {
					id = gcc.getActualClassName();
				}
				properties[i] = new ClassParameterOption(cc.getName(), id);
			}
			return properties;
		} else {
			return new Object[] {};
		}
	}

	@Override
	public Object getValueObj() {
		// Builds a new option from the current state. Option equality uses the display name, so
		// this matches the listed option with the same name.
		return new ClassParameterOption(getValueStr(), this.classId);
	}

	public CatClass getCatClass(final CategoryFactor cf) {
		if (cf != null) {
			return cf.getClass(getValueStr());
		}
		return null;
	}

	@Override
	public void parse(final Node textNode) {
		super.parse(textNode);
		// The attribute is optional. When it is absent, classId keeps its previous value.
		final Node n = textNode.getAttributes().getNamedItem("classParameterId");
		if (n != null) {
			this.classId = n.getNodeValue();
		}
	}

	/**
	 * An option equals another option with the same display name. It also equals any object whose
	 * toString gives that name, such as the String "Quartz", although String.equals does not
	 * return true the other way round.
	 */
	record ClassParameterOption(String displayName, String id) {
		@Override
		public String toString() {
			return this.displayName;
		}

		@Override
		public boolean equals(final Object o) {
			return (o instanceof final ClassParameterOption cpo && this.displayName.equals(cpo.displayName))
					|| o.toString().equals(this.displayName);
		}
	}
}
