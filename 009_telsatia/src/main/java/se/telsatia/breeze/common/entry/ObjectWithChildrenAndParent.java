/*
 * Adds parent access and child add, remove and index lookup; because it extends ObjectWithChildren
 * without a type argument, getChildList returns a raw List.
 */
package se.telsatia.breeze.common.entry;

public interface ObjectWithChildrenAndParent<P, C> extends ObjectWithChildren {

    P getParent();

    C addChild(C newChild);

    void removeChild(C selectedChild);

    int getChildIndex(C sample);

}
