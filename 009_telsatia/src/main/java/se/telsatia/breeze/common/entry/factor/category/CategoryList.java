/*
 * Keeps category factors in insertion order and refuses any whose uid the shared FactorHolder
 * already reports. Lookups by uid, original uid and name go to static FactorHolder helpers, which
 * receive this list itself. The other methods pass straight through to the backing ArrayList.
 */
package se.telsatia.breeze.common.entry.factor.category;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import se.telsatia.breeze.common.entry.factor.Factor;
import se.telsatia.breeze.common.entry.factor.FactorHolder;
import se.telsatia.breeze.common.entry.factor.FactorList;

public class CategoryList implements FactorList<CategoryFactor> {
    
    /**
     * add asks this holder about uid clashes; it does not search the local list.
     */
    private final FactorHolder holder;
    private final List<CategoryFactor> categories = new ArrayList<CategoryFactor>();
    
    public CategoryList(FactorHolder holderIn) {
        this.holder = holderIn;
    }

    /**
     * Add category in the list of categories for the analyse.
     * 
     * @param category 
     *          - Category to add.
     * @return 
     *          - The added category, or null if a factor with the same uid already exists.
     * 
     */
    public CategoryFactor add(CategoryFactor category) {
        // On a clash add returns null and leaves the list unchanged, so callers must check the
        // result.
        if(holder.factorExistsByUID(category.getUid())) {
            return null;
        }
        
        categories.add(category);
        return category;
    }

    /**
     * Add all categories in the list of categories for the analyse.
     * 
     * @param list 
     *          - Categories to add.
     * 
     */
    public void addAll(CategoryList list) {
        // Categories rejected by add are skipped without notice, because each add result is
        // ignored here.
        for(CategoryFactor factor : list) {
            add(factor);
        }
    }

    @Override
    public void clear() {
        categories.clear();        
    }

    @Override
    public CategoryFactor get(int index) {
        // Indexes at or past the end give null, but a negative index still reaches ArrayList.get.
        if(index < categories.size()) {
            return categories.get(index);
        }
        
        return null;
    }

    @Override
    public CategoryFactor getByUid(String uid) {
        return (CategoryFactor) FactorHolder.getFactorByUid(uid, this);
    }

    @Override
    public CategoryFactor getByOrigUid(String originalUid) {
        return (CategoryFactor) FactorHolder.getFactorByOrigUid(originalUid, this);
    }

    @Override
    public CategoryFactor getByName(String name) {
        return (CategoryFactor) FactorHolder.getFactorByName(name, this);    
    }

    @Override
    public List<CategoryFactor> getList() {
        // Returns the backing list itself, so entries added through it skip the uid check in add.
        return categories;
    }
    
    @Override
    public int indexOf(Factor factor) {
        // Matches by equals through List.indexOf and gives -1 when the factor is absent.
        return categories.indexOf(factor);
    }

    public boolean isEmpty() {
        return categories.isEmpty();
    }

    @Override
    public Iterator<CategoryFactor> iterator() {
        return categories.iterator();
    }
      
    @Override
    public int size() {
        return categories.size();
    }
    
    @Override
    public String toString() {
        return categories.toString();
    }

}
