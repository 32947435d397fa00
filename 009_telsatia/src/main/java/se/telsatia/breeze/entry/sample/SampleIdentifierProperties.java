/*
 * Holds one sample's identifier values as a map from Identifier to text. A blank value removes the
 * entry instead of storing it.
 */
package se.telsatia.breeze.entry.sample;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.entry.identifier.Identifier;
import se.telsatia.breeze.entry.identifier.IdentifierList;

public class SampleIdentifierProperties {
    private final HashMap<Identifier, String> hashMap = new HashMap<>();

    /**
     * Reads child elements named id or identifier, in any case, keyed by their name attribute. A
     * name missing from the list is added to the list first, so loading can extend the given
     * identifiers.
     */
    public void parseIdentifiers(final IdentifierList identifierList, Node node) {
        NodeList nodeList = node.getChildNodes();
        for (int j = 0; j < nodeList.getLength(); j++) {
            Node flag = nodeList.item(j);
            String nodeName = flag.getNodeName().toLowerCase();
            if (nodeName.equals("id") || nodeName.equals("identifier")) {
                String key = flag.getAttributes().getNamedItem("name").getNodeValue();
                Identifier identifier = identifierList.getIdentifier(key);

                if(null == identifier) {
                    identifierList.addIdentifier(key);
                    identifier = identifierList.getIdentifier(key);
                }

                setID(identifier, flag.getTextContent());
            }
        }
    }

    public String getValue(Identifier key) {
        return hashMap.get(key);
    }

    public void setID(Identifier identifier, String value) {
        // Null, empty or whitespace-only values remove the entry. Other values are stored as
        // given, without trimming.
        if (value == null || value.trim().length() <= 0) {
            hashMap.remove(identifier);
        } else {
            hashMap.put(identifier, value);
        }
    }

    public void removeID(Identifier identifier) {
        hashMap.remove(identifier);
    }
}
