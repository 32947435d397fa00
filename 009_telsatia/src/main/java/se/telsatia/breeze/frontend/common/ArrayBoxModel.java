/*
 * Puts a list's elements, copied into an array at construction, into a Swing combo-box model;
 * later list changes are not seen.
 */
package se.telsatia.breeze.frontend.common;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

public class ArrayBoxModel extends DefaultComboBoxModel {
    public ArrayBoxModel(final List list) {
        super(list.toArray());
    }
}
