/*
 * Reads a sample's factor values from a variables XML node and writes them back. parseVariables
 * sends qualitative children to category handling and quantitative children to property handling.
 * Both find the factor in the FactorHolder by its id attribute, create and register it from the
 * node's attributes when absent, and then store the value on the sample. createSampleVariablesNode
 * writes the reverse form, taking its factor lists from the workflow rather than from a holder.
 */
package se.telsatia.breeze.entry.factor;

import java.awt.Color;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.FactorHolder;
import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.category.CategoryList;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;

public class SampleVariableValueParser {

	public static void parseVariables(FactorHolder factorHolder, Node parent, Sample sample) {
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node item = children.item(i);
			String nodeName = item.getNodeName();

			if (nodeName.equalsIgnoreCase("qualitative")) {
				parseCategory(factorHolder, item, sample);
			}
			else if (nodeName.equalsIgnoreCase("quantitative")) {
				parseProperty(factorHolder, item, sample);
			}

			// discard the rest
		}
	}

	private static void parseCategory(FactorHolder factorHolder, Node node, Sample sample) {
		// The cast assumes that an id already in the holder belongs to a category factor.
		final CategoryFactor factor = (CategoryFactor) parseFactor(factorHolder, node, Factor.Type.Category);

		for (Node item : XmlParserHelper.getNodeList(node, "class")) {
			String value = item.getTextContent();

			// Empty class text clears the sample's value for this factor; any other text,
			// including the placeholder -, goes through the class lookup.
			if (value.length() > 0) {
				// The id attribute is the uid to look up, with the class text passed as the
				// fallback argument. A miss adds a new class named by the text, and the sample
				// stores the class's index, not its name.
				CatClass catClass = factor.getClassByUid(XmlParserHelper.getAttribute(item, "id", value));

				if (catClass == null) {
					catClass = factor.addClass(value);
				}

				sample.getSampleValues().setValue(factor, catClass.getValueIdx());
			}
			else {
				sample.getSampleValues().removeValue(factor);
			}
		}
	}

	private static void parseProperty(FactorHolder factorHolder, Node node, Sample sample) {
		final PropertyFactor factor = (PropertyFactor) parseFactor(factorHolder, node, Factor.Type.Property);

		for (Node item : XmlParserHelper.getNodeList(node, "value")) {
			factor.setValue(item.getTextContent(), sample);
		}
	}

	private static Factor parseFactor(FactorHolder factorHolder, Node node, Factor.Type type) {
		final Factor targetFactor = factorHolder.getFactorByUid(XmlParserHelper.getAttribute(node, "id"));

		// An unknown id builds a new factor from the node's full attribute map.
		return (targetFactor == null) ? addFactor(factorHolder, type, node.getAttributes())
				: targetFactor;
	}

	private static Factor addFactor(FactorHolder factorHolder, Factor.Type type, NamedNodeMap atts) {
		// With no default branch, the switch expression must cover every Factor.Type constant, so
		// a new type will not compile until it is handled here.
		return switch (type) {
			case Category -> {
				final CategoryFactor f = new CategoryFactor(atts);

				// New category factors get the - placeholder class in red before registration; the
				// writer below emits that text when a sample has no class.
				f.addNoClass("-", Color.red);

				yield factorHolder.getCategoryFactors().add(f);
			}

			case Property -> factorHolder.getPropertyFactors().add(new PropertyFactor(atts));
		};
	}

	public static void createSampleVariablesNode(Node parent, Sample sample, Workflow workflow) {
		Element variableNode = XmlParserHelper.addElement(parent, "variables");

		CategoryList catFactors = workflow.getCategoryFactors();

		for (int i = 0; i < catFactors.size(); i++) {
			final CategoryFactor factor = catFactors.get(i);

			final Element f = XmlParserHelper.addElement(variableNode, "qualitative");

			f.setAttribute("id", factor.getUid());
			f.setAttribute("name", factor.getName());

			// Without a class, the placeholder - is written with no id attribute. When read back,
			// that text is non-empty, so it goes through the class lookup instead of clearing the
			// value.
			CatClass catClass = factor.getClass(sample);
			if (catClass != null) {
				final Element classNode = XmlParserHelper.addElement(f, "class", catClass.getName());

				classNode.setAttribute("id", catClass.getUid());
			} else {
				XmlParserHelper.addElement(f, "class", "-");
			}
		}

		PropertyList propFactors = workflow.getPropertyFactors();

		for (int i = 0; i < propFactors.size(); i++) {
			final PropertyFactor factor = propFactors.get(i);

			final Element f = XmlParserHelper.addElement(variableNode, "quantitative");

			f.setAttribute("id", factor.getUid());
			f.setAttribute("name", factor.getName());
			// The unit attribute is written here, but when the holder already has this factor the
			// parser does not read it back.
			f.setAttribute("unit", factor.getUnit());

			XmlParserHelper.addElement(f, "value", factor.getStringValue(sample));
		}
	}
}
