/*
 * Keeps an ordered list of Identifier objects with lookup by name, XML reading and writing, and
 * removal that also clears the identifier's values from every sample under a workflow. Lookups
 * scan in list order, compare names exactly and return the first match. The instance
 * parseIdentifiers reads each identifier element's text content, while the static parseIdentifiers
 * reads the name attribute of id or identifier elements and skips names the group already has.
 * addIdentifiers writes the list back as identifier elements under one identifiers element.
 */
package se.telsatia.breeze.entry.identifier;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;
import se.telsatia.breeze.entry.group.Group;
import se.telsatia.breeze.entry.measurement.Measurement;
import se.telsatia.breeze.entry.sample.Sample;
import se.telsatia.breeze.entry.workflow.Workflow;

public class IdentifierList implements Iterable<Identifier> {
	private final List<Identifier> identifiers = new ArrayList<>();
	
	public IdentifierList() {
	}
	
	public boolean identifierExists(String name) {
		for(Identifier p : this) {
			if(p.getName().equals(name)) {
				return true;
			}
		}
		
		return false;
	}
	
	public Identifier getIdentifier(String name) {
		for(Identifier p : this) {
			if(p.getName().equals(name)) {
				return p;
			}
		}
		
		return null;
	}
	
	public Identifier add(Identifier ppp) {
		// Duplicate names are not checked here; addIdentifierOrGetExisting is the call that reuses
		// an existing name.
		identifiers.add(ppp);
		
		return ppp;
	}
	
	public Identifier addIdentifier(String name) {
		return add(new Identifier(name));
	}
	
	public Identifier addIdentifierOrGetExisting(String name) {
		Identifier i = getIdentifier(name);
		if(i != null) {
			return i;
		} else {
			return add(new Identifier(name));
		}
	}
	
	public void remove(Workflow workflow, Identifier i) {
		// Identifier does not override equals, so only this exact instance is removed from the
		// list.
		identifiers.remove(i);
		
		// Remove from all samples
		removeIdentifierFromSamples(workflow, i);
	}
	
	public void removeIdentifierFromSamples(Workflow workflow, Identifier i) {
		// Each workflow child is cast to Group, and each measurement's sample tree is walked from
		// its root sample. The measurement is saved once after its samples are changed.
		for(Object g : workflow.getChildList()) {
			for(Measurement s : ((Group) g).getChildList()) {
				s.getRootSample().forEverySample(sample -> ((Sample) sample).getIdentifierProperties().removeID(i));
				
				s.save();
			}
		}
	}
	
	public void parseIdentifiers(Node node) {
		NodeList childNodes = node.getChildNodes();
		for(int i = 0; i < childNodes.getLength(); i++) {
			// The element name is matched case-insensitively, and names are added even if already
			// present.
			if(childNodes.item(i).getNodeName().equalsIgnoreCase("identifier")) {
				String name = childNodes.item(i).getTextContent();
				
				identifiers.add(new Identifier(name));
			}
		}
	}
	
	public void addIdentifiers(Element groupElement) {
		Element e = XmlParserHelper.addElement(groupElement, "identifiers");
		
		for(Identifier i : this) {
			XmlParserHelper.addElement(e, "identifier", i.getName());
		}
	}
	
	@Override
	public Iterator<Identifier> iterator() {
		return identifiers.iterator();
	}
	
	public int size() {
		return identifiers.size();
	}
	
	public Identifier getFirst() {
		if(identifiers.isEmpty()) {
			return null;
		} else {
			return get(0);
		}
	}
	
	public Identifier get(int i) {
		// Only the upper bound is checked, so a negative index reaches the list's get and throws.
		if(i < identifiers.size()) {
			return identifiers.get(i);
		} else {
			return null;
		}
	}
	
	public List getList() {
		return identifiers;
	}
	
	public static void parseIdentifiers(Group group, Node node) {
		NodeList childNodes = node.getChildNodes();
		for(int i = 0; i < childNodes.getLength(); i++) {
			Node n = childNodes.item(i);
			String sName = n.getNodeName().toLowerCase();
			
			if(sName.equals("id") || sName.equals("identifier")) {
				String name = childNodes.item(i).getAttributes().getNamedItem("name").getNodeValue();
				
				if(group.getIdentifiers().getIdentifier(name) == null) {
					// Does not have it already
					group.getIdentifiers().addIdentifier(name);
				}
			}
		}
	}
}
