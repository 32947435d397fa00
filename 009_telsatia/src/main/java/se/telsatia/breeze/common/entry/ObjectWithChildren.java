/*
 * Generic view of an object that exposes its children as a list together with their count.
 */
package se.telsatia.breeze.common.entry;

import java.util.List;

public interface ObjectWithChildren<C> {

    List<C> getChildList();

    int getChildCount();

}
