/*
 * Lazily created, process-wide registry of factor wrappers that finds factors by uid and builds
 * new ones from XML attributes. Uid lookups walk the wrappers in order and return the first match
 * found in a wrapper's own list. The three-argument getFactor either returns a cached factor for a
 * known id or builds a category or property factor and adds it to the first wrapper's holder.
 */
package se.telsatia.breeze.common.entry.factor;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.entry.factor.property.PropertyFactor;

public class FactorCache extends ArrayList<BasicFactorWrapper> {

    /**
     * Shared instance; after clearInstance, the next getInstance call builds a new empty cache.
     */
    private static FactorCache cache = null;

    public static FactorCache getInstance() {
        if (cache == null) {
            cache = new FactorCache();
        }
        return cache;
    }

    public static void clearInstance() {
        cache = null;
    }

    public Factor getFactor(String uid) {
        Iterator<BasicFactorWrapper> it = iterator();
        while (it.hasNext()) {
            Factor factor = it.next().getFactor(uid);
            if ( factor != null ) {
                return factor;
            }
        }

        return null;
    }

    public boolean hasFactor(String id) {
        boolean yes = false;
        Iterator<BasicFactorWrapper> it = iterator();
        while (it.hasNext()) {
            Factor f = it.next().getFactor(id);
            if (f != null) {
                yes = true;
                break;
            }
        }

        return yes;
    }
    
    /**
     * Creates a wrapper when the cache is empty, so every newly built factor has a holder to join.
     */
    private BasicFactorWrapper getFirstWrapper() {
        if ( this.size()==0 ) {
            this.add(new BasicFactorWrapper());
        }
        return this.get(0);
    }

    /**
     * With no id attribute the result is false and no search is made.
     */
    public boolean hasFactor(NamedNodeMap attributes) {
        Node idItem = attributes.getNamedItem("id");
        String id = null;
        if (idItem != null) {
            id = idItem.getNodeValue();
            return hasFactor(id);
        }


        return false;
    }

    public Factor getGlobalFactor(NamedNodeMap attributes) {
        Node idItem = attributes.getNamedItem("id");
        String id = null;
        if (idItem != null) {
            id = idItem.getNodeValue();
            return getFactor(id);
        }

        return null;
    }

    /**
     * With searchCache true and a known id, the cached factor is returned and nothing is built;
     * with searchCache false, a new factor is added even if its id is already cached.
     */
    public Factor getFactor(Factor.Type type, NamedNodeMap attributes, boolean searchCache) {
        Factor f = null;
        if ( searchCache && hasFactor(attributes) ) {
            return getGlobalFactor(attributes);
        }
        if (type.equals(Factor.Type.Category)) {
            f = new CategoryFactor(attributes);
            getFirstWrapper().getFactorHolder().getCategoryFactors().add((CategoryFactor) f);
        } else if (type.equals(Factor.Type.Property)) {
            f = new PropertyFactor(attributes);
            getFirstWrapper().getFactorHolder().getPropertyFactors().add((PropertyFactor) f);
        }
        return f;
    }
}
