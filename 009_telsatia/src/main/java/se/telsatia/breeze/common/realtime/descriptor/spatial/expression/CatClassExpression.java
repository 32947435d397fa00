/*
 * Wraps one category class used by a category expression, held either as a CatClass or, after
 * loading from XML, as the saved id text. The id round-trips through getSaveId: a class with a
 * factor is stored by name alone, and a class without one as "##" + colour + "##" + name. The Node
 * constructor recognises that second form by its "##" prefix and turns it back into a class with
 * CatClass.FromAdded.
 */
package se.telsatia.breeze.common.realtime.descriptor.spatial.expression;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.sample.BasicSample;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ExpressionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.FunctionParameter;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

public class CatClassExpression extends ExpressionParameter.Expression<BasicSample> {
	private CatClass catClass;
	private String id;

	public CatClassExpression(CatClass catClass, CategoryExpressionParameter parameter) {
		super();
		this.catClass = catClass;
	}

	public CatClassExpression(Node n, CategoryExpressionParameter parameter) {
		super(n);
		id = XmlParserHelper.getAttribute(n, "id");
		// Ids without the "##" prefix stay as plain names until
		// CategoryExpressionParameter.configure matches them to a factor class by name.
		if (id.startsWith("##")) {
			catClass = CatClass.FromAdded(id);
			id = catClass.getName();
		}
	}

	@Override
	public CatClassExpression clone(FunctionParameter property) {
		return (CatClassExpression) super.clone(property);
	}

	@Override
	public Element save(Element parent) {
		Element expElement = super.save(parent);
		expElement.setAttribute("id", getSaveId());
		return expElement;
	}

	public String getSaveId() {
		if (catClass != null) {
			// CatClass from factor, then save name
			if (catClass.getFactor() != null) return catClass.getName();

			// save the embedded class
			return "##" + catClass.getColorString() + "##" + catClass.getName();
		}
		return id;
	}

	public void setCatClass(CatClass catClass) {
		this.catClass = catClass;
	}

	public CatClass getCatClass() {
		return catClass;
	}

	public int getIndex() {
		return catClass.getValueIdx();
	}

	public String getId() {
		if (catClass != null) return catClass.getName();
		return id;
	}

	public boolean isAdded() {
		return catClass == null || catClass.isAdded();
	}

}
