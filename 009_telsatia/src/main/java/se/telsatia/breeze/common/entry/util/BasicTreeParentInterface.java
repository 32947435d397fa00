/*
 * Exposes a tree node's children as a raw, untyped list.
 */
package se.telsatia.breeze.common.entry.util;

import java.util.List;

public interface BasicTreeParentInterface {
    List getChildren();
}
