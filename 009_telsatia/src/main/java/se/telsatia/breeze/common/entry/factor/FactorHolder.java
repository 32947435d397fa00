package se.telsatia.breeze.common.entry.factor;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.category.CategoryList;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;
import se.telsatia.breeze.common.util.StringHelper;
import se.telsatia.breeze.common.util.xmlproperties.XmlParserHelper;

/**
 * Holds the property factors and category factors, and manipulates these.
 */
public class FactorHolder {
	
	private final PropertyList propertyFactors = new PropertyList(this);
	private final CategoryList categoryFactors = new CategoryList(this);

	public PropertyList getPropertyFactors() {
		return propertyFactors;
	}

	public CategoryList getCategoryFactors() {
		return categoryFactors;
	}
	
	/**
	 * Find out if a factor exists
	 * 
	 * @param factorName
	 * Name of the factor
	 * 
	 * @return
	 * True if the factor exists; false if not
	 */
	public boolean factorExists(String factorName) {
		// Category factors are searched before property factors, so on a name shared by both kinds
		// the category one wins.
		return factorExists(factorName, categoryFactors) || factorExists(factorName, propertyFactors);
	}

	/**
	 * Find out if a factor exists
	 * 
	 * @param factorUID
	 * UID of the factor
	 * 
	 * @return
	 * True if the factor exists; false if not
	 */
	public boolean factorExistsByUID(String factorUID) {
		// Uid comparison is case-insensitive here.
		return factorExistsByUID(factorUID, categoryFactors) || factorExistsByUID(factorUID, propertyFactors);
	}

	public Factor getFactorByName(String name) {
		Factor f = getFactorByName(name, categoryFactors);
		if (f == null) {
			f = getFactorByName(name, propertyFactors);
		}
		return f;
	}

	public Factor getFactorByUid(String uid) {
		Factor f = getFactorByUid(uid, categoryFactors);
		if (f == null) {
			f = getFactorByUid(uid, propertyFactors);
		}
		return f;
	}

	/**
	 * Return the index of the variable (across all factor types).
	 * 
	 * @param factor
	 * The factor to find the index for
	 * 
	 * @return
	 * The index of the factor
	 */
	public int getFactorIndex(Factor factor) {
		// Index is within its own kind's list, not across both lists.
		int varIndex = -1;
        if (factor instanceof PropertyFactor) {
            varIndex = propertyFactors.indexOf(factor);
        } else {
            varIndex = categoryFactors.indexOf(factor);
        }
        // An absent factor is treated as an error rather than returned as -1.
        if ( varIndex == -1 ) {
            throw new RuntimeException("Factor " + factor + " not found");
        }
		return varIndex;
	}

	/**
	 * Return all factors - both quantitative and qualitative
	 * 
	 * @return
	 * A list with factors - both quantitative and qualitative
	 */
	public List<Factor> getFactors() {
		// Categories come first, then properties; the result is a new list, so changes to it do
		// not reach the holders.
		List<Factor> factors = new ArrayList<>();
		factors.addAll(getCategoryFactors().getList());
		factors.addAll(getPropertyFactors().getList());
		return factors;
	}

	/**
	 * Add factors from another factor holder to this one
	 * 
	 * @param toAdd
	 * The factor holder to add from
	 */
	public void addFactors(FactorHolder toAdd) {
		// Factor objects are shared with toAdd, not copied; duplicates are whatever the lists' add
		// allows.
		for (CategoryFactor f : toAdd.getCategoryFactors()) {
			this.getCategoryFactors().add(f);
		}
		for (PropertyFactor f : toAdd.getPropertyFactors()) {
			this.getPropertyFactors().add(f);
		}
	}

	/**
	 * Appends all factor settings to the XML element (when writing to .brz)
	 * 
	 * @param element
	 * The element to append to
	 */
	public void addVariableDef(Element element) {
		// Spara ned alla faktorer
		Element var = XmlParserHelper.addElement(element, "variables");
		// Categories are written before properties, matching the read order of getFactors.
		for (CategoryFactor f : getCategoryFactors()) {
			f.save(var);
		}
		for (PropertyFactor f : getPropertyFactors()) {
			f.save(var);
		}
	}

	/**
	 * Parse all variables from a "variables" tag of the brz file 
	 * 
	 * @param elem
	 * The node containing variables
	 */
	public void parseVariables(Node elem) {
		// Makes sure the shared FactorCache exists before the factors are parsed.
		FactorCache.getInstance();
		NodeList list = elem.getChildNodes();
		// Children other than "qualitative" and "quantitative", such as whitespace text nodes, are
		// skipped.
		for (int j = 0; j < list.getLength(); j++) {
			String name = list.item(j).getNodeName();
			if (name.equals("qualitative")) {
				getCategoryFactors().add(CategoryFactor.parseCategoryFactor(list.item(j)));
			}
			if (name.equals("quantitative")) {
				getPropertyFactors().add(PropertyList.parsePropertyFactor(list.item(j)));
			}
		}
	}

	/**
	 * Replaces one factor for another one
	 * 
	 * @param oldFactor
	 * The old factor
	 * 
	 * @param newFactor
	 * The new factor
	 */
	public void replace(Factor oldFactor, Factor newFactor) {
		if (oldFactor instanceof CategoryFactor) {
			List<CategoryFactor> list = this.categoryFactors.getList();
			// oldFactor must be in the list; otherwise indexOf gives -1 and set throws. Matching
			// goes through equals, so by origUid.
			list.set(list.indexOf(oldFactor), (CategoryFactor) newFactor);
		} else {
			List list = this.propertyFactors.getList();
			list.set(list.indexOf(oldFactor), newFactor);
		}
	}

	/**
	 * Clear (remove all factors)
	 */
	public void clear() {
		this.categoryFactors.clear();
		this.propertyFactors.clear();
	}

	/**
	 * Name match ignores case.
	 */
	public static boolean factorExists(String factorName, Iterable<? extends Factor> list) {
		return getFactorByName(factorName, list) != null;
	}

	public static boolean factorExistsByUID(String factorUID, Iterable<? extends Factor> list) {
		return getFactorByUid(factorUID, list) != null;
	}

	public static Factor getFactorByName(String name, Iterable<? extends Factor> list) {
		for (Factor factor : list) {
			if (factor.getName().equalsIgnoreCase(name)) {
				return factor;
			}
		}
		return null;
	}

	public static Factor getFactorByNameRemoveSpace(String name, Iterable<? extends Factor> list) {
		name = StringHelper.removeSpace(name);
		for (Factor factor : list) {
			// Spaces are removed on both sides before the case-insensitive comparison.
			if (StringHelper.removeSpace(factor.getName()).equalsIgnoreCase(name)) {
				return factor;
			}
		}
		return null;
	}

	public static Factor getFactorByUid(String uid, Iterable<? extends Factor> list) {
		for (Factor factor : list) {
			// A null uid in the list throws; a null argument simply never matches.
			if (factor.getUid().equalsIgnoreCase(uid)) {
				return factor;
			}
		}
		return null;
	}

	public static Factor getFactorByOrigUid(String origUid, Iterable<? extends Factor> list) {
		for (Factor factor : list) {
			// Uses getOrigUid, so a factor without an origUid is matched by its own uid.
			if (factor.getOrigUid().equalsIgnoreCase(origUid)) {
				return factor;
			}
		}
		return null;
	}

}
