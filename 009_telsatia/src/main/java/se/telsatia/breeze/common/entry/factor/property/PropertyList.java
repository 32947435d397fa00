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

/**
 * Ordered list of property factors that checks new uids against its owning holder.
 */
public class PropertyList implements FactorList<PropertyFactor>{
    
    private final FactorHolder holder;
    private final List<PropertyFactor> properties = new ArrayList<PropertyFactor>();

    public PropertyList(FactorHolder holderIn) {
        this.holder = holderIn;
    }

    /**
     * Add properties in the list of properties for the analyse.
     * 
     * @param property 
     *          - Property factor to add.
     * @return 
     *          - The added property factor, or null if a factor with the same uid already exists.
     * 
     */
    public PropertyFactor add(PropertyFactor property) {
        // The uid check goes through the holder, so an uid already used by any factor in the
        // holder is refused with null.
        if(holder.factorExistsByUID(property.getUid())) {
            return null;
        }
        
        properties.add(property);
        return property;
    }
    
    /**
     * Add all properties in the list of properties for the analyse.
     * 
     * @param list 
     *          - Property factors to add.
     */    
    public void addAll(PropertyList list) {
        // Goes through add, so entries whose uid already exists are silently dropped.
        for(PropertyFactor factor : list) {
            add(factor);
        }
    }

    /**
     * Returns a property factor with eq. uid.
     * 
     * @param uid
     *          - Uid of the property factor.
     * @return 
     *          - The matching property factor.
     */
    public PropertyFactor getByUid(String uid) {
        // Unlike CategoryList, these lookups search the backing list directly instead of this
        // wrapper.
        return (PropertyFactor) FactorHolder.getFactorByUid(uid, properties);
    }
    
    /**
     * Returns a property factor with eq. original uid.
     * 
     * @param originalUid
     *          - Original uid of the property factor.
     * @return 
     *          - The matching property factor.
     */
    public PropertyFactor getByOrigUid(String originalUid) {
        return (PropertyFactor) FactorHolder.getFactorByOrigUid(originalUid, properties);
    }
    
    public PropertyFactor getByName(String name) {
        return (PropertyFactor) FactorHolder.getFactorByName(name, properties);
    }
    public PropertyFactor getByNameRemoveSpace(String name) {
        return (PropertyFactor) FactorHolder.getFactorByNameRemoveSpace(name, properties);
    }
    
    /**
     * Parse the XML-node for a property factor.
     * 
     * @param node 
     *          - Node to be parsed
     * @return 
     *          - The property factor.
     * 
     */
    public static PropertyFactor parsePropertyFactor(Node node) {
        
        FactorCache cache = FactorCache.getInstance();

        NamedNodeMap attr = node.getAttributes();
        
        // The factor comes from the shared FactorCache keyed on the node's attributes, so the
        // setters below change the cached instance.
        PropertyFactor pf = (PropertyFactor) cache.getFactor(Factor.Type.Property, attr, true);
        
        // A unit given as an attribute is applied first, and a "unit" child element parsed below
        // overrides it.
        Node attributeNode = node.getAttributes().getNamedItem("unit");
        if (attributeNode != null) {
            pf.setUnit(attributeNode.getNodeValue());
        }
        NodeList lowHigh = node.getChildNodes();
        // The outer loop re-reads the same child nodes, so the inner pass runs once per child and
        // the last value seen for each element wins.
        for (int v = 0; v < lowHigh.getLength(); v++) {
            NodeList lowHighList = node.getChildNodes();
            for (int w = 0; w < lowHighList.getLength(); w++) {
                Node lowHighNode = lowHighList.item(w);
                // Element names are matched without regard to case.
                String nodeName = lowHighNode.getNodeName().toLowerCase();
                    
                if( nodeName.equals("unit") ) {
                    Node unitNode = lowHighNode.getAttributes().getNamedItem("name");
                    pf.setUnit(unitNode.getNodeValue());
                } else if( nodeName.equals("low") ) {
                    pf.setMin(RtDataFormat.toNumberFloat(lowHighNode.getTextContent()));
                } else if( nodeName.equals("high") ) {
                    pf.setMax(RtDataFormat.toNumberFloat(lowHighNode.getTextContent()));
                } else if( nodeName.equals("default") ) {
                    String def = lowHighNode.getTextContent();
                    // An empty "default" element gives no default, which matches the empty text
                    // written by appendXMLSettings.
                    pf.setDefaultValue(def.length()>0 ? Float.valueOf(RtDataFormat.toNumberFloat(def)) : null);
                }
            }
        }
        
        return pf;
    }

    @Override
    public Iterator<PropertyFactor> iterator() {
        return properties.iterator();
    }

    @Override
    public List<PropertyFactor> getList() {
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
        // An index at or past size gives null, while a negative index throws.
        if(index < properties.size()) {
            return properties.get(index);
        }
        
        return null;
    }
    
    @Override
    public String toString()
    {
        return properties.toString();
    }
    
    /**
     * Get variable names for the given factor names. Names are combined as analyse uid + "_" + uid of property factor.
     * 
     * Exception will be thrown if a name has no matching property factor.
     * 
     * @param sourceAnalyse
     *          - Analyse whose uid prefixes the names.
     * @param names
     *          - List with names to get uids for.
     * @return 
     *          - List with constructed names in the same order as input names.
     * 
     */
    public List<String> getVariableNames( BasicAnalyse sourceAnalyse, List<String> names ) {
        List<String> res = new ArrayList<String>();
        
        for(String factorName : names) {
            PropertyFactor factor = getByName(factorName);
            if(factor != null) {
                // Example: analyse uid "a1" and factor uid "p7" give "a1_p7".
                res.add(sourceAnalyse.getUid() + "_" + factor.getUid());
            } else {
                throw new RuntimeException("Cannot find property factor for variable = " + factorName);
            }
        }
        
        return res;
    }
    
}
