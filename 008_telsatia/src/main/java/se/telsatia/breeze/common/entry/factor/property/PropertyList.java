/*
 * Keeps an ordered list of property factors for one FactorHolder and builds property factors from
 * XML elements. Adding asks the holder whether the UID already exists before appending. The
 * lookups by UID, original UID and name pass the backing list to static FactorHolder helpers.
 * parsePropertyFactor takes the factor instance from the shared FactorCache, then fills in its
 * unit, limits and default from the element's attribute and children. getVariableNames maps
 * property names to symbol names built from an analysis UID and each factor's UID.
 */
package se.telsatia.breeze.common.entry.factor.property;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.common.entry.analyse.BasicAnalyse;
import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.FactorCache;
import se.telsatia.breeze.common.entry.factor.FactorHolder;
import se.telsatia.breeze.common.entry.factor.FactorList;
import se.telsatia.breeze.common.util.RtDataFormat;

public class PropertyList implements FactorList<PropertyFactor>
{
  /**
   * Owner whose UID check decides whether add accepts a factor.
   */
  private final FactorHolder holder;
  private final List<PropertyFactor> properties = new ArrayList<>();

  public PropertyList(FactorHolder factorHolder) {
    holder = factorHolder;
  }

  public PropertyFactor add(PropertyFactor propertyFactor)
  {
    // The duplicate test asks the holder rather than this list, so a factor is refused if the
    // holder already reports its UID. A refused factor is not appended and null is returned, which
    // lets callers tell an accepted add from a skipped one.
    if (holder.factorExistsByUID(propertyFactor.getUid())) {
      return null;
    }

    properties.add(propertyFactor);
    return propertyFactor;
  }

  public void addAll(PropertyList list)
  {
    // Each factor goes through add, so factors whose UID the holder already reports are skipped
    // without notice, and the rest keep their order.
    for (PropertyFactor factor : list) {
      add(factor);
    }
  }

  @Override
  public PropertyFactor getByUid(String uid) {
    return (PropertyFactor) FactorHolder.getFactorByUid(uid, properties);
  }

  @Override
  public PropertyFactor getByOrigUid(String uid) {
    return (PropertyFactor) FactorHolder.getFactorByOrigUid(uid, properties);
  }

  @Override
  public PropertyFactor getByName(String name)
  {
    return (PropertyFactor) FactorHolder.getFactorByName(name, properties);
  }

  /**
   * Finds property factor by name, ignoring spaces.
   */
  public PropertyFactor getByNameRemoveSpace(String name)
  {
    return (PropertyFactor) FactorHolder.getFactorByNameRemoveSpace(name, properties);
  }

  /**
   * Gets the factor instance from the FactorCache for the element's attributes, then applies the
   * optional unit attribute and the unit, low, high and default child elements. Children are read
   * after the attribute, so a unit child overrides a unit attribute.
   */
  public static PropertyFactor parsePropertyFactor(Node factorNode)
  {
    FactorCache factorCache = FactorCache.getInstance();
    NamedNodeMap nodeAttributes = factorNode.getAttributes();
    NodeList subNodes;

    PropertyFactor propertyFactor = (PropertyFactor) factorCache.getFactor(Factor.Type.Property, nodeAttributes, true);
    Node node = factorNode.getAttributes().getNamedItem("unit");
    if (node != null)
    {
      propertyFactor.setUnit(node.getNodeValue());
    }

    NodeList nodeList = factorNode.getChildNodes();
    for (int j = 0; j < nodeList.getLength(); j++)
    {
      subNodes = factorNode.getChildNodes();
      for (int k = 0; k < subNodes.getLength(); k++)
      {
        Node subNode = subNodes.item(k);
        // Child names are lowercased, so Low and LOW match like low. Text nodes, named #text by
        // DOM, fall through every branch.
        String nodeName = subNode.getNodeName().toLowerCase();

        if (nodeName.equals("unit"))
        {
          // A unit child must carry a name attribute; without one, getNamedItem yields null and
          // reading its value throws.
          propertyFactor.setUnit(subNode.getAttributes().getNamedItem("name").getNodeValue());
        }
        else if (nodeName.equals("low"))
        {
          propertyFactor.setMin(RtDataFormat.toNumberFloat(subNode.getTextContent()));
        }
        else if (nodeName.equals("high"))
        {
          propertyFactor.setMax(RtDataFormat.toNumberFloat(subNode.getTextContent()));
        }
        else if (nodeName.equals("default"))
        {
          String defVal = subNode.getTextContent();
          // Empty text sets the default to null instead of being parsed: an empty default element
          // gives null, while text 2.5 gives the result of toNumberFloat("2.5").
          propertyFactor.setDefaultValue(defVal.length() > 0 ? RtDataFormat.toNumberFloat(defVal) : null);
        }
      }
    }

    return propertyFactor;
  }

  @Override
  public Iterator<PropertyFactor> iterator()
  {
    return properties.iterator();
  }

  @Override
  public List getList()
  {
    // Returns the backing list itself, so changes made through it alter this PropertyList.
    return properties;
  }

  @Override
  public int size() {
    return properties.size();
  }

  public boolean isEmpty() {
    return properties.isEmpty();
  }

  @Override
  public int indexOf(Factor factor) {
    return properties.indexOf(factor);
  }

  @Override
  public void clear() {
    properties.clear();
  }

  @Override
  public PropertyFactor get(int index) {
    // Out-of-range indexes, negatives included, yield null rather than an
    // IndexOutOfBoundsException.
    if (index < 0 || index >= properties.size()) return null;
    return properties.get(index);
  }

  @Override
  public String toString() {
    return properties.toString();
  }

  /**
   * @param analysis          Analysis to which factors belongs
   * @param variableNames     List of property factor names
   * @return  List of new symbol names for the property factors specified by the name.
   */
  public List<String> getVariableNames(BasicAnalyse analysis, List<String> variableNames) {
    List<String> symbolNames = new ArrayList<>();

    for(String name: variableNames) {
      Factor factor = getByName(name);
      if (factor == null)
        throw new RuntimeException("Cannot find property factor for variable = " + name);

      // Each symbol joins the analysis UID and the factor UID with an underscore: analysis A1 and
      // a factor with UID P7 give A1_P7. An unknown name aborts the whole call with a
      // RuntimeException, so no partial list is returned.
      symbolNames.add(analysis.getUid() + "_" + factor.getUid());
    }

    return symbolNames;
  }
}
