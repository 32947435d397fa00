/*
 * A named, ordered list of property limits, with a timestamp that tells whether the limits changed
 * after an analysis was last updated. Limits are added directly or parsed from limit elements, and
 * looked up by factor id.
 */
package se.telsatia.breeze.entry.workflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

public class LimitConfiguration implements Iterable<PropertyLimit> {
	
	private final List<PropertyLimit> limitList = new ArrayList<>();
	private String name;
	private Date updated = new Date();

	
	public LimitConfiguration(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
	
	/**
	 * The copy gets deep-cloned limits and a fresh updated time.
	 */
	@Override
	public LimitConfiguration clone() {
		LimitConfiguration l = new LimitConfiguration(name);
		for(PropertyLimit child : this) {
			l.addChild(child.clone());
		}
		return l;
	}

	public void addChild(PropertyLimit child) {
		limitList.add(child);
	}
	public void removeChild(PropertyLimit child) {
		limitList.remove(child);
	}

	public void parse(Workflow workflow, Node node) {
		for(Node child : XmlParserHelper.getNodeList(node, "limit", null)) {
			addChild(new PropertyLimit(workflow, child));
		}
	}

	/**
	 * A limit's id is its factor's original uid, so it is compared with both uids of the given
	 * factor; the first match wins, and the result is null if none matches.
	 */
	public PropertyLimit getWrapper(Factor factor) {
		for(PropertyLimit w : getChildList()) {
			String id = w.getId();
			if(id != null && (id.equals(factor.getOrigUid()) || id.equals(factor.getUid()))) {
				return w;
			}
		}
		return null;
	}

	@Override
	public Iterator<PropertyLimit> iterator() {
		return limitList.iterator();
	}

	public List<PropertyLimit> getChildList() {
		return limitList;
	}

	public void setUpdated() {
		this.updated = new Date();
	}

	/**
	 * True for any other instance, even one with equal content, or when updated is later than
	 * analyseUpdated. For example, limits updated at 10:05 against an analysis at 10:00 give true.
	 */
	public boolean hasChanged(LimitConfiguration limits, Date analyseUpdated) {
		if(limits != this) return true;
		if(analyseUpdated.before(updated)) return true;
		return false;
	}
}
