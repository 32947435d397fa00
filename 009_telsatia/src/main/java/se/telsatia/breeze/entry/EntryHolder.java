/*
 * Entry that also carries property and category factor lists, exposed through two getters.
 */
package se.telsatia.breeze.entry;

import se.telsatia.breeze.common.entry.factor.category.CategoryList;
import se.telsatia.breeze.common.entry.factor.property.PropertyList;

public interface EntryHolder extends Entry {

    PropertyList getPropertyFactors();
    
    CategoryList getCategoryFactors();

}
