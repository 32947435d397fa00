/*
 * Keeps the list of class expressions for a category factor and syncs it to that factor's classes.
 * configure rebinds expressions to matching classes by name, adds expressions for newly included
 * classes and drops the rest, while embedded classes that have no factor are kept. Expressions
 * read from XML are built through createList.
 */
package se.telsatia.breeze.common.realtime.descriptor.spatial.expression;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

import se.telsatia.breeze.common.entry.factor.category.CatClass;
import se.telsatia.breeze.common.entry.factor.category.CategoryFactor;
import se.telsatia.breeze.common.realtime.descriptor.parameter.ExpressionParameter;
import se.telsatia.breeze.common.realtime.descriptor.parameter.TransformationParameter;

public class CategoryExpressionParameter extends ExpressionParameter<CatClassExpression> {

    public CatClassExpression selectedExpression;
    private CategoryFactor factor;

    public CategoryExpressionParameter(TransformationParameter transformationParameter) {
        super("Expression", "id", "Example: roundness > 0.5 and (area / circumference) > 0.5");
    }

    /**
     * Example: expressions A and B with included leafs A and C leave A rebound to the new class A,
     * add C and remove B. A null factor only clears the stored factor and leaves the list
     * untouched.
     */
    public void configure(CategoryFactor factor) {
        this.factor = factor;
        if (factor != null) {
            // update values from this factor
            List<CatClassExpression> toRemove = new ArrayList<>();
            for (CatClassExpression expression : expressionLists) {
                CatClass cc = expression.getCatClass();
                // Expressions with no class yet are marked here too, but are unmarked below if
                // their saved id matches a leaf name.
                if (cc != null && cc.getFactor() == null)
                    // embedded custom class, keep it
                    continue;
                // removed unless found among the classes of this factor
                toRemove.add(expression);
            }
            for (CatClass cc : factor.getLeafs()) {
                if (!cc.isNoClass() && cc.isIncluded()) {
                    // get from list if exist
                    CatClassExpression expression = get(cc);
                    if (expression != null) {
                        // found it
                        expression.setCatClass(cc);
                        toRemove.remove(expression);
                    } else {
                        add(new CatClassExpression(cc, this));
                    }
                }
            }
            expressionLists.removeAll(toRemove);
        }
    }

    public CatClassExpression get(CatClass cc) {
        for (CatClassExpression expression : expressionLists) {
            // Matches on name only, so the first expression with that name wins.
            if (expression.getId().equals(cc.getName())) return expression;
        }
        return null;
    }

    @Override
    protected CatClassExpression createList(Node n) {
        return new CatClassExpression(n, this);
    }


    /**
     * The factor's limit, or 0 without a factor, is raised to at least one above the current
     * count: a factor maximum of 3 with 5 expressions gives 6.
     */
    public int getMaxSize() {
        int size = 0;
        if (factor != null) {
            size = factor.getMaxSize();
        }
        // at least one more than the current number of expressions
        size = Math.max(size, getExpressionLists().size() + 1);

        return size;
    }
}
